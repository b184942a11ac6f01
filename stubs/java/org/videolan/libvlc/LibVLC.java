/*
 * Stand-in for LibVLC (org.videolan.android:libvlc-all), a video renderer whose native library cannot load here.
 * Holds the application context; the stand-in MediaPlayer does the (simulated) playing.
 */
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {
    private final Context appContext;
    private volatile boolean released;

    public LibVLC(Context context) {
        if (context == null) {
            throw new IllegalStateException("context is null");
        }
        this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getAppContext() {
        return appContext;
    }

    public void release() {
        // Only marks released; frees nothing native.
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
