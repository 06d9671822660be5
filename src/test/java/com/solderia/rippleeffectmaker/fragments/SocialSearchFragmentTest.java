package com.solderia.rippleeffectmaker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.activities.StoryzActivity;
import com.solderia.rippleeffectmaker.view.EditorScreens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Accounts;
import stubserver.Social;

/** The search tab's search bar: People and Tags pages (SearchListingFragment) under one box. */
@RunWith(RobolectricTestRunner.class)
public class SocialSearchFragmentTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void typedTextSearchesTheShownPageAndClearingItRestoresTheDefaultList() {
        server.accounts().addUser("alice", null, null, "secret1");
        server.accounts().addUser("bob", null, null, "secret2");
        Accounts.Account carol = server.accounts().addUser("carol", null, null, "secret3");
        Social.current.addPost(carol, "RIPPLE", "night #sky #stars");
        ServerRule.login("alice", "secret1");

        StoryzActivity activity = Community.storyz();
        activity.findViewById(R.id.action_search).performClick();
        ServerRule.await(() -> Community.fragment(activity, UserSearchFragment.class) != null);
        Community.tap(Community.fragment(activity, UserSearchFragment.class).getView().findViewById(R.id.searchParent));
        ServerRule.await(() -> Community.fragment(activity, SocialSearchFragment.class) != null);
        View search = Community.fragment(activity, SocialSearchFragment.class).getView();
        EditText box = search.findViewById(R.id.searchEdtText);
        View people = pages(activity)[0].getView(), tags = pages(activity)[1].getView();
        // both default lists have arrived (a default answer that lands while a query is typed is dropped)
        ServerRule.await(() -> Community.count(people) == 3 && Community.count(tags) == 3);
        assertNotNull("default: the suggested users under a header", EditorScreens.text(Community.row(people, 0), "Suggested"));

        box.setText("car");
        ServerRule.await(() -> Community.count(people) == 1);
        assertNotNull(EditorScreens.text(Community.row(people, 0), "carol"));

        ((TabLayout) search.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        box.setText("st");
        ServerRule.await(() -> Community.count(tags) == 1);
        assertNotNull(EditorScreens.text(Community.row(tags, 0), "#stars"));

        box.setText("");
        ServerRule.await(() -> Community.count(tags) == 3);
        assertNotNull("default: the trending tags under a header", EditorScreens.text(Community.row(tags, 0), "Trending tags"));
        ((TabLayout) search.findViewById(R.id.sliding_tabs)).getTabAt(0).select();
        ServerRule.await(() -> Community.count(people) == 3);
        assertEquals("bob", ((android.widget.TextView) Community.row(people, 1).findViewById(R.id.tvName)).getText().toString());
    }

    /** The two pages in tab order (the pager adds them to the activity's fragments in that order). */
    private static SearchListingFragment[] pages(StoryzActivity activity) {
        java.util.List<SearchListingFragment> pages = new java.util.ArrayList<>();
        for (android.support.v4.app.Fragment f : Community.fragment(activity, SocialSearchFragment.class).getChildFragmentManager().getFragments())
            if (f instanceof SearchListingFragment) pages.add((SearchListingFragment) f);
        return pages.toArray(new SearchListingFragment[0]);
    }
}
