/*
 * A bottom sheet that lists the editor's effect categories and lets the user pick one. Tapping a
 * category row first tries to show an interstitial ad, then asks the hosting activity to open the
 * search for that category's drawer id. The sheet dismisses itself after any tap.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ads.AdManager;
import com.solderia.rippleeffectmaker.activities.AppBaseActivity;
import com.solderia.rippleeffectmaker.util.FontUtils;

/**
 * Select one of the available category for applying graphic effect on the working image
 *
 */
public class EditOptionsSheet extends BottomSheetDialog implements View.OnClickListener {

    private AppBaseActivity activity;

    public EditOptionsSheet(Context context) {
        super(context);
        // The context is cast directly, so this sheet can only be built from an AppBaseActivity;
        // the openSearch calls in onClick need that type.
        activity = (AppBaseActivity) context;
        // The title feature is requested before setContentView because a dialog's window features
        // can't be requested once its content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_edit_options);

        initViews();
    }

    private void initViews() {
        TextView rippleText = (TextView) findViewById(R.id.tvRipple);
        TextView proText = (TextView) findViewById(R.id.textPro);
        TextView motionText = (TextView) findViewById(R.id.tvMotion);
        TextView overlayText = (TextView) findViewById(R.id.tvOverlay);
        TextView effectsText = (TextView) findViewById(R.id.tvEffects);

        // The pro label gets the font as well, but only the four category rows below get click
        // listeners.
        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR,
                motionText, rippleText, overlayText, proText, effectsText);

        findViewById(R.id.rippleClickableView).setOnClickListener(this);
        findViewById(R.id.overlayClickableView).setOnClickListener(this);
        findViewById(R.id.motionClickableView).setOnClickListener(this);
        findViewById(R.id.effectsClickableView).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every category does the same two steps and differs only in the drawer id passed to
        // openSearch, so adding a category means a new id here and a new listener in initViews.
        switch (v.getId()) {
            case R.id.rippleClickableView:
                AdManager.getInstance().tryShowInterstitial();
                activity.openSearch(R.id.drawer_ripple);
                break;
            case R.id.overlayClickableView:
                AdManager.getInstance().tryShowInterstitial();
                activity.openSearch(R.id.drawer_overlay);
                break;
            case R.id.effectsClickableView:
                AdManager.getInstance().tryShowInterstitial();
                activity.openSearch(R.id.drawer_fx);
                break;
            case R.id.motionClickableView:
                AdManager.getInstance().tryShowInterstitial();
                activity.openSearch(R.id.drawer_motion);
                break;
        }
        // The sheet is dismissed for any click, after the chosen category has been handed to the
        // activity.
        dismiss();
    }
}
