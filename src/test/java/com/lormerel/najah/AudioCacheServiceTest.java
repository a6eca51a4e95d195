/*
 * Drives AudioCacheService through the AudioCacheStart host: it sends action Intents, runs the
 * services they start, then checks broadcasts, entry state and files on disk. A local HttpServer
 * answers every path with a body equal to the path, typed audio/mpeg unless the path ends in
 * ".html". The request counter shows whether a download really went to the network. The tests
 * cover status broadcasts and the listener, binding, download and cache rules, HTML refusal,
 * deletion, saving and loading, and a load queued behind a save.
 */
package com.lormerel.najah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs of AudioCacheService, run by the host of AudioCacheStart as Android runs them,
 * against an HTTP server on 127.0.0.1 that answers each path with its own name.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own host and service.
     */
    private final AudioCacheStart host = new AudioCacheStart();
    private final AudioCacheService service = host.service;
    /**
     * Incremented by the handler on each request, before it answers.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Collects "name STATUS" strings from the listener, in call order.
     */
    private final List<String> heard = new ArrayList<String>();
    private HttpServer server;
    private String a;
    private String b;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port; a and b are then built from the real port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            final String path = exchange.getRequestURI().getPath();
            final byte[] body = path.getBytes(StandardCharsets.UTF_8);
            // The ".html" answer carries a charset parameter, so refusal relies on the downloader
            // stripping it.
            exchange.getResponseHeaders().set("Content-Type",
                path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        a = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
        // b differs from a only in its last segment, so the two downloads land in separate files.
        b = a.replace("a.mp3", "b.mp3");
    }

    @After
    public void stopServing() {
        server.stop(0);
    }

    /**
     * Extras come in name and value pairs: action("DOWNLOAD", "FROM_URI", a) sets FROM_URI to a;
     * boolean extras are added afterwards with putExtra.
     */
    private static Intent action(final String action, final String... extras) {
        final Intent intent = new Intent("com.lormerel.najah.AudioCache.action." + action);
        for(int i = 0; i < extras.length; i += 2) {
            intent.putExtra("com.lormerel.najah.extra." + extras[i], extras[i + 1]);
        }
        return intent;
    }

    /**
     * @return The AudioCacheService broadcasts of this name, in order
     */
    private List<Intent> sent(final String broadcast) {
        // Scans every broadcast Robolectric recorded for the application and keeps those with the
        // full action name, in send order.
        final List<Intent> found = new ArrayList<Intent>();
        for(final Intent intent : shadowOf(host.application).getBroadcastIntents()) {
            if(intent.getAction().equals("com.lormerel.najah.AudioCache.broadcast." + broadcast)) {
                found.add(intent);
            }
        }
        return found;
    }

    private static String extra(final Intent intent, final String name) {
        // String.valueOf turns a missing extra into "null" and a Boolean into "true" or "false",
        // so every check compares strings.
        return String.valueOf(intent.getExtras().get("com.lormerel.najah.extra." + name));
    }

    private List<String> statuses(final String fileName) {
        final List<String> found = new ArrayList<String>();
        for(final Intent intent : sent("STATUS_CHANGE")) {
            // Keeps the order of the STATUS_CHANGE broadcasts for one FILE, giving its status
            // history.
            if(extra(intent, "FILE").equals(fileName)) found.add(extra(intent, "STATUS"));
        }
        return found;
    }

    private void listen(final AudioCacheService listened) {
        listened.setListener((fileName, status) -> heard.add(fileName + " " + status));
    }

    private void downloadBoth() {
        host.send(action("DOWNLOAD", "FROM_URI", a));
        host.send(action("DOWNLOAD", "FROM_URI", b));
    }

    @Test
    public void startBroadcastsStatusChangesAndTellsTheListener() {
        // idle runs pending AsyncTasks and main-looper work, so the broadcast and the listener
        // call exist before the asserts.
        host.send(action("START"));
        listen(service);
        service.setStatus("song", CacheItem.Status.QUEUED);
        host.idle();
        assertEquals(Arrays.asList("QUEUED"), statuses("song"));
        assertEquals(Arrays.asList("song QUEUED"), heard);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void bindGivesTheServiceToClients() {
        // onBind returns the ServiceBinder; its generic type cannot be checked, hence the
        // suppressed warning.
        final AudioCacheService bound =
            ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        // download only queues work; the files arrive when runStarted runs the started services.
        assertTrue(bound.download(a, false, false));
        assertTrue(bound.download(b, false, false));
        host.runStarted();
        for(final String uri : new String[] {a, b}) {
            assertEquals(CacheItem.Status.DOWNLOADED, bound.getStatus(uri));
            // Expected path: the cache directory plus the URL's last segment.
            assertEquals(new File(bound.getCacheDirectory(), bound.getFileName(uri)).getPath(),
                bound.getFilePath(uri));
            assertTrue(bound.isCached(uri));
            assertTrue(bound.hasItem(uri));
        }
        assertFalse(bound.hasItem(a + "x"));
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws IOException {
        final Intent download = action("DOWNLOAD", "FROM_URI", a);
        // AUTOPLAY goes in as a boolean and must come back as "true" on DOWNLOADED.
        host.send(download.putExtra("com.lormerel.najah.extra.AUTOPLAY", true));
        final String path = service.getFilePath(a);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(a));
        assertEquals(path, extra(sent("DOWNLOADING").get(0), "TO_PATH"));
        assertEquals(path, extra(sent("DOWNLOADED").get(0), "TO_PATH"));
        assertEquals("true", extra(sent("DOWNLOADED").get(0), "AUTOPLAY"));
        // The server echoes the path, so the saved file holds "/a.mp3".
        assertEquals("/a.mp3", new String(Files.readAllBytes(new File(path).toPath()),
            StandardCharsets.UTF_8));
    }

    @Test
    public void cachedFileIsKeptUnlessOverwrittenOrGone() {
        host.send(action("DOWNLOAD", "FROM_URI", a));
        host.send(action("DOWNLOAD", "FROM_URI", a));
        // A second plain DOWNLOAD of a cached file makes no request; it answers ALREADY_IN_CACHE
        // with the path and leaves the status READY.
        assertEquals(1, requests.get());
        assertEquals(service.getFilePath(a), extra(sent("ALREADY_IN_CACHE").get(0), "TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getStatus(a));
        // OVERWRITE forces a second request and a second DOWNLOADED.
        host.send(action("DOWNLOAD", "FROM_URI", a)
            .putExtra("com.lormerel.najah.extra.OVERWRITE", true));
        assertEquals(2, requests.get());
        assertEquals(2, sent("DOWNLOADED").size());
        // With the file removed behind the service's back, a plain DOWNLOAD fetches again, which
        // makes three requests.
        new File(service.getFilePath(a)).delete();
        host.send(action("DOWNLOAD", "FROM_URI", a));
        assertEquals(3, requests.get());
        // An empty URI is refused both through the binder call and through an Intent, and the
        // broadcast count does not change.
        final int broadcasts = shadowOf(host.application).getBroadcastIntents().size();
        assertFalse(service.download("", false, false));
        host.send(action("DOWNLOAD", "FROM_URI", ""));
        assertEquals(broadcasts, shadowOf(host.application).getBroadcastIntents().size());
    }

    @Test
    public void htmlAnswerIsRefused() {
        final String page = a.replace("a.mp3", "page.html");
        host.send(action("DOWNLOAD", "FROM_URI", page));
        final Intent error = sent("ERROR").get(0);
        assertEquals(page, extra(error, "FILE"));
        // The refused type reaches the ERROR broadcast through the downloader's exception text.
        assertTrue(extra(error, "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getStatus(page));
        assertFalse(new File(service.getFilePath(page)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        host.send(action("DOWNLOAD", "FROM_URI", a));
        final String path = service.getFilePath(a);
        // DELETE removes the file and reports DELETED with both FROM_URI and TO_PATH; the entry
        // goes back to READY and is no longer cached.
        host.send(action("DELETE", "FROM_URI", a));
        assertFalse(new File(path).exists());
        assertEquals(a, extra(sent("DELETED").get(0), "FROM_URI"));
        assertEquals(path, extra(sent("DELETED").get(0), "TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getStatus(a));
        assertFalse(service.isCached(a));
        host.send(action("DOWNLOAD", "FROM_URI", a));
        assertEquals(2, requests.get());
        assertTrue(new File(path).exists());
        // deleteCachedFile returns true at once; the deletion still finishes after the service is
        // destroyed, once idle runs it.
        assertTrue(service.deleteCachedFile(a));
        host.controller.destroy();
        host.idle();
        assertFalse(new File(path).exists());
        assertEquals(2, sent("DELETED").size());
    }

    @Test
    public void failedDeleteReportsTheResourceText() throws IOException {
        // Deleting a name that was never cached returns false and broadcasts nothing.
        assertFalse(service.deleteCachedFile(b));
        host.idle();
        assertTrue(shadowOf(host.application).getBroadcastIntents().isEmpty());
        final File folder = new File(service.getCacheDirectory(), "folder");
        // A folder with a file inside makes File.delete fail, since a non-empty directory cannot
        // be deleted.
        assertTrue(folder.mkdirs() && new File(folder, "inside").createNewFile());
        // Pointing the entry at the folder and marking it downloaded makes DELETE try that path.
        service.setFilePath(a, folder.getPath());
        service.setDownloaded(a, true);
        host.send(action("DELETE", "FROM_URI", a));
        final Intent error = sent("ERROR").get(0);
        assertEquals(a, extra(error, "FILE"));
        // The message is expected to be exactly this text, and the entry must stay cached after
        // the failure.
        assertEquals("Unable to delete file " + folder.getPath(), extra(error, "ERROR_MESSAGE"));
        assertTrue(service.isCached(a));
    }

    @Test
    public void saveWritesTheCacheFile() {
        downloadBoth();
        host.send(action("SAVE_CACHE"));
        // With no FILENAME extra, the save goes to this default name.
        assertEquals("com.lormerel.najah_cache.dat", extra(sent("SAVED").get(0), "FILENAME"));
        assertTrue(host.application.getFileStreamPath("com.lormerel.najah_cache.dat").length() > 0);
    }

    @Test
    public void loadBringsTheCacheBack() {
        downloadBoth();
        final String pathA = service.getFilePath(a);
        final String pathB = service.getFilePath(b);
        host.send(action("SAVE_CACHE"));
        // The new host shares the same Robolectric application and its files folder, so LOAD_CACHE
        // reads what the first host saved.
        host.controller.destroy();
        final AudioCacheStart next = new AudioCacheStart();
        next.send(action("LOAD_CACHE"));
        assertEquals(1, sent("LOADED").size());
        assertTrue(next.service.isCached(a) && next.service.isCached(b));
        assertEquals(pathA, next.service.getFilePath(a));
        assertEquals(pathB, next.service.getFilePath(b));
        listen(next.service);
        // A loaded map still drives both the listener and the STATUS_CHANGE broadcasts.
        next.service.setStatus(a, CacheItem.Status.QUEUED);
        next.idle();
        assertEquals(Arrays.asList(a + " QUEUED"), heard);
        assertEquals("QUEUED", statuses(a).get(statuses(a).size() - 1));
        // Loading a missing file gives one ERROR and leaves the loaded entries in place.
        next.send(action("LOAD_CACHE", "FILENAME", "missing.dat"));
        assertEquals(1, sent("ERROR").size());
        assertTrue(next.service.isCached(b));
    }

    @Test
    public void stopSavesUnderTheLoadedName() {
        host.send(action("SAVE_CACHE", "FILENAME", "stop.dat"));
        host.send(action("LOAD_CACHE", "FILENAME", "stop.dat"));
        host.send(action("DOWNLOAD", "FROM_URI", a));
        // Destroying the service is expected to start a save under the name last loaded;
        // runStarted then runs it so the next host can load a.
        host.controller.destroy();
        host.runStarted();
        final AudioCacheStart next = new AudioCacheStart();
        next.send(action("LOAD_CACHE", "FILENAME", "stop.dat"));
        assertTrue(next.service.isCached(a));
    }

    @Test
    public void loadAskedDuringASaveWaitsForIt() {
        // startCommand is called directly so nothing runs between the two Intents.
        host.controller.withIntent(action("SAVE_CACHE")).startCommand(0, 1);
        host.controller.withIntent(action("LOAD_CACHE")).startCommand(0, 2);
        final Intent saver = shadowOf(host.application).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        // While the save is pending, only the saver has been started; the load waits.
        assertNull(shadowOf(host.application).peekNextStartedService());
        // Running the saver first lets runStarted then find and run the waiting loader, giving one
        // SAVED and one LOADED.
        host.run(saver);
        host.runStarted();
        assertEquals(1, sent("SAVED").size());
        assertEquals(1, sent("LOADED").size());
    }
}
