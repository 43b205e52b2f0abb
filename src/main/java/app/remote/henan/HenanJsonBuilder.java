/*
 * Turns a test's parameters and per-hammer sample points into the three JSON messages of the Henan
 * upload: basic info, one message per channel, and end of test. Every message repeats
 * manufacturer, machine id, serial number and pile number from the model. Channel data is padded
 * when empty, then normalized and low-pass filtered, and finally flattened to a comma-separated
 * string of Y values. All encoding goes through one Gson from GsonProvider.
 */
package app.remote.henan;

import com.google.gson.Gson;

import app.upload.json.GsonProvider;

import com.example.domain.AnalysisMode;
import com.example.domain.SamplingPoint;
import com.example.domain.TestParamModle;
import com.example.domain.ji_yuan.BasicInfoHeNanJiYuan;
import com.example.domain.ji_yuan.ChannelDataHeNanJiYuan;
import com.example.domain.ji_yuan.EndTestHeNanJiYuan;
import com.example.util.SamplingFilter;

import java.util.ArrayList;
import java.util.List;

public class HenanJsonBuilder {

    private Gson encoder;

    public HenanJsonBuilder() {
        encoder = GsonProvider.getInstance().createGson();
    }

    /**
     * 拼接采样点为字符串
     *
     * @param samplingPoints
     * @return 拼接的字符串
     */
    private String joinRealY(List<SamplingPoint> samplingPoints) {
        // Needs a non-empty list, because removing the trailing comma assumes at least one point
        // was appended. For example, points with realY 0.5 and 1.0 give "0.5,1.0".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < samplingPoints.size(); i++) {
            sb.append(samplingPoints.get(i).getRealY());
            sb.append(",");
        }
        //最后一个逗号不要
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * 如果采样点为空,则填充1024个全部为0的采样点
     *
     * @param samplingPoints 采样点
     */
    private void padSamples(List<SamplingPoint> samplingPoints) {
        // Changes the list passed in, and only when it is empty. A list with even one point is
        // left as it is, so it is not filled up to 1024.
        if (samplingPoints.isEmpty()) {
            for (int i = 0; i < 1024; i++) {
                SamplingPoint point = new SamplingPoint();
                point.setRealX(i);
                point.setRealY(0f);
                samplingPoints.add(point);
            }
        }
    }

    /**
     * 构建结束测试的json
     *
     * @param model 参数设置
     * @return json
     */
    public String buildEndTestJson(TestParamModle model) {
        // The stakes value serves as both pile number and file name, and the status is always 1.
        EndTestHeNanJiYuan endTest = new EndTestHeNanJiYuan();
        endTest.setManufacturer("acme");
        endTest.setMachineId(model.getMachineId());
        endTest.setSerialNum(model.getSerialNum());
        endTest.setPileNum(model.getStakes());
        endTest.setFileName(model.getStakes());
        endTest.setStatus(1);
        return encoder.toJson(endTest);
    }

    /**
     * 构建基本信息的json
     *
     * @param model        参数设置
     * @param analysisMode 测试参数
     * @return json
     */
    public String buildBasicInfoJson(TestParamModle model, AnalysisMode analysisMode) {
        // The hammer total of 4, the channel count of 4 and the sample count of 1024 are fixed
        // here. They match the four channels sent by buildChannelDataJson and the 1024 points that
        // it pads to and normalizes with.
        BasicInfoHeNanJiYuan basicInfo = new BasicInfoHeNanJiYuan();
        basicInfo.setManufacturer("acme");
        basicInfo.setMachineId(model.getMachineId());
        basicInfo.setSerialNum(model.getSerialNum());
        basicInfo.setPileNum(model.getStakes());

        /** 当前第几锤 */
        basicInfo.setCurrentNumOfHammers(0);
        /** 总锤数 */
        basicInfo.setSumNumOfHammers(4);

        /** 测试时间 */
        basicInfo.setTestTime(model.getCalendar().getTime());
        /** 工程名称(工地名称) */
        basicInfo.setProjectName(model.getConstructSite());
        /** 测试文件名 */
        basicInfo.setFileName(model.getStakes());
        /** 文件类型 */
        basicInfo.setFileType(1);
        /** 桩长 */
        basicInfo.setPileLen(model.getPileLength());
        /** 桩径 */
        basicInfo.setPileDiameter((int) model.getPileDiameter());
        /** 波速 */
        basicInfo.setWaveSpeed((int) model.getWaveSpeed());
        /** 高通滤波频率 */
        basicInfo.setHighPass(0);
        /** 低通滤波频率 */
        basicInfo.setLowPass(analysisMode.getLowPass());
        /** 是否积分 */
        basicInfo.setIsIntegral(0);
        /** 探头类型 */
        basicInfo.setProbeType(0);
        /** 是否指数放大  */
        basicInfo.setExponentialAmplification(0);
        /** 指数放大起始位置  */
        basicInfo.setExponentialAmplificationPosition(0f);

        /** 桩顶时间  */
        basicInfo.setPileTop(analysisMode.getPileTopTime());
        /** 桩底时间  */
        basicInfo.setPileBottom(analysisMode.getPileBottomTime());
        /** 缺陷时间  */
        if (analysisMode.getDefectTimes() != null && !analysisMode.getDefectTimes().isEmpty()) {
            // Only the first defect time is sent. A null or empty list leaves the defect unset.
            basicInfo.setDefect(analysisMode.getDefectTimes().get(0));
        }

        /** 是否自动计算采样间隔时间 */
        basicInfo.setAutoCalculateSamplingInterval(0);
        /** 采样间隔时间 */
        basicInfo.setSamplingInterval(model.getSamplingInterval());

        /** 探头系数 */
        basicInfo.setProbeCoefficient(100.0f);
        /** 通道数 */
        basicInfo.setChannelCount(4);
        /** 采样长度 */
        basicInfo.setSamplingCount(1024);
        /** 经度 */
        basicInfo.setLongitude(model.getLongitude());
        /** 纬度 */
        basicInfo.setLatitude(model.getLatitude());
        /** 备注 */
        basicInfo.setRemark("");
        /** 测距 */
        basicInfo.setPointSourceDistance(150);
        // Unset fields are encoded however the shared Gson handles defaults.
        return encoder.toJson(basicInfo);
    }

    /**
     * 储存每一锤的数据信息
     *
     * @param model        参数设置
     * @param analysisMode 测试参数
     * @param num          第几锤
     * @return json
     */
    public String buildChannelDataJson(TestParamModle model, AnalysisMode analysisMode, int num) {
        // num picks the hammer's point list and should be 1 to 4, as HenanUploadTask sends.
        ChannelDataHeNanJiYuan channelData = new ChannelDataHeNanJiYuan();
        channelData.setManufacturer("acme");
        channelData.setMachineId(model.getMachineId());
        channelData.setSerialNum(model.getSerialNum());
        channelData.setPileNum(model.getStakes());
        channelData.setFileName(model.getStakes());
        /** 当前第几锤  */
        channelData.setCurrentNumOfHammers(num);
        /** 总锤数 */
        channelData.setSumNumOfHammers(4);

        /** 测试时间 */
        channelData.setTestTime(model.getCalendar().getTime());
        List<SamplingPoint> samplingPoints = null;
        // A num outside 1 to 4 leaves samplingPoints null, so that channel goes out as 1024 zeros.
        switch (num) {
            case 1:
                /** 数据点  */
                samplingPoints = analysisMode.getmPointsOne();
                break;
            case 2:
                samplingPoints = analysisMode.getmPointsTwo();
                break;
            case 3:
                samplingPoints = analysisMode.getmPointsThree();
                break;
            case 4:
                samplingPoints = analysisMode.getmPointsFour();
                break;
        }

        if (samplingPoints == null) {
            samplingPoints = new ArrayList<>();
        }

        //如果为空则填充全部为0的数组
        this.padSamples(samplingPoints);

        // Normalization gets the sampling interval and 1024 first, and the low-pass filter then
        // runs on what it left in the list. Both act on the list in place before the Y values are
        // joined.
        SamplingFilter.normalize(samplingPoints, model.getSamplingInterval(), 1024);
        SamplingFilter.applyLowPassFilter(samplingPoints, model.getSamplingInterval(), analysisMode.getLowPass());

        // Because of the padding above, the list is never empty here, which joinRealY requires.
        channelData.setData(this.joinRealY(samplingPoints));
        return encoder.toJson(channelData);
    }
}
