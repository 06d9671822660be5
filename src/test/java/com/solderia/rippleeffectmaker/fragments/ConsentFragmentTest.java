package com.solderia.rippleeffectmaker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.activities.LightxFragmentActivity;
import com.solderia.rippleeffectmaker.activities.SettingsActivity;
import com.solderia.rippleeffectmaker.activities.SplashActivity;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.managers.AppSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ConsentFragmentTest {
    @Rule public ServerRule server = new ServerRule();

    @Before
    public void setUp() throws Exception {
        Shop.freshProcess();
    }

    /** The data page as the settings' "User data" row opens it. */
    private static Activity openConsentPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LightxFragmentActivity.class);
        intent.putExtra("bundle_key_deeplink", R.id.ConsentPage);
        intent.putExtra("bundle_actionbar_title", "User settings");
        intent.putExtra("bundle_show_actionbar", true);
        return Robolectric.buildActivity(LightxFragmentActivity.class, intent).setup().get();
    }

    @Test
    public void thirdPartyDataIsWrittenAndMailedOnceStorageIsAllowed() throws Exception {
        Activity page = openConsentPage();
        page.findViewById(R.id.btnDownload).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        // only the system's permission dialog so far, no mail
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(page).getNextStartedActivity().getAction());
        assertNull(shadowOf(page).getNextStartedActivity());

        // the user allows it in the system dialog
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.onRequestPermissionsResult(102, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        ServerRule.await(() -> true);

        Intent chooser = shadowOf(page).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(MainApplication.getInstance().getFileProviderAuthority(), attachment.getAuthority());
        // kept in the app's own cache, out of the shared storage other apps read
        File data = new File(page.getCacheDir(), "ExampleUserData.csv");
        assertTrue(new String(Files.readAllBytes(data.toPath())).startsWith("FirebaseInstanceId"));
    }

    @Test
    public void deletingTheAccountLogsOutAndRestartsTheApp() {
        server.accounts().addUser("alice", null, null, "secret1");
        ServerRule.login("alice", "secret1");
        AppSettings.putBoolean(MainApplication.getInstance(), "eu_consent_accepted", true);
        Activity page = openConsentPage();
        Shop.tap(page, page.getString(R.string.delete_account));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && !LoginManager.getInstance().isLoggedIn());
        assertNull(server.accounts().find("USERNAME", "alice"));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.await(() -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals(SplashActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppSettings.getBoolean(MainApplication.getInstance(), "eu_consent_accepted", true));
    }

    @Test
    public void acceptingThePolicyIsStoredAndOpensTheDataPage() {
        AppSettings.putBoolean(MainApplication.getInstance(), "eu_consent_accepted", false);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Shop.tap(settings, "Assist");
        Shop.tap(settings, "User data");
        assertNull(shadowOf(settings).getNextStartedActivity());

        // "read more" shows the policy with its Accept button
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ServerRule.await(() -> ShadowDialog.getLatestDialog() instanceof ConsentDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
        assertTrue(AppSettings.getBoolean(MainApplication.getInstance(), "eu_consent_accepted", false));

        Shop.tap(settings, "User data");
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(R.id.ConsentPage, next.getIntExtra("bundle_key_deeplink", 0));
    }
}
