/*
 * Posts assembled XML records to the data service as SOAP sendData requests and turns each reply
 * into an int result. Each public send method asks its UploadXmlAssembler for a record.
 * postEnvelope then wraps that record with the voucher, the fixed project number, the basic-info
 * id and a data type ("4" for basic info, "2" for channel data). It posts the envelope over HTTP
 * and reads the number inside the reply's return element. 0 means success, and postEnvelope itself
 * returns 1, 2 or 3 when something fails. The voucher is read from shared preferences at
 * construction and can be replaced with setVoucher.
 */
package app.upload.gd;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.domain.AnalysisMode;
import com.example.domain.TestParamModle;
import com.example.util.FormatUtil;
import com.example.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * 将xml上传到服务器
 */
public class WebServiceSender {

    private String voucher = "";
    private String projectNum = "ZXDYB_GROU";
    private UploadXmlAssembler assembler;
    private Context context;

    /**
     * The voucher comes from the same preference file and key that FileUploader reads; a missing
     * entry leaves it empty.
     */
    public WebServiceSender(Context context) {
        assembler = new UploadXmlAssembler(context);
        this.context = context;
        SharedPreferences pref = context.getSharedPreferences("SHARE_PREFERENCE_UPLOAD", Context.MODE_PRIVATE);
        voucher = pref.getString("KEY_VOUCHER", "");
    }

    /**
     * Builds the SOAP envelope by string concatenation; the record passed as xml arrives wrapped
     * in CDATA by the assembler, so its markup is carried as text inside dataInfo.
     */
    private String buildEnvelope(String voucher, String projectNum, String pileNum,
                                 String type, String xml) {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:jcej=\"http://jcejgdataservice.platform.hhh.com/\">\n" +
                        "<soapenv:Header/>\n" +
                        "<soapenv:Body>\n" +
                        " <jcej:sendData>\n" +
                        "<etp_id>" + voucher + "</etp_id>\n" +
                        "<xm_num>" + projectNum + "</xm_num>\n" +
                        "<sy_num>" + pileNum + "</sy_num>\n" +
                        "<data_type>" + type + "</data_type>\n" +
                        "<dataInfo>" + xml + "</dataInfo>\n" +
                        "</jcej:sendData>\n" +
                        "</soapenv:Body>\n" +
                        "</soapenv:Envelope>";
    }

    /**
     * Reads the text at Body/sendDataResponse/return in the reply as an int; a blank result, or a
     * reply that cannot be parsed as XML, gives 1.
     */
    private int parseResult(String reply) {
        try {
            SAXReader reader = new SAXReader();
            // 不解析外部实体
            reader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // External entities resolve to an empty input, so the parser never fetches
                    // anything named in the reply.
                    return new InputSource(new StringReader(""));
                }
            });
            Document document = reader.read(new StringReader(reply));
            Element root = document.getRootElement();
            Element bodyTag = root.element("Body");
            Element responseTag = bodyTag.element("sendDataResponse");
            Element resultTag = responseTag.element("return");
            String resultText = resultTag.getText();

            if (FormatUtil.isBlank(resultText)) {
                return 1;
            } else {
                return Integer.parseInt(resultText);
            }

        } catch (DocumentException e) {
            e.printStackTrace();
            return 1;
        }
    }

    /** 已过期 */
    @Deprecated
    public int sendBasicInfo(TestParamModle testParam) {
        String dataInfo = assembler.toBasicInfoXml(testParam);
        // Uses the assembler's own basicInfoId, so the basic record and later channel records from
        // this sender share an id.
        return postEnvelope(assembler.getBasicInfoId(), "4", dataInfo);
    }

    /** 已过期 */
    @Deprecated
    public int sendChannelData(TestParamModle testParam, AnalysisMode analysisMode, int channelType) {
        String dataInfo = assembler.toTestDataXml(testParam, analysisMode, channelType);
        return postEnvelope(assembler.getBasicInfoId(), "2", dataInfo);
    }

    /**
     * 发送检测通道数据的
     *
     * @param testParam    参数模型
     * @param analysisMode 分析模型
     * @param channelType  通道数据（1~4）
     * @param basicInfoId  基础检测信息的id
     * @return 返回0表示上传成功，否则失败。
     */
    public int sendChannelData(TestParamModle testParam, AnalysisMode analysisMode, int channelType,
                               String basicInfoId) {
        // The id is set on the assembler before building, so the record's BasicInfoid matches the
        // id sent as sy_num.
        assembler.setBasicInfoId(basicInfoId);
        String dataInfo = assembler.toTestDataXml(testParam, analysisMode, channelType);
        return postEnvelope(basicInfoId, "2", dataInfo);
    }

    /**
     * 发送通用信息的
     *
     * @param testParam   参数模型
     * @param basicInfoId 基础检测信息的id
     * @return 返回0表示上传成功，否则失败。
     */
    public int sendBasicInfo(TestParamModle testParam, String basicInfoId) {
        assembler.setBasicInfoId(basicInfoId);
        String dataInfo = assembler.toBasicInfoXml(testParam);
        return postEnvelope(basicInfoId, "4", dataInfo);
    }

    /**
     * Returns 2 when the service URL is malformed, 3 on any I/O failure such as a timeout or
     * refused connection, 1 for a non-200 status, and otherwise the value parsed from the reply;
     * the URL can be overridden through a system property.
     */
    public int postEnvelope(String pileNum, String type, String dataInfo) {

        URL url;
        try {
            url = new URL(System.getProperty("shenzhen.url", "http://zjj.szgcjc.cn:8800/jcejgdataservice/jcejgDataService"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return 2;
        }

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();

            // Connect and read each time out after 10 seconds, which surfaces as an IOException
            // and result 3.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);

            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("content-type", "text/xml;charset=utf-8");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            OutputStream outputStream = urlConnection.getOutputStream();

            String envelope = buildEnvelope(voucher, projectNum, pileNum, type, dataInfo);
            outputStream.write(envelope.getBytes("UTF-8"));

            // 日志中不输出凭证
            Logger.debug("WebSenderGD", "发送给服务器的httpXML = "
                    + buildEnvelope("***", projectNum, pileNum, type, dataInfo));

            // 获取服务器返回信息
            if (200 == urlConnection.getResponseCode()) {
                // The reply body is read to its end in 1024-byte chunks and decoded as UTF-8
                // before parsing.
                InputStream in = urlConnection.getInputStream();
                int len;
                byte[] buffer = new byte[1024];

                ByteArrayOutputStream out = new ByteArrayOutputStream();

                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                String reply = out.toString("UTF-8");
                Logger.debug("WebSenderGD", "服务器返回的 = " + reply);
                return parseResult(reply);
            } else {
                // The body of a response with any status other than 200 is not read, and the call
                // counts as failure 1.
                return 1;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return 3;
        } finally {
            if (urlConnection != null) {
                // The connection is released on every path, including the early returns inside the
                // try.
                urlConnection.disconnect();
            }
        }
    }

    public String getVoucher() {
        return voucher;
    }

    public void setVoucher(String voucher) {
        this.voucher = voucher;
    }
}
