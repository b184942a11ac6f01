/*
 * Draws a thin ring arc that starts at twelve o'clock and whose length tracks a level out of the
 * maximum given to setMaxValue. Each level change is turned into a start angle and invalidates the
 * drawable, and draw paints from that angle round to 360 degrees.
 */
package ua.garsaza.control8plus.ui.fragments.wireless.activation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import ua.garsaza.control8plus.R;

class CountDownDrawable extends Drawable {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final int dimension1Dp;
    private float mStartAngle;

    private int maxValue;

    public CountDownDrawable(Context context) {
        mPaint.setColor(ContextCompat.getColor(context, R.color.green_light));
        mPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setColor(Color.WHITE);

        dimension1Dp = context.getResources().getDimensionPixelSize(R.dimen.dp_1);
        mPaint.setStrokeWidth(dimension1Dp);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Nothing is drawn until the angle is positive: at a level equal to the max it is 0, and
        // with a max of 0 the float division makes it NaN or negative infinity.
        if (!(mStartAngle > 0)) return;

        // Inset by one dp, the stroke width, so the centred stroke stays inside the bounds.
        RectF bounds = new RectF(getBounds().left + dimension1Dp, getBounds().top + dimension1Dp,
                getBounds().right - dimension1Dp, getBounds().bottom - dimension1Dp);

        float floatListener = mStartAngle;
        // start the arc from the top instead of the right
        canvas.rotate(-90, bounds.centerX(), bounds.centerY());
        canvas.drawArc(bounds, floatListener, getSweepAngle(), false, mPaint);
    }

    private float getSweepAngle() {
        return 360 - mStartAngle;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    @Override
    protected boolean onLevelChange(int level) {
        // E.g. max 30, level 20: 360 - 20*360/30 = 120, so the sweep is 240 degrees, two thirds of
        // the ring, matching 20 of 30 seconds left.
        float startAngle = 360.0F - level * 360.0F / maxValue;
        boolean flag = startAngle != mStartAngle;
        mStartAngle = startAngle;
        invalidateSelf();
        return flag;
    }
}
