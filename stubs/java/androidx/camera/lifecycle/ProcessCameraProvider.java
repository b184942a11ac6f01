/*
 * Stand-in for CameraX (androidx.camera:camera-lifecycle), which cannot run here: no camera device and no camera
 * HAL. A plain stand-in camera: it "films" the picture file named by the system property "camera.picture"
 * (decoded with BitmapFactory) and hands it to the bound ImageAnalysis as YUV_420_888 frames (android.media.Image),
 * on the analyzer's executor, a few times (system property "camera.frames", default 20, one every 200 ms) while
 * the lifecycle is at least STARTED, and stops when the lifecycle is destroyed. Without the property there is no
 * picture and no frame is delivered.
 */
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {
    private static final String TAG = "CameraX";
    public static final String PICTURE_PROPERTY = "camera.picture";
    public static final String FRAMES_PROPERTY = "camera.frames";
    private static final long FIRST_FRAME_DELAY_MS = 300;
    private static final long FRAME_PERIOD_MS = 200;

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-camera");
        t.setDaemon(true);
        return t;
    });

    private final List<Session> sessions = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    /**
     * The real CameraX future can finish later, after the camera service connects. Here it is
     * already done, so get returns at once and addListener runs the listener straight away on the
     * given executor.
     */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        return new DoneFuture<>(INSTANCE);
    }

    /** Binds the use cases to the lifecycle: the camera runs while it is started, and is released when destroyed. */
    public void bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("bindToLifecycle must be called on the main thread");
        }
        if (lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Trying to bind use cases to a destroyed lifecycle");
        }
        synchronized (sessions) {
            for (Session s : sessions) {
                for (UseCase u : useCases) {
                    if (s.useCases.contains(u) && s.owner != lifecycleOwner) {
                        throw new IllegalStateException("Use case " + u + " already bound to a different lifecycle");
                    }
                }
            }
        }
        // cameraSelector is never read, so any selector works. Real CameraX uses it to choose a
        // camera and throws IllegalArgumentException when no camera matches. Real CameraX also
        // returns a Camera object, while this returns nothing. Each call here starts its own
        // session and frame clock.
        Session session = new Session(lifecycleOwner, Arrays.asList(useCases), loadPicture());
        synchronized (sessions) {
            sessions.add(session);
        }
        session.start();
    }

    public boolean isBound(UseCase useCase) {
        synchronized (sessions) {
            for (Session s : sessions) {
                if (s.useCases.contains(useCase)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void unbindAll() {
        List<Session> copy;
        synchronized (sessions) {
            copy = new ArrayList<>(sessions);
        }
        for (Session s : copy) {
            s.stop();
        }
    }

    private static Bitmap loadPicture() {
        String path = System.getProperty(PICTURE_PROPERTY);
        if (path == null || path.isEmpty()) {
            Log.i(TAG, "No camera picture (system property " + PICTURE_PROPERTY + " not set): no frames");
            return null;
        }
        Bitmap bitmap = null;
        try {
            // decodeByteArray rather than decodeFile: no FileDescriptor juggling (which Robolectric's JVM may forbid)
            byte[] bytes = java.nio.file.Files.readAllBytes(new java.io.File(path).toPath());
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (java.io.IOException | RuntimeException e) {
            Log.w(TAG, "Cannot read camera picture " + path, e);
        }
        if (bitmap == null) {
            Log.w(TAG, "Cannot decode camera picture " + path + ": no frames");
        }
        return bitmap;
    }

    private static int frameCount() {
        try {
            return Math.max(0, Integer.parseInt(System.getProperty(FRAMES_PROPERTY, "20")));
        } catch (NumberFormatException e) {
            return 20;
        }
    }

    /** One bindToLifecycle call: the use cases, the lifecycle and the frame clock. */
    private final class Session implements LifecycleEventObserver {
        final LifecycleOwner owner;
        final List<UseCase> useCases;
        final Bitmap picture;
        final Map<ImageAnalysis, Frame> openFrames = new HashMap<>();
        private byte[][] yuv;
        private volatile ScheduledFuture<?> clock;
        private int delivered;
        private volatile boolean stopped;

        Session(LifecycleOwner owner, List<UseCase> useCases, Bitmap picture) {
            this.owner = owner;
            this.useCases = useCases;
            this.picture = picture;
        }

        void start() {
            owner.getLifecycle().addObserver(this);
            if (picture == null) {
                return;
            }
            for (UseCase u : useCases) {
                if (u instanceof Preview) {
                    Preview.SurfaceProvider provider = ((Preview) u).getSurfaceProvider();
                    if (provider != null) {
                        provider.onSurfaceRequested(new SurfaceRequest(picture));
                    }
                }
            }
            yuv = toYuv420(picture);
            clock = CLOCK.scheduleWithFixedDelay(this::tick, FIRST_FRAME_DELAY_MS, FRAME_PERIOD_MS,
                    TimeUnit.MILLISECONDS);
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                stop();
            }
        }

        void stop() {
            stopped = true;
            if (clock != null) {
                clock.cancel(false);
            }
            synchronized (sessions) {
                sessions.remove(this);
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                owner.getLifecycle().removeObserver(this);
            } else {
                new Handler(Looper.getMainLooper()).post(() -> owner.getLifecycle().removeObserver(this));
            }
        }

        private void tick() {
            if (stopped || delivered >= frameCount()) {
                clock.cancel(false);
                return;
            }
            if (!owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                return; // camera closed while the owner is stopped
            }
            boolean any = false;
            for (UseCase u : useCases) {
                if (!(u instanceof ImageAnalysis)) {
                    continue;
                }
                ImageAnalysis analysis = (ImageAnalysis) u;
                Executor executor;
                ImageAnalysis.Analyzer analyzer;
                synchronized (analysis) {
                    executor = analysis.getBackgroundExecutor();
                    analyzer = analysis.getAnalyzer();
                }
                if (executor == null || analyzer == null) {
                    continue;
                }
                synchronized (openFrames) {
                    Frame open = openFrames.get(analysis);
                    if (open != null && !open.closed) {
                        continue; // the analyzer still holds the previous frame: drop (or wait for) this one
                    }
                    Frame frame = new Frame(picture.getWidth(), picture.getHeight(), yuv, System.nanoTime());
                    openFrames.put(analysis, frame);
                    any = true;
                    executor.execute(() -> {
                        if (stopped) {
                            frame.close();
                        } else {
                            analyzer.analyze(frame);
                        }
                    });
                }
            }
            if (any) {
                delivered++;
            }
        }
    }

    /** BT.601 limited range YUV 4:2:0, planes Y, U, V with pixel stride 1. */
    private static byte[][] toYuv420(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int cw = (w + 1) / 2;
        int ch = (h + 1) / 2;
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] y = new byte[w * h];
        byte[] u = new byte[cw * ch];
        byte[] v = new byte[cw * ch];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int c = argb[j * w + i];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                y[j * w + i] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((j & 1) == 0 && (i & 1) == 0) {
                    int k = (j / 2) * cw + i / 2;
                    u[k] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    v[k] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return new byte[][]{y, u, v};
    }

    private static int clamp(int x) {
        return x < 0 ? 0 : Math.min(255, x);
    }

    /** A frame: the ImageProxy the analyzer gets, wrapping an android.media.Image. */
    private static final class Frame implements ImageProxy, ImageInfo {
        final int width;
        final int height;
        final long timestamp;
        final FrameImage image;
        volatile boolean closed;

        Frame(int width, int height, byte[][] yuv, long timestamp) {
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            this.image = new FrameImage(this, yuv);
        }

        @Override
        public void close() {
            closed = true;
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public ImageInfo getImageInfo() {
            return this;
        }

        @Override
        public Image getImage() {
            return closed ? null : image;
        }

        @Override
        public int getRotationDegrees() {
            // Always 0. In real CameraX the value depends on the sensor orientation and the target
            // rotation, so code tested here never sees a rotated frame.
            return 0;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }
    }

    private static final class FrameImage extends Image {
        private final Frame owner;
        private final Plane[] planes;

        FrameImage(Frame owner, byte[][] yuv) {
            this.owner = owner;
            int cw = (owner.width + 1) / 2;
            this.planes = new Plane[]{new FramePlane(yuv[0], owner.width), new FramePlane(yuv[1], cw),
                    new FramePlane(yuv[2], cw)};
        }

        @Override
        public int getFormat() {
            return owner.getFormat();
        }

        @Override
        public int getWidth() {
            return owner.width;
        }

        @Override
        public int getHeight() {
            return owner.height;
        }

        @Override
        public long getTimestamp() {
            return owner.timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            if (owner.closed) {
                throw new IllegalStateException("Image is already closed");
            }
            return planes;
        }

        @Override
        public void close() {
            owner.close();
        }
    }

    private static final class FramePlane extends Image.Plane {
        private final byte[] data;
        private final int rowStride;

        FramePlane(byte[] data, int rowStride) {
            this.data = data;
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            // Always 1 here, for every plane. On many real devices the U and V planes of
            // YUV_420_888 frames have a pixel stride of 2, so code that reads the chroma planes
            // must use this value rather than assume 1.
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return ByteBuffer.wrap(data).asReadOnlyBuffer();
        }
    }

    /** A future that is already done. */
    private static final class DoneFuture<V> implements ListenableFuture<V> {
        private final V value;

        DoneFuture(V value) {
            this.value = value;
        }

        @Override
        public void addListener(Runnable listener, Executor executor) {
            executor.execute(listener);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public V get() {
            return value;
        }

        @Override
        public V get(long timeout, TimeUnit unit) {
            return value;
        }
    }
}
