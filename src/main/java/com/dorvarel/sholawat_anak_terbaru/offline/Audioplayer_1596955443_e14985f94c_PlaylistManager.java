/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, choosing the work by the intent action and reporting each outcome as a local broadcast.
 * Every status change is kept in a volatile field and also written to private SharedPreferences,
 * so static helpers such as isLoading can read it from any context. A loaded or expanded playlist
 * becomes the static current playlist, which a later expand or save request reads. Cancel requests
 * are caught in onStartCommand on the main thread and set flags that the worker checks after
 * loading or expanding.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1596955443_e14985f94c_PlaylistManager extends IntentService {
	private static final String ACTION_CANCEL = "com.dorvarel.sholawat_anak_terbaru.offline.Audioplayer_1596955443_e14985f94c.PlaylistManager.action"+".CANCEL";
	private static final String ACTION_EXPAND = "com.dorvarel.sholawat_anak_terbaru.offline.Audioplayer_1596955443_e14985f94c.PlaylistManager.action"+".EXPAND";
	private static final String ACTION_LOAD = "com.dorvarel.sholawat_anak_terbaru.offline.Audioplayer_1596955443_e14985f94c.PlaylistManager.action"+".LOAD";
	private static final String ACTION_SAVE = "com.dorvarel.sholawat_anak_terbaru.offline.Audioplayer_1596955443_e14985f94c.PlaylistManager.action"+".SAVE";
	private static final String BROADCAST_ERROR = "com.dorvarel.sholawat_anak_terbaru.offline.Audioplayer_1596955443_e14985f94c.PlaylistManager.broadcast"+".ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorvarel.sholawat_anak_terbaru.offline.Audioplayer_1596955443_e14985f94c.PlaylistManager.broadcast"+".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dorvarel.sholawat_anak_terbaru.offline.Audioplayer_1596955443_e14985f94c.PlaylistManager.broadcast"+".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvarel.sholawat_anak_terbaru.offline.Audioplayer_1596955443_e14985f94c.PlaylistManager.broadcast"+".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dorvarel.sholawat_anak_terbaru.offline.Audioplayer_1596955443_e14985f94c.PlaylistManager.broadcast"+".PLAYLIST_SAVED";
	/**
	 * One day in milliseconds, 24*60*60*1000 = 86,400,000, used when a load intent carries no max
	 * age.
	 */
	private static final long DEFAULT_MAX_AGE = 24*60*60*1000L;
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvarel.sholawat_anak_terbaru.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.dorvarel.sholawat_anak_terbaru.offline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.dorvarel.sholawat_anak_terbaru.offline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvarel.sholawat_anak_terbaru.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.dorvarel.sholawat_anak_terbaru.offline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvarel.sholawat_anak_terbaru.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.dorvarel.sholawat_anak_terbaru.offline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.dorvarel.sholawat_anak_terbaru.offline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvarel.sholawat_anak_terbaru.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String NAME_PREFIX = "com.dorvarel.sholawat_anak_terbaru.offline.Audioplayer_1596955443_e14985f94c.PlaylistManager"+".";
	private static final String PREF_NAME = "com.dorvarel.sholawat_anak_terbaru.offline.Audioplayer_1596955443_e14985f94c.PlaylistManager";
	private static final String PREF_STATUS_KEY = "STATUS";

	/**
	 * Set only by a cancel request and never cleared, so every later load or expand handled by
	 * this instance reports a cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives this service instance while the process runs and is shared by every
	 * caller of the static accessors.
	 */
	static private Playlist currentPlaylist;

	private volatile Playlist.PlaylistExpander expander;

	private volatile Playlist.PlaylistStore loader;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1596955443_e14985f94c_PlaylistManager() {
		super("Audioplayer_1596955443_e14985f94c_PlaylistManager");
	}

	/**
	 * Returns an {@link Intent} for triggering the loading of a {@link Playlist}
	 * saved to a file, whatever the age of the file.
	 */
	static Intent createLoadIntent(final Context context,final String fileName)
	{
		final Intent intent = new Intent(ACTION_LOAD,null,context,Audioplayer_1596955443_e14985f94c_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 makes loadPlaylist skip the age check entirely.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);

		return intent;
	}

	/**
	 * @return The loaded playlist, or null if the file is missing, too old or could not be read.
	 */
	private Playlist loadPlaylist(final String fileName,final long maxAgeMillis)
	{
		Playlist playlist = null;

		// A fresh store replaces the field on each load, so a cancel request reaches the store
		// currently in use.
		loader = new Playlist.PlaylistStore();

		if(loader != null)
		{
			try
			{
				// The time is taken before opening, so slow file access does not make the file
				// look older.
				final long currentTimeMillis = System.currentTimeMillis();

				loader.open(this,fileName);

				// If the store was cancelled or failed during open, status stays LOADING and null
				// is returned.
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					final long fileAge = (currentTimeMillis - loader.timestamp);
					// With the one-day default, a file 90,000,000 ms old fails the check and
					// becomes STALE; a timestamp in the future gives a negative age and also fails
					// unless maxAgeMillis is 0 or less.
					if(maxAgeMillis <= 0 || 0 <= fileAge && fileAge <= maxAgeMillis)
					{
						playlist = loader.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is notified before onHandleIntent sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(final FileNotFoundException exception)
			{
				// Caught before IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(final IOException exception)
			{
				exception.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = context.getSharedPreferences(PREF_NAME,MODE_PRIVATE);

		// The stored string must be a PlaylistStatus name written by writeStatus, otherwise
		// valueOf throws.
		if(preferences != null && preferences.contains(PREF_STATUS_KEY))
		{
			status =
			PlaylistStatus.valueOf
			(
				preferences.getString
				(
					PREF_STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()
				)
			);
		}

		return status;
	}

	/**
	 * @return The prefix of this service's action and broadcast names.
	 */
	public static String getNamePrefix()
	{
		return NAME_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist,final String fileName)
	{
		// A null or empty file name is rejected without touching the disk.
		if(playlist == null || fileName == null || "".equals(fileName))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(fileName,null);
		}
		else
		{
			this.setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistStore(playlist);

			if(loader != null)
			try
			{
				loader.save(this,fileName);

				setStatus(PlaylistStatus.SAVED);

				broadcastSaved(fileName);
			}
			catch(final IOException exception)
			{
				exception.printStackTrace();

				this.setStatus(PlaylistStatus.ERROR_SAVING);

				broadcastError(fileName,null);
			}
		}
	}

	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

		// Writing through commit is synchronous, so readStatus sees the new value as soon as this
		// returns.
		writeStatus(PREF_STATUS_KEY,status);
	}

	private void broadcastSaved(final String fileName)
	{
		final Intent saved = new Intent();
		saved.setAction(BROADCAST_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
			saved.putExtra(EXTRA_FILENAME,fileName);
		broadcastManager.sendBroadcast(saved);
	}

	private void writeStatus(final String key,final PlaylistStatus status)
	{
		final SharedPreferences loadingPreferences = this.getSharedPreferences(PREF_NAME,MODE_PRIVATE);
		if(loadingPreferences != null)
		{
			final SharedPreferences.Editor editor = loadingPreferences.edit();

			if(editor != null)
			{
				editor.putString(key,status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String fileName,final String playlistId)
	{
		// The broadcast carries whatever status is set at this moment, so callers set the status
		// before calling this.
		String status = this.status.name();
		final Intent error = new Intent();

		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
			error.putExtra(EXTRA_STATUS,status);
		if(fileName != null)
			error.putExtra(EXTRA_FILENAME,fileName);
		if(playlistId != null)
			error.putExtra(EXTRA_PLAYLIST_ID,playlistId);

		broadcastManager.sendBroadcast(error);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);

		// An expansion counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus state = readStatus(context);

		return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Created before any intent is handled, and every broadcast method needs it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy()
	{
    	// A save in progress is not interrupted when the service is destroyed.
    	if(status != PlaylistStatus.SAVING && loader != null)
    		if(loader.isLoading() || loader.isSaving())
    			loader.state = Playlist.PlaylistStore.State.CANCELLED;

    	if(expander != null)
    		if(expander.isPending() || expander.isRunning())
    			expander.stopExpanding();

        super.onDestroy();
    }

    /**
     * @param intent An Intent whose action selects loading, expanding or saving the playlist.
     */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without a max age gets the one-day default; createLoadIntent always
				// sends 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DEFAULT_MAX_AGE);
				Playlist playlist = null;

				if(fileName != null && !"".equals(fileName))
				{
					playlist = loadPlaylist(fileName,maxAgeMillis);

					// Cancellation wins even when a playlist was read; the expander check also
					// covers an expander left from an earlier expand on this instance.
					if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(fileName,null);
					}
					else if(playlist != null)
					{
						if(playlist != null)
						{
							final Intent loaded = new Intent();
							loaded.setAction(BROADCAST_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is made current before the broadcast goes out, so
								// receivers can fetch it with getCurrentPlaylist.
								setCurrentPlaylist(playlist);

								loaded.putExtra(EXTRA_FILENAME,fileName);
								loaded.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
							broadcastManager.sendBroadcast(loaded);
						}
					}
					else
					{
						final Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
							// if the store was cancelled or failed during open.
							notLoaded.putExtra(EXTRA_STATUS,status.name());
							notLoaded.putExtra(EXTRA_FILENAME,fileName);
						broadcastManager.sendBroadcast(notLoaded);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(fileName,null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = getCurrentPlaylist();

				if(playlist == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null,null);

					return;
				}

				final String playlistId = playlist.id;

				// All four array resource ids are expected in the intent; each defaults to 0 when
				// absent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns saving off, while a null one gets through here and
				// later ends in ERROR_SAVING inside savePlaylist.
				final boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

				Playlist expanded = null;

				if(cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null,playlist.id);

					return;
				}
				else if(playlist != null)
				{
					final Resources resources = this.getResources();

					if(resources != null)
					{
						// Kept in the field so onStartCommand and onDestroy can stop it while it
						// runs.
						expander = new Playlist.PlaylistExpander(playlist.id,playlist.title);

						if(expander != null)
						{
							final String[] fileNames = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(typesResId);

							final Playlist.PlaylistExpander currentExpander = expander;
							currentExpander.description = playlist.description;
							currentExpander.author = playlist.author;
							currentExpander.category = playlist.category;
							currentExpander.trackType = playlist.trackType;

							// The four arrays are passed in parallel, the same index describing
							// one track.
							expanded = currentExpander
							.expand(fileNames,titles,descriptions,trackTypes)
							.toPlaylist();
						}
					}
				}

				// The expansion may have been cancelled from onStartCommand meanwhile.
				if(expander != null && expander.isCancelled())
				{
					// onStartCommand can cancel the expander while expand or toPlaylist is running.
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null,playlistId);
				}
				else if(expanded != null)
				{
					this.setStatus(PlaylistStatus.EXPANDED);

					// AudioService learns of the result before the broadcast and before any save.
					AudioService.onPlaylistExpanded(expanded);

					if(expanded != null)
					{
						final Intent intentResponse = new Intent();
						intentResponse.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expanded);
							intentResponse.putExtra(EXTRA_PLAYLIST_ID,expanded.id);
						broadcastManager.sendBroadcast(intentResponse);
					}

					if(saveAfter)
					{
						// Status then moves from EXPANDED to SAVING and ends as SAVED or
						// ERROR_SAVING.
						savePlaylist(expanded,fileName);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null,playlistId);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(),intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent,final int flags,final int startId)
    {
		// Runs on the main thread as soon as the intent arrives, before it is queued, so a cancel
		// takes effect while an earlier request is still being handled.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if(loader != null)
				loader.state = Playlist.PlaylistStore.State.CANCELLED;

			if(expander != null)
				expander.stopExpanding();

			// Stopping the service also triggers onDestroy, which stops the store and expander
			// again if they are still active.
			stopSelf();
		}

		// The cancel intent is still handed to the superclass and queued, where onHandleIntent
		// does nothing with it.
		return super.onStartCommand(intent,flags,startId);
    }
}
