/*
 * Edits a still image with one or more video layers blended over it, shown through a GPU view
 * whose PlaybackFilter holds the layers, and exports the result as a video file. Touch input
 * either moves, rotates and scales the selected layer (currentLayer) or, in eraser tool mode,
 * paints an edge-aware mask kept in OpenCV mats and uploaded to the filter as a bitmap texture.
 * Each layer has its own MediaPlayer. An optional separate audio track has its own player, and
 * while it exists the layer players are muted. The caller must set the GPU view and base bitmap
 * and build the menu view before layers are added, because later steps read gpuImageView,
 * contentView and the image size. Export releases all players, renders through BlendRenderer and
 * ExportBuilder, then re-prepares the players and either opens the save screen or uploads the file
 * as a competition post.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belnetec.jni.EdgePreservingMaskFilter;
import com.solderia.rippleeffectmaker.Completion;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.analytics.AnalyticsManager;
import com.solderia.rippleeffectmaker.animation.PanelAnimator;
import com.solderia.rippleeffectmaker.ads.AdManager;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.constants.Constants;
import com.solderia.rippleeffectmaker.enums.TouchMode;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.fragments.RippleEditFragment;
import com.solderia.rippleeffectmaker.fragments.ToolbarFragment;
import com.solderia.rippleeffectmaker.login.LightxCommunity;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.managers.AppSettings;
import com.solderia.rippleeffectmaker.managers.BitmapUtils;
import com.solderia.rippleeffectmaker.managers.PostUploader;
import com.solderia.rippleeffectmaker.models.Competition;
import com.solderia.rippleeffectmaker.models.Filters;
import com.solderia.rippleeffectmaker.models.PostResponse;
import com.solderia.rippleeffectmaker.models.UserInfo;
import com.solderia.rippleeffectmaker.opengl.ImageFilter;
import com.solderia.rippleeffectmaker.opengl.QuadShape;
import com.solderia.rippleeffectmaker.opengl.geometry.ViewTransform;
import com.solderia.rippleeffectmaker.opengl.video.BlendRenderer;
import com.solderia.rippleeffectmaker.opengl.video.ExportBuilder;
import com.solderia.rippleeffectmaker.opengl.video.MultiTextureFilter;
import com.solderia.rippleeffectmaker.opengl.video.PlaybackFilter;
import com.solderia.rippleeffectmaker.opengl.video.QuadVertices;
import com.solderia.rippleeffectmaker.opengl.video.VideoGPUImageView;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.DeviceCapability;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.util.ScaleDetector;
import com.solderia.rippleeffectmaker.util.Vector2D;
import com.solderia.rippleeffectmaker.videos.trim.MediaTrimmer;
import com.solderia.rippleeffectmaker.view.customviews.SaveShareBottomSheet;
import com.solderia.rippleeffectmaker.view.customviews.UiControlButtons;
import com.solderia.rippleeffectmaker.view.customviews.UiControlTools;
import com.solderia.rippleeffectmaker.view.stickers.Stickers;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

/**
 * Acts both as the transparent touch surface over the GPU view, where it draws the selected
 * layer's outline, and as the owner of the bottom menu view. The many interfaces let menu panels,
 * seek bars, the GPU view, the export dialog and the layer panel all call back into this single
 * object, which holds the shared editing state.
 */
public class OverlayVideoView extends EditToolView implements
		SurfaceTexture.OnFrameAvailableListener,
		View.OnTouchListener,
		Callbacks.DoneCallback,
		Callbacks.FilterCallback,
		Callbacks.ValueCallback,
		Callbacks.CountCallback,
		QuadVertices.GPUImageViewListener,
		UiControlTools.OnTouchModeChangeListener,
		ExportDialog.ExportListener,
		MiniFilterPanel.EditorHost
{

	/**
	 * Set when an audio file is picked. While it and audioPlayer are both present, applyVolumes
	 * mutes every layer player, the export leaves out source audio, and trimOutputForUpload swaps
	 * this track into the uploaded file.
	 */
	private Uri overlayAudioUri;

	/**
	 * Pan offsets in texture units, worked out during an eraser-mode drag. They are only committed
	 * to viewTransform on ACTION_UP, so each drag starts from the last committed pan.
	 */
	private float panX = 0f;
	private float panY = 0f;

	/**
	 * Caption typed in the upload dialog. It is held here until the exported file reaches
	 * pickerListener.onUri.
	 */
	private String postCaption;

	private ToolPanel toolPanel = null;
	private MiniFilterPanel miniFilterPanel = null;

	/**
	 * Flipped by the sound tool. It drives the player volumes, whether export keeps source audio,
	 * the audio flag sent with uploads, and the mute argument used when trimming.
	 */
	private boolean soundOn = true;

    private LayerPanel layerPanel = null;

	/**
	 * Holds the eraser-mode zoom and pan. computeOffsetX/Y give the image centre shift in
	 * half-view units, which drawLayerOutline, paintMaskAt and findLayerAt all use to map screen
	 * pixels to image pixels.
	 */
	private ViewTransform viewTransform;

	private ScaleDetector scaleDetector;

	private View disableOverlayView;

	// state
	private String outputPath;
	/**
	 * Chosen by setSaveEnabled or setRefreshEnabled before the picker opens. When true, the picked
	 * video replaces the current layer through loadVideoWithStickers; when false, it is added as a
	 * new layer.
	 */
	private boolean replaceMode;
	private UiControlButtons controlButtons;

	private VideoGPUImageView gpuImageView;

	private PlaybackFilter playbackFilter;
	private Bitmap scaledBitmap;
	/**
	 * prepareRecording sets recordingPrepared and onRecordingStarted sets recording, so repeated
	 * calls within one export do nothing. resetRecordingState clears both once the export ends.
	 */
	private boolean recordingPrepared;
	private boolean recording;
	/**
	 * Surface texture of layer 0. onFrameAvailable renders when a frame arrives on this texture,
	 * so layer 0 sets the preview frame rate.
	 */
	private SurfaceTexture overlaySurfaceTexture;
	/**
	 * Mask pipeline: edgeMaskFilter owns the editable mask, getMask copies it into the
	 * single-channel edgeMaskMat, and that is converted into edgeMaskBitmap and given to the
	 * filter as its mask texture. tmpMat holds a four-channel copy on the older-API path.
	 */
	private Bitmap edgeMaskBitmap;
	private EdgePreservingMaskFilter edgeMaskFilter = null;
	private Mat edgeMaskMat;
	private Mat grayMat;
	private Mat tmpMat;
	/**
	 * Strength and radius run from 1 to 20, and their progress fields from 0 to 100. The default
	 * of 10 gives progress 100 * 10 / 20 = 50.
	 */
	private int edgeStrength = 10;
	private int edgeStrengthProgress = 100 * edgeStrength / 20;
	private int brushRadius = 10;
	private int brushRadiusProgress = 100 * brushRadius / 20;
	private int imageWidth;
	private int imageHeight;

	private long lastFrameTime = 0;
	/**
	 * Sixteen floats, enough for four line segments of two x,y endpoints each, as Canvas.drawLines
	 * expects.
	 */
	private float[] linePoints = new float[16];
	private Paint handlePaint;             // Paint used to draw control points
	private Paint linePaint;
	private float handleStrokeWidth;  // width of line
	private float handleRadius;
	/**
	 * Height-to-width ratio of the scaled image. For 640x360 it is 0.5625. It is passed to the
	 * filter scale and to every layer rotation.
	 */
	private float zoomScale = 1.0f;
    /**
     * Size in view pixels of the whole image once fitted into the view, before eraser zoom.
     */
    private float displayWidth = 0.0f;
	private float displayHeight = 0.0f;
	/**
	 * Index of the quad corner hit by the last touch-down in pan mode. Otherwise it is -1. It is
	 * passed to translate when a layer is dragged.
	 */
	private int selectedPointIndex = -1;
	private UploadDialog uploadDialog;
	/**
	 * touchMode is the mode in effect now. defaultTouchMode remembers the last brush mode, so
	 * leaving pan or zoom returns to it.
	 */
	private TouchMode touchMode = TouchMode.TOUCH_MAGIC_ERASE;
	private TouchMode defaultTouchMode = TouchMode.TOUCH_MAGIC_ERASE;
	private float touchDownX = 0;
	private float touchDownY = 0;
	/**
	 * Pointer id captured on ACTION_DOWN. Moves follow this pointer, and it is reset to -1 on up
	 * or cancel.
	 */
	private int activePointerId = -1;
	/**
	 * touching is false once a second finger lands or the gesture ends, so stray moves are
	 * ignored. multiTouch marks that a second finger took part, so the final ACTION_UP ends the
	 * gesture without committing a stroke.
	 */
	private boolean touching = false;
	private boolean multiTouch = false;

	private Bitmap sourceBitmap;
	/**
	 * Image pixels per view pixel. Both are set to the larger of the two axis ratios, so the whole
	 * image fits inside the view at zoom 1.
	 */
	private float baseScale = 1.0f;
	private float fitScaleX = 1.0f;
	private float fitScaleY = 1.0f;
	private int viewWidth;

	/**
	 * Index of the selected control button: 0 layer tools, 1 mask eraser, 2 mini filter panel, 3
	 * music and sound options.
	 */
	private int toolMode = 0;
	private MediaPlayer audioPlayer;
	/**
	 * frameCounter is shared by isFrameSampled and onFrameAvailable. frameReadyFlag is set when a
	 * player finishes preparing, so the next frame is rendered whatever texture it comes from.
	 */
	private int frameCounter = 0;
	private boolean frameReadyFlag = false;
	private int maxProgress = 100;
	private int viewHeight;
	/**
	 * isSaved returns this value. Every layer edit here sets it to false.
	 */
	private boolean layerDirty;
	private float centerX = 0.0f;
	private float centerY = 0.0f;
	/**
	 * Factor of at least 1 that setBitmap passes to scaleBitmap. The same factor is used to size
	 * the image the layers sit on.
	 */
	private float downscale = 1.0f;
	private Bitmap fittedBitmap;
	/**
	 * Set once the first added layer is ready. Until then onDraw paints nothing.
	 */
	private boolean initialized = false;
	boolean isPlaying = false;
	/**
	 * Eraser-mode zoom. Pinching caps it at 3, and it snaps back to 1 when a pinch ends below 1.
	 * The layer-outline and mask mappings divide by it.
	 */
	private float zoom = 1.0f;
	/**
	 * Direct buffer holding the corner coordinates of a full-screen quad.
	 */
	private ByteBuffer pointBuffer;
	/**
	 * The layer that moves, filters, muting and removal act on. A touch-down, a tap, a list
	 * selection or a newly ready layer can change it.
	 */
	private MultiTextureFilter.TextureItem currentLayer;
	private SaveShareBottomSheet saveShareSheet;
	/**
	 * Set by submitCompetition. While it is non-null the exported file is trimmed and uploaded
	 * instead of opening the save screen. It is cleared once the upload answers or the export
	 * fails.
	 */
	private Competition pendingCompetition;
	/**
	 * Export size in pixels. Both callers round each dimension down to an even number before use.
	 */
	private int exportWidth;
	private int exportHeight;

	/**
	 * Builds the transform and the pinch detector, which feeds ScaleGestureHandler. The menu view
	 * and paints come later, from getPopulatedView.
	 */
	public OverlayVideoView(Context context, ToolbarFragment fragment) {
		super(context, fragment);

        // Lets onDraw run on this view, so the layer outline and handles get painted.
        setWillNotDraw(false);
		setOnTouchListener(this);

		viewTransform = new ViewTransform();

		scaleDetector = new ScaleDetector(context, new ScaleGestureHandler());

		isZoomEnabled = true;
	}

    /**
     * Builds a new LayerPanel on every call and replaces whatever the fragment's layer container
     * held, so the list always shows the current filter items.
     */
    private void showLayerPanel() {
        layerPanel = new LayerPanel(activity, this);

        ((RippleEditFragment) fragment).getLayerContainer().removeAllViews();
        ((RippleEditFragment) fragment).getLayerContainer().setVisibility(View.VISIBLE);
        ((RippleEditFragment) fragment).getLayerContainer().addView(layerPanel.createView());
    }

	/**
	 * Does nothing until an audio URI is picked. Any earlier player is stopped and released first,
	 * so only one audio player exists at a time.
	 */
	private void setupAudioPlayer() {
		if (overlayAudioUri == null) return;

		try {
			// A stop on a player that never finished preparing can throw. The exception is printed
			// and the release still goes ahead inside the same try block.
			if (audioPlayer != null) {
				audioPlayer.stop();
				audioPlayer.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			audioPlayer = new MediaPlayer();
			audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			audioPlayer.setDataSource(activity, overlayAudioUri, null);
			audioPlayer.setLooping(false);
			// Volumes are applied once the player is ready, so the new track follows soundOn and
			// the layer players are muted as applyVolumes requires.
			audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					applyVolumes();
				}
			});
			// Looping is off. The player restarts by hand only while isPlaying is set, so a paused
			// editor leaves the track at its end.
			audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (isPlaying) {
						audioPlayer.start();
					}
				}
			});
			audioPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The four brush modes all pause playback, become the new default mode and show the fragment's
	 * edge-strength control. Only when the button was pressed is a slider shown: radius for the
	 * manual modes, strength for the magic ones. Zoom changes only the current mode, so the brush
	 * default survives.
	 */
	@Override
	public void onModeChanged(TouchMode mode, boolean buttonWasPressed) {
		// Rendering stays enabled on a mode change, so edits show while playback is paused.
		gpuImageView.setRenderEnabled(true);

		switch (mode) {
			case MANUAL_ERASE_MODE:
				closePanel();
				touchMode = TouchMode.MANUAL_ERASE_MODE;
				defaultTouchMode = touchMode;

                ((RippleEditFragment) fragment).setEdgeStrengthVisible(true);
				if (buttonWasPressed)
					((RippleEditFragment) fragment).showRadiusSeekBar(this, getBrushRadiusProgress(), true);
				break;

			case MANUAL_SELECT_MODE:
				closePanel();
				touchMode = TouchMode.MANUAL_SELECT_MODE;
				defaultTouchMode = touchMode;

                ((RippleEditFragment) fragment).setEdgeStrengthVisible(true);
                if (buttonWasPressed)
					((RippleEditFragment) fragment).showRadiusSeekBar(this, getBrushRadiusProgress(), true);
				break;

			case TOUCH_MAGIC_ERASE:
				closePanel();
				touchMode = TouchMode.TOUCH_MAGIC_ERASE;
				defaultTouchMode = touchMode;

				((RippleEditFragment) fragment).setEdgeStrengthVisible(true);
				if (buttonWasPressed)
					((RippleEditFragment) fragment).showStrengthSeekBar(this, getEdgeStrengthProgress(), true);
				break;

			case TOUCH_MAGIC_BRUSH:
				closePanel();
				touchMode = TouchMode.TOUCH_MAGIC_BRUSH;
				defaultTouchMode = touchMode;

                ((RippleEditFragment) fragment).setEdgeStrengthVisible(true);
                if (buttonWasPressed)
					((RippleEditFragment) fragment).showStrengthSeekBar(this, getEdgeStrengthProgress(), true);
				break;

			case TOUCH_ZOOM:
				touchMode = TouchMode.TOUCH_ZOOM;
				break;
		}

		((RippleEditFragment) fragment).setPanSelected(touchMode == TouchMode.TOUCH_PAN);

		invalidate();
	}

	private boolean hasCompetition() {
		return pendingCompetition != null;
	}

    @Override
    public ArrayList<MultiTextureFilter.TextureItem> getLayerList() {
        return playbackFilter.getItems();
    }

    /**
     * Reuses the current layer's player for a new preview file. reset returns the player to its
     * idle state so a new data source can be set. This needs currentLayer to be a video item.
     */
    @Override
    public void setPreviewPath(String previewPath) {
		frameCounter = 0;

        MultiTextureFilter.VideoItem currentVideo = (MultiTextureFilter.VideoItem) currentLayer;
        try {
            currentVideo.mediaPlayer.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            currentVideo.path = previewPath;
            currentVideo.mediaPlayer.setDataSource(activity, Uri.parse(previewPath), null);
            currentVideo.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    frameReadyFlag = true;
					gpuImageView.setRenderEnabled(true);
					MultiTextureFilter.VideoItem videoItem = (MultiTextureFilter.VideoItem) currentLayer;
                    // Playback starts 2000 ms into the clip (getThumbPos), then the action bar is
                    // switched to its editing state.
                    videoItem.mediaPlayer.seekTo(getThumbPos());
                    videoItem.mediaPlayer.start();
                    closePanel();
                    ((RippleEditFragment) fragment).updateActionBarIcons(true);
                    ((RippleEditFragment) fragment).setPlayVisible(true);
                    ((RippleEditFragment) fragment).setPanVisible(true);
                    setPlayPauseUI(isPlaying);
                    // The layer list is refreshed a quarter second later rather than right away.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (layerPanel != null) {
                                layerPanel.refreshLayers();
                            }
                        }
                    }, 250);
                }
            });
			gpuImageView.requestRender();
            currentVideo.mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the current layer's video in place. It keeps the layer and its transform but sets a
     * new path, effect holder and filter index. If setting the source fails, an error message is
     * shown instead.
     */
    public void loadVideoWithStickers(String path, Stickers holder, int effIndex) {
		frameCounter = 0;

		MultiTextureFilter.VideoItem currentVideo = (MultiTextureFilter.VideoItem) currentLayer;

		try {
			currentVideo.mediaPlayer.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			currentVideo.path = path;
			currentVideo.effectHolder = holder;
			currentVideo.setFilterIndex(effIndex);
			refreshSubMenu();
			currentVideo.mediaPlayer.setDataSource(activity, Uri.parse(path), null);
			currentVideo.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					frameReadyFlag = true;
					gpuImageView.setRenderEnabled(true);
					MultiTextureFilter.VideoItem videoItem = (MultiTextureFilter.VideoItem) currentLayer;
					videoItem.mediaPlayer.seekTo(getThumbPos());
					videoItem.mediaPlayer.start();
					closePanel();
					((RippleEditFragment) fragment).updateActionBarIcons(true);
					((RippleEditFragment) fragment).setPlayVisible(true);
					((RippleEditFragment) fragment).setPanVisible(true);
					setPlayPauseUI(isPlaying);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (layerPanel != null) {
								layerPanel.refreshLayers();
							}
						}
					}, 250);
				}
			});
			// The changed effect settings are pushed to the filter before the new video finishes
			// preparing.
			notifyLayerChanged();
			gpuImageView.requestRender();
			currentVideo.mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			activity.showErrorResource(R.string.generic_error);
		}
	}

    /**
     * Selects the layer at the given list position, pauses playback and rebuilds the open submenu
     * for it. It does not seek any player.
     */
    @Override
    public void seekToPosition(int position) {
		currentLayer = playbackFilter.getItem(position);
		closePanel();
		refreshSubMenu();
	}

    /**
     * Keeps the open tool panel in step with currentLayer and shows the disable overlay over the
     * menu while that layer is muted. currentLayer must be non-null here.
     */
    private void refreshSubMenu() {
        if (toolMode == 0) {
			if (toolPanel != null)
            toolPanel.handleBack();
        } else if (toolMode == 2) {
			if (miniFilterPanel != null)
            miniFilterPanel.refresh();
        }

        disableOverlayView.setVisibility(currentLayer.muted ? View.VISIBLE : View.GONE);
        invalidate();
    }

    /**
     * Selects the first layer on first use. It returns null only when the filter holds no items.
     */
    @Override
    public MultiTextureFilter.VideoItem getCurrentLayer() {
		if (currentLayer != null) return (MultiTextureFilter.VideoItem) currentLayer;
		if (playbackFilter.getItemCount() > 0)
			currentLayer = playbackFilter.getItem(0);

		return (MultiTextureFilter.VideoItem) currentLayer;
    }

	/**
	 * Toggles mute on the current layer and refreshes the filter, the layer list and the submenu.
	 * It needs the layer panel to exist already.
	 */
	@Override
	public void refreshEditor() {
		currentLayer.toggleMuted();
        notifyLayerChanged();
        layerPanel.refreshLayers();
        refreshSubMenu();
    }

    /**
     * After a drag in the layer list, item indices are rebuilt and the filter is set on the GPU
     * view again. The frame texture is refreshed because a different layer may now sit at index 0.
     */
    @Override
    public void onLayerMoved(int fromPosition, int toPosition) {
        closePanel();
        playbackFilter.reindexItems();
        gpuImageView.setFilter(playbackFilter);
        invalidate();
        layerPanel.refreshLayers();
        // onFrameAvailable keys its rendering to layer 0, so the tracked texture must follow
        // reordering.
        updateFrameTexture();
    }

    /**
     * Casts the item to a video item. A player that fails to stop or release only gets its error
     * printed.
     */
    private void releasePlayer(MultiTextureFilter.TextureItem item) {
        try {
            ((MultiTextureFilter.VideoItem) item).mediaPlayer.stop();
            ((MultiTextureFilter.VideoItem) item).mediaPlayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releaseAllPlayers() {
        for (MultiTextureFilter.TextureItem item : playbackFilter.getItems()) {
            releasePlayer(item);
        }
    }

    /**
     * Removes the current layer. Once the filter reports removal, its player is released and, if
     * layers remain, the last one becomes current.
     */
    @Override
    public void commitChanges() {
        closePanel();
        playbackFilter.removeItem(currentLayer, new Completion() {
            @Override
            public void onComplete() {
                releasePlayer(currentLayer);

                if (playbackFilter.getItemCount() > 0) {
                    gpuImageView.requestRender();

                    // Posted to the main looper, so the view and panel changes run on the UI
                    // thread whichever thread calls onComplete.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override public void run() {
                            showLayerPanel();
                            currentLayer = playbackFilter.getItem(playbackFilter.getItemCount() - 1);
                            updateFrameTexture();
                            refreshSubMenu();
                        }
                    });
                }
            }
        });

        // With no layers left the editor falls back to the empty state: a plain ImageFilter shows
        // only the base image and the add button replaces the options.
        if (playbackFilter.getItemCount() > 0) {
            gpuImageView.setFilter(playbackFilter);
        } else {
            currentLayer = null;
            gpuImageView.setFilter(new ImageFilter());
            contentView.findViewById(R.id.optionLayout).setVisibility(View.GONE);
            contentView.findViewById(R.id.addLayout).setVisibility(View.VISIBLE);
            ((RippleEditFragment) fragment).setLayerVisible(false);
            ((RippleEditFragment) fragment).setPanVisible(false);
            ((RippleEditFragment) fragment).setPlayVisible(false);
            ((RippleEditFragment) fragment).setUndoVisible(false);
            ((RippleEditFragment) fragment).setRedoVisible(false);
            ((RippleEditFragment) fragment).setResetVisible(false);
            ((RippleEditFragment) fragment).updateActionBarIcons(false);
            ((RippleEditFragment) fragment).getLayerContainer().setVisibility(View.GONE);
            invalidate();
        }
    }

    /**
     * Tracks layer 0's surface texture. Call it after any change to item order or count.
     */
    private void updateFrameTexture() {
        overlaySurfaceTexture = ((MultiTextureFilter.VideoItem) playbackFilter.getItem(0)).surfaceTexture;
    }

    @Override
	public ToolbarFragment getFragment() {
		return fragment;
	}

	/**
	 * Renders only on sampled frames, one call in three by isFrameSampled, which throttles redraws
	 * during drags and pinches. With segmentationUpdate set it also redraws this view's outline.
	 */
	private void shouldRedrawFrame(boolean segmentationUpdate) {
		if (isFrameSampled()) {
			gpuImageView.requestRender();
			if (segmentationUpdate)
				invalidate();
		}
	}

    @Override
    public void setGPUImageView(VideoGPUImageView gpuImageView) {
        this.gpuImageView = gpuImageView;
    }

    /**
     * Must run before any mode or layer handling, because it creates contentView, controlTools,
     * disableOverlayView and the paints.
     */
    @Override
	public View getPopulatedView() {
        setupViewAndPaints();
		return contentView;
	}

    /**
     * Inflates the menu and sets up paints for the outline and corner handles.
     */
    private void setupViewAndPaints() {
        inflateOverlayMenu();

        handleStrokeWidth = AppUtils.dpToPx(activity, 4);

        handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handlePaint.setColor(activity.getResources().getColor(R.color.lightx_blue));
        handlePaint.setStyle(Paint.Style.FILL);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(activity.getResources().getColor(R.color.lightx_blue));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(handleStrokeWidth * .5f);

        // Handle radius follows the brush radius at setup time: the default 10 gives 15 px.
        handleRadius = brushRadius * 1.5f;

        // Eight bytes hold four x,y pairs: (-1,1), (-1,-1), (1,1), (1,-1). position(0) rewinds the
        // buffer so reads start at the first corner.
        pointBuffer = ByteBuffer.allocateDirect(4 * 2);
        pointBuffer
                .put(new byte[]{-1, 1, -1, -1, 1, 1, 1, -1}) // default position quad
                .position(0);
    }

    /**
     * Needs gpuImageView to be set first. A new PlaybackFilter is created here, so this must come
     * before any layer is added.
     */
    @Override
    public void setBitmap(Bitmap bmp) {
        sourceBitmap = bmp;

        // For 1280x720, 921600 / 230400 = 4 and sqrt gives 2, so downscale is 2. Images with a
        // smaller area than 640x360 get a factor under 1, which is clamped to 1.
        float factor = (float) Math.sqrt((bmp.getWidth() * bmp.getHeight()) / (640F * 360F));
        downscale = factor > 1.0f ? factor : 1.0f;

        scaledBitmap = PostUploader.scaleBitmap(bmp, downscale);

        imageWidth = scaledBitmap.getWidth();
        imageHeight = scaledBitmap.getHeight();
        zoomScale = (float) imageHeight / (float) imageWidth;

        playbackFilter = new PlaybackFilter();
        // The output width is given imageHeight and the output height imageWidth, while setScale
        // gets the height-to-width ratio.
        playbackFilter.setOutputWidth(imageHeight);
        playbackFilter.setOutputHeight(imageWidth);
        playbackFilter.setScale(zoomScale);

        // Builds a fitted copy of the scaled image with a checkerboard behind it, sized to the GPU
        // view.
        fittedBitmap = BitmapUtils.fitWithCheckerboard(scaledBitmap, gpuImageView.getWidth(), gpuImageView.getHeight());
        gpuImageView.setBaseImage(scaledBitmap);
        gpuImageView.requestRender();
    }

	/**
	 * Records a screen view each time the editor asks for this view.
	 */
	@Override
	public View getOverlappingView() {
		AnalyticsManager.getInstance().trackScreenView(activity, getScreenName());

		return this;
	}

	/**
	 * Works out the fit from the image size set by setBitmap. For a 640x360 image in a 1080x1500
	 * view: 640/1080 = 0.593 and 360/1500 = 0.24, so both ratios become 0.593. The display size is
	 * then 1080x607, and the centre is (540, 750).
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		final float offsetX = getPaddingLeft() + getPaddingRight();
		final float offsetY = getPaddingTop() + getPaddingBottom();

		viewWidth = (int) (w - offsetX);
		viewHeight = (int) (h - offsetY);

		viewTransform.setDimensions(viewWidth, viewHeight, imageWidth, imageHeight);

		fitScaleX = (float) imageWidth / (float) viewWidth;
		fitScaleY = (float) imageHeight / (float) viewHeight;

		fitScaleX = Math.max(fitScaleX, fitScaleY);
		fitScaleY = fitScaleX;

		displayHeight = (int) (imageHeight / fitScaleY);
		displayWidth = (int) (imageWidth / fitScaleX);

		centerX = viewWidth / 2;
		centerY = viewHeight / 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// fills the area its centred container offers: with no children it would measure 0x0, get no size and no touches
		super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
	}

	/**
	 * Strength 1 turns on erasing in the filter and 0 turns it off. The eraser tool uses 1 while
	 * paused and 0 while playing.
	 */
	private void setEraserMode(float value) {
		playbackFilter.setEraserStrength(value);
		gpuImageView.requestRender();
	}

	/**
	 * The add button calls setSaveEnabled(false), which opens the video picker in add mode,
	 * subject to the layer limit.
	 */
	private void inflateOverlayMenu() {
		contentView = inflater.inflate(R.layout.view_video_overlay_filter_menu, null);
		contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR,
				new TextView[]{(TextView) contentView.findViewById(R.id.addLayout)}
		);

		contentView.findViewById(R.id.addLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setSaveEnabled(false);
			}
		});

		controlButtons = (UiControlButtons) contentView.findViewById(R.id.controlButtons);

		controlTools = (UiControlTools) contentView.findViewById(R.id.controlTools);

        blendOptionsLayout = (LinearLayout) contentView.findViewById(R.id.blendOptions);

        disableOverlayView = contentView.findViewById(R.id.disableOverlayView);
        disableOverlayView.setOnClickListener(this);

        // Switching buttons swaps which panel fills blendOptionsLayout. Only button 1 shows the
        // brush tools instead.
        controlButtons.setOnCheckedChangeListener(new UiControlButtons.CheckedChangeListener() {
			@Override
			public void onCheckedChanged(int position) {
				toolMode = position;

				switch (position) {
					case 0:
						showToolPanel();
                        ((RippleEditFragment) fragment).setResetVisible(false);
						break;
					case 1:
						blendOptionsLayout.setVisibility(View.GONE);
						controlTools.setVisibility(View.VISIBLE);
                        ((RippleEditFragment) fragment).setResetVisible(false);
						break;
					case 2:
						blendOptionsLayout.setVisibility(View.VISIBLE);
						controlTools.setVisibility(View.GONE);
						showMiniFilterPanel();
                        ((RippleEditFragment) fragment).setResetVisible(false);
						break;
					case 3:
						closePanel();
						blendOptionsLayout.setVisibility(View.VISIBLE);
						controlTools.setVisibility(View.GONE);
						populateBlendOptions();
                        ((RippleEditFragment) fragment).setResetVisible(false);
						break;
				}

				// After any switch, mask erasing and the undo and redo buttons are on only for the
				// eraser tool, and pan is hidden while it is active.
				setEraserMode(isEraserActive() ? 1.0f : 0f);
				updateControlsVisibility(toolMode == 1);

				((RippleEditFragment) fragment).setPlayVisible(true);
				invalidate();
			}
		});

        // The brush tool strip reports mode changes to onModeChanged. It starts on the current
        // touch mode.
        controlTools.setInteractive(false);
        controlTools.setOnTouchModeChangeListener(this);
		controlTools.setSelectedTouchMode(getTouchMode());
    }

	private LinearLayout blendOptionsLayout;
	private UiControlTools controlTools;

	/**
	 * Builds two buttons, add music and a sound toggle. The toggle's icon and text show soundOn as
	 * it is now. With no current layer the editor shows the empty state instead.
	 */
	private void populateBlendOptions() {
		if (blendOptionsLayout == null)
			return;

		if (currentLayer != null) {
			blendOptionsLayout.removeAllViews();

			ArrayList<UiControlTools.ToolItem> tools = new ArrayList<>();
			tools.add(
					new UiControlTools.ToolItem(
							activity.getString(R.string.string_add_music),
							R.drawable.ic_add_audio,
							TouchMode.IGNORE
					)
			);

			if (soundOn)
				tools.add(
						new UiControlTools.ToolItem(
								activity.getString(R.string.string_sound_on),
								R.drawable.ic_volume_on,
								TouchMode.IGNORE
						)
				);
			else
				tools.add(
						new UiControlTools.ToolItem(
								activity.getString(R.string.string_sound_off),
								R.drawable.ic_volume_off,
								TouchMode.IGNORE
						)
				);

			View tool;
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			layoutParams.weight = 1;

			int margin12 = AppUtils.dpToPx(activity, 12);
			int margin8 = AppUtils.dpToPx(activity, 8);

			// Each button's tag is its list index (0 music, 1 sound), and the click handler
			// switches on that tag.
			for (int i = 0; i < tools.size(); i++) {
				tool = inflater.inflate(R.layout.view_item_adjustment_filter_pro, null, false);
				layoutParams.setMargins(margin12, margin8, margin12, margin8);
				tool.setLayoutParams(layoutParams);

				TextView title = (TextView) tool.findViewById(R.id.toolTitle);
				ImageView image = (ImageView) tool.findViewById(R.id.toolImage);
				TextView textPro = (TextView) tool.findViewById(R.id.textPro);

				FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, title);
				FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, textPro);
				title.setText(tools.get(i).title);
				title.setTextColor(ContextCompat.getColorStateList(activity, R.color.selector_primary_text));
				image.setImageDrawable(ContextCompat.getDrawable(activity, tools.get(i).iconRes));
				tool.setId(i);
				tool.setTag(i);
				tool.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// The picked audio comes back through pickerListener. Toggling sound
						// changes the button in place and reapplies volumes to all players.
						switch ((int) view.getTag()) {
							case 0:
								activity.pickAudio(pickerListener);
								break;
							case 1:
								soundOn = !soundOn;

								if (soundOn) {
									((TextView) view.findViewById(R.id.toolTitle)).setText(R.string.string_sound_on);
									((ImageView) view.findViewById(R.id.toolImage)).setImageResource(R.drawable.ic_volume_on);
								} else {
									((TextView) view.findViewById(R.id.toolTitle)).setText(R.string.string_sound_off);
									((ImageView) view.findViewById(R.id.toolImage)).setImageResource(R.drawable.ic_volume_off);
								}

								applyVolumes();
								break;
						}
					}
				});

				blendOptionsLayout.addView(tool);
			}
		} else {
			showEmptyState();
		}
	}

	/**
	 * Same reset as the empty branch of commitChanges. It is used when a panel is asked for while
	 * no layer is selected.
	 */
	private void showEmptyState() {
		gpuImageView.setFilter(new ImageFilter());
		contentView.findViewById(R.id.optionLayout).setVisibility(View.GONE);
		contentView.findViewById(R.id.addLayout).setVisibility(View.VISIBLE);
		((RippleEditFragment) fragment).setLayerVisible(false);
		((RippleEditFragment) fragment).setPanVisible(false);
		((RippleEditFragment) fragment).setPlayVisible(false);
		((RippleEditFragment) fragment).setUndoVisible(false);
		((RippleEditFragment) fragment).setRedoVisible(false);
		((RippleEditFragment) fragment).setResetVisible(false);
		((RippleEditFragment) fragment).updateActionBarIcons(false);
        ((RippleEditFragment) fragment).getLayerContainer().setVisibility(View.GONE);
        invalidate();
	}

    /**
     * Two rules. With no separate audio, each layer plays at full volume or silence according to
     * soundOn. With separate audio, every layer is silenced and the audio player alone follows
     * soundOn.
     */
    private void applyVolumes() {
        if (playbackFilter.getItems() == null)
            return;

        for (MultiTextureFilter.TextureItem item : playbackFilter.getItems()) {
            if (!item.isVideo())
                continue;

            MultiTextureFilter.VideoItem videoItem = (MultiTextureFilter.VideoItem) item;

            if (audioPlayer == null) {
                if (soundOn)
                    videoItem.mediaPlayer.setVolume(1f, 1f);
                else
                    videoItem.mediaPlayer.setVolume(0f, 0f);
            } else {
                // Source audio from the layers is muted whenever the picked track exists, even
                // while sound is on.
                videoItem.mediaPlayer.setVolume(0f, 0f);

                if (soundOn)
                    audioPlayer.setVolume(1f, 1f);
                else
                    audioPlayer.setVolume(0f, 0f);
            }
        }
    }

	/**
	 * Creates a new mini filter panel on every call, with this view as its listener for filter
	 * picks (onFilter).
	 */
	private void showMiniFilterPanel() {
		if (blendOptionsLayout == null) return;

		if (currentLayer != null) {
			blendOptionsLayout.removeAllViews();
			miniFilterPanel = new MiniFilterPanel(activity, this);
			miniFilterPanel.setListener(this);
			blendOptionsLayout.addView(miniFilterPanel.createView());
		} else {
			showEmptyState();
		}
	}

	/**
	 * Rebuilds the layer tool panel and shows the options row in place of the brush strip.
	 */
	private void showToolPanel() {
		if (blendOptionsLayout == null) return;

		if (currentLayer != null) {
			blendOptionsLayout.setVisibility(View.VISIBLE);
			controlTools.setVisibility(View.GONE);
			blendOptionsLayout.removeAllViews();
			toolPanel = new ToolPanel(activity, this);
			blendOptionsLayout.addView(toolPanel.buildPanel());
		} else {
			showEmptyState();
		}
	}

	/**
	 * In eraser mode undo and redo replace pan. Outside it pan is shown and undo and redo are
	 * hidden.
	 */
	private void updateControlsVisibility(boolean isEraser) {
        ((RippleEditFragment) fragment).setPanVisible(!isEraser);
        ((RippleEditFragment) fragment).setRedoVisible(isEraser);
        ((RippleEditFragment) fragment).setUndoVisible(isEraser);
    }

	/**
	 * Stores the flag as replaceMode, then opens the video picker. Adding a layer (false) is only
	 * allowed below the device's layer limit. Replacing (true) skips the check, since the layer
	 * count does not grow.
	 */
	@Override
	public void setSaveEnabled(boolean saveEnabled) {
		replaceMode = saveEnabled;

		if (toolMode == 2)
			if (miniFilterPanel != null)
				miniFilterPanel.hidePanel();

		if (!saveEnabled) {
			if (playbackFilter.getItemCount() < DeviceCapability.getInstance().getMaxLayers()) {
				closePanel();
				activity.openProductSearch(pickerListener);
			} else {
				activity.showErrorResource(R.string.error_max_layer_reached);
			}
		} else {
			closePanel();
			activity.openProductSearch(pickerListener);
		}
	}

	/**
	 * Frees everything this view allocated: players first, then the three bitmaps, then the native
	 * mask filter and mats. After this the filter holds no items.
	 */
	@Override
	public void onApply() {
		super.onApply();

        releasePlayers();

		if (sourceBitmap != null && !sourceBitmap.isRecycled())
			sourceBitmap.recycle();

		if (scaledBitmap != null && !scaledBitmap.isRecycled())
			scaledBitmap.recycle();

		if (edgeMaskBitmap != null && !edgeMaskBitmap.isRecycled())
			edgeMaskBitmap.recycle();

		if (edgeMaskFilter != null)
			edgeMaskFilter.release();

		if (edgeMaskMat != null)
			edgeMaskMat.release();

		if (grayMat != null)
			grayMat.release();

		if (tmpMat != null)
			tmpMat.release();
	}

	/**
	 * Stores the picked filter's enum ordinal on the current layer and refreshes it. With no layer
	 * selected the pick is ignored.
	 */
	@Override
	public void onFilter(Filters.Filter effect) {
        if (currentLayer != null) {
            currentLayer.setValue(effect.getType().ordinal());
            notifyLayerChanged();
        }
    }

    public ImageFilter getGpuFilter() {
        return playbackFilter;
    }

    /**
     * The outline is drawn only after a layer has loaded, while one is selected and while playback
     * is paused.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!initialized) return;

        if (currentLayer == null || isPlaying) return;
        drawLayerOutline(canvas, currentLayer.transform);
    }

	/**
	 * Maps the quad's corners, stored as fractions of the image size, to view pixels and joins
	 * them in order 0-1-2-3-0. Nothing is drawn in eraser mode.
	 */
	private void drawLayerOutline(Canvas canvas, QuadShape shape) {
		if (toolMode == 1) return;

		// The image centre moves by the eraser pan, in half-view units. Screen y grows downward,
		// hence the minus.
		float centreX = centerX + viewTransform.computeOffsetX() * (viewWidth / 2f);
		float centreY = centerY - viewTransform.computeOffsetY() * (viewHeight / 2f);

		// With the 640x360 example at zoom 1, left = 540 - 320 / 0.593 = 0 and top = 750 - 180 /
		// 0.593, about 446. A corner at (0.5, 0.5) lands near (540, 750).
		float left = centreX - (imageWidth / 2f) * zoom / fitScaleX;
		float top = centreY - (imageHeight / 2f) * zoom / fitScaleY;

		Point p0 = shape.getPoints().get(0);
		Point p1 = shape.getPoints().get(1);
		Point p2 = shape.getPoints().get(2);
		Point p3 = shape.getPoints().get(3);

		float x0 = (float) p0.x * displayWidth * zoom + left;
		float y0 = (float) p0.y * displayHeight * zoom + top;
		float x1 = (float) p1.x * displayWidth * zoom + left;
		float x2 = (float) p2.x * displayWidth * zoom + left;
		float x3 = left + (float) p3.x * displayWidth * zoom;
		float y1 = (float) p1.y * displayHeight * zoom + top;
		float y2 = (float) p2.y * displayHeight * zoom + top;
		float y3 = top + (float) p3.y * displayHeight * zoom;

		// four edges of the quad as line segments
		linePoints[0] = x0;
		linePoints[1] = y0;
		linePoints[2] = x1;
		linePoints[3] = y1;
		linePoints[4] = x1;
		linePoints[5] = y1;
		linePoints[6] = x2;
		linePoints[7] = y2;
		linePoints[8] = x2;
		linePoints[9] = y2;
		linePoints[10] = x3;
		linePoints[11] = y3;
		linePoints[12] = x3;
		linePoints[13] = y3;
		linePoints[14] = x0;
		linePoints[15] = y0;
		canvas.drawLines(linePoints, linePaint);

		// Corner handles appear only in pan mode, where findLayerAt can grab them.
		if (touchMode == TouchMode.TOUCH_PAN) {
			canvas.drawCircle(x0, y0, handleRadius, handlePaint);
			canvas.drawCircle(x1, y1, handleRadius, handlePaint);
			canvas.drawCircle(x2, y2, handleRadius, handlePaint);
			canvas.drawCircle(x3, y3, handleRadius, handlePaint);
		}
	}

	/**
	 * Uploads the current mask bitmap to the filter and redraws. Callers convert the mat into
	 * edgeMaskBitmap first.
	 */
	private void applyMaskToFilter() {
		playbackFilter.setMaskTexture(edgeMaskBitmap);
		gpuImageView.requestRender();
	}

	/**
	 * Used when zoom is switched on. The manual brush modes bring their radius slider back, and
	 * the mini filter panel is rebuilt either way.
	 */
	private void resetPanModeToDefault() {
		if (touchMode == TouchMode.MANUAL_ERASE_MODE || touchMode == TouchMode.MANUAL_SELECT_MODE) {
			((RippleEditFragment) fragment).setEdgeStrengthVisible(true);
			((RippleEditFragment) fragment).showRadiusSeekBar(this, getBrushRadiusProgress(), true);
		}

		showMiniFilterPanel();
	}

	/**
	 * Maps slider progress 0-100 to a radius of 1-20. Both ends are fixed, 0 gives 1 and 100 gives
	 * 20; in between, progress 37 gives ceil(7.4) = 8. The filter is only updated when the radius
	 * changes.
	 */
	@Override
    public void onValue(int progress) {
        brushRadiusProgress = progress;
        int radius;

        if (progress == 0)
            radius = 1;
        else if (progress == 100)
            radius = 20;
        else
            radius = (int) Math.ceil((progress * 20f / 100f));

        if (brushRadius != radius)
            setBrushRadius(radius);
    }

    /**
     * Same mapping for edge strength. For example, count 50 gives ceil(10.0) = 10.
     */
    @Override
    public void onCount(int count) {
        edgeStrengthProgress = count;
        int strength;

        if (count == 0)
            strength = 1;
        else if (count == 100)
            strength = 20;
        else
            strength = (int) Math.ceil((count * 20f / 100f));

        if (edgeStrength != strength)
            setEdgeStrength(strength);
    }

    /**
     * Zooming on switches to zoom mode. Zooming off goes back to the remembered brush mode.
     */
    @Override
    public void toggleZoom() {
        super.toggleZoom();

        if (isZoom()) {
            touchMode = TouchMode.TOUCH_ZOOM;

            resetPanModeToDefault();
            invalidate();
        } else {
            touchMode = defaultTouchMode;
        }
    }

	/**
	 * Toggles pan mode and returns whether it is now on. Entering pan remembers the current mode,
	 * clears the tool selection and pauses playback. Leaving pan restores the remembered mode in
	 * the tool strip.
	 */
	@Override
	public boolean hasOverlay() {
        if (touchMode == TouchMode.TOUCH_PAN) {
            touchMode = defaultTouchMode;
			controlTools.restoreZoomSelection();
            controlTools.setSelectedTouchMode(touchMode);
        } else {
            defaultTouchMode = touchMode;
            touchMode = TouchMode.TOUCH_PAN;
			controlTools.clearSelection();
            closePanel();
        }

        invalidate();
		return touchMode == TouchMode.TOUCH_PAN;
    }

	/**
	 * Leaves pan mode if it is active. Either way it syncs the fragment's pan button with the mode
	 * in effect.
	 */
	public void resetPanMode() {
		if (touchMode == TouchMode.TOUCH_PAN) {
			touchMode = defaultTouchMode;
			controlTools.restoreZoomSelection();
			controlTools.setSelectedTouchMode(touchMode);
		}

		((RippleEditFragment) fragment).setPanSelected(touchMode == TouchMode.TOUCH_PAN);
		invalidate();
	}

	public int getEdgeStrengthProgress() {
		return edgeStrengthProgress;
	}

	public int getBrushRadiusProgress() {
		return brushRadiusProgress;
	}

	private boolean isEraserActive() {
		return toolMode == 1;
	}

	/**
	 * Same add-or-replace picker flow as setSaveEnabled. It first hides the mini filter panel when
	 * that panel is the active tool.
	 */
	@Override
	public void setRefreshEnabled(boolean refreshEnabled) {
		replaceMode = refreshEnabled;

		if (isMiniPanelActive())
			miniFilterPanel.hidePanel();

		if (!refreshEnabled) {
			// Same add-or-replace rule as setSaveEnabled, through the overlay store.
			if (playbackFilter.getItemCount() < DeviceCapability.getInstance().getMaxLayers()) {
				closePanel();
				activity.openProductSearch(pickerListener);
			} else {
				activity.showErrorResource(R.string.error_max_layer_reached);
			}
		} else {
			closePanel();
			activity.openProductSearch(pickerListener);
		}
	}

	/**
	 * Also keeps the menu and mask erasing in step with playback.
	 */
	private void setPlayPauseUI(boolean isPlaying) {
        ((RippleEditFragment) fragment).updatePlayIcon(isPlaying);
		// The disable overlay covers the menu while playing, or while the selected layer is muted.
		if (currentLayer != null)
			disableOverlayView.setVisibility(isPlaying || currentLayer.muted ? View.VISIBLE : View.GONE);
		else
			disableOverlayView.setVisibility(isPlaying ? View.VISIBLE : View.GONE);

		if (toolMode == 2)
			if (miniFilterPanel != null)
				miniFilterPanel.hidePanel();

		// Mask erasing pauses during playback and resumes when playback stops.
		if (isEraserActive())
			setEraserMode(isPlaying ? 0.0f : 1.0f);
	}

	/**
	 * Adds a new layer for the video path. An empty path is ignored, and so is a null item from
	 * createVideoItem. The filter gets fresh shaders and is set on the GPU view before the item is
	 * added.
	 */
	public void addVideoWithStickers(String path, Stickers holder, int effIndex) {
		if (TextUtils.isEmpty(path)) return;

		MultiTextureFilter.VideoItem videoItem = playbackFilter.createVideoItem(activity, path);
		if (videoItem != null) {
			videoItem.effectHolder = holder;
			videoItem.setFilterIndex(effIndex);

			// The item is added asynchronously. The code in onItemReady then runs with a surface
			// texture already available on the item.
			playbackFilter.updateShaders();
			gpuImageView.setFilter(playbackFilter);

			playbackFilter.addVideoItemAsync(videoItem, new MultiTextureFilter.ItemCallback() {
				@Override
				public void onItemReady(MultiTextureFilter.TextureItem item) {
					MultiTextureFilter.VideoItem videoItem = (MultiTextureFilter.VideoItem) item;

					updateFrameTexture();
					// Frames from this layer's texture now call onFrameAvailable.
					videoItem.surfaceTexture.setOnFrameAvailableListener(OverlayVideoView.this);
					videoItem.effectHolder = holder;
					videoItem.setFilterIndex(effIndex);

					try {
						// A non-silent prepare starts playback and switches the menu to the layer
						// tools. The new item then becomes current and gets the shared mask
						// texture.
						preparePlayer(videoItem, false);
						playbackFilter.setMaskTexture(edgeMaskBitmap);
						initialized = true;
						currentLayer = item;
						notifyLayerChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Silent prepare for every item after an export, which released them all. Each item is cast to
	 * a video item.
	 */
	private void prepareAllPlayers() {
		for (MultiTextureFilter.TextureItem item : playbackFilter.getItems()) {
			preparePlayer((MultiTextureFilter.VideoItem) item, true);
		}
	}

	/**
	 * Gives the item a new player that draws into its surface texture. The player is stored on the
	 * item before prepareAsync, so pause and release calls can reach it while it prepares.
	 */
	private void preparePlayer(final MultiTextureFilter.VideoItem item, final boolean silent) {
		try {
            item.paused = false;
            final MediaPlayer player = new MediaPlayer();
			final Surface surface = new Surface(item.surfaceTexture);
			player.setSurface(surface);
			surface.release();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(activity, Uri.parse(item.path), null);
			player.setLooping(false);
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					frameReadyFlag = true;
					gpuImageView.setRenderEnabled(true);

					// A silent prepare only marks a frame ready. The non-silent path also starts
					// playback 2000 ms in and selects the layer tools tab.
					if (!silent) {
						player.start();
						player.seekTo(getThumbPos());
						closePanel();
						((RippleEditFragment) fragment).setLayerVisible(true);
						((RippleEditFragment) fragment).updateActionBarIcons(true);
						((RippleEditFragment) fragment).setPlayVisible(true);
						((RippleEditFragment) fragment).setPanVisible(true);
						setPlayPauseUI(isPlaying);

						toolMode = 0;
						controlButtons.setSelectedIndex(toolMode);
						showToolPanel();
                        showLayerPanel();
					}
				}
			});
			// Looping is done by hand: a finished clip restarts only while the editor is playing.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (isPlaying) {
						player.start();
					}
				}
			});
			// Returning false marks the error as unhandled, and MediaPlayer then calls the
			// completion listener.
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					return false;
				}
			});
			item.mediaPlayer = player;
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs after an export succeeds or fails. It clears the recording flags and gives every layer
	 * a new, silently prepared player in place of the ones released before export.
	 */
	private void resetRecordingState() {
		gpuImageView.setRecording(false);

		recording = false;
		recordingPrepared = false;

		prepareAllPlayers();
	}

	/**
	 * Stops and releases every layer player and the audio player, then clears the filter's items.
	 * It is used when the editor is closed through onApply.
	 */
	public void releasePlayers() {
		try {
            isPlaying = false;

            for (MultiTextureFilter.TextureItem item : playbackFilter.getItems()) {
                if (!item.isVideo()) continue;

                MultiTextureFilter.VideoItem videoItem = (MultiTextureFilter.VideoItem) item;

                if (videoItem.mediaPlayer != null && videoItem.mediaPlayer.isPlaying()) {
					videoItem.mediaPlayer.stop();
				}

                if (videoItem.mediaPlayer != null) {
                    videoItem.mediaPlayer.release();
                }
            }

            if (isOverlayAudioPlaying()) {
                audioPlayer.stop();
            }

            if (audioPlayer != null) {
                audioPlayer.release();
            }

            playbackFilter.clearItems();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	@Override
	public void setTouchLocked(boolean lock) {

	}

	@Override
	public void setCurrentIndex(int currentIndex) {

	}

	/**
	 * Runs on every picked video. It switches the menu to the options row and hides undo and redo.
	 * The native mask is built only once; later calls return at the bitmap check.
	 */
	private void prepareMaskFilter() {
		isZoomEnabled = false;
		contentView.findViewById(R.id.optionLayout).setVisibility(View.VISIBLE);
		contentView.findViewById(R.id.addLayout).setVisibility(View.GONE);

		if (controlTools != null)
			controlTools.setSelectedTouchMode(touchMode);

		((RippleEditFragment) fragment).setUndoVisible(false);
		((RippleEditFragment) fragment).setRedoVisible(false);

		if (edgeMaskBitmap != null) return;

		edgeMaskMat = new Mat();
		tmpMat = new Mat();
		Mat rgba = new Mat();
		// The mask filter works on a three-channel copy of the scaled image, converted from the
		// RGBA bitmap.
		Utils.bitmapToMat(scaledBitmap, rgba);
		grayMat = new Mat();
		Imgproc.cvtColor(rgba, grayMat, Imgproc.COLOR_RGBA2RGB);
		rgba.release();
		edgeMaskBitmap = Bitmap.createBitmap(
				scaledBitmap.getWidth(),
				scaledBitmap.getHeight(),
				AppUtils.getBitmapConfig(scaledBitmap)
		);
		if (edgeMaskFilter != null) {
			edgeMaskFilter = null;
		}
		if (edgeMaskFilter == null) {
			edgeMaskFilter = new EdgePreservingMaskFilter();
			edgeMaskFilter.setImage(grayMat);
			// The mask starts filled with 255 at every pixel. The brush radius is scaled by the
			// square root of the zoom.
			edgeMaskFilter.fillMask(255);
			edgeMaskFilter.setEdgeAware(true);
			edgeMaskFilter.setBrushRadius(brushRadius, (float) Math.sqrt(zoom));
			edgeMaskFilter.setEdgeStrength(edgeStrength);
		}
		// The mat is sized rows by cols, that is height by width, to match the bitmap. It is then
		// filled from the filter and copied into the bitmap.
		edgeMaskMat.create(edgeMaskBitmap.getHeight(), edgeMaskBitmap.getWidth(), CvType.CV_8UC1);
		edgeMaskFilter.getMask(edgeMaskMat);
		tmpMat.create(edgeMaskMat.rows(), edgeMaskMat.cols(), CvType.CV_8UC4);
		Imgproc.cvtColor(edgeMaskMat, tmpMat, Imgproc.COLOR_GRAY2BGRA);
		Utils.matToBitmap(edgeMaskMat, edgeMaskBitmap);
	}

	/**
	 * Returns true when the counter is a multiple of 3, before incrementing it. onFrameAvailable
	 * also increments the counter, so which calls get sampled shifts as frames arrive.
	 */
	private boolean isFrameSampled() {
		final boolean shouldRender = frameCounter % 3f == 0;
		frameCounter++;
		return shouldRender;
	}

	/**
	 * Renders once after any player finishes preparing, using the one-shot flag, and then on every
	 * frame from layer 0's texture. Frames from other layers do not request a render by
	 * themselves.
	 */
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (playbackFilter.getItemCount() <= 0) return;

        if (frameReadyFlag || overlaySurfaceTexture == surfaceTexture) {
            frameReadyFlag = false;
			gpuImageView.setRenderEnabled(true);
			gpuImageView.requestRender();
		}

        frameCounter++;
    }

    /**
     * Keeps the value used in setup and, once the mask filter exists, passes it on scaled by
     * sqrt(zoom). At zoom 2.25 the scale is 1.5.
     */
    public void setBrushRadius(int radius) {
        brushRadius = radius;
        if (edgeMaskFilter != null)
            edgeMaskFilter.setBrushRadius(brushRadius, (float) Math.sqrt(zoom));
    }

    public void setEdgeStrength(int strength) {
        edgeStrength = strength;
        if (edgeMaskFilter != null)
        edgeMaskFilter.setEdgeStrength(edgeStrength);
    }

    /**
     * Copies the filter's mask into the bitmap and uploads it. Used after undo and redo.
     */
    private void applyMaskAndRender() {
        edgeMaskFilter.getMask(edgeMaskMat);

        // On Marshmallow and later the single-channel mat is copied straight into the bitmap.
        // Older versions first expand it to four-channel BGRA in tmpMat and release that
        // afterwards.
        if (AppUtils.isAtLeastMarshmallow()) {
            Utils.matToBitmap(edgeMaskMat, edgeMaskBitmap);
        } else {
            tmpMat.create(edgeMaskMat.rows(), edgeMaskMat.cols(), CvType.CV_8UC4);
            Imgproc.cvtColor(edgeMaskMat, tmpMat, Imgproc.COLOR_GRAY2BGRA);
            Utils.matToBitmap(tmpMat, edgeMaskBitmap);
            tmpMat.release();
        }

        applyMaskToFilter();
    }

    /**
     * Same mat-to-bitmap step as applyMaskAndRender, without reading the filter or uploading the
     * texture.
     */
    private void applyMaskToBitmap() {
        if (AppUtils.isAtLeastMarshmallow()) {
            Utils.matToBitmap(edgeMaskMat, edgeMaskBitmap);
        } else {
            tmpMat.create(edgeMaskMat.rows(), edgeMaskMat.cols(), CvType.CV_8UC4);
            Imgproc.cvtColor(edgeMaskMat, tmpMat, Imgproc.COLOR_GRAY2BGRA);
            Utils.matToBitmap(tmpMat, edgeMaskBitmap);
            tmpMat.release();
        }
    }

	/**
	 * Applies one brush dab at a view point. Touches outside the image's current screen rectangle
	 * are ignored.
	 */
	private void paintMaskAt(float x, float y) {
        // current screen position of image top-left
		float centreX = centerX + viewTransform.computeOffsetX() * (viewWidth / 2f);
		float centreY = centerY - viewTransform.computeOffsetY() * (viewHeight / 2f);

        float left = centreX - (imageWidth / 2f) * zoom / fitScaleX;
        float top = centreY - (imageHeight / 2f) * zoom / fitScaleY;

        if (x < left || y < top ||
                x > centreX + (imageWidth / 2f) * zoom / fitScaleX ||
                y > centreY + (imageHeight / 2f) * zoom / fitScaleY) {
            return;
        }

        // View pixels become image pixels. In the 640x360 example, touch (540, 750) gives sx = 540
        // * 0.593 = 320 and sy = about 304 * 0.593 = 180, the image centre.
        float sx = (x - left) / zoom * fitScaleX;
        float sy = (y - top) / zoom * fitScaleY;

		switch (touchMode) {
			case MANUAL_ERASE_MODE:
                edgeMaskFilter.manualErase(sx, sy);
                break;

			case MANUAL_SELECT_MODE:
                edgeMaskFilter.manualSelect(sx, sy);
                break;

			case TOUCH_MAGIC_ERASE:
                edgeMaskFilter.magicErase(sx, sy);
                break;

			case TOUCH_MAGIC_BRUSH:
                edgeMaskFilter.magicBrush(sx, sy);
                break;
        }

        // After each dab the whole mask is copied back and uploaded, so the preview follows the
        // finger.
        edgeMaskFilter.getMask(edgeMaskMat);

        if (AppUtils.isAtLeastMarshmallow()) {
            Utils.matToBitmap(edgeMaskMat, edgeMaskBitmap);
        } else {
            tmpMat.create(edgeMaskMat.rows(), edgeMaskMat.cols(), CvType.CV_8UC4);
            Imgproc.cvtColor(edgeMaskMat, tmpMat, Imgproc.COLOR_GRAY2BGRA);
            Utils.matToBitmap(tmpMat, edgeMaskBitmap);
            tmpMat.release();
        }

        playbackFilter.setMaskTexture(edgeMaskBitmap);
        gpuImageView.requestRender();
    }

    /**
     * Called when a second finger lands mid-stroke. The filter's revertStroke writes into
     * edgeMaskMat, and the result is pushed to the bitmap and texture before the pinch takes over.
     */
    private void finishStroke() {
        touching = false;
        if (edgeMaskFilter != null) {
            edgeMaskFilter.revertStroke(edgeMaskMat);
            applyMaskToBitmap();
            applyMaskToFilter();
        }
    }

    /**
     * Touches are ignored while playing or with no layer selected. Returning false lets them pass
     * through.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (isPlaying || currentLayer == null)
            return false;

        // The first pass only tracks multi-touch state, before the pinch detector and the main
        // switch see the event.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
			case MotionEvent.ACTION_DOWN:
				touching = true;
				break;

            case MotionEvent.ACTION_UP:
                // A gesture that used two fingers ends here. It commits no mask stroke and changes
                // no pan.
                if (multiTouch) {
                    multiTouch = false;
                    touching = false;
                    return true;
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouch = true;
                finishStroke();
                break;
        }

        // Every event reaches the pinch detector, which can rotate or scale the layer, zoom the
        // mask view, or select on tap.
        scaleDetector.onTouchEvent(event);

        switch (event.getAction() & event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				touching = true;
				touchDownX = event.getX();
				touchDownY = event.getY();
				activePointerId = event.getPointerId(0);

				// tapMode is false here, so only a corner handle hit in pan mode is recorded. The
				// selected layer stays as it was.
				currentLayer = findLayerAt(touchDownX, touchDownY, false);
				break;

            case MotionEvent.ACTION_MOVE:
                if (!touching)
                    return true;

                // The tracked pointer can be missing from this event. The move is then skipped.
                int pointerIndex = event.findPointerIndex(activePointerId);
				if (pointerIndex == -1)
					break;

                float touchX = event.getX(pointerIndex);
				float touchY = event.getY(pointerIndex);

                if (isEraserActive()) {
					// In eraser mode a zoom-mode or two-finger drag pans the view. The offset is
					// measured from the touch-down point, so each event sets the absolute pan of
					// this drag.
					if (touchMode == TouchMode.TOUCH_ZOOM || multiTouch) {
						// deltaY is down-minus-current, so moving the finger up gives a positive
						// value.
						final float deltaX = touchX - touchDownX;
						final float deltaY = touchDownY - touchY;
						panX = viewTransform.getTextureX(deltaX);
						panY = viewTransform.getTextureY(deltaY);
						gpuImageView.setTransform(zoom, panX, panY);
						gpuImageView.requestRender();
						invalidate();
					} else {
						// Any other eraser drag paints at the event's primary coordinates.
						paintMaskAt(event.getX(), event.getY());
					}
				} else {
					// Outside eraser mode the drag moves the selected layer. Deltas are
					// incremental because touchDownX/Y are advanced after each move.
					float dx = (touchX - touchDownX);
					float dy = (touchY - touchDownY) / zoom;

                    // Converts to fractions of the view: at zoom 1, a 108 px move in a 1080 px
                    // wide view gives 0.1.
                    float ndcDx = dx / zoom / viewWidth;
                    float ndcDy = dy / viewHeight;

                    // selectedPointIndex is -1 unless a corner handle was hit on touch-down.
                    currentLayer.transform.translate(ndcDx, ndcDy, selectedPointIndex);
                    layerDirty = false;
                    playbackFilter.addItemAndRefresh(currentLayer); // updates PlaybackFilter
					shouldRedrawFrame(true);
					touchDownX = touchX;
					touchDownY = touchY;
				}
				break;

			case MotionEvent.ACTION_UP:
                if (!touching)
                    return true;

				activePointerId = -1;

                // Ending an eraser drag either commits the pan to viewTransform or closes the mask
                // stroke. Closing a stroke also refreshes the undo and redo highlights.
                if (isEraserActive()) {
					if (touchMode == TouchMode.TOUCH_ZOOM || multiTouch) {
						viewTransform.setTranslation(panX, panY);
					} else if (playbackFilter.getItemCount() > 0) {
                        edgeMaskFilter.endStroke();
                        ((RippleEditFragment) fragment).setRedoSelected(edgeMaskFilter.canRedo());
                        ((RippleEditFragment) fragment).setUndoSelected(edgeMaskFilter.canUndo());
                    }
                }

				break;

			case MotionEvent.ACTION_CANCEL:
				activePointerId = -1;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				touching = false;
				break;

			case MotionEvent.ACTION_POINTER_UP:
				if (!touching)
					return true;
				break;
		}

		return true;
	}

	/**
	 * Maps a view point to image pixels, then hit-tests. In pan mode it checks the current layer's
	 * corner handles. In tap mode, with no handle hit, it checks every layer's bounding box. It
	 * returns currentLayer, possibly updated.
	 */
	private MultiTextureFilter.TextureItem findLayerAt(float screenX, float screenY, boolean tapMode) {
        float centreX = centerX + viewTransform.computeOffsetX() * (viewWidth / 2f);
		float centreY = centerY - viewTransform.computeOffsetY() * (viewHeight / 2f);

        float left = centreX - (imageWidth / 2f) * zoom / fitScaleX;
        float top  = centreY - (imageHeight / 2f) * zoom / fitScaleY;

        float x = (screenX - left) / zoom * fitScaleX;
        float y = (screenY - top) / zoom * fitScaleY;

        // Reset on every call, so a touch that misses the handles drags the whole layer.
        selectedPointIndex = -1;
        if (touchMode == TouchMode.TOUCH_PAN) {
			QuadShape shape = currentLayer.transform;
			// Handle boxes have a half-size of handleRadius * 8 / zoom image pixels: 15 * 8 = 120
			// at zoom 1. If boxes overlap, the highest matching index wins.
			double hitScale = 8.0 / zoom;

			for (int i = 0; i < shape.getPoints().size(); i ++) {
				Point p = shape.getPoints().get(i);
				double left2   = p.x * imageWidth + handleRadius * hitScale;
				double right2  = p.x * imageWidth - handleRadius * hitScale;
				double bottom2 = p.y * imageHeight + handleRadius * hitScale;
				double top2    = p.y * imageHeight - handleRadius * hitScale;

				if (left2 >= x && bottom2 >= y && right2 <= x && top2 <= y) {
					selectedPointIndex = i;
				}
			}
		}

		// Checked from the last item to the first, which the loop treats as top-most first. The
		// first layer whose axis-aligned box around its four corners contains the point becomes
		// current. With no hit the selection is kept.
		if (tapMode && selectedPointIndex == -1) {
            // iterate top-most first (reverse)
            for (int i = playbackFilter.getItems().size() - 1; i >= 0; i--) {
                MultiTextureFilter.TextureItem item = playbackFilter.getItem(i);
                ArrayList<Point> points = item.transform.getPoints();

                double minX1 = points.get(0).x * imageWidth;
                double minY1 = points.get(0).y * imageHeight;
                double maxX1 = points.get(1).x * imageWidth;
                double maxY1 = points.get(1).y * imageHeight;
                double minX2 = points.get(2).x * imageWidth;
                double minY2 = points.get(2).y * imageHeight;
                double maxX2 = points.get(3).x * imageWidth;
                double maxY2 = points.get(3).y * imageHeight;

                double right = Math.max(Math.max(minX1, maxX1), Math.max(minX2, maxX2));
                double left2 = Math.min(Math.min(minX1, maxX1), Math.min(minX2, maxX2));

                if (x >= left2 && x <= right) {
                    double top2 = Math.max(Math.max(minY1, maxY1), Math.max(minY2, maxY2));
                    double bottom = Math.min(Math.min(minY1, maxY1), Math.min(minY2, maxY2));

                    if (y >= bottom && y <= top2) {
                        currentLayer = item;
                        break;
                    }
                }
            }
        }

        return currentLayer;
    }

    /**
     * Pushes the current layer's settings to the filter and redraws.
     */
    @Override
    public void notifyLayerChanged() {
        layerDirty = false;
        playbackFilter.addItemAndRefresh(currentLayer);
        gpuImageView.requestRender();
    }

    /**
     * Steps the mask back one stroke and updates the undo and redo highlights. When no further
     * undo remains, the mask is refilled to 255 everywhere before upload.
     */
    @Override
    public void onHide() {
        if (edgeMaskFilter.canUndo()) {
            edgeMaskFilter.undo();
            ((RippleEditFragment) fragment).setUndoSelected(edgeMaskFilter.canUndo());
            ((RippleEditFragment) fragment).setRedoSelected(edgeMaskFilter.canRedo());
            if (!edgeMaskFilter.canUndo()) {
                edgeMaskFilter.fillMask(255);
            }
            applyMaskAndRender();
        }
    }

    /**
     * Replays one undone mask stroke, then updates the highlights and uploads the mask.
     */
    @Override
    public void onShow() {
        if (edgeMaskFilter.canRedo()) {
            edgeMaskFilter.redo();
            ((RippleEditFragment) fragment).setUndoSelected(edgeMaskFilter.canUndo());
            ((RippleEditFragment) fragment).setRedoSelected(edgeMaskFilter.canRedo());
            applyMaskAndRender();
        }
    }

    @Override
    public boolean isSaved() {
        return layerDirty;
    }

    /**
     * Does nothing without video layers. Otherwise it pauses playback and shows a new save and
     * share sheet sized from the original bitmap, dismissing any sheet still open.
     */
    @Override
 	public void onDeactivated() {
		if (!playbackFilter.hasVideoItems()) {
            return;
        }

        pendingCompetition = null;
        closePanel();

        if (saveShareSheet != null && saveShareSheet.isShowing() && !activity.isFinishing())
            saveShareSheet.dismiss();

        saveShareSheet = new SaveShareBottomSheet(activity, sourceBitmap.getWidth(), sourceBitmap.getHeight(), this);

        if (!activity.isFinishing())
             saveShareSheet.show();
    }

    /**
     * The sheet calls this with the chosen size. A 721x405 request becomes 720x404.
     */
    @Override
    public void onVideoExport(VideoGPUImageView gpu, int size, int percentage, int width, int height, boolean pip) {
        width = width % 2 == 0 ? width : width - 1; // must be even
        height = height % 2 == 0 ? height : height - 1; // must be even

        exportWidth = width;
        exportHeight = height;

        prepareRecording();
        if (saveShareSheet != null && saveShareSheet.isShowing() && !activity.isFinishing())
            saveShareSheet.dismiss();
    }

    /**
     * Works as a play and pause toggle and returns the new state. Pausing pauses each layer and
     * rewinds the separate audio. Playing first leaves pan mode, restarts stopped layers from 0
     * and resumes paused audio.
     */
    @Override
	public boolean canSwitchTool() {
		for (MultiTextureFilter.TextureItem item : playbackFilter.getItems()) {
            if (!item.isVideo()) continue;

            MultiTextureFilter.VideoItem videoItem = (MultiTextureFilter.VideoItem) item;
			if (isPlaying) {
				if (videoItem.mediaPlayer.isPlaying()) {
					videoItem.mediaPlayer.pause();
				}

                if (isOverlayAudioPlaying()) {
                    audioPlayer.pause();
                    audioPlayer.seekTo(0);
                }
            } else {
                resetPanMode();

                gpuImageView.setRenderEnabled(true);

                if (!videoItem.mediaPlayer.isPlaying()) {
					videoItem.mediaPlayer.seekTo(0);
					videoItem.mediaPlayer.start();
				}

                if (isOverlayAudioPaused()) {
                    audioPlayer.start();
                }
            }
		}

		// The flag flips after the players are handled. setPlayPauseUI then updates the overlay
		// and mask erasing.
		isPlaying = !isPlaying;

		setPlayPauseUI(isPlaying);

		invalidate();
		return isPlaying;
	}

	/**
	 * Both helpers need a picked audio URI and a live audio player before they query its state.
	 */
	private boolean isOverlayAudioPlaying() {
		return hasOverlayAudio() && audioPlayer.isPlaying();
	}

	private boolean isOverlayAudioPaused() {
		return hasOverlayAudio() && !audioPlayer.isPlaying();
	}

	private boolean hasOverlayAudio() {
		return overlayAudioUri != null && audioPlayer != null;
	}

	/**
	 * Pauses every layer player and the separate audio and clears isPlaying. Most mode and layer
	 * changes call it first, so they run with playback paused.
	 */
	@Override
    public void closePanel() {
        isPlaying = false;

        try {
            for (MultiTextureFilter.TextureItem item : playbackFilter.getItems()) {
                if (!item.isVideo()) continue;

                MultiTextureFilter.VideoItem videoItem = (MultiTextureFilter.VideoItem) item;
                if (videoItem.mediaPlayer != null && videoItem.mediaPlayer.isPlaying()) {
                    videoItem.mediaPlayer.pause();
                }

                if (isOverlayAudioPlaying()) {
                    audioPlayer.pause();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setPlayPauseUI(isPlaying);
    }

    @Override
	public void onPause() {
		super.onPause();

		closePanel();
	}

	/**
	 * Starts an export once: it pauses playback, sets the base image, registers this view as the
	 * recorder listener and turns recording on, then shows a progress dialog. The export itself
	 * begins in onRecordingStarted.
	 */
	private void prepareRecording() {
		if (recordingPrepared) return;

		closePanel();
		recordingPrepared = true;
		recording = false;

		gpuImageView.setImage(scaledBitmap);
		gpuImageView.setRecorderListener(this);
		gpuImageView.setRecording(true);
		gpuImageView.requestRender();

		activity.showProgressDialog(false, false, activity.getString(R.string.recording_message));
	}

	/**
	 * Runs at most once per export. It sets up the blend renderer with the base image, mask and
	 * layer filter at the export size, then hands the layer files to ExportBuilder.
	 */
	@Override
	public void onRecordingStarted(EGLContext context, int size) {
		if (recording) return;

		recording = true;

		activity.showProgressDialog(true, false,
				activity.getResources().getString(R.string.recording_message));

		BlendRenderer renderer = new BlendRenderer();
		final File outputFile = AppUtils.createTempVideoFile(false);

		// Scaled copy of the mask at export size. It is recycled when the export completes.
		final Bitmap thumbnail = Bitmap.createScaledBitmap(edgeMaskBitmap, exportWidth, exportHeight, false);

		renderer.setInputBitmap(scaledBitmap);
		renderer.setMaskBitmap(edgeMaskBitmap);
        renderer.configure(playbackFilter, exportWidth, exportHeight);

        // Every item is cast to a video item to read its source path. The paths are collected
        // before the players are released.
        ArrayList<String> paths = new ArrayList<>();
        for (MultiTextureFilter.TextureItem item : playbackFilter.getItems())
            paths.add(((MultiTextureFilter.VideoItem) item).path);

        // All layer players are released before the export starts. resetRecordingState prepares
        // new ones afterwards.
        releaseAllPlayers();

        // Source audio is kept only while sound is on and no separate track was picked.
        new ExportBuilder(paths,
            outputFile.getAbsolutePath()
        ).setRenderer(renderer)
        .setBitrate(1000000)
        .setIncludeAudio(soundOn && !hasOverlayAudio())
        .setSize(exportWidth, exportHeight)
        .setListener(new ExportBuilder.ExportListener() {
			@Override
			public void onProgress(final double progress) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Progress is shown as a whole percent, 0.42 becoming 42. The final 1.0 is
						// skipped and the dialog is closed on completion.
						if (progress < 1.0) {
							activity.showProgressValue((int) (progress * 100.0));
						}
					}
				});
			}

			@Override
			public void onComplete() {
				// The application's pending flag is cleared on success and set on failure.
				BaseApplication.getInstance().pending = false;

				if (thumbnail != null && !thumbnail.isRecycled())
					thumbnail.recycle();

				outputPath = outputFile.getAbsolutePath();

				// For a competition post the file is lengthened and gets its audio replaced before
				// upload.
				if (hasCompetition()) {
					outputPath = trimOutputForUpload();
				}

				// The players are rebuilt before the UI reacts, so editing can go on after the
				// save screen or upload.
				resetRecordingState();

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.hideProgress();

						// Without a competition the save screen gets the file, its size and, when
						// sound is on, the picked audio URI. With one, the path goes to onUri for
						// upload.
						if (!hasCompetition()) {
							Intent intent = new Intent(activity, SaveShareActivity.class);
							intent.putExtra("param", outputPath);
							intent.putExtra("WIDTH", exportWidth);
							intent.putExtra("HEIGHT", exportHeight);

							if (overlayAudioUri != null && soundOn)
								intent.putExtra("param1", overlayAudioUri.toString());

							intent.putExtra("param2", 5);
							activity.startActivity(intent);
						} else {
							pickerListener.onUri(Uri.parse(outputPath));
						}
					}
				});
			}

			@Override
			public void onError(Exception e) {
				// On failure the pending competition is dropped, so a later save is not uploaded
				// by mistake.
				BaseApplication.getInstance().pending = true;
				resetRecordingState();

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pendingCompetition = null;
						activity.hideProgress();
						activity.showErrorResource(R.string.generic_error);
					}
				});
				e.printStackTrace();
			}
		}).start();
    }

    /**
     * Passes a repeat duration of 5 when sync is enabled, otherwise 2, to repeatMovie. The result
     * then gets its audio replaced from the picked URI, with the mute argument set when sound is
     * off.
     */
    private String trimOutputForUpload() {
		int duration;

		if (LoginManager.getInstance().isSyncEnabled())
			duration = 5;
		else
			duration = 2;

		outputPath = MediaTrimmer.repeatMovie(outputPath, duration);
        outputPath = MediaTrimmer.replaceAudioFromUri(new File(outputPath), overlayAudioUri, !soundOn);

		return outputPath;
	}

	@Override
	public void onGifExport(VideoGPUImageView gpu, int size, boolean pip) {

	}

	/**
	 * Flips drawEnabled and returns the new value.
	 */
	@Override
	public boolean canUndo() {
		drawEnabled = !drawEnabled;

		return drawEnabled;
	}

	@Override
	public void onComplete() {
		PanelAnimator.hidePanel(fragment);
	}

	private boolean isMiniPanelActive() {
		return toolMode == 2 && miniFilterPanel != null;
	}

	@Override
	public void applyLayerPreview(MultiTextureFilter.VideoItem sourceLayer, Bitmap resultBitmap) {

	}

	/**
	 * Start offset in milliseconds for newly prepared players.
	 */
	private int getThumbPos() {
		return 2000;
	}

	private boolean drawEnabled = true;

    /**
     * One listener serves picked videos, the exported file awaiting upload, and picked audio.
     */
    private Callbacks.ImageLoadListener pickerListener = new Callbacks.ImageLoadListener() {
		@Override
		public void onUriSticker(Uri uri, Stickers stickers, int currentEffect) {
			if (uri != null) {
				frameCounter = 0;
				prepareMaskFilter();
				if (!replaceMode) {
					addVideoWithStickers(uri.toString(), stickers, currentEffect);
				} else {
					loadVideoWithStickers(uri.toString(), stickers, currentEffect);
				}
			} else {
				Toast.makeText(activity, "No Video selected..", Toast.LENGTH_SHORT).show();
			}
		}

        // Uploads the exported file with the stored caption and pending competition.
        // pendingCompetition must be non-null here.
        @Override
        public void onUri(Uri Uri) {
            if (Uri != null) {
                activity.showProgress(false, activity.getResources().getString(R.string.uploading));

                PostUploader.getInstance().uploadVideoPost(
                        "OVERLAY",
                        soundOn && overlayAudioUri != null,
                        postCaption,
                        exportWidth, exportHeight,
                        Uri.toString(),
                        pendingCompetition.getCompetitionHash(),
                        new Response.Listener<Object>() {
                            @Override
                            public void onResponse(Object response) {
                                activity.hideProgress();

                                pendingCompetition = null;
                                PostResponse postResponse = (PostResponse) response;
                                // Any status code other than 2000, or a null response, counts as
                                // failure.
                                if (postResponse == null || postResponse.getStatusCode() != 2000) {
                                    activity.showErrorResource(R.string.generic_error);
                                    return;
                                }

                                if (uploadDialog != null && uploadDialog.isShowing())
                                    uploadDialog.dismiss();

                                LightxCommunity.loadMyPosts();

                                activity.showRateDialogIfNeeded();

                                // This timestamp is what checkUploadCooldown reads.
                                AppSettings.putLong(MainApplication.getInstance(), "last_upload_timestamp", System.currentTimeMillis());
                                Toast.makeText(activity, postResponse.getDescription(), Toast.LENGTH_SHORT).show();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                activity.hideProgress();

                                pendingCompetition = null;
                                Toast.makeText(activity, activity.getResources().getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                            }
                        });
			}
		}

        // Adds the picked video as a new layer that copies the current layer's effect holder and
        // filter index. A layer must already be selected.
        @Override
        public void onUriNameScale(Uri Uri, String name, float scale) {
            if (Uri != null) {
                frameCounter = 0;

                prepareMaskFilter();

                addVideoWithStickers(
                        Uri.toString(),
                        (Stickers) ((MultiTextureFilter.VideoItem) currentLayer).effectHolder,
                        ((MultiTextureFilter.VideoItem) currentLayer).getFilterIndex()
                );
            } else {
                Toast.makeText(activity, "No Video selected..", Toast.LENGTH_SHORT).show();
            }
        }

        // Stores the picked audio URI and rebuilds the audio player for it. A null URI is ignored.
        @Override
        public void onUriNameFailed(Uri Uri, String name) {
            if (Uri == null) return;

            overlayAudioUri = Uri;
            setupAudioPlayer();
        }
    };

    @Override
	public TouchMode getTouchMode() {
		return touchMode;
	}

    @Override
	public TouchMode getDefaultTouchMode() {
		return defaultTouchMode;
	}

    /**
     * When leaving without the unsaved-changes dialog, an interstitial is scheduled before the
     * activity finishes.
     */
    @Override
	public boolean handleBack() {
        // With layers present, the unsaved-changes dialog is shown whenever isSaved is false.
        // Otherwise the session ends and the activity finishes.
        if (playbackFilter.hasVideoItems() && !isSaved()) {
            ((RippleEditFragment) fragment).showUnsavedChangesDialog();
        } else {
            AdManager.getInstance().scheduleInterstitial();
            activity.finish();
        }

        return true;
	}

	/**
	 * Only with video layers: it pauses playback and starts the post flow.
	 */
	@Override
	public void onSaveState() {
		if (!playbackFilter.hasVideoItems()) return;

        super.onSaveState();
        closePanel();
        showPostStoryDialog();
    }

    /**
     * Needs a network connection. If the application holds a competition, a confirm dialog submits
     * to it with an empty caption. Otherwise the upload dialog supplies both the competition and
     * the caption.
     */
    public void showPostStoryDialog() {
        if (!AppUtils.isNetworkConnected()) {
			activity.showErrorResource(R.string.NETWORK_ERROR_MESSAGE);
			return;
		}

		AnalyticsManager.getInstance().trackEvent(
				"Motion", "Post Story", "Click Action"
		);

		final Competition competition = MainApplication.getInstance().getCompetition();

		if (competition != null) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity,
					R.style.CustomDialogTheme);

			alertDialogBuilder
					.setMessage(activity.getString(R.string.submit_video_for_review));

			alertDialogBuilder.setPositiveButton(activity.getString(R.string.submit),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							submitCompetition(competition, "");
						}
					});

			alertDialogBuilder.setNegativeButton(activity.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} else {
			uploadDialog = new UploadDialog(activity, new UploadDialog.UploadCallback() {
				@Override
				public void onSubmit(Competition competition, String caption) {
					submitCompetition(competition, caption);
				}
			});
			uploadDialog.show();
		}
	}

	/**
	 * The elapsed time is divided as longs, so minutes are whole. 210000 ms gives 3, which is too
	 * soon, and the message then shows (int)(5 - 3) = 2. With no stored timestamp the default 0
	 * makes the gap huge, so posting is allowed.
	 */
	public boolean checkUploadCooldown() {
		long lastPostTime = AppSettings.getLong(MainApplication.getInstance(), "last_upload_timestamp", 0L);
		float timeMinutes = (System.currentTimeMillis() - lastPostTime) / 60000L;
		boolean canPost = timeMinutes >= 5.0f;

		if (!canPost) {
			activity.showErrorMessage(
					String.format(MainApplication.getInstance().getString(R.string.upload_failure_time_msg),
							(int) (5.0f - timeMinutes)));
		}

		return canPost;
	}

	/**
	 * After the cooldown passes, stores the caption and competition, then asks for login. The
	 * export size is set once user info arrives.
	 */
	private void submitCompetition(final Competition competition, final String caption) {
		if (!checkUploadCooldown()) return;

		postCaption = caption;
		pendingCompetition = competition;

		AnalyticsManager.getInstance().trackEvent(
				"Motion", "Post Story - Competition", competition.getTitle()
		);

		activity.requireLoginWithType(new LoginManager.UserInfoCallback() {
			@Override
			public void onUserInfo(UserInfo userInfo) {
				// The area is scaled down toward 421600 pixels and never up. The scaled 640x360
				// image gives a factor under 1, clamped to 1, so it exports at 640x360. 1280x720
				// would give about 1.478 and export at 864x486.
				float factor = (float) Math.sqrt((float) (imageWidth * imageHeight) / 421600);
				if (!(factor > 1)) factor = 1;

				exportWidth = (int) (imageWidth / factor);
				exportHeight = (int) (imageHeight / factor);

				exportWidth = exportWidth % 2 == 0 ? exportWidth : exportWidth - 1; // must be even
				exportHeight = exportHeight % 2 == 0 ? exportHeight : exportHeight - 1; // must be even

				prepareRecording();
			}
		}, Constants.LoginIntentType.MOTION_POST_STORY);
	}

	@Override
	public String getScreenName() {
		return "Motion";
	}

    /**
     * Outside eraser mode, a pinch rotates and scales the current layer. In eraser mode it zooms
     * the mask view, and single taps select layers.
     */
    private class ScaleGestureHandler extends ScaleDetector.DefaultScaleListener implements ScaleDetector.ScaleListener {
		private Vector2D toVector = new Vector2D();

		private Vector2D fromVector = new Vector2D();

        /**
         * The starting finger vector is the reference for the first angle.
         */
        @Override
        public boolean onScaleBegin(ScaleDetector detector) {
            fromVector.set(detector.getVectorX(), detector.getVectorY());
            return true;
        }

        /**
         * Returns true in every case, so the detector keeps its scale factor relative to the last
         * event.
         */
        @Override
        public boolean onScale(ScaleDetector detector) {
			if (!isEraserActive()) {
                toVector.set(detector.getVectorX(), detector.getVectorY());

                // Angle between the previous and current finger vectors, so each event rotates
                // only by the change since the last one.
                float angle = Vector2D.angleBetween(fromVector, toVector);

                if (currentLayer != null) {
                    // Passes the incremental angle, the detector's scale factor and the image
                    // aspect ratio. The reference vector then moves forward to the current one.
                    currentLayer.transform.rotatePoints(angle,
                            detector.getScaleFactor(),
                            zoomScale);

                    fromVector.set(toVector.x, toVector.y);

                    layerDirty = false;
                    playbackFilter.addItemAndRefresh(currentLayer);
					shouldRedrawFrame(true);
				}
			} else {
                // Zoom is multiplied first and then capped: 2.8 * 1.2 = 3.36 becomes 3. In that
                // case the GPU transform is not updated during this event.
                zoom *= detector.getScaleFactor();

				if (zoom < 3f) {
					viewTransform.setScale(zoom);
					gpuImageView.setTransform(zoom,
							viewTransform.computeOffsetX(),
							viewTransform.computeOffsetY());
					gpuImageView.requestRender();
				} else {
                    zoom = 3f;
				}

				viewTransform.setScale(zoom);
                invalidate();
            }

            return true;
        }

        /**
         * When the pinch ends in eraser mode, zoom below 1 snaps to 1 with pan reset. The GPU
         * transform is set again, and the brush radius is sent again for the new zoom.
         */
        @Override
        public void onScaleEnd(ScaleDetector detector) {
            super.onScaleEnd(detector);

            if (isEraserActive()) {
                if (zoom < 1.0f) {
                    zoom = 1.0f;
                    viewTransform.reset();
                }

                gpuImageView.setTransform(zoom,
                        viewTransform.computeOffsetX(),
                        viewTransform.computeOffsetY());

                setBrushRadius(brushRadius);

                gpuImageView.requestRender();
            }
        }

        /**
         * A tap selects the top-most layer under the finger, then refreshes the layer list and the
         * open submenu.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            currentLayer = findLayerAt(e.getX(), e.getY(), true);

            if (layerPanel != null) {
                layerPanel.refreshLayers();
            }

            refreshSubMenu();
            return true;
        }
    }
}
