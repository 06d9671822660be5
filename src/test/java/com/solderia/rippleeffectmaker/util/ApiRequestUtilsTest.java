package com.solderia.rippleeffectmaker.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.solderia.rippleeffectmaker.application.BaseApplication;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestUtilsTest {

    @After
    public void signOut() {
        BaseApplication.getInstance().setAccessToken(null);
    }

    @Test
    public void requestsAreDescribedAndSignedForTheSignedInDevice() throws Exception {
        BaseApplication.getInstance().setAccessToken("session-token");
        ApiRequestUtils.initHeader("user-7");

        JSONObject header = new JSONObject(ApiRequestUtils.withApiHash("hash-1"));
        assertEquals("user-7", header.getString("systemRefKey"));
        assertEquals("session-token", header.getString("accessToken"));
        assertEquals("storyz", header.getString("appname"));
        assertEquals("hash-1", header.getString("apiHash"));
        // the cached header itself never gets the hash
        assertFalse(new JSONObject(ApiRequestUtils.withApiHash(null)).has("apiHash"));

        Map<String, String> params = ApiRequestUtils.buildRequestParams();
        long time = Long.parseLong(params.get("requestTime"));
        String device = params.get("deviceId");
        assertEquals(ApiRequestUtils.signWithTime(device, params.get("ipAddress"), time), params.get("requestToken"));
        assertNotEquals(ApiRequestUtils.signWithTime(device, params.get("ipAddress"), time + 1), params.get("requestToken"));
        assertEquals(128, params.get("requestToken").length());
        assertEquals("session-token", params.get("auth"));
    }

    @Test
    public void inputRulesForSignUp() {
        assertTrue(ApiRequestUtils.isValidUsername(" ab.c "));
        assertFalse(ApiRequestUtils.isValidUsername("abc"));
        assertFalse(ApiRequestUtils.isValidUsername("ab-cd"));
        assertFalse(ApiRequestUtils.isValidUsername("a234567890123456789012345x"));
        assertTrue(ApiRequestUtils.isValidPassword("12345 "));
        assertFalse(ApiRequestUtils.isValidPassword("123456789012345"));
        assertTrue(ApiRequestUtils.isValidEmail("a@b.example"));
        assertFalse(ApiRequestUtils.isValidEmail("a@"));
    }
}
