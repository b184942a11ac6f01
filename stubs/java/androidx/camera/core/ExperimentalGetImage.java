/*
 * Stand-in for CameraX (androidx.camera:camera-core), which cannot run here: no camera device and no camera HAL.
 * Marker annotation for ImageProxy.getImage(), as the app's analyzer is annotated with it.
 */
package androidx.camera.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.TYPE, ElementType.FIELD, ElementType.CONSTRUCTOR})
public @interface ExperimentalGetImage {
}
