/*
 * Displays a list of photos received through the launching intent in a full-screen ViewPager, with
 * a toolbar and a status caption that the user toggles by tapping. A single Handler runs delayed
 * runnables that hide or restore the system bars, the toolbar and the caption, and each path
 * cancels the other's pending runnable. The page listener keeps currentItemPosition,
 * current_status, currentIsLiked and currentPhotoId in step with the visible page, and the like
 * and share buttons read these fields. A like is posted to the server with Volley, and the user
 * picks which children to credit when the local child table holds more than one. Sharing saves a
 * snapshot of the pager as a JPEG and sends it through a FileProvider URI.
 */
package com.zensaren.premier.ui.activites;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zensaren.premier.R;
import com.zensaren.premier.extensions.FullScreenInterface;
import com.zensaren.premier.manager.CoreDataManager;
import com.zensaren.premier.manager.SettingsManager;
import com.zensaren.premier.models.FeedItem;
import com.zensaren.premier.models.PhotoItem;
import com.zensaren.premier.services.MyApplication;
import com.zensaren.premier.ui.adapters.PhotosPagerAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GallerySliderActivity extends AppCompatActivity implements FullScreenInterface{


    /**
     * Status text of the current photo, set while paging. When it is null or empty, the caption
     * panel stays hidden.
     */
    String current_status ;
    /**
     * Only the first delayed show writes current_status into the caption, with a leading newline.
     * After that the page listener keeps the text up to date.
     */
    Boolean isFirstTouch = true;
    /**
     * Whether or not the system UI should be auto-hidden after
     * {@link #AUTO_HIDE_DELAY_MILLIS} milliseconds.
     */
    private static final boolean AUTO_HIDE = true;

    /**
     * If {@link #AUTO_HIDE} is enabled, the number of milliseconds to wait after
     * user interaction before hiding the system UI.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    /**
     * Delay in milliseconds between UI widget updates
     * and a change of the status and navigation bar.
     */
    private static final int UI_ANIMATION_DELAY = 300;
    /**
     * Created on the thread that constructs the activity, so every runnable posted here runs there
     * in post order. All runnables share this handler, which lets removeCallbacks cancel one from
     * another.
     */
    private final Handler mHideHandler = new Handler();
    private View imageStatusView;
    private ViewPager viewPager;
    /**
     * Starts true in onCreate. toggle reads it to pick hide or show, hide sets it false and show
     * sets it true.
     */
    private boolean mVisible;
    /**
     * Posted by hide with a delay of UI_ANIMATION_DELAY and cancelled by show. Without that
     * cancellation, a quick hide-then-show would still switch the bars to immersive sticky mode
     * afterwards.
     */
    private final Runnable mHidePart2Runnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // Delayed removal of status and navigation bar
            viewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        }
    };
    /**
     * Posted by show with a delay of UI_ANIMATION_DELAY and cancelled by hide. It restores the
     * caption and toolbar after the system bars have had time to reappear.
     */
    private final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run() {
            // Delayed display of UI elements; a photo without status keeps the panel hidden.
            imageStatusView.setVisibility(current_status != null && !current_status.equals("") ? View.VISIBLE : View.INVISIBLE);
            if (isFirstTouch){
            imageStatusText.setText("\n"+current_status);
            isFirstTouch = false;
            }
            if (myToolbar != null) {

                // This runs after show has made the status bar visible again, so the top of the
                // visible display frame equals the status bar height, and the toolbar is pushed
                // down by that amount.
                Rect rectangle = new Rect();
                Window window = getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                statusBarHeight = rectangle.top;


                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) myToolbar.getLayoutParams();
                marginParams.topMargin = statusBarHeight;

                // In landscape the navigation bar sits at a side, so the toolbar is inset by the
                // bar width on both sides. For example, a real width of 1920 and a usable width of
                // 1794 give 126 px left and right.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    marginParams.rightMargin = softKeysHeight;
                    marginParams.leftMargin = softKeysHeight;
                } else {
                    marginParams.rightMargin = 0;
                    marginParams.leftMargin = 0;
                }
                myToolbar.setVisibility(View.VISIBLE);

            }

        }
    };
    /**
     * Touch listener to use for in-layout UI controls to delay hiding the
     * system UI.
     */
    private final View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        // Returns false so the touch still reaches the view. Each touch only restarts the
        // three-second auto-hide timer.
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (AUTO_HIDE) {
                delayedHide(AUTO_HIDE_DELAY_MILLIS);
            }
            return false;
        }
    };
    /**
     * Posted only through delayedHide, which keeps at most one pending instance.
     */
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    /**
     * Caption text view inside imageStatusView.
     */
    TextView imageStatusText;
    /**
     * The list is shared with the pager adapter. Like actions change the like flag of its entries
     * in place, so a page keeps its state when revisited.
     */
    ArrayList<PhotoItem> photoItems;
    Toolbar myToolbar;
    String title;
    SettingsManager settingsManager;
    CoreDataManager mainDB;

    /**
     * Navigation bar size in pixels, measured once in onPostCreate and used for toolbar side
     * margins in landscape.
     */
    int softKeysHeight;
    int statusBarHeight;
    PhotosPagerAdapter pagerAdapter;
    /**
     * Index of the page the listener last reported. The like handlers use it to update the
     * matching PhotoItem.
     */
    int currentItemPosition;
    /**
     * Start page, parsed from the intent's "position" extra.
     */
    int initialPosition;
    FeedItem item;
    /**
     * "S" means the current photo is liked. Any other value is treated as not liked.
     */
    String currentIsLiked;
    int currentPhotoId;
    /**
     * Child names and ids, filled at the same index by getChildCount. selectChildrenId collects
     * the ids ticked in the dialog.
     */
    ArrayList<String> childrenList ;
    ArrayList<Integer> idChildrenList;
    ArrayList<Integer> selectChildrenId;
    ImageView likeImg;
    ImageView shareBtn;
    /**
     * Once true, getChildCount returns the cached childCount without querying the database again.
     */
    boolean isChildListLoaded = false;
    int childCount = 0;

    /**
     * Order matters here. linkViews must run before the toolbar, listeners and pager use the
     * views, getIntentData must run before setUpViewPager, and the child lists must exist before
     * any like click.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_slider);

        linkViews();
        settingsManager = new SettingsManager(this);
        mainDB = new CoreDataManager(this);
        getIntentData();
        setUpToolbar();
        viewChangeListeners();
        this.childrenList = new ArrayList<>();
        this.idChildrenList = new ArrayList<>();
        this.selectChildrenId = new ArrayList<>();
        setUpViewPager();
        mVisible = true;

        // Any value other than "S" from the settings removes the like or share button from the
        // layout.
        if(!settingsManager.getFbLikes().equals("S")){
            likeImg.setVisibility(View.GONE);
        }
        if(!settingsManager.getFbShare().equals("S")){
            shareBtn.setVisibility(View.GONE);
        }
    }

    /**
     * The position arrives as a string and must be a decimal number. Otherwise parseInt throws
     * NumberFormatException and onCreate fails.
     */
    public void getIntentData() {
        photoItems = this.getIntent().getParcelableArrayListExtra("photoItems");
        initialPosition = Integer.parseInt(this.getIntent().getStringExtra("position"));
        title = this.getIntent().getStringExtra("title");
    }

    /**
     * The toolbar becomes the action bar. Its up arrow is handled in onOptionsItemSelected, which
     * finishes the activity.
     */
    public void setUpToolbar() {
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * The soft-key size is measured once the layout exists. The first hide is then scheduled 500
     * ms later.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        softKeysHeight = getSoftButtonsBarHeight();
        // Trigger the initial hide() shortly after the activity has been
        // created.
        delayedHide(500);
    }

    /**
     * Finds the navigation bar size as the difference between the real display size and the size
     * available to the app, along the height in portrait and the width otherwise. For example, a
     * real height of 1920 and a usable height of 1794 give 126. The result is 0 when no bar takes
     * up space.
     */
    @SuppressLint("NewApi")
    private int getSoftButtonsBarHeight() {
        // getRealMetrics is only available with API 17 and +
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int usableHeight = metrics.heightPixels;
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;

            if (realHeight > usableHeight)
                return realHeight - usableHeight;
            else
                return 0;
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int usableWidth = metrics.widthPixels;
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int realWidth = metrics.widthPixels;
            if (realWidth > usableWidth)
                return realWidth - usableWidth;
            else
                return 0;
        }
    }

    /**
     * Wires the share, like and pager listeners. Every handler reads the current-page fields kept
     * by the page listener.
     */
    public void viewChangeListeners() {
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkPermissions()) {
                    shareImg();
                }
            }
        });

        likeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Removing a like always targets the id from getIdChildUser. The icon and the
                // PhotoItem flag change at once without waiting for the request, and a failed
                // request only shows a toast.
                if (currentIsLiked.equals("S")) {//Quitar el like
                    saveLikes(settingsManager.getIdChildUser(), currentPhotoId, "N");
                    likeImg.setColorFilter(Color.WHITE);
                    currentIsLiked = "N";
                    photoItems.get(currentItemPosition).setLike("N");
                } else {//Agregar el like
                    // With more than one stored child, the user chooses in a dialog whose like is
                    // recorded. With one or none, the like goes to getIdChildUser directly.
                    if (getChildCount() > 1) {
                        showChildrenDialog();
                    } else {
                        saveLikes(settingsManager.getIdChildUser(), currentPhotoId, "S");
                        likeImg.setColorFilter(ContextCompat.getColor(GallerySliderActivity.this, R.color.favorite), PorterDuff.Mode.SRC_IN);
                        currentIsLiked = "S";
                        photoItems.get(currentItemPosition).setLike("S");
                    }

                }
            }
        });
        viewPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle();
            }
        });

        // onPageScrolled also fires when setCurrentItem settles the first page, which fills the
        // current-page fields at startup. Its position is the page at the left edge, so the fields
        // follow that page during a swipe and end on the shown page when scrolling stops.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                currentItemPosition = position;
                current_status = photoItems.get(currentItemPosition).getStatus();
                currentIsLiked = photoItems.get(currentItemPosition).getLike();
                currentPhotoId = photoItems.get(currentItemPosition).getId();
                if (current_status != null && !current_status.equals("")) {
                    imageStatusView.setVisibility(View.VISIBLE);
                    imageStatusText.setText(current_status);
                } else {
                    imageStatusView.setVisibility(View.INVISIBLE);
                }
                if (currentIsLiked.equals("S")) {
                    likeImg.setColorFilter(ContextCompat.getColor(GallerySliderActivity.this, R.color.favorite), PorterDuff.Mode.SRC_IN);
                } else {
                    likeImg.setColorFilter(Color.WHITE);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * On API 23 and later with write storage denied, a dialog offers to request the permissions
     * and false is returned, so nothing is shared. The request answers asynchronously, so sharing
     * needs another tap after it is granted. Below API 23 this always returns true.
     */
    public boolean checkPermissions() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)) {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.web_permission_title))
                    .setMessage(getResources().getString(R.string.web_permission_msg))
                    .setPositiveButton(getResources().getString(R.string.web_check_permissions), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            checkPermissionForWriteExternalStorage(GallerySliderActivity.this);

                            // The read request uses code 3, separate from the combined request
                            // with code 1 made just before it.
                            if (!checkPermissionForReadExternalStorage()) {
                                try {
                                    requestPermissionForReadExternalStorage();
                                } catch (Exception e) {
                                    Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    })
                    .show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * The first call reads every row of table_child into the parallel name and id lists and counts
     * them. Later calls return the cached count, so the lists are filled only once.
     */
    public int getChildCount() {
        if (!this.isChildListLoaded) {
            Cursor res = mainDB.getAllData("table_child", "", null);
            childCount = 0;
            while (res.moveToNext()) {

                // Column 1 holds the child id and column 4 the display name. The two lists are
                // filled at the same index, which lets the dialog map a checked row back to its
                // id.
                int idChild = res.getInt(1);
                String childName = res.getString(4);
                this.childrenList.add(childName);
                this.idChildrenList.add(idChild);
                childCount = childCount+1;
            }
            res.close();
            this.isChildListLoaded = true;

        }
        return this.childCount;
    }

    /**
     * The dialog rows use the same order as childrenList, so a row index maps through
     * idChildrenList to a child id.
     */
    public void showChildrenDialog() {
        // The dialog opens with nothing checked, so neither does the selection.
        selectChildrenId.clear();

        CharSequence[] childNames = this.childrenList.toArray(new CharSequence[this.childrenList.size()]);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(GallerySliderActivity.this);
        builder.setTitle("¿Quién aparece en esta foto?")
                .setMultiChoiceItems(childNames, null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // A tick adds the child's id and an untick removes its last occurrence.
                        // The list therefore holds the ids that are ticked when Guardar is
                        // pressed.
                        if (isChecked) {
                            // Si la opción fue seleccionada, se agrega su ID a la lista
                            // de IDs seleccionadas.
                            selectChildrenId.add(idChildrenList.get(which));
                        } else if (selectChildrenId.contains(idChildrenList.get(which))) {
                            // Si la opción fue deseleccionada, se remueve su ID de la lista
                            // de IDs seleccionadas.
                            int indexToRemove = selectChildrenId.lastIndexOf(idChildrenList.get(which));
                            selectChildrenId.remove(indexToRemove);
                        }
                    }
                })
                .setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
                    // One request is sent per selected id. If none is ticked, no request is sent,
                    // but the icon and PhotoItem are still marked as liked.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Guarda un like por cada ID seleccionada.
                        for (int i = 0; i < selectChildrenId.size(); i++) {
                            saveLikes(selectChildrenId.get(i), currentPhotoId, "S");
                        }
                        selectChildrenId.clear();
                        likeImg.setColorFilter(ContextCompat.getColor(GallerySliderActivity.this, R.color.favorite), PorterDuff.Mode.SRC_IN);
                        currentIsLiked = "S";
                        photoItems.get(currentItemPosition).setLike("S");
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        // Mostrar el diálogo.
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Posts a JSON body with the parent user id, the target user id, the photo id and type "S"
     * (like) or "N" (unlike). It goes on the application-wide Volley queue, so it returns at once.
     * A success is only logged, and a failure shows a toast.
     */
    public void saveLikes(int idUser, int idPhoto, final String type) {
        Map<String, String> params = new HashMap<>();
        params.put("id_user_main", String.valueOf(settingsManager.getIdParentUser()));
        params.put("id_user", String.valueOf(idUser));
        params.put("id_photo", String.valueOf(idPhoto));
        params.put("type", type);
        JSONObject jsonPost = new JSONObject(params);
        // The path is appended directly, so the configured domain has to end with a slash.
        String url = settingsManager.getFbDomain() + "api/v2/gallery/likes/";
        JsonObjectRequest likeRequest = new JsonObjectRequest(Request.Method.POST, url, jsonPost, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("CallHttp", "Response: " + response.toString());
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(GallerySliderActivity.this, "Ocurrió un error al conectarse al servidor", Toast.LENGTH_LONG).show();
                    }
                });

        MyApplication.getInstance().addToRequestQueue(likeRequest);

    }

    /**
     * The adapter receives the photo list and the server domain, and the pager opens on the page
     * taken from the intent.
     */
    public void setUpViewPager() {
        pagerAdapter = new PhotosPagerAdapter(this, this, photoItems, settingsManager.getFbDomain());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(initialPosition);
    }

    /**
     * Recomputes the toolbar side margins for the new orientation only while the toolbar is
     * visible. The top margin and softKeysHeight are kept as they were.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (myToolbar != null) {
            if (myToolbar.getVisibility() == View.VISIBLE) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) myToolbar.getLayoutParams();
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    marginParams.leftMargin = marginParams.rightMargin = softKeysHeight;
                } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    marginParams.rightMargin = 0;
                    marginParams.leftMargin = 0;
                }
            }
        }
    }

    /**
     * Must run before any other setup, since every later step uses these view fields.
     */
    private void linkViews() {
        myToolbar = findViewById(R.id.my_toolbar);
        likeImg = findViewById(R.id.like);
        imageStatusView = findViewById(R.id.fullscreen_content_controls);
        imageStatusText = findViewById(R.id.status);
        viewPager = findViewById(R.id.view_pager);

        shareBtn = findViewById(R.id.share);

    }

    /**
     * FullScreenInterface callback. It toggles the chrome just like a tap on the pager.
     */
    @Override
    public void clickOnImageEvent() {
        toggle();
    }

    /**
     * Returns false below API 23 whatever the install-time grants are, because the version check
     * comes first.
     */
    public boolean checkPermissionForReadExternalStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && PackageManager.PERMISSION_GRANTED == checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public void requestPermissionForReadExternalStorage() throws Exception {
        try {
            // Request code 3 is used for the read request, while
            // checkPermissionForWriteExternalStorage uses 1.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    3);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Requests read and write together with request code 1, only when write is not granted yet.
     * The method returns without waiting for the user's answer.
     */
    public static void checkPermissionForWriteExternalStorage(Activity activity) {
        String[] PERMISSIONS_STORAGE = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // Check if we have write permission
        int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    1
            );
        }
    }

    /**
     * Snapshots what the pager currently draws, saves it as a JPEG at quality 100 under
     * DCIM/Camera, and opens a share chooser for it. Any failure shows the exception message in a
     * toast instead.
     */
    public void shareImg() {
        try {
            View v = viewPager;
            v.setDrawingCacheEnabled(true);
            // The name uses fourteen timestamp digits down to the second, so two shares within the
            // same second reuse one file name and the second overwrites the first.
            final String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            File externalStorage = Environment.getExternalStorageDirectory();
            File file = new File(externalStorage.getAbsolutePath() + "/DCIM/Camera/img" + timeStamp + ".jpg");

            // The RGB_565 copy is made before destroyDrawingCache releases the cached bitmap. If
            // the cache is null, the call throws NullPointerException and the outer catch reports
            // it.
            Bitmap b = v.getDrawingCache(true).copy(Bitmap.Config.RGB_565, false);
            v.destroyDrawingCache();
            try {
                // If writing fails, a toast is shown and nothing is shared.
                file.createNewFile();
                FileOutputStream ostream = new FileOutputStream(file);
                b.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                ostream.close();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getBaseContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            // The authority string must match a provider declared in the manifest, or
            // getUriForFile throws. The outer catch then logs the error and tells the user.
            Uri fileUri = FileProvider.getUriForFile(this, "com.zensaren.zensaren.provider", file);
            share.putExtra(Intent.EXTRA_STREAM, fileUri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Besides the intent flag, read access to the URI is granted to every package that can
            // receive an image with ACTION_SEND.
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                grantUriPermission(resolveInfo.activityInfo.packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivity(Intent.createChooser(share, "Share via"));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getBaseContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called from a pager tap and from clickOnImageEvent, switching on mVisible.
     */
    public void toggle() {
        if (mVisible) {
            hide();
        } else {
            show();
        }
    }

    /**
     * The toolbar and caption disappear at once, and the system bars go 300 ms later. Cancelling a
     * pending show first stops it from bringing the caption and toolbar back after this hide.
     */
    private void hide() {
        // Hide UI first
        if (myToolbar != null) {
            myToolbar.setVisibility(View.GONE);
        }
        imageStatusView.setVisibility(View.GONE);
        mVisible = false;

        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.removeCallbacks(mShowPart2Runnable);

        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);

    }

    /**
     * The system bars and toolbar come back at once, the caption and toolbar margins 300 ms later.
     * A pending immersive switch is cancelled so the bars stay visible.
     */
    @SuppressLint("InlinedApi")
    private void show() {
        // Show the system bar
        viewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        mHideHandler.removeCallbacks(mHidePart2Runnable);
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY);
        myToolbar.setVisibility(View.VISIBLE);
        mVisible = true;
    }

    /**
     * Schedules a call to hide() in delay milliseconds, canceling any
     * previously scheduled calls.
     */
    private void delayedHide(int delayMillis) {
        // Clearing the earlier post leaves a single pending hide, timed from this call.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Queues a hide one second later, replacing any pending one.
        delayedHide(1000);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes the viewer, and the item is still passed to the superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
