package com.solderia.rippleeffectmaker.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.activities.StoryzActivity;
import com.solderia.rippleeffectmaker.application.MainApplication;

import org.robolectric.Robolectric;

/** Test support for the community screens: the social hub, follows, views. */
class Community {

    /** A small PNG picture of one colour, as the server stand-in stores uploaded pictures. */
    static byte[] png(java.awt.Color color) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 40, 30);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The signed-in user follows (or, for a private account, asks to follow) the account, by the app's own call. */
    static void follow(String systemRefKey) {
        final boolean[] done = {false};
        com.solderia.rippleeffectmaker.login.LightxCommunity.sendFollowRequest(r -> done[0] = true, e -> {
            throw new AssertionError(e);
        }, systemRefKey);
        ServerRule.await(() -> done[0]);
    }

    /** The profile tab of the hub, once its header and posts are in. */
    static ProfileFragment profileTab(StoryzActivity activity) {
        activity.findViewById(com.solderia.rippleeffectmaker.R.id.action_profile).performClick();
        ServerRule.await(() -> fragment(activity, ProfileFragment.class) != null && count(fragment(activity, ProfileFragment.class).getView()) > 0);
        return fragment(activity, ProfileFragment.class);
    }

    /** The activity the given one started last, created as Android would create it. */
    static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
        ServerRule.await(() -> org.robolectric.Shadows.shadowOf(from).peekNextStartedActivity() != null);
        android.content.Intent intent = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The social hub as a user opens it after the first session (no onboarding). */
    static StoryzActivity storyz() {
        MainApplication.sessionCounter = 1;
        // every clip the screens play (promo and background videos) plays as 1 s of video, as in the start command
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        return Robolectric.buildActivity(StoryzActivity.class).setup().get();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        return fragment(activity.getSupportFragmentManager(), type);
    }

    /** The first fragment of that type in the manager, or in a fragment's child manager (a tab's pages). */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(android.support.v4.app.FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            T found = type.isInstance(f) ? (T) f : f.getHost() != null ? fragment(f.getChildFragmentManager(), type) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** A tap on v: its own click listener, else the nearest parent's that has one (a list's item click for its rows). */
    static void tap(View v) {
        while (!v.performClick()) {
            if (v.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            v = (View) v.getParent();
        }
    }

    /** The window shown last (a popup menu, a dialog, else the activity's), as the screen shows it on top. */
    @SuppressWarnings("unchecked")
    static View top() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            java.util.List<View> list = (java.util.List<View>) views.get(global);
            return list.get(list.size() - 1);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static RecyclerView list(View root) {
        if (root instanceof RecyclerView) return (RecyclerView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView r = list(((ViewGroup) root).getChildAt(i));
                if (r != null) return r;
            }
        return null;
    }

    static int count(View root) {
        RecyclerView r = list(root);
        return r == null || r.getAdapter() == null ? 0 : r.getAdapter().getItemCount();
    }

    /** Row position of the list under root, created and bound as the list does when it scrolls there. */
    @SuppressWarnings("unchecked")
    static View row(View root, int position) {
        RecyclerView r = list(root);
        RecyclerView.Adapter a = r.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(r, a.getItemViewType(position));
        a.bindViewHolder(h, position);
        return h.itemView;
    }

    static int type(View root, int position) {
        return list(root).getAdapter().getItemViewType(position);
    }
}
