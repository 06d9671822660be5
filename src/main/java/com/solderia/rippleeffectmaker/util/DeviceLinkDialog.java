/*
 * Shows one app-wide dialog about device linking, with a button that opens the device management
 * screen and a cancel button. The single instance from getInstance holds at most one dialog at a
 * time, and each new call dismisses the one that is showing. Every way out of the dialog, whether
 * a button or any dismissal, removes the sticky event passed in.
 */
package com.solderia.rippleeffectmaker.util;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.BaseActivity;
import com.solderia.rippleeffectmaker.activities.ManageDevicesActivity;
import com.solderia.rippleeffectmaker.util.events.DeviceLimitExceededEvent;

public class DeviceLinkDialog {

    private AlertDialog dialog;

    private static DeviceLinkDialog instance;

    public static DeviceLinkDialog getInstance() {
        if (instance == null) {
            instance = new DeviceLinkDialog();
        }
        return instance;
    }

    public void showLinkDialog(final BaseActivity activity, final DeviceLimitExceededEvent placeholder) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity, R.style.CustomDialogTheme);
        builder.setMessage(activity.getResources().getString(R.string.SETTINGS_MANAGER_CHECK_DEVICE_LINKING));
        builder.setPositiveButton(activity.getResources().getString(R.string.manage_devices), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EventBusHelper.getInstance().removeStickyEvent(placeholder);
                Intent intent = new Intent(activity, ManageDevicesActivity.class);
                // The result comes back to this activity's onActivityResult with request code
                // 1012.
                activity.startActivityForResult(intent, 1012);
            }
        });
        builder.setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                EventBusHelper.getInstance().removeStickyEvent(placeholder);
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissal by back press or by touching outside also reaches this listener, so
                // the event is cleared even without a button press.
                EventBusHelper.getInstance().removeStickyEvent(placeholder);
                // This identity check stops a late dismiss of an earlier dialog from clearing the
                // reference to a newer dialog assigned below.
                if (DeviceLinkDialog.this.dialog == dialog) {
                    DeviceLinkDialog.this.dialog = null;
                }
            }
        });

        dialog = builder.create();
        dialog.show();
    }

}
