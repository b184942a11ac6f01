/*
 * Stand-in for ML Kit (com.google.mlkit:barcode-scanning / vision-common), whose on-device models cannot run here.
 * An image to scan. fromMediaImage copies the luminance (Y) plane of a YUV_420_888 android.media.Image right away,
 * so the caller may close the Image before the scan ends.
 */
package com.google.mlkit.vision.common;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

public class InputImage {
    private final byte[] luminance;
    private final int width;
    private final int height;
    private final int rotationDegrees;

    private InputImage(byte[] luminance, int width, int height, int rotationDegrees) {
        this.luminance = luminance;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        if (rotationDegrees % 90 != 0) {
            throw new IllegalArgumentException("Invalid rotation: " + rotationDegrees);
        }
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Only YUV_420_888 is supported, got format " + image.getFormat());
        }
        int w = image.getWidth();
        int h = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        int base = buffer.position();
        byte[] y = new byte[w * h];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                y[j * w + i] = buffer.get(base + j * rowStride + i * pixelStride);
            }
        }
        return new InputImage(y, w, h, ((rotationDegrees % 360) + 360) % 360);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    /** Stand-in member: the 8-bit luminance, width x height, row by row. */
    public byte[] getLuminance() {
        return luminance;
    }
}
