package com.solderia.rippleeffectmaker.managers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.LightxFragmentActivity;

import java.util.List;

/**
 * Reads the link the app was opened with (a VIEW intent such as https://app.example/ripple/blend)
 * once per launch. The first path segment names a page: an editor (ripple, motion, overlay, fx),
 * a tab (home, search, events, profile) or notifications; the rest of the path is kept for the
 * editor. A link naming no page is shown as a web page by navigate.
 */
public class DeeplinkManager {
    private static DeeplinkManager instance;
    private Uri link;
    private int pageId = -1;
    private String urlPath;

    public static synchronized DeeplinkManager getInstance() {
        if (instance == null) {
            instance = new DeeplinkManager();
        }
        return instance;
    }

    public void handleIntent(Intent intent) {
        reset();
        urlPath = null;
        link = intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) ? null : intent.getData();
        if (link == null) {
            return;
        }
        List<String> segments = link.getPathSegments();
        if (!segments.isEmpty()) {
            pageId = pageIdOf(segments.get(0));
            if (pageId != -1 && segments.size() > 1) {
                urlPath = TextUtils.join("/", segments.subList(1, segments.size()));
            }
        }
    }

    private static int pageIdOf(String name) {
        switch (name) {
            case "ripple":
                return R.id.drawer_ripple;
            case "motion":
                return R.id.drawer_motion;
            case "overlay":
                return R.id.drawer_overlay;
            case "fx":
                return R.id.drawer_fx;
            case "home":
                return R.id.action_home;
            case "search":
                return R.id.action_search;
            case "events":
                return R.id.action_comp;
            case "profile":
                return R.id.action_profile;
            case "notifications":
                return R.id.action_notifications;
            default:
                return -1;
        }
    }

    /** -1 when the link named no page (or there was no link). */
    public int getPageId() {
        return pageId;
    }

    /**
     * The link's path after the page name, e.g. "blend" for .../ripple/blend, for the editor the
     * link opens; given out once, null when there is none.
     */
    public String getUrlPath() {
        String path = urlPath;
        urlPath = null;
        return path;
    }

    /** Opens a link that names no page in the in-app web page; without a link nothing happens. */
    public void navigate(Activity activity) {
        if (link != null && pageId == -1 && ("http".equals(link.getScheme()) || "https".equals(link.getScheme()))) {
            Intent intent = new Intent(activity, LightxFragmentActivity.class);
            intent.putExtra("bundle_key_deeplink", R.id.WebPage);
            intent.putExtra("bundle_key_deeplink_extraparam1", link.toString());
            activity.startActivity(intent);
        }
    }

    /** Forgets the link and its page once the home screen used them; the editor's path stays until read. */
    public void reset() {
        link = null;
        pageId = -1;
    }
}
