/*
 * Hosts the store and downloads screens in one container under a toolbar and a two-item bottom
 * navigation. selectTab is the single switch: toolbar clicks and navigation taps both reach it,
 * and it replaces the child through showFragment only when a different screen is asked for. Each
 * switch is pushed on the activity's back stack. A back-stack listener, added on first inflation
 * and removed in onDestroy, moves currentFragment and the checked item to whatever is shown after
 * going back. Activity results and selection changes are forwarded to currentFragment.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.UrlTypes;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.actionbar.ActionBarGeneric;
import com.solderia.rippleeffectmaker.analytics.AnalyticsManager;
import android.support.design.widget.BottomNavigationView;

public class StoreHomeFragment extends ToolbarFragment implements View.OnClickListener, BottomNavigationView.OnNavigationItemSelectedListener {

    private View fragmentView;
    private BottomNavigationView bottomNavigation;
    private BaseFragment currentFragment;
    /**
     * Item 1 is checked for DownloadsFragment and item 0 for anything else, matching the indexes
     * used in selectTab.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            Fragment shown = hostActivity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
            if (shown instanceof BaseFragment) {
                currentFragment = (BaseFragment) shown;
                bottomNavigation.getMenu().getItem(shown instanceof DownloadsFragment ? 1 : 0).setChecked(true);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (fragmentView == null) {
            // Inflate the layout for this fragment
            fragmentView = inflater.inflate(R.layout.fragment_product_home,
                    container, false);

            Toolbar mTopToolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);
            mTopToolbar.setContentInsetsAbsolute(0,0);
            mTopToolbar.setVisibility(View.VISIBLE);
            String title = hostActivity.getResources().getString(R.string.string_blend_overlay);
            ActionBarGeneric abv = new ActionBarGeneric(hostActivity, title, this);
            mTopToolbar.addView(abv);

            bottomNavigation = (BottomNavigationView) fragmentView
                    .findViewById(R.id.bottom_navigation);

            bottomNavigation.setOnNavigationItemSelectedListener(this);
            // Item 1 is checked first, but the selectTab call right after moves the check to the
            // store item, since currentFragment is still null.
            bottomNavigation.getMenu().getItem(1).setChecked(true);
            bottomNavigation.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
            hostActivity.getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

            //default tab is the store
            selectTab(R.id.action_store);
        } else {
            // Do not inflate the layout again.
            // The returned View of onCreateView will be added into the fragment.
            // However it is not allowed to be added twice even if the parent is same.
            // So we must remove fragmentView if the parent is not null.
            if (fragmentView.getParent() != null) {
                ((ViewGroup) fragmentView.getParent()).removeView(fragmentView);
            }
        }

        AnalyticsManager.getInstance().trackScreenView(hostActivity, getScreenCategory());

        return fragmentView;

    }

    @Override
    public void onDestroy() {
        // Removing the listener stops it from touching bottomNavigation once this fragment is
        // gone.
        hostActivity.getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Packs a filter pack id and a UrlTypes type under the keys FILTER_ID and type.
     */
    public static Bundle createArguments(int filterPackId, UrlTypes.TYPE type) {
        Bundle b = new Bundle();
        b.putInt("FILTER_ID", filterPackId);
        b.putSerializable("type", type);
        return b;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    public void showFragment(BaseFragment frag) {
        // currentFragment is set before the transaction, so it names frag even when the commit
        // throws IllegalStateException and the exception is dropped.
        currentFragment = frag;
        String name = frag.getClass().getName();
        try {
            FragmentManager fm = hostActivity.getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // The class name serves as both tag and back-stack entry name; commitAllowingStateLoss
            // lets the switch go through after state is saved.
            transaction.replace(R.id.fragmentLayout, frag, name);
            transaction.addToBackStack(name).commitAllowingStateLoss();
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public void onClick(View v) {
        int vID = v.getId();
        selectTab(vID);
    }

    public void selectTab(int vID) {
        switch (vID) {
            case R.id.btnDone:
                // btnDone comes from the toolbar's ActionBarGeneric through onClick and closes the
                // whole activity.
                hostActivity.finish();
                break;
            // The instanceof checks stop repeats: setSelectedItemId calls back into
            // onNavigationItemSelected and so into selectTab, and by then currentFragment already
            // holds the new screen, so the second call does nothing.
            case R.id.action_downloads:
                //My Downloads
                if (!(currentFragment instanceof DownloadsFragment)) {
                    showFragment(new DownloadsFragment());
                    bottomNavigation.setSelectedItemId(R.id.action_downloads);
                    // Checking by index keeps the shown tab right, since onNavigationItemSelected
                    // returns false and so does not mark the item itself.
                    bottomNavigation.getMenu().getItem(1).setChecked(true);
                }
                break;
            case R.id.action_store:
                //Store Fragment
                if (!(currentFragment instanceof StoreFragment)) {
                    showFragment(new StoreFragment());
                    bottomNavigation.setSelectedItemId(R.id.action_store);
                    bottomNavigation.getMenu().getItem(0).setChecked(true);
                }

                break;
            default:
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        if (currentFragment != null) {
            // Only the current child gets the result, which is whatever showFragment or the
            // back-stack listener last recorded.
            currentFragment.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        selectTab(menuItem.getItemId());
        // Returning false leaves the highlight to the explicit setChecked calls in selectTab and
        // the back-stack listener.
        return false;
    }

    public void clearLoggedInViews() {
        // Returns to the store tab; nothing happens if the store is already shown.
        selectTab(R.id.action_store);
    }

    @Override
    public void onSelectedChanged(boolean wasSelected) {
        super.onSelectedChanged(wasSelected);

        if (currentFragment != null) {
            currentFragment.onSelectedChanged(wasSelected);
        }
    }

    @Override
    public String getScreenCategory() {
        return "StoreHomeScreen";
    }
}
