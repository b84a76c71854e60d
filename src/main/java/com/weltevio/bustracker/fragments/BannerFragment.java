/*
 * Shows a single banner ad inside a black FrameLayout that the fragment builds in onCreate and
 * returns from onCreateView. For non-premium users an ad configuration string is kept in the
 * "adconf" SharedPreferences: if it was fetched more than ten minutes ago, AdConfigLoader
 * refreshes it on a new thread, otherwise parseAdConfig reads the cached copy directly.
 * parseAdConfig splits the string into weighted and plain provider keys and then requests a
 * refresh on the UI thread through AdRefreshRunnable. Providers are looked up by name in a lazily
 * built map, and the fragment implements AdListener to show ad views, retry failed loads and open
 * clicked ads.
 */
package com.weltevio.bustracker.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.ads.AdListener;
import com.weltevio.bustracker.ads.AdMobProvider;
import com.weltevio.bustracker.ads.AdProvider;
import com.weltevio.bustracker.ads.AdSenseProvider;
import com.weltevio.bustracker.ads.FallbackAdProvider;
import com.weltevio.bustracker.ads.InMobiProvider;
import com.weltevio.bustracker.helpers.LocaleUtils;
import com.weltevio.bustracker.util.Logs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BannerFragment extends Fragment implements AdListener {
    /**
     * The provider currently in use; it receives resume and pause calls and is released in
     * onDestroy.
     */
    AdProvider adView;
    /**
     * Provider keys, each repeated as many times as its configured weight.
     */
    List<String> weightedAdKeys;
    /**
     * Keys listed without a weight; a failed load is retried only when this list is non-empty.
     */
    List<String> plainAdKeys;

    private FrameLayout container;
    /**
     * Built on the first call to getAdProviders and reused after that.
     */
    private HashMap<String, AdProvider> adProvidersByName;

    /**
     * Setting last_date to 0 makes the next loadAdConfig see the cache as stale, since now minus 0
     * is far over ten minutes, so a fresh configuration is fetched.
     */
    public static void resetAdCacheDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("adconf", Context.MODE_PRIVATE);
        prefs.edit().putLong("last_date", 0).apply();
    }

    private static void logMessage(String message) {
        Log.d("AdBanner", message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the translucent pixel format on the whole host window, not only this fragment's
        // area.
        getActivity().getWindow().setFormat(PixelFormat.TRANSLUCENT);

        Resources resources = getActivity().getResources();
        // Built in onCreate rather than onCreateView, so the same container is returned whenever
        // the view is recreated and loadAdConfig can hide it before any view exists.
        container = new FrameLayout(getActivity());
        container.setBackgroundColor(resources.getColor(android.R.color.black));
        // Keeps 48 dp of height even when no ad is inside.
        container.setMinimumHeight(Logs.dpToPx(resources, 48));
        loadAdConfig();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflator,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        return this.container;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            // The listener is detached before the provider is destroyed, and the reference is
            // dropped so a later resume or pause skips it.
            adView.setListener(null);
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    final HashMap<String, AdProvider> getAdProviders() {
        FragmentActivity context = this.getActivity();
        // The first call builds all four providers and keys them by getName; a provider with a
        // duplicate name would replace an earlier one.
        if (adProvidersByName == null) {
            AdProvider[] adProviders = {
                    new AdMobProvider(context),
                    new AdSenseProvider(context),
                    new InMobiProvider(context),
                    new FallbackAdProvider(context),
            };

            adProvidersByName = new HashMap<>();
            for (AdProvider provider : adProviders) {
                adProvidersByName.put(provider.getName(), provider);
            }
        }

        return adProvidersByName;
    }

    private void refreshAds(boolean retry) {
        // Skipped once the fragment is detached and getActivity returns null; otherwise posted to
        // the UI thread so callers on other threads can use it.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new AdRefreshRunnable(this, retry));
        }
    }

    private void loadAdConfig() {
        // Premium users get no ads: the container is hidden and no configuration is loaded.
        if (LocaleUtils.isPremium()) {
            container.setVisibility(View.GONE);
        } else {
            SharedPreferences preferences = getActivity().getSharedPreferences("adconf", Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            long lastDate = preferences.getLong("last_date", 0);
            // A configuration fetched 11 minutes ago gives 660000 ms, over the 600000 ms limit, so
            // a background load runs; one fetched 5 minutes ago is parsed from the cache.
            if (now - lastDate > 10 * 60 * 1000) {
                Thread thread = new Thread(new AdConfigLoader(this, preferences));
                thread.start();
            } else {
                parseAdConfig();
            }
        }
    }

    final void parseAdConfig() {
        try {
            SharedPreferences preferences = getActivity().getSharedPreferences("adconf", Context.MODE_PRIVATE);
            String adConf = preferences.getString("conf", "");
            // Limit -1 keeps trailing empty entries, so "k," yields two entries.
            String[] entries = adConf.split(",", -1);
            weightedAdKeys = new ArrayList<>();
            plainAdKeys = new ArrayList<>();
            // Entries are "key" or "key@weight"; weighted keys are repeated weight times
            for (String entry : entries) {
                // An entry with more than one @ splits into more than two pieces and is skipped;
                // "k@3" adds "k" three times to the weighted list.
                String[] pieces = entry.split("@", -1);
                if (pieces.length > 0) {
                    String adKey = pieces[0].trim().toLowerCase();
                    if (pieces.length == 1) {
                        plainAdKeys.add(adKey);
                    } else if (pieces.length == 2) {
                        // A weight that fails to parse becomes -1, so the loop adds nothing, the
                        // same as a weight of zero.
                        int weight = Logs.parseInt(pieces[1], -1);
                        for (int i = 0; i < weight; i++) {
                            weightedAdKeys.add(adKey);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as getActivity returning null, leaves both lists empty rather
            // than half-filled, and the refresh below still runs.
            weightedAdKeys = new ArrayList<>();
            plainAdKeys = new ArrayList<>();
        }

        refreshAds(false);
    }

    @Override
    public void showAdView(AdProvider provider) {
        if (this.container != null) {
            // Earlier ad views are removed first; if the provider has no view, the container stays
            // empty.
            this.container.removeAllViews();
            View adView = provider.getView();
            if (adView != null) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                this.container.addView(adView, layoutParams);
            }
        }
    }

    @Override
    public void onAdLoadFailed(AdProvider provider) {
        // With only weighted keys, or no configuration parsed yet, a failure triggers no retry.
        if (plainAdKeys != null && plainAdKeys.size() > 0)
            refreshAds(true);
    }

    @Override
    public void onAdClicked(AdProvider provider) {
        // Hosts that are not a BaseActivity do nothing, and any exception while opening the url is
        // ignored.
        try {
            if (getActivity() instanceof BaseActivity) {
                BaseActivity activity = (BaseActivity) getActivity();
                activity.openUrl(provider.getUrl());
            }
        } catch (Exception ignored) { }
    }
}
