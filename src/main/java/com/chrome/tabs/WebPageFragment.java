package com.chrome.tabs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.solderia.rippleeffectmaker.actionbar.ActionBarGenericBack;
import com.solderia.rippleeffectmaker.fragments.ToolbarFragment;

/** A page showing one link in a WebView, under a title bar with a back button when a title is set. */
public class WebPageFragment extends ToolbarFragment {
    private String url;
    private String title;
    private WebView webView;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            LinearLayout layout = new LinearLayout(hostActivity);
            layout.setOrientation(LinearLayout.VERTICAL);
            if (!TextUtils.isEmpty(title)) {
                layout.addView(new ActionBarGenericBack(hostActivity, title, this));
            }
            webView = new WebView(hostActivity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            if (!TextUtils.isEmpty(url)) {
                webView.loadUrl(url);
            }
            rootView = layout;
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
    }
}
