/*
 * Drives the playlist manager service through Robolectric by sending it load, expand, save and
 * cancel intents, then checks the broadcast that ends each task, the status it carries, the static
 * current playlist and the status queries. Each test starts from a cleared current playlist and a
 * fresh recorder for the manager's five broadcasts. The run helper clears that recorder before
 * every delivery and waits for the named ending broadcast, so each command is expected to finish
 * with one of the recorded broadcasts.
 */
package com.vallalor.nowmusicunited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

// Loads, expansions, saves and cancels of the playlist manager, each from its intent
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix shared by the manager's action and broadcast names; every action and broadcast string
     * here is built by appending to it.
     */
    private static final String PM = "com.vallalor.nowmusicunited.Audioplayer_1588426092_ca66523021.PlaylistManager.";
    /**
     * Prefix for every extra key the manager reads from intents or puts on its broadcasts.
     */
    private static final String PX = "com.vallalor.nowmusicunited.PlaylistManager.extra.";

    private ServiceController<PlaylistManager> manager;
    private List<Intent> broadcasts;
    /**
     * Raised before each startCommand so every command gets a new start id, as the system would
     * give.
     */
    private int startId;

    @Before
    public void setUp() {
        // The current playlist is static and outlives each test, so it is cleared before the
        // service is built.
        PlaylistManager.setCurrentPlaylist(null);
        // Recording starts before the service is created, so no broadcast from the first command
        // can be missed.
        broadcasts = AndroidHost.record(PM + "broadcast.PLAYLIST_LOADED", PM + "broadcast.PLAYLIST_NOT_LOADED", PM + "broadcast.PLAYLIST_EXPANDED",
                PM + "broadcast.PLAYLIST_SAVED", PM + "broadcast.ERROR");
        manager = Robolectric.buildService(PlaylistManager.class).create();
    }

    // Delivers the intent to the manager; gives the broadcast that ends its work
    private Intent run(Intent intent, String end) throws InterruptedException {
        // Cleared first so the wait below sees only broadcasts from this command; an ending
        // broadcast left by an earlier run would otherwise satisfy it at once.
        broadcasts.clear();
        manager.withIntent(intent).startCommand(0, ++startId);
        return AndroidHost.waitForBroadcast(broadcasts, PM + "broadcast." + end);
    }

    private static Intent intent(String action, String filename) {
        return new Intent(PM + "action." + action).putExtra(PX + "FILENAME", filename);
    }

    private static void writeFile(String name, String content) throws IOException {
        try (FileOutputStream out = AndroidHost.app().openFileOutput(name, 0)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    /**
     * A minimal playlist with no tracks, whose id, name and author the tests read back; the wait
     * fails unless PLAYLIST_LOADED arrives.
     */
    private Intent load(String name) throws Exception {
        writeFile(name, "{\"id\":\"pl-1\",\"name\":\"Morning\",\"author\":\"Ann\",\"version\":\"2\",\"tracks\":[]}");
        return run(PlaylistManager.createLoadIntent(AndroidHost.app(), name), "PLAYLIST_LOADED");
    }

    private static PlaylistStatus status() {
        return PlaylistManager.getStatus(AndroidHost.app());
    }

    private static Playlist current() {
        return PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void loadReadsAFreshPlaylistFile() throws Exception {
        Intent loaded = load("p1.json");
        assertEquals("pl-1", loaded.getStringExtra(PX + "PLAYLIST_ID"));
        assertEquals("p1.json", loaded.getStringExtra(PX + "FILENAME"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("Morning", current().name);
    }

    @Test
    public void loadReportsStaleMissingUnnamedAndUnreadableFiles() throws Exception {
        writeFile("old.json", "{\"id\":\"pl-old\"}");
        // Backdated by one hour, 3,600,000 ms, which is far past the 1000 ms MAX_AGE_MILLISECS
        // below, so the file counts as stale.
        AndroidHost.app().getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 60 * 60 * 1000L);
        Intent stale = intent("LOAD", "old.json").putExtra(PX + "MAX_AGE_MILLISECS", 1000L);
        assertEquals("STALE", run(stale, "PLAYLIST_NOT_LOADED").getStringExtra(PX + "STATUS"));
        assertEquals("NOT_FOUND", run(intent("LOAD", "none.json"), "PLAYLIST_NOT_LOADED").getStringExtra(PX + "STATUS"));
        // An empty filename ends in the general ERROR broadcast rather than PLAYLIST_NOT_LOADED,
        // still with status ERROR_LOADING.
        assertEquals("ERROR_LOADING", run(intent("LOAD", ""), "ERROR").getStringExtra(PX + "STATUS"));
        // Content that isn't a playlist ends the load task in its ERROR state
        writeFile("list.json", "[1, 2]");
        assertEquals("ERROR_LOADING", run(intent("LOAD", "list.json"), "PLAYLIST_NOT_LOADED").getStringExtra(PX + "STATUS"));
        // None of the four failed loads leaves a current playlist behind.
        assertNull(current());
    }

    @Test
    public void expandBuildsTracksFromTheAppArraysAndSavesThem() throws Exception {
        load("p2.json");
        // The four resource extras name the app arrays the expansion reads its tracks from;
        // SAVE_AFTER_EXPANDING makes it also write the result to the intent's filename.
        Intent expand = intent("EXPAND", "p2-expanded.json").putExtra(PX + "SAVE_AFTER_EXPANDING", true)
                .putExtra(PX + "FILES_RES_ID", R.array.playlist_files).putExtra(PX + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(PX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions).putExtra(PX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        assertEquals("pl-1", run(expand, "PLAYLIST_EXPANDED").getStringExtra(PX + "PLAYLIST_ID"));
        assertEquals(2, current().tracks.size());
        // The author comes through from the loaded playlist, so expansion keeps the playlist's own
        // fields.
        assertEquals("Ann", current().author);
        assertEquals("Track 2", current().tracks.get(1).title);
        // The save comes after the expansion broadcast, so it is awaited on its own without
        // clearing the recorder.
        AndroidHost.waitForBroadcast(broadcasts, PM + "broadcast.PLAYLIST_SAVED");

        // The saved expansion reads back
        PlaylistManager.setCurrentPlaylist(null);
        run(PlaylistManager.createLoadIntent(AndroidHost.app(), "p2-expanded.json"), "PLAYLIST_LOADED");
        assertEquals("track02.mp3", current().tracks.get(1).file);
        assertEquals("music", current().tracks.get(1).trackType);
        assertEquals("The second track", current().tracks.get(1).description);

        PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist to expand, the same intent ends in ERROR with ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", run(expand, "ERROR").getStringExtra(PX + "STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndRefusesNoPlaylistOrName() throws Exception {
        // Saving before any load fails, since there is no current playlist to write.
        assertEquals("ERROR_SAVING", run(intent("SAVE", "p3.json"), "ERROR").getStringExtra(PX + "STATUS"));
        load("p3-source.json");
        assertEquals("ERROR_SAVING", run(intent("SAVE", ""), "ERROR").getStringExtra(PX + "STATUS"));

        assertEquals("p3.json", run(intent("SAVE", "p3.json"), "PLAYLIST_SAVED").getStringExtra(PX + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        PlaylistManager.setCurrentPlaylist(null);
        run(PlaylistManager.createLoadIntent(AndroidHost.app(), "p3.json"), "PLAYLIST_LOADED");
        assertEquals("Morning", current().name);
    }

    @Test
    public void cancelEndsLaterLoadsAndExpansions() throws Exception {
        load("p4.json");
        // Sent directly rather than through run because nothing is awaited for the cancel itself.
        manager.withIntent(new Intent(PM + "action.CANCEL")).startCommand(0, ++startId);

        broadcasts.clear();
        // The expansion and the load sent after CANCEL both end cancelled, in the order they were
        // sent.
        manager.withIntent(new Intent(PM + "action.EXPAND").putExtra(PX + "FILES_RES_ID", R.array.playlist_files)).startCommand(0, ++startId);
        manager.withIntent(intent("LOAD", "p4.json")).startCommand(0, ++startId);
        // Waits for the load's cancel, the later of the two, before reading the whole list of
        // statuses.
        AndroidHost.waitFor(() -> broadcasts.stream().anyMatch(broadcast -> "CANCELLED_LOADING".equals(broadcast.getStringExtra(PX + "STATUS"))));
        assertEquals(Arrays.asList("CANCELLED_EXPANDING", "CANCELLED_LOADING"),
                broadcasts.stream().map(broadcast -> broadcast.getStringExtra(PX + "STATUS")).collect(Collectors.toList()));
        // The cancelled load leaves the playlist loaded before the cancel in place.
        assertEquals("Morning", current().name);
    }

    @Test
    public void statusQueriesReadTheLastStatus() throws Exception {
        // With no command sent yet, the status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        writeFile("list.json", "[]");
        run(intent("LOAD", "list.json"), "PLAYLIST_NOT_LOADED");
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        // Once the failed load has ended, none of the busy queries report work in progress.
        assertFalse(PlaylistManager.isLoadingOrExpanding(AndroidHost.app()));
        assertFalse(PlaylistManager.isExpanding(AndroidHost.app()));
        assertFalse(PlaylistManager.isSavingOrExpanding(AndroidHost.app()));
    }
}
