/*
 * Runs the walkthrough screen: a pager of pages from OnboardPagerAdapter, each with a background
 * video, plus Next, Close and tutorial buttons. onCreateView builds the views once and keeps
 * rootView when the view is recreated. A delayed post then plays page 0's video, or the current
 * page's video when the view is rebuilt. Selecting a page moves the single shared videoView to
 * that page's video, and onResume, onPause and onDestroyView resume, pause and release it.
 * Finishing goes through clearLoggedInViews, which may open login and then hands control back to
 * the host.
 */
package com.solderia.rippleeffectmaker.activities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.analytics.AnalyticsManager;
import com.solderia.rippleeffectmaker.constants.Constants;
import com.solderia.rippleeffectmaker.fragments.ToolbarFragment;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.scalablevideo.ScalableVideoView;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.view.CirclePageIndicator;

public class OnboardFragment extends ToolbarFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private TextView nextText, closeText;
    private ViewPager viewPager = null;
    private OnboardPagerAdapter adapter = null;
    private ScalableVideoView videoView;
    private TextView tutorialText;

    private CirclePageIndicator pageIndicator = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // rootView survives across onCreateView calls, so the views, adapter and listeners are set
        // up only on the first call; later calls only reattach the view and reload the video.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.onboard_activity, null);

            viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
            pageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.pagerIndicator);

            adapter = new OnboardPagerAdapter(hostActivity, this);
            viewPager.setAdapter(adapter);
            pageIndicator.setupWithViewPager(viewPager);
            pageIndicator.setOnPageChangeListener(this);

            nextText = (TextView) rootView.findViewById(R.id.txtNext);
            closeText = (TextView) rootView.findViewById(R.id.txtClose);
            tutorialText = (TextView) rootView.findViewById(R.id.txtWatchTutorial);

            // Below this API level the adapter builds just one page, so the indicator is hidden.
            if (!AppUtils.isAtLeastJellyBeanMr2Compat()) {
                pageIndicator.setVisibility(View.INVISIBLE);
            }

            tutorialText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_walkthrough_tutorials, 0, 0, 0);

            nextText.setOnClickListener(this);
            closeText.setOnClickListener(this);
            tutorialText.setOnClickListener(this);

            FontUtils.applyFont(hostActivity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{nextText, closeText});

            // The 200 ms delay gives the pager time to instantiate page 0. getPageView returns
            // null until instantiateItem has run, and loadBackgroundVideo would then only print
            // the resulting exception.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadBackgroundVideo(adapter.getPageView(0), adapter.getRawResId(0));
                }
            }, 200);
        } else {
            // A reused rootView can still be attached to its previous parent, and adding a view
            // that already has a parent throws, so it is detached first.
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            // The video was released in onDestroyView, so the current page's video is loaded again.
            final int position = viewPager.getCurrentItem();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadBackgroundVideo(adapter.getPageView(position), adapter.getRawResId(position));
                }
            }, 200);
        }
        // Only an AppBaseActivity host gets onReady2.
        if (hostActivity instanceof AppBaseActivity) {
            hostActivity.onReady2();
        }
        AnalyticsManager.getInstance().trackScreenView(hostActivity, getScreenCategory());
        return rootView;
    }

    @Override
    public void refreshData() {

    }

    @Override
    public void loadData() {

    }


    @Override
    public String getScreenCategory() {
        // The host decides the analytics screen name: a StoryzActivity host reports OnBoardScreen,
        // and any other host reports WalkThroughScreen.
        return hostActivity instanceof StoryzActivity ? "OnBoardScreen" : "WalkThroughScreen";
    }

    @Override
    public void onClick(View view) {
        // Next turns the page; on the last page (labelled close) and Close it ends the walkthrough.
        if (view == nextText && viewPager.getCurrentItem() < adapter.getCount() - 1) viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        else if (view == nextText || view == closeText) clearLoggedInViews();
        else if (view == tutorialText) {
            // the app's video tutorials, as Settings opens them
            Intent intent = new Intent(hostActivity, LightxFragmentActivity.class);
            intent.putExtra("bundle_key_deeplink", R.id.TutorialPage);
            intent.putExtra("bundle_show_actionbar", true);
            intent.putExtra("bundle_actionbar_title", hostActivity.getString(R.string.video_tutorials));
            hostActivity.startActivity(intent);
        }

    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int position) {
        // Only records the position in the adapter; the video and the button label are handled
        // below.
        adapter.setCurrentPosition(position);

        // Each selection releases the previous page's player before loading this one, so only one
        // page's video is held at a time.
        loadBackgroundVideo(adapter.getPageView(position), adapter.getRawResId(position));

        // With four pages, position 3 shows Close on the Next button and positions 0 to 2 show
        // Next. Both branches hide closeText, so after any page change only the Next button is
        // visible.
        if (position == adapter.getCount() - 1) {
            this.closeText.setVisibility(View.GONE);
            nextText.setText(getResources().getString(R.string.string_close));
        } else {
            this.closeText.setVisibility(View.GONE);
            nextText.setText(getResources().getString(R.string.next));
        }

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Stops the previous page's video with release() before loading this page's anew. Exceptions are printed
     * rather than thrown, so a page whose view or video is missing just stays without video.
     */
    private void loadBackgroundVideo(View view, int resId) {
        if (videoView != null) {
            try {
                videoView.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        try {
            // The page's own bgVideoView becomes the shared videoView, which onResume, onPause and
            // onDestroyView act on.
            videoView = (ScalableVideoView) view.findViewById(R.id.bgVideoView);
            videoView.setRawData(resId);

            // Looping, start and visibility are set only inside the prepared callback, so the view
            // shows nothing until the player reports it is ready.
            videoView.prepare(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    try {
                        // setPlaybackParams exists from API 23 (M). On those devices the video
                        // plays at half speed; older devices play it at normal speed.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(0.5f));
                        }

                        videoView.setLooping(true);
                        videoView.start();
                        videoView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // videoView is null before the first video loads and after onDestroyView.
        if (videoView != null) {
            videoView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.pause();
        }
    }

    /**
     * When logged out, opens LoginActivity flagged as first launch. Either way, 200 ms later a
     * StoryzActivity host switches to its main content; any other host leaves the walkthrough.
     */
    final void clearLoggedInViews() {

        // Only a signed-out user gets the login screen, flagged as first launch; a signed-in user
        // goes straight to the delayed step below.
        if (!LoginManager.getInstance().isLoggedIn()) {
            LoginManager.getInstance().setLoginIntent(Constants.LoginIntentType.FIRST_LAUNCH);

            Intent loginIntent = new Intent(hostActivity, LoginActivity.class);
            loginIntent.putExtra("LOGIN_FIRST_LAUNCH", true);
            hostActivity.startActivity(loginIntent);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hostActivity instanceof StoryzActivity) {
                    ((StoryzActivity) hostActivity).showMainContent();
                } else {
                    // as the back key leaves the walkthrough there
                    hostActivity.onBackPressed();
                }
            }
        }, 200);
    }

    @Override
    public void goBack() {
        // For a StoryzActivity host goBack does nothing, so leaving goes through
        // clearLoggedInViews; other hosts get the inherited behaviour.
        if (!(hostActivity instanceof StoryzActivity)) {
            super.goBack();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The player is released together with the view, and the else branch of onCreateView
        // reloads it when the view returns.
        if (videoView != null) {
            videoView.release();
            videoView = null;
        }
    }
}
