/*
 * A title-less dialog for editing a single string. It loads the given value fully selected and
 * toggles the soft keyboard when focus changes. OK passes the text to the callback and closes the
 * dialog, and Cancel only closes it. Closing posts a keyboard hide before dismissing.
 */
package com.solderia.rippleeffectmaker.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.util.AppUtils;

public class TextInputDialog extends Dialog {

    private Context context = null;
    private View cancelButton = null;
    private View okButton = null;
    private String headerText = null;

    /**
     * The layout must contain views with the ids editText, dialog_button_cancel and
     * dialog_button_ok, plus dialog_header_text whenever a header is given.
     */
    public TextInputDialog(Context context, int layoutResId, String heaText, String value,final Callbacks.StringCallback callback) {
        super(context);
        this.context = context;
        this.headerText = heaText;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutResId);

        cancelButton = findViewById(R.id.dialog_button_cancel);
        okButton = findViewById(R.id.dialog_button_ok);

        final EditText editText = (EditText) findViewById(R.id.editText);
        editText.setText(value);
        // The keyboard is toggled on every focus change, whether focus is gained or lost, and the
        // post runs it after the current event is handled.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focused) {
                editText.post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.toggleKeyboard(TextInputDialog.this.context);
                    }
                });
            }
        });
        // Requesting focus fires the listener above, which is what first brings up the keyboard.
        editText.requestFocus();
        // Selecting the whole text means the first keystroke replaces the old value.
        editText.setSelection(0, editText.getText().length());

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog(editText);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback gets the text before the dialog closes, and it must not be null.
                if (editText.getText() != null)
                    callback.onText(editText.getText().toString());
                closeDialog(editText);
            }
        });

        if (!TextUtils.isEmpty(heaText)) {
            TextView headerTextView = (TextView) findViewById(R.id.dialog_header_text);
            headerTextView.setText(heaText);
        }
    }

    public void closeDialog(EditText editText) {
        hideKeyboard(editText);
        // The dialog is dismissed at once, while the keyboard hide it posted runs later on the
        // edit field's queue.
        super.dismiss();
    }

    private void hideKeyboard(final EditText editText) {
        editText.post(new Runnable() {
            @Override
            public void run() {
                AppUtils.hideKeyboard(TextInputDialog.this.context, editText);
            }
        });
    }
}
