/*
 * Exercises AudioCacheService under Robolectric against an HttpServer on a loopback port that
 * returns the nine AUDIO bytes for any path, a 404 for paths starting /missing, and holds paths
 * starting /slow until the release latch opens. Every AudioCache broadcast and the FileDownloader
 * cancel broadcast is appended to received, and tests read it with count and last. Services built
 * through start are kept in services and destroyed in tearDown. Each test uses its own cache file
 * names and track paths, and intents the service starts are fetched and run through Host calls, so
 * state can be checked between steps.
 */
package com.sp.anashedsami;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action, broadcast and extra names are these prefixes plus a suffix, e.g. ACTION +
     * "DOWNLOAD".
     */
    private static final String ACTION = "com.sp.anashedsami.AudioCache.action.";
    private static final String BROADCAST = "com.sp.anashedsami.AudioCache.broadcast.";
    private static final String EXTRA = "com.sp.anashedsami.extra.";
    /**
     * The response body for every request; stored files are compared with it byte for byte.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept in arrival order; last searches from the end and count scans all.
     */
    private final List<Intent> received = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Opened by the first request to reach the server, so the cancel test knows a download is in
     * flight.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Opened by tearDown, or by a test, to let a /slow request answer; other paths wait zero
     * seconds on it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Port 0 takes a free port, which url reads back; backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.countDown();
            try {
                // "/slow" answers once the test releases it, so a cancel can come first.
                release.await(exchange.getRequestURI().getPath().startsWith("/slow") ? 5 : 0, SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A 404 still sends the body; the error broadcast is expected to mention 404.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
        // FileDownloader's cancel broadcast is included because the cancel test counts it.
        IntentFilter filter = new IntentFilter("com.sp.anashedsami.FileDownloader.broadcast.CANCELLED");
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // A filter matches only if it holds every category the intent carries, so broadcasts sent
        // with the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /** LocalBroadcastManager outlives the test, so its receivers go with it. */
    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // Released after the services are gone, so a /slow request still waiting ends before the
        // server stops; stop(0) does not wait for open exchanges.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadQueuesFetchesAndStoresTheTrack() throws Exception {
        String uri = url("/track7.mp3");
        Intent intent = new Intent(ACTION + "DOWNLOAD", null, context, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
        // startCommand only queues the track: it stays QUEUED until Host.runStartedServices is
        // called.
        AudioCacheService service = start(intent).startCommand(0, 1).get();
        assertEquals(CacheItem.CacheItemState.QUEUED, service.getCacheItem(uri).state);
        Host.runStartedServices();
        assertTrue(service.isStored(uri));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getCacheItem(uri).state);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertEquals(service.getFilePath(uri), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));

        // A second download of a stored uri returns true yet starts no service, answers
        // ALREADY_IN_CACHE and leaves the foreground stopped.
        assertTrue(service.downloadFile(uri));
        Host.idle();
        assertEquals(uri, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertNull(Host.nextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        String missing = url("/missing7.mp3");
        // The /missing path makes the server answer 404, which should end in the ERROR state.
        assertTrue(service.downloadFile(missing));
        Host.runStartedServices();
        assertEquals(CacheItem.CacheItemState.ERROR, service.getCacheItem(missing).state);
        assertEquals(missing, last("ERROR").getStringExtra(EXTRA + "FILE"));
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));

        // No active network: download is expected to return false and leave the foreground
        // stopped.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(url("/other7.mp3"), false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownloaderAndLeavesCancelled() throws Exception {
        AudioCacheService service = bind();
        String uri = url("/slow8.mp3");
        // The slow path holds the server's reply, so cancelDownload lands while the request is
        // open.
        assertTrue(service.download(uri, false, false, null));
        // The downloader runs the request on its own worker thread, as Android does.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, Host.nextStartedService()).create().startCommand(0, 1);
        // Waits for the request to reach the server before cancelling; five seconds bounds a hang.
        assertTrue(requested.await(5, SECONDS));
        service.cancelDownload(uri);
        // cancelDownload is expected to reach the downloader as a started CANCEL intent.
        Intent cancel = Host.nextStartedService();
        assertEquals("com.sp.anashedsami.FileDownloader.action.CANCEL", cancel.getAction());
        // The downloader stops itself on a cancel, so the host destroys it.
        downloader.withIntent(cancel).startCommand(0, 2).destroy();
        // Released only after the cancel has been handled, so the reply arrives after the cancel.
        release.countDown();
        Host.waitFor(() -> count("com.sp.anashedsami.FileDownloader.broadcast.CANCELLED") == 2);
        assertEquals(2, count("com.sp.anashedsami.FileDownloader.broadcast.CANCELLED"));
        assertEquals(CacheItem.CacheItemState.CANCELLED, service.getCacheItem(uri).state);
    }

    @Test
    public void deleteRemovesTheFileAndUnflagsTheTrack() throws Exception {
        ServiceController<AudioCacheService> controller = start(new Intent(context, AudioCacheService.class));
        String uri = "http://host/track9.mp3";
        // The map is registered and current before the file is flagged, so the DELETE acts on it.
        AudioCacheMap map = current(controller.get(), "h-cache9");
        File file = stored(map, uri);
        controller.withIntent(new Intent(ACTION + "DELETE", null, context, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri))
                .startCommand(0, 1);
        Host.waitFor(() -> count(BROADCAST + "DELETED") == 1);
        assertFalse(file.exists());
        assertFalse(map.isStored(uri));
        // Deleting also resets the state to READY, not just the stored flag.
        assertEquals(CacheItem.CacheItemState.READY, map.getState(uri));
        assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));

        // A delete that ends after the service is destroyed still unflags the track.
        String other = "http://host/other9.mp3";
        stored(map, other);
        controller.get().deleteCachedFile(other);
        // destroy returns the controller, which is removed so tearDown does not destroy it a
        // second time.
        services.remove(controller.destroy());
        Host.waitFor(() -> count(BROADCAST + "DELETED") == 2);
        assertFalse(map.isStored(other));
    }

    @Test
    public void savedCacheComesBackInAFreshService() throws Exception {
        // The SAVE_CACHE intent stays on the controller and is reused by every later startCommand.
        ServiceController<AudioCacheService> controller = start(new Intent(ACTION + "SAVE_CACHE", null, context, AudioCacheService.class));
        String uri = "http://host/track10.mp3";
        current(controller.get(), "h-cache10");
        // Progress 100 with DOWNLOADED plus the stored flag is what the fresh service must later
        // read back.
        controller.get().setProgressWithState(uri, 100, CacheItem.CacheItemState.DOWNLOADED);
        controller.get().setItemFlag(uri, true);
        controller.startCommand(0, 1);
        Host.runStartedServices();
        assertEquals("h-cache10", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(context.getFileStreamPath("h-cache10").exists());

        // A change made after the saver wrote, before its SAVED arrived, is saved again.
        controller.startCommand(0, 2);
        Intent save = Host.nextStartedService();
        // Runs the saver's handler directly; the change below is made before Host.idle delivers
        // what it sent.
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // Puts the change in a later millisecond than the saver's write.
        Thread.sleep(5);
        controller.get().setItemState(uri, CacheItem.CacheItemState.READY);
        Host.idle();
        // ONLY_IF_CHANGED is expected to start another save, because the map changed after the
        // written copy.
        controller.withIntent(controller.getIntent().putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 3);
        Intent again = Host.nextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), again.getComponent().getClassName());
        Host.run(again);

        services.remove(controller.destroy());
        // Clears the name's registered map, so the fresh service has to load h-cache10 from the
        // file, announced by LOADED.
        AudioCacheService.putCacheMap("h-cache10", null);
        AudioCacheService fresh = bind();
        fresh.switchCache("h-cache10");
        Host.runStartedServices();
        assertEquals("h-cache10", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(fresh.isStored(uri));
        assertEquals(100, fresh.getCacheItem(uri).progress);
    }

    @Test
    public void switchSavesTheNamedCacheAndMergeAndDeleteFoldsInAnOldFile() throws Exception {
        AudioCacheService service = bind();
        // The first switch, from the unnamed cache to a file not yet registered, keeps its entries.
        service.setItemFlag("http://host/u.mp3", true);
        service.switchCache("h-cache11u");
        Host.runStartedServices();
        assertTrue(service.isStored("http://host/u.mp3"));
        current(service, "h-cache11a");
        service.setItemFlag("http://host/a.mp3", true);
        // h-cache11b exists only on disk, holding b, so switching to it loads that file.
        saved("h-cache11b", "http://host/b.mp3");
        service.switchCache("h-cache11b");
        Host.runStartedServices();
        assertTrue(service.isStored("http://host/b.mp3"));
        // The switch replaces a's entries with the file's and writes a's map out to h-cache11a.
        assertFalse(service.hasItem("http://host/a.mp3"));
        assertTrue(read("h-cache11a").isStored("http://host/a.mp3"));

        File old = saved("h-cache11c", "http://host/c.mp3");
        // Merging keeps the current entries, adds c's from the file, then deletes the file.
        service.mergeAndDelete("h-cache11c");
        Host.runStartedServices();
        assertTrue(service.isStored("http://host/c.mp3"));
        assertTrue(service.isStored("http://host/b.mp3"));
        Host.waitFor(() -> !old.exists());
        assertFalse(old.exists());
        // With the file gone, a second merge is expected to start nothing.
        service.mergeAndDelete("h-cache11c");
        assertNull(Host.nextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        AudioCacheService service = bind();
        current(service, "h-cache12a");
        String uri = url("/track12.mp3");
        assertTrue(service.downloadFile(uri));
        // The download intent is taken before the switch, so it finishes while h-cache12b is
        // current.
        Intent download = Host.nextStartedService();
        current(service, "h-cache12b");
        Host.run(download);
        Host.run(Host.nextStartedService()); // the save of h-cache12a that the switch started
        Intent update = Host.nextStartedService();
        // A download finished for a non-current cache goes to AudioCacheUpdater, named by
        // AUDIO_CACHE_FILENAME.
        assertEquals(AudioCacheUpdater.class.getName(), update.getComponent().getClassName());
        assertEquals("h-cache12a", update.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        Host.run(update);
        Host.runStartedServices();
        // The current cache h-cache12b never gets the track; only the saved h-cache12a records it,
        // with the downloaded bytes.
        assertFalse(service.hasItem(uri));
        AudioCacheMap saved = read("h-cache12a");
        assertTrue(saved.isStored(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(saved.getFilePath(uri)).toPath()));
        assertEquals(uri, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void boundQueriesAndUpdatesActOnTheCurrentMap() throws Exception {
        AudioCacheService service = bind();
        String uri = "http://host/track13.mp3";
        AudioCacheMap map = current(service, "h-cache13");
        // A path set on the map directly is expected back through getFilePath.
        map.setFilePath(uri, "/sdcard/a1.mp3");
        service.setItemState(uri, CacheItem.CacheItemState.QUEUED);
        service.setProgressWithState(uri, 40, CacheItem.CacheItemState.DOWNLOADING);
        service.setItemFlag(uri, true);
        Host.idle();
        assertEquals(CacheItem.CacheItemState.DOWNLOADING, map.getState(uri));
        assertEquals(40, service.getCacheItem(uri).progress);
        assertTrue(service.isStored(uri) && service.hasItem(uri));
        assertFalse(service.hasItem("http://host/other13.mp3"));
        assertEquals("/sdcard/a1.mp3", service.getFilePath(uri));
        assertEquals(map.getCacheDirectory(), service.getCacheDirectory());
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            states.add(intent.getStringExtra(EXTRA + "STATUS"));
        }
        // Three updates give three status broadcasts in order, with nothing else received; the
        // third, after the flag change, still reads DOWNLOADING.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADING"), states);
    }

    @Test
    public void mapOfSizeTwoEvictsTheLeastRecentlyUsedFile() throws Exception {
        AudioCacheService service = bind();
        // Capacity 2: storing the third uri evicts the least recently used, the first.
        AudioCacheMap map = new AudioCacheMap(2, null);
        AudioCacheService.putCacheMap("h-cache-evict", map);
        service.switchCache("h-cache-evict");
        File first = stored(map, "http://host/1.mp3");
        File second = stored(map, "http://host/2.mp3");
        stored(map, "http://host/3.mp3");
        // The evicted file's delete and its DELETED broadcast are expected by the time Host.idle
        // returns.
        Host.idle();
        assertFalse(first.exists());
        assertTrue(second.exists());
        assertFalse(service.hasItem("http://host/1.mp3"));
        assertEquals("http://host/1.mp3", last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(first.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private ServiceController<AudioCacheService> start(Intent intent) {
        // create runs onCreate; callers then startCommand or bind, and every controller is
        // recorded for tearDown.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        services.add(controller);
        return controller;
    }

    /** A bound client's view of a new service: what onBind hands over. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        Intent intent = new Intent(context, AudioCacheService.class);
        // The unchecked cast holds because onBind is expected to return a LocalServiceBinder of
        // this service.
        return ((LocalServiceBinder<AudioCacheService>) start(intent).get().onBind(intent)).getService();
    }

    /** Registers a new map under the name and switches the service to it. */
    private static AudioCacheMap current(AudioCacheService service, String name) {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        AudioCacheService.putCacheMap(name, map);
        service.switchCache(name);
        return map;
    }

    /** Gives the uri a file in the map and flags it stored. */
    private File stored(AudioCacheMap map, String uri) throws IOException {
        // createTempFile gives each call a unique name in the files directory.
        File file = File.createTempFile("track", ".mp3", context.getFilesDir());
        map.setFilePath(uri, file.getPath());
        map.setStored(uri, true);
        return file;
    }

    /** Writes a cache file, as an earlier run left it, holding the uri stored. */
    private File saved(String name, String uri) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        stored(map, uri);
        // getFileStreamPath points into the files directory, so the service can find the file by
        // its bare name.
        map.write(context.getFileStreamPath(name));
        return context.getFileStreamPath(name);
    }

    private AudioCacheMap read(String name) throws IOException {
        return AudioCacheMap.read(context.getFileStreamPath(name), AudioCacheService.defaultCacheSize());
    }

    private int count(String action) {
        int count = 0;
        for (Intent intent : received) {
            // action is the full name, unlike last, which adds the BROADCAST prefix.
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    private Intent last(String action) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if ((BROADCAST + action).equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        // No match fails the test rather than returning null.
        throw new AssertionError("no " + action + " broadcast");
    }
}
