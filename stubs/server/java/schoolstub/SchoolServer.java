/*
 * Stand-in for the school's servers, all on 127.0.0.1: the cloud gateway (the literal
 * https://<host>/gateway/... URLs, reached through the JVM's https proxy setting: a CONNECT proxy
 * tunnels them to a TLS front with a self-signed certificate for GATEWAY_HOSTS, made by keytool at
 * start, which a client trusts through getTrustContext(); token, user config, file system,
 * practice, platform and message system), the school server (schoolServerAddress:
 * classroom, interactions, files), the school web server (schoolWebAddress: list pages, see
 * SchoolPages) and the socket.io server (schoolSocketAddress, see SocketRelay).
 * Its data comes from stubs/server/school-data.json; what the app posts is kept in memory.
 */
package schoolstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SchoolServer {
    public static final String DEFAULT_DATA = "stubs/server/school-data.json";
    /** The host names of the app's gateway literals, which the TLS front's certificate lists. */
    static final String[] GATEWAY_HOSTS = {"api.classroom-host.example", "api.classroom.example",
            "api.school-service.example", "cloud.edu.example", "cloud.example", "cloud.school-portal.example",
            "cloud.school.example", "edu-platform.example", "files.school-gateway.example", "platform.example"};

    private final File dataFile;
    private final int wantedPort;
    private final int wantedSocketPort;
    private HttpServer http;
    private HttpsServer https;
    private ServerSocket tunnels;
    private KeyStore keys;
    private SSLContext trustContext;
    private ExecutorService pool;
    private SocketRelay socket;
    private SchoolPages pages;

    /** The whole store: the data file plus what the app posted (records, notes, logs, ...). */
    private JSONObject store;
    private final Map<String, byte[]> fileBytes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, byte[][]> chunkSessions = new HashMap<>();
    private int nextId = 1;

    public SchoolServer() {
        this(new File(System.getProperty("schoolstub.data", DEFAULT_DATA)), 0, 0);
    }

    public SchoolServer(File dataFile) {
        this(dataFile, 0, 0);
    }

    /** Ports 0 = any free port. */
    public SchoolServer(File dataFile, int httpPort, int socketPort) {
        this.dataFile = dataFile;
        this.wantedPort = httpPort;
        this.wantedSocketPort = socketPort;
    }

    public synchronized SchoolServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), wantedPort), 0);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(certificate()));
        https.setExecutor(pool);
        https.createContext("/", this::handle);
        tunnels = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        int socketPort = wantedSocketPort != 0 ? wantedSocketPort : freePort();
        load();
        pages = new SchoolPages(this);
        http.start();
        https.start();
        pool.execute(this::acceptTunnels);
        socket = new SocketRelay(this, socketPort);
        socket.start();
        return this;
    }

    public void stop() {
        if (socket != null) socket.stop();
        if (tunnels != null) close(tunnels);
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        if (pool != null) pool.shutdownNow();
        socket = null;
        http = null;
        https = null;
        tunnels = null;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public int getSocketPort() {
        return socket.getPort();
    }

    /** The CONNECT proxy for the gateway literals (https.proxyHost 127.0.0.1, https.proxyPort this). */
    public int getHttpsProxyPort() {
        return tunnels.getLocalPort();
    }

    /** A client context that trusts the TLS front's certificate alone. */
    public SSLContext getTrustContext() {
        return trustContext;
    }

    /** schoolServerAddress and schoolWebAddress as the user config hands them out. */
    public String getAddress() {
        return "http://127.0.0.1:" + getPort();
    }

    /** schoolSocketAddress as the user config hands it out. */
    public String getSocketAddress() {
        return "http://127.0.0.1:" + getSocketPort();
    }

    /**
     * The live store, for tests: users, classes, files (meta), interactions, tasks (answers),
     * wrongQuestions, recommends (answers) from the data file, and the posted "records", "notes",
     * "logs", "attendance" and "socketLog". Read it inside synchronized (server).
     */
    public synchronized JSONObject getStore() {
        return store;
    }

    public synchronized byte[] getFileBytes(String id) {
        return fileBytes.get(id);
    }

    public boolean isOnline(String userId) {
        return socket.isOnline(userId);
    }

    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 0 ? args[0] : DEFAULT_DATA);
        final SchoolServer server = new SchoolServer(data, args.length > 1 ? Integer.parseInt(args[1]) : 0,
                args.length > 2 ? Integer.parseInt(args[2]) : 0).start();
        System.out.println("school stand-in: http " + server.getPort() + " (" + server.getAddress() + "), socket.io "
                + server.getSocketPort());
        System.out.println("gateway URLs through: -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort="
                + server.getHttpsProxyPort() + ", trusting this certificate:\n-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(server.keys.getCertificate("gateway")
                .getEncoded()) + "\n-----END CERTIFICATE-----");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- data

    private void load() throws IOException {
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        store = JSON.parseObject(text.replace("{server}", getAddress()));
        for (String key : new String[]{"records", "notes", "logs", "attendance", "socketLog"}) {
            if (store.getJSONArray(key) == null) store.put(key, new JSONArray());
        }
        fileBytes.clear();
        tokens.clear();
        chunkSessions.clear();
        for (Object o : store.getJSONArray("files")) {
            JSONObject f = (JSONObject) o;
            byte[] bytes;
            if (f.containsKey("png")) {
                bytes = png(f.getString("png"), f.getIntValue("width") > 0 ? f.getIntValue("width") : 96,
                        f.getIntValue("height") > 0 ? f.getIntValue("height") : 72);
            } else if (f.containsKey("zip")) {
                bytes = zip(f.getJSONObject("zip"));
            } else {
                bytes = f.getString("text").getBytes(StandardCharsets.UTF_8);
            }
            f.put("size", bytes.length);
            f.put("state", 1);
            fileBytes.put(f.getString("id"), bytes);
        }
        for (Object o : list("records")) markRecord((JSONObject) o);
    }

    JSONArray list(String key) {
        return store.getJSONArray(key);
    }

    static JSONObject find(JSONArray array, String key, String value) {
        if (array == null || value == null) return null;
        for (Object o : array) {
            if (value.equals(((JSONObject) o).getString(key))) return (JSONObject) o;
        }
        return null;
    }

    JSONObject user(String id) {
        return find(list("users"), "id", id);
    }

    JSONObject classOf(JSONObject user) {
        return user == null ? null : find(list("classes"), "id", user.getString("classId"));
    }

    String newId(String prefix) {
        return prefix + "-" + (nextId++);
    }

    private JSONObject addFile(String filename, byte[] bytes, String userId, int state) {
        JSONObject f = new JSONObject();
        f.put("id", newId("file"));
        f.put("filename", filename);
        f.put("size", bytes.length);
        f.put("state", state);
        f.put("userid", userId);
        list("files").add(f);
        fileBytes.put(f.getString("id"), bytes);
        return f;
    }

    /** A file as NoteModel reads it. */
    private static JSONObject noteModel(JSONObject f) {
        JSONObject n = new JSONObject();
        for (String k : new String[]{"id", "size", "state", "userid", "filename"}) n.put(k, f.get(k));
        return n;
    }

    /** The records a student has for one interaction (SelectItemModel.recordList). */
    List<JSONObject> records(String interactionId, String studentId) {
        List<JSONObject> out = new ArrayList<>();
        for (Object o : list("records")) {
            JSONObject r = (JSONObject) o;
            if ((interactionId == null || interactionId.equals(r.getString("interactionId")))
                    && studentId.equals(r.getString("creatorId"))) out.add(r);
        }
        return out;
    }

    /** right: the choice matches the interaction's answerText (choice questions only). */
    private void markRecord(JSONObject record) {
        JSONObject ia = find(list("interactions"), "id", record.getString("interactionId"));
        if (ia != null && ia.getBooleanValue("choiceType") && ia.getString("answerText") != null) {
            record.put("right", sameChoice(record.getString("interactionContent"), ia.getString("answerText")));
        }
    }

    /** "A,C" and "C,A" are the same choice. */
    static boolean sameChoice(String a, String b) {
        return a != null && b != null && keys(a).equals(keys(b));
    }

    private static TreeSet<String> keys(String s) {
        TreeSet<String> set = new TreeSet<>();
        for (String k : s.split(",")) if (!k.trim().isEmpty()) set.add(k.trim());
        return set;
    }

    /** Drops the files the app blanked (fileId "") because the student removed them. */
    private static JSONArray keptFiles(JSONArray files) {
        JSONArray out = new JSONArray();
        if (files != null) {
            for (Object o : files) {
                String id = ((JSONObject) o).getString("fileId");
                if (id != null && !id.isEmpty()) out.add(o);
            }
        }
        return out;
    }

    /**
     * One question's answer as AnswerListModel reads it: the stored answer (or a blank one),
     * the question's own fields, and the marking: a choice is marked against questionResult, a
     * subjective answer takes the teacher's mark when there is one.
     */
    static JSONObject answerFor(String idPrefix, JSONObject question, JSONObject stored, JSONObject mark) {
        JSONObject a = stored == null ? new JSONObject() : copy(stored);
        if (a.getString("id") == null) a.put("id", idPrefix + ":" + question.getString("questionId"));
        a.put("questionId", question.getString("questionId"));
        a.put("orderNum", question.getIntValue("questionNumber"));
        for (String k : new String[]{"questionContent", "questionResult", "analysis", "questionTypeCode",
                "questionTypeName", "questionScore", "choiceType", "multiple"}) {
            a.put(k, question.get(k));
        }
        if (a.get("answerFileList") == null) a.put("answerFileList", new JSONArray());
        if (a.get("answerScoreFileList") == null) a.put("answerScoreFileList", new JSONArray());
        if (stored == null) {
            a.put("resultType", 0);
            a.put("isFinish", false);
            return a;
        }
        a.put("isFinish", true);
        if (question.getBooleanValue("choiceType")) {
            boolean right = sameChoice(a.getString("examineeAnswer"), question.getString("questionResult"));
            a.put("hookLevel", right ? 3 : 1);
            a.put("score", right ? question.getDoubleValue("questionScore") : 0);
            a.put("checkResultType", right ? "right" : "wrong");
            a.put("resultType", 2);
        } else if (mark != null) {
            a.putAll(mark);
            a.put("resultType", 2);
        } else {
            a.put("resultType", a.containsKey("hookLevel") ? 2 : 1);
        }
        return a;
    }

    /** The answers of one student to a task, one per question in question order. */
    JSONArray taskAnswers(JSONObject task, String studentId) {
        JSONArray stored = task.getJSONObject("answers").getJSONArray(studentId);
        JSONObject marks = task.getJSONObject("marks");
        JSONArray out = new JSONArray();
        for (Object o : task.getJSONArray("questions")) {
            JSONObject q = (JSONObject) o;
            JSONObject mine = stored == null ? null : find(stored, "questionId", q.getString("questionId"));
            out.add(answerFor(task.getString("id"), q, mine, marks == null ? null : marks.getJSONObject(q.getString("questionId"))));
        }
        return out;
    }

    boolean answered(JSONObject task, String studentId) {
        return task.getJSONObject("answers").getJSONArray(studentId) != null;
    }

    /** Score and full score of a student's task. */
    double[] taskScore(JSONObject task, String studentId) {
        double score = 0, full = 0;
        for (Object o : taskAnswers(task, studentId)) {
            JSONObject a = (JSONObject) o;
            score += a.getDoubleValue("score");
            full += a.getDoubleValue("questionScore");
        }
        return new double[]{score, full};
    }

    static JSONObject copy(JSONObject o) {
        return JSON.parseObject(o.toJSONString());
    }

    // ---------------------------------------------------------------- socket events

    /** Follows the teacher's start (1) and end (2) of class, for the start-class check. */
    synchronized void classMessage(JSONObject message) {
        list("socketLog").add(message);
        JSONObject content = null;
        try {
            content = JSON.parseObject(message.getString("content"));
        } catch (RuntimeException notJson) {
            // connect/disconnect notices and plain texts have no ImContent
        }
        if (content == null) return;
        String classId = content.getString("classroomId") != null ? content.getString("classroomId") : message.getString("type");
        JSONObject cls = find(list("classes"), "id", classId);
        if (cls == null || !cls.getString("teacherId").equals(message.getString("fromId"))) return;
        int type = content.getIntValue("classroomType");
        if (type == 1) cls.put("running", true);
        if (type == 2) cls.put("running", false);
    }

    /** A teacher who leaves ends the class. */
    synchronized void userLeft(String userId) {
        for (Object o : list("classes")) {
            JSONObject cls = (JSONObject) o;
            if (cls.getString("teacherId").equals(userId)) cls.put("running", false);
        }
    }

    // ---------------------------------------------------------------- HTTP

    static final class Req {
        String method;
        String path;
        String[] seg;
        String contentType;
        String range;
        String bearer;
        final Map<String, String> query = new HashMap<>();
        byte[] body;
        String user;

        JSONObject json() {
            JSONObject o = body.length == 0 ? null : JSON.parseObject(new String(body, StandardCharsets.UTF_8));
            return o == null ? new JSONObject() : o;
        }
    }

    static final class Resp {
        int status = 200;
        String type;
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            // Through the tunnel the URI is /gateway/..., through an http proxy absolute: only its path counts.
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/gateway/")) path = path.substring("/gateway".length());
            if (path.startsWith("/interactive-classroom/")) path = path.substring("/interactive-classroom".length());
            r.path = path;
            r.seg = path.substring(1).split("/");
            r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            r.range = ex.getRequestHeaders().getFirst("Range");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            r.bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            r.query.putAll(form(ex.getRequestURI().getRawQuery()));
            try (InputStream in = ex.getRequestBody()) {
                r.body = readAll(in);
            }
            synchronized (this) {
                resp = route(r);
            }
        } catch (Exception e) {
            resp = json(500, fail(500, "服务器错误：" + e));
        }
        ex.getResponseHeaders().set("Content-Type", resp.type);
        for (Map.Entry<String, String> h : resp.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
        if (resp.body.length > 0) ex.getResponseBody().write(resp.body);
        ex.close();
    }

    private Resp route(Req r) throws IOException {
        String p = r.path;
        String last = r.seg[r.seg.length - 1];
        boolean get = r.method.equals("GET"), post = r.method.equals("POST"), put = r.method.equals("PUT");

        // Open: the token request, file contents (images, downloads) and the web pages.
        if (post && p.equals("/auth/oauth/token")) return token(r);
        if (get && (p.startsWith("/filesystem/api/data/original/") || p.startsWith("/filesystem/api/image/thumbnail/")
                || p.startsWith("/mobile/files/"))) {
            return fileContent(r, last);
        }
        if (get && SchoolPages.NAMES.contains(p.substring(1))) {
            return new Resp(200, "text/html;charset=UTF-8", pages.page(p.substring(1), r.query.get("userId")).getBytes(StandardCharsets.UTF_8));
        }

        r.user = r.bearer == null ? null : tokens.get(r.bearer);
        if (r.user == null) return json(401, fail(401, "登录已失效，请重新登录"));

        if (get && p.startsWith("/mobile/configs/users/")) return userConfig(r, last);
        if (get && p.startsWith("/mobile/classrooms/param/")) return startClassCheck(last);
        if (post && p.equals("/mobile/classrooms/students")) return startClassFeedback(r);
        if (post && p.equals("/mobile/interactions/records")) return saveRecord(r);
        if (get && p.startsWith("/mobile/interactions/")) return interaction(r, last);
        if (post && p.equals("/mobile/notes")) return saveNote(r);
        if (post && p.equals("/mobile/files")) return uploadFiles(r);
        if (get && p.startsWith("/msgsystem/api/message/unreadcount/")) return unread(r.seg[4]);
        if ((post || put) && p.equals("/platform/mobile/userlog")) return log(r, post ? "login" : "logout");
        if (post && p.equals("/platform/mobile/users/update")) return updateUser(r);
        if (post && p.equals("/platform/mobile/users/resetPassWord")) return resetPassword(r);
        if (get && p.equals("/platform/mobile/apk/param")) return apkParam(r);
        if (post && p.equals("/filesystem/api/upload/chunkupload")) return chunkUpload(r);
        if (get && p.startsWith("/filesystem/api/file/update/")) return makeFilePermanent(last);
        if (get && p.startsWith("/filesystem/api/file/detail/")) return fileDetail(last);
        if (post && p.equals("/practice/mobile/taskinfos/answers")) return saveTaskAnswers(r);
        if (put && p.startsWith("/practice/mobile/taskinfos/answerresults/")) return saveWrongAnswer(r, last);
        if (get && p.startsWith("/practice/mobile/taskinfos/")) return taskInfo(r, last);
        if (get && p.startsWith("/practice/mobile/wrongquestions/")) return wrongQuestion(last);
        if (get && p.startsWith("/practice/mobile/recommends/questions/")) return recommendQuestion(r, last);
        if (put && p.startsWith("/practice/mobile/recommends/questions/")) return saveRecommendAnswer(r, last);
        return json(404, fail(404, "没有这个接口：" + r.method + " " + p));
    }

    // ---------------------------------------------------------------- endpoints

    /** OAuth password grant; a wrong account or password gives code and message (TokenModel). */
    private Resp token(Req r) {
        Map<String, String> f = form(new String(r.body, StandardCharsets.UTF_8));
        JSONObject o = new JSONObject();
        if (!"password".equals(f.get("grant_type"))) {
            o.put("code", "400");
            o.put("error", "unsupported_grant_type");
            o.put("message", "不支持的授权方式");
            o.put("error_description", o.getString("message"));
            return json(200, o);
        }
        JSONObject u = find(list("users"), "logonName", f.get("username"));
        if (u == null || !u.getString("password").equals(f.get("password"))) {
            o.put("code", "400");
            o.put("error", "invalid_grant");
            o.put("message", "用户名或密码错误");
            o.put("error_description", o.getString("message"));
            return json(200, o);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.getString("id"));
        o.put("access_token", token);
        o.put("token_type", "bearer");
        o.put("refresh_token", UUID.randomUUID().toString());
        o.put("expires_in", 43199);
        o.put("scope", "server");
        return json(200, o);
    }

    /** UserInfo of the token's user; the last path part is the account type (2 = student). */
    private Resp userConfig(Req r, String type) {
        JSONObject u = user(r.user);
        if (!type.equals(u.getString("type"))) return json(200, fail(1, "该账号不能登录此客户端"));
        JSONObject cls = classOf(u);
        JSONObject d = new JSONObject();
        d.put("id", u.getString("id"));
        d.put("logonName", u.getString("logonName"));
        d.put("userName", u.getString("userName"));
        d.put("contactNumber", u.getString("contactNumber"));
        d.put("accountAvatar", u.getString("accountAvatar"));
        d.put("className", cls == null ? "" : cls.getString("name"));
        d.put("schoolName", store.getJSONObject("school").getString("name"));
        d.put("schoolServerAddress", getAddress());
        d.put("schoolWebAddress", getAddress());
        d.put("schoolSocketAddress", getSocketAddress());
        return ok(d, "获取成功");
    }

    /** ClassModel of the student's class while its teacher holds it, data null otherwise. */
    private Resp startClassCheck(String studentId) {
        JSONObject cls = classOf(user(studentId));
        if (cls == null || !cls.getBooleanValue("running")) return ok(null, "当前没有正在上的课");
        JSONObject teacher = user(cls.getString("teacherId"));
        JSONObject d = new JSONObject();
        d.put("id", cls.getString("id"));
        d.put("creatorId", teacher.getString("id"));
        d.put("creator", teacher.getString("userName"));
        d.put("photoUrl", getAddress() + "/filesystem/api/image/thumbnail/" + teacher.getString("accountAvatar"));
        return ok(d, "正在上课");
    }

    private Resp startClassFeedback(Req r) {
        JSONObject b = r.json();
        if (find(list("classes"), "id", b.getString("classroomId")) == null) return json(200, fail(1, "班级不存在"));
        b.put("time", System.currentTimeMillis());
        list("attendance").add(b);
        return ok(null, "上课反馈成功");
    }

    /** SelectItemModel with the asking student's records; an interaction without options or files lists none. */
    private Resp interaction(Req r, String id) {
        JSONObject ia = find(list("interactions"), "id", id);
        if (ia == null) return json(200, fail(1, "互动不存在"));
        JSONObject d = copy(ia);
        if (d.get("optionList") == null) d.put("optionList", new JSONArray());
        if (d.get("fileList") == null) d.put("fileList", new JSONArray());
        String student = r.query.containsKey("studentId") ? r.query.get("studentId") : r.user;
        d.put("recordList", records(id, student));
        return ok(d, "获取成功");
    }

    /** An answer or a changed answer (InterActionHttp or StudentAnswer JSON): one per student and interaction. */
    private Resp saveRecord(Req r) {
        JSONObject b = r.json();
        if (b.getString("creatorId") == null) b.put("creatorId", r.user);
        String id = b.getString("interactionId");
        b.put("fileList", keptFiles(b.getJSONArray("fileList"))); // listed as a list, empty when none
        markRecord(b);
        if (id != null) {
            for (JSONObject old : records(id, b.getString("creatorId"))) list("records").remove(old);
        }
        b.put("time", System.currentTimeMillis());
        list("records").add(b);
        return ok(null, "提交成功");
    }

    private Resp saveNote(Req r) {
        JSONObject b = r.json();
        if (!fileBytes.containsKey(b.getString("noteFileId"))) return json(200, fail(1, "笔记文件不存在"));
        if (b.getString("creatorId") == null) b.put("creatorId", r.user);
        b.put("time", System.currentTimeMillis());
        list("notes").add(b);
        return ok(null, "笔记保存成功");
    }

    /** Multipart upload to the school server: every "file" part becomes a file (IdModel list). */
    private Resp uploadFiles(Req r) {
        JSONArray ids = new JSONArray();
        String path = null;
        List<Part> parts = multipart(r.contentType, r.body);
        for (Part part : parts) if (part.name.equals("path")) path = part.text();
        for (Part part : parts) {
            if (!part.name.equals("file")) continue;
            JSONObject f = addFile(part.filename, part.data, r.user, 1);
            f.put("path", path);
            JSONObject idModel = new JSONObject();
            idModel.put("id", f.getString("id"));
            idModel.put("dataName", part.filename);
            ids.add(idModel);
        }
        if (ids.isEmpty()) return json(200, fail(1, "没有上传文件"));
        return ok(ids, "上传成功");
    }

    /** UnreadModel: success is code 1. */
    private Resp unread(String userId) {
        int n = 0;
        for (Object o : list("messages")) {
            JSONObject m = (JSONObject) o;
            if (userId.equals(m.getString("toId")) && !m.getBooleanValue("read")) n++;
        }
        JSONObject o = new JSONObject();
        o.put("code", 1);
        o.put("message", "查询成功");
        o.put("data", n);
        return json(200, o);
    }

    private Resp log(Req r, String kind) {
        JSONObject b = r.json();
        b.put("kind", kind);
        b.put("time", System.currentTimeMillis());
        list("logs").add(b);
        return ok(null, "日志已记录");
    }

    /** ModifyPhone {value, userId, type}: type 1 = value is an avatar file id, type 2 = a phone number. */
    private Resp updateUser(Req r) {
        JSONObject b = r.json();
        JSONObject u = user(r.user);
        if (b.getString("userId") != null && !b.getString("userId").equals(r.user)) return json(200, fail(1, "不能修改其他用户"));
        String value = b.getString("value");
        int type = b.getIntValue("type");
        if (type == 1) {
            if (!fileBytes.containsKey(value)) return json(200, fail(1, "头像文件不存在"));
            u.put("accountAvatar", value);
            return ok(null, "头像修改成功");
        }
        if (type == 2) {
            if (value == null || !value.matches("1\\d{10}")) return json(200, fail(1, "手机号格式不正确"));
            u.put("contactNumber", value);
            return ok(null, "手机号修改成功");
        }
        return json(200, fail(1, "未知的修改类型"));
    }

    /** ModifyPsd {userId, logonName, oldPassword, newPassword, confirmPassword}: the old password must match,
     *  the new one must be given twice the same. */
    private Resp resetPassword(Req r) {
        JSONObject b = r.json();
        JSONObject u = user(r.user);
        if (b.getString("userId") != null && !b.getString("userId").equals(r.user)) return json(200, fail(1, "不能修改其他用户"));
        if (b.getString("logonName") != null && !b.getString("logonName").equals(u.getString("logonName"))) return json(200, fail(1, "账号不一致"));
        String oldPwd = b.getString("oldPassword"), newPwd = b.getString("newPassword"), confirm = b.getString("confirmPassword");
        if (!u.getString("password").equals(oldPwd)) return json(200, fail(1, "原密码错误"));
        if (newPwd == null || newPwd.isEmpty()) return json(200, fail(1, "新密码不能为空"));
        if (!newPwd.equals(confirm)) return json(200, fail(1, "两次密码不一致"));
        u.put("password", newPwd);
        return ok(null, "密码修改成功");
    }

    /** BaseListDataModel<ApkUpdateInfo>: the newest version for the asked os, device and file type. */
    private Resp apkParam(Req r) {
        JSONObject v = store.getJSONObject("appVersion");
        JSONArray data = new JSONArray();
        boolean fits = true;
        for (String k : new String[]{"osType", "deviceType", "fileType"}) {
            if (r.query.containsKey(k) && !r.query.get(k).equals(v.getString(k))) fits = false;
        }
        if (fits) {
            JSONObject info = new JSONObject();
            info.put("versionCode", v.getIntValue("versionCode"));
            info.put("vname", v.getString("vname"));
            info.put("url", getAddress() + "/filesystem/api/data/original/" + v.getString("fileId"));
            info.put("fileSize", String.valueOf(fileBytes.get(v.getString("fileId")).length));
            data.add(info);
        }
        JSONObject o = new JSONObject();
        o.put("code", 0);
        o.put("message", "获取成功");
        o.put("data", data);
        return json(200, o);
    }

    /** Chunks of one sessionId are put together into a file once all have come (NoteModel, code 1). */
    private Resp chunkUpload(Req r) {
        Map<String, Part> parts = new HashMap<>();
        for (Part part : multipart(r.contentType, r.body)) parts.put(part.name, part);
        String session = parts.get("sessionId").text();
        int chunks = Integer.parseInt(parts.get("chunks").text());
        int chunk = Integer.parseInt(parts.get("chunk").text());
        byte[][] got = chunkSessions.get(session);
        if (got == null) chunkSessions.put(session, got = new byte[chunks][]);
        got[chunk] = parts.get("file").data;
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] b : got) {
            if (b == null) {
                JSONObject n = new JSONObject();
                n.put("state", 0);
                n.put("size", all.size());
                return fileOk(n, "分片已接收");
            }
            all.write(b, 0, b.length);
        }
        chunkSessions.remove(session);
        String owner = parts.containsKey("userId") ? parts.get("userId").text() : r.user;
        return fileOk(noteModel(addFile(parts.get("file").filename, all.toByteArray(), owner, 0)), "上传成功");
    }

    private Resp makeFilePermanent(String id) {
        JSONObject f = find(list("files"), "id", id);
        if (f == null) return json(200, fail(404, "文件不存在"));
        f.put("state", 1);
        return fileOk(noteModel(f), "文件已永久保存");
    }

    private Resp fileDetail(String id) {
        JSONObject f = find(list("files"), "id", id);
        if (f == null) return json(200, fail(404, "文件不存在"));
        return fileOk(noteModel(f), "获取成功");
    }

    private Resp fileContent(Req r, String id) throws IOException {
        JSONObject f = find(list("files"), "id", id);
        if (f == null) return json(404, fail(404, "文件不存在"));
        byte[] bytes = fileBytes.get(id);
        String name = f.getString("filename");
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".txt") ? "text/plain;charset=UTF-8"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        Resp resp = new Resp(200, type, bytes);
        resp.headers.put("Content-Disposition", "attachment; filename=\"" + URLEncoder.encode(name, "UTF-8") + "\"");
        if (r.range != null && r.range.matches("bytes=\\d+-")) {
            int from = Integer.parseInt(r.range.substring(6, r.range.length() - 1));
            resp.status = 206;
            resp.body = Arrays.copyOfRange(bytes, Math.min(from, bytes.length), bytes.length);
            resp.headers.put("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        return resp;
    }

    /** WorkModel: the paper and the student's answers, one per question. */
    private Resp taskInfo(Req r, String id) {
        JSONObject task = find(list("tasks"), "id", id);
        if (task == null) return json(200, fail(1, "作业不存在"));
        String student = r.query.containsKey("studentId") ? r.query.get("studentId") : r.user;
        JSONObject u = user(student);
        JSONObject relation = new JSONObject();
        relation.put("studentId", student);
        relation.put("studentName", u == null ? "" : u.getString("userName"));
        relation.put("studentAvatar", u == null ? "" : u.getString("accountAvatar"));
        relation.put("answerResultList", taskAnswers(task, student));
        JSONObject d = new JSONObject();
        d.put("id", task.getString("id"));
        d.put("paperId", task.getString("paperId"));
        d.put("title", task.getString("title"));
        d.put("paperQuestions", task.getJSONArray("questions"));
        d.put("taskStudentRelationList", new JSONArray(Arrays.<Object>asList(relation)));
        return ok(d, "获取成功");
    }

    /** AnswerResult: the whole paper's answers of one student replace the earlier ones. */
    private Resp saveTaskAnswers(Req r) {
        JSONObject b = r.json();
        JSONObject task = find(list("tasks"), "id", b.getString("businessId"));
        if (task == null) task = find(list("tasks"), "id", b.getString("businessGroupId"));
        if (task == null) return json(200, fail(1, "作业不存在"));
        JSONArray answers = new JSONArray();
        for (Object o : b.getJSONArray("answerResultList")) {
            JSONObject a = (JSONObject) o;
            a.put("answerFileList", keptFiles(a.getJSONArray("answerFileList")));
            a.remove("canvasBase64");
            answers.add(a);
        }
        task.getJSONObject("answers").put(b.getString("respondentsId") != null ? b.getString("respondentsId") : r.user, answers);
        return ok(null, "作业提交成功");
    }

    /** WrongJobModel: the question and the student's answer with the teacher's marking. */
    private Resp wrongQuestion(String id) {
        JSONObject wq = find(list("wrongQuestions"), "id", id);
        if (wq == null) return json(200, fail(1, "错题不存在"));
        JSONObject d = new JSONObject();
        d.put("paperQuestion", wq.getJSONObject("paperQuestion"));
        d.put("answerResult", answerFor(id, wq.getJSONObject("paperQuestion"), wq.getJSONObject("answerResult"), null));
        return ok(d, "获取成功");
    }

    /** WrongAnswerModel: the redone note and pictures replace the stored ones. */
    private Resp saveWrongAnswer(Req r, String id) {
        JSONObject wq = find(list("wrongQuestions"), "id", id);
        if (wq == null) return json(200, fail(1, "错题不存在"));
        JSONObject b = r.json();
        JSONObject a = wq.getJSONObject("answerResult");
        a.put("canvasId", b.getString("canvasId"));
        a.put("canvasHeight", b.getIntValue("canvasHeight"));
        a.put("answerFileList", keptFiles(b.getJSONArray("answerFileList")));
        a.put("redone", true);
        return ok(null, "错题保存成功");
    }

    /** WrongJobModel for a recommended question: the student's answer, or a blank one. */
    private Resp recommendQuestion(Req r, String id) {
        JSONObject rec = find(list("recommends"), "id", id);
        if (rec == null || rec.getJSONObject("paperQuestion") == null) return json(200, fail(1, "推荐题不存在"));
        JSONObject d = new JSONObject();
        d.put("paperQuestion", rec.getJSONObject("paperQuestion"));
        d.put("answerResult", answerFor(id, rec.getJSONObject("paperQuestion"), rec.getJSONObject("answers").getJSONObject(r.user), null));
        return ok(d, "获取成功");
    }

    /** AnswerListModel of a recommended question. */
    private Resp saveRecommendAnswer(Req r, String id) {
        JSONObject rec = find(list("recommends"), "id", id);
        if (rec == null || rec.getJSONObject("paperQuestion") == null) return json(200, fail(1, "推荐题不存在"));
        JSONObject b = r.json();
        b.put("answerFileList", keptFiles(b.getJSONArray("answerFileList")));
        b.remove("canvasBase64");
        rec.getJSONObject("answers").put(r.user, b);
        return ok(null, "提交成功");
    }

    // ---------------------------------------------------------------- helpers

    /** BaseModel / BaseListModel with code 0. */
    private static Resp ok(Object data, String message) {
        JSONObject o = new JSONObject();
        o.put("code", 0);
        o.put("message", message);
        o.put("data", data);
        return json(200, o);
    }

    /** File-system answers: success is code 1 (Constants.CODE_FILE_SUCCESS). */
    private static Resp fileOk(Object data, String message) {
        JSONObject o = new JSONObject();
        o.put("code", 1);
        o.put("message", message);
        o.put("data", data);
        return json(200, o);
    }

    private static JSONObject fail(int code, String message) {
        JSONObject o = new JSONObject();
        o.put("code", code);
        o.put("message", message);
        return o;
    }

    private static Resp json(int status, JSONObject o) {
        return new Resp(status, "application/json;charset=UTF-8", o.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) return map;
        try {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }

    static final class Part {
        String name;
        String filename;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"((?:[^\"\\\\]|\\\\.)*)\"");

    static List<Part> multipart(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<>();
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headerEnd + 4);
            if (headerEnd < 0 || next < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            Matcher m = NAME.matcher(headers);
            part.name = m.find() ? m.group(1) : "";
            m = FILENAME.matcher(headers);
            part.filename = m.find() ? m.group(1).replace("\\\"", "\"") : null;
            part.data = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            parts.add(part);
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static byte[] png(String color, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(color).getRGB();
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] zip(JSONObject entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue().toString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /**
     * A self-signed certificate for GATEWAY_HOSTS, made by the JDK's keytool in a temp dir; the
     * server context for the TLS front, and trustContext for clients.
     */
    private SSLContext certificate() throws IOException {
        File dir = Files.createTempDirectory("schoolstub").toFile();
        File file = new File(dir, "gateway.p12");
        char[] pass = "schoolstub".toCharArray();
        try {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "gateway", "-keyalg", "EC", "-validity", "2", "-dname", "CN=" + GATEWAY_HOSTS[0],
                    "-ext", "SAN=dns:" + String.join(",dns:", GATEWAY_HOSTS), "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", new String(pass)).redirectErrorStream(true).start();
            byte[] out = readAll(keytool.getInputStream());
            if (keytool.waitFor() != 0) throw new IOException("keytool: " + new String(out, StandardCharsets.UTF_8));
            keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                keys.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            SSLContext server = SSLContext.getInstance("TLS");
            server.init(kmf.getKeyManagers(), null, null);
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("gateway", keys.getCertificate("gateway"));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            trustContext = SSLContext.getInstance("TLS");
            trustContext.init(null, tmf.getTrustManagers(), null);
            return server;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        } finally {
            file.delete();
            dir.delete();
        }
    }

    /** The https proxy: each CONNECT is answered and piped to the TLS front, whatever host it names. */
    private void acceptTunnels() {
        try {
            while (true) {
                Socket client = tunnels.accept();
                pool.execute(() -> tunnel(client));
            }
        } catch (IOException | RuntimeException closed) {
            // stop() closed it
        }
    }

    private void tunnel(Socket client) {
        try {
            InputStream in = client.getInputStream();
            for (int head = 0, c; head != 0x0d0a0d0a; head = head << 8 | c) {
                if ((c = in.read()) < 0) throw new IOException("no request head");
            }
            Socket front = new Socket(InetAddress.getByName("127.0.0.1"), https.getAddress().getPort());
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            pool.execute(() -> pipe(front, client));
            pipe(client, front);
        } catch (IOException | RuntimeException e) {
            close(client);
        }
    }

    /** Copies one way until either side ends, then closes both. */
    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (IOException closed) {
            // the other way closed them
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }
}
