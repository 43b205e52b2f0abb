/*
 * Adds a dashed vertical cursor over the waveform drawn by SamplingCureView. Its pixel x,
 * currentX, is set by touch, stepped one data index at a time by moveLeft and moveRight, and
 * placed on the maximum point whenever setmPoints loads data. getDrawXOfIndex and getIndexOfDrawX
 * convert between index and pixel by scaling with point count over viewWidth. Touches inside the
 * view notify positionListener, which can read the position back through getRealXOfCurrentX.
 */
package com.example.view.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

import callback.Action;

import com.example.domain.SamplingPoint;
import com.example.lowstraintestingdemo.R;
import com.example.util.Logger;
import com.example.util.ScreenUtil;

import java.util.List;

public class SamplingCureWithTouchPostionView extends SamplingCureView {

    /**
     * 当前手指所在点的x坐标，默认在最左端.
     */
    protected float currentX = -1.7014117E38F;

    protected Path touchPath;
    protected Paint touchPaint;
    /**
     * Called on each in-range down or move touch; it must be set before the first touch because
     * the call has no null check.
     */
    protected Action positionListener;

    public SamplingCureWithTouchPostionView(Context context) {
        this(context, null);
    }

    public SamplingCureWithTouchPostionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SamplingCureWithTouchPostionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTouchPaint();
    }

    private void initTouchPaint() {
        touchPaint = new Paint();
        touchPaint.setAntiAlias(true);
        touchPaint.setColor(getResources().getColor(R.color.black));
        touchPaint.setStyle(Paint.Style.STROKE);
        touchPaint.setStrokeWidth(ScreenUtil.dpToPx(1f));

        touchPath = new Path();

        // Dashes of 20dp with 10dp gaps, with the pattern starting 5dp in.
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{
                ScreenUtil.dpToPx(20f), ScreenUtil.dpToPx(10f)
        }, ScreenUtil.dpToPx(5f));
        touchPaint.setPathEffect(dashPathEffect);
    }

    /**
     * 根据真实数据横坐标(index)，获取对应的像素横坐标.
     * @param realX 真实数据横坐标(index).
     * @return 对应index的像素横坐标.
     */
    protected float getDrawXOfIndex(int realX) {
        // Index over point count times width, in float arithmetic: with 100 points and viewWidth
        // 500, index 20 maps to 100 px. An empty list would divide by zero, so both move methods
        // return early on no data.
        float rate = points.size() * 1.0f;
        return realX / rate * viewWidth;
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
        // Inverse of getDrawXOfIndex rounded down: with 100 points and width 500, x 103 gives
        // floor(20.6) = 20. Only the lower bound is clamped, so x equal to viewWidth yields
        // points.size().
        int index = (int) Math.floor(points.size() * drawX / viewWidth);
        return index > 0 ? index : 0;
    }

    public void moveLeft() {
        if (this.points.size() == 0) {
            return;
        }

        // Snaps the cursor onto the previous index's pixel x, so a touch-placed cursor between
        // samples moves onto a sample position.
        int realX = getRealXOfCurrentX() - 1;
        if (realX < 0) {
            realX = 0;
        }
        currentX = getDrawXOfIndex(realX);
        invalidate();
    }

    public void moveRight() {
        if (this.points.size() == 0) {
            return;
        }

        int realX = getRealXOfCurrentX() + 1;
        // Clamping to the last index also pulls back a cursor at the right edge, whose index is
        // points.size().
        int size = points.size() - 1;
        if (realX > size) {
            realX = size;
        }
        currentX = getDrawXOfIndex(realX);
        Logger.debug("SamplingCureWithTouchPo", "realX = " + realX + "....mWidth = " + viewWidth + "....mCurrentX = "+ currentX);
        invalidate();
    }

    public int getRealXOfCurrentX() {
        return getIndexOfDrawX(currentX);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        touchPath.reset();
        // Drawn after super.onDraw so the cursor lies over the axis and curve, spanning the full
        // height.
        touchPath.moveTo(currentX, 0);
        touchPath.lineTo(currentX, viewHeight);
        touchPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(touchPath, touchPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // currentX is stored before the range check, so an out-of-range touch still changes the
        // position but neither redraws nor notifies.
        currentX = event.getX();
        if (currentX < 0 || currentX > viewWidth) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                invalidate();
                positionListener.perform();
                break;
            default:
                break;
        }

        // Returning true for every event keeps the gesture's later move events coming to this
        // view.
        return true;
    }

    public void setmOnCurrentPostionChangListener(Action listener) {
        this.positionListener = listener;
    }

    @Override
    public void setmPoints(List<SamplingPoint> pointList) {
        super.setmPoints(pointList);
        // super.setmPoints has just recomputed lastDrawX, so the cursor starts on the maximum
        // point.
        currentX = lastDrawX;
        invalidate();
    }
}
