/*
 * Hosts the app's main screen: a toolbar with a side drawer, a four-page pager switched by a
 * bottom tab bar, and Umeng analytics, update, feedback and share setup. Drawer menu items and
 * lifecycle events do not act directly; they post message codes to a weakly held handler, and one
 * switch in handleMessage carries out each action. Media control starts once storage permission is
 * granted on API 23 and up, or after a one-second delay on older systems. It is stopped from
 * onDestroy by a task that ends the whole process.
 */
package com.telvalia.V.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.telvalia.V.App;
import com.telvalia.V.R;
import com.telvalia.V.base.BaseActivity;
import com.telvalia.V.content.fragments.BaseFragment;
import com.telvalia.V.content.fragments.FragmentDmsPage;
import com.telvalia.V.content.fragments.FragmentLocalFolderPage;
import com.telvalia.V.content.fragments.FragmentLocalMediaStorePage;
import com.telvalia.V.content.fragments.FragmentOnlinePage;
import com.telvalia.V.dlna.dms.HttpServerTemp;
import com.telvalia.V.utils.Log;
import com.telvalia.V.utils.Utils;
import com.telvalia.V.view.CustomViewPager;
import com.telvalia.kx.controller.ActivityKXWifiController;
import com.telvalia.kx.controller.ActivitySearchKXDevice;
import com.common.permission.PermissionFail;
import com.common.permission.PermissionSuccess;
import com.common.permission.PermissionUtil;
import com.common.thread.ThreadPool;
import com.socks.library.KLog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.UMSsoHandler;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.update.UmengUpdateAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Main Activity
 */
public class MainActivity extends BaseActivity {

    /**
     * Message codes run consecutively from 0x1001, so MSG_OPEN_KX_CONTROLLER is 0x1001 + 7 =
     * 0x1008; inserting a code in the middle shifts every later value.
     */
    private static final int MSG_START_MEDIA_CONTROL = 0x1001;
    private static final int MSG_STOP_MEDIA_CONTROL = MSG_START_MEDIA_CONTROL + 1;
    private static final int MSG_EXIT_APP = MSG_STOP_MEDIA_CONTROL + 1;
    private static final int MSG_FEEDBACK = MSG_EXIT_APP + 1;
    private static final int MSG_OPEN_ABOUT = MSG_FEEDBACK + 1;
    private static final int MSG_SHARE_TO = MSG_OPEN_ABOUT + 1;
    private static final int MSG_OPEN_KX_WIFI = MSG_SHARE_TO + 1;
    private static final int MSG_OPEN_KX_CONTROLLER = MSG_OPEN_KX_WIFI + 1;
    /**
     * Set by the first unhandled back press and cleared by MSG_EXIT_APP two seconds later; a
     * second press while it is true finishes the activity.
     */
    private boolean isExit = false;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;
    private CustomViewPager mViewPager;
    /**
     * Created when the activity is constructed, so messages are delivered on the looper of the
     * thread that built the activity.
     */
    private LocalHandler mHandler = new LocalHandler(this);
    /**
     * Built in a field initializer, before onCreate, so its fragments exist before the pager is
     * given this adapter.
     */
    private MyFragmentAdapter myFragmentAdapter = new MyFragmentAdapter(getSupportFragmentManager());
    private FeedbackAgent agent;
    private UMSocialService umSocialService;


    /**
     * Single dispatcher for every code posted to mHandler; unknown codes fall through to default
     * and are ignored.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_START_MEDIA_CONTROL:
                // Starts the DLNA service and then every App component inside a task queued on
                // ThreadPool, so that work stays out of onCreate.
                ThreadPool.addTaskInPool(new AsyncTask<Integer, Integer, Integer>() {
                    @Override
                    protected Integer doInBackground(Integer... params) {
                        App.getInstance().startDlnaService();
                        ((App) getApplication()).startAll();
                        return 0;
                    }
                });

                break;

            case MSG_STOP_MEDIA_CONTROL:

                // Shutdown order is App exit, then the HTTP server stop, then process termination;
                // System.exit(0) means the return after it is never reached.
                ThreadPool.addTaskInPool(new AsyncTask<Integer, Integer, Integer>() {
                    @Override
                    protected Integer doInBackground(Integer... params) {
                        App.getInstance().exit();
                        // 退出的时候, 停止HttpServer
                        HttpServerTemp.getInstance().stop();
                        System.exit(0);
                        return 0;
                    }
                });
                break;
            // Closes the two-second window opened by onBackPressed, so a later single back press
            // only shows the toast again.
            case MSG_EXIT_APP:
                isExit = false;
                break;

            case MSG_FEEDBACK:
                // agent is assigned in onCreate, so a feedback message posted before that is
                // ignored.
                if (agent != null) {
                    agent.startFeedbackActivity();
                }

                break;
            case MSG_OPEN_ABOUT:
                Intent about = new Intent(this, AboutActivity.class);
                startActivity(about);
                break;
            case MSG_SHARE_TO:
                // The share text is the localized message followed by the store page URL for this
                // package name, sent with a bundled image through the panel configured in
                // setupSocialService.
                String packageUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();
                umSocialService.setShareContent(getString(R.string.common_str_share_wx_content_text) + packageUrl);
                umSocialService.setShareMedia(new UMImage(this, R.drawable.common_ic_share_image));
                umSocialService.openShare(this, false);
                break;
            case MSG_OPEN_KX_WIFI:
                Intent wifiIntent = new Intent(this, ActivityKXWifiController.class);
                startActivity(wifiIntent);
                break;
            case MSG_OPEN_KX_CONTROLLER:
                Intent controllerIntent = new Intent(this, ActivitySearchKXDevice.class);
                startActivity(controllerIntent);
                break;
            default:
                break;
        }

    }

    /**
     * A static nested class holding only a weak reference, so pending delayed messages do not keep
     * the activity reachable; once the activity has been collected, its messages are dropped.
     */
    private static class LocalHandler extends Handler {
        private WeakReference<MainActivity> ref = null;

        LocalHandler(MainActivity activity) {
            this.ref = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = ref.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * Creates its four fragments eagerly and returns the same instances on every call, so
     * onBackPressed can reach the visible page through getItem.
     */
    private class MyFragmentAdapter extends FragmentPagerAdapter {
        private final Log log = new Log(this.getClass());
        private List<Fragment> fragments = new ArrayList<Fragment>();

        public MyFragmentAdapter(FragmentManager fm) {
            super(fm);
            log.info("MyFragmentAdapter");
            // List order must match the bottom bar items added in setupNavigationBar, because a
            // tab index is passed straight to the pager as the page index.
            fragments.add(new FragmentLocalMediaStorePage());
            fragments.add(new FragmentLocalFolderPage());
            fragments.add(new FragmentDmsPage());
            fragments.add(new FragmentOnlinePage());

        }

        @Override
        public Fragment getItem(int position) {
            log.info("getItem " + position);
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

    }

    /**
     * Registers six share platforms with SMS and mail disabled, and adds SSO handlers that
     * onActivityResult later looks up by request code.
     */
    private void setupSocialService() {
        umSocialService = UMServiceFactory
                .getUMSocialService(getClass().getName(), RequestType.SOCIAL);

        SocializeConfig config = umSocialService.getConfig();
        config.setPlatforms(SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.WEIXIN_CIRCLE,
                SHARE_MEDIA.SINA,
                SHARE_MEDIA.TENCENT,
                SHARE_MEDIA.FACEBOOK,
                SHARE_MEDIA.TWITTER);
        config.setShareSms(false);
        config.setShareMail(false);
        config.setSsoHandler(new SinaSsoHandler());
        config.setSsoHandler(new TencentWBSsoHandler());
        config.supportAppPlatform(this, SHARE_MEDIA.FACEBOOK, getClass().getName(), true);
        config.supportAppPlatform(this, SHARE_MEDIA.TWITTER, getClass().getName(), true);
        String appID = "YOUR_WX_APP_ID";
        // Both WEIXIN platforms receive the same app id and a content URL built from this package
        // name.
        String content_url = "https://play.google.com/store/apps/details?id=" + this.getPackageName();

        config.supportWXPlatform(this, appID, content_url);
        config.supportWXCirclePlatform(this, appID, content_url);
        umSocialService.setGlobalConfig(config);
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        // Umeng, feedback and share setup run before setContentView; the setup methods after it
        // need the inflated layout for their findViewById calls.
        super.onCreate(savedInstanceState);

        // 友盟SDK设置
        MobclickAgent.updateOnlineConfig(this);
        UmengUpdateAgent.update(this);
        MobclickAgent.onError(this);

        // 反馈
        agent = new FeedbackAgent(this);
        agent.sync();

        setupSocialService();

        setContentView(R.layout.activity_main);
        setupActionBar();


        mViewPager = (CustomViewPager) findViewById(R.id.viewpager_main_page);
        // Swiping between pages is turned off, so the bottom tab listener is the only way to
        // change pages.
        mViewPager.setPagingEnabled(false);
        mViewPager.setAdapter(myFragmentAdapter);


        setupNavigationMenu();
        setupNavigationBar();

        // 权限申请
        if (Build.VERSION.SDK_INT >= 23) {
            PermissionUtil.needPermission(this, PER_READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            // 不是6.0的手机, 直接进行Dlan初始化
            mHandler.sendEmptyMessageDelayed(MSG_START_MEDIA_CONTROL, 1000);

        }
        KLog.i("--");
    }

    /**
     * Final and set from a constant, so it counts as a compile-time constant and can be used in
     * the permission annotations below.
     */
    private final int PER_READ_EXTERNAL_STORAGE = 1;

    /**
     * 权限授予成功
     */
    @PermissionSuccess(requestCode = PER_READ_EXTERNAL_STORAGE)
    private void grantPermissionSuccess() {
        KLog.i("获得READ_EXTERNAL_STORAGE权限！");
        mHandler.sendEmptyMessage(MSG_START_MEDIA_CONTROL);
    }

    @PermissionFail(requestCode = PER_READ_EXTERNAL_STORAGE)
    private void grantPermissionFailed() {
        KLog.i("++");
        Toast.makeText(this, "读取媒体权限被拒绝", Toast.LENGTH_SHORT).show();
        finish();
    }

    private void setupActionBar() {
        KLog.i("++");

        // The toolbar must become the support action bar before getSupportActionBar is used, or
        // those calls would get no bar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true); // 设置返回键可用
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        drawerLayout = (DrawerLayout) findViewById(R.id.dl_slide_menu_left);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
        drawerLayout.addDrawerListener(drawerToggle);
        // Brings the toggle icon in line with the drawer's current open or closed state after the
        // listener is attached.
        drawerToggle.syncState();
        // Below Lollipop, the drawer is made to fit the system windows and to draw into its
        // padding.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawerLayout.setFitsSystemWindows(true);
            drawerLayout.setClipToPadding(false);
        }
    }

    private void setupNavigationMenu() {
        KLog.i("++");
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        // Every menu item only posts a message through its on* method, and the drawer is then
        // closed whatever was chosen; returning true marks the item as handled.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.navigation_item_feedback:
                        onFeedback();
                        break;
                    case R.id.navigation_item_share:
                        onShareTo();
                        break;
                    case R.id.navigation_item_about:
                        onOpenAbout();
                        break;
                    case R.id.navigation_item_kx_wifi_setting:
                        onOpenKXWifiSetting();
                        break;
                    case R.id.navigation_item_kx_controller:
                        onOpenKXController();
                        break;
                }

                drawerLayout.closeDrawer(GravityCompat.START);
                return true;
            }
        });


    }

    /**
     * 底部导航栏
     */
    private void setupNavigationBar() {
        KLog.i("++");
        BottomNavigationBar bottomNavigationBar = (BottomNavigationBar) findViewById(R.id.bottom_navigation_bar);
        // Tabs are added in the same order as the adapter's fragments; setFirstSelectedPosition
        // must come before initialise to take effect on the first draw.
        bottomNavigationBar
                .addItem(new BottomNavigationItem(R.drawable.ic_navigation_local_media_store, R.string.pager_title_local_media_store))
                .addItem(new BottomNavigationItem(R.drawable.ic_navigation_local_folder, R.string.pager_title_local_fodler))
                .addItem(new BottomNavigationItem(R.drawable.ic_navigation_local_server, R.string.pager_title_net_media_store));
        bottomNavigationBar.addItem(new BottomNavigationItem(R.drawable.ic_navigation_online, R.string.pager_title_online));
        bottomNavigationBar.setFirstSelectedPosition(0);
        bottomNavigationBar.initialise();
        bottomNavigationBar.setTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position) {
                // Guarded because the listener could in principle fire before mViewPager is
                // assigned.
                if (mViewPager != null) {
                    mViewPager.setCurrentItem(position);
                }
            }

            @Override
            public void onTabUnselected(int position) {

            }

            @Override
            public void onTabReselected(int position) {

            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        KLog.i("++");
        // Analytics sessions are reported only outside debug mode, and onPause uses the same
        // check, so resume and pause calls stay paired.
        if (!Utils.isDebugMode(getApplicationContext())) {
            MobclickAgent.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        KLog.i("++");
        if (!Utils.isDebugMode(getApplicationContext())) {
            MobclickAgent.onPause(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        KLog.i("++");
        // The 100 ms delayed stop passes through the weak handler, so it runs only if the activity
        // object is still reachable at that point. When it runs, it exits the process.
        mHandler.sendEmptyMessageDelayed(MSG_STOP_MEDIA_CONTROL, 100);
        if (null != drawerLayout) {
            drawerLayout.removeDrawerListener(drawerToggle);
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment comes from the adapter's own list at the pager's current index, and it must
        // extend BaseFragment or the cast fails.
        BaseFragment fragmentEvent = ((BaseFragment) myFragmentAdapter.getItem(mViewPager.getCurrentItem()));

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // The drawer is closed first; only when it is closed and the page does not consume the
            // press does the two-press exit apply.
            if (!fragmentEvent.onBackUpPressed()) {
                // the fragment did not handle the back press, so the activity
                // should handle it
                if (!isExit) {
                    isExit = true;
                    Toast.makeText(getApplicationContext(), R.string.exit_press_again, Toast.LENGTH_SHORT).show();
                    // Example: a press at t=0 sets isExit and schedules its reset for t=2000 ms; a
                    // press at t=1500 ms finishes the activity, while a press at t=2500 ms just
                    // shows the toast again.
                    mHandler.sendEmptyMessageDelayed(MSG_EXIT_APP, 2 * 1000);
                } else {
                    finish();
                }
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        /**使用SSO授权必须添加如下代码 */
        UMSsoHandler ssoHandler = umSocialService.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * These public entry points only post a message code, so the actual navigation runs later on
     * the handler's looper inside handleMessage.
     */
    public void onOpenKXWifiSetting() {
        mHandler.sendEmptyMessage(MSG_OPEN_KX_WIFI);
    }

    public void onOpenKXController() {
        mHandler.sendEmptyMessage(MSG_OPEN_KX_CONTROLLER);
    }

    public void onFeedback() {
        mHandler.sendEmptyMessage(MSG_FEEDBACK);

    }

    public void onShareTo() {
        mHandler.sendEmptyMessage(MSG_SHARE_TO);
    }

    public void onOpenAbout() {
        mHandler.sendEmptyMessage(MSG_OPEN_ABOUT);
    }

}
