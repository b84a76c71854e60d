/*
 * Seeds the settings preferences with integer metro display types for two cities and migrates
 * them. It then compares the named V2 values with MetroCityConfig's display names for chosen
 * indexes.
 */
package app.settings

import android.app.Application
import android.content.Context
import com.quatador.mobile.client.android.abu.bus.metro.MetroCityConfig
import constants.METRO_CITY_KHC
import constants.METRO_CITY_TPC
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsHelperTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun metroDisplayTypesMoveToTheNamedFormAndTheOldKeysGo() {
        // commit writes synchronously, so the values are in place before the helper reads them.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putInt("pref_metro_display_type_$METRO_CITY_KHC", 4)
            .putInt("pref_metro_display_type_$METRO_CITY_TPC", 2)
            .commit()
        val helper = SettingsHelper(context)

        helper.migrateMetroDisplayPrefs()

        // KHC's stored 4 is expected as index 0's name, while TPC's 2 keeps index 2, so the
        // mapping differs per city.
        assertEquals(MetroCityConfig.createKhcByIndex(0).getSelectedDisplayName(), helper.getMetroDisplayTypeV2(METRO_CITY_KHC))
        assertEquals(MetroCityConfig.createTpcByIndex(2).getSelectedDisplayName(), helper.getMetroDisplayTypeV2(METRO_CITY_TPC))
        // After migration the integer getter for KHC reads 3, not the seeded 4.
        assertEquals(3, helper.getMetroDisplayType(METRO_CITY_KHC))
    }
}
