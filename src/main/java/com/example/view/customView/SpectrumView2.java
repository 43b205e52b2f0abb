/*
 * Turns a sampled waveform into an amplitude spectrum drawn up from the bottom edge, and lets the
 * user drop red and blue markers at the cursor to read the frequency gap between neighbouring
 * markers. loadSamples picks a power-of-two FFT length from the sample interval, calls
 * SpectrumUtil.computeAmplitudeSpectrum, and replaces points with one point per amplitude value
 * whose realX is its index. SpectrumView.onDraw draws the axis, cursor and curve; this class then
 * draws the markers in the same bottom-origin frame. Markers hold references to point objects, so
 * they take their positions from those objects' draw coordinates.
 */
package com.example.view.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;

import com.example.domain.SamplingPoint;
import com.example.domain.SpectrumBean;
import com.example.util.Logger;
import com.example.util.ScreenUtil;
import com.example.util.SpectrumUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SpectrumView2 extends SpectrumView {

    private Paint redPaint;
    private Paint bluePaint;
    /**
     * Kept in insertion order until drawMarkers sorts them by realX in place; the same point can
     * be added more than once.
     */
    private List<SamplingPoint> redMarkers;
    private List<SamplingPoint> blueMarkers;

    private RealXComparator xComparator;

    public SpectrumView2(Context context) {
        this(context, null);
    }

    public SpectrumView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpectrumView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initMarkers();
    }


    @Override
    protected void calculateDrawPoints() {
        int size = points.size();

        if (size == 0) {
            return;
        }

        SamplingPoint point = Collections.max(points);
        // An all-zero spectrum draws flat at the bottom rather than dividing by zero.
        float maxY = point.getRealY() == 0 ? 1 : Math.abs(point.getRealY());

        // The cursor starts on the maximum point, placed through its index.
        currentX = getDrawXOfIndex((int) point.getRealX());

        for (int i = 0; i < size; i++) {
            SamplingPoint p = points.get(i);
            p.setDrawX(p.getRealX() * 1.0f / size * viewWidth);
            // Scaled so the maximum reaches the top: with maxY 8 and viewHeight 400, a realY of 2
            // draws at -100, 100 px above the bottom.
            p.setDrawY(p.getRealY() / maxY * -1 * viewHeight);
        }

        Logger.debug("SpectrumView2", "最大值 = " + point);

    }

    @Override
    public void loadSamples(List<SamplingPoint> wavePoints, int sampleInterval, int unused) {
        points.clear();

        for (int i = 0; i < wavePoints.size(); i++) {
            SamplingPoint point = new SamplingPoint();
            point.setRealX(wavePoints.get(i).getRealX());
            point.setRealY(wavePoints.get(i).getRealY());
            points.add(point);
        }

        double[] yPoints = new double[points.size()];
        for (int i = 0; i < points.size(); i++) {
            SamplingPoint p = points.get(i);
            yPoints[i] = p.getRealY();
        }
        // sampleInterval divided by 1e6 in float arithmetic, then widened to double.
        double samplePeriod = sampleInterval * 1.0f / 1E06f;

        // A quarter of the sampling rate, rounded to the nearest power of two through log2: an
        // interval of 100 gives 1 / 0.0001 / 4 = 2500, log2 about 11.29, rounded to 11, so
        // fftLength 2048.
        int fftLength = (int) (1 / samplePeriod / 4);
        fftLength = (int) Math.round(Math.pow(2, (int) Math.round(Math.log(fftLength) / Math.log(2))));
        Logger.debug("SpectrumView2", "fftLength = " + fftLength);

        SpectrumBean spectrumBean = SpectrumUtil.computeAmplitudeSpectrum(yPoints, samplePeriod, true, fftLength);

        frequencyResolution = spectrumBean.getFrequencyResolution();

        // The input points are replaced, so realX now counts amplitude values and frequency is
        // index times frequencyResolution; existing markers still refer to the old objects and
        // keep their old draw positions.
        points.clear();
        double[] amplitude = spectrumBean.getAmplitude();


        for (int i = 0; i < amplitude.length; i++) {
            points.add(new SamplingPoint(i, (float) amplitude[i]));
        }

        calculateDrawPoints();
        invalidate();
    }

    public void addRedMarker() {
        // Adds the point object itself, not a copy; the cursor index must be below points.size(),
        // which a cursor at the right edge is not.
        redMarkers.add(points.get(getRealXOfCurrentX()));
        invalidate();
    }

    public void addBlueMarker() {
        blueMarkers.add(points.get(getRealXOfCurrentX()));
        invalidate();
    }

    public void clearRedMarkers() {
        redMarkers.clear();
        invalidate();
    }

    public void clearBlueMarkers() {
        blueMarkers.clear();
        invalidate();
    }

    public double getAmplitudeOfCurrentPoint() {
        // Same index rule as addRedMarker; realY here is the amplitude value, not a pixel.
        return points.get(getRealXOfCurrentX()).getRealY();
    }

    @Override
    public double getFrequencyOfCurrentPoint() {
        return frequencyResolution * getRealXOfCurrentX();
    }


    public void removeLastRedMarker() {
        // Once drawMarkers has sorted the list, the last entry is the marker with the largest
        // realX, not necessarily the newest.
        if (redMarkers.size() == 0) return;
        redMarkers.remove(redMarkers.size() - 1);
        invalidate();
    }

    public void removeLastBlueMarker() {
        if (blueMarkers.size() == 0) return;
        blueMarkers.remove(blueMarkers.size() - 1);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw restores its own translation, so the bottom-origin frame is set up again
        // here.
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(0, viewHeight);
        // Red labels start three quarters of the height up, blue one quarter up, keeping the two
        // sets apart.
        drawMarkers(canvas, redPaint, redMarkers, -0.75f * viewHeight);
        drawMarkers(canvas, bluePaint, blueMarkers, -0.25f * viewHeight);
        canvas.restore();
    }

    private void drawMarkers(Canvas canvas, Paint paint, List<SamplingPoint> markers, float describeHeight) {

        //画标记竖线
        for (int i = 0; i < markers.size(); i++) {
            SamplingPoint point = markers.get(i);
            // Width is set inside the loop because the same paint later draws the segments at 1
            // px.
            paint.setStrokeWidth(ScreenUtil.dpToPx(2f));
            canvas.drawLine(point.getDrawX(), -viewHeight, point.getDrawX(), 0, paint);
        }

        if (markers.size() < 2) return;
        // Sorting the stored list, not a copy, changes its order for later removeLast calls.
        Collections.sort(markers, xComparator);
        //画相邻标记间的线段和频率差描述，每段依次上移
        for (int i = 0; i < markers.size() - 1; i++) {
            SamplingPoint p1 = markers.get(i);
            SamplingPoint p2 = markers.get(i + 1);
            paint.setStrokeWidth(1);
            canvas.drawLine(p1.getDrawX(), describeHeight, p2.getDrawX(), describeHeight, paint);
            // Index gap times resolution, rounded: markers 30 indices apart at resolution 0.5 are
            // labelled 15.
            String text = "" + Math.round(frequencyResolution * (p2.getRealX() - p1.getRealX()));
            float textWidth = (p2.getDrawX() - p1.getDrawX()) * 0.5f;
            // textWidth is half the segment length, not a measured text width, so the label starts
            // 10dp left of the midpoint.
            float x = p1.getDrawX() + textWidth - ScreenUtil.dpToPx(10f);
            // Lowering describeHeight before the text moves this label, and the next segment's
            // line, up by 3dp per step, so labels of adjacent segments stagger.
            describeHeight -= ScreenUtil.dpToPx(3f);
            canvas.drawText(text, x, describeHeight, paint);
        }
    }


    private void initMarkers() {
        redMarkers = new ArrayList<>();
        blueMarkers = new ArrayList<>();

        redPaint = new Paint();
        bluePaint = new Paint();


        redPaint.setAntiAlias(true);
        redPaint.setColor(Color.RED);
        redPaint.setTextSize(ScreenUtil.dpToPx(10f));
        redPaint.setStyle(Style.FILL_AND_STROKE);
        redPaint.setStrokeWidth(ScreenUtil.dpToPx(2f));

        bluePaint.setAntiAlias(true);
        bluePaint.setColor(Color.BLUE);
        bluePaint.setTextSize(ScreenUtil.dpToPx(10f));
        bluePaint.setStyle(Style.FILL_AND_STROKE);
        bluePaint.setStrokeWidth(ScreenUtil.dpToPx(2f));


        xComparator = new RealXComparator();
    }

    /**
     * Orders markers by realX ascending so segments join neighbours left to right.
     */
    private class RealXComparator implements Comparator<SamplingPoint> {

        @Override
        public int compare(SamplingPoint o1, SamplingPoint o2) {
            return Float.compare(o1.getRealX(), o2.getRealX());
        }
    }
}
