/*
 * Robolectric tests of the login screen: what it shows from the school's Firestore document, the
 * field checks made before anything is sent, the result of each kind of server answer, the retry
 * dialogs when the server does not answer, and the sign-up and forgotten-password pages. Each test
 * gets a fresh AppRunner with its own server and stops it afterwards. Results are checked by
 * reading the app's SharedPreferences file and child table directly. launchWithOffices waits until
 * the office spinner is filled before a test types anything. submit then fills the fields, picks a
 * spinner row and lets the main looper run before tapping sign in, so the selection is in place
 * when the tap is handled.
 */
package com.zensaren.premier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.zensaren.premier.manager.CoreDataManager;
import com.zensaren.premier.ui.activites.BlockedActivity;
import com.zensaren.premier.ui.activites.LoginActivity;
import com.zensaren.premier.ui.activites.SignupActivity;
import com.zensaren.premier.ui.activites.StatsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    AppRunner app;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void freshStartEndsOnLogin() {
        // With no stored login, the first screen is the login screen.
        assertEquals(LoginActivity.class, app.launch().getClass());
    }

    @Test
    public void loginScreenShowsOfficesAndSignup() {
        // A school without offices or sign-up: neither shows and no domain is stored
        Map<String, Object> school = new HashMap<>();
        school.put("branchOffices", "N");
        school.put("domain", app.server.getDomain());
        school.put("hasSignup", "N");
        // The school document is written before launch, so the login screen reads these flags when
        // it starts.
        FirebaseFirestore.getInstance().collection("schools").document("8").set(school);
        Activity plain = app.launch();
        assertEquals(View.GONE, plain.findViewById(R.id.planets_spinner).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.signup).getVisibility());
        assertFalse(prefs().contains("domain"));

        school.put("branchOffices", "S");
        school.put("hasSignup", "S");
        FirebaseFirestore.getInstance().collection("schools").document("8").set(school);
        Activity login = launchWithOffices();
        Spinner spinner = login.findViewById(R.id.planets_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // The first row is the prompt, followed by one row for each office.
        assertEquals(3, spinner.getCount());
        assertEquals(login.getString(R.string.login_branch_office_required), rowText(spinner, 0));
        assertEquals("North Campus", rowText(spinner, 1));
        assertEquals("South Campus", rowText(spinner, 2));
        assertEquals(app.server.getDomain(), prefs().getString("domain", null));
        assertEquals(View.VISIBLE, login.findViewById(R.id.signup).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.login_progress).getVisibility());
    }

    @Test
    public void checksBeforeSending() {
        Activity login = launchWithOffices();
        TextView user = login.findViewById(R.id.email);
        TextView password = login.findViewById(R.id.password);

        // Row 0 is the prompt, so it counts as no office: a toast is shown and neither field gets
        // an error.
        submit(login, "parent1", "secret1", 0);
        assertEquals(login.getString(R.string.login_branch_office_required), ShadowToast.getTextOfLatestToast());
        assertNull(user.getError());
        assertNull(password.getError());

        // Each check stops at the first failing field: an empty user is flagged and the password
        // is left alone.
        submit(login, "", "secret1", 1);
        assertEquals(login.getString(R.string.login_user_required), String.valueOf(user.getError()));
        assertNull(password.getError());

        submit(login, "parent1", "", 1);
        assertNull(user.getError());
        assertEquals(login.getString(R.string.login_pwd_required), String.valueOf(password.getError()));

        // After the runner settles, nothing has been sent: no progress view, no dialog and no
        // stored parent id.
        app.settle(300);
        assertEquals(View.GONE, login.findViewById(R.id.login_progress).getVisibility());
        assertFalse(login.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(prefs().contains("idParentUser"));
    }

    @Test
    public void goodLoginStoresSettingsAndOpensStats() {
        assertEquals(StatsActivity.class, app.login("parent1", "secret1", 1).getClass());
        SharedPreferences prefs = prefs();
        assertEquals(101, prefs.getInt("idParentUser", 0));
        assertEquals(0, prefs.getInt("theme", -1));
        assertTrue(prefs.getBoolean("hasLogin", false));
        assertEquals(201, prefs.getInt("idChildUser", 0));
        assertEquals(8, prefs.getInt("idSchool", 0));
        assertEquals(1, prefs.getInt("idBranchOffice", 0));
        assertEquals("Ana Garcia", prefs.getString("childName", null));
        assertEquals("S", prefs.getString("childStatus", null));
        assertEquals("S", prefs.getString("avatarStatus", null));
        // Both children are stored, and only the first is marked as selected.
        assertEquals("201 Ana Garcia S S S, 202 Luis Garcia N N N", children());
    }

    @Test
    public void enterOnThePasswordSignsInOnce() throws Exception {
        List<String> sent = app.recordRequests();
        Activity login = launchWithOffices();
        ((TextView) login.findViewById(R.id.email)).setText("parent1");
        TextView password = login.findViewById(R.id.password);
        password.setText("secret1");
        ((Spinner) login.findViewById(R.id.planets_spinner)).setSelection(1);
        // Lets the spinner selection take effect before the key events arrive.
        app.idle();
        // a hardware keyboard's Enter comes as a key down and a key up
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(StatsActivity.class, app.waitFor(login::isFinishing).getClass());
        // Key down and key up both reach the field, yet only one login request is sent.
        assertEquals(1, AppRunner.count(sent, "api/v2/user/login/"));
        assertEquals("201 Ana Garcia S S S, 202 Luis Garcia N N N", children());
    }

    @Test
    public void wrongPasswordShowsServerErrorAndStoresNothing() {
        Activity login = launchWithOffices();
        submit(login, "parent1", "wrong", 1);
        app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The dialog shows the server's own message; the progress view hides and nothing is
        // stored.
        assertEquals("Wrong user or password", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(View.GONE, login.findViewById(R.id.login_progress).getVisibility());
        assertFalse(login.isFinishing());
        assertFalse(prefs().contains("idParentUser"));
        assertFalse(prefs().contains("hasLogin"));
        assertEquals("", children());
    }

    @Test
    public void parentWithoutActiveChildStaysAndBlockedParentIsBlocked() {
        Activity login = launchWithOffices();
        // A parent with no active child gets the blocked-user toast and stays on the login screen.
        submit(login, "parent3", "secret3", 2);
        app.waitFor(() -> login.getString(R.string.settings_blocked_user).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertEquals(LoginActivity.class, app.front.getClass());

        // A blocked parent is still stored, with its theme and child, and is taken to the blocked
        // screen.
        submit(login, "parent2", "secret2", 1);
        app.waitFor(login::isFinishing);
        assertEquals(BlockedActivity.class, app.front.getClass());
        assertEquals(102, prefs().getInt("idParentUser", 0));
        assertEquals(2, prefs().getInt("theme", 0));
        assertEquals(203, prefs().getInt("idChildUser", 0));
    }

    @Test
    public void serverNotAnsweringOffersRetry() {
        Activity login = launchWithOffices();
        // Stopped after the offices are loaded, so only the sign-in request fails.
        app.stop();
        submit(login, "parent1", "secret1", 1);
        AlertDialog first = waitForDialog(null);
        assertEquals(login.getString(R.string.general_connection_error), shadowOf(first).getTitle().toString());
        assertEquals(login.getString(R.string.login_error_message), message(first));
        // The positive button retries the sign-in, and the failed retry opens a new dialog.
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog again = waitForDialog(first);
        assertEquals(login.getString(R.string.login_error_message), message(again));
        assertFalse(prefs().contains("idParentUser"));

        // Offices: a fresh start while the server does not answer
        Activity second = app.launch();
        AlertDialog offices = waitForDialog(again);
        assertEquals(login.getString(R.string.login_branch_office_error_message), message(offices));
        offices.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(login.getString(R.string.login_branch_office_error_message), message(waitForDialog(offices)));
        assertEquals(View.GONE, second.findViewById(R.id.planets_spinner).getVisibility());
    }

    @Test
    public void signupAndForgottenPasswordOpenTheirPages() {
        Activity login = launchWithOffices();
        login.findViewById(R.id.signup).performClick();
        Activity signup = app.follow();
        assertEquals(SignupActivity.class, signup.getClass());
        // The sign-up page gets the school id in its query.
        assertEquals("https://school-portal.example/sandbox/jsons/test.php?idSchool=8", loadedUrl(signup));
        // a theme command reopens the page under the new theme, and the new page stays
        WebView web = signup.findViewById(R.id.web_tareas);
        // A theme link finishes the page and opens it again under the new theme.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "theme:2"));
        assertTrue(signup.isFinishing());
        Activity themed = app.follow();
        assertEquals(SignupActivity.class, themed.getClass());
        assertFalse(themed.isFinishing());

        // the forgotten-password text is the one with onClick="resetPwd"
        View forgot = findByText(login, login.getString(R.string.login_forget_pwd));
        forgot.performClick();
        Activity reset = app.follow();
        assertEquals(SignupActivity.class, reset.getClass());
        // The reset page is a separate SignupActivity with its own URL.
        assertNotSame(signup, reset);
        assertEquals("https://school-portal.example/app/password-forgot.php", loadedUrl(reset));
    }

    /**
     * ---------------------------------------------------------------
     * Helpers
     * ---------------------------------------------------------------
     */

    private Activity launchWithOffices() {
        Activity login = app.launch();
        Spinner spinner = login.findViewById(R.id.planets_spinner);
        // The spinner is filled only after the offices arrive, and submit needs a row to select.
        app.waitFor(() -> spinner.getCount() > 0);
        return login;
    }

    /** Types the fields, picks the spinner row and taps sign in. */
    private void submit(Activity login, String user, String password, int officeRow) {
        ((TextView) login.findViewById(R.id.email)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        ((Spinner) login.findViewById(R.id.planets_spinner)).setSelection(officeRow);
        app.idle();
        login.findViewById(R.id.email_sign_in_button).performClick();
    }

    private AlertDialog waitForDialog(AlertDialog previous) {
        // The identity check against the previous dialog tells a retry dialog apart from the one
        // before it, even when both show the same text.
        app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String rowText(Spinner spinner, int position) {
        // Builds the adapter's view for a row directly, so no dropdown has to be open.
        View row = spinner.getAdapter().getView(position, null, spinner);
        return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }

    private static String loadedUrl(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_tareas)).getLastLoadedUrl();
    }

    private static View findByText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text without regard to case, and only the first match is
        // returned; with no match, get throws.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static SharedPreferences prefs() {
        // The same preferences file the app writes its login to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
    }

    /** The child rows stored: id, name, status, avatar, isSelected. */
    private static String children() {
        StringBuilder rows = new StringBuilder();
        // Reads columns 1 and 4 to 7 of every row, separated by commas; the result is empty when
        // the table has no rows, and the cursor is closed afterwards.
        try (Cursor cursor = new CoreDataManager(RuntimeEnvironment.getApplication()).getAllData("table_child", "", null)) {
            while (cursor.moveToNext()) {
                rows.append(rows.length() == 0 ? "" : ", ").append(cursor.getInt(1)).append(' ').append(cursor.getString(4))
                        .append(' ').append(cursor.getString(5)).append(' ').append(cursor.getString(6))
                        .append(' ').append(cursor.getString(7));
            }
        }
        return rows.toString();
    }
}
