/*
 * Bottom sheet that lets the user pick an export resolution and then share, save or export a
 * video. A tap on one of the three action buttons records which button was pressed and asks the
 * host activity for storage permission. The answer arrives later as an event, and only a positive
 * answer passes the chosen output size to the export listener. The resolution seek bar works on
 * the longer side of the frame, bounded by pixel budgets; users without sync enabled are held to a
 * lower cap and shown an upsell. Events reach the sheet only between show and dismiss, and a
 * purchase event rebuilds its buttons and seek bar.
 */
package com.solderia.rippleeffectmaker.view.customviews;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.AppBaseActivity;
import com.solderia.rippleeffectmaker.activities.LightxActivity;
import com.solderia.rippleeffectmaker.activities.LightxFragmentActivity;
import com.solderia.rippleeffectmaker.activities.SettingsBaseActivity;
import com.solderia.rippleeffectmaker.analytics.AnalyticsManager;
import com.solderia.rippleeffectmaker.fragments.SubscriptionListFragment;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.payment.PurchaseManager;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.EventBusHelper;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.util.Holders;
import com.solderia.rippleeffectmaker.view.ExportDialog;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SaveShareBottomSheet extends BottomSheetDialog implements View.OnClickListener {

    private AppBaseActivity activity;
    private TextView shareButton;
    private TextView saveButton;
    private TextView exportButton;
    /**
     * Id of the action button last tapped; it is read when the permission event arrives to decide
     * between share and save.
     */
    private int selectedButtonId;
    private TextView resolutionText;
    /**
     * Source frame size; every seek bound and the fallback output size are derived from it.
     */
    private int originalWidth, originalHeight;
    /**
     * Size handed to the exporter; it starts equal to the source size and is rewritten on every
     * seek change.
     */
    private int outputWidth, outputHeight;
    private ExportDialog.ExportListener listener;
    /**
     * Current seek value, measured along the longer side of the frame (width when landscape,
     * height otherwise, including square frames).
     */
    private int resolution;
    private int minDimension;
    private int maxDimension;
    private TextView goPremiumButton;
    private LockedSeekBar resolutionSeekBar;
    /**
     * Highest seek value a user without sync enabled may commit.
     */
    private int proResolutionLimit;

    public SaveShareBottomSheet(Context context, int width, int height, ExportDialog.ExportListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_save_bottomsheet);
        // The cast throws unless the context is an AppBaseActivity, which supplies permissions,
        // strings and navigation here.
        activity = (AppBaseActivity) context;

        this.listener = listener;
        this.originalWidth = width;
        this.originalHeight = height;

        this.outputWidth = width;
        this.outputHeight = height;

        initViews();
    }

    private void initViews() {
        TextView headerBottomSheet = findViewById(R.id.headerBottomSheet);
        shareButton = findViewById(R.id.btnShare);
        saveButton = findViewById(R.id.btnSave);
        exportButton = findViewById(R.id.btnExport);
        goPremiumButton = findViewById(R.id.btnGoPremium);
        resolutionText = findViewById(R.id.tvResolution);
        resolutionSeekBar = findViewById(R.id.resolutionSeekBar);

        goPremiumButton.setOnClickListener(this);
        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, headerBottomSheet,
                shareButton, saveButton, exportButton, resolutionText);
        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, goPremiumButton);

        refreshButtons();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void storagePermissionChanged(Holders.ActiveHolder activeHolder) {
        // Only a granted permission leads to export. The export button is reported and exported
        // like save, since only btnShare sets the share flag; the output size passed is the last
        // interpolated one.
        if(activeHolder.getActive()) {
            AnalyticsManager.getInstance().trackEvent("SaveSharePageMotion",
                    selectedButtonId == R.id.btnShare ? "Share" : "Save" , "Video");
            listener.onVideoExport(null, -1, -1, outputWidth, outputHeight,
                    selectedButtonId == R.id.btnShare);
        }
    }

    private void showResolutionUpsell() {
        AlertDialog.Builder upsellPopup = new AlertDialog.Builder(activity, R.style.CustomDialogTheme);
        upsellPopup.setTitle(activity.getString(R.string.want_better_resolution));
        upsellPopup.setMessage(activity.getString(R.string.go_premium_increase_resolution));
        // Accepting tracks the purchase intent and opens the host's pro page; the cast requires
        // the host to be a LightxActivity.
        upsellPopup.setPositiveButton(activity.getString(R.string.go_pro_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PurchaseManager.getInstance().trackPurchaseIntent("SaveSharePageMotion",
                        "Resolution - Popup");
                ((LightxActivity)activity).openProPage();
            }
        });
        // Declining only closes the dialog.
        upsellPopup.setNegativeButton(activity.getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        upsellPopup.create().show();
    }

    // Interpolates the output size between the minimum and maximum dimension for the given seek value
    private void updateResolutionText(float progress) {
        float denominator = (maxDimension - minDimension) > 0 ? (maxDimension - minDimension) : 0f;
        // The fraction is 0 at minDimension and 1 at maxDimension; for 1920x1080 with bounds
        // 320..1885 and progress 865 it is 545/1565, about 0.348.
        float fraction = (progress - minDimension) / denominator;
        float aspectRatio = originalWidth / (float)originalHeight;

        int startWidth, startHeight, endWidth, endHeight;
        // The seek value sizes the longer side and the other side follows the aspect ratio, so
        // 1920x1080 gives a start of 320x180 and an end of 1885x1060.
        if(originalWidth > originalHeight) {
            startWidth = minDimension;
            startHeight = (int) (minDimension / aspectRatio);
            endWidth = maxDimension;
            endHeight = (int) (maxDimension / aspectRatio);
        } else {
            startHeight = minDimension;
            startWidth = (int) (minDimension * aspectRatio);
            endHeight = maxDimension;
            endWidth = (int) (maxDimension * aspectRatio);
        }
        // Each side is interpolated on its own and truncated by the int cast, giving about 865x486
        // in the example.
        outputWidth = (int) (startWidth + fraction * (endWidth - startWidth));
        outputHeight = (int) (startHeight + fraction * (endHeight - startHeight));

        if(resolutionText != null) {
            resolutionText.setText(activity.getString(R.string.resolution) + " (" + outputWidth + " X " + outputHeight + ")");
        }
    }

    @Override
    public void show() {
        super.show();

        // Registered only after showing, so permission and purchase events reach the sheet only
        // while it is visible.
        EventBusHelper.getInstance().register(this);
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Unregistering stops later permission events from starting an export after the sheet is
        // closed.
        EventBusHelper.getInstance().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void purchaseFinished(Holders.Sentinel sentinel) {
        refreshButtons();
    }

    private void refreshButtons() {
        // INVISIBLE hides the button for sync-enabled users while keeping its space in the layout.
        goPremiumButton.setVisibility(LoginManager.getInstance().isSyncEnabled() ? View.INVISIBLE : View.VISIBLE);
        // Re-running the setup after a purchase recomputes the limits and resets the selection to
        // the cap.
        setupResolutionSeekBar();

        shareButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_share, 0, 0, 0);
        shareButton.setCompoundDrawablePadding(AppUtils.dpToPx(activity, 10));

        saveButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_save, 0, 0, 0);
        saveButton.setCompoundDrawablePadding(AppUtils.dpToPx(activity, 10));

        shareButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);
    }

    private void setupResolutionSeekBar() {
        resolutionSeekBar.setIsProUser(LoginManager.getInstance().isSyncEnabled());
        // Pixel counts bounding the selectable export sizes
        int minimumDimension = 57600;
        int proDimension = 421600;
        int nonProDimension = 2000000;

        // Each bound divides both sides by sqrt(source pixels / budget), so the result holds about
        // that many pixels at the same aspect ratio; for 1920x1080 (2,073,600 pixels) the 57,600
        // budget gives ratio 6 and 320x180.
        int currentResolution = originalWidth * originalHeight;
        float minRatio = (float)Math.sqrt(currentResolution / (float)minimumDimension);
        // Ratios below 1 are clamped to 1, so no bound exceeds the source size; a frame smaller
        // than a budget keeps its own size for that bound.
        minRatio = minRatio > 1 ? minRatio : 1;
        int minWidth = (int)(originalWidth / minRatio);
        int minHeight = (int)(originalHeight / minRatio);

        // The 2,000,000 budget sets the seek bar's top: ratio about 1.018, giving 1885 wide for
        // 1920x1080.
        float maxNonProRatio = (float)Math.sqrt(currentResolution / (float)nonProDimension);
        maxNonProRatio = maxNonProRatio > 1 ? maxNonProRatio : 1;
        int maxNonProWidth = (int)(originalWidth / maxNonProRatio);
        int maxNonProHeight = (int)(originalHeight / maxNonProRatio);

        // The 421,600 budget sets the cap for users without sync: ratio about 2.218, giving 865
        // wide for 1920x1080.
        float maxProRatio = (float)Math.sqrt(currentResolution / (float)proDimension);
        maxProRatio = maxProRatio > 1 ? maxProRatio : 1;
        int maxProWidth = (int)(originalWidth / maxProRatio);
        int maxProHeight = (int)(originalHeight / maxProRatio);

        if(originalWidth > originalHeight) {
            minDimension = minWidth;
            maxDimension = maxNonProWidth;
            proResolutionLimit = maxProWidth;
        } else {
            minDimension = minHeight;
            maxDimension = maxNonProHeight;
            proResolutionLimit = maxProHeight;
        }

        // The selection starts at the cap, so the first output size is within the limit for every
        // user.
        resolution = proResolutionLimit;
        updateResolutionText(resolution);

        // Places the cap as a fraction of the range, (865-320)/(1885-320), about 0.35 in the
        // example, or 0 when the range is empty.
        float initialVal = (maxDimension - minDimension) > 0 ? (proResolutionLimit - minDimension) / (float)(maxDimension - minDimension) : 0f;

        resolutionSeekBar.setMinValue((float)minDimension)
                .setMaxValue((float)maxDimension)
                .setCurrentValue(resolution)
                .setStartPosition(initialVal)
                .setOnSeekChangeListener(new LockedSeekBar.OnSeekChangeListener() {
                    @Override
                    public void onValueChanged(LockedSeekBar LockedSeekBar, Number number) {
                        // Dragging only updates the shown size; the cap is enforced on commit.
                        resolution = number.intValue();
                        updateResolutionText(resolution);
                    }

                    @Override
                    public void onStartTrackingTouch(LockedSeekBar LockedSeekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(LockedSeekBar LockedSeekBar) {

                    }
                })
                .setOnSeekCommitListener(new LockedSeekBar.OnSeekCommitListener() {
                    @Override
                    public void onFinalValue(LockedSeekBar numberLockedSeekBar, Number number) {
                        resolution = number.intValue();

                        // Users without sync enabled may drag past the cap, but on release they
                        // are pulled back to it and shown the upsell.
                        if(!LoginManager.getInstance().isSyncEnabled()) {
                            if(resolution > proResolutionLimit) {
                                resolution = proResolutionLimit;
                                showResolutionUpsell();
                            }
                        }

                        // Writing the clamped value back moves the thumb to match the size that
                        // will be exported.
                        resolutionSeekBar.setCurrentValue(resolution).apply();
                        updateResolutionText(resolution);
                    }
                })
                .apply();
    }

    @Override
    public void onClick(View v) {
        // When the seek range is empty, the interpolation fraction is NaN, which casts to 0, so a
        // zero width falls back to the source size.
        if(outputWidth == 0) {
            outputWidth = originalWidth;
            outputHeight = originalHeight;
        }
        switch (v.getId()) {
            // The premium path returns early, so it neither sets selectedButtonId nor asks for
            // permission.
            case R.id.btnGoPremium:
                PurchaseManager.getInstance().trackPurchaseIntent("SaveSharePageMotion",
                        "Resolution");
                openProPage();
                return;
            case R.id.btnShare:
            case R.id.btnSave:
            case R.id.btnExport:
                selectedButtonId = v.getId();
                // Export goes on only when an ActiveHolder event with active set arrives, handled
                // in storagePermissionChanged.
                activity.requestStoragePermission();
                break;
        }
    }

    private void openProPage() {
        // Without a network connection only an error is shown; sync-enabled users get no
        // navigation.
        if(AppUtils.isNetworkConnected()) {
            if(!LoginManager.getInstance().isSyncEnabled()) {
                // Settings screens attach the subscription list in place; other hosts start a
                // separate activity deep-linked to the pro page with request code 1011.
                if(activity instanceof SettingsBaseActivity) {
                    SubscriptionListFragment subscriptionListFragment = new SubscriptionListFragment();
                    activity.attachFragment(subscriptionListFragment);
                } else {
                    Intent intent = new Intent(activity, LightxFragmentActivity.class);
                    intent.putExtra("bundle_key_deeplink", R.id.ProPage);
                    activity.startActivityForResult(intent, 1011);
                }
            }
        } else {
            activity.showNetworkError();
        }
    }
}
