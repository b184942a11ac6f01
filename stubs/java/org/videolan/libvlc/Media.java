/*
 * Stand-in for LibVLC (org.videolan.android:libvlc-all), a video renderer whose native library cannot load here.
 * A stream to play, by its URI.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {

    /** Player states, as MediaPlayer.getPlayerState() reports them. */
    public static class State {
        public static final int NothingSpecial = 0;
        public static final int Opening = 1;
        public static final int Buffering = 2;
        public static final int Playing = 3;
        public static final int Paused = 4;
        public static final int Stopped = 5;
        public static final int Ended = 6;
        public static final int Error = 7;
    }

    private final LibVLC libVLC;
    private final Uri uri;
    private boolean hwDecoderEnabled;

    public Media(LibVLC libVLC, Uri uri) {
        if (libVLC == null || libVLC.isReleased()) {
            throw new IllegalArgumentException("LibVLC is null or released");
        }
        if (uri == null) {
            throw new IllegalArgumentException("uri is null");
        }
        this.libVLC = libVLC;
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    /** Accepted and kept; the stand-in decodes nothing. */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        this.hwDecoderEnabled = enabled;
    }

    public boolean isHWDecoderEnabled() {
        return hwDecoderEnabled;
    }

    public void release() {
    }
}
