package com.solderia.rippleeffectmaker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.activities.StoryzActivity;
import com.solderia.rippleeffectmaker.login.LightxCommunity;
import com.solderia.rippleeffectmaker.view.EditorScreens;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Accounts;
import stubserver.Social;

/** Notifications from the profile tab's bell, and the post a notification opens (FeedFragment). */
@RunWith(RobolectricTestRunner.class)
public class NotificationsFragmentTest {
    @Rule public ServerRule server = new ServerRule();

    private Social.Post post;

    /** bob likes alice's post and follows her through the app's own calls; then alice signs in. */
    @Before
    public void setUp() {
        Accounts.Account alice = server.accounts().addUser("alice", null, null, "secret1");
        server.accounts().addUser("bob", null, null, "secret2");
        post = Social.current.addPost(alice, "RIPPLE", "harbour lights");
        ServerRule.login("bob", "secret2");
        final int[] answers = {0};
        LightxCommunity.likePost(post.postId, 1, r -> answers[0]++, e -> answers[0]++);
        ServerRule.await(() -> answers[0] == 1); // the like first: the list shows the follow above it
        LightxCommunity.sendFollowRequest(r -> answers[0]++, e -> answers[0]++, alice.systemRefKey);
        ServerRule.await(() -> answers[0] == 2);
        ServerRule.login("alice", "secret1");
    }

    private View notifications(StoryzActivity activity) {
        activity.findViewById(R.id.action_profile).performClick();
        ServerRule.await(() -> Community.fragment(activity, ProfileFragment.class) != null);
        View profile = Community.fragment(activity, ProfileFragment.class).getView();
        ServerRule.await(() -> "2".contentEquals(((TextView) profile.findViewById(R.id.badge)).getText()));
        profile.findViewById(R.id.btnNotification).performClick();
        ServerRule.await(() -> Community.fragment(activity, NotificationsFragment.class) != null
                && Community.count(Community.fragment(activity, NotificationsFragment.class).getView()) == 2);
        return Community.fragment(activity, NotificationsFragment.class).getView();
    }

    @Test
    public void theBadgeCountsThemAndTappingALikedPostOpensIt() {
        StoryzActivity activity = Community.storyz();
        View list = notifications(activity);
        View likeRow = Community.row(list, 1);
        assertTrue(((TextView) likeRow.findViewById(R.id.tvMessage)).getText().toString().startsWith("bob liked your story"));

        likeRow.findViewById(R.id.imgPlay).performClick();
        ServerRule.await(() -> Community.fragment(activity, FeedFragment.class) != null
                && Community.count(Community.fragment(activity, FeedFragment.class).getView()) == 1);
        assertNotNull(EditorScreens.text(Community.row(Community.fragment(activity, FeedFragment.class).getView(), 0), "harbour lights"));
    }

    @Test
    public void aPostDeletedSinceShowsTheErrorView() {
        StoryzActivity activity = Community.storyz();
        View likeRow = Community.row(notifications(activity), 1);
        Social.current.posts.remove(post.postId);

        likeRow.findViewById(R.id.imgPlay).performClick();
        ServerRule.await(() -> Community.fragment(activity, FeedFragment.class) != null);
        ViewGroup error = Community.fragment(activity, FeedFragment.class).getView().findViewById(R.id.llEmptyContent);
        ServerRule.await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(1, error.getChildCount());
        assertEquals(0, Community.count(Community.fragment(activity, FeedFragment.class).getView()));
    }
}
