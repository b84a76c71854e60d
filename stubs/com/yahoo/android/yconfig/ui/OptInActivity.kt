// Stand-in for the YConfig SDK's experiment opt-in screen (com.yahoo.android.yconfig.ui.OptInActivity). Only what settings uses: the class to start.
package com.yahoo.android.yconfig.ui

import android.app.Activity

class OptInActivity : Activity()
