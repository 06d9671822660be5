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

    /** The host's MediaPlayer keeps its playback parameters (speed) as a device's does; it had none (null). */
    @org.robolectric.annotation.Implements(android.media.MediaPlayer.class)
    public static class PlaybackParamsShadow extends ShadowMediaPlayer {
        private android.media.PlaybackParams params = new android.media.PlaybackParams();

        @org.robolectric.annotation.Implementation
        protected android.media.PlaybackParams getPlaybackParams() {
            return params;
        }

        @org.robolectric.annotation.Implementation
        protected void setPlaybackParams(android.media.PlaybackParams params) {
            this.params = params;
        }
    }

    private static final java.util.Map<android.opengl.GLSurfaceView, String> surfaces = new java.util.WeakHashMap<>();

    /**
     * The host has no GL thread (GLSurfaceView never calls its renderer under Robolectric): runs
     * each GLSurfaceView renderer under view for n frames on this thread, GL calls being no-ops, so
     * the work an app queues for the GL thread (runOnDraw) runs as on a device.
     */
    public static void drawFrames(View view, int n) throws Exception {
        if (view instanceof android.opengl.GLSurfaceView && view.isAttachedToWindow()) {
            java.lang.reflect.Field field = android.opengl.GLSurfaceView.class.getDeclaredField("mRenderer");
            field.setAccessible(true);
            android.opengl.GLSurfaceView.Renderer renderer = (android.opengl.GLSurfaceView.Renderer) field.get(view);
            String size = view.getWidth() + "x" + view.getHeight();
            if (renderer != null) {
                if (!surfaces.containsKey(view)) renderer.onSurfaceCreated(null, null);
                if (!size.equals(surfaces.put((android.opengl.GLSurfaceView) view, size))) renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
                for (int i = 0; i < n; i++) renderer.onDrawFrame(null);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) drawFrames(((ViewGroup) view).getChildAt(i), n);
        }
    }

    /**
     * The gallery's videos as a device's MediaPlayer reads them (duration from each file's boxes), by
     * path and by the file: uri the picker hands on.
     */
    public static void describeGalleryVideos(android.content.Context context) throws Exception {
        try (android.database.Cursor c = context.getContentResolver().query(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{android.provider.MediaStore.MediaColumns.DATA}, null, null, null)) {
            while (c != null && c.moveToNext()) describeVideo(context, c.getString(0));
        }
    }

    public static void describeVideo(android.content.Context context, String path) throws Exception {
        try (com.coremedia.iso.IsoFile iso = new com.coremedia.iso.IsoFile(path)) {
            com.coremedia.iso.boxes.MovieHeaderBox mvhd = iso.getMovieBox().getMovieHeaderBox();
            long ms = mvhd.getDuration() * 1000 / mvhd.getTimescale();
            for (com.coremedia.iso.boxes.TrackBox track : iso.getMovieBox().getBoxes(com.coremedia.iso.boxes.TrackBox.class)) {
                com.coremedia.iso.boxes.TrackHeaderBox tkhd = track.getTrackHeaderBox();
                if (tkhd.getWidth() == 0) continue;
                for (org.robolectric.shadows.util.DataSource ds : new org.robolectric.shadows.util.DataSource[]{
                        org.robolectric.shadows.util.DataSource.toDataSource(path),
                        org.robolectric.shadows.util.DataSource.toDataSource(context, android.net.Uri.parse("file:" + path))}) {
                    ShadowMediaPlayer.addMediaInfo(ds, new ShadowMediaPlayer.MediaInfo((int) ms, 0));
                }
                return;
            }
        }
    }

    /**
     * Allows what the activity last asked for, as the system's permission dialog does: the answer
     * to its pending permission request, which ends that request (tests may call it).
     */
    public static void grant(Activity activity) {
        ShadowActivity.PermissionsRequest p = shadowOf(activity).getLastRequestedPermission();
        if (p == null) throw new IllegalStateException("no permission requested");
        shadowOf(activity.getApplication()).grantPermissions(p.requestedPermissions);
        ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        if (r == null || !"android.content.pm.action.REQUEST_PERMISSIONS".equals(r.intent.getAction())) throw new IllegalStateException("no pending permission request");
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", p.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[p.requestedPermissions.length]));
    }

    /** A started service, run as Android runs it: an IntentService handles its intent, others get onStartCommand. */
    static void runService(Intent intent) throws Exception {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        if (android.app.IntentService.class.isAssignableFrom(cls)) {
            Robolectric.buildIntentService(cls.asSubclass(android.app.IntentService.class), intent).create().handleIntent().destroy();
        } else {
            Robolectric.buildService(cls.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
        }
    }

    /** The device's phone book (contacts provider): one data row (MIME type, e-mail or number) per contact: step. */
    public static class PhoneBook extends android.content.ContentProvider {
        static final java.util.List<String[]> rows = new java.util.ArrayList<>();

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            for (String[] row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    if (projection[i].equals(android.provider.ContactsContract.Data.MIMETYPE)) values[i] = row[0];
                    if (projection[i].equals(android.provider.ContactsContract.Data.DATA1)) values[i] = row[1];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @RunWith(Runner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = PlaybackParamsShadow.class)
    public static class Host {
        final Deque<Activity> stack = new ArrayDeque<>();
        final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>> controllers = new java.util.HashMap<>();
        /** Requests for a result whose screen is still open (taken off Robolectric's list, which is the whole app's). */
        final java.util.List<ShadowActivity.IntentForResult> pending = new java.util.ArrayList<>();

        @Test
        public void run() throws Exception {
            if (System.getProperty("stub.address") == null) ServerRule.server().reset();
            // the manifest's content providers, as Android creates them with the application
            android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
            for (android.content.pm.ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(android.content.ContentProvider.class)).create(p);
            }
            // every clip plays as 1 s of video (the login screens' background), the gallery is the stand-in's
            ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            // public folders (Pictures...) inside the external storage, as on a device (FileProvider's camera photo)
            org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(android.os.Environment.getExternalStorageDirectory().toPath());
            // as on a device, the public Pictures folder lies inside external storage (FileProvider's "external" root)
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(android.os.Environment
                    .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).getParentFile().toPath());
            Robolectric.setupContentProvider(com.android.providers.media.MediaProvider.class, android.provider.MediaStore.AUTHORITY);
            // the phone book (contact: steps fill it)
            Robolectric.setupContentProvider(PhoneBook.class, android.provider.ContactsContract.AUTHORITY);
            // Play lists prices for the server stand-in's plans and paid pack; it still sells nothing (a purchase ends cancelled)
            for (String[] sku : new String[][]{{"subs", "pro_monthly", "$2.99", "P1M"}, {"subs", "pro_yearly", "$19.99", "P1Y"},
                    {"inapp", "pro_lifetime", "$39.99", ""}, {"inapp", "pack_neon", "$1.99", ""}}) {
                com.solderia.rippleeffectmaker.payment.IabHelper.StandIn.offer(new com.solderia.rippleeffectmaker.payment.SkuDetails(sku[0],
                        new org.json.JSONObject().put("productId", sku[1]).put("price", sku[2]).put("subscriptionPeriod", sku[3]).toString()));
            }
            describeGalleryVideos(org.robolectric.RuntimeEnvironment.getApplication());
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
            clock = System.currentTimeMillis();
            open(launch);
            print("start");
            for (int i = first != null ? 1 : 0; i < steps.length; i++) {
                step(steps[i]);
                print(steps[i]);
            }
        }

        void open(Intent intent) throws Exception {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // the screen below leaves the foreground (onPause, onStop), as on a device
            if (front() != null) controllers.get(front()).pause().stop();
            org.robolectric.android.controller.ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            controllers.put(c.get(), c);
            stack.push(c.get());
            settle(200);
        }

        Activity front() {
            return stack.peek();
        }

        long clock;

        /** Lets queued work and server answers run; follows started and finished activities. */
        void settle(long ms) throws Exception {
            long end = System.currentTimeMillis() + ms;
            do {
                // the main looper's clock moves with the real time, so delayed work (the splash's 7 s) runs
                long now = System.currentTimeMillis();
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(10, now - clock)));
                clock = Math.max(now, clock + 10);
                Thread.sleep(10);
                // a service the app started runs, as Android runs it (the contacts sync)
                Intent service = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
                if (service != null && service.getComponent() != null && service.getComponent().getPackageName().equals(
                        org.robolectric.RuntimeEnvironment.getApplication().getPackageName())) runService(service);
                Activity a = front();
                if (a == null) return;
                Intent next = shadowOf(a).peekNextStartedActivity();
                if (next != null && next.getComponent() != null
                        && next.getComponent().getPackageName().equals(a.getPackageName())) {
                    shadowOf(a).getNextStartedActivity();
                    open(next);
                } else if (next != null) {
                    // another app's screen (browser, camera, gallery, the permission dialog): named, not run
                    System.out.println("  (asks another app: " + shadowOf(a).getNextStartedActivity() + ")");
                } else if (a.isFinishing()) {
                    stack.pop();
                    controllers.remove(a).pause().stop().destroy();
                    Activity below = front();
                    ShadowActivity s = shadowOf(a);
                    // the screen below comes back (onRestart, onStart; its results; then onResume)
                    if (below != null && !below.isFinishing()) controllers.get(below).restart();
                    // a clip one screen hands back (the trimmer's output) is read as a device reads it
                    android.net.Uri clip = s.getResultIntent() == null ? null : s.getResultIntent().getData();
                    if (clip != null && clip.getPath() != null && clip.getPath().endsWith(".mp4") && new java.io.File(clip.getPath()).isFile()) describeVideo(a, clip.getPath());
                    if (below != null) {
                        // the requests waiting now (one the result's handler makes, e.g. a permission, stays on Robolectric's list)
                        // wait in pending until their own screen finishes (Robolectric keeps one list for the whole app); the one
                        // that started this screen is answered to the screen below, which asked
                        for (ShadowActivity.IntentForResult r; (r = shadowOf(below).getNextStartedActivityForResult()) != null; ) pending.add(r);
                        for (ShadowActivity.IntentForResult r : new java.util.ArrayList<>(pending)) {
                            if (r.intent == a.getIntent() && pending.remove(r)) shadowOf(below).receiveResult(r.intent, s.getResultCode(), s.getResultIntent());
                        }
                        if (!below.isFinishing()) controllers.get(below).resume();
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
                    if (v == null && link(window(), arg)) break;
                    if (v == null) throw new IllegalArgumentException("no visible view " + arg);
                    // as a touch does: the nearest clickable view from the one named up to the window
                    while (!v.performClick() && v.getParent() instanceof View) {
                        if (v.getParent() instanceof android.widget.AdapterView) {
                            // a list's row (a popup menu's item): the list's item click
                            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                            list.performItemClick(v, list.getPositionForView(v), list.getItemIdAtPosition(list.getPositionForView(v)));
                            break;
                        }
                        v = (View) v.getParent();
                    }
                    break;
                case "type":
                    ((EditText) find(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
                    break;
                case "ime": {
                    // ime:ID the keyboard's action key (search, go, done...) on that text field, sent as the keyboard sends it
                    android.view.inputmethod.EditorInfo info = new android.view.inputmethod.EditorInfo();
                    android.view.inputmethod.InputConnection input = find(arg).onCreateInputConnection(info);
                    input.performEditorAction(info.actionId != 0 ? info.actionId : info.imeOptions & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
                    break;
                }
                case "back":
                    Dialog d = ShadowDialog.getLatestDialog();
                    if (d != null && d.isShowing()) d.dismiss();
                    else front().onBackPressed();
                    break;
                case "wait":
                    settle(Long.parseLong(arg));
                    return;
                case "result": {
                    // result:OK|CANCELED[:key=value...][:data=URI] to the request the front activity waits on
                    String[] parts = arg.split(":");
                    ShadowActivity.IntentForResult r = shadowOf(front()).getNextStartedActivityForResult();
                    Intent data = new Intent();
                    for (int i = 1; i < parts.length; i++) {
                        // data=URI (last) is the picked item's uri, as a gallery or file picker answers
                        if (parts[i].startsWith("data=")) { data.setData(android.net.Uri.parse(arg.substring(arg.indexOf(":data=") + 6))); break; }
                        data.putExtra(parts[i].split("=")[0], parts[i].split("=", 2)[1]);
                    }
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
                case "grant":
                    grant(front());
                    break;
                case "frame":
                    // frame[:N]: each GL view on screen (a dialog's too) draws N frames (default 1), one per 16 ms as its GL thread would
                    for (int i = 0, n = arg.isEmpty() ? 1 : Integer.parseInt(arg); i < n; i++) {
                        drawFrames(front().getWindow().getDecorView(), 1);
                        for (Dialog shown : ShadowDialog.getShownDialogs()) if (shown.isShowing()) drawFrames(shown.getWindow().getDecorView(), 1);
                        if (i < n - 1) settle(16);
                    }
                    break;
                case "swipe": {
                    // swipe:ID_OR_TEXT_OR_CLASS:X1,Y1:X2,Y2 drags a finger across the view (fractions of its size)
                    String[] p = arg.split(":");
                    View target = find(p[0]);
                    if (target == null) throw new IllegalArgumentException("no visible view " + p[0]);
                    EditorRun.swipe(target, Float.parseFloat(p[1].split(",")[0]), Float.parseFloat(p[1].split(",")[1]),
                            Float.parseFloat(p[2].split(",")[0]), Float.parseFloat(p[2].split(",")[1]));
                    break;
                }
                case "open": {
                    // open:ACTIVITY[:KEY=VALUE...] starts an activity with extras over the front one, as a link or notification would
                    String[] parts = arg.split(":");
                    String pkg = "com.solderia.rippleeffectmaker";
                    open(extras(new Intent().setClassName(pkg, parts[0].contains(".") ? parts[0] : pkg + ".activities." + parts[0]), parts));
                    break;
                }
                case "broadcast": {
                    // broadcast:ACTION[:KEY=VALUE...] an intent the system sends (Play's INSTALL_REFERRER, LOCALE_CHANGED):
                    // Android hands it to the manifest's receivers that take it
                    String[] parts = arg.split(":");
                    org.robolectric.RuntimeEnvironment.getApplication().sendBroadcast(extras(new Intent(parts[0]), parts));
                    break;
                }
                case "link": {
                    // link:URI opens the app as a tapped link does (VIEW intent to the activity whose filter takes it)
                    Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(arg)).setPackage(front().getPackageName());
                    android.content.pm.ResolveInfo target = front().getPackageManager().resolveActivity(intent, 0);
                    if (target == null) throw new IllegalArgumentException("no activity takes " + arg);
                    open(intent.setClassName(target.activityInfo.packageName, target.activityInfo.name));
                    break;
                }
                case "post": {
                    // post:USER:CAPTION[:EVENT] a ripple story (a gallery picture, as its own mask: the whole picture moves)
                    // by that account on the in-process server stand-in; with EVENT an entry of that event
                    String[] p = arg.split(":");
                    stubserver.Social.Post post = stubserver.Social.current.addPost(ServerRule.server().accounts.find("USERNAME", p[0]), "RIPPLE", p[1]);
                    byte[] picture = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/media/sample_green.jpg"));
                    post.contentUrl = ServerRule.server().storeFile("photo.jpg", picture);
                    post.subContentUrl = ServerRule.server().storeFile("mask.jpg", picture);
                    for (stubserver.Social.Competition c : stubserver.Social.current.competitions) if (p.length > 2 && c.title.equals(p[2])) post.competitionHash = c.hash;
                    break;
                }
                case "event": {
                    // event:TITLE[:DAYS] a competition on the stand-in, running DAYS more days (default 7)
                    String[] p = arg.split(":");
                    stubserver.Social.current.addCompetition(p[0], p[0], System.currentTimeMillis() + 86400000L * (p.length > 1 ? Integer.parseInt(p[1]) : 7));
                    break;
                }
                case "tutorial":
                    // tutorial:TEXT a video tutorial listed by the stand-in
                    stubserver.Social.current.addTutorial("t" + stubserver.Social.current.tutorials.size(), arg, null);
                    break;
                case "contact":
                    // contact:EMAIL_OR_PHONE in the device's phone book
                    PhoneBook.rows.add(new String[]{arg.contains("@") ? android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                            : android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, arg});
                    break;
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
            // a step that waits on the server shows the app's progress dialog until the answer is in
            for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() instanceof com.solderia.rippleeffectmaker.view.LoadingDialog
                    && ShadowDialog.getLatestDialog().isShowing(); i++) settle(100);
        }

        /** The extras KEY=VALUE of parts[1...] on intent: a value @id/NAME is that id, digits an int, else text. */
        static Intent extras(Intent intent, String[] parts) {
            for (int i = 1; i < parts.length; i++) {
                String key = parts[i].split("=")[0], value = parts[i].split("=", 2)[1];
                if (value.startsWith("@id/")) intent.putExtra(key, org.robolectric.RuntimeEnvironment.getApplication()
                        .getResources().getIdentifier(value.substring(4), "id", "com.solderia.rippleeffectmaker"));
                else if (value.matches("-?\\d+")) intent.putExtra(key, Integer.parseInt(value));
                else intent.putExtra(key, value);
            }
            return intent;
        }

        /** The showing dialog's window, else the front activity's. */
        View window() {
            // a popup window (an options menu) shown over the activity or dialog is on top
            try {
                Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
                java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
                views.setAccessible(true);
                java.util.List<?> roots = (java.util.List<?>) views.get(global);
                View last = roots.isEmpty() ? null : (View) roots.get(roots.size() - 1);
                if (last != null && last.isShown() && last.getClass().getName().endsWith("PopupDecorView")) return last;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return win().getDecorView();
        }

        android.view.Window win() {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && d.getWindow() != null) return d.getWindow();
            return front().getWindow();
        }

        /**
         * The frame the user sees before touching it: the window draws as on a device (each view's
         * onDraw on a canvas of its own size); the host draws nothing by itself.
         */
        void draw() {
            View root = window();
            if (root.getWidth() == 0 || root.getHeight() == 0) return;
            android.view.PixelCopy.request(win(), Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888),
                    r -> { }, new android.os.Handler(Looper.getMainLooper()));
            shadowOf(Looper.getMainLooper()).idle();
        }

        View find(String key) {
            return find(window(), key);
        }

        View find(View v, String key) {
            if (v.getVisibility() != View.VISIBLE || offScreen(v)) return null;
            if (key.equals(idName(v)) || key.equals(v.getClass().getSimpleName()) || (v instanceof TextView && key.equalsIgnoreCase(String.valueOf(((TextView) v).getText())))) return v;
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    View f = find(((ViewGroup) v).getChildAt(i), key);
                    if (f != null) return f;
                }
            }
            return null;
        }

        /** Wholly outside its parent's visible area, as the pages a pager keeps beside the one shown. */
        static boolean offScreen(View v) {
            if (!(v.getParent() instanceof ViewGroup)) return false;
            ViewGroup p = (ViewGroup) v.getParent();
            return p.getWidth() > 0 && (v.getRight() <= p.getScrollX() || v.getLeft() >= p.getScrollX() + p.getWidth());
        }

        /** Taps the link (a text's ClickableSpan) whose words are key, as a touch on it does. */
        boolean link(View v, String key) {
            if (v.getVisibility() != View.VISIBLE) return false;
            if (v instanceof TextView && ((TextView) v).getText() instanceof android.text.Spanned) {
                android.text.Spanned t = (android.text.Spanned) ((TextView) v).getText();
                for (android.text.style.ClickableSpan span : t.getSpans(0, t.length(), android.text.style.ClickableSpan.class)) {
                    if (!t.subSequence(t.getSpanStart(span), t.getSpanEnd(span)).toString().replace("|", "").trim().equalsIgnoreCase(key)) continue;
                    span.onClick(v);
                    return true;
                }
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                if (link(((ViewGroup) v).getChildAt(i), key)) return true;
            }
            return false;
        }

        static String idName(View v) {
            try {
                return v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * What the user sees after the step, and so before touching the screen in the next one: the window
         * draws first (a pager's page switch completes then).
         */
        void print(String step) {
            Activity a = front();
            if (a != null) draw();
            System.out.println("== " + step + " -> " + (a == null ? "(no activity)" : a.getClass().getSimpleName()));
            if (a != null) print(window(), "  ");
        }

        void print(View v, String indent) {
            if (v.getVisibility() != View.VISIBLE || offScreen(v)) return;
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
