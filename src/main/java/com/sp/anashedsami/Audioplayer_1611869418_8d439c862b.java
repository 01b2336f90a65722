/*
 * Shows one fixed playlist and, when a track is tapped, a dialog of that track's tags. On create
 * it registers for the playlist manager's broadcasts and asks it to load the saved playlist. If
 * none is saved, it starts an empty playlist and has the manager fill it from four resource arrays
 * and save it. A LOADED or EXPANDED answer fills the list. A tap shows a progress dialog and runs
 * a TrackInfoRequest on a new thread. Its listener and the helper runnables share the info fields
 * and reach private state through the static helpers here, finishing on the UI thread.
 */
package com.sp.anashedsami;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * The audio player screen: lists the playlist's tracks and shows a track's info when it is chosen.
 */
public class Audioplayer_1611869418_8d439c862b extends Activity {
    /** The file that the playlist is saved to and loaded from. */
    static final String PLAYLIST_FILENAME = "Audioplayer_1611869418_8d439c862b.playlist";
    private static final String PLAYLIST_ID = "1611869418";
    /**
     * Extras of the manager's EXPAND action are named with this prefix.
     */
    private static final String EXTRA_PREFIX = "com.sp.anashedsami.PlaylistManager.extra.";
    /**
     * These are ids for showDialog, and the Activity caches each created dialog by its id.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    private static final int MENU_RATE = 1;

    public String trackInfoError;
    /**
     * Filled by the details listener or the details error runnable before buildInfoText runs.
     * Empty strings stand for unknown tags.
     */
    public String infoTitle;
    public String infoArtist;
    public String infoAlbum;
    public String infoGenre;
    public String infoComment;
    public String infoPath;
    public boolean infoLoaded;
    /**
     * The dialog message, built by buildInfoText and read only when the info dialog is created.
     */
    private String infoText;
    /** The track info request that runs, or null. */
    private volatile TrackInfoRequest trackInfoRequest;
    private RecyclerView trackList;

    /**
     * Answers the load request, and the expand request that a missing playlist triggers.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String prefix = Audioplayer_1611869418_8d439c862b_PlaylistManager.getPackagePrefix();
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // First run: the playlist is built from the track arrays and saved.
                Audioplayer_1611869418_8d439c862b_PlaylistManager.setCurrentPlaylist(
                        new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
                // Expanding is asked to save as well, so the next launch finds the file and gets
                // LOADED instead.
                Intent expand = new Intent(prefix + "action.EXPAND", null, context,
                        Audioplayer_1611869418_8d439c862b_PlaylistManager.class);
                expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audioplayer_1611869418_8d439c862b_files);
                expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audioplayer_1611869418_8d439c862b_titles);
                expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1611869418_8d439c862b_descriptions);
                expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1611869418_8d439c862b_track_types);
                expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
                expand.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
                startService(expand);
            } else {
                // Both PLAYLIST_LOADED and PLAYLIST_EXPANDED land here, and a new adapter is set
                // over the manager's current track list.
                trackList.setAdapter(new TrackAdapter(
                        Audioplayer_1611869418_8d439c862b_PlaylistManager.getCurrentPlaylist().tracks));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer_1611869418_8d439c862b);
        trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));

        String prefix = Audioplayer_1611869418_8d439c862b_PlaylistManager.getPackagePrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so the answer is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1611869418_8d439c862b_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Unregistered to match onCreate, so later broadcasts do not reach a destroyed activity's
        // views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_RATE, Menu.NONE, R.string.rate_app);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_RATE) {
            new Googleplay_1611871280_5fadb0b0c6().runIntent(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // Built from infoTitle and infoText as they stand at creation. Because the activity
            // keeps the dialog, later changes show only after removeTrackInfoDialog.
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == DIALOG_PROGRESS) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Shows the progress dialog and reads the track's info on a worker thread.
     */
    void showTrackInfo(AudioItem item) {
        // The progress dialog stays until the details listener or one of the error runnables
        // removes it.
        showDialog(DIALOG_PROGRESS);
        trackInfoRequest = new TrackInfoRequest(item.path, new Audioplayer_1611869418_8d439c862b_TrackInfoListener(this, item));
        // The request runs off the UI thread, so its listener is called back on this new thread.
        new Thread(trackInfoRequest, "TrackInfoRequest").start();
    }

    /**
     * Runs on the worker thread with the request's result, and hands it on to the UI thread.
     */
    static void handleTrackInfo(Audioplayer_1611869418_8d439c862b activity, AudioItem item, TrackInfo info) {
        // A null info ends with a toast and leaves the info fields as they were.
        if (info == null) {
            activity.runOnUiThread(new Audioplayer_1611869418_8d439c862b_TrackInfoErrorRunnable(activity));
            return;
        }
        try {
            // Details are read here on the worker thread, and only the result is posted to the UI
            // thread.
            final TrackDetails details = info.readDetails();
            final TrackDetailsListener listener = new Audioplayer_1611869418_8d439c862b_TrackDetailsListener(activity, item);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onTrackDetails(details);
                }
            });
        } catch (RuntimeException e) {
            e.printStackTrace();
            activity.runOnUiThread(new Audioplayer_1611869418_8d439c862b_DetailsErrorRunnable(activity, item));
        }
    }

    /**
     * Drops the previous info dialog, so that the next one is built with the new info.
     */
    static void removeTrackInfoDialog(Audioplayer_1611869418_8d439c862b activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Builds the info dialog's text from the info fields.
     */
    static void buildInfoText(Audioplayer_1611869418_8d439c862b activity) {
        // R.string.track_info takes six arguments in this order, and blank strings fill the tags
        // that are not known.
        activity.infoText = activity.getString(R.string.track_info, activity.infoTitle, activity.infoArtist,
                activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoPath);
    }

    /**
     * Marks the track info request finished.
     */
    static void clearTrackInfoRequest(Audioplayer_1611869418_8d439c862b activity) {
        // The field is volatile, so other threads see the cleared value.
        activity.trackInfoRequest = null;
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        private final List<AudioItem> tracks;

        TrackAdapter(List<AudioItem> tracks) {
            this.tracks = tracks;
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            // The listener is set on every bind, so a recycled holder opens the track now at its
            // position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTrackInfo(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * Views of android.R.layout.simple_list_item_2: text1 shows the title and text2 the
     * description.
     */
    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(android.R.id.text1);
            description = itemView.findViewById(android.R.id.text2);
        }
    }
}
