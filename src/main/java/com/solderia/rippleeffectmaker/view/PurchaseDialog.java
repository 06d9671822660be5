/*
 * Shows a subscription offer for one SkuDetails item over a looping background video, and starts
 * its purchase once the user is signed in. The constructor builds everything in order: layout,
 * cancel listener, video sizing and async start, price lines, styled headline, fonts, then the
 * continue listener. A click on the continue button checks the network, asks the host activity for
 * a login, and from the login callback reports the purchase intent and hands the item's SKU to the
 * StoreFragment. The dialog closes on every click path, without waiting for the login callback.
 */
package com.solderia.rippleeffectmaker.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.AppBaseActivity;
import com.solderia.rippleeffectmaker.constants.Constants;
import com.solderia.rippleeffectmaker.fragments.StoreFragment;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.models.UserInfo;
import com.solderia.rippleeffectmaker.payment.PurchaseManager;
import com.solderia.rippleeffectmaker.payment.SkuDetails;
import com.solderia.rippleeffectmaker.scalablevideo.ScalableType;
import com.solderia.rippleeffectmaker.scalablevideo.ScalableVideoView;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.FontUtils;

import java.io.IOException;

public class PurchaseDialog extends Dialog implements View.OnClickListener {
    private StoreFragment listener = null;
    private AppBaseActivity hostActivity = null;
    private SkuDetails purchaseItem;

    private ScalableVideoView videoView = null;

    public PurchaseDialog(Context context, StoreFragment listener, SkuDetails item) {
        super(context, R.style.Theme_Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.listener = listener;
        this.purchaseItem = item;
        // The context must be an AppBaseActivity or this cast throws ClassCastException; the host
        // is needed for resources, fonts, network errors and login.
        this.hostActivity = (AppBaseActivity) context;

        // The layout must be set before any findViewById call below, including those in
        // setupVideo.
        setContentView(R.layout.popup_purchase_dialog);
        videoView = (ScalableVideoView) findViewById(R.id.bgVideoView);
        findViewById(R.id.imgCancel).setOnClickListener(this);
        setupVideo();

        // Default price line: with a duration of 12 and price P this reads "12 <months string> for
        // P".
        String subText = item.getDurationInMonths() + " " + hostActivity.getResources().getString(R.string.months) + " for " + item.getPrice();
        // An introductory offer replaces the default line with "<period> for <intro price>" and
        // moves the regular price into the second line. Either branch makes that second line
        // visible.
        if (!TextUtils.isEmpty(item.getIntroductoryPeriod())) {
            subText = item.getIntroductoryPeriod() + " for " + item.getIntroductoryPrice();
            findViewById(R.id.subtext1).setVisibility(View.VISIBLE);
            String flowText = "then " + item.getPrice() + " billed yearly";
            ((TextView) findViewById(R.id.subtext1)).setText(flowText);
        } else {
            findViewById(R.id.subtext1).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.subtext1)).setText("billed yearly");
        }
        ((TextView)findViewById(R.id.subtext)).setText(subText);
        String fullAccessText = hostActivity.getResources().getString(R.string.access_all_features_dlg);
        SpannableString spannableString = new SpannableString(fullAccessText);
        try {
            // Colors the whole headline, then bolds it from character offset 11 to the end. A
            // headline shorter than 11 characters makes the second setSpan throw, which the catch
            // swallows, so the text keeps only its color.
            spannableString.setSpan(new ForegroundColorSpan(hostActivity.getResources().getColor(R.color.generic_text_color)), 0, fullAccessText.length(), 0);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 11, fullAccessText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {}

        ((TextView)findViewById(R.id.tvFullAccess)).setText(spannableString);

        FontUtils.applyFont(hostActivity, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, new TextView[] {(TextView)findViewById(R.id.subtext)});
        FontUtils.applyFont(hostActivity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[] {
                (TextView)findViewById(R.id.subtext1), (TextView)findViewById(R.id.tvContinue)});

        findViewById(R.id.btnContinue).setOnClickListener(this);
    }

    /**
     * Sizes the video from the screen width and starts it looping once the player is ready.
     */
    private void setupVideo() {
        // Height is width divided by 1.6, so a screen 1080 pixels wide gives a 675-pixel-tall
        // video.
        int height = (int) ((float) AppUtils.getScreenWidth(getContext()) / 1.6f);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        lp.height = height;
        videoView.setLayoutParams(lp);
        try {
            videoView.setRawData(R.raw.onboard_overlay);
            videoView.setScalableType(ScalableType.CENTER_TOP_CROP);
            // Preparation is asynchronous, so the view is made visible and started only in the
            // callback, after the player can play.
            videoView.prepareAsync(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoView.setVisibility(View.VISIBLE);
                    videoView.setLooping(true);
                    videoView.start();
                }
            });
        } catch (IOException ex) {
            // If the raw resource cannot be opened, the dialog still works, just without the
            // video.
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Only imgCancel and btnContinue are given this listener, so the default branch handles
        // the continue button.
        switch (id) {
            case R.id.imgCancel:
                dismiss();
                break;
            default:
                // When offline, the network error is shown and the dialog closes without asking
                // for login.
                if (!AppUtils.isNetworkConnected()) {
                    hostActivity.showNetworkError();
                    dismiss();
                    break;
                }
                // The callback reads the listener and purchaseItem fields, so the purchase starts
                // only when the host delivers user info, possibly after this dialog has closed.
                hostActivity.requireLoginWithType(new LoginManager.UserInfoCallback() {
                    @Override
                    public void onUserInfo(UserInfo mUserInfo) {
                        PurchaseManager.getInstance().trackPurchaseIntent("Store", "Store-Promotion-Popup");
                        // A null listener still records the purchase intent but starts no
                        // purchase.
                        if (listener != null) {
                            listener.startPurchase(purchaseItem.getSku());
                        }
                    }
                }, Constants.LoginIntentType.START_PURCHASE);
                dismiss();
                break;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
