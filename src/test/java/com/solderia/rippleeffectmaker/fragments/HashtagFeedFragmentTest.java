package com.solderia.rippleeffectmaker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.activities.StoryzActivity;
import com.solderia.rippleeffectmaker.models.Post;
import com.solderia.rippleeffectmaker.view.EditorScreens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Accounts;
import stubserver.Social;

@RunWith(RobolectricTestRunner.class)
public class HashtagFeedFragmentTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void aTrendingTagOpensItsPostsOnlyAndPagesOn() {
        Accounts.Account alice = server.accounts().addUser("alice", null, null, "secret1");
        server.accounts().setPurchase(alice, System.currentTimeMillis() + 86400000L, false, "N", "Y"); // no ad rows
        for (int i = 0; i < 22; i++) Social.current.addPost(alice, "RIPPLE", "calm " + i + " #sea");
        Social.current.addPost(alice, "RIPPLE", "desert #sand");
        ServerRule.login("alice", "secret1");

        StoryzActivity activity = Community.storyz();
        activity.findViewById(R.id.action_search).performClick();
        ServerRule.await(() -> Community.fragment(activity, UserSearchFragment.class) != null);
        View search = Community.fragment(activity, UserSearchFragment.class).getView();
        ServerRule.await(() -> EditorScreens.text(search, "#sea") != null);
        Community.tap(EditorScreens.text(search, "#sea"));
        ServerRule.await(() -> Community.fragment(activity, HashtagFeedFragment.class) != null);
        HashtagFeedFragment feed = Community.fragment(activity, HashtagFeedFragment.class);
        View root = feed.getView();
        assertNotNull(EditorScreens.text(root, "#sea"));
        ServerRule.await(() -> Community.count(root) == 20);

        Community.row(root, 19); // the last row comes into view: the next page loads
        ServerRule.await(() -> Community.count(root) == 22);
        for (Object item : feed.items) assertTrue(((Post) item).getCaption().contains("#sea"));
        assertEquals("calm 0 #sea", ((Post) feed.items.get(21)).getCaption());
    }
}
