/*
 * Sends one test to the Henan SOAP service in three kinds of calls: start with basic info, one
 * call per channel, and end of test. Each public method builds its JSON with HenanJsonBuilder
 * inside a SoapCallback. callSoap adds it, together with the account and password, to a
 * SoapObject, posts it, and turns the server's state code into exceptions. A method returns
 * normally only on success, or when a required argument is null.
 */
package app.remote.henan;

import app.error.CodedException;
import app.error.ServiceException;

import com.example.domain.AnalysisMode;
import com.example.domain.TestParamModle;
import com.example.util.Logger;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class HenanSoapSender {

    /** 账号 */
    private String account = "YOUR_ACCOUNT";
    private String password = "YOUR_PASSWORD";
    /**
     * Creates all three JSON payloads for the SOAP calls.
     */
    private HenanJsonBuilder messageBuilder;

    public HenanSoapSender() {
        messageBuilder = new HenanJsonBuilder();
    }

    /**
     * 检查服务器返回的state参数
     */
    private void checkReturnCode(int state) throws CodedException {
        // -10, -3, -2 and -1 each have their own message, and 0, 1 and 2 all mean success. Any
        // other value, such as 5, ends in the generic unknown-error CodedException.
        Logger.debug("WebSenderHeNanJiYuan", "服务器返回的code = " + state);
        if (state == -10) {
            throw new CodedException(state, "设备商账号验证失败，未知的设备");
        }
        if (state == -3) {
            throw new CodedException(state, "数据库操作失败，联系数据库管理员");
        }
        if (state == -2) {
            throw new CodedException(state, "缺少参数包");
        }
        if (state == -1) {
            throw new CodedException(state, "数据格式错误");
        }

        //如果为0，1，2都表示成功
        if (state == 0 || state == 1 || state == 2) {
        } else {
            throw new CodedException(state, "未知错误，code = " + state);
        }
    }

    private void logJson(String json) {
    }

    /**
     * 通用soap请求方法
     */
    private void callSoap(String method, SoapCallback callback)
            throws ServiceException, CodedException {
        //创建Web请求的对象
        SoapObject soap = new SoapObject("http://ws.service.example", method);

        //设置参数
        callback.fill(soap);

        // The callback has already filled the request, and the filled object becomes the envelope
        // body. SOAP version 1.0 is used, with dotNet off.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
        envelope.bodyOut = soap;  //存放请求的参数信息
        envelope.dotNet = false;

        //创建一个对HTTP传输
        HttpTransportSE ht = new HttpTransportSE(System.getProperty("jiyuan.url", "http://203.0.113.10:8755/service/soap?wsdl"));
        try {
            //执行请求
            ht.call(null, envelope);

            //读取服务器返回的数据（SOAP Fault时不是SoapObject）
            if (!(envelope.bodyIn instanceof SoapObject)) {
                // A SOAP fault, or any body that is not a SoapObject, becomes CodedException -999
                // and carries the body's text.
                throw new CodedException(-999, "服务器返回了错误: " + envelope.bodyIn);
            }
            SoapObject so = (SoapObject) envelope.bodyIn;
            //读取服务器返回的code
            int state = Integer.parseInt(so.getPropertyAsString(0));
            this.checkReturnCode(state);
        } catch (IOException e) {
            e.printStackTrace();
            // The IOException cause is printed but not attached, so callers see only this fixed
            // message.
            throw new ServiceException("网络请求发生了异常");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw new CodedException(-999, "发送的soap格式解析错误: " + e);
        }
    }

    /**
     * 发送 "结束测试" 指令
     */
    public void sendLowEnd(final TestParamModle model) throws ServiceException, CodedException {
        // A null model returns without sending anything and without throwing, which callers cannot
        // tell apart from success.
        if (model == null) {
            return;
        }
        this.callSoap("sendLowEndMsg", new SoapCallback() {
            @Override
            public void fill(SoapObject soap) {
                soap.addProperty("account", account);
                soap.addProperty("pwd", password);
                String json = messageBuilder.buildEndTestJson(model);
                Logger.debug("WebSenderHeNanJiYuan", "json = " + json);
                logJson(json);
                soap.addProperty("lowEndjson", json);
            }
        });
    }

    /**
     * 发送 "开始测试" 指令和基本信息
     *
     * @param model        测试参数设置
     * @param analysisMode 测试分析对象
     */
    public void sendLowStart(final TestParamModle model, final AnalysisMode analysisMode)
            throws ServiceException, CodedException {
        if (model == null || analysisMode == null) {
            return;
        }
        // The JSON is built before the properties are added, so an exception from the builder
        // stops the call before anything is sent.
        this.callSoap("sendLowStartMsg", new SoapCallback() {
            @Override
            public void fill(SoapObject soap) {
                String json = messageBuilder.buildBasicInfoJson(model, analysisMode);
                Logger.debug("WebSenderHeNanJiYuan", "基本信息json = " + json);
                logJson(json);
                soap.addProperty("account", account);
                soap.addProperty("pwd", password);
                soap.addProperty("lowStartjson", json);
            }
        });
    }

    /**
     * 发送一个通道的数据
     *
     * @param model        测试参数设置
     * @param analysisMode 测试分析对象
     * @param channel      通道号
     */
    public void sendChannelLow(final TestParamModle model, final AnalysisMode analysisMode, final int channel)
            throws ServiceException, CodedException {
        if (model == null || analysisMode == null) {
            return;
        }
        // channel goes straight to buildChannelDataJson as its hammer number.
        this.callSoap("sendOnePasswayLowChannelMsg", new SoapCallback() {
            @Override
            public void fill(SoapObject soap) {
                String json = messageBuilder.buildChannelDataJson(model, analysisMode, channel);
                Logger.debug("WebSenderHeNanJiYuan", "通道" + channel + "  json = " + json);
                logJson(json);
                soap.addProperty("account", account);
                soap.addProperty("pwd", password);
                soap.addProperty("lowChanneljson", json);
            }
        });
    }
}
