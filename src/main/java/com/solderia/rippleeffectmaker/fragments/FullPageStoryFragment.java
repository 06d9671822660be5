/*
 * Shows one story post full screen: a still bitmap held by the application, with a delayed ripple
 * motion playback over it, the poster's name and avatar, a like control and a premium banner or
 * ad. onCreateView builds the view once, caches it, and then calls onPrepare, which fills the ad
 * area. onStart starts playback, and onStop, goBack and the cancel button ask RippleSessionManager
 * to stop, with filterReleased keeping onStop from asking again. A like comes from a double tap on
 * the overlay or from the like button. Both paths go through toggleLike, which updates the Post,
 * redraws the like views and posts the change on the event bus.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belnetec.jni.OpenCVMotionFilter;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ads.AdManager;
import com.solderia.rippleeffectmaker.analytics.AnalyticsManager;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.login.FollowManager;
import com.solderia.rippleeffectmaker.login.LightxCommunity;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.managers.RippleSessionManager;
import com.solderia.rippleeffectmaker.models.Post;
import com.solderia.rippleeffectmaker.models.UserInfo;
import com.solderia.rippleeffectmaker.opengl.ImageFilter;
import com.solderia.rippleeffectmaker.opengl.video.VideoGPUImage;
import com.solderia.rippleeffectmaker.opengl.video.VideoGPUImageView;
import com.solderia.rippleeffectmaker.payment.PurchaseManager;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.EventBusHelper;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.util.ValueHolders;

public class FullPageStoryFragment extends ToolbarFragment implements View.OnClickListener, View.OnTouchListener {

    private View fragmentView;
    private Post post;
    private ImageView storyImage;
    /**
     * Set to true once goBack or the cancel button has asked the session to stop, so onStop does
     * not ask a second time.
     */
    private boolean filterReleased = false;

    private VideoGPUImageView videoView;
    private GestureDetector gestureDetector;
    private LinearLayout adContainer;
    private TextView likeCountText;
    private ImageView likeButton;
    private ImageView likeAnimView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept across calls. On reuse, the view is detached from its old
        // parent first, because a view can have only one parent and adding it again would throw.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.fragment_full_screen_story, container, false);

            // The post comes from the "POST" argument, so the caller must supply it or the calls
            // on post below will fail.
            post = (Post) getArguments().getSerializable("POST");


            fragmentView.findViewById(R.id.imgCancel).setOnClickListener(this);
            videoView =(VideoGPUImageView) fragmentView.findViewById(R.id.videoGPUImageView);

            // Touches on the overlay go both to the video view and to this gesture detector,
            // through onTouch.
            fragmentView.findViewById(R.id.dummyView).setOnTouchListener(this);
            gestureDetector = new GestureDetector(hostActivity, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onDown(MotionEvent e) {
                    // Returning true on the down event makes onTouch report the touch as consumed,
                    // so the overlay keeps getting the rest of the gesture that a double tap
                    // needs.
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    toggleLike(true);
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return true;
                }
            });
            storyImage = (ImageView) fragmentView.findViewById(R.id.imageView);
            likeAnimView = (ImageView) fragmentView.findViewById(R.id.likeAnim);
            ImageView avatar = (ImageView) fragmentView.findViewById(R.id.imgUser);
            TextView nameText = (TextView) fragmentView.findViewById(R.id.userName);

            adContainer = (LinearLayout) fragmentView.findViewById(R.id.llAdView);
            likeButton = (ImageView)fragmentView.findViewById(R.id.imgLike);
            likeCountText=(TextView)fragmentView.findViewById(R.id.tvLike);
            // Sets the like icon and count text from the post before any interaction.
            clearLoggedInViews();
            likeButton.setOnClickListener(this);
            hostActivity.loadAvatarWithInitials(avatar, post.getUsername(), post.getProfilePicUrl());

            nameText.setText(post.getUsername());
            FontUtils.applyFont(hostActivity, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, nameText);

            // The same application bitmap is what onStart hands to playVideo, so the still image
            // and the motion playback show the same picture.
            storyImage.setImageBitmap(application.getSecondBitmap());

            LightxCommunity.fetchPostDetail(post.getPostId(), new Response.Listener<Object>() {
                @Override
                public void onResponse(Object response) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            });

        } else {
            if (fragmentView.getParent() != null)
                ((ViewGroup) fragmentView.getParent()).removeView(fragmentView);
        }
        AnalyticsManager.getInstance().trackScreenView(hostActivity, getScreenCategory());
        // Runs on every call, cached view or not, so the ad area follows the current sync state
        // each time the view is attached.
        onPrepare();
        return fragmentView;
    }

    /**
     * Picks the like icon from isPermittedForUser and builds the count label. For example, 1 gives
     * the formatted number plus the singular string, 2 or more gives the compact number plus the
     * plural string, and 0 or less shows only the singular string with no number.
     */
    private void clearLoggedInViews(){
        if(post.isPermittedForUser()){
            likeButton.setImageResource(R.drawable.ic_liked);
        }
        else{
            likeButton.setImageResource(R.drawable.ic_like);
        }
        if(post.getLikeCount()>1){
            likeCountText.setText(AppUtils.formatCompactNumber((double)post.getLikeCount()) + " "+ hostActivity.getResources().getString(R.string.likes));
        }
        else if(post.getLikeCount() == 1){

            likeCountText.setText(AppUtils.formatCompactNumber((double)post.getLikeCount()) + " "+ hostActivity.getResources().getString(R.string.like));
        }
        else{
            likeCountText.setText(hostActivity.getResources().getString(R.string.like));
        }
    }

    /**
     * The video view is hidden at once. If the bitmap is null it stays hidden and only the still
     * image shows.
     */
    private void playVideo(final Bitmap image) {
        videoView.setVisibility(View.GONE);
        if (image != null) {
            // Playback setup waits 100 ms on a Handler bound to the calling thread's looper, which
            // is the main thread when called from onStart.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    videoView.setScaleType(VideoGPUImage.ScaleType.CENTER_INSIDE);
                    // The aspect ratio is width over height. For example, a 1080x1920 bitmap gives
                    // 0.5625, which sizes the view for CENTER_INSIDE.
                    videoView.setRatio((float) image.getWidth() / image.getHeight());
                    videoView.setImage(image);
                    videoView.setVisibility(View.VISIBLE);
                    videoView.setFilter(new ImageFilter());

                    Bitmap bitmap = MainApplication.getInstance().getBitmap();

                    OpenCVMotionFilter motionFilter = new OpenCVMotionFilter();
                    // The post's metadata configures the motion filter. The session then gets the
                    // shown image, the application's other bitmap, the target view and this
                    // filter.
                    motionFilter.setMetadata(post.getMetadata());
                    RippleSessionManager.getInstance().startMotion(image, bitmap, videoView, motionFilter);
                }
            }, 100);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        playVideo(application.getSecondBitmap());
    }

    @Override
    public void onStop() {
        // Skipped after goBack or cancel, which have already asked the session to stop.
        if(!filterReleased)
            RippleSessionManager.getInstance().stopIfIdle();
        super.onStop();

    }

    @Override
    public void goBack() {
        filterReleased = true;
        RippleSessionManager.getInstance().stopIfIdle();

    }

    @Override
    public void onClick(View v) {
        // Cancel stops the session, swaps back to the still image and leaves through the host's
        // back handling. The like button toggles the like without force.
        switch (v.getId()) {
            case R.id.imgCancel:
                filterReleased  = true;
                RippleSessionManager.getInstance().stopIfIdle();

                storyImage.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                hostActivity.onBackPressed();
                break;
            case R.id.imgLike:
                toggleLike(false);
                break;
        }
    }

    private void playLikeAnimation(final ImageView likeAnimView){
        final Animation fps = AnimationUtils.loadAnimation(hostActivity, R.anim.pulse_fade_stay);
        // The overlay image is visible only while the pulse animation runs and is hidden when it
        // ends.
        fps.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                likeAnimView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                likeAnimView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        likeAnimView.startAnimation(fps);
    }

    // A double tap on an already liked post only replays the animation.
    private void toggleLike(final boolean force){

        // With no connection the user only gets an error message. Otherwise the work runs in the
        // login callback, so a like needs a signed-in user.
        if(!AppUtils.isNetworkConnected()) {
            hostActivity.showErrorResource(R.string.NETWORK_ERROR_MESSAGE);

        }
        else {
            hostActivity.requireLogin(new LoginManager.UserInfoCallback() {
                @Override
                public void onUserInfo(UserInfo userInfo) {
                    // The ad container is emptied after the login callback unless the account is
                    // locked.
                    if(!LoginManager.getInstance().isAccountLocked()) {
                        adContainer.removeAllViews();
                    }
                    // Both values are read before the toggle, so the count changes from the value
                    // before the toggle. For example, 5 not liked becomes 6 if FollowManager then
                    // reports liked, and 5 liked becomes 4 if it reports not liked.
                    int likeCount = post.getLikeCount();
                    boolean alreadyLiked = post.isPermittedForUser();
                    if(force && alreadyLiked){
                        playLikeAnimation(likeAnimView);
                        return ;
                    }
                    // The count moves by what FollowManager reports after the toggle: up 1 if
                    // liked, otherwise down 1, never below 0.
                    FollowManager.getInstance().toggleLike(post);
                    if (FollowManager.getInstance().isLiked(post)) {
                        likeCount++;
                    } else if (likeCount > 0) {
                        likeCount--;
                    }


                    post.setLikeCount(likeCount);
                    // The viewer-like flag is set to the opposite of the state read before the
                    // toggle.
                    post.setViewerLike(!alreadyLiked);
                    clearLoggedInViews();
                    if(post.isPermittedForUser()){
                        playLikeAnimation(likeAnimView);
                    }
                    // Posts the updated post on the event bus after the views are redrawn.
                    EventBusHelper.getInstance().post(new ValueHolders.PostBox(post));
                }

            });
        }
    }
    @Override
    public void onPrepare() {
        // Returns early once the fragment is detached, before touching adContainer or
        // hostActivity.
        if(isDetached())
            return ;
        // When sync is enabled the ad area is hidden and emptied. Otherwise it is emptied first,
        // so repeated calls do not stack banners, and then refilled with the premium banner and a
        // loaded ad.
        if (LoginManager.getInstance().isSyncEnabled()) {
            adContainer.setVisibility(View.GONE);
            adContainer.removeAllViews();
        } else {
            adContainer.setVisibility(View.VISIBLE);
            adContainer.removeAllViews();

            View premiumView = LayoutInflater.from(hostActivity).inflate(R.layout.layout_premium, null);
            premiumView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Asks the session to stop before opening the pro page.
                    RippleSessionManager.getInstance().stopIfIdle();

                    PurchaseManager.getInstance().trackPurchaseIntent(getScreenCategory(), "Go Pro Banner Ad");
                    hostActivity.openProPage();
                }
            });
            FontUtils.applyFont(hostActivity, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, (TextView) premiumView.findViewById(R.id.text));
            adContainer.addView(premiumView);

            AdManager.getInstance().loadBanner(hostActivity, adContainer, getClass().getName(), "home");
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The video view sees each event first. The return value comes from the gesture detector
        // alone.
        videoView.onTouch(v, event);
        return this.gestureDetector.onTouchEvent(event);
    }

    @Override
    public String getScreenCategory() {
        return "FullPageScreen";
    }
}
