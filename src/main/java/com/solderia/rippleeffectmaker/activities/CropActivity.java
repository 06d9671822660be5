/*
 * Lets the user pick a crop box over the image the app keeps in MainApplication, then hands the
 * cropped result back to the calling activity. onCreate fetches that shared bitmap. With none it
 * cancels at once; otherwise it shows the bitmap in the GPU view, lays a CropView built from a
 * scaled copy over it, and fills the bottom toolbar with ratio choices. Radio changes and the crop
 * view's size callback drive the box and its dimension label. The tick button crops the full-size
 * bitmap kept in cropBitmap, stores the result as the application's second bitmap and finishes
 * with RESULT_OK, while cancel or the error dialog finishes with RESULT_CANCELED.
 */
package com.solderia.rippleeffectmaker.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.actionbar.ActionBarCrop;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.managers.BitmapUtils;
import com.solderia.rippleeffectmaker.managers.CropOverlay;
import com.solderia.rippleeffectmaker.managers.ExecutorFactory;
import com.solderia.rippleeffectmaker.opengl.GPUImage;
import com.solderia.rippleeffectmaker.opengl.GPUImageView;
import com.solderia.rippleeffectmaker.opengl.ImageFilter;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.view.CropView;

import java.util.concurrent.ExecutorService;

public class CropActivity extends AppBaseActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, CropOverlay.SizeListener {
    static{
        // Runs once when the class loads, before any instance inflates a layout, so vector
        // drawables referenced from resources can be used by this screen's views.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    protected ExecutorService executor;
    private Toolbar topToolbar,bottomToolbar;
    private GPUImageView gpuImageView;
    private CropView cropView;
    private LinearLayout overlapFrame;
    /**
     * Stays null until inflateFilterMenu runs, which is why onSizeChanged checks it.
     */
    private TextView dimensionText;
    /**
     * The full-size bitmap that the tick button crops; the CropView itself only shows a copy
     * scaled down to a pixel budget, so the box is drawn on a smaller image than the one that is
     * cut.
     */
    private Bitmap cropBitmap;
    private MainApplication mainApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        executor = ExecutorFactory.createSingleThreadExecutor();

        mainApplication = (MainApplication) BaseApplication.getInstance();

        topToolbar = (Toolbar) findViewById(R.id.toolbar);
        bottomToolbar= (Toolbar) findViewById(R.id.bottomToolbar);

        topToolbar.setContentInsetsAbsolute(0,0);
        bottomToolbar.setContentInsetsAbsolute(0,0);

        gpuImageView = (GPUImageView) findViewById(R.id.gpuimage);
        overlapFrame = (LinearLayout) findViewById(R.id.overlap_frame);

        ActionBarCrop actionBarCrop=new ActionBarCrop(this,getString(R.string.string_transform_crop),this);
        topToolbar.addView(actionBarCrop);
        setSupportActionBar(topToolbar);

        onReady2();

        Bitmap bitmap = mainApplication.getBitmap();

        // With no shared bitmap there is nothing to crop, so the screen reports RESULT_CANCELED
        // and closes before any view setup; the caller sees the same result as a cancel.
        if (bitmap != null) {
            setupImage(bitmap);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }


    /**
     * Initialize activity with bitmap
     */
    private void setupImage(Bitmap bitmap) {
        gpuImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        if (bitmap != null) {
            mainApplication.setBitmap(bitmap);
            // The cast matters: for a 1200 by 800 bitmap the ratio is 1200 / 800 = 1.5, while
            // plain int division would give 1.
            gpuImageView.setRatio((float) bitmap.getWidth() / bitmap.getHeight());
            gpuImageView.setImage(mainApplication.getBitmap());
            gpuImageView.setFilter(new ImageFilter());

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gpuImageView.getLayoutParams();
            // Pins the image view to the bottom of its RelativeLayout parent; the params object is
            // changed in place and then set again so the change takes effect.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            gpuImageView.setLayoutParams(layoutParams);

            // Runs after the GPU view has its image, so the overlay is added on top of a
            // configured view.
            setupCropView(bitmap);

            showBottomMenu();
        }
    }

    /**
     * Creates the crop overlay for the given bitmap
     */
    private void setupCropView(Bitmap bitmap) {
        cropBitmap = bitmap;
        // The crop view gets a copy reduced to the pixel budget from MainApplication's getCount,
        // while the final crop uses the unscaled cropBitmap.
        Bitmap smallBitmap = BitmapUtils.scaleToPixelBudget(cropBitmap, MainApplication.getInstance().getCount());
        cropView = new CropView(this, null);
        // Registers this activity as the CropOverlay.SizeListener, so onSizeChanged receives the
        // box size and updates the dimension label.
        cropView.setOnBoxChangeListener(this);

        cropView.setBitmap(smallBitmap);
        // The box starts at the bitmap's own ratio, matching the Free choice.
        cropView.setRatio(cropView.getBitmapRatio());

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;

        overlapFrame.addView(cropView, layoutParams);
        cropView.requestLayout();

        // The first box update is deferred 200 ms on the main thread, after requestLayout, giving
        // the view time to be laid out; it uses free mode with -1, -1, the same call the Free
        // radio choice makes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cropView.updateBox(cropView.getBitmapRatio(), true, -1, -1);
                cropView.invalidate();
            }
        }, 200);
    }

    /**
     * Shows the crop options in the bottom toolbar
     */
    private void showBottomMenu() {
        inflateFilterMenu();
    }


    /**
     * Replaces whatever is in the bottom toolbar with the ratio menu; removeAllViews keeps
     * repeated calls from stacking menus. It also captures dimensionText for later size reports.
     */
    private void inflateFilterMenu() {
        View view = LayoutInflater.from(this).inflate(R.layout.crop_filter_menu, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RadioGroup radWater = (RadioGroup) view.findViewById(R.id.radioGroup);
        dimensionText = (TextView) view.findViewById(R.id.tvDimension);

        radWater.setOnCheckedChangeListener(this);
        FontUtils.applyFont(this, FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{dimensionText});
        FontUtils.applyFontRecursively(this, FontUtils.Fonts.CUSTOM_FONT_REGULAR, radWater);
        bottomToolbar.removeAllViews();
        bottomToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.app_default));
        bottomToolbar.addView(view);
        bottomToolbar.setVisibility(View.VISIBLE);
    }





    /**
     * Maps the checked radio id to a target ratio for CropView.updateBox. Every fixed choice
     * passes free = false; Free passes true with the bitmap's own ratio. Several ids share a
     * value: crop16r9, cropTwitter and cropYoutube all give 1.77777778f, and crop9r16,
     * cropInstaStory and cropSnapChatStory all give 0.5625f. An unknown id falls back to 1.0f.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        boolean free = false;
        float ratio;
        switch (id) {
            case R.id.cropFbCover:
                ratio = 2.628205f;
                break;
            case R.id.cropFbAd:
                ratio = 1.910828f;
                break;
            case R.id.crop16r9:
                ratio = 1.77777778f;
                break;
            case R.id.crop9r16:
                ratio = 0.5625f;
                break;
            case R.id.crop4r3:
                ratio = 1.3333334f;
                break;
            case R.id.crop3r4:
                ratio = 0.75f;
                break;
            case R.id.crop3r2:
                ratio = 1.5f;
                break;
            case R.id.crop2r3:
                ratio = 0.666666667f;
                break;
            case R.id.cropTwitter:
                ratio = 1.77777778f;
                break;
            case R.id.cropPintrest:
                ratio = 0.666666667f;
                break;
            case R.id.cropYoutube:
                ratio = 1.77777778f;
                break;
            case R.id.cropInstaStory:
                ratio = 0.5625f;
                break;
            case R.id.cropSnapChatStory:
                ratio = 0.5625f;
                break;
            case R.id.cropBlogpost:
                ratio = 1.78f;
                break;
            case R.id.cropFree:
                free = true;
                // Before the crop view exists the ratio falls back to 1.0, but nothing is applied,
                // since the update below also needs the view.
                if (cropView != null) {
                    ratio = cropView.getBitmapRatio();
                } else {
                    ratio = 1.0f;
                }
                break;
            default:
                ratio = 1.0f;
        }
        // Changes made before setupCropView has run are ignored; invalidate redraws the new box.
        if (cropView != null) {
            cropView.updateBox(ratio, free, -1, -1);
            cropView.invalidate();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnCancel) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.btnTick) {
            // The crop runs on the full-size cropBitmap rather than on the scaled copy shown in
            // the view; the view's current width and height are passed along with it.
            cropView.cropBitmap(cropBitmap, cropView.getWidth(), cropView.getHeight(), new Callbacks.BitmapCallback() {
                @Override
                public void onBitmap(Bitmap bmp) {
                    hideProgress();
                    // A null result only hides the progress and leaves the screen open, so the
                    // tick button can be pressed again.
                    if (bmp != null) {
                        // The result travels through MainApplication's second bitmap rather than
                        // through the intent; CutoutActivity reads it back in onActivityResult.
                        MainApplication.getInstance().setSecondBitmap(bmp);
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    hideProgress();
                    // Errors go to the dialog below, whose only button cancels and closes the
                    // screen.
                    showErrorResource(R.string.generic_error);
                }
            });
        }
    }

    @Override
    public void showErrorResource(int resId) {
        // -1 means no message, and an inactive activity gets no dialog; in either case nothing is
        // shown and the screen stays open.
        if (resId == -1 || !isActivityActive())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
        // Not cancelable, so the dialog can only end through its button, which always finishes
        // with RESULT_CANCELED.
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(resId));
        builder.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    public void onSizeChanged(int width, int height) {
        if (dimensionText != null) {
            // For a 640 by 480 box the text is the width label, then ": 640, ", then the height
            // label, then ": 480".
            dimensionText.setText(getString(R.string.width) + ": " + width +
                    ", " + getString(R.string.height) + ": " + height);
        }
    }
}
