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
import app.bus.theme.BusTheme
import app.res.R

/**
 * The tree-planting program: once the terms are agreed, shows the current tree and waters it.
 * Opened through a "<scheme>://loyalty" link, whose "action" parameter may name an Action.
 */
class LoyaltyPlantProgramActivity : AppCompatActivity() {

    enum class Action {
        /** Also shows the description of the current tree. */
        ShowInfo
    }

    private val viewModel: LoyaltyPlantProgramViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val action = intent.data?.getQueryParameter(PARAM_ACTION)
            ?.let { name -> Action.entries.firstOrNull { it.name == name } }
        viewModel.updateState()
        setContent {
            BusTheme {
                val accountState by viewModel.accountState.observeAsState()
                val treeInfo by viewModel.treeInfo.observeAsState()
                val agreed = accountState is LoyaltyPlantProgramViewModel.AccountState.ATOSAgreed
                LaunchedEffect(agreed) {
                    if (agreed) viewModel.fetchTrees()
                }
                Column(Modifier.padding(16.dp)) {
                    treeInfo?.currentTree?.let { tree ->
                        Text(tree.name)
                        Text("${tree.currentExecution}/${tree.maxExecution}")
                        if (action == Action.ShowInfo) tree.details?.description?.let { Text(it) }
                        Button(onClick = { viewModel.watering(tree) }, enabled = !tree.completed) {
                            Text(stringResource(R.string.loyalty_program_water))
                        }
                    }
                }
            }
        }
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
