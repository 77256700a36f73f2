// Stand-in for ExoPlayer 2's TrackGroupArray: passed to onTracksChanged; the stand-in player
// exposes no tracks.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
