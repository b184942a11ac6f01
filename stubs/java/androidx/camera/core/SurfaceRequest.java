/*
 * Stand-in for CameraX (androidx.camera:camera-core), which cannot run here: no camera device and no camera HAL.
 * What a Preview hands its SurfaceProvider. The stand-in camera has no surface to fill: the request carries the
 * camera's picture instead, so a PreviewView can show what the camera "sees".
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;

/**
 * No provideSurface(), unlike CameraX's SurfaceRequest.
 */
public final class SurfaceRequest {
    private final Bitmap picture;

    public SurfaceRequest(Bitmap picture) {
        this.picture = picture;
    }

    public Size getResolution() {
        return new Size(picture.getWidth(), picture.getHeight());
    }

    /** Stand-in member: the picture the stand-in camera films. */
    public Bitmap getPicture() {
        return picture;
    }
}
