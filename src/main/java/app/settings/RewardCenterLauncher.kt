/*
 * Opens a fixed reward center address in the in-app browser activity; @JvmStatic exposes it as a
 * static Java method.
 */
package app.settings

import android.app.Activity
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity

object RewardCenterLauncher {
    @JvmStatic
    fun openRewardCenter(activity: Activity) {
        BrowserActivity.Companion
            .start(activity, "https://rewards.example/member/rewardcenter?tagId=TABBUS")
    }
}
