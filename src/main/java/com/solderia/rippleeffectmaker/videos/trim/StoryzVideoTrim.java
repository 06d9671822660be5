/*
 * Previews a picked video in a looping ExoPlayer and lets the user choose a start and end time
 * with a two-thumb range bar, a playback speed with a slider, and a strip of thumbnail frames. A
 * second MediaMetadataRetriever thread reads the video's duration, size and rotation, and sizes
 * the strip. When the player first becomes ready, the initial range is set, centred and capped at
 * the maximum length. The range bar callbacks, the progress loop run by TrimHandler and the export
 * thread all share startTime, endTime and speed, which are in milliseconds. Confirming calls
 * MediaTrimmer.trimMedia on a worker thread and may re-encode the result down to 480 pixels wide,
 * reporting through the TrimCallback; setMaxDuration and setListener are expected before
 * setMediaUri and confirmation, because maxDurationMs is read when playback becomes ready and the
 * export paths call the callback directly.
 */
package com.solderia.rippleeffectmaker.videos.trim;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.actionbar.ActionBarCrop;
import com.solderia.rippleeffectmaker.activities.StoryzMediaTrimActivity;
import com.solderia.rippleeffectmaker.adapter.SimpleItemAdapter;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.opengl.video.ExportBuilder;
import com.solderia.rippleeffectmaker.opengl.video.VideoEditConfig;
import com.solderia.rippleeffectmaker.payment.PurchaseManager;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.DeviceCapability;
import com.solderia.rippleeffectmaker.util.FileUtils;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.view.StoryzRangeSeekbar;
import com.solderia.rippleeffectmaker.view.customviews.LockedSeekBar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the trim screen and is also the TrimView that StoryzMediaTrimActivity drives through the
 * setters below. It passes itself as the click listener to the action bar, whose cancel and tick
 * buttons end in cancelTrim or confirmTrim.
 */
public class StoryzVideoTrim extends FrameLayout implements View.OnClickListener, VideoRendererEventListener,
        StoryzMediaTrimActivity.TrimView {

    private static final String TAG = "StoryzVideoTrim";
    private Toolbar toolbar;
    private SimpleExoPlayerView playerView;
    private ImageView playButton;
    private TextView startTimeText;
    private TextView endTimeText;
    private RecyclerView frameRecyclerView;
    private StoryzRangeSeekbar rangeSeekBar;
    private ProgressBarView progressBarView;
    /**
     * Length in milliseconds as reported by the player once ready; zero until then, which
     * updateProgress treats as "not ready".
     */
    private int totalDuration = 0;
    private int selectedLength = 0;
    private int startTime = 0;
    private int endTime = 0;
    /**
     * True when the next play must first seek to startTime; set initially and again each time the
     * loop wraps past endTime.
     */
    private boolean seekPending = true;
    private long fileSize;
    private List<MediaTrimmer.ProgressListener> progressListeners;
    private MediaTrimmer.TrimCallback callback;
    private String destinationPath;
    /**
     * Makes release idempotent so the player and bitmaps are not released twice.
     */
    private boolean released = false;
    /**
     * Drives the progress loop; a message posted here updates the listeners and reposts itself
     * while playback is requested.
     */
    private final TrimHandler uiHandler = new TrimHandler(this);
    /**
     * Maximum selectable range in milliseconds, set from seconds by setMaxDuration.
     */
    private int maxDurationMs;
    private Uri mediaUri;
    private SimpleItemAdapter frameAdapter;
    private int frameCount;
    /**
     * Despite the name this holds microseconds, the unit MediaMetadataRetriever.getFrameAtTime
     * expects.
     */
    private long frameIntervalMs;
    private int thumbHeight;
    private int videoWidth;
    private int videoHeight;
    private int rotation;
    private int thumbWidth;
    /**
     * Maps each recycled thumbnail view to the position it was last bound to, so late background
     * results are not drawn into a view that now shows another frame.
     */
    private Map<ImageView, Integer> viewPositions;
    private int screenWidth;
    private Handler mainHandler;

    /**
     * When true, a range bar reset shows the upgrade dialog.
     */
    private boolean limitReached;
    private AlertDialog dialog;
    /**
     * Duration from the metadata thread; confirmTrim reads it again itself when it is still zero.
     */
    private long durationMs;
    //Extractor ra bitmap duoi dang mang
    private LongSparseArray<Bitmap> frameBitmaps = null;

    private SimpleExoPlayer player;
    private Context context;

    /**
     * Playback and export speed multiplier, 0.2 to 2.0 once the slider reports a value.
     */
    private float speed = 1f;

    /**
     * Guards onVideoReady so repeated STATE_READY events, such as after seeks or loops, do not
     * reset the range.
     */
    private boolean prepared = false;
    /**
     * When true, exports are re-encoded to at most 480 pixels wide unless isHdAllowed finds
     * another reason not to.
     */
    private boolean restrictedQuality;
    /**
     * Shared by the metadata thread and every thumbnail thread; released before export and in
     * release.
     */
    private MediaMetadataRetriever retriever;
    private boolean isUpload;

    public StoryzVideoTrim(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public StoryzVideoTrim(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout, wires the speed slider and range bar listeners, then builds the
     * progress listener list and tap handling in setupTouchGestures.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_time_line, this, true);
        this.context = context;

        toolbar = findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(getResources().getDimensionPixelSize(R.dimen.elevation));
        }

        ActionBarCrop actionBar = new ActionBarCrop(context, context.getString(R.string.string_trim), this);
        toolbar.addView(actionBar);

        FontUtils.applyFont(this.context, FontUtils.Fonts.CUSTOM_FONT_REGULAR,
                new TextView[]{(TextView) findViewById(R.id.sliderTitle)});
        LockedSeekBar normalSlider = findViewById(R.id.normalSlider);
        // The slider runs from 0 to 100 in steps of 5, starting at 50.
        normalSlider.setMinValue(0f).setMaxValue(100f).setSteps(5f).setCurrentValue(50f).
                setOnSeekChangeListener(new LockedSeekBar.OnSeekChangeListener() {
                    private boolean pausedByDrag;

                    @Override
                    public void onStartTrackingTouch(LockedSeekBar view) {
                        // Only pauses if playing, and remembers that it did so the release can
                        // resume.
                        if (isPlaying()) {
                            pausedByDrag = true;
                            playButton.setVisibility(View.VISIBLE);
                            uiHandler.removeMessages(2);
                            pause();
                        }
                    }

                    // At the initial slider value of 50 the formula gives 0.2 + 0.9 = 1.1; the
                    // field itself starts at 1 and changes only when this listener reports a
                    // value.
                    @Override
                    public void onValueChanged(LockedSeekBar view, Number value) {
                        // Maps the slider range 0..100 to a playback speed of 0.2..2.0
                        speed = 0.2f + ((value.floatValue() * 1.8f) / 100f);
                    }

                    @Override
                    public void onStopTrackingTouch(LockedSeekBar view) {
                        // Toggling on release restarts playback with the new speed when it was
                        // paused by onStartTrackingTouch.
                        if (pausedByDrag) {
                            pausedByDrag = false;
                            togglePlayback();
                        }
                    }
                }).apply();

        playerView = findViewById(R.id.video_loader);
        playButton = findViewById(R.id.icon_video_play);
        startTimeText = findViewById(R.id.textTimeStart);
        endTimeText = findViewById(R.id.textTimeEnd);
        frameRecyclerView = findViewById(R.id.recyclerView);
        rangeSeekBar = findViewById(R.id.rangeSeekBar);
        progressBarView = findViewById(R.id.videoProgressIndicator);

        // progressBarView is both a range bar listener here and a progress listener in
        // setupTouchGestures, so it follows both the thumbs and the playhead.
        rangeSeekBar.addOnRangeSeekBarListener(progressBarView);
        // Only start changes and the end of a drag matter here; onStartChanged receives which
        // thumb moved, so both thumbs are handled in updateTrimPoint.
        rangeSeekBar.addOnRangeSeekBarListener(new MediaTrimmer.RangeSeekListener() {
            @Override
            public void onSeekStart(StoryzRangeSeekbar view, int currentPathIndex, float startValue, float endValue) {
            }

            @Override
            public void onStartChanged(StoryzRangeSeekbar view, int currentPathIndex, float startValue, float endValue) {
                updateTrimPoint(currentPathIndex, startValue);
            }

            @Override
            public void onEndChanged(StoryzRangeSeekbar view, int currentPathIndex, float startValue, float endValue) {
            }

            @Override
            public void onSeekStop(StoryzRangeSeekbar view, int currentPathIndex, float startValue, float endValue) {
                onRangeFinished();
            }

            // The range bar reports a reset; the upgrade dialog follows only when the activity has
            // flagged the limit through setPlaying.
            @Override
            public void onReset() {
                if (limitReached) {
                    showLongerVideoDialog();
                }
            }
        });

        setupTouchGestures();
    }

    /**
     * Shows at most one upgrade dialog at a time; the negative button only dismisses it.
     */
    private void showLongerVideoDialog() {
        // Prevents stacking a second dialog when onReset fires again while one is open.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                R.style.CustomDialogTheme);
        builder.setTitle(context.getString(R.string.want_longer_video_length));
        builder.setMessage(context.getString(R.string.go_premium_video_length_text));
        builder.setPositiveButton(context.getString(R.string.go_pro_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The context must be a StoryzMediaTrimActivity for the following cast; after
                // opening the pro page the trim is cancelled, releasing the player and notifying
                // onCancel.
                PurchaseManager.getInstance().trackPurchaseIntent("Video Trim", "Video Trim - Popup");
                ((StoryzMediaTrimActivity) context).openProPage();
                cancelTrim();
            }
        });

        builder.setNegativeButton(context.getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Converts a thumb value in percent to milliseconds; with totalDuration 60000 and value 25,
     * the result is 15000. Thumb 0 sets startTime and seeks the preview there, thumb 1 sets
     * endTime without seeking, and selectedLength is recomputed from both.
     */
    private void updateTrimPoint(int currentPathIndex, float value) {
        int resultValue = 0;
        switch (currentPathIndex) {
            case 0:
                resultValue = (int) (totalDuration * value / 100);
                startTime = resultValue;
                seekPlayer(startTime);
                break;
            case 1:
                resultValue = (int) (totalDuration * value / 100);
                endTime = resultValue;
                break;
        }
        setProgressBarPosition(startTime);
        updateTimeLabels();
        selectedLength = endTime - startTime;
    }

    /**
     * Allows 100 ms of slack, so with a 15000 ms limit a 15080 ms range passes but 15200 does not.
     */
    private boolean isRangeOverLimit() {
        return endTime - startTime > maxDurationMs + 100;
    }

    /**
     * Runs when a drag ends: clamps the range to the maximum, writes both thumbs back as
     * percentages, refreshes labels and pauses. For example start 10000, limit 15000, total 60000
     * gives end 25000 and thumbs at about 16.7 and 41.7.
     */
    private void onRangeFinished() {
        if (isRangeOverLimit()) {
            endTime = startTime + maxDurationMs;
        }

        // Thumb values are percentages of totalDuration, the inverse of updateTrimPoint.
        rangeSeekBar.setThumbValue(0, 100f * startTime / totalDuration);
        rangeSeekBar.setThumbValue(1, 100f * endTime / totalDuration);
        rangeSeekBar.refreshThumbs();

        updateTimeLabels();

        // Stops pending progress messages before pausing so the play button and playhead stay
        // consistent.
        uiHandler.removeMessages(2);
        pause();
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * The list order is relied on by updateProgress: index 0 is the end-of-range check and index 1
     * is progressBarView.
     */
    private void setupTouchGestures() {
        progressListeners = new ArrayList<>();
        progressListeners.add(new MediaTrimmer.ProgressListener() {
            @Override
            public void onProgress(int current, int total, float percent) {
                checkEndReached(current);
            }
        });

        progressListeners.add(progressBarView);

        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                togglePlayback();
                return true;
            }
        });

        // Returning true consumes every touch on the player view so only the gesture detector's
        // single tap toggles playback.
        playerView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, @NonNull MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Validates and clamps the range, pauses, resolves the source path and starts the export; any
     * failure is reported as onError with an empty message.
     */
    private void confirmTrim() {
        if (startTime < 0) {
            startTime = 0;
        }
        if (isRangeOverLimit()) {
            endTime = maxDurationMs + startTime;
        }
        playButton.setVisibility(View.VISIBLE);
        pause();

        // durationMs is filled by the metadata thread; if that has not finished or failed, the
        // duration is read synchronously here, and a failure aborts with onError.
        long duration = durationMs;
        if (duration == 0) {
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            try {
                metaRetriever.setDataSource(getContext(), mediaUri);
                duration = Long.parseLong(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception ex) {
                if (callback != null) {
                    callback.onError("");
                }
                ex.printStackTrace();
                return;
            } finally {
                try {
                    metaRetriever.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // A content Uri that cannot be resolved to a file path is reported as an error instead of
        // exported.
        String path = FileUtils.getPath(BaseApplication.getInstance(), mediaUri);
        if (!TextUtils.isEmpty(path)) {
            // Ranges under one second are widened to one second, preferring to move the end. With
            // selectedLength 400, endTime 5000 and duration 8000, there is 3000 ms after the end,
            // more than the 600 needed, so endTime becomes 5600; otherwise startTime moves back by
            // 600 if it can.
            if (selectedLength < 1000) {
                if (duration - endTime > 1000 - selectedLength) {
                    endTime += (1000 - selectedLength);
                } else if (startTime > 1000 - selectedLength) {
                    startTime -= (1000 - selectedLength);
                }
            }

            // onTrimStart is called on the UI thread before the worker thread starts; later
            // callbacks arrive from worker threads.
            if (callback != null) {
                callback.onTrimStart();
            }

            exportTrimmedVideo(path);
        } else {
            if (callback != null) {
                callback.onError("");
            }
        }
    }

    /**
     * Full resolution is kept when quality is not restricted, when the device is in HD mode, or
     * when the video is at most 480 pixels high.
     */
    private boolean isHdAllowed() {
        return !restrictedQuality || DeviceCapability.getInstance().isHdMode() || videoHeight <= 480;
    }

    /**
     * Runs on a new thread and releases the shared retriever first, so thumbnail threads still
     * running after this can no longer extract frames.
     */
    private void exportTrimmedVideo(String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (retriever != null) {
                        retriever.release();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    // trimMedia receives the file, the range in milliseconds, the speed and the
                    // upload flag; an empty result counts as failure.
                    String result = MediaTrimmer.trimMedia(new File(path), startTime, endTime, speed, isUpload);

                    if (!TextUtils.isEmpty(result)) {
                        // When full resolution is not allowed, the trimmed file is passed on to
                        // reencodeVideo instead of being reported.
                        if (isHdAllowed()) {
                            callback.onComplete(Uri.parse(result));
                        } else {
                            reencodeVideo(result);
                        }
                    } else {
                        callback.onError("");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    callback.onError("");
                }
            }
        }).start();
    }

    private void reencodeVideo(String videoUri) {
        releasePlayer();

        // Swap width and height for rotated videos
        int rotatedWidth = videoWidth;
        int rotatedHeight = videoHeight;
        if (rotation == 90 || rotation == 270) {
            rotatedWidth = videoHeight;
            rotatedHeight = videoWidth;
        }
        // Scales to the displayed size, swapping sides for 90 and 270 degree rotations. For
        // 1920x1080 at rotation 90, the displayed size is 1080x1920 and the ratio is 0.5625; the
        // width is capped to 480, the height becomes 853, then drops to 852 to be even.
        float resolutionRatio = (float) rotatedWidth / rotatedHeight;

        int width = rotatedWidth;
        int height = rotatedHeight;
        // Only widths above 480 are scaled; narrower videos keep their size apart from the even
        // rounding.
        if (width > 480) {
            width = 480;
            height = (int) (width / resolutionRatio);
        }

        // Both sides are forced even by rounding down.
        if (width % 2 != 0) {
            width--;
        }
        if (height % 2 != 0) {
            height--;
        }

        // The config carries the range, speed and rotation, and the export writes to a new
        // temporary file whose path is reported to onComplete.
        VideoEditConfig config = new VideoEditConfig();

        final File outputFile = AppUtils.createTempVideoFile(false);
        config.setVideoSize(width, height, rotation);
        config.setEndTime(endTime);
        config.setStartTime(startTime);
        config.setSpeed(speed);
        new ExportBuilder(videoUri, outputFile.getAbsolutePath()).setConfig(config).setIncludeAudio(true).setSize(width, height).
                setListener(new ExportBuilder.ExportListener() {
                    @Override
                    public void onProgress(double progress) {

                    }

                    @Override
                    public void onComplete() {
                        callback.onComplete(Uri.parse(outputFile.getAbsolutePath()));
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                        callback.onError("");
                    }
                }).start();
    }

    /**
     * Pauses or plays based on the requested play state; playing also applies the current speed
     * and starts the TrimHandler loop.
     */
    private void togglePlayback() {
        if (isPlaying()) {
            playButton.setVisibility(View.VISIBLE);
            uiHandler.removeMessages(2);
            pause();
        } else {
            playButton.setVisibility(View.GONE);
            // The first play, and the first play after the loop wrapped, seeks to startTime.
            if (seekPending) {
                seekPending = false;
                seekPlayer(startTime);
            }
            // Changes speed at pitch 1.
            PlaybackParameters playbackParameters = new PlaybackParameters(speed, 1);
            player.setPlaybackParameters(playbackParameters);
            // Kicks off the progress loop; TrimHandler reposts itself while playing.
            uiHandler.sendEmptyMessage(2);
            play();
        }
    }

    @Override
    public void onDroppedFrames(int count, long elapsed) {

    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

    }

    /**
     * Delegates to onVideoReady, the same entry point used when the player reaches STATE_READY.
     */
    @Override
    public void onRenderedFirstFrame(Surface surface) {
        onVideoReady();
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
    public void onVideoDisabled(DecoderCounters counters) {

    }

    /**
     * Handles the action bar's cancel and tick buttons.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btnCancel:
                cancelTrim();
                break;
            case R.id.btnTick:
                confirmTrim();
                break;
        }
    }

    /**
     * Releases resources before notifying, so the callback sees a view that is already shut down.
     */
    private void cancelTrim() {
        release();

        if (callback != null) {
            callback.onCancel();
        }
    }

    /**
     * Stops the player on the calling thread, then frees the retriever, view map and thumbnail
     * bitmaps on a background thread. Later calls return at once because of the released flag.
     */
    @Override
    public void release() {
        if (released) {
            return;
        }

        released = true;

        // releasePlayer is only attempted when the views were inflated, and failures are only
        // logged.
        try {
            if (playerView != null) {
                releasePlayer();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (retriever != null) {
                        retriever.release();
                    }
                    if (viewPositions != null) {
                        viewPositions.clear();
                    }

                    if (frameBitmaps != null) {
                        // Looks up bitmaps by keys 0 to size-1, the keys used by
                        // loadFrameThumbnail, recycling each one still live before clearing the
                        // array.
                        for (int bit = 0; bit < frameBitmaps.size(); bit++) {
                            if (frameBitmaps.get(bit) != null && !frameBitmaps.get(bit).isRecycled()) {
                                frameBitmaps.get(bit).recycle();
                            }
                        }

                        frameBitmaps.clear();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Stores whether the length limit applies; read only by the range bar's onReset.
     */
    @Override
    public void setPlaying(boolean limitReached) {
        this.limitReached = limitReached;
    }

    /**
     * Stores the quality restriction read by isHdAllowed.
     */
    @Override
    public void setSpeedEnabled(boolean restrictedQuality) {
        this.restrictedQuality = restrictedQuality;
    }

    @Override
    public void setIsUpload(boolean isUpload) {
        this.isUpload = isUpload;
    }

    /**
     * Falls back to the root of external storage, with a trailing separator, when no path has been
     * set, and caches it.
     */
    private String getDestinationPath() {
        if (destinationPath == null) {
            destinationPath = Environment.getExternalStorageDirectory().getPath() + File.separator;
            Log.d(TAG, "Using default path " + destinationPath);
        }

        return destinationPath;
    }

    @Override
    public float getSpeed() {
        return speed;
    }

    /**
     * Called once per player through the prepared flag: shows the player and play button after 250
     * ms, reads the duration and sets the initial range.
     */
    private void onVideoReady() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playerView.setVisibility(VISIBLE);
                playButton.setVisibility(VISIBLE);
            }
        }, 250);

        // Must run before initTrimRange, which divides by totalDuration.
        totalDuration = getDuration();

        initTrimRange();
        updateTimeLabels();
        setTimeVideo(0);
    }

    /**
     * For videos at least as long as the limit, a window of the maximum length is centred. With
     * total 60000 and limit 15000, start is 22500 and end is 37500, and the thumbs are set to 37.5
     * and 62.5. Shorter videos select their whole length.
     */
    private void initTrimRange() {
        if (totalDuration >= maxDurationMs) {
            startTime = totalDuration / 2 - maxDurationMs / 2;
            endTime = totalDuration / 2 + maxDurationMs / 2;

            rangeSeekBar.setThumbValue(0, 100f * startTime / totalDuration);
            rangeSeekBar.setThumbValue(1, 100f * endTime / totalDuration);
        } else {
            startTime = 0;
            endTime = totalDuration;
        }

        setProgressBarPosition(startTime);
        seekPlayer(startTime);
        selectedLength = totalDuration;
        rangeSeekBar.initThumbs();
    }

    /**
     * Both labels use MediaTrimmer.formatDuration on milliseconds followed by the localized
     * seconds suffix.
     */
    private void updateTimeLabels() {
        String string = getContext().getString(R.string.short_seconds);
        startTimeText.setText(String.format("%s%s", MediaTrimmer.formatDuration(startTime), string));
        endTimeText.setText(String.format("%s%s", MediaTrimmer.formatDuration(endTime), string));
    }

    /**
     * Pausing around the seek, then resuming, restarts the loop at startTime without stopping
     * playback for the user.
     */
    private void resetToStart() {
        player.setPlayWhenReady(false);
        seekPlayer(startTime);
        player.setPlayWhenReady(true);
    }

    /**
     * The percent is computed in integer math before being widened, so position 3000 of 12000
     * gives exactly 25.
     */
    private void updateProgress(boolean draw) {
        if (totalDuration == 0) {
            return;
        }

        int position = getCurrentPosition();
        // Drawing notifies every listener, including the end check at index 0; otherwise only
        // progressBarView at index 1 is told.
        if (draw) {
            for (MediaTrimmer.ProgressListener progressListener : progressListeners) {
                progressListener.onProgress(position, totalDuration, 100 * position / totalDuration);
            }
        } else {
            MediaTrimmer.ProgressListener listener = progressListeners.get(1);
            listener.onProgress(position, totalDuration, 100 * position / totalDuration);
        }
    }

    /**
     * Called from the progress loop: when the playhead passes endTime, playback jumps back to
     * startTime, so the preview loops over the selection instead of the whole file.
     */
    private void checkEndReached(int position) {
        if (playerView == null) {
            return;
        }

        // seekPending is set after the reset, so the next manual play also starts from startTime.
        if (position >= endTime) {
            resetToStart();
            seekPending = true;
        }
    }

    @Override
    public void setListener(MediaTrimmer.TrimCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setDestinationPath(String path) {
        destinationPath = path;
    }

    /**
     * Converts seconds to milliseconds, so 15 becomes 15000; used by initTrimRange, the over-limit
     * checks and the clamping.
     */
    @Override
    public void setMaxDuration(int seconds) {
        maxDurationMs = seconds * 1000;
    }

    /**
     * Sets up the player on the calling thread, then reads metadata on a new thread and posts the
     * thumbnail strip setup back through mainHandler.
     */
    @Override
    public void setMediaUri(Uri mediaUri) {
        this.mediaUri = mediaUri;
        // The size is taken from the Uri's path component only on the first call.
        if (fileSize == 0) {
            fileSize = new File(this.mediaUri.getPath()).length();
        }

        setupPlayer();

        viewPositions = new ConcurrentHashMap<ImageView, Integer>();
        // Created on the calling thread, so the strip setup and thumbnail updates are posted to
        // that thread's looper.
        mainHandler = new Handler();
        thumbHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.frames_video_height_thumb);
        frameBitmaps = new LongSparseArray<Bitmap>();
        screenWidth = AppUtils.getScreenWidth(context);

        // Any parse or retriever failure is only logged, leaving the strip without items and
        // durationMs at zero.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(getContext(), mediaUri);

                    durationMs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

                    rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));

                    // Keeps the displayed aspect ratio at the fixed thumbnail height. A 1920x1080
                    // video at rotation 0 with a 100 px height gives a width of 177.
                    if (rotation == 0 || rotation == 180) {
                        thumbWidth = (int) (videoWidth * 1f / videoHeight * thumbHeight);
                    } else {
                        thumbWidth = (int) (videoHeight * 1f / videoWidth * thumbHeight);
                    }
                    // Enough thumbnails to span the screen plus one. A 1080 px screen with 177 px
                    // thumbs gives 6.1 + 1, truncated to 7; a 14000 ms video then spaces frames
                    // 2,000,000 microseconds apart.
                    frameCount = (int) (screenWidth * 1f / thumbWidth + 1);
                    // Time between thumbnails in microseconds
                    frameIntervalMs = durationMs * 1000 / frameCount;

                    // RecyclerView setup must run on the UI thread, and it needs frameCount and
                    // thumbWidth, which are only known here.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setupFrameStrip();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    //Create the player for the video preview
    private void setupPlayer() {
        // Builds a SimpleExoPlayer with an adaptive track selector and default load control, with
        // the built-in controller hidden.
        DefaultBandwidthMeter bandwidthMeterA = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory trackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeterA);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        DefaultLoadControl loadControl = new DefaultLoadControl();
        player = ExoPlayerFactory.newSimpleInstance(context, trackSelector, loadControl);

        playerView.setUseController(false);
        playerView.requestFocus();
        playerView.setPlayer(player);

        // Produces DataSource instances through which media data is loaded.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context,
                Util.getUserAgent(context, getResources().getString(R.string.app_name)), bandwidthMeter);
        // Produces Extractor instances for parsing the media data.
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // This is the MediaSource representing the media to be played.
        ExtractorMediaSource extractorMediaSource = new ExtractorMediaSource(mediaUri,
                dataSourceFactory, extractorsFactory, null, null);
        // Looping the source keeps the preview playing when it reaches the end of the file.
        LoopingMediaSource loopingMediaSource = new LoopingMediaSource(extractorMediaSource);
        // Prepare the player with the source.
        player.prepare(loopingMediaSource);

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

            // Only the first STATE_READY triggers onVideoReady; prepared stays true for the life
            // of this view.
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (playbackState == ExoPlayer.STATE_READY && !prepared) {
                    prepared = true;
                    onVideoReady();
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            // Stops playback and reports the failure through the callback, which must already be
            // set.
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                player.stop();
                player.setPlayWhenReady(false);

                callback.onError("");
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
        // The player is prepared but left paused until the user taps.
        player.setPlayWhenReady(false);
    }

    /**
     * Reports the requested play state, not whether frames are advancing, so it is true while
     * buffering after play.
     */
    private boolean isPlaying() {
        return player.getPlayWhenReady();
    }


    /**
     * Builds a horizontal list of frameCount items, each sized thumbWidth by thumbHeight, filled
     * on bind.
     */
    private void setupFrameStrip() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        frameRecyclerView.setLayoutManager(linearLayoutManager);
        frameAdapter = new SimpleItemAdapter();
        frameAdapter.setItems(frameCount, new Callbacks.AdapterCallback() {
            @Override
            public int getItemType(int viewType) {
                return 0;
            }

            @Override
            public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(context).
                        inflate(R.layout.layout_trim_video, null);
                // Sizes each image view explicitly, since the inflated layout is not given a
                // parent.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbWidth, thumbHeight);
                view.findViewById(R.id.imageView).setLayoutParams(params);

                return new SimpleItemAdapter.SimpleViewHolder(view);
            }

            @Override
            public void bindViewHolder(int position, RecyclerView.ViewHolder holder) {
                loadFrameThumbnail(position, (ImageView) holder.itemView.findViewById(R.id.imageView));
            }
        });
        frameRecyclerView.setAdapter(frameAdapter);
    }

    /**
     * Shows a cached thumbnail at once, or a translucent placeholder while a new thread extracts,
     * scales and caches the frame. The result is applied only if the view is still bound to the
     * same position.
     */
    private void loadFrameThumbnail(final int position, final ImageView imageView) {
        // Recorded first so that a rebind of this view to another position makes earlier pending
        // results skip it.
        viewPositions.put(imageView, position);

        Bitmap cached;
        // frameBitmaps is also written from worker threads, so every access locks on it.
        synchronized (frameBitmaps) {
            cached = frameBitmaps.get(position);
        }
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }

        imageView.setImageResource(R.color.black_alfa_40);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Extracts the sync frame closest to position times the interval, in
                    // microseconds.
                    Bitmap bitmap = retriever.getFrameAtTime(frameIntervalMs * position, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    try {
                        // The first frame is also copied to MainApplication before the original is
                        // recycled.
                        if (position == 0)//Keep a copy of the first frame of the video
                            MainApplication.getInstance().setFirstBitmap(Bitmap.createBitmap(bitmap));

                        // The scaled copy is what gets cached; the full-size frame is recycled
                        // right after.
                        final Bitmap result = Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, false);
                        synchronized (frameBitmaps) {
                            frameBitmaps.put(position, result);
                        }
                        bitmap.recycle();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // The Integer is unboxed for the comparison; if release has already cleared
                    // the map the lookup is null, and the outer catch swallows the resulting
                    // exception.
                    if (viewPositions.get(imageView) == position) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (frameBitmaps) {
                                    imageView.setImageBitmap(frameBitmaps.get(position));
                                }
                            }
                        });
                    }
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    /**
     * Pausing only clears play-when-ready; the position is kept.
     */
    @Override
    public void pause() {
        if (player != null)
            player.setPlayWhenReady(false);
    }

    /**
     * Positions are in milliseconds, the same unit as startTime.
     */
    private void seekPlayer(long l) {
        if (player != null)
            player.seekTo(l);
    }

    private void play() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    private void setProgressBarPosition(int startTime) {
    }

    /**
     * Narrows the player's millisecond duration to int, the type used by all trim fields.
     */
    private int getDuration() {
        return (int) player.getDuration();
    }

    private int getCurrentPosition() {
        return (int) player.getCurrentPosition();
    }

    private void setTimeVideo(int seconds) {
    }

    /**
     * After this the player cannot be reused; reencodeVideo and release both call it.
     */
    private void releasePlayer() {
        if (player != null) {
            player.stop();
            player.release();
        }
    }

    /**
     * Holds the view through a weak reference so queued messages do not keep a released view
     * alive.
     */
    private static class TrimHandler extends Handler {
        @NonNull
        private final WeakReference<StoryzVideoTrim> trimRef;

        TrimHandler(StoryzVideoTrim trim) {
            this.trimRef = new WeakReference<>(trim);
        }

        /**
         * Each message updates all progress listeners once, then reposts every 10 ms while play is
         * requested; pausing ends the chain at the next message.
         */
        @Override
        public void handleMessage(Message msg) {
            StoryzVideoTrim trim = trimRef.get();
            if (trim == null || trim.playerView == null) {
                return;
            }

            trim.updateProgress(true);
            // Once paused, no further message is posted, so togglePlayback must send a new one to
            // restart the loop.
            if (trim.isPlaying()) {
                sendEmptyMessageDelayed(0, 10);
            }
        }
    }
}
