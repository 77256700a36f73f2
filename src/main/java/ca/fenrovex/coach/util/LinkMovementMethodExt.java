/*
 * Catches taps on spans of a chosen class in a TextView and posts them to a Handler as message
 * 100, with the matched spans array in obj. Every other touch goes on to normal link handling.
 * getInstance reuses one static instance and overwrites its handler and span class on each call.
 */
package ca.fenrovex.coach.util;

import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkMovementMethodExt extends LinkMovementMethod {

    /**
     * One shared instance. The handler and span class come from the latest call, so span taps go
     * to the screen that asked last.
     */
    private static LinkMovementMethod sInstance;

    private Handler handler = null;
    private Class spanClass = null;

    public static MovementMethod getInstance(Handler handler, Class spanClass) {
        if (sInstance == null) {
            sInstance = new LinkMovementMethodExt();
        }
        ((LinkMovementMethodExt) sInstance).handler = handler;
        ((LinkMovementMethodExt) sInstance).spanClass = spanClass;

        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts the touch point to text-layout coordinates by removing padding and adding
            // scroll. The layout then maps y to a line and x to a character offset on that line.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // The zero-width range off..off returns the spans that cover the touched character.
            Object[] spans = buffer.getSpans(off, off, this.spanClass);

            // A message is sent only on ACTION_UP, so a tap yields one message. Returning true
            // consumes the event, so super's own link click does not also fire. DOWN events over a
            // span still reach super.
            if (spans.length != 0 && action == MotionEvent.ACTION_UP) {
                Message message = handler.obtainMessage();
                message.obj = spans;
                message.what = 100;
                message.sendToTarget();

                return true;
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }
}
