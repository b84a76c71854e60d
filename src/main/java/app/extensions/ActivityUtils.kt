/*
 * Extension functions that let an activity hand work to other apps or system flows: sharing a
 * screenshot or text through a chooser, composing a feedback email, starting the Play in-app
 * review and requesting permissions through PermissionActivity. Each public entry point builds an
 * Intent or request from the activity and starts it. The review and permission paths finish later,
 * in callbacks. The feedback email gathers version, device and account details before passing the
 * text to sendEmail, which falls back from a mailto chooser to a message/rfc822 share. Smaller
 * helpers set the action bar title, keep the screen on and walk context wrappers to an activity.
 */
package app.extensions

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.WindowManager
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import app.res.ResourceIds
import app.settings.AppSettings
import app.settings.BuildType
import app.settings.DeviceIds
import app.settings.SettingsHelper
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManager
import com.quatador.mobile.client.android.abu.bus.location.PermissionActivity
import com.yahoo.mobile.client.share.crashmanager.YCrashManager

/**
 * Draws the decor root view into a bitmap the size of that view, saves it to the shared image
 * store and wraps its URI in a send chooser with title as the text. It must run once the view is
 * laid out, since a zero width or height makes Bitmap.createBitmap throw.
 */
private fun Activity.shareScreenshot(title: String): Intent {
  val rootView = window.decorView.rootView
  val bitmap = Bitmap.createBitmap(rootView.width, rootView.height, Bitmap.Config.ARGB_8888)
  val canvas = Canvas(bitmap)
  rootView.draw(canvas)
  val contentResolver = contentResolver
  val parsedUri = MediaStore.Images.Media.insertImage(
    contentResolver,
    bitmap,
    "tree_screen_shot",
    null
  )

  // insertImage returns null when the save fails; the share then carries a null stream and only
  // the text.
  val imageUri = parsedUri?.let { Uri.parse(it) }

  val sendIntent = Intent()
  sendIntent.action = Intent.ACTION_SEND
  sendIntent.putExtra(Intent.EXTRA_TEXT, title)
  sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
  sendIntent.type = "image/jpeg"
  return Intent.createChooser(sendIntent, null)
}

/**
 * Builds a plain-text send chooser; body goes in the text extra and title only in the title extra.
 */
private fun shareText(
  title: String,
  body: String
): Intent {
  val sendIntent = Intent()
  sendIntent.action = Intent.ACTION_SEND
  sendIntent.putExtra(Intent.EXTRA_TEXT, body)
  sendIntent.putExtra(Intent.EXTRA_TITLE, title)
  sendIntent.type = "text/plain"

  return Intent.createChooser(sendIntent, null)
}

/**
 * Reads the last update version kept by SettingsHelper, which the feedback email reports as the DB
 * version.
 */
private fun Context.getDbVersion() = SettingsHelper(this).lastUpdateVersion

/**
 * Package info for this app with no extra flags, or null if the lookup throws, so callers fall
 * back to empty or zero values.
 */
private val Context.packageInfo: PackageInfo?
  get() {
    return try {
      val packageManager = this.packageManager
      val packageName = this.packageName
      val flags = 0
      packageManager.getPackageInfo(packageName, flags)
    } catch (e: Exception) {
      null
    }
  }

/**
 * Debug builds share a screenshot with body as its text and do not use title; other builds share
 * title and body as plain text.
 */
fun AppCompatActivity.shareFeedback(title: String, body: String) {
  if (AppSettings.buildType.isDebugBuild) {
    startActivity(this.shareScreenshot(body))
  } else {
    startActivity(shareText(title, body))
  }
}

/**
 * In App Review specific code
 */
fun Activity.requestInAppReview() { // Debug call
  // Outside release builds a toast confirms the call; the review request itself runs in every
  // build type.
  if (AppSettings.buildType != BuildType.Release) {
    showPlainToast("request in App review")
  }

  val reviewManager = ReviewManagerFactory.create(this)
  val request = reviewManager.requestReviewFlow()

  // The request completes asynchronously, and launchReviewFlow decides from the finished task
  // whether to show the review UI.
  request.addOnCompleteListener { launchReviewFlow(reviewManager, it) }
}

/**
 * Provide callback on when in app review flow has completed
 */
private fun Activity.launchReviewFlow(
  reviewManager: ReviewManager,
  task: Task<ReviewInfo>
) {
  // If request to launch in app review UI is successful then start the in app review.
  if (task.isSuccessful && !this.isFinishing && task.result != null) {
    // Showing the flow also needs an activity that is not finishing; a failed or empty request or
    // a finishing activity shows nothing and reports nothing.
    val reviewInfo = task.result

    val flow = reviewManager.launchReviewFlow(this, reviewInfo)
    // The flow's outcome goes to ignoreReviewResult, which does nothing with it.
    flow.addOnCompleteListener {
      ignoreReviewResult(it)
    }
  }
}

/**
 * Results are ignored. Success of in app review does not trigger any particular action.
 */
@Suppress("EmptyFunctionBlock")
private fun ignoreReviewResult(task: Task<Void>) {
}

/**
 * Provide a (default) permission request for entire app
 */
fun Activity.requestPermissions(
  onDenied: ((List<String>) -> Unit)? = null,
  onGranted: ((List<String>) -> Unit)? = null
) {
  // PermissionActivity reports a map from permission name to granted flag, which is split here
  // into granted and denied names.
  PermissionActivity.request(this) { resultMap ->
    val grantedList = resultMap
      .filterValues { it }
      .keys
      .toList()
    // Only one callback runs, and any grant wins: {CAMERA: true, LOCATION: false} calls onGranted
    // with [CAMERA] and never onDenied. onDenied gets the denied list only when nothing was
    // granted, and an empty map calls onDenied with an empty list.
    val deniedList = resultMap
      .filterValues { it.not() }
      .keys
      .toList()

    // Proceed on granted but still provide a handler for denied
    if (grantedList.isNotEmpty()) onGranted?.invoke(grantedList.toList()) else onDenied?.invoke(deniedList.toList())
  }
}

/**
 * Builds a feedback email whose body ends with app, database, OS, device and account details, then
 * sends it through sendEmail.
 */
fun Activity.sendFeedbackEmail(emailSubject: String) {
  val packageInfo = packageInfo
  val versionName = packageInfo?.versionName ?: ""
  // Android P and later expose the long version code and older releases use the int versionCode;
  // without package info the name is empty and the code is 0.
  val versionNumber = packageInfo?.let {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      it.longVersionCode
    } else {
      it.versionCode.toLong()
    }
  } ?: 0L

  val dbVersion = this.getDbVersion()

  // Empty when there is no active account or its guid2 is null.
  val guid = PhoenixAccountManager.getInstance(applicationContext)
    .getActiveAccount(applicationContext)?.guid2.orEmpty()

  // The identifier line is labelled EID when DeviceIds has one, otherwise YCM with the crash
  // manager's installation id.
  val eid = if (DeviceIds.hasEid()) {
    val eidName = "EID"
    val eidValue = DeviceIds.eid()
    Pair(eidName, eidValue)
  } else {
    val ycmName = "YCM"
    val ycmValue = YCrashManager.getInstallationId()
    Pair(ycmName, ycmValue)
  }
  val feedbackHeader = getString(ResourceIds.feedbackEmailHeader)
  val feedbackFooter = getString(ResourceIds.feedbackEmailDeviceInfo)

  // trimIndent strips the shared indentation, leaving the header, four blank lines, then the
  // footer and one detail per line.
  val emailText = """
                $feedbackHeader
                
                


                $feedbackFooter
                App Version Name: $versionName
                App Version Code: $versionNumber
                DB Version: $dbVersion
                OS Version: ${Build.VERSION.RELEASE}.${Build.VERSION.INCREMENTAL}
                OS API Level: ${Build.VERSION.SDK_INT}
                Device Brand: ${Build.BRAND}
                Device Model: ${Build.MODEL}
                Device Product: ${Build.PRODUCT}
                GUID: $guid
                ${eid.first}: ${eid.second}
        """.trimIndent()

  sendEmail(
    getString(ResourceIds.feedbackEmailAddress),
    emailSubject,
    emailText,
    ResourceIds.feedbackEmailChooserTitle,
    this
  )
}

/**
 * Tries a mailto: SENDTO chooser first, so only email apps are offered. If starting it throws, it
 * retries with a message/rfc822 share chooser titled by shareChooserTitleRes, and if that finds no
 * activity it shows an error message instead.
 */
private fun sendEmail(
  emailAddress: String,
  subject: String,
  text: String,
  @StringRes shareChooserTitleRes: Int,
  activity: Activity
) {
  val intent = Intent(Intent.ACTION_SENDTO)
  intent.data = Uri.parse("mailto:")
  intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailAddress))
  intent.putExtra(Intent.EXTRA_SUBJECT, subject)
  intent.putExtra(Intent.EXTRA_TEXT, text)

  try {
    activity.startActivity(
      Intent.createChooser(intent, activity.getString(ResourceIds.feedbackEmailChooserTitle))
    )
  } catch (anfe: Exception) {
    // Fall back to a message/rfc822 share
    try {
      ShareCompat
        .IntentBuilder
        .from(activity)
        .addEmailTo(emailAddress)
        .setType("message/rfc822")
        .setSubject(subject)
        .setText(text)
        .setChooserTitle(shareChooserTitleRes)
        .startChooser()
    } catch (anfe: ActivityNotFoundException) {
      activity.showResource(ResourceIds.feedbackEmailNoAppError)
    }
  }
}

/**
 * Both title overloads do nothing when the activity has no support action bar.
 */
fun AppCompatActivity.setActionBarTitle(@StringRes stringId: Int) {
  supportActionBar?.setTitle(stringId)
}

fun AppCompatActivity.setActionBarTitle(title: String) {
  supportActionBar?.setTitle(title)
}

/**
 * Adds the keep-screen-on window flag only when isLockScreen2 is true; this function never clears
 * the flag.
 */
fun Activity.keepScreenOn() {
  val helper = SettingsHelper(this)

  if (helper.isLockScreen2()) {
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }
}

/**
 * The activity this context is or wraps, or null when it wraps none.
 */
fun Context.findActivity(): Activity? = when (this) {
  is Activity -> this
  is ContextWrapper -> baseContext.findActivity()
  else -> null
}
