/*
 * A bottom sheet that asks the user about a QR sign-in request. onCreateView reads the message,
 * subtitle, reject path and account guid from the fragment arguments and wires three buttons:
 * scan, reject and close. Scan dismisses the sheet and starts the QR activity. Reject runs
 * sendRejectRequest on a background pool, and when either callback arrives it swaps this sheet for
 * a notification dialog on the main thread that dismisses itself after three seconds.
 * onCreateDialog picks the theme and expands the sheet once shown, and onActivityCreated adds side
 * margins in landscape.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.json.JSONObject
import qrprompt.R as QrPromptR
import concurrency.ThreadPoolExecutorSingleton
import threading.MainThreadExecutor

class ScanQrPromptSheet : BottomSheetDialogFragment() {

    /**
     * Both fields are filled in onCreateView; a missing argument becomes the text "null", because
     * toString is called on a nullable String.
     */
    var yesNoPath: String = ""
    var guid: String = ""

    /**
     * This shared instance submits the reject request.
     */
    private val accountManager = PropertiesBuilder.getInstance()

    /**
     * Posting to the main looper runs the runnable on the UI thread after delay milliseconds,
     * whichever thread calls this.
     */
    private fun postDelayed2(runnable: Runnable, delay: Long) {
        Handler(Looper.getMainLooper()).postDelayed(runnable, delay)
    }

    private fun startScanQr(activity: Activity) {
        dismiss()
        val intent = QrActivityIntent().build(activity)
        activity.startActivity(intent)
    }

    private fun onScanClicked(view: View) {
        AnalyticsLogger.getInstance().logEvent("phnx_qr_comet_notification_action_scan_qr", null)
        // The !! throws if the fragment is no longer attached to an activity when the click
        // arrives.
        startScanQr(this.activity!!)
    }

    private fun onRejectClicked(view: View) {
        AnalyticsLogger.getInstance().logEvent("phnx_qr_comet_notification_action_reject_request", null)
        this.reject(yesNoPath)
    }

    private fun onCloseClicked(view: View) {
        dismiss()
    }

    private fun sendRejectRequest(yesNoPath: String) {
        // This runs on a pool thread, so !! throws if the fragment was detached before the task
        // started.
        val context =
            activity?.applicationContext!!
        // The casts assume the concrete manager type and that an account exists for guid; a null
        // lookup result fails the cast to the non-null AccountSession.
        val account = (AuthManagerImpl.getInstance(context) as AuthManagerImpl).getAccountByGuid(guid)
                as AccountSession

        val builder = Uri.Builder()
        builder.scheme("https").authority(AuthSession(context).host)
            .appendEncodedPath(Uri.parse(yesNoPath).encodedPath)
        val qrUrl = BaseUri(builder).setUriBuilder(context).build().toString()
        // The request carries an empty JSON body.
        val json = JSONObject()

        // Both callbacks hop to the main thread before touching dialogs or fragments, and both
        // show the same dialog.
        accountManager.submit(context, account.guid!!, qrUrl, json, object : PropertiesBuilder.ResponseCallback {
            override fun onSuccess(result: String?) {
                MainThreadExecutor.runOnMainThread {
                    showSuccessDialog()
                }
            }

            override fun onError(errorCode: Int, exception: HttpResponseException?) {
                MainThreadExecutor.runOnMainThread {
                    showSuccessDialog()
                }
            }
        })
    }

    /**
     * resources needs the fragment to still be attached, since this runs after an asynchronous
     * response.
     */
    private fun showSuccessDialog() {
        val title = resources.getString(R.string.phoenix_qr_sign_in_success_dialog_title)
        val description = resources.getString(R.string.phoenix_qr_sign_in_success_dialog_content)

        val dialog = NotificationDialogFactory.create(
            title = title, description = description, icon = DrawableIds.icon,
            showCloseIcon = true, secondaryIcon = DrawableIds.iconSecondary, dismissOnTouchOutside = true,
            6
        )

        // The dismissal is scheduled 3000 ms later on the main looper, and
        // dismissAllowingStateLoss lets it run even after state was saved.
        postDelayed2(DismissRunnable(dialog), 3000L)

        // One transaction removes this sheet and adds the dialog with an empty tag; if the
        // activity is null, nothing is shown.
        activity?.supportFragmentManager
            ?.beginTransaction()
            ?.remove(this)
            ?.add(dialog, "")
            ?.commit()
    }

    fun reject(yesNoPath: String) {
        // The account lookup and network submit run on the shared pool, keeping them off the
        // caller's thread.
        ThreadPoolExecutorSingleton.getInstance().execute { sendRejectRequest(yesNoPath) }
    }

    /**
     * As a nested, non-inner class it holds only the dialog, not the sheet.
     */
    class DismissRunnable(private val dialogFragment: FloatingNotificationDialog) : Runnable {
        override fun run() {
            dialogFragment.dismissAllowingStateLoss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(QrPromptR.layout.scan_qr_prompt_sheet, container, false)

        val close = rootView.findViewById<ImageView>(QrPromptR.id.close)
        val scanQr = rootView.findViewById<TextView>(QrPromptR.id.scan_qr)
        val reject = rootView.findViewById<TextView>(QrPromptR.id.reject)

        scanQr.setOnClickListener { onScanClicked(it) }
        reject.setOnClickListener { onRejectClicked(it) }
        close.setOnClickListener { onCloseClicked(it) }

        val message = rootView.findViewById<TextView>(QrPromptR.id.message)
        val subtitle = rootView.findViewById<TextView>(QrPromptR.id.subtitle)
        val arguments = arguments

        message.text = arguments?.getString("com.yahoo.android.account.auth.alert.message")
        subtitle.text = arguments?.getString("com.yahoo.android.account.auth.alert.subtitle")
        // The rejection path read here is later reduced to its encoded path in sendRejectRequest.
        yesNoPath = arguments?.getString("com.yahoo.android.account.auth.no").toString()
        guid = arguments?.getString("guid").toString()

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // On landscape, set some margin to the bottom sheet to have both sides evenly padded.
            val parent = view?.parent as View
            // The cast assumes the sheet's parent view uses CoordinatorLayout layout parameters.
            val layoutParams = parent.layoutParams as CoordinatorLayout.LayoutParams
            layoutParams.setMargins(resources.getDimensionPixelSize(DimenRes.sheetHorizontalMargin), 0,
                resources.getDimensionPixelSize(DimenRes.sheetHorizontalMargin), 0)
            parent.layoutParams = layoutParams
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // setStyle must come before super.onCreateDialog, which builds the dialog with this theme;
        // a request code of 0 falls back to themeLight, and any other value is used as the style
        // itself.
        setStyle(STYLE_NORMAL, RequestCodeHolder.requestCode.let {
            if (it == 0) ResourceIds.themeLight else it
        })

        val dialog = super.onCreateDialog(savedInstanceState)
        // Expanding on show opens the sheet fully instead of at its collapsed height.
        dialog.setOnShowListener {
            expandBottomSheet(it)
        }

        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private fun expandBottomSheet(di: DialogInterface?) {
            val dialog = di as BottomSheetDialog
            // The !! throws if the dialog has no view with the Material bottom-sheet id.
            val bottomSheet = dialog.findViewById<View>(
                com.google.android.material.R.id.design_bottom_sheet
            )!!
            val behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }
}
