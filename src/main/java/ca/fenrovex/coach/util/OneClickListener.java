/*
 * Debounces clicks. onOneClick runs only when more than 600 ms of elapsedRealtime have passed
 * since the last accepted click. onClick is final, so subclasses cannot skip the check.
 */
package ca.fenrovex.coach.util;

import android.os.SystemClock;
import android.view.View;

public abstract class OneClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 600;
    private long lastClickTime = 0;

    public abstract void onOneClick(View v);

    @Override
    public final void onClick(View v) {
        long currentClickTime = SystemClock.elapsedRealtime();
        long elapsedTime = currentClickTime - lastClickTime;
        // The first click always passes, because lastClickTime starts at 0. A rejected click does
        // not reset the timer.
        if (elapsedTime > MIN_CLICK_INTERVAL) {
            lastClickTime = currentClickTime;
            onOneClick(v);
        }
    }
}
