/*
 * Hosts a search bar and a child container, and swaps the child between an entry fragment and a
 * search result fragment as the activity-scoped SearchViewModel changes state. Typing feeds text
 * into the view model, and releasing Enter or Search submits the keyword, which moves the state to
 * RESULT. The state observer then hides the keyboard and shows the result fragment, while the
 * keyword observer keeps the bar's text in step with the view model. onViewCreated has to bind the
 * search bar before it starts observing, because both observers use searchBarView.
 */
package ui.search

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnFocusChangeListener
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnWindowFocusChangeListener
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import app.nav2.Destination
import app.nav2.SearchDestination
import res.LayoutRes2
import app.podcast.nav.StringRes2
import app.podcast.nav.ViewIdRes
import searchresult.SearchResultFragment
import com.valsatec.android.podcast.ui.search.SearchBarView
import tracking.CookieEvent
import base.BaseFragment

class SearchControlFragment : BaseFragment(), SearchResultFragment.Listener {
    private lateinit var searchBarView: SearchBarView
    private var currentFragment: Fragment? = null
    override fun createSearchRouter(): Destination = SearchDestination()
    /**
     * Taken from the activity's ViewModelProvider, so the keyword and state outlive this
     * fragment's view.
     */
    private val viewModel: SearchViewModel by lazy {
        ViewModelProvider(requireActivity()).get(SearchViewModel::class.java)
    }

    companion object {
        fun create() = SearchControlFragment()
    }

    /**
     * The keyboard is hidden only when the activity has a focused view to take the window token
     * from, but the search bar loses focus either way.
     */
    private fun hideKeyboardAndClearFocus() {
        activity?.let {
            val imm = it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val focus = it.currentFocus
            if (focus != null)
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0)
        }
        searchBarView.clearFocus()
    }

    private fun observeViewModel() {
        viewModel.state.observe(viewLifecycleOwner) { state ->
            Log.d("SearchControlFragment", "initViewModelObserver state $state")
            // The keyword is read when the state changes. HINT goes to the empty branch, so typing
            // leaves the current child fragment in place.
            val keyword = viewModel.keyword.value
            when (state) {
                SearchViewModel.SearchState.ENTRY -> {
                    showFragment(SearchViewModel.SearchState.ENTRY, keyword)
                }
                //強制關閉鍵盤，顯示輸入結果搜尋Fragment
                SearchViewModel.SearchState.RESULT -> {
                    hideKeyboardAndClearFocus()
                    searchBarView.onSearchSubmitted()
                    showFragment(SearchViewModel.SearchState.RESULT, keyword)
                }
                else -> {}
            }
        }
        // The bar is written only when its text differs, so text the user typed is not reset and
        // the cursor does not jump. A null keyword puts the cursor at 0.
        viewModel.keyword.observe(viewLifecycleOwner) { keyword ->
            if (searchBarView.text != keyword) {
                searchBarView.setText(keyword)
                searchBarView.setSelection(keyword?.length ?: 0)
            }
            searchBarView.refresh()
        }
    }

    private fun bindSearchBar(view: View) {
        // searchBarView is lateinit and both observers use it, so this must run before
        // observeViewModel.
        searchBarView = (view.findViewById<View>(ViewIdRes.searchBar) as SearchBarView).apply {
            setOnInputFocusChangeListener(focusChangeListener)
            setHintText(StringRes2.searchHint)
            setEditTextOnKeyListener(::onSearchKey)
            addTextWatcher(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {}
                override fun beforeTextChanged(
                    s: CharSequence?, start: Int, count: Int,
                    after: Int
                ) {
                }

                // Every change is forwarded. The view model ignores text equal to the stored
                // keyword, so the setText echo from the keyword observer does not switch the state
                // to HINT.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    viewModel.onTextChanged(s)
                }
            })
        }
    }

    /**
     * Returns whether the view model consumed the key. The tracking callback runs only for a
     * non-blank keyword on the key-up of Enter or Search, before the state becomes RESULT.
     */
    private fun onSearchKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        return viewModel.onKeyEvent(keyCode, event) { keyword ->
            tracker.trackSearch(keyword)
        }
    }

    private fun bindToolbar(view: View) {
        val toolbar = view.findViewById<Toolbar>(ViewIdRes.toolbar)
        toolbar.run {
            // mutate() keeps the white tint from reaching other drawables that share the same
            // state.
            val drawable = navigationIcon?.mutate()
            drawable?.colorFilter =
                PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
            setNavigationOnClickListener { v: View -> onNavigateUp(v) }
        }
    }

    private fun onNavigateUp(view: View) {
        this.activity?.onBackPressed()
    }

    /**
     * Only focus gain is handled here. Losing focus leaves the keyboard to
     * hideKeyboardAndClearFocus.
     */
    private fun onFocusChanged(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            showKeyboard()
            searchBarView.refresh()
        }
    }

    /**
     * Runs once: on the first window focus gain it notifies the search bar and unregisters itself,
     * so later focus changes are ignored.
     */
    private val windowFocusListener: OnWindowFocusChangeListener =
        object : OnWindowFocusChangeListener {
            override fun onWindowFocusChanged(hasFocus: Boolean) {
                if (hasFocus) {
                    searchBarView.onWindowFocusGained()
                    activity?.window?.decorView?.viewTreeObserver
                        ?.removeOnWindowFocusChangeListener(this)
                }
            }
        }

    private fun showKeyboard() {
        // Nothing is shown when the activity has no focused view.
        val focus = activity?.currentFocus
        if (focus != null) {
            val imm = requireContext().getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager
            imm.showSoftInput(focus, SHOW_IMPLICIT)
        }
    }

    /**
     * Picks the child for the state. It then does one of three things: fills an empty container
     * without a back-stack entry, pushes a new tagged entry, or pops back to the fragment that
     * already has this tag.
     */
    private fun showFragment(state: SearchViewModel.SearchState, keyword: String?) {
        val fragment = when (state) {
            SearchViewModel.SearchState.ENTRY -> {
                (currentFragment ?: EntryFragment()).also { currentFragment = it }
            }
            SearchViewModel.SearchState.RESULT -> {
                // With a null keyword nothing changes. A result fragment found by tag is reused
                // and given the new query.
                keyword?.let {
                    ((childFragmentManager.findFragmentByTag(state.name)
                            as? SearchResultFragment)
                        ?: SearchResultFragment.newInstance(keyword))
                        .apply {
                            setQuery(keyword)
                        }
                }
            }
            else -> { null }
        }
        fragment?.let {
            // The first child is committed at once with no back-stack entry, so it stays at the
            // bottom. For example, ENTRY on first launch.
            if (childFragmentManager.findFragmentById(ViewIdRes.fragmentContainer) == null) {
                childFragmentManager.beginTransaction()
                    .replace(ViewIdRes.fragmentContainer, fragment, state.name)
                    .commitNowAllowingStateLoss()
            } else {
                // A tag not yet present is pushed with a back-stack entry named after the state,
                // so Back returns to the previous child.
                if (childFragmentManager.findFragmentByTag(state.name) == null) {
                    childFragmentManager.beginTransaction()
                        .replace(ViewIdRes.fragmentContainer, fragment, state.name)
                        .addToBackStack(state.name)
                        .commit()
                } else {
                    // Example: ENTRY sits at the bottom and RESULT was pushed. Switching to ENTRY
                    // finds no entry named ENTRY and pops everything. Switching to RESULT again
                    // finds its entry, and popping with flag 0 keeps it shown.
                    val onBackStack = (0 until childFragmentManager.backStackEntryCount).any {
                        childFragmentManager.getBackStackEntryAt(it).name == state.name
                    }
                    if (onBackStack) {
                        childFragmentManager.popBackStack(state.name, 0)
                    } else {
                        // The first fragment has no back-stack entry; popping all returns to it.
                        childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    }
                }
            }
        }
    }

    private val tracker = CookieEvent()

    private val focusChangeListener =
        OnFocusChangeListener { v: View, hasFocus: Boolean ->
            onFocusChanged(v, hasFocus)
        }

    /**
     * A clear is tracked only when the state is not RESULT.
     */
    override fun onClearSearch() {
        if (viewModel.state.value != SearchViewModel.SearchState.RESULT) {
            tracker.trackClear()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutRes2.fragmentSearchControl, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindToolbar(view)
        bindSearchBar(view)
        observeViewModel()
        // ENTRY is set only when no state was restored, so a restored RESULT is shown again
        // through the observer registered above.
        viewModel.initState()
        // The listener uses searchBarView, so it is registered only after the view is bound.
        activity?.window?.decorView?.viewTreeObserver?.addOnWindowFocusChangeListener(
            windowFocusListener
        )
    }

    override fun onDestroyView() {
        // Removed here as well, because the listener removes itself only after a focus gain that
        // may never come.
        activity?.window?.decorView?.viewTreeObserver
            ?.removeOnWindowFocusChangeListener(windowFocusListener)
        super.onDestroyView()
    }
}
