/*
 * Hosts a WebView page whose address and options come from the launching intent, with a bottom bar
 * for moving to other screens and an end-side drawer built from a JSON "sections" list. onCreate
 * runs setup in a fixed order: it finds the views, reads the extras into url, title and the zoom,
 * cache, backHistory and sections options, then builds the toolbar, bottom bar, WebView and drawer
 * from them. The flags mbErrorOccured and mbReloadPressed are shared by retry, childChange and the
 * WebView client, so the error layout is hidden only after a reload that finished with no new
 * error. Drawer clicks and onResume reload the page from a URL rebuilt out of the settings domain
 * and parameters plus extraParam. A language mismatch restarts the activity with the same extras.
 */
package com.zensaren.premier.ui.activites;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.navigation.NavigationView;
import com.zensaren.premier.R;
import com.zensaren.premier.manager.SettingsManager;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields hold the views found in linkViews and the state read from the intent, which the toolbar,
 * WebView, drawer and reload paths all use.
 */
public class FunctionsLActivity extends AppCompatActivity {

    Toolbar myToolbar;
    AHBottomNavigation bottomNavigation;
    Button retryBtn;
    WebView webView;
    ProgressBar progressbar_webView;
    LinearLayout container_progress;
    SimpleDraweeView current_user;
    DrawerLayout drawer;
    NavigationView navigationView;
    ImageView menuBtn;

    private WebView mWebView = null;
    private LinearLayout mlLayoutRequestError = null;
    private Handler mhErrorLayoutHide = null;
    /**
     * Set by onReceivedError and cleared right after retry or childChange start a new load, so it
     * tells whether an error arrived for that load.
     */
    private boolean mbErrorOccured = false;
    /**
     * Set by retry and childChange, and cleared in onPageFinished once the error layout has been
     * scheduled to hide.
     */
    private boolean mbReloadPressed = false;

    /**
     * Id of the last drawer item clicked, starting at 0. It is added as "&extraParam=" to rebuilt
     * URLs and passed as text to settingsManager.setUpWebView.
     */
    int extraParam = 0;

    SettingsManager settingsManager;

    String multiUser;
    String title;
    String url;
    String extraData = "";
    /**
     * Starts empty so the drawer loop runs zero times when no sections are parsed.
     */
    JSONArray sections = new JSONArray();
    /**
     * Default values used when the data extra is absent or lacks these keys, so the backHistory
     * check in onBackPressed still has a value.
     */
    String cache = "", zoom = "", backHistory = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsManager = new SettingsManager(this);
        // The theme must be set before setContentView so that the inflated views use it.
        setTheme(settingsManager.getTheme());
        setContentView(R.layout.activity_functions_l);

        // Views are linked first because every later step uses them.
        linkViews();
        // Intent data must be read before the toolbar (title, multiUser), the WebView (url, cache,
        // zoom) and the drawer (sections) are built.
        getIntentData();
        setUpToolbar();
        setUpBottomBar(1);
        setUpWebView();
        // When the stored language does not match, setLocale finishes this instance and starts a
        // new one with the same extras.
        if(!settingsManager.hasCorrectLanguage()) setLocale(settingsManager.getLanguage());
        setUpDrawer();

    }

    private void linkViews(){

        myToolbar = findViewById(R.id.my_toolbar);
        bottomNavigation = findViewById(R.id.ahnavigation);
        retryBtn = findViewById(R.id.btnRetry);
        webView = findViewById(R.id.web_tareas);
        progressbar_webView = findViewById(R.id.progressbar_calificaciones);
        container_progress = findViewById(R.id.progress_container);
        mlLayoutRequestError = findViewById(R.id.lLayoutRequestError);
        current_user = findViewById(R.id.current_user);
        drawer = findViewById(R.id.drawer_layout);
        navigationView=findViewById(R.id.nav_view);
        menuBtn = findViewById(R.id.menuBtn);

        // The retry button reloads the current page through retry().
        retryBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                retry();
            }
        });

    }

    /* Get the data sent through the intent */
    public void getIntentData(){

        // Without extras every field keeps its initial value.
        Bundle data = getIntent().getExtras();
        if(data!=null){
            // getString with a default returns "" when the key is absent.
            title = data.getString("title", "");
            multiUser = data.getString("multiUser", "");
            url = data.getString("url", "");
            extraData = data.getString("data", "");
            // The JSON is parsed only when a data extra was sent.
            if(!extraData.equals("")){
                try {
                    JSONObject extraDataJSON = new JSONObject(extraData);
                    // A key present with a JSON null value stores the "" default, so zoom, cache
                    // and backHistory are never null.
                    zoom = extraDataJSON.isNull("zoom") ? "" : extraDataJSON.getString("zoom");
                    // isNull is also true for a missing key, so an absent key gives "" too. For
                    // example, {"backHistory":"S"} gives zoom "", cache "" and backHistory "S",
                    // and then the sections lookup throws.
                    cache = extraDataJSON.isNull("cache") ? "" : extraDataJSON.getString("cache");
                    backHistory = extraDataJSON.isNull("backHistory") ? "" : extraDataJSON.getString("backHistory");
                    // A missing or non-array "sections" throws and is only logged. Fields parsed
                    // before it keep their values and sections stays empty.
                    sections = extraDataJSON.getJSONArray("sections");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The failure is logged with the parent user id and page title, and the
                    // activity goes on with whatever was parsed.
                    Crashlytics.log("Code 700 - User "+settingsManager.getIdParentUser()+" - Malformed functions "+title+" JSON");
                    Crashlytics.logException(e);
                }
            }
        }

    }

    /* Initialize the toolbar */
    public void setUpToolbar(){

        // The toolbar context gets the plain action-bar overlay when the app theme is LightTheme
        // and the dark overlay for any other theme.
        myToolbar.getContext().setTheme(settingsManager.getTheme()==R.style.LightTheme?R.style.ThemeOverlay_AppCompat_ActionBar: R.style.ThemeOverlay_AppCompat_Dark_ActionBar);

        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null){
            // Display arrow back on toolbar
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Only when multiUser is "S" is the avatar shown and the menu button given a listener. Any
        // other value hides the avatar.
        if(multiUser.equals("S")){

            //Display user profile image
            String avatarPath;

            if(settingsManager.getAvatarStatus().equals("S")){
                // For example, child id 42 with avatar status "S" gives "42.png?upd=" followed by
                // the stored getFbAvatar value. Any other status gives "0.png".
                avatarPath = settingsManager.getIdChildUser() + ".png?upd=" + settingsManager.getFbAvatar();
            }else{
                avatarPath = "0.png";
            }

            current_user.setImageURI(Uri.parse("https://media.example/avatars/" + avatarPath));

            current_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent goToSettings = new Intent(FunctionsLActivity.this, SettingsActivity.class);
                    startActivity(goToSettings);
                }
            });

            menuBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The drawer is anchored at the END edge, so the button toggles that side.
                    if (drawer.isDrawerOpen(GravityCompat.END)) {
                        drawer.closeDrawer(GravityCompat.END);
                    } else {
                        drawer.openDrawer(GravityCompat.END);
                    }
                }
            });

        }else{
            current_user.setVisibility(View.GONE);
        }

    }

    public void setUpWebView(){

        // Get webView data
        webView = settingsManager.setUpWebView(webView, cache, zoom, url, String.valueOf(extraParam));

        // The custom client handles load errors, page finish and URL routing for this activity.
        webView.setWebViewClient(new myWebclient());

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // The progress overlay is hidden only at 100 percent. retry, childChange and
                // shouldOverrideUrlLoading show it again.
                if(progress==100) {
                    progressbar_webView.setVisibility(View.GONE);
                    container_progress.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, progress);
            }
        });

        // Set DownloadListener on the webview for handling file downloads
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                //Check if we have permission to download the file
                if(checkDownloadPermissions()){
                    //If we have permission we can download
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimetype);
                    // The WebView's cookies and user agent are forwarded so the download request
                    // carries the same session as the page.
                    String cookies = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription(getResources().getString(R.string.web_downloading));
                    // The same guessed name serves as the notification title and as the file name
                    // in the public Downloads folder.
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.web_downloading), Toast.LENGTH_LONG).show();
                }
            }
        });

        // The hide handler is created here because hideErrorLayout uses it, and it must exist
        // before any page finishes loading.
        mhErrorLayoutHide = getErrorLayoutHideHandler();

    }

    // When using Android 6.0 or higher the user is asked for specific permission for downloads
    public boolean checkDownloadPermissions(){

        // SDK >= 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Get user authorization
            if(checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_DENIED) {
                // The dialog is shown without waiting for an answer and the method returns false
                // at once. The positive button asks for the permission with request code 1.
                new AlertDialog.Builder(FunctionsLActivity.this, R.style.AlertDialogStyle)
                        .setTitle(getResources().getString(R.string.web_permission_title))
                        .setMessage(getResources().getString(R.string.web_permission_msg))
                        .setPositiveButton(getResources().getString(R.string.web_check_permissions), new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                //Request the permission
                                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        1);
                            }
                        })
                        .show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorActive));
                return false;
            }
        }
        return true;
    }

    // Reload webView when retry pressed
    public void retry() {
        progressbar_webView.setVisibility(View.VISIBLE);
        container_progress.setVisibility(View.VISIBLE);

        mbReloadPressed = true;
        // reload is asynchronous and its callbacks run later on the main thread, so clearing the
        // error flag on the next line still comes before any error for this load.
        webView.reload();
        mbErrorOccured = false;
    }

    // The url changes and webView refreshes automatically when a new child is selected
    public void childChange() {

        progressbar_webView.setVisibility(View.VISIBLE);
        container_progress.setVisibility(View.VISIBLE);

        mbReloadPressed = true;
        String newURL = url;
        // For example, with domain D, relative path P, settings parameters Q and extraParam 0, the
        // loaded URL is D+P+Q+"&extraParam=0". A URL that is already valid skips the domain
        // prefix.
        if(!URLUtil.isValidUrl(newURL)){
            newURL =  settingsManager.getFbDomain() + url;
        }
        newURL = newURL + settingsManager.getUrlParams() + "&extraParam=" + extraParam;
        // The URL is rebuilt and loaded instead of reloaded, so changed parameters from settings
        // take effect.
        webView.loadUrl(newURL);
        mbErrorOccured = false;

    }

    // A webView client is set
    public class myWebclient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {

            // The layout is hidden only after a retry or child change whose load reported no
            // error. A load that fails sets mbErrorOccured first, so the error layout stays
            // visible.
            if (!mbErrorOccured && mbReloadPressed) {
                hideErrorLayout();
                mbReloadPressed = false;
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // Any load error shows the error layout, which stays visible until a later retry or
            // child change finishes without an error.
            mbErrorOccured = true;
            showErrorLayout();
            super.onReceivedError(view, errorCode, description, failingUrl);

        }

        public myWebclient() {
            super();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // URLs that settingsManager.hasUrlPrefix accepts are consumed and nothing is loaded. A
            // "finish:" URL closes the activity.
            if (settingsManager.hasUrlPrefix(url)){
                return true;
            }
            else if(url.startsWith("finish:")){
                finish();
                return true;
            }
            progressbar_webView.setVisibility(View.VISIBLE);
            container_progress.setVisibility(View.VISIBLE);
            // Every other URL loads in this same WebView with the progress overlay shown.
            // Returning true stops the system from handling it as well.
            webView.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
    }

    /* Show error layout */
    private void showErrorLayout() {
        mlLayoutRequestError.setVisibility (View.VISIBLE);
    }

    /* Hide error layout after a while */
    private void hideErrorLayout() {
        // The message code 10000 is ignored by the handler. The layout is hidden 200 ms after the
        // page finishes.
        mhErrorLayoutHide.sendEmptyMessageDelayed(10000, 200);
    }

    /* Define handler for hiding error layout */
    private Handler getErrorLayoutHideHandler() {
        // Handler(Callback) binds to the looper of the thread that creates it. It is created in
        // setUpWebView on the UI thread, so the callback runs there and can change views.
        return new Handler(new Handler.Callback() {
            @Override

            public boolean handleMessage(@NonNull Message msg) {
                // Get error frame layout view and hide it
                mlLayoutRequestError.setVisibility (View.GONE);
                return true;
            }
        });
    }

    // Create menu items and listeners
    public void setUpDrawer(){

        // Drawer toggle without indicator; the toolbar navigation button closes the activity
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, myToolbar, R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        toggle.setDrawerIndicatorEnabled(false);
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Get the menu
        Menu menu = navigationView.getMenu();
        try {

            // Each section needs a nullable "title" and an "items" array, and each item needs
            // "id", "title", "icon" and "url". A JSONException anywhere stops the build, and menu
            // entries already added stay in place.
            for (int i = 0; i < sections.length(); i++) {

                JSONObject itemSection = (JSONObject) sections.get(i);

                String title = itemSection.isNull("title") ? null : itemSection.getString("title");

                // A section with a null title still gets a submenu, just with no header text.
                SubMenu subMenu = menu.addSubMenu(title);

                JSONArray items = itemSection.getJSONArray("items");

                for (int j = 0; j < items.length(); j++) {

                    JSONObject itemObject = (JSONObject) items.get(j);
                    int id = itemObject.getInt("id");
                    String itemTitle = itemObject.isNull("title") ? null : itemObject.getString("title");
                    int icon = itemObject.getInt("icon");
                    String url = itemObject.isNull("url") ? null : itemObject.getString("url");

                    subMenu.add(itemTitle);
                    // getItem(j) is the item just added, because items are added to this submenu
                    // in order starting at index 0.
                    subMenu.getItem(j).setIcon(getIcon(icon));
                    // Final copies let the click listener capture this item's id and URL.
                    final int itemId = id;
                    final String itemUrl = url;

                    subMenu.getItem(j).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // A click replaces both extraParam and the activity's url, so later
                            // childChange reloads and setLocale restarts use the chosen item's
                            // page.
                            extraParam = itemId;
                            FunctionsLActivity.this.url = itemUrl;
                            String newURL = FunctionsLActivity.this.url;
                            if(!URLUtil.isValidUrl(FunctionsLActivity.this.url)){
                                newURL =  settingsManager.getFbDomain() + FunctionsLActivity.this.url;
                            }
                            // The URL is built the same way as in childChange, with the clicked
                            // item's id as extraParam.
                            newURL = newURL + settingsManager.getUrlParams() + "&extraParam=" + extraParam;
                            webView.loadUrl(newURL);
                            drawer.closeDrawer(GravityCompat.END);
                            return true;
                        }
                    });

                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.log("Code 700 - User "+settingsManager.getIdParentUser()+" - Malformed drawer (lateral menu) JSON");
            Crashlytics.logException(e);
        }

    }

    private void setUpBottomBar(int selectedTabId){
        settingsManager.setUpBottomBar(bottomNavigation, selectedTabId).setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {

                // Position 0 opens Stats, 1 Functions, 2 Main and 3 Contact, each in a cleared
                // task, and this activity finishes. Other positions do nothing but still report
                // the tab as handled.
                if(position==2){
                    Intent goToMain = new Intent(FunctionsLActivity.this, MainActivity.class);
                    goToMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(goToMain);
                    finish();
                }else if(position==1){
                    Intent goToFunctions = new Intent(FunctionsLActivity.this, FunctionsActivity.class);
                    goToFunctions.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(goToFunctions);
                    finish();
                }else if(position==0){
                    Intent goToStats = new Intent(FunctionsLActivity.this, StatsActivity.class);
                    goToStats.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(goToStats);
                    finish();
                }else if(position==3){
                    Intent goToContact = new Intent(FunctionsLActivity.this, ContactActivity.class);
                    goToContact.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(goToContact);
                    finish();
                }
                return true;
            }
        });
    }

    // Get the corresponding drawable icon (received as an int)
    public int getIcon(int id){
        // Default icon for unknown ids
        int icon = R.drawable.ic_keyboard_arrow_right_black_24dp;
        // For example, id 4 gives the phone icon, while 12 or 0 match no case and keep the arrow
        // default.
        switch(id){
            case 1: icon=R.drawable.ic_warning_black_24dp;
                break;
            case 2: icon=R.drawable.ic_settings_black_24dp;
                break;
            case 3: icon=R.drawable.ic_send_black_24dp;
                break;
            case 4: icon=R.drawable.ic_phone_black_24dp;
                break;
            case 5: icon=R.drawable.ic_notifications_black_24dp;
                break;
            case 6: icon=R.drawable.ic_exit_to_app_black_24dp;
                break;
            case 7: icon=R.drawable.ic_add_circle_outline_black_24dp;
                break;
            case 8: icon=R.drawable.ic_apps_black_24dp;
                break;
            case 9: icon=R.drawable.ic_check_circle_black_24dp;
                break;
            case 10: icon=R.drawable.ic_event_black_24dp;
                break;
            case 11: icon=R.drawable.ic_flag_black_24dp;
                break;
            case 13: icon=R.drawable.ic_pie_chart_black_24dp;
                break;
            case 14: icon=R.drawable.ic_show_chart_black_24dp;
                break;
        }
        return icon;
    }

    // Back button pressed
    @Override
    public void onBackPressed() {
        // The WebView's own history is used only when backHistory is exactly "S".
        if(webView.canGoBack() && "S".equals(backHistory)) {
            // Goes back one page in the WebView and keeps the activity open.
            webView.goBack();
        } else {
            finish();
        }
    }

    // Resume
    @Override
    public void onResume() {
        super.onResume();
        // When settings changed the child or language, the page is reloaded through childChange so
        // the new parameters reach the URL, and the avatar is refreshed.
        if(settingsManager.getHasChildSwitch() || settingsManager.getHasLanguageSwitch()){ // Only if the child was switched or the language changed in the settings menu
            settingsManager.setHasChildSwitch(false);
            childChange();
            updateAvatar();
        }
        // The theme is applied only in onCreate, so after a theme switch this instance is finished
        // rather than restyled.
        if(settingsManager.getHasThemeSwitch()){
            finish();
        }
    }

    // Back arrow pressed
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home arrow closes the activity, and the item is still passed on to the
        // superclass.
        if(id==android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    // Update the user avatar after resuming
    private void updateAvatar(){
        try {
            // The view is looked up again by id. Any exception during the refresh is logged and
            // swallowed, so onResume goes on.
            SimpleDraweeView current_user = findViewById(R.id.current_user);
            String avatarPath;
            if(settingsManager.getAvatarStatus().equals("S")){
                avatarPath = settingsManager.getIdChildUser() + ".png?upd=" + settingsManager.getFbAvatar();
            }else{
                avatarPath = "0.png";
            }
            current_user.setImageURI(Uri.parse("https://media.example/avatars/" + avatarPath));
        }catch(Exception e){
            e.printStackTrace();
            Crashlytics.log("Code 701 - User "+settingsManager.getIdParentUser()+" - On resume activity failed (after settings activity) in updateAvatar()");
            Crashlytics.logException(e);
        }
    }

    // Change the app language through the FunctionsLActivity and pass the correct intent (data) for the locale to be kept constant
    public void setLocale(String lang) {
        // An empty language leaves the configuration unchanged and the activity keeps running.
        if(!lang.equals("")){
            Locale myLocale = new Locale(lang);
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            // API 24 and above use setLocale, and older versions set the locale field directly.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                conf.setLocale(myLocale);
            else
                conf.locale = myLocale;
            // After the resources are updated, the activity is restarted so its views are inflated
            // with the new locale.
            res.updateConfiguration(conf, dm);
            Intent refresh = new Intent(this, FunctionsLActivity.class);
            finish();
            // The current url is passed on, which may be a drawer item's URL, while extraParam is
            // not, so the new instance starts with 0.
            refresh.putExtra("multiUser", multiUser);
            refresh.putExtra("title", title);
            refresh.putExtra("url", url);
            refresh.putExtra("data", extraData);
            startActivity(refresh);
        }
    }

}
