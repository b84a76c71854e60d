/*
 * Builds a RecyclerView in code with a vertical LinearLayoutManager and feeds it from
 * MyFollowViewModel's items LiveData. It asks the view model for more whenever the list can't
 * scroll further down. The content types reach the view model as a string-array extra:
 * Launcher.createIntent writes the enum names, and the factory maps them back with
 * ContentType.valueOf. Each row is a bare TextView showing the item's title.
 */
package com.valsatec.android.podcast.follow.myfollow

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapter.MyFollowAdapterItem
import app.model.ContentType

/** The followed items of the types that its intent names (MyFollowViewModel), in pages, loading more at the end. */
class MyFollowActivity : AppCompatActivity() {

    /**
     * The factory runs only when the ViewModelProvider has to create a new view model. A missing
     * extra gives an empty type list, and a name that isn't a ContentType constant makes valueOf
     * throw IllegalArgumentException.
     */
    private val viewModel by viewModels<MyFollowViewModel> {
        val types = intent.getStringArrayExtra(TYPES).orEmpty().map { ContentType.valueOf(it) }
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = MyFollowViewModel(types) as T
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val adapter = Adapter()
        setContentView(RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // canScrollVertically(1) is false once the last row is fully shown. Every
                    // scroll callback at that point calls requestLoadMore again.
                    if (!recyclerView.canScrollVertically(1)) viewModel.requestLoadMore()
                }
            })
        })
        // With the activity as lifecycle owner, updates arrive only while it is started, and the
        // observer is removed on destroy.
        viewModel.items.observe(this) { adapter.submit(it) }
    }

    private class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var items: List<MyFollowAdapterItem> = emptyList()

        fun submit(list: List<MyFollowAdapterItem>) {
            items = list
            // The whole list is replaced, and notifyDataSetChanged rebinds every visible row
            // without item animations.
            notifyDataSetChanged()
        }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(parent.context)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = items[position].title
        }
    }

    object Launcher {
        /**
         * Must equal the companion's TYPES, which the factory reads. Both are "types".
         */
        private const val TYPES = "types"

        fun createIntent(context: Context, types: List<ContentType>): Intent =
            Intent(context, MyFollowActivity::class.java).putExtra(TYPES, types.map { it.name }.toTypedArray())
    }

    private companion object {
        const val TYPES = "types"
    }
}
