/*
 * Tests the download side of AudioCacheService against a real HTTP server on loopback. That server
 * sends each track in two halves, with a latch between them, so a test can see the download in
 * mid-transfer. Each test sends an action intent, runs the FileDownloader it starts through
 * AndroidHost.runNext, and waits for the broadcast that ends the download. Entries are checked
 * both through the service and through the AudioCacheApi a bound client gets. The AC and X
 * prefixes are shared with AudioCacheFilesTest.
 */
package com.vallalor.nowmusicunited;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

// Downloads and entries of AudioCacheService, against a local HTTP server
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    static final String AC = "com.vallalor.nowmusicunited.AudioCache.";
    static final String X = "com.vallalor.nowmusicunited.extra.";

    private HttpServer server;
    /**
     * The field is volatile because the server thread reads it, and one test swaps in new bytes
     * between downloads.
     */
    private volatile byte[] track = "ID3 the served track's bytes, sixty-four of them in all........".getBytes();
    /**
     * With a count of 0, await returns at once and the whole track goes out. A test that wants to
     * hold the second half sets a fresh latch of 1.
     */
    private volatile CountDownLatch release = new CountDownLatch(0);	// holds the second half of a track
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        // /missing... answers 404, *.html a page, anything else the track
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : track;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // A length of -1 sends a 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            else {
                // The full length is declared before any bytes are sent. The client can therefore
                // know the total while only half has arrived.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                // The first half is length/2 bytes, rounded down. A 9-byte body, for example, goes
                // out as 4 bytes and then 5. Flushing makes that first half reach the client
                // before the wait.
                out.write(body, 0, body.length / 2);
                out.flush();
                try {
                    // Waits up to ten seconds for the test to count the latch down, then sends the
                    // rest anyway.
                    release.await(10, TimeUnit.SECONDS);
                }
                catch (InterruptedException e) {
                    // Restores the interrupt flag, then goes on to send the remainder.
                    Thread.currentThread().interrupt();
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            }
            exchange.close();
        });
        server.start();
        broadcasts = AndroidHost.record(AC + "broadcast.DOWNLOADING", AC + "broadcast.DOWNLOADED", AC + "broadcast.ALREADY_IN_CACHE",
                AC + "broadcast.ERROR", AC + "broadcast.DELETED", AC + "broadcast.STATUS_CHANGE");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop(0);
    }

    private String url(String path) {
        // Builds the URL from the server's bound loopback address and port.
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    private void start(String action, String url, boolean overwrite) {
        // Clearing first means that waits and statuses() only see broadcasts from this request
        // onward.
        broadcasts.clear();
        controller.withIntent(new Intent(AC + "action." + action).putExtra(X + "FROM_URI", url).putExtra(X + "OVERWRITE", overwrite))
                .startCommand(0, 1);
    }

    // DOWNLOAD, with the started FileDownloader run; gives the broadcast that ends it
    private Intent download(String url, boolean overwrite, String end) throws InterruptedException {
        start("DOWNLOAD", url, overwrite);
        AndroidHost.runNext(FileDownloader.class);
        return AndroidHost.waitForBroadcast(broadcasts, AC + "broadcast." + end);
    }

    private List<String> statuses(String url) {
        // Gives the STATUS values for this URL in the order they arrived, matching on the FILE
        // extra.
        return broadcasts.stream().filter(intent -> (AC + "broadcast.STATUS_CHANGE").equals(intent.getAction()) && url.equals(intent.getStringExtra(X + "FILE")))
                .map(intent -> intent.getStringExtra(X + "STATUS")).collect(Collectors.toList());
    }

    @Test
    public void downloadFetchesTheTrackShowsProgressPlaysAndSaves() throws Exception {
        String url = url("/music/track01.mp3");
        ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService().setCurrentFile("c1.cache", true);
        shadowOf(AndroidHost.app()).clearStartedServices();		// the load of c1.cache has no file to read
        // Holds back the second half, so the test can check progress while only half the track is
        // in.
        release = new CountDownLatch(1);
        // The autoplay intent is a broadcast with the action test.PLAY. It is checked once the
        // download has finished.
        PendingIntent play = PendingIntent.getBroadcast(AndroidHost.app(), 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        broadcasts.clear();
        // This command uses start id 2, because setCurrentFile already started the service.
        controller.withIntent(new Intent(AC + "action.DOWNLOAD").putExtra(X + "FROM_URI", url)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play)).startCommand(0, 2);
        // Accepting a download moves the service to the foreground at once.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        AndroidHost.runNext(FileDownloader.class);

        // Half the track is in: the notification shows it
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification exists before any bytes arrive, so the test polls until its progress
        // becomes positive.
        AndroidHost.waitFor(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // Progress counts the bytes received so far, and its maximum is the declared length. The
        // temp file holds exactly the first half.
        assertEquals(track.length / 2, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(track.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(track.length / 2, new File(service.getTempPath(url)).length());
        release.countDown();

        Intent downloaded = AndroidHost.waitForBroadcast(broadcasts, AC + "broadcast.DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(X + "FROM_URI"));
        String path = downloaded.getStringExtra(X + "TO_PATH");
        // The final file, at TO_PATH, holds every byte the server sent.
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isDownloaded(url));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertEquals(AC + "broadcast.DOWNLOADING", broadcasts.get(2).getAction());
        // The autoplay intent was sent as a broadcast once the download had finished.
        assertEquals("test.PLAY", shadowOf(AndroidHost.app()).getBroadcastIntents().get(0).getAction());
        // The service leaves the foreground after its last download ends.
        assertTrue(shadowOf(service).isForegroundStopped());
        // The last download has ended: the changed map is saved to the current file
        Intent save = shadowOf(AndroidHost.app()).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("c1.cache", save.getStringExtra(X + "FILENAME"));
    }

    @Test
    public void cachedTrackIsFetchedAgainOnlyWhenOverwritten() throws Exception {
        String url = url("/music/track02.mp3");
        String path = download(url, false, "DOWNLOADED").getStringExtra(X + "TO_PATH");

        // A second request without OVERWRITE is answered from the cache with the same path. The
        // entry is set to READY, no downloader starts and the service does not enter the
        // foreground.
        start("DOWNLOAD", url, false);
        assertEquals(path, AndroidHost.waitForBroadcast(broadcasts, AC + "broadcast.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertNull(shadowOf(AndroidHost.app()).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());

        track = "a newer take of the track".getBytes();
        // With OVERWRITE, the track is fetched again and the new bytes replace the file at the
        // same path.
        download(url, true, "DOWNLOADED");
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void failedDownloadsReportAnErrorAndKeepNoFile() throws Exception {
        // Both cases fail: one is a 404, and the other is a 200 whose Content-Type is text/html.
        for (String url : Arrays.asList(url("/missing/track03.mp3"), url("/music/track03.html"))) {
            assertNotNull(download(url, false, "ERROR").getStringExtra(X + "FILE"));
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            // A failed download leaves neither the final file nor the temp file behind.
            assertFalse(new File(service.getPath(url)).exists());
            assertFalse(new File(service.getTempPath(url)).exists());
        }
    }

    @Test
    public void offlineDownloadQueuesNothing() {
        ConnectivityManager connectivity = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, DOWNLOAD is turned down before any entry, downloader or
        // notification is created.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start("DOWNLOAD", url("/music/track04.mp3"), false);
        assertNull(shadowOf(AndroidHost.app()).getNextStartedService());
        assertFalse(service.hasEntry(url("/music/track04.mp3")));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = url("/music/track05.mp3");
        String path = download(url, false, "DOWNLOADED").getStringExtra(X + "TO_PATH");

        start("DELETE", url, false);
        assertEquals(path, AndroidHost.waitForBroadcast(broadcasts, AC + "broadcast.DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(url));
        // Deleting removes the file but keeps the entry, set to READY.
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
    }

    @Test
    public void boundClientQueriesAndEditsEntries() throws Exception {
        // Casting the binder's service to AudioCacheApi gives the interface that a bound client
        // uses.
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(AndroidHost.app(), AudioCacheService.class))).getService();
        String key = "http://music.invalid/track06.mp3";
        api.setStatus(key, CacheItem.Status.QUEUED);
        api.setStatus(key, CacheItem.Status.QUEUED);		// no change, no broadcast
        api.setProgressStatus(key, 40, CacheItem.Status.DOWNLOADING);
        // Setting the flag alone makes isDownloaded true, even though no file was fetched.
        api.setFlag(key, true);
        // Status broadcasts reach the list through the main looper, so the test polls until both
        // have arrived.
        AndroidHost.waitFor(() -> statuses(key).size() == 2);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING"), statuses(key));
        assertTrue(api.hasEntry(key));
        assertTrue(api.isDownloaded(key));
        assertEquals(40, api.getItem(key).progress);
        assertEquals(CacheItem.Status.DOWNLOADING, api.getItem(key).status);

        String url = url("/music/track07.mp3");
        // download returns true and starts a FileDownloader whose TO_PATH is getPath for that URL,
        // inside getDirectory.
        assertTrue(api.download(url));
        Intent fetch = shadowOf(AndroidHost.app()).getNextStartedService();
        assertEquals(api.getPath(url), fetch.getStringExtra(X + "TO_PATH"));
        assertEquals(new File(api.getDirectory()), new File(api.getPath(url)).getParentFile());
    }

    @Test
    public void fullMapDropsItsOldestEntryAndDeletesItsFile() throws Exception {
        String url = url("/music/track08.mp3");
        String path = download(url, false, "DOWNLOADED").getStringExtra(X + "TO_PATH");

        // Adding defaultCapacity new entries to a map that already holds the downloaded one pushes
        // the oldest entry, the download, out of the map.
        for (int i = 0; i < AudioCacheService.defaultCapacity(); i++) {
            service.setStatus("http://music.invalid/" + i, CacheItem.Status.QUEUED);
        }
        // The dropped entry's file is deleted and DELETED names its URL. The first of the new
        // entries stays in the map.
        assertEquals(url, AndroidHost.waitForBroadcast(broadcasts, AC + "broadcast.DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasEntry(url));
        assertTrue(service.hasEntry("http://music.invalid/0"));
    }
}
