/*
 * Hosts a two-tab pager whose pages are created lazily, with the home feed first and suggested
 * users second, and tracks which page is current. The pages array and currentFragment are shared
 * between the adapter and the fragment. The adapter fills the array, and onPageSelected moves the
 * deferred-visibility flag between pages. Lifecycle and host calls are passed on, with onStart and
 * onStop switching event-bus registration on created pages, selection changes going to every page,
 * and refresh, initViews, screen category and activity results going only to the current page.
 * onPrepare shows the Go Pro button only when sync is not enabled.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.LightxFragmentActivity;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.payment.PurchaseManager;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.FontUtils;

public class StoryzHomeFragment extends ToolbarFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    // Pages are created lazily; the first page starts out as the visible one.
    class HomePagerAdapter extends FragmentStatePagerAdapter {

        HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if(pages[position] == null){
                if(position ==0){
                    pages[position] = new HomeFragment();
                    // Page 0 is marked visible and made current when it is first built, because no
                    // page-selected callback fires for the first page.
                    pages[position].setDeferredVisibility(true);
                    currentFragment = pages[position];
                }
                else {
                    pages[position] = new SuggestedUsersFragment();
                }
            }

            return pages[position];
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 is titled with the popular string and position 1 with the timeline
            // string. Any other position has no title.
            switch (position){
                case 0:
                    return hostActivity.getString(R.string.string_popular);
                case 1:
                    return hostActivity.getString(R.string.string_timeline);
            }
            return null;
        }
    }

    private View fragmentView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private DeferredLoadFragment[] pages;
    private DeferredLoadFragment currentFragment;
    private HomePagerAdapter pagerAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated once and reused, detached from any old parent as needed. The
        // adapter setup or selection refresh and onPrepare then run on every call.
        super.onCreateView(inflater, container, savedInstanceState);
        if(fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.fragment_storyz_home, container, false);
            tabLayout = (TabLayout) fragmentView.findViewById(R.id.tabLayout);
            viewPager = (ViewPager) fragmentView.findViewById(R.id.viewPager);
            fragmentView.findViewById(R.id.btnGoPro).setOnClickListener(this);
        }
        else {
            if(fragmentView.getParent() != null)
                ((ViewGroup)fragmentView.getParent()).removeView(fragmentView);
        }
        clearLoggedInViews();
        onPrepare();
        return fragmentView;
    }

    private void clearLoggedInViews(){
        // The first call creates the pages array and the adapter. Because onCreateView runs before
        // onStart, the array exists by the time onStart and onStop iterate it. Later calls only
        // push a deselected state to the pages.
        if(pagerAdapter == null) {
            pages = new DeferredLoadFragment[2];

            // Pages are held by this fragment's child fragment manager.
            pagerAdapter = new HomePagerAdapter(getChildFragmentManager());
            viewPager.addOnPageChangeListener(this);
            viewPager.setAdapter(pagerAdapter);
            // Tabs take their titles from getPageTitle, and the font is applied after the tabs
            // exist.
            tabLayout.setupWithViewPager(viewPager);

            FontUtils.applyFontRecursively(hostActivity, FontUtils.Fonts.STORYZ_FONT_REGULAR, tabLayout);

        }
        else
            onSelectedChanged(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only pages the adapter has already built get event-bus registration, and onStop removes
        // it again.
        for(DeferredLoadFragment fragment: pages)
        {
            if(fragment!= null)
                fragment.setEventBusRegistered(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        for(DeferredLoadFragment fragment: pages)
        {
            if(fragment!= null)
                fragment.setEventBusRegistered(false);
        }
    }

    @Override
    public String getScreenCategory() {

        // currentFragment is set only once the adapter builds page 0; until then this is null.
        return currentFragment != null ? currentFragment.getScreenCategory() : null;
    }

    @Override
    public void onSelectedChanged(boolean isSelected) {
        super.onSelectedChanged(isSelected);
        // Every created page gets the new selection state, not only the current one, and the Go
        // Pro button is then updated.
        if(pages != null)
            for (ToolbarFragment pap:pages
                 ) {
                if(pap != null)
                    pap.onSelectedChanged(isSelected);
            }
        onPrepare();
    }

    @Override
    public void initViews() {
        if(currentFragment != null)
            currentFragment.initViews();
    }

    @Override
    public void refresh() {
        if(currentFragment != null)
            currentFragment.onRefresh2();
    }

    @Override
    public boolean isBlocking() {
        return true;
    }

    @Override
    public void onRefresh2() {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        DeferredLoadFragment frag = pages[position];
        // Moves the visibility flag from the old current page to the new one. For example, a swipe
        // from 0 to 1 sets the home page to false, the suggested page to true, and makes the
        // suggested page current.
        if(frag != currentFragment){
            currentFragment.setDeferredVisibility(false);
            frag.setDeferredVisibility(true);
            currentFragment = frag;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if(currentFragment !=null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnGoPro:
                // Does nothing when sync is enabled. Otherwise the purchase intent is tracked
                // before the network check, so it is counted even when offline.
                if(LoginManager.getInstance().isSyncEnabled())
                    return ;
                PurchaseManager.getInstance().trackPurchaseIntent("Home", "Go Pro Home");

                if(!AppUtils.isNetworkConnected())
                    hostActivity.showNetworkError();
                else {
                    Intent intent = new Intent(hostActivity, LightxFragmentActivity.class);
                    // Opens the pro page by deep link in a new activity with request code 1011.
                    // Results that reach onActivityResult are passed to the current page.
                    intent.putExtra("bundle_key_deeplink", R.id.ProPage);
                    hostActivity.startActivityForResult(intent, 1011);
                }
        }
    }

    @Override
    public void onPrepare() {
        if (LoginManager.getInstance().isSyncEnabled()) {
            // INVISIBLE keeps the button's space in the layout. The click listener is set again
            // each time the button is shown.
            fragmentView.findViewById(R.id.btnGoPro).setVisibility(View.INVISIBLE);
        } else {
            fragmentView.findViewById(R.id.btnGoPro).setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.btnGoPro).setOnClickListener(this);
        }
    }

}
