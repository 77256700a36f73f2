// Stand-in for ExoPlayer 2's MediaSource: a source is a list of windows played one after another.
package com.google.android.exoplayer2.source;

import java.io.IOException;
import java.util.List;

public interface MediaSource {
    /** Reads the duration in ms of each window, in play order. Blocks: call it off the main thread. */
    List<Long> readWindowDurationsMs() throws IOException;
}
