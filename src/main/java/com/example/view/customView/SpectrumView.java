/*
 * Shows a spectrum curve with a dashed cursor positioned by touch or by one-index steps.
 * loadSamples copies the input points, passes their y values as ints to
 * SpectrumUtil.computeWaveformSpectrum, keeps the returned value as maxFrequency and the value
 * written into a one-element array as frequencyResolution, then calculateDrawPoints scales the
 * points to pixels and moves the cursor onto the maximum point. onDraw works in a frame translated
 * to the bottom edge, so upward is negative y. The frequency reported for the cursor is its index
 * times frequencyResolution.
 */
package com.example.view.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import callback.Action;

import com.example.domain.SamplingPoint;
import com.example.lowstraintestingdemo.R;
import com.example.util.Logger;
import com.example.util.ScreenUtil;
import com.example.util.SpectrumUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SpectrumView extends View {


    /**
     * View的宽.
     */
    protected int viewWidth;

    /**
     * View的高.
     */
    protected int viewHeight;

    /**
     * 频谱中的最大值点的频率.
     */
    private float maxFrequency;

    /**
     * 真实数据的点集合.
     */
    protected List<SamplingPoint> points;

    /**
     * 当前手指所在点的x坐标，默认在最左端.
     */
    protected float currentX = -1.7014117E38F;

    /**
     * 频谱的频率分辨率(横坐标).
     */
    protected double frequencyResolution = 1;

    private Paint cursorPaint;
    private Paint curvePaint;
    private Paint axisPaint;

    private Path cursorPath;
    private Path curvePath;
    private Action positionListener;


    public SpectrumView(Context context) {
        this(context, null);
    }

    public SpectrumView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpectrumView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * Returns what computeWaveformSpectrum returns; loadSamples passes a one-element specPwr array
     * and reads element 0 back as frequencyResolution.
     */
    private float computeSpectrum(int[] samples, int sampleInterval, int length, int frequency, float[] specPwr) {
        return SpectrumUtil.computeWaveformSpectrum(samples, sampleInterval, length, 1, specPwr);
    }

    private void initPaints() {
        cursorPaint = new Paint();
        cursorPaint.setAntiAlias(true);
        cursorPaint.setColor(getResources().getColor(R.color.black));
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeWidth(ScreenUtil.dpToPx(1f));

        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{
                ScreenUtil.dpToPx(20f), ScreenUtil.dpToPx(10f)
        }, ScreenUtil.dpToPx(5f));
        cursorPaint.setPathEffect(dashPathEffect);

        cursorPath = new Path();

        curvePaint = new Paint();
        curvePaint.setAntiAlias(true);
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setColor(getResources().getColor(R.color.black));
        curvePaint.setStrokeWidth(ScreenUtil.dpToPx(2f));

        curvePath = new Path();

        axisPaint = new Paint();
        axisPaint.setAntiAlias(true);
        axisPaint.setColor(getResources().getColor(R.color.black));
        axisPaint.setStrokeWidth(ScreenUtil.dpToPx(1f));

        points = new ArrayList<>();
    }

    /**
     * 根据真实数据横坐标(index)，获取对应的像素横坐标.
     * @param index 真实数据横坐标(index).
     * @return 对应index的像素横坐标.
     */
    protected float getDrawXOfIndex(int index) {
        // Float arithmetic: with 200 points and viewWidth 600, index 50 lands at 150 px.
        float rate = points.size() * 1.0f;
        return index / rate * viewWidth;
    }

    /**
     * 根据像素横坐标，来获取真实数据横坐标(index)的整型值.
     * @param drawX 像素横坐标.
     * @return 对应像素的真实数据横位置(index).
     */
    protected int getIndexOfDrawX(float drawX) {
        if (points == null) {
            return 0;
        }
        // Rounds down and clamps only below, so a negative drawX gives 0 and a drawX of viewWidth
        // gives points.size(); with 200 points and width 600, x 151 gives floor(50.33) = 50.
        int index = (int) Math.floor(points.size() * drawX / viewWidth);
        Logger.debug("SpectrumView", "getRealXOfDrawX ...  index = " + index);
        return index > 0 ? index : 0;
    }

    protected void calculateDrawPoints() {

        int size = points.size();
        if (size == 0) {
            return;
        }

        SamplingPoint p = Collections.max(points);
        float maxY = Math.abs(p.getRealY());

        // Each reload moves the cursor onto the maximum point, whatever the user had selected.
        currentX = p.getRealX() / size * viewWidth;

        for (int i = 0; i < size; i++) {
            SamplingPoint point = points.get(i);
            point.setDrawX(point.getRealX() * 1.0f / size * viewWidth);
            // With the origin at the bottom, realY of -maxY draws at the bottom, 0 on the axis and
            // maxY at the top. A maxY of 0 gives non-finite coordinates.
            point.setDrawY((point.getRealY() / maxY + 1) / 2 * -1 * viewHeight);
            Logger.debug("SpectrumView", "point = " + point);
        }

        Logger.debug("SpectrumView", "size = " + size);
        Logger.debug("SpectrumView", "realMax = " + maxY);
        Logger.debug("SpectrumView", "mWidth = " + viewWidth);
        Logger.debug("SpectrumView", "mHeight = " + viewHeight);
    }

    /**
     * The loop only reads wavePoints, so the caller's list is unchanged; sampleInterval and length
     * go straight to computeSpectrum.
     */
    public void loadSamples(List<SamplingPoint> wavePoints, int sampleInterval, int length) {
        points.clear();
        for (int i = 0; i < wavePoints.size(); i++) {
            SamplingPoint point = new SamplingPoint();
            point.setRealX(wavePoints.get(i).getRealX());
            point.setRealY(wavePoints.get(i).getRealY());
            points.add(point);
        }
        int[] yPoints = new int[points.size()];
        for (int i = 0; i < points.size(); i++) {
            SamplingPoint p = points.get(i);
            // The cast truncates each y toward zero before the spectrum call.
            yPoints[i] = (int) p.getRealY();
        }

        float[] resolution = new float[1];
        maxFrequency = computeSpectrum(yPoints, sampleInterval, length, 1, resolution);
        frequencyResolution = resolution[0];

        // Writing the array back makes each realY the int the array holds after computeSpectrum
        // returns, so fractional parts are gone and any change the call makes to the array is what
        // gets drawn.
        for (int i = 0; i < points.size(); i++) {
            SamplingPoint p = points.get(i);
            p.setRealY(yPoints[i]);
        }

        calculateDrawPoints();
        invalidate();
    }

    public void moveLeft() {
        // Steps by index, not pixels, and snaps the cursor onto the previous index's pixel x,
        // clamped at index 0.
        int realX = getRealXOfCurrentX() - 1;
        if (realX < 0) {
            realX = 0;
        }
        currentX = getDrawXOfIndex(realX);

        invalidate();
    }

    public void moveRight() {
        int realX = getRealXOfCurrentX() + 1;
        // Clamps at the last index, which also pulls back a cursor whose index is points.size().
        int size = points.size() - 1;
        if (realX > size) {
            realX = size;
        }
        currentX = getDrawXOfIndex(realX);
        Logger.debug("SpectrumView", "realX = " + realX + "....mWidth = " + viewWidth + "....mCurrentX = "+ currentX);
        invalidate();
    }


    public double getFrequencyOfCurrentPoint() {
        // Index times resolution: a resolution of 0.5 and cursor index 40 give 20.0.
        return frequencyResolution * getRealXOfCurrentX();
    }

    public int getRealXOfCurrentX() {
        return getIndexOfDrawX(currentX);
    }

    public float getmFmax() {
        return maxFrequency;
    }

    public List<SamplingPoint> getmPoints() {
        return points;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();

        // Moves the origin to the bottom-left so the curve's negative draw y values rise up the
        // view.
        canvas.translate(0, viewHeight);

        // Unary minus binds first, so this is (-viewHeight) / 2 truncated toward zero, putting the
        // axis at mid-height.
        canvas.drawLine(0, -viewHeight / 2, viewWidth, -viewHeight / 2, axisPaint);


        // The cursor is drawn before the empty check, so it shows even with no data.
        cursorPath.reset();
        cursorPath.moveTo(currentX, 0);
        cursorPath.lineTo(currentX, -viewHeight);
        canvas.drawPath(cursorPath, cursorPaint);
        Logger.debug("SpectrumView", "mCurrentX = " + currentX + "...mHeight = " + viewHeight);

        if (points.size() == 0) {
            // Restoring on this early exit keeps the save paired, so later drawing is not left
            // translated.
            canvas.restore();
            return;
        }

        curvePath.reset();
        curvePath.moveTo(points.get(0).getDrawX(), points.get(0).getDrawY());
        for (int i = 1; i < points.size(); i++) {
            SamplingPoint p = points.get(i);
            curvePath.lineTo(p.getDrawX(), p.getDrawY());
        }
        canvas.drawPath(curvePath, curvePaint);
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Size is known only after layout; draw coordinates computed before this scale to zero.
        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Stored before the range check, so an out-of-range touch changes the position without
        // redrawing or notifying.
        currentX = event.getX();

        if (currentX < 0 || currentX > viewWidth) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                invalidate();
                // positionListener must be set before the first in-range touch; it is called
                // without a null check.
                positionListener.perform();
                break;
            default:
                break;
        }

        return true;
    }

    public void setmOnCurrentPostionChangListener(Action listener) {
        this.positionListener = listener;
    }
}
