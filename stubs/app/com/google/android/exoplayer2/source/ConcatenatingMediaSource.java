// Stand-in for ExoPlayer 2's ConcatenatingMediaSource: the windows of its sources, one after another.
package com.google.android.exoplayer2.source;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ConcatenatingMediaSource implements MediaSource {
    private final MediaSource[] sources;

    public ConcatenatingMediaSource(MediaSource... sources) {
        this.sources = sources;
    }

    @Override
    public List<Long> readWindowDurationsMs() throws IOException {
        List<Long> durations = new ArrayList<>();
        for (MediaSource source : sources) durations.addAll(source.readWindowDurationsMs());
        return durations;
    }
}
