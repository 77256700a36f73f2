/*
 * Implements the server, playlist and video callback interfaces with handlers that either do
 * nothing or only write a warning to the log. Playlist.loadAllVideosInBackground passes one as the
 * end listener, so a catalogue load started without a waiting screen finishes without touching any
 * UI. The server-data handlers ignore the data they receive and make no follow-up requests, so a
 * chain of loads handed this listener as its server listener stops at that step.
 */
package ca.fenrovex.coach.model;

import android.util.Log;

import ca.fenrovex.coach.MainActivity;
import ca.fenrovex.coach.util.PlaylistCallbackListener;
import ca.fenrovex.coach.util.ServerVideoListener;
import ca.fenrovex.coach.util.VideoCallbackListener;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class BackgroundCallbackListener implements ServerVideoListener, PlaylistCallbackListener, VideoCallbackListener {
    private static final String TAG = "BackgroundCbListener";

    @Override
    public void onSendVideoInfoComplete() {
    }

    @Override
    public void onPlaylistLoaded() {
        // Logging is the only effect of this event; nothing is refreshed.
        Log.w(TAG, "onPlaylistLoaded");
    }

    @Override
    public void onVideosLoaded() {
        Log.w(TAG, "onVideosLoaded");
    }

    @Override
    public void onPlaylistChanged() {
        Log.w(TAG, "onPlaylistChanged");
    }
    @Override
    public void onPlaylistSaved() {
    }

    @Override
    public void onAmazonVideoInfoRetrieved(MainActivity context, PlaylistCallbackListener cbListener, JsonObject videoProgressInfo) {

    }

    @Override
    public void onPlaylistVideoIdsRetrieved(MainActivity context, PlaylistCallbackListener cbListener, JsonArray videoIds) {

    }

    @Override
    public void onVidyardVideosRetrieved(MainActivity context, PlaylistCallbackListener cbListener, JsonArray videos) {

    }

    @Override
    public void onPlaylistRetrieved(PlaylistCallbackListener cbListener, JsonArray cachedPlaylist) {

    }
}
