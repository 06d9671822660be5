/*
 * Shows an upsell bottom sheet inflated from a layout, with a headline, a hidden subtitle and two
 * buttons. The constructor applies a transparent dialog style and drops the title bar.
 * showProPageSheet then inflates the view, sets fonts, wires both buttons, installs the caller's
 * dismiss listener and shows the sheet. Go-pro opens the activity's pro page without closing the
 * sheet. No-thanks dismisses it, which fires that listener.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.AppBaseActivity;
import com.solderia.rippleeffectmaker.models.Filters;
import com.solderia.rippleeffectmaker.util.FontUtils;

public class ProPageBottomSheet extends BottomSheetDialog {

    public ProPageBottomSheet(@NonNull Context context) {
        super(context,R.style.TransparentDialog);
        // Window features must be requested before content is set, and setContentView only runs
        // later in showProPageSheet.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void showProPageSheet(final AppBaseActivity activity, final Filters.Filter filter,
                                 DialogInterface.OnDismissListener listener) {
        View sheetView = LayoutInflater.from(activity).inflate(R.layout.layout_propage_bottom_sheet,null);

        TextView txtView = (TextView) sheetView.findViewById(R.id.txtView);
        TextView textView2 = (TextView) sheetView.findViewById(R.id.subTxtView);
        Button button1 = (Button) sheetView.findViewById(R.id.btnGoPro);
        Button button2 = (Button) sheetView.findViewById(R.id.btnNoThanks);

        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD,
                txtView);

        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, button1, button2);
        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, textView2);

        // The subtitle gets a font but is then hidden, so only the headline shows.
        textView2.setVisibility(View.GONE);

        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.openProPage();
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ProPageBottomSheet bottomSheetDialog = ProPageBottomSheet.this;

                // The isShowing check keeps a repeated tap from dismissing a sheet that is already
                // closed.
                if(bottomSheetDialog != null && bottomSheetDialog.isShowing())
                    bottomSheetDialog.dismiss();
            }
        });
        setContentView(sheetView);
        // Each call replaces any earlier dismiss listener on this dialog.
        setOnDismissListener(listener);
        show();
    }
}
