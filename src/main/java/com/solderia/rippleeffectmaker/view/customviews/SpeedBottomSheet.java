/*
 * Bottom sheet holding a 1..10 speed seek bar, a cancel button and a pro button. The chosen speed
 * reaches an optional SpeedListener only when a drag is committed. Users without sync enabled are
 * held at 7 or below, and the listener hears of the limit before it receives the clamped speed.
 * Purchase events, received only between show and dismiss, rebuild the seek bar and pro button
 * state, and setSpeed both sets the value and shows the sheet.
 */
package com.solderia.rippleeffectmaker.view.customviews;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.BaseActivity;
import com.solderia.rippleeffectmaker.activities.LightxFragmentActivity;
import com.solderia.rippleeffectmaker.activities.SettingsBaseActivity;
import com.solderia.rippleeffectmaker.fragments.SubscriptionListFragment;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.payment.PurchaseManager;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.EventBusHelper;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.util.Holders;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SpeedBottomSheet extends BottomSheetDialog implements View.OnClickListener {
    private BaseActivity activity;
    private TextView proButton;
    private TextView speedText;
    private LockedSeekBar speedSeekBar;

    /**
     * Starting speed; 7 is also the highest value a user without sync enabled may commit.
     */
    private int speed = 7;
    /**
     * May stay null; every callback checks it before use.
     */
    private SpeedListener speedListener;

    public SpeedBottomSheet(Context context) {
        super(context);
        // The cast throws unless the context is a BaseActivity.
        activity = (BaseActivity) context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_timer_seekbar);
        initViews();
    }

    public void setListener(SpeedListener listener) {
        this.speedListener = listener;
    }

    private void initViews() {
        speedSeekBar = findViewById(R.id.seekBar);
        speedText = findViewById(R.id.tvSpeed);
        proButton = findViewById(R.id.btnGoPro);
        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, proButton);
        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, speedText);

        findViewById(R.id.btnCancel).setOnClickListener(this);
        proButton.setOnClickListener(this);
        updateProState();
    }

    public void updateProState() {
        // Button visibility is keyed on isPremium, whereas the seek limit below is keyed on
        // isSyncEnabled.
        proButton.setVisibility(LoginManager.getInstance().isPremium() ? View.INVISIBLE : View.VISIBLE);
        speedSeekBar.setIsProUser(LoginManager.getInstance().isSyncEnabled());
        // Re-applied on each purchase event, rebuilding the range and commit listener around the
        // current speed.
        speedSeekBar.setMinValue(1f)
                .setMaxValue(10f)
                .setCurrentValue(speed)
                .setStartPosition(0.67f)
                .setOnSeekCommitListener(new LockedSeekBar.OnSeekCommitListener() {
                    @Override
                    public void onFinalValue(LockedSeekBar numberLockedSeekBar, Number number) {
                        speed = number.intValue();
                        if(!LoginManager.getInstance().isSyncEnabled()) {
                            // Committed values above 7 are clamped and the limit is reported
                            // first; committing 9 calls onProLimitReached, then onSpeedChanged(7).
                            if(speed > 7) {
                                speed = 7;
                                if(speedListener != null) {
                                    speedListener.onProLimitReached();
                                }
                            }
                        }
                        // Writes the possibly clamped value back so the thumb shows the speed
                        // actually used.
                        numberLockedSeekBar.setCurrentValue(speed).apply();
                        if(speedListener != null) {
                            speedListener.onSpeedChanged(speed);
                        }
                    }
                })
                .apply();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnGoPro:
                if(AppUtils.isNetworkConnected()) {
                    // Premium users get no action from this button; without a network connection
                    // only an error is shown.
                    if(!LoginManager.getInstance().isPremium()) {
                        PurchaseManager.getInstance().trackPurchaseIntent("Ripple",
                                "Speed");
                        // Settings hosts attach the subscription list in place; other hosts launch
                        // the pro page deep link with request code 1011.
                        if(activity instanceof SettingsBaseActivity) {
                            SubscriptionListFragment subscriptionListFragment = new SubscriptionListFragment();
                            ((SettingsBaseActivity)activity).attachFragment(subscriptionListFragment);
                        } else {
                            Intent intent = new Intent(activity, LightxFragmentActivity.class);
                            intent.putExtra("bundle_key_deeplink", R.id.ProPage);
                            activity.startActivityForResult(intent, 1011);
                        }
                    }
                } else {
                    activity.showNetworkError();
                }
                break;
            case R.id.btnCancel:
                dismiss();
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void purchaseFinished(Holders.Sentinel sentinel) {
        updateProState();
    }

    @Override
    public void show() {
        super.show();
        // Registered after showing, so purchase events update the bar only while the sheet is
        // visible.
        EventBusHelper.getInstance().register(this);
    }

    /**
     * Moves the bar to the given speed without clamping or notifying the listener, then shows the
     * sheet, which also registers it for events.
     */
    public void setSpeed(int speedBase) {
        this.speed = speedBase;
        speedSeekBar.setCurrentValue(speed).apply();
        show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        EventBusHelper.getInstance().unregister(this);
    }

    public interface SpeedListener {
        void onSpeedChanged(int speed);
        void onProLimitReached();
    }
}
