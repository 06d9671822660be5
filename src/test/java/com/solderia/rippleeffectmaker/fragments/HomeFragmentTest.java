package com.solderia.rippleeffectmaker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.activities.StoryzActivity;
import com.solderia.rippleeffectmaker.view.EditorScreens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Accounts;
import stubserver.Social;

/** The home tab of the social hub: Popular (HomeFragment). */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void popularTabShowsStoryTrendingRowsAndLoginRowWhileLoggedOut() {
        Accounts.Account bob = server.accounts().addUser("bob", null, null, "secret2");
        Social.Post liked = Social.current.addPost(bob, "RIPPLE", "waves #sea");
        Social.current.addPost(bob, "MOTION", "clouds");
        for (int i = 0; i < 4; i++) Social.current.addPost(bob, "RIPPLE", "more " + i);
        liked.likes.put(bob.systemRefKey, 1L);

        StoryzActivity activity = Community.storyz();
        HomeFragment home = Community.fragment(activity, HomeFragment.class);
        ServerRule.await(() -> Community.count(home.getView()) > 1);

        View root = home.getView();
        assertEquals("story of the day leads", 2, Community.type(root, 0));
        assertEquals("most liked first", 0, Community.type(root, 1));
        assertEquals("login row after the posts", 6, Community.type(root, Community.count(root) - 1));
        assertEquals(View.VISIBLE, Community.row(root, Community.count(root) - 1).getVisibility());
        ServerRule.await(() -> EditorScreens.text(Community.row(root, 0), "waves #sea") != null);
        assertTrue("a free user's feed carries ad rows", adRows(root) > 0);
    }

    @Test
    public void anAdsFreeAccountGetsNoAdsAndNoLoginRow() {
        Accounts.Account alice = server.accounts().addUser("alice", null, null, "secret1");
        server.accounts().setPurchase(alice, System.currentTimeMillis() + 86400000L, false, "N", "Y");
        for (int i = 0; i < 6; i++) Social.current.addPost(alice, "RIPPLE", "mine " + i);
        ServerRule.login("alice", "secret1");

        HomeFragment home = Community.fragment(Community.storyz(), HomeFragment.class);
        ServerRule.await(() -> Community.count(home.getView()) > 1);
        assertEquals("story row and the six posts", 7, Community.count(home.getView()));
        assertEquals(0, adRows(home.getView()));
    }

    private static int adRows(View root) {
        int n = 0;
        for (int i = 0; i < Community.count(root); i++) if (Community.type(root, i) >= 9) n++;
        return n;
    }
}
