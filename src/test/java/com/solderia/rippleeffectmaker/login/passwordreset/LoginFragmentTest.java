package com.solderia.rippleeffectmaker.login.passwordreset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.accountkit.ui.AccountKitActivity;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.activities.LoginActivity;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.scalablevideo.ScalableVideoView;
import com.solderia.rippleeffectmaker.view.EditorScreens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {
    @Rule public ServerRule server = new ServerRule();

    /** LoginActivity as AppBaseActivity.requireLoginWithType starts it (its chooser plays a 1 s clip). */
    static LoginActivity open() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("LOGIN_WITH_RESULT", true);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The message of the alert showing now (then closed), or null. */
    static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog) || !d.isShowing()) return null;
        String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        d.dismiss();
        return text;
    }

    static String awaitAlert() {
        final String[] text = {null};
        ServerRule.await(() -> (text[0] = alert()) != null);
        return text[0];
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The Account Kit screen the app asked for (request 99) confirms the address it shows; its answer goes back to the app. */
    static void confirmAccountKit(Activity activity) {
        ShadowActivity.IntentForResult verify = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(99, verify.requestCode);
        Activity accountKit = Robolectric.buildActivity(AccountKitActivity.class, verify.intent).setup().get();
        EditorScreens.tap(accountKit.getWindow().getDecorView(), "Confirm");
        shadowOf(activity).receiveResult(verify.intent, shadowOf(accountKit).getResultCode(), shadowOf(accountKit).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chooserPlaysItsVideoAndSkipCloses() {
        LoginActivity activity = open();
        assertTrue(((ScalableVideoView) activity.findViewById(R.id.bgVideoView)).isPlaying());

        activity.findViewById(R.id.rl_google_btn).performClick();
        assertNotNull("a provider that signs nobody in reports it", awaitAlert());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.tvSkip).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(LoginManager.getInstance().isLoggedIn());
    }

    @Test
    public void logInWithUsernameEmailOrPhone() {
        server.accounts().addUser("alice", "alice@mail.example", "+15550001111", "secret1");
        final LoginActivity activity = open();
        activity.findViewById(R.id.rl_login_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        type(activity, R.id.edtUserName, "alice");
        type(activity, R.id.edtPassword, "nope12");
        activity.findViewById(R.id.btnLogin).performClick();
        assertEquals("Incorrect password. Please try again.", awaitAlert());

        type(activity, R.id.edtUserName, "+15550001111");
        type(activity, R.id.edtPassword, "secret1");
        activity.findViewById(R.id.btnLogin).performClick();
        ServerRule.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("alice", LoginManager.getInstance().getUserInfo().getUsername());
    }
}
