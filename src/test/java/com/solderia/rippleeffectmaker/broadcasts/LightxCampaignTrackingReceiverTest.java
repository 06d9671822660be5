package com.solderia.rippleeffectmaker.broadcasts;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.solderia.rippleeffectmaker.managers.AppSettings;
import com.solderia.rippleeffectmaker.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LightxCampaignTrackingReceiverTest {

    private static void receive(String referrer) {
        new LightxCampaignTrackingReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
    }

    @Test
    public void theInstallReferrersSourceBecomesTheUtmSource() {
        receive("utm_source=newsletter&utm_medium=email");
        assertEquals("newsletter", AppUtils.getUtmSource());
        assertEquals("utm_source=newsletter&utm_medium=email",
                AppSettings.getString2(RuntimeEnvironment.getApplication(), "PREFF_REFERRAL_URL"));

        receive("utm_medium=cpc");
        assertEquals("Organic", AppUtils.getUtmSource());
    }
}
