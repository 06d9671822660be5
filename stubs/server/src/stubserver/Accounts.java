package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Accounts area of the server stand-in: users and passwords (as the app's SHA-512 hex), sessions,
 * social links, profiles, devices of a subscription, password reset/change, username suggestions,
 * GDPR data and account deletion, subscription state (none unless a test calls setPurchase).
 */
public class Accounts implements StubServer.Handlers {

    public static class Account {
        public String systemRefKey, username, name, email, mobileNumber, password, profilePicUrl, gender, dob;
        public long updatedTime = System.currentTimeMillis();
        public boolean complete;
        public final Map<String, String> social = new LinkedHashMap<>();
        public final List<JsonObject> devices = new ArrayList<>();
        public JsonObject purchase;
        public final Map<String, Integer> preferences = new LinkedHashMap<>();
    }

    static class Session {
        Account account;
        String deviceId, refreshToken;
        long issued;
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    /** Access token lifetime in ms; a test may shorten it. */
    public long tokenLifetime = 24L * 3600 * 1000;
    private StubServer server;

    // ---- calls for tests (and other handler files) ----

    /** Creates a finished account; password is the plain text, stored hashed like the app sends it. */
    public Account addUser(String username, String email, String mobile, String password) {
        Account a = newAccount();
        a.username = username;
        a.name = username;
        a.email = email;
        a.mobileNumber = mobile;
        a.password = sha512(password);
        a.complete = true;
        return a;
    }

    public Account find(String type, String value) {
        if (value == null) return null;
        for (Account a : accounts.values()) {
            if (!a.complete) continue;
            if (("USERNAME".equals(type) || type == null) && value.equalsIgnoreCase(a.username)) return a;
            if (("EMAIL".equals(type) || type == null) && value.equalsIgnoreCase(a.email)) return a;
            if (("MOBILE".equals(type) || type == null) && value.equals(a.mobileNumber)) return a;
        }
        return null;
    }

    /** A test's own purchase: a subscription ending at expiry (ms), or lifetime; PRO/ADS_FREE as "Y"/"N". */
    public void setPurchase(Account a, long expiry, boolean lifetime, String pro, String adsFree) {
        JsonObject p = new JsonObject();
        p.addProperty("expiryDate", expiry);
        p.addProperty("lifeTime", lifetime ? 1 : 0);
        p.addProperty("PRO", pro);
        p.addProperty("ADS_FREE", adsFree);
        a.purchase = p;
    }

    /** Whether the account has a live session on some device. */
    public boolean signedIn(Account a) {
        for (Session s : sessions.values()) if (s.account == a) return true;
        return false;
    }

    /** The signed-in account of a request (from the access token in its auth header), or null. */
    public Account userOf(StubServer.Call call) {
        Session s = sessionOf(call);
        return s == null ? null : s.account;
    }

    Session sessionOf(StubServer.Call call) {
        String auth = call.header("auth");
        String token = auth == null ? "" : auth;
        try {
            JsonElement e = new JsonParser().parse(token);
            if (e.isJsonObject() && e.getAsJsonObject().has("accessToken") && !e.getAsJsonObject().get("accessToken").isJsonNull())
                token = e.getAsJsonObject().get("accessToken").getAsString();
        } catch (Exception ignored) {
        }
        Session s = sessions.get(token);
        if (s == null) {
            // a signed request carries its signature in "auth": the device's live session answers
            for (Session d : sessions.values()) if (d.deviceId.equals(call.header("deviceId"))) s = d;
        }
        if (s == null || System.currentTimeMillis() > s.issued + tokenLifetime) return null;
        return accounts.containsValue(s.account) ? s : null;
    }

    /** A provider's token for this id: Account Kit's must be the one its stand-in issues for the address (AccountKit.confirm). */
    static boolean tokenFits(String type, String id, String token) {
        return token != null && (!type.startsWith("ACCOUNTKIT_") || sha512("account-kit-stand-in:" + id).equals(token));
    }

    static String sha512(String text) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ---- endpoints ----

    @Override
    public void register(StubServer s) {
        server = s;
        String u = "/andor-login-1.0/user/";
        s.on("GET", u + "checkUserExists", this::checkUserExists);
        s.on("POST", u + "checkUsername", this::suggestUsernames);
        s.on("POST", u + "login", this::login);
        s.on("POST", u + "socialLogin", this::socialLogin);
        s.on("POST", u + "signUp", this::signUp);
        s.on("PUT", u + "forgotPassword", this::forgotPassword);
        s.on("PUT", u + "updateBasicInfo", this::changePassword);
        s.on("GET", u + "userDetail", this::userDetail);
        s.on("PUT", u + "removeDevice", this::removeDevice);
        s.on("POST", u + "refreshToken", this::refreshToken);
        s.on("POST", u + "logout", this::logout);
        s.on("PUT", u + "updateProfile", call -> edit(call, "name", "dob", "gender"));
        s.on("PUT", u + "updateMobile", call -> edit(call, "ACCOUNTKIT_MOBILE"));
        s.on("PUT", u + "updateEmail", call -> edit(call, "ACCOUNTKIT_EMAIL"));
        s.on("PUT", u + "saveUserPreferences", this::savePreferences);
        s.on("POST", "/andor-uploads-1.0/social/uploadProfilePicture", this::uploadPicture);
        s.on("POST", "/uploads-1.0/social/uploadProfilePicture", this::uploadPicture);
        s.on("GET", "/andor-login-1.0/gdpr/userInfo", this::personalData);
        s.on("POST", "/andor-login-1.0/gdpr/userInfo", this::personalData);
        s.on("GET", "/andor-login-1.0/gdpr/deleteAccount", this::deleteAccount);
        s.on("POST", "/andor-login-1.0/gdpr/deleteAccount", this::deleteAccount);
        s.on("PUT", "/andor-login-1.0/gdpr/deleteAccount", this::deleteAccount);
        s.on("GET", "/andor-login-1.0/subscription/systemUserSubscription", this::subscriptionState);
        s.on("POST", "/andor-login-1.0/subscription/claimSubscription", this::claim);
        s.on("POST", "/andor-search-1.0/recomm/phonebook", this::phonebook);
    }

    void checkUserExists(StubServer.Call call) throws Exception {
        String type = call.param("type"), value = call.param("value");
        if (value == null || value.isEmpty()) {
            call.fail(4000, "Please enter a username, e-mail or phone number.");
            return;
        }
        Account a = find(type, value);
        JsonObject b = new JsonObject();
        b.addProperty("userExist", a != null);
        if (a != null) {
            loginTypes(b, a);
        }
        call.ok(b);
    }

    void suggestUsernames(StubServer.Call call) throws Exception {
        String name = call.param("name"), wanted = call.param("username");
        if (name == null || name.trim().isEmpty()) {
            call.fail(4002, "Please enter your name.");
            return;
        }
        String base = name.toLowerCase().replaceAll("[^a-z0-9]", "");
        if (base.isEmpty()) base = "user";
        List<String> out = new ArrayList<>();
        if (wanted != null && wanted.matches("[A-Za-z0-9]+") && find("USERNAME", wanted) == null) out.add(wanted);
        for (int i = 0; out.size() < 4; i++) {
            String c = i == 0 ? base : base + (i * 7 + 3);
            if (find("USERNAME", c) == null && !out.contains(c)) out.add(c);
        }
        JsonObject b = new JsonObject();
        JsonArray arr = new JsonArray();
        for (String c : out) arr.add(c);
        b.add("suggestions", arr);
        call.ok(b);
    }

    void login(StubServer.Call call) throws Exception {
        Account a = find(call.param("type"), call.param("value"));
        if (a == null) {
            call.fail(4004, "No account matches this username, e-mail or phone number.");
        } else if (a.password == null || !a.password.equalsIgnoreCase(call.param("password"))) {
            call.fail(4001, "Incorrect password. Please try again.");
        } else {
            call.send(session(call, a, false));
        }
    }

    void socialLogin(StubServer.Call call) throws Exception {
        String type = call.param("socialType"), id = call.param("socialId");
        if (type == null || id == null || !tokenFits(type, id, call.param("token"))) {
            call.fail(4005, "Sign-in with this provider failed.");
            return;
        }
        for (Account a : accounts.values()) {
            if (id.equals(a.social.get(type))) {
                if (a.complete) call.send(session(call, a, false));
                else call.send(session(call, a, true));
                return;
            }
        }
        // an address Account Kit confirmed signs in to the account that has it, or starts a profile with it
        Account owner = "ACCOUNTKIT_EMAIL".equals(type) ? find("EMAIL", id) : "ACCOUNTKIT_MOBILE".equals(type) ? find("MOBILE", id) : null;
        if (owner != null) {
            call.send(session(call, owner, false));
            return;
        }
        Account a = newAccount();
        a.social.put(type, id);
        if ("ACCOUNTKIT_EMAIL".equals(type)) a.email = id;
        if ("ACCOUNTKIT_MOBILE".equals(type)) a.mobileNumber = id;
        call.send(session(call, a, true));
    }

    void signUp(StubServer.Call call) throws Exception {
        String username = call.param("username"), password = call.param("password"), name = call.param("name");
        if (username == null || !username.matches("[A-Za-z0-9]{3,30}")) {
            call.fail(4006, "Usernames are 3 to 30 letters or digits.");
        } else if (find("USERNAME", username) != null) {
            call.fail(4007, "This username is taken. Please pick another.");
        } else if (password == null || password.isEmpty()) {
            call.fail(4008, "Please enter a password.");
        } else {
            String key = call.param("systemRefKey");
            Account a = key == null ? null : accounts.get(key);
            if (a == null || a.complete) a = newAccount();
            a.username = username;
            a.name = name;
            a.password = password;
            a.complete = true;
            call.send(session(call, a, false));
        }
    }

    void forgotPassword(StubServer.Call call) throws Exception {
        Account a = find(call.param("loginType"), call.param("loginValue"));
        String type = call.param("socialType"), id = call.param("socialId");
        boolean verified = a != null && type != null && id != null && (id.equals(a.social.get(type))
                || ("ACCOUNTKIT_EMAIL".equals(type) && id.equalsIgnoreCase(a.email))
                || ("ACCOUNTKIT_MOBILE".equals(type) && id.equals(a.mobileNumber)));
        if (a == null) {
            call.fail(4004, "No account matches this username, e-mail or phone number.");
        } else if (!verified || !tokenFits(type, id, call.param("token"))) {
            call.fail(4003, "This verification does not belong to the account.");
        } else if (call.param("password") == null) {
            call.fail(4008, "Please enter a password.");
        } else {
            a.password = call.param("password");
            sessions.values().removeIf(s -> s.account == a);
            done(call, "Your password has been reset.");
        }
    }

    void changePassword(StubServer.Call call) throws Exception {
        Account a = userOf(call);
        if (a == null) {
            call.fail(5002, "Your session has ended. Please log in again.");
        } else if (a.password == null || !a.password.equalsIgnoreCase(call.param("oldPassword"))) {
            call.fail(4001, "Your current password is not correct.");
        } else if (call.param("newPassword") == null || call.param("newPassword").isEmpty()) {
            call.fail(4008, "Please enter a password.");
        } else {
            a.password = call.param("newPassword");
            done(call, "Your password has been changed.");
        }
    }

    void userDetail(StubServer.Call call) throws Exception {
        Session s = sessionOf(call);
        if (s == null) call.fail(5002, "Your session has ended. Please log in again.");
        else call.send(userInfo(s, false));
    }

    void removeDevice(StubServer.Call call) throws Exception {
        Account a = userOf(call);
        String id = call.param("deviceId");
        if (a == null) {
            call.fail(5002, "Your session has ended. Please log in again.");
        } else if (!a.devices.removeIf(d -> d.get("deviceId").getAsString().equals(id))) {
            call.fail(4011, "This device is not linked to your subscription.");
        } else {
            call.ok(null);
        }
    }

    void refreshToken(StubServer.Call call) throws Exception {
        String refresh = call.param("refreshToken");
        for (Map.Entry<String, Session> e : new ArrayList<>(sessions.entrySet())) {
            if (refresh != null && refresh.equals(e.getValue().refreshToken)) {
                sessions.remove(e.getKey());
                Session s = e.getValue();
                call.ok(token(s, newSession(s)));
                return;
            }
        }
        call.fail(5002, "Your session has ended. Please log in again.");
    }

    void logout(StubServer.Call call) throws Exception {
        Session s = sessionOf(call);
        if (s != null) sessions.values().remove(s);
        call.ok(null);
    }

    void edit(StubServer.Call call, String... fields) throws Exception {
        Account a = userOf(call);
        if (a == null) {
            call.fail(5002, "Your session has ended. Please log in again.");
            return;
        }
        for (String f : fields) {
            String v = call.param(f);
            // a new phone number or e-mail: the address Account Kit verified, with the token it issued for it
            if (f.startsWith("ACCOUNTKIT_")) {
                if (!f.equals(call.param("socialType")) || !tokenFits(f, call.param("socialId"), call.param("token"))) {
                    call.fail(4003, "This verification does not belong to the account.");
                    return;
                }
                v = call.param("socialId");
            }
            if (v == null) continue;
            if (f.equals("name")) a.name = v;
            if (f.equals("dob")) a.dob = v;
            if (f.equals("gender")) a.gender = v;
            if (f.equals("ACCOUNTKIT_MOBILE")) a.mobileNumber = v;
            if (f.equals("ACCOUNTKIT_EMAIL")) a.email = v;
        }
        a.updatedTime = System.currentTimeMillis();
        JsonObject b = new JsonObject();
        b.add("user", user(a));
        call.ok(b);
    }

    void savePreferences(StubServer.Call call) throws Exception {
        Account a = userOf(call);
        if (a == null) {
            call.fail(5002, "Your session has ended. Please log in again.");
            return;
        }
        a.preferences.put(call.param("notificationType"), Integer.parseInt(call.param("status")));
        call.ok(null);
    }

    void uploadPicture(StubServer.Call call) throws Exception {
        Account a = userOf(call);
        StubServer.Part image = null;
        for (StubServer.Part p : call.parts) if (p.fileName != null) image = p;
        if (a == null) {
            call.fail(5002, "Your session has ended. Please log in again.");
        } else if (image == null || image.data.length == 0) {
            call.fail(4012, "No picture was received.");
        } else {
            a.profilePicUrl = server.storeFile(image.fileName, image.data);
            a.updatedTime = System.currentTimeMillis();
            JsonObject b = new JsonObject();
            b.addProperty("profilePicUrl", a.profilePicUrl);
            call.ok(b);
        }
    }

    void personalData(StubServer.Call call) throws Exception {
        Session s = sessionOf(call);
        if (s == null) {
            call.fail(5002, "Your session has ended. Please log in again.");
            return;
        }
        JsonObject data = userInfo(s, false).getAsJsonObject("body");
        data.remove("token");
        JsonObject b = new JsonObject();
        b.addProperty("link", server.storeFile("personal-data.json", data.toString().getBytes(StandardCharsets.UTF_8)));
        call.ok(b);
    }

    void deleteAccount(StubServer.Call call) throws Exception {
        Account a = userOf(call);
        if (a == null) {
            call.fail(5002, "Your session has ended. Please log in again.");
            return;
        }
        accounts.remove(a.systemRefKey);
        sessions.values().removeIf(s -> s.account == a);
        done(call, "Your account and its data have been deleted.");
    }

    /** 0: no subscription (buy); 1: a subscription this device has not claimed; 2: claimed here. */
    void subscriptionState(StubServer.Call call) throws Exception {
        Session s = sessionOf(call);
        JsonObject b = new JsonObject();
        b.addProperty("systemUserSubscription", s == null || !active(s.account) ? 0 : hasDevice(s.account, s.deviceId) ? 2 : 1);
        call.ok(b);
    }

    void claim(StubServer.Call call) throws Exception {
        Session s = sessionOf(call);
        if (s == null || !active(s.account)) {
            call.fail(4013, "There is no subscription to claim.");
            return;
        }
        if (!hasDevice(s.account, s.deviceId)) s.account.devices.add(device(call, s.deviceId));
        call.ok(null);
    }

    /** Accounts whose e-mail or phone is in the sent phone book (contacts.emails / contacts.phones). */
    void phonebook(StubServer.Call call) throws Exception {
        Account me = userOf(call);
        JsonObject contacts = call.json().has("contacts") ? call.json().getAsJsonObject("contacts") : new JsonObject();
        List<String> values = new ArrayList<>();
        for (String k : new String[]{"emails", "phones"}) {
            if (contacts.has(k)) for (JsonElement e : contacts.getAsJsonArray(k)) values.add(e.getAsString().toLowerCase());
        }
        JsonArray found = new JsonArray();
        for (Account a : accounts.values()) {
            if (a == me || !a.complete) continue;
            String phone = a.mobileNumber == null ? null : a.mobileNumber.replaceAll("[^0-9]", "").replaceAll("^0{1,4}", "");
            if ((a.email != null && values.contains(a.email.toLowerCase())) || (phone != null && values.contains(phone))) {
                JsonObject tag = new JsonObject();
                tag.addProperty("systemRefKey", a.systemRefKey);
                tag.addProperty("username", a.username);
                tag.addProperty("name", a.name);
                tag.addProperty("profilePicUrl", a.profilePicUrl);
                found.add(tag);
            }
        }
        JsonObject b = new JsonObject();
        b.add("recommUsers", found);
        call.ok(b);
    }

    // ---- helpers ----

    private Account newAccount() {
        Account a = new Account();
        a.systemRefKey = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        accounts.put(a.systemRefKey, a);
        return a;
    }

    /** statusCode 2000 with a description and no body. */
    private static void done(StubServer.Call call, String description) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("statusCode", 2000);
        o.addProperty("description", description);
        call.send(o);
    }

    static boolean active(Account a) {
        return a.purchase != null && (a.purchase.get("lifeTime").getAsInt() == 1
                || a.purchase.get("expiryDate").getAsLong() > System.currentTimeMillis());
    }

    static boolean hasDevice(Account a, String deviceId) {
        for (JsonObject d : a.devices) if (d.get("deviceId").getAsString().equals(deviceId)) return true;
        return false;
    }

    private static JsonObject device(StubServer.Call call, String deviceId) {
        JsonObject d = new JsonObject();
        d.addProperty("deviceId", deviceId);
        JsonObject h = new JsonObject();
        try {
            h = new JsonParser().parse(call.header("auth")).getAsJsonObject();
        } catch (Exception ignored) {
        }
        d.addProperty("model", h.has("model") ? h.get("model").getAsString() : "Android device");
        d.addProperty("os", h.has("os") ? h.get("os").getAsString() : "");
        d.addProperty("platform", call.header("platform") != null ? call.header("platform") : "android");
        return d;
    }

    private String newSession(Session s) {
        String token = "at-" + UUID.randomUUID();
        s.refreshToken = "rt-" + UUID.randomUUID();
        s.issued = System.currentTimeMillis();
        sessions.put(token, s);
        return token;
    }

    private JsonObject session(StubServer.Call call, Account a, boolean newProfile) {
        Session s = new Session();
        s.account = a;
        s.deviceId = call.header("deviceId") != null ? call.header("deviceId") : "unknown";
        if (!newProfile && active(a) && !hasDevice(a, s.deviceId)) a.devices.add(device(call, s.deviceId));
        if (newProfile) return userInfo(s, true);
        s.refreshToken = null;
        newSession(s);
        return userInfo(s, false);
    }

    private JsonObject token(Session s, String accessToken) {
        JsonObject t = new JsonObject();
        t.addProperty("accessToken", accessToken);
        t.addProperty("refreshToken", s.refreshToken);
        t.addProperty("issuedTime", s.issued);
        t.addProperty("expiry", s.issued + tokenLifetime);
        return t;
    }

    JsonObject user(Account a) {
        JsonObject u = new JsonObject();
        u.addProperty("systemRefKey", a.systemRefKey);
        u.addProperty("username", a.username);
        u.addProperty("name", a.name);
        u.addProperty("email", a.email);
        u.addProperty("mobileNumber", a.mobileNumber);
        u.addProperty("profilePicUrl", a.profilePicUrl);
        u.addProperty("gender", a.gender);
        u.addProperty("dob", a.dob);
        u.addProperty("updatedTime", a.updatedTime);
        u.addProperty("subscribed", active(a) ? 1 : 0);
        loginTypes(u, a);
        return u;
    }

    /** The ways the account can sign in. */
    private static void loginTypes(JsonObject o, Account a) {
        o.addProperty("facebookType", a.social.containsKey("FACEBOOK") ? 1 : 0);
        o.addProperty("googleType", a.social.containsKey("GOOGLE") ? 1 : 0);
        o.addProperty("accountKitEmailType", a.email != null || a.social.containsKey("ACCOUNTKIT_EMAIL") ? 1 : 0);
        o.addProperty("accountKitMobileType", a.mobileNumber != null || a.social.containsKey("ACCOUNTKIT_MOBILE") ? 1 : 0);
    }

    private JsonObject userInfo(Session s, boolean newProfile) {
        Account a = s.account;
        JsonObject b = new JsonObject();
        b.add("user", user(a));
        b.addProperty("isNewProfile", newProfile ? 1 : 0);
        if (!newProfile) {
            String access = null;
            for (Map.Entry<String, Session> e : sessions.entrySet()) if (e.getValue() == s) access = e.getKey();
            b.add("token", token(s, access));
            b.addProperty("deviceSubscribed", active(a) && hasDevice(a, s.deviceId) ? 1 : 0);
            JsonObject pd = new JsonObject();
            JsonArray devices = new JsonArray();
            for (JsonObject d : a.devices) devices.add(d);
            pd.add("devices", devices);
            pd.add("storePurchases", new JsonArray());
            JsonArray subs = new JsonArray();
            if (a.purchase != null) {
                JsonObject attributes = new JsonObject();
                attributes.addProperty("PRO", a.purchase.get("PRO").getAsString());
                attributes.addProperty("ADS_FREE", a.purchase.get("ADS_FREE").getAsString());
                pd.add("attributes", attributes);
                JsonObject sub = new JsonObject();
                sub.addProperty("expiryDate", a.purchase.get("expiryDate").getAsLong());
                sub.addProperty("lifeTime", a.purchase.get("lifeTime").getAsInt());
                subs.add(sub);
            }
            pd.add("subscriptions", subs);
            b.add("purchaseDetails", pd);
            JsonObject prefs = new JsonObject();
            for (String t : new String[]{"LIKE", "FOLLOW", "GENERIC"}) prefs.addProperty(t, a.preferences.getOrDefault(t, 1));
            b.add("userPreferences", prefs);
        }
        JsonObject o = new JsonObject();
        o.addProperty("statusCode", 2000);
        o.add("body", b);
        return o;
    }
}
