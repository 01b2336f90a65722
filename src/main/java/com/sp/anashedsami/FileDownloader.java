/*
 * Downloads a file from a URI to a local path as a queued background service, and reports each
 * stage as a local broadcast. onHandleIntent reads the request extras on the worker thread.
 * downloadFile then resolves the target file and runs FileFetcher under a Wi-Fi lock, while a
 * DownloadListener relays progress. A cancel arrives through onStartCommand or onDestroy on the
 * main thread and is shared through the volatile cancelled flags. Every broadcast copies the
 * request's extras so receivers can match it to their request.
 */
package com.sp.anashedsami;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set by a matching cancel request or by onDestroy, and checked after downloadFile returns to
     * choose a CANCELLED broadcast over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * The URI and timestamp of the request being worked on are written by the worker thread and
     * compared by onStartCommand when a cancel arrives.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the current download, which onStartCommand and onDestroy reach through to stop a
     * fetch in progress.
     */
    volatile DownloadListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, or the existing file when overwrite is false. Returns null when an
     * argument is missing or on an IOException, which is also reported as an ERROR broadcast.
     */
    private File downloadFile(String from, String to, String accept, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalRequest) {
        if (from == null || to == null) return null;

        // determine file name
        File toFile = new File(to);
        // A directory target gets the file name guessed from the URI, so a URI ending in song.mp3
        // saved into a Music directory becomes Music/song.mp3.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(from, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                toFile = new File(toFile, filename);
            }
        }

        // stop here if file exists
        if (!overwrite && toFile.exists()) {
            // No DOWNLOADING broadcast is sent in this case, but onHandleIntent still reports
            // DOWNLOADED for the returned file.
            return toFile;
        }

        // hold a wifi lock while downloading
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // The lock is not reference counted, so the single release in finally frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String toFileName = toFile.getAbsolutePath();

            Intent broadcast = new Intent();
            broadcast.setAction("com.sp.anashedsami.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalRequest != null) broadcast.putExtras(originalRequest.getExtras());
            broadcast.putExtra("com.sp.anashedsami.extra.FROM_URI", from);
            broadcast.putExtra("com.sp.anashedsami.extra.TO_PATH", toFileName);
            broadcastManager.sendBroadcast(broadcast);

            // Stored in the field before fetching so that a cancel arriving during the fetch can
            // set its flag.
            listener = new DownloadListener(from, new Intent(originalRequest));

            FileFetcher.fetch(from, toFile, accept, unacceptableMimeTypes, listener);

            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(from, e.getMessage(), originalRequest);
            return null;
        } finally {
            // Released only when held, since acquire may have failed above.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Broadcast notice of cancelled download
     */
    private void broadcastCancelled(String detailFromUri, Intent originalRequest) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.sp.anashedsami.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalRequest != null) broadcast.putExtras(originalRequest.getExtras());
        broadcast.putExtra("com.sp.anashedsami.extra.FROM_URI", detailFromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcast error message
     */
    private void broadcastError(String detailFromUri, String message, Intent originalRequest) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.sp.anashedsami.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalRequest != null) broadcast.putExtras(originalRequest.getExtras());
        broadcast.putExtra("com.sp.anashedsami.extra.FROM_URI", detailFromUri);
        broadcast.putExtra("com.sp.anashedsami.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Also flags the listener so the running fetch sees the cancel at its next progress call.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand. Its queued copy has nothing left to do.
        if ("com.sp.anashedsami.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        fromUri = intent.getStringExtra("com.sp.anashedsami.extra.FROM_URI");
        // Zero when absent, which turns off the age check in onStartCommand.
        timestamp = intent.getLongExtra("com.sp.anashedsami.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.sp.anashedsami.extra.TO_PATH");
        String accept = intent.getStringExtra("com.sp.anashedsami.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.sp.anashedsami.extra.UNACCEPTABLE_MIME_TYPES");
        // Existing files are overwritten unless the request says otherwise.
        boolean overwrite = intent.getBooleanExtra("com.sp.anashedsami.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, accept, unacceptableMimeTypes, overwrite, intent);

        // A cancel wins over a returned file. A null file without a cancel was already reported as
        // an error.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (file != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.sp.anashedsami.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) broadcast.putExtras(intent.getExtras());
            broadcast.putExtra("com.sp.anashedsami.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.sp.anashedsami.extra.TO_PATH", file.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach a download
        // that is already running.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.sp.anashedsami.FileDownloader.action.CANCEL")) {
                String thisFromUri = intent.getStringExtra("com.sp.anashedsami.extra.FROM_URI");
                long thisTimestamp = intent.getLongExtra("com.sp.anashedsami.extra.TIMESTAMP", 0);
                boolean valid;
                // A cancel counts only if it is not older than the current request. A cancel
                // stamped 100 against work stamped 200 is ignored, and a zero on either side skips
                // the check.
                if (thisTimestamp != 0 && timestamp != 0 && thisTimestamp < timestamp) {
                    // this broadcast is older than the work request
                    // ignore it as not being relevant to this work request
                    valid = false;
                } else {
                    valid = true;
                }
                // A cancel without a URI stops whatever is running. Otherwise it must name the
                // current URI, and an empty URI never matches.
                if (thisFromUri == null || (thisFromUri.length() > 0 && thisFromUri.equals(fromUri) && valid)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The superclass queues every intent, cancels included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    final class DownloadListener implements FileFetcher.FetchListener {
        // Set on the main thread and read on the worker thread.
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalRequest;

        DownloadListener(String from, Intent originalRequest) {
            this.fromUri = from;
            this.originalRequest = originalRequest;
        }

        @Override
        public final int getBufferSize() {
            // Use 2mb buffer or 5% of the file (whichever is greater)
            return Math.max((int)(0.05 * totalBytes), 2048 * 1024);
        }

        @Override
        public final boolean onProgress(long totalBytesRead) {
            if (!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.sp.anashedsami.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalRequest != null) broadcast.putExtras(originalRequest.getExtras());
                broadcast.putExtra("com.sp.anashedsami.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.sp.anashedsami.extra.PROGRESS_BYTES", totalBytesRead);
                broadcast.putExtra("com.sp.anashedsami.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
