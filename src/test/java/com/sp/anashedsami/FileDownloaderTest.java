/*
 * Exercises the FileDownloader intent service against a local HTTP server on a free loopback port,
 * and collects every local broadcast the service sends. request() builds an intent with a source
 * uri and an optional target path. run() handles one request on the test thread. The cancel test
 * instead starts the job on the service's own worker and stalls the /slow answer with a semaphore,
 * so the cancel lands mid-transfer. actions() reduces the collected broadcasts to a short string
 * that the tests match with regular expressions.
 */
package com.sp.anashedsami;

import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Broadcast actions are this prefix plus a name such as PROGRESS; actions() strips the prefix.
     */
    private static final String ACTION = "com.sp.anashedsami.FileDownloader.broadcast.";
    /**
     * Every extra key, on requests and on broadcasts, is this prefix plus a name.
     */
    private static final String EXTRA = "com.sp.anashedsami.extra.";

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Counts answered requests; volatile because the server's handler thread writes it and the
     * test thread reads it.
     */
    private volatile int requests;
    /**
     * Starts with no permits, so a /slow answer blocks after its first 100 bytes until the test or
     * tearDown releases one.
     */
    private final Semaphore resume = new Semaphore(0);
    /**
     * "first file" has 10 characters, so repeated 500 times it gives 5,000 bytes, well above the
     * 100 bytes that serve writes before it can stall.
     */
    private final byte[] first = "first file".repeat(500).getBytes();
    /**
     * 11 characters repeated 30,000 times gives 330,000 bytes, a much longer transfer than first.
     */
    private final byte[] second = "second file".repeat(30000).getBytes();
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        IntentFilter filter = new IntentFilter();
        // One action per broadcast name the tests look for; a name missing here would silently
        // drop those broadcasts from the actions() string.
        for (String name : "DOWNLOADING PROGRESS DOWNLOADED ERROR CANCELLED".split(" ")) {
            filter.addAction(ACTION + name);
        }
        // Intents carrying the default category match only a filter that lists it; intents with no
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Port 0 lets the system pick a free port, which request() reads back through
        // getAddress(); a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    @After
    public void tearDown() {
        // Releases a permit so that a /slow handler still waiting does not keep a server thread
        // blocked while the server stops.
        resume.release();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** /page is HTML, /missing a 404, /slow stalls after 100 bytes until resumed. */
    private void serve(HttpExchange exchange) throws IOException {
        requests++; // on the server thread only
        String path = exchange.getRequestURI().getPath();
        // Only /second gets the large body; every other path, including /slow, /page and /missing,
        // sends first.
        byte[] body = path.equals("/second") ? second : first;
        exchange.getResponseHeaders().set("Content-Type",
                path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
        // The length is sent with the headers, so the client can learn the total size; /missing
        // still sends a body along with its 404.
        exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        // The first 100 bytes always go out before any stall, so the downloader can broadcast
        // PROGRESS before it is cancelled.
        out.write(body, 0, 100);
        if (path.equals("/slow")) {
            // The flush pushes those bytes to the client before blocking; left in the buffer, they
            // would not reach the downloader and no PROGRESS would arrive.
            out.flush();
            resume.acquireUninterruptibly();
        }
        out.write(body, 100, body.length - 100);
        exchange.close();
    }

    @Test
    public void downloadsFilesWithProgressAndKeepsAnExistingOne() throws Exception {
        File a = new File(app.getCacheDir(), "a.mp3");
        download("/first", a, first);
        // These two downloads leave a.mp3 holding the first body, ready for the no-overwrite
        // check.
        download("/second", new File(app.getCacheDir(), "b.mp3"), second);

        int before = requests;
        broadcasts.clear();
        // With OVERWRITE false and a.mp3 already present, the service reports DOWNLOADED for the
        // existing file without contacting the server, as the unchanged request count shows.
        run(request("/second", a).putExtra(EXTRA + "OVERWRITE", false));
        assertArrayEquals(first, Files.readAllBytes(a.toPath()));
        assertEquals("DOWNLOADED", actions());
        assertEquals(a.getAbsolutePath(), last().getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(before, requests);

        // Into a folder, the file is named after the uri that is downloaded.
        File folder = new File(app.getFilesDir(), "nasheeds");
        folder.mkdirs();
        broadcasts.clear();
        // TO_PATH is a directory here, so the file name comes from the last segment of the uri,
        // short.mp3, which the server answers with the first body.
        run(request("/short.mp3", folder));
        File named = new File(folder, "short.mp3");
        assertArrayEquals(first, Files.readAllBytes(named.toPath()));
        assertEquals(named.getAbsolutePath(), last().getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void refusedAnswersAndMissingParametersGiveErrors() throws Exception {
        File page = new File(app.getCacheDir(), "page.mp3");
        // The server labels /page as text/html, which this extra lists as unacceptable.
        Intent html = request("/page", page).putStringArrayListExtra(
                EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")));
        assertTrue(error(html).contains("text/html"));
        assertTrue(error(request("/missing", page)).contains("404"));
        assertFalse(page.exists() || new File(page.getPath() + ".tmp").exists());
        // With no TO_PATH the service fails with the invalid-parameters string.
        assertEquals(app.getString(R.string.error_invalid_parameters), error(request("/first", null)));
    }

    @Test
    public void cancelStopsTheRunningJobAndLeavesNoFile() throws Exception {
        File slow = new File(app.getCacheDir(), "slow.mp3");
        // The job carries TIMESTAMP 200, so a cancel stamped 100 counts as older and is ignored.
        Intent job = request("/slow", slow).putExtra(EXTRA + "TIMESTAMP", 200L);
        String from = job.getStringExtra(EXTRA + "FROM_URI");
        // Only create() is called; the job is started through onStartCommand, so it runs on the
        // service's worker thread and the test thread stays free to send cancels.
        FileDownloader service = Robolectric.buildIntentService(FileDownloader.class, job).create().get();
        service.onStartCommand(job, 0, 1); // the worker thread runs it
        Host.waitFor(() -> actions().contains("PROGRESS"));
        // This cancel arrives through onStartCommand while the job is stalled inside /slow.
        service.onStartCommand(cancel(from).putExtra(EXTRA + "TIMESTAMP", 100L), 0, 2);
        // Delivers any broadcast the stale cancel posted before the check that none was CANCELLED.
        Host.idle();
        assertFalse(actions().contains("CANCELLED")); // older than the job

        // A cancel with no timestamp does stop the job.
        service.onStartCommand(cancel(from), 0, 3);
        service.onDestroy(); // as Android does after stopSelf
        // Lets the stalled response continue, so the worker can leave its read and finish.
        resume.release();
        // One from onStartCommand, one from the stopped worker.
        Host.waitFor(() -> actions().endsWith("CANCELLED CANCELLED"));
        // The progress broadcasts must be followed by exactly two CANCELLED broadcasts and no
        // DOWNLOADED.
        assertTrue(actions(), actions().matches("DOWNLOADING( PROGRESS)+ CANCELLED CANCELLED"));
        assertEquals(from, last().getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(slow.exists() || new File(slow.getPath() + ".tmp").exists());

        // The queued copy of a cancel does nothing when it is handled.
        broadcasts.clear();
        // run() hands the same cancel to a fresh instance as a queued intent.
        run(cancel(from));
        assertEquals("", actions());
    }

    /**
     * A successful download must send DOWNLOADING, one or more PROGRESS and then DOWNLOADED, and
     * must write the exact body. The last PROGRESS, second from the end, must report the whole
     * body as both done and total, for example 5,000 of 5,000 bytes for first.
     */
    private void download(String path, File to, byte[] body) throws IOException {
        broadcasts.clear();
        run(request(path, to));
        assertArrayEquals(body, Files.readAllBytes(to.toPath()));
        assertTrue(actions(), actions().matches("DOWNLOADING( PROGRESS)+ DOWNLOADED"));
        Intent progress = broadcasts.get(broadcasts.size() - 2);
        assertEquals(body.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(body.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
    }

    private String error(Intent request) {
        broadcasts.clear();
        run(request);
        // Some failures, such as a missing TO_PATH, come before DOWNLOADING is sent, so that
        // broadcast is optional here.
        assertTrue(actions(), actions().matches("(DOWNLOADING )?ERROR"));
        return last().getStringExtra(EXTRA + "ERROR_MESSAGE");
    }

    private void run(Intent request) {
        // handleIntent runs the service's work on the test thread; idle then delivers the
        // broadcasts that LocalBroadcastManager posted to the main looper.
        Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
        Host.idle();
    }

    private Intent request(String path, File to) {
        Intent intent = new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        // A null target leaves TO_PATH out, which is how the missing-parameter error is produced.
        return to == null ? intent : intent.putExtra(EXTRA + "TO_PATH", to.getPath());
    }

    private static Intent cancel(String from) {
        // Not aimed at the service class: the tests pass it straight to onStartCommand, or to
        // run(), on an instance they build.
        return new Intent("com.sp.anashedsami.FileDownloader.action.CANCEL").putExtra(EXTRA + "FROM_URI", from);
    }

    /** Such as "DOWNLOADING PROGRESS DOWNLOADED". */
    private String actions() {
        // Strips the shared prefix and joins the names with single spaces; an empty list gives the
        // empty string.
        return broadcasts.stream().map(b -> b.getAction().substring(ACTION.length())).collect(Collectors.joining(" "));
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }
}
