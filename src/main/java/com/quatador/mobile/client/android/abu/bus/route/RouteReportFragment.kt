/*
 * Shows a route report screen. A factory packs an optional rating histogram and question data into
 * the fragment arguments, and onViewCreated reads them back once the view exists. When display is
 * enabled and both lists are non-empty, it shows a title, the label of the most voted option and a
 * histogram list; otherwise it shows an empty image with a no-data title.
 */
package com.quatador.mobile.client.android.abu.bus.route

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quatador.mobile.client.android.abu.bus.model.RouteReportQuestion.RouteReportQuestionData
import com.quatador.mobile.client.android.abu.bus.model.RouteReportResponse.RatingHistograms
import com.quatador.mobile.client.android.abu.bus.model.getMostVotedOption
import app.delegates.ParcelableBundleDelegate
import app.ui.histogram.HistogramAdapter
import app.res.IdIds
import app.res.ResourceIds
import app.res.StringIds
import app.viewreference.FragmentViewReferenceFactory
import app.viewreference.LazyView

class RouteReportFragment : Fragment() {
    companion object {
        private val TAG = RouteReportFragment::class.java.simpleName

        /**
         * Create instances through this factory: a fragment made with the bare constructor has no
         * arguments, so onViewCreated takes the empty branch.
         */
        fun newInstance(
            responseHistogram: RatingHistograms?,
            response: RouteReportQuestionData?
        ): RouteReportFragment {
            return RouteReportFragment()
                .apply {
                    arguments = Bundle()
                        .apply {
                            this.responseHistogram = responseHistogram
                            this.questions = response
                        }
                }
        }
    }

    // Values stored in and read from the fragment's argument bundle
    private var Bundle.responseHistogram: RatingHistograms? by ParcelableBundleDelegate("responseHistogram")
    /**
     * The bundle key is responseQuestion rather than the property name, so any direct read of the
     * bundle must use that string.
     */
    private var Bundle.questions: RouteReportQuestionData? by ParcelableBundleDelegate("responseQuestion")
    /**
     * These lookups call requireView, so the views may only be touched while the fragment has a
     * view, as in onViewCreated.
     */
    private val titleTv: TextView by LazyView(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<TextView>(IdIds.titleText)
    }
    private val statusTv: TextView by LazyView(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<TextView>(IdIds.statusText)
    }
    private val answerRv: RecyclerView by LazyView(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<RecyclerView>(IdIds.answerList)
    }
    private val emptyIv: ImageView by LazyView(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<ImageView>(IdIds.emptyImage)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
        inflater.inflate(StringIds.fragmentRouteReport, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val responseHistogram = arguments?.responseHistogram
        val histograms = responseHistogram
            ?.histogram
        val options = arguments?.questions
            ?.options
        // A missing histogram counts as not displayed, so a null argument leads to the empty
        // state.
        val displayHistogram = responseHistogram?.isDisplay ?: false
        val context = requireContext()
        // Example: isDisplay true with an empty histogram list still falls to the else branch.
        if (displayHistogram && !histograms.isNullOrEmpty()
            && !options.isNullOrEmpty()) {
            emptyIv.visibility = View.GONE
            answerRv.visibility = View.VISIBLE
            titleTv.text = context.getString(ResourceIds.histogramTitle)
            val mostVoted: Int? = histograms.getMostVotedOption()
            // If no option's ratingValue equals the most voted value, including when that value is
            // null, the status text is blank.
            statusTv.text = options!!.firstOrNull { it.ratingValue == mostVoted }?.title ?: ""
            // The guard above makes these non-null assertions hold, and the adapter also gets the
            // total count and the most voted value.
            answerRv.adapter = HistogramAdapter(histograms!!, options, context,
                                                responseHistogram!!.count, mostVoted)
            answerRv.layoutManager = LinearLayoutManager(context)
        } else {
            // This branch leaves the status text unchanged.
            titleTv.text = context.getString(ResourceIds.noHistogramTitle)
            emptyIv.visibility = View.VISIBLE
            answerRv.visibility = View.GONE
        }
    }
}
