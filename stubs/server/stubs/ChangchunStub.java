/*
 * Stand-in for the Changchun platform. Written from this app's callers only:
 * app/upload/changchun/UploadService.java, RequestBuilder.java, ErrorMessages.java,
 * ChangchunUploader.java, ChangchunApi.java (paths api/login and api/upload),
 * com/example/domain/chang_chun/* and SignUtil.sign (lowercase hex MD5 of UTF-8 bytes).
 *
 * POST /api/login  JSON {AppId, AppSecret, AccountId, AccountSecret, Timestamp, token}
 *   Every answer is HTTP 200, the outcome in code (UploadService reads only the body of a 200):
 *   200 {code 0, expire_in 7200, expire_time "yyyy-MM-dd HH:mm:ss", ticket}
 *   200 {code -1001} body not JSON / a field missing or of the wrong type   (参数错误)
 *   200 {code -3}    AppId/AppSecret not the app identity                   (app验证失败)
 *   200 {code -7}    Timestamp more than 600 s from this machine's clock    (APP时间与系统时间相差超过10分钟)
 *   200 {code -2}    token != md5hex(AppSecret + AccountSecret + Timestamp)  (令牌验证失败)
 *   200 {code -4}    AccountId/AccountSecret wrong                          (检测单位验证失败)
 * POST /api/upload  header Authorization: "Basic <ticket>", body = UploadTestDataRs JSON
 *   401 {code -2}    no/unknown/expired ticket (the app logs in again and retries once)
 *   400 {code -1001} not JSON / BaseInfoId, PileNo, TestTime, MachineId, SerialNo, Channels missing
 *                    or of the wrong type, or more than 4 channels
 *   400 {code -2001} a channel whose ChannelData is not Base64 of exactly 2048 bytes (1024 int16 LE),
 *                    whose BaseInfoId differs from the record's, or Channels empty   (数据无效)
 *   403 {code c}     the pile was refused by refuseNextUpload/refusePile (default c = -6 禁止上传)
 *   201 {code 1, dataKey}  same MachineId + SerialNo + PileNo + TestTime accepted before (数据重复)
 *   200 {code 0, dataKey}  accepted; dataKey = the record's BaseInfoId
 * Other paths 404, other methods 405.
 *
 * Needs Gson on the class path:
 *   java -cp ~/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar \
 *        stubs/server/stubs/ChangchunStub.java <port|0> <AccountId> <AccountSecret> [AppId AppSecret]
 * AppId/AppSecret default to the app's own placeholders YOUR_APP_ID / YOUR_APP_SECRET.
 * Listens on 127.0.0.1 only; point the app at it with -Dchangchun.base=http://127.0.0.1:<port>/
 *
 * In-process: ChangchunStub s = ChangchunStub.start(0, "acc", "secret"); s.port(); s.base(); s.stop();
 *   s.uploads(), s.upload(pileNo), s.uploadCount(), s.loginCount(), s.tickets(),
 *   s.invalidateTickets(), s.refuseTickets(on), s.refuseNextUpload(pileNo, code), s.refusePile(pileNo, code),
 *   s.clearRefusals(), s.setMaxClockSkewSeconds(seconds).
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChangchunStub {

    public static final String DEFAULT_APP_ID = "YOUR_APP_ID";
    public static final String DEFAULT_APP_SECRET = "YOUR_APP_SECRET";

    public static final int OK = 0;
    public static final int DUPLICATE = 1;
    public static final int BAD_TICKET = -2;
    public static final int BAD_APP = -3;
    public static final int BAD_ACCOUNT = -4;
    public static final int FORBIDDEN = -6;
    public static final int CLOCK_SKEW = -7;
    public static final int BAD_PARAMS = -1001;
    public static final int BAD_DATA = -2001;

    public static final int TICKET_LIFETIME_SECONDS = 7200;

    /** One accepted upload: the JSON as it arrived and its channels decoded to 1024 samples each. */
    public static final class Upload {
        public final JsonObject json;
        public final String pileNo;
        public final String serialNo;
        public final String machineId;
        public final String baseInfoId;
        public final String dataKey;
        /** In payload order; each 1024 little-endian int16 samples. */
        public final List<short[]> channels;
        /** Each channel's JSON without its ChannelData, in payload order. */
        public final List<JsonObject> channelInfo;

        Upload(JsonObject json, String pileNo, String serialNo, String machineId, String baseInfoId,
               String dataKey, List<short[]> channels, List<JsonObject> channelInfo) {
            this.json = json;
            this.pileNo = pileNo;
            this.serialNo = serialNo;
            this.machineId = machineId;
            this.baseInfoId = baseInfoId;
            this.dataKey = dataKey;
            this.channels = Collections.unmodifiableList(channels);
            this.channelInfo = Collections.unmodifiableList(channelInfo);
        }
    }

    private final String appId;
    private final String appSecret;
    private final String accountId;
    private final String accountSecret;
    private final HttpServer server;
    private final ExecutorService pool;

    private final Map<String, Long> tickets = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new LinkedHashMap<>();
    private final Map<String, String> acceptedKeys = new HashMap<>();
    private final Map<String, Integer> refuseOnce = new HashMap<>();
    private final Map<String, Integer> refuseAlways = new HashMap<>();
    private long maxClockSkewSeconds = 600;
    private boolean refuseTickets;
    private int loginCount;
    private int uploadCount;

    private ChangchunStub(int port, String appId, String appSecret, String accountId, String accountSecret)
            throws IOException {
        this.appId = appId;
        this.appSecret = appSecret;
        this.accountId = accountId;
        this.accountSecret = accountSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    /** Account given; the app identity is the app's placeholders YOUR_APP_ID / YOUR_APP_SECRET. */
    public static ChangchunStub start(int port, String accountId, String accountSecret) throws IOException {
        return start(port, DEFAULT_APP_ID, DEFAULT_APP_SECRET, accountId, accountSecret);
    }

    public static ChangchunStub start(int port, String appId, String appSecret, String accountId,
                                      String accountSecret) throws IOException {
        ChangchunStub stub = new ChangchunStub(port, appId, appSecret, accountId, accountSecret);
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for -Dchangchun.base. */
    public String base() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ---- read access and controls for tests ----

    /** Accepted uploads keyed by PileNo; a later accepted upload of the same pile replaces it. */
    public synchronized Map<String, Upload> uploads() {
        return new LinkedHashMap<>(uploads);
    }

    public synchronized Upload upload(String pileNo) {
        return uploads.get(pileNo);
    }

    /** Upload requests received, whatever their answer. */
    public synchronized int uploadCount() {
        return uploadCount;
    }

    /** Login requests received, whatever their answer. */
    public synchronized int loginCount() {
        return loginCount;
    }

    /** Tickets issued and still valid. */
    public synchronized List<String> tickets() {
        return new ArrayList<>(tickets.keySet());
    }

    /** Every issued ticket stops working: the next upload gets 401. */
    public synchronized void invalidateTickets() {
        tickets.clear();
    }

    /** While on, every upload gets 401, even with a ticket just issued (a server that keeps refusing). */
    public synchronized void refuseTickets(boolean on) {
        refuseTickets = on;
    }

    /** The next upload of this PileNo (only that one) is answered 403 {code}. */
    public synchronized void refuseNextUpload(String pileNo, int code) {
        refuseOnce.put(pileNo, code);
    }

    /** Every upload of this PileNo is answered 403 {code} until clearRefusals. */
    public synchronized void refusePile(String pileNo, int code) {
        refuseAlways.put(pileNo, code);
    }

    public synchronized void clearRefusals() {
        refuseOnce.clear();
        refuseAlways.clear();
    }

    /** Largest accepted |Timestamp - now|; a negative value turns the check off. */
    public synchronized void setMaxClockSkewSeconds(long seconds) {
        maxClockSkewSeconds = seconds;
    }

    // ---- HTTP ----

    private static final class Reply {
        final int http;
        final JsonObject body;

        Reply(int http, JsonObject body) {
            this.http = http;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.equals("/api/login") && !path.equals("/api/upload")) {
                send(ex, 404, null);
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, null);
                return;
            }
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            Reply r = path.equals("/api/login") ? login(body)
                    : upload(ex.getRequestHeaders().getFirst("Authorization"), body);
            send(ex, r.http, r.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, code(-1));
        } finally {
            ex.close();
        }
    }

    private Reply login(String body) {
        synchronized (this) {
            loginCount++;
        }
        JsonObject o = parseObject(body);
        if (o == null) return new Reply(200, code(BAD_PARAMS));
        String gotAppId = text(o, "AppId");
        String gotAppSecret = text(o, "AppSecret");
        String gotAccountId = text(o, "AccountId");
        String gotAccountSecret = text(o, "AccountSecret");
        String gotToken = text(o, "token");
        Long timestamp = integer(o, "Timestamp");
        if (gotAppId == null || gotAppSecret == null || gotAccountId == null || gotAccountSecret == null
                || gotToken == null || timestamp == null) {
            return new Reply(200, code(BAD_PARAMS));
        }
        if (!gotAppId.equals(appId) || !gotAppSecret.equals(appSecret)) {
            return new Reply(200, code(BAD_APP));
        }
        long now = System.currentTimeMillis() / 1000;
        long skew;
        synchronized (this) {
            skew = maxClockSkewSeconds;
        }
        if (skew >= 0 && Math.abs(now - timestamp) > skew) {
            return new Reply(200, code(CLOCK_SKEW));
        }
        if (!gotToken.equals(md5Hex(gotAppSecret + gotAccountSecret + timestamp))) {
            return new Reply(200, code(BAD_TICKET));
        }
        if (!gotAccountId.equals(accountId) || !gotAccountSecret.equals(accountSecret)) {
            return new Reply(200, code(BAD_ACCOUNT));
        }
        String ticket = UUID.randomUUID().toString().replace("-", "");
        long expiresAt = System.currentTimeMillis() + TICKET_LIFETIME_SECONDS * 1000L;
        synchronized (this) {
            tickets.put(ticket, expiresAt);
        }
        JsonObject reply = code(OK);
        reply.addProperty("expire_in", TICKET_LIFETIME_SECONDS);
        reply.addProperty("expire_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(expiresAt)));
        reply.addProperty("ticket", ticket);
        return new Reply(200, reply);
    }

    private Reply upload(String authorization, String body) {
        synchronized (this) {
            uploadCount++;
            String ticket = authorization != null && authorization.startsWith("Basic ")
                    ? authorization.substring(6).trim() : null;
            Long expiresAt = ticket == null ? null : tickets.get(ticket);
            if (refuseTickets || expiresAt == null || expiresAt < System.currentTimeMillis()) {
                if (ticket != null) tickets.remove(ticket);
                return new Reply(401, code(BAD_TICKET));
            }
        }
        JsonObject o = parseObject(body);
        if (o == null) return new Reply(400, code(BAD_PARAMS));
        String baseInfoId = text(o, "BaseInfoId");
        String pileNo = text(o, "PileNo");
        String machineId = text(o, "MachineId");
        String serialNo = text(o, "SerialNo");
        String testTime = text(o, "TestTime");
        JsonElement channelsEl = o.get("Channels");
        if (baseInfoId == null || baseInfoId.isEmpty() || pileNo == null || pileNo.trim().isEmpty()
                || machineId == null || serialNo == null || !isDate(testTime)
                || channelsEl == null || !channelsEl.isJsonArray()
                || !numbersOrAbsent(o, "PileLength", "PileVelocity", "GpsIsValid", "GpsLongitude", "GpsLatitude")) {
            return new Reply(400, code(BAD_PARAMS));
        }
        JsonArray channels = channelsEl.getAsJsonArray();
        if (channels.size() > 4) return new Reply(400, code(BAD_PARAMS));
        if (channels.size() == 0) return new Reply(400, code(BAD_DATA));
        List<short[]> samples = new ArrayList<>();
        List<JsonObject> infos = new ArrayList<>();
        for (JsonElement ce : channels) {
            if (!ce.isJsonObject()) return new Reply(400, code(BAD_PARAMS));
            JsonObject c = ce.getAsJsonObject();
            if (!isDate(text(c, "SampleTime")) || !numbersOrAbsent(c, "DataVersion", "SampleInterval",
                    "SampleGain", "SensorSensitive", "FilterFrequency", "SignalType", "SampleLength")) {
                return new Reply(400, code(BAD_PARAMS));
            }
            if (!baseInfoId.equals(text(c, "BaseInfoId"))) return new Reply(400, code(BAD_DATA));
            short[] decoded = decodeChannel(text(c, "ChannelData"));
            if (decoded == null) return new Reply(400, code(BAD_DATA));
            samples.add(decoded);
            JsonObject info = c.deepCopy();
            info.remove("ChannelData");
            infos.add(info);
        }
        synchronized (this) {
            Integer refusal = refuseOnce.remove(pileNo);
            if (refusal == null) refusal = refuseAlways.get(pileNo);
            if (refusal != null) return new Reply(403, code(refusal));
            String key = machineId + "|" + serialNo + "|" + pileNo + "|" + testTime;
            String earlier = acceptedKeys.get(key);
            if (earlier != null) {
                JsonObject dup = code(DUPLICATE);
                dup.addProperty("dataKey", earlier);
                return new Reply(201, dup);
            }
            acceptedKeys.put(key, baseInfoId);
            uploads.put(pileNo, new Upload(o, pileNo, serialNo, machineId, baseInfoId, baseInfoId, samples, infos));
        }
        JsonObject ok = code(OK);
        ok.addProperty("dataKey", baseInfoId);
        return new Reply(200, ok);
    }

    // ---- helpers ----

    /** 1024 little-endian int16 from Base64 of exactly 2048 bytes; null when it is anything else. */
    private static short[] decodeChannel(String base64) {
        if (base64 == null) return null;
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(base64.replace("\r", "").replace("\n", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (bytes.length != 2048) return null;
        short[] s = new short[1024];
        for (int i = 0; i < 1024; i++) {
            s[i] = (short) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] << 8));
        }
        return s;
    }

    static String md5Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject parseObject(String body) {
        try {
            JsonElement e = JsonParser.parseString(body);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The field as a string when it is a JSON string or number, else null. */
    private static String text(JsonObject o, String field) {
        JsonElement e = o.get(field);
        if (e == null || !e.isJsonPrimitive() || e.getAsJsonPrimitive().isBoolean()) return null;
        return e.getAsString();
    }

    private static Long integer(JsonObject o, String field) {
        JsonElement e = o.get(field);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return null;
        try {
            return Long.parseLong(e.getAsString());
        } catch (NumberFormatException x) {
            return null;
        }
    }

    private static boolean numbersOrAbsent(JsonObject o, String... fields) {
        for (String f : fields) {
            JsonElement e = o.get(f);
            if (e != null && !e.isJsonNull() && !(e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber())) {
                return false;
            }
        }
        return true;
    }

    private static boolean isDate(String s) {
        if (s == null) return false;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        return f.parse(s, pos) != null && pos.getIndex() == s.length();
    }

    private static JsonObject code(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        return o;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] out = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3 && args.length != 5) {
            System.err.println("usage: java -cp <gson.jar> stubs/server/stubs/ChangchunStub.java <port|0> <AccountId> <AccountSecret> [AppId AppSecret]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        ChangchunStub stub = args.length == 5 ? start(port, args[3], args[4], args[1], args[2])
                : start(port, args[1], args[2]);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("ChangchunStub listening: changchun.base=" + stub.base());
        Thread.currentThread().join();
    }
}
