/*
 * Stand-in for the Shenzhen platform. Written from this app's
 * callers only: app/upload/gd/WebServiceSender.java (the envelope it builds, and parseResult,
 * which reads Envelope/Body/sendDataResponse/return as an int), UploadXmlAssembler.java (dataInfo),
 * FileUploader.java and UploadHelper.java (one basic-info post, then four channel posts).
 *
 * POST /jcejgdataservice/jcejgDataService, SOAP 1.1, Content-Type text/xml:
 *   Envelope/Body/{http://jcejgdataservice.platform.hhh.com/}sendData with unqualified children
 *   etp_id (voucher), xm_num, sy_num (the app sends the basic-info id here), data_type
 *   (4 = basic info, 2 = one channel), dataInfo (CDATA: <datainfo><record>...</record></datainfo>).
 * Answer (HTTP 200, ASCII only): Envelope/Body/sendDataResponse/return = an int:
 *   0  accepted
 *   10 etp_id is not the voucher given at start
 *   11 xm_num or sy_num blank, data_type not 2/4, or dataInfo missing
 *   12 dataInfo is not XML, or its record lacks a field / has a value that does not decode
 *      (basic info: basicinfoid = sy_num, pileno, testtime, createtime, machineid, serialno,
 *       pilelength, pilediameter, pilevelocity; channel: BasicInfoid = sy_num, SampleTime, CreateTime,
 *       SampleInterval, SampleGain, SampleLength, SensorSensitive, FilterFrequency, and ChannelData
 *       = 4096 hex digits = 1024 little-endian int16)
 *   13 a channel for a basic-info id never accepted
 *   14 (or the code given to refusePile) the pile is refused; its channels get the same code
 * An envelope that is not XML / not a SOAP 1.1 sendData gets HTTP 500 with a SOAP Fault (which the
 * app, reading the status first, counts as a failed post). Non-POST 405, other paths 404,
 * a Content-Type other than text/xml 415.
 * Channel posts are numbered 1..4 in arrival order per basic-info id (the payload has no channel
 * number). A new basic info for a pile number starts that pile afresh.
 *
 * Plain JDK, no extra jars:  java stubs/server/stubs/ShenzhenStub.java <port|0> <voucher>
 * Listens on 127.0.0.1 only; point the app at it with
 *   -Dshenzhen.url=http://127.0.0.1:<port>/jcejgdataservice/jcejgDataService
 *
 * In-process: ShenzhenStub s = ShenzhenStub.start(0, "voucher"); s.port(); s.url(); s.stop();
 *   s.piles(), s.pile(pileNo), s.postCount(), s.refusePile(pileNo), s.refusePile(pileNo, code),
 *   s.clearRefusals().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class ShenzhenStub {

    public static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String SERVICE_NS = "http://jcejgdataservice.platform.hhh.com/";

    public static final int OK = 0;
    public static final int BAD_VOUCHER = 10;
    public static final int MISSING_FIELD = 11;
    public static final int BAD_DATA_INFO = 12;
    public static final int UNKNOWN_BASIC_INFO = 13;
    public static final int REFUSED = 14;

    /** What arrived for one pile: its basic-info record and its channel records in arrival order. */
    public static final class Pile {
        public final String pileNo;
        public final String basicInfoId;
        public final String voucher;
        public final String projectNum;
        /** The basic-info record's fields, element name to trimmed text. */
        public final Map<String, String> basicInfo;
        /** Channel 1..4 in arrival order, each 1024 little-endian int16 samples. */
        public final List<short[]> channels = new ArrayList<>();
        /** Each channel record's fields (ChannelData left out), in arrival order. */
        public final List<Map<String, String>> channelInfo = new ArrayList<>();

        Pile(String pileNo, String basicInfoId, String voucher, String projectNum, Map<String, String> basicInfo) {
            this.pileNo = pileNo;
            this.basicInfoId = basicInfoId;
            this.voucher = voucher;
            this.projectNum = projectNum;
            this.basicInfo = Collections.unmodifiableMap(basicInfo);
        }

        /** True once the basic info and four channels were accepted. */
        public synchronized boolean complete() {
            return channels.size() == 4;
        }
    }

    private final String voucher;
    private final HttpServer server;
    private final ExecutorService pool;

    private final Map<String, Pile> piles = new LinkedHashMap<>();
    private final Map<String, Pile> byBasicInfoId = new HashMap<>();
    private final Map<String, Integer> refusals = new HashMap<>();
    private final Map<String, Integer> refusedBasicInfoIds = new HashMap<>();
    private int postCount;

    private ShenzhenStub(int port, String voucher) throws IOException {
        this.voucher = voucher;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    public static ShenzhenStub start(int port, String voucher) throws IOException {
        ShenzhenStub stub = new ShenzhenStub(port, voucher);
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for -Dshenzhen.url. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/jcejgdataservice/jcejgDataService";
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ---- read access and controls for tests ----

    /** Piles keyed by pile number (the basic info's pileno). */
    public synchronized Map<String, Pile> piles() {
        return new LinkedHashMap<>(piles);
    }

    public synchronized Pile pile(String pileNo) {
        return piles.get(pileNo);
    }

    /** sendData posts received, whatever their answer. */
    public synchronized int postCount() {
        return postCount;
    }

    /** Every later basic info of this pile, and its channels, is answered with REFUSED (14). */
    public void refusePile(String pileNo) {
        refusePile(pileNo, REFUSED);
    }

    /** As refusePile(pileNo), with the given non-zero code. */
    public synchronized void refusePile(String pileNo, int code) {
        refusals.put(pileNo, code);
    }

    public synchronized void clearRefusals() {
        refusals.clear();
        refusedBasicInfoIds.clear();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestURI().getPath().equals("/jcejgdataservice/jcejgDataService")) {
                send(ex, 404, "text/plain", "not found");
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "POST only");
                return;
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || !type.trim().toLowerCase().startsWith("text/xml")) {
                send(ex, 415, "text/plain", "SOAP 1.1 needs text/xml");
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                postCount++;
            }
            Element sendData;
            try {
                sendData = sendDataOf(parse(new InputSource(new ByteArrayInputStream(body))));
            } catch (Exception e) {
                send(ex, 500, "text/xml;charset=utf-8", fault("soap:Client", "bad envelope: " + e.getMessage()));
                return;
            }
            int code = process(sendData);
            send(ex, 200, "text/xml;charset=utf-8", reply(code));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/xml;charset=utf-8", fault("soap:Server", "stub error"));
        } finally {
            ex.close();
        }
    }

    private static Element sendDataOf(Document doc) {
        Element env = doc.getDocumentElement();
        if (!SOAP_ENV.equals(env.getNamespaceURI()) || !"Envelope".equals(env.getLocalName())) {
            throw new IllegalArgumentException("not a SOAP 1.1 Envelope");
        }
        Element body = null;
        for (Element c : children(env)) {
            if (SOAP_ENV.equals(c.getNamespaceURI()) && "Body".equals(c.getLocalName())) body = c;
        }
        if (body == null) throw new IllegalArgumentException("no Body");
        List<Element> content = children(body);
        if (content.isEmpty() || !SERVICE_NS.equals(content.get(0).getNamespaceURI())
                || !"sendData".equals(content.get(0).getLocalName())) {
            throw new IllegalArgumentException("Body does not hold sendData");
        }
        return content.get(0);
    }

    private int process(Element sendData) {
        String etpId = childText(sendData, "etp_id");
        String xmNum = childText(sendData, "xm_num");
        String syNum = childText(sendData, "sy_num");
        String dataType = childText(sendData, "data_type");
        String dataInfo = childText(sendData, "dataInfo");
        if (etpId == null || !etpId.equals(voucher)) return BAD_VOUCHER;
        if (isBlank(xmNum) || isBlank(syNum) || dataInfo == null
                || !("2".equals(dataType) || "4".equals(dataType))) {
            return MISSING_FIELD;
        }
        Map<String, String> record;
        try {
            record = recordOf(parse(new InputSource(new StringReader(dataInfo.trim()))));
        } catch (Exception e) {
            return BAD_DATA_INFO;
        }
        return "4".equals(dataType) ? basicInfo(syNum, xmNum, record) : channel(syNum, record);
    }

    private int basicInfo(String syNum, String xmNum, Map<String, String> r) {
        String pileNo = r.get("pileno");
        if (!syNum.equals(r.get("basicinfoid")) || isBlank(pileNo) || !isDate(r.get("testtime"))
                || !isDate(r.get("createtime")) || r.get("machineid") == null || r.get("serialno") == null
                || !isNumber(r.get("pilelength")) || !isNumber(r.get("pilediameter"))
                || !isNumber(r.get("pilevelocity"))) {
            return BAD_DATA_INFO;
        }
        synchronized (this) {
            Integer refusal = refusals.get(pileNo);
            if (refusal != null) {
                refusedBasicInfoIds.put(syNum, refusal);
                return refusal;
            }
            Pile old = piles.get(pileNo);
            if (old != null) byBasicInfoId.remove(old.basicInfoId);
            Pile p = new Pile(pileNo, syNum, voucher, xmNum, r);
            piles.put(pileNo, p);
            byBasicInfoId.put(syNum, p);
        }
        return OK;
    }

    private int channel(String syNum, Map<String, String> r) {
        if (!syNum.equals(r.get("BasicInfoid")) || isBlank(r.get("id")) || !isDate(r.get("SampleTime"))
                || !isDate(r.get("CreateTime")) || !isNumber(r.get("SampleInterval"))
                || !isNumber(r.get("SampleGain")) || !isNumber(r.get("SampleLength"))
                || !isNumber(r.get("SensorSensitive")) || !isNumber(r.get("FilterFrequency"))) {
            return BAD_DATA_INFO;
        }
        short[] samples = decodeHex(r.get("ChannelData"));
        if (samples == null) return BAD_DATA_INFO;
        synchronized (this) {
            Integer refused = refusedBasicInfoIds.get(syNum);
            if (refused != null) return refused;
            Pile p = byBasicInfoId.get(syNum);
            if (p == null) return UNKNOWN_BASIC_INFO;
            Integer refusal = refusals.get(p.pileNo);
            if (refusal != null) return refusal;
            Map<String, String> info = new LinkedHashMap<>(r);
            info.remove("ChannelData");
            synchronized (p) {
                p.channels.add(samples);
                p.channelInfo.add(Collections.unmodifiableMap(info));
            }
        }
        return OK;
    }

    // ---- helpers ----

    /** The single record of <datainfo><record>...</record></datainfo> as element name to trimmed text. */
    private static Map<String, String> recordOf(Document doc) {
        Element root = doc.getDocumentElement();
        if (!"datainfo".equals(root.getNodeName())) throw new IllegalArgumentException("root is not datainfo");
        List<Element> records = children(root);
        if (records.size() != 1 || !"record".equals(records.get(0).getNodeName())) {
            throw new IllegalArgumentException("datainfo must hold one record");
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (Element f : children(records.get(0))) {
            fields.put(f.getNodeName(), f.getTextContent().trim());
        }
        return fields;
    }

    /** 4096 hex digits = 2048 bytes = 1024 little-endian int16; null for anything else. */
    private static short[] decodeHex(String hex) {
        if (hex == null || hex.length() != 4096) return null;
        short[] s = new short[1024];
        for (int i = 0; i < 1024; i++) {
            int lo = hexByte(hex, 4 * i);
            int hi = hexByte(hex, 4 * i + 2);
            if (lo < 0 || hi < 0) return null;
            s[i] = (short) (lo | (hi << 8));
        }
        return s;
    }

    private static int hexByte(String s, int at) {
        int a = Character.digit(s.charAt(at), 16);
        int b = Character.digit(s.charAt(at + 1), 16);
        return a < 0 || b < 0 ? -1 : (a << 4) | b;
    }

    private static Document parse(InputSource in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setExpandEntityReferences(false);
        DocumentBuilder b = f.newDocumentBuilder();
        b.setErrorHandler(new org.xml.sax.ErrorHandler() {
            public void warning(org.xml.sax.SAXParseException e) {
            }

            public void error(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXException {
                throw e;
            }

            public void fatalError(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXException {
                throw e;
            }
        });
        return b.parse(in);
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
            String name = c.getLocalName() != null ? c.getLocalName() : c.getNodeName();
            if (localName.equals(name)) return c.getTextContent();
        }
        return null;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean isNumber(String s) {
        if (isBlank(s)) return false;
        try {
            Double.parseDouble(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean isDate(String s) {
        if (s == null) return false;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        return f.parse(s, pos) != null && pos.getIndex() == s.length();
    }

    private static String reply(int code) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\"><soap:Body>"
                + "<ns2:sendDataResponse xmlns:ns2=\"" + SERVICE_NS + "\"><return>" + code + "</return>"
                + "</ns2:sendDataResponse></soap:Body></soap:Envelope>";
    }

    private static String fault(String faultCode, String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '&') sb.append("&amp;");
            else if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else if (c < 0x20 || c > 0x7e) sb.append(' ');
            else sb.append(c);
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\"><soap:Body><soap:Fault>"
                + "<faultcode>" + faultCode + "</faultcode><faultstring>" + sb + "</faultstring>"
                + "</soap:Fault></soap:Body></soap:Envelope>";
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
        if (args.length != 2) {
            System.err.println("usage: java stubs/server/stubs/ShenzhenStub.java <port|0> <voucher>");
            System.exit(2);
        }
        ShenzhenStub stub = start(Integer.parseInt(args[0]), args[1]);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("ShenzhenStub listening: shenzhen.url=" + stub.url());
        Thread.currentThread().join();
    }
}
