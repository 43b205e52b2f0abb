/*
 * Signal-processing helpers for sampling screens, all changing lists of SamplingPoint in place.
 * processPoints runs them on one channel in a fixed order: normalization when the sensor type is
 * 0, an automatic low-pass when requested, and then sign inversion. computeComposite averages up
 * to four channels into a separate output list, and copyPoints fills a target list with new point
 * objects holding the same values.
 */
package com.example.activities;

import android.os.Bundle;

import com.example.domain.SamplingPoint;
import com.example.domain.TestParamModle;
import com.example.util.SamplingFilter;

import java.util.List;

public class BaseSamplingActivity extends NetworkAwareActivity {

    /**
     * Cutoff is 5 * waveSpeed / pileLength, truncated to int and raised to at least 2000. For
     * example waveSpeed 4000 and pileLength 8 give 2500, while 3600 and 12 give 1500, which
     * becomes 2000. Returns the cutoff actually used.
     */
    protected int lowPassAuto(List<SamplingPoint> selectedPoints, int samplingInterval, TestParamModle model) {
        logDebug("lowPass().......................");
        final double waveSpeed = model.getWaveSpeed();
        final double pileLength = model.getPileLength();
        int cutoff = (int) (5 * waveSpeed / pileLength);
        logDebug("cutoff = " + cutoff);
        if (cutoff < 2000) {
            cutoff = 2000;
        }
        SamplingFilter.applyLowPassFilterInt(selectedPoints, samplingInterval, cutoff);
        return cutoff;
    }

    /**
     * Flips the sign of every realY, so two calls restore the original values.
     */
    protected void invertAmplitude(List<SamplingPoint> selectedPoints) {
        for (SamplingPoint samplingPoint : selectedPoints) {
            samplingPoint.setRealY(samplingPoint.getRealY() * -1);
        }
    }

    /**
     * Same filter as lowPassAuto but with the caller's cutoff, taken as is without the 2000 floor.
     */
    protected void lowPass(List<SamplingPoint> selectedPoints, int samplingInterval, int cutoff) {
        logDebug("lowPass().......................");
        SamplingFilter.applyLowPassFilterInt(selectedPoints, samplingInterval, cutoff);
    }

    protected void copyPoints(List<SamplingPoint> source, List<SamplingPoint> target) {
        // source and target must be different lists, because target is cleared first. New point
        // objects are added, so later changes to target leave source untouched.
        target.clear();
        for (int i = 0; i < source.size(); i++) {
            SamplingPoint samplingPoint = source.get(i);
            target.add(new SamplingPoint(samplingPoint.getRealX(), samplingPoint.getRealY()));
        }
    }

    /**
     * For indices 0 to 1023, averages realY over the non-empty inputs only, so 2.0 and 4.0 with
     * two empty lists give 3.0, not 1.5. Each non-empty input needs at least 1024 points or get(i)
     * throws; with all four empty, every y is 0. The output x is the index, and pointsComposite is
     * cleared first, so it must not be one of the inputs.
     */
    protected void computeComposite(
            List<SamplingPoint> pointsOne,
            List<SamplingPoint> pointsTwo,
            List<SamplingPoint> pointsThree,
            List<SamplingPoint> pointsFour,
            List<SamplingPoint> pointsComposite
    ) {
        logDebug("caculateComposite()....................");
        pointsComposite.clear();
        logDebug("pointsOne = " + pointsOne);
        logDebug("pointsTwo = " + pointsTwo);
        logDebug("pointsThree = " + pointsThree);
        logDebug("pointsFour = " + pointsFour);
        for (int i = 0; i < 1024; i++) {
            int channelCount = 0;
            float sum = 0;
            if (pointsOne.size() > 0) {
                channelCount++;
                sum += pointsOne.get(i).getRealY();
            }
            if (pointsTwo.size() > 0) {
                channelCount++;
                sum += pointsTwo.get(i).getRealY();
            }
            if (pointsThree.size() > 0) {
                channelCount++;
                sum += pointsThree.get(i).getRealY();
            }
            if (pointsFour.size() > 0) {
                channelCount++;
                sum += pointsFour.get(i).getRealY();
            }
            float result = 0;
            if (channelCount != 0) {
                result = sum / channelCount;
            }
            SamplingPoint samplingPoint = new SamplingPoint();
            samplingPoint.setRealX(i);
            samplingPoint.setRealY(result);
            pointsComposite.add(samplingPoint);
        }
    }

    /**
     * Normalizes over the full list length.
     */
    protected void normalizeIf(List<SamplingPoint> points, boolean flag, int samplingInterval) {
        if (flag) {
            SamplingFilter.normalize(points, samplingInterval, points.size());
        }
    }

    /**
     * Inversion comes last and happens on every call, so running the same list through this twice
     * filters it twice and leaves its sign as it was.
     */
    protected void processPoints(List<SamplingPoint> points, boolean isAutoPassWave, int lowPass, TestParamModle model) {
        // An empty channel is left untouched.
        if (points.size() == 0) {
            return;
        }
        // Sensor type 0 selects normalization before any filtering.
        boolean isAbsoluteLowPass = model.getSensorType() == 0;
        int samplingInterval = model.getSamplingInterval();
        // 绝对式滤低频波
        normalizeIf(points, isAbsoluteLowPass, samplingInterval);
        // 自动滤高频波
        if (isAutoPassWave) {
            lowPassAuto(points, samplingInterval, model);
        }
        // 取反
        invertAmplitude(points);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
