// Stand-in for ExoPlayer 2's DefaultDataSourceFactory: opens asset:///, file and http(s) Uris at
// a byte offset (http with a Range request, sending the user agent).
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultDataSourceFactory {
    private final Context context;
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter listener) {
        this.context = context;
        this.userAgent = userAgent;
    }

    /** Opens the data at uri, positioned offset bytes in. */
    public InputStream open(Uri uri, long offset) throws IOException {
        String scheme = uri.getScheme();
        if ("asset".equals(scheme)) {
            InputStream in = context.getAssets().open(uri.getPath().substring(1));
            skip(in, offset);
            return in;
        }
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
            InputStream in = connection.getInputStream();
            // A server that ignores the range sends the whole file.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) skip(in, offset);
            return in;
        }
        InputStream in = new FileInputStream(uri.getPath());
        skip(in, offset);
        return in;
    }

    /** Skips exactly count bytes of in, or throws EOFException. */
    public static void skip(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) throw new EOFException();
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
