/*
 * Stand-in for CameraX (androidx.camera:camera-core), which cannot run here: no camera device and no camera HAL.
 * Base of the use cases that ProcessCameraProvider.bindToLifecycle accepts.
 */
package androidx.camera.core;

public abstract class UseCase {
    UseCase() {
    }
}
