/*
 * Stand-in for LibVLC (org.videolan.android:libvlc-all), a video renderer whose native library cannot load here.
 * A player that draws nothing but reports, through its events, what a real one would about the stream's state:
 * play() -> Opening, then, on a background thread, a TCP connect to the media's host:port (3 s time-out; default
 * port from the scheme: rtsp 554, http 80, https 443, rtmp 1935) -> Buffering and Playing when it connects,
 * EncounteredError when it does not. stop() -> Stopped. Events are delivered on the main looper.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.IVLCVout;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Unlike LibVLC, which opens, demuxes and decodes the stream and draws it on the attached surface,
 * this stub decodes and draws nothing. It reports Playing as soon as a TCP connection succeeds,
 * or, for a file URI, as soon as the file exists. So a stream that connects but carries no
 * playable video still reaches Playing here.
 */
public class MediaPlayer {
    private static final String TAG = "LibVLC";
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final ExecutorService PROBES = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-vlc-probe");
        t.setDaemon(true);
        return t;
    });

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x104;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x105;
        public static final int Paused = 0x106;
        public static final int Stopped = 0x107;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;

        public final int type;
        private final float buffering;

        Event(int type) {
            this(type, 0f);
        }

        Event(int type, float buffering) {
            this.type = type;
            this.buffering = buffering;
        }

        /** Buffering progress in percent (Buffering events). */
        public float getBuffering() {
            return buffering;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private volatile EventListener listener;
    private Media media;
    private int state = Media.State.NothingSpecial;
    private int generation;
    private boolean released;

    public MediaPlayer(LibVLC libVLC) {
        if (libVLC == null || libVLC.isReleased()) {
            throw new IllegalArgumentException("LibVLC is null or released");
        }
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public synchronized void setMedia(Media media) {
        if (released) {
            return;
        }
        generation++;
        this.media = media;
        this.state = Media.State.NothingSpecial;
        post(new Event(Event.MediaChanged));
    }

    public synchronized Media getMedia() {
        return media;
    }

    /** Starts playing the media: Opening now, then Buffering/Playing or EncounteredError. */
    public synchronized void play() {
        if (released || media == null) {
            return;
        }
        if (state == Media.State.Opening || state == Media.State.Buffering || state == Media.State.Playing) {
            return;
        }
        final int gen = ++generation;
        final Uri uri = media.getUri();
        state = Media.State.Opening;
        post(new Event(Event.Opening));
        PROBES.execute(() -> {
            boolean reachable = probe(uri);
            synchronized (MediaPlayer.this) {
                if (gen != generation || released) {
                    return; // stopped or replaced meanwhile
                }
                if (reachable) {
                    state = Media.State.Playing;
                    post(new Event(Event.Buffering, 100f));
                    post(new Event(Event.Playing));
                } else {
                    state = Media.State.Error;
                    post(new Event(Event.EncounteredError));
                }
            }
        });
    }

    public synchronized void stop() {
        if (released) {
            return;
        }
        generation++;
        if (state == Media.State.Opening || state == Media.State.Buffering || state == Media.State.Playing
                || state == Media.State.Paused) {
            state = Media.State.Stopped;
            post(new Event(Event.Stopped));
        }
    }

    public synchronized boolean isPlaying() {
        return state == Media.State.Playing;
    }

    /** One of the Media.State values. */
    public synchronized int getPlayerState() {
        return state;
    }

    public synchronized void release() {
        generation++;
        released = true;
        listener = null;
        vout.detachViews();
        state = Media.State.NothingSpecial;
    }

    public synchronized boolean isReleased() {
        return released;
    }

    private void post(Event event) {
        mainHandler.post(() -> {
            EventListener l = listener;
            boolean gone;
            synchronized (MediaPlayer.this) {
                gone = released;
            }
            if (l != null && !gone) {
                l.onEvent(event);
            }
        });
    }

    private static boolean probe(Uri uri) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if (scheme.equals("file") || scheme.isEmpty()) {
            return uri.getPath() != null && new File(uri.getPath()).isFile();
        }
        String host = uri.getHost();
        int port = uri.getPort();
        if (port < 0) {
            switch (scheme) {
                case "rtsp": port = 554; break;
                case "http": port = 80; break;
                case "https": port = 443; break;
                case "rtmp": port = 1935; break;
                case "mms": port = 1755; break;
                default: port = -1;
            }
        }
        if (host == null || port < 0) {
            Log.w(TAG, "Cannot open " + uri + ": no host or port");
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            Log.i(TAG, "Stream " + uri + " reachable (" + host + ":" + port + ")");
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Stream " + uri + " unreachable (" + host + ":" + port + "): " + e);
            return false;
        }
    }

    private static final class Vout implements IVLCVout {
        private SurfaceView view;
        private boolean attached;

        @Override
        public synchronized void setVideoView(SurfaceView videoSurfaceView) {
            this.view = videoSurfaceView;
        }

        @Override
        public synchronized void attachViews() {
            if (view == null) {
                throw new IllegalStateException("Can't attach views: no video view set");
            }
            attached = true;
        }

        @Override
        public synchronized void detachViews() {
            attached = false;
        }

        @Override
        public synchronized boolean areViewsAttached() {
            return attached;
        }

        /**
         * The size is ignored in this stub, while LibVLC uses it to size the video output.
         */
        @Override
        public void setWindowSize(int width, int height) {
        }
    }
}
