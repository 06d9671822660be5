/*
 * Plays one video, from the URL in the intent's param extra, through ExoPlayer in a
 * SimpleExoPlayerView with playback controls, looping it twice. A progress bar stays up until the
 * player first reaches the ready state; at that point the param1 label, if there is one, is passed
 * to FollowManager once. A playback error triggers one re-prepare of the same source per ready
 * period. The player pauses, resumes and is released along with the activity. Below the player
 * goes either nothing or a premium banner plus an ad, depending on whether sync is enabled.
 */
package com.solderia.rippleeffectmaker.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.solderia.rippleeffectmaker.ads.AdManager;
import com.solderia.rippleeffectmaker.login.FollowManager;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.payment.PurchaseManager;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.R;

public class MotionPlayerActivity extends AppCompatActivity implements VideoRendererEventListener {

    private SimpleExoPlayerView playerView;
    private SimpleExoPlayer player;
    private String videoUrl;
    private ProgressBar progressBar;
    /**
     * Set on the first STATE_READY and never reset, so the progress bar is hidden and the label
     * added only once per activity instance.
     */
    private boolean firstFrameShown = false;
    /**
     * True from an error retry until the player next reports STATE_READY; it blocks a second retry
     * in between.
     */
    private boolean retriedSinceReady = false;

    private LinearLayout adContainer;

    private String analyticsLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        videoUrl = getIntent().getStringExtra("param");
        // param1 is optional; when it is empty nothing is passed to FollowManager.
        analyticsLabel = getIntent().getStringExtra("param1");
        // 1. Create a default TrackSelector
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // Adaptive track selection uses the bandwidth meter's estimates to choose among the
        // available video tracks.
        TrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);

// 2. Create a default LoadControl
        LoadControl loadControl = new DefaultLoadControl();

// 3. Create the player
        player =
                ExoPlayerFactory.newSimpleInstance(this, trackSelector, loadControl);

        playerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
        playerView.setUseController(true);
        playerView.requestFocus();
        playerView.setPlayer(player);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        adContainer = (LinearLayout) findViewById(R.id.llAdView);

// Measures bandwidth during playback.
        DefaultBandwidthMeter bandwidthMeter1 = new DefaultBandwidthMeter();
// Produces DataSource instances through which media data is loaded.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, getResources().getString(R.string.app_name)), bandwidthMeter1);
        DefaultExtractorsFactory extractorsFactory =
                new DefaultExtractorsFactory();
        // The event handler and listener arguments are null, so no source-level load events are
        // reported.
        MediaSource videoSource = new ExtractorMediaSource(Uri.parse(videoUrl),
                dataSourceFactory, extractorsFactory, null, null);
        // A loop count of 2 plays the clip twice and then ends. The variable is final so the
        // anonymous listener below can prepare it again on error.
        final LoopingMediaSource loopingSource =
                new LoopingMediaSource(videoSource, 2);
        player.prepare(loopingSource);
        player.addListener(new ExoPlayer.EventListener() {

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
                // Any STATE_READY rearms the error retry, including those after the first frame
                // has been shown.
                if(playbackState == ExoPlayer.STATE_READY) {
                    retriedSinceReady = false;
                }
                if(playbackState == ExoPlayer.STATE_READY && !firstFrameShown) {
                    firstFrameShown = true;
                    progressBar.setVisibility(View.GONE);
                    if(!TextUtils.isEmpty(analyticsLabel)) {
                        FollowManager.getInstance().addPending(analyticsLabel);
                    }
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
                Log.v("Motion", "Listener-onPlayerError...");
                // Recovery stops the player, prepares the same looping source again and restarts
                // from the start of the first loop. It is attempted once until playback is ready again.
                if (retriedSinceReady) {
                    return;
                }
                retriedSinceReady = true;
                player.stop();
                player.prepare(loopingSource);
                player.setPlayWhenReady(true); // restart playback after an error
            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                Log.v("Motion", "Listener-onPlaybackParametersChanged...");
            }

            @Override
            public void onSeekProcessed() {

            }

        });
        // playWhenReady starts playback as soon as enough media is buffered. The video debug
        // listener is this activity, whose VideoRendererEventListener callbacks do nothing.
        player.setPlayWhenReady(true);
        player.setVideoDebugListener(this);
        // The banner is chosen once here from the sync state at creation time.
        refreshPremiumBanner();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player is paused whenever the activity pauses and released when it is destroyed.
        // Exceptions from either call are printed and ignored.
        try {
            if (player != null) {
                // Clearing playWhenReady pauses without releasing the player, keeping the prepared
                // media and position so that onResume can continue from there.
                player.setPlayWhenReady(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (player != null) {
                player.stop();
                // After release the player must not be used again; stop comes first, and any
                // exception from either call is printed and ignored.
                player.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onVideoEnabled(DecoderCounters counters) {

    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

    }

    @Override
    public void onVideoInputFormatChanged(Format format) {

    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {

    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {

    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {

    }

    public void refreshPremiumBanner(){
        // Nothing changes once AppUtils reports the activity as no longer alive.
        if(AppUtils.isActivityAlive(this)){
            // With sync enabled the container is hidden and emptied, so neither the premium banner
            // nor an ad appears.
            if (LoginManager.getInstance().isSyncEnabled()) {
                adContainer.setVisibility(View.GONE);
                adContainer.removeAllViews();
            } else {
                adContainer.setVisibility(View.VISIBLE);
                // Removing the old children first keeps repeated calls from stacking several
                // banners.
                adContainer.removeAllViews();
                View inflate = LayoutInflater.from(this).inflate(R.layout.layout_premium, null);
                // Tapping the banner records a purchase intent and opens LightxFragmentActivity on
                // the ProPage deeplink, which that activity maps to SubscriptionListFragment. It
                // then closes this player.
                inflate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PurchaseManager.getInstance().trackPurchaseIntent("MotionPlayerActivity", "Go Pro Banner Ad");
                        Intent i = new Intent(MotionPlayerActivity.this, LightxFragmentActivity.class);
                        i.putExtra("bundle_key_deeplink", R.id.ProPage);
                        startActivity(i);
                        finish();
                    }
                });
                FontUtils.applyFont(this, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, new TextView[]{(TextView) inflate.findViewById(R.id.text)});
                adContainer.addView(inflate);
                // The ad is loaded into the same container, after the premium banner view has been
                // added to it.
                AdManager.getInstance().loadBanner(this, adContainer, getClass().getName(), "home");
            }
        }
    }
}
