// Stand-in for ExoPlayer 2's DefaultBandwidthMeter: a type only; the stand-in player does not
// adapt to bandwidth.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
