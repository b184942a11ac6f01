/*
 * Collects a device access code of up to 12 characters on top of the shared code-entry base
 * fragment. Title, serial and user type come from the arguments bundle built by newInstance and
 * are read in onViewCreated. The factory-code link appears only when both serial and user type are
 * present. Long-pressing the input offers to paste clipboard text. Confirming passes the code to
 * the callback set through onConfirmPressed, which must be registered first.
 */
package ua.zalvovik.control_core.fragments.add_device

import android.annotation.SuppressLint
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView
import ua.zalvovik.control_core.R
import ua.zalvovik.control_core.fragments.EnterCodeBaseFragment
import ua.zalvovik.control_core.fragments.RoundConfirmAlertDialog
import ua.zalvovik.control_core.tasks.AddDeviceTask

class AddDeviceAccessCodeFragment : EnterCodeBaseFragment() {
    private var titleView: TextView? = null
    /**
     * The default is a no-op, so onConfirm has no effect until onConfirmPressed replaces it.
     */
    private var onConfirmCallback: (String) -> Unit = {}
    private var title: String = ""
    private var serial : String? = null
    private var userMode: AddDeviceTask.UserType? = null
    override val contentLayoutId: Int = R.layout.add_device_access_code_fragment
    override var maxLength: Int = 12

    override fun onConfirm(code: String) {
        onConfirmCallback.invoke(code)
    }

    override fun createEnterPassLayout(rootView: View): ViewGroup =
        rootView.findViewById(R.id.enter_pass_input_layout)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        titleView = view.findViewById(R.id.title)

        arguments?.let {
            // When arguments exist, this overwrites any title stored earlier by setTitle.
            title = it.getString(TITLE_KEY, "")
            serial = it.getString(SERIAL_KEY)
            userMode = it.getSerializable(USER_MODE_KEY) as? AddDeviceTask.UserType
        }

        // An empty title leaves the text the layout already defines.
        if (title.isNotEmpty()) {
            titleView!!.text = title
        }
        enterPassLayout.setOnLongClickListener {
            showCodePastePopup(it)
            true
        }

        val factoryAccessCodeBtn = view.findViewById<TextView>(R.id.enter_pass_factory_code)
        factoryAccessCodeBtn?.apply {
            // The factory-code link's visibility and click handler are set together, so
            // onFactoryAccessCodeClicked can only run when userMode and serial are non-null.
            val isVisible =  userMode != null && serial != null
            visibility = if (isVisible) View.VISIBLE else View.GONE
            if (isVisible) {
                paintFlags = factoryAccessCodeBtn.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                setOnClickListener {
                    onFactoryAccessCodeClicked()
                }
            }
        }
    }

    private fun showCodePastePopup(anchorView: View) {
        val clipboard =
            requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // A missing clip or a clip with no first item throws, which ends the method without
        // showing a popup.
        val pastedCode = try {
            clipboard.primaryClip!!.getItemAt(0).text.toString()
        } catch (_: Exception) {
            return
        }

        if (pastedCode.isEmpty()) return

        val popupWindow = PopupWindow(requireContext())
        val layout = layoutInflater.inflate(R.layout.popup_paste_text, null).apply {
            setOnClickListener {
                enterPassInput.value = pastedCode
                popupWindow.dismiss()
            }
        }


        popupWindow.contentView = layout
        // Measuring with unspecified specs gives the content's natural width, which is used below
        // to centre the popup.
        popupWindow.contentView.measure(0, 0)
        popupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
        popupWindow.width = WindowManager.LayoutParams.WRAP_CONTENT

        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(BitmapDrawable())

        // Example: with a 300-wide anchor and 100-wide content, the x offset is 100, which centres
        // the popup. The y offset lifts it by half the anchor's height, so the popup overlaps the
        // anchor.
        popupWindow.showAsDropDown(
            anchorView,
            (anchorView.width - popupWindow.contentView.measuredWidth) / 2,
            -anchorView.height / 2
        )
    }
    @SuppressLint("StringFormatInvalid")
    private fun onFactoryAccessCodeClicked() {
        val message = when(userMode!!) {
            AddDeviceTask.UserType.ADMIN -> getString(R.string.admin_factory_access_code_alert_message)
            AddDeviceTask.UserType.INSTALLER -> getString(R.string.installer_factory_access_code_alert_message)
        }
        RoundConfirmAlertDialog(requireContext())
            .setTitle(getString(R.string.factory_access_code_alert_title))
            .setMessage(message)
            .setPositiveButtonTitle(getString(R.string.next))
            .onPositiveButtonClicked {
                setFactoryAccessCode()
            }.show()
    }

    private fun setFactoryAccessCode() {
        // This repeats the visibility condition, so a dialog confirmed later still cannot build a
        // code from missing values.
        if (serial == null || userMode == null) return
        enterPassInput.value = factoryCodeFrom(serial!!, userMode!!)
    }

    fun onConfirmPressed(op: (String) -> Unit) {
        onConfirmCallback = op
    }

    /**
     * Before the view exists, the title is kept and applied in onViewCreated. After that, the
     * title is written straight to the view.
     */
    fun setTitle(title: String) {
        if (titleView != null) titleView?.text = title
        else this.title = title
    }

    companion object {

        const val TAG = "add_device_code_fragment"
        private const val TITLE_KEY = "title"
        private const val SERIAL_KEY = "serial"
        private const val USER_MODE_KEY = "user_mode"

        fun newInstance(title: String, serial: String, userMode: AddDeviceTask.UserType) =
            AddDeviceAccessCodeFragment().apply {
                arguments = Bundle().apply {
                    putString(TITLE_KEY, title)
                    putString(SERIAL_KEY, serial)
                    putSerializable(USER_MODE_KEY, userMode)
                }
            }

        /**
         * For ADMIN, "AB12345678" gives "5678", and a serial shorter than four characters is
         * returned whole. For INSTALLER, the full serial is the code.
         */
        fun factoryCodeFrom(serial: String, userMode: AddDeviceTask.UserType) =
            when (userMode) {
                AddDeviceTask.UserType.ADMIN -> serial.takeLast(4)
                AddDeviceTask.UserType.INSTALLER -> serial
            }
    }
}
