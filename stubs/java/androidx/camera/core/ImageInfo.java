/*
 * Stand-in for CameraX (androidx.camera:camera-core), which cannot run here: no camera device and no camera HAL.
 */
package androidx.camera.core;

public interface ImageInfo {
    /** Rotation (0, 90, 180, 270) that makes the frame upright. */
    int getRotationDegrees();

    /** Capture time of the frame, in nanoseconds. */
    long getTimestamp();
}
