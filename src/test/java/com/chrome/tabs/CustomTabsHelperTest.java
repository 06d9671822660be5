package com.chrome.tabs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;

import com.solderia.rippleeffectmaker.activities.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsHelperTest {

    @Test
    public void withoutACustomTabsBrowserTheLinkOpensInTheAppsWebPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new CustomTabsHelper().warmUp(activity, "https://app.example/help");
        CustomTabsHelper.openCustomTab(activity, new CustomTabsIntent.Builder().build(),
                Uri.parse("https://app.example/help"), new WebViewFallback("Help"));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://app.example/help", started.getStringExtra("param"));
        assertEquals("Help", started.getStringExtra("param1"));
    }
}
