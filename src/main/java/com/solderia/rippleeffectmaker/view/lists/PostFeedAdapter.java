/*
 * Binds feed rows for still-image ripple posts, video motion posts, the story of the day, ads, a
 * login prompt and a load-more row, and runs the one playback slot those rows share.
 * createPostHolder maps view types to holders, and bindHolder dispatches by holder class to bind
 * methods that size the image from the post's aspect ratio, fill in text and buttons and, when
 * asked to play, start either the shared GPU video view through the session manager or a fresh
 * ExoPlayer. Playback state lives in currentHolder, activePost and playing, and each start first
 * goes through stopPlaybackThen so the previous item is torn down before the next one claims the
 * slot. Clicks and gestures for likes, follows, hashtags and post options come back through
 * onClick and the gesture listener. The adapter is also the Volley listener for the
 * story-of-the-day request and passes that result to the home fragment.
 */
package com.solderia.rippleeffectmaker.view.lists;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Priority;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.Util;
import com.belnetec.jni.OpenCVMotionFilter;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.AppBaseActivity;
import com.solderia.rippleeffectmaker.activities.MotionPlayerActivity;
import com.solderia.rippleeffectmaker.activities.StoryzActivity;
import com.solderia.rippleeffectmaker.analytics.AnalyticsManager;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.constants.Constants;
import com.solderia.rippleeffectmaker.feed.FeedLoader;
import com.solderia.rippleeffectmaker.feed.FeedParams;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.fragments.CompetitionDetailFragment;
import com.solderia.rippleeffectmaker.fragments.FeedFragment;
import com.solderia.rippleeffectmaker.fragments.HashtagFeedFragment;
import com.solderia.rippleeffectmaker.fragments.HomeFragment;
import com.solderia.rippleeffectmaker.fragments.ProfileFragment;
import com.solderia.rippleeffectmaker.fragments.SuggestedUsersFragment;
import com.solderia.rippleeffectmaker.fragments.ToolbarFragment;
import com.solderia.rippleeffectmaker.login.FollowManager;
import com.solderia.rippleeffectmaker.login.LightxCommunity;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.managers.HighlightSpan;
import com.solderia.rippleeffectmaker.managers.RippleSessionManager;
import com.solderia.rippleeffectmaker.managers.SpanLinkMovementMethod;
import com.solderia.rippleeffectmaker.models.Base;
import com.solderia.rippleeffectmaker.models.FollowResponse;
import com.solderia.rippleeffectmaker.models.Post;
import com.solderia.rippleeffectmaker.models.PostList;
import com.solderia.rippleeffectmaker.models.UserInfo;
import com.solderia.rippleeffectmaker.opengl.ImageFilter;
import com.solderia.rippleeffectmaker.opengl.video.VideoGPUImage;
import com.solderia.rippleeffectmaker.opengl.video.VideoGPUImageView;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.EventBusHelper;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.util.LongCacheKey;
import com.solderia.rippleeffectmaker.util.ValueHolders;
import com.solderia.rippleeffectmaker.view.EditToolView;
import com.solderia.rippleeffectmaker.view.ExpandableTextView;
import com.solderia.rippleeffectmaker.view.customviews.PostOptionsDialog;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostFeedAdapter extends EditToolView implements View.OnClickListener, View.OnTouchListener, Response.ErrorListener, Response.Listener<Object> {
    /**
     * Holder that last claimed the playback slot. It is not cleared on stop, so the delayed
     * cleanup in stopPlaybackThen can still reach its video container.
     */
    RecyclerView.ViewHolder currentHolder;
    /**
     * Post bound to the playback slot, compared by identity in async callbacks to drop results for
     * a row that has since lost the slot. The ripple and story stop branches null it, but the
     * motion stop branch leaves it set.
     */
    Post activePost;
    /**
     * Single ExoPlayer shared by all motion rows. scheduleMotionPlay releases it and builds a new
     * one on every start.
     */
    SimpleExoPlayer player;
    /**
     * One GPU video view reused by every ripple and story row. prepareMotionVideo moves it from
     * container to container instead of creating one per row.
     */
    private VideoGPUImageView videoView;
    /**
     * Upper bound for the image height of ripple and story rows. 0 means no cap; motion rows
     * ignore it.
     */
    private int maxHeight;
    /**
     * True only while something is actually running. It is part of isActiveHolder, so while it is
     * false a rebind of the same row starts playback again.
     */
    private boolean playing = false;
    private Handler handler;
    private PostOptionsDialog optionsPopup;
    private View.OnClickListener clickListener;
    private GestureListener gestureListener;
    private GestureDetector gestureDetector;
    /**
     * First item of the story-of-the-day response, cached so later binds reuse it instead of
     * reloading.
     */
    private Post storyOfDay;
    /**
     * Last story holder handed to bindHolder. The story response binds into it, so the story row
     * must have been bound before a response arrives.
     */
    private StoryPostHolder storyHolder;
    /**
     * Set when the story request fails or comes back empty while no story is cached; read through
     * isStoryLoadFailed.
     */
    private boolean storyLoadFailed;
    /**
     * When genericView is false, ripple rows skip the author name, avatar, medal and edit button.
     * myProfile is only stored by its setter here.
     */
    private boolean genericView = true, myProfile = false;
    private NativeAdAdapter adsBinder;
    /**
     * Makes a ripple row that is rebound to the same post reload its avatar; no other part of the
     * identity-cached bind is redone.
     */
    private boolean forceBind = false;
    /**
     * Post whose like animation should play on its next bind. animateLikeFade clears it, so the
     * animation runs on one bind only.
     */
    private Post animatingPost = null;
    private int screenWidth;
    private boolean showMoreOptions;
    private boolean showFollowButton;
    private boolean showViewCount;

    /**
     * The screen flags are fixed here from the fragment's type, so an adapter is meant for one
     * screen. It also builds the ad binder, the reusable GPU view, the handler and the gesture
     * detector.
     */
    public PostFeedAdapter(Context context, ToolbarFragment fragment) {
        super(context, fragment);
        adsBinder = new NativeAdAdapter(context, fragment);
        videoView = new VideoGPUImageView(activity);
        videoView.setFitToBounds(true);
        videoView.setScaleType(VideoGPUImage.ScaleType.CENTER_CROP);
        // Default image height cap is the screen height minus 150 dp; e.g. a 1920 px tall screen
        // at 3x density gives 1920 - 450 = 1470 px.
        maxHeight = AppUtils.getScreenHeight(activity) - AppUtils.dpToPx(150);
        screenWidth = AppUtils.getScreenWidth(activity);
        handler = new Handler();
        gestureListener = new GestureListener();
        gestureDetector = new GestureDetector(activity, gestureListener);

        // More-options is hidden on the home and competition detail screens. Follow is hidden on
        // suggested users and profile, and the date beside the view count is shown on suggested
        // users, profile and feed screens.
        showMoreOptions = !(fragment instanceof HomeFragment || fragment instanceof CompetitionDetailFragment);
        showFollowButton = !(fragment instanceof SuggestedUsersFragment || fragment instanceof ProfileFragment);
        showViewCount = fragment instanceof SuggestedUsersFragment || fragment instanceof ProfileFragment || fragment instanceof FeedFragment;
    }

    public void setMyProfile(boolean myProfile) {
        this.myProfile = myProfile;
    }

    /**
     * A zero argument is ignored, so the computed default cap survives a call made before the
     * caller knows its height.
     */
    public void setMaxHeight(int height1) {
        if (height1 != 0)
            maxHeight = height1;
    }

    public void setForceBind(boolean forceBind) {
        this.forceBind = forceBind;
    }

    /**
     * The stored listener replaces this adapter as the handler of the more-options button.
     * createPostHolder reads it, so it has to be set before holders are created.
     */
    @Override
    public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setGenericView(boolean genericView) {
        this.genericView = genericView;
    }

    /**
     * Maps view type 0 to a ripple row, 1 to a motion row, 2 to the story row, 6 to the login
     * button and 7 to load-more. Every other type gets an ad holder. Click and touch listeners are
     * attached once here; the bind methods only swap tags.
     */
    public RecyclerView.ViewHolder createPostHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            // ripple post
            View view = inflater.inflate(R.layout.layout_user_post_ripple, parent, false);
            RipplePostHolder postHolder = new RipplePostHolder(view);
            // The image overlay gets the touch listener so taps go to the gesture detector (single
            // tap opens, double tap likes), not to plain click handling.
            postHolder.clickOverlay.setOnTouchListener(this);
            postHolder.editButton.setOnClickListener(this);
            // The button is only made visible and wired when showMoreOptions is set; otherwise it
            // keeps the visibility from the layout.
            if (showMoreOptions) {
                postHolder.moreOptionsButton.setVisibility(View.VISIBLE);
                if (clickListener != null)
                    postHolder.moreOptionsButton.setOnClickListener(clickListener);
                else
                    postHolder.moreOptionsButton.setOnClickListener(this);
            }
            postHolder.clickArea.setOnClickListener(this);
            postHolder.likeButton.setOnClickListener(this);
            postHolder.likeCountText.setOnClickListener(this);

            FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, postHolder.postedByText);
            FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, postHolder.viewCountText, postHolder.likeCountText, postHolder.captionText, postHolder.followButton);
            return postHolder;
        } else if (viewType == 1) {
            // motion (video) post
            View view = inflater.inflate(R.layout.layout_user_post_motion, parent, false);
            MotionPostHolder postHolder = new MotionPostHolder(view);
            postHolder.clickOverlay.setOnTouchListener(this);
            postHolder.likeButton.setOnClickListener(this);
            postHolder.likeCountText.setOnClickListener(this);
            postHolder.volumeButton.setOnClickListener(this);
            postHolder.clickArea.setOnClickListener(this);
            if (showMoreOptions) {
                postHolder.moreOptionsButton.setVisibility(View.VISIBLE);
                if (postHolder.moreOptionsButton != null) {
                    if (clickListener != null)
                        postHolder.moreOptionsButton.setOnClickListener(clickListener);
                    else
                        postHolder.moreOptionsButton.setOnClickListener(this);
                }
            }

            FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, postHolder.postedByText);
            FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, postHolder.viewCountText, postHolder.likeCountText, postHolder.captionText, postHolder.followButton);

            return postHolder;
        } else if (viewType == 2) {
            // story of the day
            View view = inflater.inflate(R.layout.layout_user_post_stoyroftheday, parent, false);
            StoryPostHolder postHolder = new StoryPostHolder(view);
            postHolder.postStoryButton.setOnClickListener(this);
            postHolder.clickOverlay.setOnTouchListener(this);
            postHolder.likeButton.setOnClickListener(this);
            postHolder.likeCountText.setOnClickListener(this);
            postHolder.clickArea.setOnClickListener(this);

            FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, postHolder.postedByText, postHolder.postStoryMessage, postHolder.storyOfDayText);
            FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, postHolder.postStoryButton, postHolder.likeCountText, postHolder.viewCountText, postHolder.captionText, postHolder.followButton);
            return postHolder;

        } else if (viewType == 6) {
            LoginButtonHolder loginButtonHolder = new LoginButtonHolder(inflater.inflate(R.layout.layout_login_button, parent, false));
            FontUtils.applyFontRecursively(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, loginButtonHolder.itemView);
            // The whole login row is clickable. Its visibility is decided again at bind time from
            // the login state.
            loginButtonHolder.itemView.setOnClickListener(this);
            return loginButtonHolder;
        } else if (viewType == 7) {
            return new LoadMoreHolder(inflater.inflate(R.layout.layout_load_more, parent, false));
        }
        // Any view type not matched above falls through to here, so unknown types render as ad
        // rows.
        return new NativeAdAdapter.AdViewHolder(inflater.inflate(R.layout.layout_ads, parent, false));
    }

    /**
     * shouldPlay asks the row to start playback. Ads get the position, and the login row is hidden
     * once the user is logged in.
     */
    public void bindHolder(RecyclerView.ViewHolder holder, Base object, int position, boolean shouldPlay) {
        if (holder instanceof RipplePostHolder) {
            bindRipplePost((RipplePostHolder) holder, object, shouldPlay, position);
        } else if (holder instanceof MotionPostHolder) {
            bindMotionPost((MotionPostHolder) holder, object, shouldPlay);
        } else if (holder instanceof StoryPostHolder) {
            bindStoryOfDay((StoryPostHolder) holder, shouldPlay);
        } else if (holder instanceof NativeAdAdapter.AdViewHolder) {
            adsBinder.bindAd(holder, object, position);
        } else if (holder instanceof LoginButtonHolder) {
            if (LoginManager.getInstance().isLoggedIn()) {
                holder.itemView.setVisibility(View.GONE);
            } else {
                holder.itemView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Records the holder so a later story response can bind into it. With no story cached, the
     * first bind only sends the request and the row is filled from onResponse.
     */
    private void bindStoryOfDay(StoryPostHolder storyOfDayHolder, boolean shouldPlay) {
        storyHolder = storyOfDayHolder;
        if (storyOfDay == null)
            loadStoryOfDay(false);
        else
            bindStoryPost(storyOfDayHolder, storyOfDay, shouldPlay);
    }

    /**
     * Clears the ad binder's per-ad state; the null check lets this run at any point.
     */
    public void releaseAds() {
        if (adsBinder != null) adsBinder.clearAdStates();
    }

    /**
     * Unlike ripple rows, a motion row is rebound in full on every call, shows the sub-content URL
     * as its poster, and its height is not capped by maxHeight.
     */
    private void bindMotionPost(MotionPostHolder holder, Base object, boolean shouldPlay) {
        Post post = (Post) object;
        String url = post.getSubContentUrl();
        String profileUrl = ((Post) object).getProfilePicUrl();
        float aspectRatio = post.getWidth() / post.getHeight();
        int width = holder.itemView.getWidth();
        // Before layout the item view reports width 0, so the screen width is used instead.
        if (width == 0) width = AppUtils.getScreenWidth(activity);
        // Height follows the post's shape at the row width: with a ratio of 0.8 and a width of
        // 1080 px, the height is 1080 / 0.8 = 1350 px.
        int height = (int) (width / aspectRatio);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.postImage.getLayoutParams();
        layoutParams.height = height;
        layoutParams.width = width;
        holder.postImage.setLayoutParams(layoutParams);
        // The overlay shares the image's LayoutParams object, so the tap area covers exactly the
        // image.
        holder.clickOverlay.setLayoutParams(layoutParams);
        holder.clickOverlay.setTag(post);
        loadImage(holder.postImage, url, post.getCreatedDate());
        holder.postedByText.setText(((Post) object).getUsername());

        activity.loadAvatarWithInitials(holder.userAvatar, ((Post) object).getUsername(), profileUrl);

        holder.clickArea.setTag(post);
        holder.clickArea.setOnClickListener(this);
        holder.postImage.setVisibility(View.VISIBLE);
        holder.itemView.setTag(post);
        holder.itemView.setOnClickListener(this);

        bindFollowButton(holder.followButton, post);
        holder.saveSwitch.setChecked(post.isSuperlike());
        holder.saveSwitch.setTag(post);
        holder.saveSwitch.setOnClickListener(this);
        // In competition mode ranks 1 to 3 show gold, silver and bronze and other ranks hide the
        // medal. Outside competition mode the medal's visibility is left as the layout or a
        // previous bind set it.
        if (fragment.isCompetitionMode()) {
            int position = post.getRank();
            holder.medalIcon.setVisibility(View.VISIBLE);
            if (position == 1) {
                holder.medalIcon.setImageResource(R.drawable.gold_medal);
            } else if (position == 2) {
                holder.medalIcon.setImageResource(R.drawable.silver_medal);
            } else if (position == 3) {
                holder.medalIcon.setImageResource(R.drawable.bronze_medal);
            } else {
                holder.medalIcon.setVisibility(View.GONE);
            }
        }
        holder.likeButton.setTag(post);
        holder.likeCountText.setTag(post);
        holder.moreOptionsButton.setTag(post);
        // Plays the like pulse only when toggleLike marked this exact post; every other bind hides
        // the overlay, so a recycled row never shows a stale one.
        if (animatingPost == post)
            animateLikeFade(holder.likeAnimation);
        else
            holder.likeAnimation.setVisibility(View.INVISIBLE);
        bindViewCount(post, holder.viewCountText);

        // isPermittedForUser is the liked flag here; toggleLike flips it through setViewerLike.
        if (post.isPermittedForUser()) {
            holder.likeButton.setImageResource(R.drawable.ic_liked);
        } else {
            holder.likeButton.setImageResource(R.drawable.ic_like_white);
        }
        // Zero likes shows only the "like" label, one like shows "1" plus the singular label, and
        // more shows the compact count plus the plural label.
        if (post.getLikeCount() > 1)
            holder.likeCountText.setText(AppUtils.formatCompactNumber(post.getLikeCount()) + " " + activity.getResources().getString(R.string.likes));
        else if (post.getLikeCount() == 1)
            holder.likeCountText.setText(AppUtils.formatCompactNumber(post.getLikeCount()) + " " + activity.getResources().getString(R.string.like));
        else
            holder.likeCountText.setText(activity.getResources().getString(R.string.like));
        bindCaption(post, holder.captionText);
        // A motion row plays only when asked to and when it has a streaming URL. Otherwise the
        // poster and play icon come back, and single taps on it open the full player instead.
        if (!shouldPlay || TextUtils.isEmpty(post.getStreamingUrl())) {
            holder.postImage.setVisibility(View.VISIBLE);
            holder.loadingBar.setVisibility(View.INVISIBLE);
            holder.videoContainer.setVisibility(View.GONE);
            holder.volumeButton.setVisibility(View.GONE);
            holder.playIcon.setVisibility(View.VISIBLE);
        } else {
            // Skips the restart when this row already owns a running player, so a rebind during
            // playback does not stop and restart the video.
            if (!isActiveHolder(post, holder))
                scheduleMotionPlay(holder, post, width, height);
        }
    }

    /**
     * Builds the count plus the views label. On screens with showViewCount it appends " / " and
     * the relative date, but only when that date string is non-empty.
     */
    private void bindViewCount(Post post, TextView viewText) {
        String text = AppUtils.formatCompactNumber(post.getViewCount()) + " " + activity.getResources().getString(R.string.string_views);
        if (showViewCount) {
            String dateText = AppUtils.getRelativeTimeString(post.getCreatedDate());
            if (!TextUtils.isEmpty(dateText))
                text += " / " + dateText;
        }
        viewText.setText(text);
    }

    /**
     * Binds the story row in full on each call. Height is capped like a ripple row, and the
     * post-story button's text and tag depend on login state and on whether the story is a winner.
     */
    private void bindStoryPost(StoryPostHolder holder, Post post, boolean shouldPlay) {
        storyHolder.storyLayout.setVisibility(View.VISIBLE);
        int width = holder.itemView.getWidth();
        float aspectRatio = post.getWidth() / post.getHeight();
        if (width == 0) width = screenWidth;
        int height = (int) (width / aspectRatio);
        // A cap of 0 disables the limit. Otherwise the smaller value wins: width 1080 at ratio 0.5
        // gives 2160, and with maxHeight 1470 the row is 1470 px tall.
        height = maxHeight == 0 || maxHeight >= height ? height : maxHeight;
        String url = post.getContentUrl();
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.postImage.getLayoutParams();
        layoutParams.height = height;
        layoutParams.width = width;
        holder.postImage.setLayoutParams(layoutParams);
        holder.clickOverlay.setLayoutParams(layoutParams);
        holder.clickOverlay.setTag(post);

        bindFollowButton(holder.followButton, post);
        loadImage(holder.postImage, url, post.getCreatedDate());
        holder.postedByText.setText(post.getUsername());

        String profileUrl = post.getProfilePicUrl();
        activity.loadAvatarWithInitials(holder.userAvatar, post.getUsername(), profileUrl);

        holder.clickArea.setTag(post);
        holder.clickArea.setOnClickListener(this);
        holder.likeButton.setTag(post);
        holder.likeCountText.setTag(post);
        holder.itemView.setTag(post);
        bindCaption(post, holder.captionText);
        if (animatingPost == post)
            animateLikeFade(holder.likeAnimation);
        else
            holder.likeAnimation.setVisibility(View.INVISIBLE);

        if (post.isPermittedForUser()) {
            holder.likeButton.setImageResource(R.drawable.ic_liked);
        } else {
            holder.likeButton.setImageResource(R.drawable.ic_like_white);
        }
        if (post.getLikeCount() > 1)
            holder.likeCountText.setText(AppUtils.formatCompactNumber(post.getLikeCount()) + " " + activity.getResources().getString(R.string.likes));
        else if (post.getLikeCount() == 1)
            holder.likeCountText.setText(AppUtils.formatCompactNumber(post.getLikeCount()) + " " + activity.getResources().getString(R.string.like));
        else
            holder.likeCountText.setText(activity.getResources().getString(R.string.like));

        // Logged out, the button always asks the user to join, and a winner story also gets its
        // winner message and tag. Logged in, a non-winner asks to post a story, and a winner asks
        // to join events with the same message and tag.
        if (!LoginManager.getInstance().isLoggedIn()) {
            holder.postStoryButton.setText(activity.getResources().getString(R.string.join_now));
            if (post.isWinner()) {
                holder.postStoryButton.setTag(post);
                holder.storyOfDayText.setText(post.getWinnerMsg());
            }
        } else {
            if (!post.isWinner()) {
                holder.postStoryButton.setText(activity.getResources().getString(R.string.post_story));
            } else {
                holder.postStoryButton.setText(activity.getResources().getString(R.string.join_events));
                holder.postStoryButton.setTag(post);
                holder.storyOfDayText.setText(post.getWinnerMsg());
            }

        }

        bindViewCount(post, holder.viewCountText);
        // Starting goes through prepareMotionVideo unless this row already holds the running slot.
        // Not playing restores the image and detaches any leftover GPU view.
        if (shouldPlay) {
            if (!isActiveHolder(post, holder))
                prepareMotionVideo(holder, holder.loadingBar, holder.videoContainer, holder.postImage, post, width, height);
        } else {
            holder.postImage.setVisibility(View.VISIBLE);
            holder.loadingBar.setVisibility(View.INVISIBLE);
            // The container is only hidden and emptied when it still holds a child, i.e. when the
            // shared GPU view was left in it.
            if (holder.videoContainer.getChildCount() > 0) {
                holder.videoContainer.setVisibility(View.GONE);
                holder.videoContainer.removeAllViews();
            }
        }
    }

    /**
     * The button is hidden on screens without follow, on the user's own posts (matched by system
     * reference key) and when the follow status is the ACCEPT ordinal. Any other status shows
     * text, background and colour for that status.
     */
    private void bindFollowButton(TextView followButton, Post post) {
        boolean show = showFollowButton;
        if (LoginManager.getInstance().isLoggedIn() && post.getSystemRefKey().equals(LoginManager.getInstance().getUserInfo().getSystemRefKey())) {
            show = false;
        }
        int status = post.getFollowStatus();
        if (show) {
            followButton.setTag(post);
            if (status != LightxCommunity.STATUS.ACCEPT.ordinal()) {
                followButton.setVisibility(View.VISIBLE);
                followButton.setText(LightxCommunity.getFollowStatusText(status));
                followButton.setBackgroundResource(LightxCommunity.getFollowButtonBackground(status));
                followButton.setTextColor(activity.getResources().getColor(LightxCommunity.getFollowTextColor(status)));
                followButton.setOnClickListener(this);
                return;
            }
        }
        followButton.setVisibility(View.GONE);
    }

    /**
     * The item view's tag acts as a cache key. Layout, image, author, medal and edit button are
     * rebuilt only when the tag is a different post object. A rebind with the same post refreshes
     * only counts, follow, caption, like state and playback.
     */
    private void bindRipplePost(RipplePostHolder holder, Base object, boolean shouldPlay, int position) {
        Post post = (Post) object;
        int width = holder.itemView.getWidth();
        float aspectRatio = post.getWidth() / post.getHeight();
        if (width == 0) width = screenWidth;
        int height = (int) (width / aspectRatio);
        // Same cap rule as the story row: a cap of 0 leaves the computed height, otherwise the
        // height is clamped to maxHeight.
        height = maxHeight == 0 || maxHeight >= height ? height : maxHeight;
        if (holder.itemView.getTag() != post) {
            String url = ((Post) object).getContentUrl();
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.postImage.getLayoutParams();
            layoutParams.height = height;
            layoutParams.width = width;
            holder.postImage.setLayoutParams(layoutParams);
            holder.clickOverlay.setLayoutParams(layoutParams);
            holder.clickOverlay.setTag(post);

            holder.saveSwitch.setChecked(post.isSuperlike());
            holder.saveSwitch.setTag(post);
            holder.saveSwitch.setOnClickListener(this);


            loadImage(holder.postImage, url, post.getCreatedDate());
            if (genericView) {
                holder.postedByText.setText(((Post) object).getUsername());

                String profileUrl = ((Post) object).getProfilePicUrl();
                activity.loadAvatarWithInitials(holder.userAvatar, ((Post) object).getUsername(), profileUrl);

                if (fragment.isCompetitionMode()) {
                    int rank = post.getRank();
                    holder.medalIcon.setVisibility(View.VISIBLE);
                    if (rank == 1) {
                        holder.medalIcon.setImageResource(R.drawable.gold_medal);
                    } else if (rank == 2) {
                        holder.medalIcon.setImageResource(R.drawable.silver_medal);
                    } else if (rank == 3) {
                        holder.medalIcon.setImageResource(R.drawable.bronze_medal);
                    } else {
                        holder.medalIcon.setVisibility(View.GONE);
                    }
                }
                // The edit button appears only for editable posts and never on the competition
                // detail screen; its tag carries the post to onClick.
                if (!(fragment instanceof CompetitionDetailFragment) && post.isEditable()) {
                    holder.editButton.setVisibility(View.VISIBLE);
                    holder.editButton.setTag(post);
                } else {
                    holder.editButton.setVisibility(View.GONE);
                }
            }
            holder.likeButton.setTag(post);
            holder.likeCountText.setTag(post);
            holder.moreOptionsButton.setTag(post);
            // Setting the tag last marks the row as fully bound for this post, which lets the next
            // bind take the cheap path.
            holder.itemView.setTag(post);
        } else if (forceBind) {
            String profileUrl = ((Post) object).getProfilePicUrl();
            activity.loadAvatarWithInitials(holder.userAvatar, ((Post) object).getUsername(), profileUrl);
        }
        // These parts are refreshed on every bind, because likes, follow status and view counts
        // change while the post object stays the same.
        holder.clickArea.setTag(post);
        holder.clickArea.setOnClickListener(this);
        bindFollowButton(holder.followButton, post);
        bindCaption(post, holder.captionText);
        bindViewCount(post, holder.viewCountText);
        if (animatingPost == post)
            animateLikeFade(holder.likeAnimation);
        else
            holder.likeAnimation.setVisibility(View.INVISIBLE);

        if (post.isPermittedForUser()) {
            holder.likeButton.setImageResource(R.drawable.ic_liked);
        } else {
            holder.likeButton.setImageResource(R.drawable.ic_like_white);
        }
        if (post.getLikeCount() > 1)
            holder.likeCountText.setText(AppUtils.formatCompactNumber(post.getLikeCount()) + " " + activity.getResources().getString(R.string.likes));
        else if (post.getLikeCount() == 1)
            holder.likeCountText.setText(AppUtils.formatCompactNumber(post.getLikeCount()) + " " + activity.getResources().getString(R.string.like));
        else
            holder.likeCountText.setText(activity.getResources().getString(R.string.like));
        // Starts GPU playback unless this row is already active. Otherwise the image comes back
        // and any left-over GPU view is removed from this row's container.
        if (shouldPlay) {
            if (!isActiveHolder(post, holder))
                prepareMotionVideo(holder, holder.loadingBar, holder.videoContainer, holder.postImage, post, width, height);
        } else {
            holder.postImage.setVisibility(View.VISIBLE);
            holder.loadingBar.setVisibility(View.INVISIBLE);
            if (holder.videoContainer.getChildCount() > 0) {
                holder.videoContainer.setVisibility(View.GONE);
                holder.videoContainer.removeAllViews();
            }
        }
    }

    /**
     * Loads through Glide with the creation date as the cache signature, so a cached image for the
     * same URL but a different date is not reused. Nothing loads when the activity is not active,
     * and any exception is only printed.
     */
    public void loadImage(ImageView imageView, String url, long createdDate) {
        try {
            if (activity.isActivityActive())
                com.bumptech.glide.Glide.with(activity).load(url).signature(new LongCacheKey(createdDate)).
                        priority(Priority.NORMAL).
                        apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.placeholder_storyz)).into(imageView);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the full-screen motion player with the content URL under "param" and the post id under
     * "param1".
     */
    private void openMotionPlayer(Post post) {
        Intent launch = new Intent(activity, MotionPlayerActivity.class);
        launch.putExtra("param", post.getContentUrl());
        launch.putExtra("param1", post.getPostId());
        activity.startActivity(launch);
    }


    /**
     * All three must hold: the same post object, the same holder object, and playback running.
     */
    private boolean isActiveHolder(Post post, RecyclerView.ViewHolder holder) {
        return activePost == post && currentHolder == holder && playing;
    }

    /**
     * ExoPlayer path for motion rows. The start runs only in the callback of stopPlaybackThen,
     * after the previous item is stopped. The container is made visible but fully transparent and
     * is only revealed once the first ready state arrives.
     */
    private void scheduleMotionPlay(final MotionPostHolder holder, final Post post, final int width, final int height) {
        stopPlaybackThen(new Callbacks.EmptyCallback() {
            @Override
            public void onTap() {
                // Claiming the slot sets playing to true right away, so isActiveHolder blocks
                // duplicate starts while the video is still loading.
                currentHolder = holder;
                activePost = post;
                playing = true;
                holder.loadingBar.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.videoContainer.getLayoutParams();
                layoutParams.height = height;
                layoutParams.width = width;
                holder.videoContainer.setLayoutParams(layoutParams);
                holder.videoContainer.setAlpha(0);
                holder.videoContainer.setVisibility(View.VISIBLE);
                holder.playIcon.setVisibility(View.GONE);
                // A new bandwidth meter, track selector and load control are built for each start;
                // nothing here is reused between players.
                DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                        new AdaptiveTrackSelection.Factory(bandwidthMeter);
                DefaultTrackSelector player_trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
                DefaultLoadControl loadControl = new DefaultLoadControl();
                // A new SimpleExoPlayer is built on every start. The previous one is released
                // first.
                if (player != null)
                    player.release();
                player = ExoPlayerFactory.newSimpleInstance(activity, player_trackSelector, loadControl);
                SimpleExoPlayerView simpleExoPlayerView = holder.videoContainer;
                simpleExoPlayerView.setUseController(true);
                simpleExoPlayerView.requestFocus();
                simpleExoPlayerView.setPlayer(player);
                // This later call overrides the earlier setUseController(true), so the view ends
                // up without playback controls.
                holder.videoContainer.setUseController(false);

                // 5 * 1024 * 1024 = 5,242,880 bytes is the per-file cap handed to the cache sink.
                DataSource.Factory dataSourceFactory = new CacheSourceFactory(activity, 5 * 1024 * 1024);
                BaseMediaSource videoSource;
                // A non-empty streaming URL is played as HLS. Otherwise the content URL is played
                // as a progressive file through the default extractors.
                if (!TextUtils.isEmpty(post.getStreamingUrl())) {
                    videoSource = new HlsMediaSource(Uri.parse(post.getStreamingUrl()),
                            dataSourceFactory, null, null);
                } else {
                    videoSource = new ExtractorMediaSource(Uri.parse(
                            post.getContentUrl()), dataSourceFactory, new DefaultExtractorsFactory(), null, null);
                }
                // Wrapping the source makes the video restart from the beginning when it ends.
                final LoopingMediaSource loopingMediaSource = new LoopingMediaSource(videoSource);
                player.prepare(loopingMediaSource);

                player.addListener(new ExoPlayer.EventListener() {
                    // Per-player flag, so the first-ready reveal below runs once for each start
                    // even though READY can be reported again, e.g. after buffering.
                    boolean playbackStarted;

                    @Override
                    public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

                    }

                    @Override
                    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                    }

                    @Override
                    public void onLoadingChanged(boolean isLoading) {

                    }

                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        // The holder check ignores a late READY from a row that has since lost the
                        // slot. On the first ready state the video is revealed over the poster and
                        // starts muted. The volume button appears only when the post has audio,
                        // and the post id is handed to FollowManager.addPending.
                        if (holder == currentHolder && playbackState == ExoPlayer.STATE_READY && !playbackStarted) {
                            playbackStarted = true;
                            holder.loadingBar.setVisibility(View.GONE);
                            holder.videoContainer.setAlpha(1);
                            holder.postImage.setVisibility(View.INVISIBLE);
                            player.setVolume(0);
                            if (post.hasAudio()) {
                                holder.volumeButton.setImageResource(R.drawable.ic_volume_off_white);
                                holder.volumeButton.setVisibility(View.VISIBLE);
                            }
                            FollowManager.getInstance().addPending(activePost.getPostId());
                        }
                    }

                    @Override
                    public void onRepeatModeChanged(int repeatMode) {

                    }

                    @Override
                    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                    }

                    @Override
                    public void onPlayerError(ExoPlaybackException error) {
                        player.stop();
                        playing = false;
                        holder.videoContainer.setVisibility(View.GONE);
                        holder.volumeButton.setVisibility(View.GONE);
                        holder.postImage.setVisibility(View.VISIBLE);
                        holder.playIcon.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onPositionDiscontinuity(int reason) {

                    }

                    @Override
                    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                    }

                    @Override
                    public void onSeekProcessed() {

                    }
                });
                player.setPlayWhenReady(true);
            }
        });
    }

    /**
     * GPU path for ripple and story rows. It claims the slot after stopPlaybackThen, but only
     * posts with non-empty dynamic initial points in their metadata go further. For any other post
     * the slot is claimed and playing stays false.
     */
    private void prepareMotionVideo(final RecyclerView.ViewHolder holder, final ProgressBar loadingBar, final FrameLayout videoContainer,
                                    final ImageView postImage, final Post post, final int width, final int height) {
        stopPlaybackThen(new Callbacks.EmptyCallback() {
            @Override
            public void onTap() {
                currentHolder = holder;
                activePost = post;
                if (post.getMetadata() != null && !TextUtils.isEmpty(post.getMetadata().getDynamicInitialPoints())) {
                    loadingBar.setVisibility(View.VISIBLE);
                    // Images arrive asynchronously. Each callback re-checks activePost by
                    // identity, because another row may have claimed the slot during the load.
                    activity.loadPostImages(post, new AppBaseActivity.PostImagesCallback() {
                        @Override
                        public void onLoaded(final Bitmap bitmap, final Bitmap overlayBitmap) {
                            if (activePost == post) {
                                loadingBar.setVisibility(View.INVISIBLE);
                                // A view can have only one parent, so the shared GPU view is
                                // detached from any other row's container before it is added here.
                                // Size, ratio and image are set only when it actually moves.
                                FrameLayout parent = (FrameLayout) videoView.getParent();
                                if (parent != videoContainer) {
                                    if (parent != null)
                                        parent.removeView(videoView);
                                    videoView.setAlpha(0);
                                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                                    videoView.setLayoutParams(params);
                                    // The ratio comes from the loaded bitmap, not from the post: a
                                    // 1080 x 1350 bitmap gives 1080 / 1350 = 0.8.
                                    float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
                                    videoView.setRatio(ratio);
                                    videoView.setImage(bitmap);
                                    videoContainer.addView(videoView);
                                    videoContainer.setVisibility(View.VISIBLE);
                                }
                                // The GPU view gets a fresh plain filter before the motion filter
                                // takes over.
                                videoView.setFilter(new ImageFilter());
                                // Starts motion 120 ms later and checks activePost again at that
                                // point. playing becomes true only here, so until then
                                // isActiveHolder stays false for this row.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (activePost == post) {
                                            playing = true;
                                            OpenCVMotionFilter filter = new OpenCVMotionFilter();
                                            filter.setMetadata(post.getMetadata());
                                            RippleSessionManager.getInstance().setFilterMode(post.getMetadata().getRippleType());
                                            // Runs the motion filter configured from the post's
                                            // metadata and ripple type on the loaded bitmap and
                                            // overlay, drawing into the shared GPU view. The view
                                            // is then shown and the still image hidden.
                                            RippleSessionManager.getInstance().startMotion(bitmap, overlayBitmap, videoView, filter);
                                            videoView.setAlpha(1);
                                            postImage.setVisibility(View.INVISIBLE);
                                            FollowManager.getInstance().addPending(activePost.getPostId());
                                        }
                                    }
                                }, 120);
                            }
                        }

                        @Override
                        public void onFailure() {
                            // On a failed load only the spinner is cleared; the slot stays claimed
                            // with playing false.
                            if (activePost == post)
                                loadingBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Swaps in an updated object for the cached story when the ids match, so later binds show the
     * new counts. storyOfDay has to be loaded already, because its id is read without a check.
     */
    public void setActivePost(Post post) {
        if (post.getPostId().equals(storyOfDay.getPostId()))
            storyOfDay = post;
    }

    /**
     * Clears animatingPost before starting, so only the first bind after a like plays the pulse.
     * The overlay is shown when the animation starts and hidden when it ends.
     */
    private void animateLikeFade(final ImageView likeAnimation) {
        animatingPost = null;
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.pulse_fade_stay);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                likeAnimation.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                likeAnimation.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        likeAnimation.startAnimation(animation);
    }

    /**
     * The superclass handles the click first, then the view id picks the action. The post is read
     * from the view's tag, which the bind methods set.
     */
    @Override
    public void onClick(final View v) {
        super.onClick(v);
        switch (v.getId()) {

            // Tapping the author area opens their profile, except on the profile screen itself.
            case R.id.clickableView: {
                if (!(fragment instanceof ProfileFragment)) {
                    stopPlayback();
                    Post post = (Post) v.getTag();
                    activity.openUserProfile(post);
                }
                break;
            }
            // Both branches track the same event with the button's text and require login. A
            // winner story then opens the competition tab; otherwise the upgrade dialog is shown.
            // The branch uses the cached story, not the button's tag.
            case R.id.tvPostStory: {
                stopPlayback();
                if (storyOfDay != null && storyOfDay.isWinner()) {
                    AnalyticsManager.getInstance().trackEvent("Post Story", activity.getCurrentFragment().getScreenCategory(), (((TextView) v).getText().toString()));
                    activity.requireLoginWithType(new LoginManager.UserInfoCallback() {
                        @Override
                        public void onUserInfo(UserInfo userInfo) {
                            ((StoryzActivity) activity).showCompetitionTab();
                        }
                    }, Constants.LoginIntentType.HOME_POST_STORY);
                } else {
                    AnalyticsManager.getInstance().trackEvent("Post Story", activity.getCurrentFragment().getScreenCategory(), (((TextView) v).getText().toString()));
                    activity.requireLoginWithType(new LoginManager.UserInfoCallback() {
                        @Override
                        public void onUserInfo(UserInfo userInfo) {
                            activity.showUpgradeDialog();
                        }
                    }, Constants.LoginIntentType.HOME_POST_STORY);
                }
                break;
            }
            // Tapping the like count stops playback and opens a screen for this post's id.
            case R.id.tvLike: {
                stopPlayback();
                activity.openFragmentWithArg(((Post) v.getTag()).getPostId());
                break;
            }
            case R.id.imgLike: {
                Post post = (Post) v.getTag();
                toggleLike(post, false);
                break;
            }
            // Any open options dialog is dismissed before a new one is built. Each menu action
            // also dismisses the dialog before it runs.
            case R.id.imgMoreOptions: {
                if (optionsPopup != null)
                    optionsPopup.dismiss();
                final Post post = (Post) v.getTag();
                optionsPopup = new PostOptionsDialog(activity, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        optionsPopup.dismiss();
                        switch (view.getId()) {
                            case R.id.menuDelete:
                                stopPlayback();
                                activity.showDefaultProgress(true);
                                LightxCommunity.deletePost(post, new Response.Listener<Object>() {
                                    @Override
                                    public void onResponse(Object response) {
                                        activity.hideProgress();
                                        Base base = (Base) response;
                                        // Only status code 2000 counts as success and posts a
                                        // PostHolder event with the deleted post. Any other code
                                        // just hides the progress.
                                        if (base.getStatusCode() == 2000) {
                                            EventBusHelper.getInstance().post(new ValueHolders.PostHolder(post));
                                        }

                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        activity.hideProgress();
                                        activity.showErrorResource(R.string.generic_error);
                                    }
                                });
                                break;
                            case R.id.menuEdit:
                                stopPlayback();
                                AnalyticsManager.getInstance().trackScreen("Launch Edit", getScreenName());
                                activity.openPostForEdit(post);
                                break;
                            case R.id.menuReport:
                                // Reporting requires login first. It does not stop playback, and a
                                // non-2000 status shows the server's description.
                                activity.requireLogin(new LoginManager.UserInfoCallback() {
                                    @Override
                                    public void onUserInfo(UserInfo userInfo) {
                                        activity.showDefaultProgress(true);
                                        LightxCommunity.reportPost(post, new Response.Listener() {
                                            @Override
                                            public void onResponse(Object response) {
                                                activity.hideProgress();
                                                Base base = (Base) response;
                                                if (base.getStatusCode() == 2000) {
                                                    Toast.makeText(activity, activity.getResources().getString(R.string.report_abuse_message), Toast.LENGTH_LONG).show();
                                                } else {
                                                    activity.showErrorMessage(base.getDescription());
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                activity.hideProgress();
                                                activity.showErrorResource(R.string.generic_error);
                                            }
                                        });
                                    }
                                });
                                break;
                            // The save menu item stops playback and opens the post.
                            case R.id.menuSave:
                                stopPlayback();
                                activity.openPost(post);
                                break;
                        }
                    }
                }, post);
                optionsPopup.show();
                break;
            }
            // Only starts the login flow; after login nothing more is done here.
            case R.id.loginbtn: {
                activity.requireLoginWithType(new LoginManager.UserInfoCallback() {
                    @Override
                    public void onUserInfo(UserInfo userInfo) {
                    }
                }, Constants.LoginIntentType.HOME_UNLOCK_MORE_POST);
                break;
            }
            // Toggles the shared player between volume 0 and 1, and the icon follows. When no
            // player exists the tap does nothing.
            case R.id.imgMusic: {
                if (player != null) {
                    if (player.getVolume() != 0) {
                        player.setVolume(0);
                        ((ImageView) v).setImageResource(R.drawable.ic_volume_off_white);
                    } else {
                        player.setVolume(1.0f);
                        ((ImageView) v).setImageResource(R.drawable.ic_volume_on_white);
                    }
                }
                break;
            }
            case R.id.imgEdit: {
                stopPlayback();
                Post post = (Post) v.getTag();
                AnalyticsManager.getInstance().trackScreen("Launch Edit", fragment.getScreenCategory());
                activity.openPostForEdit(post);
                break;
            }
            // The network is checked before login is required. A 2000 status updates the post's
            // follow status, other codes show the server message, and in both cases an event with
            // the author's key is posted. On a Volley error only the progress is hidden.
            case R.id.tvFollow: {
                if (AppUtils.isNetworkConnected()) {
                    activity.requireLogin(new LoginManager.UserInfoCallback() {
                        @Override
                        public void onUserInfo(UserInfo userInfo) {
                            final Post post = (Post) v.getTag();
                            activity.showDefaultProgress(true);
                            FollowManager.getInstance().followUser(new Response.Listener() {
                                                                   @Override
                                                                   public void onResponse(Object object) {
                                                                       activity.hideProgress();
                                                                       FollowResponse response = (FollowResponse) object;
                                                                       if (response.getStatusCode() == 2000) {
                                                                           int status = response.getFollowStatus();
                                                                           post.setFollowStatus(status);
                                                                       } else {
                                                                           activity.showErrorMessage(response.getDescription());
                                                                       }
                                                                       EventBusHelper.getInstance().post(new ValueHolders.TextHolder(post.getSystemRefKey()));
                                                                   }
                                                               }, new Response.ErrorListener() {
                                                                   @Override
                                                                   public void onErrorResponse(VolleyError error) {
                                                                       activity.hideProgress();
                                                                   }
                                                               }, post.getSystemRefKey()
                            );
                        }
                    });
                } else {
                    activity.showErrorResource(R.string.NETWORK_ERROR_MESSAGE);
                }
                break;
            }
        }
    }

    /**
     * A double tap on a post that is already liked never unlikes it; it only replays the pulse and
     * posts the event. Otherwise the like is toggled through FollowManager and the count adjusted:
     * 5 becomes 6 when the post is now liked and 4 when it is not, and 0 never drops below 0. The
     * liked flag is flipped, and the pulse is queued only for a new like.
     */
    private void toggleLike(final Post post, final boolean doubleTap) {
        if (AppUtils.isNetworkConnected()) {
            activity.requireLogin(new LoginManager.UserInfoCallback() {
                @Override
                public void onUserInfo(UserInfo userInfo) {
                    int likeCount = post.getLikeCount();
                    boolean liked = post.isPermittedForUser();
                    if (liked && doubleTap) {
                        animatingPost = post;
                        EventBusHelper.getInstance().post(new ValueHolders.PostBox(post));
                    } else {
                        FollowManager.getInstance().toggleLike(post);
                        if (FollowManager.getInstance().isLiked(post))
                            likeCount++;
                        else if (likeCount > 0)
                            likeCount--;
                        post.setLikeCount(likeCount);
                        post.setViewerLike(!liked);
                        if (post.isPermittedForUser()) {
                            animatingPost = post;
                        }
                        EventBusHelper.getInstance().post(new ValueHolders.PostBox(post));
                    }
                }
            });
        } else {
            activity.showErrorResource(R.string.NETWORK_ERROR_MESSAGE);
        }
    }

    /**
     * Stops whatever is playing and does nothing afterwards.
     */
    public void stopPlayback() {
        stopPlaybackThen(null);
    }

    /**
     * The session manager reports which container holds the GPU view. A ripple row is torn down
     * only when that container is its own, and the story row when it is the current holder. A
     * motion row is stopped through its player; any other state just resets the flags. Every
     * branch ends by invoking the callback, either at once or after the delay.
     */
    public void stopPlaybackThen(final Callbacks.EmptyCallback callback) {
        ViewParent view = RippleSessionManager.getInstance().takeParentView();
        if (activePost != null && currentHolder != null) {


            if (currentHolder instanceof RipplePostHolder && ((RipplePostHolder) currentHolder).videoContainer == view) {
                RipplePostHolder holder1 = (RipplePostHolder) currentHolder;
                holder1.postImage.setVisibility(View.VISIBLE);
                videoView.setAlpha(0);
                holder1.loadingBar.setVisibility(View.INVISIBLE);
                activePost = null;
                playing = false;
                // After 100 ms the GPU view is removed from the ripple container, unless a new
                // start has already set activePost. The callback runs after that check, so a start
                // made in the callback is not undone.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (activePost == null && currentHolder != null) {
                            ((RipplePostHolder) currentHolder).videoContainer.removeAllViews();
                        }
                        if (callback != null)
                            callback.onTap();
                    }
                }, 100);
            } else if (currentHolder == storyHolder) {
                StoryPostHolder holder1 = (StoryPostHolder) currentHolder;
                holder1.postImage.setVisibility(View.VISIBLE);
                videoView.setAlpha(0);
                holder1.loadingBar.setVisibility(View.INVISIBLE);
                activePost = null;
                playing = false;
                // Same delayed teardown for the story row: the container is emptied only if no new
                // start has claimed the slot in the meantime.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (activePost == null && currentHolder != null) {
                            ((StoryPostHolder) currentHolder).videoContainer.removeAllViews();
                        }
                        if (callback != null)
                            callback.onTap();
                    }
                }, 100);
            } else if (currentHolder instanceof MotionPostHolder && player != null) {
                // The callback runs whether stop() returns or throws, so a pending start is never
                // dropped. Unlike the other branches, activePost is left as it is here.
                playing = false;
                try {
                    player.stop();
                    MotionPostHolder holder4 = (MotionPostHolder) currentHolder;
                    holder4.postImage.setVisibility(View.VISIBLE);
                    holder4.videoContainer.setVisibility(View.GONE);
                    holder4.playIcon.setVisibility(View.VISIBLE);
                    holder4.loadingBar.setVisibility(View.GONE);
                    if (callback != null)
                        callback.onTap();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null)
                        callback.onTap();
                }
            } else {
                // No known container is involved, so only the flags reset and the callback runs at
                // once.
                activePost = null;
                playing = false;
                if (callback != null)
                    callback.onTap();
            }
        } else {
            // Nothing was active; the flags reset and the callback runs at once.
            activePost = null;
            playing = false;
            if (callback != null)
                callback.onTap();
        }
    }

    /**
     * Requests the story of the day from a fixed endpoint through FeedLoader with caching on.
     * forced makes the loader refresh instead of answering from cache, and this adapter receives
     * both success and error.
     */
    public void loadStoryOfDay(boolean forced) {
        FeedParams params = new FeedParams("https://feeds.example/andor-feeds-1.0/engagement/storyOfTheDay", PostList.class, this, this);
        params.setUseCache(true);
        params.setForceRefresh(forced);
        FeedLoader.getInstance().load(params);
    }

    public boolean isStoryLoadFailed() {
        return storyLoadFailed;
    }

    /**
     * Remembers which overlay was touched so the shared gesture listener can read its post tag,
     * then passes the event to the detector.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureListener.setTargetView(v);
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * A failed request shows the home fragment's empty state only when no story is cached yet. The
     * fragment must be a HomeFragment.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        if (storyOfDay == null) {
            storyLoadFailed = true;
            ((HomeFragment) fragment).showEmptyState();
        }
    }

    /**
     * Results are dropped when the activity is gone. An empty or missing list marks failure only
     * if nothing is cached. Otherwise the first item becomes the story, the list is appended to
     * the home fragment, and the story row is bound: at start index 0 after stopping playback and
     * with playback on, at any other index without playing.
     */
    @Override
    public void onResponse(Object object) {
        if (!AppUtils.isActivityAlive(activity)) return;
        PostList postList = (PostList) object;

        if (postList == null || postList.getItems() == null || postList.getItems().size() <= 0) {
            if (storyOfDay == null) {
                storyLoadFailed = true;
                ((HomeFragment) fragment).showEmptyState();
            }
        } else {
            storyLoadFailed = false;
            storyOfDay = postList.getItems().get(0);
            ((HomeFragment) fragment).clearEmptyState();
            ((HomeFragment) fragment).appendPosts(postList);
            if (((HomeFragment) fragment).getStartIndex() == 0) {
                stopPlaybackThen(new Callbacks.EmptyCallback() {
                    @Override
                    public void onTap() {
                        bindStoryPost(storyHolder, storyOfDay, ((HomeFragment) fragment).getStartIndex() == 0);
                    }
                });
            } else {
                bindStoryPost(storyHolder, storyOfDay, ((HomeFragment) fragment).getStartIndex() == 0);
            }
        }
    }


    /**
     * Shows the caption with clickable hashtags, or hides the view when the caption is empty.
     * Trimming follows the post's visible flag.
     */
    private void bindCaption(Post post, ExpandableTextView captionText) {

        String description = post.getCaption();
        captionText.setTag(post);
        captionText.setTrim(post.isVisible() ? true : false);
        if (!TextUtils.isEmpty(description)) {
            if (description.contains("#")) {
                // Each newline gets a space before it, so "a #b\nc" becomes "a #b \nc". Span
                // offsets are found on this changed string, so they match the SpannableString
                // built from it.
                if (description.contains("\n"))
                    description = description.replaceAll("\n", " \n");
                SpannableString str = new SpannableString(description);
                try {
                    // Each hashtag range gets a span that opens that tag's feed. Any exception
                    // here is printed and the caption is still set, possibly with fewer spans.
                    ArrayList<int[]> hashtagSpans = findHashtags(description, '#');
                    for (int i = 0; i < hashtagSpans.size(); i++) {
                        int[] span = hashtagSpans.get(i);
                        int hashTagStart = span[0];
                        int hashTagEnd = span[1];
                        String tag = description.substring(hashTagStart, hashTagEnd);

                        HashtagSpan hashtagSpan = new HashtagSpan(tag);
                        str.setSpan(hashtagSpan, hashTagStart, hashTagEnd, 0);
                    }
                    // The span movement method is installed only on the hashtag path; captions
                    // without '#' are set as plain text.
                    captionText.setMovementMethod(new SpanLinkMovementMethod());

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                captionText.setText(str);
            } else {
                captionText.setText(description);
            }
            captionText.setVisibility(View.VISIBLE);
        } else {
            captionText.setVisibility(View.GONE);
        }

    }

    /**
     * Returns start and end offsets (end exclusive) of the given character followed by word
     * characters. For "nice #sun_set! #2" this gives [5, 13] and [15, 17]. The character is placed
     * into the pattern as is; '#' has no special meaning there.
     */
    public ArrayList<int[]> findHashtags(String input, char regularExpression) {
        ArrayList<int[]> result = new ArrayList<int[]>();
        Pattern MY_PATTERN = Pattern.compile(regularExpression + "\\w+");
        Matcher mat = MY_PATTERN.matcher(input);
        while (mat.find()) {
            result.add(new int[]{mat.start(), mat.end()});
        }
        return result;
    }


    /**
     * Returns null; this adapter provides no single populated view.
     */
    @Override
    public View getPopulatedView() {
        return null;
    }

    /**
     * Views of a ripple row. The ids are shared with the motion and story layouts, so one switch
     * in onClick serves every row type.
     */
    public static class RipplePostHolder extends RecyclerView.ViewHolder {
        ImageView postImage, editButton, likeButton, likeAnimation;
        ImageView medalIcon, playIcon, userAvatar, moreOptionsButton;
        TextView likeCountText, viewCountText;
        ExpandableTextView captionText;
        TextView followButton;
        TextView postedByText;
        FrameLayout videoContainer;
        View clickOverlay, clickArea;
        ProgressBar loadingBar;
        SwitchCompat saveSwitch;

        public RipplePostHolder(View view) {
            super(view);
            userAvatar = (ImageView) view.findViewById(R.id.imgUser);
            moreOptionsButton = (ImageView) view.findViewById(R.id.imgMoreOptions);
            postImage = (ImageView) view.findViewById(R.id.imgPost);
            playIcon = (ImageView) view.findViewById(R.id.imgPlay);
            postedByText = (TextView) view.findViewById(R.id.tvPostedBy);
            likeCountText = (TextView) view.findViewById(R.id.tvLike);
            editButton = (ImageView) view.findViewById(R.id.imgEdit);
            videoContainer = (FrameLayout) view.findViewById(R.id.llFrameLayout);
            loadingBar = (ProgressBar) view.findViewById(R.id.progressBar);
            clickOverlay = view.findViewById(R.id.dummyView);
            medalIcon = (ImageView) view.findViewById(R.id.imgMedal);
            likeButton = (ImageView) view.findViewById(R.id.imgLike);
            viewCountText = (TextView) view.findViewById(R.id.tvView);
            likeAnimation = (ImageView) view.findViewById(R.id.likeAnim);
            captionText = (ExpandableTextView) view.findViewById(R.id.tvCaption);
            followButton = (TextView) view.findViewById(R.id.tvFollow);
            saveSwitch = (SwitchCompat) view.findViewById(R.id.switchButton);

            clickArea = view.findViewById(R.id.clickableView);
        }
    }

    /**
     * Motion rows use the same container id, but the container is an ExoPlayer view that the
     * player attaches to directly, unlike the FrameLayout in the other rows.
     */
    public static class MotionPostHolder extends RecyclerView.ViewHolder {
        ImageView userAvatar, postImage, likeButton, likeAnimation;
        ImageView volumeButton, medalIcon, playIcon, moreOptionsButton;
        TextView likeCountText, viewCountText;
        ExpandableTextView captionText;
        TextView followButton;
        TextView postedByText;
        SwitchCompat saveSwitch;
        SimpleExoPlayerView videoContainer;
        ProgressBar loadingBar;
        View clickOverlay, clickArea;

        public MotionPostHolder(View view) {
            super(view);
            postImage = (ImageView) view.findViewById(R.id.imgPost);
            userAvatar = (ImageView) view.findViewById(R.id.imgUser);
            playIcon = (ImageView) view.findViewById(R.id.imgPlay);
            postedByText = (TextView) view.findViewById(R.id.tvPostedBy);
            loadingBar = (ProgressBar) view.findViewById(R.id.progressBar);
            moreOptionsButton = (ImageView) view.findViewById(R.id.imgMoreOptions);
            medalIcon = (ImageView) view.findViewById(R.id.imgMedal);
            clickOverlay = view.findViewById(R.id.dummyView);
            likeButton = (ImageView) view.findViewById(R.id.imgLike);
            likeCountText = (TextView) view.findViewById(R.id.tvLike);
            likeAnimation = (ImageView) view.findViewById(R.id.likeAnim);
            viewCountText = (TextView) view.findViewById(R.id.tvView);
            captionText = (ExpandableTextView) view.findViewById(R.id.tvCaption);
            followButton = (TextView) view.findViewById(R.id.tvFollow);
            videoContainer = (SimpleExoPlayerView) view.findViewById(R.id.llFrameLayout);
            volumeButton = (ImageView) view.findViewById(R.id.imgMusic);
            saveSwitch = (SwitchCompat) view.findViewById(R.id.switchButton);

            clickArea = view.findViewById(R.id.clickableView);
        }
    }

    /**
     * The story row adds the post-story button, its message, the story-of-the-day label and an
     * outer layout that bindStoryPost makes visible.
     */
    public static class StoryPostHolder extends RecyclerView.ViewHolder {
        ImageView postImage, likeButton, likeAnimation, userAvatar;
        FrameLayout videoContainer;
        ProgressBar loadingBar;
        TextView postStoryButton, postStoryMessage;
        TextView postedByText, storyOfDayText, likeCountText, viewCountText;
        ExpandableTextView captionText;
        TextView followButton;
        View clickOverlay, clickArea, storyLayout;

        public StoryPostHolder(View view) {
            super(view);
            storyLayout = view.findViewById(R.id.mainLayout);
            postImage = (ImageView) view.findViewById(R.id.imgPost);
            userAvatar = (ImageView) view.findViewById(R.id.imgUser);
            postedByText = (TextView) view.findViewById(R.id.tvPostedBy);
            postStoryMessage = (TextView) view.findViewById(R.id.tvPostStoryMessage);
            postStoryButton = (TextView) view.findViewById(R.id.tvPostStory);
            videoContainer = (FrameLayout) view.findViewById(R.id.llFrameLayout);
            loadingBar = (ProgressBar) view.findViewById(R.id.progressBar);
            storyOfDayText = (TextView) view.findViewById(R.id.tvStoryOfTheDay);
            clickOverlay = view.findViewById(R.id.dummyView);
            likeButton = (ImageView) view.findViewById(R.id.imgLike);
            likeCountText = (TextView) view.findViewById(R.id.tvLike);
            likeAnimation = (ImageView) view.findViewById(R.id.likeAnim);
            followButton = (TextView) view.findViewById(R.id.tvFollow);
            viewCountText = (TextView) view.findViewById(R.id.tvView);
            captionText = (ExpandableTextView) view.findViewById(R.id.tvCaption);

            clickArea = view.findViewById(R.id.clickableView);
        }
    }

    /**
     * Holds the login prompt row; its click and visibility are handled by the adapter.
     */
    public static class LoginButtonHolder extends RecyclerView.ViewHolder {
        public LoginButtonHolder(View view) {
            super(view);
        }
    }

    /**
     * One listener serves every row, so onTouch must set the target view before each event. The
     * target's tag must be the bound post.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private View targetView;

        public void setTargetView(View view) {
            targetView = view;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            Post post = (Post) targetView.getTag();
            // A single tap on a ripple post opens it full screen. A motion post opens the motion
            // player only when it has no streaming URL, since streamed posts play inline. Every
            // other tap is consumed without action.
            if ("RIPPLE".equals(post.getFeature())) {
                stopPlayback();
                activity.openPostFullScreen(post);
            } else if ("MOTION".equals(post.getFeature()) && TextUtils.isEmpty(post.getStreamingUrl())) {
                stopPlayback();
                openMotionPlayer(post);
            }
            return true;
        }


        @Override
        public boolean onDoubleTap(MotionEvent event) {
            Post post = (Post) targetView.getTag();
            // A double tap likes the post, or only replays the pulse when it is already liked.
            toggleLike(post, true);
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return true;
        }

        /**
         * Returning true on down keeps the detector receiving the rest of the gesture, which
         * double-tap detection needs.
         */
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

    }

    /**
     * Builds data sources that read through the app-wide media cache and fill it from HTTP as they
     * go.
     */
    class CacheSourceFactory implements DataSource.Factory {

        private final Context context;
        private final DefaultDataSourceFactory upstreamFactory;
        private final long cacheSize;

        /**
         * @param context   The context.
         * @param cacheSize The maximum size in bytes of a single cache file.
         */
        CacheSourceFactory(Context context, long cacheSize) {
            this.context = context;
            this.cacheSize = cacheSize;
            // The user agent is built from the app name; the HTTP and default factories share one
            // bandwidth meter.
            String userAgent = Util.getUserAgent(context, context.getString(R.string.app_name));
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            this.upstreamFactory = new DefaultDataSourceFactory(this.context, bandwidthMeter, new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter));
        }

        @Override
        public DataSource createDataSource() {

            // Each source reads cached data with a file source and writes new data through a sink
            // capped at cacheSize per file. It blocks while another reader holds the cache and
            // falls back to the upstream when the cache fails.
            return new CacheDataSource(MainApplication.getInstance().getMediaCache(), upstreamFactory.createDataSource(),
                    new FileDataSource(), new CacheDataSink(MainApplication.getInstance().getMediaCache(), cacheSize),
                    CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR, null);
        }
    }

    /**
     * Clickable hashtag span. The stored tag includes the leading '#', since it is cut from the
     * caption with it.
     */
    private class HashtagSpan extends HighlightSpan {

        private String hashtag;

        public HashtagSpan(String hashtag) {
            super(activity, R.color.text_color_hashtag);
            this.hashtag = hashtag;
        }


        @Override
        public void onClick(View view) {
            // Tapping the tag that the current hashtag feed already shows does nothing. Any other
            // tag stops playback and attaches a new hashtag feed with the tag under "param".
            if ((fragment instanceof HashtagFeedFragment) && ((HashtagFeedFragment) fragment).getHashtag().equals(hashtag)) {
                return;
            }
            stopPlayback();
            HashtagFeedFragment hashtagFeedFragment = new HashtagFeedFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("param", hashtag);
            hashtagFeedFragment.setArguments(bundle);
            activity.attachFragment(hashtagFeedFragment);
        }
    }


}
