// Stand-in for ExoPlayer 2's AdaptiveTrackSelection: the stand-in player has one rendition of each
// video, so there is nothing to adapt.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveTrackSelection {
    private AdaptiveTrackSelection() {}

    public static final class Factory implements TrackSelection.Factory {
        public Factory(DefaultBandwidthMeter bandwidthMeter) {}
    }
}
