/*
 * Draws a ring whose arc follows a clamped percent, and repaints on each setProgress.
 */
package ca.fenrovex.coach.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import ca.fenrovex.coach.R;

/**
 * A progress ring: the percent set with setProgress (0 to 100) is drawn clockwise from the top
 * over a light grey track.
 */
public class CircularSeekBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private int progress;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(int progress) {
        // Values outside 0 to 100 are clamped, so 150 draws a full ring and -5 an empty one.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12;
        // The square ring is centred and inset by half the stroke so the stroke stays inside the
        // view. In a 200 by 100 view, size is 100, stroke about 8.3, and the oval spans about 54.2
        // to 145.8 across and 4.2 to 95.8 down.
        float left = (getWidth() - size + stroke) / 2;
        float top = (getHeight() - size + stroke) / 2;
        ring.set(left, top, left + size - stroke, top + size - stroke);
        paint.setStrokeWidth(stroke);
        paint.setColor(getResources().getColor(R.color.light_gray));
        canvas.drawOval(ring, paint);
        paint.setColor(getResources().getColor(R.color.colorPrimary));
        // Starting at -90 degrees puts zero at the top, and 3.6 degrees per percent makes 100 a
        // full 360.
        canvas.drawArc(ring, -90, progress * 3.6f, false, paint);
    }
}
