/*
 * Builds the JSON bodies for the Changchun service. A test upload becomes one record holding a
 * fresh UUID, pile parameters, the shangGangZheng value, machine id, serial number and GPS
 * position. It also holds up to four channel records that carry the same UUID, each with 1024
 * scaled 16-bit samples in Base64. The login body carries the app and account credentials with a
 * seconds timestamp and a token signed over them.
 */
package app.upload.changchun;

import app.upload.json.GsonProvider;

import com.google.gson.Gson;

import com.example.domain.AnalysisMode;
import com.example.domain.SamplingPoint;
import com.example.domain.TestParamModle;
import com.example.domain.chang_chun.LoginBeanRs;
import com.example.domain.chang_chun.UploadChannelDataRs;
import com.example.domain.chang_chun.UploadTestDataRs;
import com.example.util.ConsolePrinter;
import com.example.util.HexUtil;
import com.example.util.SignUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import jodd.util.Base64;

public class RequestBuilder
  {
    /**
     * Shared Gson with the Date adapters, so Date fields are written as yyyy-MM-dd HH:mm:ss text.
     */
    private Gson gson;


    public RequestBuilder()
      {
        gson = GsonProvider.getInstance().createGson();
      }


    private String encodeBase64(byte[] src)
      {
        return Base64.encodeToString(src);
      }


    private UploadChannelDataRs buildChannelData(TestParamModle param,
                                               AnalysisMode model, String baseInfoId,
                                               List<SamplingPoint> points)
      {
        // A null or empty point list gives null, which buildChannels drops, so a record lists only
        // channels that have data.
        if (points == null || points.size() <= 0) return null;

        UploadChannelDataRs rtn = new UploadChannelDataRs();
        rtn.setBaseInfoId(baseInfoId);
        // Signal type 0, sensor sensitivity 100 and data version 1 are fixed for every channel.
        // Interval, gain, length and sample time come from the test parameters, and the filter
        // frequency comes from the analysis low-pass setting.
        rtn.setSignalType((byte) 0);
        rtn.setSampleInterval(param.getSamplingInterval());
        rtn.setSampleGain(param.getGainFactor());
        rtn.setSampleLength(param.getSamplingLength());
        rtn.setSensorSensitive(100F);
        rtn.setFilterFrequency(model.getLowPass());
        rtn.setSampleTime(param.getCalendar().getTime());
        rtn.setDataVersion((byte) 1);
        byte[] bytes = toSampleBytes(points);
        String base64 = encodeBase64(bytes);
        rtn.setChannelData(base64);
        return rtn;
      }


    private <T> String toJson(T t)
      {
        try
          {
            Gson gson = GsonProvider.getInstance().createGson();
            // the serialized object may hold credentials, so it is not logged
            return gson.toJson(t);
          }
        catch (Exception e)
          {
            // On failure the exception itself is printed as JSON and an empty body is returned.
            ConsolePrinter.print(this.gson.toJson(e));
          }
        return "";
      }


    /** 1024 points scaled to 16-bit samples, 2048 bytes; fewer points give an all-zero block */
    private byte[] toSampleBytes(List<SamplingPoint> points)
      {
        if (points.size() < 1024) { return new byte[2048]; }
        byte[] bytes = new byte[2048];
        // The scale is getRealY of the greatest point by SamplingPoint's own ordering. Each of the
        // first 1024 points becomes 32767 * y / max truncated to a short, so y 0.5 with max 2.0
        // gives 8191. Points after the first 1024 are not sent.
        float max = Collections.max(points).getRealY();
        int offset = 0;
        short s;
        for (int i = 0; i < 1024; i++)
          {
            s = (short) (32767 * (points.get(i).getRealY() / max));
            // Each sample takes two bytes, in the byte order HexUtil.shortToBytes gives.
            System.arraycopy(HexUtil.shortToBytes(s), 0, bytes, offset, 2);
            offset += 2;
          }
        return bytes;
      }


    private List<UploadChannelDataRs> buildChannels(TestParamModle param,
                                                  AnalysisMode model, String baseInfoId)
      {
        List<UploadChannelDataRs> rtn = new ArrayList<>();
        UploadChannelDataRs channel1 = buildChannelData(param, model, baseInfoId,
                                                      model.getmPointsOne());
        UploadChannelDataRs channel2 = buildChannelData(param, model, baseInfoId,
                                                      model.getmPointsTwo());
        UploadChannelDataRs channel3 = buildChannelData(param, model, baseInfoId,
                                                      model.getmPointsThree());
        UploadChannelDataRs channel4 = buildChannelData(param, model, baseInfoId,
                                                      model.getmPointsFour());
        // Channels keep the order one to four with empty ones left out, so three filled channels
        // give a list of three.
        if (channel1 != null) rtn.add(channel1);
        if (channel2 != null) rtn.add(channel2);
        if (channel3 != null) rtn.add(channel3);
        if (channel4 != null) rtn.add(channel4);
        return rtn;
      }


    /**
     *
     * @param param 一些需要人为填入的信息
     * @param model 当次测试数据
     * @return UploadTestDataRs json
     */
    public String buildTestData(TestParamModle param, AnalysisMode model,
                                String shangGangZheng)
      {
        return buildTestDataJson(param, model, param.getSerialNum(), shangGangZheng,
                                 param.getMachineId(), param.getLongitude(), param.getLatitude());
      }


    public String buildTestDataJson(TestParamModle param, AnalysisMode model,
                                    String serialNo,
                                    String shangGangZheng, String machineId,
                                    double longitude, double latitude)
      {
        // A null param or model gives an empty body instead of JSON.
        if (param == null || model == null) return "";
        // A new UUID on each call links the record to its channels. A retry rebuilds the body and
        // therefore sends a new id.
        String uuid = UUID.randomUUID().toString();
        UploadTestDataRs data = new UploadTestDataRs();
        data.setBaseInfoId(uuid);
        data.setPileNo(param.getStakes());
        data.setTestTime(param.getCalendar().getTime());
        data.setPileLength(param.getPileLength());
        data.setPileDiameter(String.valueOf(param.getPileDiameter()));
        data.setPileVelocity(param.getWaveSpeed());
        data.setConcreteStrength(param.getPileStrength());
        data.setShangGangZheng(shangGangZheng);
        data.setMachineId(machineId);
        data.setSerialNo(serialNo);
        // The flag is always 1, whatever the coordinates hold.
        data.setGpsIsValid((byte) 1); // 0 无定位，1 有测点定位
        data.setGpsLongitude(longitude); // 定位经度
        data.setGpsLatitude(latitude); // 定位纬度
        List<UploadChannelDataRs> channels = buildChannels(param, model, uuid);
        data.setChannels(channels);

        return gson.toJson(data);
      }


    /** login */
    public String buildLoginJson(String appId, String appSecret, String accountId,
                                 String accountSecret)
      {
        Date now = new Date();
        // Seconds since the epoch, truncated to int: 1,234,567 ms gives 1234.
        int timestamp = (int) (now.getTime() / 1000);
        // The token signs the app secret, account secret and timestamp joined as text in that
        // order, so changing any part or the order changes the token.
        String token = SignUtil.sign(appSecret + accountSecret + timestamp);
        LoginBeanRs bean = new LoginBeanRs();
        bean.setAppId(appId);
        bean.setAppSecret(appSecret);
        bean.setAccountId(accountId);
        bean.setAccountSecret(accountSecret);
        bean.setTimestamp(timestamp);
        bean.setToken(token);
        return toJson(bean);
      }
  }
