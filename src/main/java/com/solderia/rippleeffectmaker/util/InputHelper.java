package com.solderia.rippleeffectmaker.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Text-field helpers (password show/hide, allowed characters) and date display.
 */
public class InputHelper {

    /** Masks the password; the eye icon is shown unselected. */
    public static void hidePassword(EditText field, ImageView toggle) {
        field.setTransformationMethod(PasswordTransformationMethod.getInstance());
        toggle.setSelected(false);
        field.setSelection(field.getText().length());
    }

    /** Shows a masked password or masks a shown one; the icon is selected while it is shown. */
    public static void togglePasswordVisibility(EditText field, ImageView toggle) {
        if (field.getTransformationMethod() instanceof PasswordTransformationMethod) {
            field.setTransformationMethod(null);
            toggle.setSelected(true);
            field.setSelection(field.getText().length());
        } else {
            hidePassword(field, toggle);
        }
    }

    /**
     * Only the characters ApiRequestUtils.isAlphanumeric accepts (letters, digits, '.', '_');
     * others typed or pasted are dropped. Filters already set stay.
     */
    public static void allowAlphanumericOnly(EditText field) {
        InputFilter[] old = field.getFilters();
        InputFilter[] filters = Arrays.copyOf(old, old.length + 1);
        filters[old.length] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder kept = new StringBuilder();
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (ApiRequestUtils.isAlphanumeric(String.valueOf(c))) {
                        kept.append(c);
                    }
                }
                return kept.length() == end - start ? null : kept;
            }
        };
        field.setFilters(filters);
    }

    /** e.g. "Mar 05, 2025". */
    public static String formatDate(long time) {
        return new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(new Date(time));
    }
}
