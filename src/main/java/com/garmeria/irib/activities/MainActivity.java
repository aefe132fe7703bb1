/*
 * Hosts the app's main screen: fragments are swapped into one container, a navigation drawer lists
 * menu resource items with services loaded from the database, and an offline banner follows the
 * shared ApiConfig.networkState flag. onCreate must call initViews before the toolbar, drawer,
 * menu and fragment setup, because those steps read the view fields it assigns. The home fragment
 * is always added under the tag "Service", which onBackPressed and onMessageEvent use to recognise
 * the root screen. An update check can download an APK, and a FileHolder event later installs it.
 * The connectivity receiver and EventBus are registered in onStart and removed in onStop, so
 * events are delivered only while the activity is started.
 */
package com.garmeria.irib.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.garmeria.irib.API.ApiClient;
import com.garmeria.irib.API.ApiConfig;
import com.garmeria.irib.API.UpdateResponse;
import com.garmeria.irib.R;
import com.garmeria.irib.adapter.ExpandableMenuAdapter;
import com.garmeria.irib.config.Language;
import com.garmeria.irib.fragments.HomeFragment;
import com.garmeria.irib.fragments.NewsDetailFragment;
import com.garmeria.irib.fragments.NotifyFragment;
import com.garmeria.irib.model.BaseModel;
import com.garmeria.irib.model.CategoryModel;
import com.garmeria.irib.model.NotifyModel;
import com.garmeria.irib.model.ServiceModel;
import com.garmeria.irib.notification.NotificationService;
import com.garmeria.irib.notification.UploadService;
import com.garmeria.irib.util.AlertFactory;
import com.garmeria.irib.util.AppSettings;
import com.garmeria.irib.util.ConnectivityHelper;
import com.garmeria.irib.util.DatabaseEvent;
import com.garmeria.irib.util.DownloadConstants;
import com.garmeria.irib.util.FileHolder;
import com.garmeria.irib.util.FileUtils;
import com.garmeria.irib.util.VersionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends BaseActivity {
    /**
     * Request code for the storage permission asked for during the update flow; when it is
     * granted, onRequestPermissionsResult runs checkForUpdate again, which shows the update dialog
     * anew.
     */
    private static final int UPDATE_PERMISSION_CODE = 1002;
    /**
     * Request code that installApk passes to startActivityForResult when it opens the package
     * installer on Android N and later.
     */
    private static final int ANDROID_7_PACKAGE_INSTALLER_CODE = 501;

    /**
     * Bundles keyed by string; onBackPressed removes every key containing "category" when the user
     * returns to the root screen, and onDestroy clears the whole map.
     */
    public final HashMap<String, Bundle> bundleCache = new HashMap<>();
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public FragmentManager fragmentManager;
    public DrawerLayout drawerLayout;
    public Toolbar toolbar;
    public ActionBar actionBar;
    public ActionBarDrawerToggle drawerToggle;
    public NavigationView navigationView;
    public ExpandableListView navigationList;
    public RelativeLayout internetLayout;
    /**
     * Counts back presses on the root screen: 0 before the exit snackbar is shown and 1 while it
     * is visible. The snackbar's dismissal resets it to 0.
     */
    private int backPressCount = 0;

    /**
     * Copies connectivity into the static ApiConfig.networkState (1 when any connection type
     * exists, 0 for none) and hides or shows the offline banner to match. It is registered only
     * between onStart and onStop.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityHelper.getConnectionType(context) != ConnectivityHelper.TYPE_NONE) {
                ApiConfig.networkState = 1;
                setInternetIndicatorVisible(false);

            } else {
                ApiConfig.networkState = 0;
                setInternetIndicatorVisible(true);
            }
        }
    };

    /**
     * checkForUpdate can run before the views exist because its dialog is shown from an
     * asynchronous callback. The home fragment is shown without a back stack entry, and
     * handleNotificationIntent runs last so any screen it opens appears on top of home.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The true flag lets the saved theme's style override attributes already in the activity
        // theme.
        getTheme().applyStyle(AppSettings.getAppTheme(this).getStyleId(), true);
        // Starts the notification service only when it is not already running and the setting
        // enables it.
        startServiceIfNeeded(NotificationService.class);
        checkForUpdate();
        updateLayoutDirection();
        initViews();
        setupNavigationMenu();
        setupToolbar();
        setupDrawerToggle();
        showOfflineIndicator();
        showFragment(new HomeFragment(), null, false, "Service");
        showGuideIfFirstRun();
        handleNotificationIntent();
    }

    private void registerConnectivityReceiver() {
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void unregisterConnectivityReceiver() {
        unregisterReceiver(connectivityReceiver);
    }

    /**
     * Shows the banner for the state known at startup; later changes arrive through
     * connectivityReceiver.
     */
    private void showOfflineIndicator() {
        if (ApiConfig.networkState == 0) {
            setInternetIndicatorVisible(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle after state restore so the drawer icon matches whether the drawer is
        // open.
        drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // showFragment locks the drawer closed on expanded screens, so there the home button
            // acts as back. Elsewhere it toggles the drawer open or closed.
            case android.R.id.home: {
                if (drawerLayout.getDrawerLockMode(Gravity.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
                    onBackPressed();
                } else if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }

                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first, and this press does nothing else.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            // The root screen is found by the "Service" tag given in onCreate and onMessageEvent.
            Fragment fragment = fragmentManager.findFragmentByTag("Service");
            if (fragment.isVisible()) {
                // Two presses exit: the first shows the snackbar and sets the count to 1. A second
                // press while the snackbar is visible calls finishAffinity, which finishes this
                // activity and those below it in the task with the same affinity.
                if (backPressCount == 1) {
                    android.support.v4.app.ActivityCompat.finishAffinity(this);
                } else {
                    Snackbar.make(findViewById(android.R.id.content), "برای خروج از برنامه دوباره دکمه بازگشت را بزنید", Snackbar.LENGTH_LONG)
                            .setCallback(new Snackbar.Callback() {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    backPressCount = 0;
                                }
                            })
                            .show();
                    backPressCount++;
                }
            } else {
                // Fewer than two back stack entries means this pop returns to home, so the logo
                // toolbar is restored, the drawer is unlocked and cached category bundles are
                // dropped. For example, home then detail gives 1 entry, so back restores. Home,
                // list, detail gives 2 entries, so back returns to the list and leaves the toolbar
                // as it is.
                if (fragmentManager.getBackStackEntryCount() < 2) {
                    ActionBar actionBar = getSupportActionBar();

                    if (actionBar != null) {
                        actionBar.setDisplayShowHomeEnabled(true);
                        actionBar.setDisplayShowTitleEnabled(false);
                        actionBar.setLogo(R.drawable.logo1);
                    }
                    drawerToggle.syncState();
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                    // Keys are gathered first and removed afterwards, because removing from the
                    // map while iterating its keySet would throw ConcurrentModificationException.
                    List<String> keysToRemove = new ArrayList<>();
                    for (String key : bundleCache.keySet()) {
                        if (key.contains("category")) {
                            keysToRemove.add(key);
                        }
                    }

                    for (String key : keysToRemove) {
                        bundleCache.remove(key);
                    }
                }
                // Pops the top back stack entry, which shows the fragment it replaced.
                super.onBackPressed();
            }
        }
    }

    /**
     * Sets the window right-to-left when Language.code is "fa" and left-to-right for any other
     * code. onCreate, onStart and onResume all call it, so a language change takes effect when the
     * activity returns.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void updateLayoutDirection() {

        if (Language.code.equals("fa")) {
            // persian
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            } else {
                ViewCompat.setLayoutDirection(getWindow().getDecorView(), ViewCompat.LAYOUT_DIRECTION_RTL);
            }

        } else {
            // english
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } else {
                ViewCompat.setLayoutDirection(getWindow().getDecorView(), ViewCompat.LAYOUT_DIRECTION_LTR);
            }
        }

    }

    /**
     * Replaces the container's fragment under the given tag. An expanded screen is pushed onto the
     * back stack, gets an up arrow and a title, and locks the drawer closed, which makes the home
     * button act as back. A non-expanded screen adds no back stack entry and keeps the drawer
     * toggle.
     */
    public void showFragment(Fragment fragment, String title, boolean isExpanded, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.main_container, fragment, tag);
        ActionBar actionBar = getSupportActionBar();
        if (isExpanded) {
            transaction.addToBackStack(null);
            if (actionBar != null) {

                actionBar.setHomeAsUpIndicator(R.drawable.ic_action_arrow_right);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayShowHomeEnabled(false);
                // An empty title keeps whatever title the action bar already shows.
                if (!title.equals("")) {
                    actionBar.setTitle(title);
                }
            }
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            drawerToggle.syncState();
        }
        // commit schedules the transaction to run later on the main thread; it does not run
        // immediately.
        transaction.commit();

    }

    /**
     * Resolves the string resource and passes a null tag, so the fragment cannot be found by tag
     * later.
     */
    public void showFragment(Fragment fragment, int titleId, boolean isExpanded) {
        showFragment(fragment, getResources().getString(titleId), isExpanded, null);
    }

    public void showFragment(Fragment fragment, String title, boolean isExpanded) {
        showFragment(fragment, title, isExpanded, null);
    }

    /**
     * Opens a screen from the launching intent's "Breaking" extra. "single" opens the detail view
     * of the stored NotifyModel with id itemId and marks it seen first. "group" opens the
     * NotifyFragment list. Any other value does nothing, and so does an itemId of 0, which is also
     * the default when the extra is missing.
     */
    public void handleNotificationIntent() {
        if (getIntent().getExtras() != null) {
            if (getIntent().getStringExtra("Breaking") != null && getIntent().getStringExtra("Breaking").equals("single")) {
                final int itemId = getIntent().getExtras().getInt("itemId", 0);
                if (itemId != 0) {
                    final NotifyModel notify = BaseModel.newFindById(NotifyModel.class, itemId);
                    notify.setSeen(true);
                    notify.save();
                    // A background thread waits one second and then posts the transaction to the
                    // main looper, because fragment and view work must run on the main thread. The
                    // screen therefore opens about a second after the home screen from onCreate.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            Handler mainHandler = new Handler(getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    showFragment(NewsDetailFragment.newInstance(notify), getResources().getString(R.string.nav_breaking), true);
                                }
                            };
                            mainHandler.post(myRunnable);
                        }

                    });
                    thread.start();
                }

            } else if (getIntent().getStringExtra("Breaking") != null && getIntent().getStringExtra("Breaking").equals("group")) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Handler mainHandler = new Handler(getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                showFragment(new NotifyFragment(), R.string.nav_breaking, true);
                            }
                        };
                        mainHandler.post(myRunnable);
                    }
                });
                thread.start();
            }
        }
    }

    public void setupDrawerToggle() {
        // With the toggle registered as a drawer listener, its icon follows the drawer as it
        // slides.
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    public void setupToolbar() {
        toolbar.setTitleTextColor(Color.WHITE);
        // When the toolbar's first child is an ImageView, tapping it opens a fixed web page with
        // an ACTION_VIEW intent.
        if (toolbar.getChildAt(0) instanceof ImageView) {
            toolbar.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://www.broadcaster.example"));
                    startActivity(i);
                }
            });
        }
        // Only after setSupportActionBar does getSupportActionBar return this toolbar's action
        // bar, which the field keeps for later use.
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    public void startServiceIfNeeded(Class<? extends Service> service) {
        if (!isServiceRunning(service) && AppSettings.isServiceEnabled(this)) {
            startService(new Intent(this, service));
        }
    }

    private boolean isServiceRunning(Class<? extends Service> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches the service by class name among the services that ActivityManager reports as
        // running.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void initViews() {
        fragmentManager = getSupportFragmentManager();

        drawerLayout = findViewById(R.id.drawerlayout);

        toolbar = findViewById(R.id.main_toolbar);
        // This toggle constructor takes no Toolbar argument, so it drives the action bar's home
        // button that setupToolbar installs later.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);

        navigationView = findViewById(R.id.navigation_view);

        navigationList = findViewById(R.id.navigation_custom1);

        // Setup internet connection indicator
        internetLayout = findViewById(R.id.main_internet);
        // Tapping the banner spins its image once. When the spin ends, the banner is hidden only
        // if the receiver has meanwhile set the state to connected.
        internetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ImageView image = v.findViewById(R.id.main_internet_image);
                Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.rotate_reverse);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (ApiConfig.networkState == 1) {
                            setInternetIndicatorVisible(false);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                image.startAnimation(animation);
            }
        });
    }

    public void setInternetIndicatorVisible(boolean visible) {
        // Does nothing until initViews has assigned internetLayout.
        if (internetLayout != null) {
            if (visible) {
                internetLayout.setVisibility(View.VISIBLE);
            } else {
                internetLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the drawer from a menu resource that is inflated into a MenuBuilder but never shown.
     * The LinkedHashMap keeps insertion order, so the list shows menu items 0 to 4, then each
     * database service in ORDER_NO order, then the remaining menu items. For example, 8 menu items
     * and 3 services give 11 groups: items 0 to 4, the three services, then items 5 to 7. A null
     * value marks a plain item, and services get an empty category list. The menu must hold at
     * least five items.
     */
    public void setupNavigationMenu() {
        Menu menu = new MenuBuilder(this);
        if (Language.code.equals("en")) {
            new MenuInflater(this).inflate(R.menu.menu_main, menu);
        } else {
            new MenuInflater(this).inflate(R.menu.menu_main_fa, menu);
        }
        final Map<Object, List<CategoryModel>> data = new LinkedHashMap<>();
        // the first five menu items come before the services
        for (int i = 0; i <= 4; i++) {
            data.put(menu.getItem(i), null);
        }

        List<ServiceModel> services = BaseModel.newListAll(ServiceModel.class, "ORDER_NO"); // list received from DB
        for (ServiceModel service : services) {
            data.put(service, new ArrayList<CategoryModel>());
        }
        // the remaining menu items come after the services
        for (int i = 5; i <= (menu.size() - 1); i++) {
            data.put(menu.getItem(i), null);
        }

        navigationList.setAdapter(new ExpandableMenuAdapter(data, this));
    }

    private void checkForUpdate() {
        // Runs only while ApiConfig.networkState is 1. A failed request is ignored.
        if (ApiConfig.networkState == 1) {

            ApiClient.createApi().getUpdate().enqueue(new Callback<UpdateResponse>() {
                @Override
                public void onResponse(Call<UpdateResponse> call, Response<UpdateResponse> response) {

                    final UpdateResponse body = response.body();
                    if (body != null) {
                        try {

                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

                            // Compares the server's version string with the installed versionName;
                            // only a strictly newer server version shows the dialog.
                            if (VersionUtils.parse(body.getVersion()).isNewerThan(VersionUtils.parse(pInfo.versionName))) {
                                SweetAlertDialog alert = AlertFactory.alertWithConfirm(MainActivity.this, "نسخه جدید", getString(R.string.new_update));

                                // Showing a dialog on an activity that is finishing can fail, so
                                // the dialog is skipped in that case.
                                if (!isFinishing()) {
                                    alert.showCancelButton(true)
                                            .setCancelText(getResources().getString(R.string.cancel_button))
                                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sDialog) {
                                                    sDialog.dismiss();
                                                }
                                            })
                                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sDialog) {

                                                    // From Android M on, storage access is a runtime
                                                    // permission. If it is granted, an APK already saved
                                                    // for this version is installed when it exists and
                                                    // INSTALL_PACKAGES is held; otherwise a download
                                                    // starts. If it is not granted, the permission is
                                                    // requested, and a grant leads back to
                                                    // checkForUpdate.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {


                                                            File file = FileUtils.getApkPath(body.getVersion());
                                                            if (file.exists() && checkSelfPermission(Manifest.permission.INSTALL_PACKAGES) == PackageManager.PERMISSION_GRANTED) {
                                                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, UPDATE_PERMISSION_CODE);
                                                                installApk(getBaseContext(), file);
                                                            } else {
                                                                downloadUpdate(body);
                                                            }
                                                            sDialog.dismiss();
                                                        } else {
                                                            sDialog.dismiss();
                                                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, UPDATE_PERMISSION_CODE);
                                                        }

                                                    } else {

                                                        // Before M, permissions are granted at install time,
                                                        // so an existing APK for this version is installed
                                                        // directly and a download starts only when the file
                                                        // is missing.
                                                        File file = FileUtils.getApkPath(body.getVersion());
                                                        if (file.exists()) {
                                                            installApk(getBaseContext(), file);
                                                        } else {
                                                            downloadUpdate(body);
                                                        }
                                                        sDialog.dismiss();
                                                    }

                                                }
                                            })
                                            .show();
                                }
                            }

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<UpdateResponse> call, Throwable t) {
                }
            });
        }
    }

    /**
     * Starts the download of the server's URL under the server's version; onDownloadComplete
     * installs the file carried by any FileHolder event.
     */
    public void downloadUpdate(UpdateResponse body) {
        new DownloadConstants(getBaseContext(), body.getUrl(), body.getVersion()).startDownload();

        Toast.makeText(MainActivity.this, "در حال دریافت نسخه جدید", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // Clears the cache before the super call, then always starts UploadService.
        // NotificationService is stopped only when the setting disables it.
        bundleCache.clear();
        super.onDestroy();
        startService(new Intent(this, UploadService.class));
        if (!AppSettings.isServiceEnabled(this))
            stopService(new Intent(this, NotificationService.class));

    }

    public void showGuideIfFirstRun() {
        // The flag is cleared right after launching, so the guide is shown only on the first run.
        if (AppSettings.isFirstRun(this)) {
            startActivity(new Intent(this, GuideActivity.class));
            AppSettings.setFirstRun(this, false);
        }
    }

    public void installApk(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
            context.grantUriPermission("com.android.packageinstaller", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            startActivityForResult(intent, ANDROID_7_PACKAGE_INSTALLER_CODE);
        } else {
            Uri uri = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateLayoutDirection();
    }

    @Override
    protected void onStart() {
        super.onStart();
        updateLayoutDirection();
        registerConnectivityReceiver();
        // Registration here pairs with onStop, so both subscribers below receive events only while
        // the activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterConnectivityReceiver();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN_ORDERED always queues delivery on the main thread, even when the event is posted from
     * the main thread, so installApk never runs inside the poster's call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDownloadComplete(FileHolder fileHolder) {
        installApk(MainActivity.this, fileHolder.getFile());
    }

    /**
     * After a database change, the toolbar is reset to logo mode when near the root, home is shown
     * again and the drawer is rebuilt, so newly stored services appear in the menu.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(DatabaseEvent event) {
        if (fragmentManager.getBackStackEntryCount() < 2) {
            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setLogo(R.drawable.logo1);
            }
            drawerToggle.syncState();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        showFragment(new HomeFragment(), null, false, "Service");
        setupNavigationMenu();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For request code 1001, each denied permission shows the same denial toast and nothing
        // else happens.
        if (requestCode == 1001) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "اجازه دسترسی به حافظه داده نشد", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == UPDATE_PERMISSION_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                // Only the storage permission's result matters here: a grant restarts the update
                // check, and a denial shows a toast.
                if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        checkForUpdate();
                    } else {
                        Toast.makeText(this, "اجازه دسترسی به حافظه داده نشد", Toast.LENGTH_SHORT).show();
                    }
                }
            }

        }
    }

}
