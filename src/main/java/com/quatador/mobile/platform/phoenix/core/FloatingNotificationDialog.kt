package com.quatador.mobile.platform.phoenix.core

import databinding.FloatingNotificationBinding
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.annotation.VisibleForTesting
import androidx.fragment.app.DialogFragment
import kotlin.math.roundToInt

/**
 * Bottom-aligned dialog configured through the companion Builder. The Builder's bundle, listeners
 * and flags live in the companion, so they are shared by every dialog it builds.
 */
open class FloatingNotificationDialog : DialogFragment() {
    //region View binding
    private var _binding: FloatingNotificationBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView. Reading it outside that window throws
     * NullPointerException.
     */
    private val binding get() = _binding!!;
    //endregion

    //Gets the drawable whose resource id is stored in the arguments under the given key
    @VisibleForTesting
    open fun getDrawableFromArguments(bundleKey: String): Drawable? {
        // Throws if no arguments were set; build() always sets them.
        val args = arguments!!
        // Returns null when the fragment is not attached to an activity. An unknown id throws
        // Resources.NotFoundException, which the callers catch.
        return activity?.resources?.getDrawable(args.getInt(bundleKey))
    }

    open val iconView: ImageView
        get() = binding.phoenixFloatingNotificationIcon

    /**
     * Getter/setter for button1OnClickListener
     */
    private var button1Listener: View.OnClickListener = OnClickListener { v ->
    }
    open fun getButton1Listener(): View.OnClickListener {
        return this.button1Listener
    }
    open fun setButton1Listener(listener: View.OnClickListener) {
        this.button1Listener = listener
    }

    /**
     * Getter/setter for button2OnClickListener
     */
    private var button2Listener: View.OnClickListener = OnClickListener { v ->
    }
    open fun getButton2Listener(): View.OnClickListener {
        return this.button2Listener
    }
    open fun setButton2Listener(listener: View.OnClickListener) {
        this.button2Listener = listener
    }

    /**
     * Called only when at least one text is non-empty. Both buttons get their text and listener
     * either way.
     */
    private fun setupButtons(view: View, button1Text: String?, button2Text: String?) {
        val button1 = binding.phoenixFloatingNotificationButton1
        val button2 = binding.phoenixFloatingNotificationButton2
        button1.text = button1Text
        button2.text = button2Text
        button1.setOnClickListener(getButton1Listener())
        button2.setOnClickListener(getButton2Listener())
    }

    /**
     * Must include to have single instance of this based on config changes
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        retainInstance = true
        //Apply theme for dialog that user sets
        if(context != null) {
            // A request code of 0 means none was set, so the light theme is used. Otherwise the
            // stored value is applied as a style id, without overriding attributes the theme
            // already has.
            if (RequestCodeHolder.requestCode == 0) {
                context!!.theme.applyStyle(ResourceIds.themeLight, false)
            } else {
                context!!.theme.applyStyle(RequestCodeHolder.requestCode, false)
            }
        }
        // Not attached to container here; the dialog window hosts the returned root.
        _binding = FloatingNotificationBinding.inflate(inflater, container, false)

        return binding.root
    }

    /**
     * Release the binding once the view is destroyed
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Dropped so the destroyed view hierarchy is not kept alive. Any later binding access
        // throws.
        _binding = null
    }

    /**
     * Remove the dim and let touches outside the dialog reach the screen behind it
     */
    override fun onStart() {
        super.onStart()

        // Read from the companion, not the arguments, so the latest Builder call applies, even to
        // dialogs built earlier.
        if (allowBackgroundInteraction) {
            val window = dialog?.window!!
            val layoutParams = window.attributes
            layoutParams.dimAmount = 0.0f
            // Lets touches outside the dialog window go to the windows behind it.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
            // The changed dimAmount only applies once the attributes are set back on the window.
            window.attributes = layoutParams
        }
    }

    override fun onStop() {
        super.onStop()
        if (allowAutoDismiss) {
            // The state-loss variant, since onStop can run after the state has been saved.
            dismissAllowingStateLoss();
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Show the dialog at the bottom of the screen
        dialog?.window?.setGravity(Gravity.BOTTOM)

        //Background drawable from resources
        dialog?.window?.setBackgroundDrawable(context?.getDrawable(DrawableIds.dialogBackground))

        //Arguments are list that was set in Builder
        val args = arguments
        val button1Text = args?.getString("ButtonTextKey1")
        val button2Text = args?.getString("ButtonTextKey2")
        // The !! throws when there are no arguments; a missing key reads as false. The key
        // spelling must match setShouldShowCloseButton.
        val shouldShowCloseButton = args?.getBoolean("ShouldShowCLoseButton")!!

        val layoutParams = dialog?.window?.attributes
        if (layoutParams != null) {
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT

            // Read from the arguments, where build() stores the Builder value; -1 falls
            // back to the theme attribute.
            var offset = args.getInt("BottomOffsetRatio")
            if (offset == -1) { //If -1 values didn't override in builder to set offset value, so use the theme attribute
                offset = UiUtils.ThemeUtils.resolveThemeAttribute(context!!, AttributeIds.bottomOffsetAttr).data
            }

            //Bottom offset for dialog is measured by getting height of screen and multiplying by ratio of value between 0 - 100
            layoutParams.y = (Resources.getSystem().displayMetrics.heightPixels * (offset.toFloat()/100.0f)).roundToInt()

            dialog?.window?.setAttributes(layoutParams)
        }

        // Hidden when the title is missing or empty; the text is still set below.
        if (TextUtils.isEmpty(args.getString("TitleKey"))) {
            binding.title.visibility = View.GONE
        }

        if (TextUtils.isEmpty(args.getString("ContentKey"))) {
            binding.content.visibility = View.GONE
        }

        //Setup for each view based on set values or not
        binding.title.text = args.getString("TitleKey")
        binding.content.text = args.getString("ContentKey")

        //If not 0, then should set resId
        if (args.getInt("LeftBackgroundKey", 0) != 0) {
            // An id that fails to resolve is ignored and the layout's default background stays.
            try {
                binding.leftBackground.background = getDrawableFromArguments("LeftBackgroundKey")
            } catch (nfe: Resources.NotFoundException) {

            }
        }
        //If link isn't empty, then should load image instead of using the drawableId
        if (!TextUtils.isEmpty(args.getString("IconUrlKey", ""))) {
            // A non-empty URL takes precedence over IconKey.
            val iconUrl = args.getString("IconUrlKey")
            ImageLoader.load(NetworkClient.getInstance(context).okHttpClient, context,
                    iconUrl, binding.phoenixFloatingNotificationIcon)
        } else if (args.getInt("IconKey", 0) != 0) { //Set drawable if link isn't set
            // An icon id that fails to resolve leaves the icon unset.
            try {
                iconView.setImageDrawable(getDrawableFromArguments("IconKey"))
            } catch (nfe: Resources.NotFoundException) {

            }
        }

        // Both texts null or empty hide the whole container.
        if (TextUtils.isEmpty(button1Text) && TextUtils.isEmpty(button2Text)) {
            binding.buttonContainer.visibility = View.GONE
        } else {
            setupButtons(view, button1Text, button2Text)
        }

        if (shouldShowCloseButton) {
            //Dismiss dialog when close button is pressed
            binding.closeButton.setOnClickListener{view -> dismissDialog(this, view)}
        } else {
            binding.closeButton.visibility = View.GONE
        }
    }

    /**
     * build() gives each dialog its own copy of sharedArgs and then starts a fresh bundle.
     */
    companion object Builder {
        fun setIconUrl(iconUrl: String?): Builder {
            sharedArgs.putString("IconUrlKey", iconUrl)

            return this
        }

        fun setButton1Text(text: String, clickListener: View.OnClickListener?): Builder {
            sharedArgs.putString("ButtonTextKey1", text)
            // A null listener keeps the previously stored one, which starts as a no-op.
            if(clickListener != null) {
                sharedButton1Listener = clickListener
            }

            return this
        }

        fun setButton2Text(text: String, clickListener: View.OnClickListener?): Builder {
            sharedArgs.putString("ButtonTextKey2", text)
            if(clickListener != null) {
                sharedButton2Listener = clickListener
            }

            return this
        }

        //Set the ratio for offsetting the bottom of bottom sheet by % of screen height from bottom
        fun setBottomOffsetRatio(value: Int): Builder {
            sharedArgs.putInt("BottomOffsetRatio", value)
            // Also kept in a field because build() writes it back into sharedArgs.
            bottomOffsetRatio = value

            return this
        }

        fun setLeftBackgroundResId(drawableResId: Int): Builder {
            sharedArgs.putInt("LeftBackgroundKey", drawableResId)

            return this
        }

        fun setIconResId(drawableResId: Int): Builder {
            sharedArgs.putInt("IconKey", drawableResId)

            return this
        }

        //Set whether the close button is shown
        fun setShouldShowCloseButton(close: Boolean): Builder {
            sharedArgs.putBoolean("ShouldShowCLoseButton", close)

            return this
        }

        //Allow interaction with background and not get dimmer if active -> default is false
        fun setAllowBackgroundInteraction(allow: Boolean): Builder {
            sharedArgs.putBoolean("ShouldAllowInteractionWithBackground", allow)
            // Kept in a companion field as well, which onStart reads.
            allowBackgroundInteraction = allow

            return this
        }

        fun setAllowAutoDismiss(allow: Boolean): Builder {
            sharedArgs.putBoolean("ShouldAllowAutoDismiss", allow)
            // Kept in a companion field as well, which onStop reads.
            allowAutoDismiss = allow

            return this
        }

        fun setTitleText(titleText: String): Builder {
            sharedArgs.putString("TitleKey", titleText)

            return this
        }

        fun setContentText(contentText: String): Builder {
            sharedArgs.putString("ContentKey", contentText)

            return this
        }

        //Use this method to set up the dialog
        fun build(): FloatingNotificationDialog {
            val dialog = FloatingNotificationDialog()

            //Set button click listeners
            dialog.setButton1Listener(sharedButton1Listener)
            dialog.setButton2Listener(sharedButton2Listener)

            //Add the offset value to shared bundle to see if need to set to default (-1) or do something with
            sharedArgs.putInt("BottomOffsetRatio", bottomOffsetRatio) //Get value set by builder

            //Add arguments to dialog
            dialog.arguments = Bundle(sharedArgs)
            sharedArgs = Bundle()
            bottomOffsetRatio = -1
            return dialog
        }

        private var sharedButton1Listener: View.OnClickListener = OnClickListener { view ->
        }

        private var sharedButton2Listener: View.OnClickListener = OnClickListener { view ->

        }

        /**
         * Shared bundle that the builder fills and that becomes the built dialog's arguments
         */
        private var sharedArgs = Bundle()

        //-1 means don't override if theme/style set it
        private var bottomOffsetRatio = -1

        private var allowAutoDismiss = false

        //Interactive dialog? -> default is false
        private var allowBackgroundInteraction = false
    }

    //Dismiss this fragment/dialog after close button is pressed (if it's present)
    private fun dismissDialog(dialog: FloatingNotificationDialog, view: View) {
        // Unlike onStop, this uses plain dismiss, without allowing state loss.
        dialog.dismiss()
    }
}
