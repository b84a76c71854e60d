/*
 * A DialogFragment that inflates a fixed layout with a banner, title, description and two buttons,
 * and fills all of them from its argument Bundle. Builder gathers the values, createDialog writes
 * them with the DialogArguments helpers, and onCreateDialog reads them back, so the arguments must
 * exist before the dialog is created. Clicks and cancellation report the stored dialog id to the
 * host activity when it implements ChoiceListener. The positive button calls onChoiceConfirmed,
 * while the negative button and cancellation both call onChoiceSelected.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import app.res.IdIds
import app.res.LayoutIds
import app.res.ValueIds
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class GenericDialogFragment : DialogFragment() {
    /**
     * Assigned only in onCreateDialog; reading them earlier throws because they are lateinit.
     */
    private lateinit var bannerImageView: ImageView
    private lateinit var titleTextView: TextView
    private lateinit var descriptionTextView: TextView
    private lateinit var positiveButton: Button
    private lateinit var negativeButton: Button

    /**
     * When the host activity is not a ChoiceListener, the click only dismisses.
     */
    private fun onPositiveClick(view: View?) {
        val callback: ChoiceListener? = activity as? ChoiceListener
        callback?.let {
            it.onChoiceConfirmed(readDialogId(requireArguments()))
        }
        dismiss()
    }

    /**
     * Reports through the same method and id as cancellation, so a listener cannot tell a negative
     * click from a cancel.
     */
    private fun onNegativeClick(view: View?) {
        val callback: ChoiceListener? = activity as? ChoiceListener
        callback?.let {
            it.onChoiceSelected(readDialogId(requireArguments()))
        }
        dismiss()
    }

    /**
     * Runs for back presses or outside taps when cancelable; dismiss() from the buttons does not
     * come through here, so each path reports once.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        val callback: ChoiceListener? = activity as? ChoiceListener
        callback?.let {
            it.onChoiceSelected(readDialogId(requireArguments()))
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated with no parent because the view is handed to the alert dialog builder below.
        val view = LayoutInflater.from(activity).inflate(LayoutIds.genericDialog, null)
        bannerImageView = view.findViewById(IdIds.dialogBanner)
        titleTextView = view.findViewById(IdIds.dialogTitle)
        descriptionTextView = view.findViewById(IdIds.dialogDescription)
        positiveButton = view.findViewById(IdIds.dialogPositiveButton)
        negativeButton = view.findViewById(IdIds.dialogNegativeButton)
        arguments?.apply {
            bannerImageView.setImageResource(readBannerRes(this))
            // -1 means no custom banner color was given, so the default color is used
            bannerImageView.setBackgroundColor(
                    if (readBannerBackgroundColor(this) == -1) {
                        // As a ColorInt, -1 is opaque white 0xFFFFFFFF, so a caller who asks for
                        // white also gets the default colour; with no context, the raw -1 is
                        // applied.
                        if (context != null) {
                            ContextCompat.getColor(requireContext(), ValueIds.dialogBannerBackground)
                        } else {
                            -1
                        }
                    }
                    else readBannerBackgroundColor(this)
            )
            titleTextView.text = readTitleText(this)
            descriptionTextView.text = readDescriptionText(this)
            positiveButton.text = readPositiveText(this)
            negativeButton.text = readNegativeText(this)
            // An empty negative text hides the button, so the builder's default "" produces a
            // single-button dialog.
            negativeButton.visibility = if (readNegativeText(this).isNotEmpty()) View.VISIBLE else View.GONE
        }
        // Lets a long description scroll inside its TextView.
        descriptionTextView.movementMethod = ScrollingMovementMethod()
        positiveButton.setOnClickListener { view ->
            onPositiveClick(view)
        }
        negativeButton.setOnClickListener { view ->
            onNegativeClick(view)
        }

        // The fragment flag, the builder flag and the outside-touch flag all come from the same
        // stored value, so back presses and outside taps behave alike.
        isCancelable = readCancelable(requireArguments())
        return MaterialAlertDialogBuilder(requireActivity())
            .setView(view)
            .setCancelable(readCancelable(requireArguments()))
            .create().apply {
                this.setCanceledOnTouchOutside(readCancelable(requireArguments()))
            }
    }

    companion object {

        /**
         * Reachable only through Builder.build, and it writes all eight values, so every key that
         * onCreateDialog reads is present.
         */
        private fun createDialog(dialogId: Int, @DrawableRes bannerRes: Int,
                                 positiveText: String, negativeText: String, title: String, description: String, isCancelable: Boolean,
                                 @ColorInt bannerBackgroundColor: Int): GenericDialogFragment {
            val dialog = GenericDialogFragment()
            val arguments = Bundle()
            writeDialogId(arguments, dialogId)
            writeBannerRes(arguments, bannerRes)
            writePositiveText(arguments, positiveText)
            writeNegativeText(arguments, negativeText)
            writeTitleText(arguments, title)
            writeDescriptionText(arguments, description)
            writeCancelable(arguments, isCancelable)
            writeBannerBackgroundColor(arguments, bannerBackgroundColor)

            dialog.arguments = arguments
            return dialog
        }
    }

    /**
     * The banner drawable is the only required value; the texts default to empty, cancelable to
     * false, and the id and banner colour to -1. Each setter returns the same Builder for
     * chaining.
     */
    class Builder constructor(@DrawableRes bannerRes: Int) {
        @DrawableRes
        private val bannerRes: Int
        private var positiveText: String = ""
        private var negativeText: String = ""
        private var title: String = ""
        private var description: String = ""
        private var cancelable: Boolean = false
        /**
         * If no id is set, -1 is what reaches the ChoiceListener.
         */
        private var dialogId: Int = -1

        @ColorInt
        private var bannerBackgroundColor : Int = -1

        init {
            this.bannerRes = bannerRes
        }

        fun setBannerBackgroundColor(@ColorInt color: Int): Builder = this.apply { bannerBackgroundColor = color }

        /**
         * Each call creates a new fragment and a new Bundle from the current field values, so one
         * builder can produce several dialogs.
         */
        fun build(): GenericDialogFragment =
                createDialog(dialogId, bannerRes, positiveText, negativeText, title, description, cancelable, bannerBackgroundColor)

        fun setCancelable(cancelable: Boolean): Builder = this.apply { this.cancelable = cancelable }

        fun setDialogId(dialogId: Int): Builder = this.apply { this.dialogId = dialogId }

        fun setDescription(description: String): Builder = this.apply { this.description = description }

        fun setNegativeText(negativeText: String): Builder = this.apply { this.negativeText = negativeText }

        fun setPositiveText(positiveText: String): Builder = this.apply { this.positiveText = positiveText }

        fun setTitle(title: String): Builder = this.apply { this.title = title }

    }

}
