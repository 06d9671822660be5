/*
 * Builds a back-only action bar with an optional title. It inflates its layout, hides the title
 * when it is null or empty, sets the title in the regular custom font, and makes its own onClick
 * the back button's listener. That handler forwards the click to the activity's onBackPressed. The
 * context must be an AppBaseActivity, because init casts it to that type.
 */
package com.solderia.rippleeffectmaker.actionbar;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.AppBaseActivity;
import com.solderia.rippleeffectmaker.fragments.ToolbarFragment;
import com.solderia.rippleeffectmaker.util.FontUtils;

public class ActionBarGenericBack extends LinearLayout implements View.OnClickListener {

    private AppBaseActivity activity;

    /**
     * Kept from the constructor; the click handling below never reads it.
     */
    private ToolbarFragment fragment;

    public ActionBarGenericBack(Context context, String title, ToolbarFragment baseEditFragment) {
        super(context);
        init(context, title, baseEditFragment);
    }

    private void init(Context context, final String title, ToolbarFragment baseEditFragment) {
        this.fragment = baseEditFragment;
        this.activity = (AppBaseActivity) context;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(params);

        LayoutInflater.from(context).inflate(R.layout.actionbar_generic_back, this);


        TextView tvActionBarTitle = (TextView) findViewById(R.id.actionBarTitle);
        // A null or empty title collapses the title view with GONE instead of leaving empty space.
        if (!TextUtils.isEmpty(title)) {
            tvActionBarTitle.setVisibility(VISIBLE);
            tvActionBarTitle.setText(title);
        } else {
            tvActionBarTitle.setVisibility(GONE);
        }

        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, tvActionBarTitle);


        findViewById(R.id.btnBack).setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                // Back goes to the hosting activity's back handling, not straight to the fragment.
                activity.onBackPressed();
                break;
            default:
                break;
        }
    }
}
