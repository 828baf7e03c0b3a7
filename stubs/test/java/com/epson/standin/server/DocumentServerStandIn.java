// Stand-in for the document server that DocumentServerConnection talks to: sign-in, users and devices,
// documents (pack format), favourites, push, purchase/plans/campaigns and server status, plus a sign-in
// page standing in for Apple's. JDK only, in memory, on 127.0.0.1. Settings: standin-server.properties.
// Run: java stubs/test/java/com/epson/standin/server/DocumentServerStandIn.java [port] [settings file]
package com.epson.standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DocumentServerStandIn {
    /** Read on every request, so a test may change them (e.g. "status"). */
    public static final Properties SETTINGS = new Properties();

    static final class Doc {
        final TreeMap<String, byte[]> files = new TreeMap<>();
        String date;
    }

    static final class User {
        boolean registered;
        String favorite;
        String plan = "free", store = "epson";
        long expiry;
        final Set<String> campaignsUsed = new HashSet<>();
        final Map<String, String> devices = new HashMap<>(); // device id -> messaging token
        final TreeMap<String, Doc> docs = new TreeMap<>();
    }

    private static HttpServer server;
    private static String root;
    private static long started, dateCounter;
    private static final Map<String, String> identities = new HashMap<>(); // provider:sub -> user id
    private static final Map<String, Object[]> sessions = new HashMap<>(); // access token -> {user id, expiry ms}
    private static final Map<String, String[]> tickets = new HashMap<>(); // upload ticket -> {user id, doc id}
    private static final Map<String, User> users = new HashMap<>();
    private static final Map<String, List<String>> outbox = new HashMap<>(); // messaging token -> data messages

    public static void main(String[] args) throws IOException {
        try (InputStream in = new FileInputStream(args.length > 1 ? args[1] : "stubs/test/resources/standin-server.properties")) {
            SETTINGS.load(in);
        }
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }

    /** Starts the server once (port 0: any free port) and returns the base URL, e.g. http://127.0.0.1:PORT/v1. */
    public static synchronized String start(int port) throws IOException {
        if (server == null) {
            if (SETTINGS.isEmpty()) {
                try (InputStream in = DocumentServerStandIn.class.getResourceAsStream("/standin-server.properties")) {
                    SETTINGS.load(in);
                }
            }
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", DocumentServerStandIn::handle);
            server.start();
            started = System.currentTimeMillis();
            root = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return root + "/v1";
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Test use only (billing answers unpaid): sets a user's plan, e.g. "premium"; expiresAt 0 = no end. */
    public static synchronized void setPlan(String userId, String plan, long expiresAt) {
        User u = users.get(userId);
        u.plan = plan;
        u.store = plan.equals("basic") || plan.equals("premium") ? "google" : "epson";
        u.expiry = expiresAt;
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String m = ex.getRequestMethod(), p = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (p.startsWith("/standin/")) {
                standIn(ex, m, p.substring(9), q, body);
                return;
            }
            if (!p.startsWith("/v1/")) {
                send(ex, 404, "");
                return;
            }
            String[] s = p.substring(4).split("/", -1);
            String r = m + " " + s[0];
            if (r.equals("GET serverstatus")) {
                send(ex, 200, status());
                return;
            }
            if (!SETTINGS.getProperty("status", "Available").equals("Available")) {
                ex.close(); // under maintenance the API drops every connection unanswered
                return;
            }
            if (r.equals("POST login")) {
                login(ex, q.get("provider"), new String(body, StandardCharsets.UTF_8));
                return;
            }
            if (r.equals("GET purchase") && s.length == 2 && s[1].equals("campaignlist")) {
                send(ex, 200, campaigns());
                return;
            }
            String userId = userOf(ex);
            if (userId == null) {
                send(ex, 401, "");
                return;
            }
            User u = users.computeIfAbsent(userId, k -> new User());
            if (s[0].equals("users")) {
                users(ex, m, s, userId, u, body);
            } else if (s[0].equals("documents")) {
                documents(ex, m, s, u, body);
            } else if (r.equals("POST push")) {
                for (String token : u.devices.values()) {
                    outbox.computeIfAbsent(token, k -> new ArrayList<>())
                            .add("{\"payload\":" + q(new String(body, StandardCharsets.UTF_8)) + "}");
                }
                send(ex, 200, "");
            } else if (s[0].equals("purchase")) {
                purchase(ex, m + " " + (s.length > 1 ? s[1] : ""), u, body);
            } else {
                send(ex, 404, "");
            }
        } catch (RuntimeException e) {
            send(ex, 400, String.valueOf(e));
        }
    }

    private static void login(HttpExchange ex, String provider, String jwt) throws IOException {
        String[] parts = jwt.trim().split("\\.");
        String claims = parts.length < 2 ? "" : new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        String sub = field(claims, "sub"), exp = field(claims, "exp");
        boolean ok = sub != null && exp != null && Long.parseLong(exp) * 1000 > System.currentTimeMillis()
                && ("apple".equals(provider) || "google".equals(provider)
                && SETTINGS.getProperty("google.client.id").equals(field(claims, "aud")));
        if (!ok) {
            send(ex, 400, "invalid token");
            return;
        }
        String userId = identities.computeIfAbsent(provider + ":" + sub, k -> "u" + (identities.size() + 1));
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Object[]{userId,
                System.currentTimeMillis() + 1000 * Long.parseLong(SETTINGS.getProperty("token.lifetime", "3600"))});
        send(ex, 200, token);
    }

    private static String userOf(HttpExchange ex) {
        String a = ex.getRequestHeaders().getFirst("Authorization");
        Object[] session = a == null || !a.startsWith("Bearer ") ? null : sessions.get(a.substring(7));
        return session == null || (long) session[1] < System.currentTimeMillis() ? null : (String) session[0];
    }

    private static void users(HttpExchange ex, String m, String[] s, String userId, User u, byte[] body) throws IOException {
        String json = new String(body, StandardCharsets.UTF_8);
        boolean own = s.length > 1 && s[1].equals(userId) && u.registered;
        if (s.length == 1 && m.equals("GET")) {
            send(ex, 200, "[" + q(userId) + "]");
        } else if ((s.length == 1 || s.length == 2 && s[1].isEmpty()) && m.equals("POST")) {
            u.registered = true;
            send(ex, 200, "");
        } else if (!own) {
            send(ex, 404, "");
        } else if (s.length == 2 && m.equals("GET")) {
            send(ex, 200, "{\"id\":" + q(userId) + "}");
        } else if (s.length == 2 && m.equals("DELETE")) {
            for (String token : u.devices.values()) outbox.remove(token);
            users.remove(userId);
            send(ex, 200, "");
        } else if (s.length == 3 && s[2].equals("devices") && m.equals("POST")) {
            u.devices.put(field(json, "id"), field(json, "token"));
            send(ex, 200, "");
        } else if (s.length == 4 && s[2].equals("devices") && m.equals("DELETE")) {
            u.devices.remove(s[3]);
            send(ex, 200, "");
        } else if (s.length == 3 && s[2].equals("favorite") && m.equals("GET")) {
            send(ex, u.favorite == null ? 404 : 200, u.favorite == null ? "" : u.favorite);
        } else if (s.length == 3 && s[2].equals("favorite") && m.equals("POST")) {
            u.favorite = json;
            send(ex, 200, "");
        } else {
            send(ex, 404, "");
        }
    }

    private static void documents(HttpExchange ex, String m, String[] s, User u, byte[] body) throws IOException {
        if (s.length == 1) {
            StringBuilder b = new StringBuilder();
            u.docs.forEach((id, d) -> b.append(b.length() == 0 ? "" : ",").append("{\"name\":").append(q(id))
                    .append(",\"date\":").append(q(d.date)).append(",\"size\":").append(size(d)).append("}"));
            send(ex, 200, "[" + b + "]");
            return;
        }
        if (m.equals("PUT") && s[1].equals("partialUpload") && s.length == 3) {
            Doc d = u.docs.get(s[2]);
            if (d == null) {
                send(ex, 404, "");
                return;
            }
            // An entry of size 0 is what the client sends for a file it no longer has.
            unpack(body).forEach((path, bytes) -> {
                if (bytes.length == 0) d.files.remove(path);
                else d.files.put(path, bytes);
            });
            d.date = newDate();
            send(ex, 200, "");
            return;
        }
        String id = s[1];
        Long.parseLong(id); // ids are the clients' numeric folder names
        Doc d = u.docs.get(id);
        if (m.equals("PUT") && s.length == 2) {
            String ticket = UUID.randomUUID().toString();
            tickets.put(ticket, new String[]{userOf(ex), id});
            ex.getResponseHeaders().set("Location", root + "/standin/upload/" + ticket);
            send(ex, 307, "");
        } else if (d == null) {
            send(ex, 404, "");
        } else if (m.equals("GET") && s.length == 2) {
            send(ex, 200, pack(d.files));
        } else if (m.equals("GET")) {
            byte[] file = d.files.get(String.join("/", java.util.Arrays.copyOfRange(s, 2, s.length)));
            send(ex, file == null ? 404 : 200, file == null ? new byte[0] : file);
        } else if (m.equals("DELETE") && s.length == 2) {
            u.docs.remove(id);
            send(ex, 200, "");
        } else {
            send(ex, 404, "");
        }
    }

    private static void purchase(HttpExchange ex, String r, User u, byte[] body) throws IOException {
        long now = System.currentTimeMillis();
        if (u.plan.equals("campaign") && u.expiry != 0 && u.expiry <= now) {
            u.plan = "free";
        }
        if (r.equals("GET ")) {
            send(ex, 200, "{\"plan\":" + q(u.plan) + ",\"status\":\"enabled\",\"store\":" + q(u.store) + "}");
        } else if (r.equals("POST ")) {
            send(ex, 400, "purchase tokens cannot be verified here");
        } else if (r.equals("GET planlist")) {
            StringBuilder b = new StringBuilder();
            for (String plan : SETTINGS.getProperty("plans").split(",")) {
                String[] pq = plan.trim().split(":");
                b.append(b.length() == 0 ? "" : ",").append("{\"plan\":").append(q(pq[0])).append(",\"quota\":").append(pq[1]).append("}");
            }
            send(ex, 200, "[" + b + "]");
        } else if (r.equals("POST campaign")) {
            String json = new String(body, StandardCharsets.UTF_8), c = field(json, "campaign_id");
            String prefix = field(json, "serial_prefix").toUpperCase();
            boolean ok = SETTINGS.getProperty("campaign." + c + ".term") != null && u.plan.equals("free")
                    && !u.campaignsUsed.contains(c) && campaignTime(c, "from") <= now && now <= campaignTime(c, "deadline")
                    && (",".concat(SETTINGS.getProperty("campaign." + c + ".models"))).toUpperCase().contains("," + prefix + ":");
            if (ok) {
                u.campaignsUsed.add(c);
                u.plan = "campaign";
                u.store = "epson";
                u.expiry = now + 86400000L * Integer.parseInt(SETTINGS.getProperty("campaign." + c + ".term"));
            }
            send(ex, ok ? 200 : 409, "");
        } else {
            send(ex, 404, "");
        }
    }

    private static String campaigns() {
        StringBuilder b = new StringBuilder();
        for (String c : SETTINGS.getProperty("campaigns", "").split(",")) {
            if (c.isBlank()) continue;
            c = c.trim();
            StringBuilder models = new StringBuilder();
            for (String model : SETTINGS.getProperty("campaign." + c + ".models").split(",")) {
                String[] pm = model.split(":", 2);
                models.append(models.length() == 0 ? "" : ",").append("{\"serial_prefix\":").append(q(pm[0].trim()))
                        .append(",\"model_name\":").append(q(pm[1].trim())).append("}");
            }
            b.append(b.length() == 0 ? "" : ",").append("{\"id\":").append(q(c));
            for (String k : new String[]{"from", "to", "deadline"}) {
                b.append(",\"").append(k).append("\":").append(q(utc().format(campaignTime(c, k))));
            }
            b.append(",\"term\":").append(SETTINGS.getProperty("campaign." + c + ".term")).append(",\"models\":[").append(models).append("]}");
        }
        return "{\"campaigns\":[" + b + "]}";
    }

    /** A campaign date: UTC "yyyy/MM/dd HH:mm:ss", or a number of days from the server's start. */
    private static long campaignTime(String c, String key) {
        String v = SETTINGS.getProperty("campaign." + c + "." + key).trim();
        if (v.matches("[-+]?\\d+")) return started + 86400000L * Long.parseLong(v);
        try {
            return utc().parse(v).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String status() {
        StringBuilder b = new StringBuilder();
        for (String e : SETTINGS.getProperty("status.schedule", "").split(";")) {
            if (e.isBlank()) continue;
            String[] f = e.split("\\|", 3);
            b.append(b.length() == 0 ? "" : ",").append("{\"from\":").append(q(f[0].trim())).append(",\"to\":")
                    .append(q(f[1].trim())).append(",\"information\":").append(q(f[2].trim())).append("}");
        }
        return "{\"current\":{\"status\":" + q(SETTINGS.getProperty("status", "Available")) + ",\"information\":"
                + q(SETTINGS.getProperty("status.information", "")) + "},\"schedule\":[" + b + "]}";
    }

    /** Pages outside the API: one-time upload URLs, the push outbox, and the Apple sign-in page. */
    private static void standIn(HttpExchange ex, String m, String p, Map<String, String> q, byte[] body) throws IOException {
        if (m.equals("PUT") && p.startsWith("upload/")) {
            String[] t = tickets.remove(p.substring(7));
            User u = t == null ? null : users.get(t[0]);
            if (u == null) {
                send(ex, 404, "");
                return;
            }
            Doc d = new Doc();
            d.files.putAll(unpack(body));
            d.date = newDate();
            u.docs.put(t[1], d);
            send(ex, 200, "");
        } else if (m.equals("GET") && p.startsWith("push/")) {
            List<String> messages = outbox.remove(p.substring(5));
            send(ex, 200, "[" + (messages == null ? "" : String.join(",", messages)) + "]");
        } else if (m.equals("GET") && p.equals("apple/auth")) {
            StringBuilder hidden = new StringBuilder();
            for (String k : new String[]{"client_id", "redirect_uri", "state"}) {
                hidden.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"")
                        .append(q.getOrDefault(k, "").replace("&", "&amp;").replace("\"", "&quot;")).append("\">");
            }
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            // Unlike Apple's sign-in page, which asks for an Apple ID and its password, this form
            // takes only an email and carries client_id, redirect_uri and state through as hidden
            // fields.
            send(ex, 200, "<html><body><form action=\"/standin/apple/token\" method=\"get\">" + hidden
                    + "<input type=\"email\" name=\"email\"><button type=\"submit\">Sign in</button></form></body></html>");
        } else if (m.equals("GET") && p.equals("apple/token") && !q.getOrDefault("email", "").isEmpty()) {
            String email = q.get("email").trim().toLowerCase();
            String claims = "{\"iss\":" + q(root + "/standin/apple") + ",\"aud\":" + q(q.getOrDefault("client_id", ""))
                    + ",\"sub\":" + q("apple." + email) + ",\"email\":" + q(email) + ",\"exp\":" + (System.currentTimeMillis() / 1000 + 600) + "}";
            Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
            // The token is unsigned (header alg none, empty signature part), unlike the signed ID
            // tokens Apple issues; its issuer is this server and it lasts 600 seconds, and login
            // here reads only its claims, checking no signature.
            String jwt = enc.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + enc.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
            ex.getResponseHeaders().set("Location", q.get("redirect_uri") + "#id_token=" + jwt + "&state="
                    + URLEncoder.encode(q.getOrDefault("state", ""), StandardCharsets.UTF_8).replace("+", "%20"));
            send(ex, 302, "");
        } else {
            send(ex, 404, "");
        }
    }

    private static String newDate() {
        return utc().format(System.currentTimeMillis()) + "#" + (++dateCounter);
    }

    private static long size(Doc d) {
        return d.files.values().stream().mapToLong(b -> b.length).sum();
    }

    private static SimpleDateFormat utc() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /** Pack format: per file, relative path '\n' decimal size '\n' raw bytes. */
    static Map<String, byte[]> unpack(byte[] b) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        int i = 0;
        while (i < b.length) {
            int n1 = i, n2;
            while (b[n1] != '\n') n1++;
            for (n2 = n1 + 1; b[n2] != '\n'; ) n2++;
            String path = new String(b, i, n1 - i, StandardCharsets.UTF_8).replace('\\', '/');
            int end = n2 + 1 + Integer.parseInt(new String(b, n1 + 1, n2 - n1 - 1, StandardCharsets.US_ASCII));
            if (path.isEmpty() || path.startsWith("/") || ("/" + path + "/").contains("/../") || end > b.length) {
                throw new IllegalArgumentException("bad pack entry " + path);
            }
            files.put(path, java.util.Arrays.copyOfRange(b, n2 + 1, end));
            i = end;
        }
        return files;
    }

    public static byte[] pack(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            out.write((e.getKey() + "\n" + e.getValue().length + "\n").getBytes(StandardCharsets.UTF_8));
            out.write(e.getValue());
        }
        return out.toByteArray();
    }

    /** The value of a top-level string or number field of a flat JSON object, or null. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-\\w.]+))").matcher(json);
        return !m.find() ? null : m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2);
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length < 2 ? "" : URLDecoder.decode(p[1], StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
