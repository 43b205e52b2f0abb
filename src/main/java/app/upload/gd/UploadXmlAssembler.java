/*
 * Turns a test's parameters and waveforms into the XML payloads the sender posts: one basic-info
 * record, and one test-data record per channel. Each record is built as a value object, copied
 * into a dom4j document under datainfo/record, pretty-printed and wrapped in a CDATA section. All
 * records produced by one instance carry the same basicInfoId, which starts as a random UUID and
 * can be replaced through setBasicInfoId before building. Channel data is the first 1024 samples
 * of a waveform, scaled to 16-bit values and written as hex.
 */
package app.upload.gd;

import android.content.Context;

import com.example.domain.AnalysisMode;
import com.example.domain.SamplingPoint;
import com.example.domain.TestParamModle;
import com.example.domain.upload.BasicInfoVOGD;
import com.example.domain.upload.TestDataVOGD;
import com.example.util.DateUtil;
import com.example.util.FormatUtil;
import com.example.util.HexUtil;
import com.example.util.Logger;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * 每次调用的时候生成新的一组XML
 */
public class UploadXmlAssembler {

    /**
     * Shared link between the basic record and its channel records; it is read at build time, so a
     * setBasicInfoId call affects only records built after it.
     */
    private String basicInfoId = UUID.randomUUID().toString();

    public UploadXmlAssembler(Context context) {
    }

    /**
     * 对通道数据进行编码
     *
     * @param analysisMode 分析模式
     * @param channelType  通道号，范围[1~4]
     * @return 编码后的结果字符串
     */
    private String encodeChannel(AnalysisMode analysisMode, int channelType) {

        // All four waveform lists are encoded on every call, but only the one chosen by
        // channelType is turned into hex; a channel outside 1 to 4 matches no case and returns the
        // empty string.
        List<SamplingPoint> listOne = analysisMode.getmPointsOne();
        List<SamplingPoint> listTwo = analysisMode.getmPointsTwo();
        List<SamplingPoint> listThree = analysisMode.getmPointsThree();
        List<SamplingPoint> listFour = analysisMode.getmPointsFour();

        byte[] bytesOne = encodeWaveform(listOne);
        byte[] bytesTwo = encodeWaveform(listTwo);
        byte[] bytesThree = encodeWaveform(listThree);
        byte[] bytesFour = encodeWaveform(listFour);

        String encodedData = "";

        switch (channelType) {

            case 1:
                encodedData = HexUtil.bytesToHex(bytesOne);
                break;

            case 2:
                encodedData = HexUtil.bytesToHex(bytesTwo);
                break;

            case 3:
                encodedData = HexUtil.bytesToHex(bytesThree);
                break;

            case 4:
                encodedData = HexUtil.bytesToHex(bytesFour);
                break;

        }

        return encodedData;
    }

    /**
     * Serialises the document with dom4j's pretty-print format in UTF-8 and returns it wrapped in
     * CDATA, so the whole record travels as character data inside the envelope's dataInfo element;
     * if writing fails, the result is an empty string without the CDATA wrapper.
     */
    private String toXmlString(Document document) {
        StringWriter stringWriter = new StringWriter();
        OutputFormat outputFormat = OutputFormat.createPrettyPrint();
        outputFormat.setEncoding("UTF-8");

        XMLWriter xmlWriter = new XMLWriter(stringWriter, outputFormat);
        try {
            xmlWriter.write(document);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }

        return wrapCdata(stringWriter.toString());
    }

    // 取前1024个点，按最大值归一化为short，共2048字节
    private byte[] encodeWaveform(List<SamplingPoint> waveform) {
        // A list shorter than 1024 points yields 2048 zero bytes, the same length as an encoded
        // waveform.
        int size = waveform.size();
        if (size < 1024) {
            return new byte[2048];
        }

        byte[] encodedData = new byte[2048];

        // The scale comes from the largest point by SamplingPoint's own ordering over the whole
        // list, not just the first 1024, and that point's realY is used as the divisor.
        SamplingPoint maxSamplingPoint = Collections.max(waveform);
        float maxAmplitude = maxSamplingPoint.getRealY();

        int totalIndex = 0;
        for (int i = 0; i < 1024; i++) {
            SamplingPoint point = waveform.get(i);
            float pointAmplitude = point.getRealY();
            // Each amplitude is scaled so that the maximum maps to Short.MAX_VALUE; for example,
            // with a maximum of 2.0, a point of 1.0 gives 0.5 * 32767 = 16383.5, which the cast
            // truncates to 16383.
            float ratio = pointAmplitude / maxAmplitude * Short.MAX_VALUE;
            byte[] dataItem = HexUtil.shortToBytes((short) ratio);

            // Every point fills two bytes at offset 2*i, so 1024 points fill exactly the 2048-byte
            // array.
            System.arraycopy(dataItem, 0, encodedData, totalIndex, 2);
            totalIndex += 2;
        }

        return encodedData;
    }

    /**
     * Copies the test parameters into a BasicInfoVOGD, turning numeric values into strings with
     * String.valueOf and filling the remaining fields with fixed values.
     */
    private BasicInfoVOGD buildBasicInfo(TestParamModle testParam) {
        BasicInfoVOGD data = new BasicInfoVOGD();
        data.setBasicInfoid(basicInfoId);
        data.setMachineId(testParam.getMachineId());
        data.setSerialNo(testParam.getSerialNum());

        data.setPileNo(testParam.getStakes());
        data.setTestTime(testParam.getCalendar().getTime());
        data.setPileLength(String.valueOf(testParam.getPileLength()));
        data.setPileDiameter(String.valueOf(testParam.getPileDiameter()));
        data.setPileVelocity(String.valueOf(testParam.getWaveSpeed()));

        data.setConcreteStrength(testParam.getPileStrength());
        // gpsisvalid is always set to "1", even when the fallback coordinates below are used.
        data.setGpsisvalid("1");

        String longitude, latitude;
        // The GPS string is split at commas with longitude first and latitude second, so "1.5,2.5"
        // gives longitude "1.5" and latitude "2.5"; a blank string, or one without a comma, uses
        // the fixed fallback pair instead.
        if (!FormatUtil.isBlank(testParam.getGps()) && testParam.getGps().contains(",")) {
            String[] gpss = testParam.getGps().split(",");
            longitude = gpss[0];
            latitude = gpss[1];
        } else {
            longitude = "114";
            latitude = "38";
        }
        data.setGpslongitude(longitude);
        data.setGpslatitude(latitude);

        // These fields and the ones below are constants that do not depend on the test.
        data.setShanggangzheng("xxxxx");
        data.setCreatetime(new Date());
        data.setCreatername("demouser");

        data.setIshighStrainTest("0");
        data.setLengthundersensor("1");
        data.setHammerweight("3.5");
        data.setHammerDropHeight("1");
        data.setSectionArea("1");
        data.setBottomArea("1");
        data.setDensity("1");
        data.setSectioncircum("1");
        data.setJc("1");
        data.setDepthin("1");
        data.setVs("1");

        return data;
    }

    /**
     * Builds one channel record: a new random id for the record itself, the shared basicInfoId to
     * link it to the basic record, and the hex-encoded waveform of the requested channel.
     */
    private TestDataVOGD buildTestData(TestParamModle testParam, AnalysisMode analysisMode, int channelType) {

        TestDataVOGD data = new TestDataVOGD();
        data.setId(newId());
        data.setBasicInfoid(basicInfoId);
        // Any sensor type other than 0 is sent as "1".
        data.setSignalType(testParam.getSensorType() == 0 ? "0" : "1");
        data.setSampleInterval(String.valueOf(testParam.getSamplingInterval()));
        data.setSampleGain(String.valueOf(testParam.getGainFactor()));
        data.setSampleLength(String.valueOf(testParam.getSamplingLength()));
        // SensorSensitive carries the trigger threshold from testParam, and FilterFrequency is
        // always 2000.
        data.setSensorSensitive(String.valueOf(testParam.getTriggerThreshold()));
        data.setFilterFrequency(String.valueOf(2000));

        data.setSampleTime(testParam.getCalendar().getTime());
        data.setCreateTime(new Date());
        data.setCreaterName("demouser");

        String encodedChannelData = encodeChannel(analysisMode, channelType);
        data.setChannelData(encodedChannelData);

        return data;
    }

    private String newId() {
        return UUID.randomUUID().toString();
    }

    private String wrapCdata(String str) {
        Logger.debug("AssembleUploadVOHelperGD", "未转义之前的字符串str = " + str);
        return "<![CDATA[" + str + "]]>";
    }

    public String getBasicInfoId() {
        return basicInfoId;
    }

    /**
     * 将通用基础检测信息转化为XML格式的字符串
     *
     * @param testParam 参数模型
     * @return XML格式的字符串
     */
    public String toBasicInfoXml(TestParamModle testParam) {
        // Every element is added before any text is set, so the order of the addElement calls
        // fixes the element order in the output; text is filled in afterwards from the value
        // object, with dates formatted by DateUtil.formatDateTime.
        BasicInfoVOGD basicInfo = buildBasicInfo(testParam);
        Document document = DocumentHelper.createDocument();
        Element databaseTag = document.addElement("datainfo");
        Element tableTag = databaseTag.addElement("record");

        Element basicinfoid = tableTag.addElement("basicinfoid");
        Element machineid = tableTag.addElement("machineid");
        Element serialno = tableTag.addElement("serialno");
        Element pileno = tableTag.addElement("pileno");
        Element testtime = tableTag.addElement("testtime");
        Element pilelength = tableTag.addElement("pilelength");
        Element pilediameter = tableTag.addElement("pilediameter");
        Element pilevelocity = tableTag.addElement("pilevelocity");
        Element concretestrength = tableTag.addElement("concretestrength");
        Element gpsisvalid = tableTag.addElement("gpsisvalid");
        Element gpslongitude = tableTag.addElement("gpslongitude");
        Element gpslatitude = tableTag.addElement("gpslatitude");
        Element shanggangzheng = tableTag.addElement("shanggangzheng");
        Element createtime = tableTag.addElement("createtime");
        Element creatername = tableTag.addElement("creatername");

        Element ishighstraintest = tableTag.addElement("ishighstraintest");
        Element lengthundersensor = tableTag.addElement("lengthundersensor");
        Element hammerweight = tableTag.addElement("hammerweight");
        Element hammerdropheight = tableTag.addElement("hammerdropheight");
        Element sectionarea = tableTag.addElement("sectionarea");
        Element bottomarea = tableTag.addElement("bottomarea");
        Element density = tableTag.addElement("density");
        Element sectioncircum = tableTag.addElement("sectioncircum");
        Element jc = tableTag.addElement("jc");
        Element depthin = tableTag.addElement("depthin");
        Element vs = tableTag.addElement("vs");

        basicinfoid.setText(basicInfo.getBasicInfoid());
        machineid.setText(basicInfo.getMachineId());
        serialno.setText(basicInfo.getSerialNo());
        pileno.setText(basicInfo.getPileNo());
        testtime.setText(DateUtil.formatDateTime(basicInfo.getTestTime()));
        pilelength.setText(basicInfo.getPileLength());
        pilediameter.setText(basicInfo.getPileDiameter());
        pilevelocity.setText(basicInfo.getPileVelocity());
        concretestrength.setText(basicInfo.getConcreteStrength());
        gpsisvalid.setText(basicInfo.getGpsisvalid());
        gpslongitude.setText(basicInfo.getGpslongitude());
        gpslatitude.setText(basicInfo.getGpslatitude());
        shanggangzheng.setText(basicInfo.getShanggangzheng());
        createtime.setText(DateUtil.formatDateTime(basicInfo.getCreatetime()));
        creatername.setText(basicInfo.getCreatername());
        ishighstraintest.setText(basicInfo.getIshighStrainTest());
        lengthundersensor.setText(basicInfo.getLengthundersensor());
        hammerweight.setText(basicInfo.getHammerweight());
        hammerdropheight.setText(basicInfo.getHammerDropHeight());
        sectionarea.setText(basicInfo.getSectionArea());
        bottomarea.setText(basicInfo.getBottomArea());
        density.setText(basicInfo.getDensity());
        sectioncircum.setText(basicInfo.getSectioncircum());
        jc.setText(basicInfo.getJc());
        depthin.setText(basicInfo.getDepthin());
        vs.setText(basicInfo.getVs());

        return toXmlString(document);
    }

    /**
     * 将通道检测数据转化为XML格式的字符串
     *
     * @param testParam    参数模型
     * @param analysisMode 分析模式模型
     * @param channelType  通道号，范围[1~4]
     * @return XML格式的字符串
     */
    public String toTestDataXml(TestParamModle testParam, AnalysisMode analysisMode, int channelType) {
        // Same pattern as toBasicInfoXml: elements appear in the order they are added. The tag
        // names here use their own capitalisation, such as BasicInfoid, and so differ from the
        // basic record's lowercase tags.
        TestDataVOGD testData = buildTestData(testParam, analysisMode, channelType);
        Document document = DocumentHelper.createDocument();
        Element databaseTag = document.addElement("datainfo");
        Element tableTag = databaseTag.addElement("record");

        Element id = tableTag.addElement("id");
        Element basicinfoid = tableTag.addElement("BasicInfoid");
        Element signalType = tableTag.addElement("SignalType");
        Element sampleInterval = tableTag.addElement("SampleInterval");
        Element sampleGain = tableTag.addElement("SampleGain");
        Element sampleLength = tableTag.addElement("SampleLength");
        Element sensorSensitive = tableTag.addElement("SensorSensitive");
        Element filterFrequency = tableTag.addElement("FilterFrequency");
        Element sampleTime = tableTag.addElement("SampleTime");
        Element channelData = tableTag.addElement("ChannelData");
        Element createTime = tableTag.addElement("CreateTime");
        Element createrName = tableTag.addElement("CreaterName");

        id.setText(testData.getId());
        basicinfoid.setText(testData.getBasicInfoid());
        signalType.setText(testData.getSignalType());
        sampleInterval.setText(testData.getSampleInterval());
        sampleGain.setText(testData.getSampleGain());
        sampleLength.setText(testData.getSampleLength());
        sensorSensitive.setText(testData.getSensorSensitive());
        filterFrequency.setText(testData.getFilterFrequency());
        sampleTime.setText(DateUtil.formatDateTime(testData.getSampleTime()));
        // The channel data is the hex string from encodeChannel; it is empty when channelType is
        // outside 1 to 4.
        channelData.setText(testData.getChannelData());
        createTime.setText(DateUtil.formatDateTime(testData.getCreateTime()));
        createrName.setText(testData.getCreaterName());

        return toXmlString(document);
    }

    /**
     * Replaces the id used by all records built afterwards; WebServiceSender calls it before each
     * build so that the caller's id is used instead of the random one.
     */
    public void setBasicInfoId(String basicInfoId) {
        this.basicInfoId = basicInfoId;
    }
}
