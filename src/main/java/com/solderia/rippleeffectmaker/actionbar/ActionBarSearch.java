/*
 * Builds the search action bar. The whole search container acts as one button, sending its click
 * to the caller's listener, and the title text uses the regular custom font.
 */
package com.solderia.rippleeffectmaker.actionbar;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.BaseActivity;
import com.solderia.rippleeffectmaker.util.FontUtils;

public class ActionBarSearch extends LinearLayout
{

    public ActionBarSearch(BaseActivity activity, OnClickListener clickListener)
    {
        super(activity);
        init(activity, clickListener);
    }

    private void init(BaseActivity activity, OnClickListener clickListener)
    {
        LayoutInflater.from(activity).inflate(R.layout.actionbar_search, this);
        // The listener is set on the parent container, not on the title, so a tap anywhere in the
        // bar's search area counts.
        findViewById(R.id.searchParent).setOnClickListener(clickListener);
        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, (TextView) findViewById(R.id.tvTitle));
    }
}
