/*
 * Shows a modal confirm dialog with an avatar header, a message and up to two text buttons, and
 * routes button taps to an action callback. The constructor copies the texts, removes the window
 * title, inflates the given layout and wires the views at once, so the dialog is fully set up
 * before show is called. The nested Builder collects an ok text, a message and a confirm listener.
 * It then creates the dialog with a localized cancel label and the image layout, dismisses it on
 * either button, and calls the confirm listener only after an ok tap.
 */
package com.solderia.rippleeffectmaker.login.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.BaseActivity;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.models.User;
import com.solderia.rippleeffectmaker.util.FontUtils;

public class OkCancelDialog extends Dialog implements View.OnClickListener {

    private static final int layoutResId = R.layout.dialog_custom_ok_cancel;
    private BaseActivity activity;
    private Callbacks.ActionCallback listener;
    private String okText, cancelText, title, message;

    /**
     * The context is cast to BaseActivity, so passing any other Context throws ClassCastException.
     * The layout given by layoutId must hold the btnOk, btnCancel, tvMessage and imgHeader ids
     * that setupViews looks up.
     */
    public OkCancelDialog(@NonNull Context context, String title, String okText, String cancelText, String message, Callbacks.ActionCallback listener, int layoutId, String userName, String profilePic) {
        super(context);
        this.activity = (BaseActivity) context;
        this.okText = okText;
        this.cancelText = cancelText;
        this.title = title;
        this.message = message;
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);
        setupViews(userName, profilePic);
    }

    private void setupViews(String userName, String profilePic) {

        TextView viewCancel = findViewById(R.id.btnCancel);
        TextView viewOk = findViewById(R.id.btnOk);
        TextView tvMessage = findViewById(R.id.tvMessage);
        ImageView imgHeader = findViewById(R.id.imgHeader);

        activity.loadAvatar(imgHeader, userName, profilePic);

        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, tvMessage);
        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, viewOk);
        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, viewCancel);

        // TextUtils.isEmpty is true for both null and "", so a missing label hides the button with
        // GONE and frees its space rather than leaving a blank button.
        if (!TextUtils.isEmpty(cancelText)) {
            viewCancel.setText(cancelText);
            viewCancel.setVisibility(View.VISIBLE);
        } else {
            viewCancel.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(okText)) {
            viewOk.setText(okText);
            viewOk.setVisibility(View.VISIBLE);
        } else {
            viewOk.setVisibility(View.GONE);
        }

        tvMessage.setText(message);
        viewCancel.setOnClickListener(this);
        viewOk.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Taps never dismiss the dialog here; closing is left to the callback, and with no
        // listener both buttons do nothing.
        if (listener != null) {
            int id = v.getId();
            if (id == R.id.btnOk) {
                listener.onOk();
            } else if (id == R.id.btnCancel) {
                listener.onCancel();
            }
        }
    }

    public interface ConfirmListener {
        void onConfirm();
    }

    public static class Builder {

        private Context context;
        private String okText;
        private ConfirmListener listener;
        private OkCancelDialog dialog = null;
        private String message;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setOkText(String okText) {
            this.okText = okText;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setListener(ConfirmListener listener) {
            this.listener = listener;
            return this;
        }


        public void show(User user) {
            // The anonymous callback reads the Builder's dialog field when a button is tapped, not
            // when the callback is created, so it sees the instance assigned on this line.
            dialog = new OkCancelDialog(context, null, okText, context.getString(R.string.cancel), message, new Callbacks.ActionCallback() {
                @Override
                public void onOk() {
                    // The isShowing check, together with setting the field to null, makes a second
                    // ok tap after dismissal a no-op, so onConfirm runs at most once per shown
                    // dialog.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                        listener.onConfirm();
                    }
                }

                @Override
                public void onCancel() {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            }, R.layout.dialog_custom_ok_cancel_image, user.getUsername(), user.getThumbnailUrl());
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        }
    }
}
