/*
 * Callbacks for playlist and video loading events. The register adapter calls onPlaylistChanged
 * each time it sets a row's state.
 */
package ca.fenrovex.coach.util;

public interface PlaylistCallbackListener {
    void onPlaylistLoaded();
    void onPlaylistSaved();
    void onPlaylistChanged();
    void onVideosLoaded();
}
