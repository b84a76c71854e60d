/*
 * Shows one planned route on a Google map next to a clickable list of its elements. onCreate asks
 * the map fragment for the map asynchronously, then reads the MapElement list from the "elements"
 * intent extra and keeps the ones with non-empty titles for the list. onMapReady draws every
 * element, including untitled ones, and frames the camera around them.
 */
package com.weltevio.bustracker.activities;

import android.os.Bundle;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.weltevio.bustracker.ViewIds;
import com.weltevio.bustracker.LayoutRes;
import com.weltevio.bustracker.StringRes;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.models.MapElement;

import java.util.ArrayList;

public class DirectionsMapActivity extends BaseActivity implements OnMapReadyCallback {
  private ArrayList<MapElement> elements;
  ArrayList<MapElement> visibleElements;
  GoogleMap map;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setScreenName("RouteMap");
    setContentView(LayoutRes.activity_directionsmap);
    setTitleRes(StringRes.directionsmap_title);

    // view maps
    try {
      ((SupportMapFragment) (getSupportFragmentManager().findFragmentById(ViewIds.fragment_map)))
          .getMapAsync(this);
    } catch (Exception ex) {
      // If the map fragment cannot be found or cast, the screen shows an error and returns before
      // reading the elements.
      showMapError();
      return;
    }

    // Called once before any element is drawn or listed.
    MapElement.initialize(this);

    // elements
    elements = getIntent().getParcelableArrayListExtra("elements");
    // Elements with an empty title, the points between steps, are drawn on the map but kept out of
    // the list.
    visibleElements = new ArrayList<>();
    for (MapElement e : elements) {
      if (!"".equals(e.title)) {
        visibleElements.add(e);
      }
    }

    // list
    ElementListAdapter adapter = new ElementListAdapter(this);
    ListView listView = (ListView) findViewById(ViewIds.list_view);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(adapter);
  }

  @Override public void onMapReady(GoogleMap googleMap) {
    map = googleMap;
    // maps setting
    map.a(true);
    UiSettings s = map.getUiSettings();
    s.b(true);
    s.c(true);
    s.e(false);
    s.d(true);
    s.a(true);
    // draw elements and move the camera
    for (MapElement e : elements) {
      // Every element is drawn, whether titled or not.
      e.addTo(map);
    }
    try {
      // Fits all elements with 36 pixels of padding; if this throws, the camera goes to the first
      // visible element only when its type is 0, the start point, and otherwise stays where it is.
      map.a(CameraUpdateFactory.newLatLngBounds(MapElement.getBounds(elements), 36));
    } catch (Exception ex) {
      if (visibleElements.size() > 0) {
        MapElement first = visibleElements.get(0);
        if (first.type == 0) {
          CameraPosition position = new CameraPosition.Builder()
              .target(new LatLng(first.latitude, first.longitude))
              .a(16.0F)
              .build();
          map.a(CameraUpdateFactory.newCameraPosition(position));
        }
      }
    }
  }
}
