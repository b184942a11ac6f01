/*
 * Builds and shows a confirmation dialog with a custom rounded layout. The setters only store
 * values and return the same instance for chaining, and show() reads them, inflates the layout and
 * displays the dialog. A blank title or message hides its view, blank button titles fall back to
 * default strings, and each button runs its callback and then dismisses.
 */
package ua.zalvovik.control_core.fragments

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import ua.zalvovik.control_core.R

class RoundConfirmAlertDialog(private val context: Context) {
    private var mTitle: String = ""
    private var mMessage: String = ""
    private var mPositiveButtonTitle: String = ""
    private var mNegativeButtonTitle: String = ""
    private var onNegativeClicked: () -> Unit = {}
    private var onPositiveClicked: () -> Unit = {}
    /**
     * Cancelling the dialog without pressing a button runs neither click callback.
     */
    private var cancelable: Boolean = true

    fun show(): AlertDialog {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.rounded_confirm_dialog, null, false)

        dialogView.findViewById<TextView>(R.id.title).apply {
            this.text = mTitle
            // Whitespace-only text counts as blank, so its view is hidden too.
            isVisible = mTitle.isNotBlank()
        }
        dialogView.findViewById<TextView>(R.id.subtitle).apply {
            this.text = mMessage
            isVisible = mMessage.isNotBlank()
        }

        // Settings are read only here, so setters called after show() do not change the dialog
        // already shown.
        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(cancelable)
            .show()
            .apply {
                // A transparent window background leaves only the layout's own rounded background
                // visible.
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }

        dialogView.findViewById<TextView>(R.id.confirm_button).apply {
            text = mPositiveButtonTitle.ifBlank { context.getString(R.string.next) }
            setOnClickListener {
                // The callback runs before dismiss, so the dialog is still showing when it
                // executes.
                onPositiveClicked()
                dialog.dismiss()
            }
        }

        dialogView.findViewById<TextView>(R.id.cancel_button).apply {
            text = mNegativeButtonTitle.ifBlank { context.getString(android.R.string.cancel) }
            setOnClickListener {
                onNegativeClicked()
                dialog.dismiss()
            }
        }
        // Returned so the caller can dismiss it or attach further listeners.
        return dialog
    }

    fun setTitle(title: String): RoundConfirmAlertDialog {
        mTitle = title
        return this
    }

    fun setMessage(message: String): RoundConfirmAlertDialog {
        mMessage = message
        return this
    }

    fun onPositiveButtonClicked(op: () -> Unit): RoundConfirmAlertDialog {
        onPositiveClicked = op
        return this
    }

    fun onNegativeButtonClicked(op: () -> Unit): RoundConfirmAlertDialog {
        onNegativeClicked = op
        return this
    }

    fun setPositiveButtonTitle(title: String): RoundConfirmAlertDialog {
        mPositiveButtonTitle = title
        return this
    }

    fun setNegativeButtonTitle(title: String): RoundConfirmAlertDialog {
        mNegativeButtonTitle = title
        return this
    }

    fun setCancelable(cancelable: Boolean): RoundConfirmAlertDialog {
        this.cancelable = cancelable
        return this
    }
}
