/*
 * Shows a confirmation dialog titled with a group name and, on confirm, asks StopsAddViewModel to
 * add the stops from the arguments to a new group with that name. It must be built through
 * newInstance, because confirmSelection reads the stops and group name back from the argument
 * bundle through the Bundle extension properties. While the view model call runs, the dialog is
 * disabled and cannot be cancelled. Its callback stores any failure in error, enables the dialog
 * again and performs the positive click. Callers read the outcome from the extra bundle with the
 * companion helpers.
 */
package com.quatador.mobile.client.android.abu.bus.passby

import android.os.Bundle
import androidx.fragment.app.viewModels
import app.delegates.ParcelableListBundleDelegate
import app.delegates.StringBundleDelegate
import app.dialog.ChoiceDialogFragment
import app.extensions.getThrowable
import app.extensions.putThrowable
import app.res.ResourceIds
import app.transit.Stop
import app.bus.passby.StopsAddViewModel

class PassByFragment : ChoiceDialogFragment() {

  companion object {
    private val CLASS_PREFIX = PassByFragment::class.java.canonicalName
    private val KEY_STOP_CREATED = "${CLASS_PREFIX}.bundle.key.stop.created"
    private val KEY_STOP_CREATE_FAIL_REASON = "${CLASS_PREFIX}.bundle.key.stop.create.fail.reason"
    /**
     * True whenever the created key holds a Boolean, whether true or false, so it tells a result
     * from this dialog apart from a bundle without the flag.
     */
    fun hasCreatedFlag(data: Bundle?): Boolean = data?.get(KEY_STOP_CREATED) as? Boolean != null
    fun getCreatedFlag(data: Bundle?) = data?.get(KEY_STOP_CREATED) as? Boolean
    fun getCreateFailReason(data: Bundle?) = data?.let { it.getThrowable(KEY_STOP_CREATE_FAIL_REASON) }
    fun newInstance(stops: ArrayList<Stop>, groupName: String, dialogAction: String) =
      PassByFragment().apply {
        val args = Bundle()
        // Each write helper returns the fragment through apply, so the calls chain while all
        // writes go into the same args bundle.
        writeStops(args, stops)
          .writeGroupName(args, groupName)
          .writeAction(args, dialogAction)
        arguments = args
      }

    private fun PassByFragment.writeStops(args: Bundle, stops: ArrayList<Stop>) = apply {
      args.stops = stops
    }

    private fun PassByFragment.writeGroupName(args: Bundle, groupName: String) = apply {
      args.groupName = groupName
    }

    private fun PassByFragment.writeAction(args: Bundle, action: String) = apply {
      args.action = action
    }

    private fun PassByFragment.writeError(error: Throwable?) = apply {
      this.error = error
    }
  }

  private var error: Throwable? = null

  private val viewModel: StopsAddViewModel by viewModels()

  // Values kept in the fragment's argument bundle
  private var Bundle.groupName: String by StringBundleDelegate(key = "bundle.key.group.name")
  private var Bundle.stops: ArrayList<Stop> by ParcelableListBundleDelegate<Stop>(key = "bundle.key.stops")
  private var Bundle.action: String by StringBundleDelegate(key = "bundle.key.action")

  /**
   * The action given to newInstance serves as the result key.
   */
  override fun getResultKey(): String? = arguments?.action
  override fun getContent(): ChoiceDialogFragment.DialogContent.MessageContent? =
    context?.getString(ResourceIds.passby_message)
      ?.let { ChoiceDialogFragment.DialogContent.MessageContent(it) }

  override fun getExtraBundle(): Bundle = Bundle().also {
    // Created is true exactly when no error was stored, so a confirmation that never ran the view
    // model call also reports true.
    it.putBoolean(KEY_STOP_CREATED, error == null)
    it.putThrowable(KEY_STOP_CREATE_FAIL_REASON, error)
  }

  override fun getNegativeText(): String? = context?.getString(ResourceIds.passby_negative_text)
  override fun getPositiveText(): String? = context?.getString(ResourceIds.passby_positive_text)
  override fun getTitleText(): String? = arguments?.groupName

  override fun confirmSelection() {
    val targetStops = arguments?.stops
    val targetName = arguments?.groupName
    // Without stops or a group name in the arguments, the base class confirmation runs instead of
    // the view model call.
    if (targetStops == null || targetName == null) {
      super.confirmSelection()
    } else {
      // Disabled so the dialog cannot be dismissed or confirmed again while the stops are being
      // added.
      setCancelableAndEnabled(false)
      viewModel.addStopsToNewGroup(
        stops = targetStops,
        groupName = targetName
      ) {
        // The error must be stored before performPositiveClick, because getExtraBundle reads it when
        // building the result. A success stores null and clears any earlier error.
        writeError(it.exceptionOrNull())
          .setCancelableAndEnabled(true)
        performPositiveClick()
      }
    }
  }
}
