/*
 * A full-screen dialog that collects export settings and hands them to an ExportListener. The
 * settings are video or GIF, a repetition count, an output resolution and a GIF quality, all
 * derived from the source bitmap. The constructor inflates the layout, bindViews wires the
 * widgets, and refreshPremiumState sets up both sliders and calls updateExportTypeState to enable
 * the matching widgets. Share, save and export clicks only record the button id and ask the host
 * for storage permission; the export itself starts when an ActiveHolder event arrives on the event
 * bus, so show registers the dialog there and dismiss unregisters it. When
 * LoginManager.isSyncEnabled is false, choices are clamped to 3 repetitions, the default
 * resolution and standard GIF quality, and an upsell popup is shown.
 */
package com.solderia.rippleeffectmaker.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.AppBaseActivity;
import com.solderia.rippleeffectmaker.activities.LightxActivity;
import com.solderia.rippleeffectmaker.activities.LightxFragmentActivity;
import com.solderia.rippleeffectmaker.activities.SettingsBaseActivity;
import com.solderia.rippleeffectmaker.analytics.AnalyticsManager;
import com.solderia.rippleeffectmaker.fragments.SubscriptionListFragment;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.managers.BlurUtils;
import com.solderia.rippleeffectmaker.opengl.video.VideoGPUImageView;
import com.solderia.rippleeffectmaker.payment.PurchaseManager;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.EventBusHelper;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.util.Holders.ActiveHolder;
import com.solderia.rippleeffectmaker.util.Holders.Sentinel;
import com.solderia.rippleeffectmaker.view.customviews.LockedSeekBar;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ExportDialog extends Dialog implements View.OnClickListener {
    private Bitmap sourceBitmap;
    /**
     * Longer-side length in pixels for roughly 421600 total pixels; it is the slider's starting
     * value and the ceiling for non-pro users.
     */
    private int defaultResolution;
    private int bitmapWidth, bitmapHeight;

    private FrameLayout previewContainer;
    private View gifQualitySelector;
    private ImageView blurView;

    private TextView repetitionText, durationText, resolutionText, exportTypeText;
    private TextView shareButton, saveButton, exportButton;
    private RadioGroup exportTypeGroup, gifQualityGroup;

    private View resolutionOptions;
    private View alphaView, alphaView2;
    private TextView goPremium1Button, goPremium2Button, goPremium3Button;

    private ExportListener listener;
    private LinearLayout adContainer;
    /**
     * Starts at 3, which is also the most a non-pro user may commit.
     */
    private int repetitionCount = 3;
    /**
     * Holds the view id of the checked export-type radio button, not a separate code.
     */
    private int exportType = R.id.btnRadioVideo;
    /**
     * Holds the view id of the checked quality button; getGifQualityValue turns it into the number
     * passed to the listener.
     */
    private int gifQuality = R.id.radioButtonStandard;

    private AppBaseActivity host;
    /**
     * Remembers which of share, save or export was pressed across the storage-permission round
     * trip; it stays -1 until one is clicked.
     */
    private int clickedActionId = -1;
    private LockedSeekBar repetitionSeekBar, resolutionSeekBar;
    /**
     * exportWidth and exportHeight are recomputed by updateResolutionLabel; resolutionProgress is
     * the slider value, measured along the image's longer side.
     */
    private int exportWidth, exportHeight, resolutionProgress;
    /**
     * speed enters both the duration shown and the delay passed on as 11 - speed; minResolution
     * and maxResolution bound the resolution slider along the longer side.
     */
    private int speed, minResolution, maxResolution;


    /**
     * context must be an AppBaseActivity because of the cast below, and sourceBitmap must be
     * non-null because its size is read at once; export size starts at the full bitmap size until
     * the slider setup overrides it.
     */
    public ExportDialog(final Context context, ExportListener listener, int speed, Bitmap sourceBitmap) {
        super(context, android.R.style.Theme_DeviceDefault_Light);
        this.speed = speed;
        this.host = (AppBaseActivity) context;
        this.sourceBitmap = sourceBitmap;
        this.bitmapWidth = sourceBitmap.getWidth();
        this.bitmapHeight = sourceBitmap.getHeight();
        this.exportWidth = this.bitmapWidth;
        this.exportHeight = this.bitmapHeight;
        this.listener = listener;
        // Window features must be requested before content is set, so this call has to stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_export_popup);

        bindViews();

    }

    private void bindViews() {
        previewContainer = (FrameLayout) findViewById(R.id.llFrameLayout);
        gifQualitySelector = findViewById(R.id.llGifQualitySelector);
        blurView = (ImageView) findViewById(R.id.blurView);
        repetitionText = (TextView) findViewById(R.id.tvRepetition);
        durationText = (TextView) findViewById(R.id.tvDuration);
        resolutionText = (TextView) findViewById(R.id.tvResolution);
        exportTypeText = (TextView) findViewById(R.id.tvExportType);
        alphaView = findViewById(R.id.alphaView);
        alphaView2 = findViewById(R.id.alphaView2);
        goPremium1Button = (TextView) findViewById(R.id.btnGoPremium1);
        goPremium2Button = (TextView) findViewById(R.id.btnGoPremium2);
        goPremium3Button = (TextView) findViewById(R.id.btnGoPremium3);
        shareButton = (TextView) findViewById(R.id.btnShare);
        saveButton = (TextView) findViewById(R.id.btnSave);
        exportButton = (TextView) findViewById(R.id.btnExport);
        exportTypeGroup = (RadioGroup) findViewById(R.id.radioGroupExportType);
        gifQualityGroup = (RadioGroup) findViewById(R.id.radioGroupGifQuality);
        resolutionOptions = findViewById(R.id.rlOptions);
        repetitionSeekBar = (LockedSeekBar) findViewById(R.id.repetitionSeekBar);
        resolutionSeekBar = (LockedSeekBar) findViewById(R.id.resolutionSeekBar);

        // Runs after blurView is bound, since the blur result is written into it.
        loadBlurBackground();

        exportTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                exportType = checkedId;
                updateExportTypeState();
            }
        });
        gifQualityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // For non-pro users, picking medium or high re-checks standard and shows the
                // upsell, leaving gifQuality unchanged; re-checking standard fires this listener
                // again, but then neither branch acts.
                if (LoginManager.getInstance().isSyncEnabled()) {
                    gifQuality = checkedId;
                } else if (checkedId != R.id.radioButtonStandard) {
                    ((RadioButton) gifQualityGroup.findViewById(R.id.radioButtonStandard)).setChecked(true);
                    showGifQualityPopup();
                }
            }
        });
        // Must be bound before refreshPremiumState, which clears this container.
        adContainer = (LinearLayout) findViewById(R.id.llAdView);

        findViewById(R.id.btnCancel).setOnClickListener(this);
        goPremium1Button.setOnClickListener(this);
        goPremium2Button.setOnClickListener(this);
        goPremium3Button.setOnClickListener(this);

        FontUtils.applyFont(host, FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{repetitionText, durationText, exportTypeText, resolutionText});
        FontUtils.applyFont(host, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, new TextView[]{saveButton, shareButton, exportButton, goPremium1Button, goPremium2Button, goPremium3Button});


        refreshPremiumState();
    }

    /**
     * Runs at construction and again after a purchase event, rebuilding premium-button visibility,
     * both sliders and their listeners so newly unlocked limits apply without reopening the
     * dialog.
     */
    private void refreshPremiumState() {
        goPremium1Button.setVisibility(LoginManager.getInstance().isSyncEnabled() ? View.INVISIBLE : View.VISIBLE);
        goPremium2Button.setVisibility(LoginManager.getInstance().isSyncEnabled() ? View.INVISIBLE : View.VISIBLE);
        goPremium3Button.setVisibility(LoginManager.getInstance().isSyncEnabled() ? View.INVISIBLE : View.VISIBLE);

        adContainer.removeAllViews();

        setupResolutionSlider();

        repetitionSeekBar.setIsProUser(LoginManager.getInstance().isSyncEnabled());
        updateRepetitionLabel(repetitionCount);
        repetitionSeekBar.setMinValue(1.0F)
            .setMaxValue(10.0F)
            .setCurrentValue(repetitionCount)
            .setStartPosition(0.23F)
            .setOnSeekChangeListener(new LockedSeekBar.OnSeekChangeListener() {
                @Override
                public void onValueChanged(LockedSeekBar seekBar, Number value) {
                    // Live drags update the label without clamping; the limit is enforced only
                    // when the value is committed.
                    repetitionCount = value.intValue();
                    updateRepetitionLabel(repetitionCount);
                }

                @Override
                public void onStartTrackingTouch(LockedSeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(LockedSeekBar seekBar) { }
            }).setOnSeekCommitListener(new LockedSeekBar.OnSeekCommitListener() {
                @Override
                public void onFinalValue(LockedSeekBar seekBar, Number value) {
                    repetitionCount = value.intValue();
                    // Example: a non-pro user releases at 7, so the count becomes 3, the popup
                    // opens, the thumb is pushed back to 3 and the label reads "(3X)".
                    if (!LoginManager.getInstance().isSyncEnabled() && repetitionCount > 3) {
                        repetitionCount = 3;
                        showRepetitionPopup();
                    }
                    repetitionSeekBar.setCurrentValue(repetitionCount).apply();
                    updateRepetitionLabel(repetitionCount);
                }
            }).apply();
        shareButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_share, 0, 0, 0);
        shareButton.setCompoundDrawablePadding(AppUtils.dpToPx(host, 10));
        saveButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_save, 0, 0, 0);
        saveButton.setCompoundDrawablePadding(AppUtils.dpToPx(host, 10));
        shareButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);


        // Lines above make all three premium buttons visible for non-pro users, so this call
        // re-hides the ones that do not belong to the current export type.
        updateExportTypeState();
    }

    /**
     * Blurs on a worker thread and posts the result to the main looper, since views may only be
     * changed on the main thread; a null bitmap, an older SDK or a null blur result all give a
     * plain content_background color instead.
     */
    private void loadBlurBackground() {
        if (sourceBitmap != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap blurred = BlurUtils.stackBlur(sourceBitmap);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (blurred != null) {
                                if (blurView != null)
                                    blurView.setImageBitmap(blurred);
                            } else {
                                if (blurView != null)
                                    blurView.setImageDrawable(new ColorDrawable(ContextCompat.getColor(host, R.color.content_background)));
                            }
                        }
                    });
                }
            }).start();
        } else {
            if (blurView != null)
                blurView.setImageDrawable(new ColorDrawable(ContextCompat.getColor(host, R.color.content_background)));
        }
    }

    /**
     * Derives three longer-side lengths from pixel budgets of 240*240 (minimum), 2000000 (maximum)
     * and 421600 (default). Each factor is sqrt(pixels / budget), floored at 1 so images already
     * under a budget keep their size. Example for 1920x1080 (2073600 px): minimum factor
     * sqrt(36)=6 gives 320x180, maximum factor about 1.018 gives 1885x1060, default factor about
     * 2.218 gives 865x486, so the slider runs from 320 to 1885 starting at 865.
     */
    private void setupResolutionSlider() {
        resolutionSeekBar.setIsProUser(LoginManager.getInstance().isSyncEnabled());
        // Each bound scales the bitmap down until its pixel count fits the given limit
        float factor = (float) (bitmapWidth * bitmapHeight) / (240 * 240);

        if (factor > 1) {
            factor = (float) (Math.sqrt(factor));
        } else {
            factor = 1.0f;
        }
        int minWidth = (int) (bitmapWidth / factor);
        int minHeight = (int) (bitmapHeight / factor);

        factor = (float) (bitmapWidth * bitmapHeight) / 2000000;
        if (factor > 1) {
            factor = (float) (Math.sqrt(factor));
        } else {
            factor = 1.0f;
        }
        int maxWidth = (int) (bitmapWidth / factor);
        int maxHeight = (int) (bitmapHeight / factor);

        factor = (float) (bitmapWidth * bitmapHeight) / 421600;
        if (factor > 1) {
            factor = (float) (Math.sqrt(factor));
        } else {
            factor = 1.0f;
        }
        int defaultWidth = (int) (bitmapWidth / factor);
        int defaultHeight = (int) (bitmapHeight / factor);

        // The slider works on the longer side of the image
        if (bitmapWidth > bitmapHeight) {
            this.minResolution = minWidth;
            this.maxResolution = maxWidth;
            this.defaultResolution = defaultWidth;
        } else {
            this.minResolution = minHeight;
            this.maxResolution = maxHeight;
            this.defaultResolution = defaultHeight;
        }
        resolutionProgress = defaultResolution;
        updateResolutionLabel(resolutionProgress);

        // Fraction of the track for the default; 1920x1080 gives (865-320)/(1885-320), about 0.35.
        // When minimum equals maximum, as for an image under 57600 pixels, the guard avoids
        // dividing by zero and uses 0.
        float position = maxResolution - minResolution > 0
                ? (float) (defaultResolution - minResolution) / (maxResolution - minResolution) : 0.0f;
        resolutionSeekBar.setMinValue(minResolution)
                .setMaxValue(maxResolution)
                .setCurrentValue(resolutionProgress)
                .setStartPosition(position)
                .setOnSeekChangeListener(new LockedSeekBar.OnSeekChangeListener() {
                    @Override
                    public void onValueChanged(LockedSeekBar seekBar, Number value) {
                        resolutionProgress = value.intValue();
                        updateResolutionLabel(resolutionProgress);
                    }

                    @Override
                    public void onStartTrackingTouch(LockedSeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(LockedSeekBar seekBar) {

                    }
                }).setOnSeekCommitListener(new LockedSeekBar.OnSeekCommitListener() {
            @Override
            public void onFinalValue(LockedSeekBar seekBar, Number value) {
                resolutionProgress = value.intValue();
                // Non-pro users may not commit anything above the default length; the value is cut
                // back and the slider reset to it.
                if (!LoginManager.getInstance().isSyncEnabled() && resolutionProgress > defaultResolution) {
                    resolutionProgress = defaultResolution;
                    showResolutionPopup();
                }
                resolutionSeekBar.setCurrentValue(resolutionProgress).apply();
                updateResolutionLabel(resolutionProgress);
            }
        }).apply();
    }

    /**
     * Enables the video controls (repetition, resolution and their premium buttons) for video, or
     * the GIF-quality premium button for GIF, and dims the inactive section to 20% opacity.
     */
    private void updateExportTypeState() {
        boolean exportVideo = (exportType == R.id.btnRadioVideo);
        repetitionText.setEnabled(exportVideo);
        durationText.setEnabled(exportVideo);
        resolutionText.setEnabled(exportVideo);
        exportTypeText.setEnabled(exportVideo);
        goPremium1Button.setEnabled(exportVideo);
        goPremium2Button.setEnabled(exportVideo);
        goPremium3Button.setEnabled(!exportVideo);

        if (exportVideo) {
            goPremium2Button.setVisibility(LoginManager.getInstance().isSyncEnabled() ? View.INVISIBLE : View.VISIBLE);
            goPremium3Button.setVisibility(View.INVISIBLE);
        } else {
            goPremium2Button.setVisibility(View.INVISIBLE);
            goPremium3Button.setVisibility(LoginManager.getInstance().isSyncEnabled() ? View.INVISIBLE : View.VISIBLE);

            // View.setForeground exists only from API 23, so older devices skip the red tint that
            // marks medium and high quality as locked for non-pro users.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!LoginManager.getInstance().isSyncEnabled()) {
                    gifQualityGroup.findViewById(R.id.radioButtonMedium).setForeground(host.getResources().getDrawable(R.color.red_alpha_10));
                    gifQualityGroup.findViewById(R.id.radioButtonHigh).setForeground(host.getResources().getDrawable(R.color.red_alpha_10));
                } else {
                    gifQualityGroup.findViewById(R.id.radioButtonMedium).setForeground(host.getResources().getDrawable(android.R.color.transparent));
                    gifQualityGroup.findViewById(R.id.radioButtonHigh).setForeground(host.getResources().getDrawable(android.R.color.transparent));
                }
            }
        }
        repetitionSeekBar.setEnabled(exportVideo);
        resolutionSeekBar.setEnabled(exportVideo);

        resolutionOptions.setAlpha(exportVideo ? 1f : 0.2f);
        gifQualitySelector.setAlpha(exportVideo ? 0.2f : 1f);

        // Exactly one of the two overlay views is visible at a time, switching with the export
        // type; only the second is made clickable, and only in video mode.
        alphaView.setVisibility(exportVideo ? View.GONE : View.VISIBLE);
        alphaView2.setVisibility(!exportVideo ? View.GONE : View.VISIBLE);
        alphaView2.setClickable(exportVideo);
    }

    @Override
    public void onClick(View view) {
        // Fall back to the source size when no valid export size was computed
        if (exportWidth == 0) {
            exportWidth = bitmapWidth;
            exportHeight = bitmapHeight;
        }
        // Share, save and export do not export here; they store the id and request permission, and
        // the work continues in storagePermissionChanged.
        switch (view.getId()) {
            case R.id.btnShare:
            case R.id.btnSave:
            case R.id.btnExport:
                clickedActionId = view.getId();
                host.requestStoragePermission();
                break;
            case R.id.btnCancel:
                if (isShowing() && host.isActivityActive()) {
                    dismiss();
                }
                break;
            // Each premium button logs its own purchase-intent label before opening the same pro
            // page.
            case R.id.btnGoPremium1:
                PurchaseManager.getInstance().trackPurchaseIntent("SaveSharePage", "Repetitions");
                openPremiumPage();
                break;
            case R.id.btnGoPremium2:
                PurchaseManager.getInstance().trackPurchaseIntent("SaveSharePage", "Resolution");
                openPremiumPage();
                break;
            case R.id.btnGoPremium3:
                PurchaseManager.getInstance().trackPurchaseIntent("SaveSharePage", "GIF Quality");
                openPremiumPage();
                break;
        }

    }

    /**
     * Shows a network error when offline and does nothing for users who already have pro.
     * Otherwise SettingsBaseActivity hosts get the subscription fragment attached in place, and
     * other hosts start LightxFragmentActivity with a pro-page deep link and request code 1011.
     */
    private void openPremiumPage() {
        if (AppUtils.isNetworkConnected()) {
            if (!LoginManager.getInstance().isSyncEnabled()) {
                if (host instanceof SettingsBaseActivity) {
                    SubscriptionListFragment fragment = new SubscriptionListFragment();
                    host.attachFragment(fragment);
                } else {
                    Intent proPageIntent = new Intent(host, LightxFragmentActivity.class);
                    proPageIntent.putExtra("bundle_key_deeplink", R.id.ProPage);
                    host.startActivityForResult(proPageIntent, 1011);
                }
            }
        } else {
            host.showNetworkError();
        }
    }


    /**
     * Delivered on the main thread while the dialog is registered, between show and dismiss; an
     * inactive event is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void storagePermissionChanged(ActiveHolder event) {
        if (event.getActive()) {
            // Replaces any earlier preview with a fresh, fully transparent VideoGPUImageView that
            // the listener renders into.
            previewContainer.removeAllViews();
            VideoGPUImageView previewView = new VideoGPUImageView(host);
            previewView.setAlpha(0);
            previewContainer.addView(previewView);

            if (exportType == R.id.btnRadioVideo) {
                // Only share counts as "Share"; save, export, and an event with no recorded click
                // (-1) are all logged and exported as save.
                AnalyticsManager.getInstance().trackEvent("SaveSharePage", (clickedActionId == R.id.btnShare) ? "Share" : "Save", "Video");
                // Delay uses the same 11 - speed as getDuration; with speed 6 and 3 repetitions
                // the delay is 5, and the label showed 15.00 sec.
                listener.onVideoExport(previewView, 11 - speed, repetitionCount, exportWidth, exportHeight, clickedActionId == R.id.btnShare);
            } else {
                AnalyticsManager.getInstance().trackEvent("SaveSharePage", (clickedActionId == R.id.btnShare) ? "Share" : "Save", "GIF");
                listener.onGifExport(previewView, getGifQualityValue(), clickedActionId == R.id.btnShare);
            }
        }
    }

    /**
     * Medium maps to 3, high to 2, and standard or any other id to 4.
     */
    private int getGifQualityValue() {
        if (gifQuality == R.id.radioButtonMedium) {
            return 3;
        }
        if (gifQuality == R.id.radioButtonHigh) {
            return 2;
        }
        return 4;
    }

    /**
     * A purchase event re-runs refreshPremiumState so the premium limits and buttons update in
     * place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void purchaseFinished(Sentinel event) {
        refreshPremiumState();
    }

    /**
     * Upsell for GIF quality. The positive button logs the popup intent and casts host to
     * LightxActivity, so that host type is required here. Negative does nothing beyond the dialog
     * closing itself.
     */
    private void showGifQualityPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(host, R.style.CustomDialogTheme);
        builder.setTitle(host.getString(R.string.gif_better_quality));
        builder.setMessage(host.getString(R.string.go_premium_gif_quality_text));
        builder.setPositiveButton(host.getString(R.string.go_pro_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PurchaseManager.getInstance().trackPurchaseIntent("SaveSharePage", "GIF Quality - Popup");
                        ((LightxActivity) host).openProPage();
                    }
                });
        builder.setNegativeButton(host.getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.create().show();
    }

    /**
     * Repetition upsell, built the same way as the GIF-quality popup and with the same
     * LightxActivity requirement on the positive button.
     */
    private void showRepetitionPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(host, R.style.CustomDialogTheme);
        builder.setTitle(host.getString(R.string.want_more_repetitions));
        builder.setMessage(host.getString(R.string.go_premium_repeat_text));
        builder.setPositiveButton(host.getString(R.string.go_pro_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PurchaseManager.getInstance().trackPurchaseIntent("SaveSharePage", "Repetitions - Popup");
                        ((LightxActivity) host).openProPage();
                    }
                });
        builder.setNegativeButton(host.getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.create().show();
    }

    /**
     * Resolution upsell, built the same way as the other two popups.
     */
    private void showResolutionPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(host, R.style.CustomDialogTheme);
        builder.setTitle(host.getString(R.string.want_better_resolution));
        builder.setMessage(host.getString(R.string.go_premium_increase_resolution));
        builder.setPositiveButton(host.getString(R.string.go_pro_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PurchaseManager.getInstance().trackPurchaseIntent("SaveSharePage", "Resolution - Popup");
                        ((LightxActivity) host).openProPage();
                    }
                });
        builder.setNegativeButton(host.getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.create().show();
    }


    /**
     * onVideoExport receives the delay (11 - speed), the repetition count, the computed export
     * size and whether share was pressed; onGifExport receives the number from getGifQualityValue.
     */
    public interface ExportListener {
        void onVideoExport(VideoGPUImageView previewImage,
                           int delay, int repeats, int width, int height, boolean isShareClicked);

        void onGifExport(VideoGPUImageView previewImage, int quality, boolean isShareClicked);

    }

    /**
     * The duration comes from getDuration, which reads the field rather than the parameter; every
     * caller passes repetitionCount, so both agree. Example: 3 repetitions at speed 6 reads "(3X)"
     * and "15.00 sec".
     */
    private void updateRepetitionLabel(int repetition) {
        if (repetitionText != null) {
            repetitionText.setText(host.getString(R.string.repetition) + " (" + repetition + "X)");
        }

        if (durationText != null) {
            durationText.setText(host.getString(R.string.string_duration) + ": " +
                    String.format("%.2f", getDuration()) + " sec");
        }
    }

    public float getDuration() {
        // Repetitions times (11 - speed); speed 6 and 3 repetitions give 15.0.
        return repetitionCount * (11.0F - speed);
    }

    /**
     * Turns a longer-side slider value into width and height by placing it between the minimum and
     * maximum sizes, with the shorter side taken from the aspect ratio. Example for 1920x1080 at
     * 865: ratio (865-320)/1565 is about 0.348, so the export is about 865 x 486.
     */
    private void updateResolutionLabel(float progress) {
        int maxResolutionVal = maxResolution - minResolution > 0 ? maxResolution - minResolution : 0;
        // When minimum equals maximum, both numerator and divisor are 0 and the float ratio
        // becomes NaN, so the int casts below give 0; onClick then falls back to the bitmap size.
        float ratio = (progress - minResolution) / (maxResolutionVal);

        int _minResolutionHeight;
        int _maxResolutionHeight;
        int _minResolutionWidth;
        int _maxResolutionWidth;
        float ratioImage = (float) bitmapWidth / bitmapHeight;

        if (bitmapWidth > bitmapHeight) {
            _minResolutionWidth = minResolution;
            _maxResolutionWidth = maxResolution;
            _minResolutionHeight = (int) (minResolution / ratioImage);
            _maxResolutionHeight = (int) (maxResolution / ratioImage);
        } else {
            _minResolutionHeight = minResolution;
            _maxResolutionHeight = maxResolution;
            _minResolutionWidth = (int) (minResolution * ratioImage);
            _maxResolutionWidth = (int) (maxResolution * ratioImage);
        }


        exportWidth = (int) ((_minResolutionWidth) + ratio * (_maxResolutionWidth - _minResolutionWidth));
        exportHeight = (int) ((_minResolutionHeight) + ratio * (_maxResolutionHeight - _minResolutionHeight));

        if (resolutionText != null) {
            resolutionText.setText(host.getString(R.string.resolution) + " (" + exportWidth + " X " + exportHeight + ")");
        }
    }


    @Override
    public void show() {
        // The dialog receives bus events only while shown; dismiss undoes this registration.
        super.show();
        EventBusHelper.getInstance().register(this);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        EventBusHelper.getInstance().unregister(this);
    }

}
