/*
 * Shows the school's calendar page in a WebView, inside the same toolbar, tab and bottom-bar frame
 * used by the other main screens. onCreate applies the saved theme, wires the views, then sets up
 * the toolbar, bottom bar, tabs and WebView in that order, and may restart the activity to apply
 * the saved language. The retry and childChange methods set two flags that the WebView client
 * reads when a page finishes or fails, to decide whether to show or hide the error layout.
 * Downloads started from the page go to the system DownloadManager once storage permission is
 * granted. onResume reads switch flags from SettingsManager to reload the page or restart the
 * screen.
 */
package com.zensaren.premier.ui.activites;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.crashlytics.android.Crashlytics;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.tabs.TabLayout;
import com.zensaren.premier.R;
import com.zensaren.premier.manager.SettingsManager;

import java.util.Locale;

public class CalendarActivity extends AppCompatActivity {
    Toolbar myToolbar;
    private AHBottomNavigation bottomNavigation;
    SimpleDraweeView current_user;
    ImageView notificationsBell;
    TextView notificationBadge;
    TabLayout tabs;
    Button retryBtn;
    SettingsManager settingsManager;
    ProgressBar progressbar_webView;
    LinearLayout container_progress;
    WebView webView;
    private WebView mWebView = null;
    private LinearLayout mlLayoutRequestError = null;
    private Handler mhErrorLayoutHide = null;
    /**
     * Shared with myWebclient: the error flag is set by a failed load, and the reload flag marks a
     * load started by retry or childChange, so only those loads can hide the error layout.
     */
    private boolean mbErrorOccured = false, mbReloadPressed = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        settingsManager = new SettingsManager(this);
        // The theme is set before setContentView so the inflated layout picks it up.
        setTheme(settingsManager.getTheme());
        setContentView(R.layout.activity_calendar);
        linkViews();
        setUpToolbar();
        setUpBottomBar(2);
        setUpTabs();
        setUpWebView();
        // setLocale finishes and restarts this activity when the language is not empty, so all
        // setup above runs again in the new instance.
        if (!settingsManager.hasCorrectLanguage())
            setLocale(settingsManager.getLanguage());
    }

    private void linkViews() {
        myToolbar = findViewById(R.id.my_toolbar);
        bottomNavigation = findViewById(R.id.ahnavigation);
        tabs = findViewById(R.id.tab_layout);
        current_user = findViewById(R.id.current_user);
        notificationsBell = findViewById(R.id.hotlist_bell);
        notificationBadge = findViewById(R.id.txtCount);
        retryBtn = findViewById(R.id.btnRetry);
        webView = findViewById(R.id.web_tareas);
        progressbar_webView = findViewById(R.id.progressbar_calificaciones);
        container_progress = findViewById(R.id.progress_container);
        mlLayoutRequestError = findViewById(R.id.lLayoutRequestError);
        // The retry button reloads the current page and lets a successful load hide the error
        // layout.
        retryBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                retry();
            }
        });
    }

    public void setUpWebView () {
        // The shared helper sets up the view for the events page and returns it; the returned view
        // replaces the field, and the clients below are set on it.
        webView = settingsManager.setUpWebView(webView, "D", "N", "app/events.php", null);
        webView.setWebViewClient(new myWebclient());
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // The progress spinner and its container are hidden only once loading reaches 100;
                // retry, childChange and link taps show them again.
                if (progress == 100) {
                    progressbar_webView.setVisibility(View.GONE);
                    container_progress.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, progress);
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // If permission is missing, this download is dropped and only the permission
                // dialog appears; the user has to start the download again after granting it.
                if (checkPermissions()) {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimetype);
                    // The page's cookies and user agent are passed on so the DownloadManager
                    // request is sent with the same session as the WebView.
                    String cookies = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription(getResources().getString(R.string.web_downloading));
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));

                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // The file name is guessed from the URL, Content-Disposition and MIME type,
                    // and the file is saved under the public Downloads folder.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.web_downloading), Toast.LENGTH_LONG).show(); }
            }});
        // The handler must exist before any page finishes after a retry, since hideErrorLayout
        // posts to it.
        mhErrorLayoutHide = getErrorLayoutHideHandler();
    }
    /**
     * Returns true on versions below M, where no runtime storage permission applies, or when write
     * access is already granted; otherwise it shows a dialog whose button asks for the permission
     * with request code 1, and returns false.
     */
    public boolean checkPermissions () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                new android.app.AlertDialog.Builder(this, R.style.AlertDialogStyle).setTitle(getResources().getString(R.string.web_permission_title)).setMessage(getResources().getString(R.string.web_permission_msg)).setPositiveButton(getResources().getString(R.string.web_check_permissions), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        requestPermissions(permissions, 1);
                    }
                }).show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorActive));
                return false;
            } else return true;
        } else return true;
    }
    /**
     * Reloads whatever page is showing. The flags are set so the next onPageFinished can hide the
     * error layout, unless the reload fails first.
     */
    public void retry() {
        progressbar_webView.setVisibility(View.VISIBLE);
        container_progress.setVisibility(View.VISIBLE);
        mbReloadPressed = true;
        webView.reload();
        // reload only starts the load, and the WebView callbacks run later on this thread, so
        // clearing the error flag here still comes before the new page reports back.
        mbErrorOccured = false;
    }
    /**
     * Loads the events page again with the URL parameters from settings, which are read after a
     * child switch. The relative path is not a full URL, so the domain from settings is put in
     * front of it.
     */
    public void childChange() {
        progressbar_webView.setVisibility(View.VISIBLE);
        container_progress.setVisibility(View.VISIBLE);
        mbReloadPressed = true;
        String url = "app/events.php" + settingsManager.getUrlParams();
        if (!URLUtil.isValidUrl("app/events.php"))
            url = settingsManager.getFbDomain() + url;
        webView.loadUrl(url);
        mbErrorOccured = false;
    }
    /**
     * Turns load results into the error layout state: a received error always shows it, and a
     * finished page hides it only after a retry-style load that had no error.
     */
    public class myWebclient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // The reload flag is cleared only on a load with no error, so after a failed retry the
            // error layout stays until a later retry succeeds.
            if(!mbErrorOccured && mbReloadPressed) {
                hideErrorLayout(); mbReloadPressed = false;
            }
            super.onPageFinished(view, url);
        }
        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            mbErrorOccured = true;
            showErrorLayout();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // URLs with a known prefix are handled elsewhere and not loaded here
            if (!settingsManager.hasUrlPrefix(url)) {
                // The spinner is shown again because onProgressChanged hides it only when the new
                // page reaches 100.
                progressbar_webView.setVisibility(View.VISIBLE);
                container_progress.setVisibility(View.VISIBLE);
                view.loadUrl(url);
                // The URL is loaded by hand above, so true keeps the WebView from loading it again.
                return true;
            } else { return true; }}
    }
    private void showErrorLayout() {
        mlLayoutRequestError.setVisibility(View.VISIBLE);
    }
    private void hideErrorLayout() {
        // The message code is never checked by the handler; any message hides the layout, here 200
        // ms after the page finished.
        mhErrorLayoutHide.sendEmptyMessageDelayed(10000, 200);
    }
    /**
     * Built on the thread that calls setUpWebView, so the hide runs on the UI thread when it
     * fires.
     */
    private Handler getErrorLayoutHideHandler() {
        return new Handler(new Handler.Callback() {
            public boolean handleMessage(@NonNull Message msg) {
                mlLayoutRequestError.setVisibility(View.GONE); return true;
            }
        });
    }
    @Override
    public void onBackPressed() {
        // Back first walks the WebView's own history; only when there is none does it return to
        // MainActivity and close this screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            // Passing 0 and 0 turns off the switch animation between the two activities.
            overridePendingTransition(0, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
        }
    }
    public void setUpToolbar() {
        // The light app theme gets the light action bar overlay; any other theme gets the dark
        // one.
        myToolbar.getContext().setTheme(settingsManager.getTheme() == R.style.LightTheme ? R.style.ThemeOverlay_AppCompat_ActionBar : R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(" " + getResources().getString(R.string.main_title));
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The logo URL is built from the school id, and the upd value from settings is added as a
        // query so a changed logo is fetched again; width and height of 0 mean no resize.
        insertLogoInToolbar(this, Uri.parse("https://storage.googleapis.com/sample-media/images/logos/logo-small-" + settingsManager.getIdSchool() + ".png?upd=" + settingsManager.getFbLogo()), 0, 0);
        String avatar_path;
        // An avatar status of "S" selects the child's own image with its update value; any other
        // status falls back to 0.png.
        if (settingsManager.getAvatarStatus().equals("S")) { avatar_path = settingsManager.getIdChildUser() + ".png?upd=" + settingsManager.getFbAvatar(); }
        else { avatar_path = "0.png"; }
        Uri ruta = Uri.parse("https://storage.googleapis.com/sample-media/avatars/"
                + avatar_path);
        current_user.setImageURI(ruta);
        notificationBadge.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(CalendarActivity.this, NotificationsActivity.class);
                startActivity(intent); }});
        notificationsBell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(CalendarActivity.this, NotificationsActivity.class);
                startActivity(intent); }});
        current_user.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(CalendarActivity.this, SettingsActivity.class);
                startActivity(intent); }});
        // The badge starts from the stored count of new notifications.
        updateBadgeCount(settingsManager.getNewNotificationCount());
    }

    public void insertLogoInToolbar (Context theContext, Uri theURL, int theWidth, int theHeight) {
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(theURL);
        // Resizing applies only when both sizes are positive; with 0 or less the image is decoded
        // at its own size.
        if (theWidth>0 && theHeight >0)
            imageRequestBuilder.setResizeOptions (new ResizeOptions(theWidth, theHeight));
        ImageRequest imageRequest = imageRequestBuilder.build();
        DataSource dataSource = imagePipeline.fetchDecodedImage(imageRequest, theContext);
        dataSource.subscribe(new BaseBitmapDataSubscriber () {
            @Override
            public void onNewResultImpl (@Nullable Bitmap bitmap) {
                // The icon is set only once the data source is finished and has a bitmap; the
                // drawable wraps a bitmap made from the decoded one, and the source is closed
                // after the icon is set.
                if (dataSource.isFinished() && bitmap != null) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), Bitmap.createBitmap(bitmap));
                    if (getSupportActionBar() != null)
                        getSupportActionBar().setIcon(bitmapDrawable);
                    dataSource.close();
                }
            }
            @Override
            public void onFailureImpl (DataSource dataSource) {
                // The subscriber runs on the UI thread executor, so setting the action bar icon
                // from the callback is allowed.
                if (dataSource != null) { dataSource.close(); } }}, UiThreadImmediateExecutorService.getInstance());
    }
    public void updateBadgeCount (final int count) {
        // A negative count is ignored and leaves the badge as it was; 0 hides the badge and, for
        // example, 3 shows it with the text "3".
        if (count < 0) { return; }
        runOnUiThread (new Runnable() {
            @Override
            public void run() {
                if (count == 0)
                    notificationBadge.setVisibility(View.GONE);
                else { notificationBadge.setVisibility(View.VISIBLE);
                    notificationBadge.setText(String.valueOf(count)); } }});}
    /**
     * Rebuilds the avatar URL by the same rule as setUpToolbar. Any exception is printed and sent
     * to Crashlytics with the parent user id instead of crashing onResume.
     */
    private void updateAvatar() {
        try {
            String avatar_path;
            SimpleDraweeView current_user = findViewById(R.id.current_user);
            if (settingsManager.getAvatarStatus().equals("S")) { avatar_path = settingsManager.getIdChildUser() + ".png?upd=" + settingsManager.getFbAvatar(); }
            else { avatar_path = "0.png"; }
            current_user.setImageURI(Uri.parse("https://storage.googleapis.com/sample-media/avatars/" + avatar_path));
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.log("Code 701 - User " + settingsManager.getIdParentUser() + " - On resume activity failed (after settings activity) in updateAvatar()");
            Crashlytics.logException (e);
        }
    }
    private void setUpBottomBar (int currentPosition) {
        // Position 2 is this screen, as passed from onCreate, so selecting it does nothing; 0, 1
        // and 3 open the stats, functions and contact screens and close this one.
        settingsManager.setUpBottomBar(bottomNavigation, currentPosition).setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                if (position == 1) {
                    Intent nav_activity = new Intent(CalendarActivity.this, FunctionsActivity.class);
                    startActivity(nav_activity);
                    overridePendingTransition(0, 0);
                    nav_activity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                }  else if (position == 0) {
                    Intent nav_activity = new Intent(CalendarActivity.this, StatsActivity.class);
                    startActivity(nav_activity);
                    overridePendingTransition(0, 0);
                    nav_activity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                }  else if (position == 3) {
                    Intent nav_activity = new Intent(CalendarActivity.this, ContactActivity.class);
                    startActivity(nav_activity);
                    overridePendingTransition(0, 0);
                    nav_activity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                } return true;
            }
        });
    }
    private void setUpTabs() {
        tabs.addTab(tabs.newTab().setText(getResources().getString(R.string.main_tab_feed)));
        tabs.addTab(tabs.newTab().setText(getResources().getString(R.string.main_tab_calendar)));
        // The calendar tab is selected before the listener is added, so this selection does not
        // open MainActivity.
        tabs.getTabAt(1).select();
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only tab 0 acts, by going back to the feed in MainActivity; reselecting a tab is
                // ignored.
                if(tab.getPosition()==0)
                {
                    Intent intent = new Intent(CalendarActivity.this, MainActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                } }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            } });
    }

    public void setLocale(String lang) {
        // An empty language leaves the configuration alone and does not restart the screen.
        if (!lang.equals("")) {
            Locale myLocale = new Locale(lang);
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                conf.setLocale(myLocale);
            } else{
                conf.locale = myLocale;
            }
            // After the resources are updated, the activity is finished and started again so its
            // layout and strings reload in the new language.
            res.updateConfiguration(conf, dm);
            Intent refresh = new Intent(this, CalendarActivity.class);
            finish();
            startActivity(refresh);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A child switch made in another screen reloads the events page and the avatar for the new
        // child, and its flag is cleared first so this runs only once.
        if (settingsManager.getHasChildSwitch()) {
            settingsManager.setHasChildSwitch(false);
            childChange();
            updateAvatar();
        }
        // A school, language or theme switch needs a full restart so onCreate applies the new
        // settings; all three flags are cleared first so the restarted instance does not restart
        // again.
        if (settingsManager.getHasSchoolSwitch() || settingsManager.getHasLanguageSwitch() || settingsManager.getHasThemeSwitch()) {
            settingsManager.setHasSchoolSwitch(false);
            settingsManager.setHasLanguageSwitch(false);
            settingsManager.setHasThemeSwitch(false);
            finish();
            startActivity(getIntent());
        }
    }
}
