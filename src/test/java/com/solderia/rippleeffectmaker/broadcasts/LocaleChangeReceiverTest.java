package com.solderia.rippleeffectmaker.broadcasts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.solderia.rippleeffectmaker.util.ApiRequestUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocaleChangeReceiverTest {
    private final Locale before = Locale.getDefault();

    @After
    public void restore() {
        Locale.setDefault(before);
    }

    @Test
    public void aNewLocaleRebuildsTheRequestHeader() {
        Locale.setDefault(Locale.US);
        ApiRequestUtils.initHeader("");
        Locale.setDefault(Locale.FRANCE);

        new LocaleChangeReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_TIME_CHANGED));
        assertTrue(ApiRequestUtils.withApiHash(null).contains("\"locale\":\"en_US\""));

        // the system's broadcast, delivered to the manifest's receiver
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ApiRequestUtils.withApiHash(null).contains("\"locale\":\"fr_FR\""));
    }
}
