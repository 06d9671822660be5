package com.solderia.rippleeffectmaker.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.util.ApiRequestUtils;

public class LocaleChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Reacts only to locale changes, and compares the action case-insensitively.
        if (intent != null && Intent.ACTION_LOCALE_CHANGED.equalsIgnoreCase(intent.getAction())) {
            // flush cache
            BaseApplication.getInstance().cancelAllAndClearImages();
            // Rebuilds request headers after the cache flush. It passes the user's system ref key, or null
            // when there is no user or the key is empty.
            ApiRequestUtils.initHeader(LoginManager.getInstance().getUserInfo() != null
                    && !TextUtils.isEmpty(LoginManager.getInstance().getUserInfo().getSystemRefKey())
                    ? LoginManager.getInstance().getUserInfo().getSystemRefKey() : null);
        }
    }
}
