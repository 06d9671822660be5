/*
 * Android view that lets a user pick a time window of an audio file and hands it to
 * MediaTrimmer.cutAudioClip. The host sets the listener, the maximum length and the media URI;
 * setMediaUri builds an ExoPlayer on a looping source. When the player first reports ready,
 * onPlayerReady picks an initial selection and shows a sound-wave strip. Range seekbar callbacks
 * turn thumb percentages into startTime and endTime in milliseconds, while TrimHandler polls the
 * player position so listeners can move the progress indicator and loop playback at endTime. The
 * tick button clamps and stretches the selection and runs the cut on a background thread,
 * reporting through TrimCallback.
 */
package com.solderia.rippleeffectmaker.videos.trim;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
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
import com.google.android.exoplayer2.upstream.ContentDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.actionbar.ActionBarCrop;
import com.solderia.rippleeffectmaker.activities.StoryzMediaTrimActivity;
import com.solderia.rippleeffectmaker.adapter.SimpleItemAdapter;
import com.solderia.rippleeffectmaker.filter.Callbacks.AdapterCallback;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.view.StoryzRangeSeekbar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StoryzAudioTrim extends FrameLayout
        implements View.OnClickListener, VideoRendererEventListener, StoryzMediaTrimActivity.TrimView {
    private static final String TAG = "StoryzAudioTrim";
    private ImageView audioThumb;
    private TextView startTimeLabel;
    private TextView endTimeLabel;
    private RecyclerView framesList;
    private ProgressBarView progressIndicator;
    private ImageView playIcon;
    private Toolbar toolbar;
    private StoryzRangeSeekbar rangeSeekBar;

    private Uri mediaUri;
    private Context context;
    /**
     * Media length in milliseconds, read from the player once it is ready; zero until then.
     */
    private int duration = 0;
    /**
     * Length of the chosen window in ms, as last stored by onThumbMoved or initSelection;
     * confirmTrim reads it to decide whether to stretch.
     */
    private int selectedLength = 0;
    private int startTime = 0;
    private int endTime = 0;
    private boolean playerReady = false;
    /**
     * True when the next play should first seek to startTime; set initially and after each loop
     * back.
     */
    private boolean seekPending = true;
    private String destinationPath;
    private final TrimHandler progressHandler = new TrimHandler(this);
    private SimpleItemAdapter framesAdapter;
    private int frameHeight;
    private int frameWidth;
    private int screenWidth;
    private int frameCount = 0;
    private Handler handler;
    /**
     * Longest allowed selection in milliseconds, converted from seconds in setMaxDuration.
     */
    private int maxDuration;
    private List<MediaTrimmer.ProgressListener> listeners;
    private boolean released = false;
    private MediaTrimmer.TrimCallback callback;
    private SimpleExoPlayer player;
    private long fileSize;

    public StoryzAudioTrim(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StoryzAudioTrim(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Fills the horizontal list with frameCount identical square sound-wave tiles sized frameWidth
     * by frameHeight. It relies on setMediaUri having computed those values first.
     */
    private void setupFramesList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        framesList.setLayoutManager(layoutManager);

        framesAdapter = new SimpleItemAdapter();
        framesAdapter.setItems(frameCount, new AdapterCallback() {
            @Override
            public int getItemType(int position) {
                return 0;
            }

            @Override
            public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(context).inflate(R.layout.layout_trim_video, null);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(frameWidth, frameHeight);
                view.findViewById(R.id.imageView).setLayoutParams(layoutParams);

                return new SimpleItemAdapter.SimpleViewHolder(view);
            }

            @Override
            public void bindViewHolder(int position, RecyclerView.ViewHolder holder) {
                ImageView imageView = holder.itemView.findViewById(R.id.imageView);

                imageView.setImageResource(R.drawable.img_sound_wave);
            }
        });

        framesList.setAdapter(framesAdapter);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_audio_time_line, this, true);
        this.context = context;

        toolbar = findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(getResources().getDimensionPixelSize(R.dimen.elevation));
        }

        toolbar.addView(new ActionBarCrop(this.context, this.context.getString(R.string.string_trim), this));
        audioThumb = findViewById(R.id.audioThumb);
        playIcon = findViewById(R.id.icon_video_play);

        startTimeLabel = findViewById(R.id.textTimeStart);
        endTimeLabel = findViewById(R.id.textTimeEnd);

        rangeSeekBar = findViewById(R.id.rangeSeekBar);
        progressIndicator = findViewById(R.id.videoProgressIndicator);

        // The progress indicator is registered as a seek listener as well, so it follows the thumb
        // moves.
        rangeSeekBar.addOnRangeSeekBarListener(progressIndicator);

        framesList = findViewById(R.id.recyclerView);

        // Start-changed callbacks update the times live through onThumbMoved. Releasing a thumb
        // goes through updateRangeSeekBar to clamp and redraw.
        rangeSeekBar.addOnRangeSeekBarListener(new MediaTrimmer.RangeSeekListener() {
            @Override
            public void onSeekStart(StoryzRangeSeekbar rangeSeekBar, int thumbIndex, float leftThumb, float rightThumb) {

            }

            @Override
            public void onSeekStop(StoryzRangeSeekbar rangeSeekBar, int thumbIndex, float leftThumb, float rightThumb) {
                updateRangeSeekBar();
            }

            @Override
            public void onReset() {

            }

            @Override
            public void onStartChanged(StoryzRangeSeekbar rangeSeekBar, int thumbIndex, float leftThumb, float rightThumb) {
                onThumbMoved(thumbIndex, leftThumb);
            }

            @Override
            public void onEndChanged(StoryzRangeSeekbar rangeSeekBar, int thumbIndex, float leftThumb, float rightThumb) {
            }
        });

        setupTouchListeners();
    }

    /**
     * value is a thumb position in percent of duration: with duration 60000 ms and value 25, the
     * time becomes 15000. Moving the start thumb also seeks the player there, and selectedLength
     * is recomputed after either thumb.
     */
    private void onThumbMoved(int thumbIndex, float value) {
        switch (thumbIndex) {
            case 0:
                startTime = (int) (duration * value / 100);
                seekPlayer(startTime);
                break;

            case 1:
                endTime = (int) (duration * value / 100);
                break;

            default:
                break;
        }

        setProgressBarPosition(startTime);
        updateTimeLabels();
        selectedLength = endTime - startTime;
    }

    private boolean isSelectionTooLong() {
        // Allows 100 ms of slack: with maxDuration 30000, a 30100 ms window passes and a 30101 ms
        // window is too long.
        return (endTime - startTime) > maxDuration + 100;
    }

    private void updateRangeSeekBar() {
        // Clamps by pulling the end in, then converts both times back to thumb percentages.
        // Playback is paused and progress polling is cancelled so that the indicator stops at the
        // new range.
        if (isSelectionTooLong()) {
            endTime = startTime + maxDuration;
        }

        rangeSeekBar.setThumbValue(0, startTime * 100f / duration);
        rangeSeekBar.setThumbValue(1, endTime * 100f / duration);
        rangeSeekBar.refreshThumbs();
        updateTimeLabels();
        progressHandler.removeMessages(TrimHandler.SHOW_PROGRESS);
        pause();
        playIcon.setVisibility(View.VISIBLE);
    }

    private void setupTouchListeners() {
        // Order matters: index 0 loops playback at endTime through checkEnd, and index 1 is the
        // progress indicator, which updateProgress(false) addresses directly by index.
        listeners =
                new ArrayList<>();

        listeners.add(new MediaTrimmer.ProgressListener() {
            @Override
            public void onProgress(int index, int duration, float progress) {
                checkEnd(index);
            }
        });

        listeners.add(progressIndicator);

        // Single confirmed taps on the thumbnail toggle playback. The touch listener consumes
        // every event, so nothing else under the thumbnail receives them.
        final GestureDetector gestureDetector =
                new GestureDetector(
                        getContext(),
                        new GestureDetector.SimpleOnGestureListener() {
                            @Override
                            public boolean onSingleTapConfirmed(MotionEvent e) {
                                togglePlayback();
                                return true;
                            }
                        });

        audioThumb.setOnTouchListener(
                new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, @NonNull MotionEvent event) {
                        gestureDetector.onTouchEvent(event);
                        return true;
                    }
                });
    }

    private void confirmTrim() {
        // A negative start is clamped to 0, and an over-long window is cut to start + maxDuration
        // before the stretch below.
        if (startTime < 0) {
            startTime = 0;
        }

        if (isSelectionTooLong()) {
            endTime = startTime + maxDuration;
        }

        playIcon.setVisibility(View.VISIBLE);
        pause();

        // Stretch selections shorter than one second to a full second where the media allows it
        if (selectedLength < 1000) {
            int videoDuration = getDuration();

            // Example: a 400 ms selection needs 600 ms more. The end moves out by 600 if more than
            // 600 ms remains after it; otherwise the start moves back by 600 if it lies past 600
            // ms. If neither fits, the selection stays short.
            if (videoDuration - endTime > 1000 - selectedLength) {
                endTime = endTime + (1000 - selectedLength);
            } else if (startTime > 1000 - selectedLength) {
                startTime = startTime - (1000 - selectedLength);
            }
        }
        if (callback != null) {
            callback.onTrimStart();
        }

        // The cut runs off the UI thread, so onComplete and onError arrive on that worker thread.
        // A result that is empty or starts with "Error" counts as a failure, and any exception
        // reports an empty message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = MediaTrimmer.cutAudioClip(44100, mediaUri, startTime, endTime);
                    if (!TextUtils.isEmpty(result) && !result.startsWith("Error")) {
                        callback.onComplete(Uri.parse(result));
                    } else {
                        callback.onError(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError("");
                }
            }
        }).start();
    }

    private void togglePlayback() {
        if (isPlaying()) {
            playIcon.setVisibility(View.VISIBLE);
            progressHandler.removeMessages(TrimHandler.SHOW_PROGRESS);
            pause();
        } else {
            playIcon.setVisibility(View.GONE);

            // Makes the first play after setup or after a loop start from startTime rather than
            // from wherever the player stopped.
            if (seekPending) {
                seekPending = false;
                seekPlayer(startTime);
            }

            // Starts the polling loop in TrimHandler, which keeps rescheduling itself while the
            // player is set to play.
            progressHandler.sendEmptyMessage(TrimHandler.SHOW_PROGRESS);
            startPlayback();
        }
    }

    private void cancelTrim() {
        release();

        if (callback != null) {
            callback.onCancel();
        }
    }

    @Override
    public void release() {
        // Repeated calls, from cancelTrim or from the host, release the player only once; errors
        // during release are printed and swallowed.
        if (released) {
            return;
        }

        released = true;

        try {
            releasePlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onPlayerReady() {
        // The list setup is posted 250 ms later on the handler created in setMediaUri, while the
        // duration, selection and labels are set at once.
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        setupFramesList();
                        audioThumb.setVisibility(View.VISIBLE);
                        playIcon.setVisibility(View.VISIBLE);
                    }
                },
                250);

        duration = getDuration();
        initSelection();
        updateTimeLabels();
        setTimeVideo(0);
    }

    private void initSelection() {
        int duration = this.duration;

        // Center a window of the maximum length when the media is long enough
        if (duration >= maxDuration) {
            // Example: duration 60000 and maxDuration 30000 give a window from 15000 to 45000,
            // with the thumbs at 25 and 75 percent. Shorter media selects all of it. In both cases
            // selectedLength is set to the full duration.
            startTime = duration / 2 - maxDuration / 2;
            endTime = duration / 2 + maxDuration / 2;
            rangeSeekBar.setThumbValue(0, startTime * 100f / duration);
            rangeSeekBar.setThumbValue(1, endTime * 100f / this.duration);
        } else {
            startTime = 0;
            endTime = duration;
        }

        setProgressBarPosition(startTime);
        seekPlayer(startTime);

        selectedLength = this.duration;
        rangeSeekBar.initThumbs();
    }

    private void updateTimeLabels() {
        String seconds = getContext().getString(R.string.short_seconds);
        // Each label is MediaTrimmer.formatDuration of the ms value followed by the localized
        // short seconds suffix.
        startTimeLabel.setText(String.format("%s%s", MediaTrimmer.formatDuration(startTime), seconds));
        endTimeLabel.setText(String.format("%s%s", MediaTrimmer.formatDuration(endTime), seconds));
    }

    private void restartFromStart() {
        // Playback is paused around the seek and then resumed, so the loop back to startTime
        // continues playing.
        player.setPlayWhenReady(false);
        seekPlayer(startTime);
        player.setPlayWhenReady(true);
    }

    private void updateProgress(boolean updateBackgroundProgress) {
        // A zero duration means the player hasn't reported ready yet, and the percentage below
        // would divide by zero.
        if (duration == 0) {
            return;
        }

        int progress = getCurrentPosition();

        // progress*100/duration is an integer percent: 15000 of 60000 gives 25. The true branch
        // feeds every listener, including the end check; false updates only the indicator at index
        // 1.
        if (updateBackgroundProgress) {
            for (MediaTrimmer.ProgressListener listener : listeners) {
                listener.onProgress(progress, duration, progress * 100 / duration);
            }
        } else {
            listeners.get(1).onProgress(progress, duration, progress * 100 / duration);
        }
    }

    // Loops playback back to the selection start once the end is reached
    private void checkEnd(int progress) {
        // progress is the player position in ms; reaching or passing endTime seeks back to
        // startTime and keeps playing.
        if (progress >= endTime) {
            restartFromStart();
            seekPending = true;
        }
    }

    @Override
    public void onClick(View v) {
        // btnCancel releases the player and then notifies onCancel; btnTick starts the trim; other
        // ids are ignored.
        switch (v.getId()) {
            case R.id.btnCancel:
                cancelTrim();
                break;
            case R.id.btnTick:
                confirmTrim();
                break;
        }
    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {
        onPlayerReady();
    }

    private boolean isPlaying() {
        // Reports the requested play state rather than whether audio is actually rendering, so it
        // is also true while the player buffers after play was asked for.
        return player.getPlayWhenReady();
    }

    private void setProgressBarPosition(int position) {
    }

    private int getCurrentPosition() {
        // ExoPlayer positions are long milliseconds, narrowed to int like every time field here.
        return (int) player.getCurrentPosition();
    }

    private void setTimeVideo(int position) {
    }

    @Override
    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    private void seekPlayer(long position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    private void startPlayback() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    private int getDuration() {
        return (int) player.getDuration();
    }

    private void releasePlayer() {
        if (player != null) {
            player.stop();
            player.release();
        }
    }

    @Override
    public void setListener(MediaTrimmer.TrimCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setDestinationPath(String destinationPath) {
        this.destinationPath = destinationPath;
    }

    @Override
    public void setIsUpload(boolean isUpload) {
    }

    @Override
    public void setMaxDuration(int maxDuration) {
        // Takes seconds and stores milliseconds: 30 becomes 30000.
        this.maxDuration = maxDuration * 1000;
    }

    @Override
    public void setMediaUri(Uri mediaUri) {
        this.mediaUri = mediaUri;

        // The size is read by treating the URI path as a plain file, and only if it isn't set yet.
        if (fileSize == 0) {
            File file = new File(this.mediaUri.getPath());
            fileSize = file.length();
        }

        handler = new Handler();
        frameHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.frames_video_height_thumb);
        frameWidth = frameHeight;
        screenWidth = AppUtils.getScreenWidth(context);
        // One tile more than fits across the screen: a 1080 px screen with 100 px tiles gives 10 +
        // 1 = 11.
        frameCount = (int) ((float) screenWidth / (float) frameWidth) + 1;

        // initPlayer reports open failures through callback, so setListener has to come first for
        // them to be seen. initSelection reads maxDuration once the player is ready, so
        // setMaxDuration has to come before that point.
        initPlayer();
    }

    private void initPlayer() {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);

        player = ExoPlayerFactory.newSimpleInstance(context, trackSelector);

        DataSpec dataSpec = new DataSpec(mediaUri);

        ExtractorMediaSource audioSource;

        if (ContentResolver.SCHEME_CONTENT.equals(mediaUri.getScheme())) {
            final ContentDataSource contentDataSource = new ContentDataSource(context);

            try {
                // The source is opened and closed here, ahead of use, and a failure is reported.
                // The factory below hands back this same instance on every call.
                contentDataSource.open(dataSpec);
                contentDataSource.close();
            } catch (ContentDataSource.ContentDataSourceException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onError(e.getMessage());
                }
                return;
            }

            DataSource.Factory factory = new DataSource.Factory() {
                @Override
                public DataSource createDataSource() {
                    return contentDataSource;
                }
            };

            audioSource = new ExtractorMediaSource(mediaUri, factory, new DefaultExtractorsFactory(), null, null);
        } else {
            // Mirrors the content branch: a single FileDataSource is opened and closed as a check,
            // then returned by every factory call.
            final FileDataSource fileDataSource = new FileDataSource();

            try {
                fileDataSource.open(dataSpec);
                fileDataSource.close();
            } catch (FileDataSource.FileDataSourceException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onError(e.getMessage());
                }
                return;
            }

            DataSource.Factory factory = new DataSource.Factory() {
                @Override
                public DataSource createDataSource() {
                    return fileDataSource;
                }
            };

            audioSource = new ExtractorMediaSource(mediaUri, factory, new DefaultExtractorsFactory(), null, null);
        }

        // Looping wraps the source so that reaching the end of the file restarts it instead of
        // ending playback; the loop within the selection comes from checkEnd.
        LoopingMediaSource loopingSource = new LoopingMediaSource(audioSource);

        // Prepare the player with the source.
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
                // playerReady limits this to the first READY state, so later buffering cycles that
                // reach READY again don't reset the selection.
                if (playbackState == ExoPlayer.STATE_READY && !playerReady) {
                    playerReady = true;
                    duration = getDuration();
                    onPlayerReady();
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
                // Any playback error stops the player, clears the play request and reports an
                // empty message to onError.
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

        // The player is prepared but stays paused until togglePlayback starts it.
        player.setPlayWhenReady(false);
    }

    @Override
    public float getSpeed() {
        return 1.0f;
    }

    @Override
    public void setPlaying(boolean isPlaying) {
    }

    @Override
    public void setSpeedEnabled(boolean isEnabled) {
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
    public void onVideoDisabled(DecoderCounters counters) {

    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    // Polls the playback position while the player is running
    private static class TrimHandler extends Handler {
        static final int SHOW_PROGRESS = 2;
        @NonNull
        private final WeakReference<StoryzAudioTrim> ownerRef;

        TrimHandler(StoryzAudioTrim view) {
            // The view is held weakly, so queued messages don't keep a detached view alive;
            // messages that arrive after it is collected are dropped.
            ownerRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            StoryzAudioTrim view = ownerRef.get();

            if (view == null) {
                return;
            }

            // Updates every listener, then re-posts after 10 ms while the player is set to play,
            // giving about 100 position checks a second.
            view.updateProgress(true);
            if (view.isPlaying()) {
                sendEmptyMessageDelayed(0, 10);
            }
        }
    }
}
