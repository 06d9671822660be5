/*
 * Builds one of two list screens, chosen by the VIEW_MODE argument: mode 0 is the settings list
 * with social buttons and a looping promo video, and mode 1 is the assist list with an information
 * section and a version label. Each row comes from createItemView, carries a Type enum value as
 * its view tag, and reaches openSetting through onClick. openSetting records analytics and mostly
 * starts LightxFragmentActivity with a deep-link id, a title and an action bar flag in the intent
 * extras. The assist row opens a new instance of this fragment in mode 1. The promo video is
 * paused and resumed along with the fragment.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.actionbar.ActionBarGeneric;
import com.solderia.rippleeffectmaker.activities.LightxFragmentActivity;
import com.solderia.rippleeffectmaker.analytics.AnalyticsManager;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.managers.SocialManager;
import com.solderia.rippleeffectmaker.payment.PurchaseManager;
import com.solderia.rippleeffectmaker.scalablevideo.ScalableType;
import com.solderia.rippleeffectmaker.scalablevideo.ScalableVideoView;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.FontUtils;

import java.io.IOException;

public class SettingsFragment extends ToolbarFragment implements View.OnClickListener {
    /**
     * The llParent layout of the current view; both populate methods clear it and fill it with
     * rows.
     */
    private LinearLayout itemContainer = null;
    private Resources settingsResources = null;
    /**
     * If this is non-null when the mode 0 view is built, openSetting runs for it right after the
     * list is filled.
     */
    private Type pendingType = null;
    /**
     * Set only in mode 0 by setupPromoVideo, so it stays null in mode 1 and the lifecycle null
     * checks skip it.
     */
    private ScalableVideoView videoView = null;
    /**
     * 0 shows the settings list and 1 shows the assist list; any other value inflates neither
     * layout in onCreateView.
     */
    private int viewMode = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // With no arguments, or no VIEW_MODE key, the mode stays 0.
            viewMode = args.getInt("VIEW_MODE", 0);
        }
        if (viewMode == 0) {
            rootView = inflater.inflate(R.layout.fragment_settings, container, false);
            rootView.findViewById(R.id.imgBack).setOnClickListener(this);
            ((TextView) rootView.findViewById(R.id.actionBarTitle)).setText(hostActivity.getString(R.string.settings));
            populateSettings(container);
            if (pendingType != null) {
                openSetting(pendingType);
            }
            // The screen view is recorded only for mode 0; the assist screen records none here.
            AnalyticsManager.getInstance().trackScreenView(hostActivity, "SettingsScreen");
            setupPromoVideo();
        } else if (viewMode == 1) {
            rootView = inflater.inflate(R.layout.fragment_assist, container, false);
            rootView.findViewById(R.id.imgBack).setOnClickListener(this);
            ((TextView) rootView.findViewById(R.id.actionBarTitle)).setText(hostActivity.getString(R.string.assist));
            populateAssist(container);
        }
        // Runs after every row is added, so the font reaches every text view in the tree,
        // including the added rows.
        FontUtils.applyFontRecursively(hostActivity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, rootView);
        return rootView;
    }

    private void populateSettings(ViewGroup container) {
        itemContainer = rootView.findViewById(R.id.llParent);
        rootView.findViewById(R.id.btnInstagram).setOnClickListener(this);
        rootView.findViewById(R.id.btnFacebook).setOnClickListener(this);
        rootView.findViewById(R.id.btnTwitter).setOnClickListener(this);
        rootView.findViewById(R.id.btnYoutube).setOnClickListener(this);
        Resources resources = hostActivity.getResources();

        this.settingsResources = resources;
        // Clearing first means a rebuilt view does not stack a second copy of the rows.
        itemContainer.removeAllViews();
        // Premium users get no Go Premium row, so this list has five rows for them and six for
        // everyone else.
        if (!LoginManager.getInstance().isPremium()) {
            itemContainer.addView(createItemView(container, resources.getString(R.string.go_pro_text), null, R.drawable.ic_action_premium_settings, Type.GO_PREMIUM, true, true));
        }
        itemContainer.addView(createItemView(container, resources.getString(R.string.video_tutorials), null, R.drawable.ic_tutorials_video, Type.TUTORIALS, true, true));
        itemContainer.addView(createItemView(container, resources.getString(R.string.rate_app), null, R.drawable.ic_rate_star, Type.RATE_APP, true, true));
        itemContainer.addView(createItemView(container, resources.getString(R.string.share_app), null, R.drawable.ic_action_share, Type.SHARE_APP, true, true));
        itemContainer.addView(createItemView(container, resources.getString(R.string.string_support), null, R.drawable.ic_feedback, Type.FEEDBACK, true, true));
        itemContainer.addView(createItemView(container, resources.getString(R.string.assist), null, R.drawable.ic_action_settings, Type.ASSIST, true, true));
    }

    private void populateAssist(ViewGroup container) {
        itemContainer = rootView.findViewById(R.id.llParent);
        Resources resources = hostActivity.getResources();
        this.settingsResources = resources;
        itemContainer.removeAllViews();

        // The notification settings row appears only for logged-in users.
        if (LoginManager.getInstance().isLoggedIn()) {
            itemContainer.addView(createItemView(container, resources.getString(R.string.notification_settings), null,
                    R.drawable.ic_notifications_bell_black, Type.NOTIF_SETTINGS, true, true));
        }

        itemContainer.addView(createItemView(container, resources.getString(R.string.clear_drafts), null,
                R.drawable.ic_drafts_black_24px, Type.CLEAR_DRAFTS, true, true));
        itemContainer.addView(createItemView(container, resources.getString(R.string.walk_through), null,
                R.drawable.ic_action_walkthrough, Type.WALK_THROUGH, true, true));
        // Rows after this header pass -1 as the icon id, so createItemView hides their icons.
        itemContainer.addView(createSectionHeader(resources.getString(R.string.information)));
        itemContainer.addView(createItemView(container, resources.getString(R.string.tnc), null, -1, Type.TERMS_OF_USE, true, true));
        itemContainer.addView(createItemView(container, resources.getString(R.string.privacy_policy), null, -1, Type.PRIVACY_POLICY, true, true));
        itemContainer.addView(createItemView(container, resources.getString(R.string.string_user_data), null, -1, Type.USER_SETTINGS, true, true));
        TextView tvVersion = rootView.findViewById(R.id.tvVersion);
        // The label reads the version string resource, then ": ", then the app's version name.
        tvVersion.setText(resources.getString(R.string.version) + ": " + AppUtils.getAppVersionName(MainApplication.getInstance()));
        FontUtils.applyFont(hostActivity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, tvVersion);
    }

    private void setupPromoVideo() {
        videoView = rootView.findViewById(R.id.bgVideoView);
        // Roughly 16:9 height for the screen width
        int height = (int) (AppUtils.getScreenWidth(hostActivity) / 1.77F);
        ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
        layoutParams.height = height;
        videoView.setLayoutParams(layoutParams);
        // If loading the raw video throws IOException, the stack trace is printed and the view
        // keeps the new height but never starts.
        try {
            videoView.setRawData(R.raw.video_propage_lightx);
            videoView.setScalableType(ScalableType.CENTER_CROP);
            // Looping and playback start only inside the prepared callback, once the player is
            // ready.
            videoView.prepare(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoView.setLooping(true);
                    videoView.start();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Tapping the video card records the promotion and opens a store page; if no app can
        // handle the VIEW intent, the exception is dropped.
        rootView.findViewById(R.id.cardBgVideoView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.getInstance().trackScreen("Settings", "LightX-Promotion");
                try {
                    hostActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google" +
                            ".com/store/apps/details?id=com.belnetec&utm_source=lightx_android_storyz&utm_medium=app" +
                            "&utm_campaign=share_app")));
                } catch (ActivityNotFoundException anfe) {
                    //ignore
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null) {
            // Playback resumes on each return to the fragment, after the pause in onPause.
            videoView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.pause();
        }
    }

    /**
     * Builds a full-width grey header with 15sp text. Padding is dpToPx(16) on the left, half of
     * that on top and bottom, and none on the right.
     */
    private View createSectionHeader(String title) {
        TextView header = new TextView(hostActivity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int padding = AppUtils.dpToPx(hostActivity, 16);
        header.setPadding(padding, padding / 2, 0, padding / 2);
        header.setLayoutParams(params);
        header.setText(title);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        header.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.grey_color_alpha_30));
        FontUtils.applyFont(hostActivity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, header);
        return header;
    }

    /**
     * Inflates one settings row. An iconResId of -1 hides the icon, and a null or empty rightText
     * hides the right-hand label. hideDivider set to true hides the divider. The row gets its Type
     * as a tag and this fragment as its click listener.
     */
    private View createItemView(ViewGroup container, String text, String rightText, int iconResId, Type t, boolean isClickable,
                                boolean hideDivider) {
        View itemView = inflater.inflate(R.layout.view_item_settings, container, false);
        TextView tv = itemView.findViewById(R.id.text);
        if (iconResId != -1) {
            itemView.findViewById(R.id.icon).setVisibility(View.VISIBLE);
            Drawable drawable = ContextCompat.getDrawable(hostActivity, iconResId);
            ((ImageView) itemView.findViewById(R.id.icon)).setImageDrawable(drawable);
        } else {
            itemView.findViewById(R.id.icon).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(rightText)) {
            itemView.findViewById(R.id.rightText).setVisibility(View.VISIBLE);
            ((TextView) itemView.findViewById(R.id.rightText)).setText(rightText);
        } else {
            itemView.findViewById(R.id.rightText).setVisibility(View.GONE);
        }
        itemView.findViewById(R.id.dividerView).setVisibility(hideDivider ? View.GONE : View.VISIBLE);
        tv.setText(text);
        FontUtils.applyFont(hostActivity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, tv);
        // onClick's default branch reads this tag back as a Type to choose the action.
        itemView.setTag(t);
        itemView.setOnClickListener(this);
        return itemView;
    }

    @Override
    public void onClick(View v) {
        // The social buttons and the back arrow match by id. Any other view that uses this
        // listener is treated as a row and must carry a Type tag.
        switch (v.getId()) {
            case R.id.btnInstagram:
                AnalyticsManager.getInstance().trackScreen("SettingsScreen", "Instagram");
                SocialManager.getInstance().openInstagram(hostActivity);
                return;
            case R.id.btnFacebook:
                AnalyticsManager.getInstance().trackScreen("SettingsScreen", "Facebook");
                SocialManager.getInstance().openFacebook(hostActivity);
                return;
            case R.id.btnTwitter:
                AnalyticsManager.getInstance().trackScreen("SettingsScreen", "Twitter");
                SocialManager.getInstance().openTwitter(hostActivity);
                return;
            case R.id.btnYoutube:
                AnalyticsManager.getInstance().trackScreen("SettingsScreen", "Youtube");
                SocialManager.getInstance().openYoutube(hostActivity);
                return;
            case R.id.imgBack:
                hideKeyboardAndGoBack(rootView);
                return;
            default:
                // A view without a tag would pass null here, and the switch in openSetting would
                // throw NullPointerException.
                openSetting((Type) v.getTag());
        }
    }

    /**
     * Runs the action for one row type, and each case returns right after it. A type with no case,
     * such as VERSION, does nothing.
     */
    private void openSetting(Type t) {
        Intent intent;
        switch (t) {
            case FEEDBACK:
                AnalyticsManager.getInstance().trackScreen("SettingsScreen", "Feedback");
                // Like the rate and promo links, ActivityNotFoundException is caught and ignored.
                Uri uri = Uri.parse("mailto:support@app.example");
                // SENDTO with a mailto URI limits the handlers to email apps.
                intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.putExtra(Intent.EXTRA_SUBJECT, "PhotoMotion Feedback - Android");
                // The body opens with "(model/ OS version/ app version)" followed by two blank
                // lines, so the user's text goes below the device details.
                intent.putExtra(Intent.EXTRA_TEXT, "(" + AppUtils.getDeviceModel(hostActivity) + "/ " +
                        AppUtils
                                .getOsVersion
                        (hostActivity) + "/ " + AppUtils.getAppVersionName(hostActivity) + ")\n\n");
                try {
                    hostActivity.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    //ignore
                }
                return;
            case RATE_APP:
                AnalyticsManager.getInstance().trackScreen("SettingsScreen", "Rate");
                try {
                    // The market: scheme needs a store app to handle it; without one, the
                    // exception is caught and the tap does nothing.
                    hostActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solderia.rippleeffectmaker")));
                } catch (ActivityNotFoundException anfe) {
                    //ignore
                }
                return;
            case SHARE_APP:
                AnalyticsManager.getInstance().trackScreen("SettingsScreen", "Share");
                Resources res = MainApplication.getInstance().getResources();
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.share_subject));
                // The shared text is the share string resource, a newline, then the store link
                // with its tracking parameters.
                sendIntent.putExtra(Intent.EXTRA_TEXT, res.getString(R.string.share_app_subject) +
                        "\nhttps://play" +
                        ".google.com/store/apps/details?id=com.solderia.rippleeffectmaker" +
                        "&utm_source=lightx_android_storyz&utm_medium=app&utm_campaign=share_app");
                hostActivity.startActivity(Intent.createChooser(sendIntent, "Insert export chooser title here"));
                return;
            case TUTORIALS:
                AnalyticsManager.getInstance().trackScreen("SettingsScreen", "Video Tutorials");
                intent = new Intent(hostActivity, LightxFragmentActivity.class);
                intent.putExtra("bundle_key_deeplink", R.id.TutorialPage);
                intent.putExtra("bundle_show_actionbar", true);
                intent.putExtra("bundle_actionbar_title", hostActivity.getString(R.string.video_tutorials));
                hostActivity.startActivity(intent);
                return;
            case GO_PREMIUM:
                // The purchase intent is recorded before the network check, so it is counted even
                // when offline.
                PurchaseManager.getInstance().trackPurchaseIntent("SettingsScreen", "Go Pro Settings");
                if (AppUtils.isNetworkConnected()) {
                    // Premium status is checked again at tap time, so a user who became premium
                    // after the list was built is not sent to the pro page.
                    if (!LoginManager.getInstance().isPremium()) {
                        intent = new Intent(hostActivity, LightxFragmentActivity.class);
                        intent.putExtra("bundle_key_deeplink", R.id.ProPage);
                        hostActivity.startActivity(intent);
                    }
                } else {
                    hostActivity.showNetworkError();
                }
                return;
            case USER_SETTINGS:
                AnalyticsManager.getInstance().trackScreen("SettingsScreen", "User Settings");
                if (AppUtils.isNetworkConnected()) {
                    // Users who accepted EU consent go to the consent page; everyone else gets
                    // showPrivacyPolicy with -1L and null.
                    if (AppUtils.isEuConsentAccepted()) {
                        intent = new Intent(hostActivity, LightxFragmentActivity.class);
                        intent.putExtra("bundle_key_deeplink", R.id.ConsentPage);
                        intent.putExtra("bundle_actionbar_title", hostActivity.getString(R.string.user_settings));
                        intent.putExtra("bundle_show_actionbar", true);
                        hostActivity.startActivity(intent);
                    } else {
                        hostActivity.showPrivacyPolicy(-1L, null);
                    }
                } else {
                    hostActivity.showNetworkError();
                }
                return;
            case TERMS_OF_USE:
                // Terms and privacy open the same WebPage deep link and differ only in title and
                // in the URL passed as extraparam1; neither records analytics.
                if (AppUtils.isNetworkConnected()) {
                    intent = new Intent(hostActivity, LightxFragmentActivity.class);
                    intent.putExtra("bundle_key_deeplink", R.id.WebPage);
                    intent.putExtra("bundle_actionbar_title", hostActivity.getString(R.string.tnc));
                    intent.putExtra("bundle_show_actionbar", true);
                    intent.putExtra("bundle_key_deeplink_extraparam1", "https://policies.example/policies/terms_and_conditions.html");
                    hostActivity.startActivity(intent);
                } else {
                    hostActivity.showNetworkError();
                }
                return;
            case PRIVACY_POLICY:
                if (AppUtils.isNetworkConnected()) {
                    intent = new Intent(hostActivity, LightxFragmentActivity.class);
                    intent.putExtra("bundle_key_deeplink", R.id.WebPage);
                    intent.putExtra("bundle_actionbar_title", hostActivity.getString(R.string.privacy_policy));
                    intent.putExtra("bundle_show_actionbar", true);
                    intent.putExtra("bundle_key_deeplink_extraparam1", "https://policies.example/policies/privacy_policy.html");
                    hostActivity.startActivity(intent);
                } else {
                    hostActivity.showNetworkError();
                }
                return;
            case ASSIST:
                // The assist screen is a fresh instance of this fragment with VIEW_MODE 1, so its
                // onCreateView takes the assist branch.
                SettingsFragment settingsFragment = new SettingsFragment();
                Bundle args = new Bundle();
                args.putInt("VIEW_MODE", 1);
                settingsFragment.setArguments(args);
                hostActivity.attachFragment(settingsFragment);
                return;
            case CLEAR_DRAFTS:
                AnalyticsManager.getInstance().trackScreen("SettingsScreen", "Clear Draft");
                intent = new Intent(hostActivity, LightxFragmentActivity.class);
                intent.putExtra("bundle_key_deeplink", R.id.DraftPage);
                intent.putExtra("bundle_show_actionbar", true);
                intent.putExtra("bundle_actionbar_title", hostActivity.getString(R.string.draft));
                hostActivity.startActivity(intent);
                return;
            case NOTIF_SETTINGS:
                // Unlike most rows, notification settings records no analytics event.
                intent = new Intent(hostActivity, LightxFragmentActivity.class);
                intent.putExtra("bundle_key_deeplink", R.id.NotifSettings);
                intent.putExtra("bundle_show_actionbar", true);
                intent.putExtra("bundle_actionbar_title", hostActivity.getString(R.string.notification_settings));
                hostActivity.startActivity(intent);
                return;
            case WALK_THROUGH:
                AnalyticsManager.getInstance().trackScreen("SettingsScreen", "Walk Through");
                intent = new Intent(hostActivity, LightxFragmentActivity.class);
                // The walkthrough intent sets no action bar title or flag, unlike the other deep
                // links here.
                intent.putExtra("bundle_key_deeplink", R.id.WalkThrough);
                hostActivity.startActivity(intent);
                return;
            default:
        }
    }

    @Override
    public void refreshData() {
        attachActionBar(new ActionBarGeneric(hostActivity, hostActivity.getString(R.string.settings)));
    }

    @Override
    public void loadData() {

    }

    /**
     * Identifies each row's action; each row stores its value as the view tag for onClick.
     */
    private enum Type {
        GO_PREMIUM,
        TUTORIALS,
        RATE_APP,
        SHARE_APP,
        FEEDBACK,
        ASSIST,
        CLEAR_DRAFTS,
        WALK_THROUGH,
        TERMS_OF_USE,
        PRIVACY_POLICY,
        VERSION,
        USER_SETTINGS,
        NOTIF_SETTINGS
    }
}
