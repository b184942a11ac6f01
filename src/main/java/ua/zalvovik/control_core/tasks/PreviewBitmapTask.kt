/*
 * Makes a small preview from an image file of any size and overwrites that same file with it. On a
 * background thread it reads the EXIF orientation and the image bounds, decodes a subsampled
 * RGB_565 bitmap, scales its longer side down to 500 pixels, rotates it upright and saves it as
 * JPEG at quality 95. The resulting bitmap is kept in mBitmap so that onPostExecute, on the main
 * thread, can pass both file and bitmap to the listener set through setListener.
 */
package ua.zalvovik.control_core.tasks

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.AsyncTask
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Asynchronous downscaling and saving of "preview image". Original can be any size.
 */
internal class PreviewBitmapTask : AsyncTask<File, Void, File?>() {
	interface TaskListener {
		fun onTaskFinished(file: File?, bitmap: Bitmap?)
	}

	private var listener: TaskListener? = null
	private var mBitmap: Bitmap? = null

	override fun doInBackground(vararg params: File): File? {
		val file = params[0]
		// If the EXIF data can't be read, normal orientation is assumed and no rotation is done.
		val attribute: Int = try {
			val exif = ExifInterface(file.path)
			exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
		} catch (e: IOException) {
			e.printStackTrace()
			ExifInterface.ORIENTATION_NORMAL
		}

		//Decode image size
		val options = BitmapFactory.Options()
		options.inJustDecodeBounds = true
		BitmapFactory.decodeFile(file.path, options)
		// Taken from the full-size bounds and used later to keep the aspect ratio when scaling to
		// 500.
		val heightToWidth: Float = options.outHeight.toFloat() / options.outWidth

		// Decode file to fit 500:500, compress quality = 95
		val requiredHeight = 500
		val requiredWidth = 500
		var reducedSize = false

		//Find the sample size needed to fit the largest side into the required size.
		if (!(options.outWidth > requiredHeight && options.outHeight > requiredWidth) && options.inPreferredConfig == Bitmap.Config.RGB_565) {
			mBitmap = BitmapFactory.decodeFile(file.path)
			reducedSize = true
		} else {
			//Determine how much to scale down the image
			val power = Math.ceil(Math.max(options.outHeight, options.outWidth).toDouble() / requiredWidth)
			// For 4000x3000, ceil(4000 / 500) gives a sample size of 8, so the decoder produces
			// about 500x375.
			options.inSampleSize = if (power < 1) 1 else power.toInt()
		}
		if (!reducedSize) {
			options.inJustDecodeBounds = false
			options.inPreferredConfig = Bitmap.Config.RGB_565
			options.inDither = true
			mBitmap = BitmapFactory.decodeFile(file.absolutePath, options)
			if (mBitmap == null) {
				return null
			} else {
				// After the real decode, outHeight and outWidth describe the sampled bitmap.
				// Portrait example: 3000x2000 with ratio 1.5 scales to 333x500.
				if (options.outHeight > options.outWidth) {
					if (options.outHeight > requiredHeight) {
						//Now actually scale the bitmap to requiredHeight, depending on this bitmap's aspect ratio
						mBitmap = Bitmap
							.createScaledBitmap(
								mBitmap!!,
								(requiredWidth / heightToWidth).toInt(),
								requiredHeight,
								false
							)
					}
				} else {
					if (options.outWidth > requiredWidth) mBitmap = Bitmap
						.createScaledBitmap(
							mBitmap!!,
							requiredWidth,
							(requiredHeight * heightToWidth).toInt(),
							false
						)
				}

				//Save it.
				try {
					// Writes over the source file, so the original image is replaced by the
					// preview.
					val out = FileOutputStream(file)
					// Rotating after scaling means only the small bitmap is transformed.
					if (attribute != ExifInterface.ORIENTATION_NORMAL) mBitmap =
						rotateBitmap(mBitmap, attribute)
					mBitmap!!.compress(Bitmap.CompressFormat.JPEG, 95, out)
					out.close()
					Log.println(
						Log.DEBUG,
						"PreviewBitmapTask",
						"Bytes compressed: ${file.length()}"
					)
					return file
				} catch (e: IOException) {
					e.printStackTrace()
					return null
				}
			}
		}

		return file
	}

	override fun onPostExecute(file: File?) {
		super.onPostExecute(file)
		// Passes the last bitmap held in mBitmap along with the file, which is null when decoding
		// or saving failed.
		if (listener != null) listener!!.onTaskFinished(file, mBitmap)
	}

	fun setListener(listener: TaskListener) {
		this.listener = listener
	}

	/**
	 * Orientations other than 90, 180 and 270 degrees return the source unchanged.
	 */
	private fun rotateBitmap(source: Bitmap?, orientation: Int): Bitmap? {
		if (source == null) return null
		val matrix = Matrix()
		when (orientation) {
			ExifInterface.ORIENTATION_ROTATE_90 -> {
				matrix.postRotate(90f)
			}
			ExifInterface.ORIENTATION_ROTATE_180 -> {
				matrix.postRotate(180f)
			}
			ExifInterface.ORIENTATION_ROTATE_270 -> {
				matrix.postRotate(270f)
			}
			else -> return source
		}
		return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
	}
}
