/*
 * Runs a step-by-step wizard that adds a device: serial number, name, photo, an optional user-mode
 * choice, then an access code, plus a FAILED summary stage for retrying. The single stage field
 * drives everything: commit() moves forward, onBackPressed() moves back, and updateUi() hides
 * every step layout and shows the one for the current stage. The access-code step is a separate
 * fragment placed in the parent fragment manager under a fixed tag, so it is added and removed
 * alongside stage changes. The final commit runs AddDeviceTask; on success, preferences and any
 * temporary photo are saved before onDeviceAdded pops the fragment and may offer to change a
 * factory access code. Subclasses supply credentials and preference storage, and the wizard state
 * survives recreation through the saved-instance Bundle.
 */
package ua.zalvovik.control_core.fragments.add_device

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.annotation.LayoutRes
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File

import ua.zalvovik.control_core.R
import ua.zalvovik.control_core.app.Application
import ua.zalvovik.control_core.auth.CryptUtils
import ua.zalvovik.control_core.auth.Progressable
import ua.zalvovik.control_core.fragments.AddDeviceFragmentBase
import ua.zalvovik.control_core.fragments.EnterCodeDialog
import ua.zalvovik.control_core.fragments.QrCodeScannerDialog
import ua.zalvovik.control_core.fragments.RoundConfirmAlertDialog
import ua.zalvovik.control_core.models.Device
import ua.zalvovik.control_core.models.UserCredentials
import ua.zalvovik.control_core.tasks.AddDeviceTask
import ua.zalvovik.control_core.tasks.AddDeviceTask.UserType
import ua.zalvovik.control_core.tasks.ChangeAccessCodeTaskV2
import ua.zalvovik.control_core.tasks.CommitTmpFileTask
import ua.zalvovik.control_core.tasks.GetSessionIdSocketTask
import ua.zalvovik.control_core.tasks.PreviewBitmapTask

/**
 * Subclasses plug in credentials and preference storage through the abstract members;
 * onProgressBegin and onProgressFinish, called around the network tasks, come from Progressable.
 */
abstract class AddDeviceBaseFragment : Fragment(), Progressable {
    /**
     * Forward order is SERIAL, NAME, PHOTO, USER_MODE, ACCESS_CODE; FAILED is reached only after
     * an add has failed, and from its summary the user can reopen any earlier step.
     */
    private enum class Stage {
        SERIAL, NAME, PHOTO, USER_MODE, ACCESS_CODE, FAILED
    }

    private var stage = Stage.SERIAL
    /**
     * Preset through selectUserType by subclasses and changed by the radio buttons; it picks the
     * access-code title, the factory code and the role sent to AddDeviceTask.
     */
    private var userTypeSelected = UserType.ADMIN
    private var useFingerprint = false
    /**
     * Holds the photo chosen in the dialog; it is copied to its permanent place only after a
     * successful add, and null means no photo.
     */
    private var tmpPhoto: File? = null
    /**
     * Starts empty; addDevice sends it to AddDeviceTask and saves it to preferences, and
     * checkFactoryCode compares it with the factory code.
     */
    internal var accessCode = ""
    /**
     * Sticky once a failed add sets it: from then on, both commit and back from any editing stage
     * lead to the FAILED summary instead of the next or previous step.
     */
    private var failedToAdd = false

    /**
     * Overriding this to false skips USER_MODE in both directions, so PHOTO leads straight to
     * ACCESS_CODE, and hides the layout and its row in the failed summary.
     */
    protected open val userModeAvailable = true

    @get:LayoutRes
    protected open val fragmentLayoutResource: Int
        get() = R.layout.add_device_fragment_new
    protected abstract val userCredentials: UserCredentials
    /**
     * Checked live on every serial keystroke to flag duplicates, while isSerialAlreadyAdded is
     * checked once when the serial step is committed.
     */
    protected abstract fun isDeviceAlreadyAdded(deviceId: String?): Boolean
    /**
     * Called after a successful add with the entered code, the fingerprint choice and the serial;
     * removeDevicePreferences runs just before it for the same serial.
     */
    protected abstract fun saveDevicePreferences(code: String?, useFingerprint: Boolean, deviceId: String?)
    protected abstract fun removeDevicePreferences(deviceId: String)
    protected abstract fun isSerialAlreadyAdded(serial: String): Boolean

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(fragmentLayoutResource, container, false)
    }

    protected fun selectUserType(type: UserType) {
        userTypeSelected = type
    }

    override fun onViewCreated(root: View, savedInstanceState: Bundle?) {
        super.onViewCreated(root, savedInstanceState)
        // Tied to viewLifecycleOwner, so the callback goes away with the view; when onBackPressed
        // returns false it disables itself and pops this fragment, so the press is not handled by
        // it again.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (!onBackPressed()) {
                        isEnabled = false
                        parentFragmentManager.popBackStack()
                    }
                }
            })
        // Each restored value falls back to a default when its key is missing, for example
        // Stage.SERIAL for the stage and an empty access code.
        if (savedInstanceState != null) {
            stage = savedInstanceState.getSerializable(STAGE_KEY) as? Stage ?: Stage.SERIAL
            userTypeSelected = savedInstanceState.getSerializable(USER_TYPE_KEY) as? UserType ?: UserType.INSTALLER
            accessCode = savedInstanceState.getString(ACCESS_CODE_KEY, "")
            useFingerprint = savedInstanceState.getBoolean(USE_FINGERPRINT_KEY, false)
            failedToAdd = savedInstanceState.getBoolean(FAILED_TO_ADD_KEY, false)
            // Only a saved path is acted on: the bitmap is reloaded off the saved file, and
            // tmpPhoto is set again only if both the file and the bitmap come back non-null.
            val photoFilePath = savedInstanceState.getString(PHOTO_FILE_PATH_KEY, "")
            if (photoFilePath.isNotEmpty()) {
                val photoFile = File(photoFilePath)
                val task = PreviewBitmapTask()
                task.setListener(object : PreviewBitmapTask.TaskListener {
                    override fun onTaskFinished(file: File?, bitmap: Bitmap?) {
                        if (file != null && bitmap != null) {
                            tmpPhoto = file
                            photoView.setImageBitmap(bitmap)
                        }
                    }
                })
                task.execute(photoFile)
            }
        }
        // Views are bound after the state is restored; the stage is rendered later by updateUi in
        // onResume.
        initViews(root)
    }

    /**
     * Returns true when the back press was handled inside the wizard and false when the fragment
     * should be left, which happens at SERIAL, at FAILED, or when already back at the start; for
     * example, ACCESS_CODE with userModeAvailable false steps back to PHOTO.
     */
    protected fun onBackPressed(): Boolean {
        // the stage being left, before stepping back
        val previousStage = stage
        // After a failed add, back from any editing stage jumps to the summary rather than the
        // previous step, and a second back from FAILED returns false.
        if (failedToAdd && stage != Stage.FAILED) {
            stage = Stage.FAILED
        } else {
            when (stage) {
                Stage.FAILED, Stage.SERIAL -> return false
                Stage.NAME -> stage = Stage.SERIAL
                Stage.PHOTO -> stage = Stage.NAME
                Stage.USER_MODE -> stage = Stage.PHOTO
                Stage.ACCESS_CODE -> stage =
                    if (userModeAvailable) Stage.USER_MODE else Stage.PHOTO
            }
        }
        // Leaving ACCESS_CODE in either direction must also take the separate access-code fragment
        // off screen, because updateUi only hides this fragment's own layouts.
        if (previousStage == Stage.ACCESS_CODE) {
            tryRemoveAccessCodeFragment()
        }
        updateUi()
        return true
    }

    private fun tryRemoveAccessCodeFragment() {
        val accessCodeFragment =
            parentFragmentManager.findFragmentByTag("add_device_code_fragment")
        // Skipping the removal once state is saved keeps commit() from throwing
        // IllegalStateException after onSaveInstanceState.
        if (accessCodeFragment != null && accessCodeFragment.isAdded && !accessCodeFragment.isStateSaved) {
            parentFragmentManager.beginTransaction().remove(accessCodeFragment).commit()
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-rendering on every resume also draws the stage restored in onViewCreated.
        updateUi()
    }

    override fun onDestroy() {
        // Removes the access-code fragment so it does not stay in the parent manager after this
        // fragment is gone.
        tryRemoveAccessCodeFragment()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the path is stored; the file stays on disk, and onViewCreated reloads it.
        if (tmpPhoto != null) {
            outState.putString(PHOTO_FILE_PATH_KEY, tmpPhoto!!.absolutePath)
        }
        outState.putSerializable(STAGE_KEY, stage)
        outState.putSerializable(USER_TYPE_KEY, userTypeSelected)
        outState.putString(ACCESS_CODE_KEY, accessCode)
        outState.putBoolean(USE_FINGERPRINT_KEY, useFingerprint)
        outState.putBoolean(FAILED_TO_ADD_KEY, failedToAdd)
        super.onSaveInstanceState(outState)
    }

    private lateinit var serialLayout: View
    private lateinit var serialError: TextView
    private lateinit var serialView: EditText
    private lateinit var nameLayout: View
    private lateinit var nameView: EditText
    private lateinit var photoLayout: View
    private lateinit var photoView: CircleImageView
    private lateinit var userModeLayout: View
    /**
     * adminModeBtn and installerModeBtn are bound only when userModeAvailable is true, and
     * updateUi touches them only at USER_MODE, which is unreachable otherwise.
     */
    private lateinit var adminModeBtn: RadioButton
    private lateinit var installerModeBtn: RadioButton
    private lateinit var commitButton: Button
    private lateinit var failedLayout: View
    private fun initViews(root: View) {
        //serialnum
        serialLayout = root.findViewById(R.id.add_device_serial_layout)
        serialError = root.findViewById(R.id.add_device_serial_error)
        serialView = root.findViewById(R.id.add_device_serial)
        // Reacts only at SERIAL and enables Next only for exactly UID_LENGTH characters that are
        // not already added: eight digits keep it disabled, and nine new digits enable it.
        serialView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (stage == Stage.SERIAL) {
                    val error = checkDeviceAlreadyAdded(s)
                    val enabled = s != null && s.length == UID_LENGTH && !error
                    commitButton.isEnabled = enabled
                }
            }
        })
        // The scanner writes into serialView, so the watcher above validates scanned values the
        // same way as typed ones.
        root.findViewById<View>(R.id.add_device_serial_scanner).setOnClickListener { openSerialScanner() }
        //name
        nameLayout = root.findViewById(R.id.add_device_name_layout)
        nameView = root.findViewById(R.id.add_device_name)
        // A name needs at least MIN_TITLE_LENGTH characters: "ab" leaves Next disabled, while
        // "abc" enables it.
        nameView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (stage == Stage.NAME) {
                    commitButton.isEnabled = s != null && s.length >= MIN_TITLE_LENGTH
                }
            }
        })
        //photo
        photoLayout = root.findViewById(R.id.add_device_photo_layout)
        photoView = root.findViewById(R.id.add_device_photo)
        photoView.setOnClickListener { showDevicePhotoDialog() }
        root.findViewById<TextView>(R.id.add_device_photo_title)
            .setOnClickListener { showDevicePhotoDialog() }
        // The "later" link clears any chosen photo and commits, which is the only way past PHOTO
        // without a photo because Next stays disabled there until one is picked.
        root.findViewById<TextView>(R.id.add_device_photo_later).apply {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener {
                tmpPhoto = null
                commit()
            }
        }
        //user mode
        userModeLayout = root.findViewById(R.id.add_device_user_mode_layout)
        userModeLayout.isVisible = userModeAvailable
        if (userModeAvailable) {
            adminModeBtn = root.findViewById(R.id.add_device_admin_mode)
            adminModeBtn.setOnClickListener { userTypeSelected = UserType.ADMIN }
            installerModeBtn = root.findViewById(R.id.add_device_installer_mode)
            installerModeBtn.setOnClickListener { userTypeSelected = UserType.INSTALLER }
        }
        //commit btn
        commitButton = root.findViewById(R.id.add_device_commit_button)
        commitButton.setOnClickListener { commit() }
        //failed layout
        failedLayout = root.findViewById(R.id.add_device_failed_layout)
        // Each summary row reopens its stage; failedToAdd stays set, so committing that stage
        // returns to FAILED, where Repeat retries with the edited values.
        failedLayout.findViewById<View>(R.id.add_device_failed_serial).apply {
            findViewById<TextView>(R.id.title).setText(R.string.serial_num)
            setOnClickListener { onFailedItemClicked(Stage.SERIAL) }
        }
        failedLayout.findViewById<View>(R.id.add_device_failed_name).apply {
            findViewById<TextView>(R.id.title).setText(R.string.object_name)
            setOnClickListener { onFailedItemClicked(Stage.NAME) }
        }
        failedLayout.findViewById<View>(R.id.add_device_failed_user).apply {
            findViewById<TextView>(R.id.title).setText(R.string.user)
            setOnClickListener { onFailedItemClicked(Stage.USER_MODE) }
            isVisible = userModeAvailable
        }
        failedLayout.findViewById<View>(R.id.add_device_failed_code).apply {
            setOnClickListener { onFailedItemClicked(Stage.ACCESS_CODE) }
        }
    }

    /**
     * Returns the subclass verdict on the current text and mirrors it in the error label and the
     * field background.
     */
    private fun checkDeviceAlreadyAdded(s: Editable?): Boolean {
        val error = isDeviceAlreadyAdded(s.toString())
        if (error) {
            serialError.visibility = View.VISIBLE
            serialView.setBackgroundResource(R.drawable.rounded_edittext_back_error)
        } else {
            serialError.visibility = View.GONE
            serialView.setBackgroundResource(R.drawable.rounded_edittext_back)
        }
        return error
    }

    /**
     * Advances the wizard one stage and re-renders it; at ACCESS_CODE and FAILED it starts the
     * actual add instead.
     */
    internal fun commit() {
        if (failedToAdd && stage != Stage.FAILED) {
            stage = Stage.FAILED
            updateUi()
            return
        }
        when (stage) {
            Stage.SERIAL -> {
                val serialString = serialView.text.toString()
                // A duplicate serial only shows a toast and leaves the stage at SERIAL.
                if (isSerialAlreadyAdded(serialString)) {
                    val info = getString(R.string.device_serial_already_exist)
                    showInfoMessage(info)
                } else {
                    stage = Stage.NAME
                }
            }
            Stage.NAME -> {
                stage = Stage.PHOTO
            }
            Stage.PHOTO -> {
                stage =
                    if (userModeAvailable) Stage.USER_MODE else Stage.ACCESS_CODE
            }
            Stage.USER_MODE -> {
                stage = Stage.ACCESS_CODE
            }
            // When biometrics are available, the fingerprint question comes first, and both
            // answers go on to addDevice, so useFingerprint is always set explicitly before the
            // add.
            Stage.ACCESS_CODE -> {
                val app = requireContext().applicationContext as Application
                if (app.isBiometricAvailable) {
                    showUseFingerprintDialog()
                } else {
                    addDevice()
                }
            }
            Stage.FAILED -> {
                addDevice()
            }
        }
        // Runs even after addDevice has started; if the task fails, its listener sets FAILED and
        // calls updateUi again.
        updateUi()
    }

    private fun showUseFingerprintDialog() {
        val context = requireContext()
        RoundConfirmAlertDialog(context)
            .setMessage(getString(R.string.enable_use_fingerprint))
            .setPositiveButtonTitle(getString(R.string.allow))
            .setNegativeButtonTitle(getString(R.string.later))
            .onPositiveButtonClicked {
                useFingerprint = true
                addDevice()
            }
            .onNegativeButtonClicked {
                useFingerprint = false
                addDevice()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Serial and name are read from the views at call time, so edits made from the failed summary
     * are used on retry.
     */
    private fun addDevice() {
        val serialNum = serialView.text.toString()
        val deviceName = nameView.text.toString()
        onProgressBegin()
        AddDeviceTask(serialNum, deviceName, accessCode, userTypeSelected)
            .setSuccessfulListener { _, _ ->
                CryptUtils.removeEntry(serialNum)
                // Once detached, it stops before touching preferences, the photo or the UI.
                if (activity == null) {
                    return@setSuccessfulListener
                }
                // Removing first and then saving replaces any stale preferences stored under the
                // same serial.
                removeDevicePreferences(serialNum)
                saveDevicePreferences(accessCode, useFingerprint, serialNum)
                // With a photo, progress stays shown until the copy finishes, and onDeviceAdded
                // then runs from saveDevicePhoto's success callback.
                if (tmpPhoto != null) {
                    saveDevicePhoto(serialNum)
                } else {
                    onProgressFinish()
                    onDeviceAdded()
                }
            }
            .setFailedListener { task ->
                onProgressFinish()
                // Marks the failure permanently for this wizard and shows the summary along with
                // the task's status text.
                failedToAdd = true
                stage = Stage.FAILED
                updateUi()
                val error = task.getStatusCodeString(context)
                showInfoMessage(error)
            }.execute()
    }

    /**
     * Copies the temporary photo to the device's photo path, built from the external user id and
     * the serial; if the copy fails, only a toast appears and the fragment stays open.
     */
    private fun saveDevicePhoto(serialNum: String) {
        val destFile = Device.getPhoto(requireContext(), userCredentials.uidExternal, serialNum)
        val commitTmpFileTask = CommitTmpFileTask(activity)
        commitTmpFileTask.onFailure {
            onProgressFinish()
            showInfoMessage(getString(R.string.data_not_saved))
        }
        commitTmpFileTask.onSuccess {
            onProgressFinish()
            onDeviceAdded()
        }
        commitTmpFileTask.execute(tmpPhoto, destFile)
    }

    /**
     * Open for subclasses; the base checks for a factory code, pops this fragment and confirms
     * with a toast.
     */
    protected open fun onDeviceAdded() {
        if (activity == null) {
            return
        }
        checkFactoryCode()
        parentFragmentManager.popBackStack()
        showInfoMessage(getString(R.string.data_saved))
    }

    /**
     * Every stage starts from the baseline set by resetUiComponents, so each branch only has to
     * state what differs.
     */
    private fun updateUi() {
        resetUiComponents()
        when (stage) {
            Stage.SERIAL -> {
                // Setting the field to its own text fires the TextWatcher again, which recomputes
                // the Next button that resetUiComponents just enabled.
                serialView.setText(serialView.text)
                serialLayout.visibility = View.VISIBLE
            }
            Stage.NAME -> {
                nameView.setText(nameView.text)
                nameLayout.visibility = View.VISIBLE
                nameView.requestFocus()
            }
            Stage.PHOTO -> {
                // At PHOTO, Next is enabled only once a photo exists, so a restored tmpPhoto
                // enables it right away.
                commitButton.isEnabled = tmpPhoto != null
                photoLayout.visibility = View.VISIBLE
                hideKeyboard(photoLayout)
            }
            Stage.USER_MODE -> {
                userModeLayout.visibility = View.VISIBLE
                // Checks the radio button matching the stored choice, so coming back to this step
                // shows the earlier selection.
                when (userTypeSelected) {
                    UserType.ADMIN -> {
                        adminModeBtn.isChecked = true
                    }
                    UserType.INSTALLER -> {
                        installerModeBtn.isChecked = true
                    }
                }
            }
            Stage.ACCESS_CODE -> {
                // The access-code fragment provides its own confirm action, so this fragment's
                // Next button is hidden.
                commitButton.visibility = View.GONE
                showAccessCodeView()
            }
            Stage.FAILED -> {
                // At FAILED the same button reads Repeat, and commit turns it into a new addDevice
                // call.
                commitButton.setText(R.string.repeat)
                failedLayout.visibility = View.VISIBLE
                hideKeyboard(failedLayout)
                updateFailedLayout()
            }
        }
    }

    private fun resetUiComponents() {
        commitButton.visibility = View.VISIBLE
        commitButton.setText(R.string.next)
        commitButton.isEnabled = true
        serialLayout.visibility = View.GONE
        nameLayout.visibility = View.GONE
        photoLayout.visibility = View.GONE
        userModeLayout.visibility = View.GONE
        failedLayout.visibility = View.GONE
    }

    /**
     * Reuses the tagged fragment if present and sets its confirm callback again each time, since
     * the found instance may have been recreated; it is added to R.id.container only when it is
     * not already added.
     */
    private fun showAccessCodeView() {
        val captchaFragment = getAddDeviceAccessCodeFragment()
        captchaFragment.onConfirmPressed(AddDeviceBaseFragmentShowAccessCodeViewClosure(captchaFragment, this))
        if (!captchaFragment.isAdded) {
            parentFragmentManager.beginTransaction()
                .add(R.id.container, captchaFragment, "add_device_code_fragment")
                .commit()
        }
    }

    /**
     * The title is chosen only when a new fragment is created, so a fragment found by tag keeps
     * the title it was given for the earlier user type.
     */
    private fun getAddDeviceAccessCodeFragment(): AddDeviceAccessCodeFragment {
        var captchaFragment =
            parentFragmentManager.findFragmentByTag("add_device_code_fragment") as? AddDeviceAccessCodeFragment
        if (captchaFragment == null) {
            val title = when (userTypeSelected) {
                UserType.INSTALLER -> {
                    getString(R.string.enter_installer_access_code)
                }
                UserType.ADMIN -> {
                    getString(R.string.enter_admin_access_code)
                }
            }
            val serialNum = serialView.text.toString()
            captchaFragment = AddDeviceAccessCodeFragment.newInstance(
                title,
                serialNum,
                userTypeSelected
            )
        }
        return captchaFragment
    }

    private fun hideKeyboard(root: View) {
        val activity = activity ?: return
        val inputMethodManager = activity
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(root.windowToken, 0)
    }

    private fun openSerialScanner() {
        QrCodeScannerDialog().apply {
            onQrCodeScanned { dialog, value ->
                dialog.dismiss()
                serialView.setText(extractSerialNumber(value))
            }
        }.show(parentFragmentManager, "QrCodeScannerDialog")
    }

    /**
     * Takes the nine characters at indices 3 to 11 and accepts them only if all are digits:
     * "ABC123456789XYZ" gives "123456789", while a string shorter than 12 characters or with a
     * letter in that range gives null.
     */
    private fun extractSerialNumber(result: String?): String? {
        if (result != null && result.length >= 12) {
            val substring = result.substring(3, 12)
            var set = true
            for (c in substring) {
                if (!Character.isDigit(c)) {
                    set = false
                    break
                }
            }
            return if (set) substring else null
        }
        return null
    }

    /**
     * A chosen photo becomes tmpPhoto and enables Next; deleting it restores the placeholder
     * image, clears tmpPhoto and disables Next again.
     */
    private fun showDevicePhotoDialog() {
        val devicePhotoDialog = AddDeviceFragmentBase.DevicePhotoDialog()
        devicePhotoDialog.setTransferToStorage(false)
        devicePhotoDialog.addFinishedListener { drawable1: Drawable? ->
            photoView.setImageDrawable(drawable1)
            val newPhoto = devicePhotoDialog.getFileName(devicePhotoDialog.context)
            tmpPhoto = newPhoto
            commitButton.isEnabled = true
        }
        devicePhotoDialog.addDeletedListener {
            photoView.setImageResource(R.drawable.ic_object)
            commitButton.isEnabled = false
            tmpPhoto = null
        }
        devicePhotoDialog.show(parentFragmentManager, PHOTO_DIALOG_TAG)
    }

    private fun onFailedItemClicked(it: Stage) {
        stage = it
        updateUi()
    }

    /**
     * Fills the summary subtitles from the current field values and the selected role, so the
     * summary reflects any edits made before retrying.
     */
    private fun updateFailedLayout() {
        val serialNum =
            failedLayout.findViewById<View>(R.id.add_device_failed_serial).findViewById<TextView>(R.id.subtitle)
        serialNum.text = serialView.text
        val name =
            failedLayout.findViewById<View>(R.id.add_device_failed_name).findViewById<TextView>(R.id.subtitle)
        name.text = nameView.text
        val userType = when (userTypeSelected) {
            UserType.ADMIN -> {
                getString(R.string.admin)
            }
            UserType.INSTALLER -> {
                getString(R.string.installer)
            }
        }
        failedLayout.findViewById<View>(R.id.add_device_failed_user).findViewById<TextView>(R.id.subtitle).text =
            userType
    }

    private fun showInfoMessage(it: String) {
        Toast.makeText(activity, it, Toast.LENGTH_LONG).show()
    }

    /**
     * The factory code is computed from the serial and the selected user type, and a change is
     * suggested only when the entered code equals it exactly.
     */
    private fun checkFactoryCode() {
        val serialNum = serialView.text.toString()
        val defaultFactoryCode = AddDeviceAccessCodeFragment.factoryCodeFrom(
            serialNum,
            userTypeSelected
        )
        if (accessCode == defaultFactoryCode) {
            suggestToChangeFactoryCode(serialNum, accessCode)
        }
    }

    /**
     * Uses the activity and its supportFragmentManager, so the dialogs are not tied to this
     * fragment, which onDeviceAdded pops right after this call.
     */
    private fun suggestToChangeFactoryCode(serialNum: String, defaultCode: String) {
        val activity = activity ?: return
        RoundConfirmAlertDialog(activity)
            .setTitle(activity.getString(R.string.attention))
            .setMessage(activity.getString(R.string.change_factory_code_msg))
            .setPositiveButtonTitle(activity.getString(R.string.confirm))
            .onPositiveButtonClicked {
                val changeCodeDialog = changeAccessCodeDialog(activity, serialNum, defaultCode)
                changeCodeDialog.show(activity.supportFragmentManager, "change_pass_dialog")
            }
            .show()
    }

    private fun changeAccessCodeDialog(
        context: Context,
        serialNum: String,
        defaultCode: String
    ): EnterCodeDialog {
        return EnterCodeDialog.Builder()
            .setCallback(AccessCodeChangeListener(context, serialNum, defaultCode))
            .setTitle(context.getString(R.string.enter_new_code))
            .setCancelable(true)
            .build()
    }

    /**
     * Handles a two-entry code change: the first input is kept and the second must match it; a
     * session id is then obtained with the old code before ChangeAccessCodeTaskV2 sets the new
     * one.
     */
    private class AccessCodeChangeListener(
        private val context: Context,
        private val serialNum: String,
        private val defaultCode: String
    ) :
        EnterCodeDialog.DialogCallback {

        private var newCode = ""
        /**
         * Moves from NEW_CODE_STAGE to REPEAT_CODE_STAGE after the first confirm and never moves
         * back.
         */
        private var stage = 0

        override fun onConfirmPressed(dialog: EnterCodeDialog, input: String, fingerprint: Boolean) {
            when (stage) {
                NEW_CODE_STAGE -> {
                    newCode = input
                    dialog.clearText()
                    dialog.setTitle(context.getString(R.string.enter_new_code_again))
                    stage = REPEAT_CODE_STAGE
                }
                REPEAT_CODE_STAGE -> {
                    dialog.dismiss()
                    // The dialog is dismissed before the comparison, so a mismatch ends the change
                    // with only a toast and no second attempt.
                    if (newCode == input) {
                        changeAccessCode()
                    } else {
                        Toast.makeText(
                            context,
                            R.string.access_code_not_match,
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                }
            }
        }

        private fun changeAccessCode() {
            // Logs in with the old default code to get the session id that the change task needs.
            GetSessionIdSocketTask(serialNum, defaultCode)
                .setSuccessfulListener { _, sid ->
                    if (sid != null) changeAccessCode(sid) else Toast.makeText(
                        context,
                        R.string.error_change_password,
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
                .setFailedListener { task ->
                    val error = task.getStatusCodeString(context)
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
                }
                .execute()
        }

        private fun changeAccessCode(sid: String) {
            // A nine-digit serial is at most 999999999, which fits in Int (up to 2147483647).
            val device = Device(serialNum.toInt())
            device.sessionId = sid
            ChangeAccessCodeTaskV2(device, defaultCode, newCode)
                .setSuccessfulListener { _, _ ->
                    Toast.makeText(context, R.string.data_saved, Toast.LENGTH_SHORT).show()
                }
                .setFailedListener { task ->
                    val error = task.getStatusCodeString(context)
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
                }.execute()
        }

        override fun onBackPressed() = true

        override fun onClosed() {}

        companion object {
            private const val NEW_CODE_STAGE = 0
            private const val REPEAT_CODE_STAGE = 1
        }
    }

    companion object {
        /**
         * Matches the length of the nine-character slice taken by extractSerialNumber and the
         * length that enables Next at SERIAL.
         */
        private const val UID_LENGTH = 9
        private const val MIN_TITLE_LENGTH = 3
        private const val PHOTO_DIALOG_TAG = "device_photo_dialog"
        private const val STAGE_KEY = "stage"
        private const val PHOTO_FILE_PATH_KEY = "photo_file_path"
        private const val USER_TYPE_KEY = "user_type"
        private const val ACCESS_CODE_KEY = "access_code"
        private const val USE_FINGERPRINT_KEY = "use_fingerprint"
        private const val FAILED_TO_ADD_KEY = "failed_to_add"
    }
}
