/*
 * Robolectric tests that drive the home area through AppRunner against a local school API server,
 * checking screens, stored settings, local tables and the HTTP requests sent. setUp attaches a
 * Volley request-event listener to the app's shared queue, so queued and finished record every
 * request. Tests wait on those lists through queuedCount and finishedCount instead of sleeping.
 * setField edits Firestore documents so the app reacts as it would to the school's back office.
 * restart returns settings, tables, dialogs and the recorded lists to a first-launch state within
 * one test. The tab and click helpers tap a view and return app.follow, which the tests use as the
 * screen opened next.
 */
package com.zensaren.premier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zensaren.premier.extensions.zoomable.zoomable.ZoomableDraweeView;
import com.zensaren.premier.manager.CoreDataManager;
import com.zensaren.premier.manager.SettingsManager;
import com.zensaren.premier.models.FeedItem;
import com.zensaren.premier.ui.activites.BlockedActivity;
import com.zensaren.premier.ui.activites.CalendarActivity;
import com.zensaren.premier.ui.activites.ContactActivity;
import com.zensaren.premier.ui.activites.FeedDetailActivity;
import com.zensaren.premier.ui.activites.FeedImageActivity;
import com.zensaren.premier.ui.activites.FunctionsActivity;
import com.zensaren.premier.ui.activites.FunctionsLActivity;
import com.zensaren.premier.ui.activites.FunctionsWActivity;
import com.zensaren.premier.ui.activites.GalleryPhotosActivity;
import com.zensaren.premier.ui.activites.LoginActivity;
import com.zensaren.premier.ui.activites.MainActivity;
import com.zensaren.premier.ui.activites.NotificationsActivity;
import com.zensaren.premier.ui.activites.StatsActivity;
import com.zensaren.premier.ui.activites.WebActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import schoolapi.SchoolApiServer;

/** Home: feed, notifications, popups, status changes, token, tabs and the web tab screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Replaced by restart and by the token test, so helpers and lambdas must read the field each
     * time rather than hold an earlier runner.
     */
    AppRunner app;
    Context context;
    /**
     * Built on the application context, so its getters see what the screens stored during the
     * test.
     */
    SettingsManager settings;
    /** Each request the app queued ("url body"), and the URL of each one whose answer was handled. */
    final List<String> queued = new ArrayList<>();
    /**
     * Holds only URLs, so finishedCount matches on the URL ending alone.
     */
    final List<String> finished = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        context = RuntimeEnvironment.getApplication();
        settings = new SettingsManager(context);
        // Both events come on the main thread: queued when a screen adds the request, finished after its answer.
        AppRunner.requestQueue().addRequestEventListener((Request<?> request, int event) -> {
            // The body is read when the request is queued, and a single space separates it from
            // the URL; queuedCount takes the part before the first space, and the token test
            // splits with a limit of two so spaces inside the body survive.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) queued.add(request.getUrl() + " " + body(request));
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) finished.add(request.getUrl());
        });
    }

    @After
    public void tearDown() {
        // Runs after every test, including tests that already stopped the runner partway through
        // to make the server stop answering.
        app.stop();
    }

    @Test
    public void feedFirstOpenFetchesThenNextOpenReadsTable() {
        // The login uses office row 1 of the spinner and returns the first screen after sign-in;
        // bottom-bar position 2 then opens home.
        Activity main = tab(app.login("parent1", "secret1", 1), 2);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Waiting for both the four rows and the hidden progress view makes sure the feed is
        // stored before the table is counted below.
        app.waitFor(() -> list.getAdapter().getItemCount() == 4 && main.findViewById(R.id.login_progress).getVisibility() == View.GONE);
        assertEquals(4, new CoreDataManager(context).getAllData("table_feed", "", null).getCount());

        View row = row(list, 0);
        assertEquals("Welcome back", text(row, R.id.name));
        // The timestamp is relative to the current time at second granularity, so the expected
        // text is computed the same way when the assertion runs rather than fixed.
        assertEquals(DateUtils.getRelativeTimeSpanString(1717570800000L, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString(), text(row, R.id.timestamp));
        assertEquals(View.VISIBLE, row.findViewById(R.id.feedImage1).getVisibility());
        assertEquals("Open form", text(row, R.id.btn));
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn).getVisibility());
        // A row that shows a button keeps its link view hidden.
        assertEquals(View.GONE, row.findViewById(R.id.txtUrl).getVisibility());
        // row 1 has no image, and the server sends it with a null aspect ratio
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.feedImage1).getVisibility());
        row = row(list, 3);
        // The long status text is shown cut, with the expand suffix added; its total length is
        // pinned, so a change to the cut limit fails here.
        assertEquals(213, text(row, R.id.txtStatusMsg).length());
        assertTrue(text(row, R.id.txtStatusMsg).endsWith("Please bring a h... [Ver más]"));
        // Only the URL itself is compared; surrounding whitespace in the view's text is ignored.
        assertEquals("https://school.example/festival", text(row, R.id.txtUrl).trim());
        assertEquals(View.GONE, row.findViewById(R.id.btn).getVisibility());

        // The next open reads the table: no feed request, and the rows are there with no server.
        app.stop();
        // The count is taken after the server stops, so any further feed request during the reopen
        // would raise it.
        long fetched = queuedCount("api/v2/feed/get/");
        // Moving to tab 0 and back to tab 2 builds home again from scratch.
        Activity again = tab(tab(main, 0), 2);
        assertEquals(4, ((RecyclerView) again.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals(fetched, queuedCount("api/v2/feed/get/"));
        // The error screen stays hidden with no server, which shows the rows came from the table.
        assertEquals(View.GONE, again.findViewById(R.id.errorScreen).getVisibility());
    }

    @Test
    public void feedErrorsShowTheErrorScreenOrTheDetail() throws Exception {
        // An empty feed (parent 104 has none) shows the error screen.
        app.storeLogin(104, 205, "Sofia Diaz");
        // storeLogin writes the login directly, so home is reached without the login screen.
        Activity empty = home();
        // The feed endpoint answers three times in a home launch; waiting for all three keeps a
        // late answer from changing the screen after the check.
        app.waitFor(() -> finishedCount("api/v2/feed/get/") == 3);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.errorScreen).getVisibility());

        // A server error shows its detail.
        restart();
        // The server does not know parent 999 and answers with an error detail, which the app
        // shows in a dialog.
        app.storeLogin(999, 201, "Ana Garcia");
        home();
        app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Unknown user", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A server that does not answer shows the error screen, on home and on the notifications.
        restart();
        parent1();
        // Stopping before launch makes every request fail, which drives both error screens.
        app.stop();
        Activity failing = home();
        app.waitFor(() -> failing.findViewById(R.id.errorScreen).getVisibility() == View.VISIBLE);
        Activity notifications = click(failing.findViewById(R.id.hotlist_bell));
        app.waitFor(() -> notifications.findViewById(R.id.login_progress).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, notifications.findViewById(R.id.errorScreen).getVisibility());
    }

    @Test
    public void feedButtonsRowAndImageOpenTheirScreens() throws Exception {
        parent1();
        RecyclerView list = home().findViewById(R.id.recycler_view);
        app.waitFor(() -> list.getAdapter().getItemCount() == 4);

        Activity w = click(row(list, 0).findViewById(R.id.btn));
        assertEquals(FunctionsWActivity.class, w.getClass());
        assertEquals("Start-of-year form", w.getIntent().getStringExtra("title"));
        assertEquals("app/forms/start.php", w.getIntent().getStringExtra("url"));
        // The data extra is a JSON string of the item's options, not separate extras.
        assertEquals("D", new JSONObject(w.getIntent().getStringExtra("data")).getString("cache"));
        Activity l = click(row(list, 1).findViewById(R.id.btn));
        assertEquals(FunctionsLActivity.class, l.getClass());
        assertEquals("Reports", l.getIntent().getStringExtra("title"));
        Activity g = click(row(list, 2).findViewById(R.id.btn));
        assertEquals(GalleryPhotosActivity.class, g.getClass());
        assertEquals("11", g.getIntent().getStringExtra("id"));

        // Tapping the row itself, rather than its button, opens the detail screen.
        Activity detail = click(row(list, 3));
        assertEquals(FeedDetailActivity.class, detail.getClass());
        // The detail screen reuses the row's view ids, so they are read from its decor view.
        assertEquals("End-of-year festival", text(detail.getWindow().getDecorView(), R.id.name));
        assertTrue(text(detail.getWindow().getDecorView(), R.id.txtStatusMsg).endsWith("photos of the day."));

        Activity image = click(row(list, 0).findViewById(R.id.feedImage1));
        assertEquals(FeedImageActivity.class, image.getClass());
        assertEquals("img/feed/1.png", ((FeedItem) image.getIntent().getSerializableExtra("feedItem")).getImage());
        ZoomableDraweeView zoomable = image.findViewById(R.id.fullscreen_content);
        // Without a layout the view's width and height are zero, and doubleTap would tap an empty
        // view at its origin.
        zoomable.layout(0, 0, 300, 300);
        doubleTap(zoomable);
        assertEquals(2f, zoomable.getScale(), 0.01f);
    }

    @Test
    public void notificationsCountBadgeListAndOpen() {
        parent1();
        // Notification 1 was seen before, and the office's notifications are up to date.
        settings.setIdLastNotification(1);
        settings.setFbBranchOfficeNotification("1");
        Activity main = home();
        TextView badge = main.findViewById(R.id.txtCount);
        app.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());

        // The badge start is checked through the shadow's next started intent and not followed;
        // the bell then opens the screen that the test uses.
        badge.performClick();
        assertEquals(NotificationsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Activity notifications = click(main.findViewById(R.id.hotlist_bell));
        assertEquals(NotificationsActivity.class, notifications.getClass());
        // Opening the list resets the stored new-notification count to zero.
        assertEquals(0, settings.getNewNotificationCount());
        RecyclerView list = notifications.findViewById(R.id.recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("New form: start of year", text(row(list, 0), R.id.status));
        assertEquals(FunctionsWActivity.class, click(row(list, 0)).getClass());
        assertEquals(FunctionsLActivity.class, click(row(list, 1)).getClass());
        Activity g = click(row(list, 2));
        assertEquals(GalleryPhotosActivity.class, g.getClass());
        assertEquals("11", g.getIntent().getStringExtra("id"));
        // A tap while the list is being redrawn has no row yet, and opens nothing.
        list.getAdapter().notifyDataSetChanged();
        list.getChildAt(0).performClick();
        assertNull(shadowOf(notifications).getNextStartedActivity());

        // Nothing above the last seen id: the badge is hidden. Only home, not the closed list, fetches.
        notifications.onBackPressed();
        // After back, follow brings home to the front again, so its Firestore listener is the one
        // that reacts below.
        app.follow();
        long fetched = queuedCount("api/v2/notification/get/");
        // Changing the user's notification field makes home fetch again; with nothing newer than
        // the last seen id, the badge hides.
        setField("users", "101", "notification", "2");
        app.waitFor(() -> badge.getVisibility() == View.GONE);
        // Exactly one more request shows that the closed notifications screen did not fetch as
        // well.
        assertEquals(fetched + 1, queuedCount("api/v2/notification/get/"));
    }

    @Test
    public void popupOpensForUserDocumentAndClosesWhenUnset() {
        parent1();
        Activity main = home();
        // Setting popup to S on the user document makes home fetch the popup and open it in a
        // WebActivity.
        setField("users", "101", "popup", "S");
        Activity popup = app.waitFor(() -> finishedCount("api/v2/popup/get/") == 1);
        assertEquals(WebActivity.class, popup.getClass());
        assertEquals("Satisfaction survey", ((WebActivity) popup).getSupportActionBar().getTitle());
        // The popup URL carries the stored parent and child ids as query parameters.
        assertTrue(url(popup).startsWith(app.server.getDomain() + "app/survey.php?idParentUser=101&idChildUser=201&"));
        // Setting the field back to N finishes only the popup; home stays open.
        setField("users", "101", "popup", "N");
        app.idle();
        assertTrue(popup.isFinishing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void schoolDomainAndVersionChanges() throws Exception {
        parent1();
        Activity main = home();
        // The first feed answers are all in before the domain changes, so the wait below sees only
        // the refetch from the new server.
        app.waitFor(() -> finishedCount("api/v2/feed/get/") == 3);

        // A new domain refetches the feed from it (a server that starts writes its domain).
        app.stop();
        SchoolApiServer second = SchoolApiServer.start();
        try {
            // The refetch goes to the new server's domain, and that domain is also stored in
            // settings.
            app.waitFor(() -> finished.contains(second.getDomain() + "api/v2/feed/get/"));
            assertEquals(second.getDomain(), settings.getFbDomain());
        } finally {
            // Stopped in a finally block so a failed wait does not leave the second server running
            // into later tests.
            second.stop();
        }

        // The first version is only saved; a changed one offers the update, whose button saves it.
        assertEquals(1, settings.getFbVersion());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Stored as a Long, the type Firestore uses for integer fields.
        setField("schools", "8", "version", 2L);
        app.idle();
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.main_update_version_title), shadowOf(update).getTitle().toString());
        // The positive button stores the new version, and home stays open.
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle();
        assertEquals(2, settings.getFbVersion());
        assertFalse(main.isFinishing());
    }

    @Test
    public void statusChangesBlockOrLogOut() throws Exception {
        parent1();
        Activity main = home();
        // A user status of B sends the app to the blocked screen, closes home and records the
        // block in settings.
        setField("users", "101", "status", "B");
        app.idle();
        assertEquals(BlockedActivity.class, app.follow().getClass());
        assertTrue(main.isFinishing());
        assertTrue(settings.getHasBlocked());

        restart();
        parent1();
        home();
        // Every feed answer in first: a later one would fill the table again.
        app.waitFor(() -> finishedCount("api/v2/feed/get/") == 3);
        // A school status of N logs out: the login screen opens, the feed and child tables are
        // emptied and hasLogin is cleared.
        setField("schools", "8", "status", "N");
        app.idle();
        assertEquals(LoginActivity.class, app.follow().getClass());
        assertEquals(0, new CoreDataManager(context).getAllData("table_feed", "", null).getCount());
        assertEquals(0, new CoreDataManager(context).getAllData("table_child", "", null).getCount());
        assertFalse(context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getBoolean("hasLogin", false));
    }

    @Test
    public void tokenSentOnceAndSavedOnlyAfterTheAnswer() throws Exception {
        // This is the device token that the app is expected to send and then store.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        parent1();
        // With the server stopped, Stats still sends the token but gets no answer, so nothing is
        // stored.
        app.stop();
        Activity stats = app.launch();
        app.waitFor(() -> finishedCount("api/v2/token/upd/") == 1);
        assertEquals("", settings.getToken());

        // Home, with a server again: the school document gives its domain, and the token goes there.
        app = new AppRunner();
        tab(stats, 2);
        app.waitFor(() -> finishedCount("api/v2/token/upd/") == 2);
        assertEquals(token, app.server.getToken(101));
        assertEquals(token, settings.getToken());
        // The last token request queued is the one that reached the server; its body follows the
        // first space.
        String sent = queued.stream().filter(request -> request.contains("api/v2/token/upd/")).reduce((first, last) -> last).get();
        JSONObject body = new JSONObject(sent.split(" ", 2)[1]);
        assertEquals("101", body.getString("idUser"));
        assertEquals("Android", body.getString("os"));
        assertFalse(body.getString("model").isEmpty());

        // Sent once: the next screen does not send it again.
        tab(app.front, 0);
        // Moving to another screen queues no third token request.
        assertEquals(2, queuedCount("api/v2/token/upd/"));
    }

    @Test
    public void tabsAndBottomBarOpenTheirScreens() {
        parent1();
        Activity main = home();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).view.performClick();
        Activity calendar = app.follow();
        assertEquals(CalendarActivity.class, calendar.getClass());
        assertTrue(main.isFinishing());
        ((TabLayout) calendar.findViewById(R.id.tab_layout)).getTabAt(0).view.performClick();
        assertEquals(MainActivity.class, app.follow().getClass());

        // On every screen with the bar, each other tab opens its screen and closes this one.
        Class<?>[] targets = {StatsActivity.class, FunctionsActivity.class, MainActivity.class, ContactActivity.class};
        // targets is indexed by bottom-bar position; own gives each screen's position in the bar,
        // which the loop skips so it checks only the other tabs.
        Class<?>[] screens = {StatsActivity.class, MainActivity.class, CalendarActivity.class, ContactActivity.class, NotificationsActivity.class};
        int[] own = {0, 2, 2, 3, 2};
        for (int i = 0; i < screens.length; i++) {
            for (int position = 0; position < 4; position++) {
                if (position == own[i]) continue;
                // Each screen is built directly with Robolectric, apart from AppRunner, so every
                // tap starts from a fresh screen.
                Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup().get();
                while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
                ((ViewGroup) screen.findViewById(R.id.ahnavigation)).getChildAt(position).performClick();
                String where = screens[i].getSimpleName() + " tab " + position;
                assertEquals(where, targets[position].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
                assertTrue(where, screen.isFinishing());
            }
        }
    }

    @Test
    public void webTabScreensLoadRetryReloadAndHandleLinks() throws Exception {
        parent1();
        // A second child that may be chosen in Settings.
        new CoreDataManager(context).insertChild(202, 8, 1, "Luis Garcia", "S", "N", "N");
        String domain = app.server.getDomain();
        // The common query prefix built from the stored login; the theme is 0 and the language and
        // token are empty.
        String params = "?idParentUser=101&idChildUser=201&idSchool=8&idBranchOffice=1&theme=0&language=&token=";
        Activity stats = app.launch();
        assertTrue(url(stats).startsWith(domain + "app/alice-stats.php" + params));
        assertTrue(url(stats).endsWith("&os=android"));
        // The retry button reloads the page in place instead of loading a new URL.
        stats.findViewById(R.id.btnRetry).performClick();
        assertEquals(1, shadowOf((WebView) stats.findViewById(R.id.web_tareas)).getReloadInvocations());
        Activity main = tab(stats, 2);
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).view.performClick();
        Activity calendar = app.follow();
        assertTrue(url(calendar).startsWith(domain + "app/events.php" + params));
        Activity contact = tab(calendar, 3);
        assertTrue(url(contact).startsWith(domain + "app/contact.php" + params));

        // A child switch in Settings reloads the page with the new child (no server: Settings keeps the table).
        app.stop();
        // The current-user view opens Settings, where row 1 of the children list picks the second
        // child.
        Activity settingsScreen = click(contact.findViewById(R.id.current_user));
        ((ViewGroup) settingsScreen.findViewById(R.id.children)).getChildAt(1).performClick();
        settingsScreen.finish();
        // Contact is resumed by hand after Settings finishes, so its resume handling reloads the
        // page with the new child id.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(contact);
        assertTrue(url(contact).startsWith(domain + "app/contact.php?idParentUser=101&idChildUser=202&"));

        // Links go through SettingsManager.hasUrlPrefix.
        WebView web = contact.findViewById(R.id.web_tareas);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:5551234"));
        assertStarted(Intent.ACTION_DIAL, "tel:5551234");
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:office@school.example"));
        assertStarted(Intent.ACTION_SENDTO, "mailto:office@school.example");
        assertTrue(client.shouldOverrideUrlLoading(web, "geo:40.4,-3.7"));
        assertStarted(Intent.ACTION_VIEW, "geo:40.4,-3.7");
        // The deep prefix is stripped and the rest is opened with ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(web, "deep:market://details?id=x"));
        assertStarted(Intent.ACTION_VIEW, "market://details?id=x");
        // an ordinary link is loaded here once, so the WebView is told not to load it again
        assertTrue(client.shouldOverrideUrlLoading(web, domain + "app/next.php"));
        assertEquals(domain + "app/next.php", url(contact));
        // A webview link opens a WebActivity with its title and a JSON of the other options; the
        // extra parameter is added after os=android.
        assertTrue(client.shouldOverrideUrlLoading(web, "webview:app/page.php?title=Page&multiUser=N&zoom=S&cache=N&backHistory=S&extraParam=7"));
        Activity page = app.follow();
        assertEquals(WebActivity.class, page.getClass());
        assertEquals("Page", page.getIntent().getStringExtra("title"));
        assertEquals("S", new JSONObject(page.getIntent().getStringExtra("data")).getString("zoom"));
        assertTrue(url(page).startsWith(domain + "app/page.php?idParentUser=101&idChildUser=202&"));
        assertTrue(url(page).endsWith("&os=android&extraParam=7"));
        // A logout link ends the session and returns to the login screen.
        client.shouldOverrideUrlLoading(web, "logout:");
        assertEquals(LoginActivity.class, app.follow().getClass());
        assertFalse(context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getBoolean("hasLogin", false));
    }

    /** Logged in as parent1: parent 101, child 201 (school 8, office 1). */
    private void parent1() {
        app.storeLogin(101, 201, "Ana Garcia");
    }

    /** As before the first launch: settings, tables, stand-ins, dialogs and the request lists. */
    private void restart() throws Exception {
        app.stop();
        // commit writes synchronously, so the cleared settings are in place before the next runner
        // starts.
        context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit().clear().commit();
        new CoreDataManager(context).deleteAll("allDB");
        // After the reset getLatestAlertDialog returns null until a new dialog opens, which tests
        // rely on when they wait for one.
        ShadowAlertDialog.reset();
        queued.clear();
        finished.clear();
        // A new runner and server, so domain and token assertions start fresh.
        app = new AppRunner();
    }

    /** From the app's start (Stats, for a stored login) to home through the bottom bar. */
    private Activity home() {
        return tab(app.launch(), 2);
    }

    private Activity tab(Activity screen, int position) {
        // Children of the bottom bar are its tabs, in position order.
        return click(((ViewGroup) screen.findViewById(R.id.ahnavigation)).getChildAt(position));
    }

    private Activity click(View view) {
        view.performClick();
        return app.follow();
    }

    /** The row's view, laid out (the list shows only the rows that fit on the screen). */
    private View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // A fixed 320 by 470 pixel size; without measure and layout the holder lookup returns null
        // for a row that is not yet drawn.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String url(Activity screen) {
        // The last URL loaded, which a redirect handled by the client replaces.
        return shadowOf((WebView) screen.findViewById(R.id.web_tareas)).getLastLoadedUrl();
    }

    private static void assertStarted(String action, String data) {
        // Consumes the next started intent, so consecutive calls check consecutive starts.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(action, next.getAction());
        assertEquals(data, next.getDataString());
    }

    /** Writes one field of a Firestore document, as the school's back office does. */
    private static void setField(String collection, String id, String field, Object value) {
        DocumentReference document = FirebaseFirestore.getInstance().collection(collection).document(id);
        // The whole document is copied and written back with one field changed, because set
        // replaces the document and would otherwise drop the other fields.
        Map<String, Object> data = new HashMap<>(document.get().getResult().getData());
        data.put(field, value);
        document.set(data);
    }

    private long queuedCount(String path) {
        // Matches on the URL ending, so the same path counts on any server domain.
        return queued.stream().filter(request -> request.split(" ")[0].endsWith(path)).count();
    }

    private long finishedCount(String path) {
        return finished.stream().filter(url -> url.endsWith(path)).count();
    }

    private static String body(Request<?> request) {
        try {
            // getBody declares a checked exception, which is rethrown unchecked so the listener
            // lambda compiles.
            return new String(request.getBody(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Two taps at the view's center, 100 ms apart, each lasting 50 ms, fit within the platform's
     * double-tap timeout, so the zoom view treats them as a double tap.
     */
    private static void doubleTap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now + 100, now + 100, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now + 100, now + 150, MotionEvent.ACTION_UP, x, y, 0));
    }
}
