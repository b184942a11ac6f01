/*
 * Stand-in for CameraX (androidx.camera:camera-core), which cannot run here: no camera device and no camera HAL.
 * A frame handed to an ImageAnalysis.Analyzer; the analyzer must close() it before the next one is delivered.
 */
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    @Override
    void close();

    /**
     * No getPlanes(), unlike CameraX's ImageProxy.
     */
    int getFormat();

    int getWidth();

    int getHeight();

    ImageInfo getImageInfo();

    /** The frame as an android.media.Image (YUV_420_888), or null once closed. */
    @ExperimentalGetImage
    Image getImage();
}
