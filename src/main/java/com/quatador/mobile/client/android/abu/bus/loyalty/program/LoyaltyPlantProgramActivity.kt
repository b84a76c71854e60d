/*
 * Drives the program screen from the LiveData of LoyaltyPlantProgramViewModel. The account state
 * picks the upper part, and once the terms are agreed, the tree info fills the part below. The
 * total is fetched once per creation, the account state is refreshed on every resume, and reaching
 * agreement triggers fetchTrees. Any error shows last, as one of two messages. When every loaded
 * tree is collected, the screen sets AppPreferences.plantTreeAllDone.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.program

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.activity.AppPreferences
import app.bus.theme.BusTheme
import app.extensions.openUrl
import app.res.R
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManager

/**
 * The tree-planting program, for a signed-in account: the terms to agree to (their page opens in
 * the browser), then the current tree, its progress and its watering (the check-in), another pick,
 * and the total of trees planted by all riders. A forbidden account sees why it can't join.
 * Opened through a "<scheme>://loyalty" link, whose "action" parameter may name an Action.
 */
class LoyaltyPlantProgramActivity : AppCompatActivity() {

    /**
     * Names are matched exactly against the link's "action" value, case included.
     */
    enum class Action {
        /** Also shows the description of the current tree. */
        ShowInfo
    }

    private val viewModel: LoyaltyPlantProgramViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or unknown value gives null. For example, "?action=ShowInfo" matches, but
        // "?action=showinfo" does not and simply hides the description.
        val action = intent.data?.getQueryParameter(PARAM_ACTION)
            ?.let { name -> Action.entries.firstOrNull { it.name == name } }
        // This runs once per creation, which includes a recreation after a configuration change.
        viewModel.fetchTreeAmount()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setContent {
            BusTheme {
                val accountState by viewModel.accountState.observeAsState()
                val treeInfo by viewModel.treeInfo.observeAsState()
                val treeAmount by viewModel.treeAmount.observeAsState()
                val error by viewModel.error.observeAsState()
                // Only ATOSAgreed counts. Every other state, including null before the first
                // value, hides the tree section.
                val agreed = accountState is LoyaltyPlantProgramViewModel.AccountState.ATOSAgreed
                // Keyed on agreed, the effect runs at first composition and again on each change,
                // but it fetches only when the value is true.
                LaunchedEffect(agreed) {
                    if (agreed) viewModel.fetchTrees()
                }
                LaunchedEffect(treeInfo) {
                    // every tree planted: the check-in reminders stop (ReminderType.CheckIn)
                    if (treeInfo != null && viewModel.trees.isNotEmpty() && viewModel.trees.all { it.isCollected }) {
                        // The flag is only ever set here, never cleared.
                        AppPreferences.plantTreeAllDone = true
                    }
                }
                Column(Modifier.padding(16.dp)) {
                    treeAmount?.let { Text(stringResource(R.string.loyalty_program_total, it)) }
                    // Copying into a local val allows the smart casts below, which a delegated
                    // property does not allow.
                    when (val state = accountState) {
                        LoyaltyPlantProgramViewModel.AccountState.AccountMissing -> {
                            Text(stringResource(R.string.loyalty_program_sign_in))
                            // The sign-in result is not read here; the next onResume calls
                            // updateState.
                            Button(onClick = { PhoenixAccountManager.getInstance(this@LoyaltyPlantProgramActivity)
                                .loginFrom(this@LoyaltyPlantProgramActivity) }) {
                                Text(stringResource(R.string.loyalty_program_sign_in_button))
                            }
                        }
                        is LoyaltyPlantProgramViewModel.AccountState.AccountForbidden ->
                            Text(stringResource(R.string.loyalty_program_forbidden))
                        is LoyaltyPlantProgramViewModel.AccountState.AccountError ->
                            Text(stringResource(R.string.loyalty_program_error))
                        is LoyaltyPlantProgramViewModel.AccountState.ATOSNeedUserAgree -> {
                            Text(stringResource(R.string.loyalty_program_terms))
                            Button(onClick = { openUrl(state.url) }) {
                                Text(stringResource(R.string.loyalty_program_terms_button))
                            }
                        }
                        is LoyaltyPlantProgramViewModel.AccountState.ATOSOther -> {
                            Text(state.title)
                            Text(state.text)
                            Button(onClick = { openUrl(state.btnMoreUrl) }) { Text(state.btnMoreText) }
                            // The close button leaves the screen without changing any state.
                            Button(onClick = { finish() }) { Text(state.btnCloseText) }
                        }
                        else -> Unit
                    }
                    // The tree section needs both agreement and loaded info, so stale info stays
                    // hidden if the account state changes.
                    if (agreed) treeInfo?.let { info ->
                        Text(stringResource(R.string.loyalty_program_stats, info.userEngageDayAmount, info.userPlantedTreeAmount))
                        info.currentTree?.let { tree ->
                            Text(tree.name)
                            // Progress is shown as current over maximum, for example "3/10".
                            Text("${tree.currentExecution}/${tree.maxExecution}")
                            if (action == Action.ShowInfo) tree.details?.description?.let { Text(it) }
                            if (tree.completed) Text(stringResource(R.string.loyalty_program_watered_today))
                            // The button is disabled while the tree is completed, matching the
                            // watered-today text above it.
                            Button(onClick = { viewModel.watering(tree) }, enabled = !tree.completed) {
                                Text(stringResource(R.string.loyalty_program_water))
                            }
                            Button(onClick = { viewModel.repickATree() }) {
                                Text(stringResource(R.string.loyalty_program_repick))
                            }
                        }
                    }
                    error?.let {
                        // Any error kind other than WATER_ERROR shows the fetch error message.
                        Text(stringResource(if (it == LoyaltyPlantProgramViewModel.ErrorKind.WATER_ERROR)
                            R.string.loyalty_program_water_error else R.string.loyalty_program_fetch_error))
                    }
                }
            }
        }
    }

    /**
     * Finishing and returning true tells the action bar that up navigation was handled.
     */
    override fun onSupportNavigateUp() = true.also { finish() }

    /** Read again on each return, e.g. from the terms page or the sign-in. */
    override fun onResume() {
        super.onResume()
        viewModel.updateState()
    }

    companion object {
        private const val HOST = "loyalty"
        private const val PARAM_ACTION = "action"

        /**
         * "<scheme>://loyalty", with "?action=<name>" when an action is given; DeepLinkParser.isDataUri
         * matches it, so MainActivity hands it on to this screen.
         */
        fun buildUri(context: Context, action: Action?): String =
            Uri.Builder()
                .scheme(context.getString(R.string.deep_link_scheme))
                .authority(HOST)
                .apply { action?.let { appendQueryParameter(PARAM_ACTION, it.name) } }
                .build()
                .toString()
    }
}
