// Stand-in for the Fuji UI library's loading spinner (not served): a plain image view that the episode row tints.
package com.yahoo.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class FujiLoader @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs)
