// Stand-in for ExoPlayer 2's Format: the description of a side-loaded text track, of which the
// stand-in keeps the MIME type.
package com.google.android.exoplayer2;

public final class Format {
    public static final int NO_VALUE = -1;

    public final String sampleMimeType;

    private Format(String sampleMimeType) {
        this.sampleMimeType = sampleMimeType;
    }

    public static Format createTextSampleFormat(String id, String sampleMimeType, String codecs, int bitrate,
            int selectionFlags, String language, Object drmInitData, long subsampleOffsetUs) {
        return new Format(sampleMimeType);
    }
}
