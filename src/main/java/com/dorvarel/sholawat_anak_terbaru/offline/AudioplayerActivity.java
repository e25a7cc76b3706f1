/*
 * Shows the playlist as a two-way list of tracks and links them to the audio cache. In onCreate it
 * registers for playlist broadcasts, binds the cache service and asks PlaylistManager to load the
 * playlist file; a NOT_LOADED reply makes it expand the playlist from resource arrays and save it,
 * and a LOADED or EXPANDED reply refills the list. A tap starts a Downloader whose result comes
 * back as a toast. A long press fills the track fields and shows them in a managed dialog, with a
 * progress dialog shown while the tags of a cached file are read on a background thread.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher. It shows the playlist's tracks in a grid: a tap downloads a track into the cache,
 * a long press shows its info. The playlist is loaded from its file, or the first time expanded
 * from the resources and saved.
 */
public class AudioplayerActivity extends Activity {
    static final String PLAYLIST_FILE = "playlist.json";
    static final String CACHE_FILE = "audio_cache.json";

    /**
     * The track fields start empty and are written only on the main thread by the track info
     * callbacks, then turned into text by setTrackInfoSpanned.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackComment = "";
    String trackDescription = "";
    boolean trackInfoShown;
    /**
     * Set by the download listener on a failed download and shown in the failure toast.
     */
    String failedDownloadUrl;
    /**
     * The view dialog 2 shows trackInfoSpanned in.
     */
    TextView trackInfoView;
    private CharSequence trackInfoSpanned;
    private final List<AudioItem> tracks = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    /**
     * Null until the service connection is made and again after a disconnect; code that reaches
     * the cache checks for null first.
     */
    private CacheItemManager cache;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing playlist file is answered by building the playlist from the resource
            // arrays; because EXTRA_SAVE_AFTER_EXPANDING is true, the next launch finds the file
            // and takes the other branch.
            if (PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                PlaylistManager.setCurrentPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
                Intent expand = new Intent(PlaylistManager.getActionPrefix() + "action.EXPAND", null, context, PlaylistManager.class);
                expand.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
                expand.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
                expand.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
                expand.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
                expand.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
                expand.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
            } else {
                // This branch covers both LOADED and EXPANDED, since the filter below registers
                // just these three actions.
                tracks.clear();
                tracks.addAll(PlaylistManager.getCurrentPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is assumed to be a ServiceBinder wrapping a CacheItemManager; any other
            // binder throws ClassCastException here.
            cache = (CacheItemManager) ((ServiceBinder<?>) binder).getService();
            // Points the cache service at its own file as soon as it is reachable, before any tap
            // can start a download.
            cache.setCurrentFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final AudioItem item = tracks.get(position);
                ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
                ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(item.description);
                // The listeners capture the item at bind time and are replaced whenever the holder
                // is bound again, so a recycled row acts on its new track.
                holder.itemView.setOnClickListener(view -> download(item));
                holder.itemView.setOnLongClickListener(view -> {
                    showTrackInfo(item);
                    return true;
                });
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        };
        recyclerView.setAdapter(adapter);
        setContentView(recyclerView);

        IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request starts, so the reply to that request
        // can't be missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The load is started without waiting for the bind; the list may fill before the cache is
        // connected.
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // A Downloader still running keeps its own registration and holds this activity through
        // its listener.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private void download(AudioItem item) {
        // A tap before the service connects, or after it disconnects, starts nothing and gives no
        // feedback.
        if (cache != null) {
            new Downloader(this, cache, item.url, new AudioDownloadListener(this, item)).start();
        }
    }

    /**
     * Shows dialog 3 while the tags of the track's cached file are read off the main thread, then
     * dialog 2. A track that is not in the cache shows its title and description alone.
     */
    private void showTrackInfo(final AudioItem item) {
        // The progress dialog is shown first; each result path removes it again.
        showDialog(3);
        if ((cache == null) || !cache.isCached(item.url)) {
            // The long press runs on the main thread, where runOnUiThread runs the Runnable at
            // once rather than posting it.
            runOnUiThread(new ShowTrackInfoRunnable(this, item));
            return;
        }
        // The path is read on the main thread so the background thread never touches the cache.
        final String path = cache.getFilePath(item.url);
        new Thread(() -> {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(path);
                // extractMetadata returns null for a missing tag; the nulls pass through and
                // setTrackInfoSpanned skips them.
                final TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                retriever.release();
                // In these lambdas this is the activity, not the Runnable.
                runOnUiThread(() -> new TrackInfoLoadListener(this, item).onTrackInfoLoaded(info));
            } catch (IOException | RuntimeException e) {
                runOnUiThread(new TrackInfoErrorRunnable(this));
            }
        }).start();
    }

    void onDownloadResult(AudioItem item, DownloadResult result) {
        String message = result.success ? getString(R.string.download_succeeded, item.title)
                : getString(R.string.download_failed, failedDownloadUrl);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Resets every field to empty and marks the info as not shown; the callbacks then fill only
     * the fields they know.
     */
    void clearTrackInfo() {
        trackTitle = "";
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackComment = "";
        trackDescription = "";
        trackInfoShown = false;
    }

    /**
     * Builds the track info text from the track fields, each filled one after its bold label, and
     * puts it into the view of dialog 2 when there is one.
     */
    void setTrackInfoSpanned() {
        // Labels are matched to values by index, so the array must list them in the order title,
        // artist, album, year, comment, description and hold at least six entries.
        String[] labels = getResources().getStringArray(R.array.track_info_labels);
        String[] values = {trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription};
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (int i = 0; i < values.length; i++) {
            // TextUtils.isEmpty also covers null, so a track with only a title and description
            // gives two lines, for example the bold title label, a space, the title and a newline,
            // then the same for the description.
            if (!TextUtils.isEmpty(values[i])) {
                int start = text.length();
                text.append(labels[i]);
                // The span covers the label alone, from its first character to the end of the text
                // just appended.
                text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(), 0);
                text.append(' ').append(values[i]).append('\n');
            }
        }
        trackInfoSpanned = text;
        // On the first display the view is usually not made yet; onPrepareDialog then sets the
        // text.
        if (trackInfoView != null) {
            trackInfoView.setText(text);
        }
    }

    void setTrackInfoView() {
        // The view is made once and kept, since the managed dialog 2 is built around it only once
        // and reused afterwards.
        if (trackInfoView == null) {
            trackInfoView = new TextView(this);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // A managed dialog is created only on the first showDialog for its id, so dialog 2 needs
        // trackInfoView set before that first call; removeDialog(3) discards the progress dialog,
        // so it is built fresh each time.
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null).create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == 2) {
            // Runs before every display of dialog 2, refreshing the text the reused dialog shows.
            trackInfoView.setText(trackInfoSpanned);
        }
    }

    /**
     * Forwards a Downloader's callbacks to the activity; both arrive on the main thread, so the
     * toast and the field write need no locking.
     */
    static final class TrackDownloadListener implements Downloader.DownloadListener {
        final AudioplayerActivity audioplayer;
        final AudioItem item;

        /**
         * Keeps the item this download belongs to, so the finish callback can pass it to onDownloadResult
         * with the result.
         */
        TrackDownloadListener(AudioplayerActivity activity, AudioItem item) {
            audioplayer = activity;
            this.item = item;
        }

        @Override
        public final void onComplete(DownloadResult result) {
            audioplayer.onDownloadResult(item, result);
        }

        @Override
        public final void onProgress(String message, int status) {
            // only the error codes -3 and -1 keep their message
            if (status == -3 || status == -1) {
                // Downloader passes its URL as the message with -3 and -1, so this field gets the
                // URL of the failed track just before onComplete reads it.
                audioplayer.failedDownloadUrl = message;
            }
        }
    }

    /**
     * Copies loaded tags into the activity's track fields and shows them in dialog 2; it must run
     * on the main thread since it touches dialogs.
     */
    static final class TrackInfoListener implements TrackInfoCallback {
        final AudioplayerActivity audioplayer;
        final AudioItem item;

        TrackInfoListener(AudioplayerActivity activity, AudioItem item) {
            audioplayer = activity;
            this.item = item;
        }

        /**
         * Title and description always come from the item. A null info gives empty strings rather than
         * nulls for artist, album and year, and trackComment is always cleared.
         */
        @Override
        public final void onTrackInfoLoaded(TrackInfo info) {
            // Dialog 3 is removed before dialog 2 is shown at the end.
            audioplayer.removeDialog(3);
            audioplayer.clearTrackInfo();
            audioplayer.trackTitle = item.title;
            if (info != null) {
                audioplayer.trackArtist = info.artist;
                audioplayer.trackAlbum = info.album;
                audioplayer.trackYear = info.year;
            } else {
                audioplayer.trackArtist = "";
                audioplayer.trackAlbum = "";
                audioplayer.trackYear = "";
            }
            audioplayer.trackComment = "";
            audioplayer.trackDescription = item.description;
            // The text is built before setTrackInfoView, so on the first display it reaches the
            // view through onPrepareDialog instead.
            audioplayer.setTrackInfoSpanned();
            audioplayer.trackInfoShown = true;
            audioplayer.setTrackInfoView();
            audioplayer.showDialog(2);
        }
    }

    /**
     * Used when a track has no cached file; it shows the same dialog with only the item's own
     * title and description.
     */
    static final class TrackInfoFallback implements Runnable {

        final AudioplayerActivity audioplayer;

        final AudioItem item;

        TrackInfoFallback(AudioplayerActivity activity, AudioItem item) {
            audioplayer = activity;
            this.item = item;
        }

        /**
         * This is the fallback without track info. It fills the same fields as the info callback,
         * using the item's title and description and blanking the rest, and then shows dialog 2.
         */
        @Override
        public final void run() {
            audioplayer.removeDialog(3);
            audioplayer.clearTrackInfo();
            audioplayer.trackTitle = item.title;
            audioplayer.trackArtist = "";
            audioplayer.trackAlbum = "";
            audioplayer.trackYear = "";
            audioplayer.trackComment = "";
            audioplayer.trackDescription = item.description;
            audioplayer.setTrackInfoSpanned();
            audioplayer.setTrackInfoView();
            audioplayer.trackInfoShown = true;
            audioplayer.showDialog(2);
        }
    }

    /**
     * Ends a failed tag read: the progress dialog goes and a toast appears, and the track fields
     * and dialog 2 stay as they were.
     */
    static final class TrackInfoErrorToast implements Runnable {

        final AudioplayerActivity audioplayer;

        TrackInfoErrorToast(AudioplayerActivity activity) {
            audioplayer = activity;
        }

        @Override
        public final void run() {
            audioplayer.removeDialog(3);
            Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
