/*
 * A dialog fragment configured entirely through its arguments Bundle. Builder gathers title,
 * texts, items, selection content, flags and extras, and createInstance writes them into a fresh
 * Bundle through private Bundle extension properties that each map a key and a default. The
 * overridden getters read the same properties back from arguments, each with its own fallback when
 * arguments are null. Content is chosen lazily, once. The companion helpers read selection results
 * from a Bundle under the same literal keys that getMultiSelectionKey and getSingleSelectionKey
 * return.
 */
package app.dialog

import android.content.Context
import android.os.Bundle
import app.delegates.BooleanBundleDelegate
import app.delegates.BundleDelegate
import app.delegates.CharSequenceArrayDelegate
import app.delegates.IntBundleDelegate
import app.delegates.ParcelableBundleDelegate
import app.delegates.StringBundleDelegate
import app.res.ResourceIds

/**
 * A reusable dialog fragment that can display a title, a message, and optionally a selection of items.
 * This component is designed to handle various dialog-related logic within a single, configurable class.
 */
class CommonDialogFragment : ChoiceDialogFragment() {

    //region Arguments & Lazy Properties
    private val selectionLazy by lazy {
        // Without arguments there is no content. Because this is lazy, the first result is cached,
        // and later changes to arguments are not seen.
        val args = arguments ?: return@lazy null
        val multiple = args.multipleSelection
        val single = args.singleSelection
        val items = args.items
        val message = args.descriptionText
        // Order sets priority. A builder given setSingleItems and setMessage yields
        // SingleSelectionContent and drops the message. If both selection kinds are set, multiple
        // selection wins.
        when {
            multiple != null -> ChoiceDialogFragment.DialogContent.MultipleSelectionContent(multiple.items, multiple.defaultSelect)
            single != null -> ChoiceDialogFragment.DialogContent.SingleSelectionContent(single.items, single.selectedIndex,single.isCloseWhenSelected)
            items.isNotEmpty() -> ChoiceDialogFragment.DialogContent.Items(items.toList())
            // The message is used only when there is no selection and no items. The builder's
            // empty-string default therefore gives null content.
            message.isNotEmpty() -> ChoiceDialogFragment.DialogContent.MessageContent(message)
            else -> null
        }
    }
    //endregion

    //region impl
    override fun getContent(): ChoiceDialogFragment.DialogContent? = selectionLazy

    override fun getTitleText(): String? {
        val args = arguments ?: return null
        val positive = args.titleText
        return positive
    }

    override fun getPositiveText(): String? {
        val args = arguments ?: return null
        val positive = args.positiveText
        return positive
    }

    override fun getNegativeText(): String? {
        val args = arguments ?: return null
        val negativeText = args.negativeText
        return negativeText

    }

    /**
     * This literal must stay equal to the one in getReturnMultiSelection, or callers can no longer
     * read the result.
     */
    override fun getMultiSelectionKey(): String = "bundle_key_return_multi_selection"

    /**
     * This literal must stay equal to the one in getReturnSingleSelection.
     */
    override fun getSingleSelectionKey(): String = "bundle_key_return_single_selection"

    override fun getExtraBundle(): Bundle? {
        val args = arguments ?: return null
        val extras = args.extras
        return extras
    }

    override fun getThemeResId(): Int {
        // -1 matches both the builder's and the delegate's default theme value.
        val args = arguments ?: return -1
        val id = args.themeRes
        return id
    }

    override fun getResultKey(): String? {
        val args = arguments ?: return null
        val key = args.actionKey
        return key
    }

    override fun isCancelableByDefault(): Boolean {
        // The fallback is true only when arguments are missing. Builder-made arguments always
        // carry an explicit flag.
        return arguments?.cancelable ?: true
    }
    //endregion

    /**
     * A builder for constructing a [CommonDialogFragment].
     */
    class Builder(private val action: String) {
        /**
         * Empty strings are stored as they are rather than omitted.
         */
        private var title: String = ""
        private var message: String = ""
        private var positiveText: String = ""
        private var negativeText: String = ""

        private var cancelable: Boolean = true
        /**
         * No setter changes this, so build always passes -1.
         */
        private var themeRes: Int = -1
        private var items: Array<CharSequence>? = null
        private var singleSelection: ChoiceDialogFragment.DialogContent.SingleSelectionContent? = null
        private var multipleSelection:   ChoiceDialogFragment.DialogContent.MultipleSelectionContent? = null
        private var extras: Bundle? = null

        fun setTitle(text: String) = apply { this.title = text }
        fun setMessage(text: String) = apply { this.message = text }
        fun setPositiveText(text: String) = apply { this.positiveText = text }
        fun setNegativeText(text: String) = apply {this.negativeText = text}
        fun setItems(sequences: Array<CharSequence>) = apply {this.items = sequences }

        /**
         * A null defaultSelect becomes all false at the same size, so 3 items give [false, false,
         * false]. A non-null list is passed on without checking its length.
         */
        fun setMultipleItems(items: List<CharSequence>,defaultSelect: List<Boolean>?) = apply {
            val defaults = defaultSelect ?: MutableList(items.size){
                false
            }
            this.multipleSelection = ChoiceDialogFragment.DialogContent.MultipleSelectionContent(items, defaults)
        }

        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        fun setExtras(extra: Bundle) = apply { this.extras = extra }

        fun setSingleItems(
            items: List<CharSequence>,
            index:Int,
            closeWhenSelected:Boolean
        ) = apply { this.singleSelection = ChoiceDialogFragment.DialogContent.SingleSelectionContent(items,index,closeWhenSelected)}


        /**
         * Null items become an empty array, so getContent can fall through to the message.
         */
        fun build(): CommonDialogFragment {
            return createInstance(
                title, message, positiveText, negativeText,
                items?:arrayOf(), singleSelection, multipleSelection,cancelable, themeRes, action, extras
            )
        }

        /**
         * This is a named companion, so it is called as Builder.createConfirmation(...) and
         * returns a Builder that can still be adjusted before build.
         */
        companion object ConfirmationPresets {
            fun createConfirmation(title: String, message: String, context: Context,action:String): Builder {
                return Builder(action)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveText(context.getString(ResourceIds.confirmationPositiveText))
                    .setNegativeText(context.getString(ResourceIds.confirmationNegativeText))
                    .setCancelable(true)
            }
        }
    }

    companion object {
        /**
         * Returns null when data is null or the key is absent.
         */
        fun getReturnMultiSelection(data: Bundle?): BooleanArray? {
            return data?.getBooleanArray("bundle_key_return_multi_selection")
        }

        /**
         * Returns defVal both when data is null and when the key is absent.
         */
        fun getReturnSingleSelection(data: Bundle?,defVal:Int): Int {
           return data?.getInt("bundle_key_return_single_selection", defVal) ?: defVal
        }

        private fun createInstance(
            title: String,
            message: String,
            positiveText: String,
            negativeText: String,
            items: Array<CharSequence>,
            singleChoiceContent: ChoiceDialogFragment.DialogContent.SingleSelectionContent?,
            multipleChoiceContent: ChoiceDialogFragment.DialogContent.MultipleSelectionContent?,
            cancelable: Boolean,
            themeRes: Int,
            action: String,
            extras: Bundle?
        ): CommonDialogFragment {
            // The Bundle properties are private member extensions of this class, so they need a
            // CommonDialogFragment receiver; apply provides it inside the companion.
            return CommonDialogFragment().apply {

                val bundle =  Bundle()

                bundle.titleText = title

                bundle.descriptionText = message

                bundle.actionKey = action

                bundle.negativeText = negativeText

                bundle.items = items

                bundle.positiveText = positiveText

                bundle.singleSelection = singleChoiceContent

                bundle.multipleSelection = multipleChoiceContent

                bundle.cancelable = cancelable

                bundle.themeRes = themeRes

                // When extras is null, the key is left unset, and reads fall back to the delegate
                // default null.
                if (null != extras) {
                    bundle.extras = extras
                }

                // Arguments are assigned before the fragment is returned, so every getter above
                // sees the bundle.
                this@apply.arguments = bundle
            }
        }
    }


    /**
     * Each property stores one value under a fixed key, and the second delegate argument is what a
     * read returns when that key is missing.
     */
    private var Bundle.titleText by StringBundleDelegate("bundle_key_dialog_title_text","")

    private var Bundle.descriptionText by StringBundleDelegate("bundle_key_dialog_description_text","")

    /**
     * The null value is cast to fix the delegate's parcelable type.
     */
    private var Bundle.singleSelection by ParcelableBundleDelegate("bundle_key_single_choice", null as ChoiceDialogFragment.DialogContent.SingleSelectionContent?)

    private var Bundle.multipleSelection by ParcelableBundleDelegate("bundle_key_multiple_choice", null as ChoiceDialogFragment.DialogContent.MultipleSelectionContent?)

    private var Bundle.positiveText by StringBundleDelegate("bundle_key_dialog_positive_text","")

    private var Bundle.negativeText by StringBundleDelegate("bundle_key_dialog_negative_text","")

    private var Bundle.items by CharSequenceArrayDelegate("bundle_key_items")

    /**
     * The false default applies only to bundles that lack this key, which is separate from the
     * true fallback used when arguments are null.
     */
    private var Bundle.cancelable by BooleanBundleDelegate("bundle_key_dialog_cancelable",false)

    private var Bundle.extras by BundleDelegate("bundle_key_extras",null)

    private var Bundle.themeRes by IntBundleDelegate("bundle_key_theme",-1)

    private var Bundle.actionKey by StringBundleDelegate("bundle_key_action","")

}
