/*
 * Hosts a two-tab pager of search pages inside a toolbar fragment and forwards lifecycle signals
 * to the pages it has built. onCreateView inflates the layout once and keeps it.
 * clearLoggedInViews then either builds the pager on first use or, on later calls, sends a
 * deselect signal to the existing pages. The inner adapter creates each page lazily into the
 * shared pages array and hands it the listener. It records the photo page as currentFragment,
 * which receives forwarded activity results and supplies the screen category.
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
import com.solderia.rippleeffectmaker.filter.Callbacks.ImageLoadListener;
import com.solderia.rippleeffectmaker.util.FontUtils;

public class SearchTabFragment extends ToolbarFragment {
    /**
     * Kept across view recreations, so the inflated layout and the pager state survive a return to
     * this fragment.
     */
    private View fragmentView;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private SearchTabAdapter pagerAdapter;

    private ToolbarFragment[] pages;
    private ToolbarFragment currentFragment;

    private ImageLoadListener listener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.fragment_search_tab, container, false);
            tabLayout = (TabLayout) fragmentView.findViewById(R.id.tabLayout);
            viewPager = (ViewPager) fragmentView.findViewById(R.id.viewPager);
        } else {
            // A cached view may still be attached to the previous container, and a view with a
            // parent cannot be added to another one, so it is detached first.
            if (fragmentView.getParent() != null)
                ((ViewGroup) fragmentView.getParent()).removeView(fragmentView);
        }


        clearLoggedInViews();

        updateToolbar();

        return fragmentView;
    }

    private void clearLoggedInViews() {
        if (pagerAdapter == null) {
            // Two slots, one per tab; getCount reads this length, and each slot stays null until
            // getItem builds its page.
            pages = new ToolbarFragment[2];
            // The child fragment manager scopes the pages to this fragment rather than to the
            // activity.
            pagerAdapter = new SearchTabAdapter(getChildFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
            FontUtils.applyFontRecursively(hostActivity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, tabLayout);
        } else {
            // Reached only once the pager exists, so on every later view creation the pages
            // already built are told they are not selected.
            onSelectedChanged(false);
        }
    }

    @Override
    public void onSelectedChanged(boolean selected) {
        super.onSelectedChanged(selected);
        if (pages != null) {
            for (ToolbarFragment page : pages) {
                // Slots for tabs the pager has not requested yet are still null, so they are
                // skipped.
                if (page != null)
                    page.onSelectedChanged(selected);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the photo page receives results, because the video page is never stored in
        // currentFragment.
        if (currentFragment != null)
            currentFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * currentFragment is set only when the photo page is first created, so this returns null
     * until that page exists.
     */
    @Override
    public String getScreenCategory() {
        return currentFragment != null ? currentFragment.getScreenCategory() : null;
    }


    @Override
    public void onRefresh2() {

    }

    /**
     * The listener is read only when getItem creates a page, so it must be set before the pager
     * first requests pages; later calls do not reach pages that were already built.
     */
    public void setListener(ImageLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Pager adapter for the photo and video search tabs.
     *
     * @see FragmentStatePagerAdapter
     */
    class SearchTabAdapter extends FragmentStatePagerAdapter {

        SearchTabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            // Pages already built are returned as they are, so each tab gets at most one instance
            // for the life of this adapter.
            if (pages[position] == null) {
                if (position == 0) {
                    SearchFragment imageSearchFragment = new SearchFragment();
                    imageSearchFragment.setListener(listener);
                    pages[position] = imageSearchFragment;
                    currentFragment = pages[position];

                } else {
                    SearchFragment2 videoSearchFragment = new SearchFragment2();
                    videoSearchFragment.setCallback(listener);
                    pages[position] = videoSearchFragment;

                }
            }
            return pages[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return hostActivity.getString(R.string.string_photo);
                case 1:
                    return hostActivity.getString(R.string.video);
            }
            // Positions beyond the two tabs have no title.
            return null;
        }

        @Override
        public int getCount() {
            return pages.length;
        }
    }
}
