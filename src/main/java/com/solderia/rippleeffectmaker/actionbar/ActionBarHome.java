/*
 * Builds the action bar for the ripple editor, tied to a RippleEditFragment. Each button click is
 * turned into a call on that fragment or on the activity, for example going back, changing the
 * photo, committing edits, or showing the tutorial. The more-options popup reads drawerId when it
 * opens, to decide whether the save-draft entry is shown. The save and upload icons start in their
 * disabled look; the fragment switches them by calling updateActionIcons as edits are made. The
 * context must be an AppBaseActivity.
 */
package com.solderia.rippleeffectmaker.actionbar;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.AppBaseActivity;
import com.solderia.rippleeffectmaker.analytics.AnalyticsManager;
import com.solderia.rippleeffectmaker.fragments.RippleEditFragment;
import com.solderia.rippleeffectmaker.managers.AppSettings;
import com.solderia.rippleeffectmaker.util.FontUtils;

public class ActionBarHome extends LinearLayout implements View.OnClickListener {

    private AppBaseActivity activity;

    private RippleEditFragment fragment;

    private ImageView shareButton, uploadButton;
    /**
     * The drawer the editor was opened from. It is compared against drawer_ripple each time the
     * more menu is built, so a later setDrawerId takes effect the next time the menu opens.
     */
    private int drawerId;

    public ActionBarHome(Context context, RippleEditFragment baseEditFragment, int drawerId) {
        super(context);
        // Set before init, but init does not read it; only showMoreMenu does.
        this.drawerId=drawerId;
        init(context, context.getString(R.string.string_home), baseEditFragment);
    }

    private void init(Context context, final String title, RippleEditFragment baseEditFragment) {
        this.fragment = baseEditFragment;
        this.activity = (AppBaseActivity) context;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(params);

        LayoutInflater.from(context).inflate(R.layout.actionbar_home_ripple, this);

        TextView tvActionBarTitle = (TextView) findViewById(R.id.actionBarTitle);
        if (!TextUtils.isEmpty(title)) {
            tvActionBarTitle.setVisibility(VISIBLE);
            tvActionBarTitle.setText(title);
        } else {
            tvActionBarTitle.setVisibility(GONE);
        }

        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, tvActionBarTitle);

        shareButton = (ImageView) findViewById(R.id.btnShare);
        uploadButton = (ImageView) findViewById(R.id.btnUpload);

        // The photos and more-options buttons are looked up with a null check, so a layout without
        // them still inflates; back, info, share and upload are dereferenced directly and must be
        // present.
        if(findViewById(R.id.btnPhotos)!=null){
            findViewById(R.id.btnPhotos).setOnClickListener(this);
        }

        if(findViewById(R.id.btnMoreOptions)!=null){
            findViewById(R.id.btnMoreOptions).setOnClickListener(this);
        }

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnInfo).setOnClickListener(this);

        shareButton.setOnClickListener(this);
        uploadButton.setOnClickListener(this);

        // Starts with the disabled save/upload icons. Only the images change, and the click
        // listeners stay attached either way.
        updateActionIcons(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                fragment.goBack();
                break;

            case R.id.btnPhotos:
                activity.openSearch(fragment.getFilterId());
                break;

            case R.id.btnMoreOptions:
                showMoreMenu(v);
                break;

            case R.id.btnInfo:
                AnalyticsManager.getInstance().trackScreen("Ripple", "Info");
                fragment.showTutorialVideo();
                break;
            // Save clears the fragment's edit status, then stores false under PREFF_EDIT_STATUS in
            // AppSettings so the cleared state is persisted as well.
            case R.id.btnShare:
                fragment.clearEditStatus();
                AppSettings.putBoolean(activity, "PREFF_EDIT_STATUS", false);
                break;
            case R.id.btnUpload:
                fragment.commitEditorChanges();
                break;

            default:
                break;
        }
    }



    /**
     * Inflates the create-actions menu anchored to the tapped view. A change-photo pick opens the
     * same search as the photos button, and a save-draft pick asks the fragment to save a draft.
     */
    public void showMoreMenu(View v) {

        PopupMenu popupMenu = new PopupMenu(activity, v);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.actions_create, popupMenu.getMenu());

        // For example, when the bar was opened from any drawer other than drawer_ripple, the
        // save-draft item is hidden and cannot be picked.
        if(drawerId!=R.id.drawer_ripple){
            popupMenu.getMenu().findItem(R.id.menu_item_save_draft).setVisible(false);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_item_change_photo:
                        activity.openSearch(fragment.getFilterId());
                        break;
                    case R.id.menu_item_save_draft:
                        fragment.saveDraft();
                        break;
                }

                // Returns false for every item, including the ones it handled, which reports the
                // click as not consumed to the popup.
                return false;
            }
        });

        popupMenu.show();
    }



    /**
     * true shows the active save/upload drawables and false shows the disabled ones. Nothing here
     * blocks clicks, so the buttons still respond while they look disabled.
     */
    public void updateActionIcons(boolean isEditMade) {

        if (isEditMade) {
            shareButton.setImageResource(R.drawable.ic_action_save);
            uploadButton.setImageResource(R.drawable.ic_action_upload);
        } else {
            shareButton.setImageResource(R.drawable.ic_action_save_disabled);
            uploadButton.setImageResource(R.drawable.ic_action_upload_disabled);
        }
    }

    public void setDrawerId(int id){
        this.drawerId=id;
    }
}
