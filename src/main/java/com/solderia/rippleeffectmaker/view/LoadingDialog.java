/*
 * A progress dialog whose layout and message view are chosen by the caller, with a title-less
 * window. After construction, the message can be replaced, and the dialog can switch between an
 * indeterminate spinner and a percentage bar. Each switch first checks that its views exist in the
 * layout and does nothing otherwise.
 */
package com.solderia.rippleeffectmaker.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baselib.dialogs.R;
import com.solderia.rippleeffectmaker.util.FontUtils;

public class LoadingDialog extends Dialog {

    private static final int layoutResId = R.layout.base_layout_dialog;

    private Context context = null;
    private View footerView = null;
    private View headerView = null;
    private String message = null;
    private int messageViewId;

    /**
     * heaLayoutResId is the content layout, and headerMsgResId is the id of the TextView inside it
     * that shows the message.
     */
    public LoadingDialog(Context context, String message, int heaLayoutResId, int headerMsgResId) {
        super(context);
        this.context = context;
        this.message = message;

        // Must come before setContentView, because Android refuses window features once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(heaLayoutResId);
        // Kept so that setMessage can find the same view later.
        messageViewId = headerMsgResId;

        // The message view is shown only when the layout has it and the message is non-empty;
        // otherwise it stays as the layout defines it.
        if (findViewById(headerMsgResId) != null && !TextUtils.isEmpty(message)) {
            TextView textView = (TextView) findViewById(headerMsgResId);
            FontUtils.applyFont(this.context,
                    FontUtils.Fonts.CUSTOM_FONT_REGULAR, textView);
            textView.setVisibility(View.VISIBLE);
            textView.setText(message);
        }
    }

    /** Replaces the shown message; a layout without the message view shows none. */
    public void setMessage(String message) {
        this.message = message;
        TextView textView = (TextView) findViewById(messageViewId);
        if (textView != null) {
            // Unlike the constructor, this shows the view even for an empty message.
            textView.setVisibility(View.VISIBLE);
            textView.setText(message);
        }
    }

    public void showIndeterminateProgress(String title) {
        // The percent bar's presence is the test for a progress layout; once it is found, the
        // spinner and title views are assumed to exist too.
        LightxProgressBar percentProgress = (LightxProgressBar) findViewById(R.id.percentProgress);
        if (percentProgress != null) {
            ProgressBar circularProgress = (ProgressBar) findViewById(R.id.progressBar);
            TextView messageView = (TextView) findViewById(R.id.title);

            // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift when
            // switching modes.
            percentProgress.setVisibility(View.INVISIBLE);
            circularProgress.setVisibility(View.VISIBLE);
            messageView.setText(title);
        }
    }

    public void showPercentProgress() {
        // Gated on the subtitle view; the percent bar and spinner are then assumed to be in the
        // same layout.
        TextView messageView = (TextView) findViewById(R.id.subTitle);
        if (messageView != null) {
            messageView.setVisibility(View.VISIBLE);
            FontUtils.applyFont(context, FontUtils.Fonts.CUSTOM_FONT_REGULAR, messageView);

            LightxProgressBar percentProgress = (LightxProgressBar) findViewById(R.id.percentProgress);
            ProgressBar circularProgress = (ProgressBar) findViewById(R.id.progressBar);

            percentProgress.setVisibility(View.VISIBLE);
            circularProgress.setVisibility(View.INVISIBLE);
        }
    }
}
