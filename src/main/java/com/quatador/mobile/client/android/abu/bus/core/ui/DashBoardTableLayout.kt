package com.quatador.mobile.client.android.abu.bus.core.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.TableLayout

/**
 * The table of the dashboard's icon wall; IconWallController fills its rows.
 */
class DashBoardTableLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TableLayout(context, attrs)
