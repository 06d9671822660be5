package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Store area: Pixabay's photo and video search (answered from the small pictures drawn here and the
 * clips in stubs/server/media), the pro page's plans, the record of a store purchase (it counts only
 * when Play confirmed its token, which a test declares with confirmByPlay), and the sticker store
 * list with its pictures (an overlay pack's items are clips).
 */
public class Store implements StubServer.Handlers {
    /** The handler of the server's current state (tests reach it here). */
    public static volatile Store current;

    static final String MEDIA = "https://pixabay.com/stub-media/", STORE_MEDIA = "https://api.service.example/stub-media/";
    static final String[] PHOTOS = {"sunset", "sea", "forest", "city", "flowers", "snow"};
    static final String[] VIDEOS = {"waves", "sky"};
    private static final Map<String, byte[]> drawn = new ConcurrentHashMap<>();

    private final Set<String> playTokens = new HashSet<>();
    /** SKUs of store items (not plans) the server recorded per account. */
    public final Map<Accounts.Account, Set<String>> storePurchases = new LinkedHashMap<>();
    private StubServer server;

    /** Google Play confirms this purchase token when the server verifies a purchase. */
    public void confirmByPlay(String purchaseToken) {
        playTokens.add(purchaseToken);
    }

    @Override
    public void register(StubServer s) {
        server = s;
        current = this;
        s.on("GET", "/api/", call -> call.send(hits(call, PHOTOS, false)));
        s.on("GET", "/api/videos/", call -> call.send(hits(call, VIDEOS, true)));
        s.on("GET", "/stub-media/", this::media);
        s.on("GET", "/video/", call -> image(call, call.path.substring("/video/".length()).replaceAll("_.*", ""), 295, 166, "jpg"));
        s.on("GET", "/andor-login-1.0/subscription/products", call -> call.ok(plans()));
        s.on("POST", "/andor-login-1.0/subscription/purchase", this::purchase);
        s.on("GET", "/andor-feeds-1.0/store/categoryProductDetails", this::stickerStore);
    }

    /** Pixabay's answer: the items whose name contains the query q (all without one). */
    private JsonObject hits(StubServer.Call call, String[] names, boolean videos) {
        String q = call.query.getOrDefault("q", "").toLowerCase();
        JsonArray hits = new JsonArray();
        for (int i = 0; i < names.length; i++) {
            if (!names[i].contains(q)) continue;
            JsonObject h = new JsonObject();
            h.addProperty("id", i + 1);
            h.addProperty("tags", names[i]);
            if (videos) {
                h.addProperty("picture_id", names[i]);
                JsonObject tiny = new JsonObject(), sizes = new JsonObject();
                tiny.addProperty("url", MEDIA + names[i] + ".mp4");
                sizes.add("tiny", tiny);
                h.add("videos", sizes);
            } else {
                h.addProperty("previewWidth", 150);
                h.addProperty("previewHeight", 100);
                h.addProperty("webformatURL", MEDIA + names[i] + "-small.jpg");
                h.addProperty("largeImageURL", MEDIA + names[i] + "-large.jpg");
            }
            hits.add(h);
        }
        JsonObject o = new JsonObject();
        o.addProperty("total", hits.size());
        o.addProperty("totalHits", hits.size());
        o.add("hits", hits);
        return o;
    }

    /** A clip of stubs/server/media, or a picture drawn for the name (-small/-large photos, -thumb sticker pictures). */
    private void media(StubServer.Call call) throws Exception {
        String name = call.path.substring("/stub-media/".length());
        if (name.endsWith(".mp4")) {
            File f = new File("stubs/server/media", name);
            if (f.isFile() && f.getParentFile().getName().equals("media")) call.send(200, "video/mp4", Files.readAllBytes(f.toPath()));
            else call.send(404, "text/plain", new byte[0]);
            return;
        }
        int size = name.contains("-small") || name.contains("-thumb") ? 96 : 256;
        image(call, name.replaceAll("(-(small|large|thumb))?\\.[a-z0-9]+$", ""), size, name.endsWith(".png") ? size : size * 2 / 3, name.endsWith(".png") ? "png" : "jpg");
    }

    /** A plain picture in a colour of its own for each name. */
    private static void image(StubServer.Call call, String name, int w, int h, String format) throws Exception {
        String key = name + w + "x" + h + "." + format;
        byte[] data = drawn.get(key);
        if (data == null) {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor((name.hashCode() & 0xFF) / 255f, 0.6f, 0.9f));
            g.fillRect(0, 0, w, h);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            drawn.put(key, data = out.toByteArray());
        }
        call.send(200, "png".equals(format) ? "image/png" : "image/jpeg", data);
    }

    /** The pro page's plans: monthly, yearly (the store's promotion) and lifetime. */
    static JsonArray plans() {
        JsonArray a = new JsonArray();
        a.add(plan(1, "Monthly", "pro_monthly", 0, 1, 0));
        a.add(plan(2, "Yearly", "pro_yearly", 40, 12, 0));
        a.add(plan(3, "Lifetime", "pro_lifetime", 0, 0, 1));
        return a;
    }

    private static JsonObject plan(int id, String name, String sku, double discount, int months, int lifeTime) {
        JsonObject p = new JsonObject();
        p.addProperty("productId", id);
        p.addProperty("displayName", name);
        p.addProperty("skuId", sku);
        p.addProperty("discount", discount);
        p.addProperty("tenureMonths", months);
        p.addProperty("lifeTime", lifeTime);
        return p;
    }

    /** Records a purchase of the signed-in user that Play confirmed: a plan subscribes the account and links this device. */
    void purchase(StubServer.Call call) throws Exception {
        Accounts.Session s = server.accounts.sessionOf(call);
        if (s == null) {
            call.fail(4001, "Please sign in again.");
            return;
        }
        String sku = call.param("sku");
        if (sku == null || !playTokens.contains(call.param("purchaseToken"))) {
            call.fail(4012, "The purchase could not be verified.");
            return;
        }
        JsonObject plan = null;
        for (JsonElement p : plans()) {
            if (p.getAsJsonObject().get("skuId").getAsString().equals(sku)) plan = p.getAsJsonObject();
        }
        if (plan != null) {
            boolean lifetime = plan.get("lifeTime").getAsInt() == 1;
            long expiry = System.currentTimeMillis() + plan.get("tenureMonths").getAsInt() * 30L * 24 * 3600 * 1000;
            server.accounts.setPurchase(s.account, lifetime ? 0 : expiry, lifetime, "N", "N");
            if (!Accounts.hasDevice(s.account, s.deviceId)) {
                JsonObject d = new JsonObject();
                d.addProperty("deviceId", s.deviceId);
                d.addProperty("model", "Android device");
                d.addProperty("os", "");
                d.addProperty("platform", "android");
                s.account.devices.add(d);
            }
        } else {
            storePurchases.computeIfAbsent(s.account, k -> new LinkedHashSet<>()).add(sku);
        }
        JsonObject b = new JsonObject();
        b.addProperty("deviceSubscribed", plan != null ? 1 : 0);
        call.ok(b);
    }

    /** Three packs: free stickers, paid frames and overlay clips for signed-in users; the yearly plan is the promotion. */
    void stickerStore(StubServer.Call call) throws Exception {
        JsonArray packs = new JsonArray();
        packs.add(pack("101", "Bubbles", 0, null, 0));
        packs.add(pack("103", "Neon frames", 1, "pack_neon", 2));
        packs.add(pack("102", "Light leaks", 2, null, 1));
        JsonObject b = new JsonObject();
        b.add("storeProducts", packs);
        b.addProperty("promotionalSkuId", "pro_yearly");
        call.ok(b);
    }

    private static JsonObject pack(String id, String name, int pro, String sku, int category) {
        JsonObject p = new JsonObject();
        p.addProperty("productId", id);
        p.addProperty("displayName", name);
        p.addProperty("thumbUrl", STORE_MEDIA + "sticker-" + id + "-thumb.png");
        p.addProperty("pro", pro);
        p.addProperty("primaryCategoryId", category);
        if (sku != null) p.addProperty("skuId", sku);
        JsonArray images = new JsonArray();
        for (int i = 1; i <= 3; i++) {
            JsonObject s = new JsonObject();
            s.addProperty("productImageId", id + "-" + i);
            // an overlay pack's items are clips, played as a video layer; other packs' are pictures
            String item = category == 1 ? VIDEOS[i % VIDEOS.length] + ".mp4" : "sticker-" + id + "-" + i + ".png";
            s.addProperty("imgUrl", STORE_MEDIA + item);
            if (category == 1) s.addProperty("contentUrl", STORE_MEDIA + item);
            s.addProperty("thumbUrl", STORE_MEDIA + "sticker-" + id + "-" + i + "-thumb.png");
            images.add(s);
        }
        p.add("storeProductImages", images);
        return p;
    }
}
