/*
 * Callbacks that deliver raw Gson results from server requests: a list of videos, info for one
 * video, a playlist's video ids, and a playlist. Every callback receives the
 * PlaylistCallbackListener to notify, and all but the last also receive the MainActivity.
 */
package ca.fenrovex.coach.util;

import ca.fenrovex.coach.MainActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public interface ServerVideoListener {
    void onVidyardVideosRetrieved(MainActivity mainActivity, PlaylistCallbackListener playlistCallbackListener, JsonArray videoItems);
    void onAmazonVideoInfoRetrieved(MainActivity mainActivity, PlaylistCallbackListener playlistCallbackListener, JsonObject amazonVideoInfo);
    void onPlaylistVideoIdsRetrieved(MainActivity mainActivity, PlaylistCallbackListener playlistCallbackListener, JsonArray playlistVideoIds);
    void onPlaylistRetrieved(PlaylistCallbackListener playlistCallbackListener, JsonArray playlist);
}
