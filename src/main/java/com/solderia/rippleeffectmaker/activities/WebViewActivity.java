/*
 * Shows a single web page with its own title bar: the URL and title arrive as the "param" and
 * "param1" intent extras, and initViews wires the title and back button before configuring the
 * WebView. The WebView is paused, resumed and destroyed along with the activity, and
 * SslAwareWebViewClient keeps navigation inside it and hides the progress bar when a page
 * finishes.
 */
package com.solderia.rippleeffectmaker.activities;

import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.fragments.BaseFragment;

public class WebViewActivity extends BaseActivity {

    private String url, title;
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_webview_activity);
        url = getIntent().getStringExtra("param");
        title = getIntent().getStringExtra("param1");
        initViews();
    }

    /**
     * Left empty because this screen hosts no fragments.
     */
    @Override
    public void attachFragment(BaseFragment baseFragment) {

    }

    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (WebView) findViewById(R.id.webView);
        TextView actionBarTitle = (TextView) findViewById(R.id.actionBarTitle);
        actionBarTitle.setText(title);
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // With a null or empty URL the WebView is never configured, so nothing loads and the
        // progress bar is never hidden.
        if (!TextUtils.isEmpty(url)) {
            setupWebView();
        }
    }

    private void setupWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setDomStorageEnabled(true);
        // The client is set before loadUrl so the very first load already goes through its SSL and
        // page-finished handling.
        webView.setWebViewClient(new SslAwareWebViewClient());
        webView.loadUrl(url);
    }

    @Override
    public void onPause() {
        if (webView != null) {
            webView.onPause();
            // pauseTimers is process-wide and affects every WebView, so it is paired with
            // resumeTimers in onResume.
            webView.pauseTimers();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.resumeTimers();
            webView.onResume();
        }
    }

    @Override public void onDestroy() {
        if (webView != null) {
            webView.destroy();
            // Nulling the field after destroy makes the null checks in onPause, onResume and
            // onPageFinished skip the destroyed view.
            webView = null;
        }
        super.onDestroy();
    }

    private class SslAwareWebViewClient extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // pages whose certificate fails validation are not loaded
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false; // let the WebView load the url itself
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs on every page finish, including later navigations inside the view; hiding an
            // already hidden bar is harmless.
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            if (webView != null)
                webView.setVisibility(View.VISIBLE);
        }

    }

}
