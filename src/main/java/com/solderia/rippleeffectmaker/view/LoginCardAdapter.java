/*
 * Shows a login card as a list item: a text button labelled with the sign-up text when no user is
 * logged in and the store text otherwise. Tapping it goes through the host activity's
 * requireLogin, and once user info comes back the product screen's overlay fragment is refreshed.
 * So the context must be an AppBaseActivity that is also a ProductActivity.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.AppBaseActivity;
import com.solderia.rippleeffectmaker.activities.ProductActivity;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.models.UserInfo;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.view.adapter.BaseScreenView;

public class LoginCardAdapter extends BaseScreenView{

    public LoginCardAdapter(Context context) {
        super(context, R.layout.layout_login_card);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        // Each holder gets a fresh instance of this class as its item view. The superclass
        // constructor inflates the card layout into that instance, and the holder then finds its
        // text views inside it.
        LoginCardAdapter loginCardAdapter = new LoginCardAdapter(context); // forming the view with its layout specified by R.layout.layout_login_card
        return new LoginCardViewHolder(loginCardAdapter);
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder) {
        LoginCardViewHolder viewHolder = (LoginCardViewHolder) holder;
        viewHolder.itemView.findViewById(R.id.rlView).setVisibility(View.VISIBLE);

        // The label is chosen again on every bind, so a card rebound after login switches from the
        // sign-up text to the store text.
        if(!LoginManager.getInstance().isLoggedIn()){
            viewHolder.loginNowView.setText(R.string.login_signup);
        }else{
            viewHolder.loginNowView.setText(R.string.go_to_store);
        }

        // This class itself is the click listener, so every bound card leads to the same onClick
        // below.
        viewHolder.loginNowView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        ((AppBaseActivity)context).requireLogin(new LoginManager.UserInfoCallback() {
            @Override
            public void onUserInfo(UserInfo userInfo) {
                ((ProductActivity)context).refreshOverlayFragment();
            }
        });
    }

    public static class LoginCardViewHolder extends RecyclerView.ViewHolder{

        TextView loginNowView;
        TextView loginMessageView;

        public LoginCardViewHolder(View itemView) {
            super(itemView);
            loginNowView = (TextView) itemView.findViewById(R.id.tvLoginNow);
            loginMessageView = (TextView) itemView.findViewById(R.id.tvLoginViewMessage);

            // The custom font goes only onto the login button, and only when the layout also
            // contains the message view.
            if(loginMessageView!=null){
                FontUtils.applyFont(itemView.getContext(), FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{loginNowView});
            }
        }
    }
}
