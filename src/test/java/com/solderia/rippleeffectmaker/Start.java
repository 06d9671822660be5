package com.solderia.rippleeffectmaker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not a test): runs the app under Robolectric, creates the application and
 * launches an activity of the manifest, then plays the steps given on the command line, printing
 * the activity in front and its visible views after each. See README "Start".
 */
public class Start {

    public static void main(String[] args) {
        System.setProperty("start.steps", String.join("\u0000", args));
        Result result = new JUnitCore().run(Request.method(Host.class, "run"));
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** MainApplication once it is in the build, else the plain application the tests use. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Config buildGlobalConfig() {
            Class<? extends android.app.Application> app = TestApplication.class;
            try {
                app = Class.forName("com.solderia.rippleeffectmaker.application.MainApplication").asSubclass(android.app.Application.class);
            } catch (Throwable e) {
                // not compiled yet
            }
            return new Config.Builder().setApplication(app).build();
        }
    }

    @RunWith(Runner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        final Deque<Activity> stack = new ArrayDeque<>();

        @Test
        public void run() throws Exception {
            if (System.getProperty("stub.address") == null) ServerRule.server().reset();
            // every clip plays as 1 s of video (the login screens' background), the gallery is the stand-in's
            ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            Robolectric.setupContentProvider(com.android.providers.media.MediaProvider.class, android.provider.MediaStore.AUTHORITY);
            String[] steps = System.getProperty("start.steps").split("\u0000");
            String first = steps.length > 0 && !steps[0].contains(":") && !steps[0].isEmpty() ? steps[0] : null;
            Intent launch;
            if (first != null) {
                launch = new Intent().setClassName("com.solderia.rippleeffectmaker",
                        first.contains(".") ? first : "com.solderia.rippleeffectmaker.activities." + first);
            } else {
                launch = android.app.Application.class.cast(org.robolectric.RuntimeEnvironment.getApplication())
                        .getPackageManager().getLaunchIntentForPackage("com.solderia.rippleeffectmaker");
            }
            open(launch);
            print("start");
            for (int i = first != null ? 1 : 0; i < steps.length; i++) {
                step(steps[i]);
                print(steps[i]);
            }
        }

        void open(Intent intent) throws Exception {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            stack.push(Robolectric.buildActivity(cls, intent).setup().get());
            settle(200);
        }

        Activity front() {
            return stack.peek();
        }

        /** Lets queued work and server answers run; follows started and finished activities. */
        void settle(long ms) throws Exception {
            long end = System.currentTimeMillis() + ms;
            do {
                // the main looper's clock moves with the real time, so delayed work (the splash's 7 s) runs
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
                Thread.sleep(10);
                Activity a = front();
                if (a == null) return;
                Intent next = shadowOf(a).peekNextStartedActivity();
                if (next != null && next.getComponent() != null
                        && next.getComponent().getPackageName().equals(a.getPackageName())) {
                    shadowOf(a).getNextStartedActivity();
                    open(next);
                } else if (a.isFinishing()) {
                    stack.pop();
                    Activity below = front();
                    ShadowActivity s = shadowOf(a);
                    if (below != null) {
                        for (ShadowActivity.IntentForResult r; (r = shadowOf(below).getNextStartedActivityForResult()) != null; ) {
                            if (r.intent.getComponent() != null && r.intent.getComponent().getClassName().equals(a.getClass().getName())) {
                                shadowOf(below).receiveResult(r.intent, s.getResultCode(), s.getResultIntent());
                            }
                        }
                    }
                }
            } while (System.currentTimeMillis() < end);
        }

        void step(String step) throws Exception {
            String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
            String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
            switch (verb) {
                case "tap":
                    View v = find(arg);
                    if (v == null) throw new IllegalArgumentException("no visible view " + arg);
                    if (!v.performClick()) ((View) v.getParent()).performClick();
                    break;
                case "type":
                    ((EditText) find(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
                    break;
                case "back":
                    Dialog d = ShadowDialog.getLatestDialog();
                    if (d != null && d.isShowing()) d.dismiss();
                    else front().onBackPressed();
                    break;
                case "wait":
                    settle(Long.parseLong(arg));
                    return;
                case "result": {
                    // result:OK|CANCELED[:key=value...] to the request the front activity waits on
                    String[] parts = arg.split(":");
                    ShadowActivity.IntentForResult r = shadowOf(front()).getNextStartedActivityForResult();
                    Intent data = new Intent();
                    for (int i = 1; i < parts.length; i++) data.putExtra(parts[i].split("=")[0], parts[i].split("=", 2)[1]);
                    shadowOf(front()).receiveResult(r.intent, parts[0].equals("OK") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                    break;
                }
                case "shot": {
                    View root = window();
                    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                    root.draw(new Canvas(bitmap));
                    try (FileOutputStream out = new FileOutputStream(arg)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    break;
                }
                case "user": {
                    // user:NAME:PASSWORD[:EMAIL[:PHONE]] on the in-process server stand-in
                    String[] p = arg.split(":");
                    ServerRule.server().accounts.addUser(p[0], p.length > 2 ? p[2] : null, p.length > 3 ? p[3] : null, p[1]);
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown step " + step);
            }
            settle(300);
        }

        /** The showing dialog's window, else the front activity's. */
        View window() {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && d.getWindow() != null) return d.getWindow().getDecorView();
            return front().getWindow().getDecorView();
        }

        View find(String key) {
            return find(window(), key);
        }

        View find(View v, String key) {
            if (v.getVisibility() != View.VISIBLE) return null;
            if (key.equals(idName(v)) || (v instanceof TextView && key.equalsIgnoreCase(String.valueOf(((TextView) v).getText())))) return v;
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    View f = find(((ViewGroup) v).getChildAt(i), key);
                    if (f != null) return f;
                }
            }
            return null;
        }

        static String idName(View v) {
            try {
                return v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
            } catch (Exception e) {
                return "";
            }
        }

        void print(String step) {
            Activity a = front();
            System.out.println("== " + step + " -> " + (a == null ? "(no activity)" : a.getClass().getSimpleName()));
            if (a != null) print(window(), "  ");
        }

        void print(View v, String indent) {
            if (v.getVisibility() != View.VISIBLE) return;
            String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
            String id = idName(v);
            if (!id.isEmpty() || !text.isEmpty()) {
                System.out.println(indent + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
