/*
 * Sizes this frame so its height follows its width by a fixed ratio read from XML attributes,
 * defaulting to 1:1. When the parent bounds the height and the ratio would exceed it, the frame
 * shrinks its width instead. Both final sizes are passed as EXACTLY specs to FrameLayout
 * measurement.
 */
package ua.zalvovik.control_core.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import ua.zalvovik.control_core.R;

public class FixedAspectRatioFrameLayout  extends FrameLayout {

    /**
     * Ratio parts; the single-argument constructor skips init, so they stay 1:1.
     */
    private int mAspectRatioWidth = 1;
    private int mAspectRatioHeight = 1;

    public FixedAspectRatioFrameLayout(Context context) {
        super(context);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.FixedAspectRatioFrameLayout);
        mAspectRatioWidth = styles.getInt(R.styleable.FixedAspectRatioFrameLayout_aspectRatioWidth, 1);
        mAspectRatioHeight = styles.getInt(R.styleable.FixedAspectRatioFrameLayout_aspectRatioHeight, 1);
        // The TypedArray must be recycled once the values are read.
        styles.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        // Example: width 400 at ratio 16:9 gives 400*9/16 = 225, truncated by integer division.
        int calculatedHeight = originalWidth * mAspectRatioHeight / mAspectRatioWidth;
        int finalWidth, finalHeight;

        // Example: under a 200 height limit, 225 is too tall, so width becomes 200*16/9 = 355 and
        // height 200.
        if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED
                && calculatedHeight > originalHeight) {
            finalWidth = originalHeight * mAspectRatioWidth / mAspectRatioHeight;
            finalHeight = originalHeight;
        } else {
            finalWidth = originalWidth;
            finalHeight = calculatedHeight;
        }

        super.onMeasure(
                View.MeasureSpec.makeMeasureSpec(finalWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(finalHeight, View.MeasureSpec.EXACTLY)
        );
    }
}
