/*
 * Robolectric tests for the functions grid, the sub-function group screen and the web-page
 * screens, driven by taps, bottom-bar clicks, activity pause/resume and Firestore document edits.
 * Every expected URL and image URI is prefixed by the domain of the server that AppRunner runs.
 * Each test gets a fresh AppRunner, SettingsManager and CoreDataManager on the Robolectric
 * application, and the runner is stopped afterwards. Most tests reach the grid through
 * openFunctions, which logs in parent 101 with children 201 and 202 and waits until four tiles
 * show, the stored stamp reads "1" and the Volley queue is empty. Assertions read the activity
 * that app.follow returns, the WebView shadow's last loaded URL, intent extras and
 * "Crashlytics"-tagged log lines.
 */
package com.zensaren.premier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import android.app.Instrumentation;
import android.os.Looper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zensaren.premier.manager.CoreDataManager;
import com.zensaren.premier.manager.SettingsManager;
import com.zensaren.premier.services.MyApplication;
import com.zensaren.premier.ui.activites.FunctionsActivity;
import com.zensaren.premier.ui.activites.FunctionsLActivity;
import com.zensaren.premier.ui.activites.FunctionsWActivity;
import com.zensaren.premier.ui.activites.SettingsActivity;
import com.zensaren.premier.ui.activites.SubFunctionsActivity;
import com.zensaren.premier.ui.activites.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FunctionsTest {

    /**
     * Harness built anew in setUp; tests read the activity it last followed and the requests it
     * records through it.
     */
    AppRunner app;
    Context context;
    SettingsManager settings;
    CoreDataManager db;
    String domain;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        context = RuntimeEnvironment.getApplication();
        settings = new SettingsManager(context);
        db = new CoreDataManager(context);
        // Base that every expected page URL and image URI below starts with.
        domain = app.server.getDomain();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void functionsAreFetchedOnceThenReadFromTheTableUntilTheStampChanges() throws Exception {
        // Collects the requests the app sends from here on; AppRunner.count later counts the
        // entries for one API path.
        List<String> sent = app.recordRequests();
        Activity functions = openFunctions();
        // The first open stores all four functions the server returns, plus the office's functions
        // stamp "1".
        assertEquals(4, rows("table_function"));
        assertEquals("1", settings.getFbFunctions());
        View homework = tile(functions, 0);
        assertEquals("Homework", ((TextView) homework.findViewById(R.id.textView)).getText().toString());
        // Background, text strip and text colours each come from the function's own stored
        // colours.
        assertColours(homework, "#1E88E5", "#1565C0", "#FFFFFF");
        assertColours(tile(functions, 2), "#FB8C00", "#EF6C00", "#000000");
        // The Fresco controller's string form carries its image URI, which must be the domain
        // joined to the function's relative image path.
        String image = String.valueOf(((SimpleDraweeView) homework.findViewById(R.id.imageView)).getController());
        assertTrue(image, image.contains("uri=" + domain + "img/functions/homework.png"));

        // a later open reads the table, not the server
        db.deleteAll("table_function");
        // A one-row table that the server never returns, so a grid showing one tile proves that
        // the reopen read the table.
        db.insertFunction("Library", "img/functions/library.png", "#000000", "#111111", "app/library.php", "N", "W", "{}", "#FFFFFF");
        Activity again = reopenFunctions(functions);
        // Waits for the queue to drain, so a stray fetch would already have replaced the single
        // tile before it is counted.
        app.waitFor(this::requestsDone);
        assertEquals(1, grid(again).getAdapter().getItemCount());

        // a new stamp refetches and is kept, by the open grid alone and not by the one closed before
        long fetched = AppRunner.count(sent, "api/v2/function/get/");
        setDocument("branchOffices", "1", "functions", "2");
        // Only the stamp changes here, so four tiles and a stored "2" mean the open grid refetched
        // when it saw the new value.
        app.waitFor(() -> grid(again).getAdapter().getItemCount() == 4 && settings.getFbFunctions().equals("2"));
        assertEquals(4, rows("table_function"));
        // One extra fetch, not two: the functions activity left earlier in reopenFunctions did not
        // react to the stamp.
        assertEquals(fetched + 1, AppRunner.count(sent, "api/v2/function/get/"));

        // DarkTheme: a theme switch reopens the grid with fixed colours
        settings.setTheme(6);
        settings.setHasThemeSwitch(true);
        resume(again);
        Activity dark = app.follow();
        assertNotSame(again, dark);
        // Dark theme colours are fixed and ignore the function's stored colours.
        assertColours(tile(dark, 0), "#282828", "#000000", "#FFFFFF");
    }

    @Test
    public void tilesOpenPagesWithTheirItem() {
        Activity functions = openFunctions();
        Activity w = tap(functions, 0);
        assertTrue(w instanceof FunctionsWActivity);
        assertExtras(w, "S", "Homework", "app/homework.php", "{\"zoom\":\"N\",\"cache\":\"D\",\"backHistory\":\"S\"}");
        Activity l = tap(functions, 1);
        assertTrue(l instanceof FunctionsLActivity);
        assertTrue(l.getIntent().getStringExtra("data").contains("\"sections\":[{\"title\":\"Reports\""));
        assertEquals("app/reports.php", l.getIntent().getStringExtra("url"));
        Activity m = tap(functions, 2);
        assertTrue(m instanceof SubFunctionsActivity);
        // The group tile passes no url, so assertExtras skips that check; its data carries the
        // group id.
        assertExtras(m, "N", "Forms", null, "{\"idGroup\":3}");
    }

    @Test
    public void groupTileShowsItsSubFunctionsWhichOpenPages() {
        Activity sub = tap(openFunctions(), 2);
        app.waitFor(() -> grid(sub).getAdapter().getItemCount() == 2);
        assertEquals("Forms", ((AppCompatActivity) sub).getSupportActionBar().getTitle());
        // The user bar is hidden on the group screen.
        assertEquals(View.GONE, sub.findViewById(R.id.current_user).getVisibility());
        assertEquals("Lunch menus", ((TextView) tile(sub, 1).findViewById(R.id.textView)).getText().toString());
        assertColours(tile(sub, 0), "#8E24AA", "#6A1B9A", "#FFFFFF");
        Activity w = tap(sub, 0);
        assertTrue(w instanceof FunctionsWActivity);
        assertEquals("app/forms/slip.php", w.getIntent().getStringExtra("url"));
        Activity l = tap(sub, 1);
        assertTrue(l instanceof FunctionsLActivity);
        assertExtras(l, "N", "Lunch menus", "app/forms/menus.php", null);
    }

    @Test
    public void functionPagesLoadWithSettingsAndFollowTheirData() {
        Activity functions = openFunctions();
        // The check stops at "token=", and the end of the URL is checked separately, so the token
        // value itself is not compared.
        String params = "?idParentUser=101&idChildUser=201&idSchool=8&idBranchOffice=1&theme=0&language=&token=";

        Activity w = tap(functions, 0);
        WebView web = web(w);
        assertTrue(loaded(w).startsWith(domain + "app/homework.php" + params));
        assertTrue(loaded(w).endsWith("&os=android"));
        // Homework's data sets zoom "N" and cache "D", which give no zoom support and
        // LOAD_DEFAULT.
        assertFalse(web.getSettings().supportZoom());
        assertEquals(WebSettings.LOAD_DEFAULT, web.getSettings().getCacheMode());
        // multiUser "S" shows the current-user bar.
        assertEquals(View.VISIBLE, w.findViewById(R.id.current_user).getVisibility());
        // backHistory "S": back walks the page history first
        shadowOf(web).pushEntryToHistory(loaded(w));
        shadowOf(web).pushEntryToHistory(domain + "app/homework2.php");
        w.onBackPressed();
        assertFalse(w.isFinishing());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // The client consumes the "finish:" scheme by returning true and closes the screen.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "finish:"));
        assertTrue(w.isFinishing());

        Activity l = tap(functions, 1);
        web = web(l);
        assertTrue(loaded(l).startsWith(domain + "app/reports.php" + params));
        // Type L pages append extraParam, which is 0 until a drawer item sets another value.
        assertTrue(loaded(l).endsWith("&os=android&extraParam=0"));
        assertTrue(web.getSettings().supportZoom());
        // The reports function has zoom and no cache, the opposite of homework.
        assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
        // a child switch made in Settings reloads the page for that child
        settings.setIdChildUser(202);
        settings.setHasChildSwitch(true);
        resume(l);
        assertTrue(loaded(l).contains("&idChildUser=202&"));
        assertTrue(loaded(l).endsWith("&extraParam=0"));
        assertFalse(settings.getHasChildSwitch());
        // backHistory "N": back closes the page even with history
        shadowOf(web).pushEntryToHistory(loaded(l));
        shadowOf(web).pushEntryToHistory(domain + "app/reports2.php");
        l.onBackPressed();
        assertTrue(l.isFinishing());
    }

    @Test
    public void drawerSectionsLoadTheirItems() {
        Activity l = tap(openFunctions(), 1);
        DrawerLayout drawer = l.findViewById(R.id.drawer_layout);
        l.findViewById(R.id.menuBtn).performClick();
        // The drawer only reaches its open state once its slide has been stepped through.
        animate(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));
        NavigationView nav = l.findViewById(R.id.nav_view);
        MenuItem section = nav.getMenu().getItem(0);
        assertEquals("Reports", section.getTitle());
        assertEquals(2, section.getSubMenu().size());
        // Each item's icon resource is checked, so the two items show different icons.
        assertEquals(R.drawable.ic_event_black_24dp, shadowOf(section.getSubMenu().getItem(0).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_keyboard_arrow_right_black_24dp, shadowOf(section.getSubMenu().getItem(1).getIcon()).getCreatedFromResId());

        // The item text lives in a child view without a listener, so the loop walks up the parents
        // to the clickable row.
        ArrayList<View> found = new ArrayList<>();
        nav.findViewsWithText(found, "Term 2", View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        animate(drawer);
        // The item's URL, with its own "term=2" query, is followed directly by the settings
        // parameters, and the item's extraParam replaces 0 at the end.
        assertTrue(loaded(l).startsWith(domain + "app/reports.php?term=2?idParentUser=101&"));
        assertTrue(loaded(l).endsWith("&extraParam=2"));
        // Choosing an item also closes the drawer.
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
    }

    @Test
    public void webPagesLoadSettingsPagesLinksThemesAndPopups() {
        // Starts at the stats screen; its current-user bar opens Settings, whose preferences row
        // opens the settings web page.
        Activity stats = logIn();
        stats.findViewById(R.id.current_user).performClick();
        Activity settingsScreen = app.follow();
        assertTrue(settingsScreen instanceof SettingsActivity);
        settingsScreen.findViewById(R.id.preferences).performClick();
        Activity page = app.follow();
        assertTrue(page instanceof WebActivity);
        assertTrue(loaded(page).startsWith(domain + "app/settings.php?idParentUser=101&idChildUser=201&"));
        // Unlike type L pages, this page sends an empty extraParam.
        assertTrue(loaded(page).endsWith("&theme=0&language=&token=" + settings.getToken() + "&os=android&extraParam="));
        assertUpArrow(page, true);

        // theme:<n> stores the theme, flags the switch and reopens the page
        WebView web = web(page);
        // The client consumes "theme:6": it stores the theme, raises the switch flag, finishes
        // this page and starts a new one.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "theme:6"));
        assertEquals(6, settings.getIdTheme());
        assertTrue(settings.getHasThemeSwitch());
        assertTrue(page.isFinishing());
        Activity reopened = app.follow();
        assertNotSame(page, reopened);
        assertFalse(reopened.isFinishing());
        assertTrue(loaded(reopened).startsWith(domain + "app/settings.php?"));
        // The reopened page sends the new theme id in its query.
        assertTrue(loaded(reopened).contains("&theme=6&"));

        // webview: links open the web page screen with the link's options
        web = web(reopened);
        // A "webview:" link is opened in a new web screen; its query fields (title, multiUser,
        // zoom, cache, backHistory, extraParam) become that screen's options.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "webview:app/news.php?title=News&multiUser=S&zoom=S&cache=N&backHistory=S&extraParam=7"));
        Activity news = app.follow();
        assertEquals("News", ((AppCompatActivity) news).getSupportActionBar().getTitle());
        assertTrue(loaded(news).startsWith(domain + "app/news.php?idParentUser=101&"));
        assertTrue(loaded(news).endsWith("&os=android&extraParam=7"));
        assertTrue(web(news).getSettings().supportZoom());
        assertEquals(WebSettings.LOAD_NO_CACHE, web(news).getSettings().getCacheMode());
        assertEquals(View.VISIBLE, news.findViewById(R.id.current_user).getVisibility());
        assertFalse(news.isFinishing());

        // a map link with no app to open it tells the user
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web(news)).getWebViewClient().shouldOverrideUrlLoading(web(news), "geo:0,0?q=school"));
        assertEquals(context.getString(R.string.web_load_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // a popup has no up arrow and back does not close it; the user document closes it
        setDocument("users", "101", "popup", "S");
        tab(stats, 2);
        // follow may still return the news page at first, so the wait goes on until a different
        // WebActivity is in front.
        Activity popup = app.waitFor(() -> app.follow() instanceof WebActivity && app.front != news);
        assertEquals("Satisfaction survey", ((AppCompatActivity) popup).getSupportActionBar().getTitle());
        assertTrue(loaded(popup).startsWith(domain + "app/survey.php?"));
        assertUpArrow(popup, false);
        assertEquals(View.GONE, popup.findViewById(R.id.current_user).getVisibility());
        // the popup's options are JSON nulls, which read as unset: back does not walk the history
        shadowOf(web(popup)).pushEntryToHistory(loaded(popup));
        shadowOf(web(popup)).pushEntryToHistory(domain + "app/survey2.php");
        popup.onBackPressed();
        // Neither goBack nor finish happens on back, so the popup stays open.
        assertEquals(0, shadowOf(web(popup)).getGoBackInvocations());
        assertFalse(popup.isFinishing());
        // Setting the field back to "N" is what closes the popup, once the looper has delivered
        // the change.
        setDocument("users", "101", "popup", "N");
        app.idle();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void malformedDataIsLoggedAndPagesStillOpen() {
        Activity functions = openFunctions();
        // Every row gets the same unparseable data "{zoom", one row for each type, so each screen
        // has to open without usable options.
        db.deleteAll("table_function");
        for (String type : new String[]{"W", "L", "M"}) {
            db.insertFunction("Broken " + type, "img/functions/broken.png", "#000000", "#111111", "app/broken.php", "N", type, "{zoom", "#FFFFFF");
        }
        functions = reopenFunctions(functions);
        // Clears logs from earlier steps, so the Crashlytics checks only see what the taps below
        // write.
        ShadowLog.clear();

        Activity w = tap(functions, 0);
        assertTrue(w instanceof FunctionsWActivity);
        assertTrue(loaded(w).startsWith(domain + "app/broken.php?idParentUser=101&"));
        assertEquals(View.GONE, w.findViewById(R.id.current_user).getVisibility());
        // Each malformed row logs code 700 with the parent id and the function's name.
        assertLogged("Code 700 - User 101 - Malformed functions Broken W JSON");

        Activity l = tap(functions, 1);
        assertTrue(l instanceof FunctionsLActivity);
        assertTrue(loaded(l).endsWith("&extraParam=0"));
        // With no parseable sections, the drawer menu stays empty while the page still loads with
        // extraParam 0.
        assertEquals(0, ((NavigationView) l.findViewById(R.id.nav_view)).getMenu().size());
        assertLogged("Code 700 - User 101 - Malformed functions Broken L JSON");

        // with the server down as well, the group screen says the load failed
        app.stop();
        final Activity m = tap(functions, 2);
        assertTrue(m instanceof SubFunctionsActivity);
        assertLogged("Code 700 - User 101 - Malformed functions Broken M JSON");
        app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(context.getString(R.string.general_connection_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The loading indicator is hidden even though the load failed.
        assertEquals(View.GONE, m.findViewById(R.id.loading).getVisibility());
    }

    /* Helpers */

    /** Stores what a login of parent1 stores, and starts the app: StatsActivity is in front. */
    private Activity logIn() {
        // Parent 101 with current child 201; a second child 202 is stored so that a child switch
        // has somewhere to go.
        app.storeLogin(101, 201, "Ana Garcia");
        db.insertChild(202, 8, 1, "Luis Garcia", "N", "N", "N");
        // AppRunner starts the app with the stored login; StatsActivity comes up.
        return app.launch();
    }

    private Activity openFunctions() {
        // Bottom-bar position 1 opens the functions grid.
        tab(logIn(), 1);
        final Activity functions = app.follow();
        assertTrue(functions instanceof FunctionsActivity);
        // the first open fetches twice (no table yet, then the office stamp): both must be in
        return app.waitFor(() -> grid(functions).getAdapter().getItemCount() == 4 && settings.getFbFunctions().equals("1")
                && requestsDone());
    }

    /** Whether the app's Volley queue has delivered every request it was given. */
    private boolean requestsDone() {
        try {
            // Reads the application's private Volley queue and that queue's private set of
            // requests in flight; an empty set means every request has finished.
            Field queue = MyApplication.class.getDeclaredField("mRequestQueue");
            queue.setAccessible(true);
            Object requestQueue = queue.get(MyApplication.getInstance());
            Field current = requestQueue.getClass().getDeclaredField("mCurrentRequests");
            current.setAccessible(true);
            Set<?> requests = (Set<?>) current.get(requestQueue);
            // The set is locked while it is read because the queue updates it from other threads.
            synchronized (requests) {
                return requests.isEmpty();
            }
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test here, rather than passing quietly as
            // "done".
            throw new IllegalStateException(e);
        }
    }

    /** Leaves the functions screen (to the home screen) and comes back through the bottom bar. */
    private Activity reopenFunctions(Activity functions) {
        // Back from the grid lands on the home screen, which follow returns; its bar's position 1
        // then starts a new grid activity.
        functions.onBackPressed();
        tab(app.follow(), 1);
        return app.follow();
    }

    /** Pauses and resumes the activity, as when the user comes back to it from another screen. */
    private void resume(Activity activity) {
        // Pausing first makes the resume a real return, so the activity's onResume checks of the
        // theme and child switch flags run.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
    }

    /** Runs the drawer's slide frame by frame (nothing draws the window here). */
    private void animate(View drawer) {
        // Sixty steps of 16 ms give about one second of main-looper time, and computeScroll moves
        // the drawer one step further after each.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    private void tab(Activity activity, int position) {
        ((AHBottomNavigation) activity.findViewById(R.id.ahnavigation)).getChildAt(position).performClick();
    }

    private RecyclerView grid(Activity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    private View tile(Activity activity, int position) {
        // Only tiles that are laid out have a holder; for any other position this is null and the
        // call fails.
        return grid(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private Activity tap(Activity activity, int position) {
        tile(activity, position).performClick();
        return app.follow();
    }

    private WebView web(Activity activity) {
        return activity.findViewById(R.id.web_tareas);
    }

    private String loaded(Activity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    private int rows(String table) {
        // An empty selection with no arguments reads every row of the table; the cursor is closed
        // once the count is taken.
        Cursor cursor = db.getAllData(table, "", null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private void setDocument(String collection, String id, String field, String value) {
        // Copies the document's current data from the get task's result, changes one field and
        // writes the whole document back, so its other fields keep their values.
        Map<String, Object> data = new HashMap<>(FirebaseFirestore.getInstance().collection(collection).document(id).get().getResult().getData());
        data.put(field, value);
        FirebaseFirestore.getInstance().collection(collection).document(id).set(data);
    }

    private void assertColours(View tile, String background, String textBackground, String text) {
        // The tile and its text strip must have plain ColorDrawable backgrounds, or the casts
        // fail.
        assertEquals(android.graphics.Color.parseColor(background), ((ColorDrawable) tile.getBackground()).getColor());
        assertEquals(android.graphics.Color.parseColor(textBackground), ((ColorDrawable) tile.findViewById(R.id.textContainer).getBackground()).getColor());
        assertEquals(android.graphics.Color.parseColor(text), ((TextView) tile.findViewById(R.id.textView)).getCurrentTextColor());
    }

    private void assertUpArrow(Activity activity, boolean shown) {
        int options = ((AppCompatActivity) activity).getSupportActionBar().getDisplayOptions();
        // The up arrow shows exactly when the action bar's DISPLAY_HOME_AS_UP bit is set.
        assertEquals(shown, (options & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    private void assertLogged(String message) {
        // Needs an exact match on one "Crashlytics"-tagged line; partial matches do not count.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            if (message.equals(item.msg)) return;
        }
        throw new AssertionError("not logged: " + message);
    }

    private void assertExtras(Activity activity, String multiUser, String title, String url, String data) {
        assertEquals(multiUser, activity.getIntent().getStringExtra("multiUser"));
        assertEquals(title, activity.getIntent().getStringExtra("title"));
        // A null url or data skips that check, while multiUser and title are compared even when
        // null.
        if (url != null) assertEquals(url, activity.getIntent().getStringExtra("url"));
        if (data != null) assertEquals(data, activity.getIntent().getStringExtra("data"));
    }
}
