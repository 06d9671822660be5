package com.solderia.rippleeffectmaker.broadcasts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.solderia.rippleeffectmaker.managers.AppSettings;
import com.solderia.rippleeffectmaker.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LightxCampaignTrackingReceiverTest {

    /** Play's broadcast, delivered to the manifest's receiver. */
    private static void receive(String referrer) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theInstallReferrersSourceBecomesTheUtmSource() {
        receive("utm_source=newsletter&utm_medium=email");
        assertEquals("newsletter", AppUtils.getUtmSource());
        assertEquals("utm_source=newsletter&utm_medium=email",
                AppSettings.getString(RuntimeEnvironment.getApplication(), "PREFF_REFERRAL_URL"));

        receive("utm_medium=cpc");
        assertEquals("Organic", AppUtils.getUtmSource());
    }
}
