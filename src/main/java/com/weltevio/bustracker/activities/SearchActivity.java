/*
 * Lets the user find bus routes with on-screen keypads and a search box, and lists the matches.
 * onCreate loads the favorite routes into routes, wires the list and the three keypad panels, and
 * fills the panels once through setupKeyboard, which picks one layout by locale. Each key press
 * reaches onKeyPressed, which edits query, picks a search mode and calls searchRoutes; that
 * replaces routes from the stop database, and updateListView refreshes the list. query also works
 * as a marker: while it equals favoritesTitle the list holds favorites, which changes how typing
 * and favorite removal behave. A tap opens a route and a long press opens an action dialog for it.
 */
package com.weltevio.bustracker.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.data.FavoriteRepository;
import com.weltevio.bustracker.data.LocaleUtils;
import com.weltevio.bustracker.data.RouteNames;
import com.weltevio.bustracker.data.StopDatabase;
import com.weltevio.bustracker.data.ThemeHelper;
import com.weltevio.bustracker.listeners.ActionListener;
import com.weltevio.bustracker.models.Route;
import com.weltevio.bustracker.utils.Logs;
import com.weltevio.bustracker.widgets.EmptyView;
import com.weltevio.bustracker.widgets.EmptyViewType;
import com.weltevio.bustracker.widgets.KeyboardView;
import com.weltevio.bustracker.widgets.KeypadListener;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActionListener, KeypadListener {
    private String favoritesTitle;
    /**
     * Keys that onKeyPressed sends to the English-name search (mode 4); they are checked before
     * the color labels, so a value found in both lists goes to that search.
     */
    private String[] letterRoutes = RouteNames.getLetterKeys();
    /**
     * Area keys: a press clears query and runs a name search for the label itself.
     */
    private String[] areaLabels = { "市民", "內科", "南軟", "貓空" };
    /**
     * Color keys: unlike the other label groups, a press keeps the label in query so later digits
     * are appended to it.
     */
    private String[] colorLabels = { "F", "紅", "藍", "綠", "棕", "橘", "黃", "小" };
    /**
     * Route-type keys: a press clears query and runs a category search (mode 2) for the label.
     */
    private String[] routeTypeLabels = { "幹線", "先導" };

    /**
     * Which panel is showing: 0 the main keypad, 1 the more panel, 2 the area panel; the 返回 key
     * reads it to know which panel to slide away.
     */
    private int keyboardMode;

    /**
     * Text typed so far, shown as the action bar title; it equals favoritesTitle while favorites
     * are listed, and starts empty so the string calls in onKeyPressed never meet null.
     */
    String query;

    private ListView listView;
    private KeyboardView mainKeyboard;
    private KeyboardView moreKeyboard;
    private KeyboardView areaKeyboard;

    private RouteListAdapter adapter;
    FavoriteRepository favoriteRepo;

    /**
     * Toggle and route of a pending favorite removal; the confirm and cancel callbacks set both to
     * null together.
     */
    CompoundButton pendingToggle;
    int themeColor;
    /**
     * Routes currently listed; onItemClick and onItemLongClick use the list position as an index
     * into it, so it must match what the adapter shows.
     */
    List<Route> routes;
    Route pendingRoute;

    public SearchActivity() {
        query = "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenName("Search");
        setContentView(R.layout.activity_search);
        setActionBarTitle(R.string.search_title);

        // Get all favorite routes from database.
        favoriteRepo = new FavoriteRepository(this);
        // routes is set here before any list or keypad callback can read it; loadFavorites below
        // reads the favorites again.
        routes = favoriteRepo.getFavorites();

        favoritesTitle = getResources().getString(R.string.search_text_favorite_routes);
        listView = (ListView) findViewById(R.id.list_view);

        adapter = new RouteListAdapter(this);
        listView.setAdapter(adapter);
        // 8 is View.GONE; the list stays hidden until updateListView finds routes to show.
        listView.setVisibility(8);
        listView.setItemsCanFocus(true);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        EmptyView emptyView = (EmptyView) findViewById(R.id.empty_view);
        emptyView.setContent(EmptyViewType.Search, R.string.search_emtpy_title, R.string.search_emtpy_summary);

        keyboardMode = 0;
        mainKeyboard = (KeyboardView) findViewById(R.id.keyboard_view0);
        mainKeyboard.setKeypadViewListener(this);
        moreKeyboard = (KeyboardView) findViewById(R.id.keyboard_view1);
        moreKeyboard.setKeypadViewListener(this);
        areaKeyboard = (KeyboardView) findViewById(R.id.keyboard_view2);
        areaKeyboard.setKeypadViewListener(this);
        // Only the main keypad starts visible; the other two stay hidden until onKeyPressed slides
        // them in.
        moreKeyboard.setVisibility(View.GONE);
        areaKeyboard.setVisibility(View.GONE);

        ThemeHelper helper = new ThemeHelper(this);
        themeColor = helper.getThemeColor();

        StopDatabase db = StopDatabase.getInstance();
        // The setting is applied to the shared instance before any search, since searchRoutes goes
        // through the same getInstance object.
        db.applySetting(helper.getDatabaseSetting());

        if (LocaleUtils.usesAreaKeypad()) {
            if (!helper.isRegionFlagSet()) {
                helper.setRegionFlag(true);
            }
        }

        // false means an empty favorites list shows no toast on start; setupKeyboard then fills
        // the keypads once.
        loadFavorites(false);
        setupKeyboard();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startRouteActivity(this, routes.get(position));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Route route = routes.get(position);
        ActionDialogFragment
        .newInstance(route)
        .show(getSupportFragmentManager(), "action_dialog_fragment");
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);

        SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem menuItem = menu.findItem(R.id.menu_search_keyword);
        SearchView searchView = (SearchView) MenuItemCompat.a(menuItem);

        // The action view may be null, in which case the menu is shown without the search box
        // wiring.
        if (searchView != null) {
            searchView.setSearchableInfo(manager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(false);
            searchView.setQueryHint(
                    getResources().getString(R.string.search_text_input_keyword));
            searchView.setOnQueryTextListener(new QueryTextListener(this, searchView, menuItem));
            searchView.setOnQueryTextFocusChangeListener(new QueryFocusListener(this, menuItem, searchView));
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Passing true makes loadFavorites toast when there are no favorites; the display toast
        // below is shown in either case.
        if (id == R.id.menu_search_favorite) {
            setActionBarTitle(favoritesTitle);
            loadFavorites(true);
            Logs.showToast(this, R.string.search_toast_favorites_display);
        } else if (id == R.id.menu_search_reorder) {
            ReorderDialogFragment
            .newInstance()
            .show(getSupportFragmentManager(), "reorder_dialog_fragment");
        }

        return super.onOptionsItemSelected(item);
    }

    protected void setupKeyboard() {
        // The locale checks run in this order and only the first match builds a keypad; if none
        // matches, the keypads get no keys.
        if (LocaleUtils.usesNumericKeypad()) {
            setupNumericKeypad();
        } else if (LocaleUtils.usesExtendedKeypad()) {
            setupExtendedKeypad();
        } else if (LocaleUtils.usesAreaKeypad()) {
            setupAreaKeypad();
        } else if (LocaleUtils.usesMinimalKeypad()) {
            setupMinimalKeypad();
        }
    }

    protected void setKeyboardLayout(int columns) {
        mainKeyboard.setLayout(columns);
    }

    protected void setMoreLayout(int columns) {
        moreKeyboard.setLayout(columns);
    }

    protected void setAreaLayout(int columns) {
        areaKeyboard.setLayout(columns);
    }

    /**
     * Keys are added in call order, so the order of calls in the setup methods is the order of
     * keys on each panel.
     */
    protected void addKey(String key, int type) {
        mainKeyboard.addKey(key, type);
    }

    protected void addMoreKey(String key, int type) {
        moreKeyboard.addKey(key, type);
    }

    protected void addAreaKey(String key, int type) {
        areaKeyboard.addKey(key, type);
    }

    /**
     * Sends both the key and the name to RouteActivity; openRouteMap below sends only the key.
     */
    private static void startRouteActivity(Activity activity, Route route) {
        Intent intent = new Intent(activity, RouteActivity.class);
        intent.putExtra("routeKey", route.key);
        intent.putExtra("routeName", route.name);
        activity.startActivity(intent);
    }

    /**
     * The page address is built by LocaleUtils from the route key and opened in WebActivity under
     * the route info title.
     */
    static void openRouteInfo(Activity activity, Route route) {
        String url = LocaleUtils.getRouteInfoUrl(route.key);
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("title", activity.getString(R.string.web_title_route_info));
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    /**
     * Only routeKey is sent, so RouteMapActivity falls back to -1 for its path and stop ids.
     */
    static void openRouteMap(Activity activity, Route route) {
        Intent intent = new Intent(activity, RouteMapActivity.class);
        intent.putExtra("routeKey", route.key);
        activity.startActivity(intent);
    }

    /**
     * When favorites exist they replace routes and query becomes favoritesTitle; with none, routes
     * and query keep their values and the list is still refreshed.
     */
    private void loadFavorites(boolean displayToast) {
        List<Route> favorites = favoriteRepo.getFavorites();
        if (favorites.size() > 0) {
            routes = favorites;
            query = favoritesTitle;
        } else if (displayToast) {
            Logs.showToast(this, R.string.search_toast_favorites_empty);
        }
        updateListView();
    }

    /**
     * An empty result hides the list instead of showing it blank; the adapter is notified only
     * when there is something to show.
     */
    final void updateListView() {
        if (routes.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } else {
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the query by mode: 0 name, 1 keyword, 2 category, 3 group, 4 English name, and -1
     * clears the list; any other mode, or an exception, leaves routes unchanged, and the database
     * is closed and the list refreshed either way.
     */
    private void searchRoutes(String param, int mode) {
        StopDatabase db = StopDatabase.getInstance();
        SQLiteDatabase dao = db.openDatabase(this);
        try {
            if (mode == 0) {
                routes = db.searchByName(dao, param);
            } else if (mode == 1) {
                routes = db.searchByKeyword(dao, param);
            } else if (mode == 2) {
                routes = db.searchByCategory(dao, param);
            } else if (mode == 3) {
                routes = db.searchByGroup(dao, param);
            } else if (mode == -1) {
                routes = new ArrayList<Route>();
            } else if (mode == 4) {
                // Convert the key to its English keyword before querying.
                String keyword = RouteNames.toEnglishKeyword(param);
                routes = db.searchByEnglishName(dao, keyword);
            }
        } catch (Exception e) {
            Logs.log(e.toString());
        } finally {
            dao.close();
        }
        updateListView();
    }

    /**
     * Exact, case-sensitive match against each value; an empty array gives false. The parameter
     * hides the query field.
     */
    private boolean contains(String query, String[] values) {
        boolean found = false;
        for (String t : values) {
            if (query.equals(t)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Both animations start together, each with its own listener for the panel it moves.
     */
    private void slideKeyboards(View into, View out, int intoAnim, int outAnim) {
        Animation animation = AnimationUtils.loadAnimation(this, intoAnim);
        animation.setAnimationListener(new SlideInListener(this, into));

        Animation animation1 = AnimationUtils.loadAnimation(this, outAnim);
        animation1.setAnimationListener(new SlideOutListener(this, out));
        into.startAnimation(animation);
        out.startAnimation(animation1);
    }

    // Called with the key value when a keyboard key is pressed.
    @Override
    public void onKeyPressed(String value) {
        // DEL is handled in two steps: here query loses its last character, or is emptied if it
        // held the favorites marker; the DEL branch further down then runs the search.
        if (value.equals("DEL")) {
            if (query.equals(favoritesTitle)) {
                query = "";
            } else if (query.length() > 0) {
                query = query.substring(0, query.length() - 1);
            }
        }

        if (value.equals("分區")) {
            keyboardMode = 2;
            // The incoming panel is raised first so it slides up over the main keypad, which holds
            // still.
            areaKeyboard.bringToFront();
            slideKeyboards(areaKeyboard,
                    mainKeyboard,
                    R.anim.slide_bottom_in,
                    R.anim.hold);
        } else if (value.equals("更多")) {
            keyboardMode = 1;
            moreKeyboard.bringToFront();
            slideKeyboards(moreKeyboard,
                    mainKeyboard,
                    R.anim.slide_bottom_in,
                    R.anim.hold);
        } else if (value.equals("返回")) {
            // Slide the visible secondary panel back out.
            KeyboardView out = null;
            // Going back, the leaving panel is raised so it stays on top while it slides down; in
            // mode 0 nothing moves, but the mode is still set to 0.
            if (keyboardMode == 1) { out = moreKeyboard; }
            else if (keyboardMode == 2) { out = areaKeyboard; }
            if (out != null) {
                out.bringToFront();
                slideKeyboards(mainKeyboard,
                        out,
                        R.anim.hold,
                        R.anim.slide_bottom_out);
            }
            keyboardMode = 0;
        } else if (value.equals("重設")
                || value.equals("Reset")) {
            // Reset empties query and uses mode -1, which clears the list.
            query = "";
            searchRoutes(this.query, -1);
        } else if (value.equals("其他")) {
            // 其他, BRT, 夜間 and 全部 each clear query and search a fixed term, by group, category,
            // keyword and name in that order; 全部 searches an empty name.
            query = "";
            searchRoutes("特", 3);
        } else if (value.equals("BRT")) {
            query = "";
            searchRoutes("BRT", 2);
        } else if (value.equals("夜間")) {
            query = "";
            searchRoutes("夜", 1);
        } else if (value.equals("全部")) {
            query = "";
            searchRoutes("", 0);
        } else if (contains(value, letterRoutes)) {
            // A letter key clears query, so it never joins typed digits.
            query = "";
            searchRoutes(value, 4);
        } else if (contains(value, colorLabels)) {
            // The label stays in query, so pressing 紅 and then 5 searches the name 紅5.
            query = value;
            searchRoutes(query, 0);
        } else if (contains(value, areaLabels)) {
            query = "";
            searchRoutes(value, 0);
        } else if (contains(value, routeTypeLabels)) {
            query = "";
            searchRoutes(value, 2);
        } else if (value.equals("DEL")) {
            // After the trim above, a remaining query is searched by name; an empty one runs a
            // group search with an empty term.
            if (query.length() > 0) {
                searchRoutes(query, 0);
            } else {
                searchRoutes("", 3);
            }
        } else {
            // Any key not matched above is appended: query 2 and key 5 give 25, while after the
            // favorites marker key 3 gives just 3.
            if (query.equals(favoritesTitle)) {
                query = value;
            } else {
                query += value;
            }
            searchRoutes(query, 0);
        }

        // Show the current query as the title.
        if (query.equals("")) {
            setActionBarTitle("");
        } else {
            setActionBarTitle(query);
        }
    }

    @Override
    public void onRemoveFavoriteConfirmed() {
        // Remove the pending route from favorites.
        if (pendingRoute != null) {
            favoriteRepo.removeFavorite(pendingRoute.key);
            Logs.showToast(
                    this,
                    R.string.search_toast_favorites_removed);
            pendingRoute = null; pendingToggle = null;
        }

        if (query.equals(favoritesTitle)) {
            routes = favoriteRepo.getFavorites();
            updateListView();
        }
    }

    @Override
    public void onRemoveFavoriteCanceled() {
        // Revert change if dialog is dismissed without taking action.
        if (pendingToggle != null) {
            pendingToggle.setChecked(true);
            pendingRoute = null; pendingToggle = null;
        }
    }

    /**
     * Twelve keys in three columns, with reset and DEL either side of 0; only the reset label
     * differs by locale.
     */
    public void setupNumericKeypad() {
        if (LocaleUtils.isChineseLocale()) {
            setKeyboardLayout(3);
            addKey("1", 1);
            addKey("2", 1);
            addKey("3", 1);
            addKey("4", 1);
            addKey("5", 1);
            addKey("6", 1);
            addKey("7", 1);
            addKey("8", 1);
            addKey("9", 1);
            addKey("重設", 1);
            addKey("0", 1);
            addKey("DEL", 1);
        } else {
            setKeyboardLayout(3);
            addKey("1", 1);
            addKey("2", 1);
            addKey("3", 1);
            addKey("4", 1);
            addKey("5", 1);
            addKey("6", 1);
            addKey("7", 1);
            addKey("8", 1);
            addKey("9", 1);
            addKey("Reset", 1);
            addKey("0", 1);
            addKey("DEL", 1);
        }
    }

    /**
     * Chinese: 20 main keys in 5 columns plus 10 more-panel keys in 3 columns, ending with 返回 of
     * type 3. English: 18 main keys with Reset and DEL as type 2 and no more panel, so there is no
     * 更多 key.
     */
    public void setupExtendedKeypad() {
        if (LocaleUtils.isChineseLocale()) {
            setKeyboardLayout(5);
            addKey("紅", 1);
            addKey("藍", 1);
            addKey("1", 1);
            addKey("2", 1);
            addKey("3", 1);
            addKey("綠", 1);
            addKey("棕", 1);
            addKey("4", 1);
            addKey("5", 1);
            addKey("6", 1);
            addKey("橘", 1);
            addKey("小", 1);
            addKey("7", 1);
            addKey("8", 1);
            addKey("9", 1);
            addKey("更多", 1);
            addKey("F", 1);
            addKey("重設", 1);
            addKey("DEL", 1);
            addKey("0", 1);
            setMoreLayout(3);
            addMoreKey("先導", 1);
            addMoreKey("幹線", 1);
            addMoreKey("市民", 1);
            addMoreKey("內科", 1);
            addMoreKey("南軟", 1);
            addMoreKey("夜間", 1);
            addMoreKey("貓空", 1);
            addMoreKey("客運", 1);
            addMoreKey("其他", 1);
            addMoreKey("返回", 3);
        } else {
            setKeyboardLayout(5);
            addKey("R", 1);
            addKey("BL", 1);
            addKey("1", 1);
            addKey("2", 1);
            addKey("3", 1);
            addKey("G", 1);
            addKey("BR", 1);
            addKey("4", 1);
            addKey("5", 1);
            addKey("6", 1);
            addKey("O", 1);
            addKey("S", 1);
            addKey("7", 1);
            addKey("8", 1);
            addKey("9", 1);
            addKey("Reset", 2);
            addKey("DEL", 2);
            addKey("0", 1);
        }
    }

    /**
     * The only layout with all three panels and the 分區 key; 小 and F move to the more panel, and
     * the area panel holds 19 keys ending in 返回 of type 2.
     */
    public void setupAreaKeypad() {
        setKeyboardLayout(5);
        addKey("紅", 1);
        addKey("藍", 1);
        addKey("1", 1);
        addKey("2", 1);
        addKey("3", 1);
        addKey("綠", 1);
        addKey("棕", 1);
        addKey("4", 1);
        addKey("5", 1);
        addKey("6", 1);
        addKey("橘", 1);
        addKey("黃", 1);
        addKey("7", 1);
        addKey("8", 1);
        addKey("9", 1);
        addKey("分區", 1);
        addKey("更多", 1);
        addKey("重設", 1);
        addKey("DEL", 1);
        addKey("0", 1);

        // Arrange and populate the more panel
        setMoreLayout(3);
        addMoreKey("先導", 1);
        addMoreKey("幹線", 1);
        addMoreKey("市民", 1);
        addMoreKey("內科", 1);
        addMoreKey("南軟", 1);
        addMoreKey("夜間", 1);
        addMoreKey("其他", 1);
        addMoreKey("小", 1);
        addMoreKey("F", 1);
        addMoreKey("返回", 3);

        // Arrange and populate the route area panel
        setAreaLayout(5);
        addAreaKey("客運", 1);
        addAreaKey("基隆", 1);
        addAreaKey("台北", 1);
        addAreaKey("新北", 1);
        addAreaKey("桃園", 1);
        addAreaKey("新竹", 1);
        addAreaKey("苗栗", 1);
        addAreaKey("台中", 1);
        addAreaKey("南投", 1);
        addAreaKey("彰化", 1);
        addAreaKey("雲林", 1);
        addAreaKey("嘉義", 1);
        addAreaKey("台南", 1);
        addAreaKey("高雄", 1);
        addAreaKey("屏東", 1);
        addAreaKey("台東", 1);
        addAreaKey("花蓮", 1);
        addAreaKey("宜蘭", 1);
        addAreaKey("返回", 2);
    }

    /**
     * Twelve keys in three columns, with 紅 as the only label key, to the left of 0.
     */
    public void setupMinimalKeypad() {
        setKeyboardLayout(3);
        addKey("1", 1);
        addKey("2", 1);
        addKey("3", 1);
        addKey("4", 1);
        addKey("5", 1);
        addKey("6", 1);
        addKey("7", 1);
        addKey("8", 1);
        addKey("9", 1);
        addKey("紅", 1);
        addKey("0", 1);
        addKey("DEL", 1);
    }
}
