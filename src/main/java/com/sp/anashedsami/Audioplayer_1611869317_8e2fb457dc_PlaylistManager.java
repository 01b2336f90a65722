/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a new playlist from the current one plus string-array resources, and SAVE
 * writes the current playlist to a file. onHandleIntent picks the path from the intent action and
 * delegates to loadPlaylist, expandPlaylist or savePlaylist, each driving a
 * Playlist.PlaylistLoader or Playlist.PlaylistExpander held in a field. Progress is recorded
 * through setStatus, which keeps the status in memory and in private SharedPreferences so the
 * static getters can answer without a service reference, and outcomes go out as local broadcasts.
 * The current playlist lives in a static field that becomes the new result just before a loaded or
 * expanded broadcast is sent. A CANCEL intent is acted on in onStartCommand, which flags the
 * running work through the volatile fields.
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

public class Audioplayer_1611869317_8e2fb457dc_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives the service instance that is destroyed once its queue empties; it is
   * replaced by a successful load or expand broadcast, or by setCurrentPlaylist.
   */
  private static Playlist mCurrentPlaylist = null;
  private LocalBroadcastManager mBroadcastManager;
  /**
   * In-memory copy of the persisted status; broadcastError and broadcastPlaylistNotLoaded send its
   * name in the STATUS extra, and onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
  /**
   * Volatile because onStartCommand and onDestroy use these on the main thread while
   * onHandleIntent assigns and runs them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader mLoader;
  private volatile Playlist.PlaylistExpander mExpander;
  /**
   * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
   * same instance is reported as cancelled.
   */
  private volatile boolean mCancelled;
  
  public static String getPrefix() {
    return "com.sp.anashedsami.Audioplayer_1611869317_8e2fb457dc.PlaylistManager.";
  }
  
  private void setStatus(PlaylistStatus status) {
    mStatus = status;
    putStatus("STATUS", status);
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    mCurrentPlaylist = playlist;
  }
  
  /**
   * Returns UNKNOWN when no status has been stored; otherwise it parses the name written by
   * putStatus back into the enum.
   */
  static PlaylistStatus getStatus(ContextWrapper ctxt) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctxt.getSharedPreferences("com.sp.anashedsami.Audioplayer_1611869317_8e2fb457dc.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
        PlaylistStatus.UNKNOWN.name()));
    } 
    return status;
  }
  
  private void putStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences("com.sp.anashedsami.Audioplayer_1611869317_8e2fb457dc.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously and its boolean result is ignored.
        editor.commit();
      } 
    } 
  }
  
  static boolean isExpanding(ContextWrapper ctxt) {
    PlaylistStatus status = getStatus(ctxt);
    return status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Expanding counts as loading, while isBusy below counts saving and expanding but not plain
   * loading.
   */
  static boolean isLoading(ContextWrapper ctxt) {
    PlaylistStatus status = getStatus(ctxt);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isBusy(ContextWrapper ctxt) {
    PlaylistStatus status = getStatus(ctxt);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static Playlist getCurrentPlaylist() {
    return mCurrentPlaylist;
  }
  
  public Audioplayer_1611869317_8e2fb457dc_PlaylistManager() {
    super("Audioplayer_1611869317_8e2fb457dc_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the age check in loadPlaylist, so any playlist read without error is
   * treated as fresh.
   */
  static Intent createLoadIntent(Context ctxt, String filename) {
    Intent intent = new Intent("com.sp.anashedsami.Audioplayer_1611869317_8e2fb457dc.PlaylistManager.action.LOAD", null, ctxt, Audioplayer_1611869317_8e2fb457dc_PlaylistManager.class);
    intent.putExtra("com.sp.anashedsami.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.sp.anashedsami.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    mBroadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A loader in use while saving is not cancelled here; otherwise an active read or write gets
    // the cancelled mode.
    if ((mStatus != PlaylistStatus.SAVING) && (mLoader != null)) {
      if ((mLoader.isReading()) || (mLoader.isWriting())) {
        mLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
      } 
    }
    if ((mExpander != null) && ((mExpander.isRunning()) || (mExpander.isPending()))) {
      mExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.sp.anashedsami.Audioplayer_1611869317_8e2fb457dc.PlaylistManager.action.LOAD".equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      // Default of 24 hours, used only when the intent lacks the max-age extra.
      long maxAgeMillis = 86400000L;
      String filename = intent.getStringExtra("com.sp.anashedsami.PlaylistManager.extra.FILENAME");
      maxAgeMillis = intent.getLongExtra("com.sp.anashedsami.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      // A missing or empty filename skips loading and reports ERROR_LOADING.
      if ((filename != null) && (!"".equals(filename))) {
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Cancellation is checked after the load returns, so a cancelled read is reported as an
        // error even if a playlist came back; the expander check sees one left from an earlier
        // EXPAND in this instance.
        if ((mCancelled) || (((mLoader != null) && (mLoader.isCancelled()))) || (((mExpander != null) && (mExpander.isCancelled())))) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist != null) {
          broadcastPlaylistLoaded(filename, playlist);
        } else {
          // Reached for STALE or NOT_FOUND, and also when the loader reported an error or an
          // IOException was caught, in which case the status is LOADING or ERROR_LOADING.
          broadcastPlaylistNotLoaded(filename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
    } else if ("com.sp.anashedsami.Audioplayer_1611869317_8e2fb457dc.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = null;
      Playlist currentPlaylist = getCurrentPlaylist();
      if (currentPlaylist != null) {
        String id = currentPlaylist.id;
        // A missing resource extra yields 0, for which getStringArray in expandPlaylist throws
        // Resources.NotFoundException.
        int filesResId = intent.getIntExtra("com.sp.anashedsami.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.sp.anashedsami.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.sp.anashedsami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.sp.anashedsami.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.sp.anashedsami.PlaylistManager.extra.FILENAME");
        // A null filename still passes this test; with the flag set, savePlaylist then rejects it
        // and reports ERROR_SAVING after the EXPANDED broadcast.
        boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.sp.anashedsami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        
        // Checked before the resource arrays are read, so an earlier CANCEL skips the expansion
        // entirely.
        if (mCancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          return;
        } else {
          playlist = expandPlaylist(currentPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
        }
        if ((mExpander != null) && (mExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, id);
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService hears about the new playlist before the broadcast makes it current.
          AudioService.onPlaylistExpanded(playlist);
          broadcastPlaylistExpanded(playlist);
          if (saveAfterExpanding) {
            // After a successful expand the status moves on from EXPANDED to SAVING and then SAVED
            // or ERROR_SAVING.
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, id);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    } else if ("com.sp.anashedsami.Audioplayer_1611869317_8e2fb457dc.PlaylistManager.action.SAVE".equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever the static current playlist is; a null playlist or a missing filename ends
      // in ERROR_SAVING.
      savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.sp.anashedsami.PlaylistManager.extra.FILENAME"));
    } else if ("com.sp.anashedsami.Audioplayer_1611869317_8e2fb457dc.PlaylistManager.action.CANCEL".equals(action)) {
      // cancelling is handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches the
    // loader and expander while an earlier intent is still being handled instead of waiting behind
    // it.
    if ((intent != null) && 
      ("com.sp.anashedsami.Audioplayer_1611869317_8e2fb457dc.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      mCancelled = true;
      if (mLoader != null) {
        mLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
      }
      if (mExpander != null) {
        mExpander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
  
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    // Each load replaces mLoader, so cancellation and onDestroy act on the latest operation.
    mLoader = new Playlist.PlaylistLoader();
    if (mLoader != null) {
      try {
        // The time is taken before reading, then the file's timestamp is subtracted. Example: now
        // 90,000,000 and timestamp 10,000,000 give an age of 80,000,000, within the default
        // 86,400,000, so the result is FRESH; a timestamp later than now gives a negative age and
        // STALE unless the max age is 0 or less.
        long currentAgeMillis = System.currentTimeMillis();
        mLoader.read(this, filename);
        // If the read was cancelled or has an error, null is returned and the status stays
        // LOADING.
        if ((!mLoader.isCancelled()) && (!mLoader.hasError())) {
          currentAgeMillis -= mLoader.timestamp;
          if ((maxAgeMillis <= 0L) || ((currentAgeMillis >= 0L) && (currentAgeMillis <= maxAgeMillis))) {
            playlist = mLoader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            
            AudioService.onPlaylistLoaded(playlist);
          } else {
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
    return playlist;
  }
  
  private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
    Resources resources = getResources();
    if (resources != null) {
      // The expander starts from the current id and title and takes over its settings, state,
      // metadata and extras, then adds tracks from the four resource arrays to build a new
      // playlist.
      mExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
      if (mExpander != null) {
        String[] files = resources.getStringArray(filesResId);
        String[] titles = resources.getStringArray(titlesResId);
        String[] descriptions = resources.getStringArray(descriptionsResId);
        String[] trackTypes = resources.getStringArray(trackTypesResId);
        
        mExpander.settings = playlist.settings;
        mExpander.state = playlist.state;
        mExpander.metadata = playlist.metadata;
        mExpander.extras = playlist.extras;
        
        return mExpander.addTracks(files, 
          titles, 
          descriptions, 
          trackTypes).build();
      }
    }
    return null;
  }
  
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, null filename or empty filename falls through to the error path below.
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      // A new loader built from the playlist replaces mLoader; with the status now SAVING,
      // onDestroy leaves it running.
      mLoader = new Playlist.PlaylistLoader(playlist);
      if (mLoader == null) {
        return;
      }
      try {
        mLoader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Reached for invalid input or when write throws an IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void broadcastSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.sp.anashedsami.Audioplayer_1611869317_8e2fb457dc.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.sp.anashedsami.PlaylistManager.extra.FILENAME", filename);
    mBroadcastManager.sendBroadcast(broadcastIntent);
  }
  
  /**
   * Filename and playlist id are added only when non-null, so receivers must tolerate either being
   * absent.
   */
  private void broadcastError(String filename, String id) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.sp.anashedsami.Audioplayer_1611869317_8e2fb457dc.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.sp.anashedsami.PlaylistManager.extra.STATUS", mStatus.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.sp.anashedsami.PlaylistManager.extra.FILENAME", filename);
    }
    if (id != null) {
      broadcastIntent.putExtra("com.sp.anashedsami.PlaylistManager.extra.PLAYLIST_ID", id);
    }
    mBroadcastManager.sendBroadcast(broadcastIntent);
  }
  
  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.sp.anashedsami.Audioplayer_1611869317_8e2fb457dc.PlaylistManager.broadcast.PLAYLIST_LOADED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The playlist becomes current before the broadcast, so receivers that call
      // getCurrentPlaylist see it.
      setCurrentPlaylist(playlist);
      broadcastIntent.putExtra("com.sp.anashedsami.PlaylistManager.extra.FILENAME", filename);
      broadcastIntent.putExtra("com.sp.anashedsami.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      mBroadcastManager.sendBroadcast(broadcastIntent);
    }
  }
  
  private void broadcastPlaylistNotLoaded(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.sp.anashedsami.Audioplayer_1611869317_8e2fb457dc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.sp.anashedsami.PlaylistManager.extra.STATUS", mStatus.name());
    broadcastIntent.putExtra("com.sp.anashedsami.PlaylistManager.extra.FILENAME", filename);
    mBroadcastManager.sendBroadcast(broadcastIntent);
  }
  
  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.sp.anashedsami.Audioplayer_1611869317_8e2fb457dc.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // As with loading, the expanded playlist becomes current before receivers are told.
      setCurrentPlaylist(playlist);
      broadcastIntent.putExtra("com.sp.anashedsami.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      mBroadcastManager.sendBroadcast(broadcastIntent);
    }
  }
}
