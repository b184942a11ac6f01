/*
 * Stand-in for LibVLC (org.videolan.android:libvlc-all), a video renderer whose native library cannot load here.
 * The video output of a MediaPlayer: the views it would draw into (the stand-in draws nothing).
 */
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public interface IVLCVout {
    void setVideoView(SurfaceView videoSurfaceView);

    void attachViews();

    void detachViews();

    boolean areViewsAttached();

    void setWindowSize(int width, int height);
}
