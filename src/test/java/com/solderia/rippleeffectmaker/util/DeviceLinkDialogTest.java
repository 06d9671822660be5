package com.solderia.rippleeffectmaker.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.solderia.rippleeffectmaker.activities.BaseActivity;
import com.solderia.rippleeffectmaker.activities.ManageDevicesActivity;
import com.solderia.rippleeffectmaker.fragments.BaseFragment;
import com.solderia.rippleeffectmaker.util.events.DeviceLimitExceededEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceLinkDialogTest {

    public static class Host extends BaseActivity {
        @Override
        public void attachFragment(BaseFragment fragment) {
        }
    }

    @Test
    public void deviceLimitLeadsToManageDevicesAndIsHandledOnce() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        DeviceLimitExceededEvent event = new DeviceLimitExceededEvent();
        EventBusHelper.getInstance().postSticky(event);

        DeviceLinkDialog.getInstance().showLinkDialog(host, event);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(ManageDevicesActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1012, started.requestCode);
        assertNull(EventBus.getDefault().getStickyEvent(DeviceLimitExceededEvent.class));
    }
}
