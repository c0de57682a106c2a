/*
 * Stand-in for the community API server and its upload server (the http hosts that GlinkConfigure
 * names for the dev and stage phases), which can't be had here. One HTTP server on 127.0.0.1 that
 * the SDK reaches as the JVM's HTTP proxy (http.proxyHost/http.proxyPort): each request comes with
 * its absolute URL and Host header, so it serves both hosts and the files it hands out. State is
 * kept in memory, seeded from community-seed.json and the pictures in community-files/. Answers are JSON whose keys are the field names
 * of the SDK's response classes; errors come in a 2xx body as {"error":{errorCode, errorMessage}}.
 * The member is named by the NeoId bearer token "neoid-<memberId>".
 */
package com.naver.glink.android.sdk.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommunityServer {
    private static final String TOKEN_PREFIX = "neoid-";
    private static final int MAX_NICKNAME_BYTES = 20;
    private static final Map<Integer, String> NICKNAME_ERRORS = Map.of(400, "The nickname is not available.",
            401, "The nickname is already taken.", 402, "The nickname holds a prohibited word.");
    private static final String[] ARTICLE_KEYS = {"articleId", "likeCount", "readCount", "subject", "writeDate",
            "writerId", "likedItDateTime", "movie"};
    private static final String[] MENU_KEYS = {"menuId", "menuName", "menuType", "boardType", "readLevel",
            "readLevelName", "desc", "hasNewArticle"};
    private static final String[] MEMBER_KEYS = {"memberId", "nickname", "gameUserId"};

    /** One request as it arrived: the path with its prefix, query and form fields, first header values. */
    public record Call(String method, String host, String path, Map<String, String> params, Map<String, String> headers) {
    }

    private static class Fail extends RuntimeException {
        final String code;

        Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final JsonObject cafe, home;
    private final Map<Integer, JsonObject> menus = new LinkedHashMap<>();
    private final TreeMap<Integer, JsonObject> articles = new TreeMap<>(Collections.reverseOrder());
    private final Map<String, JsonObject> members = new LinkedHashMap<>();
    private final List<String> prohibitedWords = new ArrayList<>(), statistics = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Set<String> sessionKeys = new HashSet<>(), videos = new HashSet<>();
    private final List<Call> calls = new ArrayList<>();
    private int nextId = 1000;
    private HttpServer http;

    public CommunityServer() throws IOException {
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(
                CommunityServer.class.getResourceAsStream("/community-seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        cafe = seed.getAsJsonObject("cafe");
        home = seed.getAsJsonObject("home");
        for (JsonElement e : seed.getAsJsonArray("menus")) menus.put(num(e, "menuId"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("articles")) {
            JsonObject a = e.getAsJsonObject();
            if (!a.has("writeDate")) a.addProperty("writeDate", today());
            for (JsonElement c : comments(a)) c.getAsJsonObject().addProperty("commentId", ++nextId);
            articles.put(num(a, "articleId"), a);
        }
        for (JsonElement e : seed.getAsJsonArray("members")) members.put(str(e, "memberId"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("prohibitedWords")) prohibitedWords.add(e.getAsString());
        for (JsonElement e : seed.getAsJsonArray("videos")) videos.add(e.getAsString());
        for (JsonElement e : seed.getAsJsonArray("files")) {
            try (InputStream in = CommunityServer.class.getResourceAsStream("/community-files/" + e.getAsString())) {
                files.put(e.getAsString(), in.readAllBytes());
            }
        }
    }

    /** Listens on a free port of 127.0.0.1 and returns it. */
    public int start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    /** Closes the port; requests then fail as on a lost network. */
    public void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    // The state, as tests read it.
    public synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    /** The statistics codes (GST, GSP) in the order they came. */
    public synchronized List<String> statistics() {
        return new ArrayList<>(statistics);
    }

    /** The member's record (memberId, nickname, gameUserId, agreedTerms), or null for a non-member. */
    public synchronized JsonObject member(String memberId) {
        return members.containsKey(memberId) ? members.get(memberId).deepCopy() : null;
    }

    /** The articles of a board (-3: all), newest first, with menuId, content and comments[] (writerId, content). */
    public synchronized List<JsonObject> articles(int menuId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject a : inBoard(menuId, new JsonObject())) list.add(a.deepCopy());
        return list;
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes(), out;
        URI uri = ex.getRequestURI();
        String path = uri.getRawPath(), contentType = "application/json; charset=UTF-8";
        Map<String, String> params = new HashMap<>(), headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, byte[]> parts = new HashMap<>();
        for (String name : ex.getRequestHeaders().keySet()) headers.put(name, ex.getRequestHeaders().getFirst(name));
        form(uri.getRawQuery(), params);
        String type = headers.get("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9), params, parts);
        } else {
            form(new String(body, StandardCharsets.UTF_8), params);
        }
        synchronized (this) {
            calls.add(new Call(ex.getRequestMethod(), headers.get("Host"), path, params, headers));
            if (path.startsWith("/files/")) {
                out = files.get(path.substring(7));
                contentType = out == null ? null : URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(out));
                if (contentType == null) contentType = "video/mp4";
            } else {
                JsonObject answer = new JsonObject(), error = new JsonObject();
                try {
                    answer = route(ex.getRequestMethod(), headers.get("Host"), path, params, parts, headers.get("Authorization"));
                } catch (Fail f) {
                    error.addProperty("errorCode", f.code);
                    error.addProperty("errorMessage", f.getMessage());
                    answer.add("error", error);
                }
                out = answer == null ? null : answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        if (out == null) {
            System.err.println("CommunityServer: nothing at " + ex.getRequestMethod() + " " + uri);
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    /** The answer to one API call, or null when nothing is there. */
    private JsonObject route(String method, String host, String path, Map<String, String> p, Map<String, byte[]> parts, String auth) {
        boolean open = path.startsWith("/glink_open/v1/");
        path = path.replaceFirst("^/glink(_open)?/v1/", "/");
        String token = auth == null ? "" : auth.replaceFirst("(?i)^bearer ", "");
        // signed out (the open path), or a token the NeoId stand-in didn't issue: null
        String user = !open && token.startsWith(TOKEN_PREFIX) ? token.substring(TOKEN_PREFIX.length()) : null;
        if (!cafe.get("cafeId").getAsString().equals(p.get("cafeId"))) throw new Fail("INVALID_CAFE", "This community does not exist.");
        String[] seg = path.split("/");
        JsonObject r = new JsonObject();
        switch ((method + " " + path.replaceAll("/\\d+(?=/|$)", "/#")).replaceFirst("^(GET|PUT) /members/(?!me$|nickname/).*", "$1 /members/*")) {
            case "GET /cafe":
                return copy(cafe, r, "noticeMenuId", "eventMenuId", "hasNewNoticeArticle", "hasNewEventArticle");
            case "GET /home":
                r.add("layout", home.get("layout"));
                r.add("mains", banners(home.getAsJsonArray("mains"), host));
                r.add("banners", banners(home.getAsJsonArray("banners"), host));
                return r;
            case "GET /videos/play-url":
                r.addProperty("success", videos.contains(p.get("videoId")));
                if (videos.contains(p.get("videoId"))) r.addProperty("playUrl", "http://" + host + "/files/" + p.get("videoId") + ".mp4");
                return r;
            case "GET /menus": {
                JsonArray list = new JsonArray();
                for (JsonObject m : menus.values()) if (!"true".equals(p.get("searchable")) || flag(m, "searchable")) list.add(menu(m));
                r.add("menus", list);
                return r;
            }
            case "GET /articles": {
                int last = Integer.parseInt(p.get("lastArticleId"));
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject a : inBoard(Integer.parseInt(p.get("menuId")), r)) if (last < 0 || num(a, "articleId") < last) found.add(a);
                List<JsonObject> page = found.subList(0, Math.min(found.size(), Integer.parseInt(p.get("perPage"))));
                r.add("articles", list(page, host, null));
                JsonObject meta = new JsonObject();
                meta.addProperty("isLast", page.size() == found.size());
                meta.addProperty("lastArticleId", page.isEmpty() ? last : num(page.get(page.size() - 1), "articleId"));
                r.add("metadata", meta);
                return r;
            }
            case "GET /articles/search": {
                String[] words = p.get("query").trim().toLowerCase(Locale.ROOT).split("\\s+");
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject a : inBoard(Integer.parseInt(p.get("menuId")), r)) {
                    String text = (str(a, "subject") + " " + body(a).replaceAll("<[^>]*>", " ")).toLowerCase(Locale.ROOT);
                    boolean all = true;
                    for (String w : words) all &= text.contains(w);
                    if (all) found.add(a);
                }
                int perPage = Integer.parseInt(p.get("perPage")), from = (Integer.parseInt(p.get("page")) - 1) * perPage;
                r.add("articles", list(found.subList(Math.min(from, found.size()), Math.min(from + perPage, found.size())), host, words));
                r.addProperty("totalCount", found.size());
                JsonObject meta = new JsonObject();
                meta.addProperty("isLastPage", from + perPage >= found.size());
                r.add("metadata", meta);
                return r;
            }
            case "GET /articles/#": {
                JsonObject a = article(seg[2]);
                a.addProperty("readCount", num(a, "readCount") + 1);
                r.add("article", view(a, host, null));
                StringBuilder html = new StringBuilder(body(a)).append("<ul class=\"comments\">");
                for (JsonElement c : comments(a)) {
                    html.append("<li><b>").append(escape(nickname(str(c, "writerId")))).append("</b> ").append(escape(str(c, "content"))).append("</li>");
                }
                r.addProperty("content", html.append("</ul>").toString());
                return r;
            }
            case "GET /articles/#/metadata":
                r.addProperty("deletable", user != null && user.equals(str(article(seg[2]), "writerId")));
                r.addProperty("commentWritable", user == null || members.containsKey(user));
                return r;
            case "DELETE /articles/#":
                articles.remove(num(writerOf(article(seg[2]), user), "articleId"));
                return r;
            case "POST /articles/#/comments": {
                JsonObject a = article(seg[2]), c = new JsonObject();
                c.addProperty("commentId", ++nextId);
                c.addProperty("writerId", str(joined(user), "memberId"));
                c.addProperty("content", text(p.get("content"), "Enter a comment."));
                c.addProperty("refCommentId", p.get("refCommentId"));
                c.addProperty("targetMemberId", p.get("targetMemberId"));
                comments(a).add(c);
                return r;
            }
            case "PUT /articles/#/comments/#":
                for (JsonElement c : comments(article(seg[2]))) {
                    if (seg[4].equals(str(c, "commentId"))) {
                        writerOf(c.getAsJsonObject(), user).addProperty("content", text(p.get("content"), "Enter a comment."));
                        return r;
                    }
                }
                throw new Fail("NOT_FOUND", "The comment was deleted.");
            case "GET /articles/write":
                joined(user);
                return writableMenus(r);
            case "GET /articles/#/modify":
                writerOf(article(seg[2]), user);
                return writableMenus(r);
            case "GET /attachments/auth":
                joined(user);
                r.addProperty("sessionKey", "session-" + ++nextId);
                sessionKeys.add(str(r, "sessionKey"));
                return r;
            case "POST /attachments/image":
            case "POST /attachments/movie": {
                boolean image = path.endsWith("image");
                byte[] file = parts.get(image ? "image" : "movie");
                if (!sessionKeys.contains(p.get("sessionKey"))) throw new Fail("INVALID_SESSION", "The upload session has expired.");
                if (file == null || file.length == 0) throw new Fail("NO_FILE", "No file was sent.");
                if (image && !isImage(file)) throw new Fail("ILLEGAL_FILE", "illegal type of image file.");
                String name = (image ? "image-" : "video-") + ++nextId;
                if (image) {
                    r.addProperty("url", "http://" + host + "/files/" + name);
                    files.put(name, file);
                } else {
                    r.addProperty("videoId", name);
                    files.put(name + ".mp4", file);
                    files.put(name, files.get("video-poster.png"));
                    videos.add(name);
                }
                r.addProperty("thumbnail", "http://" + host + "/files/" + name + "?type=f1");
                return r;
            }
            case "POST /articles": {
                JsonObject a = new JsonObject();
                a.addProperty("articleId", articles.firstKey() + 1);
                a.addProperty("writerId", str(joined(user), "memberId"));
                a.addProperty("writeDate", today());
                articles.put(num(a, "articleId"), fill(a, p));
                r.add("menuId", a.get("menuId"));
                return r;
            }
            case "PUT /articles/#":
                r.add("menuId", fill(writerOf(article(seg[2]), user), p).get("menuId"));
                return r;
            case "GET /members/me":
                return copy(joined(user), r, MEMBER_KEYS);
            case "GET /members/nickname/available": {
                int code = nicknameCode(p.get("nickname"), user);
                r.addProperty("messageCode", code);
                r.addProperty("available", code == 200);
                return r;
            }
            case "POST /members": {
                JsonObject m = members.get(signedIn(user));
                if (m != null && flag(m, "agreedTerms")) throw new Fail("ALREADY_JOINED", "You are already a member.");
                if (!"true".equals(p.get("agreeTerms"))) throw new Fail("AGREE_TERMS", "Agree to the terms to join.");
                checkNickname(p.get("nickname"), user);
                // a community that approves joins keeps the applicant a non-member
                boolean apply = cafe.get("joinApproval").getAsBoolean();
                if (!apply) {
                    m = new JsonObject();
                    m.addProperty("memberId", user);
                    m.addProperty("nickname", p.get("nickname"));
                    m.addProperty("gameUserId", p.get("gameUserId"));
                    members.put(user, m);
                }
                r.addProperty("isApply", apply);
                return r;
            }
            case "POST /users": // links the game user id to the member; a non-member brings it when joining
                joined(user).addProperty("gameUserId", p.get("gameUserId"));
                return r;
            case "GET /statistics":
                statistics.add(p.get("code"));
                return r;
            case "GET /members/*":
                if (!members.containsKey(seg[2])) throw new Fail("NOT_FOUND", "No such member.");
                return copy(members.get(seg[2]), r, MEMBER_KEYS);
            case "PUT /members/*": // rename
                if (!str(joined(user), "memberId").equals(seg[2])) throw new Fail("FORBIDDEN", "You can rename only yourself.");
                checkNickname(p.get("nickname"), user);
                members.get(user).addProperty("nickname", p.get("nickname"));
                return r;
        }
        return null;
    }

    private static String signedIn(String user) {
        if (user == null) throw new Fail("AUTHENTICATION", "Sign in again.");
        return user;
    }

    /** The caller as a joined member; otherwise the authentication, need-join or agree-terms error. */
    private JsonObject joined(String user) {
        JsonObject m = members.get(signedIn(user));
        if (m == null) throw new Fail("NEED_JOIN", "Join the community to go on.");
        if (!flag(m, "agreedTerms")) throw new Fail("AGREE_TERMS", "Agree to the new terms to go on.");
        return m;
    }

    private JsonObject writerOf(JsonObject item, String user) {
        if (!str(joined(user), "memberId").equals(str(item, "writerId"))) throw new Fail("FORBIDDEN", "Only the writer can change it.");
        return item;
    }

    private JsonObject article(String id) {
        JsonObject a = articles.get(Integer.parseInt(id));
        if (a == null) throw new Fail("NOT_FOUND", "The article was deleted or does not exist.");
        return a;
    }

    /** The articles of the board menuId (-3: all), newest first; the board goes into the answer. */
    private List<JsonObject> inBoard(int menuId, JsonObject answer) {
        if (menuId != -3) {
            if (!menus.containsKey(menuId)) throw new Fail("NOT_FOUND", "The board does not exist.");
            answer.add("menu", menu(menus.get(menuId)));
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject a : articles.values()) if (menuId == -3 || num(a, "menuId") == menuId) list.add(a);
        return list;
    }

    private JsonObject writableMenus(JsonObject r) {
        JsonArray list = new JsonArray();
        for (JsonObject m : menus.values()) if (flag(m, "writable")) list.add(menu(m));
        r.add("menus", list);
        return r;
    }

    /** Board, subject and content of a written or modified article; the thumbnail is its first attachment's. */
    private JsonObject fill(JsonObject a, Map<String, String> p) {
        JsonObject board = menus.get(Integer.parseInt(p.get("menuId")));
        if (board == null || !flag(board, "writable")) throw new Fail("FORBIDDEN", "You can't write on this board.");
        String content = p.getOrDefault("content", "");
        a.add("menuId", board.get("menuId"));
        a.addProperty("subject", text(p.get("subject"), "Enter a subject."));
        a.addProperty("content", content);
        Matcher m = Pattern.compile("<img src=\"([^\"]+)\"|poster=\"([^\"]+)\"").matcher(content);
        a.addProperty("thumbnailImage", !m.find() ? null : m.group(1) != null ? m.group(1) + "?type=f1" : m.group(2));
        a.addProperty("movie", content.contains("data-video-id="));
        return a;
    }

    private JsonArray list(List<JsonObject> found, String host, String[] words) {
        JsonArray list = new JsonArray();
        for (JsonObject a : found) list.add(view(a, host, words));
        return list;
    }

    /** An article under the SDK's Article keys; search words come back bold in the subject. */
    private JsonObject view(JsonObject a, String host, String[] words) {
        JsonObject v = copy(a, new JsonObject(), ARTICLE_KEYS);
        String subject = str(a, "subject");
        for (String w : words == null ? new String[0] : words) subject = subject.replaceAll("(?i)(" + Pattern.quote(w) + ")", "<b>$1</b>");
        v.addProperty("subject", subject);
        v.addProperty("commentCount", comments(a).size());
        v.addProperty("writerNickname", nickname(str(a, "writerId")));
        v.add("menuName", menus.get(num(a, "menuId")).get("menuName"));
        v.addProperty("thumbnailImage", url(host, str(a, "thumbnailImage")));
        return v;
    }

    private JsonObject menu(JsonObject m) {
        JsonObject v = copy(m, new JsonObject(), MENU_KEYS);
        v.add("cafeId", cafe.get("cafeId"));
        return v;
    }

    private static JsonArray banners(JsonArray seed, String host) {
        JsonArray list = new JsonArray();
        for (JsonElement e : seed) {
            JsonObject b = e.getAsJsonObject().deepCopy();
            b.addProperty("imageUrl", url(host, str(b, "imageUrl")));
            list.add(b);
        }
        return list;
    }

    private static JsonArray comments(JsonObject a) {
        if (!a.has("comments")) a.add("comments", new JsonArray());
        return a.getAsJsonArray("comments");
    }

    private static String body(JsonObject a) {
        return a.has("content") ? str(a, "content") : "<p>" + escape(str(a, "subject")) + "</p>";
    }

    private String nickname(String memberId) {
        return members.containsKey(memberId) ? str(members.get(memberId), "nickname") : memberId;
    }

    /** 200 available, 400 empty or too long, 401 taken by another member, 402 holds a prohibited word. */
    private int nicknameCode(String nickname, String self) {
        if (nickname == null || nickname.trim().isEmpty() || nickname.getBytes(StandardCharsets.UTF_8).length > MAX_NICKNAME_BYTES) {
            return 400;
        }
        for (String word : prohibitedWords) if (nickname.toLowerCase(Locale.ROOT).contains(word)) return 402;
        for (JsonObject m : members.values()) {
            if (nickname.equalsIgnoreCase(str(m, "nickname")) && !str(m, "memberId").equals(self)) return 401;
        }
        return 200;
    }

    private void checkNickname(String nickname, String self) {
        String error = NICKNAME_ERRORS.get(nicknameCode(nickname, self));
        if (error != null) throw new Fail("INVALID_NICKNAME", error);
    }

    private static JsonObject copy(JsonObject from, JsonObject to, String... keys) {
        for (String key : keys) if (from.has(key)) to.add(key, from.get(key));
        return to;
    }

    private static String text(String value, String missing) {
        if (value == null || value.trim().isEmpty()) throw new Fail("INVALID_PARAMETER", missing);
        return value;
    }

    private static String url(String host, String path) {
        return path != null && path.startsWith("/") ? "http://" + host + path : path;
    }

    private static String today() {
        return new SimpleDateFormat("yyyy.MM.dd.", Locale.US).format(new Date());
    }

    /** JPEG, PNG or GIF, by the first bytes. */
    private static boolean isImage(byte[] f) {
        return f.length > 3 && ((f[0] == (byte) 0xFF && f[1] == (byte) 0xD8) || (f[0] == (byte) 0x89 && f[1] == 'P' && f[2] == 'N')
                || (f[0] == 'G' && f[1] == 'I' && f[2] == 'F'));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static boolean flag(JsonObject o, String key) {
        return !o.has(key) || o.get(key).getAsBoolean();
    }

    private static int num(JsonElement o, String key) {
        return o.getAsJsonObject().has(key) ? o.getAsJsonObject().get(key).getAsInt() : 0;
    }

    private static String str(JsonElement o, String key) {
        JsonElement v = o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    private static void form(String query, Map<String, String> params) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Text sections go to params, file sections (those with a filename) to files, by field name. */
    private static void multipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        for (String section : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int split = section.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = section.substring(0, split);
            String name = head.replaceFirst("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            byte[] content = section.substring(split + 4, section.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) {
                files.put(name, content);
            } else {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            }
        }
    }
}
