/*
 * Drives the dashboard's breaking-news strip. bind wires a BreakingNewsAdapter into the view,
 * rounds and sizes the view, and tints the app bar by whether any news is present. setItems later
 * replaces the adapter contents and restarts auto-scrolling, and each tap is tracked and handed to
 * the BreakingNewsNavigator as a URI. bind must run before setItems or the scroll methods, since
 * the view, adapter and app bar are lateinit fields that it assigns.
 */
package app.dashboard2

import android.content.Context
import android.graphics.Outline
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.view.View
import android.view.ViewOutlineProvider
import app.dashboard.Tracker
import app.extensions.getActionBarSize
import app.extensions.getDimensionPx
import app.res.R
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.AppBarLayout
import com.quatador.mobile.client.android.abu.bus.breakingnews.BreakingNewsView
import news.breaking.BreakingNewsAdapter
import news.breaking.BreakingNewsItem

class BreakingNewsPresenter(private val i13nSender: Tracker, private val delegate: BreakingNewsNavigator) {
    private lateinit var breakingNewsView: BreakingNewsView
    private lateinit var breakingNewsAdapter: BreakingNewsAdapter
    private lateinit var appbarLayout: AppBarLayout

    /**
     * Height is the action bar size plus the breaking_news_extra_height dimension, written back
     * through layoutParams so the view lays out again.
     */
    private fun updateViewHeight(breakingNewsView: BreakingNewsView) {
        val layoutParams = breakingNewsView.layoutParams
        val context: Context = breakingNewsView.context

        layoutParams.height = context.getActionBarSize() + getDimensionPx(R.dimen.breaking_news_extra_height, context)
        breakingNewsView.layoutParams = layoutParams
    }

    private fun applyAppbarTint(count: Int) {
        val context: Context = breakingNewsView.context ?: return

        // set different color for appbar
        val tintColor = if (count == 0)
            ContextCompat.getColor(context, R.color.appbar_tint_no_news)
        else
            ContextCompat.getColor(context, R.color.appbar_tint_news)

        // SRC_ATOP paints the tint over the background's drawn pixels and keeps their alpha. A
        // count of 0 picks the no-news color and any other count picks the news color. If the app
        // bar has no background, nothing is tinted.
        appbarLayout.background?.run {
            colorFilter = PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP)
            appbarLayout.background = this
        }
    }

    fun bind(breakingNewsView: BreakingNewsView, appbarLayout: AppBarLayout) {
        this.breakingNewsView = breakingNewsView
        this.appbarLayout = appbarLayout

        val context: Context = breakingNewsView.context ?: return

        // Each tapped item is first reported with its category and title, then its URL string is
        // parsed and opened by the delegate.
        breakingNewsAdapter = BreakingNewsAdapter(context, 0).apply {
            setListener(object : BreakingNewsAdapter.ItemClickListener {
                override fun onItemClicked(newsItem: BreakingNewsItem) {
                    i13nSender.trackBreakingNews(newsItem.getCategory(), newsItem.getTitle())

                    val uri = Uri.parse(newsItem.getUrl())
                    delegate.openUri(uri)
                }
            })
        }

        breakingNewsView.adapter = breakingNewsAdapter

        // The tint reflects the adapter's count as soon as the adapter is attached.
        applyAppbarTint(breakingNewsAdapter.count)

        // round the view
        with(breakingNewsView) {
            clipToOutline = true
            outlineProvider = RoundOutlineProvider()
            // The height update is posted to the view's queue instead of running inside bind.
            post {
                updateViewHeight(this)
            }
        }
    }

    /**
     * The outline covers the view's full bounds with the breaking_news_corner_radius dimension.
     * Because bind sets clipToOutline, content is clipped to these rounded corners. The radius is
     * read again on each outline request.
     */
    private class RoundOutlineProvider : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            val cornerRadius = view.context.resources.getDimensionPixelSize(R.dimen.breaking_news_corner_radius).toFloat()
            outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
        }
    }

    fun startAutoScroll() {
        breakingNewsView.startScroll()
    }

    fun stopAutoScroll() {
        breakingNewsView.stopScroll()
    }

    /**
     * Scrolling is always stopped first. A non-empty list replaces the adapter contents and
     * restarts scrolling, while an empty list leaves the old items shown and scrolling off. Either
     * way, the tint is then recomputed from the adapter's resulting count.
     */
    fun setItems(items: List<BreakingNewsItem>) {
        stopAutoScroll()
        items.takeIf { it.isNotEmpty() }?.also {
            breakingNewsAdapter.run {
                clear()
                addAll(it)
            }

            startAutoScroll()
        }

        applyAppbarTint(breakingNewsAdapter.count)
    }

    interface BreakingNewsNavigator {
        fun openUri(uri: Uri)
    }
}
