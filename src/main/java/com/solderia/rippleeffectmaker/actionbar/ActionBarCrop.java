/*
 * Builds the action bar for the crop screen. It inflates the crop layout into this LinearLayout,
 * shows the given title, sends clicks from both the cancel and tick buttons to the one listener
 * the caller passes in, and sets the title in the semibold custom font.
 */
package com.solderia.rippleeffectmaker.actionbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.util.FontUtils;

public class ActionBarCrop extends LinearLayout {

    public ActionBarCrop(Context context, String title,OnClickListener clickListener) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.actionbar_crop, this);
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
        findViewById(R.id.btnCancel).setOnClickListener(clickListener);
        findViewById(R.id.btnTick).setOnClickListener(clickListener);
        FontUtils.applyFont(context, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD,(TextView)findViewById(R.id.tvTitle));
    }
}
