package com.solderia.rippleeffectmaker.view;

import static com.solderia.rippleeffectmaker.EditorRun.closeDialogs;
import static com.solderia.rippleeffectmaker.EditorRun.openEditor;
import static com.solderia.rippleeffectmaker.EditorRun.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.activities.LightxActivity;
import com.solderia.rippleeffectmaker.activities.LoginActivity;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.fragments.RippleEditFragment;
import com.solderia.rippleeffectmaker.models.Competition;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Accounts;
import stubserver.Social;

/** Posting the ripple from the editor's upload button: sign-in, caption, then the story on the server. */
@RunWith(RobolectricTestRunner.class)
public class UploadDialogTest {
    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void tearDown() {
        closeDialogs();
    }

    @Test
    public void theUploadButtonAsksForLoginThenPostsTheCaptionedRippleToTheServer() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Accounts.Account alice = server.accounts().addUser("alice", null, null, "secret1");
        LightxActivity activity = openEditor(R.id.drawer_ripple, Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        RippleEditFragment fragment = (RippleEditFragment) activity.getCurrentFragment();
        swipe(fragment.getActiveEditor().getOverlappingView(), 0.2f, 0.5f, 0.8f, 0.5f);

        activity.findViewById(R.id.btnUpload).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        ServerRule.login("alice", "secret1");
        activity.findViewById(R.id.btnUpload).performClick();
        Dialog upload = ShadowDialog.getLatestDialog();
        assertTrue(upload instanceof UploadDialog);
        ((EditText) upload.findViewById(R.id.edtCaption)).setText("waves #sea");
        upload.findViewById(R.id.tvSubmit).performClick();
        ServerRule.await(() -> !Social.current.posts.isEmpty() && !upload.isShowing());

        Social.Post post = Social.current.posts.values().iterator().next();
        assertEquals(alice.systemRefKey, post.owner);
        assertEquals("waves #sea", post.caption);
        assertEquals("RIPPLE", post.feature);
        assertFalse(post.metadata.entrySet().isEmpty());
        assertTrue(fragment.getActiveEditor().isSaved());
    }

    /** From a competition's "Post story" (CompetitionDetailFragment sets it): after a confirmation the ripple is its entry. */
    @Test
    public void aRippleFromACompetitionIsItsEntryAfterConfirmation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server.accounts().addUser("alice", null, null, "secret1");
        ServerRule.login("alice", "secret1");
        Competition summer = new Competition();
        summer.setCompetitionHash(Social.current.addCompetition("Summer", "Summer", System.currentTimeMillis() + 86400000L).hash);
        MainApplication.getInstance().setCompetition(summer);
        LightxActivity activity = openEditor(R.id.drawer_ripple, Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        RippleEditFragment fragment = (RippleEditFragment) activity.getCurrentFragment();
        swipe(fragment.getActiveEditor().getOverlappingView(), 0.2f, 0.5f, 0.8f, 0.5f);

        activity.findViewById(R.id.btnUpload).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.await(() -> !Social.current.posts.isEmpty());
        assertEquals(summer.getCompetitionHash(), Social.current.posts.values().iterator().next().competitionHash);
    }
}
