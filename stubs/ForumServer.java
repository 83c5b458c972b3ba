// Plain stand-in for the PribeNex forum and billing server (in memory, JDK only): forum topics and posts, rank, score and top lists of uploaded scores, uploaded user data, pay pages whose Confirm always answers "not paid", and its own proxy.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/** Run as {@code java stubs/ForumServer.java [port]}; port 0 picks a free one. Answers TML. */
public class ForumServer {
    static final int PAGE_SIZE = 5;

    static class Topic { int id; String title; List<String[]> posts = new ArrayList<>(); } // post = {author, content}
    static class Score { String owner, uid, name; int gate, score; }

    // All state, guarded by the ForumServer instance lock.
    final Map<Integer, Topic> topics = new LinkedHashMap<>();
    final List<Score> scores = new ArrayList<>();
    final Map<String, String> data = new HashMap<>();   // key: uid + "\n" + name
    final Set<String> users = new HashSet<>();
    int userCounter = 0, topicCounter = 0;
    final byte[] logo;

    ForumServer() throws IOException { logo = makeLogo(); }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = 8080;
        if (args.length > 0) {
            try { port = Integer.parseInt(args[0].trim()); } catch (NumberFormatException e) { port = -1; }
            if (port < 0 || port > 65535) { System.err.println("usage: java stubs/ForumServer.java [port]"); System.exit(2); }
        }
        ForumServer forum = new ForumServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", forum::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("ForumServer listening on " + server.getAddress().getPort());
        System.out.flush();
    }

    static byte[] makeLogo() throws IOException {
        BufferedImage img = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x3366CC)); g.fillRect(0, 0, 32, 16);
        g.setColor(new Color(0xFFCC00)); g.fillRect(4, 4, 24, 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- HTTP plumbing ----

    void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                byte[] body = readAll(ex.getRequestBody());
                if (type == null || type.toLowerCase(Locale.ROOT).contains("x-www-form-urlencoded"))
                    parseForm(new String(body, StandardCharsets.UTF_8), p);
            }
            String path = ex.getRequestURI().getPath();
            boolean viaProxy = ex.getRequestHeaders().containsKey("X-Online-Host");
            String[] reply; // {status, content type, body} or null for the logo
            synchronized (this) {
                String uid = cookieUid(ex.getRequestHeaders().get("Cookie"));
                if (uid == null || !users.contains(uid)) {
                    uid = "u" + (++userCounter);
                    users.add(uid);
                    ex.getResponseHeaders().add("Set-Cookie", "uid=" + uid);
                }
                reply = route(path == null ? "" : path, p, uid, viaProxy);
            }
            if (reply == null) send(ex, 200, "image/png", logo);
            else send(ex, Integer.parseInt(reply[0]), reply[1], reply[2].getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { // bad input never takes the server down
            try { send(ex, 500, "text/plain; charset=UTF-8", ("error: " + e).getBytes(StandardCharsets.UTF_8)); }
            catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    static String cookieUid(List<String> headers) {
        if (headers == null) return null;
        for (String h : headers)
            for (String part : h.split(";")) {
                String kv = part.trim();
                if (kv.startsWith("uid=")) return kv.substring(4).trim();
            }
        return null;
    }

    static Integer toInt(String s) {
        if (s == null) return null;
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    // ---- TML building ----

    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : (s == null ? "" : s).toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c < 0x20 && c != '\t' && c != '\n' && c != '\r' ? ' ' : c);
            }
        }
        return b.toString();
    }

    /** One element: el("text", "text", "Hi", "href", "home") gives {@code <text text="Hi" href="home"/>}. */
    static String el(String name, String... attrs) {
        StringBuilder b = new StringBuilder("<").append(name);
        for (int i = 0; i + 1 < attrs.length; i += 2) b.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
        return b.append("/>").toString();
    }

    static String text(String t) { return el("text", "text", t); }
    static String link(String t, String href) { return el("text", "text", t, "href", href); }
    static String result(int code, String msg) { return el("result", "respCode", String.valueOf(code), "msg", msg); }
    static String input(String name, String caption) {
        return el("input", "name", name, "text", caption, "value", "", "mode", "0", "max", "60", "group", "1");
    }
    static String button(String t, String href) { return el("button", "text", t, "href", href, "group", "1", "post", "1"); }

    static String[] page(String title, List<String> body) {
        StringBuilder b = new StringBuilder("<tml><head>").append(el("title", "text", title)).append("</head><body>");
        for (String e : body) b.append(e);
        return new String[] {"200", "text/xml; charset=UTF-8", b.append("</body></tml>").toString()};
    }

    static String[] page(String title, String... body) { return page(title, Arrays.asList(body)); }

    // ---- the pages ----

    String[] route(String path, Map<String, String> p, String uid, boolean viaProxy) {
        switch (path) {
            case "/home": return home(uid, viaProxy);
            case "/topic": return topicPage(toInt(p.get("id")));
            case "/post": return post(p, uid);
            case "/rank": return rank(uid);
            case "/score": return scoreList("Score", null, p.get("page"));
            case "/top": {
                String type = p.get("type");
                return scoreList("Top", type == null || type.isEmpty() ? "1" : type, p.get("page"));
            }
            case "/upload/data": return uploadData(p);
            case "/upload/score": return uploadScore(p, uid);
            case "/pay/bean": return pay("Gold beans", p);
            case "/pay/qb": return pay("QB", p);
            case "/pay/confirm": return page("Pay", text("This is a billing stand-in: nothing was paid."), result(1, "not paid"));
            case "/logo.png": return null;
            default: return new String[] {"404", "text/plain; charset=UTF-8", "404 Not Found: " + path + "\n"};
        }
    }

    String[] home(String uid, boolean viaProxy) {
        List<String> b = new ArrayList<>();
        b.add(text("Welcome, " + uid));
        for (Topic t : topics.values()) b.add(link(t.title + " (" + (t.posts.size() - 1) + " replies)", "topic?id=" + t.id));
        b.add(el("hr"));
        b.add(el("img", "src", "logo.png", "align", "2", "valign", "2"));
        b.add(input("title", "Title"));
        b.add(input("content", "Content"));
        b.add(button("New topic", "post"));
        b.add(link("Scores", "score"));
        b.add(link("Top list", "top?type=1&page=1"));
        if (viaProxy) b.add(text("via proxy"));
        return page("Forum", b);
    }

    String[] topicPage(Integer id) {
        Topic t = id == null ? null : topics.get(id);
        if (t == null) return page("Topic", result(1, "no such topic"));
        List<String> b = new ArrayList<>();
        for (String[] post : t.posts) b.add(text(post[0] + ": " + post[1]));
        b.add(input("content", "Reply"));
        b.add(button("Reply", "post?topic=" + t.id));
        return page(t.title, b);
    }

    String[] post(Map<String, String> p, String uid) {
        String content = p.get("content");
        if (content == null || content.trim().isEmpty()) return page("Post", result(1, "empty content"));
        Topic t;
        String topic = p.get("topic");
        if (topic != null && !topic.isEmpty()) {
            Integer id = toInt(topic);
            t = id == null ? null : topics.get(id);
            if (t == null) return topicPage(null);
        } else {
            t = new Topic();
            t.id = ++topicCounter;
            String title = p.get("title");
            t.title = title == null || title.trim().isEmpty() ? "Untitled" : title;
            topics.put(t.id, t);
        }
        t.posts.add(new String[] {uid, content});
        return topicPage(t.id);
    }

    /** All scores, highest first; ties keep upload order. */
    List<Score> sortedScores() {
        List<Score> all = new ArrayList<>(scores);
        all.sort((a, b) -> Integer.compare(b.score, a.score));
        return all;
    }

    String[] rank(String uid) {
        List<Score> all = sortedScores();
        for (int i = 0; i < all.size(); i++) {
            Score s = all.get(i);
            if (!uid.equals(s.owner)) continue;
            String msg = "Best " + s.score + ", place " + (i + 1);
            return page("Rank", text(msg), el("result", "respCode", "0", "msg", msg, "score", String.valueOf(s.score), "place", String.valueOf(i + 1)));
        }
        return page("Rank", text("No score yet"), el("result", "respCode", "0", "msg", "No score yet", "score", "0", "place", "0"));
    }

    /** gate null: all scores (the score page); else only that gate (the top page). */
    String[] scoreList(String title, String gate, String pageParam) {
        Integer pg = toInt(pageParam);
        int page = pg == null || pg < 1 ? 1 : pg;
        Integer g = gate == null ? null : toInt(gate);
        List<Score> list = new ArrayList<>();
        for (Score s : sortedScores()) if (gate == null || (g != null && s.gate == g)) list.add(s);
        List<String> b = new ArrayList<>();
        long from = (long) (page - 1) * PAGE_SIZE;
        for (long i = from; i < from + PAGE_SIZE && i < list.size(); i++) {
            Score s = list.get((int) i);
            b.add(text((i + 1) + ". " + s.name + " gate " + s.gate + ": " + s.score));
        }
        if (from + PAGE_SIZE < list.size())
            b.add(link("Next", gate == null ? "score?page=" + (page + 1) : "top?type=" + gate + "&page=" + (page + 1)));
        b.add(result(0, "ok"));
        return page(title, b);
    }

    String[] uploadData(Map<String, String> p) {
        String name = p.get("name");
        if (name == null || name.isEmpty()) return page("Upload", result(1, "empty name"));
        data.put(p.getOrDefault("uid", "") + "\n" + name, p.getOrDefault("content", ""));
        return page("Upload", result(0, "saved"));
    }

    String[] uploadScore(Map<String, String> p, String uid) {
        Integer gate = toInt(p.get("gate")), score = toInt(p.get("score"));
        if (gate == null || score == null) return page("Upload", result(1, "bad score"));
        Score s = new Score();
        s.owner = uid;
        s.uid = p.getOrDefault("uid", "");
        String name = p.get("name");
        s.name = name == null || name.isEmpty() ? (s.uid.isEmpty() ? uid : s.uid) : name;
        s.gate = gate;
        s.score = score;
        scores.add(s);
        return page("Upload", result(0, "saved"));
    }

    String[] pay(String how, Map<String, String> p) {
        List<String> b = new ArrayList<>();
        b.add(text("Pay with " + how));
        b.add(text("Package: " + p.getOrDefault("taocan", "")));
        b.add(text("Order: " + p.getOrDefault("order", "")));
        if (p.get("price") != null && !p.get("price").isEmpty()) b.add(text("Price: " + p.get("price")));
        if (p.get("count") != null && !p.get("count").isEmpty()) b.add(text("Count: " + p.get("count")));
        b.add(button("Confirm", "pay/confirm"));
        return page("Pay", b);
    }
}
