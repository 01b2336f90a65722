/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports their outcomes as local broadcasts that carry a status name, a filename or a
 * playlist id. A load reads a file and accepts it only within an age limit, then makes it the
 * static current playlist. An expand rebuilds the current playlist with tracks from four
 * string-array resources and can then save it. A save writes the current playlist to a file. Each
 * step's status is kept in a volatile field and also committed to a private SharedPreferences
 * file, which the static query methods read without needing the service instance. A cancel request
 * arrives through onStartCommand on the main thread and flags the loader or expander in use, and
 * the worker checks those flags after its step ends.
 */
package com.sp.anashedsami;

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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results by local broadcasts.
 */
public class Audioplayer_1611869418_8d439c862b_PlaylistManager extends IntentService {
    /**
     * Prefix of every action this service accepts and every broadcast it sends; it differs from
     * EXTRA_PACKAGE_NAME, so action strings and extra keys use separate prefixes.
     */
    private static final String PACKAGE_NAME = "com.sp.anashedsami.Audioplayer_1611869418_8d439c862b.PlaylistManager";
    // Prefix of the intent extras.
    private static final String EXTRA_PACKAGE_NAME = "com.sp.anashedsami.PlaylistManager";

    // Actions this service handles.
    private static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

    /**
     * Broadcast actions sent through the local broadcast manager; the error and not-loaded
     * broadcasts also carry the STATUS extra naming the PlaylistStatus.
     */
    private static final String PLAYLIST_SAVED_ACTION = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED_ACTION = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_ACTION = PACKAGE_NAME + ".broadcast.ERROR";

    /**
     * Extra keys used both in incoming requests and in outgoing broadcasts; FILENAME, for example,
     * names the file to read or write and is echoed back in the reply.
     */
    private static final String FILENAME = EXTRA_PACKAGE_NAME + ".extra.FILENAME";
    private static final String PLAYLIST_ID = EXTRA_PACKAGE_NAME + ".extra.PLAYLIST_ID";
    private static final String STATUS = EXTRA_PACKAGE_NAME + ".extra.STATUS";
    private static final String FILES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_NAME + ".extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_NAME + ".extra.SAVE_AFTER_EXPANDING";
    private static final String MAX_AGE_MILLISECS = EXTRA_PACKAGE_NAME + ".extra.MAX_AGE_MILLISECS";

    /**
     * The status file is named after PACKAGE_NAME and holds one key, so every service instance and
     * every static query share a single stored status.
     */
    private static final String STATUS_PREF_FILE = PACKAGE_NAME;
    // Key of the status in the shared preferences.
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so the playlist loaded or expanded by one intent stays available to later expand and
     * save intents, and to package code, while the process lives.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns the prefix shared by every action and broadcast string here, with a trailing dot.
     */
    public static String getPackagePrefix() {
        return PACKAGE_NAME + ".";
    }

    private LocalBroadcastManager localBroadcastManager;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1611869418_8d439c862b_PlaylistManager.currentPlaylist = currentPlaylist ;
    }

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError reports this field, so setStatus must run before an error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;
    /**
     * Set by a cancel request; the worker checks it after a load ends and before an expand begins.
     */
    private volatile boolean cancelled ;
    /**
     * Hold the loader and expander of the task in progress so the main thread can cancel them;
     * each load or save replaces loader, and each expand replaces expander.
     */
    private volatile Playlist.PlaylistLoader loader ;
    private volatile Playlist.PlaylistExpander expander ;

    public Audioplayer_1611869418_8d439c862b_PlaylistManager() {
        super("Audioplayer_1611869418_8d439c862b_PlaylistManager");
    }

    /**
     * Sets a maximum age of 0, which loadPlaylist treats as no age limit; without this extra
     * onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String playlist)    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1611869418_8d439c862b_PlaylistManager.class);
        intent.putExtra(FILENAME, playlist);
        intent.putExtra(MAX_AGE_MILLISECS, 0L) ;
        return intent;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING) ;
    }

    /**
     * Reads the status from shared preferences rather than from the field, so it works from any
     * context in the process; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN ;

        SharedPreferences defsettings = context.getSharedPreferences(STATUS_PREF_FILE, Context.MODE_PRIVATE);
        if (defsettings != null && defsettings.contains(STATUS_KEY)) {
            String statusString = defsettings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString) ;
        }
        return status ;
    }

    /**
     * True while a load or an expand is the last status committed by setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained once per service instance; results go out through it, so only receivers
        // registered in this process see them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        Intent outIntent;

        if (intent != null) {
            final String action = intent.getAction() ;

            // A null or empty filename fails at once with ERROR_LOADING; otherwise the file is
            // read, and the result is broadcast as loaded, not loaded or cancelled.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME) ;
                // The default is 1000*24*60*60 = 86,400,000 ms, one day, and applies only when the
                // request has no MAX_AGE_MILLISECS extra.
                final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 1000 * 24 * 60 * 60) ;
                playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING) ;

                    broadcastError(filename, null) ;
                    return;
                }

                // Checked after the read, so a cancel that arrives during the read discards
                // whatever playlist was read.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null) ;
                }
                else {
                    if (playlist != null) {
                        currentPlaylist = playlist;
                        outIntent = new Intent();
                        outIntent.setAction(PLAYLIST_LOADED_ACTION);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra(FILENAME, filename) ;
                        outIntent.putExtra(PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(outIntent);
                    }
                    else {
                        // If playlist is null it was not found, could not be read
                        // or is older than the allowed age.
                        outIntent = new Intent();
                        // Here status was set by loadPlaylist to STALE, NOT_FOUND or
                        // ERROR_LOADING, or it is still LOADING when the loader reported a cancel
                        // or an error.
                        outIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra(STATUS, status.name());
                        outIntent.putExtra(FILENAME, filename) ;
                        localBroadcastManager.sendBroadcast(outIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Rebuilds the current playlist with the id, title, description, album, artist and
                // artwork it already has, plus the tracks from four string-array resources.
                setStatus(PlaylistStatus.EXPANDING);

                playlist = currentPlaylist ;
                String playlistId = null ;
                if (playlist != null) {
                    playlistId = playlist.id ;
                }
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING) ;
                    broadcastError(null, playlistId) ;
                }
                else {
                    // Each id defaults to 0 when absent; all four must name string-array resources
                    // for getStringArray to return them.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // A null filename still passes the empty-string test, so a save can be
                    // requested with no file; savePlaylist then records ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));

                    playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = currentPlaylist.description ;
                                expander.album = currentPlaylist.album ;
                                expander.artist = currentPlaylist.artist ;
                                expander.artwork = currentPlaylist.artwork ;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel made while the playlist was being built is only seen here, after
                    // build has returned, and drops any playlist it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);

                            outIntent = new Intent();
                            outIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist here means a later save intent writes the
                            // expanded version.
                            currentPlaylist = playlist;
                            outIntent.putExtra(PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(outIntent);

                            if (saveAfterExpanding) {
                                this.savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING) ;

                            broadcastError(null, playlistId) ;
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; if none has been loaded or expanded,
                // savePlaylist records ERROR_SAVING.
                this.savePlaylist(Audioplayer_1611869418_8d439c862b_PlaylistManager.currentPlaylist, intent.getStringExtra(FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing; cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier intent; the cancel intent itself is still queued and
     * does nothing when its turn comes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction() ;
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true ;
                // Cancel the loading of the current playlist (if in progress) or expanding.
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel() ;
                }
                // Stop the service. Allow the current task to complete.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reports failure for a null playlist, a null or empty filename, or an IOException from the
     * write; on success the status becomes SAVED and the filename is broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
        try {
            if (p == null || filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null) ;
            }
            else {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(p) ;
                if (loader == null) {
                    return;
                }
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename) ;
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null) ;
        }
    }

    /**
     * Returns the playlist only if the read finished without a cancel or an error and the file's
     * timestamp lies within maxAge; otherwise it returns null, and the status records the reason.
     */
    private Playlist loadPlaylist(String playlist, long maxAge) {
        Playlist p = null ;
        loader = new Playlist.PlaylistLoader() ;

        if (loader != null) {
            try {
                // The time is taken before the read, so the read's own duration does not count
                // toward the age.
                long now = System.currentTimeMillis();

                loader.read(this, playlist);
                if (loader.isCancelled() || loader.hasError()) {
                    // Leave p as it is (null).
                }
                else {
                    // With maxAge 86,400,000, a file written 3,600,000 ms ago is FRESH and one
                    // written 90,000,000 ms ago is STALE; a future timestamp makes age negative,
                    // which is STALE unless maxAge is 0 or less.
                    long age = now - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        p = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p) ;
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }
        return p ;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status ;

        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences defsettings = getSharedPreferences(STATUS_PREF_FILE, Context.MODE_PRIVATE);
        if (defsettings != null) {
            SharedPreferences.Editor sharedPreferencesEditor = defsettings.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(key, value.name());
                // commit writes synchronously, so getStatus on another thread sees the new value
                // once this returns.
                sharedPreferencesEditor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent bIntent = new Intent();
        bIntent.setAction(PLAYLIST_SAVED_ACTION);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);

        bIntent.putExtra(FILENAME, filename) ;
        localBroadcastManager.sendBroadcast(bIntent) ;
    }

    /**
     * Sends the current status field, plus the filename and the playlist id when each is non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent bIntent = new Intent();
        bIntent.setAction(ERROR_ACTION);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);

        String statusString = status.name() ;
        bIntent.putExtra(STATUS, statusString) ;
        if (filename != null) {
            bIntent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            bIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(bIntent);
    }

    @Override
    public void onDestroy() {
        // A loader still reading or writing is cancelled when the service is destroyed, except
        // while the status is SAVING.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel() ;
        }
        super.onDestroy();
    }
}
