// Stand-in for ExoPlayer 2's ExtractorMediaSource: one window, an MP4 whose duration is read from
// its moov/mvhd box. Only box headers and the mvhd box are read; the boxes before moov are passed
// over by opening the data again at the next box's offset.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public final class ExtractorMediaSource implements MediaSource {
    private static final int MOOV = 0x6D6F6F76; // "moov"
    private static final int MVHD = 0x6D766864; // "mvhd"

    private final DefaultDataSourceFactory dataSourceFactory;
    private final Uri uri;

    private ExtractorMediaSource(DefaultDataSourceFactory dataSourceFactory, Uri uri) {
        this.dataSourceFactory = dataSourceFactory;
        this.uri = uri;
    }

    public static final class Factory {
        private final DefaultDataSourceFactory dataSourceFactory;

        public Factory(DefaultDataSourceFactory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(dataSourceFactory, uri);
        }
    }

    @Override
    public List<Long> readWindowDurationsMs() throws IOException {
        long offset = 0;
        while (true) {
            try (DataInputStream in = new DataInputStream(dataSourceFactory.open(uri, offset))) {
                long size = in.readInt() & 0xFFFFFFFFL;
                int type = in.readInt();
                int header = 8;
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                }
                if (type == MOOV) return Collections.singletonList(readMovieHeader(in, size - header));
                if (size < header) throw new IOException("no moov box in " + uri);
                offset += size;
            }
        }
    }

    /** Finds mvhd among the moov box's children and returns its duration in ms. */
    private long readMovieHeader(DataInputStream in, long left) throws IOException {
        while (left >= 8) {
            long size = in.readInt() & 0xFFFFFFFFL;
            int type = in.readInt();
            if (type == MVHD) {
                boolean version1 = in.readInt() >>> 24 == 1; // version, then 3 bytes of flags
                long timescale;
                long duration;
                if (version1) {
                    in.readLong(); // creation time
                    in.readLong(); // modification time
                    timescale = in.readInt() & 0xFFFFFFFFL;
                    duration = in.readLong();
                } else {
                    in.readInt();
                    in.readInt();
                    timescale = in.readInt() & 0xFFFFFFFFL;
                    duration = in.readInt() & 0xFFFFFFFFL;
                }
                if (timescale == 0) break;
                return duration * 1000 / timescale;
            }
            if (size < 8) break;
            DefaultDataSourceFactory.skip(in, size - 8);
            left -= size;
        }
        throw new IOException("no mvhd box in " + uri);
    }
}
