package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's own server (all placeholder hosts), on the JDK's HTTPS server.
 *
 * HANDLER CONVENTION: each area keeps its endpoints in its OWN file here, a class implementing
 * {@link Handlers} whose register(server) calls server.on(method, path, route) for each endpoint
 * (path without host; query strings are in call.query). Add it with ONE line `new YourArea(),` to
 * handlers() below. Shared state: server.accounts (users, sessions: accounts.userOf(call) gives the signed-in
 * user of a request or null). Answer with call.ok(body) / call.fail(code, description) /
 * call.send(json). Keep state in memory in your handler object; reset() makes a fresh set.
 */
public class StubServer {

    /** One line per area's handler file. */
    static Handlers[] handlers(StubServer s) {
        return new Handlers[]{
                s.accounts,
                new Store(),
                new Shell(),
                new Social(),
        };
    }

    public interface Handlers {
        void register(StubServer server);
    }

    public interface Route {
        void handle(Call call) throws Exception;
    }

    /** Placeholder hosts the app names; the hosts file maps each to this server's address. */
    public static final List<String> HOSTS = Arrays.asList("backend.example", "api.service.example",
            "feeds.example", "api.example", "app.example", "service.example", "uploads.example",
            "policy.example", "policies.example", "appsite.example", "pixabay.com", "i.vimeocdn.com");

    public static final String PASSWORD = "stubpass";

    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public Accounts accounts;
    private HttpsServer server;
    private String address;

    public StubServer() {
        reset();
    }

    /** Drops all state: a new set of handlers with empty data. */
    public synchronized void reset() {
        routes.clear();
        files.clear();
        accounts = new Accounts();
        on("GET", "/files/", call -> {
            byte[] data = files.get(call.path.substring("/files/".length()));
            if (data == null) call.send(404, "text/plain", new byte[0]);
            else call.send(200, call.path.endsWith(".png") ? "image/png" : "image/jpeg", data);
        });
        for (Handlers h : handlers(this)) h.register(this);
    }

    public void on(String method, String path, Route route) {
        routes.put(method + " " + path, route);
    }

    /** Keeps an uploaded file and gives the URL the app loads it from. */
    public String storeFile(String name, byte[] data) {
        String key = Long.toHexString(System.nanoTime()) + "-" + name.replaceAll("[^A-Za-z0-9._-]", "");
        files.put(key, data);
        return "https://uploads.example/files/" + key;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Starts on port 443 of the given loopback address, or of a free random 127.x.y.z when
     * address is null; then writes the hosts file (jdk.net.hosts.file) for it, if that is set.
     */
    public StubServer start(String address, String keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        Random random = new Random();
        for (int i = 0; server == null; i++) {
            String a = address != null ? address
                    : "127." + (1 + random.nextInt(250)) + "." + random.nextInt(256) + "." + (1 + random.nextInt(250));
            try {
                server = HttpsServer.create(new InetSocketAddress(a, 443), 50);
                this.address = a;
            } catch (BindException e) {
                if (address != null || i > 20) throw e;
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::dispatch);
        server.start();
        String hostsFile = System.getProperty("jdk.net.hosts.file");
        if (hostsFile != null) writeHosts(hostsFile);
        return this;
    }

    public void writeHosts(String file) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (Files.exists(Paths.get(file))) {
            for (String line : Files.readAllLines(Paths.get(file))) {
                String[] w = line.trim().split("\\s+");
                if (w.length > 1 && !HOSTS.contains(w[1])) sb.append(line).append('\n');
            }
        }
        if (sb.length() == 0) sb.append("127.0.0.1 localhost\n");
        for (String h : HOSTS) sb.append(address).append(' ').append(h).append('\n');
        Files.write(Paths.get(file), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Call call = new Call(ex);
        try {
            Route route = routes.get(call.method + " " + call.path);
            if (route == null) {
                for (Map.Entry<String, Route> e : routes.entrySet()) {
                    if (e.getKey().endsWith("/") && (call.method + " " + call.path).startsWith(e.getKey())) route = e.getValue();
                }
            }
            if (route == null) {
                call.send(404, "application/json", ("{\"statusCode\":404,\"description\":\"No stand-in for "
                        + call.method + " " + call.path + "\"}").getBytes(StandardCharsets.UTF_8));
            } else {
                synchronized (this) {
                    route.handle(call);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            call.send(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One request: method, path, query, headers, body (text, JSON or multipart parts). */
    public static class Call {
        public final String method, path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final byte[] body;
        public final List<Part> parts = new ArrayList<>();
        final HttpExchange ex;

        Call(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    if (kv.isEmpty()) continue;
                    int i = kv.indexOf('=');
                    query.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            body = out.toByteArray();
            String type = header("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) parseMultipart(type.substring(type.indexOf("boundary=") + 9));
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        public String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as a JSON object (empty when there is none). */
        public JsonObject json() {
            try {
                JsonElement e = new JsonParser().parse(text());
                return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (Exception e) {
                return new JsonObject();
            }
        }

        /** A string member of the JSON body, or a multipart field, or a query parameter. */
        public String param(String name) {
            JsonObject j = json();
            if (j.has(name) && !j.get(name).isJsonNull()) return j.get(name).getAsString();
            Part p = part(name);
            if (p != null && p.fileName == null) return new String(p.data, StandardCharsets.UTF_8);
            return query.get(name);
        }

        public Part part(String name) {
            for (Part p : parts) if (p.name.equals(name)) return p;
            return null;
        }

        private void parseMultipart(String boundary) {
            byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, sep, 0);
            while (pos >= 0) {
                int start = pos + sep.length + 2;
                int next = indexOf(body, sep, start);
                if (next < 0 || start >= body.length) break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
                Part p = new Part();
                p.name = attr(head, "name");
                p.fileName = attr(head, "filename");
                p.data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
                parts.add(p);
                pos = next;
            }
        }

        private static String attr(String head, String key) {
            int i = head.indexOf(" " + key + "=\"");
            if (i < 0) i = head.indexOf(";" + key + "=\"");
            if (i < 0) return null;
            int s = i + key.length() + 3;
            return head.substring(s, head.indexOf('"', s));
        }

        private static int indexOf(byte[] data, byte[] pat, int from) {
            outer:
            for (int i = from; i <= data.length - pat.length; i++) {
                for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
                return i;
            }
            return -1;
        }

        /** statusCode 2000 with the given body (may be null). */
        public void ok(Object body) throws IOException {
            JsonObject o = new JsonObject();
            o.addProperty("statusCode", 2000);
            o.addProperty("timestamp", System.currentTimeMillis());
            if (body != null) o.add("body", body instanceof JsonElement ? (JsonElement) body : new Gson().toJsonTree(body));
            send(o);
        }

        /** A server-side refusal: HTTP 200 with the app's statusCode and description. */
        public void fail(int statusCode, String description) throws IOException {
            JsonObject o = new JsonObject();
            o.addProperty("statusCode", statusCode);
            o.addProperty("description", description);
            o.addProperty("message", description);
            send(o);
        }

        public void send(JsonObject json) throws IOException {
            send(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public void send(int status, String type, byte[] data) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        }
    }

    public static class Part {
        public String name, fileName;
        public byte[] data;
    }

    /** Standalone: java stubserver.StubServer KEYSTORE [ADDRESS]; prints the address it serves. */
    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer().start(args.length > 1 ? args[1] : null, args[0]);
        System.out.println("stub server on " + s.getAddress() + ":443");
        Thread.currentThread().join();
    }
}
