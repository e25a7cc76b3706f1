/*
 * Runs playlist loading, expanding and saving one request at a time on a background worker, and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action.
 * Load reads a stored playlist through a PlaylistStore and checks its age. Expand builds a fuller
 * playlist from four string-array resources through a PlaylistExpander, and save writes the
 * current playlist to a file. The static currentPlaylist is shared state: load and expand results
 * replace it and expand and save read it, so one of those or setCurrentPlaylist must come first.
 * Each status change is also persisted so other components can poll progress through the static
 * helpers.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are queued and handled one after another on a single worker thread, so a load, expand
 * and save never overlap within one instance.
 */
public class Audioplayer_Core_PlaylistManager extends IntentService {

    /**
     * Action names accepted by this service and broadcast names it sends; callers and receivers
     * must use these exact strings.
     */
    private static final String ACTION_SAVE = "com.example.sholawat_anak_terbaru.offline.Audioplayer_1596955256_dba4b86e14.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.example.sholawat_anak_terbaru.offline.Audioplayer_1596955256_dba4b86e14.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.sholawat_anak_terbaru.offline.Audioplayer_1596955256_dba4b86e14.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.sholawat_anak_terbaru.offline.Audioplayer_1596955256_dba4b86e14.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.sholawat_anak_terbaru.offline.Audioplayer_1596955256_dba4b86e14.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.sholawat_anak_terbaru.offline.Audioplayer_1596955256_dba4b86e14.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.sholawat_anak_terbaru.offline.Audioplayer_1596955256_dba4b86e14.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.example.sholawat_anak_terbaru.offline.Audioplayer_1596955256_dba4b86e14.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_CANCEL = "com.example.sholawat_anak_terbaru.offline.Audioplayer_1596955256_dba4b86e14.PlaylistManager.action.CANCEL";
    /**
     * Extra keys for request parameters and for the filename, playlist id and status carried by
     * broadcasts.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.example.sholawat_anak_terbaru.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.sholawat_anak_terbaru.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.sholawat_anak_terbaru.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.sholawat_anak_terbaru.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.example.sholawat_anak_terbaru.offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.example.sholawat_anak_terbaru.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_FILENAME = "com.example.sholawat_anak_terbaru.offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.sholawat_anak_terbaru.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.example.sholawat_anak_terbaru.offline.PlaylistManager.extra.STATUS";
    /**
     * Shared-preferences file that holds the last status under PREF_KEY_STATUS; the static status
     * helpers read it from other components.
     */
    private static final String PREFERENCES_NAME = "com.example.sholawat_anak_terbaru.offline.Audioplayer_1596955256_dba4b86e14.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * 24*60*60*1000 = 86,400,000 ms, one day, used only when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;

    /**
     * Last value given to setStatus; the broadcast methods copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives any single service instance and is visible to callers of
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker, hence volatile. Nothing
     * resets it, so every later load or expand in this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Most recent store and expander, kept in fields so cancel handling and onDestroy can reach
     * the object the worker is using.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_Core_PlaylistManager() {
        super("Audioplayer_1596955256_dba4b86e14_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist compares ages only when
     * the limit is above 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null,
                context, Audioplayer_Core_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled; every broadcast method sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier intent is still being handled. The cancel intent itself is still queued and later
     * ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.State.CANCELLED;
                }
                if (expander != null) {
                    expander.stopExpanding();
                }
                stopSelf();
            }
        }
        // The superclass call queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only loads and saves under any other status are
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isLoading() || store.isSaving())) {
                store.state = Playlist.PlaylistStore.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.stopExpanding();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the file is touched, so isLoadingOrExpanding reports true for
                // the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips the store entirely and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation from any of the three sources wins over a result. Example: if
                    // the store finished and returned a playlist but cancel arrived meanwhile, the
                    // status becomes CANCELLED_LOADING and no loaded broadcast is sent.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                    else {
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING if
                        // the store reported failure without throwing.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a current playlist from an earlier load or setCurrentPlaylist;
                // without one the request fails with no id in the error.
                Playlist playlistUnexpanded = currentPlaylist;
                if (playlistUnexpanded != null) {
                    // Captured up front so error broadcasts name the playlist that was being
                    // expanded.
                    String unexpandedPlaylistId = playlistUnexpanded.id;
                    // Missing resource ids default to 0; all four must name string-array resources
                    // for getStringArray to succeed.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables the save. A null filename with the flag set
                    // still passes, and savePlaylist then reports ERROR_SAVING after the expanded
                    // broadcast.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlistExpanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistUnexpanded.id);
                        return;
                    }
                    else {
                        Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(playlistUnexpanded.id, playlistUnexpanded.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions= r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = expander;

                                // Metadata is copied from the unexpanded playlist; only the track
                                // lists come from the resources.
                                currentExpander.description = playlistUnexpanded.description;
                                currentExpander.author = playlistUnexpanded.author;
                                currentExpander.category = playlistUnexpanded.category;
                                currentExpander.trackType = playlistUnexpanded.trackType;

                                playlistExpanded = currentExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // An expander cancelled from onStartCommand during expand/toPlaylist overrides a
                    // successful result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                    else if (playlistExpanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Order matters: AudioService gets the expanded playlist first, then the
                        // broadcast replaces currentPlaylist, then the optional save writes that
                        // expanded playlist.
                        AudioService.onPlaylistExpanded(playlistExpanded);
                        broadcastPlaylistExpanded(playlistUnexpanded, playlistExpanded);
                        if (saveAfterExpanding) {
                            savePlaylist(playlistExpanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; a null playlist or filename
                // ends in ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Replaces the store field so cancel and onDestroy see this save. Status goes SAVING, then
     * SAVED or ERROR_SAVING, and the matching broadcast follows.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns null when the file is missing, unreadable, failed, cancelled or too old; the status
     * set here records which case applied.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Taken before open, so the age does not include the time spent opening the file.
                long loadStart = System.currentTimeMillis();
                store.open(this, filename);
                if (!store.isCancelled()) {
                    if (!store.hasFailed()) {
                        long age = loadStart - store.timestamp;
                        // Example: loadStart 10,000, timestamp 4,000 gives age 6,000; with a limit
                        // of 5,000 the playlist is STALE and not read. A negative age, from a
                        // timestamp in the future, also counts as stale.
                        if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                            setStatus(PlaylistStatus.STALE);
                        }
                        else {
                            playlist = store.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told about the playlist before the broadcast goes
                            // out.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, because the broadcast carries only the id and receivers fetch
            // the playlist itself through getCurrentPlaylist.
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name so receivers can tell a stale file from a missing or unreadable
        // one.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist playlistUnexpanded, Playlist playlistExpanded) {
        if (playlistExpanded != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the unexpanded one, so a following save or expand
            // works on the expanded version.
            currentPlaylist = playlistExpanded;
            i.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Filename and playlist id are added only when known; the status name tells receivers whether
     * this was a cancel or which operation failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    public static String getPreferencesName() {
        return PREFERENCES_NAME;
    }

    /**
     * Keeps the in-memory field and the persisted value in step; every status transition in this
     * class goes through here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_KEY_STATUS, newStatus);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            String statusString = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    private void saveStatus(String key, PlaylistStatus s) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, s.name());
                // commit writes synchronously, so a status read right after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the persisted status rather than a live instance, so they work from any
     * component with a context.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers supply the playlist that a later expand or save will use without loading it
     * from a file first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

}
