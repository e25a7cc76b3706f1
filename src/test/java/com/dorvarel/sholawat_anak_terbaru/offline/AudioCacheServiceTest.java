/*
 * Each test builds a real AudioCacheService, points it at a local HTTP server and records every
 * AudioCache broadcast. It then checks queued intents, item statuses, files on disk and the
 * foreground notification. The server answers /audio/ paths with a fixed body typed audio/mpeg,
 * answers /page.html with an HTML page and 200, and answers anything else with that page and 404.
 * Together these cover the success, wrong-type and HTTP-error cases. Started services come off the
 * shadow application's queue in start order, so the tests assert that order.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvarel.sholawat_anak_terbaru.offline.CacheItem.CacheItemStatus;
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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Drives AudioCacheService through its calls and intents. Robolectric only records
 * the services it starts, so each test runs them itself (run) and idles the main looper to deliver
 * the local broadcasts. Cache file names differ per test, because the static map registry stays.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P is the package prefix shared by every action and extra name; B prefixes the service's
     * broadcast actions and ACTION its start commands.
     */
    private static final String P = "com.dorvarel.sholawat_anak_terbaru.offline.";
    private static final String B = P + "AudioCache.broadcast.";
    private static final String ACTION = P + "AudioCache.action.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String FILENAME = P + "extra.FILENAME";
    /**
     * The body only has to match byte for byte; it is never decoded as audio.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3, but served as audio/mpeg".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main thread when idle delivers local broadcasts; tests clear it between phases
     * so they count only the later broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every service built is kept here so stop can destroy it.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private String base;

    @Before
    public void serveAndListen() throws Exception {
        // Port 0 picks a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean audio = path.startsWith("/audio/");
            byte[] body = audio ? AUDIO : "<html><body>Not here</body></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html");
            // The length is the body size, so the client gets a complete response; a 404 still
            // carries the HTML body.
            exchange.sendResponseHeaders(audio || path.equals("/page.html") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DOWNLOADING", "ERROR", "DELETED",
                "SAVED", "LOADED", "CANCELLED", "STATUS_CHANGE"}) {
            filter.addAction(B + name);
        }
        // An intent's categories must all appear in the filter, so this lets broadcasts tagged
        // with CATEGORY_DEFAULT, like FileDownloader's, match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void stop() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Destroying unregisters the services' receivers from the process-wide LocalBroadcastManager
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private AudioCacheService newService() {
        // create runs onCreate, so the service is set up as the system would set it up before the
        // test calls it.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    private String audioUrl(String name) {
        return base + "/audio/" + name;
    }

    /**
     * Runs everything posted to the main looper, which is where LocalBroadcastManager delivers.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to five seconds for work done on other threads, idling the main looper every 10
     * ms so results posted back are delivered; fails with "timed out" if the condition never
     * holds.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Filters the recorded broadcasts by full action name, keeping arrival order.
     */
    private List<Intent> received(String name) {
        return received.stream().filter(i -> (B + name).equals(i.getAction())).collect(Collectors.toList());
    }

    /**
     * Asserts that exactly one broadcast of that name arrived and returns it; zero or several fail
     * and show the count.
     */
    private Intent only(String name) {
        List<Intent> intents = received(name);
        assertEquals(name + " broadcasts", 1, intents.size());
        return intents.get(0);
    }

    /**
     * Takes the next started service off Robolectric's queue and fails if there is none or it
     * targets another class; each call uses up one entry, so calls must follow start order.
     */
    private Intent nextStarted(Class<?> serviceClass) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no started " + serviceClass.getSimpleName(), intent);
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Fails if any start is still queued, so it also catches a start the test forgot to take.
     */
    private void assertNothingStarted() {
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Builds the service with the intent it would be started with and runs onCreate, but not
     * onStartCommand.
     */
    private <T extends android.app.Service> T build(Class<T> serviceClass, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create();
        controllers.add(controller);
        return controller.get();
    }

    /** Does the system's part for the next started service, then delivers its broadcasts. */
    private Intent run(Class<?> serviceClass) {
        Intent intent = nextStarted(serviceClass);
        if (serviceClass == FileDownloader.class) {
            // onHandleIntent runs directly on the test thread, so the work finishes before idle
            // delivers every broadcast it sent.
            build(FileDownloader.class, intent).onHandleIntent(intent);
        } else if (serviceClass == AudioCacheSaver.class) {
            build(AudioCacheSaver.class, intent).onHandleIntent(intent);
        } else if (serviceClass == AudioCacheLoader.class) {
            build(AudioCacheLoader.class, intent).onHandleIntent(intent);
        } else {
            build(AudioCacheUpdater.class, intent).onHandleIntent(intent);
        }
        idle();
        return intent;
    }

    /**
     * True while the shadow still holds a foreground notification.
     */
    private static boolean inForeground(AudioCacheService service) {
        return shadowOf(service).getLastForegroundNotification() != null;
    }

    /**
     * The partial name FileDownloader writes next to the target.
     */
    private static File partFile(String path) {
        return new File(path + ".part");
    }

    /**
     * Reads a map file into a new map of size 8 with no listener, separate from any service's map.
     */
    private AudioCacheMap read(String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.readFrom(app, filename);
        return map;
    }

    /**
     * Puts a map file on disk with one cached, downloaded URL, as if an earlier run had saved it.
     */
    private void writeDownloaded(String filename, String url) throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setFlag(url, true);
        map.setStatus(url, CacheItemStatus.DOWNLOADED);
        map.writeTo(app, filename);
    }

    @Test
    public void downloadLandsInTheCacheFolderAndASecondRequestIsServedFromTheCache() throws Exception {
        AudioCacheService service = newService();
        String url = audioUrl("download.mp3");

        // downloadFile queues FileDownloader and enters the foreground before the download runs.
        assertTrue(service.downloadFile(url));
        assertTrue(inForeground(service));
        assertEquals(CacheItemStatus.QUEUED, service.getCacheItem(url).status);
        run(FileDownloader.class);

        // The target path comes from the service's cache folder, and the part file must be gone
        // after the rename.
        File file = new File(service.getFilePath(url));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertFalse(partFile(file.getPath()).exists());
        assertEquals(url, only("DOWNLOADING").getStringExtra(FROM_URI));
        Intent downloaded = only("DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(FROM_URI));
        assertEquals(file.getPath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertTrue(service.isCached(url));
        assertTrue(service.isDownloaded(url));
        // The last download ended: the foreground notification is gone
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(inForeground(service));

        // Already cached: no fetch, no foreground
        received.clear();
        // The second request is answered with an ALREADY_IN_CACHE broadcast carrying the same
        // path.
        assertTrue(service.downloadFile(url));
        idle();
        assertEquals(file.getPath(), only("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNothingStarted();
        assertFalse(inForeground(service));
    }

    @Test
    public void htmlAnswerAndHttpErrorEndInErrorWithNoFile() throws Exception {
        AudioCacheService service = newService();
        // Each case pairs a URL with text its error message must contain: the content type for the
        // HTML page and the status code for the 404.
        String[][] cases = {{base + "/page.html", "text/html"}, {base + "/nothing/download.mp3", "404"}};
        for (String[] c : cases) {
            received.clear();
            String url = c[0];
            assertTrue(service.downloadFile(url));
            run(FileDownloader.class);

            // The downloader's message travels in ERROR_MESSAGE, the URL in FILE
            Intent error = only("ERROR");
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(c[1]));
            assertEquals(url, error.getStringExtra(P + "extra.FILE"));
            assertTrue(received("DOWNLOADED").isEmpty());
            assertEquals(CacheItemStatus.ERROR, service.getCacheItem(url).status);
            assertFalse(service.isCached(url));
            assertFalse(new File(service.getFilePath(url)).exists());
            assertFalse(partFile(service.getFilePath(url)).exists());
            assertFalse(inForeground(service));
        }
    }

    @Test
    public void offlineDownloadIsNotQueued() {
        AudioCacheService service = newService();
        // With no active network downloadFile refuses, so nothing is queued and the service never
        // enters or leaves the foreground.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        assertFalse(service.downloadFile(audioUrl("offline.mp3")));
        assertNothingStarted();
        assertFalse(inForeground(service));
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadActionWithAutoplaySendsTheIntentOnceDownloaded() {
        AudioCacheService service = newService();
        String url = audioUrl("autoplay.mp3");
        // FLAG_IMMUTABLE because the intent is only sent, never filled in.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        // The AUTOPLAY PendingIntent must not fire when queued, only once the download has run and
        // ended DOWNLOADED.
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(FROM_URI, url)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        assertEquals(0, autoplaySent());
        run(FileDownloader.class);

        assertTrue(service.isDownloaded(url));
        assertEquals(1, autoplaySent());
    }

    private long autoplaySent() {
        // Counts the broadcasts the shadow application recorded as sent, which is where the
        // PendingIntent's broadcast is recorded.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.AUTOPLAY".equals(i.getAction())).count();
    }

    @Test
    public void cancelsWhileQueuedAndWhileDownloadingBothEndCancelledWithNoFile() throws Exception {
        AudioCacheService service = newService();
        String u = audioUrl("cancel-running.mp3");
        String v = audioUrl("cancel-queued.mp3");
        assertTrue(service.downloadFile(u));
        assertTrue(service.downloadFile(v));
        Intent downloadU = nextStarted(FileDownloader.class);
        Intent downloadV = nextStarted(FileDownloader.class);
        // u is to be running and v queued; cancelling v and then u starts a CANCEL for each, in
        // that order, after both downloads.
        service.cancelDownload(v);
        service.cancelDownload(u);
        Intent cancelV = nextStarted(FileDownloader.class);
        assertEquals(P + "FileDownloader.action.CANCEL", cancelV.getAction());
        assertEquals(v, cancelV.getStringExtra(FROM_URI));

        // The system hands both CANCELs to the downloader while u runs and v waits in its queue
        FileDownloader downloader = build(FileDownloader.class, downloadU);
        // Delivering both CANCELs through onStartCommand before either onHandleIntent puts both
        // URLs in the cancelled set, so each copy loop stops after its first read.
        downloader.onStartCommand(cancelV, 0, 3);
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 4);
        downloader.onHandleIntent(downloadU);
        downloader.onHandleIntent(downloadV);
        idle();

        // Both end CANCELLED, with neither the final file nor the part file left.
        for (String url : new String[] {u, v}) {
            assertEquals(CacheItemStatus.CANCELLED, service.getCacheItem(url).status);
            assertFalse(service.isCached(url));
            assertFalse(new File(service.getFilePath(url)).exists());
            assertFalse(partFile(service.getFilePath(url)).exists());
        }
        List<Intent> changes = received("STATUS_CHANGE");
        // The last status change broadcast is CANCELLED.
        assertEquals("CANCELLED", changes.get(changes.size() - 1).getStringExtra(P + "extra.STATUS"));
        assertTrue(received("DOWNLOADED").isEmpty());
        assertFalse(inForeground(service));

        // Only QUEUED or DOWNLOADING items are cancelled
        service.cancelDownload(u);
        assertNothingStarted();
        // No longer pending: it can be queued again
        assertTrue(service.downloadFile(u));
        nextStarted(FileDownloader.class);
    }

    @Test
    public void deleteActionRemovesTheDownloadedFile() throws Exception {
        AudioCacheService service = newService();
        String url = audioUrl("delete.mp3");
        service.downloadFile(url);
        run(FileDownloader.class);
        String path = service.getFilePath(url);
        assertTrue(new File(path).isFile());

        // Deleting needs no network
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // DELETE finishes asynchronously, so waitFor polls until DELETED arrives; the item then
        // returns to READY with its cache flag cleared.
        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(FROM_URI, url), 0, 1);
        waitFor(() -> !received("DELETED").isEmpty());

        Intent deleted = only("DELETED");
        assertEquals(url, deleted.getStringExtra(FROM_URI));
        assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        assertEquals(CacheItemStatus.READY, service.getCacheItem(url).status);
    }

    @Test
    public void failedDeleteReportsUnableToDeleteTheFile() throws Exception {
        AudioCacheService service = newService();
        String url = audioUrl("undeletable.mp3");
        // A non-empty folder in place of the cached file: File.delete fails
        File folder = new File(service.getCacheDirectory(), "undeletable-folder");
        assertTrue(folder.mkdirs());
        assertTrue(new File(folder, "inside").createNewFile());
        // Marking the item cached and pointing its filePath at the folder makes DELETE try to
        // remove the folder.
        service.setItemFlag(url, true);
        service.getCacheItem(url).filePath = folder.getPath();

        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(FROM_URI, url), 0, 1);
        waitFor(() -> !received("ERROR").isEmpty());

        Intent error = only("ERROR");
        // The message is the app's unable_to_delete_file string formatted with the path, and both
        // the folder and the cached flag remain.
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(url, error.getStringExtra(P + "extra.FILE"));
        assertTrue(received("DELETED").isEmpty());
        assertTrue(folder.exists());
        assertTrue(service.isCached(url));
    }

    @Test
    public void saveCacheWritesTheMapAndANewServiceLoadsIt() throws Exception {
        String filename = "saved.cache";
        String url = audioUrl("saved.mp3");
        // Saves through SAVE_CACHE and checks the file by reading it into a separate map. Then it
        // tries ONLY_IF_CHANGED, a reload, and a new service picking the file up.
        AudioCacheService first = newService();
        first.setItemFlag(url, true);
        first.setItemStatus(url, CacheItemStatus.DOWNLOADED);

        first.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(FILENAME, filename), 0, 1);
        run(AudioCacheSaver.class);
        assertEquals(filename, only("SAVED").getStringExtra(FILENAME));
        assertTrue(read(filename).isDownloaded(url));

        // ONLY_IF_CHANGED: nothing changed since SAVED, so no saver; after a change, one
        Intent onlyIfChanged = new Intent(ACTION + "SAVE_CACHE").putExtra(FILENAME, filename)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true);
        first.onStartCommand(onlyIfChanged, 0, 2);
        assertNothingStarted();
        // The 5 ms pause makes the next change later in time than the save before ONLY_IF_CHANGED
        // is checked again.
        Thread.sleep(5);
        first.setItemStatus(audioUrl("saved-other.mp3"), CacheItemStatus.QUEUED);
        first.onStartCommand(onlyIfChanged, 0, 3);
        assertEquals(filename, nextStarted(AudioCacheSaver.class).getStringExtra(FILENAME));

        // A load of a file that is not current ends too, so a later load of it starts again
        Intent load = new Intent(ACTION + "LOAD_CACHE").putExtra(FILENAME, filename);
        first.onStartCommand(load, 0, 4);
        run(AudioCacheLoader.class);
        // Because the first load finished, the same LOAD_CACHE starts a loader again instead of
        // being skipped.
        first.onStartCommand(load, 0, 5);
        nextStarted(AudioCacheLoader.class);

        // A new process: no map registered for the file, so the new service loads it
        AudioCacheService.registerCacheMap(filename, null);
        AudioCacheService second = newService();
        received.clear();
        // setCurrentFile queues the loader, and until it runs the service has no entry for url.
        second.setCurrentFile(filename);
        assertFalse(second.isCached(url));
        run(AudioCacheLoader.class);

        assertEquals(filename, only("LOADED").getStringExtra(FILENAME));
        assertTrue(second.isCached(url));
        assertTrue(second.isDownloaded(url));
    }

    @Test
    public void loadCacheOfAMissingFileBroadcastsError() {
        AudioCacheService service = newService();
        // A missing file gives exactly one ERROR and no LOADED.
        service.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(FILENAME, "missing.cache"), 0, 1);
        run(AudioCacheLoader.class);

        only("ERROR");
        assertTrue(received("LOADED").isEmpty());
    }

    @Test
    public void switchingFilesSavesTheOldMapAndLoadsTheNewOne() throws Exception {
        String a = "switch-a.cache";
        String b = "switch-b.cache";
        String urlA = audioUrl("switch-a.mp3");
        String urlB = audioUrl("switch-b.mp3");
        // b exists on disk with urlB downloaded; a does not exist yet.
        writeDownloaded(b, urlB);
        String early = audioUrl("switch-early.mp3");
        AudioCacheService service = newService();
        // An entry made before any file is current is kept in the first file's map
        service.setItemFlag(early, true);
        // Making a current starts its load, and the early entry stays visible.
        service.setCurrentFile(a);
        assertEquals(a, nextStarted(AudioCacheLoader.class).getStringExtra(FILENAME));
        assertTrue(service.isCached(early));
        service.setItemFlag(urlA, true);
        service.setItemStatus(urlA, CacheItemStatus.DOWNLOADED);

        // Switching to b first saves a and then loads b, each reported by its own broadcast.
        service.setCurrentFile(b);
        assertEquals(a, run(AudioCacheSaver.class).getStringExtra(FILENAME));
        assertEquals(a, only("SAVED").getStringExtra(FILENAME));
        assertEquals(b, run(AudioCacheLoader.class).getStringExtra(FILENAME));
        assertEquals(b, only("LOADED").getStringExtra(FILENAME));

        // The service now shows only b's entries, while a's file holds both the downloaded urlA
        // and the early entry.
        assertTrue(service.isDownloaded(urlB));
        assertFalse(service.isCached(urlA));
        assertTrue(read(a).isDownloaded(urlA));
        assertTrue(read(a).isCached(early));
    }

    @Test
    public void loadIfNotMissingMergesDeletesAndMarksTheFile() throws Exception {
        String old = "merge-old.cache";
        String missing = "merge-missing.cache";
        String oldUrl = audioUrl("merge-old.mp3");
        String currentUrl = audioUrl("merge-current.mp3");
        writeDownloaded(old, oldUrl);
        AudioCacheService service = newService();
        // A current file is set and its loader taken, so the merge load is the next start.
        service.setCurrentFile("merge.cache");
        nextStarted(AudioCacheLoader.class);
        service.setItemFlag(currentUrl, true);

        // loadIfNotMissing starts a loader with MERGE_AND_DELETE. Once it runs, old's entries join
        // the current ones, old's file is deleted in the background and its map is unregistered.
        service.loadIfNotMissing(old);
        Intent load = run(AudioCacheLoader.class);
        assertTrue(load.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));

        assertEquals(old, only("LOADED").getStringExtra(FILENAME));
        assertTrue(service.isDownloaded(oldUrl));
        assertTrue(service.isCached(currentUrl));
        waitFor(() -> !app.getFileStreamPath(old).exists());
        assertNull(AudioCacheService.getCacheMap(old));
        // A file that was merged is not loaded again.
        service.loadIfNotMissing(old);
        assertNothingStarted();

        // A merge file that is missing is marked, silently, and never loaded again
        service.loadIfNotMissing(missing);
        run(AudioCacheLoader.class);
        assertTrue(received("ERROR").isEmpty());
        service.loadIfNotMissing(missing);
        assertNothingStarted();
    }

    @Test
    public void downloadForAnotherCacheFileIsMarkedThereByTheUpdater() throws Exception {
        String first = "updater-first.cache";
        String url = audioUrl("updater.mp3");
        AudioCacheService service = newService();
        // The download carries the file that was current when it was queued, as
        // AUDIO_CACHE_FILENAME.
        service.setCurrentFile(first);
        nextStarted(AudioCacheLoader.class);
        assertTrue(service.downloadFile(url));
        Intent download = nextStarted(FileDownloader.class);
        assertEquals(first, download.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
        // The download now belongs to a file that is no longer current
        service.setCurrentFile("updater-second.cache");
        nextStarted(AudioCacheSaver.class);
        nextStarted(AudioCacheLoader.class);

        // It finishes while another file is current: DOWNLOADED is held back, the current map is
        // unchanged, and the service stays in the foreground until the updater runs.
        build(FileDownloader.class, download).onHandleIntent(download);
        idle();
        assertTrue(received("DOWNLOADED").isEmpty());
        assertFalse(service.isCached(url));
        assertTrue(inForeground(service));
        // The SET_DOWNLOADED updater records the result in the first file, and only then does
        // DOWNLOADED go out.
        Intent update = run(AudioCacheUpdater.class);
        assertEquals(P + "AudioCacheUpdater.action.SET_DOWNLOADED", update.getAction());

        assertEquals(url, only("DOWNLOADED").getStringExtra(FROM_URI));
        AudioCacheMap saved = read(first);
        assertTrue(saved.isDownloaded(url));
        assertTrue(saved.isCached(url));
        // The saved map holds the download's TO_PATH, and that file exists.
        assertEquals(download.getStringExtra(P + "extra.TO_PATH"), saved.getFilePath(url));
        assertTrue(new File(saved.getFilePath(url)).isFile());
        assertFalse(inForeground(service));
    }

    @Test
    public void failedAndCancelledDownloadsForAnotherCacheFileStillEnd() throws Exception {
        AudioCacheService service = newService();
        service.setCurrentFile("updater-queued.cache");
        nextStarted(AudioCacheLoader.class);
        String failed = base + "/nothing/updater.mp3";
        String cancelled = audioUrl("updater-cancelled.mp3");
        assertTrue(service.downloadFile(failed));
        assertTrue(service.downloadFile(cancelled));
        Intent downloadFailed = nextStarted(FileDownloader.class);
        Intent downloadCancelled = nextStarted(FileDownloader.class);
        // Cancelling the second download queues a CANCEL, which reaches the downloader before
        // either download is handled.
        service.cancelDownload(cancelled);
        FileDownloader downloader = build(FileDownloader.class, downloadFailed);
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 3);
        // Both downloads now belong to a file that is no longer current
        service.setCurrentFile("updater-switched.cache");
        nextStarted(AudioCacheSaver.class);
        nextStarted(AudioCacheLoader.class);

        // The failed download reports ERROR at once, and the service stays in the foreground while
        // the cancelled one is still outstanding.
        downloader.onHandleIntent(downloadFailed);
        idle();
        assertTrue(only("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItemStatus.ERROR, service.getCacheItem(failed).status);
        assertTrue(inForeground(service));
        downloader.onHandleIntent(downloadCancelled);
        idle();
        assertEquals(CacheItemStatus.CANCELLED, service.getCacheItem(cancelled).status);
        // Status changes arrive in order: two QUEUED, then ERROR, then CANCELLED.
        assertEquals(List.of("QUEUED", "QUEUED", "ERROR", "CANCELLED"), received("STATUS_CHANGE").stream()
                .map(i -> i.getStringExtra(P + "extra.STATUS")).collect(Collectors.toList()));
        // Once the last download ends, the foreground is dropped and a save of the current file is
        // started.
        assertFalse(inForeground(service));
        assertEquals("updater-switched.cache", nextStarted(AudioCacheSaver.class).getStringExtra(FILENAME));

        // No longer pending: both can be queued again
        for (String url : new String[] {failed, cancelled}) {
            assertTrue(service.downloadFile(url));
            nextStarted(FileDownloader.class);
        }
    }

    @Test
    public void statusSettersBroadcastStatusChange() {
        AudioCacheService service = newService();
        String url = audioUrl("status.mp3");

        // Flag and size changes alone send no STATUS_CHANGE. Each status setter sends one, with
        // the URL in FILE and the status name in STATUS.
        service.setItemFlag(url, true);
        service.setItemSize(url, 7);
        idle();
        assertTrue(received("STATUS_CHANGE").isEmpty());

        service.setItemStatus(url, CacheItemStatus.QUEUED);
        service.setItemSizeAndStatus(url, 9, CacheItemStatus.ERROR);
        idle();
        List<Intent> changes = received("STATUS_CHANGE");
        assertEquals(2, changes.size());
        assertEquals("QUEUED", changes.get(0).getStringExtra(P + "extra.STATUS"));
        assertEquals("ERROR", changes.get(1).getStringExtra(P + "extra.STATUS"));
        assertEquals(url, changes.get(1).getStringExtra(P + "extra.FILE"));
        // setItemSizeAndStatus also stores the size.
        assertEquals(9, service.getCacheItem(url).size);
    }

    @Test
    public void mapPastItsSizeDeletesTheEvictedFile() throws Exception {
        List<String> reports = new ArrayList<>();
        // Size 1, with a listener that records each eviction as "url filename success".
        AudioCacheMap map = new AudioCacheMap(1, (url, filename, success) -> reports.add(url + " " + filename + " " + success));
        File file = new File(app.getCacheDir(), "evicted.mp3");
        assertTrue(file.createNewFile());
        map.setFilePath("u1", file.getPath());
        map.setFlag("u1", true);

        // Adding u2 pushes u1 out: its file is deleted, the listener is told with success true,
        // and u1 is no longer cached.
        map.setStatus("u2", CacheItemStatus.QUEUED);

        assertFalse(file.exists());
        assertEquals(List.of("u1 " + file.getPath() + " true"), reports);
        assertFalse(map.isCached("u1"));
        assertEquals(CacheItemStatus.QUEUED, map.getStatus("u2"));
    }
}
