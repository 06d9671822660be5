package com.solderia.rippleeffectmaker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.activities.LightxFragmentActivity;
import com.solderia.rippleeffectmaker.constants.Constants;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.view.EditorScreens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Accounts;

/** Profile tab -> settings -> Assist -> Notification settings. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsFragmentTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void aSwitchSetsTheServerPreference() {
        Accounts.Account alice = server.accounts().addUser("alice", null, null, "secret1");
        ServerRule.login("alice", "secret1");

        android.app.Activity hub = Community.storyz();
        Community.profileTab((com.solderia.rippleeffectmaker.activities.StoryzActivity) hub).getView().findViewById(R.id.btnSettings).performClick();
        LightxFragmentActivity settings = Community.next(hub, LightxFragmentActivity.class);
        Community.tap(EditorScreens.text(settings.getWindow().getDecorView(), "Assist"));
        ServerRule.await(() -> EditorScreens.text(settings.getWindow().getDecorView(), "Notification settings") != null);
        Community.tap(EditorScreens.text(settings.getWindow().getDecorView(), "Notification settings"));
        LightxFragmentActivity page = Community.next(settings, LightxFragmentActivity.class);

        CompoundButton likes = page.findViewById(R.id.switchButtonLike);
        assertTrue(likes.isChecked());
        likes.performClick();
        ServerRule.await(() -> alice.preferences.containsKey("LIKE"));
        assertEquals(0, (int) alice.preferences.get("LIKE"));
        ServerRule.await(() -> !LoginManager.getInstance().getUserInfo().isNotifEnabled(Constants.NotifType.LIKE));
        assertFalse(alice.preferences.containsKey("FOLLOW"));
    }
}
