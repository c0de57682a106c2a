/*
 * Stand-in for the chat SDK's servers, which can't be had here: the web service at
 * http://chatbot-sdk.test (init, FAQ sync, FAQ pages, picture upload, link preview, self-service
 * state) and the MQTT chat service. HTTP runs on 127.0.0.1 and is reached as the JVM's
 * HTTP proxy (start sets http.proxyHost/http.proxyPort, stop clears them). MQTT is a moquette broker
 * on 127.0.0.1:1883 plus a server-side client that answers the SDK's commands as the bot, keeps each
 * player's agent conversation and lets the caller act as the agent (pushChat, pushFormChat,
 * closeConversation). The FAQ comes from chat-faq.json; one app is registered (APP_ID, APP_SECRET).
 * Wire format: the comment atop com.miraro.chatbot.net.AbstractMsgCommand. Every HTTP request
 * (by path) and MQTT command (by name) is kept for callers to check: received(name).
 */
package standin.chat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.internal.ThreadExecutorMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * start() brings the parts up in order: the broker is retried once a second for up to 60 tries
 * while port 1883 is taken, then open() starts HTTP on a free loopback port, points the proxy
 * properties at it, signs the bot client in with the md5 of its own name and starts a daemon
 * thread that feeds each incoming command to onCommand; if open() fails, stop() runs before the
 * error is rethrown. Replies go out under "elva/chat/<appId>/<uid>/<cmd>", which the bot's own
 * "chat/+/+/+" subscription does not match. Bot answers rank FAQs by shared words, and stamp()
 * keeps every row time strictly rising.
 */
public class ChatServer {
    public static final String APP_ID = "demo_app";
    public static final String APP_SECRET = "demo_secret";
    public static final String AGENT = "Ann";
    public static final int CHAT_LENGTH = 100;
    public static final String BASE = "http://chatbot-sdk.test";
    static final String TOPIC = "chat";
    private static final String SELF = "chat-server";
    private static final Set<String> STOP_WORDS = new HashSet<String>(Arrays.asList("the", "and", "how", "what",
            "can", "you", "your", "for", "with", "not", "does", "did", "are", "was", "why", "when", "where", "who",
            "get", "got", "has", "have", "this", "that", "from", "want", "there", "about"));

    private final JSONObject data;
    private final List<JSONObject> faqs = new ArrayList<JSONObject>();
    private final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();
    private final Map<String, JSONArray> conversations = new ConcurrentHashMap<String, JSONArray>();
    private final Map<String, byte[]> pictures = new ConcurrentHashMap<String, byte[]>();
    private volatile boolean refuseUploads;
    private long lastStamp;
    private HttpServer http;
    private Server broker;
    private BlockingConnection mqtt;

    private ChatServer() throws Exception {
        InputStream in = ChatServer.class.getResourceAsStream("/chat-faq.json");
        data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        in.close();
        JSONArray sections = data.getJSONArray("sections");
        for (int i = 0; i < sections.length(); i++) {
            JSONArray list = sections.getJSONObject(i).getJSONArray("faqs");
            for (int j = 0; j < list.length(); j++) {
                faqs.add(list.getJSONObject(j));
            }
        }
    }

    /** Starts the web service, the broker and the bot; stop() ends them. */
    public static ChatServer start() throws Exception {
        ChatServer s = new ChatServer();
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", "1883");
        p.setProperty("websocket_port", "disabled");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("data_path", new File(System.getProperty("java.io.tmpdir"), "chat-server-data").getPath() + "/");
        // the SDK signs in as its app id with the md5 of it as password
        IAuthenticator auth = (clientId, user, pwd) -> {
            // Runs on the connection's event loop. moquette 0.17 takes a connection for connected only once
            // its CONNACK is written, and drops a client whose next packet comes first: keeping the loop
            // busy a moment lets the CONNACK wait for that.
            EventExecutor loop = ThreadExecutorMap.currentExecutor();
            if (loop != null) {
                loop.execute(() -> sleep(20));
            }
            return (APP_ID.equals(user) || SELF.equals(user)) && pwd != null && md5(user).equals(new String(pwd, StandardCharsets.UTF_8));
        };
        for (int tries = 1; s.broker == null; tries++) {
            Server broker = new Server();
            try {
                broker.startServer(new MemoryConfig(p), null, null, auth, null);
                s.broker = broker;
            } catch (RuntimeException busy) {
                broker.stopServer();
                // port 1883 is fixed: wait while another run's broker holds it
                if (tries == 60) {
                    throw busy;
                }
                sleep(1000);
            }
        }
        try {
            s.open();
        } catch (Exception e) {
            s.stop();
            throw e;
        }
        return s;
    }

    private void open() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        http.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
        MQTT client = new MQTT();
        client.setHost("127.0.0.1", 1883);
        client.setClientId(SELF);
        client.setUserName(SELF);
        client.setPassword(md5(SELF));
        client.setReconnectAttemptsMax(0);
        mqtt = client.blockingConnection();
        mqtt.connect();
        mqtt.subscribe(new Topic[] { new Topic(TOPIC + "/+/+/+", QoS.AT_MOST_ONCE) });
        Thread bot = new Thread(this::receive, SELF);
        bot.setDaemon(true);
        bot.start();
    }

    public void stop() {
        try {
            mqtt.disconnect();
        } catch (Exception ignored) {
        }
        broker.stopServer();
        if (http != null) {
            http.stop(0);
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** SDK clients on the broker. */
    public int players() {
        return broker.listConnectedClients().size() - 1;
    }

    /** What came in under this path ("/api/init") or command name ("login"), oldest first. */
    public List<JSONObject> received(String name) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject r : received) {
            if (name.equals(r.optString("cmd"))) {
                list.add(r);
            }
        }
        return list;
    }

    /** The player's agent conversation: rows with msg, timeStamp and direct (0 player, 1 agent). */
    public JSONArray conversation(String uid) {
        return conversations.computeIfAbsent(uid, k -> new JSONArray());
    }

    public String faqKey() throws JSONException {
        return data.getString("faqKey");
    }

    /** While set, picture uploads are answered 503. */
    public void refuseUploads(boolean refuse) {
        refuseUploads = refuse;
    }

    /** The agent writes to the player. */
    public void pushChat(String uid, String msg) throws Exception {
        long time = stamp();
        keep(uid, new JSONObject().put("msg", msg).put("timeStamp", String.valueOf(time)).put("direct", "1").put("GMName", AGENT));
        publish(uid, "pushChat", new JSONObject().put("msg", msg).put("time", time));
    }

    /** A form the player filled in on the agent's side, shown as the player's rows. */
    public void pushFormChat(String uid, String msg) throws Exception {
        keep(uid, row(msg, "0"));
        publish(uid, "pushFormChat", new JSONObject().put("msg", msg));
    }

    /** The agent ends the conversation; the player is asked to rate it. */
    public void closeConversation(String uid) throws Exception {
        publish(uid, "pushOverflagChat", new JSONObject());
    }

    private void receive() {
        try {
            while (true) {
                Message m = mqtt.receive();
                m.ack();
                try {
                    onCommand(m.getTopic(), new String(m.getPayload(), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception stopped) {
            // disconnected
        }
    }

    /** topic: <topic>/<appId>/<uid>/<command> */
    private void onCommand(String topic, String body) throws Exception {
        String[] t = topic.split("/");
        String uid = t[2];
        String cmd = t[3];
        JSONObject p = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        received.add(new JSONObject(p.toString()).put("cmd", cmd).put("uid", uid));
        JSONObject reply = null;
        if (cmd.equals("login")) {
            boolean signed = APP_ID.equals(t[1]) && md5(p.optString("cmdBaseTime") + APP_SECRET).equals(p.optString("securityCode"));
            reply = signed ? login(uid, p) : new JSONObject().put("errorCode", "EE0000EE");
        } else if (cmd.equals("playerSendMsg")) {
            reply = answer(p.optString("msg"), "1".equals(p.optString("imgFlag")));
        } else if (cmd.equals("playerSendConversation")) {
            JSONObject row = row(p.optString("msg"), "0");
            keep(uid, "1".equals(p.optString("imgFlag")) ? row.put("imgFlag", "1") : row);
            reply = new JSONObject();
        } else if (cmd.equals("evaluation")) {
            reply = new JSONObject().put("feedback", "Thank you for rating this conversation " + p.optInt("starType") + " of 5.");
        }
        if (reply != null) {
            publish(uid, cmd, reply);
        }
    }

    private JSONObject login(String uid, JSONObject p) throws JSONException {
        JSONObject reply = new JSONObject().put("conversation", conversation(uid));
        if (p.optInt("type") == 1) {
            JSONArray sections = data.getJSONArray("sections");
            StringBuilder topics = new StringBuilder();
            for (int i = 0; i < sections.length(); i++) {
                topics.append(i == 0 ? "" : i == sections.length() - 1 ? " or " : ", ").append(sections.getJSONObject(i).getString("title"));
            }
            reply.put("welcome", row("Hi " + p.optString("userPlayerName") + "! Ask me about " + topics + ".", "1"));
        }
        return reply;
    }

    /** The bot: the FAQ sharing the most words with the question (title words count double). */
    private JSONObject answer(String question, boolean picture) throws JSONException {
        List<String> words = picture ? new ArrayList<String>() : words(question);
        List<JSONObject> hits = new ArrayList<JSONObject>();
        final Map<JSONObject, Integer> score = new HashMap<JSONObject, Integer>();
        for (JSONObject faq : faqs) {
            List<String> title = words(faq.getString("title"));
            List<String> body = words(text(faq.getString("body")));
            int s = 0;
            for (String w : new HashSet<String>(words)) {
                s += title.contains(w) ? 2 : body.contains(w) ? 1 : 0;
            }
            if (s > 0) {
                hits.add(faq);
                score.put(faq, s);
            }
        }
        hits.sort((a, b) -> score.get(b) - score.get(a));
        JSONObject row = new JSONObject().put("timeStamp", String.valueOf(stamp()));
        if (hits.isEmpty()) {
            return row.put("msg", picture ? "I can only read words, not pictures. Please tell me your question."
                    : "Sorry, I found nothing about \"" + question + "\". Try other words, or ask an agent.");
        }
        JSONObject best = hits.get(0);
        row.put("msg", best.getString("title")).put("commentStatus", "1").put("url2Title", best.getString("title"))
                .put("url2Content", faqUrl(best.getString("faqId"))).put("url2Type", "1").put("url2Id", best.getString("faqId"));
        if (hits.size() > 1) {
            StringBuilder more = new StringBuilder();
            for (int i = 1; i < Math.min(hits.size(), 4); i++) {
                more.append(i == 1 ? "" : "|").append(hits.get(i).getString("title"));
            }
            row.put("actionStr", more.toString()).put("replyStr", more.toString());
        }
        return row;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            Map<String, String> f = path.equals("/upload") ? new HashMap<String, String>() : form(new String(body, StandardCharsets.UTF_8));
            JSONObject rec = new JSONObject(q);
            for (Map.Entry<String, String> e : f.entrySet()) {
                rec.put(e.getKey(), e.getValue());
            }
            received.add(rec.put("cmd", path));
            boolean app = APP_ID.equals(f.get("appId")) && APP_SECRET.equals(f.get("appKey"));
            if (path.equals("/api/init") && app && !isEmpty(f.get("deviceid"))) {
                json(ex, new JSONObject().put("svrip", "127.0.0.1").put("svrport", "1883").put("topic", TOPIC)
                        .put("upload", BASE + "/upload").put("show_url", BASE + "/faq").put("faqdata", BASE + "/api/faqdata")
                        .put("point", BASE + "/point").put("chatLength", String.valueOf(CHAT_LENGTH)));
            } else if (path.equals("/api/faqdata") && APP_ID.equals(f.get("appid"))) {
                boolean current = faqKey().equals(f.get("faqkey"));
                JSONObject r = new JSONObject().put("isrefresh", current ? "0" : "1").put("faqkey", faqKey());
                json(ex, current ? r : r.put("faqlist", data.getJSONArray("sections")));
            } else if (path.equals("/faq") && "1".equals(f.get("preview"))) {
                preview(ex, f);
            } else if (path.equals("/faq") && page(q) != null) {
                send(ex, 200, "text/html; charset=utf-8", page(q).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/upload") && !refuseUploads) {
                upload(ex, q.get("fileName"), body);
            } else if (path.startsWith("/pictures/") && pictures.containsKey(path.substring(10))) {
                send(ex, 200, "image/png", pictures.get(path.substring(10)));
            } else if (path.equals("/api/usi") && app && "10".equals(f.get("apicode"))) {
                JSONObject faq = faq(f.get("dataid"));
                boolean self = faq != null && faq.optBoolean("selfService");
                json(ex, new JSONObject().put("SelfServiceInterface", self ? BASE + "/self?faqid=" + faq.getString("faqId") : ""));
            } else {
                send(ex, path.equals("/upload") ? 503 : path.startsWith("/api/") ? 403 : 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        }
    }

    /** The link preview of a bot answer, signed as md5(timestamp + uid + key + serverId + appId). */
    private void preview(HttpExchange ex, Map<String, String> f) throws Exception {
        String sig = md5(f.get("timestamp") + f.get("uid") + "YOUR_SIG_KEY" + f.get("serverId") + f.get("appId"));
        JSONObject faq = faq(f.get("faqId"));
        if (!sig.equals(f.get("sig")) || faq == null) {
            send(ex, faq == null ? 404 : 403, "text/plain", new byte[0]);
            return;
        }
        String text = text(faq.getString("body"));
        int end = text.indexOf(". ");
        json(ex, new JSONObject().put("title", faq.getString("title")).put("description", end < 0 ? text : text.substring(0, end + 1)));
    }

    private void upload(HttpExchange ex, String name, byte[] body) throws Exception {
        boolean png = body.length > 8 && body[1] == 'P' && body[2] == 'N' && body[3] == 'G';
        if (name == null || !name.matches("[\\w.-]+\\.png") || !png) {
            send(ex, 400, "text/plain", new byte[0]);
            return;
        }
        pictures.put(name, body);
        json(ex, new JSONObject().put("url", BASE + "/pictures/" + name));
    }

    /** FAQ pages: type 1 every section, 2 one section, 3 one FAQ; null when there is no such page. */
    private String page(Map<String, String> q) throws JSONException {
        String type = q.get("type");
        StringBuilder html = new StringBuilder();
        JSONArray sections = data.getJSONArray("sections");
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            boolean list = "1".equals(type) || "2".equals(type) && section.getString("sectionId").equals(q.get("sectionid"));
            if (list) {
                html.append("<h2>").append(section.getString("title")).append("</h2><ul>");
            }
            JSONArray list2 = section.getJSONArray("faqs");
            for (int j = 0; j < list2.length(); j++) {
                JSONObject faq = list2.getJSONObject(j);
                if (list) {
                    html.append("<li><a href=\"").append(faqUrl(faq.getString("faqId"))).append("\">").append(faq.getString("title")).append("</a></li>");
                } else if ("3".equals(type) && faq.getString("faqId").equals(q.get("faqid"))) {
                    html.append("<h1>").append(faq.getString("title")).append("</h1>").append(faq.getString("body"));
                }
            }
            html.append(list ? "</ul>" : "");
        }
        return html.length() == 0 ? null : "<html><body>" + html + "</body></html>";
    }

    private JSONObject faq(String faqId) throws JSONException {
        for (JSONObject faq : faqs) {
            if (faq.getString("faqId").equals(faqId)) {
                return faq;
            }
        }
        return null;
    }

    static String faqUrl(String faqId) {
        return BASE + "/faq?type=3&appid=" + APP_ID + "&faqid=" + faqId;
    }

    private JSONObject row(String msg, String direct) throws JSONException {
        return new JSONObject().put("msg", msg).put("timeStamp", String.valueOf(stamp())).put("direct", direct);
    }

    private void keep(String uid, JSONObject row) {
        JSONArray rows = conversation(uid);
        synchronized (rows) {
            rows.put(row);
        }
    }

    /** Milliseconds, one apart at least, so that each row's stamp is its id. */
    private synchronized long stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    private void publish(String uid, String cmd, JSONObject payload) throws Exception {
        mqtt.publish("elva/" + TOPIC + "/" + APP_ID + "/" + uid + "/" + cmd, payload.toString().getBytes(StandardCharsets.UTF_8), QoS.AT_MOST_ONCE, false);
    }

    private static void json(HttpExchange ex, JSONObject body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static Map<String, String> form(String s) {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static List<String> words(String s) {
        List<String> list = new ArrayList<String>();
        for (String w : s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (w.length() > 2 && !STOP_WORDS.contains(w)) {
                list.add(w);
            }
        }
        return list;
    }

    private static String text(String html) {
        return html.replaceAll("<[^>]+>", "").trim();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
