/*
 * Robolectric tests that drive the app's settings, splash, blocked and push-message code through
 * an AppRunner, then check what ended up in SettingsManager, the CoreDataManager tables, shared
 * preferences and the started activities. Each test builds a fresh runner, SettingsManager and
 * CoreDataManager in setUp, and tearDown stops the runner. Server-side changes are made with
 * setField, which rewrites a Firestore document. The test then blocks on app.waitFor until
 * SettingsManager shows the new stamp, so assertions only run after the app's listeners have
 * reacted. The helpers at the end store a login, open settings from the avatar, and read views,
 * tables, preferences and theme colours.
 */
package com.zensaren.premier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.RemoteMessage;
import com.zensaren.premier.manager.CoreDataManager;
import com.zensaren.premier.manager.SettingsManager;
import com.zensaren.premier.services.MyFirebaseMessagingService;
import com.zensaren.premier.ui.activites.BlockedActivity;
import com.zensaren.premier.ui.activites.LoginActivity;
import com.zensaren.premier.ui.activites.MainActivity;
import com.zensaren.premier.ui.activites.SettingsActivity;
import com.zensaren.premier.ui.activites.SplashActivity;
import com.zensaren.premier.ui.activites.StatsActivity;
import com.zensaren.premier.ui.activites.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Recreated before each test and stopped after it; the helper methods reach the app through
     * this field.
     */
    AppRunner app;
    SettingsManager settings;
    CoreDataManager db;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        // Both wrap the Robolectric application, the context the launched screens run in, so the
        // test reads back what those screens store.
        settings = new SettingsManager(RuntimeEnvironment.getApplication());
        db = new CoreDataManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so the runner is stopped either way.
        app.stop();
    }

    @Test
    public void tappingAnActiveChildSwitchesToItAndTheScreensReload() {
        Activity stats = app.login("parent4", "secret4", 1);
        SettingsActivity screen = openSettings(stats);
        assertEquals("Sofia Diaz", text(screen, R.id.current_name));
        assertEquals("Diego Diaz", rowName(screen, 1));

        // Tapping the second row switches to child 206. The child's school 9 and branch office 3
        // are stored, both switch flags are raised, and the table marks 206 as selected. The
        // header then shows Diego, and the previous child Sofia moves into row 1.
        rows(screen).getChildAt(1).performClick();
        assertEquals(206, settings.getIdChildUser());
        assertEquals(9, settings.getIdSchool());
        assertEquals(3, settings.getIdBranchOffice());
        assertEquals("Diego Diaz", settings.getChildName());
        assertEquals("S", settings.getAvatarStatus());
        assertTrue(settings.getHasChildSwitch());
        assertTrue(settings.getHasSchoolSwitch());
        assertEquals("206", selectedChild());
        assertEquals("Diego Diaz", text(screen, R.id.current_name));
        assertEquals("Sofia Diaz", rowName(screen, 1));

        // close settings: the stats screen resumes, reloads for the child and restarts for the school
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // The home button finishes settings; the stats screen's resume is then driven by hand.
        assertTrue(screen.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(stats);
        // On that resume the raised flags make the stats screen finish and start a new copy of
        // itself.
        assertTrue(stats.isFinishing());
        Activity restarted = app.follow();
        assertEquals(StatsActivity.class, restarted.getClass());
        // The new stats page is loaded with the switched ids, 206, 9 and 3, in its query string.
        assertTrue(loadedUrl(restarted).contains("idChildUser=206&idSchool=9&idBranchOffice=3"));
        // Both flags are cleared once used, so a later resume does not restart the screen again.
        assertFalse(settings.getHasChildSwitch());
        assertFalse(settings.getHasSchoolSwitch());
    }

    @Test
    public void blockedChildOnlyToastsAndInactiveParentsAreLoggedOut() {
        SettingsActivity screen = openSettings(logIn(101));
        // Row 1 holds Luis Garcia from storeLogin. Tapping him only shows the blocked toast: the
        // id, the switch flag, the selected row and the header all stay with 201.
        rows(screen).getChildAt(1).performClick();
        assertEquals(screen.getString(R.string.settings_blocked_user), ShadowToast.getTextOfLatestToast());
        assertEquals(201, settings.getIdChildUser());
        assertFalse(settings.getHasChildSwitch());
        assertEquals("201", selectedChild());
        assertEquals("Ana Garcia", text(screen, R.id.current_name));

        // the server now says parent 105 is "N"; parent 103 has no active child any more
        for (int parent : new int[]{105, 103}) {
            settings.logout();
            app.follow();
            // Each pass logs out, logs in as the next parent, and taps the avatar so that settings
            // checks that parent against the server.
            logIn(parent).findViewById(R.id.current_user).performClick();
            app.follow();
            // The activity in front once idParentUser has left the preferences must be the login
            // screen, with the child table emptied.
            Activity front = app.waitFor(() -> !prefs().contains("idParentUser"));
            assertEquals(LoginActivity.class, front.getClass());
            assertEquals(0, count("table_child"));
        }
    }

    @Test
    public void changedStampsRefetchTheChildrenAndRedrawTheAvatars() {
        // With both stamps already at "1", the stored values match the user document. Opening
        // settings therefore fetches nothing, and the local rename to "Luis" stays on screen.
        settings.setFbInfo("1");
        settings.setFbAvatar("1");
        Activity stats = logIn(101);
        db.updateData("table_child", "id_user = ?", new String[]{"202"}, "name", "Luis");
        SettingsActivity screen = openSettings(stats);
        assertEquals("Luis", rowName(screen, 1));
        assertTrue(avatarOf(screen).contains("/201.png?upd=1"));

        // Raising info to "2" makes settings refetch the children. The server's name "Luis Garcia"
        // returns, the table still has 2 rows, and 201 stays selected.
        setField("users", "101", "info", "2");
        app.waitFor(() -> settings.getFbInfo().equals("2"));
        assertEquals("Luis Garcia", rowName(screen, 1));
        assertEquals(2, count("table_child"));
        assertEquals("201", selectedChild());

        // The avatar stamp goes into the image URL as upd, so "?upd=1" becomes "?upd=2" and the
        // avatar is requested anew.
        setField("users", "101", "avatar", "2");
        app.waitFor(() -> settings.getFbAvatar().equals("2"));
        assertTrue(avatarOf(screen).contains("/201.png?upd=2"));
    }

    @Test
    public void buttonsOpenTheirPagesClearSpaceAndLogOut() {
        SettingsActivity screen = openSettings(logIn(101));
        // The two arrays are parallel: button i must open paths[i], for example R.id.report opens
        // app/support.php.
        int[] buttons = {R.id.preferences, R.id.pwdConfig, R.id.report, R.id.privay, R.id.terms};
        String[] paths = {"app/settings.php", "app/password.php", "app/support.php", "app/privacy-policy.php", "app/terms-of-service.php"};
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            Activity web = app.follow();
            assertEquals(WebActivity.class, web.getClass());
            // Each page URL starts with the server domain, the path, then idParentUser=101 and
            // idChildUser=201.
            assertTrue(loadedUrl(web).startsWith(app.server.getDomain() + paths[i] + "?idParentUser=101&idChildUser=201"));
        }

        screen.findViewById(R.id.clearCache).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.settings_clear_space_warning), shadowOf(ask).getMessage().toString());
        // Confirming the warning dialog starts the clearing; idle lets it finish before the toast
        // is read.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle();
        assertEquals(screen.getString(R.string.settings_space_released), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.logout).performClick();
        // Logout leads to the login screen, empties table_child, and removes both idParentUser and
        // hasLogin.
        assertEquals(LoginActivity.class, app.follow().getClass());
        assertEquals(0, count("table_child"));
        assertFalse(prefs().contains("idParentUser"));
        assertFalse(prefs().contains("hasLogin"));
    }

    @Test
    public void spanishReopensSettingsInSpanishAndLaterRequestsCarryIt() throws Exception {
        // sent records the requests from here on; AppRunner.count tallies the recorded requests
        // for a path.
        List<String> sent = app.recordRequests();
        Activity stats = logIn(101);
        SettingsActivity screen = openSettings(stats);
        screen.findViewById(R.id.lang).performClick();
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Español", shadowOf(pick).getItems()[1].toString());
        // Picking item 1, "Español", stores "es", raises the language flag, and finishes settings
        // so that it reopens translated.
        shadowOf(pick).clickOnItem(1);
        assertEquals("es", settings.getLanguage());
        assertTrue(settings.getHasLanguageSwitch());
        assertTrue(screen.isFinishing());

        Activity spanish = app.follow();
        assertEquals(SettingsActivity.class, spanish.getClass());
        // The reopened screen's button and bar title come from the Spanish resources.
        assertEquals("Cerrar sesión", ((Button) spanish.findViewById(R.id.logout)).getText().toString());
        assertEquals("Configuración", ((SettingsActivity) spanish).getSupportActionBar().getTitle().toString());
        // only the reopened screen, not the closed one, fetches on a changed stamp
        long fetched = AppRunner.count(sent, "api/v2/user/get/");
        setField("users", "101", "info", "2");
        app.waitFor(() -> settings.getFbInfo().equals("2"));
        // Exactly one more user fetch is expected. If fetched is 3 the count must be 4; a 5 would
        // mean the finished screen fetched as well.
        assertEquals(fetched + 1, AppRunner.count(sent, "api/v2/user/get/"));

        shadowOf(spanish).clickMenuItem(android.R.id.home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(stats);
        Activity restarted = app.follow();
        assertEquals(StatsActivity.class, restarted.getClass());
        // Once resumed, stats restarts, and its page URL carries language=es between other
        // parameters.
        assertTrue(loadedUrl(restarted).contains("&language=es&"));
        assertFalse(settings.getHasLanguageSwitch());
    }

    @Test
    public void blockedScreenStaysUntilEveryDocumentSaysS() {
        Activity blocked = app.login("parent2", "secret2", 1);
        // parent2 is routed straight to BlockedActivity at login.
        assertEquals(BlockedActivity.class, blocked.getClass());
        settings.setHasBlocked(true);   // as MainActivity stores it when a status turns "B"

        // Back on the blocked screen opens the home screen rather than returning into the app.
        blocked.onBackPressed();
        Intent home = shadowOf(blocked).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // The branch office turns "B" while the user is "S"; because one document is still not
        // "S", the screen stays and the blocked flag stays set.
        setField("branchOffices", "1", "status", "B");
        setField("users", "102", "status", "S");
        app.idle();
        assertFalse(blocked.isFinishing());
        assertTrue(settings.getHasBlocked());

        setField("branchOffices", "1", "status", "S");
        // With the branch office back at "S", the blocked screen finishes, MainActivity opens, and
        // the flag is cleared.
        Activity main = app.waitFor(() -> blocked.isFinishing());
        assertEquals(MainActivity.class, main.getClass());
        assertFalse(settings.getHasBlocked());

        // the closed screen hears no more changes, and home is not opened again
        setField("users", "102", "status", "S");
        setField("schools", "8", "status", "S");
        setField("branchOffices", "1", "status", "S");
        app.idle();
        // No activity at all was started by the writes after the blocked screen closed.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void splashAppliesThemeAndLanguageThenRoutes() {
        storeLogin(101);
        // Theme 6 is expected to give the same bottom-bar colour as R.style.DarkTheme.
        settings.setTheme(6);
        settings.setLanguage("es");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash context already resolves strings in Spanish.
        assertEquals("Configuración", splash.getString(R.string.settings_title));
        assertEquals(attr(splash.getTheme(), R.attr.colorBottomBar), attr(themeOf(R.style.DarkTheme), R.attr.colorBottomBar));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // No screen has been started after 700 ms; after 800 ms in all the stored login routes to
        // stats. The splash delay is therefore over 700 and at most 800 ms.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(StatsActivity.class, app.follow().getClass());

        setField("users", "101", "status", "B");
        settings.setHasBlocked(true);
        // A user status of "B" together with the stored blocked flag sends a new launch to
        // BlockedActivity.
        assertEquals(BlockedActivity.class, app.launch().getClass());
    }

    @Test
    public void pushNoticeShowsOnTheAppChannelAndDataOnlyShowsNothing() {
        // The service is created without a real message transport; the messages are handed to
        // onMessageReceived directly.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        Bundle data = new Bundle();
        data.putString("idFeed", "3");
        service.onMessageReceived(new RemoteMessage(data));
        // A message with only data, here idFeed, posts no notification.
        assertEquals(0, shadowOf(manager).size());

        Bundle notice = new Bundle();
        // "e" = "1" is how FCM marks a message that carries a notification payload
        notice.putString("gcm.notification.e", "1");
        notice.putString("gcm.notification.title", "New homework");
        notice.putString("gcm.notification.body", "Maths, page 12");
        notice.putString("gcm.notification.click_action", "OPEN_FEED");
        service.onMessageReceived(new RemoteMessage(notice));
        assertEquals(1, shadowOf(manager).size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New homework", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Maths, page 12", shown.extras.getString(Notification.EXTRA_TEXT));
        // The notice goes to the "Notifications" channel, and tapping it fires an intent whose
        // action is the message's click_action.
        assertEquals("Notifications", shown.getChannelId());
        assertEquals("OPEN_FEED", shadowOf(shown.contentIntent).getSavedIntent().getAction());
    }

    /* Stores what a login stores: LoginActivity.parseLoginResponse and the school's domain. */
    private void storeLogin(int idParentUser) {
        // Parent idParentUser with child 201, Ana Garcia, as the selected child.
        app.storeLogin(idParentUser, 201, "Ana Garcia");
        // A second child, 202, at school 8 and branch office 1; it appears as row 1 of the
        // children list.
        db.insertChild(202, 8, 1, "Luis Garcia", "N", "N", "N");
    }

    private Activity logIn(int idParentUser) {
        storeLogin(idParentUser);
        Activity stats = app.launch();
        // Fails at once if the stored login does not lead to the stats screen.
        assertEquals(StatsActivity.class, stats.getClass());
        return stats;
    }

    /* Taps the avatar and waits until the settings screen has its user document's stamps. */
    private SettingsActivity openSettings(Activity screen) {
        screen.findViewById(R.id.current_user).performClick();
        SettingsActivity settingsScreen = (SettingsActivity) app.follow();
        // When both stamps are already "1", as in the stamp test, this wait passes immediately.
        app.waitFor(() -> settings.getFbInfo().equals("1") && settings.getFbAvatar().equals("1"));
        return settingsScreen;
    }

    private void setField(String collection, String id, String field, Object value) {
        // Copies the document's current fields, changes one, and writes the whole map back with
        // set. Listeners see a single change, and every other field is kept.
        Map<String, Object> data = new HashMap<>(FirebaseFirestore.getInstance().collection(collection).document(id).get().getResult().getData());
        data.put(field, value);
        FirebaseFirestore.getInstance().collection(collection).document(id).set(data);
    }

    private static LinearLayout rows(Activity screen) {
        return screen.findViewById(R.id.children);
    }

    private static String rowName(Activity screen, int row) {
        // In each row, child 1 is the name TextView.
        return ((TextView) ((LinearLayout) rows(screen).getChildAt(row)).getChildAt(1)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String avatarOf(Activity screen) {
        // The tests search the controller's string form for the avatar path and its upd stamp.
        return String.valueOf(((SimpleDraweeView) screen.findViewById(R.id.current_avatar)).getController());
    }

    private static String loadedUrl(Activity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.web_tareas)).getLastLoadedUrl();
    }

    private String selectedChild() {
        try (Cursor rows = db.getAllData("table_child", "WHERE isSelected = ?", new String[]{"S"})) {
            // Exactly one child may be marked "S"; column 1 holds its id as text, for example
            // "206".
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            return rows.getString(1);
        }
    }

    private int count(String table) {
        // An empty clause and null arguments count every row of the table.
        try (Cursor rows = db.getAllData(table, "", null)) {
            return rows.getCount();
        }
    }

    private static SharedPreferences prefs() {
        // The file in which the tests look for idParentUser and hasLogin.
        return RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
    }

    private static Resources.Theme themeOf(int style) {
        Resources.Theme theme = RuntimeEnvironment.getApplication().getResources().newTheme();
        // Applies the style to a fresh theme, with force set to true, so that the colour can be
        // compared with the splash screen's theme.
        theme.applyStyle(style, true);
        return theme;
    }

    private static int attr(Resources.Theme theme, int attr) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        // Gives 0 when the attribute is missing, so two themes that both lack it compare as equal.
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
