package com.solderia.rippleeffectmaker.managers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the app's pages on the social networks: in the network's own app when it is installed,
 * else in the browser.
 */
public class SocialManager {

    private static SocialManager instance;

    public static synchronized SocialManager getInstance() {
        if (instance == null) {
            instance = new SocialManager();
        }
        return instance;
    }

    public void openInstagram(Activity activity) {
        open(activity, "com.instagram.android", "https://www.instagram.com/rippleeffectmaker");
    }

    public void openFacebook(Activity activity) {
        open(activity, "com.facebook.katana", "https://www.facebook.com/rippleeffectmaker");
    }

    public void openTwitter(Activity activity) {
        open(activity, "com.twitter.android", "https://twitter.com/rippleeffectmaker");
    }

    public void openYoutube(Activity activity) {
        open(activity, "com.google.android.youtube", "https://www.youtube.com/rippleeffectmaker");
    }

    private void open(Activity activity, String appPackage, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage(appPackage);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(intent.setPackage(null));
            } catch (ActivityNotFoundException ignored) {
                // neither the app nor a browser is installed
            }
        }
    }
}
