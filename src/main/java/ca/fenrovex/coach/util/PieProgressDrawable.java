/*
 * Draws a pie that repaints whenever the drawable's level, colour, alpha or colour filter changes.
 */
package ca.fenrovex.coach.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A download pie: the level, a percent from 0 to 100, is drawn as a slice filled clockwise from
 * the top inside a thin outline circle, both in the colour set with setColor.
 */
public class PieProgressDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circle = new RectF();

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        // The outline is an eighth of the radius and at least one pixel, and the oval is inset by
        // half of it: 48 by 48 bounds give radius 24, stroke 3 and an oval from 1.5 to 46.5.
        float stroke = Math.max(1, radius / 8);
        circle.set(bounds.exactCenterX() - radius + stroke / 2, bounds.exactCenterY() - radius + stroke / 2,
                bounds.exactCenterX() + radius - stroke / 2, bounds.exactCenterY() + radius - stroke / 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        canvas.drawOval(circle, paint);
        paint.setStyle(Paint.Style.FILL);
        // Drawable levels go up to 10000, but anything above 100 is drawn as a full pie; useCenter
        // true makes the arc a filled wedge.
        canvas.drawArc(circle, -90, Math.min(getLevel(), 100) * 3.6f, true, paint);
    }

    @Override
    protected boolean onLevelChange(int level) {
        invalidateSelf();
        // Returning true tells the framework that the level change altered how the drawable looks.
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
