/*
 * Stand-in for CameraX (androidx.camera:camera-view), which cannot run here: no camera device and no camera HAL.
 * A plain FrameLayout usable in layouts. Its SurfaceProvider shows the stand-in camera's picture in an ImageView
 * child, so the screen shows what the camera "sees".
 */
package androidx.camera.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {

    private final Preview.SurfaceProvider surfaceProvider = request -> new Handler(Looper.getMainLooper()).post(() -> show(request.getPicture()));
    private ImageView pictureView;

    public PreviewView(Context context) {
        super(context);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    private void show(android.graphics.Bitmap picture) {
        if (pictureView == null) {
            pictureView = new ImageView(getContext());
            pictureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(pictureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        pictureView.setImageBitmap(picture);
    }
}
