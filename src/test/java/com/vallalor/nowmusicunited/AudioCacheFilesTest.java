/*
 * Tests that AudioCacheService keeps its cache maps in app files. A test either sends action
 * intents through the service controller or edits entries directly. AndroidHost.runNext then runs
 * the saver, loader or updater that the service started. The test checks the outcome through the
 * recorded broadcasts, through AudioCacheMap.readFrom on the written file, and through the static
 * registry that findMap reads. That registry outlives each test, so every test uses its own file
 * names.
 */
package com.vallalor.nowmusicunited;

import static com.vallalor.nowmusicunited.AudioCacheServiceTest.AC;
import static com.vallalor.nowmusicunited.AudioCacheServiceTest.X;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.util.List;

// Cache files of AudioCacheService: save, load, switch, merge, update and save on stop, with
// the saver, loader and updater run as Android would run them
@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {

    /**
     * The .invalid domain never resolves. These URLs serve only as map keys and are never fetched.
     */
    private static final String TRACK = "http://music.invalid/track01.mp3";
    private static final String OTHER_TRACK = "http://music.invalid/track02.mp3";

    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        // The saver's own SAVED action is recorded as well, because the stop test waits for that
        // broadcast rather than the service's.
        broadcasts = AndroidHost.record(AC + "broadcast.SAVED", AC + "broadcast.LOADED", AC + "broadcast.ERROR", AC + "broadcast.DOWNLOADED",
                "com.vallalor.nowmusicunited.AudioCacheSaver.broadcast.SAVED");
        // Only onCreate runs here. Each test sends its own start commands.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void start(String action, String filename) {
        // Every call reuses start id 1 and passes the file name in the FILENAME extra.
        controller.withIntent(new Intent(AC + "action." + action).putExtra(X + "FILENAME", filename)).startCommand(0, 1);
    }

    private static File file(String name) {
        // Resolves the name in the app's private files directory, which is where the service and
        // its helpers read and write cache files by name.
        return AndroidHost.app().getFileStreamPath(name);
    }

    // A cache file holding one downloaded track
    private static void writeCacheFile(String name, String track) throws IOException {
        AudioCacheMap map = new AudioCacheMap(8, null);
        // The stored path is built from the file name. For c6.cache it becomes
        // /music/c6.cache.mp3, which the load test expects back.
        map.setFilePath(track, "/music/" + name + ".mp3");
        map.setFlag(track, true);
        map.setStatus(track, CacheItem.Status.DOWNLOADED);
        map.writeTo(file(name));
    }

    // The current file is name; its load, which would find no file, isn't run
    private void setCurrentFile(String name) {
        ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService().setCurrentFile(name, true);
        // setCurrentFile starts a load for the file. Dropping that queued start leaves the next
        // runNext to pick up the service the test is about.
        shadowOf(AndroidHost.app()).clearStartedServices();
    }

    @Test
    public void saveCacheWritesTheMapToTheAppFile() throws Exception {
        // Recording an in-progress entry makes the map differ from any saved file, so SAVE_CACHE
        // has something to write.
        service.setProgressStatus(TRACK, 30, CacheItem.Status.DOWNLOADING);
        start("SAVE_CACHE", "c5.cache");
        AudioCacheSaver saver = AndroidHost.runNext(AudioCacheSaver.class);
        // The saver must have gone to the foreground while it writes.
        assertNotNull(shadowOf(saver).getLastForegroundNotification());
        assertEquals("c5.cache", AndroidHost.waitForBroadcast(broadcasts, AC + "broadcast.SAVED").getStringExtra(X + "FILENAME"));

        // The file holds the entry as it stood, still DOWNLOADING at 30, not a finished state.
        AudioCacheMap saved = AudioCacheMap.readFrom(file("c5.cache"));
        assertEquals(CacheItem.Status.DOWNLOADING, saved.getItem(TRACK).status);
        assertEquals(30, saved.getItem(TRACK).progress);

        // Nothing has changed since: ONLY_IF_CHANGED saves nothing
        controller.withIntent(new Intent(AC + "action.SAVE_CACHE").putExtra(X + "FILENAME", "c5.cache").putExtra(X + "ONLY_IF_CHANGED", true))
                .startCommand(0, 2);
        // No saver was started, because nothing changed after the last save.
        assertNull(shadowOf(AndroidHost.app()).getNextStartedService());
    }

    @Test
    public void loadCacheRegistersTheFileMapAndAMissingFileIsAnError() throws Exception {
        writeCacheFile("c6.cache", TRACK);
        start("LOAD_CACHE", "c6.cache");
        AndroidHost.runNext(AudioCacheLoader.class);
        // The loader reads the file on another thread, so the test polls until the map is
        // registered under the file's name.
        AndroidHost.waitFor(() -> AudioCacheService.findMap("c6.cache") != null);
        assertTrue(AudioCacheService.findMap("c6.cache").isDownloaded(TRACK));
        assertEquals("/music/c6.cache.mp3", AudioCacheService.findMap("c6.cache").getFilePath(TRACK));

        // Loading a file that does not exist broadcasts ERROR and registers no map for that name.
        start("LOAD_CACHE", "none.cache");
        AndroidHost.runNext(AudioCacheLoader.class);
        AndroidHost.waitForBroadcast(broadcasts, AC + "broadcast.ERROR");
        assertNull(AudioCacheService.findMap("none.cache"));
    }

    @Test
    public void switchingTheCurrentFileLoadsItsMapAndKeepsTheOldEntries() throws Exception {
        writeCacheFile("c7.cache", TRACK);
        ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService().setCurrentFile("c7.cache", true);
        // This entry is made after the load has started but before it finishes, and it must
        // survive the load.
        service.setStatus(OTHER_TRACK, CacheItem.Status.QUEUED);	// while the file loads
        AndroidHost.runNext(AudioCacheLoader.class);

        assertEquals("c7.cache", AndroidHost.waitForBroadcast(broadcasts, AC + "broadcast.LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(service.isDownloaded(TRACK));
        assertEquals(CacheItem.Status.QUEUED, service.getItem(OTHER_TRACK).status);
        // After the load, the service works on the very map that is registered for the file, not a
        // copy.
        assertSame(AudioCacheService.findMap("c7.cache"), service.audioCacheMap);
    }

    @Test
    public void mergingABackupFileJoinsItsEntriesAndDeletesIt() throws Exception {
        setCurrentFile("c8.cache");
        service.setStatus(OTHER_TRACK, CacheItem.Status.QUEUED);
        service.setStatus(TRACK, CacheItem.Status.ERROR);
        writeCacheFile("c8.backup", TRACK);

        // The loader is started directly with MERGE_AND_DELETE, not through the service, and is
        // built straight from the intent.
        Intent merge = new Intent(AndroidHost.app(), AudioCacheLoader.class).putExtra(X + "FILENAME", "c8.backup").putExtra(X + "MERGE_AND_DELETE", true);
        Robolectric.buildService(AudioCacheLoader.class, merge).create().startCommand(0, 1);
        assertEquals("c8.backup", AndroidHost.waitForBroadcast(broadcasts, AC + "broadcast.LOADED").getStringExtra(X + "FILENAME"));
        // The backup is deleted after LOADED is sent, so the test polls for the file to disappear.
        AndroidHost.waitFor(() -> !file("c8.backup").exists());

        // The backup's entry wins over the current one's; the current ones it lacks join it
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(TRACK).status);
        // An entry that only the current map had is kept after the merge.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(OTHER_TRACK).status);
        assertSame(service.audioCacheMap, AudioCacheService.findMap("c8.cache"));
        assertNull(AudioCacheService.findMap("c8.backup"));
        // After the merge the loader leaves a true flag, stored in the AudioCacheService
        // preferences under "notfound_" plus the file name.
        assertTrue(AndroidHost.app().getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_c8.backup", false));
    }

    @Test
    public void aDownloadForAnotherMapIsMarkedInItsFile() throws Exception {
        // An empty map file for c9.cache, which is not the service's current file.
        new AudioCacheMap(8, null).writeTo(file("c9.cache"));
        Intent downloaded = new Intent("com.vallalor.nowmusicunited.FileDownloader.broadcast.DOWNLOADED").putExtra(X + "FROM_URI", TRACK)
                .putExtra(X + "TO_PATH", "/music/track01.mp3").putExtra(X + "AUDIO_CACHE_FILENAME", "c9.cache");
        // The service receives FileDownloader's DOWNLOADED broadcast. Because AUDIO_CACHE_FILENAME
        // names another file, it hands the update to AudioCacheUpdater.
        LocalBroadcastManager.getInstance(AndroidHost.app()).sendBroadcast(downloaded);
        AndroidHost.runNext(AudioCacheUpdater.class);

        assertEquals(TRACK, AndroidHost.waitForBroadcast(broadcasts, AC + "broadcast.DOWNLOADED").getStringExtra(X + "FROM_URI"));
        AudioCacheMap saved = AudioCacheMap.readFrom(file("c9.cache"));
        assertTrue(saved.isDownloaded(TRACK));
        assertEquals("/music/track01.mp3", saved.getFilePath(TRACK));
        // The update goes only to c9.cache. The service's own map gains no entry.
        assertFalse(service.hasEntry(TRACK));
    }

    @Test
    public void mapsAreRegisteredByFileName() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        AudioCacheService.registerMap("c12.cache", map);
        // An empty file name registers nothing.
        AudioCacheService.registerMap("", map);
        assertSame(map, AudioCacheService.findMap("c12.cache"));
        assertNull(AudioCacheService.findMap(""));
        // Registering null removes the name from the registry.
        AudioCacheService.registerMap("c12.cache", null);
        assertNull(AudioCacheService.findMap("c12.cache"));
    }

    @Test
    public void stoppingHandsUnsavedChangesToTheSaver() throws Exception {
        setCurrentFile("c13.cache");
        service.setStatus(TRACK, CacheItem.Status.QUEUED);
        // Destroying the service with an unsaved change starts the saver for the current file.
        controller.destroy();
        AndroidHost.runNext(AudioCacheSaver.class);

        // The outcome is reported through the saver's own SAVED action.
        AndroidHost.waitForBroadcast(broadcasts, "com.vallalor.nowmusicunited.AudioCacheSaver.broadcast.SAVED");
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.readFrom(file("c13.cache")).getItem(TRACK).status);
    }
}
