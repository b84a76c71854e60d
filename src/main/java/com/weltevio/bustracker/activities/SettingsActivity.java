/*
 * Shows the settings screen by placing a SettingsFragment into the frame layout under the settings
 * title.
 */
package com.weltevio.bustracker.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.base.BaseActivity;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setActionBarTitle(R.string.settings_title);

        // The fragment is added only on first creation; after a recreation the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
        FragmentTransaction fragmentManager = getSupportFragmentManager().a();
        SettingsFragment fragment = new SettingsFragment();
        fragmentManager.a(R.id.frame_layout, fragment);
        fragmentManager.b();
        }
    }
}
