/*
 * Builds a panel that offers two ways to find contacts: from the phone book and, when
 * Constants.isLoggingEnabled is set, from Facebook. Both taps first go through the activity's
 * requireLogin. The Facebook path then opens a ContactRecommendationFragment in Facebook mode at
 * once. The phone-book path subscribes this view to the event bus and asks for contacts
 * permission, and the bus event that carries the result opens the same fragment in phone-book
 * mode. The context must be an AppBaseActivity, and only unregisterFromBus undoes the bus
 * subscription.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.AppBaseActivity;
import com.solderia.rippleeffectmaker.constants.Constants;
import com.solderia.rippleeffectmaker.fragments.BaseFragment;
import com.solderia.rippleeffectmaker.fragments.ContactRecommendationFragment;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.models.UserInfo;
import com.solderia.rippleeffectmaker.util.EventBusHelper;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.util.Holders;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SyncingView extends LinearLayout implements View.OnClickListener {

    private AppBaseActivity activity;
    private SyncingViewHolder viewHolder;

    public SyncingView(Context context, BaseFragment fragment) {
        super(context);
        activity = (AppBaseActivity) context;

        inflate(activity, R.layout.syncing_view, this);

    }

    /**
     * Wires clicks to the views the holder found. When the flag is off, the Facebook entry keeps
     * whatever visibility the layout gives it and gets no click listener.
     */
    public void bindViewHolder(RecyclerView.ViewHolder holder) {
        viewHolder = (SyncingViewHolder) holder;

        viewHolder.contactLayout.setOnClickListener(this);

        if (Constants.isLoggingEnabled) {
            viewHolder.facebookLayout.setVisibility(View.VISIBLE);
            viewHolder.facebookLayout.setOnClickListener(this);
        }

    }

    @Override
    public void onClick(View v) {
        // The id is read before the login request because the callback runs later and must know
        // which entry was tapped. The ids match the views the holder looked up.
        final int viewId = v.getId();
        activity.requireLogin(new LoginManager.UserInfoCallback() {
            @Override
            public void onUserInfo(UserInfo userInfo) {
                if (viewId == R.id.contactClickView) {
                    registerContactListener();
                } else if (viewId == R.id.fbSyncLayout) {
                    ContactRecommendationFragment contactRecommendationFragment = new ContactRecommendationFragment();
                    Bundle args = new Bundle();
                    args.putString("param", LoginManager.LoginMode.FACEBOOK.name());
                    contactRecommendationFragment.setArguments(args);
                    activity.attachFragment(contactRecommendationFragment);
                }
            }
        });

    }

    public void unregisterFromBus() {
        EventBusHelper.getInstance().unregister(this);
    }

    /**
     * Runs on the main thread, so the fragment can be attached directly; a false result leaves the
     * screen unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void contactPermissionChanged(Holders.BoolHolder boolHolder) {
        if (boolHolder.getEnabled()) {
            ContactRecommendationFragment contactRecommendationFragment = new ContactRecommendationFragment();
            Bundle args = new Bundle();
            args.putString("param", "phonebook");
            contactRecommendationFragment.setArguments(args);
            activity.attachFragment(contactRecommendationFragment);
        }
    }

    /**
     * Subscribing comes before the permission request, so this view is already listening when the
     * result is posted.
     */
    private void registerContactListener() {
        EventBusHelper.getInstance().register(this);
        activity.requestContactsPermission();

    }

    public static class SyncingViewHolder extends RecyclerView.ViewHolder {

        TextView syncDirText;
        View middleLine;
        TextView facebookText;
        View facebookLayout;
        View contactLayout;

        public SyncingViewHolder(View itemView) {
            super(itemView);
            syncDirText = (TextView) itemView.findViewById(R.id.tvSyncDir);
            middleLine = itemView.findViewById(R.id.middleLine);
            facebookText = (TextView) itemView.findViewById(R.id.tvSyncWithFacebook);
            facebookLayout = itemView.findViewById(R.id.fbSyncLayout);
            contactLayout = itemView.findViewById(R.id.contactClickView);
            // Only the sync heading and the Facebook label get the custom font.
            FontUtils.applyFont(itemView.getContext(), FontUtils.Fonts.CUSTOM_FONT_REGULAR, syncDirText, facebookText);
        }
    }
}
