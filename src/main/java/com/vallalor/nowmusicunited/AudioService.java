/*
 * Keeps the playlist last reported by PlaylistManager in a static volatile field, so any thread
 * reads the latest one. Both notify methods just replace it, and onBind returns null, so the
 * service can be started but not bound.
 */
package com.vallalor.nowmusicunited;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * AudioService
 *
 *   Stand-in for the app's playback service, which is not part of this project: the playlist
 *   manager tells it which playlist was loaded or expanded, and it takes note of the playlist it
 *   is to play. It has no player.
 */
public class AudioService extends Service {

    // The playlist to play
    static volatile Playlist playlist;

    static void notifyLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    static void notifyExpanded(Playlist expandedPlaylist) {
        playlist = expandedPlaylist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
