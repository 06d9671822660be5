package com.solderia.rippleeffectmaker.login.passwordreset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.activities.LightxFragmentActivity;
import com.solderia.rippleeffectmaker.activities.LoginActivity;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.login.LoginManagerTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PasswordResetFragmentTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void forgotPasswordVerifiedByEmailSetsANewOne() {
        server.accounts().addUser("alice", "alice@mail.example", null, "secret1");
        final LoginActivity activity = LoginFragmentTest.open();
        activity.findViewById(R.id.rl_login_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LoginFragmentTest.type(activity, R.id.edtUserName, "alice");
        activity.findViewById(R.id.forgotPassword).performClick();
        ServerRule.await(() -> activity.findViewById(R.id.loginbtn) != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_login_btn).getVisibility());
        for (int id : new int[]{R.id.rl_phone_btn, R.id.rl_fb_btn, R.id.rl_google_btn}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }

        LoginFragmentTest.type(activity, R.id.edtUserName, "alice@mail.example");
        activity.findViewById(R.id.loginbtn).performClick();
        LoginFragmentTest.confirmAccountKit(activity);
        LoginFragmentTest.type(activity, R.id.edtPassword, "secret9");
        activity.findViewById(R.id.btnDone).performClick();
        ServerRule.await(() -> activity.findViewById(R.id.rl_login_btn) != null && activity.findViewById(R.id.btnDone) == null);
        // the login screen is the only one left: Back closes it
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        assertEquals("Incorrect password. Please try again.",
                LoginManagerTest.login(LoginManager.LoginMode.USERNAME, "alice", "secret1").failure);
        assertEquals("alice", LoginManagerTest.login(LoginManager.LoginMode.USERNAME, "alice", "secret9").user.getUsername());
    }

    @Test
    public void changePasswordNeedsTheCurrentOne() {
        server.accounts().addUser("alice", null, null, "secret1");
        LoginManagerTest.login(LoginManager.LoginMode.USERNAME, "alice", "secret1");
        // as ProfileFragment's "change password" menu item opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LightxFragmentActivity.class)
                .putExtra("bundle_key_deeplink", R.id.PasswordFragment).putExtra("VIEW_MODE", 3);
        final Activity activity = Robolectric.buildActivity(LightxFragmentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the host lays the screen out at the window's width: its fields get the room beside their icons
        for (int id : new int[]{R.id.edtOldPassword, R.id.edtPasswordNew}) {
            assertTrue(activity.findViewById(id).getWidth() > activity.getWindow().getDecorView().getWidth() / 2);
        }

        LoginFragmentTest.type(activity, R.id.edtOldPassword, "wrong1");
        LoginFragmentTest.type(activity, R.id.edtPasswordNew, "secret9");
        activity.findViewById(R.id.btnChangePassword).performClick();
        assertEquals("Your current password is not correct.", LoginFragmentTest.awaitAlert());

        LoginFragmentTest.type(activity, R.id.edtOldPassword, "secret1");
        activity.findViewById(R.id.btnChangePassword).performClick();
        assertEquals("Your password has been changed.", LoginFragmentTest.awaitAlert());
        LoginManager.getInstance().logout();
        assertEquals("alice", LoginManagerTest.login(LoginManager.LoginMode.USERNAME, "alice", "secret9").user.getUsername());
    }
}
