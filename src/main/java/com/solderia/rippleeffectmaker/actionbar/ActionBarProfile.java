/*
 * Builds the profile-screen action bar with a title and a back button, and shows the title in the
 * regular font named by STORYZ_FONT_REGULAR. All buttons share the one listener the caller passes
 * in. The other buttons get that listener only when a user is logged in, at the moment the bar is
 * built; a later login or logout does not update a bar that already exists.
 */
package com.solderia.rippleeffectmaker.actionbar;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.BaseActivity;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.util.FontUtils;

public class ActionBarProfile extends LinearLayout
{

    public ActionBarProfile(BaseActivity activity, String title, OnClickListener clickListener)
    {
        super(activity);
        init(activity, title, clickListener);
    }

    private void init(BaseActivity activity, String title, OnClickListener clickListener)
    {

        LayoutInflater.from(activity).inflate(R.layout.actionbar_profile, this);
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
        findViewById(R.id.btnBack).setOnClickListener(clickListener);
        // When logged out, only back is wired, and more options is not made visible here.
        // Settings, sync and notification stay in the layout without listeners, so taps on them do
        // nothing.
        if (LoginManager.getInstance().isLoggedIn())
        {
            findViewById(R.id.btnMoreOptions).setOnClickListener(clickListener);
            // Set visible explicitly, so more options appears for logged-in users whatever
            // visibility the layout gives it.
            findViewById(R.id.btnMoreOptions).setVisibility(View.VISIBLE);
            findViewById(R.id.btnSettings).setOnClickListener(clickListener);
            findViewById(R.id.btnSync).setOnClickListener(clickListener);
            findViewById(R.id.btnNotification).setOnClickListener(clickListener);
        }
        FontUtils.applyFont(activity, FontUtils.Fonts.STORYZ_FONT_REGULAR,
                (TextView) findViewById(R.id.tvTitle));
    }
}
