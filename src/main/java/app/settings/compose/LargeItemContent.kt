/*
 * Gathers the general settings inputs, which are simple mode, app locale, font size, the
 * incremental update flag and the download state, together with their callbacks. It renders them
 * as one lazy-list item through generalCategory. The class stores nothing else and does no work
 * beyond forwarding.
 */
package app.settings.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import app.settings.SettingsHelper
import usecase.DatabaseDownloader

class LargeItemContent(
    private val simpleModeState: State<Boolean>,
    private val onSimpleModeChange: (Boolean) -> Unit,
    private val appLocaleState: State<SettingsHelper.AppLocale>,
    private val onAppLocaleChange: (SettingsHelper.AppLocale) -> Unit,
    private val onAction1: () -> Unit,
    private val fontSizeState: State<SettingsHelper.FontSize>,
    private val onFontSizeChange: (SettingsHelper.FontSize) -> Unit,
    private val incrementUpdateState: State<Boolean>,
    private val onIncrementUpdateChange: (Boolean) -> Unit,
    private val downloadState: State<DatabaseDownloader.DownloadState>,
    private val onAppLocaleSelect: (SettingsHelper.AppLocale) -> Unit,
    private val onAction2: () -> Unit
) {

    @Composable
    fun LazyItemScope.renderItem() {
        // All twelve arguments are forwarded in constructor order. onAppLocaleChange and
        // onAppLocaleSelect share the type (AppLocale) -> Unit, so keep their two positions
        // distinct when editing this list.
        generalCategory(
            simpleModeState,
            onSimpleModeChange,
            appLocaleState,
            onAppLocaleChange,
            onAction1,
            fontSizeState,
            onFontSizeChange,
            incrementUpdateState,
            onIncrementUpdateChange,
            downloadState,
            onAppLocaleSelect,
            onAction2
        )
    }
}
