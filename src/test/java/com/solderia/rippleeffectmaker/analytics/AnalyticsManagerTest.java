package com.solderia.rippleeffectmaker.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

    @Before
    public void setUp() {
        AnalyticsManager.getInstance();
        ShadowLog.clear();
    }

    private static List<ShadowLog.LogItem> hits() {
        return ShadowLog.getLogsForTag("GAv4");
    }

    @Test
    public void anEventGoesToBothBackendsOnlyWithACategory() {
        AnalyticsManager.getInstance().trackEvent("", "Save", "Ripple");
        assertTrue(hits().isEmpty());
        assertTrue(ShadowLog.getLogsForTag("FA").isEmpty());

        AnalyticsManager.getInstance().trackEvent("Editor", "Save", "Ripple");
        assertEquals(1, hits().size());
        String hit = hits().get(0).msg;
        assertTrue(hit, hit.contains("&ec=Editor") && hit.contains("&ea=Save") && hit.contains("&el=Ripple"));
        assertTrue(ShadowLog.getLogsForTag("FA").get(0).msg.startsWith("event select_content"));
    }

    @Test
    public void theScreenNameGoesWithTheScreenViewHitOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AnalyticsManager.getInstance().trackScreenView(activity, "Home");
        AnalyticsManager.getInstance().trackEvent("Editor", "Open", null);

        assertEquals(2, hits().size());
        assertTrue(hits().get(0).msg.contains("&cd=Home"));
        assertFalse(hits().get(1).msg.contains("&cd="));
    }
}
