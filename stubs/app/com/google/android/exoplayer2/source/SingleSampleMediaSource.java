// Stand-in for ExoPlayer 2's SingleSampleMediaSource: one file read as a single sample, such as a
// WebVTT caption file, kept with its format. Merged with a video, it plays in the video's window.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.util.Collections;
import java.util.List;

public final class SingleSampleMediaSource implements MediaSource {
    private final Uri uri;
    private final Format format;
    private final long durationUs;

    private SingleSampleMediaSource(Uri uri, Format format, long durationUs) {
        this.uri = uri;
        this.format = format;
        this.durationUs = durationUs;
    }

    public static final class Factory {
        public Factory(DefaultDataSourceFactory dataSourceFactory) {}

        public SingleSampleMediaSource createMediaSource(Uri uri, Format format, long durationUs) {
            return new SingleSampleMediaSource(uri, format, durationUs);
        }
    }

    @Override
    public List<Long> readWindowDurationsMs() {
        return Collections.singletonList(durationUs == C.TIME_UNSET ? C.TIME_UNSET : durationUs / 1000);
    }
}
