package com.solderia.rippleeffectmaker.login;

import android.net.Uri;

import com.android.volley.Response;
import com.common.resources.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.feed.FeedLoader;
import com.solderia.rippleeffectmaker.feed.FeedParams;
import com.solderia.rippleeffectmaker.models.Base;
import com.solderia.rippleeffectmaker.models.ContactTags;
import com.solderia.rippleeffectmaker.models.FollowResponse;
import com.solderia.rippleeffectmaker.models.FollowUsers;
import com.solderia.rippleeffectmaker.models.FollowerUsers;
import com.solderia.rippleeffectmaker.models.LikeList;
import com.solderia.rippleeffectmaker.models.NotifCount;
import com.solderia.rippleeffectmaker.models.NotificationList;
import com.solderia.rippleeffectmaker.models.Post;
import com.solderia.rippleeffectmaker.models.PostDetail;
import com.solderia.rippleeffectmaker.models.PostList;
import com.solderia.rippleeffectmaker.models.Tags;
import com.solderia.rippleeffectmaker.util.ApiRequestUtils;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.view.stickers.StickerList;

import java.util.ArrayList;

/**
 * Static request builders for the social, search and feed endpoints. Each builds a URL, plus a
 * JSON body where one is sent, and hands a FeedParams to FeedLoader. Most read the user's
 * systemRefKey without checking isLoggedIn. Only updateViewCounts and fetchFollowRecommendations
 * check first.
 */
public class LightxCommunity {

    /**
     * Ordinals are the integer follow states compared by the status helpers below: NONE 0, REQUEST
     * 1, ACCEPT 2, REJECT 3, UNFOLLOW 4, BLOCK 5, APPROVE 6, UNBLOCK 7, FOLLOW 8. Reordering or
     * inserting constants changes what every such int means.
     */
    public static enum STATUS {
        NONE, REQUEST, ACCEPT, REJECT, UNFOLLOW, BLOCK, APPROVE, UNBLOCK, FOLLOW;
    }

    public static enum TYPE {
        ALL, HASH_TAG, USER;
    }

    /**
     * Each name is used verbatim as the last path segment of the action URL, and each ordinal as
     * the "status" in the body (requestfollow 1 through unrequestfollow 7). Renaming or reordering
     * changes the request sent.
     */
    public static enum REQUEST {
        NONE, requestfollow, acceptfollow, rejectfollow, unfollow, block, unblock, unrequestfollow;
    }

    public static void fetchStickerList(Response.Listener listener, Response.ErrorListener errorListener, boolean forceRefresh) {
        String api = "https://api.service.example/andor-feeds-1.0/store/categoryProductDetails?categoryId=7";

        removeCachedResponse(api, forceRefresh);

        FeedParams params = new FeedParams(api, StickerList.class, listener, errorListener);
        params.setUseCache(true);
        FeedLoader.getInstance().load(params);
    }

    public static void fetchFacebookRecommendations(String body, Response.Listener<Object> listener, Response.ErrorListener errorListener) {
        String api = "https://api.service.example/andor-search-1.0/recomm/facebook";

        FeedParams params = new FeedParams(api, ContactTags.class, listener, errorListener);
        params.setRetryCount(1);
        params.setUseCache(false);
        FeedLoader.getInstance().load(params, body);
    }

    public static void fetchFollowers(long fromTime, String systemRefKey, Response.Listener listener, Response.ErrorListener errorListener, boolean forceRefresh) {
        // The keys are concatenated without encoding, so they must already be URL-safe.
        final String api = "https://api.service.example/andorsocial-1.0/follow/followers" + "?fromTime=" + fromTime + "&systemRefKey=" + systemRefKey;

        removeCachedResponse(api, forceRefresh);

        FeedParams params = new FeedParams(api, FollowerUsers.class, listener, errorListener);
        params.setUseCache(false);
        FeedLoader.getInstance().load(params);

    }

    public static void fetchFollowing(long fromTime, String systemRefKey, Response.Listener listener, Response.ErrorListener errorListener, boolean forceRefresh) {
        final String api = "https://api.service.example/andorsocial-1.0/follow/following" + "?fromTime=" + fromTime + "&systemRefKey=" + systemRefKey;

        removeCachedResponse(api, forceRefresh);

        FeedParams params = new FeedParams(api, FollowUsers.class, listener, errorListener);
        params.setUseCache(false);
        FeedLoader.getInstance().load(params);
    }

    public static void fetchNotifications(long fromTime, Response.Listener listener, Response.ErrorListener errorListener, boolean forceRefresh) {
        final String api = "https://api.service.example/andorsocial-1.0/social/userNotifications" + "?fromTime=" + fromTime;

        removeCachedResponse(api, forceRefresh);

        FeedParams params = new FeedParams(api, NotificationList.class, listener, errorListener);
        params.setUseCache(false);
        FeedLoader.getInstance().load(params);
    }

    public static void fetchFollowingUserIds(Response.Listener listener, Response.ErrorListener errorListener, boolean forceRefresh) {
        final String api = "https://api.service.example/andorsocial-1.0/social/followingUserIds";

        removeCachedResponse(api, forceRefresh);

        FeedParams params = new FeedParams(api, Followings.class, listener, errorListener);
        params.setUseCache(false);
        FeedLoader.getInstance().load(params);
    }

    public static void fetchUserFollowers(long fromTime, String systemRefKey, String otherUserSystemRefKey, Response.Listener listener, Response.ErrorListener errorListener, boolean forceRefresh) {
        final String api = "https://api.service.example/andorsocial-1.0/follow/userfollowers" + "?fromTime=" + fromTime + "&systemRefKey=" + systemRefKey + "&userSystemRefKey=" + otherUserSystemRefKey;

        removeCachedResponse(api, forceRefresh);

        FeedParams params = new FeedParams(api, FollowUsers.class, listener, errorListener);
        params.setUseCache(false);
        FeedLoader.getInstance().load(params);
    }

    public static void fetchUserFollowing(long fromTime, String systemRefKey, String otherUserSystemRefKey, Response.Listener listener, Response.ErrorListener errorListener, boolean forceRefresh) {
        final String api = "https://api.service.example/andorsocial-1.0/follow/userfollowing" + "?fromTime=" + fromTime + "&systemRefKey=" + systemRefKey + "&userSystemRefKey=" + otherUserSystemRefKey;

        removeCachedResponse(api, forceRefresh);

        FeedParams params = new FeedParams(api, FollowUsers.class, listener, errorListener);
        params.setUseCache(false);
        FeedLoader.getInstance().load(params);
    }

    public static void fetchMyPosts(long fromTime, String time, Response.Listener listener, Response.ErrorListener errorListener, boolean forceRefresh) {
        String api = buildMyPostsUrl(fromTime, time);

        removeCachedResponse(api, forceRefresh);

        FeedParams params = new FeedParams(api, PostList.class, listener, errorListener);
        // Cached with a five-minute lifetime. The same applies to fetchUserPosts.
        params.setUseCache(true);
        params.setCacheMinutes(5);

        FeedLoader.getInstance().load(params);
    }

    /**
     * loadMyPosts also calls this to rebuild a URL for cancelling, so it must keep producing the
     * same string fetchMyPosts sends. For fromTime 0 and time "lt" it gives
     * ...myPosts?rows=20&systemRefKey=<key>&time=lt&fromTime=0.
     */
    public static String buildMyPostsUrl(long fromTime, String time) {
        String api = "https://api.service.example/andorsocial-1.0/social/myPosts?rows=20" + "&systemRefKey=" +
                LoginManager.getInstance().getUserInfo().getSystemRefKey();
        api = api + "&time=" + time;
        api = api + "&fromTime=" + fromTime;

        return api;
    }

    /**
     * Targets only the first-page URL (fromTime 0, time "lt"). Requests for later pages carry a
     * different URL and do not match it.
     */
    public static void loadMyPosts() {
        BaseApplication.getInstance().cancelAllRequests(buildMyPostsUrl(0, "lt"));
    }

    public static void fetchUserPosts(long fromTime, String time, Response.Listener listener, Response.ErrorListener errorListener, String otherUserSystemRefKey, boolean forceRefresh) {
        String api = "https://api.service.example/andorsocial-1.0/social/userPosts?rows=20" + "&systemRefKey=" +
                LoginManager.getInstance().getUserInfo().getSystemRefKey();
        api = api + "&userSystemRefKey=" + otherUserSystemRefKey;

        api = api + "&time=" + time;
        api = api + "&fromTime=" + fromTime;

        removeCachedResponse(api, forceRefresh);

        FeedParams params = new FeedParams(api, PostList.class, listener, errorListener);
        params.setUseCache(true);
        params.setCacheMinutes(5);

        FeedLoader.getInstance().load(params);
    }

    public static void fetchPosts(long fromTime, String time, Response.Listener<Object> listener, Response.ErrorListener errorListener, boolean forceRefresh) {
        String api = "https://api.service.example/andorsocial-1.0/social/posts?systemRefKey=" + LoginManager.getInstance().getUserInfo().getSystemRefKey();
        api = api + "&time=" + time;
        api = api + "&fromTime=" + fromTime;

        FeedParams params = new FeedParams(api, PostList.class, listener, errorListener);
        params.setUseCache(true);

        // Cancellation runs before load, so the request about to be issued is not itself among
        // those cancelled.
        removeCachedResponse(api, forceRefresh);

        FeedLoader.getInstance().load(params);
    }


    public static void sendFollowRequest(Response.Listener listener, Response.ErrorListener errorListener, String otherUserSystemRefKey) {
        REQUEST type = REQUEST.requestfollow;
        // The body's status is the REQUEST ordinal (1 for requestfollow), not a STATUS value.
        String body = buildFollowRequestBody(LoginManager.getInstance().getUserInfo().getSystemRefKey(), otherUserSystemRefKey, type.ordinal());
        String api = "https://api.service.example/andorsocial-1.0/social/" + type.name();

        FeedParams params = new FeedParams(api, FollowResponse.class, listener, errorListener);
        // One retry here, against two for the other follow actions.
        params.setRetryCount(1);
        params.setUseCache(false);
        // The page token is derived from both keys, in the same order as the body fields.
        params.setPageToken(ApiRequestUtils.signPairHashed(LoginManager.getInstance().getUserInfo().getSystemRefKey(), otherUserSystemRefKey));
        FeedLoader.getInstance().load(params, body);
    }

    public static void sendUnfollowRequest(Response.Listener listener, Response.ErrorListener errorListener, String userSystemRefKey) {
        postFollowAction(REQUEST.unfollow, listener, errorListener, userSystemRefKey);
    }

    public static void sendBlockRequest(Response.Listener listener, Response.ErrorListener errorListener, String userSystemRefKey) {
        postFollowAction(REQUEST.block, listener, errorListener, userSystemRefKey);
    }

    public static void sendUnblockRequest(Response.Listener listener, Response.ErrorListener errorListener, String userSystemRefKey) {
        postFollowAction(REQUEST.unblock, listener, errorListener, userSystemRefKey);
    }

    public static void sendUnrequestFollow(Response.Listener listener, Response.ErrorListener errorListener, String userSystemRefKey) {
        postFollowAction(REQUEST.unrequestfollow, listener, errorListener, userSystemRefKey);
    }

    public static void sendRejectFollow(Response.Listener listener, Response.ErrorListener errorListener, String userSystemRefKey) {
        postFollowAction(REQUEST.rejectfollow, listener, errorListener, userSystemRefKey);
    }

    public static void sendAcceptFollow(Response.Listener listener, Response.ErrorListener errorListener, String userSystemRefKey) {
        postFollowAction(REQUEST.acceptfollow, listener, errorListener, userSystemRefKey);
    }

    /**
     * Shared path for every follow action except requestfollow. The URL ends in the enum name, so
     * REQUEST.block posts to .../social/block with status 5.
     */
    private static void postFollowAction(REQUEST type, Response.Listener listener, Response.ErrorListener errorListener, String userSystemRefKey) {

        String body = buildFollowRequestBody(LoginManager.getInstance().getUserInfo().getSystemRefKey(), userSystemRefKey, type.ordinal());
        String api = "https://api.service.example/andorsocial-1.0/social/" + type.name();

        FeedParams params = new FeedParams(api, FollowResponse.class, listener, errorListener);
        params.setRetryCount(2);
        params.setUseCache(false);
        params.setPageToken(ApiRequestUtils.signPairHashed(LoginManager.getInstance().getUserInfo().getSystemRefKey(), userSystemRefKey));
        FeedLoader.getInstance().load(params, body);
    }

    /**
     * status is whatever int the caller passes. The callers in this class pass a REQUEST ordinal.
     */
    public static String buildFollowRequestBody(String userSystemRefKey, String otherUserSystemRefKey, int status) {
        JsonObject body = new JsonObject();
        body.addProperty("systemRefKey", userSystemRefKey);
        body.addProperty("userSystemRefKey", otherUserSystemRefKey);
        body.addProperty("status", status);
        return body.toString();
    }

    /**
     * Maps a STATUS ordinal to a button label. BLOCK shows the unblock label. NONE, UNFOLLOW,
     * APPROVE, FOLLOW, UNBLOCK and any out-of-range value fall back to the follow label.
     */
    public static String getFollowStatusText(int status) {
        int strId = R.string.follow;
        if (status == STATUS.REQUEST.ordinal()) {
            strId = R.string.requested;
        } else if (status == STATUS.REJECT.ordinal()) {
            strId = R.string.rejected;
        } else if (status == STATUS.ACCEPT.ordinal()) {
            strId = R.string.following;
        } else if (status == STATUS.BLOCK.ordinal()) {
            strId = R.string.unblock;
        } else if (status == STATUS.UNBLOCK.ordinal()) {
            strId = R.string.follow;
        }
        return BaseApplication.getInstance().getResources().getString(strId);
    }

    /**
     * Only REQUEST, REJECT and ACCEPT get the rounded-corner background. Every other value,
     * including unknown ones, gets the blue button. getFollowTextColor switches colour for exactly
     * the same three states.
     */
    public static int getFollowButtonBackground(int status) {
        int bgResId = R.drawable.button_rounded_blue;
        if (status == STATUS.REQUEST.ordinal()) {
            bgResId = R.drawable.bg_rounded_corner;
        } else if (status == STATUS.REJECT.ordinal()) {
            bgResId = R.drawable.bg_rounded_corner;
        } else if (status == STATUS.ACCEPT.ordinal()) {
            bgResId = R.drawable.bg_rounded_corner;
        } else if (status == STATUS.BLOCK.ordinal()) {
            bgResId = R.drawable.button_rounded_blue;
        } else if (status == STATUS.UNBLOCK.ordinal()) {
            bgResId = R.drawable.button_rounded_blue;
        }
        return bgResId;
    }

    /**
     * Pairs with getFollowButtonBackground: the same three states get the generic text colour, and
     * all others get white.
     */
    public static int getFollowTextColor(int status) {
        int textColorResId = R.color.white;
        if (status == STATUS.REQUEST.ordinal()) {
            textColorResId = R.color.generic_text_color;
        } else if (status == STATUS.REJECT.ordinal()) {
            textColorResId = R.color.generic_text_color;
        } else if (status == STATUS.ACCEPT.ordinal()) {
            textColorResId = R.color.generic_text_color;
        }
        return textColorResId;
    }

    /**
     * False for REQUEST, REJECT, ACCEPT and BLOCK. True for NONE, UNFOLLOW, APPROVE, UNBLOCK,
     * FOLLOW and any int outside the enum.
     */
    public static boolean isNeutralStatus(int status) {
        if (status == STATUS.REQUEST.ordinal()) {
            return false;
        } else if (status == STATUS.REJECT.ordinal()) {
            return false;
        } else if (status == STATUS.ACCEPT.ordinal()) {
            return false;
        } else if (status == STATUS.BLOCK.ordinal()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * viewedPostsIds must be non-null. An empty list sends an empty postIdList.
     */
    public static void updateViewCounts(ArrayList<String> viewedPostsIds, Response.Listener<Object> listener, Response.ErrorListener errorListener) {
        String api = "https://api.service.example/andorsocial-1.0/social/updateViewCount";
        JsonObject body = new JsonObject();
        if (LoginManager.getInstance().isLoggedIn()) {
            body.addProperty("systemRefKey", LoginManager.getInstance().getUserInfo().getSystemRefKey());
        }

        JsonArray postList = new JsonArray();
        // Ids are sent in list order, the same list that is signed below.
        for (String postId : viewedPostsIds) {
            postList.add(postId);
        }

        body.add("postIdList", postList);
        FeedParams params = new FeedParams(api, Base.class, listener, errorListener);
        params.setRetryCount(2);
        params.setUseCache(false);
        // When logged out, the body has no systemRefKey and the list is signed with an empty key
        // instead of the user's.
        if (LoginManager.getInstance().isLoggedIn()) {
            params.setPageToken(ApiRequestUtils.signList(LoginManager.getInstance().getUserInfo().getSystemRefKey(), viewedPostsIds));
        } else {
            params.setPageToken(ApiRequestUtils.signList("", viewedPostsIds));
        }
        FeedLoader.getInstance().load(params, body.toString());
    }

    /**
     * Cancels requests tagged with exactly this URL string, and only when forceRefresh is true;
     * otherwise nothing happens. A URL with the same parameters in a different order or with
     * different values does not match.
     */
    public static void removeCachedResponse(String api, boolean forceRefresh) {
        if (forceRefresh) {
            BaseApplication.getInstance().cancelRequestsByTag(api);
        }
    }

    public static void fetchLikes(String postId, long fromTime, Response.Listener<Object> listener, Response.ErrorListener errorListener, boolean forceRefresh) {
        String api = "https://api.service.example/andorsocial-1.0/social/likes" + "?postId=" + postId;
        api = api + "&time=lt";
        api = api + "&fromTime=" + fromTime;

        removeCachedResponse(api, forceRefresh);

        FeedParams params = new FeedParams(api, LikeList.class, listener, errorListener);
        params.setUseCache(true);
        // Both cancels by URL above and passes forceRefresh to the loader.
        params.setForceRefresh(forceRefresh);

        FeedLoader.getInstance().load(params);
    }

    public static void fetchPostDetail(String postId, Response.Listener<Object> listener, Response.ErrorListener errorListener) {
        String api = "https://api.service.example/andorsocial-1.0/social/post" + "?postId=" + postId;
        FeedParams params = new FeedParams(api, PostDetail.class, listener, errorListener);
        params.setUseCache(true);
        FeedLoader.getInstance().load(params);
    }

    public static void fetchAutoSuggest(int start, String query, String type, Response.Listener listener, Response.ErrorListener errorListener) {
        // Cancels earlier requests carrying the "auto_suggest" key set below, so only the newest
        // suggestion request stays pending.
        BaseApplication.getInstance().cancelPendingRequests("auto_suggest");
        String api = "https://api.service.example/andor-search-1.0/search/entity?query=<query>&type=<type>";
        // Only query is encoded; type and start go in as given. For example, the query "red car"
        // becomes "red%20car".
        api = api.replace("<query>", Uri.encode(query)).replace("<type>", type) + "&start=" + start + "&rows=20";
        FeedParams params = new FeedParams(api, Tags.class, listener, errorListener);
        params.setUseCache(false);
        params.setCacheKey("auto_suggest");
        FeedLoader.getInstance().load(params);
    }

    public static void fetchFollowRecommendations(int start, Response.Listener listener, Response.ErrorListener errorListener, boolean forceRefresh) {
        String api = "https://api.service.example/andor-search-1.0/recomm/follow?";
        // When logged out, the URL carries no systemRefKey parameter.
        if (LoginManager.getInstance().isLoggedIn()) {
            api = api + "&systemRefKey=" + LoginManager.getInstance().getUserInfo().getSystemRefKey();
        }
        api = api + "&start=" + start + "&rows=20";

        removeCachedResponse(api, forceRefresh);

        FeedParams params = new FeedParams(api, Tags.class, listener, errorListener);
        params.setUseCache(true);
        FeedLoader.getInstance().load(params);
    }

    /**
     * bodyString is sent unchanged, with one retry and no cache.
     */
    public static void fetchPhonebookContacts(String bodyString, Response.Listener listener, Response.ErrorListener errorListener) {
        String api = "https://api.service.example/andor-search-1.0/recomm/phonebook";

        FeedParams params = new FeedParams(api, ContactTags.class, listener, errorListener);
        params.setRetryCount(1);
        params.setUseCache(false);
        FeedLoader.getInstance().load(params, bodyString);
    }

    public static void deletePost(Post post, Response.Listener<Object> listener, Response.ErrorListener errorListener) {
        String api = "https://api.service.example/andorsocial-1.0/social/deletePost";

        FeedParams params = new FeedParams(api, Base.class, listener, errorListener);
        params.setRetryCount(2);
        params.setUseCache(false);
        // The token signs the user's key together with the post id that also goes in the body.
        params.setPageToken(ApiRequestUtils.signPairExtra(LoginManager.getInstance().getUserInfo().getSystemRefKey(), post.getPostId()));
        FeedLoader.getInstance().load(params, buildPostIdBody(post));
    }

    /**
     * Shared by deletePost and reportPost; only deletePost attaches a signed token.
     */
    private static String buildPostIdBody(Post post) {
        JsonObject body = new JsonObject();
        body.addProperty("systemRefKey", LoginManager.getInstance().getUserInfo().getSystemRefKey());
        body.addProperty("postId", post.getPostId());
        return body.toString();
    }

    public static void searchPosts(String query, long fromTime, Response.Listener<Object> listener, Response.ErrorListener errorListener, boolean forceRefresh) {
        String api = "https://api.service.example/andor-search-1.0/search/post?query=<query>";
        api = api.replace("<query>", Uri.encode(query)) + "&time=lt&fromTime=" + fromTime;

        FeedParams params = new FeedParams(api, PostList.class, listener, errorListener);
        params.setUseCache(true);
        // Relies on setForceRefresh alone; nothing is cancelled by URL here.
        params.setForceRefresh(forceRefresh);
        FeedLoader.getInstance().load(params);
    }

    public static void fetchTrendingHashtags(Response.Listener listener, Response.ErrorListener errorListener, boolean forceRefresh) {
        String api = "https://api.service.example/andor-feeds-1.0/hashtag/trending";

        removeCachedResponse(api, forceRefresh);

        FeedParams params = new FeedParams(api, Tags.class, listener, errorListener);
        params.setUseCache(true);
        params.setForceRefresh(forceRefresh);
        FeedLoader.getInstance().load(params);
    }

    public static void fetchRecommendedHashtags(Response.Listener listener, Response.ErrorListener errorListener, boolean forceRefresh) {
        String api = "https://api.service.example/andor-feeds-1.0/hashtag/recomm";

        removeCachedResponse(api, forceRefresh);

        FeedParams params = new FeedParams(api, Tags.class, listener, errorListener);
        params.setUseCache(true);
        params.setForceRefresh(forceRefresh);
        FeedLoader.getInstance().load(params);
    }

    /**
     * api is used as given, both as the request URL and as the cancellation tag.
     */
    public static void fetchPostList(String api, Response.Listener<Object> listener, Response.ErrorListener errorListener, boolean forceRefresh) {
        removeCachedResponse(api, forceRefresh);
        FeedParams params = new FeedParams(api, PostList.class, listener, errorListener);
        params.setUseCache(true);
        FeedLoader.getInstance().load(params);
    }

    public static void reportPost(Post post, Response.Listener<Object> listener, Response.ErrorListener errorListener) {
        String api = "https://api.service.example/andorsocial-1.0/social/reportAbuse";
        FeedParams params = new FeedParams(api, Base.class, listener, errorListener);
        params.setUseCache(false);
        params.setRetryCount(1);
        FeedLoader.getInstance().load(params, buildPostIdBody(post));
    }

    public static void fetchNotifCount(Response.Listener<Object> listener, Response.ErrorListener errorListener) {
        String api = "https://api.service.example/andorsocial-1.0/social/userNotificationsAvailable";
        FeedParams params = new FeedParams(api, NotifCount.class, listener, errorListener);
        params.setUseCache(false);
        FeedLoader.getInstance().load(params);
    }

    public static void registerPushDetail(String pushToken, String vendorId, Response.Listener listener, Response.ErrorListener errorListener) {
        String api = "https://api.service.example/andor-login-1.0/user/pushDetail";
        String body = buildPushDetailBody(pushToken, vendorId);
        FeedParams params = new FeedParams(api, Base.class, listener, errorListener);
        params.setRetryCount(1);
        params.setUseCache(false);
        FeedLoader.getInstance().load(params, body);
    }

    /**
     * pushSystemType is fixed. pushToken and vendorId are sent as given.
     */
    public static String buildPushDetailBody(String pushToken, String vendorId) {
        JsonObject body = new JsonObject();
        body.addProperty("pushToken", pushToken);
        body.addProperty("pushSystemType", "ONE_SIGNAL");
        body.addProperty("osVersion", AppUtils.getOsVersion(BaseApplication.getInstance()));
        body.addProperty("vendorId", vendorId);
        return body.toString();
    }

    public static void likePost(String postId, int status, Response.Listener<Object> listener, Response.ErrorListener errorListener) {
        String r = buildLikeBody(postId, status);
        String api = "https://api.service.example/andorsocial-1.0/social/like";
        FeedParams params = new FeedParams(api, Base.class, listener, errorListener);
        params.setRetryCount(1);
        params.setUseCache(false);
        params.setPageToken(ApiRequestUtils.signPairAlt(LoginManager.getInstance().getUserInfo().getSystemRefKey(), postId));
        FeedLoader.getInstance().load(params, r);
    }

    /**
     * postId fills both postId and contentId. data is a one-element array with contentType "POST".
     */
    public static String buildLikeBody(String postId, int status) {
        JsonObject body = new JsonObject();
        body.addProperty("systemRefKey", LoginManager.getInstance().getUserInfo().getSystemRefKey());

        JsonArray likeDetails = new JsonArray();
        JsonObject details = new JsonObject();
        details.addProperty("postId", postId);
        details.addProperty("contentId", postId);
        final String likeType = "POST";
        details.addProperty("contentType", likeType);
        details.addProperty("status", status);
        likeDetails.add(details);
        body.add("data", likeDetails);
        return body.toString();
    }

    public static void saveUserPreferences(Response.Listener listener, Response.ErrorListener errorListener, String notificationType, int status) {
        String api = "https://api.service.example/andor-login-1.0/user/saveUserPreferences";
        JsonObject body = new JsonObject();
        body.addProperty("notificationType", notificationType);
        body.addProperty("status", status);
        FeedParams params = new FeedParams(api, Base.class, listener, errorListener);
        params.setRetryCount(2);
        params.setUseCache(false);
        // The token is computed from the same notificationType and status that go in the body. The
        // body itself carries no systemRefKey.
        params.setPageToken(ApiRequestUtils.signWithCode(LoginManager.getInstance().getUserInfo().getSystemRefKey(), notificationType, status));
        FeedLoader.getInstance().load(params, body.toString());
    }
}
