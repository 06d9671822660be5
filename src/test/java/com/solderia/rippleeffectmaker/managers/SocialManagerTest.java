package com.solderia.rippleeffectmaker.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SocialManagerTest {

    private static void installViewer(String pkg) throws Exception {
        ComponentName c = new ComponentName(pkg, pkg + ".Viewer");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    @Test
    public void opensThePageInTheNetworksAppElseInTheBrowser() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        SocialManager.getInstance().openInstagram(activity);
        assertNull("neither app nor browser: nothing opens", shadowOf(activity).getNextStartedActivity());

        installViewer("com.example.browser");
        SocialManager.getInstance().openInstagram(activity);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertNull(page.getPackage());
        assertEquals("https://www.instagram.com/rippleeffectmaker", page.getDataString());

        installViewer("com.instagram.android");
        SocialManager.getInstance().openInstagram(activity);
        assertEquals("com.instagram.android", shadowOf(activity).getNextStartedActivity().getPackage());
    }
}
