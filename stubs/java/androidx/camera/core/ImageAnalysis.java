/*
 * Stand-in for CameraX (androidx.camera:camera-core), which cannot run here: no camera device and no camera HAL.
 * Holds the analyzer and the executor it runs on; the stand-in ProcessCameraProvider feeds it frames.
 */
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    /** Frames that arrive while the analyzer still holds one are dropped. */
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    /** The camera waits until the analyzer has closed its frame. */
    public static final int STRATEGY_BLOCK_PRODUCER = 1;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private final Size targetResolution;
    private final int backpressureStrategy;
    private volatile Executor executor;
    private volatile Analyzer analyzer;

    ImageAnalysis(Size targetResolution, int backpressureStrategy) {
        this.targetResolution = targetResolution;
        this.backpressureStrategy = backpressureStrategy;
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        if (executor == null || analyzer == null) {
            throw new NullPointerException("executor and analyzer must not be null");
        }
        synchronized (this) {
            this.executor = executor;
            this.analyzer = analyzer;
        }
    }

    public void clearAnalyzer() {
        synchronized (this) {
            this.executor = null;
            this.analyzer = null;
        }
    }

    public int getBackpressureStrategy() {
        return backpressureStrategy;
    }

    /** The resolution asked for (the stand-in camera delivers its picture's own size), or null. */
    public Size getTargetResolution() {
        return targetResolution;
    }

    /**
     * Gives the analyzer's executor; in CameraX this returns the one set by
     * Builder.setBackgroundExecutor, or null.
     */
    public Executor getBackgroundExecutor() {
        return executor;
    }

    /** Stand-in member: read by the stand-in ProcessCameraProvider for each frame. */
    public Analyzer getAnalyzer() {
        return analyzer;
    }

    public static final class Builder {
        private Size targetResolution;
        private int backpressureStrategy = STRATEGY_KEEP_ONLY_LATEST;

        public Builder setTargetResolution(Size resolution) {
            this.targetResolution = resolution;
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            if (strategy != STRATEGY_KEEP_ONLY_LATEST && strategy != STRATEGY_BLOCK_PRODUCER) {
                throw new IllegalArgumentException("Unknown backpressure strategy " + strategy);
            }
            this.backpressureStrategy = strategy;
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(targetResolution, backpressureStrategy);
        }
    }
}
