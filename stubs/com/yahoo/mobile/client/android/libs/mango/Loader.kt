// Stand-in for the Mango UI library's loading spinner (not served): a plain image view that the discover page tints.
package com.yahoo.mobile.client.android.libs.mango

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class Loader @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs)
