/*
 * Builds the values the app attaches to API calls: hashed request signatures, a cached JSON
 * header, a request-parameter map, and checks for usernames, passwords, email and phone input.
 * Every sign method joins its arguments with "|" and appends buildSuffix, so the device id and a
 * hash derived from it end each signed string before hashString digests it. initHeader stores the
 * system reference key and caches the header string in static fields. withApiHash and getRefKey
 * read those fields, so initHeader has to run before them. The validation methods keep no state
 * and do not depend on the rest.
 */
package com.solderia.rippleeffectmaker.util;

import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;

import com.google.gson.JsonObject;
import com.solderia.rippleeffectmaker.application.BaseApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequestUtils {

    /**
     * Shared static state that initHeader sets and getRefKey reads; it stays empty until
     * initHeader runs.
     */
    private static String refKey = "";
    /**
     * Cached header string; null until initHeader runs, and replaced on each later call.
     */
    private static String headerJson;

    // Signature helpers:

    public static String signPayload(String userRef, String nodeRef, String payload) {
        // Arguments are joined as node, user, payload, which is not the parameter order:
        // signPayload("u", "n", "p") digests "n|u|p|" followed by the suffix. Changing this order
        // changes every resulting signature.
        return hashString(nodeRef + "|" + userRef + "|" + payload + "|" + buildSuffix());
    }

    public static String signPayloadHashed(String sourceRef, String sessionRef, String payload) {
        return hashString(sourceRef + "|" + sessionRef + "|" + payload + "|" + buildSuffix());
    }

    public static String signPair(String clientRef, String serviceRef) {
        return hashString(clientRef + "|" + serviceRef + "|" + buildSuffix());
    }

    public static String signTriple(String firstRef, String middleRef, String lastRef) {
        return hashString(firstRef + "|" + middleRef + "|" + lastRef + "|" + buildSuffix());
    }

    public static String signQuad(String first, String second, String third, String fourth) {
        return hashString(first + "|" + second + "|" + third + "|" + fourth + "|" + buildSuffix());
    }

    public static String signQuadHashed(String audioRef, String roomRef, String direction, String userRef) {
        return hashString(audioRef + "|" + roomRef + "|" + direction + "|" + userRef + "|" + buildSuffix());
    }

    /**
     * Differs from signQuadHashed only in putting userRef before direction, so the two give
     * different digests for the same inputs.
     */
    public static String signQuadAlt(String audioRef, String roomRef, String userRef, String direction) {
        return hashString(audioRef + "|" + roomRef + "|" + userRef + "|" + direction + "|" + buildSuffix());
    }

    public static String signTripleAlt(String roomRef, String userRef, String action) {
        return hashString(roomRef + "|" + userRef + "|" + action + "|" + buildSuffix());
    }

    public static String signSingle(String userRef) {
        return hashString(userRef + "|" + buildSuffix());
    }

    /**
     * requestTime is appended as its decimal digits, so 12345 becomes the text "12345" between the
     * separators.
     */
    public static String signWithTime(String roomRef, String userRef, long requestTime) {
        return hashString(roomRef + "|" + userRef + "|" + requestTime + "|" + buildSuffix());
    }

    /**
     * This refKey parameter shadows the static field, so the caller's value is signed, not the one
     * stored by initHeader.
     */
    public static String signTripleExtra(String userRef, String refKey, String payload) {
        return hashString(userRef + "|" + refKey + "|" + payload + "|" + buildSuffix());
    }

    public static String signQuadExtra(String audioRef, String roomRef, String direction, String userRef) {
        return hashString(audioRef + "|" + roomRef + "|" + direction + "|" + userRef + "|" + buildSuffix());
    }

    public static String signWithCode(String userRef, String refKey, int code) {
        return hashString(userRef + "|" + refKey + "|" + code + "|" + buildSuffix());
    }

    private static String buildSuffix() {
        String deviceId = AppUtils.getDeviceId();
        // Returns "<deviceId>|<digest>", where the digest covers a fixed prefix plus the device
        // id. The device id is read on every call, so each signature is tied to the current
        // device.
        return deviceId + "|" + hashString("SIGNING_SALT_PLACEHOLDER|" + deviceId);
    }

    // General hash helper:

    public static String hashString(String text) {
        // Every sign method's output passes through here, so changing the digest call changes all
        // signatures at once.
        return AppUtils.sha512Hex(text);
    }

    // Header/body helpers:

    public static void initHeader(String refFromSystem) {
        // Stored before the header is built, so getRefKey returns the same key that appears in the
        // header as systemRefKey.
        refKey = refFromSystem;

        JsonObject header = new JsonObject();
        header.addProperty("clientHash", BaseApplication.getInstance().getClientHash());
        header.addProperty("systemRefKey", refFromSystem);
        header.addProperty("accessToken", BaseApplication.getInstance().getAccessToken());
        header.addProperty("version", "0.1");
        header.addProperty("deviceId", AppUtils.getDeviceId());
        header.addProperty("model", Build.MODEL);
        header.addProperty("os", Build.VERSION.SDK_INT);
        header.addProperty("platform", "android");
        header.addProperty("appname", BaseApplication.getInstance().getAppName());
        header.addProperty("locale", AppUtils.getLocaleTag());
        header.addProperty("appVersion", AppUtils.getAppVersionCode(BaseApplication.getInstance()));
        header.addProperty("headerVersion", 1);

        // Kept as a string so withApiHash can parse a fresh copy on each call and leave the cached
        // value untouched.
        headerJson = header.toString();
    }

    public static String withApiHash(String apiHash) {
        // An empty or null apiHash returns the cached header unchanged, which is still null if
        // initHeader has not run.
        if (TextUtils.isEmpty(apiHash)) {
            return headerJson;
        }
        try {
            JSONObject copy = new JSONObject(headerJson);
            // accumulate adds apiHash as a plain value here because the cached header never
            // contains that key.
            copy.accumulate("apiHash", apiHash);
            return copy.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when the cached header fails to parse; the caller then gets the header
        // without apiHash.
        return headerJson;
    }

    public static String getRefKey() {
        return refKey;
    }

    // Validation helpers:

    public static boolean isValidUsername(String username) {
        if (TextUtils.isEmpty(username)) {
            return false;
        }
        // Trimmed before both checks, so " ab.c " passes as "ab.c": only letters, digits, dot and
        // underscore, and 4 to 25 characters.
        String trimmed = username.trim();
        return trimmed.matches("[a-zA-Z0-9._]+") && trimmed.length() >= 4 && trimmed.length() <= 25;
    }

    public static boolean isUsernameInput(Editable username) {
        // TextUtils.isEmpty handles null and zero-length input before toString is called.
        if (TextUtils.isEmpty(username)) {
            return false;
        }
        return isValidUsername(username.toString());
    }

    public static boolean isAlphanumeric(String username) {

        return username.matches("[a-zA-Z0-9._]+");
    }

    public static boolean isValidLength(String username) {
        if (TextUtils.isEmpty(username)) {
            return false;
        }
        String trimmed = username.trim();
        // Unlike isValidUsername, this checks only the trimmed length, 4 to 40, and accepts any
        // characters.
        return trimmed.length() >= 4 && trimmed.length() <= 40;
    }

    public static boolean isValidPassword(String password) {

        // There is no trimming, so spaces count toward the 6 to 14 range: "abc" followed by three
        // spaces has length 6 and is accepted.
        return !TextUtils.isEmpty(password) && password.length() >= 6 && password.length() <= 14;
    }

    public static boolean isPasswordInput(Editable password) {
        if (TextUtils.isEmpty(password)) {
            return false;
        }
        return isValidPassword(password.toString());
    }


    public static boolean isValidEmail(String email) {

        // Uses Android's built-in email pattern, and the whole string must match, not just a part
        // of it.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isEmailInput(Editable email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        return isValidEmail(email.toString());
    }

    public static boolean isValidPhone(String phone) {
        return Patterns.PHONE.matcher(phone).matches();
    }

    // Extra signature helpers:

    public static String signPairHashed(String part1, String part2) {
        return hashString(part1 + "|" + part2 + "|" + buildSuffix());
    }

    public static String signPairAlt(String part1, String part2) {
        return hashString(part1 + "|" + part2 + "|" + buildSuffix());
    }

    public static String signList(String prefix, ArrayList<String> items) {
        String joined = "";
        for (String item : items) {
            joined = joined + "|" + item;
        }
        // Each item gets a leading "|", so items [a, b] give "|a|b". With prefix "p" the digested
        // text is "p|a|b|" plus the suffix. With an empty prefix the first "|" is cut, which gives
        // "a|b|" plus the suffix.
        if (TextUtils.isEmpty(prefix)) {
            joined = joined.substring(1);
        }
        return hashString(prefix + joined + "|" + buildSuffix());
    }

    public static String signPairExtra(String part1, String part2) {
        return hashString(part1 + "|" + part2 + "|" + buildSuffix());
    }

    public static String getEmptyValue() {
        return "";
    }

    // Request parameters builder:

    public static Map<String, String> buildRequestParams() {
        // A new map is built on every call, so callers can change the returned map without
        // affecting later calls.
        Map<String, String> params = new HashMap<>();
        String deviceId = AppUtils.getDeviceId();
        // The same timestamp feeds both requestToken and requestTime, so the two entries always
        // carry the same value.
        long now = System.currentTimeMillis();
        String appVersionCode = String.valueOf(AppUtils.getAppVersionCode(BaseApplication.getInstance()));

        params.put("apiVersion", "0.1");
        params.put("deviceId", deviceId);
        // The signature is built from the same device id, address text and time that are also sent
        // as their own entries.
        params.put("requestToken", AppUtils.buildRequestSignature(deviceId, "10.100.100.200", now));
        params.put("ipAddress", "10.100.100.200");
        params.put("requestTime", String.valueOf(now));
        params.put("appname", BaseApplication.getInstance().getAppName());
        params.put("platform", "android");
        params.put("appVersion", appVersionCode);
        params.put("locale", AppUtils.getLocaleTag());
        params.put("lang", AppUtils.getLocaleTag());
        params.put("auth", BaseApplication.getInstance().getAuth((String) null));
        return params;
    }
}
