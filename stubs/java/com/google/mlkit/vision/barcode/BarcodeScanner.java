/*
 * Stand-in for ML Kit (com.google.mlkit:barcode-scanning), whose on-device models cannot run here.
 */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.List;

public interface BarcodeScanner extends Closeable {
    /** Scans the image; the task's result is the barcodes found (empty when none). */
    Task<List<Barcode>> process(InputImage image);

    @Override
    void close();
}
