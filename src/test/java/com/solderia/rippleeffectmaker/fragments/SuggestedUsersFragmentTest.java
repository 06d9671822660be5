package com.solderia.rippleeffectmaker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.activities.StoryzActivity;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.view.EditorScreens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.Accounts;
import stubserver.Social;

/** The home screen's Timeline tab. */
@RunWith(RobolectricTestRunner.class)
public class SuggestedUsersFragmentTest {
    @Rule public ServerRule server = new ServerRule();

    private SuggestedUsersFragment timeline(StoryzActivity activity) {
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        SuggestedUsersFragment timeline = Community.fragment(activity, SuggestedUsersFragment.class);
        assertNotNull(timeline);
        return timeline;
    }

    @Test
    public void recommendationsUntilFollowingThenTheFollowedUsersPosts() {
        Accounts.Account alice = server.accounts().addUser("alice", null, null, "secret1");
        Accounts.Account bob = server.accounts().addUser("bob", null, null, "secret2");
        Social.current.addPost(bob, "RIPPLE", "bob's waves");
        Social.current.addPost(bob, "MOTION", "bob's clouds");
        ServerRule.login("alice", "secret1");

        SuggestedUsersFragment timeline = timeline(Community.storyz());
        View root = timeline.getView();
        ServerRule.await(() -> Community.count(root) == 2);
        assertNotNull("recommendations header", EditorScreens.text(Community.row(root, 0), "Create your network"));
        View bobRow = Community.row(root, 1);
        assertNotNull(EditorScreens.text(bobRow, "bob"));

        Community.tap(EditorScreens.text(bobRow, "Follow"));
        ServerRule.await(() -> Social.current.status(alice.systemRefKey, bob.systemRefKey) == 2);
        timeline.onRefresh(); // pull to refresh
        ServerRule.await(() -> Community.count(root) == 2 && Community.type(root, 0) < 9);
        assertEquals("newest first", 1, Community.type(root, 0));
        assertNotNull(EditorScreens.text(Community.row(root, 1), "bob's waves"));
    }

    @Test
    public void loggedOutItAsksForALoginAndAfterOneTheRecommendationsReplaceThatView() {
        server.accounts().addUser("alice", null, null, "secret1");
        server.accounts().addUser("bob", null, null, "secret2");
        MainApplication.sessionCounter = 1;
        ActivityController<StoryzActivity> hub = Robolectric.buildActivity(StoryzActivity.class).setup();
        SuggestedUsersFragment timeline = timeline(hub.get());
        ViewGroup empty = timeline.getView().findViewById(R.id.llEmptyContent);
        ServerRule.await(() -> EditorScreens.text(empty, "Log in") != null);

        ServerRule.login("alice", "secret1"); // on the login screen the walkthrough opened
        hub.pause().resume(); // back on the hub
        ServerRule.await(() -> Community.count(timeline.getView()) == 2);
        assertEquals(View.GONE, empty.getVisibility());
        assertNotNull(EditorScreens.text(Community.row(timeline.getView(), 1), "bob"));
    }

    @Test
    public void nothingToShowOrRecommendShowsTheErrorView() {
        server.accounts().addUser("alice", null, null, "secret1");
        ServerRule.login("alice", "secret1");

        SuggestedUsersFragment timeline = timeline(Community.storyz());
        ViewGroup empty = timeline.getView().findViewById(R.id.llEmptyContent);
        ServerRule.await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(1, empty.getChildCount());
        assertEquals(0, Community.count(timeline.getView()));
    }
}
