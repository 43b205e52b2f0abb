/*
 * Stand-in for the analysis system ("whjk") and, on the same server, the Dunhua route.
 * Written from this app's callers only:
 *   app/remote/api/RemoteApi.java, com/example/activities/LoginActivityWhjk.java,
 *   com/example/activities/FileListActivity.java (uploadZip), com/example/util/FileZipper.java,
 *   app/remote/upload/TestDataSubmitter.java, app/remote/upload/TestDataMapper.java,
 *   com/example/domain/xyc/TestData.java, app/upload/json/GsonProvider.java.
 *
 * Routes (all answer HTTP 200 with JSON {"status":int,"msg":String,"data":...}, because the app
 * reads response.body() without checking the HTTP code on login and upload):
 *   POST /low_strain/login   form fields userName, password
 *        right: status 0, data = user name, fresh token in response header X-Authorization-With
 *        601 用户名或密码错误 (wrong name or password), 602 用户名或密码为空 (a field missing/blank)
 *   POST /low_strain/upload  multipart/form-data, part "file" = <site>.zip holding <site>/<pile>.ptd,
 *        header X-Authorization-With = an issued token
 *        605 token无效 (missing/unknown token, checked first),
 *        603 缺少上传文件 (not multipart, no part "file", or its file name is not <site>.zip),
 *        604 压缩包无效 (not a readable zip, an entry outside <site>/, or no .ptd entry),
 *        0 上传成功, data = number of .ptd files kept.
 *   POST /xyc_low_strain/submit  JSON of com.example.domain.xyc.TestData (Dunhua)
 *        0 提交成功; 400 数据格式错误: ... (not a JSON object, a required field missing or a value
 *        that does not decode); a pile refused by refusePile answers the status/msg given there.
 *        Required: constructSite, pileNum (non-blank strings), testTime ("yyyy-MM-dd HH:mm:ss").
 *        Checked when present: channel1Data..channel4Data, channelCompositeData (comma-separated
 *        numbers, or empty), the numeric fields are numbers, uploadTime is a date as testTime.
 * Other paths: 404; other methods on these paths: 405.
 *
 * The Dunhua route parses JSON with Gson, so Gson must be on the class path:
 *   java -cp ~/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar \
 *        stubs/server/stubs/AnalysisStub.java <port|0> <user> <password> [keepDir]
 * It listens on 127.0.0.1 only. Point the app at it with
 *   -Dwhjk.base=http://127.0.0.1:<port>/low_strain/ -Dxyc.base=http://127.0.0.1:<port>/xyc_low_strain/
 * keepDir (optional) receives each uploaded .ptd as keepDir/<site>/<pile>.ptd.
 *
 * In-process: AnalysisStub s = AnalysisStub.start(0, "user", "pw", null); s.port(); s.stop();
 *   s.ptdFiles(), s.ptdFile(site, pile), s.uploadedSites(), s.uploadCount(), s.loginCount(),
 *   s.issuedTokens(), s.invalidateTokens(), s.submissions(), s.submission(pile),
 *   s.submitCount(), s.refusePile(pile, status, msg), s.clearRefusals(), s.failNext(httpStatus).
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AnalysisStub {

    public static final int OK = 0;
    public static final int WRONG_CREDENTIALS = 601;
    public static final int MISSING_CREDENTIALS = 602;
    public static final int NO_FILE = 603;
    public static final int BAD_ZIP = 604;
    public static final int TOKEN_INVALID = 605;
    public static final int BAD_PAYLOAD = 400;

    public static final String TOKEN_HEADER = "X-Authorization-With";

    /** What the Dunhua route kept for one pile: the JSON as it arrived, and its decoded channels. */
    public static final class Submission {
        public final JsonObject json;
        public final String constructSite;
        public final String pileNum;
        /** channels[0..3] = channel1Data..channel4Data decoded, null where absent or empty. */
        public final float[][] channels;
        public final float[] composite;

        Submission(JsonObject json, String site, String pile, float[][] channels, float[] composite) {
            this.json = json;
            this.constructSite = site;
            this.pileNum = pile;
            this.channels = channels;
            this.composite = composite;
        }
    }

    private final String user;
    private final String password;
    private final File keepDir;
    private final HttpServer server;
    private final ExecutorService pool;

    private final Set<String> tokens = new LinkedHashSet<>();
    private final Map<String, byte[]> ptdFiles = new LinkedHashMap<>();
    private final List<String> uploadedSites = new ArrayList<>();
    private final Map<String, Submission> submissions = new LinkedHashMap<>();
    private final Map<String, Object[]> refusals = new HashMap<>();
    private int loginCount;
    private int uploadCount;
    private int submitCount;
    private int failNext;

    private AnalysisStub(int port, String user, String password, File keepDir) throws IOException {
        this.user = user;
        this.password = password;
        this.keepDir = keepDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    /** Starts listening on 127.0.0.1:port (0 = any free port). keepDir may be null. */
    public static AnalysisStub start(int port, String user, String password, File keepDir) throws IOException {
        AnalysisStub stub = new AnalysisStub(port, user, password, keepDir);
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for -Dwhjk.base. */
    public String whjkBase() {
        return "http://127.0.0.1:" + port() + "/low_strain/";
    }

    /** The value for -Dxyc.base. */
    public String xycBase() {
        return "http://127.0.0.1:" + port() + "/xyc_low_strain/";
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ---- read access for tests ----

    /** Every kept .ptd, keyed "<site>/<pile>.ptd" as in the zip; a later upload replaces an earlier one. */
    public synchronized Map<String, byte[]> ptdFiles() {
        return new LinkedHashMap<>(ptdFiles);
    }

    public synchronized byte[] ptdFile(String site, String pile) {
        return ptdFiles.get(site + "/" + pile + ".ptd");
    }

    /** Site names (zip names without .zip) of the accepted uploads, in arrival order. */
    public synchronized List<String> uploadedSites() {
        return new ArrayList<>(uploadedSites);
    }

    /** Upload requests received (accepted or not). */
    public synchronized int uploadCount() {
        return uploadCount;
    }

    /** Login requests received (right or wrong). */
    public synchronized int loginCount() {
        return loginCount;
    }

    public synchronized Set<String> issuedTokens() {
        return new LinkedHashSet<>(tokens);
    }

    /** Forgets every issued token: the next upload with any of them gets 605. */
    public synchronized void invalidateTokens() {
        tokens.clear();
    }

    /** Dunhua submissions kept, keyed by pileNum; a later one replaces an earlier one. */
    public synchronized Map<String, Submission> submissions() {
        return new LinkedHashMap<>(submissions);
    }

    public synchronized Submission submission(String pileNum) {
        return submissions.get(pileNum);
    }

    /** Dunhua requests received (accepted or not). */
    public synchronized int submitCount() {
        return submitCount;
    }

    /** Dunhua: every later submission of this pile is answered with status/msg (until clearRefusals). */
    public synchronized void refusePile(String pileNum, int status, String msg) {
        refusals.put(pileNum, new Object[] {status, msg});
    }

    public synchronized void clearRefusals() {
        refusals.clear();
    }

    /** The next request on any route is answered with this HTTP status and no JSON (a server error). */
    public synchronized void failNext(int httpStatus) {
        failNext = httpStatus;
    }

    private synchronized int takeFailNext() {
        int s = failNext;
        failNext = 0;
        return s;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.equals("/low_strain/login") && !path.equals("/low_strain/upload")
                    && !path.equals("/xyc_low_strain/submit")) {
                sendPlain(ex, 404, "not found");
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                sendPlain(ex, 405, "POST only");
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            int fail = takeFailNext();
            if (fail != 0) {
                sendPlain(ex, fail, "server error");
                return;
            }
            JsonObject reply;
            if (path.equals("/low_strain/login")) {
                reply = login(ex, body);
            } else if (path.equals("/low_strain/upload")) {
                reply = upload(ex, body);
            } else {
                reply = submit(body);
            }
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendPlain(ex, 500, "stub error: " + e);
        } finally {
            ex.close();
        }
    }

    private JsonObject login(HttpExchange ex, byte[] body) {
        Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
        String name = form.get("userName");
        String pw = form.get("password");
        synchronized (this) {
            loginCount++;
        }
        if (name == null || pw == null || name.trim().isEmpty() || pw.isEmpty()) {
            return result(MISSING_CREDENTIALS, "用户名或密码为空", null);
        }
        if (!name.equals(user) || !pw.equals(password)) {
            return result(WRONG_CREDENTIALS, "用户名或密码错误", null);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        synchronized (this) {
            tokens.add(token);
        }
        ex.getResponseHeaders().set(TOKEN_HEADER, token);
        return result(OK, "登录成功", new JsonPrimitive(name));
    }

    private JsonObject upload(HttpExchange ex, byte[] body) throws IOException {
        String token = ex.getRequestHeaders().getFirst(TOKEN_HEADER);
        synchronized (this) {
            uploadCount++;
            if (token == null || !tokens.contains(token)) {
                return result(TOKEN_INVALID, "token无效", null);
            }
        }
        String boundary = boundaryOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (boundary == null) {
            return result(NO_FILE, "缺少上传文件: 不是multipart/form-data", null);
        }
        Part file = null;
        for (Part p : parseMultipart(body, boundary)) {
            if ("file".equals(p.name)) {
                file = p;
                break;
            }
        }
        if (file == null || file.fileName == null || !file.fileName.toLowerCase().endsWith(".zip")
                || file.fileName.length() <= 4) {
            return result(NO_FILE, "缺少上传文件: 需要文件字段file (<工地>.zip)", null);
        }
        String site = file.fileName.substring(0, file.fileName.length() - 4);
        Map<String, byte[]> found = new LinkedHashMap<>();
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(file.content), StandardCharsets.UTF_8)) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                String n = e.getName();
                if (!n.startsWith(site + "/") || ("/" + n + "/").contains("/../") || n.contains("\\")) {
                    return result(BAD_ZIP, "压缩包无效: 条目不在" + site + "/下: " + n, null);
                }
                byte[] data = readAll(zin);
                if (!e.isDirectory() && n.toLowerCase().endsWith(".ptd")
                        && n.indexOf('/', site.length() + 1) < 0) {
                    found.put(n, data);
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            return result(BAD_ZIP, "压缩包无效: " + e.getMessage(), null);
        }
        if (found.isEmpty()) {
            return result(BAD_ZIP, "压缩包无效: 没有.ptd文件", null);
        }
        if (keepDir != null) {
            for (Map.Entry<String, byte[]> f : found.entrySet()) {
                File target = new File(keepDir, f.getKey());
                target.getParentFile().mkdirs();
                Files.write(target.toPath(), f.getValue());
            }
        }
        synchronized (this) {
            ptdFiles.putAll(found);
            uploadedSites.add(site);
        }
        return result(OK, "上传成功", new JsonPrimitive(found.size()));
    }

    private JsonObject submit(byte[] body) {
        synchronized (this) {
            submitCount++;
        }
        JsonObject json;
        try {
            JsonElement el = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (!el.isJsonObject()) {
                return result(BAD_PAYLOAD, "数据格式错误: 不是JSON对象", null);
            }
            json = el.getAsJsonObject();
        } catch (RuntimeException e) {
            return result(BAD_PAYLOAD, "数据格式错误: " + e.getMessage(), null);
        }
        try {
            String site = requireText(json, "constructSite");
            String pile = requireText(json, "pileNum");
            requireDate(json, "testTime", true);
            requireDate(json, "uploadTime", false);
            for (String f : new String[] {"id", "pileLen", "waveSpeed", "samplingLen", "samplingInterval",
                    "triggerThreshold", "sensorType", "pileTopTime", "pileBottomTime", "gainFactor",
                    "defectTime", "lowPass", "channel1HasData", "channel2HasData", "channel3HasData",
                    "channel4HasData", "isReverse", "isIntegral", "longitude", "latitude", "pileDiameter",
                    "pileCategory", "constructSiteId", "userId", "calculateMode", "isPrint"}) {
                requireNumberIfPresent(json, f);
            }
            float[][] channels = new float[4][];
            for (int i = 0; i < 4; i++) {
                channels[i] = decodeNumbers(json, "channel" + (i + 1) + "Data");
            }
            float[] composite = decodeNumbers(json, "channelCompositeData");
            synchronized (this) {
                Object[] refusal = refusals.get(pile);
                if (refusal != null) {
                    return result((Integer) refusal[0], (String) refusal[1], null);
                }
                submissions.put(pile, new Submission(json, site, pile, channels, composite));
            }
            return result(OK, "提交成功", null);
        } catch (IllegalArgumentException e) {
            return result(BAD_PAYLOAD, "数据格式错误: " + e.getMessage(), null);
        }
    }

    // ---- helpers ----

    private static JsonObject result(int status, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("msg", msg);
        o.add("data", data);
        return o;
    }

    private static String requireText(JsonObject o, String field) {
        JsonElement e = o.get(field);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive() || e.getAsString().trim().isEmpty()) {
            throw new IllegalArgumentException("缺少字段 " + field);
        }
        return e.getAsString();
    }

    private static void requireDate(JsonObject o, String field, boolean required) {
        JsonElement e = o.get(field);
        if (e == null || e.isJsonNull()) {
            if (required) throw new IllegalArgumentException("缺少字段 " + field);
            return;
        }
        String s = e.isJsonPrimitive() ? e.getAsString() : "";
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        if (f.parse(s, pos) == null || pos.getIndex() != s.length()) {
            throw new IllegalArgumentException(field + " 不是 yyyy-MM-dd HH:mm:ss: " + s);
        }
    }

    private static void requireNumberIfPresent(JsonObject o, String field) {
        JsonElement e = o.get(field);
        if (e == null || e.isJsonNull()) return;
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException(field + " 不是数字: " + e);
        }
    }

    /** null when absent or empty; otherwise every comma-separated item must be a number. */
    private static float[] decodeNumbers(JsonObject o, String field) {
        JsonElement e = o.get(field);
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonPrimitive()) throw new IllegalArgumentException(field + " 不是字符串");
        String s = e.getAsString();
        if (s.isEmpty()) return null;
        String[] items = s.split(",", -1);
        float[] values = new float[items.length];
        for (int i = 0; i < items.length; i++) {
            try {
                values[i] = Float.parseFloat(items[i].trim());
            } catch (NumberFormatException x) {
                throw new IllegalArgumentException(field + " 第" + (i + 1) + "个值不是数字: " + items[i]);
            }
        }
        return values;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                form.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                // an undecodable pair is left out, so the field counts as missing
            }
        }
        return form;
    }

    private static String boundaryOf(String contentType) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) return null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String b = p.substring(9).trim();
                if (b.length() >= 2 && b.startsWith("\"") && b.endsWith("\"")) b = b.substring(1, b.length() - 1);
                return b.isEmpty() ? null : b;
            }
        }
        return null;
    }

    private static final class Part {
        String name;
        String fileName;
        byte[] content;
    }

    /** Splits a multipart body on "--boundary" lines; each part is headers, an empty line, content. */
    private static List<Part> parseMultipart(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        if (pos < 0) return parts;
        pos += delim.length;
        while (true) {
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') break; // closing delimiter
            if (pos + 1 >= body.length || body[pos] != '\r' || body[pos + 1] != '\n') break;
            pos += 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (headerEnd < 0) break;
            String headers = new String(body, pos, headerEnd - pos, StandardCharsets.UTF_8);
            int contentStart = headerEnd + 4;
            int end = indexOf(body, nextDelim, contentStart);
            if (end < 0) break;
            Part part = new Part();
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Disposition")) {
                    part.name = dispositionParam(line.substring(colon + 1), "name");
                    part.fileName = dispositionParam(line.substring(colon + 1), "filename");
                }
            }
            part.content = java.util.Arrays.copyOfRange(body, contentStart, end);
            parts.add(part);
            pos = end + nextDelim.length;
        }
        return parts;
    }

    /** Reads name="value" (quoted, with \" and \\ escapes) or name=value from a Content-Disposition value. */
    private static String dispositionParam(String value, String name) {
        int i = 0;
        int n = value.length();
        while (i < n) {
            while (i < n && (value.charAt(i) == ';' || value.charAt(i) == ' ' || value.charAt(i) == '\t')) i++;
            int eq = value.indexOf('=', i);
            int semi = value.indexOf(';', i);
            if (eq < 0 || (semi >= 0 && semi < eq)) {
                i = semi < 0 ? n : semi + 1;
                continue;
            }
            String key = value.substring(i, eq).trim();
            i = eq + 1;
            String v;
            if (i < n && value.charAt(i) == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < n && value.charAt(i) != '"') {
                    char c = value.charAt(i);
                    if (c == '\\' && i + 1 < n) c = value.charAt(++i);
                    sb.append(c);
                    i++;
                }
                i++;
                v = sb.toString();
            } else {
                int end = value.indexOf(';', i);
                if (end < 0) end = n;
                v = value.substring(i, end).trim();
                i = end;
            }
            if (key.equalsIgnoreCase(name)) return v;
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void sendPlain(HttpExchange ex, int code, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: java -cp <gson.jar> stubs/server/stubs/AnalysisStub.java <port|0> <user> <password> [keepDir]");
            System.exit(2);
        }
        File keep = args.length > 3 ? new File(args[3]) : null;
        AnalysisStub stub = start(Integer.parseInt(args[0]), args[1], args[2], keep);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("AnalysisStub listening: whjk.base=" + stub.whjkBase() + " xyc.base=" + stub.xycBase());
        Thread.currentThread().join();
    }
}
