package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Social area of the server stand-in: posts and their uploads, feeds (trending, timeline, profile,
 * hashtag, story of the day), likes and views, follows with requests for private accounts and
 * blocks, notifications, user and hashtag search, follow recommendations, competitions and the
 * video tutorials. Users are accounts' users; everything else lives here.
 */
public class Social implements StubServer.Handlers {
    // LightxCommunity.STATUS ordinals
    static final int NONE = 0, REQUEST = 1, ACCEPT = 2, REJECT = 3, UNFOLLOW = 4, BLOCK = 5, UNBLOCK = 7;
    static final int PAGE = 20;
    private static final Pattern HASHTAG = Pattern.compile("#(\\w+)");

    public static class Post {
        public String postId, owner, feature, caption, contentUrl, subContentUrl, streamingUrl, competitionHash, winnerMsg;
        public long createdDate = System.currentTimeMillis();
        public int viewCount;
        public boolean winner;
        public JsonObject metadata = new JsonObject();
        /** Likers (systemRefKey) with the time of their like, oldest first. */
        public final Map<String, Long> likes = new LinkedHashMap<>();
        public final Set<String> reports = new LinkedHashSet<>();
    }

    public static class Competition {
        public String hash, title, description, imageUrl;
        public long endDate;
    }

    static class Notice {
        String to, from, type, message, postId, contentUrl;
        long timestamp = System.currentTimeMillis();
    }

    public final Map<String, Post> posts = new LinkedHashMap<>();
    /** follower -> (followee -> ACCEPT or REQUEST, with the time it was made). */
    final Map<String, Map<String, long[]>> follows = new LinkedHashMap<>();
    /** blocker -> blocked */
    final Map<String, Set<String>> blocks = new LinkedHashMap<>();
    public final Set<String> privateAccounts = new LinkedHashSet<>();
    final List<Notice> notices = new ArrayList<>();
    final Map<String, Long> lastSeen = new LinkedHashMap<>();
    public final List<Competition> competitions = new ArrayList<>();
    public final List<JsonObject> tutorials = new ArrayList<>();
    public String storyOfTheDay;
    /** The handler of the running server's current state (reset() makes a new one), for tests. */
    public static volatile Social current;
    private StubServer server;
    private long clock = System.currentTimeMillis();

    // ---- calls for tests ----

    /** A post by owner; feature RIPPLE or MOTION; the caption's #words are its hashtags. */
    public Post addPost(Accounts.Account owner, String feature, String caption) {
        Post p = new Post();
        p.postId = "p" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        p.owner = owner.systemRefKey;
        p.feature = feature;
        p.caption = caption;
        p.createdDate = ++clock;
        p.metadata.addProperty("width", "720");
        p.metadata.addProperty("height", "720");
        p.metadata.addProperty("frameLength", "60");
        p.metadata.addProperty("rippleType", "0");
        posts.put(p.postId, p);
        return p;
    }

    public Competition addCompetition(String title, String description, long endDate) {
        Competition c = new Competition();
        c.hash = "c" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        c.title = title;
        c.description = description;
        c.endDate = endDate;
        competitions.add(c);
        return c;
    }

    public void addTutorial(String videoId, String text, String imgUrl) {
        JsonObject t = new JsonObject();
        t.addProperty("videoId", videoId);
        t.addProperty("text", text);
        t.addProperty("imgUrl", imgUrl);
        tutorials.add(t);
    }

    /** STATUS of follower towards followee: ACCEPT, REQUEST, BLOCK (follower blocked followee) or NONE. */
    public int status(String follower, String followee) {
        if (blocked(follower, followee)) return BLOCK;
        long[] f = follows.getOrDefault(follower, new LinkedHashMap<>()).get(followee);
        return f == null ? NONE : (int) f[0];
    }

    // ---- endpoints ----

    @Override
    public void register(StubServer s) {
        server = s;
        current = this;
        String so = "/andorsocial-1.0/social/", fo = "/andorsocial-1.0/follow/";
        s.on("GET", "/andor-search-1.0/engagement/trendingStories", c -> c.ok(postList(c, page(c, sorted(visible(c, posts.values()), true)))));
        s.on("GET", "/andor-feeds-1.0/engagement/storyOfTheDay", this::story);
        s.on("GET", so + "posts", c -> c.ok(postList(c, older(c, timeline(c)))));
        s.on("GET", so + "post", this::post);
        s.on("GET", "/andor-search-1.0/search/post", c -> c.ok(postList(c, older(c, tagged(c, c.param("query"))))));
        s.on("GET", so + "myPosts", c -> profile(c, me(c)));
        s.on("GET", so + "userPosts", c -> profile(c, accounts().accounts.get(c.param("userSystemRefKey"))));
        s.on("PUT", so + "deletePost", this::deletePost);
        s.on("POST", so + "reportAbuse", this::report);
        s.on("PUT", so + "updateViewCount", this::views);
        s.on("POST", so + "like", this::like);
        s.on("GET", so + "likes", this::likes);
        s.on("GET", so + "userNotifications", this::notifications);
        s.on("GET", so + "userNotificationsAvailable", this::unseen);
        s.on("GET", so + "followingUserIds", this::followingIds);
        s.on("POST", so + "requestfollow", this::requestFollow);
        for (String action : new String[]{"unfollow", "block", "unblock", "unrequestfollow", "acceptfollow", "rejectfollow"})
            s.on("PUT", so + action, c -> followAction(c, action));
        s.on("GET", fo + "followers", c -> followers(c, me(c)));
        s.on("GET", fo + "userfollowers", c -> followers(c, accounts().accounts.get(c.param("userSystemRefKey"))));
        s.on("GET", fo + "following", c -> following(c, me(c)));
        s.on("GET", fo + "userfollowing", c -> following(c, accounts().accounts.get(c.param("userSystemRefKey"))));
        s.on("GET", "/andor-search-1.0/recomm/follow", this::recommend);
        s.on("POST", "/andor-search-1.0/recomm/facebook", this::facebook);
        s.on("GET", "/andor-feeds-1.0/hashtag/trending", c -> c.ok(hashtags(null, null)));
        s.on("GET", "/andor-feeds-1.0/hashtag/recomm", this::recommendedTags);
        s.on("GET", "/andor-search-1.0/search/entity", this::searchEntity);
        s.on("GET", "/andor-feeds-1.0/engagement/uploadCompetitions", this::competitions);
        s.on("GET", "/feeds-1.0/engagement/uploadCompetitions", this::competitions); // UploadDialog's path
        s.on("GET", "/andor-search-1.0/engagement/competitionPosts", this::competitionPosts);
        s.on("GET", "/andor-feeds-1.0/notifications/videoTutorials", c -> {
            JsonObject b = new JsonObject();
            JsonArray v = new JsonArray();
            for (JsonObject t : tutorials) v.add(t);
            b.add("videos", v);
            c.ok(b);
        });
        s.on("POST", "/uploads-1.0/social/uploadRipplePost", c -> upload(c, "mainImage", "maskedImage"));
        s.on("POST", "/uploads-1.0/social/uploadVideoPost", c -> upload(c, "video", "image"));
    }

    private Accounts accounts() {
        return server.accounts;
    }

    /** The signed-in user, or the account the request names as its own (systemRefKey). */
    private Accounts.Account me(StubServer.Call c) {
        Accounts.Account a = accounts().userOf(c);
        return a != null ? a : accounts().accounts.get(c.param("systemRefKey"));
    }

    private boolean blocked(String a, String b) {
        return blocks.getOrDefault(a, new LinkedHashSet<>()).contains(b);
    }

    /** False when either side blocked the other, or a private account hides its posts from viewer. */
    private boolean canSee(Accounts.Account viewer, String owner) {
        String v = viewer == null ? null : viewer.systemRefKey;
        if (owner.equals(v)) return true;
        if (v != null && (blocked(v, owner) || blocked(owner, v))) return false;
        return !privateAccounts.contains(owner) || (v != null && status(v, owner) == ACCEPT);
    }

    private List<Post> visible(StubServer.Call c, Iterable<Post> all) {
        Accounts.Account viewer = me(c);
        List<Post> out = new ArrayList<>();
        for (Post p : all) if (accounts().accounts.containsKey(p.owner) && canSee(viewer, p.owner)) out.add(p);
        return out;
    }

    /** By likes then newest (popular), or newest first. */
    private static List<Post> sorted(List<Post> list, boolean popular) {
        Comparator<Post> newest = (a, b) -> Long.compare(b.createdDate, a.createdDate);
        list.sort(popular ? Comparator.<Post>comparingInt(p -> -p.likes.size()).thenComparing(newest) : newest);
        return list;
    }

    private static <T> List<T> page(StubServer.Call c, List<T> list) {
        int start = intParam(c, "start", 0), rows = intParam(c, "rows", PAGE);
        return new ArrayList<>(list.subList(Math.min(start, list.size()), Math.min(start + rows, list.size())));
    }

    /** Newest first, only those created before fromTime (when given, with time=lt), one page. */
    private static List<Post> older(StubServer.Call c, List<Post> list) {
        long from = longParam(c, "fromTime");
        List<Post> out = new ArrayList<>();
        for (Post p : sorted(list, false)) if (from <= 0 || p.createdDate < from) out.add(p);
        return out.subList(0, Math.min(intParam(c, "rows", PAGE), out.size()));
    }

    private static int intParam(StubServer.Call c, String name, int def) {
        try {
            return Integer.parseInt(c.param(name));
        } catch (Exception e) {
            return def;
        }
    }

    private static long longParam(StubServer.Call c, String name) {
        try {
            return Long.parseLong(c.param(name));
        } catch (Exception e) {
            return 0;
        }
    }

    private List<Post> timeline(StubServer.Call c) {
        Accounts.Account viewer = me(c);
        List<Post> out = new ArrayList<>();
        if (viewer == null) return out;
        for (Post p : visible(c, posts.values())) if (status(viewer.systemRefKey, p.owner) == ACCEPT) out.add(p);
        return out;
    }

    private List<Post> tagged(StubServer.Call c, String tag) {
        List<Post> out = new ArrayList<>();
        if (tag == null) return out;
        for (Post p : visible(c, posts.values())) if (tags(p).contains(tag.replace("#", "").toLowerCase(Locale.ROOT))) out.add(p);
        return out;
    }

    private static Set<String> tags(Post p) {
        Set<String> out = new LinkedHashSet<>();
        if (p.caption == null) return out;
        Matcher m = HASHTAG.matcher(p.caption);
        while (m.find()) out.add(m.group(1).toLowerCase(Locale.ROOT));
        return out;
    }

    JsonObject post(Post p, Accounts.Account viewer) {
        Accounts.Account owner = accounts().accounts.get(p.owner);
        JsonObject o = new JsonObject();
        o.addProperty("postId", p.postId);
        o.addProperty("systemRefKey", p.owner);
        o.addProperty("username", owner.username);
        o.addProperty("profilePicUrl", owner.profilePicUrl);
        o.addProperty("contentUrl", p.contentUrl);
        o.addProperty("subContentUrl", p.subContentUrl);
        o.addProperty("streamingUrl", p.streamingUrl);
        o.addProperty("feature", p.feature);
        o.addProperty("caption", p.caption);
        o.addProperty("viewCount", p.viewCount);
        o.addProperty("likeCount", p.likes.size());
        o.addProperty("viewerLike", viewer != null && p.likes.containsKey(viewer.systemRefKey));
        o.addProperty("createdDate", p.createdDate);
        o.addProperty("updatedDate", p.createdDate);
        o.addProperty("winner", p.winner ? 1 : 0);
        o.addProperty("winnerMsg", p.winnerMsg);
        o.addProperty("followStatus", viewer == null ? NONE : status(viewer.systemRefKey, p.owner));
        o.add("metadata", p.metadata);
        return o;
    }

    private JsonObject postList(StubServer.Call c, List<Post> list) {
        Accounts.Account viewer = me(c);
        JsonArray arr = new JsonArray();
        for (Post p : list) arr.add(post(p, viewer));
        JsonObject b = new JsonObject();
        b.add("postList", arr);
        return b;
    }

    void story(StubServer.Call c) throws Exception {
        Post story = posts.get(storyOfTheDay);
        if (story == null) {
            List<Post> recent = new ArrayList<>();
            for (Post p : visible(c, posts.values())) if (p.createdDate > System.currentTimeMillis() - 24 * 3600 * 1000L) recent.add(p);
            if (recent.isEmpty()) recent = visible(c, posts.values());
            story = recent.isEmpty() ? null : sorted(recent, true).get(0);
        }
        List<Post> one = new ArrayList<>();
        if (story != null) one.add(story);
        c.ok(postList(c, one));
    }

    void post(StubServer.Call c) throws Exception {
        Post p = posts.get(c.param("postId"));
        if (p == null || !canSee(me(c), p.owner)) {
            c.fail(4040, "This post is no longer available.");
            return;
        }
        JsonObject b = new JsonObject();
        b.add("post", post(p, me(c)));
        c.ok(b);
    }

    /** A user's posts, with the counts and the viewer's follow status for the profile header. */
    void profile(StubServer.Call c, Accounts.Account user) throws Exception {
        if (user == null) {
            c.fail(4004, "This account does not exist.");
            return;
        }
        Accounts.Account viewer = me(c);
        List<Post> own = new ArrayList<>();
        for (Post p : posts.values()) if (p.owner.equals(user.systemRefKey)) own.add(p);
        JsonObject b = postList(c, canSee(viewer, user.systemRefKey) ? older(c, own) : new ArrayList<>());
        b.addProperty("postCount", own.size());
        b.addProperty("followerCount", users(user.systemRefKey, true, ACCEPT).size());
        b.addProperty("followingCount", users(user.systemRefKey, false, ACCEPT).size());
        b.addProperty("username", user.username);
        b.addProperty("name", user.name);
        b.addProperty("profilePicUrl", user.profilePicUrl);
        b.addProperty("followStatus", viewer == null ? NONE : status(viewer.systemRefKey, user.systemRefKey));
        c.ok(b);
    }

    private Post own(StubServer.Call c) throws Exception {
        Accounts.Account a = me(c);
        Post p = posts.get(c.param("postId"));
        if (a == null) c.fail(5002, "Your session has ended. Please log in again.");
        else if (p == null) c.fail(4040, "This post is no longer available.");
        else return p;
        return null;
    }

    void deletePost(StubServer.Call c) throws Exception {
        Post p = own(c);
        if (p == null) return;
        if (!p.owner.equals(me(c).systemRefKey)) {
            c.fail(4030, "Only the owner can delete a post.");
            return;
        }
        posts.remove(p.postId);
        notices.removeIf(n -> p.postId.equals(n.postId));
        c.ok(null);
    }

    void report(StubServer.Call c) throws Exception {
        Post p = own(c);
        if (p == null) return;
        p.reports.add(me(c).systemRefKey);
        c.ok(null);
    }

    void views(StubServer.Call c) throws Exception {
        JsonObject body = c.json();
        if (body.has("postIdList")) {
            for (JsonElement e : body.getAsJsonArray("postIdList")) {
                Post p = posts.get(e.getAsString());
                if (p != null) p.viewCount++;
            }
        }
        c.ok(null);
    }

    /** data[].status 1 likes, 0 unlikes; the owner hears of new likes from others. */
    void like(StubServer.Call c) throws Exception {
        Accounts.Account a = me(c);
        if (a == null) {
            c.fail(5002, "Your session has ended. Please log in again.");
            return;
        }
        JsonObject body = c.json();
        for (JsonElement e : body.has("data") ? body.getAsJsonArray("data") : new JsonArray()) {
            JsonObject d = e.getAsJsonObject();
            Post p = posts.get(d.get("postId").getAsString());
            if (p == null || !canSee(a, p.owner)) continue;
            if (d.get("status").getAsInt() == 1) {
                if (p.likes.put(a.systemRefKey, ++clock) == null && !p.owner.equals(a.systemRefKey))
                    notify(p.owner, a, "LIKE", a.username + " liked your story", p);
            } else {
                p.likes.remove(a.systemRefKey);
            }
        }
        c.ok(null);
    }

    void likes(StubServer.Call c) throws Exception {
        Post p = posts.get(c.param("postId"));
        if (p == null) {
            c.fail(4040, "This post is no longer available.");
            return;
        }
        long from = longParam(c, "fromTime");
        List<Map.Entry<String, Long>> list = new ArrayList<>(p.likes.entrySet());
        list.sort((x, y) -> Long.compare(y.getValue(), x.getValue()));
        JsonArray arr = new JsonArray();
        int left = 0;
        for (Map.Entry<String, Long> e : list) {
            Accounts.Account u = accounts().accounts.get(e.getKey());
            if (u == null || (from > 0 && e.getValue() >= from)) continue;
            if (arr.size() == PAGE) {
                left++;
                continue;
            }
            JsonObject t = tag(u);
            t.addProperty("timestamp", e.getValue());
            arr.add(t);
        }
        JsonObject b = new JsonObject();
        b.addProperty("available", left > 0);
        b.add("likeList", arr);
        c.ok(b);
    }

    private void notify(String to, Accounts.Account from, String type, String message, Post p) {
        Notice n = new Notice();
        n.to = to;
        n.from = from.systemRefKey;
        n.type = type;
        n.message = message;
        n.timestamp = ++clock;
        if (p != null) {
            n.postId = p.postId;
            n.contentUrl = "MOTION".equals(p.feature) ? p.subContentUrl : p.contentUrl;
        }
        notices.add(n);
    }

    private List<Notice> noticesOf(String user) {
        List<Notice> out = new ArrayList<>();
        for (Notice n : notices) if (n.to.equals(user) && accounts().accounts.containsKey(n.from)) out.add(0, n);
        return out;
    }

    /** Newest first; reading them marks them seen (lastSeenTime is the previous mark). */
    void notifications(StubServer.Call c) throws Exception {
        Accounts.Account a = me(c);
        if (a == null) {
            c.fail(5002, "Your session has ended. Please log in again.");
            return;
        }
        JsonArray arr = new JsonArray();
        for (Notice n : noticesOf(a.systemRefKey)) {
            JsonObject o = new JsonObject();
            JsonArray data = new JsonArray();
            data.add(tag(accounts().accounts.get(n.from)));
            o.add("dataList", data);
            o.addProperty("type", n.type);
            o.addProperty("message", n.message);
            o.addProperty("postId", n.postId);
            o.addProperty("contentUrl", n.contentUrl);
            o.addProperty("timestamp", n.timestamp);
            arr.add(o);
        }
        JsonObject b = new JsonObject();
        b.add("notifications", arr);
        b.addProperty("lastSeenTime", lastSeen.getOrDefault(a.systemRefKey, 0L));
        lastSeen.put(a.systemRefKey, clock);
        c.ok(b);
    }

    void unseen(StubServer.Call c) throws Exception {
        Accounts.Account a = me(c);
        int count = 0;
        if (a != null) for (Notice n : noticesOf(a.systemRefKey)) if (n.timestamp > lastSeen.getOrDefault(a.systemRefKey, 0L)) count++;
        JsonObject b = new JsonObject();
        b.addProperty("count", count);
        c.ok(b);
    }

    void followingIds(StubServer.Call c) throws Exception {
        Accounts.Account a = me(c);
        JsonArray arr = new JsonArray();
        if (a != null) for (Accounts.Account u : users(a.systemRefKey, false, ACCEPT)) arr.add(tag(u));
        JsonObject b = new JsonObject();
        b.add("followingUsers", arr);
        c.ok(b);
    }

    private JsonObject tag(Accounts.Account u) {
        JsonObject t = new JsonObject();
        t.addProperty("systemRefKey", u.systemRefKey);
        t.addProperty("username", u.username);
        t.addProperty("name", u.name);
        t.addProperty("profilePicUrl", u.profilePicUrl);
        t.addProperty("entityType", "USER");
        return t;
    }

    /** Followers (toMe) or followees of user with the given status, oldest first. */
    private List<Accounts.Account> users(String user, boolean toMe, int wanted) {
        Map<Accounts.Account, Long> times = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, long[]>> e : follows.entrySet()) {
            for (Map.Entry<String, long[]> f : e.getValue().entrySet()) {
                String other = toMe ? e.getKey() : f.getKey();
                if ((toMe ? f.getKey() : e.getKey()).equals(user) && f.getValue()[0] == wanted && accounts().accounts.containsKey(other)) {
                    times.put(accounts().accounts.get(other), f.getValue()[1]);
                }
            }
        }
        List<Accounts.Account> out = new ArrayList<>(times.keySet());
        out.sort(Comparator.comparingLong(times::get));
        return out;
    }

    private JsonObject followStatus(int status) {
        JsonObject b = new JsonObject();
        b.addProperty("followStatus", status);
        return b;
    }

    /** Following a private account makes a request it approves; others are followed at once. */
    void requestFollow(StubServer.Call c) throws Exception {
        Accounts.Account a = me(c), u = accounts().accounts.get(c.param("userSystemRefKey"));
        if (a == null) {
            c.fail(5002, "Your session has ended. Please log in again.");
        } else if (u == null || u == a) {
            c.fail(4004, "This account cannot be followed.");
        } else if (blocked(u.systemRefKey, a.systemRefKey) || blocked(a.systemRefKey, u.systemRefKey)) {
            c.fail(4031, "You cannot follow this account.");
        } else {
            int now = status(a.systemRefKey, u.systemRefKey);
            if (now != ACCEPT && now != REQUEST) {
                now = privateAccounts.contains(u.systemRefKey) ? REQUEST : ACCEPT;
                follows.computeIfAbsent(a.systemRefKey, k -> new LinkedHashMap<>()).put(u.systemRefKey, new long[]{now, ++clock});
                notify(u.systemRefKey, a, now == ACCEPT ? "FOLLOW" : "FOLLOW_REQUEST",
                        a.username + (now == ACCEPT ? " started following you" : " asked to follow you"), null);
            }
            c.ok(followStatus(now));
        }
    }

    void followAction(StubServer.Call c, String action) throws Exception {
        Accounts.Account a = me(c), u = accounts().accounts.get(c.param("userSystemRefKey"));
        if (a == null) {
            c.fail(5002, "Your session has ended. Please log in again.");
            return;
        }
        if (u == null || u == a) {
            c.fail(4004, "This account does not exist.");
            return;
        }
        Map<String, long[]> mine = follows.computeIfAbsent(a.systemRefKey, k -> new LinkedHashMap<>());
        Map<String, long[]> theirs = follows.computeIfAbsent(u.systemRefKey, k -> new LinkedHashMap<>());
        long[] request = theirs.get(a.systemRefKey);
        switch (action) {
            case "unfollow":
                mine.remove(u.systemRefKey);
                c.ok(followStatus(UNFOLLOW));
                return;
            case "unrequestfollow":
                if (mine.containsKey(u.systemRefKey) && mine.get(u.systemRefKey)[0] == REQUEST) mine.remove(u.systemRefKey);
                c.ok(followStatus(status(a.systemRefKey, u.systemRefKey)));
                return;
            case "block":
                mine.remove(u.systemRefKey);
                theirs.remove(a.systemRefKey);
                blocks.computeIfAbsent(a.systemRefKey, k -> new LinkedHashSet<>()).add(u.systemRefKey);
                c.ok(followStatus(BLOCK));
                return;
            case "unblock":
                blocks.getOrDefault(a.systemRefKey, new LinkedHashSet<>()).remove(u.systemRefKey);
                c.ok(followStatus(UNBLOCK));
                return;
            case "acceptfollow":
            case "rejectfollow":
                // a answers u's pending request
                if (request == null || request[0] != REQUEST) {
                    c.fail(4041, "There is no follow request from this account.");
                } else if (action.equals("acceptfollow")) {
                    request[0] = ACCEPT;
                    notify(u.systemRefKey, a, "FOLLOW_ACCEPT", a.username + " accepted your follow request", null);
                    c.ok(followStatus(ACCEPT));
                } else {
                    theirs.remove(a.systemRefKey);
                    c.ok(followStatus(REJECT));
                }
        }
    }

    private JsonArray userRows(List<Accounts.Account> list, Accounts.Account viewer, StubServer.Call c, String owner, boolean toMe) {
        long from = longParam(c, "fromTime");
        JsonArray arr = new JsonArray();
        for (Accounts.Account u : list) {
            long[] f = follows.get(toMe ? u.systemRefKey : owner).get(toMe ? owner : u.systemRefKey);
            if ((from > 0 && f[1] <= from) || arr.size() == PAGE) continue;
            JsonObject o = accounts().user(u);
            o.addProperty("followStatus", viewer == null ? NONE : status(viewer.systemRefKey, u.systemRefKey));
            o.addProperty("timestamp", f[1]);
            arr.add(o);
        }
        return arr;
    }

    /** Accepted followers; the account's own list also carries the pending requests. */
    void followers(StubServer.Call c, Accounts.Account user) throws Exception {
        Accounts.Account viewer = me(c);
        if (user == null) {
            c.fail(4004, "This account does not exist.");
            return;
        }
        boolean allowed = canSee(viewer, user.systemRefKey);
        List<Accounts.Account> accepted = allowed ? users(user.systemRefKey, true, ACCEPT) : new ArrayList<>();
        JsonArray rows = userRows(accepted, viewer, c, user.systemRefKey, true);
        JsonObject b = new JsonObject();
        b.addProperty("available", rows.size() == PAGE);
        if (viewer == user) {
            b.add("requestAcceptedList", rows);
            b.add("requestPendingList", userRows(users(user.systemRefKey, true, REQUEST), viewer, c, user.systemRefKey, true));
        } else {
            b.add("users", rows);
        }
        c.ok(b);
    }

    void following(StubServer.Call c, Accounts.Account user) throws Exception {
        Accounts.Account viewer = me(c);
        if (user == null) {
            c.fail(4004, "This account does not exist.");
            return;
        }
        List<Accounts.Account> list = canSee(viewer, user.systemRefKey) ? users(user.systemRefKey, false, ACCEPT) : new ArrayList<>();
        JsonArray rows = userRows(list, viewer, c, user.systemRefKey, false);
        JsonObject b = new JsonObject();
        b.addProperty("available", rows.size() == PAGE);
        b.add("users", rows);
        c.ok(b);
    }

    /** Accounts the viewer neither follows nor blocks, most followed first. */
    private List<Accounts.Account> strangers(Accounts.Account viewer) {
        List<Accounts.Account> out = new ArrayList<>();
        for (Accounts.Account u : accounts().accounts.values()) {
            if (!u.complete || u == viewer) continue;
            if (viewer != null && (status(viewer.systemRefKey, u.systemRefKey) != NONE || blocked(u.systemRefKey, viewer.systemRefKey))) continue;
            out.add(u);
        }
        out.sort(Comparator.<Accounts.Account>comparingInt(u -> -users(u.systemRefKey, true, ACCEPT).size())
                .thenComparing(u -> u.username));
        return out;
    }

    void recommend(StubServer.Call c) throws Exception {
        JsonArray arr = new JsonArray();
        for (Accounts.Account u : page(c, strangers(me(c)))) arr.add(tag(u));
        c.ok(arr);
    }

    /** Facebook friends: the other accounts linked to Facebook that the viewer does not follow yet. */
    void facebook(StubServer.Call c) throws Exception {
        Accounts.Account viewer = me(c);
        JsonArray arr = new JsonArray();
        for (Accounts.Account u : strangers(viewer))
            if (u.social.containsKey("FACEBOOK") && !u.social.get("FACEBOOK").equals(c.param("socialId"))) arr.add(tag(u));
        JsonObject b = new JsonObject();
        b.add("recommUsers", arr);
        c.ok(b);
    }

    /** Hashtags of the posts (of the given owners, all when null), most used first, optionally containing query. */
    private JsonArray hashtags(Set<String> owners, String query) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Post p : posts.values()) {
            if (owners != null && !owners.contains(p.owner)) continue;
            for (String t : tags(p)) if (query == null || t.contains(query.replace("#", "").toLowerCase(Locale.ROOT))) counts.merge(t, 1, Integer::sum);
        }
        List<Map.Entry<String, Integer>> list = new ArrayList<>(counts.entrySet());
        list.sort((a, b) -> b.getValue() - a.getValue());
        JsonArray arr = new JsonArray();
        for (Map.Entry<String, Integer> e : list.subList(0, Math.min(PAGE, list.size()))) {
            JsonObject t = new JsonObject();
            t.addProperty("id", "#" + e.getKey());
            t.addProperty("name", "#" + e.getKey());
            t.addProperty("entityType", "HASH_TAG");
            t.addProperty("numPosts", String.valueOf(e.getValue()));
            arr.add(t);
        }
        return arr;
    }

    /** For a new post: the tags the user and the accounts they follow use, else the trending ones. */
    void recommendedTags(StubServer.Call c) throws Exception {
        Accounts.Account a = me(c);
        JsonArray arr = new JsonArray();
        if (a != null) {
            Set<String> owners = new LinkedHashSet<>();
            owners.add(a.systemRefKey);
            for (Accounts.Account u : users(a.systemRefKey, false, ACCEPT)) owners.add(u.systemRefKey);
            arr = hashtags(owners, null);
        }
        c.ok(arr.size() > 0 ? arr : hashtags(null, null));
    }

    void searchEntity(StubServer.Call c) throws Exception {
        String q = c.param("query") == null ? "" : c.param("query").trim().toLowerCase(Locale.ROOT);
        if ("HASH_TAG".equals(c.param("type"))) {
            c.ok(hashtags(null, q));
            return;
        }
        Accounts.Account viewer = me(c);
        List<Accounts.Account> found = new ArrayList<>();
        for (Accounts.Account u : accounts().accounts.values()) {
            if (!u.complete || (viewer != null && blocked(u.systemRefKey, viewer.systemRefKey))) continue;
            if (u.username.toLowerCase(Locale.ROOT).contains(q) || (u.name != null && u.name.toLowerCase(Locale.ROOT).contains(q))) found.add(u);
        }
        JsonArray arr = new JsonArray();
        for (Accounts.Account u : page(c, found)) arr.add(tag(u));
        c.ok(arr);
    }

    private int entries(Competition comp) {
        int n = 0;
        for (Post p : posts.values()) if (comp.hash.equals(p.competitionHash)) n++;
        return n;
    }

    /** Running competitions first (ending soonest), then the ended ones (latest first). */
    void competitions(StubServer.Call c) throws Exception {
        long now = System.currentTimeMillis();
        List<Competition> list = new ArrayList<>(competitions);
        list.sort((a, b) -> (a.endDate > now) != (b.endDate > now) ? (a.endDate > now ? -1 : 1)
                : a.endDate > now ? Long.compare(a.endDate, b.endDate) : Long.compare(b.endDate, a.endDate));
        JsonArray arr = new JsonArray();
        for (Competition comp : page(c, list)) {
            JsonObject o = new JsonObject();
            o.addProperty("active", comp.endDate > now ? 1 : 0);
            o.addProperty("title", comp.title);
            o.addProperty("description", comp.description);
            o.addProperty("postCount", entries(comp));
            o.addProperty("endDate", comp.endDate);
            o.addProperty("competitionHash", comp.hash);
            o.addProperty("imageUrl", comp.imageUrl);
            arr.add(o);
        }
        JsonObject b = new JsonObject();
        b.add("competitions", arr);
        c.ok(b);
    }

    /** The entries by likes; rank is the place (1 is the leader, the winner once it ended). */
    void competitionPosts(StubServer.Call c) throws Exception {
        List<Post> entries = new ArrayList<>();
        for (Post p : visible(c, posts.values())) if (p.competitionHash != null && p.competitionHash.equals(c.param("competitionHash"))) entries.add(p);
        sorted(entries, true);
        JsonObject b = postList(c, page(c, entries));
        int start = intParam(c, "start", 0);
        JsonArray arr = b.getAsJsonArray("postList");
        for (int i = 0; i < arr.size(); i++) arr.get(i).getAsJsonObject().addProperty("rank", start + i + 1);
        c.ok(b);
    }

    /** A new post from the multipart upload: media parts stored as files, postRequest as the details. */
    void upload(StubServer.Call c, String contentPart, String subContentPart) throws Exception {
        JsonObject req;
        try {
            req = new JsonParser().parse(c.param("postRequest")).getAsJsonObject();
        } catch (Exception e) {
            c.fail(4014, "The post details are missing.");
            return;
        }
        Accounts.Account a = accounts().userOf(c);
        if (a == null && req.has("systemRefKey")) a = accounts().accounts.get(req.get("systemRefKey").getAsString());
        StubServer.Part content = c.part(contentPart), sub = c.part(subContentPart);
        if (a == null) {
            c.fail(5002, "Your session has ended. Please log in again.");
        } else if (content == null || sub == null) {
            c.fail(4012, "No picture was received.");
        } else {
            Post p = addPost(a, req.has("feature") ? req.get("feature").getAsString() : "RIPPLE",
                    req.has("caption") && !req.get("caption").isJsonNull() ? req.get("caption").getAsString() : null);
            p.contentUrl = server.storeFile(content.fileName, content.data);
            p.subContentUrl = server.storeFile(sub.fileName, sub.data);
            if (req.has("metadata")) for (Map.Entry<String, JsonElement> e : req.getAsJsonObject("metadata").entrySet()) p.metadata.add(e.getKey(), e.getValue());
            if (req.has("competitionHash") && !req.get("competitionHash").isJsonNull()) p.competitionHash = req.get("competitionHash").getAsString();
            JsonObject b = new JsonObject();
            b.add("post", post(p, a));
            // the editors toast the server's description of a successful post
            JsonObject o = new JsonObject();
            o.addProperty("statusCode", 2000);
            o.addProperty("description", "Your story is posted.");
            o.addProperty("message", "Your story is posted.");
            o.add("body", b);
            c.send(o);
        }
    }
}
