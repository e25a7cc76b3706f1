/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Load opens a stored playlist through
 * Playlist.PlaylistStore and checks its age. Expand builds a full playlist from the static current
 * playlist plus four string-array resources. Save writes the current or freshly expanded playlist.
 * Each step persists its PlaylistStatus to shared preferences, so other components can poll
 * progress through the static getStatus helpers, while a cancel request is acted on in
 * onStartCommand before the queued work finishes.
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
 * onHandleIntent runs on one background thread and handles intents in arrival order, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields are shared between the
 * two.
 */
public class PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names are built from this prefix, so receivers filtering on these
	 * actions depend on it staying the same.
	 */
	public static final String ACTION_PREFIX = "com.example.sholawat_anak_terbaru.offline.Audioplayer_1596955257_d763b395a1.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.example.sholawat_anak_terbaru.offline.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Optional; when absent the 24-hour default applies, and a value of 0 or less turns the age
	 * check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID"; 
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries the PlaylistStatus name in not-loaded and error broadcasts so receivers can tell
	 * why.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Preferences file where setStatus persists the status and getStatus reads it back from any
	 * ContextWrapper.
	 */
	private static final String PREFS_NAME = "com.example.sholawat_anak_terbaru.offline.Audioplayer_1596955257_d763b395a1.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24*(60*(60*1000)); // 24 hours
	/**
	 * Static so the playlist outlives each service instance; it is set when a load or expand
	 * succeeds, or through setCurrentPlaylist, and is the input for expand and save.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and not cleared within this instance; checked after a load and before
	 * an expand.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * The store or expander currently in use, kept in fields so cancel and onDestroy can interrupt
	 * it; each load, save or expand replaces it.
	 */
	private volatile Playlist.PlaylistStore playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public PlaylistManager() {
		// The name is given to the worker thread.
		super("Audioplayer_1596955257_d763b395a1_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All outcome broadcasts go through this app-local broadcaster.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
		    final String action = intent.getAction();
		    // Cancel is handled here because the worker takes intents in order, so a queued cancel
		    // would only reach onHandleIntent after the work it should stop.
		    if (ACTION_CANCEL.equals(action)) {
		    	cancelled = true;
	            if (playlistFile != null) {
	                // loadPlaylist checks isCancelled after open, so a store marked here yields no
	                // playlist.
	                playlistFile.state = Playlist.PlaylistStore.State.CANCELLED;
	            }
	            if (playlistExpander != null) {
	            	playlistExpander.stopExpanding();
	            }
	            stopSelf();
		    }
		}
		// The cancel intent is still passed on, so it is queued and reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
        // While the status is SAVING the store is left untouched so a save in progress is not
        // marked cancelled; in other states a loading or saving store is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
                playlistFile.state = Playlist.PlaylistStore.State.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.stopExpanding();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        // Load: an empty or missing filename is an error; otherwise the result is reported as
	        // cancelled, loaded or not loaded, checked in that order.
	        if (ACTION_LOAD.equals(action)) {
	            setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	            Playlist playlist = null;
	            if (filename != null && !"".equals(filename)) {
	                playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins even if a playlist was read, so receivers get an error
                    // with CANCELLED_LOADING rather than a loaded broadcast.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // The broadcast carries whatever status loadPlaylist left, such as STALE
                        // or NOT_FOUND.
                        broadcastPlaylistNotLoaded(filename);
                    }
	            } else {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	            }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    final String playlistID = unexpandedPlaylist.id;
                    Resources resources = null;
                    String[] fileNames = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    int filenamesResId = 0;
                    int titlesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Saving afterwards needs the extra set and a filename that is not the empty
                    // string; a null filename passes here and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    if (!cancelled) {
                        if (unexpandedPlaylist != null) {
                            resources = getResources();
                            if (resources != null) {
                                // Each id is 0 when its extra is missing.
                                filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                                // Stored in the field before expand runs so a cancel or onDestroy
                                // can call stopExpanding on it meanwhile.
                                playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                                if (playlistExpander != null) {
                                    fileNames = resources.getStringArray(filenamesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);
                                    // Copies the playlist-level fields the constructor does not
                                    // take, so the expanded playlist keeps them.
                                    playlistExpander.description = unexpandedPlaylist.description;
                                    playlistExpander.author = unexpandedPlaylist.author;
                                    playlistExpander.category = unexpandedPlaylist.category;
                                    playlistExpander.trackType = unexpandedPlaylist.trackType;
                                    playlist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).toPlaylist();
                                }
                            }
                        }
                    } else {
                        // A cancel that arrived before expansion began returns here, skipping the
                        // result checks below.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    }
                    // Cancellation is checked before the result, so a stopped expander reports
                    // CANCELLED_EXPANDING even if expand returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; broadcastPlaylistExpanded then makes the
                        // expanded playlist the current one.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            // Saves the expanded playlist passed in, ending in SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, filename);}
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // No current playlist to expand, so the error broadcast carries neither
                    // filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);            }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is current; savePlaylist reports an error when there is none or
                // the filename is empty.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Static access lets other components read or replace the playlist that expand and save start
     * from, without sending an intent.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Opens the store and reads the playlist only when it is not cancelled, has not failed and is
     * fresh enough; otherwise returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        playlistFile = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                // Taken before open, so time spent opening does not add to the age.
                final long now = System.currentTimeMillis();
                playlistFile.open(this, filename); 
                if (playlistFile.isCancelled() || 
                    playlistFile.hasFailed()) {
                    // do nothing
                } else {
                    long age = (now - playlistFile.timestamp);
                    // A negative age, meaning a timestamp in the future, counts as stale. Example
                    // with the default: a file saved 25 hours ago has age 90,000,000 > 86,400,000,
                    // so it is STALE and not read.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                } catch (FileNotFoundException e) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }       
        return playlist;
    }

    /**
     * Each status change goes to the field and to shared preferences, so getStatus in other
     * components sees it.
     */
    private void setStatus (final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFS_STATUS_KEY, status);
    }

    /**
     * Returns UNKNOWN when no status has been saved yet; valueOf throws if the stored string is
     * not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREFS_STATUS_KEY)) {
                status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);        
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows it is sent.
                editor.commit();
            }
        }
    }

    /**
     * Sets the max age to 0, which turns off the freshness check so a stored copy of any age is
     * loaded.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces playlistFile with a store wrapping the playlist, so cancel can reach the save;
     * onDestroy leaves it alone while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistStore(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename); 
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets currentPlaylist before sending so receivers that call getCurrentPlaylist or request
     * expand or save get the new playlist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, final String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must treat both extras
     * as optional.
     */
    private void broadcastError(final String filename, final String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Makes the expanded playlist current before receivers hear of it.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
}
