/*
 * Builds the manage-devices action bar. It shows a title and sends clicks from the back button,
 * the tick button and the submit text to the one listener the caller passes in; that listener
 * tells them apart by the clicked view. The title uses the regular custom font and the submit text
 * uses the semibold one.
 */
package com.solderia.rippleeffectmaker.actionbar;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.BaseActivity;
import com.solderia.rippleeffectmaker.util.FontUtils;

public class ActionBarManageDevices extends LinearLayout
{

    public ActionBarManageDevices(BaseActivity activity, String title, OnClickListener clickListener)
    {
        super(activity);
        LayoutInflater.from(activity).inflate(R.layout.actionbar_managedevices, this);
        ((TextView)findViewById(R.id.tvTitle)).setText(title);
        findViewById(R.id.btnBack).setOnClickListener(clickListener);
        findViewById(R.id.btnTick).setOnClickListener(clickListener);
        TextView submitView = (TextView)findViewById(R.id.tvSubmit);
        submitView.setOnClickListener(clickListener);
        // The two fonts are applied in separate calls because the title and the submit label use
        // different weights.
        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[] { (TextView)findViewById(R.id.tvTitle) });
        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, new TextView[] { submitView });
    }
}
