package dimension

import android.content.res.Resources
import kotlin.math.roundToInt

/**
 * The Int as dp, in whole pixels of the display's density.
 */
val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).roundToInt()
