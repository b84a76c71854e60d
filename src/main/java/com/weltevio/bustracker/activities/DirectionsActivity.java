/*
 * Plans public-transit routes between two places and shows them as route cards, as a shareable
 * text and as map element lists. onCreate wires the views, restores the transit options from
 * shared preferences and builds a Directions API context; a click on the submit button runs a new
 * FetchDirectionsTask. showRoutes renders each route through createRouteView, which builds one row
 * per step with createStepView and createEndView. The routes that render are turned into planText
 * by buildPlanText and into MapElement lists by buildMapElements. The option fields go back to
 * preferences in onPause, and the location tracker runs only between onResume and onPause.
 */
package com.weltevio.bustracker.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.maps.GeoApiContext;
import com.google.maps.model.DirectionsLeg;
import com.google.maps.model.DirectionsRoute;
import com.google.maps.model.DirectionsStep;
import com.google.maps.model.TravelMode;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.IoniconsIcons;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.weltevio.bustracker.AppColors;
import com.weltevio.bustracker.ListItemDrawables;
import com.weltevio.bustracker.ViewIds;
import com.weltevio.bustracker.LayoutRes;
import com.weltevio.bustracker.AnimationRes;
import com.weltevio.bustracker.StringRes;
import com.weltevio.bustracker.drawables.CircleDrawable;
import com.weltevio.bustracker.dialogs.MessageDialog;
import com.weltevio.bustracker.utils.LocaleUtils;
import com.weltevio.bustracker.utils.LocationTracker;
import com.weltevio.bustracker.utils.StopDatabase;
import com.weltevio.bustracker.utils.ThemeHelper;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.fragments.PlaceFragment;
import com.weltevio.bustracker.models.MapElement;
import com.weltevio.bustracker.widgets.EmptyView;
import com.weltevio.bustracker.widgets.EmptyViewState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DirectionsActivity extends BaseActivity implements View.OnClickListener {
  /**
   * Preference file and keys for the four option fields; onCreate reads them and onPause writes
   * them back, so the choices survive between visits.
   */
  private static final String SP_NAME = "directions";
  private static final String SP_TRANSIT_BUS = "transit_bus";
  private static final String SP_TRANSIT_METRO = "transit_metro";
  private static final String SP_TRANSIT_TRAIN = "transit_train";
  private static final String SP_ROUTES_TYPE = "routes_type";

  /**
   * Used only to set the first text of the date and time buttons from calendar; both follow the
   * device's default locale.
   */
  static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MMM-dd", Locale.getDefault());
  static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

  Calendar calendar;
  GeoApiContext mapsContext;
  LocationTracker locationTracker;

  LinearLayout resultLayout;
  ProgressBar progressBar;
  private EmptyView emptyView;
  private ImageView bottomImage;
  PlaceFragment departureFragment;
  PlaceFragment destinationFragment;
  TextView dateButton;
  TextView timeButton;
  TextView shareButton;

  boolean transitBus;
  boolean transitMetro;
  boolean transitTrain;
  int routesType;

  /**
   * Shareable text of the last successful plan; buildPlanText sets it to null first and leaves it
   * null when given an empty list.
   */
  String planText;

  /**
   * Twenty markers used by circledNumber to label plan steps, for indexes 0 through 19.
   */
  private String[] circledNumbers = {
      "\u2460", "\u2461", "\u2462", "\u2463",
      "\u2464", "\u2465", "\u2466", "\u2467",
      "\u2468", "\u2469", "\u246a", "\u246b",
      "\u246c", "\u246d", "\u246e", "\u246f",
      "\u2470", "\u2471", "\u2472", "\u2473" };

  /**
   * Holds the most recent task started by onClick; each click replaces the reference with a new
   * task.
   */
  FetchDirectionsTask directionsTask = null;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setScreenName("Directions");
    setContentView(LayoutRes.activity_directions);
    setTitleRes(StringRes.directions_title);

    // date, location tracker and Directions API context
    calendar = Calendar.getInstance();
    locationTracker = new LocationTracker(this, false);
    // Directions API client with 10-second connect and read timeouts and a query rate limit of 1.
    mapsContext =
        new GeoApiContext().setApiKey(getString(StringRes.google_api_server_key))
            .setConnectTimeout(10, TimeUnit.SECONDS)
            .setReadTimeout(10, TimeUnit.SECONDS)
            .setQueryRateLimit(1);

    // init views
    resultLayout = (LinearLayout) findViewById(ViewIds.result);
    // Initial state before any search: results, progress bar and bottom image hidden, empty view
    // shown; showRoutes switches these once routes arrive.
    resultLayout.setVisibility(View.GONE);
    progressBar = (ProgressBar) findViewById(ViewIds.progress_bar);
    progressBar.setVisibility(View.GONE);
    emptyView = (EmptyView) findViewById(ViewIds.empty_view);
    emptyView.setVisibility(View.VISIBLE);
    emptyView.setContent(EmptyViewState.Sign, StringRes.directions_emtpy_title, StringRes.directions_emtpy_summary);
    bottomImage = (ImageView) findViewById(ViewIds.id_bottom);
    bottomImage.setVisibility(View.GONE);

    // init input fragment
    FragmentManager fm = getSupportFragmentManager();
    departureFragment = (PlaceFragment) fm.findFragmentById(ViewIds.fragment_src);
    // Each fragment gets its key, title and hint before restore(prefs) below reads from the shared
    // preference file.
    departureFragment.setKey("src");
    departureFragment.setTitle(StringRes.directions_text_departure);
    departureFragment.setHint(StringRes.directions_text_mylocation);
    destinationFragment = (PlaceFragment) fm.findFragmentById(ViewIds.fragment_dst);
    destinationFragment.setKey("dst");
    destinationFragment.setTitle(StringRes.directions_text_destination);
    destinationFragment.setHint(StringRes.directions_text_mylocation);

    // loading options
    SharedPreferences prefs = getSharedPreferences(SP_NAME, MODE_PRIVATE);
    // First-launch defaults are all three modes on and routesType 0, which
    // getTransitRoutingPreference turns into null.
    transitBus = prefs.getBoolean(SP_TRANSIT_BUS, true);
    transitMetro = prefs.getBoolean(SP_TRANSIT_METRO, true);
    transitTrain = prefs.getBoolean(SP_TRANSIT_TRAIN, true);
    routesType = prefs.getInt(SP_ROUTES_TYPE, 0);
    departureFragment.restore(prefs);
    destinationFragment.restore(prefs);
    final ThemeHelper theme = new ThemeHelper(this);
    findViewById(ViewIds.id_top).setBackgroundColor(theme.getThemeColor());
    findViewById(ViewIds.id_middle).setBackgroundColor(theme.getThemeColor());

    // setting actions
    ImageButton button_switch = (ImageButton) findViewById(ViewIds.image_switch);
    button_switch.setOnClickListener(new SwitchClickListener(this));
    ((ImageButton) findViewById(ViewIds.image_submit)).setOnClickListener(this);
    dateButton = (TextView) findViewById(ViewIds.button_date);
    // Both buttons start by showing the moment the activity was created, taken from the same
    // calendar instance.
    dateButton.setText(dateFormat.format(calendar.getTime()));
    dateButton.setOnClickListener(new DateClickListener(this));
    timeButton = (TextView) findViewById(ViewIds.button_time);
    timeButton.setText(timeFormat.format(calendar.getTime()));
    timeButton.setOnClickListener(new TimeClickListener(this));
    ((TextView) findViewById(ViewIds.button_options)).setOnClickListener(
        new OptionsClickListener(this));
    shareButton = (TextView) findViewById(ViewIds.button_share);
    shareButton.setOnClickListener(new ShareClickListener(this));
  }

  @Override protected void onResume() {
    super.onResume();
    // Started here and stopped in onPause, so the tracker only updates while the screen is in the
    // foreground.
    locationTracker.start(null);
  }

  @Override protected void onPause() {
    // Only the transit mode flags and routesType are saved here.
    SharedPreferences prefs = getSharedPreferences(SP_NAME, MODE_PRIVATE);
    prefs.edit()
        .putBoolean(SP_TRANSIT_BUS, transitBus)
        .putBoolean(SP_TRANSIT_METRO, transitMetro)
        .putBoolean(SP_TRANSIT_TRAIN, transitTrain)
        .putInt(SP_ROUTES_TYPE, routesType)
        .apply();
    locationTracker.stop(null);
    super.onPause();
  }

  @Override public void onClick(View v) {
    directionsTask = new FetchDirectionsTask(this);
    directionsTask.execute();
  }

  /// open the route in Google Maps

  final void openInMaps() {
    // May be null, in which case coordinates the places report as invalid are passed to the map
    // link unchanged.
    Location l = locationTracker.getLocation();
    double srcLng = departureFragment.getLongitude();
    double srcLat = departureFragment.getLatitude();
    double dstLng = destinationFragment.getLongitude();
    double dstLat = destinationFragment.getLatitude();

    // if a place has no valid coordinates, use the current location instead
    if (l != null) {
      if (!isValidLocation(srcLng, srcLat)) {
        srcLng = l.getLongitude();
        srcLat = l.getLatitude();
      }
      if (!isValidLocation(dstLng, dstLat)) {
        dstLng = l.getLongitude();
        dstLat = l.getLatitude();
      }
    }
    // call google map
    Uri uri = Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f&mode=transit", srcLat, srcLng, dstLat, dstLng));
    // The URI above is formatted with Locale.US so coordinates always use a decimal point, as in
    // saddr=25.5,121.25, whatever the device language.
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    // Tries the Maps app first; if no installed activity handles that package, a new intent
    // without a package lets any app that handles the URI open it.
    intent.setPackage("com.google.android.apps.maps");
    if (intent.resolveActivity(getPackageManager()) == null) {
      intent = new Intent(Intent.ACTION_VIEW, uri);
    }
    startActivity(intent);
  }

  /// describe a transit step

  private String describeTransitStep(DirectionsStep step) {
    String vehicleName, numberOfStops = "";
    // The stop count is added only when positive, so a step with 0 stops shows just the duration
    // in the brackets.
    if (step.transitDetails.numStops > 0) {
      if (LocaleUtils.isChinese()) {
        numberOfStops = " , " + step.transitDetails.numStops + " \u7ad9";
      } else {
        numberOfStops = " , " + step.transitDetails.numStops + " stops";
      }
    }
    // Only the leading word changes with locale; both templates take the same five values in the
    // same order.
    if (LocaleUtils.isChinese()) {
      vehicleName = String.format("\u642d\u4e58 %s (%s%s)\n%s > %s",
          step.transitDetails.line.shortName,
          step.duration.toString(),
          numberOfStops,
          step.transitDetails.departureStop.name,
          step.transitDetails.arrivalStop.name);
    } else {
      vehicleName = String.format("Take %s (%s%s)\n%s > %s",
          step.transitDetails.line.shortName,
          step.duration.toString(),
          numberOfStops,
          step.transitDetails.departureStop.name,
          step.transitDetails.arrivalStop.name);
    }
    return vehicleName;
  }
  /// get preference from ui

  final com.google.maps.model.TransitMode[] getTransitModes() {
    // Keeps the order bus, subway, train; with bus and train on and metro off the result is [BUS,
    // TRAIN], and with all three off it is an empty array.
    List<com.google.maps.model.TransitMode> modes = new ArrayList<>();
    if (transitBus) {
      modes.add(com.google.maps.model.TransitMode.BUS);
    }
    if (transitMetro) {
      modes.add(com.google.maps.model.TransitMode.SUBWAY);
    }
    if (transitTrain) {
      modes.add(com.google.maps.model.TransitMode.TRAIN);
    }
    com.google.maps.model.TransitMode[] buf = new com.google.maps.model.TransitMode[modes.size()];
    for (int i = 0; i < modes.size(); i++) {
      buf[i] = modes.get(i);
    }
    return buf;
  }

  final com.google.maps.model.TransitRoutingPreference getTransitRoutingPreference() {
    // routesType 1 asks for fewer transfers and 2 for less walking; 0 or any other value returns
    // null, meaning no preference.
    if (routesType == 1) {
      return com.google.maps.model.TransitRoutingPreference.FEWER_TRANSFERS;
    } else if (routesType == 2) {
      return com.google.maps.model.TransitRoutingPreference.LESS_WALKING;
    }
    return null;
  }

  /// check whether the bus line is in the local database

  private boolean isLineInDatabase(String line) {
    // Opens a fresh database handle for each call and closes it in the finally block even if
    // findRoutes throws.
    StopDatabase db = StopDatabase.getInstance();
    SQLiteDatabase database = db.openDatabase(this);
    try {
      List<?> routes = db.findRoutes(database, line);
      // True only for exactly one matching route; zero matches or several ambiguous matches both
      // hide the info button.
      return routes.size() == 1;
    } finally {
      database.close();
    }
  }

  /// Display routes

  private void showRoutes(DirectionsRoute[] routes) {
    LayoutInflater inflater = LayoutInflater.from(this);
    List<DirectionsRoute> validRoutes = new ArrayList<>();

    // A route whose view throws while being built is skipped: it is neither added to the layout
    // nor to validRoutes, so plan text and result state reflect only routes that rendered.
    for (final DirectionsRoute route : routes) {
      try {
        final View view = createRouteView(inflater, resultLayout, route);
        resultLayout.addView(view);
        validRoutes.add(route);
      } catch (Exception e) {
      }
    }
    // show result or no route alert
    if (validRoutes.size() > 0) {
      // Built before the results are shown, so the share button revealed below always has planText
      // for the rendered routes.
      buildPlanText(validRoutes);
      resultLayout.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
      bottomImage.setVisibility(View.VISIBLE);
      shareButton.setVisibility(View.VISIBLE);

      Animation bounce = AnimationUtils.loadAnimation(this, AnimationRes.bounce);
      shareButton.startAnimation(bounce);
    } else {
      // No route rendered: hide results and the share button, show the empty view and an error
      // dialog.
      resultLayout.setVisibility(View.GONE);
      emptyView.setVisibility(View.VISIBLE);
      bottomImage.setVisibility(View.GONE);
      shareButton.setVisibility(View.GONE);
      // show error alert
      MessageDialog.newInstance(
          getString(StringRes.directions_dialog_error_title),
          getString(StringRes.directions_dialog_error_zero_result)
      ).show(getSupportFragmentManager(), "fragment_message_dialog");
    }
    // The progress bar is hidden on both outcomes.
    progressBar.setVisibility(View.GONE);
  }

  private View createRouteView(LayoutInflater inflater, ViewGroup root, DirectionsRoute route) {
    final View view = inflater.inflate(LayoutRes.directions_route, root, false);
    // Only the first leg is shown; the request is for a single origin and destination, so other
    // legs are not read.
    final DirectionsLeg leg = route.legs[0];

    // plan header
    TextView textHeader = (TextView) view.findViewById(ViewIds.text_title);
    // When the API gives no departure time the current time is used, and a missing arrival time
    // copies the departure, so a walking-only route shows "now - now (duration)".
    String departureTime = (new org.joda.time.DateTime()).toString("HH:mm");
    if (leg.departureTime != null) {
      departureTime = leg.departureTime.toString("HH:mm");
    }
    String arrivalTime = departureTime;
    if (leg.arrivalTime != null) {
      arrivalTime = leg.arrivalTime.toString("HH:mm");
    }
    textHeader.setText(String.format("%s - %s (%s)", departureTime, arrivalTime, leg.duration.toString()));

    // plan route segments
    LinearLayout stepLayout = (LinearLayout) view.findViewById(ViewIds.layout_steps_list);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // The step list is framed by two end rows, the start address first and the end address last,
    // with one row per step between them.
    stepLayout.addView(createEndView(inflater, stepLayout, leg.startAddress), lp);
    for (int i = 0; i < leg.steps.length; i++) {
      stepLayout.addView(createStepView(inflater, stepLayout, leg.steps[i]), lp);
    }
    stepLayout.addView(createEndView(inflater, stepLayout, leg.endAddress), lp);

    // copyright
    TextView copyrights = (TextView) view.findViewById(ViewIds.text_copyrights);
    copyrights.setText(route.copyrights);

    // show maps
    IconDrawable map = new IconDrawable(this, MaterialIcons.md_directions);
    map.colorRes(AppColors.app_color_accent);
    map.sizeDp(28);
    // Built per route and handed to the map button's listener so the map screen gets only this
    // route's elements.
    ArrayList<MapElement> mapElements = buildMapElements(route);
    ImageButton text_map = (ImageButton) view.findViewById(ViewIds.text_map);
    text_map.setImageDrawable(map);
    text_map.setOnClickListener(new RouteMapClickListener(this, mapElements));

    return view;
  }

  private View createStepView(LayoutInflater inflater, ViewGroup root, DirectionsStep step) {
    IconDrawable iconDrawable = null;
    final View view = inflater.inflate(LayoutRes.directions_step, root, false);
    String textContent = null;

    // set circle
    CircleDrawable header = new CircleDrawable(this);
    header.colorRes(AppColors.purple).strokeWidth(2.0F);
    ((ImageView) view.findViewById(ViewIds.image_header)).setImageDrawable(header);

    // choose icon
    switch (step.travelMode) {
      // Non-transit modes show the API's instruction text and duration next to a mode icon;
      // transit steps use describeTransitStep instead.
      case DRIVING:
        textContent = String.format("%s (%s)", step.htmlInstructions, step.duration.toString());
        iconDrawable = new IconDrawable(this, IoniconsIcons.ion_android_car)
            .colorRes(AppColors.dark_blue_grey);
        break;
      case WALKING:
        textContent = String.format("%s (%s)", step.htmlInstructions, step.duration.toString());
        iconDrawable = new IconDrawable(this, IoniconsIcons.ion_android_walk)
            .colorRes(AppColors.dark_blue_grey);
        break;
      case BICYCLING:
        textContent = String.format("%s (%s)", step.htmlInstructions, step.duration.toString());
        iconDrawable = new IconDrawable(this, IoniconsIcons.ion_android_bicycle)
            .colorRes(AppColors.dark_blue_grey);
        break;
      case TRANSIT:
        textContent = describeTransitStep(step);
        // Rail-like vehicles, ferries and cable systems share the train icon, metro and subway the
        // subway icon, and bus types the bus icon.
        switch (step.transitDetails.line.vehicle.type) {
          case RAIL:
          case TRAM:
          case MONORAIL:
          case HEAVY_RAIL:
          case COMMUTER_TRAIN:
          case HIGH_SPEED_TRAIN:
          case FERRY:
          case CABLE_CAR:
          case GONDOLA_LIFT:
          case FUNICULAR:
            iconDrawable = new IconDrawable(this, IoniconsIcons.ion_android_train);
            break;
          case METRO_RAIL:
          case SUBWAY:
            iconDrawable = new IconDrawable(this, IoniconsIcons.ion_android_subway);
            break;
          case BUS:
          case INTERCITY_BUS:
          case TROLLEYBUS:
            iconDrawable = new IconDrawable(this, IoniconsIcons.ion_android_bus);
            break;
          case SHARE_TAXI:
            iconDrawable = new IconDrawable(this, IoniconsIcons.ion_android_car);
            break;
          default:
            // Other vehicle types get no icon, so the image keeps whatever the layout gives it.
            iconDrawable = null;
            break;
        }
        // Colouring is applied only after the null check because the default branch leaves no
        // drawable.
        if (iconDrawable != null) {
          iconDrawable.colorRes(AppColors.dark_blue_grey);
        }
        break;
      case UNKNOWN:
        textContent = String.format("%s (%s)", step.htmlInstructions, step.duration.toString());
        iconDrawable = new IconDrawable(this, IoniconsIcons.ion_android_arrow_dropright_circle)
            .colorRes(AppColors.dark_blue_grey);
        break;
    }
    // set content
    if (textContent != null) {
      TextView instructions = (TextView) view.findViewById(ViewIds.text_content);
      instructions.setText(textContent);
    }
    // set icon
    if (iconDrawable != null) {
      ImageView imageTransit = (ImageView) view.findViewById(ViewIds.image_transit);
      iconDrawable.sizeDp(24);
      imageTransit.setImageDrawable(iconDrawable);
    }
    // check info button
    if (step.travelMode == TravelMode.TRANSIT &&
        step.transitDetails.line != null &&
        isLineInDatabase(step.transitDetails.line.shortName)) {
      // Reached only for a transit step whose line short name matches exactly one route in the
      // local database; the row gets an info icon, a selectable background and a click listener.
      IconDrawable busInfo = new IconDrawable(this, IoniconsIcons.ion_android_exit);
      busInfo.colorRes(AppColors.app_color_accent).sizeDp(24);
      ImageView imageInfo = (ImageView) view.findViewById(ViewIds.image_info);
      imageInfo.setImageDrawable(busInfo);
      imageInfo.setVisibility(View.VISIBLE);
      View layoutContent = view.findViewById(ViewIds.layout_content);
      layoutContent.setBackgroundResource(ListItemDrawables.listitem_selected);
      // The listener gets the line short name and departure stop name, so it can start from the
      // stop where the user boards.
      layoutContent.setOnClickListener(new StepClickListener(this,
          step.transitDetails.line.shortName,
          step.transitDetails.departureStop.name));
    }
    return view;
  }

  private View createEndView(LayoutInflater inflater, ViewGroup root, String address) {
    // Row for a route endpoint: a pin icon and the given address text.
    final View view = inflater.inflate(LayoutRes.directions_end, root, false);
    // icon
    IconDrawable pinDrawable = new IconDrawable(this, IoniconsIcons.ion_android_pin);
    pinDrawable.colorRes(AppColors.purple).sizeDp(24);
    ((ImageView) view.findViewById(ViewIds.image_transit)).setImageDrawable(pinDrawable);
    // text_content
    ((TextView) view.findViewById(ViewIds.text_content)).setText(address);
    return view;
  }

  /// make a plan into text

  private void buildPlanText(List<DirectionsRoute> routes) {
    // Reset first so a failed or empty build never leaves the previous plan's text behind.
    planText = null;
    if (routes.size() == 0) {
      return;
    }
    // build plan sharing text
    StringBuilder text = new StringBuilder();
    String srcText = placeNameOrDefault(departureFragment.getPlaceName());
    String dstText = placeNameOrDefault(destinationFragment.getPlaceName());
    // Header block with app name, start and end place names, written once before all routes.
    text.append("====================\n");
    text.append(getString(StringRes.app_name)).append(" \u8def\u7dda\u898f\u5283\n");
    text.append("\u8d77\u9ede: ").append(srcText).append("\n");
    text.append("\u7d42\u9ede: ").append(dstText).append("\n");
    text.append("by Google Directions API\n");
    text.append("====================\n");

    for (int i = 0; i < routes.size(); i++) {
      // As on screen, only the first leg of each route is described.
      final DirectionsLeg leg = routes.get(i).legs[0];
      // Missing times stay empty here rather than falling back to the current time as in
      // createRouteView, giving " - 09:40 (duration)" when only the arrival is known.
      String departureTime = "", arrivalTime = "";
      if (leg.departureTime != null) {
        departureTime = leg.departureTime.toString("HH:mm");
      }
      if (leg.arrivalTime != null) {
        arrivalTime = leg.arrivalTime.toString("HH:mm");
      }
      String duration = String.format("%s - %s (%s)", departureTime, arrivalTime, leg.duration.toString());

      // 1st line
      text.append("\n====================\n");
      text.append("*** \u65b9\u6848 ").append(i + 1).append("\n").append(duration).append("\n\n");

      // plan route
      int stepIndex = 1;
      // Numbering: the start is marker 0, each described step takes the next number and the end
      // takes the one after; three steps give markers 0, 1, 2, 3 and 4, and past index 19
      // circledNumber gives its fallback.
      text.append(circledNumber(0)).append(" \u8d77\u9ede: ").append(srcText).append("\n");
      for (int s = 0; s < leg.steps.length; s++) {
        final DirectionsStep step = leg.steps[s];
        String textContent = null;

        switch (step.travelMode) {
          case DRIVING:
            textContent = String.format(" %s (%s)", step.htmlInstructions, step.duration.toString());
            break;
          case WALKING:
            textContent = String.format(" %s (%s)",
                step.htmlInstructions, step.duration.toString());
            break;
          case BICYCLING:
            textContent = String.format(" %s (%s)",
                step.htmlInstructions, step.duration.toString());
            break;
          case TRANSIT:
            String numberOfStops = "";
            if (step.transitDetails.numStops > 0) {
              if (LocaleUtils.isChinese()) {
                numberOfStops = " , " + step.transitDetails.numStops + " \u7ad9";
              } else {
                numberOfStops = " , " + step.transitDetails.numStops + " stops";
              }
            }
            // The stop-count word follows the locale but the rest of this template is fixed,
            // unlike describeTransitStep, which switches the whole line.
            textContent = String.format(" \u642d\u4e58 %s (%s%s)\n\u3000 %s > %s",
                step.transitDetails.line.shortName,
                step.duration.toString(),
                numberOfStops,
                step.transitDetails.departureStop.name,
                step.transitDetails.arrivalStop.name);
            break;
          case UNKNOWN:
            textContent = String.format("\u25cf %s (%s)",
                step.htmlInstructions, step.duration.toString());
            break;
        }
        // step
        if (textContent != null) {
          // stepIndex advances only when a step produced text, so skipped travel modes leave no
          // gaps in the numbering.
          text.append(circledNumber(stepIndex)).append(textContent).append("\n");
          stepIndex++;
        }
      }
      // The end marker uses the next unused number after the last step.
      text.append(circledNumber(stepIndex++)).append(" \u7d42\u9ede: ").append(dstText).append("\n");
      text.append("====================\n");
    }
    planText = text.toString();
  }

  /// build lists for MapElement

  private ArrayList<MapElement> buildMapElements(DirectionsRoute route) {
    // For n steps this yields 2n + 1 elements: one start point, one path per step and one point at
    // each step's end; three steps give seven.
    ArrayList<MapElement> elements = new ArrayList<>();
    final DirectionsLeg leg = route.legs[0];
    for (int i = 0; i < leg.steps.length; i++) {
      final DirectionsStep step = leg.steps[i];
      String content = null;
      // start
      if (i == 0) {
        // The start point sits at the first step's start and carries the departure name, or the
        // fallback name when none is set.
        elements.add(new MapElement(
            (LocaleUtils.isChinese() ? "\u8d77\u9ede\uff1a" : "Depa:") + placeNameOrDefault(departureFragment.getPlaceName()),
            0,
            step.startLocation.lng,
            step.startLocation.lat
        ));
      }
      // route
      content = String.format("%s (%s)", step.htmlInstructions, step.duration.toString());
      // Steps whose travel mode matches no case below keep light gray.
      int color = AppColors.light_gray;
      switch (step.travelMode) {
        case DRIVING:
          color = AppColors.dark_gray;
          break;
        case WALKING:
          color = AppColors.green;
          break;
        case BICYCLING:
          color = AppColors.brown;
          break;
        case TRANSIT:
          color = AppColors.light_blue;
          if (LocaleUtils.isChinese()) {
            content = String.format("\u642d\u4e58 %s \n\u5f80 %s",
                step.transitDetails.line.shortName,
                step.transitDetails.arrivalStop.name);
          } else {
            content = String.format("Take %s \nto %s",
                step.transitDetails.line.shortName,
                step.transitDetails.arrivalStop.name);
          }
          break;
        case UNKNOWN:
          color = AppColors.dark_gray;
          break;
      }
      // Each step's path is its encoded polyline, coloured by travel mode, with the instruction
      // text or, for transit, the line and arrival stop as title.
      elements.add(new MapElement(
          content,
          resolveColor(color),
          step.polyline.getEncodedPath()
      ));
      // end
      if (i == leg.steps.length - 1) {
        // The last step's end becomes the destination point; its 1 differs from the start's 0 and
        // the 2 used for points between steps.
        elements.add(new MapElement(
            (LocaleUtils.isChinese() ? "\u7d42\u9ede\uff1a" : "Dest:") + placeNameOrDefault(destinationFragment.getPlaceName()),
            1,
            step.endLocation.lng,
            step.endLocation.lat
        ));
      } else {
        // Points between steps get an empty title, so DirectionsMapActivity draws them but leaves
        // them out of its list.
        elements.add(new MapElement(
            "",
            2,
            step.endLocation.lng,
            step.endLocation.lat
        ));
      }
    }
    return elements;
  }

  private String circledNumber(int n) {
    // Indexes outside 0 to 19, negatives included, return a fixed fallback string instead of
    // throwing.
    if (n >= 0 && n < circledNumbers.length) {
      return circledNumbers[n];
    }
    return "\u3000";
  }
  /// helper

  private String placeNameOrDefault(String name) {
    // A null or empty place name is replaced by a fixed default label, so text and map titles
    // never show a blank name.
    if (name == null || name.length() == 0) {
      return "\u6211\u7684\u4f4d\u7f6e";
    }
    return name;
  }
}
