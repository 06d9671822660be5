/*
 * Shows a bottom sheet of post actions whose content depends on who owns the post and on its
 * feature. A logged-in user whose system ref key matches the post's sees owner options: delete
 * only, or save, edit and delete when the feature is "RIPPLE". Anyone else, including a logged-out
 * user, sees only report. Every row reports to the one listener the caller passes, which must
 * branch on view id.
 */
package com.solderia.rippleeffectmaker.view.customviews;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.AppBaseActivity;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.models.Post;
import com.solderia.rippleeffectmaker.util.FontUtils;

public class PostOptionsDialog extends BottomSheetDialog {

    private AppBaseActivity activity;
    private View.OnClickListener clickListener;

    public PostOptionsDialog(Context context, View.OnClickListener clickListener, Post post) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Unless the context is an AppBaseActivity, this cast throws ClassCastException.
        activity = (AppBaseActivity) context;
        this.clickListener = clickListener;
        setupMenu(post);
    }

    private void setupMenu(Post post) {
        // Stays false when nobody is logged in, so the user info is not read in that case and the
        // generic report menu is shown.
        boolean isSelf = false;
        if (LoginManager.getInstance().isLoggedIn()) {
            isSelf = LoginManager.getInstance().getUserInfo().getSystemRefKey().equals(post.getSystemRefKey());
        }
        if (isSelf) {
            // Because the literal comes first, a null feature does not throw; it counts as not
            // ripple and gets the delete-only layout.
            if (!"RIPPLE".equals(post.getFeature())) {
                setContentView(R.layout.view_edit_post_motion);
                TextView tvHeader = findViewById(R.id.headerBottomSheet);
                TextView tvDelete = findViewById(R.id.tvDelete);
                findViewById(R.id.menuDelete).setOnClickListener(clickListener);
                FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{tvHeader, tvDelete});
            } else {
                setContentView(R.layout.view_edit_post_ripple);
                TextView tvHeader = findViewById(R.id.headerBottomSheet);
                TextView tvSave = findViewById(R.id.tvSave);
                TextView tvEdit = findViewById(R.id.tvEdit);
                TextView tvDelete = findViewById(R.id.tvDelete);
                findViewById(R.id.menuSave).setOnClickListener(clickListener);
                findViewById(R.id.menuEdit).setOnClickListener(clickListener);
                findViewById(R.id.menuDelete).setOnClickListener(clickListener);
                FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{tvHeader, tvSave, tvEdit, tvDelete});
            }
        } else {
            setContentView(R.layout.view_post_options_generic);
            TextView tvHeader = findViewById(R.id.headerBottomSheet);
            TextView tvReport = findViewById(R.id.tvReport);
            findViewById(R.id.menuReport).setOnClickListener(clickListener);
            FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{tvHeader, tvReport});
        }
    }
}
