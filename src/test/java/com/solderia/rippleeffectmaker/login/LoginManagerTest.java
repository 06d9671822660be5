package com.solderia.rippleeffectmaker.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.models.UserInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Accounts;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {
    @Rule public ServerRule server = new ServerRule();

    /** What the login screen's listener hears. */
    public static class Outcome implements LoginManager.LoginListener {
        public UserInfo user, newProfile;
        public String failure;
        boolean done;

        public void onUserLoggedIn(UserInfo userInfo) {
            user = userInfo;
            done = true;
        }

        public void onLoginFailed(String message) {
            failure = message;
            done = true;
        }

        public void onUserLoggedInWithMode(UserInfo userInfo, int mode) {
            newProfile = userInfo;
            done = true;
        }

        public void onLoadingChanged(boolean loading, String message) {
        }
    }

    public static Outcome login(LoginManager.LoginMode mode, String value, String password) {
        final Outcome outcome = new Outcome();
        LoginManager.getInstance().loginWithCredentials(LoginManager.LoginBuilder.create(mode).withListener(outcome), value, password);
        ServerRule.await(() -> outcome.done);
        return outcome;
    }

    @Test
    public void sessionSurvivesARestartUntilLogout() {
        final Accounts.Account alice = server.accounts().addUser("alice", "alice@mail.example", null, "secret1");
        login(LoginManager.LoginMode.EMAIL, "alice@mail.example", "secret1");

        LoginManager.instance = null; // the process restarts: the session is read back from storage
        assertEquals("alice", LoginManager.getInstance().getUserInfo().getUsername());
        final UserInfo[] detail = {null};
        final boolean[] answered = {false};
        LoginManager.getInstance().fetchUserDetail(u -> {
            detail[0] = u;
            answered[0] = true;
        });
        ServerRule.await(() -> answered[0]);
        assertNotNull("the stored token still works", detail[0]);

        // the user's blurred profile header (EditProfileFragment caches it) goes with the session
        MainApplication.getInstance().setFourthBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        LoginManager.getInstance().logout();
        assertNull(MainApplication.getInstance().getFourthBitmap());
        ServerRule.await(() -> !server.accounts().signedIn(alice));
        LoginManager.instance = null;
        assertFalse(LoginManager.getInstance().isLoggedIn());
        assertNull(LoginManager.getInstance().getUserInfo());
    }

    @Test
    public void premiumFollowsThePurchaseDetails() {
        LoginManager lm = LoginManager.getInstance();
        Accounts.Account alice = server.accounts().addUser("alice", null, null, "secret1");
        login(LoginManager.LoginMode.USERNAME, "alice", "secret1");
        assertTrue("free users see ads", lm.isAccountLocked());
        assertFalse(lm.isPremium() || lm.isSyncEnabled() || lm.isPro() || lm.isPendingSync());

        // a subscription bought on another device: this one is not linked yet
        server.accounts().setPurchase(alice, System.currentTimeMillis() + 86400000L, false, "y", "N");
        refresh();
        assertTrue(lm.isPendingSync());
        assertFalse("PRO only counts as \"Y\"", lm.isPro());
        assertFalse(lm.isPremium());
        assertTrue(lm.isAccountLocked());

        // logging in again on this device links it to the active subscription
        login(LoginManager.LoginMode.USERNAME, "alice", "secret1");
        assertTrue(lm.isSyncEnabled() && lm.isPremium());
        assertFalse(lm.isAccountLocked() || lm.isPendingSync());

        // expired: only the ADS_FREE attribute is left
        server.accounts().setPurchase(alice, System.currentTimeMillis() - 1000, false, "N", "Y");
        refresh();
        assertFalse(lm.isSyncEnabled() || lm.isPremium());
        assertFalse("ADS_FREE \"Y\" hides ads", lm.isAccountLocked());

        server.accounts().setPurchase(alice, 0, true, "Y", "N");
        refresh();
        assertTrue("lifetime never expires", lm.isSyncEnabled());
        assertTrue(lm.isPro());
        assertEquals("Lifetime", lm.getPlanName());
    }

    private static void refresh() {
        final boolean[] answered = {false};
        LoginManager.getInstance().fetchUserDetail(u -> answered[0] = true);
        ServerRule.await(() -> answered[0]);
    }
}
