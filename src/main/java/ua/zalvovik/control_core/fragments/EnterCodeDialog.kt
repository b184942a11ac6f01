/*
 * Shows a code-entry dialog over a blurred activity window and can offer biometric unlock of an
 * encrypted code stored for one device. Builder packs every setting except the callback into the
 * arguments Bundle, and onCreate reads them back into fields; the callback is set directly, and a
 * no-op one is used when none is given. onViewCreated binds the views, then updateBiometricPrompt
 * decides whether the fingerprint button and a BiometricPrompt exist; onResume starts the prompt
 * and onStop cancels it. Typed and decrypted codes both reach DialogCallback.onConfirmPressed,
 * with usedBiometric telling them apart, and onDismiss clears the blur before reporting onClosed.
 */
package ua.zalvovik.control_core.fragments

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Paint
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import java.io.File

import ua.zalvovik.control_core.R
import ua.zalvovik.control_core.app.Application
import ua.zalvovik.control_core.auth.CryptUtils

class EnterCodeDialog: EnterCodeBaseFragment(), View.OnClickListener {

    override val contentLayoutId: Int
        get() = R.layout.dialog_enter_code

    /**
     * Starts at 12 and is overwritten from the arguments in onCreate, so the Builder value wins
     * whenever arguments exist.
     */
    override var maxLength: Int = NOVA_DEFAULT_MAX_LENGTH

    /**
     * Not kept in the arguments, so after the system recreates the fragment this is null until
     * onCreate puts the no-op callback in its place.
     */
    private var callback: DialogCallback? = null

    private var title = ""
    private var titleView: TextView? = null
    /**
     * Defaults to false here but to true in Builder, so only an instance made without Builder
     * arguments starts non-cancelable by default.
     */
    private var cancelable = false
    /**
     * Stays -1 only when there are no arguments; Builder's own default is 0.
     */
    private var deviceId: Long = -1
    private var objectImageFile: File? = null
    private var deviceName = ""
    private var showForgotHint = false
    private var activeBiometric = false

    /**
     * Assigned in onViewCreated; updateBiometricPrompt writes to it, so that method must run only
     * once the view exists.
     */
    private lateinit var fingerprintButton: ImageButton
    private var closeBtn: View? = null

    /**
     * Null whenever biometric unlock is unavailable, which turns authenticateWithBiometric and the
     * cancel in onStop into no-ops.
     */
    private var biometricPrompt: BiometricPrompt? = null


    /**
     * The Boolean from onBackPressed decides dismissal: true lets the back key and the close
     * button close the dialog, false keeps it open.
     */
    interface DialogCallback {
        fun onConfirmPressed(dialog: EnterCodeDialog, code: String, usedBiometric: Boolean)
        fun onClosed()
        fun onBackPressed(): Boolean
    }

    class Builder {

        private var title: String = ""
        private var maxLength: Int = NOVA_DEFAULT_MAX_LENGTH
        private var activeBiometric: Boolean = false
        private var deviceId: Long = 0
        private var objectImageFile: File? = null
        private var deviceName: String = ""
        private var showForgotHint: Boolean = false
        private var cancelable: Boolean = true

        private var callback: DialogCallback? = null


        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        fun setMaxLength(maxLength: Int): Builder {
            this.maxLength = maxLength
            return this
        }

        fun setActiveBiometric(activeBiometric: Boolean): Builder {
            this.activeBiometric = activeBiometric
            return this
        }

        fun setDeviceId(deviceId: Long): Builder {
            this.deviceId = deviceId
            return this
        }

        fun setObjectImage(objectImage: File): Builder {
            this.objectImageFile = objectImage
            return this
        }

        fun setDeviceName(deviceName: String): Builder {
            this.deviceName = deviceName
            return this
        }

        fun setShowForgotHint(showForgotHint: Boolean): Builder {
            this.showForgotHint = showForgotHint
            return this
        }

        fun setCancelable(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        fun setCallback(callback: DialogCallback): Builder {
            this.callback = callback
            return this
        }

        fun build(): EnterCodeDialog {
            val dialog = EnterCodeDialog()

            val arguments = Bundle()

            arguments.putString(TITLE_KEY, title)
            arguments.putInt(MAX_LENGTH_KEY, maxLength)
            arguments.putBoolean(ACTIVE_BIOMETRIC_KEY, activeBiometric)
            arguments.putLong(DEVICE_ID_KEY, deviceId)
            // A null File may be stored; readFieldsFromArguments reads it with as? File, so it
            // comes back as null.
            arguments.putSerializable(OBJECT_IMAGE_FILE_KEY, objectImageFile)
            arguments.putString(DEVICE_NAME_KEY, deviceName)
            arguments.putBoolean(SHOW_FORGOT_HINT_KEY, showForgotHint)

            arguments.putBoolean(CANCELABLE_KEY, cancelable)

            dialog.setCallback(callback)


            dialog.arguments = arguments
            return dialog
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar)

        // Applied before any view exists and removed only in onDismiss, so the blur stays for the
        // dialog's whole life.
        setBlurBackground()
        if (arguments != null) {
            readFieldsFromArguments(requireArguments())
        }
        // The no-op callback returns false from onBackPressed, so a dialog without a
        // caller-supplied callback ignores both back and close.
        if (callback == null) {
            setCallback(null)
        }
    }

    private fun readFieldsFromArguments(args: Bundle) {
        title = args.getString(TITLE_KEY, "")
        maxLength = args.getInt(MAX_LENGTH_KEY, NOVA_DEFAULT_MAX_LENGTH)
        activeBiometric = args.getBoolean(ACTIVE_BIOMETRIC_KEY)
        deviceId = args.getLong(DEVICE_ID_KEY, -1)
        objectImageFile = args.getSerializable(OBJECT_IMAGE_FILE_KEY) as? File
        deviceName = args.getString(DEVICE_NAME_KEY, "")
        showForgotHint = args.getBoolean(SHOW_FORGOT_HINT_KEY)
        // getBoolean defaults to false, which matches the field's own default when the key is
        // missing.
        cancelable = args.getBoolean(CANCELABLE_KEY)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.object_name).let {
            it.text = deviceName
            it.visibility = if(deviceName.isNotEmpty())
                View.VISIBLE
            else
                View.GONE
        }

        // The photo view is optional in the layout, and the image is loaded only when the file is
        // present on disk.
        view.findViewById<ImageView>(R.id.object_photo)?.let {
            objectImageFile?.let { file ->
                if(file.exists()) {
                    setImageFile(it, file)
                }
            }
        }

        titleView = view.findViewById(R.id.password_dialog_title)
        titleView?.let {
            it.text = title
        }

        titleView?.let {
            it.visibility = if(title.isNotEmpty()) View.VISIBLE else View.GONE
        }
        fingerprintButton = view.findViewById(R.id.enter_pass_btn_fingerprint)
        view.findViewById<TextView>(R.id.forgot_password).run {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener(this@EnterCodeDialog)
            // INVISIBLE rather than GONE keeps the link's space in the layout, so the rest of the
            // layout does not shift.
            visibility = if(showForgotHint) View.VISIBLE else View.INVISIBLE
        }

        view.findViewById<View>(R.id.enter_pass_btn_fingerprint).setOnClickListener(this)

        closeBtn = view.findViewById<View>(R.id.close)?.apply {
            setOnClickListener(this@EnterCodeDialog)
        }

        // The isCancelable setter goes through the overridden setCancelable, which also shows or
        // hides closeBtn, so closeBtn must be found before this line.
        isCancelable = cancelable

        updateBiometricPrompt()
    }

    /**
     * The code argument is ignored; the current input value is read instead, and an empty input
     * never reaches the callback.
     */
    override fun onConfirm(code: String) {
        if(enterPassInput.value.isNotEmpty()) {
            callback?.onConfirmPressed(this, enterPassInput.value, false)
        }
    }

    override fun createEnterPassLayout(rootView: View): ViewGroup {
        return rootView.findViewById(R.id.enter_pass_input_layout)
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.forgot_password -> {
                showForgotCodeDialog()
            }
            R.id.enter_pass_btn_fingerprint -> {
                authenticateWithBiometric()
            }
            // Dismisses only when the callback agrees; with the no-op callback the close button
            // does nothing.
            R.id.close -> {
                callback?.let {
                    if(it.onBackPressed()) {
                        dismiss()
                    }
                }
            }
            else -> {
                super.onClick(v)
            }
        }
    }

    /**
     * Routes the hardware back key through the callback: a null callback gives null != false,
     * which is true, so back proceeds, and a callback returning false blocks it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object : Dialog(requireActivity(), theme) {
            @Deprecated("Deprecated in Java")
            @Suppress("DEPRECATION")
            override fun onBackPressed() {
                if (callback?.onBackPressed() != false)
                    super.onBackPressed()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Posting to the main executor runs authenticate after the current resume work; when no
        // prompt exists nothing happens.
        ContextCompat.getMainExecutor(requireContext()).execute {
            authenticateWithBiometric()
        }
    }

    override fun onStop() {
        super.onStop()
        // The cancel reaches the prompt as ERROR_CANCELED, which onAuthenticationError filters, so
        // leaving the screen shows no toast.
        ContextCompat.getMainExecutor(requireContext()).execute {
            biometricPrompt?.cancelAuthentication()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        removeBlurBackground()
        super.onDismiss(dialog)
        callback?.onClosed()
    }

    override fun setCancelable(cancelable: Boolean) {
        super.setCancelable(cancelable)

        closeBtn?.visibility = if(cancelable) View.VISIBLE else View.GONE
    }

    /**
     * The forgot-code dialog opens on top, and this dialog closes only if it is cancelable;
     * otherwise it stays underneath.
     */
    private fun showForgotCodeDialog() {
        ForgotCodeDialog().show(
            requireActivity().supportFragmentManager,
            "forgot_code_dialog"
        )

        if(isCancelable) {
            dismiss()
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun setCallback(callback: DialogCallback?) {
        if(callback == null) {
            this.callback = object: DialogCallback {
                override fun onConfirmPressed(
                    dialog: EnterCodeDialog,
                    code: String,
                    usedBiometric: Boolean
                ) {
                }

                override fun onClosed() {}

                override fun onBackPressed(): Boolean {
                    return false
                }
            }
        } else {
            this.callback = callback
        }
    }

    /**
     * Once the view exists only the text changes, and the visibility chosen in onViewCreated from
     * the old title is not recomputed.
     */
    fun setTitle(title: String) {
        if(titleView != null) {
            titleView!!.text = title
        } else {
            this.title = title
        }
    }

    fun clearText() {
        enterPassInput.clear()
    }

    private fun setImageFile(imageView: ImageView, imageFile: File) {
        @Suppress("DEPRECATION")
        UserProfileFragmentBase.BitmapAsyncTask(imageView).execute(imageFile)
    }

    /**
     * All three must hold: biometric is requested by arguments, the per-device flag is on, and an
     * encrypted code is stored. For deviceId 7 the flag key is obtainPrefsKey("use_fingerprint_7")
     * in the default preferences, and the code key is obtainPrefsKey("7") in the ENCR_DEV file.
     */
    private fun updateBiometricPrompt() {
        if(activeBiometric) {
            val encryptedCode = requireActivity().getSharedPreferences(ENCR_DEV, Context.MODE_PRIVATE)
                .getString(obtainPrefsKey(deviceId.toString()), "") ?: ""

            val useBiometric = PreferenceManager.getDefaultSharedPreferences(requireActivity())
                .getBoolean(obtainPrefsKey("${KEY_ENABLE_FINGERPRINT}_$deviceId"), false)

            // Accepts either strong or weak biometrics; any status other than BIOMETRIC_SUCCESS,
            // such as none enrolled, hides the button.
            val canAuthenticate = BiometricManager.from(requireContext())
                .canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG
                            or BiometricManager.Authenticators.BIOMETRIC_WEAK
                ) == BiometricManager.BIOMETRIC_SUCCESS

            if(useBiometric && encryptedCode.isNotEmpty() && canAuthenticate) {
                fingerprintButton.visibility = View.VISIBLE
                biometricPrompt = createBiometricPrompt(deviceId, encryptedCode)
            } else {
                fingerprintButton.visibility = View.GONE
                biometricPrompt = null
            }
        } else {
            fingerprintButton.visibility = View.GONE
            biometricPrompt = null
        }
    }

    private fun createBiometricPrompt(deviceId: Long, encryptedCode: String): BiometricPrompt {
        val executor = ContextCompat.getMainExecutor(requireContext())

        return BiometricPrompt(this, executor, createAuthenticationCallback(deviceId, encryptedCode))
    }

    private fun createAuthenticationCallback(deviceId: Long, encryptedCode: String): BiometricPrompt.AuthenticationCallback {
        return object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // Cancellations by the user or the system are not reported
                if(errorCode != BiometricPrompt.ERROR_USER_CANCELED
                    && errorCode != BiometricPrompt.ERROR_CANCELED
                    && errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    // Only real errors with a non-blank message are shown; cancellations by the
                    // user, the system or the negative button stay silent.
                    if (!errString.isBlank()) {
                        Toast.makeText(requireContext(), errString, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // The device id string is passed together with the stored ciphertext, so
                // decryption is bound to the same device whose code was read.
                val code = CryptUtils.decrypt(activity, deviceId.toString(), encryptedCode)

                // A null result drops the stored code, and the rebuild then reads an empty string,
                // so it hides the fingerprint button and sets the prompt to null, leaving typed
                // entry only.
                if (code == null) {
                    requireActivity().getSharedPreferences(ENCR_DEV, Context.MODE_PRIVATE)
                        .edit()
                        .remove(obtainPrefsKey(deviceId.toString()))
                        .apply()

                    updateBiometricPrompt()
                } else {
                    callback?.onConfirmPressed(this@EnterCodeDialog, code, true)
                }
            }
        }
    }

    /**
     * A negative button is required because no device-credential fallback is allowed, and
     * confirmation is off so a passive biometric succeeds without an extra tap.
     */
    private fun createPromptInfo(): BiometricPrompt.PromptInfo {
        @Suppress("DEPRECATION")
        return BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.biometric_login_title))
            .setConfirmationRequired(false)
            .setNegativeButtonText(getString(android.R.string.cancel))
            .build()
    }

    private fun authenticateWithBiometric() {
        biometricPrompt?.authenticate(createPromptInfo())
    }

    /**
     * The application context must be this app's Application class, otherwise the cast throws
     * ClassCastException.
     */
    private fun obtainPrefsKey(key: String): String {
        return (requireContext().applicationContext as Application).obtainPrefsKey(key)
    }

    /**
     * Blur with radius 20 on both axes works only on API 31 and higher; older systems show the
     * translucent theme without blur.
     */
    private fun setBlurBackground() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity?.window?.decorView?.setRenderEffect(
                RenderEffect.createBlurEffect(
                    20f,
                    20f,
                    Shader.TileMode.CLAMP
                )
            )
        }
    }

    private fun removeBlurBackground() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity?.window?.decorView?.setRenderEffect(null)
        }
    }

    companion object {

        const val TAG = "password_fragment"

        /**
         * Used as the default code length both by Builder and when arguments lack the key.
         */
        const val NOVA_DEFAULT_MAX_LENGTH = 12

        private const val TITLE_KEY = "title"
        private const val MAX_LENGTH_KEY = "max_length"
        private const val ACTIVE_BIOMETRIC_KEY = "active_biometric"
        private const val DEVICE_ID_KEY = "device_id"
        private const val OBJECT_IMAGE_FILE_KEY = "object_image_file"
        private const val DEVICE_NAME_KEY = "device_name"
        private const val SHOW_FORGOT_HINT_KEY = "show_forgot_hint"
        private const val CANCELABLE_KEY = "cancelable"

        /**
         * Name of the private SharedPreferences file that holds encrypted codes keyed by
         * obtainPrefsKey(deviceId).
         */
        const val ENCR_DEV = "encr_dev"
        /**
         * Prefix of the default-preferences flag; the device id is appended after an underscore
         * before obtainPrefsKey is applied.
         */
        const val KEY_ENABLE_FINGERPRINT = "use_fingerprint"
    }
}
