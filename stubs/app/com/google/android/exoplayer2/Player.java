// Stand-in for ExoPlayer 2's Player interface: the members VideoFragment calls.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * STATE_BUFFERING and most listener callbacks of the ExoPlayer interface are left out here.
 */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /** Listeners are called on the main looper. */
    interface EventListener {
        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
    }

    abstract class DefaultEventListener implements EventListener {
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}
    }

    void addListener(EventListener listener);

    void setPlayWhenReady(boolean playWhenReady);

    void seekTo(long positionMs);

    int getCurrentWindowIndex();

    long getDuration();

    long getCurrentPosition();

    void release();
}
