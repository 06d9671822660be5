package com.solderia.rippleeffectmaker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.activities.StoryzActivity;
import com.solderia.rippleeffectmaker.view.EditorScreens;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Accounts;
import stubserver.Social;

/** Followers and following of the signed-in user, opened from the profile header's counts. */
@RunWith(RobolectricTestRunner.class)
public class FollowListFragmentTest {
    @Rule public ServerRule server = new ServerRule();

    private Accounts.Account alice, carol;

    /** bob follows alice; then she goes private and carol asks to follow her; alice follows dave. */
    @Before
    public void setUp() {
        alice = server.accounts().addUser("alice", null, null, "secret1");
        server.accounts().addUser("bob", null, null, "secret2");
        carol = server.accounts().addUser("carol", null, null, "secret3");
        Accounts.Account dave = server.accounts().addUser("dave", null, null, "secret4");
        ServerRule.login("bob", "secret2");
        Community.follow(alice.systemRefKey);
        Social.current.privateAccounts.add(alice.systemRefKey);
        ServerRule.login("carol", "secret3");
        Community.follow(alice.systemRefKey);
        ServerRule.login("alice", "secret1");
        Community.follow(dave.systemRefKey);
    }

    private View open(StoryzActivity activity, int countView, int rows) {
        Community.profileTab(activity).getView().findViewById(countView).performClick();
        ServerRule.await(() -> Community.fragment(activity, FollowListFragment.class) != null
                && Community.count(Community.fragment(activity, FollowListFragment.class).getView()) == rows);
        return Community.fragment(activity, FollowListFragment.class).getView();
    }

    @Test
    public void followersListPendingRequestsFirstAndRejectingOneDropsItsRow() {
        View list = open(Community.storyz(), R.id.followersView, 2);
        View request = Community.row(list, 0);
        assertNotNull(EditorScreens.text(request, "carol"));
        assertNotNull(EditorScreens.text(Community.row(list, 1), "bob"));

        request.findViewById(R.id.tvReject).performClick();
        ServerRule.await(() -> Community.count(list) == 1);
        assertNotNull(EditorScreens.text(Community.row(list, 0), "bob"));
        assertEquals(0, Social.current.status(carol.systemRefKey, alice.systemRefKey));
    }

    @Test
    public void followingListsTheFollowedAccounts() {
        View list = open(Community.storyz(), R.id.followingView, 1);
        assertNotNull(EditorScreens.text(Community.row(list, 0), "dave"));
    }
}
