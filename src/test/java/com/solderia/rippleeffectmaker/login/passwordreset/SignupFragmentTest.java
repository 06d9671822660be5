package com.solderia.rippleeffectmaker.login.passwordreset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.activities.LoginActivity;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.login.LoginManagerTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubserver.Accounts;

@RunWith(RobolectricTestRunner.class)
public class SignupFragmentTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void signUpAfterAccountKitConfirmsTheEmailWithASuggestedNameAndAnAvatar() {
        server.accounts().addUser("janedoe", null, null, "secret1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final LoginActivity activity = LoginFragmentTest.open();
        activity.findViewById(R.id.rl_login_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // an unknown e-mail offers sign-up, which verifies the e-mail with Account Kit first
        LoginFragmentTest.type(activity, R.id.edtUserName, "jane@mail.example");
        LoginFragmentTest.type(activity, R.id.edtPassword, "secret2");
        activity.findViewById(R.id.btnLogin).performClick();
        ServerRule.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LoginFragmentTest.confirmAccountKit(activity);
        ServerRule.await(() -> activity.findViewById(R.id.edtFullName) != null);

        LoginFragmentTest.type(activity, R.id.edtFullName, "Jane Doe");
        activity.findViewById(R.id.btnEnterNameNext).performClick();
        ServerRule.await(() -> activity.findViewById(R.id.edtUserName) != null
                && ((EditText) activity.findViewById(R.id.edtUserName)).length() > 0);
        String first = ((EditText) activity.findViewById(R.id.edtUserName)).getText().toString();
        assertTrue("taken names are not suggested", first.startsWith("janedoe") && !first.equals("janedoe"));

        activity.findViewById(R.id.imgEdtUserName).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        TextView second = (TextView) list.getChildAt(1);
        String chosen = second.getText().toString();
        second.performClick();
        assertEquals(chosen, ((EditText) activity.findViewById(R.id.edtUserName)).getText().toString());

        LoginFragmentTest.type(activity, R.id.edtPassword, "secret2");
        ((CheckBox) activity.findViewById(R.id.chkAcceptTnc)).setChecked(true);
        LoginFragmentTest.type(activity, R.id.edtUserName, "janedoe");
        activity.findViewById(R.id.btnSignup).performClick();
        assertEquals("This username is taken. Please pick another.", LoginFragmentTest.awaitAlert());
        LoginFragmentTest.type(activity, R.id.edtUserName, chosen);
        activity.findViewById(R.id.profileImage).performClick();
        Dialog photoOptions = ShadowDialog.getLatestDialog();
        photoOptions.findViewById(R.id.menuAlbum).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("stubs/media/sample_red.png").getAbsoluteFile())));

        activity.findViewById(R.id.btnSignup).performClick();
        ServerRule.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Accounts.Account jane = server.accounts().find("USERNAME", chosen);
        assertEquals("jane@mail.example", jane.email);
        assertNotNull(jane.profilePicUrl);
        assertEquals(jane.profilePicUrl, LoginManager.getInstance().getUserInfo().getProfilePicUrl());

        LoginManager.getInstance().logout();
        assertEquals(chosen, LoginManagerTest.login(LoginManager.LoginMode.USERNAME, chosen, "secret2").user.getUsername());
    }
}
