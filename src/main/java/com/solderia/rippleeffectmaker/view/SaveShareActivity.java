/*
 * Previews a finished video or GIF whose path and size arrive in intent extras, then saves a copy
 * to storage and can hand it to a share sheet. A video plays in a VideoView resized to fit the
 * preview area, with an optional separate audio track. Both loop through completion listeners
 * gated by the shared paused flag, which onPause and onResume maintain. Save and share clicks run
 * saveMedia on a worker thread, or first export through ExportBuilder when showWatermark is set;
 * either path ends in copyFile, which calls onMediaSaved. onMediaSaved posts the result to the
 * main thread, where shareAfterSave decides between a toast and sharing, and a rewarded ad can
 * clear showWatermark before saving.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.solderia.rippleeffectmaker.MobiAd;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.BaseActivity;
import com.solderia.rippleeffectmaker.ads.AdManager;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.fragments.BaseFragment;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.opengl.video.ExportBuilder;
import com.solderia.rippleeffectmaker.opengl.video.VideoFrameProcessor;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.videos.trim.MediaTrimmer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveShareActivity extends BaseActivity implements View.OnClickListener, RewardedVideoAdListener {
    private VideoView videoView;
    private ImageView gifView;
    private ImageView watermarkView;
    private String mediaPath;
    private TextView saveButton;
    private TextView shareButton;
    private TextView watchVideoButton;
    /**
     * Set when the account is locked; while true, saves go through the export path, and onRewarded
     * clears it.
     */
    private boolean showWatermark = false;
    private boolean isVideo = false;
    /**
     * Forwarded to MediaTrimmer.repeatMovie; 1 is used when the intent lacks the extra.
     */
    private int trimOption = 1;
    private MediaPlayer audioPlayer;
    private String audioPath = null;
    /**
     * Stays -1 until the video has been prepared.
     */
    private int videoDuration = -1;
    private int audioDuration;
    /**
     * Shared by the lifecycle methods and both completion listeners: while it is true, neither the
     * video nor the audio restarts on completion.
     */
    private boolean paused;
    private int mediaWidth;
    private int mediaHeight;
    /**
     * Chosen at click time and consumed by onMediaSaved, which resets it after sharing.
     */
    private boolean shareAfterSave = false;
    private RewardedVideoAd rewardedAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobiAd.showIt(this, "it_export");
        setContentView(R.layout.view_save_share_popup);
        watermarkView = findViewById(R.id.imgWatermark);
        gifView = findViewById(R.id.imgGif);
        findViewById(R.id.btnCancel).setOnClickListener(this);
        shareButton = findViewById(R.id.btnShare);
        saveButton = findViewById(R.id.btnSave);
        watchVideoButton = findViewById(R.id.btnWatchVideo);
        videoView = findViewById(R.id.simpleExoPlayerView);
        FontUtils.applyFont(this, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, saveButton, shareButton, watchVideoButton);
        findViewById(R.id.viewSave).setOnClickListener(this);
        findViewById(R.id.viewShare).setOnClickListener(this);
        mediaPath = getIntent().getStringExtra("param");
        mediaWidth = getIntent().getIntExtra("WIDTH", 0);
        mediaHeight = getIntent().getIntExtra("HEIGHT", 0);
        audioPath = getIntent().getStringExtra("param1");
        trimOption = getIntent().getIntExtra("param2", 1);
        // Any path containing ".mp4" anywhere counts as video; every other path is loaded as a
        // GIF.
        isVideo = mediaPath.contains(".mp4");

        if (isVideo) {
            // Posting defers the sizing until after layout, when gifView has a real width and
            // height to serve as the bounding box.
            gifView.post(new Runnable() {
                @Override
                public void run() {
                    videoView.setVisibility(View.VISIBLE);
                    // Kept transparent until the player reports prepared, so no unsized or blank
                    // frame shows.
                    videoView.setAlpha(0.0f);
                    float aspectRatio = (float) mediaWidth / mediaHeight;
                    int maxHeight = gifView.getHeight();
                    int maxWidth = gifView.getWidth();
                    ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
                    // Fits the video inside gifView's box while keeping its aspect ratio. A
                    // 1920x1080 video in a 1000x800 box gets height 800 and width 1422, which
                    // overflows, so it becomes 1000x562. A 1080x1920 video gets width 1000 and
                    // height 1777, so it becomes 450x800.
                    if (aspectRatio > 1) {
                        layoutParams.height = maxHeight;
                        layoutParams.width = (int) (maxHeight * aspectRatio);
                        if (layoutParams.width > maxWidth) {
                            layoutParams.width = maxWidth;
                            layoutParams.height = (int) (maxWidth / aspectRatio);
                        }
                    } else {
                        layoutParams.width = maxWidth;
                        layoutParams.height = (int) (maxWidth / aspectRatio);
                        if (layoutParams.height > maxHeight) {
                            layoutParams.height = maxHeight;
                            layoutParams.width = (int) (maxHeight * aspectRatio);
                        }
                    }
                    videoView.setLayoutParams(layoutParams);
                    setupVideoPlayer();
                    startAudio();
                    // A locked account gets the watermark unless the user watches a rewarded ad.
                    if (LoginManager.getInstance().isAccountLocked()) {
                        showWatermark = true;
                        if (isVideo) {
                            RewardedVideoAd rewardedAd = AdManager.getInstance().getRewardedAd();
                            // The button is offered only when the ad manager returns an ad and it
                            // is loaded.
                            if (rewardedAd != null && rewardedAd.isLoaded()) {
                                SaveShareActivity.this.rewardedAd = rewardedAd;
                                // This makes the activity the receiver of the reward callbacks
                                // that hide the watermark.
                                rewardedAd.setRewardedVideoAdListener(SaveShareActivity.this);
                                watchVideoButton.setVisibility(View.VISIBLE);
                                watchVideoButton.setOnClickListener(SaveShareActivity.this);
                            }
                        }
                    }
                }
            });
        } else {
            gifView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            Glide.with(this).asGif().load(mediaPath).apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.placeholder_storyz)).into(gifView);
        }
        // This line runs before the posted runnable, so the runnable can still make the button
        // visible afterwards.
        watchVideoButton.setVisibility(View.INVISIBLE);
    }

    private void startAudio() {
        // A null or empty path means the video plays with its own sound only.
        if (TextUtils.isEmpty(audioPath)) {
            return;
        }
        try {
            audioPlayer = new MediaPlayer();
            audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            audioPlayer.setDataSource(this, Uri.parse(audioPath), null);
            // Looping is done by the completion listener instead, so that it can respect the
            // paused flag.
            audioPlayer.setLooping(false);
            audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    audioPlayer.start();
                    audioDuration = audioPlayer.getDuration();
                }
            });

            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (!paused) {
                        audioPlayer.start();
                    }
                }
            });
            // Preparation is asynchronous; playback starts in onPrepared.
            audioPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag keeps pause and resume from running twice; on first launch paused is false, so
        // onResume resumes nothing.
        if (paused) {
            resumeMedia();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!paused) {
            pauseMedia();
        }
    }

    private void pauseMedia() {
        // For GIFs only the flag changes.
        if (isVideo) {
            if (videoView != null) {
                videoView.pause();
            }

            if (audioPlayer != null) {
                audioPlayer.pause();
            }
        }
        paused = true;
    }

    private void resumeMedia() {
        if (isVideo) {
            if (videoView != null) {
                videoView.start();
            }

            if (audioPlayer != null) {
                audioPlayer.start();
            }
        }
        paused = false;
    }

    private void setupVideoPlayer() {
        videoView.setVideoURI(Uri.parse(mediaPath));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoDuration = videoView.getDuration();
                videoView.setAlpha(1);

                if (showWatermark) {
                    // The watermark is 18% of the video's width, with height at a 600:240 ratio: a
                    // 500 px wide video gives a 90x36 watermark.
                    int width = (int) ((videoView.getWidth()) * 0.18f);
                    ViewGroup.LayoutParams params = watermarkView.getLayoutParams();
                    params.width = width;
                    params.height = (int) ((width * 240.0f) / 600f);
                    watermarkView.setImageResource(R.drawable.watermark);
                    watermarkView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Restarting here loops the video while it is not paused, matching the audio loop.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (!paused) {
                    videoView.start();
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (videoView != null) {
                    videoView.stopPlayback();
                }
                // Returning false leaves the VideoView's own error handling in place after
                // playback stops.
                return false;
            }
        });
        videoView.start();
    }

    @Override
    public void attachFragment(BaseFragment fragment) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCancel:
                finish();
                break;
            case R.id.btnShare:
            case R.id.btnSave:
            case R.id.viewSave:
            case R.id.viewShare:
                // Both share controls set the flag, and both save controls clear it.
                shareAfterSave = (view.getId() == R.id.btnShare || view.getId() == R.id.viewShare);
                // Progress stays visible until onMediaSaved or an error path hides it.
                showDefaultProgress(true);

                if (!showWatermark) {
                    saveMedia();
                } else {
                    // Export the video through the frame processor before saving it
                    VideoFrameProcessor processor = new VideoFrameProcessor();
                    processor.setSize(mediaWidth, mediaHeight);
                    // The export writes into a temporary file, which processVideo then repeats and
                    // copies into the final video file.
                    File videoFile = AppUtils.createTempVideoFile(true);
                    new ExportBuilder(mediaPath, videoFile.getAbsolutePath())
                            .setRenderer(processor)
                            .setSize(mediaWidth, mediaHeight)
                            .setIncludeAudio(true)
                            .setListener(new ExportBuilder.ExportListener() {
                                @Override
                                public void onProgress(double progress) {

                                }

                                @Override
                                public void onComplete() {
                                    // Continues with the exported file in place of the original
                                    // path.
                                    processVideo(videoFile);
                                }

                                @Override
                                public void onError(Exception exception) {
                                    BaseApplication.getInstance().pending = true;
                                    // UI work goes through runOnUiThread so it happens on the main
                                    // thread, whatever thread reports the error.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideProgress();
                                            showErrorResource(R.string.generic_error);
                                        }
                                    });
                                }
                            })
                            .start();
                }

                break;
            case R.id.btnWatchVideo:
                // Set only when onCreate found a loaded ad.
                if (rewardedAd != null) {
                    rewardedAd.show();
                }
                break;
        }
    }

    private void onMediaSaved(final String path) {
        // Called from worker threads, so every UI step is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BaseApplication.getInstance().pending = false;
                hideProgress();
                // Scanning adds the new file to the media store so galleries can list it; the
                // completion callback does nothing.
                AppUtils.scanMediaFile(SaveShareActivity.this, path, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {

                    }
                });
                if (!shareAfterSave) {
                    if (isVideo) {
                        Toast.makeText(SaveShareActivity.this, getString(R.string.video_saved), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SaveShareActivity.this, getString(R.string.gif_saved), Toast.LENGTH_SHORT).show();
                    }
                    showRateDialogIfNeeded();
                } else {
                    // Reset so that a later save without sharing shows the toast again.
                    shareAfterSave = false;
                    shareVideo(path);
                }
            }
        });
    }

    private void copyFile(File src, File dst) throws IOException {
        FileInputStream in = new FileInputStream(src);
        try {
            FileOutputStream out = new FileOutputStream(dst);
            try {
                // Copies in 1 KB chunks until read returns -1 at the end of the file. An
                // IOException propagates to the caller, which shows the error, and the finally
                // blocks close both streams either way.
                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                // Success is reported only after every byte has been written.
                onMediaSaved(dst.getAbsolutePath());
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private void saveMedia() {
        // Trimming and copying run off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isVideo) {
                    // Without a watermark, the original video is processed directly.
                    File videoFile = new File(mediaPath);
                    processVideo(videoFile);
                } else {
                    File gifFile = new File(mediaPath);
                    // A GIF is copied unchanged into a newly created GIF file.
                    File file = AppUtils.createGifFile();
                    try {
                        copyFile(gifFile, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                        BaseApplication.getInstance().pending = true;
                        hideProgress();
                        showErrorResource(R.string.generic_error);
                    }
                }
            }
        }).start();
    }

    private void processVideo(File videoFile) {
        // The path that MediaTrimmer.repeatMovie returns for trimOption is the base for every
        // later step.
        String trimmedVideo = MediaTrimmer.repeatMovie(videoFile.getAbsolutePath(), trimOption);
        String audioTrimmed = null;
        if (!TextUtils.isEmpty(audioPath)) {
            // With a custom audio track, its sound replaces the repeated video's; an empty result
            // falls back to the repeated video alone.
            audioTrimmed = MediaTrimmer.replaceAudioFromUri(new File(trimmedVideo), Uri.parse(audioPath), false);
        }
        try {
            String videoMute = trimmedVideo;
            if (!TextUtils.isEmpty(audioTrimmed)) {
                videoMute = audioTrimmed;
            }
            // The chosen file is copied into a new video file, and copyFile then reports success.
            copyFile(new File(videoMute), AppUtils.createVideoFile(false));
        } catch (IOException e) {
            e.printStackTrace();
            BaseApplication.getInstance().pending = true;
            hideProgress();
            showErrorResource(R.string.generic_error);
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Whether or not the reward was earned, the ad has been used, so the button goes away.
        watchVideoButton.setVisibility(View.GONE);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        watchVideoButton.setVisibility(View.GONE);
        watermarkView.setVisibility(View.GONE);
        // Later saves take the plain saveMedia path without the export step.
        showWatermark = false;
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int code) {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    private void shareVideo(final String mediaPath) {
        File file = new File(mediaPath);
        // A missing file ends the share with nothing shown.
        if (file.exists()) {
            // The FileProvider URI, together with the read grant, lets the receiving app read the
            // file without a raw file path.
            Uri uriToShare = FileProvider.getUriForFile(this, BaseApplication.getInstance().getFileProviderAuthority(), file);
            Intent shareIntent =
                    ShareCompat.IntentBuilder.from(this)
                            .setStream(uriToShare)
                            .setType(isVideo ? "video/*" : "image/gif")
                            .getIntent()
                            .setAction(Intent.ACTION_SEND)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(shareIntent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (rewardedAd != null) {
            // Detaching the listener stops ad callbacks from reaching this destroyed activity.
            rewardedAd.setRewardedVideoAdListener(null);
            rewardedAd = null;
        }
        if (videoView != null) {
            try {
                videoView.stopPlayback();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (audioPlayer != null) {
            // stop can throw when the player was never prepared, so it is guarded; release runs
            // regardless.
            try {
                audioPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            audioPlayer.release();
        }
    }
}
