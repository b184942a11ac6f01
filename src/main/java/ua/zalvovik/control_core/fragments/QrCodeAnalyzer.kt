/*
 * Runs the ML Kit barcode scanner on each camera frame and passes the raw value of the first
 * barcode found, or null when the frame holds none, to the callback.
 */
package ua.zalvovik.control_core.fragments

import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage

class QrCodeAnalyzer(
    private val scanner: BarcodeScanner,
    private val onQrCodeScanned: (String?) -> Unit
) : ImageAnalysis.Analyzer {

    @androidx.camera.core.ExperimentalGetImage
    override fun analyze(imageProxy: ImageProxy) {
        val mediaImage = imageProxy.image ?: return
        val inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)

        scanner.process(inputImage)
            .addOnSuccessListener { barcodes ->
                val barcode = barcodes.firstOrNull()
                // An empty result gives null here, so the callback fires for every successfully
                // scanned frame, while failed scans skip it.
                onQrCodeScanned(barcode?.rawValue)
            }
            .addOnFailureListener {
                Log.e("TAG", "analyze failed", it)
            }
            .addOnCompleteListener {
                imageProxy.image?.close()
                imageProxy.close()
            }
    }
}
