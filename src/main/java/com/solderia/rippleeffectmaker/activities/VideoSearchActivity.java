/*
 * Hosts a bottom-navigation screen where the user picks a video from an album tab or a stock
 * search tab, hands the chosen Uri to StoryzMediaTrimActivity, and passes the trimmed result back
 * to its own caller. Navigation selections and view clicks both route into selectTab, which swaps
 * the fragment through showFragment, rewrites the toolbar tag text and reloads the banner. Both
 * fragments, and the camera capture started by a FlagHolder event, share videoSelectedListener, so
 * every source ends in the same trim launch with request code 1014 that onActivityResult waits
 * for.
 */
package com.solderia.rippleeffectmaker.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.actionbar.ActionBarGeneric;
import com.solderia.rippleeffectmaker.ads.AdManager;
import com.solderia.rippleeffectmaker.filter.Callbacks.ImageLoadListener;
import com.solderia.rippleeffectmaker.fragments.BaseFragment;
import com.solderia.rippleeffectmaker.fragments.PhotoAlbumFragment;
import com.solderia.rippleeffectmaker.fragments.SearchFragment2;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.util.Holders.FlagHolder;
import com.solderia.rippleeffectmaker.util.Holders.Spacer;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.widget.BottomNavigationView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoSearchActivity extends AppBaseActivity implements View.OnClickListener,
        BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Holds the banner ad; refreshAd reaches it through getAdContainer.
     */
    private LinearLayout adContainer;
    private BottomNavigationView bottomNavigation;
    /**
     * The fragment last passed to showFragment; selectTab compares its class so a tab that is
     * already showing is not rebuilt.
     */
    private BaseFragment tabFragment;
    /**
     * Label inside the custom toolbar bar, rewritten with the tab's title on every real tab
     * switch.
     */
    private TextView tagView;

    static {
        // Static initializer runs once when the class loads, before any onCreate, so AppCompat
        // views can inflate vector drawables from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        onReady2();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Drops the toolbar's default content insets so the bar added in setupToolbarTag starts at
        // the very edge.
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbar.setVisibility(View.VISIBLE);

        //setup tag bar
        setupToolbarTag(toolbar);

        adContainer = (LinearLayout) findViewById(R.id.llAdView);

        bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(this);

        // Index 0 is the item the album branch checks and index 3 the one the search branch
        // checks; items 2 and 4 are hidden here.
        bottomNavigation.getMenu().getItem(0).setChecked(true);
        bottomNavigation.getMenu().getItem(3).setVisible(true);
        bottomNavigation.getMenu().getItem(2).setVisible(false);
        bottomNavigation.getMenu().getItem(4).setVisible(false);

        bottomNavigation.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        // tabFragment is still null, so the instanceof guard passes and the album tab opens on
        // start.
        selectTab(R.id.action_album);

    }

    public void setupToolbarTag(Toolbar toolbar) {
        ActionBarGeneric bar = new ActionBarGeneric(
                this, getResources().getString(R.string.string_recents));
        // Looked up on the custom bar before it is attached; selectTab needs this reference to
        // change the label later.
        tagView = (TextView) bar.findViewById(R.id.tvCurrentViewTag);
        toolbar.addView(bar);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        selectTab(id);
    }

    private void selectTab(int id) {
        if (id == R.id.action_album) {
            // Reselecting the active tab is a no-op, e.g. tapping album twice keeps the existing
            // fragment, label and ad untouched.
            if (!(tabFragment instanceof PhotoAlbumFragment)) {
                PhotoAlbumFragment fragment = new PhotoAlbumFragment();
                fragment.setPickerListener(videoSelectedListener);
                showFragment(fragment);
                // showFragment has already set tabFragment, so if this call re-enters
                // onNavigationItemSelected, the instanceof guard stops a second fragment.
                bottomNavigation.setSelectedItemId(R.id.action_album);
                bottomNavigation.getMenu().getItem(0).setChecked(true);
                tagView.setText(getResources().getString(R.string.string_recents));
                refreshAd();
            }
        } else if (id == R.id.action_camera) {
            // The camera choice changes neither tabFragment nor the label; the capture itself
            // starts from cameraPermisisonChanged.
            requestCameraPermission();
        } else if (id == R.id.action_search) {
            if (!(tabFragment instanceof SearchFragment2)) {
                SearchFragment2 fragment = new SearchFragment2();
                fragment.setCallback(videoSelectedListener);
                showFragment(fragment);
                bottomNavigation.setSelectedItemId(R.id.action_search);
                bottomNavigation.getMenu().getItem(3).setChecked(true);
                tagView.setText(getResources().getString(R.string.string_stock));
                refreshAd();
            }
        }
    }

    /**
     * The class name serves as both fragment tag and back-stack name. A commit that throws
     * IllegalStateException is dropped, but tabFragment already points to the new fragment.
     */
    public void showFragment(BaseFragment fragment) {
        tabFragment = fragment;
        String fragmentTag = fragment.getClass().getName();
        try {
            FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
            tr.replace(R.id.fragmentLayout, fragment, fragmentTag);
            // Every real tab switch pushes a back-stack entry, yet onBackPressed finishes the
            // activity instead of popping them. commitAllowingStateLoss lets the commit run even
            // after state has been saved, at the cost of losing it on restore.
            tr.addToBackStack(fragmentTag).commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            return;
        }
    }

    @Override
    public void onBackPressed() {
        // Replaces default back handling: fragments are never popped, and the caller always
        // receives RESULT_CANCELED.
        AdManager.getInstance().scheduleInterstitial();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Shared by both fragments and the camera capture; a null Uri launches nothing, and the other
     * two arguments are ignored.
     */
    private ImageLoadListener videoSelectedListener = new ImageLoadListener() {
        @Override
        public void onUriNameScale(Uri uri, String font, float alignment) {
            if (uri != null) {
                Intent videoIntent = new Intent(VideoSearchActivity.this, StoryzMediaTrimActivity.class);
                videoIntent.putExtra("EXTRA_VIDEO_PATH", uri.toString());
                // Request code 1014 must match the check in onActivityResult, or the trimmed
                // result is never passed back.
                startActivityForResult(videoIntent, 1014);
            }
        }
    };

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        selectTab(id);
        // Returning false tells BottomNavigationView not to highlight the item itself; the
        // explicit setChecked calls in selectTab do the highlighting.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or a non-OK result leaves this screen open, e.g. backing out of
        // the trim screen returns to the current tab.
        if (resultCode == RESULT_OK && requestCode == 1014) {
            Uri uri = data.getData();
            Intent result = new Intent();
            if (uri != null) {
                result.putExtra("SEARCH_IMAGE_RESPONSE", uri.toString());
                // "param" is carried through to the caller, defaulting to 1f when the trim result
                // does not include it.
                result.putExtra("param", data.getFloatExtra("param", 1f));
            }
            // A null Uri still ends with RESULT_OK, but with an Intent that carries no extras.
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void cameraPermisisonChanged(FlagHolder holder) {
        captureImage(videoSelectedListener);
    }

    public ViewGroup getAdContainer() {
        return adContainer;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void adRefreshEvent(Spacer spacer) {
        refreshAd();
    }

    private void refreshAd() {
        // A banner loads only while the activity is active and isAccountLocked returns true; it is
        // keyed by this class name and "search".
        if (isActivityActive()) {
            if (LoginManager.getInstance().isAccountLocked())
                AdManager.getInstance().loadBanner(this, getAdContainer(), getClass().getName(), "search");
        }
    }

}
