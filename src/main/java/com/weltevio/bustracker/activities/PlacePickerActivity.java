/*
 * Lets the user search for a place by keyword through the Places query autocomplete API and
 * returns the picked place's name and placeId as the activity result. Recently picked places,
 * copied from RecentPlacesStore, are shown until a search runs. A search starts from the go button
 * or the key listener, runs asynchronously, and hands its results to a PredictionCallback together
 * with the keyword. Clearing the query restores the recent list. Picking an entry records it as
 * recent before finishing. The optional Play services client is connected in onStart and
 * disconnected in onStop.
 */
package com.weltevio.bustracker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.maps.GeoApiContext;
import com.google.maps.PlacesApi;
import com.google.maps.QueryAutocompleteRequest;
import com.google.maps.model.LatLng;
import com.google.maps.model.QueryAutocompletePrediction;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.IoniconsIcons;
import com.weltevio.bustracker.AppColors;
import com.weltevio.bustracker.ViewIds;
import com.weltevio.bustracker.LayoutRes;
import com.weltevio.bustracker.StringRes;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.helpers.LocaleUtils;
import com.weltevio.bustracker.helpers.RecentPlacesStore;
import com.weltevio.bustracker.helpers.ThemeHelper;
import com.weltevio.bustracker.models.PlacePrediction;
import com.weltevio.bustracker.util.Logs;
import com.weltevio.bustracker.widgets.EnhancedEditText;
import com.weltevio.bustracker.widgets.SearchListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PlacePickerActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, SearchListener {

    /**
     * Requests time out after 10 seconds for connect and for read, and are limited to one query
     * per second.
     */
    private GeoApiContext geoApiContext;
    private GoogleApiClient apiClient;
    EnhancedEditText searchInput;
    ProgressBar progressBar;
    RecentPlacesStore recentPlaces;
    List<PlacePrediction> defaultPlaces;
    /**
     * The list that item clicks index into. It points either at defaultPlaces or at the latest
     * predictions, and it has to match what the adapter shows.
     */
    List<PlacePrediction> displayedPlaces;
    PlaceAdapter placeAdapter;


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String template = getResources().getString(StringRes.placepicker_title);
        // The "purpose" extra from the caller is formatted into the title template.
        String title = String.format(template, getIntent().getStringExtra("purpose"));
        setContentView(LayoutRes.activity_placepicker);
        setActionBarTitle(title);
        geoApiContext = new GeoApiContext()
                .setApiKey(getString(StringRes.google_api_server_key))
                .setConnectTimeout(10, TimeUnit.SECONDS)
                .setReadTimeout(10, TimeUnit.SECONDS)
                .setQueryRateLimit(1);
        // The client is only built when Play services is available, which is why onStart and
        // onStop check for null.
        if (Logs.isPlayServicesAvailable(this)) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(com.google.android.gms.location.places.f.c)
                    .build();
        }
        ThemeHelper theme = new ThemeHelper(this);
        findViewById(ViewIds.id_top).setBackgroundColor(theme.getPrimaryColor());

        recentPlaces = new RecentPlacesStore(this);
        // The places are copied into new objects holding just the name and placeId, so the
        // displayed list is not the store's own list.
        defaultPlaces = copyPlaces(recentPlaces.getPlaces());
        displayedPlaces = defaultPlaces;
        searchInput = findViewById(ViewIds.edit_place);
        searchInput.setListener(this);
        searchInput.setOnKeyListener(new SearchKeyListener(this));
        progressBar = findViewById(ViewIds.progress_bar);
        findViewById(ViewIds.layout_reset).setOnClickListener(new ResetClickListener(this));

        IconDrawable iconDrawable = new IconDrawable(this, IoniconsIcons.ion_android_search);
        iconDrawable.colorRes(AppColors.white).sizeDp(32);
        ImageButton imageButton = findViewById(ViewIds.button_go);
        imageButton.setImageDrawable(iconDrawable);
        imageButton.setOnClickListener(this);

        placeAdapter = new PlaceAdapter(this);
        ListView listView = findViewById(ViewIds.list_view);
        listView.setAdapter(placeAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override protected void onStart() {
        super.onStart();
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    @Override protected void onStop() {
        if (apiClient != null) {
            apiClient.disconnect();
        }
        super.onStop();
    }

    @Override public void onClick(View view) {
        String keyword = searchInput.getText().toString();
        // An empty keyword starts no search and leaves the keyboard and progress bar untouched.
        if (keyword.length() == 0) {
            return;
        }
        hideKeyboard();
        progressBar.setVisibility(View.VISIBLE);

        // A default search center is used unless one of the two locale checks swaps in its own
        // coordinates. Results are biased to a 300000-meter radius around that center.
        double lat = 23.50;
        double lng = 121.0;
        if (LocaleUtils.isTaipei()) {
            lat = 25.047920;
            lng = 121.517080;
        } else if (LocaleUtils.isTaichung()) {
            lat = 24.13684;
            lng = 120.685;
        }

        QueryAutocompleteRequest request = PlacesApi.queryAutocomplete(geoApiContext, keyword)
                .location(new LatLng(lat, lng))
                .radius(300000)
                .language(LocaleUtils.isChinese() ? "zh-tw" : "en-US");
        // The request runs asynchronously. Work done from the callback that touches views must be
        // posted to the UI thread, as reportError does.
        request.setCallback(new PredictionCallback(this, keyword));
    }

    /**
     * Returns null, marking the prediction to be dropped, when it has no placeId or its
     * description starts with either spelling of 中國. Outside Chinese locales the description is
     * returned unchanged.
     */
    private String formatPrediction(QueryAutocompletePrediction prediction, String keyword) {
        String desc = prediction.description;
        if (prediction.placeId != null && // skip places in China
                (!desc.startsWith("中國") && !desc.startsWith("中国"))) {
            if (LocaleUtils.isChinese()) {
                // join the terms from the broadest to the most specific, without separators
                StringBuilder sb = new StringBuilder();
                boolean isBuilding = false;
                for (String type: prediction.types) {
                    if (type.equals("geocode")) {
                        isBuilding = true;
                        break;
                    }
                }
                // For geocode predictions with more than one term, the terms are joined from last
                // to first. Example: terms [A, B, C] give "CBA", and when terms[0] is 台灣 or 臺灣 the
                // offset of 1 leaves it out, giving "CB".
                if (isBuilding && prediction.terms.length > 1) {
                    // drop a leading country term
                    String streetNum = prediction.terms[0].value;
                    int offset = streetNum.equals("台灣") || streetNum.equals("臺灣") ? 1 : 0;
                    QueryAutocompletePrediction.Term[] terms = prediction.terms;
                    for (int i = terms.length - 1; i >= offset; i--) {
                        sb.append(terms[i].value);
                    }
                    desc = sb.toString();
                }
                // remove leading "台灣"
                if (((desc.startsWith("台灣") && !keyword.contains("台灣")) ||
                        (desc.startsWith("臺灣") && !keyword.contains("臺灣")))) {
                    desc = desc.substring(2);
                }
                return desc;
            }
            return desc;
        }
        return null;
    }

    /**
     * Posts the error to the UI thread so it can be called from the request's callback thread.
     */
    private void reportError(Throwable e) {
        runOnUiThread(new ErrorPoster(this, e));
    }

    private List<PlacePrediction> copyPlaces(List<PlacePrediction> orig) {
        List<PlacePrediction> list = new ArrayList<>();
        for (PlacePrediction place: orig) {
            list.add(new PlacePrediction(place.name, place.placeId));
        }
        return list;
    }

    @Override public void onQueryChanged(String q) {
        // An emptied query brings back the recent places.
        if (placeAdapter != null && q.length() == 0) {
            displayedPlaces = defaultPlaces;
            runOnUiThread(new ClearResultsRunnable(this));
        }
    }

    @Override public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        // The index refers to displayedPlaces, so it must be the list the adapter last displayed.
        final PlacePrediction prediction = displayedPlaces.get(index);
        recentPlaces.addPlace(prediction);
        Intent data = new Intent();
        data.putExtra("name", prediction.name);
        data.putExtra("placeId", prediction.placeId);
        setResult(RESULT_OK, data);
        finish();
    }

    private void showPredictions(List<PlacePrediction> predictions) {
        displayedPlaces = predictions;
        // With no predictions, a single entry holding the typed keyword and a null placeId is
        // shown, so the raw text can still be picked.
        if (displayedPlaces.size() == 0) {
            String keyword = searchInput.getText().toString();
            displayedPlaces.add(new PlacePrediction(keyword, null));
            Logs.toast(this, StringRes.placepicker_toast_noresult);
        }
        placeAdapter.notifyDataSetChanged();
    }

    private void hideKeyboard() {
        // Does nothing when no view has focus, since the window token comes from the focused view.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            searchInput.clearFocus();
        }
    }
}
