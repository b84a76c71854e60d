package nexti.android.bustaiwan.activities;

import com.weltevio.bustracker.activities.base.BaseActivity;

/**
 * Declares no members, so all behavior comes from BaseActivity.
 */
public class SplashActivity extends BaseActivity {
}
