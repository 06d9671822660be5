package com.solderia.rippleeffectmaker.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.Response;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.models.Base;
import com.solderia.rippleeffectmaker.models.FollowResponse;
import com.solderia.rippleeffectmaker.models.LikeList;
import com.solderia.rippleeffectmaker.models.NotificationList;
import com.solderia.rippleeffectmaker.models.PostList;
import com.solderia.rippleeffectmaker.models.Tags;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Accounts;
import stubserver.Social;

/** The social endpoints of the server stand-in, reached through the app's own requests. */
@RunWith(RobolectricTestRunner.class)
public class LightxCommunityTest {
    @Rule public ServerRule server = new ServerRule();

    private Accounts.Account bob, carol;

    @Before
    public void setUp() {
        server.accounts().addUser("alice", null, null, "secret1");
        bob = server.accounts().addUser("bob", null, null, "secret2");
        carol = server.accounts().addUser("carol", null, null, "secret3");
        LoginManagerTest.login(LoginManager.LoginMode.USERNAME, "alice", "secret1");
    }

    /** Calls the request with a listener and waits for its answer. */
    private static Object answer(java.util.function.Consumer<Response.Listener<Object>> request) {
        final Object[] result = {null};
        request.accept(r -> result[0] = r);
        ServerRule.await(() -> result[0] != null);
        return result[0];
    }

    private static final Response.ErrorListener FAIL = e -> {
        throw new AssertionError(e);
    };

    @Test
    public void followedPostsReachTheTimelineAndPrivateAccountsWaitForApproval() {
        Social.current.addPost(bob, "RIPPLE", "evening #sunset");
        Social.current.addPost(carol, "MOTION", "waves");
        Social.current.privateAccounts.add(carol.systemRefKey);

        FollowResponse followBob = (FollowResponse) answer(l -> LightxCommunity.sendFollowRequest(l, FAIL, bob.systemRefKey));
        FollowResponse followCarol = (FollowResponse) answer(l -> LightxCommunity.sendFollowRequest(l, FAIL, carol.systemRefKey));
        assertEquals(LightxCommunity.STATUS.ACCEPT.ordinal(), followBob.getFollowStatus());
        assertEquals("a private account only gets a request", LightxCommunity.STATUS.REQUEST.ordinal(), followCarol.getFollowStatus());

        PostList timeline = (PostList) answer(l -> LightxCommunity.fetchPosts(0, "lt", l, FAIL, true));
        assertEquals(1, timeline.getItems().size());
        assertEquals("bob", timeline.getItems().get(0).getUsername());
        PostList carolsProfile = (PostList) answer(l -> LightxCommunity.fetchUserPosts(0, "lt", l, FAIL, carol.systemRefKey, true));
        assertEquals("posts stay hidden until carol approves", 0, carolsProfile.getItems().size());
        assertEquals(1, carolsProfile.getPostCount());
        assertEquals(LightxCommunity.STATUS.REQUEST.ordinal(), carolsProfile.getFollowStatus());
    }

    @Test
    public void aLikeIsListedCountedAndNotifiedToTheOwner() {
        final Social.Post post = Social.current.addPost(bob, "RIPPLE", "hello");
        Base liked = (Base) answer(l -> LightxCommunity.likePost(post.postId, 1, l, FAIL));
        assertEquals(2000, liked.getStatusCode());

        LikeList likes = (LikeList) answer(l -> LightxCommunity.fetchLikes(post.postId, 0, l, FAIL, true));
        assertEquals("alice", ((Tags.Tag) likes.getItems().get(0)).getUsername());
        PostList trending = (PostList) answer(l -> LightxCommunity.fetchPostList(
                "https://backend.example/andor-search-1.0/engagement/trendingStories?start=0&rows=99", l, FAIL, true));
        assertEquals(1, trending.getItems().get(0).getLikeCount());
        assertTrue(trending.getItems().get(0).isViewerLike());

        LoginManagerTest.login(LoginManager.LoginMode.USERNAME, "bob", "secret2");
        NotificationList notifications = (NotificationList) answer(l -> LightxCommunity.fetchNotifications(0, l, FAIL, true));
        assertEquals(1, notifications.getItems().size());
        assertEquals(post.postId, notifications.getItems().get(0).getPostId());
    }

    @Test
    public void hashtagSearchFindsOnlyPostsCarryingTheTag() {
        Social.current.addPost(bob, "RIPPLE", "#Sunset at sea");
        Social.current.addPost(carol, "RIPPLE", "sunset without a tag");
        PostList found = (PostList) answer(l -> LightxCommunity.searchPosts("sunset", 0, l, FAIL, true));
        assertEquals(1, found.getItems().size());
        assertEquals("bob", found.getItems().get(0).getUsername());

        Tags tags = (Tags) answer(l -> LightxCommunity.fetchAutoSuggest(0, "sun", LightxCommunity.TYPE.HASH_TAG.name(), l, FAIL));
        assertEquals("#sunset", tags.getItems().get(0).getDisplayName());
    }
}
