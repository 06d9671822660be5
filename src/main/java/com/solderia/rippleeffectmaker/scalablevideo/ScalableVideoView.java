package com.solderia.rippleeffectmaker.scalablevideo;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * A TextureView playing one video with a MediaPlayer, scaled into the view by a ScalableType
 * (the app's copy of the ScalableVideoView library): setRawData, setScalableType, prepare(listener)
 * or prepareAsync(listener), then start() from the listener; pause()/resume() follow the screen,
 * release() frees the player.
 */
public class ScalableVideoView extends TextureView implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnVideoSizeChangedListener {

    private MediaPlayer mediaPlayer;
    private Surface surface;
    private ScalableType scalableType = ScalableType.NONE;
    private boolean prepared;

    public ScalableVideoView(Context context) {
        this(context, null);
    }

    public ScalableVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScalableVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSurfaceTextureListener(this);
    }

    public void setRawData(int resId) throws IOException {
        player().setDataSource(getContext(), Uri.parse("android.resource://" + getContext().getPackageName() + "/" + resId));
    }

    private MediaPlayer player() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnVideoSizeChangedListener(this);
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
        } else {
            mediaPlayer.reset();
        }
        prepared = false;
        return mediaPlayer;
    }

    public void setScalableType(ScalableType type) {
        scalableType = type;
        if (mediaPlayer != null) {
            scaleVideo(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        }
    }

    public void prepare(final MediaPlayer.OnPreparedListener listener) throws IOException {
        mediaPlayer.setOnPreparedListener(preparedListener(listener));
        mediaPlayer.prepare();
    }

    public void prepareAsync(final MediaPlayer.OnPreparedListener listener) {
        mediaPlayer.setOnPreparedListener(preparedListener(listener));
        mediaPlayer.prepareAsync();
    }

    private MediaPlayer.OnPreparedListener preparedListener(final MediaPlayer.OnPreparedListener listener) {
        return new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (listener != null) {
                    listener.onPrepared(mp);
                }
            }
        };
    }

    public void setLooping(boolean looping) {
        mediaPlayer.setLooping(looping);
    }

    public void start() {
        mediaPlayer.start();
    }

    /** Pauses a playing video; nothing happens before prepare or after release. */
    public void pause() {
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /** Starts the prepared video again after pause(); nothing happens before prepare or after release. */
    public void resume() {
        if (mediaPlayer != null && prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            prepared = false;
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        scaleVideo(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mediaPlayer != null) {
            scaleVideo(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        }
    }

    /** TextureView stretches the video to the view; the matrix undoes that and scales both sides by one factor. */
    private void scaleVideo(int videoWidth, int videoHeight) {
        int w = getWidth(), h = getHeight();
        if (videoWidth == 0 || videoHeight == 0 || w == 0 || h == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        if (scalableType != ScalableType.NONE) {
            float scale = Math.max((float) w / videoWidth, (float) h / videoHeight);
            float pivotY = scalableType == ScalableType.CENTER_TOP_CROP ? 0 : h / 2f;
            matrix.setScale(scale * videoWidth / w, scale * videoHeight / h, w / 2f, pivotY);
        }
        setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }
}
