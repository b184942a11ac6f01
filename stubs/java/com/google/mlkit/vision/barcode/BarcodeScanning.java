/*
 * Stand-in for ML Kit (com.google.mlkit:barcode-scanning), whose on-device models cannot run here.
 * The scanner decodes for real with ZXing (com.google.zxing:core): QR codes and the other formats ZXing reads,
 * on a background thread; the task's listeners run on the main thread as with the real ML Kit.
 */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BarcodeScanning {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "standin-barcode");
        t.setDaemon(true);
        return t;
    });

    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient() {
        return new ZxingScanner();
    }

    private static final class ZxingScanner implements BarcodeScanner {
        private volatile boolean closed;

        @Override
        public Task<List<Barcode>> process(InputImage image) {
            if (closed) {
                return Tasks.forException(new IllegalStateException("This detector is already closed!"));
            }
            return Tasks.call(WORKER, () -> decode(image));
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    static List<Barcode> decode(InputImage image) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getLuminance(), image.getWidth(),
                image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        Set<String> seen = new LinkedHashSet<>();
        List<Barcode> found = new ArrayList<>();
        for (BinaryBitmap bitmap : new BinaryBitmap[]{new BinaryBitmap(new HybridBinarizer(source)),
                new BinaryBitmap(new GlobalHistogramBinarizer(source))}) {
            Result[] results;
            try {
                results = new GenericMultipleBarcodeReader(reader).decodeMultiple(bitmap, hints);
            } catch (NotFoundException e) {
                continue;
            }
            for (Result r : results) {
                if (seen.add(r.getBarcodeFormat() + "\u0000" + r.getText())) {
                    found.add(new Barcode(r.getText()));
                }
            }
            if (!found.isEmpty()) {
                break;
            }
        }
        return Collections.unmodifiableList(found);
    }
}
