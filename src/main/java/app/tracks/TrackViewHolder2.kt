/*
 * Binds one podcast episode row in a RecyclerView and forwards taps, seek drags, speed picks and
 * menu actions to a TrackActionListener. bind() stores the current PlayerUIModel as a view tag,
 * and getTrack() reads it back, so most handlers set up in init only work after bind() has run.
 * Active tracks show a draggable seek bar, skip buttons and a speed spinner, while inactive tracks
 * show a plain progress bar. The overflow popup is built once in init. Its delete item opens a
 * confirmation dialog, and its add-to-playlist item is wired only when that feature is enabled.
 */
package app.tracks

import episode.EpisodeUIModel
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import app.bus.player.PlayerUIModel
import app.podcast.nav.ColorRes2
import app.podcast.nav.DrawableRes2
import app.podcast.nav.LayoutRes
import app.podcast.nav.StringRes2
import app.podcast.nav.StyleRes2
import app.podcast.nav.ViewIdRes
import app.resources.PodcastSdk
import app.time.TimeFormatter
import app.util.DensityUtil
import com.yahoo.widget.FujiLoader

class TrackViewHolder2 constructor(itemView: View, actionListener: TrackActionListener) : RecyclerView.ViewHolder(itemView) {

    /**
     * Callbacks the owner implements. Each receives the bound track's model except
     * onConfirmDelete, which gets no track, so the owner must know which row asked.
     */
    interface TrackActionListener {

        fun onPlayTrack(uiModel: EpisodeUIModel)
        fun onForwardTrack(uiModel: EpisodeUIModel)
        fun onRewindTrack(uiModel: EpisodeUIModel)
        fun onSeekStarted(uiModel: EpisodeUIModel)
        /**
         * value is in milliseconds, converted from the seek bar's whole-second progress.
         */
        fun onSeekTo(uiModel: EpisodeUIModel, value: Long)
        fun onSpeedChanged(uiModel: EpisodeUIModel, value: Float)
        fun onAddToPlaylist(uiModel: EpisodeUIModel)
        fun onConfirmDelete()
    }

    private val listener: TrackActionListener

    private val playButton: ImageView
    private val titleView: TextView
    private val subtitleView: TextView
    private val loader: FujiLoader
    private val progressSeekBar: SeekBar
    private val progressBar: ProgressBar
    private val skipForwardButton: ImageView
    private val skipBackButton: ImageView
    private val speedSpinner: Spinner
    private val menuButton: ImageView
    /**
     * Built once in init and reused each time the menu button is tapped.
     */
    private lateinit var menuPopupWindow: PopupWindow


    init {
        listener = actionListener

        // populate the view members.
        playButton = itemView.findViewById(ViewIdRes.playButton)
        titleView = itemView.findViewById(ViewIdRes.titleText)
        subtitleView = itemView.findViewById(ViewIdRes.subtitleText)
        loader = itemView.findViewById(ViewIdRes.loader)
        progressSeekBar = itemView.findViewById(ViewIdRes.progressSeekBar)
        progressBar = itemView.findViewById(ViewIdRes.progressBar)
        skipForwardButton = itemView.findViewById(ViewIdRes.skipForwardButton)
        skipBackButton = itemView.findViewById(ViewIdRes.skipBackButton)
        speedSpinner = itemView.findViewById(ViewIdRes.speedSpinner)
        menuButton = itemView.findViewById(ViewIdRes.menuButton)

        // Setup menu popup.
        menuPopupWindow = PopupWindow(itemView.context)
        val menuContentView = LayoutInflater.from(itemView.context).inflate(LayoutRes.trackMenuPopup, null)
        // The first item is made visible and given a click handler only when the feature is on.
        // Otherwise it keeps whatever visibility the inflated layout gives it.
        if (PodcastSdk.getConfig().features().addToPlaylist().isEnabled) {
            val meneItem1Res = menuContentView.findViewById<View>(ViewIdRes.firstMenuItem)
            meneItem1Res.visibility = View.VISIBLE
            meneItem1Res.setOnClickListener {
                onFirstMenuItemClick(it)
            }
        }
        menuContentView.findViewById<View>(ViewIdRes.secondMenuItem).setOnClickListener {
            onSecondMenuItemClick(it)
        }
        // Both specs are UNSPECIFIED, so the content gets its natural size now. That lets
        // showSpeedMenu read measuredWidth before the popup has ever been shown.
        menuContentView.measure(0, 0)
        menuPopupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        menuPopupWindow.contentView = menuContentView
        menuPopupWindow.width = ViewGroup.LayoutParams.WRAP_CONTENT
        menuPopupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // The dp value is converted to pixels, and multiplying by 1f turns it into the Float that
        // elevation takes.
        menuPopupWindow.elevation = 1f * DensityUtil.dpToPx(itemView.context, 4.0f)
        // Focusable so the popup receives key input, such as back, while it is open.
        menuPopupWindow.isFocusable = true

        playButton.setOnClickListener { onPlayClick(it) }

        loader.setColorFilter(PodcastSdk.getConfig().theme().primaryColor(), PorterDuff.Mode.SRC_ATOP)

        // Zero padding and thumb offset let the seek bar span the same width as progressBar, which
        // takes its place on inactive rows.
        progressSeekBar.setPadding(0, 0, 0, 0)
        progressSeekBar.thumbOffset = 0
        progressSeekBar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Progress is in seconds, so a drag shows the clock time of the dragged spot
                    // in the title. The next bind() puts back playProgressDisplayText.
                    titleView.text = TimeFormatter.formatClock(itemView.context, progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                if (seekBar != null) {
                    listener.onSeekStarted(getTrack().episodeUIModel)
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (seekBar != null) {
                    // The seconds are scaled to milliseconds here. For example, progress 90 is
                    // sent as 90000.
                    listener.onSeekTo(getTrack().episodeUIModel, seekBar.progress * 1000L)
                }
            }

        })

        skipForwardButton.setOnClickListener { onForwardClick(it) }
        skipBackButton.setOnClickListener { onBackClick(it) }

        // Builds one label per entry of speeds, in the same order. With a period decimal
        // separator, 1f formats as "1.0" and is trimmed to "1", while 1.5f stays "1.5". Each
        // result is then put into the speedFormat string.
        val speedText = itemView.context.getString(StringRes2.speedFormat)
        val speedItemsList = arrayListOf<String>()
        speeds.forEach { speed ->
            val nonClampedSpeed = String.format("%.1f", speed)
            val clampedSpeed = nonClampedSpeed.replace(".0", "")
            speedItemsList.add(String.format(speedText, clampedSpeed))
        }

        val adapter = ArrayAdapter<String>(itemView.context, LayoutRes.speedSpinnerItem, speedItemsList)
        adapter.setDropDownViewResource(LayoutRes.speedSpinnerDropdownItem)
        speedSpinner.adapter = adapter
        speedSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(p0: AdapterView<*>?) { }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The position indexes speeds directly because the adapter was built from speeds
                // in the same order. This also fires after setSelection() in bind(), not only on
                // user picks. Rows of inactive tracks forward nothing.
                if (!getTrack().episodeUIModel.isActive()) return
                listener.onSpeedChanged(getTrack().episodeUIModel, speeds[position])
            }
        }
        // Starts hidden. bind() only syncs the selection while the spinner is not visible, so this
        // first bind of an active track picks up its speed.
        speedSpinner.visibility = View.INVISIBLE

        // Shows the popup built above, anchored under this button.
        menuButton.setOnClickListener { showSpeedMenu(it) }
    }

    /**
     * Dismisses the popup before calling back, so it does not stay open over whatever the listener
     * opens.
     */
    private fun onFirstMenuItemClick(view: View) {
        menuPopupWindow.dismiss()
        listener.onAddToPlaylist(getTrack().episodeUIModel)
    }

    private fun onSecondMenuItemClick(view: View) {
        menuPopupWindow.dismiss()
        showConfirmationDialog()
    }

    private fun showConfirmationDialog() {
        val context = itemView?.context ?: return
        val title = TextView(context)
        title.text = context.getString(StringRes2.confirmDialogTitle)
        title.setTextColor(ContextCompat.getColor(context, ColorRes2.confirmDialogTitleText))
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        val padding = DensityUtil.dpToPx(context, 20f)
        title.setPadding(padding, DensityUtil.dpToPx(context, 24f), padding, 0)
        // Uses a custom title view with 18sp text, 20dp side padding and 24dp top padding, in
        // place of the theme's default title.
        val dialog = AlertDialog.Builder(context, StyleRes2.confirmDialogTheme)
            .setCustomTitle(title)
            .setPositiveButton(context.getString(StringRes2.confirmDialogPositive)) { di: DialogInterface, flag: Int ->
                onConfirmPositive(di, flag)
            }
            .setNegativeButton(context.getString(StringRes2.confirmDialogNegative)) { dialog, flag ->
                onConfirmNegative(dialog, flag)
            }
            .create()

        // The dialog's buttons only exist once it is shown, so their colors are set in the show
        // listener rather than right after create().
        dialog.setOnShowListener { styleDialogButtons(dialog, it) }

        dialog.show()
    }

    private fun onConfirmPositive(di: DialogInterface, i: Int) {
        listener?.onConfirmDelete()
    }

    private fun onConfirmNegative(di: DialogInterface, i: Int) {
        // Cancels rather than merely dismisses the dialog, and no delete callback is made.
        di.cancel()
    }

    private fun styleDialogButtons(dialog: AlertDialog, di: DialogInterface) {
        val btn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        btn.setTextColor(PodcastSdk.getConfig().theme().primaryColor())
        var btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        btnPositive.setTextColor(PodcastSdk.getConfig().theme().primaryColor())
    }

    private fun showSpeedMenu(view: View) {
        val location = IntArray(2)

        menuButton.getLocationOnScreen(location)

        // Lines up the popup's right edge with the button's right edge. For example, a button at
        // x=900 with width 96 and a popup 400 wide gives x=596. y places the popup just below the
        // button.
        val x = location[0] + menuButton.measuredWidth - menuPopupWindow.contentView.measuredWidth
        val y = location[1] + menuButton.measuredHeight

        // With NO_GRAVITY, x and y are absolute screen coordinates. The view only supplies the
        // window to attach to.
        menuPopupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y)
    }

    private fun onPlayClick(view: View) {
        listener.onPlayTrack(getTrack().episodeUIModel)
    }

    private fun onForwardClick(view: View) {
        listener.onForwardTrack(getTrack().episodeUIModel)
    }

    private fun onBackClick(view: View) {
        listener.onRewindTrack(getTrack().episodeUIModel)
    }

    fun bind(track: PlayerUIModel) {
        // Stored first, so every getTrack() call below, and later handler calls, see this track.
        itemView.setTag(ViewIdRes.trackTag, track)

        // The selection is set only when the spinner is hidden, meaning the row was inactive or is
        // being bound for the first time. While it stays visible, rebinding does not override the
        // user's pick. A selection change here also triggers onItemSelected.
        if (speedSpinner.visibility != View.VISIBLE) {
            if (track.episodeUIModel.isActive()) {
                val speedIndex = speeds.indexOf(track.playSpeed)
                if (speedIndex != speedSpinner.selectedItemPosition) {
                    speedSpinner.setSelection(speedIndex)
                }
            }
        }

        // Visibility is updated after the check above, so that check sees the state from the
        // previous bind.
        speedSpinner.visibility = if (track.episodeUIModel.isActive()) View.VISIBLE else View.INVISIBLE
        skipBackButton.visibility = if (track.episodeUIModel.isActive()) View.VISIBLE else View.INVISIBLE
        skipForwardButton.visibility = if (track.episodeUIModel.isActive()) View.VISIBLE else View.INVISIBLE

        // The pause icon appears only for the active track while it plays. Every other case shows
        // play.
        val drawableId = if (track.episodeUIModel.isActive() && track.episodeUIModel.isPlaying()) DrawableRes2.pauseIcon else DrawableRes2.playIcon
        playButton.setImageResource(drawableId)

        subtitleView.text = track.episodeUIModel.title()
        titleView.text = track.playProgressDisplayText
        // The loader replaces both texts only while the active track is playing and still loading.
        if (track.episodeUIModel.isActive() && track.episodeUIModel.isPlaying() && track.episodeUIModel.isLoading()) {
            loader.visibility = View.VISIBLE
            subtitleView.visibility = View.GONE
            titleView.visibility = View.GONE
        } else {
            loader.visibility = View.GONE
            subtitleView.visibility = View.VISIBLE
            titleView.visibility = View.VISIBLE
        }

        // Both bars work in whole seconds, and integer division drops the remainder. For example,
        // a duration of 1,800,500 ms gives max 1800.
        if (track.episodeUIModel.isActive()) {
            progressSeekBar.visibility = View.VISIBLE
            progressBar.visibility = View.INVISIBLE
            progressSeekBar.progressTintList = ColorStateList.valueOf(ResourcesCompat.getColor(itemView.resources, ColorRes2.activeProgressTint, null))
            progressSeekBar.max = (getTrack().episodeUIModel.duration() / 1000).toInt()
            progressSeekBar.progress = (getTrack().episodeUIModel.position() / 1000).toInt()
        } else {
            progressSeekBar.visibility = View.INVISIBLE
            progressBar.visibility = View.VISIBLE
            progressBar.progressTintList = ColorStateList.valueOf(PodcastSdk.getConfig().theme().primaryColor())
            progressBar.max = (getTrack().episodeUIModel.duration() / 1000).toInt()
            progressBar.progress = (getTrack().episodeUIModel.position() / 1000).toInt()
        }

        // Runs for every state, so even an inactive row's hidden seek bar gets the theme primary
        // tint and the current max and progress.
        progressSeekBar.progressTintList =
            ColorStateList.valueOf(
            if (track.episodeUIModel.isActive()) ResourcesCompat.getColor(itemView.resources, ColorRes2.activeProgressTint, null) else
                PodcastSdk.getConfig().theme().primaryColor()
        )
        progressSeekBar.max =  (getTrack().episodeUIModel.duration() / 1000).toInt()
        progressSeekBar.progress = (getTrack().episodeUIModel.position() / 1000).toInt()
    }

    // Returns the track stored as a view tag by bind().
    fun getTrack(): PlayerUIModel {
        // Throws if bind() has never run, because the tag is then null.
        return itemView.getTag(ViewIdRes.trackTag) as PlayerUIModel
    }

    /**
     * speeds is shared by all holders, and getSpeeds returns that same list. Spinner positions are
     * used as indexes into it, so its order must match the labels built from it in init.
     */
    companion object {
        fun getSpeeds(): ArrayList<Float> { return speeds }
        private val speeds: ArrayList<Float> = arrayListOf(0.5f, 1f, 1.5f, 2f)
    }
}
