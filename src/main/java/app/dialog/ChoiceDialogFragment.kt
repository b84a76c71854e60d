/*
 * Builds a Material alert dialog from content a subclass supplies (a message, a tappable list, a
 * single- or multi-choice list, or a custom view) and reports the outcome through the fragment
 * result API. onCreateDialog reads the content, creates a matching ResultHolder that tracks the
 * current selection, and points the builder's item callbacks at it. When the dialog is shown, the
 * button handlers are replaced so that positive runs confirmSelection and negative runs
 * cancelSelection. The positive path sends the holder's saved state, the extras and a true flag
 * under getResultKey; the cancel paths send only the extras and a false flag. resultHolder is
 * assigned only in onCreateDialog, so anything that reads it must run after the dialog is created.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.R as AppcompatR
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import app.R
import dimension.dp
import app.extensions.getDimensionPx
import app.settings.SettingsHelper
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Subclasses configure the dialog by overriding the open getters. Most are read once in
 * onCreateDialog; getResultKey and getExtraBundle are read again each time a result is sent.
 */
abstract class ChoiceDialogFragment : DialogFragment() {
    /**
     * Both buttons are assigned only in the on-show listener, so setCancelableAndEnabled and
     * setPositiveEnabled affect no button until the dialog has been shown.
     */
    private var positiveButton: Button? = null
    private var negativeButton: Button? = null
    private val singleSelectionKey: String = SINGLE_SELECTION_KEY
    private val multiSelectionKey: String = MULTI_SELECTION_KEY

    /**
     * The value -1 means no theme, and onCreateDialog then uses the builder's default theme.
     */
    open fun getThemeResId(): Int = -1

    open fun getTitleText(): String? = null

    open fun getPositiveText(): String? = null

    open fun getNegativeText(): String? = null

    open fun onDialogReady(dialog: Dialog?) {
    }

    /**
     * When this is null or empty, both result paths still build a bundle but send nothing.
     */
    open fun getResultKey(): String? = null

    open fun getExtraBundle(): Bundle? = null

    /**
     * This is the key under which the single-selection holder stores the chosen index, so
     * receivers must read the same key.
     */
    open fun getSingleSelectionKey(): String = singleSelectionKey

    open fun getMultiSelectionKey(): String = multiSelectionKey

    /**
     * onCreateDialog applies this to the builder, to the fragment's isCancelable and to
     * touch-outside cancellation.
     */
    open fun isCancelableByDefault(): Boolean = true

    /**
     * Each variant chooses both the builder call made in onCreateDialog and the ResultHolder
     * created for it.
     */
    sealed class DialogContent {
        data class MessageContent(val text: String) : DialogContent()
        /**
         * Tapping an entry records its index and confirms at once; before any tap the holder
         * reports index 0.
         */
        data class Items(val items: List<CharSequence>) : DialogContent()
        /**
         * selectedIndex is the entry checked at open and the index reported if the user confirms
         * without tapping.
         */
        data class SingleSelectionContent(
            val items: List<CharSequence>,
            val selectedIndex: Int,
            val isCloseWhenSelected: Boolean
        ) : DialogContent(), Parcelable {
            companion object {

                @JvmField
                val CREATOR: Parcelable.Creator<SingleSelectionContent> = SingleSelectionCreator()
            }

            override fun describeContents(): Int = 0
            /**
             * Writes the count, then each text through TextUtils so that styled spans survive,
             * then the index, then the flag as 1 or 0. createFromParcel must read the values in
             * this same order.
             */
            override fun writeToParcel(out: Parcel, flags: Int) = out.run {
                writeInt(items.size)
                items.forEach { TextUtils.writeToParcel(it, out, flags) }
                writeInt(selectedIndex)
                writeInt(if (isCloseWhenSelected) 1 else 0)
            }
            class SingleSelectionCreator : Parcelable.Creator<SingleSelectionContent> {
                override fun createFromParcel(parcel: Parcel): SingleSelectionContent = parcel.run {
                    SingleSelectionContent(
                        items = List(readInt()) { TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel) },
                        selectedIndex = readInt(),
                        isCloseWhenSelected = readInt() != 0
                    )
                }
                override fun newArray(size: Int): Array<SingleSelectionContent?> = arrayOfNulls(size)
            }
        }
        /**
         * defaultSelect gives the checked state for each entry, position by position, and is
         * passed to the list as its initial checks.
         */
        data class MultipleSelectionContent(val items: List<CharSequence>, val defaultSelect: List<Boolean>) :
            DialogContent(), Parcelable {
            override fun describeContents(): Int = 0
            override fun writeToParcel(out: Parcel, flags: Int) = out.run {
                writeInt(items.size)
                items.forEach { TextUtils.writeToParcel(it, out, flags) }
                // Each list is written with its own count. For items [A, B] with [true, false],
                // the parcel holds 2, A, B, 2, 1, 0.
                writeInt(defaultSelect.size)
                defaultSelect.forEach { writeInt(if (it) 1 else 0) }
            }
            companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<MultipleSelectionContent> = MultipleSelectionCreator()
            }
            class MultipleSelectionCreator : Parcelable.Creator<MultipleSelectionContent> {
                override fun createFromParcel(parcel: Parcel): MultipleSelectionContent = parcel.run {
                    MultipleSelectionContent(
                        items = List(readInt()) { TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel) },
                        defaultSelect = List(readInt()) { readInt() != 0 }
                    )
                }
                override fun newArray(size: Int): Array<MultipleSelectionContent?> = arrayOfNulls(size)
            }
        }
        /**
         * A custom view gives no result data, so a positive result carries only the extras and the
         * flag.
         */
        data class CustomView(val view: View) : DialogContent()
    }
    /**
     * Returning null yields a dialog with only a title and buttons.
     */
    open fun getContent(): DialogContent? = null

    /**
     * putAll overwrites keys that are already present, so extras replace any selection value
     * stored under the same key.
     */
    private fun mergeExtras(bundle: Bundle) {
        getExtraBundle()?.also(bundle::putAll)
    }

    /**
     * You may also use this to enable / disable positive button.
     */
    fun setCancelableAndEnabled(enable: Boolean) {
        // Disabling also blocks cancellation by back press and by touching outside, and it shows a
        // progress drawable after the positive button's text; enabling removes that drawable.
        isCancelable = enable
        dialog?.setCancelable(enable)
        dialog?.setCanceledOnTouchOutside(enable)
        positiveButton?.isEnabled = enable
        // The context check protects the requireContext call used for the tint.
        if (!enable && context != null) {
            positiveButton?.apply {
                compoundDrawablePadding = 3.dp
                setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.anim_progress, 0)
            }?.compoundDrawables?.forEach { drawable ->
                if (drawable is Animatable) {
                    (drawable.mutate())
                        .also { DrawableCompat.setTint(it, SettingsHelper(requireContext()).appColorDarkValue) }
                    // mutate() keeps the tint from spreading to other drawables loaded from the
                    // same resource; the animation starts only after the tint is applied.
                    drawable.start()
                }
            }
        } else
            positiveButton?.apply {
                compoundDrawablePadding = 0
                setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
            }
        // The negative button follows the same flag, so the user cannot cancel while the dialog is
        // disabled.
        negativeButton?.isEnabled = enable
    }

    /**
     * This changes only the positive button, not cancelability or the progress drawable.
     */
    fun setPositiveEnabled(enable: Boolean) { positiveButton?.isEnabled = enable }

    companion object {
        /**
         * Keys are prefixed with the class's canonical name so they do not clash with keys a
         * subclass puts in its extras.
         */
        private val CANONICAL_CLASS_NAME = ChoiceDialogFragment::class.java.canonicalName
        private val MULTI_SELECTION_KEY = CANONICAL_CLASS_NAME + "_bundle_key_multi_selection"
        private val SINGLE_SELECTION_KEY = CANONICAL_CLASS_NAME + "_bundle_key_single_selection"
        private val POSITIVE_KEY = CANONICAL_CLASS_NAME + "_bundle_key_positive"

        /**
         * Inflates the same title layout that onCreateDialog uses, but with equal top and bottom
         * padding whatever the content is.
         */
        fun createTitleView(context: Context, title:String): View =
            LayoutInflater
                .from(context)
                .inflate(R.layout.sp_dialog_title, null)
                .apply {
                    findViewById<TextView>(R.id.dialog_title)?.apply {
                        text = title
                        val verticalPadding = 20.dp
                        setPadding(paddingLeft, verticalPadding, paddingRight, verticalPadding)
                    }
                }

        /**
         * Returns false for a null bundle and for bundles sent by the cancel path.
         */
        fun wasPositiveClicked(bundle: Bundle?) = bundle?.getBoolean(POSITIVE_KEY, false) ?: false
    }

    private sealed class ResultHolder {
        companion object ResultHolderFactory {
            /**
             * Each content type maps to the holder that can record its kind of selection.
             */
            fun create(content: DialogContent?, defaultSingleKey: String, defaultMultiKey: String): ResultHolder = when (content) {
                is DialogContent.MessageContent -> NoResultHolder()
                is DialogContent.Items -> SingleSelectionResultHolder(0, defaultSingleKey)
                is DialogContent.SingleSelectionContent -> SingleSelectionResultHolder(content.selectedIndex, defaultSingleKey)
                is DialogContent.MultipleSelectionContent -> MultiSelectionResultHolder(content.defaultSelect.toBooleanArray(), defaultMultiKey)
                is DialogContent.CustomView -> NoResultHolder()
                null -> NoResultHolder()
            }
        }
        private class NoResultHolder : ResultHolder() {
            override fun selectItem(index: Int) {
                // Do nothing
            }
            override fun saveState(): Bundle? = null
        }
        /**
         * The selection array is its own copy of defaultSelect, and each tap flips the same index
         * the list flips.
         */
        private class MultiSelectionResultHolder(private val selection: BooleanArray, private val bundleKey: String) : ResultHolder() {
            override fun selectItem(index: Int) {
                // For example, [false, true, false] becomes [true, true, false] after a tap on
                // index 0.
                selection[index] = !selection[index]
            }
            override fun saveState(): Bundle = Bundle().also { bundle ->
                bundle.putBooleanArray(bundleKey, selection)
            }

            // The positive button is only enabled while at least one item is checked
            override fun onDialogAttached(dialog: Dialog?) {
                (dialog as? AlertDialog)?.run {
                    // This runs on show and after every tap, so the positive button is disabled
                    // whenever no entry is checked.
                    getButton(Dialog.BUTTON_POSITIVE)?.apply { isEnabled = containsSelection(true) }
                }
            }

            fun containsSelection(value: Boolean): Boolean = selection.contains(value)
        }
        /**
         * The index is saved exactly as given, so the content's initial value is reported if the
         * user never taps.
         */
        private class SingleSelectionResultHolder(private var selectedIndex: Int, private val bundleKey: String) : ResultHolder() {
            override fun selectItem(index: Int) {
                selectedIndex = index
            }
            override fun saveState(): Bundle = Bundle().also { bundle ->
                bundle.putInt(bundleKey, selectedIndex)
            }
        }

        /**
         * Base no-op; only the multi-selection holder overrides it.
         */
        open fun onDialogAttached(dialog: Dialog?) {
        }
        abstract fun selectItem(index: Int)
        abstract fun saveState(): Bundle?
    }
    /**
     * Reading this before onCreateDialog has run throws UninitializedPropertyAccessException, for
     * example from performPositiveClick.
     */
    private lateinit var resultHolder: ResultHolder

    sealed class SizeSpec {
        object DefaultSizeSpec : SizeSpec()
    }

    /**
     * Returning null applies no background insets.
     */
    open fun getSizeSpec(): SizeSpec? = SizeSpec.DefaultSizeSpec

    /**
     * You may use this to cancel any interaction.
     */
    protected open fun cancelSelection() {
        // Overriding this changes what the negative button does.
        dismissWithCancel()
    }

    /**
     * Reached from the positive button, from a tap in an Items list, and from a single-choice tap
     * when isCloseWhenSelected is set.
     */
    protected open fun confirmSelection() {
        performPositiveClick()
    }

    fun dismissWithCancel() {
        // The result is sent before dismissal, so listeners receive it whether or not state has
        // already been saved.
        saveCancelResult()
        dismissAllowingStateLoss()
    }

    protected fun saveCancelResult() {
        Bundle().apply {
            mergeExtras(this)
            putBoolean(POSITIVE_KEY, false)
        }.also { bundle ->
            (getResultKey() ?: String()).takeIf { it.isNotEmpty() }?.also { key ->
                parentFragmentManager.setFragmentResult(key, bundle)
            }
        }
    }

    /**
     * If keepOpenAfterPositive returns true, the result is sent but the dialog stays open.
     */
    fun performPositiveClick(extraBundle: Bundle? = null) {
        performPositiveClickInternal(extraBundle)
        if (!keepOpenAfterPositive())
            dismissAllowingStateLoss()
    }

    protected fun performPositiveClickInternal(extraBundle: Bundle? = null) {
        (resultHolder.saveState() ?: Bundle()).also { result ->
            mergeExtras(result)
            // The flag is set after the extras are merged, so extras cannot override it;
            // extraBundle is merged last and can override anything, including the flag.
            result.putBoolean(POSITIVE_KEY, true)
            extraBundle?.also(result::putAll)
        }.also { bundle ->
            (getResultKey() ?: String()).takeIf { it.isNotEmpty() }?.also { key ->
                setFragmentResult(key, bundle)
            }
        }
    }

    open fun keepOpenAfterPositive(): Boolean = false

    /**
     * Also sends the cancel result when the framework reports a cancel, such as a back press.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        saveCancelResult()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Uses the themed builder only when getThemeResId returns a value other than -1.
        val builder = getThemeResId().takeIf { it != -1 }?.let { MaterialAlertDialogBuilder(requireActivity(), it) } ?: MaterialAlertDialogBuilder(requireActivity())
        val content = getContent()
        // The holder must exist before the builder callbacks below can run, because they call it.
        resultHolder = ResultHolder.create(content, getSingleSelectionKey(), getMultiSelectionKey())
        builder.apply {
            when (content) {
                is DialogContent.CustomView -> setView(content.view)
                is DialogContent.Items -> setItems(
                    content.items.toTypedArray()
                ) { _, which ->
                    resultHolder.selectItem(which)
                    confirmSelection()
                }
                is DialogContent.MessageContent -> setMessage(content.text)
                is DialogContent.MultipleSelectionContent -> setMultiChoiceItems(
                    content.items.toTypedArray(),
                    content.defaultSelect.toBooleanArray()
                ) { _, which, _ ->
                    resultHolder.selectItem(which)
                    // Re-checks the positive button after each toggle, using the fragment's
                    // current dialog.
                    resultHolder.onDialogAttached(dialog)
                }
                is DialogContent.SingleSelectionContent -> setSingleChoiceItems(
                    content.items.toTypedArray(),
                    content.selectedIndex
                ) { _, which ->
                    resultHolder.selectItem(which)
                    // Without isCloseWhenSelected, a tap only records the index, and the choice is
                    // sent when positive is pressed.
                    if (content.isCloseWhenSelected)
                        confirmSelection()
                }
                null -> Unit
            }
        }.apply {
            // A null or empty title leaves the dialog without a title view.
            getTitleText()?.takeIf { it.isNotEmpty() }?.also { title ->
                val view = LayoutInflater
                    .from(context)
                    .inflate(R.layout.sp_dialog_title, null)
                    .apply {
                        findViewById<TextView>(R.id.dialog_title)?.apply {
                            text = title
                            val verticalPadding = 20.dp
                            // Custom views get the appcompat title divider height added to the
                            // bottom padding; with no content the bottom padding is 0.
                            val bottomPadding = when (content) {
                                is DialogContent.CustomView -> 12.dp + getDimensionPx(
                                    AppcompatR.dimen.abc_dialog_title_divider_material,
                                    requireActivity()
                                )

                                is DialogContent.Items,
                                is DialogContent.MessageContent,
                                is DialogContent.MultipleSelectionContent,
                                is DialogContent.SingleSelectionContent -> 12.dp

                                null -> 0
                            }
                            setPadding(paddingLeft, verticalPadding, paddingRight, bottomPadding)
                        }
                    }
                setCustomTitle(view)
            }
            // The empty listeners only make the buttons appear; their click handling is replaced
            // in the on-show listener.
            getPositiveText()?.also { setPositiveButton(it) { _, _ -> } }
            getNegativeText()?.also { setNegativeButton(it) { _, _ -> } }
        }
        val cancelable = isCancelableByDefault()
        builder.setCancelable(cancelable)
        // The fragment flag is set too, because the fragment applies its own cancelable state to
        // the dialog.
        isCancelable = cancelable
        return builder.run {
            getSizeSpec()?.also {
                // The integer math multiplies before dividing, so a height of 2000px gives 300px
                // insets and 1999px gives 299px.
                when (it) {
                    // Inset the dialog by 15% of the screen height at top and bottom
                    is SizeSpec.DefaultSizeSpec -> (requireActivity().resources.displayMetrics.heightPixels * 3 / 20).also { paddingSize ->
                        setBackgroundInsetTop(paddingSize).setBackgroundInsetBottom(paddingSize)
                    }
                }
            }
            create()
        }.apply {
            // Touch-outside cancellation follows the same default as back-press cancellation.
            setCanceledOnTouchOutside(cancelable)
            setOnShowListener {
                positiveButton = (dialog as? AlertDialog)?.getButton(Dialog.BUTTON_POSITIVE)
                negativeButton = (dialog as? AlertDialog)?.getButton(Dialog.BUTTON_NEGATIVE)
                // Replacing the button's own click listener stops AlertDialog from dismissing
                // automatically, so dismissal depends on confirmSelection or cancelSelection.
                positiveButton?.setOnClickListener { confirmSelection() }
                negativeButton?.setOnClickListener { cancelSelection() }

                // Let the button and its containers draw outside their bounds
                (positiveButton?.parent as? ViewGroup)?.apply {
                    clipToPadding = false
                    clipChildren = false
                }
                (positiveButton?.parent?.parent as? ViewGroup)?.apply {
                    clipToPadding = false
                    clipChildren = false
                }
                // Sets the initial positive state; for example, a multi-choice list with nothing
                // checked opens with positive disabled.
                resultHolder.onDialogAttached(dialog)

                // Runs last, after the buttons are stored, so subclasses can call
                // setPositiveEnabled or setCancelableAndEnabled here.
                onDialogReady(dialog)
            }
            // Sends the cancel result through the dialog's own cancel listener as well.
            setOnCancelListener { saveCancelResult() }
        }
    }

    override fun onResume() {
        super.onResume()
        (dialog as? AlertDialog)?.run {
            (findViewById<View>(android.R.id.message) as? TextView)?.apply {
                // setLineSpacing replaces any previous spacing rather than adding to it, so
                // repeating this on every resume keeps an extra 4dp between message lines.
                setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics), 1f)
            }
        }
    }
}
