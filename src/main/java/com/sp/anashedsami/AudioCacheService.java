/*
 * Keeps a cache of downloaded audio inside an Android service. The cache is an AudioCacheMap of
 * items keyed by source URI, and the real work is done by other services: FileDownloader fetches
 * files, AudioCacheSaver and AudioCacheLoader write and read named cache files, and
 * AudioCacheUpdater records downloads made for a cache that is not current. Each helper reports
 * back by local broadcast to one of four inner receivers. These update the current map and send
 * the results on under AudioCache broadcast actions. A static registry holds maps by cache
 * filename, currentKey names the active one, two timestamps decide whether it needs saving, and a
 * foreground notification stays up while downloads are counted as active.
 */
package com.sp.anashedsami;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Callers reach the service either by binding through onBind or by start intents handled in
 * onStartCommand. Both paths lead into the same download, save, load and delete methods.
 */
public class AudioCacheService extends Service implements CacheServiceApi {
	/**
	 * Static, so registered maps outlive any one service instance. It is keyed by cache filename,
	 * created on the first put, and entries leave it only when removed by key.
	 */
	private static Map<String, AudioCacheMap> audioCacheMaps = null;
	/**
	 * Empty until switchCache names a cache. Download and cancel intents carry this value, and
	 * FileDownloaderReceiver compares it with the name a result comes back with.
	 */
	private String currentKey = "";
	private CacheServiceApi.CacheServiceListener externalListener;
	/**
	 * Set to the current time on every item status change and after each applied load.
	 * hasChangedSinceSave compares it with lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Time at which startSaving sent the latest save. It is copied to lastSaveTime only when that
	 * save is confirmed.
	 */
	private long savingStartTime;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * URIs whose download this service is still waiting on. The field is null rather than empty,
	 * because every removal path sets it to null once the last entry goes.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Name of the file a save is running for, or empty when none is. A repeat request for the same
	 * name is dropped, and saver broadcasts for any other name are ignored.
	 */
	private String savingFilename;
	/**
	 * Name of the file an ordinary load is running for, or empty. loadCache drops a repeat request
	 * for this name, and CANCELLED, FILE_NOT_FOUND and ERROR results are matched against it.
	 */
	private String loadingFilename;
	private String queuedFilename = "";
	/**
	 * Counts calls to showForegroundNotification that no finish path has yet matched.
	 */
	private int activeDownloads;
	/**
	 * Receives deletions reported by the map itself and turns each one into a DELETED broadcast,
	 * or into an error message that names the path that could not be removed.
	 */
	private AudioCacheMap.CacheItemListener mapItemListener = new AudioCacheMap.CacheItemListener() {
		@Override
		public void onFileDeleted(String fromUri, String toPath, boolean deleted) {
			if (deleted)
				AudioCacheService.this.broadcastDeleted(fromUri, toPath);
			else
				AudioCacheService.this.broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
		}
	};
	/**
	 * Built when the service object is constructed, so a map exists before onCreate runs. onCreate
	 * replaces it only when it is null or the shared EMPTY map.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapItemListener);
	/**
	 * Attached as the statusListener of whichever map is current. Each item state change therefore
	 * marks the cache as changed, is sent on as STATUS_CHANGE with the state's enum name and the
	 * URI, and is passed to externalListener when one is set.
	 */
	private CacheServiceApi.CacheServiceListener cacheMapListener = new CacheServiceApi.CacheServiceListener() {
		@Override
		public void onStatusChanged(String uri, CacheItem.CacheItemState state) {
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

			Intent local = new Intent();
			local.setAction("com.sp.anashedsami.AudioCache.broadcast.STATUS_CHANGE");
			local.addCategory(Intent.CATEGORY_DEFAULT);
			local.putExtra("com.sp.anashedsami.extra.STATUS", state.name());
			local.putExtra("com.sp.anashedsami.extra.FILE", uri);
			AudioCacheService.this.localBroadcastManager.sendBroadcast(local);

			if (AudioCacheService.this.externalListener != null)
				AudioCacheService.this.externalListener.onStatusChanged(uri, state);
		}
	};
	/**
	 * Assigned in onCreate. Every broadcast this service sends or receives goes through it, so all
	 * of them stay within the app's own process.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Passed as the first constructor argument of every AudioCacheMap built in this class.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * A null or empty key is ignored. A null map removes the key instead of storing it, which also
	 * keeps nulls out of the ConcurrentHashMap, whose put would reject them.
	 */
	public static void putCacheMap(String key, AudioCacheMap cacheMap) {
		if (key != null && key.length() > 0) {
			if (audioCacheMaps == null) {
				audioCacheMaps = new ConcurrentHashMap<>();
			}

			if (cacheMap != null) {
				audioCacheMaps.put(key, cacheMap);
			} else {
				audioCacheMaps.remove(key);
			}
		}

	}

	/**
	 * Returns null for a null or empty key, before any map has been registered, and when nothing
	 * is stored under the key.
	 */
	public static AudioCacheMap getCacheMap(String key) {
		return key != null && key.length() > 0 && audioCacheMaps != null ? audioCacheMaps.get(key) : null;
	}

	/**
	 * Records in the service's private preferences that the cache file under this key is gone, so
	 * mergeAndDelete will not ask the loader for it again. apply writes in the background and
	 * reports no failure.
	 */
	private static void markNotFound(Context context, String key) {
		if (key != null && key.length() > 0) {
			SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + key, true);
					editor.apply();
				}
			}

		}
	}

	/**
	 * Every call raises activeDownloads, and download() calls this only when it starts a download.
	 * The finish paths in the receivers lower it, clamp it at zero and leave the foreground state at
	 * zero.
	 */
	private void showForegroundNotification(Notification notification) {
		// startForeground is given the same notification id on every call, so repeated calls
		// replace one notification rather than adding more.
		++this.activeDownloads;
		this.startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * The map is registered under the filename before AudioCacheSaver starts, because the intent
	 * carries only the name. A null or empty name, a null map, or a name already being saved does
	 * nothing. A save for a different name replaces savingFilename, after which broadcasts for the
	 * earlier save are ignored.
	 */
	private void startSaving(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(this.savingFilename)) {
			Intent saveCache = new Intent(this, AudioCacheSaver.class);
			putCacheMap(filename, cacheMap);
			saveCache.putExtra("com.sp.anashedsami.extra.FILENAME", filename);
			this.savingFilename = filename;
			// Marks the moment this snapshot begins, for the SAVED branch of
			// AudioCacheSaverReceiver to copy.
			this.savingStartTime = System.currentTimeMillis();
			// On Android O and later, ContextCompat uses startForegroundService here, which
			// obliges the started service to call startForeground shortly after it starts.
			ContextCompat.startForegroundService(this, saveCache);
		}

	}

	/**
	 * With no map registered under the filename, a new map, holding the current entries when merge
	 * is on, is registered and a load is requested. When the loader reports LOADED for the current
	 * key, this runs again with merge on. A registered map that differs from the current one
	 * receives the current entries before it takes over.
	 */
	private void setCurrentCache(String filename, boolean merge) {
		AudioCacheMap newMap = getCacheMap(filename);
		if (newMap == null) {
			AudioCacheMap oldMap = this.cacheMap;
			// The previous map is held in oldMap so that its entries can still be merged after the
			// field points at the new map.
			this.cacheMap = new AudioCacheMap(defaultCacheSize(), this.mapItemListener);
			if (merge && oldMap != null) {
				this.cacheMap.mergeFrom(oldMap);
			}
			// Without this listener, status changes in the new map would neither mark the cache as
			// changed nor be broadcast.
			this.cacheMap.statusListener = this.cacheMapListener;
			putCacheMap(filename, this.cacheMap);
			this.loadCache(filename);
		} else {
			// A registered map may carry other listeners or none, so both are set before it
			// becomes current.
			newMap.itemListener = this.mapItemListener;
			newMap.statusListener = this.cacheMapListener;
			if (merge && this.cacheMap != null && newMap != this.cacheMap) {
				newMap.mergeFrom(this.cacheMap);
			}

			this.cacheMap = newMap;
		}

		// currentKey changes at once, even while a load is still running, so that the LOADED
		// result for this name matches it when it arrives.
		this.currentKey = filename;
	}

	/**
	 * Starts a save of the current map under currentKey, but only when a change is newer than the
	 * last confirmed save. With an empty currentKey, startSaving does nothing.
	 */
	private void saveIfChanged() {
		if (this.hasChangedSinceSave()) {
			this.startSaving(this.currentKey, this.cacheMap);
		}

	}

	private void saveCache(String filename) {
		this.startSaving(filename, this.cacheMap);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent local = new Intent();
		local.setAction("com.sp.anashedsami.AudioCache.broadcast.ALREADY_IN_CACHE");
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra("com.sp.anashedsami.extra.FROM_URI", fromUri);
		local.putExtra("com.sp.anashedsami.extra.TO_PATH", toPath);
		this.localBroadcastManager.sendBroadcast(local);
	}

	/**
	 * lastSaveTime moves only when the saver confirms SAVED for the file being saved, and only to the
	 * time that save started. A cancelled or failed save leaves the cache counted as changed.
	 */
	private boolean hasChangedSinceSave() {
		// For example, a save started at 1000 ms and confirmed later sets lastSaveTime to 1000. A
		// status change at 1500 ms, made while the save was running, keeps this true, so the next
		// check saves again.
		return this.lastChangeTime > this.lastSaveTime;
	}

	/**
	 * Built once and then reused, so the text and progress set by one caller stay on the builder
	 * for the next. The channel id matches the one created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (this.notificationBuilder == null) {
			this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache"))
					.setContentTitle(this.getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return this.notificationBuilder;
	}

	/**
	 * Creates the set on first use, because the removal paths drop it to null once it is empty.
	 */
	private void addPendingDownload(String fromUri) {
		if (this.pendingDownloads == null) {
			this.pendingDownloads = new ArraySet<>();
		}

		this.pendingDownloads.add(fromUri);
	}

	/**
	 * Starts AudioCacheLoader for a named file unless that same file is already loading. A null or
	 * empty name does nothing. The result arrives in AudioCacheLoaderReceiver.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
			Intent loadCache = new Intent(this, AudioCacheLoader.class);
			loadCache.putExtra("com.sp.anashedsami.extra.FILENAME", filename);
			this.loadingFilename = filename;
			this.startService(loadCache);
			// The queued name is now loading, so its queue entry is cleared.
			if (filename.equals(this.queuedFilename)) {
				this.queuedFilename = "";
			}
		}

	}

	/**
	 * This and the other item setters pass their calls to the current map, and do nothing after
	 * onDestroy has cleared it.
	 */
	public final void setProgress(String fromUri, int progress) {
		if (this.cacheMap != null) {
			this.cacheMap.setProgress(fromUri, progress);
		}

	}

	public final void setProgressWithState(String fromUri, int progress, CacheItem.CacheItemState state) {
		if (this.cacheMap != null) {
			this.cacheMap.setProgressWithState(fromUri, progress, state);
		}

	}

	public final void setItemState(String fromUri, CacheItem.CacheItemState state) {
		if (this.cacheMap != null) {
			this.cacheMap.setState(fromUri, state);
		}

	}

	/**
	 * Sent for downloads confirmed by FileDownloader for the current cache, and by
	 * AudioCacheUpdater for another cache.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent local = new Intent();
		local.setAction("com.sp.anashedsami.AudioCache.broadcast.DOWNLOADED");
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra("com.sp.anashedsami.extra.FROM_URI", fromUri);
		local.putExtra("com.sp.anashedsami.extra.TO_PATH", toPath);
		this.localBroadcastManager.sendBroadcast(local);
	}

	public final void setItemFlag(String fromUri, boolean flag) {
		if (this.cacheMap != null) {
			this.cacheMap.setStored(fromUri, flag);
		}

	}

	/**
	 * Returns true when the URI is already pending, when its file is already stored on disk, or
	 * when a download was started. Returns false when there is no map, the URI is null or empty,
	 * or there is no connection. Only a started download raises activeDownloads.
	 */
	public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A second request for a URI already in flight returns true without adding a second
		// notification count or sending a second downloader intent.
		if (this.isPending(fromUri)) {
			return true;
		} else {
			if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
				// A stored item whose file has vanished falls through to this point and is
				// downloaded again, to a fresh path.
				if (!overwrite && this.cacheMap.isStored(fromUri)) {
					String toPath = this.cacheMap.getFilePath(fromUri);
					if (new File(toPath).exists()) {
						this.cacheMap.setState(fromUri, CacheItem.CacheItemState.READY);
						this.broadcastAlreadyInCache(fromUri, toPath);
						return true;
					}
				}

				if (ConnectionUtils.isConnected()) {
					// Clears the content text. PROGRESS broadcasts later fill in the file name and
					// progress on the same notification id.
					Notification notification = this.getNotificationBuilder().setContentText("").build();
					this.showForegroundNotification(notification);
					this.cacheMap.setState(fromUri, CacheItem.CacheItemState.QUEUED);
					File cacheDirectory = new File(this.cacheMap.getCacheDirectory());
					// Makes sure the cache directory exists before the downloader is told to write
					// into it.
					cacheDirectory.mkdirs();
					// Every fresh download gets a new path from newFilePath. The map records that
					// path before the intent reads it back with getFilePath.
					String tempToPath = this.cacheMap.newFilePath(fromUri);
					this.cacheMap.setFilePath(fromUri, tempToPath);
					Intent download = new Intent(this, FileDownloader.class);
					download.putExtra("com.sp.anashedsami.extra.FROM_URI", fromUri);
					download.putExtra("com.sp.anashedsami.extra.TO_PATH", this.cacheMap.getFilePath(fromUri));
					download.putExtra("com.sp.anashedsami.extra.ACCEPT_HEADER", "audio/*");
					download.putExtra("com.sp.anashedsami.extra.AUTOPLAY", autoplay);
					// The cache name travels with the download so that FileDownloaderReceiver can
					// tell whether a result belongs to the cache that is still current when it
					// arrives.
					download.putExtra("com.sp.anashedsami.extra.AUDIO_CACHE_FILENAME", this.currentKey);
					download.putExtra("com.sp.anashedsami.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null) {
						download.putExtra("com.sp.anashedsami.extra.AUTOPLAY_INTENT", autoplayIntent);
					}

					download.putExtra("com.sp.anashedsami.extra.OVERWRITE", false);
					ArrayList<String> unaccepted = new ArrayList<>();
					unaccepted.add("text/html");
					download.putStringArrayListExtra("com.sp.anashedsami.extra.UNACCEPTABLE_MIME_TYPES", unaccepted);
					this.startService(download);
					// Added after startService, so isPending is already true before the
					// DOWNLOADING broadcast adds the URI again. ArraySet ignores the repeat.
					this.addPendingDownload(fromUri);
					return true;
				}
			}

			return false;
		}
	}

	public final String getCacheDirectory() {
		return this.cacheMap != null ? this.cacheMap.getCacheDirectory() : "";
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent local = new Intent();
		local.setAction("com.sp.anashedsami.AudioCache.broadcast.DELETED");
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra("com.sp.anashedsami.extra.FROM_URI", fromUri);
		local.putExtra("com.sp.anashedsami.extra.TO_PATH", toPath);
		this.localBroadcastManager.sendBroadcast(local);
	}

	final void broadcastError() {
		Intent local = new Intent();
		local.setAction("com.sp.anashedsami.AudioCache.broadcast.ERROR");
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra("com.sp.anashedsami.extra.FILE", "");
		this.localBroadcastManager.sendBroadcast(local);
	}

	/**
	 * Asks the loader to read another cache file and fold it into the current one. The request is
	 * skipped when that file was marked not found earlier or is the current cache. filename must
	 * not be null.
	 */
	public final void mergeAndDelete(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			SharedPreferences pref = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (pref != null) {
				notFound = pref.getBoolean("notfound_" + filename, false);
			}

			if (!notFound && !filename.equals(this.currentKey)) {
				Intent loadCache = new Intent(this, AudioCacheLoader.class);
				loadCache.putExtra("com.sp.anashedsami.extra.FILENAME", filename);
				loadCache.putExtra("com.sp.anashedsami.extra.MERGE_AND_DELETE", true);
				this.startService(loadCache);
			}
		}

	}

	final void broadcastErrorMessage(String fromUri, String message) {
		Intent local = new Intent();
		local.setAction("com.sp.anashedsami.AudioCache.broadcast.ERROR");
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra("com.sp.anashedsami.extra.ERROR_MESSAGE", message);
		local.putExtra("com.sp.anashedsami.extra.FILE", fromUri);
		this.localBroadcastManager.sendBroadcast(local);
	}

	/**
	 * Switching away from a named cache first registers and saves it, then makes filename current
	 * without merging. When no cache has been named yet, the entries gathered so far are merged
	 * into the new one. An equal name does nothing, and after onDestroy (cacheMap null) the new
	 * cache starts without a merge.
	 */
	public final void switchCache(String filename) {
		if (filename.length() > 0) {
			if (this.cacheMap != null) {
				if (filename.equals(this.currentKey)) {
					return;
				}

				// For example, with currentKey "a" and filename "b", "a" is saved and "b" starts
				// fresh. With currentKey "" and filename "b", the unnamed entries are carried into
				// "b".
				if (this.currentKey != null && this.currentKey.length() > 0) {
					putCacheMap(this.currentKey, this.cacheMap);
					this.saveCache(this.currentKey);
					this.setCurrentCache(filename, false);
					return;
				}

				this.setCurrentCache(filename, true);
			} else {
				this.setCurrentCache(filename, false);
			}

		}
	}

	/**
	 * A null URI, or no pending set at all, counts as not pending.
	 */
	final boolean isPending(String fromUri) {
		return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
	}

	public final boolean downloadFile(String fromUri) {
		return this.download(fromUri, false, false, null);
	}

	/**
	 * Only queued or downloading items are cancelled. This method changes no state itself; the
	 * CANCELLED branch of FileDownloaderReceiver marks the item.
	 */
	public final void cancelDownload(String fromUri) {
		if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheItemState itemState = this.cacheMap.getState(fromUri);
			if (itemState == CacheItem.CacheItemState.QUEUED || itemState == CacheItem.CacheItemState.DOWNLOADING) {
				Intent cancelDownload = new Intent("com.sp.anashedsami.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
				cancelDownload.putExtra("com.sp.anashedsami.extra.FROM_URI", fromUri);
				cancelDownload.putExtra("com.sp.anashedsami.extra.TIMESTAMP", System.currentTimeMillis());
				cancelDownload.putExtra("com.sp.anashedsami.extra.AUDIO_CACHE_FILENAME", this.currentKey);
				this.startService(cancelDownload);
			}
		}

	}

	/**
	 * Returns true whenever the item is stored and a connection exists, even if its path is empty
	 * or the delete later fails; the outcome arrives by broadcast. A file that is already missing
	 * is simply unmarked and set READY, with no DELETED broadcast.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		if (this.cacheMap != null && fromUri != null && fromUri.length() > 0 && ConnectionUtils.isConnected() && this.cacheMap.isStored(fromUri)) {
			final String toPath = this.cacheMap.getFilePath(fromUri);
			if (toPath != null && toPath.length() > 0) {
				if (new File(toPath).exists()) {
					// Kept, because onDestroy clears the field before a delete may finish.
					final AudioCacheMap deletingMap = this.cacheMap;
					DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
						@Override
						public void onDeleted(boolean success) {
							if (success) {
								deletingMap.setStored(fromUri, false);
								deletingMap.setState(fromUri, CacheItem.CacheItemState.READY);
								AudioCacheService.this.broadcastDeleted(fromUri, toPath);
							} else {
								AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
							}

						}
					});
					// execute hands the path to the task. Its callback then updates the kept map
					// and broadcasts the result.
					deleteTask.execute(toPath);
				} else {
					this.cacheMap.setStored(fromUri, false);
					this.cacheMap.setState(fromUri, CacheItem.CacheItemState.READY);
				}
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * With no map, this and the lookups below return CacheItem.empty(), false or an empty string
	 * rather than null.
	 */
	public final CacheItem getCacheItem(String fromUri) {
		return this.cacheMap != null ? this.cacheMap.getItem(fromUri) : CacheItem.empty();
	}

	public final boolean hasItem(String fromUri) {
		return this.cacheMap != null && this.cacheMap.contains(fromUri);
	}

	public final boolean isStored(String fromUri) {
		return this.cacheMap != null && this.cacheMap.isStored(fromUri);
	}

	public final String getFilePath(String fromUri) {
		return this.cacheMap != null ? this.cacheMap.getFilePath(fromUri) : "";
	}

	public final String getTempPath(String fromUri) {
		return this.cacheMap != null ? this.cacheMap.getTempPath(fromUri) : "";
	}

	/**
	 * LOADED and CANCELLED carry the cache filename, not a URI, and are used for both saves and
	 * loads.
	 */
	final void broadcastLoaded(String filename) {
		Intent local = new Intent();
		local.setAction("com.sp.anashedsami.AudioCache.broadcast.LOADED");
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra("com.sp.anashedsami.extra.FILENAME", filename);
		this.localBroadcastManager.sendBroadcast(local);
	}

	final void broadcastCancelled(String filename) {
		Intent local = new Intent();
		local.setAction("com.sp.anashedsami.AudioCache.broadcast.CANCELLED");
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra("com.sp.anashedsami.extra.FILENAME", filename);
		this.localBroadcastManager.sendBroadcast(local);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind wraps this service in a new LocalServiceBinder.
		return new LocalServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set first, because every receiver registration below uses it.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only on Android O and later. The id must match the one given
		// to the builder in getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "audio_cache";
			NotificationChannel channel = new NotificationChannel(channelId,
					this.getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			// Low importance, hidden on the lock screen, and with no badge, lights or vibration,
			// so frequent progress updates stay quiet.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}

		if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
			this.cacheMap = new AudioCacheMap(defaultCacheSize(), this.mapItemListener);
		}

		// Attaches the status listener so that changes in the starting map are tracked and
		// broadcast.
		this.cacheMap.statusListener = this.cacheMapListener;
		// Each receiver is registered only while its field is null, so a second registration
		// cannot happen while one is active. The save and load names start empty along with their
		// receivers.
		if (this.fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sp.anashedsami.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.sp.anashedsami.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.sp.anashedsami.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.sp.anashedsami.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.sp.anashedsami.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.fileDownloaderReceiver = new FileDownloaderReceiver();
			this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
		}

		if (this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sp.anashedsami.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.sp.anashedsami.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.sp.anashedsami.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
			this.savingFilename = "";
		}

		if (this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sp.anashedsami.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.sp.anashedsami.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.sp.anashedsami.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.sp.anashedsami.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
			this.loadingFilename = "";
		}

		if (this.updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sp.anashedsami.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.sp.anashedsami.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.sp.anashedsami.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Each receiver is unregistered and its field cleared, and the in-flight save and load
		// names are reset with them.
		if (this.fileDownloaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}

		if (this.saverReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFilename = "";
		}

		if (this.loaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}

		if (this.updaterReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}

		// Must run before cacheMap is cleared below, because startSaving does nothing with a null
		// map.
		this.saveIfChanged();
		if (this.cacheMap != null) {
			// The map can remain in the static registry after this service is gone, so its
			// listeners are detached to stop it calling back into this instance.
			this.cacheMap.statusListener = null;
			this.cacheMap.itemListener = null;
		}

		this.cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the intent's action. START does no work beyond starting the service.
		// SAVE_CACHE and LOAD_CACHE fall back to currentKey when no filename is given.
		String action = intent.getAction();
		if (!action.equals("com.sp.anashedsami.AudioCache.action.START")) {
			if (action.equals("com.sp.anashedsami.AudioCache.action.SAVE_CACHE")) {
				String filename = intent.getStringExtra("com.sp.anashedsami.extra.FILENAME");
				if ((filename == null || filename.length() == 0) && this.currentKey != null && this.currentKey.length() > 0) {
					filename = this.currentKey;
				}

				// With ONLY_IF_CHANGED set, a save happens only if hasChangedSinceSave is true.
				// Without it, the save always runs, still subject to the checks in startSaving.
				if (!intent.getBooleanExtra("com.sp.anashedsami.extra.ONLY_IF_CHANGED", false) || this.hasChangedSinceSave()) {
					this.saveCache(filename);
				}
			} else if (action.equals("com.sp.anashedsami.AudioCache.action.LOAD_CACHE")) {
				String filename = intent.getStringExtra("com.sp.anashedsami.extra.FILENAME");
				if ((filename == null || filename.length() == 0) && this.currentKey != null && this.currentKey.length() > 0) {
					filename = this.currentKey;
				}

				this.loadCache(filename);
			} else if (!action.equals("com.sp.anashedsami.AudioCache.action.SET_ITEM")) {
				if (action.equals("com.sp.anashedsami.AudioCache.action.DOWNLOAD")) {
					String fromUri = intent.getStringExtra("com.sp.anashedsami.extra.FROM_URI");
					boolean overwrite = intent.getBooleanExtra("com.sp.anashedsami.extra.OVERWRITE", false);
					boolean autoplay = intent.getBooleanExtra("com.sp.anashedsami.extra.AUTOPLAY", false);
					// Read as a PendingIntent and passed on unchanged to download, which forwards
					// it to the downloader.
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.sp.anashedsami.extra.AUTOPLAY_INTENT");
					this.download(fromUri, overwrite, autoplay, autoplayIntent);
				} else if (action.equals("com.sp.anashedsami.AudioCache.action.DELETE")) {
					String fromUri = intent.getStringExtra("com.sp.anashedsami.extra.FROM_URI");
					this.deleteCachedFile(fromUri);
				}
			}
		}

		// The system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Handles results from AudioCacheSaver. Each branch acts only when the reported name equals
	 * savingFilename, so results from a replaced or older save are ignored. Every matching result
	 * clears savingFilename and then starts the load waiting in queuedFilename, if there is one.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.sp.anashedsami.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.sp.anashedsami.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
					// Uses the time the save started, not the current time, so a change that
					// arrived during the save still counts as unsaved.
					AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingStartTime;
					Intent local = new Intent();
					local.setAction("com.sp.anashedsami.AudioCache.broadcast.SAVED");
					local.addCategory(Intent.CATEGORY_DEFAULT);
					local.putExtra("com.sp.anashedsami.extra.FILENAME", filename);
					AudioCacheService.this.localBroadcastManager.sendBroadcast(local);
					AudioCacheService.this.savingFilename = "";
					if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
						AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
						AudioCacheService.this.queuedFilename = "";
					}
				}
			} else if ("com.sp.anashedsami.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.sp.anashedsami.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.savingFilename = "";
					if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
						AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
						AudioCacheService.this.queuedFilename = "";
					}
				}
			} else {
				String filename;
				if ("com.sp.anashedsami.AudioCacheSaver.broadcast.ERROR".equals(action)) {
					filename = intent.getStringExtra("com.sp.anashedsami.extra.FILENAME");
					if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
						AudioCacheService.this.broadcastError();
						AudioCacheService.this.savingFilename = "";
						if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
							AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
							AudioCacheService.this.queuedFilename = "";
						}
					}
				}
			}

		}
	}

	/**
	 * Handles results from AudioCacheLoader for two kinds of request. Ordinary loads are tracked
	 * by loadingFilename. Merge-and-delete loads are flagged by MERGE_AND_DELETE and never touch
	 * loadingFilename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;
			if ("com.sp.anashedsami.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				filename = intent.getStringExtra("com.sp.anashedsami.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.sp.anashedsami.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						boolean handled = false;
						// Only a file other than the current cache is merged, and only when a map
						// is registered under its name. Otherwise nothing happens and no LOADED is
						// sent.
						if (filename.length() > 0 && !filename.equals(AudioCacheService.this.currentKey)) {
							AudioCacheMap newMap = AudioCacheService.getCacheMap(filename);
							if (newMap != null) {
								if (newMap != AudioCacheService.this.cacheMap) {
									newMap.itemListener = AudioCacheService.this.mapItemListener;
									newMap.statusListener = AudioCacheService.this.cacheMapListener;
									if (AudioCacheService.this.cacheMap != null) {
										// The loaded map receives the current entries and then
										// replaces the current map. From this point it is
										// registered under currentKey, not under its own name.
										newMap.mergeFrom(AudioCacheService.this.cacheMap);
									}

									AudioCacheService.this.cacheMap = newMap;
									AudioCacheService.putCacheMap(AudioCacheService.this.currentKey, AudioCacheService.this.cacheMap);
								} else {
									newMap.itemListener = AudioCacheService.this.mapItemListener;
									newMap.statusListener = AudioCacheService.this.cacheMapListener;
									AudioCacheService.this.cacheMap = newMap;
									AudioCacheService.putCacheMap(AudioCacheService.this.currentKey, AudioCacheService.this.cacheMap);
								}

								// The merged cache file is no longer needed
								File mapFile = AudioCacheService.this.getFileStreamPath(filename);
								final String filePath = mapFile.getAbsolutePath();
								if (mapFile.exists()) {
									DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
										@Override
										public void onDeleted(boolean success) {
										}
									});
									deleteTask.execute(filePath);
								}

								// Marking the file as not found and dropping its registry entry
								// make any later mergeAndDelete call for it do nothing.
								AudioCacheService.markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && AudioCacheService.audioCacheMaps != null) {
									AudioCacheService.audioCacheMaps.remove(filename);
								}

								handled = true;
							}
						}

						if (handled) {
							// Counts as a change, so the next saveIfChanged writes the merged
							// result under currentKey.
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(filename);
						}
					} else if (filename.equals(AudioCacheService.this.currentKey)) {
						// Runs setCurrentCache again with merge on. If the registry now holds a
						// different map for this name, the current entries are merged into it and
						// it becomes current.
						AudioCacheService.this.setCurrentCache(filename, true);
						if (filename.equals(AudioCacheService.this.queuedFilename)) {
							AudioCacheService.this.queuedFilename = "";
						}

						AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(filename);
						AudioCacheService.this.loadingFilename = "";
					}
				}
			} else if ("com.sp.anashedsami.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("com.sp.anashedsami.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.loadingFilename = "";
				}
			} else {
				boolean mergeAndDelete;
				if ("com.sp.anashedsami.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
					filename = intent.getStringExtra("com.sp.anashedsami.extra.FILENAME");
					mergeAndDelete = intent.getBooleanExtra("com.sp.anashedsami.extra.MERGE_AND_DELETE", false);
					// A merge source that is missing is marked so that it is not requested again,
					// and no error is broadcast for it.
					if (mergeAndDelete) {
						AudioCacheService.markNotFound(AudioCacheService.this, filename);
					} else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
						AudioCacheService.this.broadcastError();
						AudioCacheService.this.loadingFilename = "";
					}
				} else if ("com.sp.anashedsami.AudioCacheLoader.broadcast.ERROR".equals(action)) {
					filename = intent.getStringExtra("com.sp.anashedsami.extra.FILENAME");
					mergeAndDelete = intent.getBooleanExtra("com.sp.anashedsami.extra.MERGE_AND_DELETE", false);
					// Errors from merge-and-delete loads produce no broadcast and leave
					// loadingFilename alone.
					if (!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
						AudioCacheService.this.broadcastError();
						AudioCacheService.this.loadingFilename = "";
					}
				}
			}

		}
	}

	/**
	 * Handles FileDownloader results. changeCurrent is true when the download was started for the
	 * cache that is still current. Otherwise a result is applied to the current map only if that
	 * map already holds the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.sp.anashedsami.extra.AUDIO_CACHE_FILENAME");
			boolean changeCurrent = filename != null && filename.equals(AudioCacheService.this.currentKey);
			String fromUri;
			boolean reportReady;
			String toPath;
			long progressBytes;
			if ("com.sp.anashedsami.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				fromUri = intent.getStringExtra("com.sp.anashedsami.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (changeCurrent || AudioCacheService.this.cacheMap.contains(fromUri))) {
					toPath = intent.getStringExtra("com.sp.anashedsami.extra.TO_PATH");
					AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
					// Re-adds the URI to the pending set. It may already be there from download.
					AudioCacheService.this.addPendingDownload(fromUri);
					Intent local = new Intent();
					local.setAction("com.sp.anashedsami.AudioCache.broadcast.DOWNLOADING");
					local.addCategory(Intent.CATEGORY_DEFAULT);
					local.putExtra("com.sp.anashedsami.extra.FROM_URI", fromUri);
					local.putExtra("com.sp.anashedsami.extra.TO_PATH", toPath);
					AudioCacheService.this.localBroadcastManager.sendBroadcast(local);
				}
			}

			if ("com.sp.anashedsami.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				fromUri = intent.getStringExtra("com.sp.anashedsami.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (changeCurrent || AudioCacheService.this.cacheMap.contains(fromUri)) {
						toPath = intent.getStringExtra("com.sp.anashedsami.extra.TO_PATH");
						AudioCacheService.this.cacheMap.setStored(fromUri, true);
						AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);
						// Autoplay is sent from this service. A PendingIntent that has been
						// cancelled is ignored.
						if (intent.getBooleanExtra("com.sp.anashedsami.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.sp.anashedsami.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException canceledException) {
								}
							}
						}

						// Read before the URI leaves pendingDownloads. Read afterwards, it would
						// be false for every download outside the current cache, and
						// activeDownloads would never drop for those downloads.
						reportReady = changeCurrent || AudioCacheService.this.isPending(fromUri);
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(fromUri);
							if (AudioCacheService.this.pendingDownloads.isEmpty()) {
								AudioCacheService.this.pendingDownloads = null;
							}
						}

						AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
						// For example, two started downloads make activeDownloads 2. The first
						// completion lowers it to 1 and keeps the notification. The second lowers
						// it to 0, saves if anything changed, and removes the foreground
						// notification.
						if (reportReady) {
							AudioCacheService.this.activeDownloads--;
							if (AudioCacheService.this.activeDownloads <= 0) {
								AudioCacheService.this.activeDownloads = 0;
								AudioCacheService.this.saveIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}

					// Downloads for another cache file are recorded by the updater
					if (!changeCurrent) {
						toPath = intent.getStringExtra("com.sp.anashedsami.extra.TO_PATH");
						// The updater receives every downloader extra, plus the cache name, the
						// URI as KEY and the path as PATH. AudioCacheUpdaterReceiver later reads
						// KEY, PATH and the autoplay extras from its result broadcasts.
						if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
							Intent setDownloaded = new Intent("com.sp.anashedsami.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								setDownloaded.putExtras(intent.getExtras());
							}

							setDownloaded.putExtra("com.sp.anashedsami.extra.AUDIO_CACHE_FILENAME", filename);
							setDownloaded.putExtra("com.sp.anashedsami.extra.KEY", fromUri);
							setDownloaded.putExtra("com.sp.anashedsami.extra.PATH", toPath);
							// Started through ContextCompat for the same reason as the saver in
							// startSaving.
							ContextCompat.startForegroundService(AudioCacheService.this, setDownloaded);
						}
					}
				}
			} else if ("com.sp.anashedsami.FileDownloader.broadcast.PROGRESS".equals(action)) {
				fromUri = intent.getStringExtra("com.sp.anashedsami.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (changeCurrent || AudioCacheService.this.cacheMap.contains(fromUri))) {
					progressBytes = intent.getLongExtra("com.sp.anashedsami.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.sp.anashedsami.extra.TOTAL_BYTES", 0L);
					toPath = intent.getStringExtra("com.sp.anashedsami.extra.TO_PATH");
					// The notification shows only the file name
					if (toPath != null) {
						// For example, "/cache/x/song.mp3" becomes "song.mp3". A backslash is
						// tried only when the path has no forward slash, and a path with neither
						// is shown whole.
						int slashPos = toPath.lastIndexOf('/');
						if (slashPos < 0) {
							slashPos = toPath.lastIndexOf('\\');
						}

						if (slashPos >= 0) {
							toPath = toPath.substring(slashPos + 1);
						}
					} else {
						toPath = "";
					}

					// Both byte counts are cast to int for setProgress. The notification is posted
					// under the foreground id, so it replaces the one shown by download.
					Notification notification = AudioCacheService.this.getNotificationBuilder()
							.setContentText(toPath)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else {
				if ("com.sp.anashedsami.FileDownloader.broadcast.CANCELLED".equals(action)) {
					fromUri = intent.getStringExtra("com.sp.anashedsami.extra.FROM_URI");
					if (fromUri != null && fromUri.length() > 0 && (changeCurrent || AudioCacheService.this.cacheMap.contains(fromUri))) {
						AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheItemState.CANCELLED);
						// A cancellation counts down like a completion, but only for the current
						// cache or for a URI this service is still waiting on.
						if (changeCurrent || AudioCacheService.this.isPending(fromUri)) {
							if (AudioCacheService.this.pendingDownloads != null) {
								AudioCacheService.this.pendingDownloads.remove(fromUri);
								if (AudioCacheService.this.pendingDownloads.isEmpty()) {
									AudioCacheService.this.pendingDownloads = null;
								}
							}

							AudioCacheService.this.activeDownloads--;
							if (AudioCacheService.this.activeDownloads <= 0) {
								AudioCacheService.this.activeDownloads = 0;
								AudioCacheService.this.saveIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
				} else {
					if ("com.sp.anashedsami.FileDownloader.broadcast.ERROR".equals(action)) {
						fromUri = intent.getStringExtra("com.sp.anashedsami.extra.FROM_URI");
						if (fromUri != null && fromUri.length() > 0 && (changeCurrent || AudioCacheService.this.cacheMap.contains(fromUri))) {
							AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheItemState.ERROR);
							String error = intent.getStringExtra("com.sp.anashedsami.extra.ERROR_MESSAGE");
							// A non-empty message from the downloader is passed on together with
							// the URI. Otherwise the generic ERROR broadcast is sent.
							if (error != null && error.length() > 0) {
								Intent local = new Intent();
								local.setAction("com.sp.anashedsami.AudioCache.broadcast.ERROR");
								local.addCategory(Intent.CATEGORY_DEFAULT);
								local.putExtra("com.sp.anashedsami.extra.ERROR_MESSAGE", error);
								local.putExtra("com.sp.anashedsami.extra.FILE", fromUri);
								AudioCacheService.this.localBroadcastManager.sendBroadcast(local);
							} else {
								AudioCacheService.this.broadcastError();
							}

							// Read before the URI is removed from the pending set, for the same
							// reason as in the DOWNLOADED branch.
							reportReady = changeCurrent || AudioCacheService.this.isPending(fromUri);
							if (reportReady) {
								if (AudioCacheService.this.pendingDownloads != null) {
									AudioCacheService.this.pendingDownloads.remove(fromUri);
									if (AudioCacheService.this.pendingDownloads.isEmpty()) {
										AudioCacheService.this.pendingDownloads = null;
									}
								}

								AudioCacheService.this.activeDownloads--;
								if (AudioCacheService.this.activeDownloads <= 0) {
									AudioCacheService.this.activeDownloads = 0;
									AudioCacheService.this.saveIfChanged();
									AudioCacheService.this.stopForeground(true);
								}
							}
						}
					}
				}
			}

		}
	}

	/**
	 * Handles results from AudioCacheUpdater for downloads that belonged to a cache other than the
	 * current one. Each branch treats KEY as the source URI. activeDownloads is lowered only if
	 * that URI is still pending, because FileDownloaderReceiver has already counted it down when
	 * the current map also held the URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean reportReady;
			String key;
			if ("com.sp.anashedsami.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				key = intent.getStringExtra("com.sp.anashedsami.extra.KEY");
				if (key != null && key.length() > 0) {
					// The autoplay extras are read from the updater's broadcast. A PendingIntent
					// that has been cancelled is ignored.
					reportReady = intent.getBooleanExtra("com.sp.anashedsami.extra.AUTOPLAY", false);
					if (reportReady) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.sp.anashedsami.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException canceledException) {
							}
						}
					}

					String path = intent.getStringExtra("com.sp.anashedsami.extra.PATH");
					// DOWNLOADED is broadcast whether or not the URI was pending. Only a pending
					// URI also counts down activeDownloads.
					if (AudioCacheService.this.isPending(key)) {
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(key);
							if (AudioCacheService.this.pendingDownloads.isEmpty()) {
								AudioCacheService.this.pendingDownloads = null;
							}
						}

						AudioCacheService.this.broadcastDownloaded(key, path);
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					} else {
						AudioCacheService.this.broadcastDownloaded(key, path);
					}
				}
			} else {
				// Cancelled and failed updates send no broadcast of their own. They only release a
				// pending URI and its count.
				if ("com.sp.anashedsami.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
					key = intent.getStringExtra("com.sp.anashedsami.extra.KEY");
					if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(key);
							if (AudioCacheService.this.pendingDownloads.isEmpty()) {
								AudioCacheService.this.pendingDownloads = null;
							}
						}

						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				} else {
					if ("com.sp.anashedsami.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
						key = intent.getStringExtra("com.sp.anashedsami.extra.KEY");
						if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
							if (AudioCacheService.this.pendingDownloads != null) {
								AudioCacheService.this.pendingDownloads.remove(key);
								if (AudioCacheService.this.pendingDownloads.isEmpty()) {
									AudioCacheService.this.pendingDownloads = null;
								}
							}

							AudioCacheService.this.activeDownloads--;
							if (AudioCacheService.this.activeDownloads <= 0) {
								AudioCacheService.this.activeDownloads = 0;
								AudioCacheService.this.saveIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
				}
			}

		}
	}
}
