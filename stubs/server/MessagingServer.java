/*
 * Stand-in for the messaging server that io.MedTunnelInterfaceAO talks to (the real one can't be had).
 * A small HTTPS server on this machine: accounts, users, mailboxes, messages, attachments, session
 * tokens, device tokens and an activity log live in memory, seeded from a JSON data file
 * (stubs/server/seed.json; attachment files beside it). Every answer is
 * {"ReturnCode": <MtiResult code>, "Data": <payload>}; a missing or unknown Authorization token gets 401.
 * Its key comes from the PKCS12 keystore named by javax.net.ssl.keyStore (default target/stub-server.p12,
 * password javax.net.ssl.keyStorePassword, default changeit). The app reaches it through -Dmedtunnel.server.
 * Alone: java -cp target/classes:<android-all jar> server.MessagingServer 8443 stubs/server/seed.json
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class MessagingServer {
    // codes of MedTunnelInterfaceAO.MtiResult
    static final int SUCCESS = 1, MAILBOX_NOT_FOUND = 3, PASSWORD_INVALID = 5, ITEM_MISSING = 6,
            RECIPIENT_NOT_FOUND = 8, NOT_AUTHORIZED = 12;
    // codes of Message.MessageStatus (RECEIVED shows as "Sent")
    static final int STATUS_SENT = 1, STATUS_READ = 3;
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("MM/dd/yyyy h:mm a", Locale.US);
    static final String SVC = "/MedTunnelSvc/api/", MSG = "/MedTunnelMsg/api/Message/";
    static final Map<String, String> METHODS = new HashMap<>();
    static {
        for (String p : new String[]{"Authenticate/Login", "User", "User/GetMailboxes", "User/GetRecentRecipients",
                "User/SearchAccounts", "User/UpdateToken"}) METHODS.put(SVC + p, "GET");
        for (String p : new String[]{"GetMailboxMessages", "GetMailboxSentMessages", "ViewAttachment", "GetMessageLog"})
            METHODS.put(MSG + p, "GET");
        METHODS.put(MSG + "post", "POST");
        METHODS.put(MSG + "DeleteMessage", "DELETE");
        METHODS.put(MSG + "MarkMessageAsRead", "PUT");
        METHODS.put(MSG + "UpdateMessageFlag", "PUT");
    }

    static class Msg {
        long id, parent;
        String from, body, subject, password, patient, emailAddress, date;
        boolean senderDeleted;
        final Map<String, Copy> to = new LinkedHashMap<>();  // recipient mailbox id -> its copy
        final List<Att> atts = new ArrayList<>();
        final List<String[]> log = new ArrayList<>();        // {UTC date, activity}
    }
    static class Copy { int status = STATUS_SENT, views; String viewedOn = ""; boolean gone; }
    static class Att { long id; String name, type, viewedOn = ""; byte[] data; int views; }
    static class Fail extends Exception { final int code; Fail(int code) { this.code = code; } }

    private final File seedFile;
    private HttpsServer https;
    private final Map<String, JSONObject> accounts = new HashMap<>(), users = new LinkedHashMap<>(),
            boxes = new LinkedHashMap<>();
    private final TreeMap<Long, Msg> messages = new TreeMap<>();
    private final Map<String, String[]> sessions = new HashMap<>();  // token -> {user id, expiry millis}
    private final Map<String, String> deviceTokens = new HashMap<>(); // user id -> device token
    private long lastAttachmentId;

    public MessagingServer(String seedFile) throws IOException {
        this.seedFile = new File(seedFile);
        reset();
    }

    public static void main(String[] args) throws IOException {
        MessagingServer server = new MessagingServer(args.length > 1 ? args[1] : "stubs/server/seed.json");
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Messaging server at " + server.url() + " (run the app with -Dmedtunnel.server=" + server.url() + ")");
    }

    /** Starts on localhost at the port (0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        try {
            char[] pass = System.getProperty("javax.net.ssl.keyStorePassword", "changeit").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore", "target/stub-server.p12"))) {
                keys.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            // sets up the JDK's TLS classes now: under Robolectric, a Conscrypt provider added later breaks their first use
            ssl.createSSLEngine();
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (GeneralSecurityException e) {
            throw new IOException("TLS setup failed", e);
        }
        https.createContext("/", this::handle);
        https.start();
        return port();
    }

    public int port() { return https.getAddress().getPort(); }
    public String url() { return "https://localhost:" + port(); }
    public void stop() { https.stop(0); }

    /** Drops all state (sessions and device tokens too) and loads the seed file again. */
    public synchronized void reset() throws IOException {
        accounts.clear(); users.clear(); boxes.clear(); messages.clear(); sessions.clear(); deviceTokens.clear();
        lastAttachmentId = 0;
        try {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), UTF_8));
            for (JSONObject a : objects(seed, "Accounts")) accounts.put(a.getString("Id"), a);
            for (JSONObject u : objects(seed, "Users")) users.put(u.getString("Id"), u);
            for (JSONObject b : objects(seed, "MailBoxes")) boxes.put(b.getString("MailBoxId"), b);
            for (JSONObject m : objects(seed, "Messages")) {
                List<String> to = new ArrayList<>();
                for (String a : split(m.getString("To"))) to.add(box(a).getString("MailBoxId"));
                List<Att> atts = new ArrayList<>();
                for (JSONObject a : objects(m, "Attachments"))
                    atts.add(attachment(a.getString("Name"), a.getString("Type"),
                            Files.readAllBytes(new File(seedFile.getParentFile(), a.getString("File")).toPath())));
                LocalDateTime date = LocalDateTime.parse(m.getString("DateReceived"));
                Msg msg = store(Long.parseLong(m.getString("Id")), box(m.getString("From")).getString("MailBoxId"), to,
                        m.optString("Body"), m.optString("Subject"), m.optString("Password"),
                        m.optString("PatientMedTunnelId"), m.getString("To"), date, atts);
                for (String reader : split(m.optString("ReadBy"))) {
                    JSONObject box = box(reader);
                    markRead(msg, msg.to.get(box.getString("MailBoxId")), address(box), date);
                }
            }
        } catch (JSONException | RuntimeException e) {
            throw new IOException("Bad seed file " + seedFile + ": " + e, e);
        }
    }

    /** The device token last stored by UpdateToken for a user (user@account), or null. */
    public synchronized String deviceToken(String medtunnelId) throws JSONException {
        JSONObject box = box(medtunnelId);
        return box == null ? null : deviceTokens.get(box.getString("UserId"));
    }

    /** The messages a mailbox (name@account) holds, as GetMailboxMessages / GetMailboxSentMessages show them. */
    public synchronized List<JSONObject> messages(String address, boolean sent) throws JSONException {
        JSONArray list = mailboxMessages(box(address).getString("MailBoxId"), sent, 0);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) out.add(list.getJSONObject(i));
        return out;
    }

    /** The activity messages logged for a message, oldest first. */
    public synchronized List<String> log(String messageId) {
        List<String> out = new ArrayList<>();
        for (String[] entry : messages.get(Long.parseLong(messageId)).log) out.add(entry[1]);
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            synchronized (this) {
                route(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        String method = METHODS.get(path);
        if (method == null || !method.equals(ex.getRequestMethod())) {
            send(ex, method == null ? 404 : 405, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> q = new HashMap<>();  // parameter names are matched without regard to case
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq).toLowerCase(Locale.US), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        JSONObject reply = new JSONObject().put("ReturnCode", SUCCESS);
        try {
            if (path.equals(SVC + "Authenticate/Login")) {
                reply.put("Data", login(q));
            } else {
                String[] session = sessions.get(ex.getRequestHeaders().getFirst("Authorization"));
                if (session == null || Long.parseLong(session[1]) < System.currentTimeMillis()) {
                    send(ex, 401, "application/json", "{\"Message\":\"Authorization has been denied for this request.\"}".getBytes(UTF_8));
                    return;
                }
                JSONObject me = users.get(session[0]);
                if (path.equals(MSG + "ViewAttachment")) {
                    Att att = viewAttachment(me, q);
                    send(ex, 200, att.type, att.data);
                    return;
                }
                reply.put("Data", call(path, me, q, ex));
            }
        } catch (Fail f) {
            reply.put("ReturnCode", f.code).put("Data", JSONObject.NULL);
        }
        send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(UTF_8));
    }

    private JSONObject login(Map<String, String> q) throws JSONException, Fail {
        JSONObject box = box(q.getOrDefault("medtunnelid", ""));
        JSONObject user = box == null ? null : users.get(box.getString("UserId"));
        // a user's own address is their login; a shared mailbox's address is not
        if (user == null || !user.getString("UserName").equals(box.getString("UserName"))
                || !user.getString("Password").equals(q.get("password"))) throw new Fail(PASSWORD_INVALID);
        String minutes = q.getOrDefault("expirationinminutes", "");
        String token = UUID.randomUUID().toString();
        sessions.put(token, new String[]{user.getString("Id"),
                "" + (System.currentTimeMillis() + 60000L * (minutes.isEmpty() ? 10 : Integer.parseInt(minutes)))});
        return new JSONObject().put("Token", token).put("UserId", user.getString("Id"))
                .put("UserTypeId", user.getInt("UserTypeId")).put("UserTypeDesc", user.getString("UserTypeDesc"));
    }

    private Object call(String path, JSONObject me, Map<String, String> q, HttpExchange ex) throws JSONException, Fail, IOException {
        String myId = me.getString("Id");
        switch (path.substring(path.indexOf("/api/") + 5)) {
            case "User":
                if (!myId.equals(q.get("userid"))) throw new Fail(NOT_AUTHORIZED);
                return profile(me).put("Password", "");
            case "User/GetMailboxes": {
                JSONArray out = new JSONArray();
                for (JSONObject b : boxes.values()) {
                    if (!b.getString("UserId").equals(myId)) continue;
                    JSONObject o = new JSONObject(b.toString());
                    int unread = 0;
                    for (Msg m : messages.values()) {
                        Copy c = m.to.get(b.getString("MailBoxId"));
                        if (c != null && !c.gone && c.status != STATUS_READ) unread++;
                    }
                    o.getJSONObject("MailBox").put("UnReadMessages", unread);
                    out.put(o);
                }
                return out;
            }
            case "User/GetRecentRecipients": {
                Set<String> seen = new LinkedHashSet<>();
                for (Msg m : messages.descendingMap().values())
                    if (boxes.get(m.from).getString("UserId").equals(myId)) seen.addAll(m.to.keySet());
                JSONArray out = new JSONArray();
                for (String id : seen) {
                    String[] name = fullName(boxes.get(id)).split(" ", 2);
                    out.put(new JSONObject().put("UserName", address(boxes.get(id))).put("FirstName", name[0])
                            .put("LastName", name.length > 1 ? name[1] : ""));
                }
                return out;
            }
            case "User/SearchAccounts": {
                JSONArray out = new JSONArray();
                search:
                for (JSONObject u : users.values()) {
                    if (u.getBoolean("IsUnPublished") || !u.getBoolean("Active")) continue;
                    JSONObject o = profile(u);
                    String text = String.join(" ", o.getString("UserName"), o.getString("FirstName"), o.getString("LastName"),
                            o.getString("AccountName"), o.getString("AccountTitle")).toLowerCase(Locale.US);
                    for (String word : q.getOrDefault("keywords", "").toLowerCase(Locale.US).split("\\s+"))
                        if (!text.contains(word)) continue search;
                    out.put(o);
                }
                return out;
            }
            case "User/UpdateToken":
                if (q.getOrDefault("devicetoken", "").isEmpty()) throw new Fail(ITEM_MISSING);
                deviceTokens.put(myId, q.get("devicetoken"));
                return 1;
            case "Message/GetMailboxMessages":
            case "Message/GetMailboxSentMessages": {
                String after = q.getOrDefault("lastmessageid", "");
                if (!after.matches("\\d*")) throw new Fail(ITEM_MISSING);
                return mailboxMessages(myBox(me, q.get("mailboxid")), path.endsWith("SentMessages"),
                        after.isEmpty() ? 0 : Long.parseLong(after));
            }
            case "Message/post":
                return post(me, ex);
            case "Message/DeleteMessage": {
                String box = myBox(me, q.get("mailboxid"));
                Msg m = message(q.get("messageid"));
                boolean sender = m.from.equals(box) && !m.senderDeleted;
                Copy c = m.to.get(box);
                if (!sender && (c == null || c.gone)) throw new Fail(NOT_AUTHORIZED);
                if (sender) m.senderDeleted = true;
                if (c != null) c.gone = true;
                log(m, LocalDateTime.now(), "Deleted by " + address(boxes.get(box)));
                return "Success";
            }
            case "Message/MarkMessageAsRead": {
                String box = myBox(me, q.get("mailboxid"));
                Msg m = message(q.get("messageid"));
                Copy c = received(m, box);
                if ("true".equalsIgnoreCase(q.get("isread"))) {
                    markRead(m, c, address(boxes.get(box)), LocalDateTime.now());
                } else {
                    c.status = STATUS_SENT;
                    log(m, LocalDateTime.now(), "Marked unread by " + address(boxes.get(box)));
                }
                return "Success";
            }
            case "Message/UpdateMessageFlag": {
                String box = myBox(me, q.get("mailboxid"));
                Msg m = message(q.get("messageid"));
                Copy c = received(m, box);
                String reason = "1".equals(q.get("flagid")) ? "Spam" : "2".equals(q.get("flagid")) ? "Not My Message" : null;
                if (reason == null) throw new Fail(ITEM_MISSING);
                c.gone = true;
                log(m, LocalDateTime.now(), "Rejected by " + address(boxes.get(box)) + " (" + reason + ")");
                return "Success";
            }
            case "Message/GetMessageLog": {
                Msg m = participant(me, q.get("messageid"));
                JSONArray out = new JSONArray();
                for (String[] entry : m.log) out.put(new JSONObject().put("ActivityDate", entry[0]).put("ActivityMessage", entry[1]));
                return out;
            }
            default:
                throw new IllegalStateException(path);
        }
    }

    // multipart/form-data: a "Message" JSON part and one part per file (file1..N)
    private JSONObject post(JSONObject me, HttpExchange ex) throws IOException, JSONException, Fail {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String boundary = type.replaceFirst("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        Map<String, String[]> heads = new LinkedHashMap<>();
        Map<String, byte[]> parts = new LinkedHashMap<>();
        byte[] data = concat("\r\n".getBytes(ISO_8859_1), body);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(ISO_8859_1);
        for (int at = indexOf(data, delimiter, 0), next; at >= 0 && data.length > at + delimiter.length + 1
                && data[at + delimiter.length] != '-'; at = next) {
            int start = at + delimiter.length + 2, headEnd = indexOf(data, "\r\n\r\n".getBytes(ISO_8859_1), start);
            next = indexOf(data, delimiter, start);
            if (headEnd < 0 || next < 0) break;
            String head = new String(data, start, headEnd - start, ISO_8859_1);
            String name = head.replaceFirst("(?is).*\\bname=\"([^\"]*)\".*", "$1");
            String filename = head.matches("(?is).*filename=\".*") ? head.replaceFirst("(?is).*filename=\"([^\"]*)\".*", "$1") : null;
            String partType = head.matches("(?is).*content-type:.*")
                    ? head.replaceFirst("(?is).*content-type:\\s*([^\r\n;]+).*", "$1").trim() : "application/octet-stream";
            heads.put(name, new String[]{filename, partType});
            parts.put(name, Arrays.copyOfRange(data, headEnd + 4, next));
        }
        if (!parts.containsKey("Message")) throw new Fail(ITEM_MISSING);
        JSONObject in;
        try {
            in = new JSONObject(text(parts.get("Message")));
        } catch (JSONException e) {
            throw new Fail(ITEM_MISSING);
        }
        String from = myBox(me, in.optString("FromMailBoxId"));
        List<String> to = new ArrayList<>();
        for (String address : split(in.optString("EmailAddress"))) {
            JSONObject box = box(address);
            if (box == null) throw new Fail(RECIPIENT_NOT_FOUND);
            to.add(box.getString("MailBoxId"));
        }
        if (to.isEmpty()) throw new Fail(ITEM_MISSING);
        List<Att> atts = new ArrayList<>();
        for (Map.Entry<String, String[]> part : heads.entrySet())
            if (part.getValue()[0] != null)
                atts.add(attachment(part.getValue()[0], part.getValue()[1], parts.get(part.getKey())));
        Msg m = store(messages.isEmpty() ? 1 : messages.lastKey() + 1, from, to, in.optString("Body"), "",
                in.optString("Password"), in.optString("patientMedTunnelID"), in.optString("EmailAddress"), LocalDateTime.now(), atts);
        return view(m, from, true);
    }

    private Att viewAttachment(JSONObject me, Map<String, String> q) throws JSONException, Fail {
        Msg m = participant(me, q.get("messageid"));
        for (Att att : m.atts) {
            if (!String.valueOf(att.id).equals(q.get("attachmentid"))) continue;
            att.views++;
            att.viewedOn = ISO.format(LocalDateTime.now());
            log(m, LocalDateTime.now(), "Attachment " + att.name + " viewed by " + me.getString("UserName") + "@"
                    + accounts.get(me.getString("AccountId")).getString("AccountName"));
            return att;
        }
        throw new Fail(ITEM_MISSING);
    }

    private Msg store(long id, String from, List<String> to, String body, String subject, String password,
                      String patient, String emailAddress, LocalDateTime date, List<Att> atts) throws JSONException {
        Msg m = new Msg();
        m.id = id;
        m.from = from;
        for (String box : to) m.to.put(box, new Copy());
        // the parent is the previous message between the same mailboxes
        for (Msg earlier : messages.headMap(id, false).descendingMap().values()) {
            if (group(earlier).equals(group(m))) {
                m.parent = earlier.id;
                break;
            }
        }
        m.body = body; m.subject = subject; m.password = password; m.patient = patient; m.emailAddress = emailAddress;
        m.date = ISO.format(date);
        for (Att att : atts) m.atts.add(att);
        List<String> names = new ArrayList<>();
        for (String box : to) names.add(address(boxes.get(box)));
        log(m, date, "Sent by " + address(boxes.get(from)) + " to " + String.join(", ", names));
        messages.put(id, m);
        return m;
    }

    private Att attachment(String name, String type, byte[] data) {
        Att att = new Att();
        att.id = ++lastAttachmentId;
        att.name = name; att.type = type; att.data = data;
        return att;
    }

    private void markRead(Msg m, Copy c, String reader, LocalDateTime when) {
        c.status = STATUS_READ;
        c.views++;
        c.viewedOn = ISO.format(when);
        log(m, when, "Read by " + reader);
    }

    private static void log(Msg m, LocalDateTime when, String activity) {
        m.log.add(new String[]{SHOWN.format(when.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC)), activity});
    }

    private JSONArray mailboxMessages(String box, boolean sent, long after) throws JSONException {
        JSONArray out = new JSONArray();
        for (Msg m : messages.tailMap(after, false).values()) {
            Copy c = m.to.get(box);
            if (sent ? m.from.equals(box) && !m.senderDeleted : c != null && !c.gone) out.put(view(m, box, sent));
        }
        return out;
    }

    // a message as the mailbox sees it: a sent one shows the state of all its copies
    private JSONObject view(Msg m, String box, boolean sent) throws JSONException {
        JSONObject from = boxes.get(m.from), sender = users.get(from.getString("UserId"));
        List<String> ids = new ArrayList<>(), names = new ArrayList<>(), fullNames = new ArrayList<>();
        int status = STATUS_READ, views = 0;
        String viewedOn = "";
        for (Map.Entry<String, Copy> e : m.to.entrySet()) {
            JSONObject to = boxes.get(e.getKey());
            ids.add(to.getString("UserId"));
            names.add(address(to));
            fullNames.add(fullName(to));
            if (sent || e.getKey().equals(box)) {
                status = Math.min(status, e.getValue().status);
                views += e.getValue().views;
                if (e.getValue().viewedOn.compareTo(viewedOn) > 0) viewedOn = e.getValue().viewedOn;
            }
        }
        JSONArray atts = new JSONArray();
        for (Att att : m.atts)
            atts.put(new JSONObject().put("Id", "" + att.id).put("MessageId", "" + m.id).put("Name", att.id + "_" + att.name)
                    .put("DisplayName", att.name).put("Size", att.data.length).put("WasViewed", att.views > 0)
                    .put("ViewedOn", att.viewedOn).put("ViewCount", att.views).put("Location", "attachments/" + att.id));
        return new JSONObject().put("Id", "" + m.id).put("ParentMessageId", "" + m.parent).put("Status", status)
                .put("FromUserId", sender.getString("Id")).put("FromMailBoxId", m.from)
                .put("FromUserType", sender.getInt("UserTypeId")).put("FromUserName", address(from))
                .put("FromUserFullName", fullName(from))
                .put("FromUserAccountTitle", accounts.get(sender.getString("AccountId")).getString("AccountTitle"))
                .put("ToUserId", String.join(",", ids)).put("ToUserMailboxId", String.join(",", m.to.keySet()))
                .put("ToUserName", String.join(",", names)).put("ToUserFullName", String.join(",", fullNames))
                .put("EmailAddress", m.emailAddress).put("Password", m.password).put("Subject", m.subject)
                .put("PatientMedTunnelId", m.patient).put("Body", m.body).put("DateReceived", m.date)
                .put("DisplayDateReceived", SHOWN.format(LocalDateTime.parse(m.date)))
                .put("ViewCount", views).put("ViewedOn", viewedOn)
                .put("AttachmentCount", m.atts.size()).put("AttachmentNames", atts);
    }

    // a user's record with their account's fields, as User and SearchAccounts show it
    private JSONObject profile(JSONObject user) throws JSONException {
        JSONObject o = new JSONObject(user.toString()), account = accounts.get(user.getString("AccountId"));
        for (String key : new String[]{"AccountName", "AccountTitle", "City", "StateShortName", "ZipCode"})
            o.put(key, account.getString(key));
        o.remove("Password");
        return o;
    }

    private String myBox(JSONObject me, String boxId) throws JSONException, Fail {
        JSONObject box = boxes.get(boxId);
        if (box == null || !box.getString("UserId").equals(me.getString("Id"))) throw new Fail(MAILBOX_NOT_FOUND);
        return boxId;
    }

    private Msg message(String id) throws Fail {
        Msg m = id != null && id.matches("\\d+") ? messages.get(Long.parseLong(id)) : null;
        if (m == null) throw new Fail(NOT_AUTHORIZED);
        return m;
    }

    private Copy received(Msg m, String box) throws Fail {
        Copy c = m.to.get(box);
        if (c == null || c.gone) throw new Fail(NOT_AUTHORIZED);
        return c;
    }

    private Msg participant(JSONObject me, String messageId) throws JSONException, Fail {
        Msg m = message(messageId);
        for (String box : group(m))
            if (boxes.get(box).getString("UserId").equals(me.getString("Id"))) return m;
        throw new Fail(NOT_AUTHORIZED);
    }

    private static Set<String> group(Msg m) {
        Set<String> group = new TreeSet<>(m.to.keySet());
        group.add(m.from);
        return group;
    }

    // mailbox by address name@account, any case; null when unknown
    private JSONObject box(String address) throws JSONException {
        for (JSONObject b : boxes.values())
            if (address(b).equalsIgnoreCase(address.trim())) return b;
        return null;
    }

    private String address(JSONObject box) throws JSONException {
        JSONObject owner = users.get(box.getString("UserId"));
        return box.getString("UserName") + "@" + accounts.get(owner.getString("AccountId")).getString("AccountName");
    }

    private String fullName(JSONObject box) throws JSONException {
        JSONObject owner = users.get(box.getString("UserId"));
        return box.optString("FullName", owner.getString("FirstName") + " " + owner.getString("LastName"));
    }

    private static List<JSONObject> objects(JSONObject o, String key) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static List<String> split(String list) {
        List<String> out = new ArrayList<>();
        for (String s : list.split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    // the app's httpmime sends the Message part in ISO-8859-1; other clients send UTF-8
    private static String text(byte[] b) {
        try {
            return UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, ISO_8859_1);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        search:
        for (int i = Math.max(from, 0); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue search;
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
