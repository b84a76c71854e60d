/*
 * Shows bus fares for a chosen route, backed by a local SQLite file that a static step refreshes
 * by downloading and inflating it at most once a day. loadRoutes reads the route list, and
 * loadPriceRows decodes one block of fare rows from a route's compressed blob; both open the
 * database on each call and close it before returning. onCreate hides the content, shows a
 * progress bar and starts LoadPricesTask. setupSpinners wires the range, route and departure-stop
 * spinners and restores the saved range. The chosen indexes live in the "prices" preferences,
 * while the download time is kept in a separate "tcc_prices_v2" preferences file.
 */
package com.weltevio.bustracker.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.weltevio.bustracker.AppColors;
import com.weltevio.bustracker.LayoutRes;
import com.weltevio.bustracker.MenuRes;
import com.weltevio.bustracker.StringRes;
import com.weltevio.bustracker.ViewIds;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.util.FileDownloader;
import com.weltevio.bustracker.util.Logs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.InflaterInputStream;

public class PriceActivity extends BaseActivity {
    List<PriceRoute> routes;
    List<PriceRoute> filteredRoutes;
    List<String> rangeLabels;
    PriceRoute selectedRoute;
    int selectedRange;
    LinearLayout container;
    ProgressBar progressBar;
    ListView listView;
    BaseAdapter adapter;
    List<PriceRow> prices;
    int blueColor;
    int redColor;
    int blackColor;
    int lightGrayColor;
    int grayColor;
    int whiteColor;
    int orangeColor;
    /**
     * Set false in onCreate; while it stays false, setupSpinners restores the saved range
     * selection.
     */
    boolean loaded;
    /**
     * Five range labels; a spinner position here is the value stored under "range_index", so valid
     * stored values are 0 to 4.
     */
    private String[] rangeNames = new String[]{"0 ~ 99 路", "100 ~ 199 路", "200 ~ 299 路", "300 ~ 399 路", "其他"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.activity_price);
        setScreenName("Price");

        Resources res = this.getResources();
        setTitle(res.getString(StringRes.pricing_title));

        // Colors are resolved once here so later code can use plain ints instead of looking up
        // resources again.
        this.blueColor = res.getColor(AppColors.blue);
        this.redColor = res.getColor(AppColors.red);
        this.blackColor = res.getColor(AppColors.black);
        this.lightGrayColor = res.getColor(AppColors.light_gray);
        this.grayColor = res.getColor(AppColors.gray);
        this.whiteColor = res.getColor(AppColors.white);
        this.orangeColor = res.getColor(AppColors.orange);

        // Prepare layout
        this.container = (LinearLayout) findViewById(ViewIds.linear_layout);
        // The content stays hidden and the progress bar shows while the fare data loads.
        container.setVisibility(View.GONE);
        this.progressBar = (ProgressBar) findViewById(ViewIds.progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        // Prepare price list
        this.listView = (ListView) findViewById(ViewIds.list_view);
        adapter = new PriceAdapter(this);
        listView.setAdapter(adapter);
        // Cleared before loading so the first setupSpinners call restores the saved range.
        this.loaded = false;

        // Begin loading
        LoadPricesTask loadTask = new LoadPricesTask(this);
        loadTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.price, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The web menu item opens the fare page in whatever app handles ACTION_VIEW; every item,
        // including this one, still reaches the superclass handler.
        if (item.getItemId() == ViewIds.menu_price_web) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.traffic.taichung.gov.tw/bus_price/index.asp?Parser=99,7,163,52"));
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    final void setupSpinners() {
        // When isActive() is false, no views are touched at all.
        if (isActive()) {
            Spinner sp1 = (Spinner) findViewById(ViewIds.spinner_ranges);
            sp1.setPrompt("選擇範圍");
            sp1.setOnItemSelectedListener(new RangeSelectedListener(this));
            Spinner sp2 = (Spinner) findViewById(ViewIds.spinner_routes);
            sp2.setPrompt("選擇路線");
            sp2.setOnItemSelectedListener(new RouteSelectedListener(this));
            Spinner sp3 = (Spinner) findViewById(ViewIds.spinner_departure_stops);
            sp3.setPrompt("選擇起站");
            sp3.setOnItemSelectedListener(new StopSelectedListener(this));

            // Range spinner
            ArrayAdapter<String> adapterRanges = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rangeNames);
            adapterRanges.setDropDownViewResource(LayoutRes.spinner_item_light);
            sp1.setAdapter(adapterRanges);

            // The saved range is restored only on the first setup: a stored 3 selects the fourth
            // label, while a stored 7 fails the bounds check and the spinner keeps its default
            // position.
            if (!loaded) {
                try {
                    int idx = loadRangeIndex();
                    if (idx >= 0 && idx < rangeNames.length) {
                        sp1.setSelection(idx);
                    }
                } catch (Exception ex) {
                    Logs.log(ex.toString());
                }
            }
        }
    }

    //
    // Range Index Storage
    //

    private int loadRangeIndex() {
        SharedPreferences prefs = getSharedPreferences("prices", MODE_PRIVATE);
        // Defaults to 0, the first range, when nothing has been saved.
        return prefs.getInt("range_index", 0);
    }

    private void saveRangeIndex(int rangeIndex) {
        SharedPreferences prefs = getSharedPreferences("prices", MODE_PRIVATE);
        // apply() writes to disk asynchronously, but the new value is readable from these
        // preferences at once.
        prefs.edit().putInt("range_index", rangeIndex).apply();
    }

    //
    // Route Index Storage
    //

    final int getRouteIndex() {
        SharedPreferences prefs = getSharedPreferences("prices", MODE_PRIVATE);
        // Defaults to 0, and uses the same "prices" file as the range index.
        return prefs.getInt("route_index", 0);
    }

    private void saveRouteIndex(int index) {
        SharedPreferences prefs = getSharedPreferences("prices", MODE_PRIVATE);
        prefs.edit().putInt("route_index", index).apply();
    }

    //
    // Stop Index Storage
    //

    final int getStopIndex() {
        SharedPreferences prefs = getSharedPreferences("prices", MODE_PRIVATE);
        return prefs.getInt("stop_index", 0);
    }

    private void saveStopIndex(int index) {
        SharedPreferences prefs = getSharedPreferences("prices", MODE_PRIVATE);
        prefs.edit().putInt("stop_index", index).apply();
    }

    //
    // Accessing SQLite database file
    //

    private static SQLiteDatabase openPriceDatabase(Context ctx) {
        // Resolves the file inside the app's private files directory. The flags omit
        // CREATE_IF_NECESSARY, so opening throws if the file is absent; hasPriceDatabase tests
        // this same path.
        String path = ctx.getFileStreamPath("tcc_prices_v2.mp3").getAbsolutePath();
        return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    //
    // Updating database file
    //

    private static void deleteOldPriceFiles(Context ctx) {
        // Removes files from the unversioned and v1 naming sets; the v2 files used below are never
        // touched here.
        File tmp1 = ctx.getFileStreamPath("tcc_prices.tmp");
        if (tmp1.exists()) tmp1.delete();

        File zip1 = ctx.getFileStreamPath("tcc_prices.zip");
        if (zip1.exists()) zip1.delete();

        File txt1 = ctx.getFileStreamPath("tcc_prices_routes.txt");
        if (txt1.exists()) txt1.delete();

        File mp31 = ctx.getFileStreamPath("tcc_prices_routes.mp3");
        if (mp31.exists()) mp31.delete();

        File tmp2 = ctx.getFileStreamPath("tcc_prices_v1.tmp");
        if (tmp2.exists()) tmp2.delete();

        File zip2 = ctx.getFileStreamPath("tcc_prices_v1.zip");
        if (zip2.exists()) zip2.delete();

        File mp32 = ctx.getFileStreamPath("tcc_prices_v1.mp3");
        if (mp32.exists()) mp32.delete();
    }

    public static boolean hasPriceDatabase(Context ctx) {
        // Only checks that the file exists, not that it is complete.
        File file = ctx.getFileStreamPath("tcc_prices_v2.mp3");
        return file.exists();
    }

    public static void updatePriceData(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("tcc_prices_v2", MODE_PRIVATE);
        long lastUpdate = prefs.getLong("last_update", 0);
        // Refreshes when the file is missing or more than 86,400,000 ms (24 hours) have passed
        // since the last success. Because lastUpdate defaults to 0, the first run always
        // downloads, even if a file is already present.
        if (!PriceActivity.hasPriceDatabase(ctx) ||
                System.currentTimeMillis() - lastUpdate > 86400000) {

            // Remove old files if necessary
            deleteOldPriceFiles(ctx);

            // Data moves through three names: the download target, the finished compressed file,
            // and the inflated database.
            File tmp = ctx.getFileStreamPath("tcc_prices_v2.tmp");
            File zip = ctx.getFileStreamPath("tcc_prices_v2.zip");
            File mp3 = ctx.getFileStreamPath("tcc_prices_v2.mp3");

            try {
                // Download data file (compressed)
                String url = "https://files.example/bustracker/prices/tcc_prices_v2.zip";
                // The download goes to the tmp name first; the rename is reached only if download
                // returns without throwing, so a failed download leaves no zip behind.
                FileDownloader.download(url, tmp);
                tmp.renameTo(zip);

                // Inflate data file
                InflaterInputStream gis = new InflaterInputStream(new FileInputStream(zip));
                OutputStream os = new FileOutputStream(mp3, false);
                FileDownloader.copy(gis, os);

                // Remove zip files
                ctx.deleteFile("tcc_prices_v2.zip");

                // Save last update times
                prefs.edit().putLong("last_update", System.currentTimeMillis()).apply();

            } catch (IOException ex) {
                // Remove a partially inflated database file
                if (zip.exists()) {
                    mp3.delete();
                }
                Logs.log(ex.toString());
            }
        }
    }

    //
    // Data loading
    //

    public static List<PriceRoute> loadRoutes(Context ctx) {
        // Stays empty and is returned as is when the routes table has no rows.
        List<PriceRoute> routes = new ArrayList<PriceRoute>();

        // Open database file
        SQLiteDatabase db = openPriceDatabase(ctx);

        // Query all routes
        Cursor c = db.rawQuery("select * from routes", null);

        // Columns are looked up by name because the query uses select *; getColumnIndex returns -1
        // for a missing column.
        int idx_route_id = c.getColumnIndex("routeId");
        int idx_route_name = c.getColumnIndex("routeName");
        int idx_description = c.getColumnIndex("description");
        int idx_category = c.getColumnIndex("category");
        int idx_stops = c.getColumnIndex("stops");

        if (c.moveToFirst()) {
            do {
                PriceRoute r = new PriceRoute();
                r.routeId = c.getString(idx_route_id);
                r.routeName = c.getString(idx_route_name);
                r.category = c.getString(idx_category);
                r.description = c.getString(idx_description);

                // Stops are stored as a comma-separated list, possibly with a trailing comma
                String s = c.getString(idx_stops);
                // Example: "12,15,3," is trimmed to "12,15,3", which splits into three stops.
                if (s.length() > 0 && s.charAt(s.length() - 1) == ',') {
                    s = s.substring(0, s.length() - 1);
                }
                // An empty stops value splits into a single empty string, not an empty array.
                r.stops = s.split(",");

                // Add to array list
                routes.add(r);

            } while (c.moveToNext());
        }
        // The cursor is closed before its database.
        c.close();

        // Close database
        db.close();

        return routes;
    }

    /**
     * Inflates the route's prices blob and reads rows of four big-endian shorts. Example:
     * startIndex 2 with count 5 skips 80 bytes, then reads 5 rows (40 bytes), so the blob is
     * treated as consecutive blocks of count rows.
     */
    public static List<PriceRow> loadPriceRows(Context ctx, PriceRoute route, int count, int startIndex) {
        List<PriceRow> prices = new ArrayList<PriceRow>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = openPriceDatabase(ctx);
            c = db.rawQuery("select prices from routes where routeId=?", new String[]{route.routeId});
            // Stays empty when no route matches. Inflating empty input throws an EOFException on
            // the first read, so an empty list is returned.
            byte[] bytes = new byte[0];

            if (c.moveToFirst()) {
                int idx = c.getColumnIndex("prices");
                bytes = c.getBlob(idx);
            }
            InputStream bis = new ByteArrayInputStream(bytes);
            InputStream fis = new InflaterInputStream(bis);
            DataInputStream dis = new DataInputStream(fis);

            // Each row holds four shorts (8 bytes)
            dis.skipBytes(startIndex * count * 8);
            for (int i = 0; i < count; i++) {
                PriceRow p = new PriceRow();
                p.price1 = dis.readShort();
                p.price2 = dis.readShort();
                p.price3 = dis.readShort();
                p.price4 = dis.readShort();
                prices.add(p);
            }

        } catch (Exception ex) {
            // Any failure is only logged; the caller gets the rows read before it, possibly none.
            Logs.log(ex.toString());
        } finally {
            // Both handles are closed in every outcome, and each only if it was opened.
            if (c != null) c.close();
            if (db != null) db.close();
        }

        return prices;
    }
}
