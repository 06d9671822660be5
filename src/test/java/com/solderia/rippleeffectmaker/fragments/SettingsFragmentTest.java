package com.solderia.rippleeffectmaker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.activities.LightxFragmentActivity;
import com.solderia.rippleeffectmaker.activities.SettingsActivity;
import com.solderia.rippleeffectmaker.view.EditorScreens;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.Accounts;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    @Rule public ServerRule server = new ServerRule();

    @Before
    public void setUp() throws Exception {
        Shop.freshProcess();
    }

    @Test
    public void goProRowOpensTheProPageAndIsGoneForPremiumUsers() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Shop.tap(settings, "Go Pro");
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(LightxFragmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(R.id.ProPage, next.getIntExtra("bundle_key_deeplink", 0));

        Accounts.Account alice = server.accounts().addUser("alice", null, null, "secret1");
        server.accounts().setPurchase(alice, 0, true, "Y", "Y");
        ServerRule.login("alice", "secret1");
        Activity premium = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNull(EditorScreens.text(premium.getWindow().getDecorView(), "Go Pro"));
    }

    @Test
    public void backFromAPageReturnsToSettingsAndBackOnSettingsClosesIt() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Shop.tap(settings, "Assist");
        settings.onBackPressed();
        ServerRule.await(() -> true);
        assertFalse(settings.isFinishing());
        assertNotNull(EditorScreens.text(settings.getWindow().getDecorView(), "Go Pro"));

        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void socialButtonOpensTheNetworkAndTheTermsRowItsWebPage() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btnInstagram).performClick();
        Intent social = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, social.getAction());
        assertEquals("https://www.instagram.com/rippleeffectmaker", social.getDataString());

        Shop.tap(settings, "Assist");
        Shop.tap(settings, "Terms and Conditions");
        Intent page = shadowOf(settings).getNextStartedActivity();
        Activity web = Robolectric.buildActivity(LightxFragmentActivity.class, page).setup().get();
        WebView view = EditorScreens.find(web.getWindow().getDecorView(), WebView.class);
        assertEquals("https://policies.example/policies/terms_and_conditions.html", shadowOf(view).getLastLoadedUrl());
    }
}
