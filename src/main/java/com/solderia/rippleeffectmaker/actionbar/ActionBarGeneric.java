/*
 * Builds a plain action bar with a title and a done button, set in the regular custom font. If the
 * caller passes no listener, the bar handles done itself: a SettingsBaseActivity is told to
 * navigate back, and any other activity gets onBackPressed. With a caller's listener, done goes to
 * that listener and this class's onClick is not used.
 */
package com.solderia.rippleeffectmaker.actionbar;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.SettingsBaseActivity;
import com.solderia.rippleeffectmaker.util.FontUtils;

public class ActionBarGeneric extends LinearLayout implements View.OnClickListener {

    private Context context;

    /**
     * Uses the bar itself as the done listener, which gives the default back behaviour in onClick.
     */
    public ActionBarGeneric(Context context, String title) {
        super(context);
        init(context, title, this);
    }

    public ActionBarGeneric(Context context, String title, View.OnClickListener clickListener) {
        super(context);
        init(context, title, clickListener);
    }

    private void init(Context context, final String title, View.OnClickListener clickListener) {
        this.context = context;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(params);

        LayoutInflater.from(context).inflate(R.layout.actionbar_generic, this);
        TextView tvCurrentViewTag = (TextView) findViewById(R.id.tvCurrentViewTag);
        tvCurrentViewTag.setText(title);

        View doneBtn = findViewById(R.id.btnDone);
        doneBtn.setOnClickListener(clickListener);

        // Finds the same view as tvCurrentViewTag, so the font goes to the title.
        TextView subTitle = (TextView) findViewById(R.id.tvCurrentViewTag);
        FontUtils.applyFont(context, FontUtils.Fonts.CUSTOM_FONT_REGULAR, subTitle);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btnDone:
                // The context must be an Activity here; a context that is neither a
                // SettingsBaseActivity nor an Activity would make the cast in the else branch
                // throw.
                if (context instanceof SettingsBaseActivity) {
                    ((SettingsBaseActivity) context).navigateBack(true);
                } else {
                    ((Activity) context).onBackPressed();
                }
                break;
        }
    }
}
