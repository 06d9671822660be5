/*
 * Runs the main tabbed screen: taps on the bottom navigation bar go through handleMenuItem, which
 * builds a fresh tab fragment, shows it with a back-stack entry and records it as both
 * currentTabFragment and currentFragment. onCreate starts ads, analytics, the login session and
 * Firebase. It then either attaches the onboarding fragment on the first session or reveals the
 * main content, routed by the page id held in DeeplinkManager. Each showFragment call refreshes
 * the notification count at most once per ten minutes, and the result toggles a badge added to the
 * fifth navigation item. Back presses and activity results go to currentFragment, with a two-press
 * exit when it reports blocking.
 */
package com.solderia.rippleeffectmaker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ads.AdManager;
import com.solderia.rippleeffectmaker.analytics.AnalyticsManager;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.constants.Constants;
import com.solderia.rippleeffectmaker.firebase.FirebaseHelper;
import com.solderia.rippleeffectmaker.fragments.BaseFragment;
import com.solderia.rippleeffectmaker.fragments.EventsFragment;
import com.solderia.rippleeffectmaker.fragments.NotificationsFragment;
import com.solderia.rippleeffectmaker.fragments.ProfileFragment;
import com.solderia.rippleeffectmaker.fragments.StoryzHomeFragment;
import com.solderia.rippleeffectmaker.fragments.ToolbarFragment;
import com.solderia.rippleeffectmaker.fragments.UserSearchFragment;
import com.solderia.rippleeffectmaker.login.FollowManager;
import com.solderia.rippleeffectmaker.login.LightxCommunity;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.managers.AppSettings;
import com.solderia.rippleeffectmaker.managers.DeeplinkManager;
import com.solderia.rippleeffectmaker.managers.MediaStorageManager;
import com.solderia.rippleeffectmaker.models.Competition;
import com.solderia.rippleeffectmaker.models.NotifCount;
import com.solderia.rippleeffectmaker.payment.PurchaseManager;
import com.solderia.rippleeffectmaker.util.AppUtils;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;

public class StoryzActivity extends AppBaseActivity implements BottomNavigationView.OnNavigationItemSelectedListener {

    private View notificationBadge;
    /**
     * Time in milliseconds of the last successful notification-count response; it starts at zero,
     * so the first showFragment call always passes the ten-minute check and refreshes.
     */
    private long lastRefreshTime;
    private BottomNavigationView bottomNavigation;
    /**
     * Root fragment of the selected tab; comparing it with currentFragment tells whether the tab's
     * own page is showing or another fragment was attached over it.
     */
    private ToolbarFragment currentTabFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_storyz);

        //initialize essentials
        initGooglePlayServices();
        // The empty default keeps the analytics call from getting null when the launch intent has
        // no data URI.
        String branchRefferedURL = "";
        if (getIntent() != null && getIntent().getDataString() != null)
            branchRefferedURL = getIntent().getDataString();
        AnalyticsManager.getInstance().trackHomeScreen(branchRefferedURL, LoginManager.getInstance().getPlanName(), LoginManager.getInstance().getLoginStatus());

        MobileAds.initialize(this, this.getResources().getString(R.string.admob_id));
        LoginManager.getInstance().validateSession();
        AdManager.getInstance().init(this);
        FirebaseHelper.getInstance().init(this, false);

        //init UI
        bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(this);
        bottomNavigation.getMenu().getItem(0).setChecked(true);
        bottomNavigation.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED);
        bottomNavigation.setItemIconTintList(null);
        // Must run after bottomNavigation is assigned, since it reads the bar's child views to
        // place the badge.
        addNotificationBadge();
        MainApplication.getInstance().isPremium = false;

        // sessionCounter is read before the increment below, so only the first session sees zero
        // and gets onboarding, with the bar, add button and card hidden until showMainContent
        // makes them visible.
        if (MainApplication.sessionCounter > 0) {
            // The intent is parsed before showMainContent because showMainContent routes on the
            // page id this sets.
            DeeplinkManager.getInstance().handleIntent(getIntent());
            showMainContent();
            if (DeeplinkManager.getInstance().getPageId() == -1)
                DeeplinkManager.getInstance().navigate(this);
            checkPrivacyConsent();
        } else {
            bottomNavigation.setVisibility(View.GONE);
            findViewById(R.id.imgAdd).setVisibility(View.GONE);
            findViewById(R.id.cardView).setVisibility(View.GONE);
            attachFragment(new OnboardFragment());
        }
        // The count is raised after both branches and saved, so the next launch takes the
        // main-content branch; DeeplinkManager is reset only once its page id has been read.
        MainApplication.sessionCounter++;
        AppSettings.putInt(this, "PREFF_SESSION_COUNTER", MainApplication.sessionCounter);
        DeeplinkManager.getInstance().reset();
    }

    /**
     * Logged-out users get index 0 and a hidden badge at once; when offline nothing changes, and
     * errors are ignored, so lastRefreshTime stays old and the next showFragment tries again.
     */
    private void refreshNotificationCount() {
        if (LoginManager.getInstance().isLoggedIn()) {
            if (AppUtils.isNetworkConnected()) {
                LightxCommunity.fetchNotifCount(new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object o) {
                        lastRefreshTime = System.currentTimeMillis();
                        // While the notifications page is showing, any count is treated as read:
                        // index 0 and the badge hidden.
                        if (currentFragment instanceof NotificationsFragment) {
                            MainApplication.getInstance().setSelectedIndex(0);
                            setNotificationBadgeVisible(false);
                        } else {
                            NotifCount notifCount = (NotifCount) o;
                            // A count of 3 stores 3 and shows the badge, and an open
                            // ProfileFragment is told to update its own badge; a null response or
                            // a count of 0 hides it.
                            if (notifCount != null && notifCount.getCount() > 0) {
                                MainApplication.getInstance().setSelectedIndex(notifCount.getCount());
                                setNotificationBadgeVisible(true);
                                if (currentFragment instanceof ProfileFragment)
                                    ((ProfileFragment) currentFragment).updateBadge();
                            } else {
                                MainApplication.getInstance().setSelectedIndex(0);
                                setNotificationBadgeVisible(false);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                    }
                });
            }
        } else {
            MainApplication.getInstance().setSelectedIndex(0);
            setNotificationBadgeVisible(false);
        }
    }

    /**
     * Routes on the deeplink page id: -1 opens home; the four drawer ids open search and then
     * home; action_notifications selects the profile tab and attaches a NotificationsFragment over
     * it; any other id is handed to selectTab, which ignores ids handleMenuItem has no case for.
     */
    public void showMainContent() {
        bottomNavigation.setVisibility(View.VISIBLE);
        findViewById(R.id.cardView).setVisibility(View.VISIBLE);
        findViewById(R.id.imgAdd).setVisibility(View.VISIBLE);
        int pageId = DeeplinkManager.getInstance().getPageId();
        if (pageId == -1)
            selectTab(R.id.action_home);
        else if (pageId == R.id.drawer_ripple || pageId == R.id.drawer_motion ||
                pageId == R.id.drawer_overlay || pageId == R.id.drawer_fx) {
            openSearch(pageId);
            selectTab(R.id.action_home);
        } else if (pageId == R.id.action_notifications) {
            selectTab(R.id.action_profile);
            NotificationsFragment fragment = new NotificationsFragment();
            attachFragment(fragment);
            final NotificationsFragment finalFragment = fragment;
            // selectTab has just set currentFragment to the ProfileFragment; after 250 ms this
            // replaces it with the notifications page, so back presses and results reach that page
            // from then on.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    currentFragment = finalFragment;
                }
            }, 250);
        } else
            selectTab(pageId);
    }

    /**
     * Passes fromNavBar as false, so a tab chosen in code never triggers an interstitial.
     */
    private void selectTab(int pageId) {
        handleMenuItem(pageId, false);
    }

    /**
     * Each tab case rebuilds its fragment when another tab is selected or a sub-fragment covers
     * the tab, calling refresh on the outgoing fragment first; when the tab's root page is already
     * showing, initViews is called on it instead.
     */
    private void handleMenuItem(int id, boolean fromNavBar) {
        switch (id) {
            case R.id.btnProfile:
                onStarted();
                break;
            case R.id.btnGoPro:
                PurchaseManager.getInstance().trackPurchaseIntent("Home", "Go Pro Home");
                if (AppUtils.isNetworkConnected()) {
                    Intent proIntent = new Intent(StoryzActivity.this, LightxFragmentActivity.class);
                    proIntent.putExtra("bundle_key_deeplink", R.id.ProPage);
                    startActivityForResult(proIntent, 1011);
                } else {
                    showNetworkError();
                }
                break;
            case R.id.action_home:
                if (!(currentTabFragment instanceof StoryzHomeFragment) || currentFragment != currentTabFragment) {
                    if (currentFragment != null)
                        currentFragment.refresh();
                    StoryzHomeFragment fragment = new StoryzHomeFragment();
                    showFragment(fragment, "", true);
                    currentTabFragment = fragment;
                    currentFragment = fragment;
                    // Menu positions checked here must match the menu order: home 0, search 1,
                    // events 3, profile 4.
                    bottomNavigation.setSelectedItemId(R.id.action_home);
                    bottomNavigation.getMenu().getItem(0).setChecked(true);
                    if (fromNavBar)
                        maybeShowInterstitial();
                } else
                    ((StoryzHomeFragment) currentTabFragment).initViews();
                break;
            case R.id.action_search:
                if (!(currentTabFragment instanceof UserSearchFragment) || currentFragment != currentTabFragment) {
                    if (currentFragment != null)
                        currentFragment.refresh();
                    UserSearchFragment fragment = new UserSearchFragment();
                    showFragment(fragment, "", true);
                    currentTabFragment = fragment;
                    currentFragment = fragment;
                    bottomNavigation.setSelectedItemId(R.id.action_search);
                    bottomNavigation.getMenu().getItem(1).setChecked(true);
                    if (fromNavBar)
                        maybeShowInterstitial();
                } else
                    ((UserSearchFragment) currentTabFragment).initViews();
                break;
            // The edit action only opens the upgrade dialog and leaves the tab and fragments
            // unchanged.
            case R.id.action_edit:
                showUpgradeDialog();
                break;
            case R.id.action_comp:
                if (!(currentTabFragment instanceof EventsFragment) || currentFragment != currentTabFragment) {
                    if (currentFragment != null)
                        currentFragment.refresh();
                    EventsFragment fragment = new EventsFragment();
                    showFragment(fragment, "", true);
                    currentTabFragment = fragment;
                    currentFragment = fragment;
                    bottomNavigation.setSelectedItemId(R.id.action_comp);
                    bottomNavigation.getMenu().getItem(3).setChecked(true);
                    if (fromNavBar)
                        maybeShowInterstitial();
                } else
                    ((EventsFragment) currentTabFragment).initViews();
                break;
            case R.id.action_profile:
                if (currentTabFragment instanceof ProfileFragment && currentFragment == currentTabFragment) {
                    ((ProfileFragment) currentTabFragment).initViews();
                } else {
                    if (currentFragment != null)
                        currentFragment.refresh();
                    ProfileFragment fragment1 = new ProfileFragment();
                    fragment1.setSettingsMode(true);
                    showFragment(fragment1, "", true);
                    currentTabFragment = fragment1;
                    currentFragment = fragment1;
                    bottomNavigation.setSelectedItemId(R.id.action_profile);
                    bottomNavigation.getMenu().getItem(4).setChecked(true);
                    // Unlike the other tabs, the profile tab shows an interstitial only to
                    // logged-in users.
                    if (fromNavBar && LoginManager.getInstance().isLoggedIn())
                        maybeShowInterstitial();
                }
                break;
        }
    }

    /**
     * Nothing is shown while the app is inactive; when the ad manager shows no interstitial, the
     * rating dialog is offered once sessionCounter exceeds 5, that is from the sixth run of
     * onCreate on.
     */
    private void maybeShowInterstitial() {
        if (BaseApplication.getInstance().isActive() && !AdManager.getInstance().tryShowInterstitial()) {
            if (MainApplication.sessionCounter > 5)
                showRateDialogIfNeeded();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The selected competition is cleared each time the screen comes back to the front.
        MainApplication.getInstance().setCompetition((Competition) null);
    }

    @Override
    public void onReady() {
        // The count is refetched only when the login state differs from wasLoggedIn, and this runs
        // before the base class handles onReady.
        if (wasLoggedIn != LoginManager.getInstance().isLoggedIn())
            refreshNotificationCount();
        super.onReady();
    }

    /**
     * Arms a two-second window after the first back press on a blocking fragment.
     */
    private boolean backPressedOnce = false;

    @Override
    public void onBackPressed() {
        // On a blocking fragment, the first press shows a snackbar and the flag expires after 2000
        // ms; a second press inside that window resets the ad cooldown, finishes and clears test
        // mode. Otherwise the fragment handles back itself.
        if (currentFragment != null && currentFragment.isBlocking()) {
            if (backPressedOnce) {
                AdManager.getInstance().resetCooldown();
                finish();
                Constants.isTestMode = false;
            } else {
                showSnackbar(getResources().getString(R.string.press_again_to_exit));
                backPressedOnce = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 2000);
            }
        } else
            currentFragment.goBack();
    }

    @Override
    public void attachFragment(BaseFragment fragment) {
        // Attached fragments get no tag and no back-stack entry, but still go through the refresh
        // check below.
        showFragment(fragment, null, false);
    }

    @Override
    public void showFragment(Fragment fragment, String tag, boolean shouldAddToBackstack) {
        super.showFragment(fragment, tag, shouldAddToBackstack);
        // 1000 * 60 * 10 is 600000 ms, so the count is refetched at most every ten minutes of
        // fragment changes.
        if ((System.currentTimeMillis() - lastRefreshTime) > 1000 * 60 * 10)
            refreshNotificationCount();
    }

    public void showCompetitionTab() {
        selectTab(R.id.action_comp);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Returning false tells BottomNavigationView not to mark the item itself; handleMenuItem
        // sets the checked item.
        handleMenuItem(item.getItemId(), true);
        // Followings are synced on each bar tap; the manager decides whether they are stale.
        FollowManager.getInstance().syncFollowingsIfStale();
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The current fragment gets the result first; the base class sees it only when the
        // fragment returns false.
        if (!currentFragment.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    public BottomNavigationView getBottomNavigation() {
        return bottomNavigation;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Temporary media is cleared on a new thread, so the file work does not run on the main
        // thread during teardown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaStorageManager.getInstance().clearTmp();
            }
        }).start();
    }

    private void initGooglePlayServices() {
        try {
            com.google.android.gms.b.a.a(this);
        } catch (GooglePlayServicesRepairableException e) {
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), this, 0);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        }
    }

    private void addNotificationBadge() {
        // Child 0 of the bar is its menu view, and child 4 is the fifth item, the profile tab in
        // handleMenuItem; the badge is inflated against the menu view for layout params but not
        // attached there, then added to the item view.
        BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView) bottomNavigation.getChildAt(0);
        View v = bottomNavigationMenuView.getChildAt(4);
        BottomNavigationItemView itemView = (BottomNavigationItemView) v;
        notificationBadge = LayoutInflater.from(this)
                .inflate(R.layout.view_notification_badge, bottomNavigationMenuView, false);

        itemView.addView(notificationBadge);
        setNotificationBadgeVisible(false);
    }

    public void setNotificationBadgeVisible(boolean visible) {
        // Updates that arrive while the activity is not active are dropped.
        if (isActivityActive())
            notificationBadge.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public View getAddButton() {
        return findViewById(R.id.imgAdd);
    }
}
