// Stand-in for ExoPlayer 2's C: the constants VideoFragment uses.
package com.google.android.exoplayer2;

public final class C {
    public static final int SELECTION_FLAG_DEFAULT = 1;
    /** A time or duration that is not known. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {}
}
