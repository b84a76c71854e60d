/*
 * Wraps an activity's own layout in a shared base layout that reserves a slot for a banner
 * fragment, and sets up a toolbar with an up button. Subclasses call setContentView as usual.
 * createBannerConfig decides whether the banner branch runs. When it does, the fragment is
 * attached under a fixed tag that reloadBanner later uses to find it again. The container view is
 * looked up lazily, and it is only read after activity_base has become the content view.
 */
package app.activity2

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.R
import app.config.ScaffoldConfig
import com.quatador.mobile.client.android.abu.bus.ads.BannerFragment
import com.yahoo.mobile.client.share.logging.Log
import app.viewreference.ActivityViewReferenceFactory
import app.viewreference.LazyView

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Null before onCreate; after that it is true following onCreate and onResume and false
     * following onPause.
     */
    private var resumed : Boolean? = null
    /**
     * The lambda looks up R.id.container, and container below reads it through this holder as a
     * property delegate, so reading it only works once activity_base is set.
     */
    private val containerHolder = LazyView(ActivityViewReferenceFactory(this)) {
        findViewById<LinearLayout>(R.id.container)
    }
    private val container: LinearLayout by containerHolder

    @SuppressLint("WrongViewCast")
    fun getBannerContainerView(): View? {
        return findViewById(R.id.banner_container)
    }

    /**
     * Gives 0 when there is no banner container view, which is the case when the banner config is
     * null, and also before layout, when the height is still 0.
     */
    fun getBannerContainerHeight(): Int {
        return this.getBannerContainerView()?.height ?: 0
    }

    /**
     * Subclasses override this to return null, which gives them a plain layout with no banner.
     */
    open fun createBannerConfig(): ScaffoldConfig? {
        return ScaffoldConfig()
    }

    fun reloadBanner() {
        // Uses the same tag as the transaction in setContentView. The commit there is
        // asynchronous, so a call made right after it may find nothing, and the call below then
        // does nothing.
        val bannerFragment =
            supportFragmentManager.findFragmentByTag("BaseActivity.BannerTag") as? BannerFragment
        bannerFragment?.reload()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resumed = true
    }

    // With a banner config, the layout is placed in the base container and the banner fragment is added
    override fun setContentView(layoutResID: Int) {
        val bannerConfig = createBannerConfig()
        if (bannerConfig == null) {
            super.setContentView(layoutResID)
        } else {
            super.setContentView(R.layout.activity_base)
            // Passing container as the parent lets the layout's params resolve. attachToRoot is
            // false because the view is added below with its own params.
            val inflated = LayoutInflater.from(this).inflate(layoutResID, container, false)
            // -1 is MATCH_PARENT for the width. A height of 0 with weight 1 makes the view take
            // whatever space the container's other children leave free.
            val layoutParams = LinearLayout.LayoutParams(-1, 0)
            layoutParams.weight = 1.0f
            // Index 0 places the inflated layout ahead of any children that activity_base already
            // puts in the container.
            container.addView(inflated, 0, layoutParams)
            supportFragmentManager.beginTransaction().replace(
                R.id.banner_container,
                BannerFragment.newInstance(bannerConfig.defaultSize, bannerFlag = bannerConfig.scenario),
                "BaseActivity.BannerTag"
            ).commit()
        }

        // Runs for both branches. Any exception is logged at debug level and not rethrown, so
        // setContentView still returns normally.
        try {
            setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
            supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_TITLE)
        } catch (e: Exception) {
            Log.debug(TAG, "Cannot find toolbar at " + javaClass.canonicalName)
        }
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home/up item acts like Back, and the item is still passed to super, whose result is
        // returned.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private val TAG: String = BaseActivity::class.java.canonicalName
    }

}
