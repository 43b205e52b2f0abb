/*
 * Holds the cursor state set through the setters and turns it into one label. The time in
 * microseconds from pile top to cursor gives either a wave speed, c = 2L / t, or a pile length, L
 * = c · t / 2. Callers set every value before asking for the text, and fixType starts as
 * PILE_LENGTH_FIX.
 */
package com.example.view.customView.helper;

import com.example.util.FormatUtil;

import pile.FixType;

/**
 * Text drawn beside the analysis cursor: with the pile length fixed, the wave speed that the time
 * from pile top to cursor gives; with the wave speed fixed, the pile length it gives. Same
 * formulas as AnalysisActivity's readouts.
 */
public class CurveParamHelper {

    private int pileTopX;
    private int currentX;
    private int samplingInterval;
    private float pileLength;
    private float waveSpeed;
    private FixType fixType = FixType.PILE_LENGTH_FIX;

    public void setPileTopX(int pileTopX) {
        this.pileTopX = pileTopX;
    }

    public void setCurrentX(int currentX) {
        this.currentX = currentX;
    }

    public void setSamplingInterval(int samplingInterval) {
        this.samplingInterval = samplingInterval;
    }

    public void setPileLength(float pileLength) {
        this.pileLength = pileLength;
    }

    public void setWaveSpeed(float waveSpeed) {
        this.waveSpeed = waveSpeed;
    }

    public void setFixType(FixType fixType) {
        this.fixType = fixType;
    }

    /**
     * Empty while the cursor is not after the pile top.
     */
    public String getPileLenOrWaveSpeed() {
        // microseconds from pile top to cursor
        int time = (currentX - pileTopX) * samplingInterval;
        // A zero sampling interval also lands here, which keeps the division below from seeing
        // zero.
        if (time <= 0) {
            return "";
        }
        if (fixType == FixType.PILE_LENGTH_FIX) {
            // Example: L = 10 m, pile top 15, cursor 265, 20 us gives t = 5000 us, and 2 · 10 ·
            // 10^6 / 5000 = 4000.00m/s.
            return FormatUtil.formatTwoDecimals(2 * pileLength * Math.pow(10, 6) / time) + "m/s";
        }
        // The same trace with c = 3000 m/s gives 3000 · 5000 / (2 · 10^6) = 7.50m.
        return FormatUtil.formatTwoDecimals(waveSpeed * time / (Math.pow(10, 6) * 2)) + "m";
    }
}
