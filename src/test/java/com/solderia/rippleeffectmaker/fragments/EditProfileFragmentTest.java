package com.solderia.rippleeffectmaker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.accountkit.ui.AccountKitActivity;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.activities.StoryzActivity;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.view.EditorScreens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import stubserver.Accounts;

/** Profile tab -> options menu -> Edit profile. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileFragmentTest {
    @Rule public ServerRule server = new ServerRule();

    private Accounts.Account alice;

    private View editProfile(StoryzActivity activity) {
        alice = server.accounts().addUser("alice", null, null, "secret1");
        ServerRule.login("alice", "secret1");
        Community.profileTab(activity).getView().findViewById(R.id.btnMoreOptions).performClick();
        Community.tap(EditorScreens.text(Community.top(), "Edit profile"));
        ServerRule.await(() -> Community.fragment(activity, EditProfileFragment.class) != null);
        return Community.fragment(activity, EditProfileFragment.class).getView();
    }

    @Test
    public void nameAndGenderAreSavedAndTheProfileShowsThem() {
        StoryzActivity activity = Community.storyz();
        View edit = editProfile(activity);
        ((EditText) edit.findViewById(R.id.edtName)).setText("Alice Liddell");
        edit.findViewById(R.id.radioButtonFemale).performClick();
        edit.findViewById(R.id.tvSubmit).performClick();

        ServerRule.await(() -> "Alice Liddell".equals(alice.name));
        assertEquals("F", alice.gender);
        ServerRule.await(() -> Community.fragment(activity, EditProfileFragment.class) == null);
        assertEquals("Alice Liddell", LoginManager.getInstance().getUserInfo().getUser().getDisplayName());
        ServerRule.await(() -> EditorScreens.text(Community.row(Community.fragment(activity, ProfileFragment.class).getView(), 0), "Alice Liddell") != null);
    }

    @Test
    public void aPickedPictureIsUploadedAndBecomesTheAvatar() throws Exception {
        StoryzActivity activity = Community.storyz();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View edit = editProfile(activity);
        edit.findViewById(R.id.imgEdtPhoto).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menuAlbum).performClick();

        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File photo = File.createTempFile("avatar", ".png");
        Files.write(photo.toPath(), Community.png(java.awt.Color.RED));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        ServerRule.await(() -> alice.profilePicUrl != null);
        ServerRule.await(() -> alice.profilePicUrl.equals(LoginManager.getInstance().getUserInfo().getUser().getThumbnailUrl()));
        ImageView avatar = edit.findViewById(R.id.imgEdtPhoto);
        assertNotNull(avatar.getDrawable());
        assertTrue(alice.profilePicUrl.startsWith("https://uploads.example/files/"));
    }

    @Test
    public void aNewEmailVerifiedWithAccountKitBecomesTheAccountsOwn() {
        StoryzActivity activity = Community.storyz();
        View edit = editProfile(activity);
        edit.findViewById(R.id.edtEmail).performClick();
        ShadowActivity.IntentForResult verify = shadowOf(activity).getNextStartedActivityForResult();
        Activity accountKit = Robolectric.buildActivity(AccountKitActivity.class, verify.intent).setup().get();
        EditorScreens.find(accountKit.getWindow().getDecorView(), EditText.class).setText("alice@new.example");
        EditorScreens.tap(accountKit.getWindow().getDecorView(), "Confirm");
        shadowOf(activity).receiveResult(verify.intent, shadowOf(accountKit).getResultCode(), shadowOf(accountKit).getResultIntent());

        ServerRule.await(() -> "alice@new.example".equals(alice.email));
        ServerRule.await(() -> Community.fragment(activity, EditProfileFragment.class) == null);
    }
}
