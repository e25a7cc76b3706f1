/*
 * Tests the playlist manager IntentService and two variant managers,
 * Audioplayer_Core_PlaylistManager and Audioplayer_1596955443_e14985f94c_PlaylistManager. Each
 * test builds a service, calls onHandleIntent synchronously, idles the main looper and collects
 * the local broadcasts the service sent. Each manager keeps a static current playlist and a status
 * that can be read back through the application. A test sets the current playlist and sends LOAD,
 * SAVE, EXPAND or CANCEL intents whose action and extra names carry that manager's prefixes. It
 * then checks the broadcast action, its extras, the status and the current playlist. Expanding
 * builds tracks from four string-array resources.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * PM comes from the class itself, while CORE and P1596 are literal action prefixes the two
     * variant managers must use; PM and CORE share the EXTRA extra prefix, and P1596 uses
     * EXTRA_1596.
     */
    private static final String PM = PlaylistManager.getActionPrefix();
    private static final String CORE = "com.example.sholawat_anak_terbaru.offline.Audioplayer_1596955256_dba4b86e14.PlaylistManager.";
    private static final String P1596 = "com.dorvarel.sholawat_anak_terbaru.offline.Audioplayer_1596955443_e14985f94c.PlaylistManager.";
    private static final String EXTRA = "com.example.sholawat_anak_terbaru.offline.PlaylistManager.extra.";
    private static final String EXTRA_1596 = "com.dorvarel.sholawat_anak_terbaru.offline.PlaylistManager.extra.";
    private static final String STATUS = PlaylistManager.EXTRA_STATUS;
    private static final String FILE = PlaylistManager.EXTRA_FILENAME;
    private static final String ID = PlaylistManager.EXTRA_PLAYLIST_ID;
    private static final String U = "http://127.0.0.1:8000/track";
    /**
     * The tracks that expanding the resource arrays must give, written in str()'s
     * url|title|description|type form.
     */
    private static final String[] TRACKS = {
            U + "1.mp3|Track one|The first sample track|audio/mpeg",
            U + "2.mp3|Track two|The second sample track|audio/mpeg",
            U + "3.mp3|Track three|The third sample track|audio/mpeg"};

    /**
     * Every received broadcast in arrival order; tests that count broadcasts clear it first.
     */
    private final List<Intent> got = new ArrayList<>();
    private Application app;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // One filter covers all five broadcast names under all three prefixes, so a broadcast
        // under any other name is never recorded and received() fails.
        for (String prefix : new String[] {PM, CORE, P1596}) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + b);
            }
        }
        // An intent matches only if the filter holds all of its categories, so broadcasts carrying
        // CATEGORY_DEFAULT match as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void unlisten() {
        // The receiver is removed so receivers from earlier tests do not add to got.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Sets every attribute to a value derived from the id, so round trips and expansion can be
     * checked for keeping them.
     */
    private static Playlist playlist(String id) {
        Playlist p = new Playlist(id, "Title " + id);
        p.description = "About " + id;
        p.author = "Author";
        p.category = "Kids";
        p.trackType = "audio/mpeg";
        return p;
    }

    private static String str(AudioItem t) {
        // A null description appears as the text "null", which the round-trip test relies on.
        return t.url + "|" + t.title + "|" + t.description + "|" + t.type;
    }

    private Intent intent(Class<?> service, String prefix, String action, String filename) {
        // Actions are named prefix + "action." + name, and the intent targets the given service
        // class explicitly.
        Intent i = new Intent(prefix + "action." + action, null, app, service);
        // The FILENAME key takes EXTRA_1596 only for the P1596 prefix; a null filename is still
        // put as an extra.
        i.putExtra((prefix.equals(P1596) ? EXTRA_1596 : EXTRA) + "FILENAME", filename);
        return i;
    }

    /**
     * Expanding needs the four resource array ids under the matching extra prefix; the filename is
     * used only when saving after expanding.
     */
    private Intent expand(Class<?> service, String prefix, String filename) {
        String x = prefix.equals(P1596) ? EXTRA_1596 : EXTRA;
        Intent i = intent(service, prefix, "EXPAND", filename);
        i.putExtra(x + "FILES_RES_ID", R.array.playlist_files);
        i.putExtra(x + "TITLES_RES_ID", R.array.playlist_titles);
        i.putExtra(x + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        i.putExtra(x + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        return i;
    }

    private Intent pmIntent(String action, String filename) {
        return intent(PlaylistManager.class, PM, action, filename);
    }

    private void run(Intent i) {
        // Calling onHandleIntent directly runs the work on the test thread; the idle then delivers
        // the queued local broadcasts to the receiver.
        Robolectric.buildService(PlaylistManager.class, i).create().get().onHandleIntent(i);
        idle();
    }

    private PlaylistStatus status() {
        return PlaylistManager.getStatus(app);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent received(String name) {
        return received(PM, name);
    }

    private Intent received(String prefix, String name) {
        // Returns the first broadcast with that action; if none arrived, the failure message lists
        // everything that was received.
        for (Intent i : got) {
            if ((prefix + "broadcast." + name).equals(i.getAction())) return i;
        }
        fail("no " + name + " broadcast, got " + got);
        return null;
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTracks() {
        Playlist p = playlist("roundtrip");
        p.tracks.add(new AudioItem("http://h/a.mp3", "A", "First", "audio/mpeg"));
        p.tracks.add(new AudioItem("http://h/b.ogg", "B", null, "audio/ogg"));
        // SAVE writes the static current playlist, since the intent names only the file.
        PlaylistManager.setCurrentPlaylist(p);
        run(pmIntent("SAVE", "pm-roundtrip.json"));
        assertEquals("pm-roundtrip.json", received("PLAYLIST_SAVED").getStringExtra(FILE));
        assertTrue(app.getFileStreamPath("pm-roundtrip.json").exists());
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing the current playlist proves that what is read afterwards came from the file.
        PlaylistManager.setCurrentPlaylist(null);
        run(PlaylistManager.createLoadIntent(app, "pm-roundtrip.json"));
        Intent loaded = received("PLAYLIST_LOADED");
        assertEquals("pm-roundtrip.json", loaded.getStringExtra(FILE));
        assertEquals("roundtrip", loaded.getStringExtra(ID));
        // A successful load leaves the status FRESH rather than SAVED, and the loading flag is
        // cleared.
        assertEquals(PlaylistStatus.FRESH, status());
        assertFalse(PlaylistManager.isLoading(app));
        Playlist back = PlaylistManager.getCurrentPlaylist();
        assertEquals("Title roundtrip|About roundtrip|Author|Kids|audio/mpeg",
                back.title + "|" + back.description + "|" + back.author + "|" + back.category + "|" + back.trackType);
        assertEquals(2, back.tracks.size());
        assertEquals("http://h/a.mp3|A|First|audio/mpeg", str(back.tracks.get(0)));
        // A null description survives the round trip as null.
        assertEquals("http://h/b.ogg|B|null|audio/ogg", str(back.tracks.get(1)));
    }

    @Test
    public void loadOfStaleMissingOrUnreadableFileIsNotLoaded() throws Exception {
        Playlist current = playlist("kept");
        PlaylistManager.setCurrentPlaylist(current);
        new Playlist.PlaylistStore(playlist("old")).save(app, "pm-stale.json");
        try (OutputStream out = app.openFileOutput("pm-garbage.json", Context.MODE_PRIVATE)) {
            // Bytes that cannot be parsed as a playlist, to produce ERROR_LOADING.
            out.write(new byte[] {0, 1, (byte) 0xff, '{'});
        }
        // The sleep makes the stale file older than the 1 ms maximum age set below.
        Thread.sleep(5);
        Intent stale = PlaylistManager.createLoadIntent(app, "pm-stale.json");
        // The maximum-age key uses the EXTRA prefix, which is the PM manager's extra prefix.
        stale.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        Object[][] cases = {
                {stale, PlaylistStatus.STALE},
                {PlaylistManager.createLoadIntent(app, "pm-missing.json"), PlaylistStatus.NOT_FOUND},
                {PlaylistManager.createLoadIntent(app, "pm-garbage.json"), PlaylistStatus.ERROR_LOADING}};
        for (Object[] c : cases) {
            got.clear();
            Intent load = (Intent) c[0];
            run(load);
            Intent notLoaded = received("PLAYLIST_NOT_LOADED");
            assertEquals(c[1].toString(), notLoaded.getStringExtra(STATUS));
            assertEquals(load.getStringExtra(FILE), notLoaded.getStringExtra(FILE));
            assertEquals(c[1], status());
            // Each failed load sends exactly one broadcast and leaves the very same current
            // playlist object in place.
            assertEquals(1, got.size());
            assertSame(current, PlaylistManager.getCurrentPlaylist());
        }
    }

    @Test
    public void loadWithEmptyFilenameIsAnError() {
        run(PlaylistManager.createLoadIntent(app, ""));
        // An empty filename is reported as an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        assertEquals("ERROR_LOADING", received("ERROR").getStringExtra(STATUS));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandBuildsTracksFromTheArraysAndKeepsTheAttributes() {
        PlaylistManager.setCurrentPlaylist(playlist("expand"));
        // No filename is given because, without the save flag, expanding writes nothing.
        run(expand(PlaylistManager.class, PM, null));
        assertEquals("expand", received("PLAYLIST_EXPANDED").getStringExtra(ID));
        // Only PLAYLIST_EXPANDED arrives, with no save broadcast, because the save flag is absent.
        assertEquals(1, got.size());
        assertEquals(PlaylistStatus.EXPANDED, status());
        assertFalse(PlaylistManager.isSavingOrExpanding(app));
        Playlist p = PlaylistManager.getCurrentPlaylist();
        assertEquals("expand|Title expand|About expand|Author|Kids|audio/mpeg",
                p.id + "|" + p.title + "|" + p.description + "|" + p.author + "|" + p.category + "|" + p.trackType);
        assertEquals(3, p.tracks.size());
        for (int k = 0; k < 3; k++) assertEquals(TRACKS[k], str(p.tracks.get(k)));
        // Expanding also hands the very same playlist object to AudioService.playlist.
        assertSame(p, AudioService.playlist);
    }

    @Test
    public void expandWithSaveAfterExpandingWritesTheExpandedPlaylist() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist("expand-save"));
        Intent i = expand(PlaylistManager.class, PM, "pm-expanded.json");
        // With this flag the manager saves to the FILENAME extra after expanding, so two
        // broadcasts arrive and the final status is SAVED.
        i.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        run(i);
        received("PLAYLIST_EXPANDED");
        assertEquals("pm-expanded.json", received("PLAYLIST_SAVED").getStringExtra(FILE));
        assertEquals(PlaylistStatus.SAVED, status());
        // Reads the file back through PlaylistStore, open before readPlaylist, to check that the
        // expanded tracks were written.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.open(app, "pm-expanded.json");
        Playlist saved = store.readPlaylist(app);
        assertEquals("expand-save", saved.id);
        assertEquals(TRACKS[2], str(saved.tracks.get(2)));
    }

    @Test
    public void expandWithoutCurrentPlaylistIsAnError() {
        PlaylistManager.setCurrentPlaylist(null);
        run(expand(PlaylistManager.class, PM, null));
        Intent error = received("ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(STATUS));
        // The error carries no playlist id because there is no current playlist to take one from.
        assertNull(error.getStringExtra(ID));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void saveWithoutPlaylistOrFilenameIsAnError() {
        PlaylistManager.setCurrentPlaylist(null);
        run(pmIntent("SAVE", "pm-noplaylist.json"));
        assertEquals("ERROR_SAVING", received("ERROR").getStringExtra(STATUS));
        // Failing for lack of a playlist must leave no file behind.
        assertFalse(app.getFileStreamPath("pm-noplaylist.json").exists());

        got.clear();
        PlaylistManager.setCurrentPlaylist(playlist("noname"));
        // The playlist is present this time; only the empty filename makes saving fail.
        run(pmIntent("SAVE", ""));
        assertEquals("ERROR_SAVING", received("ERROR").getStringExtra(STATUS));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelMakesALaterLoadReportCancelled() throws Exception {
        Playlist current = playlist("before-cancel");
        PlaylistManager.setCurrentPlaylist(current);
        new Playlist.PlaylistStore(playlist("cancelled")).save(app, "pm-cancel.json");
        Intent load = PlaylistManager.createLoadIntent(app, "pm-cancel.json");
        PlaylistManager s = Robolectric.buildService(PlaylistManager.class, load).create().get();
        // The CANCEL intent goes through onStartCommand before the queued load is handled, so the
        // load sees the cancel and reports CANCELLED_LOADING with its filename.
        s.onStartCommand(pmIntent("CANCEL", null), 0, 1);
        s.onHandleIntent(load);
        idle();
        Intent error = received("ERROR");
        assertEquals("CANCELLED_LOADING", error.getStringExtra(STATUS));
        assertEquals("pm-cancel.json", error.getStringExtra(FILE));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertSame(current, PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelBeforeExpandGivesOneCancelledErrorInEachManager() throws Exception {
        Playlist.PlaylistExpander stopped = new Playlist.PlaylistExpander("stopped", "Stopped");
        // An expander stopped before expand() returns a cancelled result and adds no tracks, even
        // with one entry in each array.
        stopped.stopExpanding();
        String[] one = {"x"};
        assertTrue(stopped.expand(one, one, one, one).isCancelled());
        assertEquals(0, stopped.toPlaylist().tracks.size());

        PlaylistManager.setCurrentPlaylist(playlist("cancel-expand"));
        Audioplayer_Core_PlaylistManager.setCurrentPlaylist(playlist("cancel-expand"));
        Audioplayer_1596955443_e14985f94c_PlaylistManager.setCurrentPlaylist(playlist("cancel-expand"));
        // Each row holds a manager class, its action prefix and its status reader; only the P1596
        // manager reads status through readStatus.
        Object[][] managers = {
                {PlaylistManager.class, PM, (Supplier<PlaylistStatus>) () -> PlaylistManager.getStatus(app)},
                {Audioplayer_Core_PlaylistManager.class, CORE,
                        (Supplier<PlaylistStatus>) () -> Audioplayer_Core_PlaylistManager.getStatus(app)},
                {Audioplayer_1596955443_e14985f94c_PlaylistManager.class, P1596,
                        (Supplier<PlaylistStatus>) () -> Audioplayer_1596955443_e14985f94c_PlaylistManager.readStatus(app)}};
        for (Object[] m : managers) {
            got.clear();
            Class<? extends IntentService> c = (Class<? extends IntentService>) m[0];
            String prefix = (String) m[1];
            String x = prefix.equals(P1596) ? EXTRA_1596 : EXTRA;
            Intent expand = expand(c, prefix, "pm-cancel-expand.json");
            // The save flag is set so the test can show that a cancelled expand also skips the
            // save and writes no file.
            expand.putExtra(x + "SAVE_AFTER_EXPANDING", true);
            IntentService s = Robolectric.buildService(c, expand).create().get();
            s.onStartCommand(intent(c, prefix, "CANCEL", null), 0, 1);
            // The class is only known at run time here, so onHandleIntent is found and invoked by
            // reflection.
            c.getDeclaredMethod("onHandleIntent", Intent.class).invoke(s, expand);
            idle();
            // A cancelled expand sends exactly one broadcast: the error, with no EXPANDED or
            // SAVED.
            assertEquals(1, got.size());
            Intent error = received(prefix, "ERROR");
            assertEquals("CANCELLED_EXPANDING", error.getStringExtra(x + "STATUS"));
            assertEquals("cancel-expand", error.getStringExtra(x + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, ((Supplier<?>) m[2]).get());
            assertFalse(app.getFileStreamPath("pm-cancel-expand.json").exists());
        }
    }

    @Test
    public void coreManagerSavesLoadsAndExpandsUnderItsOwnNames() {
        Audioplayer_Core_PlaylistManager.setCurrentPlaylist(playlist("core"));
        Class<?> c = Audioplayer_Core_PlaylistManager.class;
        // One service instance handles save, load and expand in turn, sharing the manager's static
        // current playlist.
        Audioplayer_Core_PlaylistManager s = Robolectric.buildService(Audioplayer_Core_PlaylistManager.class).create().get();
        s.onHandleIntent(intent(c, CORE, "SAVE", "core.json"));
        // Clearing the playlist before the load means the description checked below must have been
        // read from core.json.
        Audioplayer_Core_PlaylistManager.setCurrentPlaylist(null);
        s.onHandleIntent(Audioplayer_Core_PlaylistManager.createLoadIntent(app, "core.json"));
        idle();
        received(CORE, "PLAYLIST_SAVED");
        // The core manager's extras use the EXTRA prefix, the same as the PM manager.
        assertEquals("core", received(CORE, "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("About core", Audioplayer_Core_PlaylistManager.getCurrentPlaylist().description);
        s.onHandleIntent(expand(c, CORE, null));
        idle();
        received(CORE, "PLAYLIST_EXPANDED");
        assertEquals(TRACKS[0], str(Audioplayer_Core_PlaylistManager.getCurrentPlaylist().tracks.get(0)));
        assertSame(Audioplayer_Core_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        assertEquals(PlaylistStatus.EXPANDED, Audioplayer_Core_PlaylistManager.getStatus(app));
        // The status is also stored as the enum name under the key STATUS in the preferences named
        // by getPreferencesName.
        assertEquals("EXPANDED", app.getSharedPreferences(Audioplayer_Core_PlaylistManager.getPreferencesName(), 0)
                .getString("STATUS", null));
    }

    @Test
    public void manager1596SavesLoadsAndExpandsUnderItsOwnNames() {
        Audioplayer_1596955443_e14985f94c_PlaylistManager.setCurrentPlaylist(playlist("p1596"));
        Class<?> c = Audioplayer_1596955443_e14985f94c_PlaylistManager.class;
        Audioplayer_1596955443_e14985f94c_PlaylistManager s =
                Robolectric.buildService(Audioplayer_1596955443_e14985f94c_PlaylistManager.class).create().get();
        s.onHandleIntent(intent(c, P1596, "SAVE", "p1596.json"));
        Audioplayer_1596955443_e14985f94c_PlaylistManager.setCurrentPlaylist(null);
        s.onHandleIntent(Audioplayer_1596955443_e14985f94c_PlaylistManager.createLoadIntent(app, "p1596.json"));
        idle();
        received(P1596, "PLAYLIST_SAVED");
        // This manager's extras use the EXTRA_1596 prefix, unlike the other two.
        assertEquals("p1596", received(P1596, "PLAYLIST_LOADED").getStringExtra(EXTRA_1596 + "PLAYLIST_ID"));
        assertEquals("About p1596", Audioplayer_1596955443_e14985f94c_PlaylistManager.getCurrentPlaylist().description);
        s.onHandleIntent(expand(c, P1596, null));
        idle();
        received(P1596, "PLAYLIST_EXPANDED");
        assertEquals(TRACKS[0], str(Audioplayer_1596955443_e14985f94c_PlaylistManager.getCurrentPlaylist().tracks.get(0)));
        // This manager also hands its expanded playlist to the shared AudioService.playlist.
        assertSame(Audioplayer_1596955443_e14985f94c_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        assertEquals(PlaylistStatus.EXPANDED, Audioplayer_1596955443_e14985f94c_PlaylistManager.readStatus(app));
    }
}
