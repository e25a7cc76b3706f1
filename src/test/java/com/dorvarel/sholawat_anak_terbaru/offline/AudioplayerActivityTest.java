/*
 * Robolectric tests that drive the audio player activity against a loopback HTTP server, which
 * answers /track.mp3 with a small audio body and every other path with 404. Each test first saves
 * or deletes the playlist file. Then start() binds a freshly created cache service, builds the
 * activity, and runs any services the activity started by calling their onHandleIntent directly
 * and idling the main looper. The tests then read rows of the playlist's RecyclerView, click a row
 * to download it, and long-press a row to get track info in an alert dialog or a toast. The last
 * two tests check how ColumnGridLayoutManager settles its span count.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String servedUrl;
    private AudioCacheService cacheService;
    private AudioplayerActivity activity;

    @Before
    public void serveATrack() throws Exception {
        // Port 0 makes the system pick a free port, so servedUrl is built from the address
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "ID3 audio".getBytes();
            // Only the exact path /track.mp3 gets 200, so replacing "track" in the URL gives a
            // download that fails with 404 but still carries the same body.
            int code = exchange.getRequestURI().getPath().equals("/track.mp3") ? 200 : 404;
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        servedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
    }

    @After
    public void stopServing() {
        // A delay of 0 stops the server at once, freeing the port before the next test creates its
        // own.
        server.stop(0);
    }

    /**
     * Does the system's part: hands the cache service to the activity and runs what it starts.
     */
    private void start() throws Exception {
        AudioCacheService.registerCacheMap(AudioplayerActivity.CACHE_FILE, null);
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // Robolectric does not bind services on its own, so this hands every bindService call for
        // AudioCacheService this instance's binder; the test and the activity then share one
        // cacheService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
        activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        // Services the activity started during setup would otherwise never run, and the playlist
        // would never reach the list.
        runStartedServices();
    }

    private void runStartedServices() throws Exception {
        Intent intent;
        // Loops until the started-service queue is empty, so services started while handling an
        // earlier intent are run in the same pass.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<android.app.Service> type = (Class<android.app.Service>) Class.forName(intent.getComponent().getClassName());
            if (type.equals(AudioCacheService.class)) {
                continue; // bound: the test handed it over
            }
            // onHandleIntent is looked up and invoked by reflection, so the work runs on the test
            // thread rather than on an IntentService worker.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(Robolectric.buildService(type, intent).create().get(), intent);
            // Idling after each intent delivers the broadcasts and posted callbacks it produced
            // before the next queued service is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void startWithSavedTracks(String... urls) throws Exception {
        Playlist playlist = new Playlist("saved", "Saved");
        for (String url : urls) {
            playlist.tracks.add(new AudioItem(url, "Title of " + url, "About " + url, "audio/mpeg"));
        }
        // Writing the playlist file before start makes the activity load these tracks instead of
        // expanding the resource arrays.
        new Playlist.PlaylistStore(playlist).save(app, AudioplayerActivity.PLAYLIST_FILE);
        start();
    }

    private ViewGroup track(int position) {
        // Takes the first child of the content frame as the list; findViewHolderForAdapterPosition
        // returns null for rows that are not laid out.
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (ViewGroup) list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(ViewGroup view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time so
        // results posted from other threads arrive; the final assert fails if the condition never
        // held.
        for (int i = 0; (i < 500) && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String trackInfoShown() {
        // The dialog checks run on every call, so each of the repeated calls below also asserts
        // that the dialog is still showing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return activity.trackInfoView.getText().toString();
    }

    @Test
    public void firstRunExpandsThePlaylistFromTheResourcesAndSavesIt() throws Exception {
        // With no playlist file the activity must take the first-run path, whose titles and
        // descriptions come from the resource arrays.
        app.deleteFile(AudioplayerActivity.PLAYLIST_FILE);
        start();
        assertEquals("Track one", text(track(0), android.R.id.text1));
        assertEquals("The third sample track", text(track(2), android.R.id.text2));
        assertTrue(app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILE).exists());
    }

    @Test
    public void nextRunLoadsThePlaylistAndATapDownloadsTheTrack() throws Exception {
        startWithSavedTracks(servedUrl);
        assertEquals("Title of " + servedUrl, text(track(0), android.R.id.text1));

        track(0).performClick();
        // The click starts a download service, and running it here performs the HTTP fetch
        // synchronously before the toast is read.
        runStartedServices();
        assertEquals(app.getString(R.string.download_succeeded, "Title of " + servedUrl), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(cacheService.getFilePath(servedUrl)).isFile());
    }

    @Test
    public void aTrackThatFailsToDownloadIsNamedInTheFailureMessage() throws Exception {
        // The path becomes /missing.mp3, which the server answers with 404.
        String missingUrl = servedUrl.replace("track", "missing");
        startWithSavedTracks(missingUrl);
        track(0).performClick();
        runStartedServices();
        assertEquals(app.getString(R.string.download_failed, missingUrl), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressShowsTheTagsOfACachedTrackThenAnUncachedTracksTextOrSaysItCannotReadThem() throws Exception {
        String uncachedUrl = servedUrl.replace("track", "uncached");
        startWithSavedTracks(servedUrl, uncachedUrl);
        track(0).performClick();
        runStartedServices();
        String path = cacheService.getFilePath(servedUrl);
        // Tags are registered under the cached file's path, which is only known once the download
        // above has run.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        track(0).performLongClick();
        // Tag reading finishes asynchronously, so the test polls the activity's flag instead of
        // idling once.
        await(() -> activity.trackInfoShown);
        assertTrue(trackInfoShown().contains("Artist: Some Artist"));
        assertTrue(trackInfoShown().contains("Year: 2020"));
        assertTrue(trackInfoShown().contains("Description: About " + servedUrl));

        // OK, then a track that is not cached: its title and description alone
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog dismissal finish before the next long press opens a new dialog.
        shadowOf(Looper.getMainLooper()).idle();
        track(1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An uncached track needs no tag reading, so a single idle is enough; each line of the
        // expected text ends in a newline.
        assertEquals("Title: Title of " + uncachedUrl + "\nDescription: About " + uncachedUrl + "\n", trackInfoShown());

        // Registering an exception for the same data source makes the next tag read fail, so the
        // third long press ends in a toast rather than a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        // The toast is reset so the await below cannot match a toast left over from earlier steps.
        ShadowToast.reset();
        track(0).performLongClick();
        await(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    private int spanCountOfAGridTwiceTheScreenWide() throws Exception {
        start();
        RecyclerView grid = new RecyclerView(activity);
        // A fresh grid with span count 2 replaces the activity's content.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(layoutManager);
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // The grid is made twice the screen width in pixels, so its first layout sees more room
        // than the screen has.
        activity.setContentView(grid, new ViewGroup.LayoutParams(2 * screenWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms that the layout pass ran at that width before the span count is read.
        assertEquals(2 * screenWidth, grid.getWidth());
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "large")
    public void gridOnALargeScreenPicksTheSpanWhoseColumnsBestFitAfterTheFirstLayout() throws Exception {
        // Under the large qualifier the span moves from 2 to 4 after the first layout: twice the
        // width takes twice the columns.
        assertEquals(4, spanCountOfAGridTwiceTheScreenWide());
    }

    @Test
    public void gridOnASmallScreenKeepsItsSpanCount() throws Exception {
        // Without the large qualifier the span count set in the constructor stays at 2, even on a
        // grid twice the screen wide.
        assertEquals(2, spanCountOfAGridTwiceTheScreenWide());
    }
}
