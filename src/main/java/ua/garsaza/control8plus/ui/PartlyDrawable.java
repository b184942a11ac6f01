/*
 * Draws a rectangle outline whose stroke color comes from StateEnum.GROUP_PARTLY and whose width
 * comes from a dimension resource. Paint and path are created once in the constructor and reused
 * by every draw. Alpha and color filter requests are ignored.
 */
package ua.garsaza.control8plus.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import ua.garsaza.control8plus.R;
import ua.zalvovik.control_core.models.StateEnum;

public class PartlyDrawable extends Drawable {
    private final Paint mPaint;
    private final Path mPath;
    private final Context mContext;
    
    public PartlyDrawable(Context context) {
        mContext = context;
        mPaint = new Paint();
        // getDimensionPixelSize rounds the dimension to whole pixels for the stroke width.
        mPaint.setStrokeWidth(mContext.getResources().getDimensionPixelSize(R.dimen.partly_drawable_line_width));
        mPaint.setColor(ContextCompat.getColor(mContext, StateEnum.GROUP_PARTLY.getColor()));
        mPaint.setStyle(Paint.Style.STROKE);
        mPath = new Path();
        mPath.setFillType(Path.FillType.EVEN_ODD);
    }
    
    @Override
    public void draw(Canvas canvas) {
        // The outline is traced from 0,0, not from the bounds' left and top. For bounds of 100 by
        // 40 it goes (0,0), (100,0), (100,40), (0,40), then back to (0,0).
        mPath.lineTo(0, 0);
        mPath.lineTo(getBounds().right, 0);
        mPath.lineTo(getBounds().right, getBounds().bottom);
        mPath.lineTo(0, getBounds().bottom);
        mPath.lineTo(0, 0);
        canvas.drawPath(mPath, mPaint);
    }
    
    @Override
    public void setAlpha(int alpha) {
    
    }
    
    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    
    }
    
    /**
     * TRANSLUCENT reports that the drawable has see-through pixels, so whatever lies behind its
     * area must still be drawn.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
