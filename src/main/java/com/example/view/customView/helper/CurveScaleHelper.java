/*
 * calculate rebuilds the tick map from the values set through the setters. It picks metres when a
 * wave speed is known and milliseconds otherwise, then sizes the span. It then walks whole-number
 * steps from the pile top, mapping each tick value to its sample index. The getters return what
 * the last calculate left, and the map object is replaced, not cleared in place.
 */
package com.example.view.customView.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import pile.FixType;

/**
 * Tick marks under the analysis curve: depth from the pile top (m) mapped to the sample index
 * where the wave reaches it, d = v · t / 2; without a wave speed, time from the pile top (ms).
 */
public class CurveScaleHelper {

    /** Samples in one curve. */
    private static final int CURVE_SAMPLES = 1024;
    private static final int TICKS = 10;

    private FixType fixType = FixType.PILE_LENGTH_FIX;
    private float pileLength;
    private float waveSpeed;
    private int pileTopX;
    private int samplingInterval;
    private Map<Float, Integer> tickMarkMap = new LinkedHashMap<>();
    private String unit = "";

    public void setFixType(FixType fixType) {
        this.fixType = fixType;
    }

    public void setPileLength(float pileLength) {
        this.pileLength = pileLength;
    }

    public void setWaveSpeed(float waveSpeed) {
        this.waveSpeed = waveSpeed;
    }

    public void setPileTopX(int pileTopX) {
        this.pileTopX = pileTopX;
    }

    public void setSamplingInterval(int samplingInterval) {
        this.samplingInterval = samplingInterval;
    }

    public void calculate() {
        tickMarkMap = new LinkedHashMap<>();
        // A zero or negative interval gives no ticks and no unit, and keeps the index formula
        // below from dividing by zero.
        if (samplingInterval <= 0) {
            unit = "";
            return;
        }
        // microseconds of wave travel per tick unit
        double perUnit;
        double span;
        if (waveSpeed > 0) {
            unit = "m";
            // One metre of depth takes 2 · 10^6 / c microseconds there and back; at 4000 m/s that
            // is 500 us.
            perUnit = 2 * Math.pow(10, 6) / waveSpeed;
            // with the pile length fixed the scale runs over the pile, otherwise over the curve
            span = fixType == FixType.PILE_LENGTH_FIX && pileLength > 0 ? pileLength
                    : (CURVE_SAMPLES - pileTopX) * samplingInterval / perUnit;
        } else {
            unit = "ms";
            perUnit = 1000;
            span = (CURVE_SAMPLES - pileTopX) * samplingInterval / perUnit;
        }
        // Example: a 10 m pile gives step 1 and ticks 0 to 10. With pile top 15 and 20 us, the 10
        // m tick lands on 15 + 10 · 500 / 20 = 265.
        float step = (float) Math.max(1, Math.ceil(span / TICKS));
        for (float value = 0; value <= span; value += step) {
            int index = pileTopX + (int) Math.round(value * perUnit / samplingInterval);
            // A tick past the last sample ends the walk.
            if (index >= CURVE_SAMPLES) break;
            tickMarkMap.put(value, index);
        }
    }

    public Map<Float, Integer> getTickMarkMap() {
        return tickMarkMap;
    }

    public String getUnit() {
        return unit;
    }
}
