/*
 * Shows one station's timetable for one day as a scrolling list that opens at the current position
 * and marks it. newInstance packs the date, station and direction labels into the arguments, and
 * onCreate reads them back. onCreateView shows a loading state. onViewCreated asks
 * TimeTableViewModel for the timetable and observes timeTableResult, and onPostExecute switches
 * among the loading, empty, error and list states. bindTimeTable builds a TimeTableAdapter using
 * type info from the activity-scoped RailwayViewModel, and row taps reach the hosting activity
 * through OnTimeTableClickListener.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.NetworkMonitor
import app.settings.AppSettings
import app.settings.SettingsHelper
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.ui.BusMangoLoader
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView
import railway.TimeTableEntry
import railway.TypeInfo
import railway.RailwayViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TimeTableFragment : Fragment() {
    /**
     * This view model is scoped to the activity, so it is shared with other fragments of the same
     * activity. It is only read in bindTimeTable, for its type map.
     */
    private val typeViewModel: RailwayViewModel by activityViewModels()

    /**
     * This view model is scoped to this fragment and is built by its factory with adLoader set to
     * null.
     */
    private val railwayViewModel: TimeTableViewModel by viewModels { TimeTableViewModel.TimeTableViewModelFactory(adLoader = null) }


    /**
     * These four values are set only in onCreate from the arguments. If the fragment is created
     * without arguments, they stay unset and the first read of dir0 in onCreateView throws, so the
     * fragment must be created through newInstance.
     */
    private lateinit var date: String
    private lateinit var stationId: String
    private lateinit var dir0: String
    private lateinit var dir1: String
    /**
     * The setting is read once in onCreate, so a change to it only shows after the fragment is
     * created again.
     */
    private var shortNames = false
    /**
     * The formatter is created once and handed to the adapter, so every row formats departure
     * times with the same HH:mm pattern in the device locale.
     */
    private lateinit var sdf: SimpleDateFormat

    private lateinit var emptyView: BusEmptyView
    private lateinit var recyclerView: RecyclerView
    private lateinit var progress: BusMangoLoader

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.apply {
            date = TimetableArgs.getDate(this)
            stationId = TimetableArgs.getStationId(this)
            dir0 = TimetableArgs.getDir0(this)
            dir1 = TimetableArgs.getDir1(this)
        }

        shortNames = AppSettings.isShortNamesEnabled()

        // 時刻表示に使うフォーマット
        sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_timetable, container, false)

        emptyView = view.findViewById(R.id.empty_view)
        recyclerView = view.findViewById(R.id.recycler_view)
        progress = view.findViewById(R.id.progress_view)

        // This starts in the loading state, the same state onPostExecute shows for a null result.
        emptyView.clear()
        recyclerView.visibility = View.GONE
        progress.visibility = View.VISIBLE

        // toolbar
        val toolbar: View = view.findViewById(R.id.toolbar_layout)
        toolbar.setBackgroundColor(SettingsHelper(requireContext()).appColorLightValue)

        // 方向
        if (dir0.isNotEmpty()) {
            view.findViewById<TextView>(R.id.train_timetable_arrive)
                .text = dir0
        }

        if (dir1.isNotEmpty()) {
            view.findViewById<TextView>(R.id.train_timetable_depart)
                .text = dir1
        }

        return view
    }

    companion object Factory {
        /**
         * フラグメント生成
         *
         * @param date       日付
         * @param stationId  駅のID
         * @param statonName 駅名
         * @param dir0       路線の方向
         * @param dir1       路線の方向
         * @return フラグメント
         */
        fun newInstance(date: Date, stationId: String, statonName: String, dir0: String, dir1: String): TimeTableFragment {
            return TimeTableFragment().apply {
                arguments = Bundle().apply {
                    // The Date is turned into the string form that is later passed to
                    // getTimeTableResult and onTimeTableSelected.
                    TimetableArgs.setDate(this, TrainHelper.formatDay(date))
                    TimetableArgs.setStationId(this, stationId)
                    TimetableArgs.setStationName(this, statonName)
                    TimetableArgs.setDir0(this, dir0)
                    TimetableArgs.setDir1(this, dir1)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The request is made each time the view is created, including when the fragment comes
        // back from the back stack, and the result arrives through the observer below.
        railwayViewModel.getTimeTableResult(date, stationId)

        // The observer is tied to viewLifecycleOwner, so it is removed when the view is destroyed
        // and never touches views from an old layout.
        railwayViewModel.timeTableResult.observe(viewLifecycleOwner, ::onPostExecute)
    }

    /**
     * A null result means loading. A success with a null or empty list shows the empty message,
     * and any other success shows the list. A failure shows an error view with a retry action, and
     * in every branch the progress view ends up hidden except during loading.
     */
    private fun onPostExecute(result: Result<TimeTableViewModel.TimeTableResult>?) {
        if (result == null) {
            emptyView.clear()
            recyclerView.visibility = View.GONE
            progress.visibility = View.VISIBLE
        } else {
            result.onSuccess { viewStates ->
                val timeTableList = viewStates.timeTable
                if (timeTableList.isNullOrEmpty()) {
                    showEmptyMessage(emptyView)
                    recyclerView.visibility = View.GONE
                    progress.visibility = View.GONE
                } else {
                    emptyView.clear()
                    recyclerView.visibility = View.VISIBLE
                    progress.visibility = View.GONE

                    bindTimeTable(recyclerView, timeTableList, viewStates.nowPosition)
                }
            }.onFailure {
                // The retry lambda puts back the loading state before it asks again. The new
                // result comes back through the same observer, so no extra wiring is needed.
                showErrorState(emptyView) {
                    progress.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                    emptyView.clear()
                    railwayViewModel.getTimeTableResult(date, stationId)
                }
                recyclerView.visibility = View.GONE
                progress.visibility = View.GONE
            }
        }
    }


    private fun bindTimeTable(view: RecyclerView, timeTableList: List<TimeTableEntry>, nowPosition: Int) {
        // If the activity view model has no successful result yet, the adapter gets an empty map
        // and its rows are bound without type info.
        val typeMap = typeViewModel.result.value?.getOrNull()?.typeMap ?: emptyMap()
        // A new adapter is built for each result. The click listener captures this same list, so a
        // tapped position indexes the list the adapter shows.
        val adapter = TimeTableAdapter(
            typeMap,
            View.OnClickListener { v: View -> this.onItemClick(timeTableList, v) },
            timeTableList,
            nowPosition,
            shortNames,
            sdf
        )

        view.adapter = adapter
        view.layoutManager = LinearLayoutManager(activity)
        // nowPosition both sets the scroll and serves as the adapter's highlight. For example,
        // with nowPosition 5, rows 0 to 4 are faded to 0.6 and only row 5 shows its container.
        view.scrollToPosition(nowPosition)
    }

    /**
     * 乗車時刻をクリックした時の処理
     *
     * @param v クリックしたView
     */
    private fun onItemClick(timeTableList: List<TimeTableEntry>, v: View) {
        // The tag is written in onBindViewHolder. A view without an Int tag gives null and the tap
        // is ignored.
        val position: Int? = v.getTag(R.id.train_position) as? Int
        if (position == null) {
            return
        }

        (activity as? OnTimeTableClickListener)?.onTimeTableSelected(date, timeTableList[position])
    }

    /**
     * The host activity implements this to receive the date string and the tapped entry. If the
     * activity does not implement it, taps do nothing.
     */
    interface OnTimeTableClickListener {
        fun onTimeTableSelected(date: String, timeTable: TimeTableEntry)
    }

    private fun showEmptyMessage(view: BusEmptyView) {
        view.stateBuilder()
            .image(R.drawable.empty_bus_image)
            .title(getString(R.string.item_empty_title))
            .build()
            .show()
    }

    /**
     * The current connection state picks the image, title, subtitle and button text, and the same
     * retry callback is attached in both cases.
     */
    private fun showErrorState(
        view: BusEmptyView,
        onClick: () -> Unit
    ) {
        val isConnected = NetworkMonitor.createMonitor().isConnected()

        view.stateBuilder()
            .image(if (isConnected) R.drawable.network_error_image else R.drawable.disconnected_bus_image)
            .title(getString(if (isConnected) R.string.titleErrorLoad else R.string.no_connect_title))
            .subtitle( getString(if (isConnected) R.string.subTitleErrorLoad else R.string.no_connect_sub_title))
            .buttonText( if (isConnected) getString(R.string.btnTitleErrorLoad) else "" )
            .onButtonClick(onClick)
            .build()
            .show()
    }

    /**
     * The holder finds two parallel groups of views once, and onBindViewHolder fills both groups
     * with the same entry fields.
     */
    class TimeTableViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.time_table_item, parent, false)) {

        val containerView: View = itemView.findViewById(R.id.train_timetable_container)

        val firstRowView: View = itemView.findViewById(R.id.train_timetable_station_title)
        val timeView: TextView = itemView.findViewById(R.id.train_timetable_time)
        val titleView: TextView = itemView.findViewById(R.id.train_timetable_title0)
        val departureView: TextView = itemView.findViewById(R.id.train_timetable_departure1)
        val noteView: TextView = itemView.findViewById(R.id.train_timetable_note)
        val stopView: TextView = itemView.findViewById(R.id.train_timetable_subtitle1)
        val destinationView: TextView = itemView.findViewById(R.id.train_timetable_detail)

        val alertView: View = itemView.findViewById(R.id.train_timetable_details)

        val rowTimeView: TextView = itemView.findViewById(R.id.train_timetable_time_line)
        val subtitleView: TextView = itemView.findViewById(R.id.train_timetable_subtitle0)
        val arrivalView: TextView = itemView.findViewById(R.id.train_timetable_arrival0)
        val lineView: TextView = itemView.findViewById(R.id.train_timetable_line)
        val timeTextView: TextView = itemView.findViewById(R.id.train_timetable_time_duration)
        val detailView: TextView = itemView.findViewById(R.id.train_timetable_detail_line)

    }

    /**
     * The adapter keeps a fixed list, and highlightPosition splits the rows into faded past rows,
     * the one highlighted row and normal later rows.
     */
    class TimeTableAdapter(
        private val typeMap: Map<String, TypeInfo>,
        private val onClickListener: View.OnClickListener,
        private val timeTableList: List<TimeTableEntry>,
        private val highlightPosition: Int,
        private val shortNames: Boolean,
        private val sdf: SimpleDateFormat,
    ) : RecyclerView.Adapter<TimeTableViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeTableViewHolder {
            return TimeTableViewHolder(parent).apply {
                // One listener is shared by all rows, and the row is told apart by its position
                // tag.
                itemView.setOnClickListener(onClickListener)
            }
        }

        override fun getItemCount(): Int = timeTableList.size

        override fun onBindViewHolder(holder: TimeTableViewHolder, position: Int) {
            // Holders are recycled, so the tag must be rewritten on every bind to match the
            // current position.
            holder.itemView.setTag(R.id.train_position, position)

            val timeTable = timeTableList[position]

            // Only the row at highlightPosition shows the container.
            holder.containerView.visibility = if(position == highlightPosition) View.VISIBLE else View.GONE

            // firstRowView and alertView are reset here and set again at the end of the method, so
            // a recycled holder never keeps the visibility of its last position.
            holder.firstRowView.visibility = View.GONE
            // This shows the type label, abbreviated through abbreviateStation, in the time view.
            holder.timeView.text = abbreviateStation(
                holder.itemView.context,
                typeMap,
                timeTable.type,
                shortNames
            )
            holder.titleView.text =  timeTable.code
            holder.departureView.text =  sdf.format(timeTable.departureTime)
            holder.noteView.text =  timeTable.delayMessage
            holder.stopView.text =  timeTable.description
            holder.destinationView.text =  timeTable.remark
            // The type-based background is applied to both label views, here and again for
            // rowTimeView below.
            TrainHelper.applyBackground(typeMap, holder.timeView, timeTable.type)
            holder.alertView.visibility = View.GONE

            holder.rowTimeView.text =  abbreviateStation(
                holder.itemView.context,
                typeMap,
                timeTable.type,
                shortNames
            )
            holder.subtitleView.text =  timeTable.code
            holder.arrivalView.text =  sdf.format(timeTable.departureTime)
            holder.lineView.text =  timeTable.delayMessage
            holder.timeTextView.text =  timeTable.description
            holder.detailView.text =  timeTable.remark
            TrainHelper.applyBackground(typeMap, holder.rowTimeView, timeTable.type)

            // Rows before the highlight are dimmed to 0.6, and all other rows are set back to full
            // alpha so that recycled holders are restored.
            if (position < highlightPosition) {
                fadeView(holder.itemView, 0.6f)
            } else {
                fadeView(holder.itemView, 1f)
            }

            // A null or empty delayMessage uses the caption background on both time views, and any
            // other message uses the highlight shape.
            if (timeTable.delayMessage?.isNotEmpty() == true) {
                holder.departureView.setBackgroundResource(R.drawable.shape_highlight)
                holder.arrivalView.setBackgroundResource(R.drawable.shape_highlight)
            } else {
                holder.departureView.setBackgroundResource(R.drawable.shape_caption_background)
                holder.arrivalView.setBackgroundResource(R.drawable.shape_caption_background)
            }

            // Position 0 shows firstRowView with alertView hidden, and every other position shows
            // alertView with firstRowView hidden.
            if (position == 0) {
                holder.firstRowView.visibility = View.VISIBLE
            } else {
                holder.alertView.visibility = View.VISIBLE
            }

        }

        /**
         * The lambda keeps the first one character when shortNames is on, or the first two
         * otherwise, of the value it receives. The localized unknown string is passed to
         * TrainHelper.getMappedValue together with it.
         */
        private fun abbreviateStation(context: Context, typeMap: Map<String, TypeInfo>, name: String, shortNames: Boolean): String {
            val unknown = context.getString(R.string.unknown)
            return TrainHelper.getMappedValue(typeMap, name, { it.substring(0, if (shortNames) 1 else 2) }, unknown)
        }

        /**
         * The start and end alpha are the same and the duration is zero, so the alpha applies at
         * once. fillAfter keeps that alpha after the animation ends.
         */
        private fun fadeView(view: View, alpha: Float) {
            val animation = AlphaAnimation(alpha, alpha)
            animation.duration = 0
            animation.fillAfter = true
            view.startAnimation(animation)
        }
    }
}
