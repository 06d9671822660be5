/*
 * Shows a non-cancelable dialog that loads a fixed privacy policy page in a WebView and records
 * the user's acceptance. The constructor builds the whole view and starts the page load, so a
 * caller only constructs it and calls show. The inner WebViewClient keeps every link inside the
 * dialog and swaps the spinner for the page once loading ends. Accepting stores true in
 * AppSettings under "eu_consent_accepted", notifies the ConsentListener if one was given, then
 * dismisses. Back presses walk the WebView history before they reach the dialog.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.managers.AppSettings;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.FontUtils;

public class ConsentDialog extends Dialog implements View.OnClickListener{
    private Activity activity;
    private WebView webView;
    private ProgressBar progressBar;
    private ConsentListener listener;

    public ConsentDialog(@NonNull Context context, ConsentListener listener) {
        super(context, R.style.DialogTheme);
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException. The activity is kept for the checks in show and dismiss and for
        // applying the font.
        activity = (Activity) context;
        this.listener = listener;
        // requestWindowFeature has to run before setContentView, and setContentView before the
        // findViewById calls below, or those lookups find nothing.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.consent_form);

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        // With cancel disabled, outside taps do not close the dialog and the base back handling
        // leaves it open, so it stays until accepted or dismissed in code.
        setCancelable(false);
        TextView btnAccept = findViewById(R.id.btnAccept);

        btnAccept.setOnClickListener(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebViewClient(new ConsentWebViewClient());

        webView.loadUrl("https://appsite.example/policies/privacy_policy.html");

        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD,btnAccept);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnAccept:
                // The flag is written before the listener runs, so a listener that reads
                // AppSettings already sees true.
                AppSettings.putBoolean(MainApplication.getInstance(),"eu_consent_accepted",true);
                if(listener != null){
                    listener.onConsentAccepted();
                }
                dismiss();
                break;
            case R.id.btnCancel:
                AppSettings.putBoolean(MainApplication.getInstance(),"eu_consent_accepted",false);
                final LoginManager loginManager = LoginManager.getInstance();

                if (loginManager.isPremium()) {
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomDialogTheme);
                builder.setMessage(activity.getString(R.string.need_to_accept_consent_to_continue));
                builder.setPositiveButton(activity.getString(R.string.got_it), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                AlertDialog alert = builder.create();
                alert.show();

        }
    }

    @Override
    public void show() {
        // Skips a second show, and skips showing when AppUtils.isActivityAlive reports false for
        // the owning activity.
        if(!isShowing() && AppUtils.isActivityAlive(activity)){
            super.show();
        }
    }

    @Override
    public void dismiss() {
        // Mirrors show: dismisses only a showing dialog whose activity passes the same check.
        if(isShowing() && AppUtils.isActivityAlive(activity)){
            super.dismiss();
        }
    }

    public class ConsentWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);


            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after each page finishes, including pages reached by links; after the first one
            // the spinner simply stays hidden.
            super.onPageFinished(view, url);

            if(progressBar != null) {
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // A certificate that failed validation is never trusted
            handler.cancel();
        }

    }

    @Override
    public void onBackPressed() {
        // Back first steps through pages opened from links; only at the first page does it reach
        // Dialog's handling, which leaves a non-cancelable dialog open.
        if(webView != null && webView.canGoBack()){
            webView.goBack();
        }else {
            super.onBackPressed();
        }
    }

    public interface ConsentListener{
        void onConsentAccepted();
    }
}
