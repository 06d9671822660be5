/*
 * Keeps in-memory caches of like, follow and sticker statuses, plus a queue of pending view ids
 * and a list of tags, and reconciles them with the server through LightxCommunity and with the
 * local database through DbHelper. One lazily created instance owns a single-thread executor,
 * which orders the database writes it is given. Server replies arrive in Volley listeners, which
 * update the maps first and then queue the matching database write. Values in the like and follow
 * maps take precedence over flags carried on Post objects until clearCaches empties them. Sticker
 * statuses read as 0 after a save, 2 once unlocked and -1 when unknown.
 */
package com.solderia.rippleeffectmaker.login;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.dbhelper.DbHelper;
import com.solderia.rippleeffectmaker.managers.AppSettings;
import com.solderia.rippleeffectmaker.managers.ExecutorFactory;
import com.solderia.rippleeffectmaker.models.Base;
import com.solderia.rippleeffectmaker.models.FollowResponse;
import com.solderia.rippleeffectmaker.models.Post;
import com.solderia.rippleeffectmaker.util.EventBusHelper;
import com.solderia.rippleeffectmaker.util.ValueHolders;
import com.solderia.rippleeffectmaker.view.stickers.StickerList;
import com.solderia.rippleeffectmaker.view.stickers.Stickers;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public class FollowManager {
    private static FollowManager instance;
    /**
     * Post id to 1 (liked) or 0 (not liked); only posts that were toggled, or reported liked by
     * updateLikes, get an entry.
     */
    private ConcurrentHashMap<String, Integer> likes;
    /**
     * User id to the follow status returned by the server; an id with no entry reads as 0 in
     * getFollowStatus.
     */
    private ConcurrentHashMap<String, Integer> followStatuses;
    /**
     * Sticker product id to status: saveSticker writes 0, unlockSticker writes 2, setStickerStatus
     * writes any value.
     */
    private ConcurrentHashMap<String, Integer> stickerStatuses;
    /**
     * The index of a tag in this list is the id handed out by addTag.
     */
    private ArrayList<String> tags;
    /**
     * Post ids whose views have not yet been confirmed by the server; addPending keeps them free
     * of duplicates.
     */
    private ArrayList<String> pendingIds;
    private DbHelper dbHelper;

    /**
     * With one worker thread, database writes submitted through the executor run one at a time in
     * submission order.
     */
    private ExecutorService executor;

    private FollowManager() {
        likes = new ConcurrentHashMap<>();
        followStatuses = new ConcurrentHashMap<>();
        stickerStatuses = new ConcurrentHashMap<>();
        tags = new ArrayList<>();
        pendingIds = new ArrayList<>();
        dbHelper = new DbHelper(BaseApplication.getInstance());
        executor = ExecutorFactory.createSingleThreadExecutor();
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static FollowManager getInstance() {
        if (instance == null)
            instance = new FollowManager();

        return instance;
    }

    /**
     * A cached value overrides the post's own flag, so a toggle made in this session shows even
     * before the post is reloaded.
     */
    public boolean isLiked(Post post) {
        if (likes.containsKey(post.getPostId()))
            return likes.get(post.getPostId()) == 1;
        return post.isViewerLike();
    }

    /**
     * Only user-specific state is cleared; sticker statuses and tags are left as they are.
     */
    public void clearCaches() {
        if (likes != null)
            likes.clear();

        if (followStatuses != null)
            followStatuses.clear();

        if (pendingIds != null)
            pendingIds.clear();

        if (dbHelper != null)
            dbHelper.clearUserData();
    }

    /**
     * Flips the state locally before the request is sent. For a post with no entry and
     * isViewerLike true, 0 is stored (unlike); a second toggle turns 0 back into 1. The error
     * listener does nothing, so the map keeps the flipped value.
     */
    public void toggleLike(final Post post) {
        if (likes.containsKey(post.getPostId()))
            likes.put(post.getPostId(), likes.get(post.getPostId()) == 0 ? 1 : 0);
        else likes.put(post.getPostId(), post.isViewerLike() ? 0 : 1);

        // The new state is read back from the map, so the server receives the value that was just
        // stored.
        LightxCommunity.likePost(
                post.getPostId(),
                likes.get(post.getPostId()),
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        boolean success = ((Base) response).getStatusCode() == 2000;
                        // Only a 2000 status code counts as success, and nothing is queued once
                        // the executor is shut down.
                        if (success && !executor.isShutdown())
                            executor.submit(new Runnable() {
                                @Override
                                public void run() {
                                    // The like value is read from the map when the task runs, so a
                                    // later toggle made before then is the value that gets
                                    // written.
                                    dbHelper.saveLikeStatus(post.getPostId(), likes.get(post.getPostId()), 1);
                                }
                            });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );
    }

    /**
     * On a 2000 reply only the ids in this batch are removed, so ids queued while the request was
     * in flight stay pending.
     */
    public void flushPending(final ArrayList<String> ids) {
        LightxCommunity.updateViewCounts(ids,
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object o) {
                        if (((Base) o).getStatusCode() == 2000)
                            pendingIds.removeAll(ids);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                    }
                });
    }

    /**
     * A flush starts only once more than five distinct ids are queued. The sixth new id sends all
     * six; until that reply removes them, each further new id sends the whole list again.
     */
    public void addPending(String id) {
        if (!pendingIds.contains(id)) {
            pendingIds.add(id);
            if (pendingIds.size() > 5) {
                // The copy fixes the batch, so removeAll in the reply matches exactly what was
                // sent even though pendingIds keeps growing.
                ArrayList<String> list = new ArrayList<>();
                list.addAll(pendingIds);
                flushPending(list);
            }
        }
    }

    /**
     * Drops the task without running it when there is no executor or it has been shut down.
     */
    private void runAsync(Runnable runnable) {
        if (executor != null && !executor.isShutdown())
            executor.submit(runnable);
    }

    /**
     * On a 2000 reply this caches the new status, queues a database write and reloads the user's
     * posts. It then calls the caller's listener and posts two events. The error listener is
     * handed straight to the request.
     */
    public void followUser(final Response.Listener listener, Response.ErrorListener errorListener, final String userId) {
        LightxCommunity.sendFollowRequest(
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        final FollowResponse followResponse = (FollowResponse) response;
                        if (followResponse.getStatusCode() == 2000) {
                            followStatuses.put(userId, followResponse.getFollowStatus());
                            runAsync(new Runnable() {
                                @Override
                                public void run() {
                                    dbHelper.saveFollowStatus(userId, followResponse.getFollowStatus(), 1);
                                }
                            });
                            LightxCommunity.loadMyPosts();
                        }
                        // The caller's listener runs for every reply, successful or not, and
                        // before any event is posted.
                        listener.onResponse(response);

                        if (followResponse.getStatusCode() == 2000) {
                            // One event carries the followed user's id and the other the signed-in
                            // user's ref key, so views of either profile can refresh.
                            EventBusHelper.getInstance().post(new ValueHolders.StringHolder(userId));
                            EventBusHelper.getInstance().post(new ValueHolders.StringHolder(LoginManager.getInstance().getUserInfo().getSystemRefKey()));
                        }
                    }
                },
                errorListener, userId);
    }


    /**
     * Mirrors followUser with the unfollow request; the cached status is whatever the server
     * returns, not a fixed value.
     */
    public void unfollowUser(final Response.Listener listener, Response.ErrorListener errorListener, final String userId) {
        LightxCommunity.sendUnfollowRequest(
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        final FollowResponse followResponse = (FollowResponse) response;
                        if (followResponse.getStatusCode() == 2000) {
                            followStatuses.put(userId, followResponse.getFollowStatus());
                            runAsync(new Runnable() {
                                @Override
                                public void run() {
                                    dbHelper.saveFollowStatus(userId, followResponse.getFollowStatus(), 1);
                                }
                            });
                            LightxCommunity.loadMyPosts();
                        }
                        listener.onResponse(response);

                        if (followResponse.getStatusCode() == 2000) {
                            EventBusHelper.getInstance().post(new ValueHolders.StringHolder(userId));
                            EventBusHelper.getInstance().post(new ValueHolders.StringHolder(LoginManager.getInstance().getUserInfo().getSystemRefKey()));
                        }
                    }
                },
                errorListener, userId);
    }

    /**
     * Returns the new tag's index as its id: on an empty list the first tag gets 0 and the next
     * gets 1.
     */
    public int addTag(String txt) {
        tags.add(txt);
        return tags.size() - 1;
    }

    /**
     * An id of -1 or one past the end is ignored. Removing a tag moves each later tag down one
     * position.
     */
    public void removeTag(int id) {
        if (id == -1 || id >= tags.size())
            return;
        tags.remove(id);
    }

    /**
     * True when the tag is absent (indexOf gives -1) or its first occurrence is not at pos. For
     * example, with [a, b, a], tag a at pos 2 gives 0 != 2, so true.
     */
    public boolean isTagAtOtherIndex(String tag, int pos) {
        return tags.indexOf(tag) != pos;
    }

    /**
     * Does nothing when logged out. A liked post is always written, and an already cached post is
     * overwritten with the server flag; an unliked post with no entry is skipped.
     */
    public void updateLikes(ArrayList<Post> photos) {
        if (!LoginManager.getInstance().isLoggedIn())
            return;
        for (Post photo : photos) {
            if (photo.isViewerLike() || likes.containsKey(photo.getPostId()))
                likes.put(photo.getPostId(), photo.isViewerLike() ? 1 : 0);
        }
    }

    /**
     * Queues one database sync of all three maps, then checks whether followings need refreshing.
     */
    public void persistAll() {
        runAsync(new Runnable() {
            @Override
            public void run() {
                dbHelper.syncStatuses(likes, followStatuses, stickerStatuses);
            }
        });

        syncFollowingsIfStale();
    }

    public void syncFollowingsIfStale() {
        if (LoginManager.getInstance().isLoggedIn()) {
            long currentTime = System.currentTimeMillis();
            // With the default of 0, the first call on a device always fetches.
            long lastSync = AppSettings.getLong(BaseApplication.getInstance(), "FOLLOWING_LAST_SYNC_TIME", 0L);
            // Whole minutes since the last sync, compared against 30
            if ((currentTime - lastSync) / 60000L > 30.0F)
                LightxCommunity.fetchFollowingUserIds(
                        new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                final Followings followings = (Followings) response;
                                // An empty reply returns before the timestamp is written, so the
                                // next call tries again.
                                if (followings == null || followings.getItems() == null)
                                    return;
                                runAsync(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The sync time is stored only after the followings are
                                        // saved on the executor, so a failed fetch leaves the old
                                        // time and a later call retries.
                                        dbHelper.saveFollowings(followings.getItems(), followStatuses);
                                        AppSettings.putLong(BaseApplication.getInstance(),
                                                "FOLLOWING_LAST_SYNC_TIME", System.currentTimeMillis());
                                    }
                                });
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        }, true);
        }
    }

    /**
     * Unknown ids read as 0, the same as an id explicitly stored with 0.
     */
    public int getFollowStatus(String id) {
        if (followStatuses.containsKey(id))
            return followStatuses.get(id);
        return 0;
    }

    /**
     * Runs on a new thread rather than the executor, so it is not ordered with queued writes. The
     * status becomes 0 only after the database save, and getStickerStatus returns -1 until then.
     */
    public void saveSticker(final Stickers stickers) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                dbHelper.saveSticker(stickers);
                stickerStatuses.put(stickers.getProductId(), 0);
            }
        }).start();
    }

    /**
     * Returns -1 for a product id with no cached status.
     */
    public int getStickerStatus(String stickerProductId) {
        return stickerStatuses.containsKey(stickerProductId) ? stickerStatuses.get(stickerProductId) : -1;
    }

    /**
     * Only status 2 counts as unlocked; a missing entry is false.
     */
    public boolean isStickerUnlocked(String id) {
        return stickerStatuses.containsKey(id) && stickerStatuses.get(id) == 2;
    }

    /**
     * Both the cache and the database are updated on the calling thread.
     */
    public void setStickerStatus(String id, int status) {
        stickerStatuses.put(id, status);
        dbHelper.updateStickerStatus(id, status);
    }

    /**
     * Does nothing for a sticker the database does not contain, so a sticker can be unlocked only
     * after it has been saved.
     */
    public void unlockSticker(String id) {
        if (dbHelper.containsSticker(id)) {
            stickerStatuses.put(id, 2);
            dbHelper.updateStickerStatus(id, 2);
        }
    }

    /**
     * Reads the database on a background thread and delivers the result on the main thread;
     * errorListener is never called.
     */
    public void loadStickerList(final Response.Listener listener, Response.ErrorListener errorListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StickerList stickerList = dbHelper.getStickerList();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(stickerList);
                    }
                });
            }
        }).start();
    }

    /**
     * Deletes from the database first, then from the cache, both on the calling thread.
     */
    public void removeSticker(String id) {
        dbHelper.deleteSticker(id);
        stickerStatuses.remove(id);
    }

    /**
     * Empties both the sticker table and the cached statuses.
     */
    public void clearStickers() {
        dbHelper.clearStickers();
        stickerStatuses.clear();
    }

    /**
     * After this, ids handed out earlier by addTag refer to nothing until new tags are added.
     */
    public void clearTags() {
        if (tags != null)
            tags.clear();
    }
}
