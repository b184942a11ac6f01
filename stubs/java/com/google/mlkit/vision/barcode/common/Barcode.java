/*
 * Stand-in for ML Kit (com.google.mlkit:barcode-scanning), whose on-device models cannot run here.
 * A barcode found in an image.
 */
package com.google.mlkit.vision.barcode.common;

/**
 * Holds only raw text; ML Kit's Barcode also gives format and bounds.
 */
public class Barcode {
    private final String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    /** The barcode's content as text, or null when it cannot be read as text. */
    public String getRawValue() {
        return rawValue;
    }
}
