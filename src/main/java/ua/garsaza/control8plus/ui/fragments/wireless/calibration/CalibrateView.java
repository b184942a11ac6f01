/*
 * Draws a calibration animation: a device picture over a row of thin vertical bars, with the bars
 * that fall behind the picture hidden. The constructors share init, which sizes the view, builds
 * the bars and adds the picture. setMode then switches between idle grey bars, a green highlight
 * that walks along the bars, all bars green, or a hidden picture with a failure icon drawn over
 * the view. Each posted animation step checks the mode field, so leaving IN_PROGRESS ends the walk
 * at its next step.
 */
package ua.garsaza.control8plus.ui.fragments.wireless.calibration;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import ua.garsaza.control8plus.R;
import ua.zalvovik.control_core.models.WirelessDevice;

public class CalibrateView extends FrameLayout {
    /**
     * Every fourth bar, starting with the first, is long, so bars 0, 4, 8, 12 and 16 get the long
     * height; heights are multiples of the dp_1 dimension.
     */
    private static final int VERTICALS_COUNT = 17;
    private static final int LONG_VERTICAL_PERIOD = 4;
    private static final int VERTICALS_HEIGHT_DP = 5;
    private static final int VERTICALS_LONG_HEIGHT_DP = 10;

    public enum Mode {DEFAULT, IN_PROGRESS, FAILED, SUCCESS}

    private ImageView mDeviceImage;
    private int mWidth;
    private int mHeight;
    private View[] mVerticals;
    private volatile Mode mMode;
    private int widthVerticalItem;
    Drawable failedDrawable;

    private int colorGrey;
    private int colorGreen;

    public CalibrateView(Context context) {
        super(context);
        init();
    }

    public CalibrateView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CalibrateView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CalibrateView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        Resources res = getResources();

        mWidth = res.getDimensionPixelSize(R.dimen.calibration_anim_width);
        widthVerticalItem = getContext().getResources().getDimensionPixelSize(R.dimen.dp_1);
        // Trims the width so the space left after the bars divides evenly into the 16 gaps. Say
        // the width is 300 px and dp_1 is 3 px: 300 - 51 = 249 and 249 % 16 = 9, so the width
        // becomes 291. Each gap is then 240 / 16 = 15 px, and the last bar ends flush with the
        // right edge.
        mWidth = mWidth - (mWidth - (widthVerticalItem * VERTICALS_COUNT)) % (VERTICALS_COUNT - 1);
        mHeight = res.getDimensionPixelSize(R.dimen.calibration_anim_height);

        mDeviceImage = new ImageView(getContext());
        // A drawable must be set before measuring, because the picture's measured width is used
        // below to find the hidden bars.
        setColor(WirelessDevice.Color.WHITE);

        // Measuring at exactly the view height with free width gives the width the picture takes
        // at that height.
        mDeviceImage.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY));

        mVerticals = new View[VERTICALS_COUNT];

        mMode = Mode.DEFAULT;

        colorGrey = ContextCompat.getColor(getContext(), R.color.gray_text_title);
        colorGreen = ContextCompat.getColor(getContext(), R.color.green_light);


        FrameLayout verticalContainer = new FrameLayout(getContext());
        // The container is high enough for a long bar scaled up 1.5 times by the animation, e.g.
        // 10 × 1.5 × 3 px = 45 px.
        int h = (int) (VERTICALS_LONG_HEIGHT_DP * 1.5f * widthVerticalItem);
        LayoutParams params = new LayoutParams(mWidth, h, Gravity.TOP);
        params.topMargin = res.getDimensionPixelSize(R.dimen.calibration_anim_top_margin);
        verticalContainer.setLayoutParams(params);
        addView(verticalContainer);


        failedDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_not_calibrated);

        int hw = res.getDimensionPixelSize(R.dimen.calibration_failed_icon_w) / 2;
        int hh = res.getDimensionPixelSize(R.dimen.calibration_failed_icon_h);
        int mr = res.getDimensionPixelSize(R.dimen.calibration_failed_icon_top_margin);
        // The failure icon is centred horizontally, with its top at the configured margin and its
        // configured width and height.
        failedDrawable.setBounds(mWidth / 2 - hw, mr, mWidth / 2 + hw, mr + hh);

        int offset = (mWidth - (widthVerticalItem * VERTICALS_COUNT)) / (VERTICALS_COUNT - 1);
        // Continuing the example with a 100 px picture: verticalStart = 191 / 2 = 95 by integer
        // division, syncStart = 104, dlina = 204 and syncEnd = 183.
        float verticalStart = (mWidth - mDeviceImage.getMeasuredWidth()) / 2;
        int syncStart = (int) (verticalStart + verticalStart * 0.1f);
        float dlina = syncStart + mDeviceImage.getMeasuredWidth();
        int syncEnd = (int) (dlina - 0.1f * dlina);
        // Bars under the device image are hidden
        for (int i = 0; i < VERTICALS_COUNT; i++) {
            View v = new View(getContext());
            LayoutParams lp = new LayoutParams(widthVerticalItem,
                    widthVerticalItem * (i % LONG_VERTICAL_PERIOD == 0 ? VERTICALS_LONG_HEIGHT_DP : VERTICALS_HEIGHT_DP), Gravity.CENTER_VERTICAL);
            lp.leftMargin = (widthVerticalItem + offset) * i;

            v.setLayoutParams(lp);
            v.setBackgroundColor(colorGrey);
            // In that example the bars sit every 18 px, so the bars at 108, 126, 144 and 162 px
            // are hidden. The bar at 180 px ends at 183, which is not below syncEnd, so it stays.
            if (lp.leftMargin > syncStart && lp.leftMargin + widthVerticalItem < syncEnd) {
                v.setVisibility(GONE);
            }
            verticalContainer.addView(v);
            mVerticals[i] = v;
        }

        addView(mDeviceImage);

        setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's constraints and always takes the trimmed width and the fixed
        // height.
        super.onMeasure(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY));
    }


    /**
     * Each step is a posted runnable that does nothing once the mode has left IN_PROGRESS, which
     * is how the loop stops. It resets the previous bar and raises the current one. At pos 0 the
     * previous bar is the last one, and pos 17 wraps to bar 0 while bar 16 is reset. Hidden bars
     * are passed with no delay, so the visible highlight moves every 500 ms and jumps the gap
     * behind the picture.
     */
    private void animate(int pos, int delay) {
        postDelayed(() -> {
            if (mMode == Mode.IN_PROGRESS) {
                int last = pos - 1;
                int current = pos;
                if (pos == 0) {
                    last = VERTICALS_COUNT - 1;
                }
                if (pos > VERTICALS_COUNT - 1) {
                    current = 0;
                }
                mVerticals[last].setBackgroundColor(colorGrey);
                mVerticals[last].setScaleY(1f);
                mVerticals[current].setBackgroundColor(colorGreen);
                mVerticals[current].setScaleY(1.5f);

                animate(current + 1, mVerticals[current].getVisibility() == GONE ? 0 : 500);
            }
        }, delay);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the failure icon sits on top, using the bounds fixed in
        // init.
        if (mMode == Mode.FAILED) {
            failedDrawable.draw(canvas);
        }
    }

    /**
     * Any color other than black, null included, gets the white picture.
     */
    public void setColor(WirelessDevice.Color color) {
        if (color == WirelessDevice.Color.BLACK) {
            mDeviceImage.setImageResource(R.drawable.x_shift_mid_black);
        } else {
            mDeviceImage.setImageResource(R.drawable.x_shift_mid_white);
        }
    }

    public void setMode(Mode mode) {
        // Repeating the current mode does nothing, so asking for IN_PROGRESS twice in a row starts
        // only one animation loop.
        if (mMode != mode) {
            mMode = mode;
            switch (mMode) {
                case DEFAULT:
                    mDeviceImage.setVisibility(View.VISIBLE);
                    // Only visible bars are reset here; bars hidden behind the picture are left as
                    // the animation set them.
                    for (View view : mVerticals) {
                        if (view.getVisibility() == View.VISIBLE) {
                            view.setScaleY(1f);
                            view.setBackgroundColor(colorGrey);
                        }
                    }
                    break;
                case IN_PROGRESS:
                    mDeviceImage.setVisibility(View.VISIBLE);
                    // The first step runs after 500 ms and starts at bar 0.
                    animate(0, 500);
                    break;
                case FAILED:
                    // INVISIBLE rather than GONE keeps the picture's space in the layout while the
                    // failure icon is shown.
                    mDeviceImage.setVisibility(View.INVISIBLE);
                    for (View view : mVerticals) {
                        if (view.getVisibility() == View.VISIBLE) {
                            view.setScaleY(1f);
                            view.setBackgroundColor(colorGrey);
                        }
                    }
                    break;
                case SUCCESS:
                    mDeviceImage.setVisibility(View.VISIBLE);
                    for (View view : mVerticals) {
                        if (view.getVisibility() == View.VISIBLE) {
                            view.setScaleY(1f);
                            view.setBackgroundColor(colorGreen);
                        }
                    }
                    break;
            }

        }
    }
}
