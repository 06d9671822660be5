/*
 * Builds the home/events action bar for an AppBaseActivity. It has a title, a profile button and a
 * Go Pro button. The Go Pro button is visible, and has this bar as its click listener, only while
 * sync is not enabled for the login, so updateGoProVisibility should be called again when that
 * state changes. Clicks go through onClick: Go Pro opens the pro page when the network is up, and
 * the profile button hands control to the activity's onStarted.
 */
package com.solderia.rippleeffectmaker.actionbar;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.AppBaseActivity;
import com.solderia.rippleeffectmaker.activities.LightxFragmentActivity;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.payment.PurchaseManager;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.FontUtils;

public class ActionBarEvents extends LinearLayout implements View.OnClickListener {

    private TextView titleView;

    private AppBaseActivity activity;

    public ActionBarEvents(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // The context must be an AppBaseActivity; any other context makes this cast throw
        // ClassCastException.
        this.activity = (AppBaseActivity) context;
        LayoutInflater.from(context).inflate(R.layout.actionbar_events, this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(params);

        titleView = (TextView) findViewById(R.id.actionBarTitle);
        findViewById(R.id.btnProfile).setOnClickListener(this);
        updateGoProVisibility();
        FontUtils.applyFont(activity, FontUtils.Fonts.STORYZ_FONT_REGULAR, titleView);

    }

    /**
     * A null or empty title hides the title view altogether, so no blank gap is left; any other
     * text shows the view and sets the text.
     */
    public void setActionBarTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            titleView.setVisibility(VISIBLE);
            titleView.setText(title);
        } else {
            titleView.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btnGoPro:

                // The purchase intent is tracked before the network check, so a tap is recorded
                // even when the device is offline.
                PurchaseManager.getInstance().trackPurchaseIntent("Home", "Go Pro Home");

                if (AppUtils.isNetworkConnected()){
                    // Opens LightxFragmentActivity with the ProPage id as its deeplink extra, for
                    // result code 1011, which the activity's result handling can match.
                    Intent intent = new Intent(activity, LightxFragmentActivity.class);
                    intent.putExtra("bundle_key_deeplink", R.id.ProPage);
                    activity.startActivityForResult(intent, 1011);
                }else{
                    activity.showNetworkError();
                }

                break;

            case R.id.btnProfile:
                activity.onStarted();
                break;

            default:
                break;
        }
    }

    /**
     * Shows or hides Go Pro from the sync state. The listener is attached only on the visible
     * branch, and calling this again only sets the same listener once more.
     */
    public void updateGoProVisibility() {
        if (LoginManager.getInstance().isSyncEnabled()) {
            findViewById(R.id.btnGoPro).setVisibility(GONE);
        } else {
            findViewById(R.id.btnGoPro).setVisibility(VISIBLE);
            findViewById(R.id.btnGoPro).setOnClickListener(this);
        }
    }

}
