/*
 * Shows a back-camera preview in a dialog and hands decoded QR values to a replaceable handler.
 * onCreateView binds the camera at once if permission is held, and otherwise asks for it and
 * dismisses on refusal. bindCamera waits for the camera provider, and then bindCameraUseCases
 * attaches a preview and a frame analyzer to the view's lifecycle.
 */
package ua.zalvovik.control_core.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.google.mlkit.vision.barcode.BarcodeScanning
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import ua.zalvovik.control_core.R

class QrCodeScannerDialog: DialogFragment() {

    private lateinit var previewView: PreviewView
    /**
     * The default handler ignores the value and dismisses. A handler set through onQrCodeScanned
     * replaces it, so that handler must dismiss the dialog itself if that is wanted.
     */
    private var onQrCodeScanned: (DialogFragment, String) -> Unit = { dialog, _ ->
        dialog.dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.qr_code_scanner, container, false)
            .also {
                previewView = it.findViewById(R.id.preview_view)

                // This is registered while the view is created, before the fragment starts. A
                // grant binds the camera, and a refusal closes the dialog.
                val requestPermissionLauncher = registerForActivityResult( ActivityResultContracts.RequestPermission() ) {
                    if (it)
                        bindCamera()
                    else
                        dismiss()
                }
                if (hasCameraPermission())
                    bindCamera()
                else
                    requestPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
    }

    private fun hasCameraPermission() = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    private fun bindCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())

        // The listener runs on the main executor, so the provider is read and the use cases are
        // bound on the main thread once the future completes.
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            bindCameraUseCases(cameraProvider)
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    private fun bindCameraUseCases(cameraProvider: ProcessCameraProvider) {
        val barcodeScanner = BarcodeScanning.getClient()
        val preview: Preview = Preview.Builder().build().also {
            it.setSurfaceProvider(previewView.surfaceProvider)
        }

        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()

        val analysisUseCase: ImageAnalysis = ImageAnalysis.Builder()
            .setTargetResolution(Size(previewView.width, previewView.height))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
        val backgroundExecutor: Executor = Executors.newSingleThreadExecutor()
        analysisUseCase.setAnalyzer(backgroundExecutor, QrCodeAnalyzer(barcodeScanner) {
            // Null values are dropped here. Analysis keeps running after a hit, so the handler can
            // be called again for later frames until the dialog goes away.
            it?.run {
                onQrCodeScanned(this@QrCodeScannerDialog, this)
            }
        })

        try {
            // Binding to the view's lifecycle stops the camera when the dialog view is destroyed.
            // A failure is only printed and leaves the dialog open without a camera.
            cameraProvider.bindToLifecycle(
                viewLifecycleOwner,
                cameraSelector,
                preview,
                analysisUseCase
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun onQrCodeScanned(op: (DialogFragment, String) -> Unit) {
        onQrCodeScanned = op
    }

    companion object {
        const val TAG = "QrCodeScannerDialog"
    }

}
