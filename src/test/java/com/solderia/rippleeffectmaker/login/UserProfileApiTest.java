package com.solderia.rippleeffectmaker.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.gson.JsonObject;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.models.Base;
import com.solderia.rippleeffectmaker.models.UserNames;
import com.solderia.rippleeffectmaker.util.ApiRequestUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserProfileApiTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void signUpWithASuggestedNameAndAnAvatarThenLogIn() {
        server.accounts().addUser("janedoe", null, null, "secret1");
        final Object[] answer = {null};
        JsonObject name = new JsonObject();
        name.addProperty("name", "Jane Doe");
        UserProfileApi.checkUsernameAvailable(name.toString(), r -> answer[0] = r, e -> answer[0] = e);
        ServerRule.await(() -> answer[0] != null);
        String suggested = ((UserNames) answer[0]).getSuggestions().get(0);
        assertTrue("taken names are not suggested", !suggested.equals("janedoe") && suggested.startsWith("janedoe"));

        // as SignupFragment's second step sends it
        JsonObject signup = new JsonObject();
        signup.addProperty("name", "Jane Doe");
        signup.addProperty("username", suggested);
        signup.addProperty("password", ApiRequestUtils.hashString("secret2"));
        LoginManagerTest.Outcome outcome = new LoginManagerTest.Outcome();
        LoginManager.getInstance().loginWithPassword(LoginManager.LoginBuilder.create(LoginManager.LoginMode.SIGNUP).withListener(outcome),
                signup.toString(), ApiRequestUtils.signTriple(null, suggested, ApiRequestUtils.hashString("secret2")));
        ServerRule.await(() -> outcome.done);
        assertEquals(2000, outcome.user.getStatusCode());

        answer[0] = null;
        AvatarUploader.uploadProfilePicture("https://service.example/andor-uploads-1.0/social/uploadProfilePicture",
                Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888), r -> answer[0] = r, e -> answer[0] = e);
        ServerRule.await(() -> answer[0] != null);
        assertTrue(String.valueOf(answer[0]), String.valueOf(answer[0]).contains("https://uploads.example/files/"));

        LoginManager.getInstance().logout();
        assertEquals(suggested, LoginManagerTest.login(LoginManager.LoginMode.USERNAME, suggested, "secret2").user.getUsername());
        assertNotNull(server.accounts().find("USERNAME", suggested).profilePicUrl);
    }

    @Test
    public void changingThePasswordNeedsTheCurrentOne() {
        server.accounts().addUser("alice", null, null, "secret1");
        LoginManagerTest.login(LoginManager.LoginMode.USERNAME, "alice", "secret1");
        assertEquals("Your current password is not correct.", change("wrong1", "secret9").getDescription());
        assertEquals(2000, change("secret1", "secret9").getStatusCode());
        LoginManager.getInstance().logout();
        assertEquals("Incorrect password. Please try again.",
                LoginManagerTest.login(LoginManager.LoginMode.USERNAME, "alice", "secret1").failure);
        assertEquals("alice", LoginManagerTest.login(LoginManager.LoginMode.USERNAME, "alice", "secret9").user.getUsername());
    }

    private static Base change(String old, String now) {
        final Object[] answer = {null};
        UserProfileApi.updateBasicInfo(ApiRequestUtils.hashString(old), ApiRequestUtils.hashString(now), r -> answer[0] = r, e -> answer[0] = e);
        ServerRule.await(() -> answer[0] != null);
        return (Base) answer[0];
    }
}
