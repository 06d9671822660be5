package com.chrome.tabs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.solderia.rippleeffectmaker.activities.WebViewActivity;

/** Shows a link in the app's own web page (WebViewActivity) under the given title. */
public class WebViewFallback {
    private final String title;

    public WebViewFallback(String title) {
        this.title = title;
    }

    public void openUri(Activity activity, Uri uri) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("param", uri.toString());
        intent.putExtra("param1", title);
        activity.startActivity(intent);
    }
}
