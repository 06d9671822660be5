/*
 * Hosts the cutout step: it shows one image in a GPU view, places a BlendColorView over it for
 * brush selection and passes the selection on to CropActivity. The image comes from
 * MainApplication's bitmap, scaled down for processing. Failing that, it is loaded asynchronously
 * from the IMAGE_URI intent extra. Both paths store the image in MainApplication and then build
 * the sticker view. The bottom toolbar holds the sticker view's controls, and the slider toolbar
 * is shared by the help text and the brush sliders. Next waits for the brush listener, then opens
 * CropActivity for request 1022; on RESULT_OK the cropped second bitmap becomes the main bitmap
 * and this screen finishes with RESULT_OK.
 */
package com.solderia.rippleeffectmaker.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.actionbar.ActionBarCutout;
import com.solderia.rippleeffectmaker.analytics.AnalyticsManager;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.managers.AppSettings;
import com.solderia.rippleeffectmaker.managers.BitmapUtils;
import com.solderia.rippleeffectmaker.managers.ExecutorFactory;
import com.solderia.rippleeffectmaker.opengl.GPUImage;
import com.solderia.rippleeffectmaker.opengl.GPUImageView;
import com.solderia.rippleeffectmaker.opengl.ImageFilter;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.view.CutoutView;
import com.solderia.rippleeffectmaker.view.stickers.blend.BlendColorView;

import java.util.concurrent.ExecutorService;

public class CutoutActivity extends AppBaseActivity implements View.OnClickListener {
    /**
     * Read from the IMAGE_URI extra; only used when MainApplication holds no bitmap.
     */
    private Uri imageUri;
    private BlendColorView stickerView;

    private GPUImageView gpuImageView;
    private ActionBarCutout titleAction;
    /**
     * The image handed to the sticker view. After onCreate it is the scaled-down copy of the
     * shared bitmap; after loadImage it is the loaded bitmap as is.
     */
    private Bitmap bitmap;

    private ImageView undoButton, redoButton,bgBlackButton;

    /**
     * Single-thread executor for saving the working copy; shut down in onDestroy, and loadImage
     * checks isShutdown before submitting to it.
     */
    protected ExecutorService executor;

    /**
     * The slider toolbar is shared: showHelpText, showSlider and hideSlider each clear it before
     * using it.
     */
    private Toolbar topToolbar,bottomToolbar,sliderToolbar;

    private LinearLayout adContainer;

    private LinearLayout overlapFrame;



    @Override
    protected void onResume() {
        super.onResume();
        // When the account is not locked, any views in the ad container are removed on every
        // resume; a locked account leaves them in place.
        if (!LoginManager.getInstance().isAccountLocked()) {
            if(getAdContainer()!=null) {
                getAdContainer().removeAllViews();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (executor != null) {
            // loadImage checks isShutdown, so a load that finishes after this point queues no
            // save.
            executor.shutdown();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_cutout);

        executor = ExecutorFactory.createSingleThreadExecutor();

        imageUri = getIntent().getParcelableExtra("IMAGE_URI");

        bitmap= MainApplication.getInstance().getBitmap();

        gpuImageView = (GPUImageView) findViewById(R.id.gpuimage);
        overlapFrame = (LinearLayout) findViewById(R.id.overlap_frame);

        topToolbar = (Toolbar) findViewById(R.id.toolbar);
        bottomToolbar= (Toolbar) findViewById(R.id.bottomToolbar);
        sliderToolbar= (Toolbar) findViewById(R.id.bottomToolbarSlider);

        adContainer= (LinearLayout) findViewById(R.id.llAdView);

        undoButton= (ImageView) findViewById(R.id.btnUndo);
        redoButton= (ImageView) findViewById(R.id.btnRedo);
        bgBlackButton= (ImageView) findViewById(R.id.btnBgBlack);

        undoButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);
        bgBlackButton.setOnClickListener(this);

        topToolbar.setContentInsetsAbsolute(0,0);
        bottomToolbar.setContentInsetsAbsolute(0,0);
        sliderToolbar.setContentInsetsAbsolute(0,0);

        titleAction=new ActionBarCutout(this,getResources().getString(R.string.string_add_cutout),this);
        topToolbar.addView(titleAction);

        setSupportActionBar(topToolbar);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // A bitmap already in MainApplication wins over the URI; it is scaled down first and shown
        // with undo hidden. With neither, the screen stays empty.
        if (bitmap != null) {
            bitmap=BitmapUtils.scaleDownForProcessing(bitmap);
            setupBitmap(bitmap, false);
        } else if (imageUri != null) {
            loadImage(imageUri);
        }
    }

    /**
     * Shows a loading progress, clears any image held by the view and its GPUImage, and loads the
     * URI asynchronously; the listener below does the rest once the bitmap is ready.
     */
    private void loadImage(final Uri uri) {
        showProgress(true, getString(R.string.string_loading));
        gpuImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        gpuImageView.deleteImage();
        if(gpuImageView.getGPUImage() != null){
            gpuImageView.getGPUImage().deleteImage();
            gpuImageView.setTouchEnabled(true);
        }
        gpuImageView.loadImageAsync(uri, new GPUImage.ImageLoadListener() {
            @Override
            public void onBitmapReady(final Bitmap bmp) {
                // The progress is hidden for both success and failure.
                hideProgress();
                if (bmp != null) {
                    // Saves a working copy on the background executor, unless the activity has
                    // been destroyed meanwhile. The UI setup below goes ahead without waiting for it.
                    if (!executor.isShutdown()) executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            Uri workingImageUri = BitmapUtils.saveToWorkingUri(bmp);
                            if (workingImageUri != null) {
                                AppSettings.putString(CutoutActivity.this, "IMAGE_URI",
                                        workingImageUri.toString());
                            }
                        }
                    });
                    // Unlike setupBitmap, this path keeps the loaded bitmap without scaling and
                    // also records the URI as the output URI.
                    MainApplication.getInstance().setBitmap(bmp);
                    MainApplication.getInstance().setOutputUri(uri);

                    gpuImageView.setFilter(new ImageFilter());
                    gpuImageView.setRatio((float) bmp.getWidth() / bmp.getHeight());

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gpuImageView.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                    gpuImageView.setLayoutParams(layoutParams);
                    getDummyView().setVisibility(View.VISIBLE);
                    getBottomToolbar().removeAllViews();
                    getBottomToolbar().setVisibility(View.VISIBLE);
                    bitmap = bmp;
                    // Here the sticker view is built at once, while setupBitmap waits 100 ms
                    // first.
                    setupStickers();
                } else {
                    Toast.makeText(CutoutActivity.this, "Invalid image url", Toast.LENGTH_SHORT).show();
                    // The analytics label is the URI text, or the word "null" when there is no
                    // URI.
                    AnalyticsManager.getInstance().trackEvent("ImageLoad", "Failure", uri != null ? uri.toString() : "null");
                }
            }

        });
    }

    private View getDummyView() {
        return  findViewById(R.id.dummyView);
    }

    /**
     * fromCache decides undo visibility, and onCreate passes false, which hides it. A null bitmap
     * does nothing beyond setting the scale type.
     */
    private void setupBitmap(Bitmap bmp, boolean fromCache) {
        gpuImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        if (bmp != null) {
            setUndoVisible(fromCache);
            MainApplication.getInstance().setBitmap(bmp);
            gpuImageView.setRatio((float) bmp.getWidth() / bmp.getHeight());
            // Hands the view the bitmap just stored in MainApplication, so the view and the shared
            // state hold the same image.
            gpuImageView.setImage(MainApplication.getInstance().getBitmap());
            gpuImageView.setFilter(new ImageFilter());

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gpuImageView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            gpuImageView.setLayoutParams(layoutParams);

            getDummyView().setVisibility(View.VISIBLE);
            // The bottom toolbar is emptied here so that setupStickers can put the sticker view's
            // controls there.
            getBottomToolbar().removeAllViews();
            getBottomToolbar().setVisibility(View.VISIBLE);

            // setupStickers runs 100 ms later on the main thread, after the layout changes above.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupStickers();
                }
            }, 100);
        }
    }

    /**
     * Creates a new BlendColorView on each call, wired to the GPU view, the current bitmap and the
     * black-background button. Its populated view goes into the bottom toolbar at once; its
     * overlapping view and the help text follow 100 ms later.
     */
    private void setupStickers() {
        stickerView = new BlendColorView(this);
        stickerView.setGPUImageView(gpuImageView);
        stickerView.setBitmap(bitmap);
        stickerView.setBlackCompareView(bgBlackButton);

        getBottomToolbar().addView(stickerView.getPopulatedView());

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                overlapFrame.addView(stickerView.getOverlappingView());
                showHelpText(getString(R.string.object_help_text));
                // The tutorial plays on its own the first time only, while the stored value is
                // still the default 0.
                if(AppSettings.getInt(CutoutActivity.this,"PREF_CUTOUT_TUTORIAL",0)==0){

                    showTutorialVideo();
                    AppSettings.putInt(CutoutActivity.this,"PREF_CUTOUT_TUTORIAL",1);
                }
            }
        }, 100);
    }

    /**
     * Replaces the slider row with a centered 16sp message and hides undo and redo; hideSlider is
     * the call that shows undo again. The margins of 10 are pixels, as layout params take pixel
     * values.
     */
    public void showHelpText(String str){
        hideUndoRedo();
        TextView tv=new TextView(this);
        FontUtils.applyFont(this,FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD,new TextView[]{tv});
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        tv.setText(str);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.leftMargin=10;
        params.rightMargin=10;
        tv.setLayoutParams(params);

        getSliderToolbar().removeAllViews();
        getSliderToolbar().addView(tv);
        getSliderToolbar().setVisibility(View.VISIBLE);
    }

    private void hideUndoRedo(){
        setUndoVisible(false);
        setRedoVisible(false);
    }


    public void onStickerPressed(CutoutView stickerView, int total, boolean last) {

    }

    public void onStickerReleased(CutoutView stickerView, int total, boolean last) {

    }

    public void onEditCleared() {

    }

    public void onEditStarted() {

    }

    public void setInteractionEnabled(boolean enabled) {

    }

    public void onStickerChanged() {

    }



    /** Shows or hides the slider row under the image, where the brush's sliders go. */
    public void setControlToolsVisible(boolean visible) {
        getSliderToolbar().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Edge strength of the brush, 0..100; the chosen value reaches the view's onCount when released. */
    public void showEdgeStrengthSlider(final CutoutView view, int progress, boolean fromMenu) {
        // The strength value goes through a callback to onCount, while the radius slider below
        // passes the view itself as its ValueCallback.
        showSlider(R.string.string_strength, progress, fromMenu, new Callbacks.ValueCallback() {
            @Override
            public void onValue(int value) {
                view.onCount(value);
            }
        });
    }

    /** Brush radius, 0..100; the chosen value reaches the view's onValue when released. */
    public void showBrushRadiusSlider(CutoutView view, int progress, boolean fromMenu) {
        showSlider(R.string.string_collage_radius, progress, fromMenu, view);
    }

    /** Puts a labelled 0..100 slider in the slider row; without fromMenu the row is only cleared. */
    private void showSlider(int labelRes, int progress, boolean fromMenu, final Callbacks.ValueCallback callback) {
        getSliderToolbar().removeAllViews();
        // When not opened from the menu, the row is emptied but its visibility is left as it was.
        if (!fromMenu) {
            return;
        }
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = new TextView(this);
        label.setText(labelRes);
        SeekBar seekBar = new SeekBar(this);
        seekBar.setMax(100);
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                callback.onValue(seekBar.getProgress());
            }
        });
        row.addView(label);
        // A width of 0 with weight 1 lets the SeekBar take whatever width the label leaves.
        row.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        getSliderToolbar().addView(row, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        getSliderToolbar().setVisibility(View.VISIBLE);
    }

    public Toolbar getBottomToolbar() {
        return  bottomToolbar;
    }

    public Toolbar getSliderToolbar() {
        return  sliderToolbar;
    }



    public ViewGroup getAdContainer() {
        return  adContainer;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnBack:
                // Back cancels without touching MainApplication's bitmap.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.btnUndo:
                // Undo and redo map to the sticker view's onHide and onShow. These cases, like
                // zoom and compare, do nothing before setupStickers has run.
                if(stickerView!=null){
                    stickerView.onHide();
                }
                break;
            case R.id.btnRedo:
                if(stickerView!=null){
                    stickerView.onShow();
                }
                break;
            case R.id.btnBgBlack:
                if(stickerView!=null){
                    stickerView.toggleCompare(gpuImageView);
                }
                break;
            case R.id.btnInfo:
                showTutorialVideo();
                break;
            case R.id.btnZoom:
                if(stickerView!=null){
                    stickerView.toggleZoom();
                }
                break;
            case R.id.btnNext:
                // Next works only once the sticker view is in brush mode; otherwise an error
                // resource is shown. The progress appears at once and is hidden by the brush
                // listener's onTap, which then opens CropActivity if MainApplication still holds a
                // bitmap.
                if(stickerView!=null && stickerView.isBrushMode()){
                    showDefaultProgress(false);
                    stickerView.setBrushListener(new Callbacks.EmptyCallback(){
                        @Override
                        public void onTap() {
                            hideProgress();
                            Bitmap bitmap= MainApplication.getInstance().getBitmap();
                            if(bitmap!=null) {
                                MainApplication.getInstance().setBitmap(bitmap);
                                Intent i1 = new Intent(CutoutActivity.this, CropActivity.class);
                                // 1022 is the request code that onActivityResult checks;
                                // CropActivity reads its input from MainApplication's bitmap.
                                startActivityForResult(i1, 1022);
                            }
                        }
                    });
                }else {
                    showErrorResource(R.string.string_select_region);
                }

                break;
        }
    }

    public void showTutorialVideo() {
        String title = getString(R.string.string_cutout);
        Intent i = new Intent(this, VideoPlayerActivity.class);
        i.putExtra("video_url_key", "android.resource://"+getPackageName()+"/"+R.raw.tutorial_cutout);
        i.putExtra("full_video_url_key","d6tuJLG5T6Y");
        i.putExtra("title", title);
        startActivity(i);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request 1022 with RESULT_OK, the image that CropActivity stored as the second bitmap
        // becomes the main bitmap and this screen closes with RESULT_OK. If that bitmap is null,
        // the screen stays open.
        if(requestCode==1022){
            if(resultCode==RESULT_OK){
                Bitmap bitmap= MainApplication.getInstance().getSecondBitmap();
                if(bitmap!=null){
                    MainApplication.getInstance().setBitmap(bitmap);
                    setResult(RESULT_OK, new Intent());
                    finish();
                }
            }else if(stickerView!=null){
                stickerView.setBrushListener(new Callbacks.EmptyCallback(){
                    @Override
                    public void onTap() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                stickerView.resetBrush(true);
                            }
                        });

                    }
                });
            }
        }else {
            // Other request codes go to the base class unchanged.
            super.onActivityResult(requestCode, resultCode, data);
        }

    }
    /**
     * Empties and hides the slider row, then shows undo and the black-background button; redo
     * keeps whatever visibility it had.
     */
    public void hideSlider() {
        getSliderToolbar().removeAllViews();
        getSliderToolbar().setVisibility(View.GONE);
        setUndoVisible(true);
        bgBlackButton.setVisibility(View.VISIBLE);

    }

    public void setUndoVisible(boolean visible) {

        if(visible) {
            undoButton.setVisibility(View.VISIBLE);
        }else {
            undoButton.setVisibility(View.GONE);
        }

    }

    public void setRedoVisible(boolean visible) {
        if(visible){
            redoButton.setVisibility(View.VISIBLE);
        }else{
            redoButton.setVisibility(View.GONE);
        }
    }

    /**
     * Marking selection also forces the button visible, for example after showHelpText hid it; the
     * background colour shows the state.
     */
    public void setUndoSelected(boolean isSelected) {
        if(undoButton!=null) {
            undoButton.setVisibility(View.VISIBLE);
            undoButton.setBackgroundColor(ContextCompat.getColor(this, isSelected ? R.color.icon_bg_selected : R.color.icon_bg_unselected));
        }
    }

    public void setRedoSelected(boolean isSelected) {
        if(redoButton!=null) {
            redoButton.setVisibility(View.VISIBLE);
            redoButton.setBackgroundColor(ContextCompat.getColor(this, isSelected ? R.color.icon_bg_selected : R.color.icon_bg_unselected));
        }
    }


}
