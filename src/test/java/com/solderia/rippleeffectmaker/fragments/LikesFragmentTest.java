package com.solderia.rippleeffectmaker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
public class LikesFragmentTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void theLikeCountListsTheLikersWhoseFollowButtonFollowsThem() {
        Accounts.Account alice = server.accounts().addUser("alice", null, null, "secret1");
        Accounts.Account bob = server.accounts().addUser("bob", null, null, "secret2");
        Accounts.Account carol = server.accounts().addUser("carol", null, null, "secret3");
        Social.current.privateAccounts.add(bob.systemRefKey);
        Social.Post post = Social.current.addPost(alice, "RIPPLE", "my first ripple");
        post.likes.put(bob.systemRefKey, 1L);
        post.likes.put(carol.systemRefKey, 2L);
        ServerRule.login("alice", "secret1");

        StoryzActivity activity = Community.storyz();
        activity.findViewById(R.id.action_profile).performClick();
        ServerRule.await(() -> Community.fragment(activity, ProfileFragment.class) != null
                && Community.count(Community.fragment(activity, ProfileFragment.class).getView()) == 2);
        View postRow = Community.row(Community.fragment(activity, ProfileFragment.class).getView(), 1);
        TextView count = postRow.findViewById(R.id.tvLike);
        assertEquals("2 likes", count.getText().toString());
        count.performClick();

        ServerRule.await(() -> Community.fragment(activity, LikesFragment.class) != null
                && Community.count(Community.fragment(activity, LikesFragment.class).getView()) == 2);
        View likes = Community.fragment(activity, LikesFragment.class).getView();
        assertNotNull("latest like first", EditorScreens.text(Community.row(likes, 0), "carol"));
        View bobRow = Community.row(likes, 1);
        assertNotNull(EditorScreens.text(bobRow, "bob"));

        bobRow.findViewById(R.id.tvButton).performClick();
        // a private account gets a request
        ServerRule.await(() -> "Requested".contentEquals(((TextView) Community.row(likes, 1).findViewById(R.id.tvButton)).getText()));
        assertEquals(1, Social.current.status(alice.systemRefKey, bob.systemRefKey));
    }
}
