/*
 * Shows a bottom sheet with four add-layer choices (overlay, text, cutout, image). Every tap goes
 * to the one listener the caller passes, and the caller tells the choices apart by the tapped
 * view's id.
 */
package com.solderia.rippleeffectmaker.view.customviews;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.AppBaseActivity;
import com.solderia.rippleeffectmaker.util.FontUtils;

public class AddLayerDialog extends BottomSheetDialog {

    private AppBaseActivity activity;
    private View.OnClickListener clickListener;

    public AddLayerDialog(Context context, View.OnClickListener clickListener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The context must be an AppBaseActivity; any other context makes this cast throw
        // ClassCastException.
        activity = (AppBaseActivity) context;
        this.clickListener = clickListener;
        setupViews();
    }

    private void setupViews() {
        setContentView(R.layout.view_add_layer);
        TextView tvHeader = findViewById(R.id.headerBottomSheet);
        TextView tvAddOverlay = findViewById(R.id.tvAddOverlay);
        TextView tvAddText = findViewById(R.id.tvAddText);
        TextView tvAddCutout = findViewById(R.id.tvAddCutout);
        TextView tvAddImage = findViewById(R.id.tvAddImage);
        // The clickable rows are the menu containers; the text views only get the regular custom
        // font.
        findViewById(R.id.menuAddOverlay).setOnClickListener(clickListener);
        findViewById(R.id.menuAddText).setOnClickListener(clickListener);
        findViewById(R.id.menuAddCutout).setOnClickListener(clickListener);
        findViewById(R.id.menuAddImage).setOnClickListener(clickListener);
        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{tvHeader, tvAddOverlay, tvAddText, tvAddCutout, tvAddImage});
    }
}
