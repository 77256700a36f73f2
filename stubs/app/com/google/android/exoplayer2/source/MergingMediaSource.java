// Stand-in for ExoPlayer 2's MergingMediaSource: sources played together, such as a video and its
// captions. All are kept; the windows are those of the first.
package com.google.android.exoplayer2.source;

import java.io.IOException;
import java.util.List;

public final class MergingMediaSource implements MediaSource {
    private final MediaSource[] sources;

    public MergingMediaSource(MediaSource... sources) {
        this.sources = sources;
    }

    @Override
    public List<Long> readWindowDurationsMs() throws IOException {
        return sources[0].readWindowDurationsMs();
    }
}
