/*
 * A base dialog for typing a numeric code on an on-screen keypad, showing one green dot per
 * entered digit. onViewCreated builds an EnterPassInput whose setter reports every change to
 * onEnterPassUpdated; digit, clear and OK clicks edit that input or pass its value to onConfirm.
 * Each update resizes the dot row and enables OK once the code reaches the minimum length. The
 * typed code is kept across recreation in the saved-state bundle.
 */
package ua.zalvovik.control_core.fragments

import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import ua.zalvovik.control_core.R

abstract class EnterCodeBaseFragment : DialogFragment(), View.OnClickListener {
	protected lateinit var enterPassInput: EnterPassInput
	private lateinit var confirmBtn: View
	protected lateinit var enterPassLayout: ViewGroup

	protected abstract val contentLayoutId: Int
	protected abstract fun onConfirm(code: String)
	protected abstract var maxLength: Int
	protected abstract fun createEnterPassLayout(rootView: View): ViewGroup
	protected open fun getButtonsQty(): Int = 9
	protected open fun getNumberIdentifierPrefix(): String = "enter_pass_btn_"
	protected open fun getClearBtnIdentifier(): Int = R.id.enter_pass_btn_clear
	protected open fun getOkBtnIdentifier(): Int = R.id.enter_pass_btn_ok
	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		return inflater.inflate(contentLayoutId, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// The callback reads confirmBtn, which is assigned only further down; no update fires
		// before then, because nothing changes the input until restoreState or notifyForUpdate
		// runs.
		enterPassInput = EnterPassInput(maxLength) { onEnterPassUpdated(it) }
		enterPassLayout = createEnterPassLayout(view)
		// Digit buttons are looked up by name; each one carries its digit as the tag
		var i = 0
		// The bound is inclusive, so the default of 9 wires buttons with suffixes 0 through 9, ten
		// in all.
		while (i <= getButtonsQty()) {
			view.findViewById<View>(
				resources.getIdentifier(
					getNumberIdentifierPrefix() + i, "id", requireContext().packageName
				)
			).run {
				setOnClickListener(this@EnterCodeBaseFragment)
				tag = i
			}
			i++
		}

		confirmBtn = view.findViewById<View>(getOkBtnIdentifier()).apply {
			setOnClickListener(this@EnterCodeBaseFragment)
		}
		view.findViewById<View>(getClearBtnIdentifier()).apply {
			setOnClickListener(this@EnterCodeBaseFragment)
			setOnLongClickListener {
				enterPassInput.clear()
				return@setOnLongClickListener true
			}
		}

		if (savedInstanceState != null) {
			restoreState(savedInstanceState)
		}

		// Forces the dots and the OK state to match the current value even when nothing was
		// restored; for an empty value this disables OK.
		enterPassInput.notifyForUpdate()
	}

	protected open fun restoreState(savedInstanceState: Bundle) {
		// Falls back to an empty code when the key is absent.
		val code = savedInstanceState.getString(ACCESS_CODE_KEY, "")
		enterPassInput.value = code
	}

	override fun onSaveInstanceState(outState: Bundle) {
		outState.putString(ACCESS_CODE_KEY, enterPassInput.value)
		super.onSaveInstanceState(outState)
	}

	override fun onClick(v: View) {
		when (v.id) {
			// Clear and OK are matched by id first; any other clicked view with an Int tag is a
			// digit, so a tag of 7 appends "7".
			getClearBtnIdentifier() -> enterPassInput.removeLast()
			getOkBtnIdentifier() -> onConfirm(enterPassInput.value)
			else -> if (v.tag is Int) {
				enterPassInput.append(v.tag.toString())
			}
		}
	}

	protected open fun onEnterPassUpdated(code: String) {
		updateEnterPassLayout(code)
		confirmBtn.isEnabled = code.length >= MIN_ACCESS_CODE_LENGTH
	}

	/**
	 * Example: with 1 dot, "123" adds 2 dots; with 3 dots, "1" removes the views at index 2, then
	 * 1.
	 */
	private fun updateEnterPassLayout(value: String) {
		val childCount: Int = enterPassLayout.childCount
		if (value.isEmpty()) {
			enterPassLayout.removeAllViews()
		} else if (value.length > childCount) {
			repeat(value.length - childCount) {
				enterPassLayout.addView(createPassSymbolView())
			}
		} else if (value.length < childCount) {
			repeat(childCount - value.length) {
				enterPassLayout.removeViewAt(childCount - it - 1)
			}
		}
	}

/**
 * Builds a 12dp oval with half of 8dp as margin on each side, so neighbouring dots end up 8dp
 * apart.
 */
protected fun createPassSymbolView(): View {
	val layout = FrameLayout(requireContext()).apply {
		background = ShapeDrawable(OvalShape()).apply {
			paint.color = ContextCompat.getColor(requireContext(), R.color.green_light)
		}
	}

	val width = TypedValue.applyDimension(
		TypedValue.COMPLEX_UNIT_DIP,
		12f,
		layout.resources.displayMetrics
	).toInt()

	layout.layoutParams = LinearLayout.LayoutParams(width, width).apply {
		val sideMargin: Int = TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP,
			8f,
			layout.resources.displayMetrics
		).toInt() / 2

		marginStart = sideMargin
		marginEnd = sideMargin
	}
	return layout
}

/**
 * Holds the typed code and truncates it to maxLength on every assignment; with maxLength 4,
 * appending to "1234" leaves "1234". onUpdate fires on each assignment, even when the value does
 * not change.
 */
class EnterPassInput(
	private val maxLength: Int = 12,
	private val onUpdate: (String) -> Unit = {}
) {
	var value: String = ""
		set(newValue) {
			field = if (newValue.length > maxLength) {
				newValue.take(maxLength)
			} else {
				newValue
			}
			onUpdate(value)
		}

	fun removeLast() {
		value = value.dropLast(1)
	}

	fun append(new: String) {
		value = value + new
	}

	fun clear() {
		value = ""
	}

	fun notifyForUpdate() {
		onUpdate(value)
	}
}

companion object {
	/**
	 * A value of 1 enables OK for any non-empty code.
	 */
	const val MIN_ACCESS_CODE_LENGTH = 1
	private const val ACCESS_CODE_KEY = "access_code"
}}
