/*
 * Stand-in for the news web service the app talks to (REST + JSON, the update check and its APK,
 * the captcha, news images, the citizen report upload and the crash-report endpoint). It is not the
 * real service: it keeps an in-memory store seeded from stubs/server/seed.json and computes every
 * answer from that store. Run it with main (port argument, default 8089) or start it in-process
 * with NewsServer.start(port).
 */
package stubs.newsserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class NewsServer {

    public static final int DEFAULT_PORT = 8089;
    public static final String DEFAULT_SEED = "stubs/server/seed.json";
    /** Page size of the news lists by category, section and service. */
    public static final int LIST_PAGE_SIZE = 10;
    /** Page size of most/visited and most/latest: the app takes a shorter page as the last one. */
    public static final int MOST_PAGE_SIZE = 40;

    private static final String[] NEWS_FIELDS = {"title", "rutitr", "subtitle", "pdate", "author", "stitle", "title2", "snews"};
    private static final String[] NEWS_NUMBERS = {"source", "service_id", "cat_id", "sec_id", "hits"};
    private static final String SESSION_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final String CODE_CHARS = "23456789";

    /** A comment, seeded or posted; parent 0 = top level. */
    public static class Comment {
        public long id;
        public String lang;
        public long cid;
        public long parent;
        public String name, mail, message, date, answer;
        public int upRate, downRate;
    }

    /** A contact-us form as posted. */
    public static class Feedback {
        public String lang, name, mail, message;
        public int departmentId;
    }

    /** A citizen report as posted: its text fields and its file (null when none was sent). */
    public static class Report {
        public final Map<String, String> fields = new LinkedHashMap<>();
        public String session, fileField, fileName, contentType;
        public byte[] file;
    }

    /** A crash report as received: the id from the path (or a new one) and the JSON body. */
    public static class CrashReport {
        public String id, method, body;
    }

    /** What clients sent, for tests to inspect. */
    public final List<Comment> comments = new CopyOnWriteArrayList<>();
    public final List<Feedback> feedback = new CopyOnWriteArrayList<>();
    public final List<Report> reports = new CopyOnWriteArrayList<>();
    public final List<CrashReport> crashReports = new CopyOnWriteArrayList<>();
    /** Captcha code per PHPSESSID; a code is used up by a successful report. */
    public final Map<String, String> captchaCodes = new ConcurrentHashMap<>();

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> langs = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> news = new HashMap<>();
    private final Map<String, Long> config = new LinkedHashMap<>();
    private final Set<String> imagePaths = new HashSet<>();
    private final Map<String, byte[]> imageCache = new ConcurrentHashMap<>();
    private volatile String updateVersion;
    private volatile String crashLogin, crashPassword;
    private volatile String lastCaptchaCode;
    private HttpServer http;
    private ExecutorService executor;

    public NewsServer(JsonObject seed) {
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("config").entrySet()) {
            config.put(e.getKey(), e.getValue().getAsLong());
        }
        updateVersion = seed.get("update_version").getAsString();
        crashLogin = seed.get("crash_report_login").getAsString();
        crashPassword = seed.get("crash_report_password").getAsString();
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("langs").entrySet()) {
            String lang = e.getKey();
            JsonObject data = e.getValue().getAsJsonObject();
            // the service lists sections by record id, the order the app keeps them in (RECORDID)
            List<JsonElement> sections = new ArrayList<>();
            data.getAsJsonArray("sections").forEach(sections::add);
            sections.sort(Comparator.comparingLong(s -> s.getAsJsonObject().get("record_id").getAsLong()));
            JsonArray sorted = new JsonArray();
            sections.forEach(sorted::add);
            data.add("sections", sorted);
            langs.put(lang, data);
            List<JsonObject> items = new ArrayList<>();
            for (JsonElement item : data.getAsJsonArray("news")) {
                JsonObject n = item.getAsJsonObject();
                items.add(n);
                if (n.has("image")) imagePaths.add(n.get("image").getAsString());
                // each further title is one more item of the same section, 3 hours older
                if (n.has("more")) {
                    int k = 1;
                    for (JsonElement title : n.getAsJsonArray("more")) {
                        JsonObject copy = copy(n);
                        copy.remove("more");
                        copy.addProperty("record_id", n.get("record_id").getAsLong() + k);
                        copy.addProperty("title", title.getAsString());
                        copy.addProperty("pdate", stamp(parseStamp(n.get("pdate").getAsString()).minusHours(3L * k)));
                        copy.addProperty("hits", Math.max(0, n.get("hits").getAsLong() - 7L * k));
                        items.add(copy);
                        k++;
                    }
                }
            }
            news.put(lang, items);
            for (JsonElement item : data.getAsJsonArray("comments")) {
                JsonObject c = item.getAsJsonObject();
                Comment comment = new Comment();
                comment.id = c.get("comment_id").getAsLong();
                comment.lang = lang;
                comment.cid = c.get("cid").getAsLong();
                comment.parent = c.get("parent").getAsLong();
                comment.name = c.get("comment_name").getAsString();
                comment.mail = c.get("comment_mail").getAsString();
                comment.message = c.get("comment_message").getAsString();
                comment.date = c.get("comment_date").getAsString();
                comment.answer = c.get("answer").getAsString();
                comment.upRate = c.get("up_rate").getAsInt();
                comment.downRate = c.get("down_rate").getAsInt();
                comments.add(comment);
            }
        }
    }

    // ---- starting and stopping ----

    /**
     * Seed from the system property newsserver.seed, else stubs/server/seed.json under the
     * working directory.
     */
    public static NewsServer start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("newsserver.seed", DEFAULT_SEED)));
    }

    public static NewsServer start(int port, Path seed) throws IOException {
        JsonObject data;
        try (Reader reader = new InputStreamReader(Files.newInputStream(seed), StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(reader).getAsJsonObject();
        }
        NewsServer server = new NewsServer(data);
        server.listen(port);
        return server;
    }

    private void listen(int port) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "news-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        NewsServer server = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println("News web service stand-in listening on " + server.getBaseUrl());
    }

    // ---- settings and inspection for tests ----

    public void setUpdateVersion(String version) {
        updateVersion = version;
    }

    public String getUpdateVersion() {
        return updateVersion;
    }

    public synchronized void setConfig(String key, long value) {
        config.put(key, value);
    }

    public void setCrashReportCredentials(String login, String password) {
        crashLogin = login;
        crashPassword = password;
    }

    /** The code drawn on the most recent captcha image. */
    public String getLastCaptchaCode() {
        return lastCaptchaCode;
    }

    // ---- HTTP plumbing ----

    private static class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            List<String> seg = new ArrayList<>();
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) seg.add(decode(s));
            }
            Map<String, List<String>> query = form(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host != null ? "http://" + host : getBaseUrl();
            reply = route(ex, ex.getRequestMethod().toUpperCase(Locale.ROOT), seg, query, body, base);
        } catch (NumberFormatException e) {
            reply = error(400, "bad number: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = error(500, String.valueOf(e));
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        // A HEAD request reaches route with the method HEAD, and each route that answers GET
        // checks for GET alone, so HEAD gets an error status (401, 404 or 405) rather than the GET
        // reply's headers that HTTP calls for; only the body is dropped here.
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(reply.body);
        }
    }

    private Reply json(JsonElement element) {
        Reply r = new Reply();
        r.body = gson.toJson(element).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        Reply r = json(o);
        r.status = status;
        return r;
    }

    private Reply send(boolean success, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("message", message);
        return json(o);
    }

    private static Reply bytes(String type, byte[] body) {
        Reply r = new Reply();
        r.type = type;
        r.body = body;
        return r;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return s;
        }
    }

    /** Decodes a query string or a form-encoded body; a key may repeat (conf[]=a&conf[]=b). */
    private static Map<String, List<String>> form(String raw) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = formDecode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : formDecode(pair.substring(eq + 1));
            map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return map;
    }

    private static String formDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String first(Map<String, List<String>> map, String key) {
        List<String> values = map.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static String cookie(HttpExchange ex, String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String header : headers) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
        }
        return null;
    }

    private static String msg(String lang, String fa, String en) {
        return "fa".equals(lang) ? fa : en;
    }

    // ---- routing ----

    private Reply route(HttpExchange ex, String method, List<String> seg, Map<String, List<String>> query,
                        byte[] body, String base) {
        int n = seg.size();
        if (n == 1 && seg.get(0).equals("update-android") && method.equals("GET")) return update(base);
        if (n == 2 && seg.get(0).equals("files") && method.equals("GET")) return apk(seg.get(1));
        if (n > 1 && seg.get(0).equals("images") && method.equals("GET")) return image(ex.getRequestURI().getPath());
        if ((n == 5 || n == 6) && String.join("/", seg.subList(0, 5)).equals("acra-newsapp/_design/acra-storage/_update/report")) {
            return crashReport(ex, method, n == 6 ? seg.get(5) : null, body);
        }
        if (n == 0 || !langs.containsKey(seg.get(0))) return error(404, "not found");
        String lang = seg.get(0);
        if (n == 2 && seg.get(1).equals("captcha") && method.equals("GET")) return captcha(ex);
        if (n < 4 || !seg.get(1).equals("webservice") || !seg.get(2).equals("json")) return error(404, "not found");
        List<String> rest = seg.subList(3, n);
        if (rest.equals(List.of("news", "submit", "anonymous"))) {
            return method.equals("POST") ? report(ex, lang, body) : error(405, "POST only");
        }
        String what = rest.get(0);
        if (what.equals("contactus") && rest.size() == 1) {
            if (method.equals("POST")) return sendFeedback(lang, form(new String(body, StandardCharsets.UTF_8)));
            return method.equals("GET") ? departments(lang) : error(405, "GET or POST");
        }
        if (what.equals("comments") && rest.size() == 2) {
            long cid = Long.parseLong(rest.get(1));
            if (method.equals("POST")) return sendComment(lang, cid, form(new String(body, StandardCharsets.UTF_8)));
            return method.equals("GET") ? comments(lang, cid) : error(405, "GET or POST");
        }
        if (!method.equals("GET")) return error(405, "GET only");
        synchronized (this) {
            if (rest.size() == 1 && (what.equals("services") || what.equals("cats") || what.equals("sections") || what.equals("sources"))) {
                return json(withLang(langs.get(lang).getAsJsonArray(what), lang));
            }
            if (what.equals("most") && rest.size() == 2) {
                String page = first(query, "page");
                String service = first(query, "service_id");
                return most(lang, rest.get(1), page == null ? 1 : Integer.parseInt(page),
                        service == null ? -1 : Long.parseLong(service), base);
            }
            if (rest.size() == 4 && (what.equals("news") || what.equals("content"))) {
                String field = what.equals("content") ? (rest.get(1).equals("section") ? "sec_id" : null)
                        : rest.get(1).equals("service") ? "service_id"
                        : rest.get(1).equals("cat") ? "cat_id"
                        : rest.get(1).equals("section") ? "sec_id" : null;
                if (field == null) return error(404, "not found");
                return newsBy(lang, field, Long.parseLong(rest.get(2)), Integer.parseInt(rest.get(3)), base);
            }
            if (what.equals("news") && rest.size() == 3 && rest.get(1).equals("info")) {
                JsonObject item = findNews(lang, Long.parseLong(rest.get(2)));
                return item == null ? error(404, "no such news") : json(newsRow(item, lang, base));
            }
            if (what.equals("news") && rest.size() == 2) return body(lang, Long.parseLong(rest.get(1)));
            if (what.equals("search") && rest.size() == 2) return search(lang, rest.get(1), base);
            if (what.equals("api") && rest.size() == 2 && rest.get(1).equals("config")) return config(query.get("conf[]"));
        }
        return error(404, "not found");
    }

    // ---- lists ----

    private static JsonObject copy(JsonObject o) {
        JsonObject c = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) c.add(e.getKey(), e.getValue());
        return c;
    }

    private static JsonArray withLang(JsonArray items, String lang) {
        JsonArray out = new JsonArray();
        for (JsonElement item : items) {
            JsonObject o = copy(item.getAsJsonObject());
            o.addProperty("lang", lang);
            out.add(o);
        }
        return out;
    }

    private Reply departments(String lang) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement d : langs.get(lang).getAsJsonArray("departments")) items.add(d.getAsJsonObject());
        items.sort(Comparator.comparingInt(d -> d.get("dorder").getAsInt()));
        JsonArray out = new JsonArray();
        for (JsonObject d : items) out.add(d);
        return json(out);
    }

    private Reply config(List<String> keys) {
        JsonObject out = new JsonObject();
        if (keys != null) {
            for (String key : keys) {
                if (config.containsKey(key)) out.addProperty(key, config.get(key));
            }
        }
        return json(out);
    }

    // ---- news ----

    private JsonObject findNews(String lang, long id) {
        for (JsonObject n : news.get(lang)) {
            if (n.get("record_id").getAsLong() == id) return n;
        }
        return null;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    private static boolean flag(JsonObject o, String key) {
        return !o.has(key) || o.get(key).getAsBoolean();
    }

    /** A news item as the app's NewsModel reads it (no body; image as an absolute URL). */
    private static JsonObject newsRow(JsonObject n, String lang, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("record_id", n.get("record_id").getAsLong());
        o.addProperty("lang", lang);
        for (String f : NEWS_FIELDS) o.addProperty(f, text(n, f));
        for (String f : NEWS_NUMBERS) o.addProperty(f, n.has(f) ? n.get(f).getAsLong() : 0);
        List<String> tags = new ArrayList<>();
        if (n.has("tags")) for (JsonElement t : n.getAsJsonArray("tags")) tags.add(t.getAsString());
        o.addProperty("tags", String.join("\n", tags));
        o.addProperty("nvimg", n.has("image") ? base + n.get("image").getAsString() : "");
        return o;
    }

    private static final Comparator<JsonObject> NEWEST_FIRST = Comparator
            .comparing((JsonObject n) -> n.get("pdate").getAsString())
            .thenComparingLong(n -> n.get("record_id").getAsLong())
            .reversed();

    private JsonArray page(List<JsonObject> items, int page, int size, String lang, String base) {
        JsonArray out = new JsonArray();
        int from = (Math.max(page, 1) - 1) * size;
        for (int i = from; i < Math.min(items.size(), from + size); i++) out.add(newsRow(items.get(i), lang, base));
        return out;
    }

    private Reply newsBy(String lang, String field, long id, int page, String base) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject n : news.get(lang)) {
            if (n.get(field).getAsLong() == id) items.add(n);
        }
        items.sort(NEWEST_FIRST);
        return json(page(items, page, LIST_PAGE_SIZE, lang, base));
    }

    private Reply most(String lang, String kind, int page, long serviceId, String base) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject n : news.get(lang)) {
            if (serviceId < 0 || n.get("service_id").getAsLong() == serviceId) items.add(n);
        }
        if (kind.equals("latest")) {
            items.sort(NEWEST_FIRST);
        } else if (kind.equals("visited")) {
            items.sort(Comparator.comparingLong((JsonObject n) -> n.get("hits").getAsLong()).reversed().thenComparing(NEWEST_FIRST));
        } else {
            return error(404, "unknown list " + kind);
        }
        return json(page(items, page, MOST_PAGE_SIZE, lang, base));
    }

    private Reply search(String lang, String query, String base) {
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<JsonObject> items = new ArrayList<>();
        if (!q.isEmpty()) {
            for (JsonObject n : news.get(lang)) {
                JsonObject row = newsRow(n, lang, "");
                String hay = String.join("\n", text(row, "title"), text(row, "rutitr"), text(row, "subtitle"),
                        text(row, "snews"), text(row, "tags")).toLowerCase(Locale.ROOT);
                if (hay.contains(q)) items.add(n);
            }
        }
        items.sort(NEWEST_FIRST);
        return json(page(items, 1, MOST_PAGE_SIZE, lang, base));
    }

    /** The body of one news item; each read counts as a visit. */
    private Reply body(String lang, long cid) {
        JsonObject n = findNews(lang, cid);
        if (n == null) return error(404, "no such news");
        n.addProperty("hits", n.get("hits").getAsLong() + 1);
        StringBuilder paragraphs = new StringBuilder();
        for (JsonElement p : n.getAsJsonArray("body")) paragraphs.append("<p>").append(p.getAsString()).append("</p>");
        JsonObject o = new JsonObject();
        o.addProperty("record_id", cid);
        o.addProperty("lang", lang);
        o.addProperty("body", paragraphs.toString());
        o.addProperty("snews", text(n, "snews"));
        o.addProperty("comments_view_status", flag(n, "comments_view_status"));
        o.addProperty("comments_form_status", flag(n, "comments_form_status"));
        // related: the newest other items of the same category
        List<JsonObject> related = new ArrayList<>();
        for (JsonObject other : news.get(lang)) {
            if (other != n && other.get("cat_id").getAsLong() == n.get("cat_id").getAsLong()) related.add(other);
        }
        related.sort(NEWEST_FIRST);
        JsonArray rel = new JsonArray();
        for (JsonObject r : related.subList(0, Math.min(3, related.size()))) {
            JsonObject item = new JsonObject();
            item.addProperty("record_id", r.get("record_id").getAsLong());
            item.addProperty("title", text(r, "title"));
            rel.add(item);
        }
        o.add("related_content", rel);
        return json(o);
    }

    // ---- comments ----

    private JsonObject commentRow(Comment c, String newsTitle) {
        JsonObject o = new JsonObject();
        o.addProperty("comment_id", c.id);
        o.addProperty("record_id", c.id);
        o.addProperty("lang", c.lang);
        o.addProperty("cid", c.cid);
        o.addProperty("comment_name", c.name);
        o.addProperty("comment_mail", c.mail);
        o.addProperty("comment_message", c.message);
        o.addProperty("comment_date", c.date);
        o.addProperty("answer", c.answer);
        o.addProperty("news_title", newsTitle);
        o.addProperty("up_rate", c.upRate);
        o.addProperty("down_rate", c.downRate);
        return o;
    }

    private synchronized Reply comments(String lang, long cid) {
        JsonObject n = findNews(lang, cid);
        if (n == null) return error(404, "no such news");
        JsonArray out = new JsonArray();
        if (!flag(n, "comments_view_status")) return json(out);
        Comparator<Comment> oldestFirst = Comparator.comparing((Comment c) -> c.date).thenComparingLong(c -> c.id);
        List<Comment> top = new ArrayList<>();
        for (Comment c : comments) {
            if (c.lang.equals(lang) && c.cid == cid && c.parent == 0) top.add(c);
        }
        top.sort(oldestFirst.reversed());
        for (Comment c : top) {
            List<Comment> replies = new ArrayList<>();
            for (Comment r : comments) {
                if (r.lang.equals(lang) && r.parent == c.id) replies.add(r);
            }
            replies.sort(oldestFirst);
            JsonArray childs = new JsonArray();
            for (Comment r : replies) childs.add(commentRow(r, text(n, "title")));
            JsonObject row = commentRow(c, text(n, "title"));
            row.add("childs", childs);
            out.add(row);
        }
        return json(out);
    }

    private synchronized Reply sendComment(String lang, long cid, Map<String, List<String>> fields) {
        JsonObject n = findNews(lang, cid);
        if (n == null) return send(false, msg(lang, "خبر مورد نظر یافت نشد", "News item not found"));
        if (!flag(n, "comments_form_status")) {
            return send(false, msg(lang, "ارسال نظر برای این خبر بسته است", "Comments are closed for this item"));
        }
        String message = first(fields, "comment_message");
        if (message == null || message.trim().isEmpty()) {
            return send(false, msg(lang, "متن نظر را وارد کنید", "Please write a comment"));
        }
        long parentId = first(fields, "comment_id") == null ? 0 : Long.parseLong(first(fields, "comment_id"));
        long maxId = 0;
        Comment parent = null;
        for (Comment c : comments) {
            maxId = Math.max(maxId, c.id);
            if (parentId != 0 && c.id == parentId && c.lang.equals(lang) && c.cid == cid) parent = c;
        }
        if (parentId != 0 && parent == null) {
            return send(false, msg(lang, "نظری که به آن پاسخ داده‌اید یافت نشد", "The comment you replied to was not found"));
        }
        Comment c = new Comment();
        c.id = maxId + 1;
        c.lang = lang;
        c.cid = cid;
        // a reply to a reply goes under the same top-level comment
        c.parent = parent == null ? 0 : parent.parent != 0 ? parent.parent : parent.id;
        c.name = first(fields, "comment_name") == null ? "" : first(fields, "comment_name").trim();
        c.mail = first(fields, "comment_mail") == null ? "" : first(fields, "comment_mail").trim();
        c.message = message.trim();
        c.date = stamp(LocalDateTime.now());
        c.answer = "";
        comments.add(c);
        return send(true, msg(lang, "نظر شما با موفقیت ثبت شد", "Your comment has been saved"));
    }

    // ---- contact us ----

    private synchronized Reply sendFeedback(String lang, Map<String, List<String>> fields) {
        String name = first(fields, "contact_name");
        String mail = first(fields, "contact_mail");
        String message = first(fields, "contact_message");
        String dept = first(fields, "department_id");
        if (name == null || name.trim().isEmpty() || message == null || message.trim().isEmpty()) {
            return send(false, msg(lang, "نام و متن پیام را وارد کنید", "Please enter your name and a message"));
        }
        int departmentId = dept == null ? 0 : Integer.parseInt(dept);
        JsonArray departments = langs.get(lang).getAsJsonArray("departments");
        boolean known = departments.size() == 0;
        for (JsonElement d : departments) {
            if (d.getAsJsonObject().get("record_id").getAsInt() == departmentId) known = true;
        }
        if (!known) return send(false, msg(lang, "بخش انتخاب شده معتبر نیست", "Unknown department"));
        Feedback f = new Feedback();
        f.lang = lang;
        f.name = name.trim();
        f.mail = mail == null ? "" : mail.trim();
        f.message = message.trim();
        f.departmentId = departmentId;
        feedback.add(f);
        return send(true, msg(lang, "پیام شما با موفقیت ارسال شد", "Your message has been sent"));
    }

    // ---- update and APK ----

    private Reply update(String base) {
        JsonObject o = new JsonObject();
        String version = updateVersion;
        o.addProperty("version", version);
        o.addProperty("url", base + "/files/app-" + version + ".apk");
        return json(o);
    }

    /** The APK of the version on offer: a small archive that names its version. */
    private Reply apk(String name) {
        String version = updateVersion;
        if (!name.equals("app-" + version + ".apk")) return error(404, "no such file");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buffer)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(("stand-in APK, version " + version + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes("application/vnd.android.package-archive", buffer.toByteArray());
    }

    // ---- images ----

    private static byte[] png(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A picture for each image path the seed names: a colour of its own and its file name. */
    private Reply image(String path) {
        if (!imagePaths.contains(path)) return error(404, "no such image");
        byte[] data = imageCache.computeIfAbsent(path, p -> {
            BufferedImage image = new BufferedImage(400, 250, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.getHSBColor((p.hashCode() & 0xff) / 255f, 0.45f, 0.75f));
            g.fillRect(0, 0, 400, 250);
            g.setColor(new Color(255, 255, 255, 90));
            g.fillRect(0, 170, 400, 80);
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36));
            String label = p.substring(p.lastIndexOf('/') + 1).replace(".png", "");
            g.drawString(label, 200 - g.getFontMetrics().stringWidth(label) / 2, 222);
            g.dispose();
            return png(image);
        });
        Reply r = bytes("image/png", data);
        r.headers.put("Cache-Control", "max-age=3600");
        return r;
    }

    // ---- captcha and report upload ----

    private String randomString(String chars, int length) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }

    /** A new code for the caller's session (a new session when it has none), drawn as a PNG. */
    private Reply captcha(HttpExchange ex) {
        String session = cookie(ex, "PHPSESSID");
        if (session == null || !captchaCodes.containsKey(session)) session = randomString(SESSION_CHARS, 32);
        String code = randomString(CODE_CHARS, 5);
        captchaCodes.put(session, code);
        lastCaptchaCode = code;

        BufferedImage image = new BufferedImage(150, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(245, 245, 235));
        g.fillRect(0, 0, 150, 50);
        g.setStroke(new BasicStroke(1.5f));
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
            g.drawLine(random.nextInt(150), random.nextInt(50), random.nextInt(150), random.nextInt(50));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
        for (int i = 0; i < code.length(); i++) {
            g.setColor(new Color(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
            g.drawString(String.valueOf(code.charAt(i)), 12 + i * 26, 36 + random.nextInt(8) - 4);
        }
        g.dispose();

        Reply r = bytes("image/png", png(image));
        r.headers.put("Set-Cookie", "PHPSESSID=" + session + "; path=/");
        r.headers.put("Cache-Control", "no-store");
        return r;
    }

    /** Persian and Arabic-Indic digits count as the same digits. */
    private static String digits(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.trim().toCharArray()) {
            if (c >= '\u06F0' && c <= '\u06F9') c = (char) ('0' + c - '\u06F0');
            else if (c >= '\u0660' && c <= '\u0669') c = (char) ('0' + c - '\u0660');
            b.append(c);
        }
        return b.toString();
    }

    private Reply report(HttpExchange ex, String lang, byte[] body) {
        String boundary = Multipart.boundary(ex.getRequestHeaders().getFirst("Content-Type"));
        if (boundary == null) return error(400, "multipart/form-data expected");
        Report report = new Report();
        report.session = cookie(ex, "PHPSESSID");
        for (Multipart.Part part : Multipart.parse(body, boundary)) {
            if (part.filename == null) {
                report.fields.put(part.name, part.text());
            } else if (!part.filename.isEmpty() && part.data.length > 0) {
                report.fileField = part.name;
                report.fileName = part.filename;
                report.contentType = part.contentType;
                report.file = part.data;
            }
        }
        String expected = report.session == null ? null : captchaCodes.get(report.session);
        String given = report.fields.get("sec_code");
        if (expected == null || given == null || !digits(given).equalsIgnoreCase(expected)) {
            return send(false, msg(lang, "کد امنیتی اشتباه است", "The security code is wrong"));
        }
        if (!"yes".equals(report.fields.get("_send_free_news_submit"))) {
            return send(false, msg(lang, "فرم ارسال خبر کامل نیست", "The report form is incomplete"));
        }
        String title = report.fields.get("title");
        if (title == null || title.trim().isEmpty()) {
            return send(false, msg(lang, "عنوان خبر را وارد کنید", "Please enter a title"));
        }
        if (report.file != null) {
            String key = report.fileField.startsWith("media") ? "civrep_video_size" : "civrep_image_size";
            Long limit;
            synchronized (this) {
                limit = config.get(key);
            }
            if (limit != null && report.file.length / 1024 > limit) {
                return send(false, msg(lang, "حجم فایل بیش از حد مجاز است", "The file is too large"));
            }
        }
        captchaCodes.remove(report.session);
        reports.add(report);
        return send(true, msg(lang, "خبر شما با موفقیت ارسال شد", "Your report has been sent"));
    }

    // ---- crash reports ----

    private Reply crashReport(HttpExchange ex, String method, String id, byte[] body) {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (crashLogin + ":" + crashPassword).getBytes(StandardCharsets.UTF_8));
        // The header must equal the expected value exactly, so a client that writes the scheme as
        // basic or BASIC gets 401 here, though HTTP reads auth scheme names without regard to
        // case.
        if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            Reply r = error(401, "unauthorized");
            r.headers.put("WWW-Authenticate", "Basic realm=\"acra\"");
            return r;
        }
        if (!method.equals("PUT") && !method.equals("POST")) return error(405, "PUT or POST");
        CrashReport report = new CrashReport();
        report.id = id != null ? id : UUID.randomUUID().toString();
        report.method = method;
        report.body = new String(body, StandardCharsets.UTF_8);
        crashReports.add(report);
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        o.addProperty("id", report.id);
        Reply r = json(o);
        r.status = 201;
        return r;
    }

    // ---- Jalali dates (yyyyMMddHHmmss) ----

    static String stamp(LocalDateTime t) {
        int[] j = toJalali(t.getYear(), t.getMonthValue(), t.getDayOfMonth());
        return String.format(Locale.ROOT, "%04d%02d%02d%02d%02d%02d", j[0], j[1], j[2], t.getHour(), t.getMinute(), t.getSecond());
    }

    static LocalDateTime parseStamp(String s) {
        int[] g = toGregorian(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4, 6)), Integer.parseInt(s.substring(6, 8)));
        return LocalDateTime.of(g[0], g[1], g[2], Integer.parseInt(s.substring(8, 10)),
                Integer.parseInt(s.substring(10, 12)), Integer.parseInt(s.substring(12, 14)));
    }

    /** 1 Farvardin 1379. */
    private static final LocalDate JALALI_EPOCH = LocalDate.of(2000, 3, 20);
    private static final int EPOCH_YEAR = 1379;

    private static boolean jalaliLeap(int year) {
        // the 33-year cycle, which holds for the years around today
        return Math.floorMod(year + 12, 33) % 4 == 1;
    }

    private static int jalaliYearLength(int year) {
        return jalaliLeap(year) ? 366 : 365;
    }

    static int[] toJalali(int gy, int gm, int gd) {
        long days = LocalDate.of(gy, gm, gd).toEpochDay() - JALALI_EPOCH.toEpochDay();
        int year = EPOCH_YEAR;
        while (days < 0) days += jalaliYearLength(--year);
        while (days >= jalaliYearLength(year)) days -= jalaliYearLength(year++);
        int month = 1;
        while (true) {
            int length = month <= 6 ? 31 : month <= 11 ? 30 : jalaliLeap(year) ? 30 : 29;
            if (days < length) break;
            days -= length;
            month++;
        }
        return new int[]{year, month, (int) days + 1};
    }

    static int[] toGregorian(int jy, int jm, int jd) {
        long days = 0;
        for (int y = EPOCH_YEAR; y < jy; y++) days += jalaliYearLength(y);
        for (int y = jy; y < EPOCH_YEAR; y++) days -= jalaliYearLength(y);
        days += jm <= 7 ? (jm - 1) * 31 : 186 + (jm - 7) * 30;
        days += jd - 1;
        LocalDate d = JALALI_EPOCH.plusDays(days);
        return new int[]{d.getYear(), d.getMonthValue(), d.getDayOfMonth()};
    }
}
