/*
 * Draws a sampled waveform as a polyline over a horizontal axis across the middle of the view.
 * setmPoints copies the caller's real coordinates, calculateDrawPoints scales them into pixel
 * coordinates stored on the copies, and onDraw joins those pixel coordinates in list order.
 * Scaling uses viewWidth and viewHeight, which are set only in onLayout, so setting
 * keyBoardChanged makes the next draw recompute with the current size.
 */
package com.example.view.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.example.domain.SamplingPoint;
import com.example.lowstraintestingdemo.R;
import com.example.util.Logger;
import com.example.util.ScreenUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SamplingCureView extends View {

    protected int viewWidth;
    protected int viewHeight;

    /**
     * Owned copies of the data; getmPoints hands out this same list, so changes made through it
     * appear on the next draw without recomputing draw coordinates.
     */
    protected List<SamplingPoint> points;

    /**
     * 最大值点的绘图横坐标.
     */
    protected float lastDrawX;

    /**
     * Real y of the point Collections.max picks in the last calculateDrawPoints; clearPoints does
     * not reset it.
     */
    protected float maxRealY;

    private int curveColor;
    private int axisColor;

    private Paint curvePaint;
    private Paint axisPaint;

    private Path curvePath;
    /**
     * When true, the next onDraw recomputes draw coordinates and then clears the flag.
     */
    private boolean keyBoardChanged = false;


    public SamplingCureView(Context context) {
        this(context, null);
    }

    public SamplingCureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SamplingCureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * Runs from the constructor, so points, the paints and the path are non-null from then on.
     */
    private void initPaints() {
        curveColor = getResources().getColor(R.color.black);
        axisColor = getResources().getColor(R.color.black);
        curvePaint = new Paint();
        curvePaint.setAntiAlias(true);
        curvePaint.setColor(curveColor);
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setStrokeWidth(ScreenUtil.dpToPx(1f));

        axisPaint = new Paint();
        axisPaint.setAntiAlias(true);
        axisPaint.setColor(axisColor);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(ScreenUtil.dpToPx(1f));

        curvePath = new Path();

        points = new ArrayList<>();
    }

    /**
     * 将数据的实际坐标点转化成绘图坐标点.
     */
    protected void calculateDrawPoints() {
        Logger.debug("SamplingCureView", "caculateDrawXAndDrawY().....................");

        int size = points.size();
        // Empty data leaves lastDrawX, maxRealY and all draw coordinates unchanged.
        if (size == 0) {
            return;
        }

        // The maximum comes from SamplingPoint's own ordering; its y sets the vertical scale.
        SamplingPoint p = Collections.max(points);
        Logger.debug("SamplingCureView", "mWidth = "+ viewWidth +".......mHeight = "+ viewHeight);
        Logger.debug("SamplingCureView", "view......p.getRealX() = "+p.getRealX());
        Logger.debug("SamplingCureView", "view......p.getRealY() = "+p.getRealY());

        lastDrawX = p.getRealX() / size * viewWidth;

        maxRealY = p.getRealY();
        // The absolute value, floored at 10000, keeps small signals from being stretched to full
        // height.
        float maxY = Math.abs(p.getRealY());
        if (maxY < 10000f) {
            maxY = 10000f;
        }
        maxY *= 1.01; //这里放大一点，防止数据最大值过于靠近屏幕最上边

        for (int i = 0; i < size; i++) {
            SamplingPoint point = points.get(i);
            point.setDrawX(point.getRealX() / size * viewWidth);
            // realY 0 lands on the middle axis, maxY at the top and -maxY at the bottom; a largest
            // value of 5000 floors to 10000 and scales to 10100, so with viewHeight 400 a realY of
            // 5050 maps to (1 - 0.5) * 200 = 100.
            point.setDrawY((1 - point.getRealY() / maxY) * (viewHeight / 2));
        }

    }

    /**
     * lastDrawX and maxRealY keep their old values; the next draw shows only the axis.
     */
    public void clearPoints() {
        points.clear();
        Logger.debug("SamplingCureView", "mPoints = "+ points);
        invalidate();
    }

    public boolean isKeyBoardChanged() {
        return keyBoardChanged;
    }

    public float getmMaxRealY() {
        return maxRealY;
    }

    public List<SamplingPoint> getmPoints() {
        return points;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Logger.debug("SamplingCureView", "onDraw()......................................");

        canvas.drawLine(0, viewHeight / 2, viewWidth, viewHeight / 2, axisPaint);

        if (points == null || points.size() == 0) {
            return;
        }

        if (isKeyBoardChanged()) {
            //标记改变后需要重新计算绘图点.
            calculateDrawPoints();
            setmIsKeyBoardChanged(false);
        }

        // The path is rebuilt from the stored draw coordinates on every draw.
        curvePath.reset();
        curvePath.moveTo(points.get(0).getDrawX(), points.get(0).getDrawY());
        for (int i = 1; i < points.size(); i++) {
            SamplingPoint p = points.get(i);
            curvePath.lineTo(p.getDrawX(), p.getDrawY());
        }
        canvas.drawPath(curvePath, curvePaint);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Logger.debug("SamplingCureView", "onLayout()......................................");

        viewWidth = getWidth();
        viewHeight = getHeight();

        Logger.debug("SamplingCureView", "mWidth = "+ viewWidth + ".......mHeight = "+ viewHeight);
    }

    public void setmIsAcceleration(boolean mIsAcceleration) {
    }

    public void setmIsKeyBoardChanged(boolean b){
        keyBoardChanged = b;
    }

    /**
     * Only realX and realY are copied into new SamplingPoint objects, so setting draw coordinates
     * never touches the caller's points.
     */
    public void setmPoints(List<SamplingPoint> pointList) {
        Logger.debug("SamplingCureView", "setmPoints().............");
        points.clear();
        for (int i = 0; i < pointList.size(); i++) {
            SamplingPoint point = new SamplingPoint();
            point.setRealX(pointList.get(i).getRealX());
            point.setRealY(pointList.get(i).getRealY());
            points.add(point);
        }
        curvePath.reset();
        calculateDrawPoints();
        invalidate();
    }

    public void setmSamplingInteval(int samplingInteval) {
    }
}
