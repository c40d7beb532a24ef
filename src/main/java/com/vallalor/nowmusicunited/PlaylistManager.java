/*
 * Handles LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread, while a
 * CANCEL is acted on at once in onStartCommand on the main thread. LOAD reads a playlist file
 * through Playlist.PlaylistFile and keeps it only if it is fresh enough. EXPAND builds a new
 * playlist from the current one and four string-array resources through Playlist.PlaylistExpander,
 * and SAVE writes the current playlist. The static currentPlaylist carries results from one
 * request to the next. Every outcome is stored in SharedPreferences by setStatus, so the static
 * getters can poll it, and announced in a local broadcast.
 */
package com.vallalor.nowmusicunited;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
    
    /**
     * Every action string in this class is a literal starting with this prefix, so a change here
     * must be matched in each of them.
     */
    public static String getActionPrefix() {
        return "com.vallalor.nowmusicunited.Audioplayer_1588426092_ca66523021.PlaylistManager.";
    }

    // Indicates the status of the playlist; also indicates which tasks are running
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand() and onDestroy() write these on the main thread while
     * onHandleIntent() reads them on the worker thread.
     */
    private volatile Playlist.PlaylistFile loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile boolean cancelled; // Set to true if service gets CANCEL command

    /**
     * Set in onCreate, which runs before onStartCommand and onHandleIntent, so the broadcast
     * helpers can always use it.
     */
    private LocalBroadcastManager broadcastManager;
    // currentPlaylist holds the most recently loaded/expanded playlist; it may be null
    private static Playlist currentPlaylist;

    /**
     * The name passed to super names the worker thread that runs onHandleIntent().
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }

    // Static methods for managing the currentPlaylist
    static void setCurrentPlaylist(Playlist playlist)
    {
        // currentPlaylist is static, so it outlives each service instance, and a request to a new
        // instance still sees the last result.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    // IntentService overrides

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is cancelled unless we're saving;
        // a pending or running expansion is always cancelled

        if ((status != PlaylistStatus.SAVING) &&
            loadTask != null &&
            (loadTask.state == Playlist.PlaylistFile.FileTaskState.PENDING ||
             loadTask.state == Playlist.PlaylistFile.FileTaskState.RUNNING))
        {
            // The running load sees this only once parsing ends, in PlaylistFile.load's
            // isCancelled check, and loadPlaylist then returns null.
            loadTask.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
        }

        if (expandTask != null &&
            (expandTask.state == Playlist.PlaylistExpander.ExpanderTaskState.PENDING ||
             expandTask.state == Playlist.PlaylistExpander.ExpanderTaskState.RUNNING))
        {
            // build() sees this between tracks and returns null, which onHandleIntent reports as
            // CANCELLED_EXPANDING.
            expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand() runs on the main thread before the intent is queued, so CANCEL takes
        // effect while another request is still running in onHandleIntent().
        if (intent != null) {
            // Only the action is checked; CANCEL reads no extras.
            if ("com.vallalor.nowmusicunited.Audioplayer_1588426092_ca66523021.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // Nothing here clears this flag, so every later LOAD or EXPAND handled by this
                // instance also ends as cancelled.
                cancelled = true;
                // Unlike onDestroy, this marks the tasks whatever their state, even DONE.
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }

                // stopSelf() ends the service even with requests still queued. IntentService quits
                // its looper in onDestroy, so requests not yet started are dropped, while the
                // running one goes on until it checks for cancellation.
                stopSelf();
            }
        }

        // CANCEL is still queued by super; its branch in onHandleIntent() does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.vallalor.nowmusicunited.Audioplayer_1588426092_ca66523021.PlaylistManager.action.LOAD".equals(action))
            {
                // Written before any work, so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;

                String filename =
                    intent.getStringExtra("com.vallalor.nowmusicunited.PlaylistManager.extra.FILENAME");
                // The default of 24 * 60 * 60 * 1000 ms, or 86,400,000, applies only when the
                // extra is missing; createLoadIntent always sets 0.
                long maxAgeMillisecs =
                    intent.getLongExtra("com.vallalor.nowmusicunited.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);

                // "".equals is null-safe, so a null filename takes the else branch without
                // throwing.
                if (filename != null && !("".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                }
                else {
                    // A null or empty filename fails at once without touching loadTask.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // With a null filename, sendErrorBroadcast leaves out the FILENAME extra.
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // This is checked after the load returns because the cancel arrives on another
                // thread while loadPlaylist() is running.
                if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                    // A playlist that loadPlaylist did return is dropped too, and currentPlaylist
                    // keeps its old value.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // The cancel is reported through the general ERROR broadcast, with
                    // CANCELLED_LOADING in STATUS.
                    sendErrorBroadcast(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        // Receivers get both the filename that was read and the id found inside
                        // it.
                        broadcastIntent.setAction("com.vallalor.nowmusicunited.Audioplayer_1588426092_ca66523021.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only after a load that was neither cancelled
                        // nor rejected.
                        currentPlaylist = playlist;
                        // currentPlaylist is assigned before the send, so a receiver calling
                        // getCurrentPlaylist gets the new playlist.
                        broadcastIntent.putExtra("com.vallalor.nowmusicunited.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.vallalor.nowmusicunited.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // A stale, missing or unreadable file ends here, with currentPlaylist left as
                    // it was.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.vallalor.nowmusicunited.Audioplayer_1588426092_ca66523021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING as set by
                    // loadPlaylist().
                    broadcastIntent.putExtra("com.vallalor.nowmusicunited.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.vallalor.nowmusicunited.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if ("com.vallalor.nowmusicunited.Audioplayer_1588426092_ca66523021.PlaylistManager.action.EXPAND".equals(action)) {
                // isExpanding and isSavingOrExpanding report true from here until a final status
                // is set.
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the playlist currently in memory

                Playlist sourcePlaylist = currentPlaylist;
                // Stays null unless expandPlaylist returns a built playlist.
                Playlist expandedPlaylist = null;

                String expandedPlaylistId = null; // Used in error messages
                // With no playlist in memory, for example before any LOAD has succeeded, there is
                // nothing to expand; the error broadcast then carries neither a filename nor an
                // id.
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                else {
                    // Kept for the error broadcasts below, which report the source playlist's id.
                    expandedPlaylistId = sourcePlaylist.id;
                }

                // Resource ids of the string arrays that describe the tracks of the expanded playlist
                int filesResId =
                    intent.getIntExtra("com.vallalor.nowmusicunited.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId =
                    intent.getIntExtra("com.vallalor.nowmusicunited.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId =
                    intent.getIntExtra("com.vallalor.nowmusicunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId =
                    intent.getIntExtra("com.vallalor.nowmusicunited.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                boolean saveExpandedPlaylist = false;
                // The FILENAME extra names the save target here, while LOAD reads it as the source
                // file.
                String saveExpandedPlaylistFilename =
                    intent.getStringExtra("com.vallalor.nowmusicunited.PlaylistManager.extra.FILENAME");

                // Save after expanding only if requested and the filename isn't empty
                if (!"".equals(saveExpandedPlaylistFilename)) {
                    saveExpandedPlaylist = intent.getBooleanExtra("com.vallalor.nowmusicunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                                  false);
                }

                // A CANCEL that arrived before the expansion started ends here, and the broadcast
                // reports the source id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, sourcePlaylist.id);
                    return;
                }
                else {
                    expandedPlaylist = sourcePlaylist != null ? expandPlaylist(sourcePlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId) : null;
                }

                // Playlist expansion can be interrupted by onDestroy() called by the system
                // or by a CANCEL command
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // The id is the source playlist's, since expandedPlaylist is null after a
                    // cancel.
                    sendErrorBroadcast(null, expandedPlaylistId);
                }
                else {
                    if (expandedPlaylist != null) {
                        // The status is set before broadcasting so receivers calling getStatus()
                        // already see EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.notifyExpanded(sourcePlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.vallalor.nowmusicunited.Audioplayer_1588426092_ca66523021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist means that a later EXPAND works on this
                            // result and a SAVE writes it.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.vallalor.nowmusicunited.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // If save flag is set, save the expanded file; otherwise just keep it in memory only
                        if (saveExpandedPlaylist) {
                            // The expanded playlist is already current and announced; a save
                            // failure leaves it in memory and only reports ERROR_SAVING.
                            savePlaylist(expandedPlaylist, saveExpandedPlaylistFilename);
                        }
                    }
                    else {
                        // Reached when expandPlaylist returns null without the task being
                        // cancelled, such as when getResources() gives null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, expandedPlaylistId);
                    }
                }
            } else if ("com.vallalor.nowmusicunited.Audioplayer_1588426092_ca66523021.PlaylistManager.action.SAVE".equals(action)) {
                // Setting SAVING here already keeps onDestroy from cancelling loadTask, before
                // savePlaylist replaces it.
                setStatus(PlaylistStatus.SAVING);

                // SAVE writes whatever playlist is current; a null playlist or empty filename ends
                // in ERROR_SAVING.
                Playlist expandedPlaylist = currentPlaylist;

                String expandedPlaylistFilename =
                    intent.getStringExtra("com.vallalor.nowmusicunited.PlaylistManager.extra.FILENAME");

                // savePlaylist does the checks and sends both kinds of broadcast, so this branch
                // adds nothing of its own.
                savePlaylist(expandedPlaylist, expandedPlaylistFilename);

            } else if ("com.vallalor.nowmusicunited.Audioplayer_1588426092_ca66523021.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel requests are handled in onStartCommand
            }
        }
    }

    /*
     * Loads a Playlist from the given file
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays null on every path except a fresh load.
        Playlist playlist = null;

        // A new task per load, held in the field so that onStartCommand and onDestroy can cancel
        // it from the main thread.
        loadTask = new Playlist.PlaylistFile();
        if (loadTask == null) {
            return null;
        }

        try {
            // The time is taken before loading so the file's age is measured from the start of the
            // request.
            long currentTimeMillisec = System.currentTimeMillis();

            // Load the file
            loadTask.load(this, filename);

            // The ERROR case ends like a load that throws an IOException.
            if (loadTask.state == Playlist.PlaylistFile.FileTaskState.ERROR) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // A cancelled load returns null without a status change; the cancel check in
            // onHandleIntent then sets CANCELLED_LOADING.
            if (loadTask.isCancelled() || loadTask.state == Playlist.PlaylistFile.FileTaskState.ERROR) {
                return null;
            }

            // lastModified was read in load() before the file was opened.
            long loadedTimeMillisec = loadTask.lastModified;

            // && binds tighter than ||: with maxAge <= 0 any age is accepted; otherwise the age
            // must lie in [0, maxAge], so a lastModified in the future counts as stale. Example:
            // now 10,000, lastModified 4,000, maxAge 5,000 gives age 6,000, so STALE.
            if (maxAgeMillisecs <= 0 || (currentTimeMillisec - loadedTimeMillisec) >= 0 && (currentTimeMillisec - loadedTimeMillisec) <= maxAgeMillisecs) {
                // Built from the JSON that loadTask parsed, so the file's own id, name and tracks
                // become the playlist's.
                playlist = new Playlist(loadTask, this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService learns of the playlist before onHandleIntent broadcasts
                // PLAYLIST_LOADED.
                AudioService.notifyLoaded(playlist);
            }
            else {
                // A stale file yields no playlist, even though its content was read and parsed.
                setStatus(PlaylistStatus.STALE);
            }
        }
        catch (FileNotFoundException fileNotFoundException) {
            // This catch must come before the IOException one, because FileNotFoundException is
            // its subclass; a missing file is NOT_FOUND rather than an error.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /*
     * Saves a Playlist to the given file
     */
    private void savePlaylist(Playlist expandedPlaylist, String filename)
    {
        // All three conditions must hold; otherwise the code falls straight through to
        // ERROR_SAVING below.
        if (expandedPlaylist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // This reuses the loadTask field, which is why onDestroy() spares it while the status
            // is SAVING.
            loadTask = new Playlist.PlaylistFile(expandedPlaylist);
            if (loadTask == null) {
                return;
            }

            try {
                // save throws IOException both for write failures and for a JSON build failure
                // that it wraps.
                loadTask.save(this, filename);

                // SAVED is stored before the broadcast, so receivers calling getStatus see it.
                setStatus(PlaylistStatus.SAVED);
                // Send broadcast that the Playlist was saved
                sendSavedBroadcast(filename);
                // Only this path counts as success; a failed precondition or an IOException falls
                // through to ERROR_SAVING.
                return;
            }
            catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename may be null here, in which case the broadcast leaves it out.
        sendErrorBroadcast(filename, null);
    }

    private Playlist expandPlaylist(Playlist sourcePlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        // Get the operational context's resources from which we will load the expanded playlist's
        // resources from
        Resources resources = getResources();
        if (resources == null) {
            return null;
        }

        // Held in the field so that onStartCommand and onDestroy can cancel the build from the
        // main thread.
        expandTask = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
        if (expandTask == null) {
            return null;
        }

        // A missing extra gives resource id 0, which getStringArray rejects with
        // Resources.NotFoundException.
        String[] fileNames = resources.getStringArray(filesResId);
        String[] titles = resources.getStringArray(titlesResId);
        String[] descriptions = resources.getStringArray(descriptionsResId);
        String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

        // The source's metadata is carried over so the expanded playlist keeps it.
        expandTask.description = sourcePlaylist.description;
        expandTask.tag = sourcePlaylist.tag;
        expandTask.author = sourcePlaylist.author;
        expandTask.version = sourcePlaylist.version;

        // build() runs on this worker thread and gives null if a cancel lands before it ends. The
        // number of tracks follows the files array.
        return expandTask.setEntries(fileNames, titles, descriptions, trackTypeStrings).build();
    }

    /*
     * Sets the current status
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Every status change is also persisted so the static getters can read it from any
        // context.
        putStatusPreference("STATUS", newStatus);
    }

    /*
     * Writes a preference containing the current status of the PlaylistManager
     */
    private void putStatusPreference(String key, PlaylistStatus value)
    {
        // Write the status to SharedPreferences, so the static status getters can read it
        SharedPreferences sharedPreferences = getSharedPreferences("com.vallalor.nowmusicunited.Audioplayer_1588426092_ca66523021.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                // Stored by name() so that getStatus can turn it back with valueOf.
                sharedPreferencesEditor.putString(key, value.name());
                // commit() writes synchronously, so getStatus() sees the new value as soon as
                // setStatus() returns.
                sharedPreferencesEditor.commit();
            }
        }
    }

    /*
     * Gets the current status of this service
     */
    static PlaylistStatus getStatus(ContextWrapper calledContext)
    {
        // Read the status from SharedPreferences
        SharedPreferences sharedPreferences =
            calledContext.getSharedPreferences("com.vallalor.nowmusicunited.Audioplayer_1588426092_ca66523021.PlaylistManager", MODE_PRIVATE);
        // The stored value outlives the process, so after a restart the last status written is
        // returned until a new one is set.
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant; only putStatusPreference() writes this key, using name().
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        else {
            // A fresh install, with nothing stored yet, reports UNKNOWN.
            return PlaylistStatus.UNKNOWN;
        }
    }

    /*
     * Gets whether a playlist is currently being expanded
     */
    static boolean isExpanding(ContextWrapper calledContext) {
        // Only the stored status is compared, so once expansion ends with any other status this is
        // false.
        return getStatus(calledContext) == PlaylistStatus.EXPANDING;
    }

    /*
     * Gets whether a playlist is currently being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper calledContext)
    {
        PlaylistStatus status = getStatus(calledContext);
        // Example: during a LOAD the stored status is LOADING, so this is true; after FRESH or
        // STALE it is false.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /*
     * Gets whether a playlist is currently being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper calledContext)
    {
        PlaylistStatus status = getStatus(calledContext);
        // True while a SAVE or an EXPAND runs. An EXPAND that saves shows EXPANDED briefly before
        // SAVING, and this is false during that time.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /*
     * Creates an Intent for loading a playlist
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // An explicit intent naming PlaylistManager.class; the null is the data URI, which is left
        // unset.
        Intent startIntent =
            new Intent("com.vallalor.nowmusicunited.Audioplayer_1588426092_ca66523021.PlaylistManager.action.LOAD",
                       null,
                       context,
                       PlaylistManager.class);
        startIntent.putExtra("com.vallalor.nowmusicunited.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the age check, so a file of any age is loaded.
        startIntent.putExtra("com.vallalor.nowmusicunited.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return startIntent;
    }

    /*
     * Broadcasts a Playlist Saved message
     */
    private void sendSavedBroadcast(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.vallalor.nowmusicunited.Audioplayer_1588426092_ca66523021.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.vallalor.nowmusicunited.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /*
     * Broadcasts an error message
     */
    private void sendErrorBroadcast(String filename, String id)
    {
        // Every failure and every cancel shares this action, and receivers tell them apart by the
        // STATUS extra.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.vallalor.nowmusicunited.Audioplayer_1588426092_ca66523021.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // This reads the status field, so callers must call setStatus() before sending the
        // broadcast.
        broadcastIntent.putExtra("com.vallalor.nowmusicunited.PlaylistManager.extra.STATUS", status.name());
        // Null values are left out, so receivers must treat FILENAME and PLAYLIST_ID as optional.
        if (filename != null) {
            broadcastIntent.putExtra("com.vallalor.nowmusicunited.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            broadcastIntent.putExtra("com.vallalor.nowmusicunited.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
