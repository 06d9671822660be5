package com.solderia.rippleeffectmaker.login.passwordreset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.activities.ManageDevicesActivity;
import com.solderia.rippleeffectmaker.login.LoginManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Accounts;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManageDevicesFragmentTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void listsTheSubscriptionsDevicesAndRemovesOne() {
        final Accounts.Account alice = server.accounts().addUser("alice", null, null, "secret1");
        server.accounts().setPurchase(alice, System.currentTimeMillis() + 86400000L, false, "Y", "Y");
        JsonObject tablet = new JsonObject();
        tablet.addProperty("deviceId", "tablet-2");
        tablet.addProperty("model", "Tab");
        tablet.addProperty("os", "33");
        tablet.addProperty("platform", "android");
        alice.devices.add(tablet);
        ServerRule.login("alice", "secret1");

        ActivityController<ManageDevicesActivity> controller = Robolectric.buildActivity(ManageDevicesActivity.class).setup();
        final Activity activity = controller.get();
        final RecyclerView list = activity.findViewById(R.id.recyclerView);
        ServerRule.await(() -> list.getChildCount() == 2);

        View tabletRow = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("tablet-2".contentEquals(((TextView) row.findViewById(R.id.tvDeviceName)).getText())) tabletRow = row;
        }
        tabletRow.findViewById(R.id.imgDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.await(() -> alice.devices.size() == 1 && list.getAdapter().getItemCount() == 1);

        activity.findViewById(R.id.btnTick).performClick();
        ServerRule.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, LoginManager.getInstance().getDevices().size());
        assertTrue(LoginManager.getInstance().isSyncEnabled());
    }
}
