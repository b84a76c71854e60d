/*
 * Shows one collection tree entry as a bottom sheet card. newInstance stores the CollectionTree
 * and a badge flag in the fragment's arguments through Bundle extension delegates. onViewCreated
 * reads both back and fills views that are looked up lazily. Each view lookup calls requireView,
 * so the views may only be touched once the layout has been inflated.
 */
package app.ui.loyalty

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.quatador.mobile.client.android.abu.bus.model.loyalty.CollectionTree
import app.ui.core.ExpandedBottomSheetDialogFragment
import app.delegates.BooleanBundleDelegate
import app.delegates.ParcelableBundleDelegate
import app.extensions.loadUrl
import res.R
import app.viewreference.FragmentViewReferenceFactory
import app.viewreference.LazyView

class CollectionCardFragment : ExpandedBottomSheetDialogFragment() {
    companion object {
        /**
         * The data goes into the arguments Bundle rather than fields, so Android keeps it when it
         * recreates the fragment.
         */
        fun newInstance(tree: CollectionTree, shouldDisplayNewBadge: Boolean) = CollectionCardFragment().apply {
            arguments = Bundle().apply {
                this.tree = tree
                this.shouldDisplayBadge = shouldDisplayNewBadge
            }
        }
    }

    /**
     * These keys ("collectionTree", "shouldDisplayNewBadge") are both written in newInstance and
     * read in onViewCreated, so renaming one side breaks binding.
     */
    private var Bundle.tree by ParcelableBundleDelegate<CollectionTree>("collectionTree")
    private var Bundle.shouldDisplayBadge by BooleanBundleDelegate("shouldDisplayNewBadge")

    /**
     * The lookup runs on first access; reading any of these before onCreateView has returned a
     * view makes requireView throw IllegalStateException.
     */
    private val badgeTv by LazyView(FragmentViewReferenceFactory(this)) { requireView().findViewById<TextView>(R.id.badge_tv) }
    private val nameTv by LazyView(FragmentViewReferenceFactory(this)) { requireView().findViewById<TextView>(R.id.name_tv) }
    private val countTv by LazyView(FragmentViewReferenceFactory(this)) { requireView().findViewById<TextView>(R.id.count_tv) }
    private val numberTv by LazyView(FragmentViewReferenceFactory(this)) { requireView().findViewById<TextView>(R.id.number_tv) }
    private val descriptionTv by LazyView(FragmentViewReferenceFactory(this)) { requireView().findViewById<TextView>(R.id.description_tv) }
    private val shortDescription1Tv by LazyView(FragmentViewReferenceFactory(this)) { requireView().findViewById<TextView>(R.id.short_description_1_tv) }
    private val shortDescription2Tv by LazyView(FragmentViewReferenceFactory(this)) { requireView().findViewById<TextView>(R.id.short_description_2_tv) }
    private val shortDescription1Gp by LazyView(FragmentViewReferenceFactory(this)) { requireView().findViewById<Group>(R.id.short_description_1_group) }
    private val shortDescription2Gp by LazyView(FragmentViewReferenceFactory(this)) { requireView().findViewById<Group>(R.id.short_description_2_group) }
    private val imageIv by LazyView(FragmentViewReferenceFactory(this)) { requireView().findViewById<ImageView>(R.id.image_iv) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_collection_card, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the arguments or the tree are missing, nothing is bound and the inflated layout keeps
        // its defaults, including the badge's own visibility.
        arguments?.tree?.let { tree ->
            badgeTv.visibility = if (arguments?.shouldDisplayBadge == true) View.VISIBLE else View.GONE
            nameTv.text = tree.tree.name
            countTv.text = resources.getString(R.string.collection_card_count, tree.treeCount)
            // Zero-pads to at least two digits: index 3 shows "03", 12 shows "12", and 123 stays
            // "123".
            numberTv.text = String.format("%02d", tree.treeIndex)
            descriptionTv.text = tree.tree.details?.description
            shortDescription1Tv.text = tree.tree.details?.shortDescription1
            shortDescription2Tv.text = tree.tree.details?.shortDescription2
            imageIv.loadUrl(tree.tree.images ?: "")
            // A null details object, a null text and an empty text all give length 0 and hide the
            // whole group, while a single space still counts as 1 and shows it.
            shortDescription1Gp.visibility = if ((tree.tree.details?.shortDescription1?.length ?: 0) > 0) View.VISIBLE else View.GONE
            shortDescription2Gp.visibility = if ((tree.tree.details?.shortDescription2?.length ?: 0) > 0) View.VISIBLE else View.GONE
        }
    }
}
