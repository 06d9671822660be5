package com.solderia.rippleeffectmaker.login;

import android.graphics.Bitmap;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.network.MultipartRequest;
import com.solderia.rippleeffectmaker.util.ApiRequestUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads a profile picture as a multipart JPEG; the listener gets the raw response text
 * (an UpdateProfilePic JSON).
 */
public class AvatarUploader {

    public static void uploadProfilePicture(String url, Bitmap bitmap, final Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        final byte[] jpeg = out.toByteArray();
        MultipartRequest request = new MultipartRequest(Request.Method.POST, url, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                listener.onResponse(new String(response.data, StandardCharsets.UTF_8));
            }
        }, errorListener) {
            @Override
            protected Map<String, FilePart> getFileParts() {
                Map<String, FilePart> parts = new HashMap<>();
                parts.put("image", new FilePart("profile.jpg", jpeg, "image/jpeg"));
                return parts;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = ApiRequestUtils.buildRequestParams();
                headers.put("auth", ApiRequestUtils.withApiHash(ApiRequestUtils.getEmptyValue()));
                return headers;
            }
        };
        request.setShouldCache(false);
        BaseApplication.getInstance().addToRequestQueue(request);
    }
}
