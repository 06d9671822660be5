/*
 * Plays a looping clip from the video_url_key extra in a VideoView, at half speed on Android M and
 * later, with a title and a button for the full tutorial. Pausing suspends the view and resuming
 * resumes it. The tutorial button builds a YouTube watch URL from full_video_url_key and hands it
 * to onValueReceived, which opens it with ACTION_VIEW.
 */
package com.solderia.rippleeffectmaker.activities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.fragments.BaseFragment;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.FontUtils;

public class VideoPlayerActivity extends BaseActivity implements View.OnClickListener {

    static {
        // Runs once when the class loads, so vector drawables from resources are enabled before
        // any instance inflates its layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private VideoView videoView = null;
    private TextView tutorialButton, titleView;
    private String videoUrl, fullVideoUrl, videoTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player_view);
        videoView = (VideoView) findViewById(R.id.videoSurface);
        tutorialButton = (TextView) findViewById(R.id.btnFullTutorial);
        titleView = (TextView) findViewById(R.id.title);
        videoUrl = getIntent().getStringExtra("video_url_key");
        fullVideoUrl = getIntent().getStringExtra("full_video_url_key");
        videoTitle = getIntent().getStringExtra("title");
        titleView.setText(videoTitle);
        tutorialButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_youtube, 0, 0, 0);
        FontUtils.applyFont(this, FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{tutorialButton, titleView});
        findViewById(R.id.btnCancel).setOnClickListener(this);
        tutorialButton.setOnClickListener(this);
        videoView.setVideoPath(videoUrl);
        // setPlaybackParams needs API 23 (M), so older devices play at normal speed; looping
        // applies on all versions.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(0.5f));
                mp.setLooping(true);
            }
        });
        videoView.start();
    }

    @Override
    protected void onResume() {
        if (videoView != null)
            videoView.resume();
        // The local class name is recorded before the base class resumes.
        MainApplication.getInstance().setUserId(getLocalClassName());
        super.onResume();
    }

    @Override
    protected void onPause() {
        // suspend lets VideoView free its player while paused; onResume's resume call opens it
        // again.
        if (videoView != null)
            videoView.suspend();
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnFullTutorial:
                if (AppUtils.isNetworkConnected()) {
                    if (!AppUtils.isYouTubeInstalled(VideoPlayerActivity.this)) {
                        onValueReceived("http://www.youtube.com/watch?v=" + fullVideoUrl, videoTitle);
                    }
                } else {
                    showNetworkError();
                }
                break;
            case R.id.btnCancel:
                finish();
                break;
        }
    }

    @Override
    public void attachFragment(BaseFragment fragment) {
    }

    /**
     * The title argument is not used; the system picks which app handles the VIEW intent.
     */
    @Override
    public void onValueReceived(String url, String title) {
        // The full tutorial's watch page opens in the browser.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

}
