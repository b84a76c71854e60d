/*
 * Shows podcast search results in a RecyclerView fed by SearchResultViewModel's list items, and
 * opens a podcast through PodcastSdk when its row is clicked. The keyword lives in the fragment
 * arguments. newInstance stores it, onViewCreated reads it back and runs the search, and setQuery
 * can replace it later. When the list cannot scroll down any further, the fragment asks the view
 * model for the next page.
 */
package searchresult

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources.PodcastSdk
import app.search.ui.PodcastSearchAdapter
import app.search.viewmodel.SearchResultViewModel
import podcast.playback.MediaPlaybackController

/** The podcasts that the search keyword finds (SearchResultViewModel), loading more at the end of the list. */
class SearchResultFragment : Fragment() {

    /** The search page that holds this list. */
    interface Listener {
        fun onClearSearch()
    }

    /**
     * The factory gives the view model the application and the playback controller singleton; the
     * lambda runs on first access, so the fragment must be attached by then.
     */
    private val viewModel by viewModels<SearchResultViewModel> {
        SearchResultViewModel.SearchResultViewModelFactory(
            requireActivity().application, MediaPlaybackController.getInstance(requireContext())
        )
    }

    private val adapter = PodcastSearchAdapter { podcast -> PodcastSdk.openPodcast(requireContext(), podcast.id) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@SearchResultFragment.adapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // This check runs on every scroll callback while the list sits at its bottom,
                    // so loadNextPage can be called several times in a row.
                    if (!recyclerView.canScrollVertically(1)) viewModel.loadNextPage()
                }
            })
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Observing with viewLifecycleOwner ties the observer to the view, so it stops when the
        // view is destroyed and a recreated view observes afresh.
        viewModel.listItems().observe(viewLifecycleOwner) { adapter.submitList(it) }
        setQuery(requireArguments().getString(KEYWORD).orEmpty())
    }

    fun setQuery(keyword: String) {
        // The arguments are rewritten first, so a later view creation searches the newest keyword.
        // Before the view exists only this is stored. From onViewCreated the view is already set,
        // so the search runs unless the keyword equals viewModel.keyword.
        arguments = Bundle().apply { putString(KEYWORD, keyword) }
        if (view != null && keyword != viewModel.keyword) viewModel.search(keyword)
    }

    companion object {
        private const val KEYWORD = "keyword"

        fun newInstance(keyword: String) = SearchResultFragment().apply { arguments = Bundle().apply { putString(KEYWORD, keyword) } }
    }
}
