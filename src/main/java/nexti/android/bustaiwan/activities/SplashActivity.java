package nexti.android.bustaiwan.activities;

/**
 * Declares no members: the old launcher's name, kept as an alias of the launcher.
 */
public class SplashActivity extends com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity {
}
