/*
 * Provides one place field, such as a trip's start or destination, showing a header, the chosen
 * place name and a map button. Tapping the field opens PlacePickerActivity with request 100; its
 * result sets a place id or the UNKNOWN_PLACE marker and informs the PlaceListener, while a
 * request 101 result sets coordinates and bounds directly. The value 9999 marks a missing
 * coordinate throughout: the coordinate getters return it when the text is empty or the point is
 * missing or out of range, saveState stores it and restoreState treats it as absent.
 * buildLocationParam turns this state into a query string, and saveState and restoreState do
 * nothing until setPlaceType is called.
 */
package com.weltevio.bustracker.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.IoniconsIcons;
import com.weltevio.bustracker.AppColors;
import com.weltevio.bustracker.LayoutRes;
import com.weltevio.bustracker.ViewIds;
import com.weltevio.bustracker.activities.PlacePickerActivity;
import com.weltevio.bustracker.helpers.LocaleUtils;

import java.util.Locale;

public class PlaceFragment
        extends Fragment
        implements View.OnClickListener {

    private TextView headerView;
    private TextView placeView;

    /**
     * Coordinates of the chosen point; ignored whenever the place text is empty.
     */
    private LatLng latLng;
    /**
     * Empty when no id is set; may hold the UNKNOWN_PLACE marker for a place name that has no id.
     */
    private String placeId = "";
    /**
     * Prefix for preference keys and selector of the picker hint; "src" and "dst" get specific
     * hints.
     */
    private String placeType;
    private PlaceListener listener;
    /**
     * Package-visible; set from a request 101 result or as a box around restored coordinates.
     */
    LatLngBounds bounds;

    /**
     * Exchanges displayed name, id, coordinates and bounds, while each fragment keeps its own
     * type, listener and header; both views must already be created.
     */
    public static void swapPlaces(PlaceFragment place1, PlaceFragment place2) {
        String placeName = place1.placeView.getText().toString();
        String placeId = place1.placeId;
        LatLng latLng = place1.latLng;
        LatLngBounds bounds = place1.bounds;

        place1.placeView.setText(place2.placeView.getText().toString());
        place1.placeId = place2.placeId;
        place1.latLng = place2.latLng;
        place1.bounds = place2.bounds;

        place2.placeView.setText(placeName);
        place2.placeId = placeId;
        place2.latLng = latLng;
        place2.bounds = bounds;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        View v = inflator.inflate(LayoutRes.fragment_place, container, false);
        // The whole field is clickable and opens the picker through onClick.
        v.setOnClickListener(this);

        headerView = (TextView) v.findViewById(ViewIds.text_header);
        placeView = (TextView) v.findViewById(ViewIds.text_place);

        ImageButton btn = (ImageButton) v.findViewById(ViewIds.button_map);
        // Map button clicks go to MapButtonListener, not to onClick.
        btn.setOnClickListener(new MapButtonListener(this));
        IconDrawable mapIcon = new IconDrawable(getContext(), IoniconsIcons.ion_android_map);
        mapIcon.colorRes(AppColors.app_color_accent);
        mapIcon.sizeDp(28);
        btn.setImageDrawable(mapIcon);

        return v;
    }

    @Override
    public void onClick(View v) {
        String hint = "";
        // Chooses a localized purpose hint; a type other than null, "src" or "dst" sends an empty
        // hint.
        if (this.placeType == null) {
            hint = LocaleUtils.isChinese() ? "地名" : "location";
        } else if (this.placeType.equals("src")) {
            hint = LocaleUtils.isChinese() ? "起點" : "start location";
        } else if (this.placeType.equals("dst")) {
            hint = LocaleUtils.isChinese() ? "終點" : "destination";
        }

        Intent targetIntent = new Intent(getContext(), PlacePickerActivity.class);
        targetIntent.putExtra("purpose", hint);
        // Request code 100 sends the result to the named-place branch of onActivityResult.
        startActivityForResult(targetIntent, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick changes nothing.
        if (resultCode != Activity.RESULT_OK)
            return;

        if (requestCode == 100) {
            boolean reset = data.getBooleanExtra("reset", false);
            if (reset) {
                // Reset clears the text and id but not latLng or bounds; with empty text the
                // coordinate getters still report 9999.
                setPlaceText("");
                placeId = "";
                if (listener != null)
                    listener.onPlaceReset();
            } else {
                String place = data.getStringExtra("name");
                this.setPlaceText(place);
                this.placeId = data.getStringExtra("placeId");
                if (listener != null) {
                    // For UNKNOWN_PLACE the listener gets the displayed name instead of an id.
                    if (placeId.equals("UNKNOWN_PLACE")) {
                        listener.onUnknownPlace(place);
                    } else {
                        listener.onPlaceSelected(placeId);
                    }
                }
            }
        } else if (requestCode == 101) {
            com.google.android.gms.location.places.b_2 place =
                    com.google.android.gms.location.places.a.a_2.a(data, getContext());
            // Clearing the id makes buildLocationParam fall back to the coordinates set below.
            placeId = "";

            placeView.setText(place.a());
            bounds = com.google.android.gms.location.places.a.a_2.a(data);
            latLng = place.b();

            if (listener != null) {
                // Longitude is passed first, then latitude.
                listener.onLocationChanged(this.getLongitude(), this.getLatitude());
            }
        }
    }

    public void restoreState(SharedPreferences prefs) {
        if (placeType == null)
            return;

        // Keys are prefixed with the type, such as "src_place_text"; a missing coordinate defaults
        // to 9999.
        String placeName = prefs.getString(placeType + "_place_text", "");
        String placeId = prefs.getString(placeType + "_place_placeid", "");
        double lon = prefs.getFloat(placeType + "_place_lon", 9999);
        double lat = prefs.getFloat(placeType + "_place_lat", 9999);

        this.setPlaceText(placeName);
        this.placeId = placeId;

        // 9999 survives the float round trip exactly, so this detects a saved missing point. The
        // bounds are a box 0.003 degrees each way: lat 25.0, lon 121.5 gives 24.997 to 25.003 and
        // 121.497 to 121.503.
        if (lon != 9999 && lat != 9999) {
            latLng = new LatLng(lat, lon);
            bounds = new LatLngBounds(
                    new LatLng(lat - 0.003, lon - 0.003),
                    new LatLng(lat + 0.003, lon + 0.003));
        } else {
            latLng = null;
            bounds = null;
        }
    }

    public void saveState(SharedPreferences prefs) {
        if (placeType == null)
            return;

        // Coordinates are stored as floats, keeping about seven significant digits; a missing
        // point is stored as 9999 so restoreState can recognise it.
        prefs.edit()
                .putString(placeType + "_place_text", getPlaceText())
                .putString(placeType + "_place_placeid", placeId)
                .putFloat(placeType + "_place_lon", (float) getLongitude())
                .putFloat(placeType + "_place_lat", (float) getLatitude())
                .apply();
    }

    public void setListener(PlaceListener listener) {
        this.listener = listener;
    }

    public void setPlaceType(String placeType) {
        this.placeType = placeType;
    }

    /**
     * Like the other setters that touch views, valid only after onCreateView has run.
     */
    public void setHeaderText(int value) {
        headerView.setText(value);
    }

    public void setHintRes(int value) {
        placeView.setHint(value);
    }

    public void setPlaceText(String value) {
        placeView.setText(value);
    }

    /**
     * Preference order: place id, then this fragment's coordinates, then the given device
     * location, else "0,0". Locale.US keeps a dot as decimal separator; lat 25.033, lon 121.5654
     * gives "25.033000,121.565400".
     */
    public String buildLocationParam(Location location) {
        double lon = getLongitude();
        double lat = getLatitude();

        String param = "0,0";
        if (placeId != null && placeId.length() > 0) {
            if (placeId.equals("UNKNOWN_PLACE")) {
                // An unknown place is sent by its displayed name.
                param = placeView.getText().toString();
            } else {
                param = "place_id:" + placeId;
            }
        } else if (lon != 9999 && lat != 9999) {
            param = String.format(Locale.US, "%f,%f", lat, lon);
        } else if (location != null) {
            param = String.format(Locale.US, "%f,%f", location.getLatitude(), location.getLongitude());
        }

        return param;
    }

    public boolean hasUnknownPlace() {
        return placeId != null && placeId.equals("UNKNOWN_PLACE");
    }

    public String getPlaceText() {
        // Trimmed, so text of only whitespace counts as empty for the coordinate getters.
        return placeView.getText().toString().trim();
    }

    public double getLongitude() {
        String placeText = getPlaceText();
        // Empty text means no place whatever latLng holds, so after a reset this returns 9999.
        if (placeText.length() != 0) {
            // A missing point or a longitude outside -180 to 180 is reported as 9999.
            if (latLng == null || latLng.longitude > 180 || latLng.longitude < -180)
                return 9999;

            return latLng.longitude;
        }

        return 9999;
    }

    public double getLatitude() {
        String placeText = getPlaceText();
        if (placeText.length() != 0) {
            // Latitude counts as valid only from -90 to 90.
            if (latLng == null || latLng.latitude > 90 || latLng.latitude < -90)
                return 9999;

            return latLng.latitude;
        }

        return 9999;
    }
}
