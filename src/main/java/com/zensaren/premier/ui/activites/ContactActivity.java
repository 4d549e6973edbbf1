/*
 * Shows the school's contact page in a WebView, framed by the shared toolbar and bottom bar.
 * onCreate applies the saved theme before inflating, binds the views, then sets up the toolbar,
 * bar, WebView and a Firestore listener in that order. Both the listener and onResume reach
 * childChange to reload the page. Two flags shared by retry, childChange and the WebView client
 * decide when the error panel is hidden, and the listener is removed in onDestroy.
 */
package com.zensaren.premier.ui.activites;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.crashlytics.android.Crashlytics;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.zensaren.premier.R;
import com.zensaren.premier.manager.SettingsManager;
import com.zensaren.premier.models.Constants;

/**
 * The school's contact web page, on bottom bar position 3. It uses the stats layout, and reloads
 * the page when the branch office's contact stamp changes.
 */
public class ContactActivity extends AppCompatActivity {

    /**
     * Source of the saved theme, ids and stamps; created first in onCreate because every later
     * setup step reads from it.
     */
    SettingsManager settingsManager;
    FirebaseFirestore db;
    /**
     * Kept so onDestroy can detach the Firestore listener.
     */
    ListenerRegistration branchOfficeListener;
    WebView webView;

    Toolbar myToolbar;
    AHBottomNavigation bottomNavigation;
    Button retryBtn;
    ProgressBar progressbar_webView;
    LinearLayout container_progress;
    SimpleDraweeView current_user;

    private LinearLayout mlLayoutRequestError = null;
    private Handler mhErrorLayoutHide = null;

    /**
     * Set by onReceivedError and cleared by retry and childChange; while it is true,
     * onPageFinished leaves the error panel showing.
     */
    private boolean mbErrorOccured = false;
    /**
     * Marks a load started by retry or childChange, so onPageFinished hides the error panel once
     * for that load and not for ordinary link loads.
     */
    private boolean mbReloadPressed = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsManager = new SettingsManager(this);
        // The theme must be set before setContentView, or the inflated views keep the theme the
        // screen started with.
        setTheme(settingsManager.getTheme());
        setContentView(R.layout.activity_stats);
        linkViews();
        setUpToolbar();
        setUpBottomBar(3);
        setUpWebView();
        // Firestore comes last because its first event may call childChange, which needs the
        // WebView and the progress views already bound.
        setUpFirebase();
    }

    //Vincula todos los views
    private void linkViews(){
        myToolbar = findViewById(R.id.my_toolbar);
        bottomNavigation = findViewById(R.id.ahnavigation);
        retryBtn = findViewById(R.id.btnRetry);
        webView = findViewById(R.id.web_tareas);
        progressbar_webView = findViewById( R.id.progressbar_calificaciones );
        container_progress = findViewById( R.id.progress_container );
        mlLayoutRequestError = findViewById(R.id.lLayoutRequestError);
        current_user = findViewById(R.id.current_user);

        //Acción en caso de apretar el botón reintentar
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                retry();
            }
        });
    }

    public void setUpToolbar(){
        // The toolbar's own context gets a light or dark action bar overlay matching the app
        // theme, so its title and icons contrast with the bar.
        myToolbar.getContext().setTheme(settingsManager.getTheme() == R.style.LightTheme ? R.style.ThemeOverlay_AppCompat_ActionBar :  R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
        setSupportActionBar(myToolbar);

        if ( getSupportActionBar() != null ) {
            getSupportActionBar().setTitle(" " + getResources().getString(R.string.contact_title));
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The upd query makes a new logo stamp a new URL, so an older cached logo is not reused;
        // for example school 12 with stamp 5 ends in "12.png?upd=5". Width and height of 0 skip
        // resizing.
        insertLogoInToolbar(this, Uri.parse(Constants.logoPath + settingsManager.getIdSchool() + ".png?upd=" + settingsManager.getFbLogo()), 0, 0);

        current_user.setImageURI(Uri.parse(getAvatarUrl()));

        current_user.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Intent settings_activity = new Intent(ContactActivity.this, SettingsActivity.class);
                startActivity(settings_activity);
            }
        });
    }

    /**
     * The child avatar is used only when the avatar status is "S"; otherwise the default image.
     * The upd value changes the URL so a new image is not served from cache.
     */
    private String getAvatarUrl(){
        // For example status "S", child 57 and stamp 3 give avatarPath followed by "57.png?upd=3";
        // any other status gives avatarPath followed by "0.png".
        return Constants.avatarPath + (settingsManager.getAvatarStatus().equals("S") ? settingsManager.getIdChildUser() + ".png?upd=" + settingsManager.getFbAvatar() : "0.png");
    }

    public void insertLogoInToolbar(Context context, final Uri image, int width, int height) {
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(image);
        // Resizing applies only when both sizes are positive; this screen passes 0 and 0, so the
        // logo comes at its full decoded size.
        if (width > 0 && height > 0) builder.setResizeOptions(new ResizeOptions(width, height));

        final DataSource dataSource = imagePipeline.fetchDecodedImage(builder.build(), context);
        // Callbacks run on the UI thread through the immediate executor, so the action bar icon
        // can be set directly; the data source is closed on both success and failure.
        dataSource.subscribe(new BaseBitmapDataSubscriber() {

            @Override public void onNewResultImpl(@Nullable Bitmap bitmap) {
                if (dataSource.isFinished() && bitmap != null) {
                    // The bitmap is copied because the one passed in belongs to the data source,
                    // which is closed just below.
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), Bitmap.createBitmap(bitmap));

                    if ( getSupportActionBar() != null ) {
                        getSupportActionBar().setIcon(drawable);
                    }

                    dataSource.close();
                }
            }

            @Override public void onFailureImpl(DataSource source) {
                if (source != null) { source.close(); }
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }

    public void setUpWebView() {
        // The returned WebView replaces the field, so both clients are set on whatever instance
        // setUpWebView hands back.
        webView = settingsManager.setUpWebView(webView, "D", "N", Constants.contactPath, null);
        webView.setWebViewClient( new myWebclient() );

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // The progress overlay is hidden only when loading reaches 100.
                if (progress == 100) {
                    progressbar_webView.setVisibility(View.GONE);
                    container_progress.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, progress);
            }
        });

        // hideErrorLayout posts to this handler, so it must not run before setUpWebView has.
        mhErrorLayoutHide = getErrorLayoutHideHandler();
    }

    public void retry(){
        progressbar_webView.setVisibility(View.VISIBLE);
        container_progress.setVisibility(View.VISIBLE);
        mbReloadPressed = true;
        // The error flag is cleared after the reload is requested; the WebView reports the new
        // load only through callbacks on this same thread, which cannot run before this method
        // returns.
        webView.reload();
        mbErrorOccured = false;
    }

    /**
     * Loads the contact page again with the current child's parameters; used after a child switch
     * and when the contact stamp changes.
     */
    public void childChange(){
        progressbar_webView.setVisibility(View.VISIBLE);
        container_progress.setVisibility(View.VISIBLE);
        mbReloadPressed = true;
        // If contactPath plus the child's parameters is not a full URL, the saved domain is put in
        // front to make one.
        String url = Constants.contactPath + settingsManager.getUrlParams();
        if ( !URLUtil.isValidUrl(url) ) {
            url = settingsManager.getFbDomain() + url;
        }
        webView.loadUrl(url);
        mbErrorOccured = false;
    }

    private void showErrorLayout() {
        mlLayoutRequestError.setVisibility(View.VISIBLE);
    }

    private void hideErrorLayout() {
        // The message code is never read by the handler; the call only delays hiding the panel by
        // 200 ms.
        mhErrorLayoutHide.sendEmptyMessageDelayed(10000, 200);
    }

    private Handler getErrorLayoutHideHandler() {
        return new Handler(new Handler.Callback() {
            public boolean handleMessage(@NonNull Message message) {
                // Any message hides the panel, whatever its code.
                mlLayoutRequestError.setVisibility(View.GONE);
                return true;
            }
        });
    }

    public void setUpFirebase() {
        db = FirebaseFirestore.getInstance();
        getBranchOfficeFirebase();
    }

    /**
     * A contact stamp that differs from the saved one reloads the page, and the new stamp is
     * saved so the same change does not reload it again.
     */
    public void getBranchOfficeFirebase() {
        // The document id is the saved branch office id as text. The listener fires first with the
        // document as it is now, so a stamp that changed while the screen was closed also reloads
        // the page.
        branchOfficeListener = db.collection("branchOffices").document(String.valueOf(settingsManager.getIdBranchOffice()))
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                        try {
                            if (e != null) {
                                Crashlytics.log("Code 603 - Branch office " + settingsManager.getIdBranchOffice() + " - firestore expection");
                                Crashlytics.logException(e);
                                return;
                            }

                            // A missing document is thrown here so it lands in the catch below and
                            // is logged like the other read failures.
                            if (snapshot == null || !snapshot.exists()) throw new NullPointerException("Code 601 - Branch Office " + settingsManager.getIdBranchOffice() + " - Firebase document does not exist ");

                            Log.d("Current data: ", "" + snapshot.getData());

                            // A missing "contact" field makes toString throw, which the catch
                            // logs, and the page is left as it is.
                            String contact = snapshot.get("contact").toString().trim();

                            // The stamp is saved before reloading, so a repeated event with the
                            // same value does nothing.
                            if (!settingsManager.getFbContact().equals(contact)) {
                                settingsManager.setFbContact(contact);
                                childChange();
                            }
                        } catch (Exception ex) {
                            Crashlytics.log("Code 602 - Branch office " + settingsManager.getIdBranchOffice() + " - Firebase value in branch office document is null");
                            Crashlytics.logException(ex);
                        }
                    }
                });
    }

    private void setUpBottomBar(int posicionRecursoMenu){
        settingsManager.setUpBottomBar(bottomNavigation, posicionRecursoMenu).setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override public boolean onTabSelected(int position, boolean wasSelected) {
                // Tabs 0, 1 and 2 open other screens and close this one without animation; tab 3
                // is this screen.
                if ( position == 2 ) {
                    Intent nav_activity = new Intent(ContactActivity.this, MainActivity.class);
                    startActivity(nav_activity);
                    overridePendingTransition(0, 0);
                    nav_activity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                } else if ( position == 1 ) {
                    Intent nav_activity = new Intent(ContactActivity.this, FunctionsActivity.class);
                    startActivity(nav_activity);
                    overridePendingTransition(0, 0);
                    nav_activity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                } else if ( position == 0 ) {
                    Intent nav_activity = new Intent(ContactActivity.this, StatsActivity.class);
                    startActivity(nav_activity);
                    overridePendingTransition(0, 0);
                    nav_activity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                }
                // A tap on tab 3, this screen, matches no branch and only returns true.
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back walks the web page history first; only when no history is left does it open the
        // main screen and close this one.
        if (webView.canGoBack()){
            webView.goBack();
        } else {
            Intent nav_activity = new Intent(ContactActivity.this, MainActivity.class);
            startActivity(nav_activity);
            overridePendingTransition(0, 0);
            nav_activity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
        }
    }

    private void updateAvatar(){
        try {
            // Called after a child switch so the toolbar avatar follows the newly selected child;
            // a failure is logged and the old image stays.
            current_user.setImageURI( Uri.parse( getAvatarUrl() ) );
        } catch (Exception ex) {
            ex.printStackTrace();
            Crashlytics.log("Code 701 - User " + settingsManager.getIdParentUser() + " - On resume activity failed (after settings activity) in updateAvatar()");
            Crashlytics.logException(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if ( settingsManager.getHasChildSwitch() ) {
            // The flag is cleared before reloading, so the switch is handled once and not again on
            // every later resume.
            settingsManager.setHasChildSwitch(false);
            childChange();
            updateAvatar();
        }

        // A school, language or theme change needs a full restart to apply the new domain, strings
        // and theme.
        if ( settingsManager.getHasSchoolSwitch() || settingsManager.getHasLanguageSwitch() || settingsManager.getHasThemeSwitch() ) {
            // The flags are cleared before restarting; left set, the new instance's onResume would
            // see them and restart again without end.
            settingsManager.setHasSchoolSwitch(false);
            settingsManager.setHasLanguageSwitch(false);
            settingsManager.setHasThemeSwitch(false);
            finish();
            // Finishing and starting the same intent rebuilds the screen, so onCreate applies the
            // new theme, strings and domain.
            startActivity(getIntent());
        }
    }

    public class myWebclient extends WebViewClient {

        public void onPageFinished(WebView view, String url) {
            // The error panel is hidden only after a load started by retry or a reload that
            // reported no error.
            if ( !mbErrorOccured && mbReloadPressed ) {
                hideErrorLayout();
                mbReloadPressed = false;
            }
            super.onPageFinished(view, url);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Set before the panel shows, so the onPageFinished that follows a failed load keeps
            // it visible.
            mbErrorOccured = true;
            showErrorLayout();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // tel:, mailto:, geo: and the other prefixes are handed to their apps; any other link
            // loads here with the progress shown again.
            if ( !settingsManager.hasUrlPrefix(url) ) {
                progressbar_webView.setVisibility(View.VISIBLE);
                container_progress.setVisibility(View.VISIBLE);
                view.loadUrl(url);

                // Both branches return true, so the WebView never follows a link on its own; for a
                // prefixed link nothing is loaded here.
                return true;
            } else {
                return true;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detached here so snapshot events stop calling childChange on a destroyed screen.
        branchOfficeListener.remove();
    }
}
