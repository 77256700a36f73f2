// Stand-in for ExoPlayer 2's SimpleExoPlayer. It renders nothing: a prepared source's position
// advances with SystemClock.uptimeMillis while playWhenReady, through windows whose durations
// the source reads from the media (see MediaSource). It reports STATE_READY once the durations
// are read, onTracksChanged on moving to the next window and STATE_ENDED at the end of the last.
// The end of a window is noticed by a check posted for that moment or by any query, whichever
// comes first; listeners are called on the main looper.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private static final String TAG = "SimpleExoPlayer";
    private static final int TRACKS_CHANGED = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endCheck = this::update;

    private List<Long> durations = Collections.emptyList();
    private int window;
    private long position;   // ms into the window at the time `since`
    private long since;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private volatile int preparation; // counts prepare and release; stale reads and reports are dropped

    SimpleExoPlayer() {}

    public void prepare(final MediaSource mediaSource) {
        final int id;
        synchronized (this) {
            id = ++preparation;
            state = STATE_IDLE;
            durations = Collections.emptyList();
            window = 0;
            position = 0;
        }
        handler.removeCallbacks(endCheck);
        new Thread(() -> {
            try {
                List<Long> windowDurations = mediaSource.readWindowDurationsMs();
                if (windowDurations.isEmpty()) throw new IOException("nothing to play");
                handler.post(() -> ready(id, windowDurations));
            } catch (Exception e) {
                Log.w(TAG, "prepare: the media could not be read", e);
            }
        }).start();
    }

    private synchronized void ready(int id, List<Long> windowDurations) {
        if (id != preparation) return;
        durations = windowDurations;
        state = STATE_READY;
        since = SystemClock.uptimeMillis();
        report(STATE_READY);
        update();
    }

    /** Brings the position up to the clock, moving on through windows, and schedules the next check. */
    private synchronized void update() {
        if (state != STATE_READY) return;
        long now = SystemClock.uptimeMillis();
        if (playWhenReady) position += now - since;
        since = now;
        while (state == STATE_READY && position >= durations.get(window)) {
            if (window + 1 < durations.size()) {
                position -= durations.get(window++);
                report(TRACKS_CHANGED);
            } else {
                position = durations.get(window);
                state = STATE_ENDED;
                report(STATE_ENDED);
            }
        }
        handler.removeCallbacks(endCheck);
        if (state == STATE_READY && playWhenReady) {
            handler.postDelayed(endCheck, durations.get(window) - position);
        }
    }

    /** Tells the listeners, on the main looper, of a new state or (TRACKS_CHANGED) a new window. */
    private void report(final int newState) {
        final int id = preparation;
        final boolean play = playWhenReady;
        handler.post(() -> {
            if (id != preparation) return;
            for (EventListener listener : listeners) {
                if (newState == TRACKS_CHANGED) {
                    listener.onTracksChanged(new TrackGroupArray(), new TrackSelectionArray());
                } else {
                    listener.onPlayerStateChanged(play, newState);
                }
            }
        });
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        update();
        this.playWhenReady = playWhenReady;
        update();
    }

    @Override
    public synchronized void seekTo(long positionMs) {
        update();
        position = Math.max(0, positionMs);
        since = SystemClock.uptimeMillis();
        if (state == STATE_ENDED) {
            state = STATE_READY;
            report(STATE_READY);
        }
        update();
    }

    @Override
    public synchronized int getCurrentWindowIndex() {
        update();
        return window;
    }

    @Override
    public synchronized long getDuration() {
        update();
        return durations.isEmpty() ? C.TIME_UNSET : durations.get(window);
    }

    @Override
    public synchronized long getCurrentPosition() {
        update();
        return position;
    }

    @Override
    public synchronized void release() {
        update();
        preparation++;
        state = STATE_IDLE;
        handler.removeCallbacks(endCheck);
        listeners.clear();
    }
}
