/*
 * Stand-in for the Jiyuan platform. Written from this app's callers
 * only: app/remote/henan/HenanSoapSender.java (operations, parameter names, checkReturnCode),
 * HenanJsonBuilder.java and com/example/domain/ji_yuan/* (the JSON), HenanUploadTask.java (order:
 * start, channels 1..4, end), and the envelope that stubs/lib/org/ksoap2/transport/HttpTransportSE
 * posts.
 *
 * POST /service/soap (any query, e.g. ?wsdl), SOAP 1.1 text/xml or SOAP 1.2 application/soap+xml.
 * Body's first element, namespace http://ws.service.example, one of
 *   sendLowStartMsg(account, pwd, lowStartjson)               basic info, starts a pile afresh
 *   sendOnePasswayLowChannelMsg(account, pwd, lowChanneljson)  one channel (当前锤数 1..总锤数)
 *   sendLowEndMsg(account, pwd, lowEndjson)                    ends the pile
 * Reply (HTTP 200): Body/<op>Response/return = an int:
 *     0  accepted
 *   -10  account or pwd is not the one given at start  (设备商账号验证失败，未知的设备)
 *    -2  the JSON parameter is missing, or a channel/end arrives for a pile with no start, or the end
 *        arrives before all 总锤数 channels                    (缺少参数包)
 *    -1  the JSON does not parse or a field does not decode  (数据格式错误): every message needs
 *        试桩编号 (non-blank); start needs 测桩时间 ("yyyy-MM-dd HH:mm:ss") and 总锤数 (1..4), and its
 *        numeric fields must be numbers; a channel needs 当前锤数, 记录时间 and 数值 (comma-separated
 *        finite numbers)
 *    -3  (or the code given to refusePile) the pile is refused    (数据库操作失败，联系数据库管理员)
 * Not a SOAP envelope, or an unknown operation/namespace: HTTP 500 with a SOAP Fault.
 * The end message is kept whole; its status field (EndTestHeNanJiYuan) is not required by name.
 *
 * Needs Gson on the class path:
 *   java -cp ~/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar \
 *        stubs/server/stubs/JiyuanStub.java <port|0> [account pwd]
 * account/pwd default to the app's own placeholders YOUR_ACCOUNT / YOUR_PASSWORD.
 * Listens on 127.0.0.1 only; point the app at it with
 *   -Djiyuan.url=http://127.0.0.1:<port>/service/soap?wsdl
 *
 * In-process: JiyuanStub s = JiyuanStub.start(0); or start(0, account, pwd); s.port(); s.url();
 *   s.stop(); s.piles(), s.pile(pileNum), s.calls(), s.refusePile(pileNum),
 *   s.refusePile(pileNum, code), s.clearRefusals().
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class JiyuanStub {

    public static final String SERVICE_NS = "http://ws.service.example";
    public static final String DEFAULT_ACCOUNT = "YOUR_ACCOUNT";
    public static final String DEFAULT_PWD = "YOUR_PASSWORD";

    public static final int OK = 0;
    public static final int BAD_FORMAT = -1;
    public static final int MISSING = -2;
    public static final int REFUSED = -3;
    public static final int BAD_ACCOUNT = -10;

    private static final String ENV11 = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";

    private static final String PILE = "试桩编号";
    private static final String HAMMERS = "总锤数";
    private static final String HAMMER = "当前锤数";

    /** One SOAP call as received, with the code it was answered. */
    public static final class Call {
        public final String operation;
        public final String account;
        public final String pwd;
        public final String json;
        public final int code;

        Call(String operation, String account, String pwd, String json, int code) {
            this.operation = operation;
            this.account = account;
            this.pwd = pwd;
            this.json = json;
            this.code = code;
        }
    }

    /** What was kept for one pile (keyed by 试桩编号). */
    public static final class Pile {
        public final String pileNum;
        public final JsonObject start;
        public final int hammers;
        /** channels[i] = 数值 of 当前锤数 i+1, decoded; null until it arrives. */
        public final float[][] channels;
        public final JsonObject[] channelJson;
        public volatile JsonObject end;

        Pile(String pileNum, JsonObject start, int hammers) {
            this.pileNum = pileNum;
            this.start = start;
            this.hammers = hammers;
            this.channels = new float[hammers][];
            this.channelJson = new JsonObject[hammers];
        }

        public synchronized int channelCount() {
            int n = 0;
            for (float[] c : channels) if (c != null) n++;
            return n;
        }

        /** Start, every channel and the end were accepted. */
        public boolean complete() {
            return end != null && channelCount() == hammers;
        }
    }

    private static final Map<String, String> JSON_PARAM = new HashMap<>();

    static {
        JSON_PARAM.put("sendLowStartMsg", "lowStartjson");
        JSON_PARAM.put("sendOnePasswayLowChannelMsg", "lowChanneljson");
        JSON_PARAM.put("sendLowEndMsg", "lowEndjson");
    }

    private final String account;
    private final String pwd;
    private final HttpServer server;
    private final ExecutorService pool;

    private final Map<String, Pile> piles = new LinkedHashMap<>();
    private final List<Call> calls = new ArrayList<>();
    private final Map<String, Integer> refusals = new HashMap<>();

    private JiyuanStub(int port, String account, String pwd) throws IOException {
        this.account = account;
        this.pwd = pwd;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    /** Accepts the app's own placeholders YOUR_ACCOUNT / YOUR_PASSWORD. */
    public static JiyuanStub start(int port) throws IOException {
        return start(port, DEFAULT_ACCOUNT, DEFAULT_PWD);
    }

    public static JiyuanStub start(int port, String account, String pwd) throws IOException {
        JiyuanStub stub = new JiyuanStub(port, account, pwd);
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for -Djiyuan.url. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/service/soap?wsdl";
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ---- read access and controls for tests ----

    public synchronized Map<String, Pile> piles() {
        return new LinkedHashMap<>(piles);
    }

    public synchronized Pile pile(String pileNum) {
        return piles.get(pileNum);
    }

    /** Every well-formed call received, in order, with its answer. */
    public synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    /** Every later message about this pile is answered REFUSED (-3). */
    public void refusePile(String pileNum) {
        refusePile(pileNum, REFUSED);
    }

    /** As refusePile(pileNum), with the given code (0, 1 and 2 mean success to the app). */
    public synchronized void refusePile(String pileNum, int code) {
        refusals.put(pileNum, code);
    }

    public synchronized void clearRefusals() {
        refusals.clear();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String env = ENV11;
        try {
            if (!ex.getRequestURI().getPath().equals("/service/soap")) {
                send(ex, 404, "text/plain", "not found");
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "POST only");
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            Element op;
            try {
                Document doc = parse(body);
                Element root = doc.getDocumentElement();
                env = root.getNamespaceURI();
                if (!"Envelope".equals(root.getLocalName()) || !(ENV11.equals(env) || ENV12.equals(env))) {
                    env = ENV11;
                    throw new IllegalArgumentException("not a SOAP envelope");
                }
                Element soapBody = null;
                for (Element c : children(root)) {
                    if ("Body".equals(c.getLocalName()) && env.equals(c.getNamespaceURI())) soapBody = c;
                }
                List<Element> content = soapBody == null ? new ArrayList<Element>() : children(soapBody);
                if (content.isEmpty()) throw new IllegalArgumentException("empty Body");
                op = content.get(0);
                if (!SERVICE_NS.equals(op.getNamespaceURI()) || !JSON_PARAM.containsKey(op.getLocalName())) {
                    throw new IllegalArgumentException("unknown operation {" + op.getNamespaceURI() + "}"
                            + op.getLocalName());
                }
            } catch (Exception e) {
                send(ex, 500, contentType(env), fault(env, e.getMessage()));
                return;
            }
            String operation = op.getLocalName();
            String gotAccount = childText(op, "account");
            String gotPwd = childText(op, "pwd");
            String json = childText(op, JSON_PARAM.get(operation));
            int code = process(operation, gotAccount, gotPwd, json);
            synchronized (this) {
                calls.add(new Call(operation, gotAccount, gotPwd, json, code));
            }
            send(ex, 200, contentType(env), reply(env, operation, code));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, contentType(env), fault(env, "stub error"));
        } finally {
            ex.close();
        }
    }

    private int process(String operation, String gotAccount, String gotPwd, String json) {
        if (gotAccount == null || gotPwd == null || !gotAccount.equals(account) || !gotPwd.equals(pwd)) {
            return BAD_ACCOUNT;
        }
        if (json == null || json.trim().isEmpty()) return MISSING;
        JsonObject o;
        try {
            JsonElement e = JsonParser.parseString(json);
            if (!e.isJsonObject()) return BAD_FORMAT;
            o = e.getAsJsonObject();
        } catch (RuntimeException e) {
            return BAD_FORMAT;
        }
        String pileNum = text(o, PILE);
        if (pileNum == null || pileNum.trim().isEmpty()) return BAD_FORMAT;
        switch (operation) {
            case "sendLowStartMsg":
                return start(pileNum, o);
            case "sendOnePasswayLowChannelMsg":
                return channel(pileNum, o);
            default:
                return end(pileNum, o);
        }
    }

    private int start(String pileNum, JsonObject o) {
        Long hammers = integer(o, HAMMERS);
        if (!isDate(text(o, "测桩时间")) || hammers == null || hammers < 1 || hammers > 4) return BAD_FORMAT;
        for (String f : new String[] {"采样间隔是否自动计算", "采样数量", HAMMER, "缺陷位置", "E指数", "E指数放大位置",
                "文件类型", "高通滤波", "是否积分", "工地纬度", "工地经度", "低通滤波", "桩底", "桩径", "预设桩长", "桩头",
                "点源距", "探头系数", "探头类型", "采样点数", "采样间隔", "预设波速"}) {
            JsonElement e = o.get(f);
            if (e != null && !e.isJsonNull() && !(e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber())) {
                return BAD_FORMAT;
            }
        }
        synchronized (this) {
            Integer refusal = refusals.get(pileNum);
            if (refusal != null) return refusal;
            piles.put(pileNum, new Pile(pileNum, o, hammers.intValue()));
        }
        return OK;
    }

    private int channel(String pileNum, JsonObject o) {
        Long hammer = integer(o, HAMMER);
        float[] values = decodeValues(text(o, "数值"));
        if (hammer == null || values == null || !isDate(text(o, "记录时间"))) return BAD_FORMAT;
        synchronized (this) {
            Integer refusal = refusals.get(pileNum);
            if (refusal != null) return refusal;
            Pile p = piles.get(pileNum);
            if (p == null) return MISSING;
            if (hammer < 1 || hammer > p.hammers) return BAD_FORMAT;
            synchronized (p) {
                p.channels[hammer.intValue() - 1] = values;
                p.channelJson[hammer.intValue() - 1] = o;
            }
        }
        return OK;
    }

    private int end(String pileNum, JsonObject o) {
        synchronized (this) {
            Integer refusal = refusals.get(pileNum);
            if (refusal != null) return refusal;
            Pile p = piles.get(pileNum);
            if (p == null || p.channelCount() != p.hammers) return MISSING;
            p.end = o;
        }
        return OK;
    }

    // ---- helpers ----

    /** Comma-separated finite numbers; null when empty or anything does not decode. */
    private static float[] decodeValues(String s) {
        if (s == null || s.trim().isEmpty()) return null;
        String[] items = s.split(",", -1);
        float[] v = new float[items.length];
        for (int i = 0; i < items.length; i++) {
            try {
                v[i] = Float.parseFloat(items[i].trim());
            } catch (NumberFormatException e) {
                return null;
            }
            if (Float.isNaN(v[i]) || Float.isInfinite(v[i])) return null;
        }
        return v;
    }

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

    private static boolean isDate(String s) {
        if (s == null) return false;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        return f.parse(s, pos) != null && pos.getIndex() == s.length();
    }

    private static String contentType(String env) {
        return ENV12.equals(env) ? "application/soap+xml;charset=utf-8" : "text/xml;charset=utf-8";
    }

    private static String reply(String env, String operation, int code) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + env + "\"><soap:Body>"
                + "<ns1:" + operation + "Response xmlns:ns1=\"" + SERVICE_NS + "\"><return>" + code + "</return>"
                + "</ns1:" + operation + "Response></soap:Body></soap:Envelope>";
    }

    private static String fault(String env, String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : String.valueOf(text).toCharArray()) {
            if (c == '&') sb.append("&amp;");
            else if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else if (c < 0x20) sb.append(' ');
            else sb.append(c);
        }
        String inner = ENV12.equals(env)
                ? "<soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"en\">"
                        + sb + "</soap:Text></soap:Reason>"
                : "<faultcode>soap:Client</faultcode><faultstring>" + sb + "</faultstring>";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + env + "\"><soap:Body>"
                + "<soap:Fault>" + inner + "</soap:Fault></soap:Body></soap:Envelope>";
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setExpandEntityReferences(false);
        DocumentBuilder b = f.newDocumentBuilder();
        b.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e) {
            }

            public void error(SAXParseException e) throws SAXException {
                throw e;
            }

            public void fatalError(SAXParseException e) throws SAXException {
                throw e;
            }
        });
        return b.parse(new ByteArrayInputStream(xml));
    }

    private static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) list.add((Element) n);
        }
        return list;
    }

    /** Text of the first child element with this local name (any namespace), or null. */
    private static String childText(Element parent, String localName) {
        for (Element c : children(parent)) {
            if (localName.equals(c.getLocalName())) return c.getTextContent();
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1 && args.length != 3) {
            System.err.println("usage: java -cp <gson.jar> stubs/server/stubs/JiyuanStub.java <port|0> [account pwd]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        JiyuanStub stub = args.length == 3 ? start(port, args[1], args[2]) : start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("JiyuanStub listening: jiyuan.url=" + stub.url());
        Thread.currentThread().join();
    }
}
