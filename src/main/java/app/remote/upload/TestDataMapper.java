/*
 * Copies a test's parameters and analysis results into a TestData object for the upload API.
 * Sample points are flattened into comma-separated Y-value strings, one per channel plus a
 * composite. If either input is null, the result is an empty TestData.
 */
package app.remote.upload;

import com.example.domain.AnalysisMode;
import com.example.domain.SamplingPoint;
import com.example.domain.TestParamModle;
import com.example.domain.xyc.TestData;

import java.util.List;

public class TestDataMapper {

    /**
     * 拼接采样点的y坐标
     */
    private String joinRealY(List<SamplingPoint> samplingPoints) {
        // A null or empty list gives an empty string. Unlike the Henan builder, nothing is padded
        // here.
        if (samplingPoints == null || samplingPoints.size() == 0) {
            return "";
        }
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
     * 转换为测试数据
     *
     * @param model        保存测试参数设置的对象
     * @param analysisMode 保存捶测的测试数据的对象
     * @param fileName     文件名
     */
    public TestData toTestData(TestParamModle model, AnalysisMode analysisMode, String fileName) {
        TestData testData = new TestData();
        // If either argument is null, the TestData is returned with every field unset, including
        // the file name.
        if (model != null && analysisMode != null) {
            testData.setTestCompany(model.getTestCompany());
            testData.setTestPerson(model.getDetectors());
            testData.setRemarks(model.getRemark());
            // getCalendar must not be null here.
            testData.setTestTime(model.getCalendar().getTime());
            testData.setConstructSite(model.getConstructSite());
            testData.setPileNum(model.getStakes());
            testData.setPileLen(model.getPileLength());
            testData.setWaveSpeed(model.getWaveSpeed());
            // Casting to short keeps only the low 16 bits, so 70000 would become 4464.
            testData.setSamplingLen((short) model.getSamplingLength());
            testData.setSamplingInterval(model.getSamplingInterval());
            testData.setTriggerThreshold((short) model.getTriggerThreshold());
            testData.setSensorType((short) model.getSensorType());
            testData.setPileTopTime(analysisMode.getPileTopTime());
            testData.setPileBottomTime(analysisMode.getPileBottomTime());
            testData.setGainFactor(model.getGainFactor());
            // Needs getDefectTimes to be non-null, since only its size is checked. Only the first
            // defect time is sent.
            if (analysisMode.getDefectTimes().size() > 0) {
                testData.setDefectTime(analysisMode.getDefectTimes().get(0));
            }
            testData.setDefectDesc("");
            testData.setDefectDegree("");
            testData.setLowPass(analysisMode.getLowPass());
            testData.setChannel1HasData(analysisMode.getChannel1HasData());
            testData.setChannel2HasData(analysisMode.getChannel2HasData());
            testData.setChannel3HasData(analysisMode.getChannel3HasData());
            testData.setChannel4HasData(analysisMode.getChannel4HasData());
            testData.setLongitude(model.getLongitude());
            testData.setLatitude(model.getLatitude());
            testData.setPileType(model.getPileType());
            testData.setPileStrength(model.getPileStrength());
            testData.setPileDiameter(model.getPileDiameter());
            testData.setMachineId(model.getMachineId());

            // A channel's data is joined only when its HasData value is 0. Any other value leaves
            // that channel's data unset.
            if (testData.getChannel1HasData() == 0) {
                testData.setChannel1Data(this.joinRealY(analysisMode.getmPointsOne()));
            }
            if (testData.getChannel2HasData() == 0) {
                testData.setChannel2Data(this.joinRealY(analysisMode.getmPointsTwo()));
            }
            if (testData.getChannel3HasData() == 0) {
                testData.setChannel3Data(this.joinRealY(analysisMode.getmPointsThree()));
            }
            if (testData.getChannel4HasData() == 0) {
                testData.setChannel4Data(this.joinRealY(analysisMode.getmPointsFour()));
            }

            // The composite curve is always joined, whatever the channel flags say.
            testData.setChannelCompositeData(this.joinRealY(analysisMode.getmPointsComposite()));
            testData.setSerialNum(model.getSerialNum());
            testData.setPileCategory(model.getPileCategory());
            testData.setFileName(fileName);
        }
        return testData;
    }

}
