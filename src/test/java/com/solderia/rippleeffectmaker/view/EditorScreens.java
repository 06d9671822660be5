package com.solderia.rippleeffectmaker.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.Start;
import com.solderia.rippleeffectmaker.activities.LightxActivity;
import com.solderia.rippleeffectmaker.activities.ProductActivity;
import com.solderia.rippleeffectmaker.activities.SearchActivity;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.fragments.RippleEditFragment;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.view.stickers.Sticker;
import com.solderia.rippleeffectmaker.view.stickers.Stickers;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/** Test support: opens the editors the way the picker does and drives their screens. */
public final class EditorScreens {
    private EditorScreens() {
    }

    /** The picker (SearchActivity) with a tool chosen gets the crop screen's OK and starts the editor. */
    public static LightxActivity openOnPhoto(int filterId, Bitmap cropped) {
        SearchActivity picker = Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("FILTER_ID", filterId)).setup().get();
        MainApplication.getInstance().setSecondBitmap(cropped);
        picker.onActivityResult(1022, Activity.RESULT_OK, new Intent());
        return start(shadowOf(picker).getNextStartedActivity());
    }

    /** The picker gets the trim screen's OK with the trimmed clip and starts the editor. */
    public static LightxActivity openOnVideo(int filterId, Uri clip) {
        SearchActivity picker = Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("FILTER_ID", filterId)).setup().get();
        picker.onActivityResult(1014, Activity.RESULT_OK, new Intent().setData(clip));
        return start(shadowOf(picker).getNextStartedActivity());
    }

    private static LightxActivity start(Intent editorIntent) {
        LightxActivity activity = Robolectric.buildActivity(LightxActivity.class, editorIntent).setup().get();
        idle(400);
        return activity;
    }

    public static RippleEditFragment fragment(LightxActivity activity) {
        return (RippleEditFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    public static EditToolView editor(LightxActivity activity) {
        return fragment(activity).getActiveEditor();
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** What the GL thread would do: one frame of each GL view of the screen. */
    public static void frame(Activity activity) {
        try {
            Start.drawFrames(activity.getWindow().getDecorView(), 1);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        idle(50);
    }

    /** The first visible view under root showing this text. */
    public static TextView text(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps what shows the text, as a touch reaches the nearest clickable view. */
    public static void tap(View root, String text) {
        View view = text(root, text);
        if (view == null) throw new AssertionError("nothing shows \"" + text + "\"");
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle(100);
    }

    public static View window(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Answers the request the activity waits on (a gallery or file pick) with this item. */
    public static Intent answer(Activity activity, Uri item) {
        ShadowActivity.IntentForResult request = nextRequest(activity);
        if (request == null) throw new AssertionError("nothing was asked for");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(item));
        idle(100);
        return request.intent;
    }

    /** The next activity started for a result (plain starts, code -1, and permission prompts are skipped). */
    public static ShadowActivity.IntentForResult nextRequest(Activity activity) {
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (request != null && (request.requestCode == -1 || "android.content.pm.action.REQUEST_PERMISSIONS".equals(request.intent.getAction())));
        return request;
    }

    /** Chooses an entry of the popup menu on screen. */
    public static void choose(String title) {
        android.widget.PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.widget.ListView items = find(popup.getContentView(), android.widget.ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.contentEquals(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle())) {
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                idle(100);
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /** The first visible view of this type under root. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The overlay store's answer for a downloaded overlay (StickerAdapter.returnSelectionResult): the clip. */
    public static void chooseStoreOverlay(LightxActivity activity, Uri clip) {
        ShadowActivity.IntentForResult store = nextRequest(activity);
        assertEquals(ProductActivity.class.getName(), store.intent.getComponent().getClassName());
        Stickers pack = AppUtils.getDefaultSticker();
        ArrayList<Sticker> items = new ArrayList<>();
        items.add(new Gson().fromJson("{\"thumbUrl\":\"https://pixabay.com/thumb.png\"}", Sticker.class));
        pack.setStickerImages(items);
        shadowOf(activity).receiveResult(store.intent, Activity.RESULT_OK, new Intent().putExtra("SELECTED_STICKER_POSITION", 0)
                .putExtra("SELECTED_PARENT_STICKER", pack).putExtra("SEARCH_IMAGE_RESPONSE", clip.toString()));
        idle(100);
        frame(activity);
        idle(100);
    }

    /** Share, then Save on the export sheet with storage allowed; the next frame hands the GL context to the exporter. */
    public static void save(LightxActivity activity) {
        activity.findViewById(R.id.btnShare).performClick();
        idle(100);
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Save");
        frame(activity);
    }

    /** The save/share screen the export opens from its own thread (screens started before it are passed over). */
    public static Intent awaitSaveShare(Activity activity) {
        Intent[] saveShare = new Intent[1];
        ServerRule.await(() -> {
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(SaveShareActivity.class.getName())) saveShare[0] = i;
            }
            return saveShare[0] != null;
        });
        return saveShare[0];
    }

    public static Uri photoFile(File dir, String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    public static Bitmap photo(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        return bitmap;
    }
}
