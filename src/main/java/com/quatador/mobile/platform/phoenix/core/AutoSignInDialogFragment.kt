/*
 * Shows a short-lived, toast-like dialog at the bottom of the screen that names an automatically
 * signed-in account and loads its image over the shared network client. showAutoDismiss is the
 * entry point: it shows the dialog only while the fragment manager can still commit, then posts a
 * main-thread timer to dismiss it. Tapping the toast logs an event, closes the dialog and opens
 * the account switcher screen, which is found by class name. Resuming clears
 * AutoSignInManager.promptPending, so a prompt counts as delivered only once it is on screen, and
 * stopping the host always dismisses the dialog.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import databinding.AutoSignInDialogBinding

internal class AutoSignInDialogFragment : DialogFragment() {

    /**
     * The class is resolved by reflection when the toast is tapped; if it cannot be loaded, the
     * error is only logged and no screen opens.
     */
    private val activityClassName =
        "com.quatador.mobile.platform.phoenix.core.AccountSwitcherActivity"

    companion object {
        private fun onToastClick(dialogFragment: AutoSignInDialogFragment, view: View) {
            val activity = dialogFragment.activity!!
            dialogFragment.launchAccountSwitcher(activity)
        }
    }

    private fun runDelayed(runnable: Runnable, delayMillis: Long) {
        Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis)
    }

    fun launchAccountSwitcher(activity: FragmentActivity) {
        AnalyticsLogger.getInstance().logEvent("phnx_auto_sign_in_toast_clicked", null)
        // The dialog is dismissed before the launch is attempted, so it closes even when the class
        // lookup below fails.
        dismiss()
        try {
            val clazz = Class.forName(activityClassName)
            val intent = Intent(activity, clazz)
            activity.startActivity(intent)
        } catch (e: ClassNotFoundException) {
            Log.e("AutoSignInDialog", e.message ?: "ClassNotFoundException")
        }
    }


    fun showAutoDismiss(manager: FragmentManager, tag: String, delayMillis: Long) {
        // Showing commits a fragment transaction, which would throw once state is saved, so in
        // that case nothing is shown and the skip is logged instead.
        if (!manager.isStateSaved) {
            super.show(manager, tag)
            runDelayed(DismissRunnable(this), delayMillis)
        } else {
            AnalyticsLogger.getInstance().logEvent("phnx_auto_sign_in_toast_not_show", null)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        retainInstance = true
        val binding = AutoSignInDialogBinding.inflate(
            inflater.cloneInContext(ContextThemeWrapper(activity, R.style.PhoenixAutoSignInDialogTheme)),
            container,
            false
        )
        val view = binding.root
        val displayUsername = arguments?.getString("displayUsername")
        val displayImageUri = arguments?.getString("displayImageUri")
        // The name is wrapped in bold tags before it is formatted into the message, then parsed as
        // HTML so that only the name renders bold.
        val arguments = activity!!.getString(R.string.phoenix_auto_sign_in_toast_message, "<b>$displayUsername</b>")
        binding.signInMessage.text = HtmlCompat.fromHtml(arguments, HtmlCompat.FROM_HTML_MODE_COMPACT)
        val okHttpClient = NetworkClient.getInstance(context).okHttpClient
        val imageView = binding.accountImage
        ImageLoader.load(okHttpClient, context, displayImageUri, imageView)
        val window = dialog?.window
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setGravity(Gravity.BOTTOM)
        val attributes = dialog?.window?.attributes
        if (attributes != null) {
            // With bottom gravity, y is the distance the window is lifted off the bottom edge.
            attributes.y = resources.getDimensionPixelOffset(R.dimen.phoenix_auto_sign_in_toast_offset)
            dialog?.window?.attributes = attributes
        }
        binding.toastContainer.setOnClickListener { view -> onToastClick(this, view) }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        AnalyticsLogger.getInstance().logEvent("phnx_auto_sign_in_toast_shown", null)
        AutoSignInManager.promptPending.set(false)
    }

    override fun onStop() {
        // Dismissing with state loss allowed avoids the exception a normal dismiss raises once
        // state has been saved.
        dismissAllowingStateLoss()
        super.onStop()
    }


    class DismissRunnable(private val dialogFragment: AutoSignInDialogFragment) : Runnable {
        override fun run() {
            // The timer may fire after the fragment was already removed, for example by onStop; a
            // null manager means there is nothing left to dismiss.
            if (dialogFragment.fragmentManager != null) {
                dialogFragment.dismissAllowingStateLoss()
            }
        }
    }

}
