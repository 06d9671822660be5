/*
 * Provides a search screen with one text field and a pager of two tabs, People and Tags, each
 * hosting a SearchListingFragment for USER or HASH_TAG. Every text change, tab switch or keyboard
 * search action passes the field's whole current text to the selected tab's fragment through
 * searchFor. The pager adapter stores the child fragments in tabFragments as they are created or
 * restored, which is how this fragment reaches them. Titles are read in onCreate, before
 * onCreateView builds the pager that counts them.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TabLayout.OnTabSelectedListener;
import android.support.design.widget.TabLayout.Tab;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.login.LightxCommunity.TYPE;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.util.FontUtils.Fonts;

public class SocialSearchFragment extends ToolbarFragment implements OnClickListener, TextWatcher {

    private EditText searchEdit;
    private View toolbar;
    private View fragmentView;
    private TabLayout tabLayout;
    /**
     * Order matters: position 0 is USER and position 1 is HASH_TAG, matching the titles built in
     * onCreate.
     */
    private String[] types = new String[]{TYPE.USER.name(), TYPE.HASH_TAG.name()};
    private ViewPager viewPager;
    private String[] titles;
    private SearchListingFragment[] tabFragments = new SearchListingFragment[types.length];
    private FragmentStatePagerAdapter pagerAdapter;
    /**
     * Starts at 0, the People tab, until a tab is selected.
     */
    private int selectedTab;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titles = new String[]{hostActivity.getResources().getString(R.string.people), hostActivity.getResources().getString(R.string.tags)};
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates only once; later calls detach the saved view from its old parent so it can be
        // added again.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.fragment_social_search, container, false);
            this.toolbar = this.fragmentView.findViewById(R.id.toolbar);
            this.toolbar.setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.btnBack).setOnClickListener(this);

            searchEdit = (EditText) fragmentView.findViewById(R.id.searchEdtText);
            searchEdit.addTextChangedListener(this);
            // Opens the keyboard and focuses the field, so typing can start at once.
            AppUtils.toggleKeyboard(hostActivity);
            searchEdit.requestFocus();

            this.loggedInContainer = (LinearLayout) this.fragmentView.findViewById(R.id.llAdView);
            viewPager = (ViewPager) fragmentView.findViewById(R.id.viewpager);
            pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            tabLayout = (TabLayout) fragmentView.findViewById(R.id.sliding_tabs);
            FontUtils.applyFontRecursively(hostActivity, Fonts.CUSTOM_FONT_REGULAR, tabLayout);
            // The tab labels come from getPageTitle.
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.addOnTabSelectedListener(new OnTabSelectedListener() {
                @Override
                public void onTabUnselected(Tab tab) {

                }

                @Override
                public void onTabSelected(Tab tab) {
                    // The hint is built from the search string plus the lowercased tab text; for
                    // example the Tags tab gives the search word followed by " tags...".
                    selectedTab = tab.getPosition();
                    searchEdit.setHint(hostActivity.getResources().getString(R.string.search) + " " + tab.getText().toString().toLowerCase() + "...");
                    if (tabFragments[selectedTab] != null) {
                        // Re-runs the current text in the newly shown tab; the child returns early
                        // if that text is already its query.
                        tabFragments[selectedTab].searchFor(searchEdit.getText());
                    }
                }

                @Override
                public void onTabReselected(Tab tab) {

                }
            });
            searchEdit.setOnEditorActionListener(new OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the search action is handled. Returning false leaves the editor's
                    // default handling in place.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        AppUtils.hideKeyboard(hostActivity, fragmentView);
                        if (tabFragments[selectedTab] != null) {
                            tabFragments[selectedTab].searchFor(searchEdit.getText());
                        }
                    }
                    return false;
                }
            });

        } else {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
        }

        return fragmentView;
    }

    class TabPagerAdapter extends FragmentStatePagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Reuses a fragment already stored for this position; the type argument is set again
            // either way.
            SearchListingFragment searchListingFragment = tabFragments[position];
            if (searchListingFragment == null) {
                searchListingFragment = new SearchListingFragment();
                tabFragments[position] = searchListingFragment;
            }
            Bundle args = new Bundle();
            String val = types[position];
            args.putString("param", val);
            searchListingFragment.setArguments(args);
            return searchListingFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            // The pager may return a fragment restored by the FragmentManager instead of one from
            // getItem, so the array is updated with the fragment actually shown.
            tabFragments[position] = (SearchListingFragment) item;
            return item;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            try {
                super.restoreState(state, loader);
            } catch (Exception e) {

            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed when its data set changes,
            // so pages are recreated.
            return POSITION_NONE;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                hostActivity.onBackPressed();
                break;
        }

    }


    @Override
    public void onStop() {
        super.onStop();
        // Closes the keyboard when the screen stops, so it does not stay open over the next
        // screen.
        if (searchEdit != null) {
            AppUtils.hideKeyboard(this.hostActivity, this.searchEdit);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Fires on every keystroke; the child trims the text and ignores repeats and one-character
        // queries.
        if (tabFragments[selectedTab] != null) {
            tabFragments[selectedTab].searchFor(searchEdit.getText());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void initViews() {

    }
}
