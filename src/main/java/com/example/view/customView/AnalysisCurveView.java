/*
 * Adds analysis markers to the sampling curve view: vertical lines for pile top, pile bottom and
 * one defect, an optional text label at the touch position, and a tick scale along the bottom
 * edge. Markers are held as horizontal pixel positions and are converted to point indexes with the
 * inherited getIndexOfDrawX. Zoom, invert and flatten change each point's draw y directly. The
 * other edits run SamplingFilter on the points and then call calculateDrawPoints. Every change
 * that alters the picture ends with invalidate, but the plain setters do not, so their values
 * appear on the next redraw.
 */
package com.example.view.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.example.domain.SamplingPoint;
import com.example.lowstraintestingdemo.R;
import com.example.util.FormatUtil;
import com.example.util.Logger;
import com.example.util.SamplingFilter;
import com.example.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnalysisCurveView extends SamplingCureWithTouchPostionView {

    // 桩顶
    private float pileTopX = -1.7014117E38f;
    // 桩底
    private float pileBottomX = 1.7014117E38f;
    // 缺陷
    private List<Float> defectXs;
    /**
     * Reused buffer filled by getRealXsOfAllDefects; callers receive this same list, which the
     * next call overwrites.
     */
    private List<Integer> realDefectXs;
    // 计算桩长或者波速时，需要看到文字
    private String pileLenOrWaveSpeed;

    private Paint linePaint;
    private String unit = "";
    private Paint tickPaint;
    /**
     * Keys are the label values shown under each tick; values are the point indexes where the
     * ticks stand.
     */
    private Map<Float, Integer> tickMarkMap;

    public AnalysisCurveView(Context context) {
        this(context, null);
    }

    public AnalysisCurveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnalysisCurveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initMarkerPaints();
    }

    private void initMarkerPaints() {
        // 初始化桩顶桩底缺陷画笔
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(getResources().getColor(R.color.red));
        linePaint.setStrokeWidth(ScreenUtil.dpToPx(2));
        // 初始化刻度画笔
        tickPaint = new Paint();
        tickPaint.setAntiAlias(true);
        tickPaint.setColor(Color.BLACK);
        tickPaint.setStrokeWidth(ScreenUtil.dpToPx(1));
        tickPaint.setTextSize(ScreenUtil.dpToPx(14));
        defectXs = new ArrayList<>();
        realDefectXs = new ArrayList<>();

    }

    /**
     * 当前位置在所有缺陷之后时，才可以设置桩底
     */
    private boolean isCurrentXAfterAllDefects() {
        // Returns true for an empty defect list, so the bottom can be placed anywhere right of the
        // top when no defect exists.
        for (int i = 0; i < defectXs.size(); i++) {
            if (currentX <= defectXs.get(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 当前位置在所有缺陷之前时，才可以设置桩顶
     */
    private boolean isCurrentXBeforeAllDefects() {
        for (int i = 0; i < defectXs.size(); i++) {
            if (currentX >= defectXs.get(i)) {
                return false;
            }
        }
        return true;
    }

    private boolean hasNoPoints() {
        return points.size() == 0;
    }

    /**
     * 根据点的序号和选择的标识，刷新桩顶桩底缺陷位置
     */
    public void setMarkerByType(String markerType, float realX) {
        // realX is a point index here, and it becomes a pixel position as realX / points.size() *
        // viewWidth: index 256 of 1024 points on an 800-pixel view gives 200. No ordering check is
        // applied.
        switch (markerType) {
            case "桩顶":
                pileTopX = realX / points.size() * viewWidth;
                break;
            case "桩底":
                pileBottomX = realX / points.size() * viewWidth;
                break;
            case "缺陷":
                defectXs.clear();
                // A zero index clears the defect without placing a new one.
                if(realX != 0){
                    defectXs.add(realX / points.size() * viewWidth);
                    Logger.debug("AnalysisCurveView", "drawPileOrDefectsByRealX().....realX = " + realX);
                    Logger.debug("AnalysisCurveView", "drawPileOrDefectsByRealX().....mDefectXs.get(0) = " + defectXs.get(0));
                }
                break;
        }
        invalidate();
    }

    /**
     * 还原绘制点
     */
    public void restorePoints(List<SamplingPoint> points) {
        // The check is on the points currently held, not on the argument.
        if (hasNoPoints()) {
            return;
        }
        Logger.debug("AnalysisCurveView", "还原前mPoints.get(5).getRealY() = " + this.points.get(5).getRealY());
        setmPoints(points);
        Logger.debug("AnalysisCurveView", "还原后mPoints.get(5).getRealY() = " + this.points.get(5).getRealY());
    }

    /**
     * 以中线为基准，按倍数缩放各点的绘制高度
     */
    public void zoomPoints(float zoom) {
        Logger.debug("AnalysisCurveView", "zoom = " + zoom);
        for (int i = 0; i < points.size(); i++) {
            SamplingPoint point = points.get(i);
            float y = point.getDrawY();
            // Distances from the mid-line are multiplied by zoom: with viewHeight 400 and zoom 2,
            // y 100 becomes 200 - 100 * 2 = 0, and points exactly on the mid-line stay put.
            if (y < viewHeight / 2) {
                y = viewHeight / 2 - (viewHeight / 2 - y) * zoom;
            } else if (y > viewHeight / 2) {
                y = (y - viewHeight / 2) * zoom + viewHeight / 2;
            }
            point.setDrawY(y);
        }
        invalidate();
    }

    public void flattenAfterCurrent() {
        if (hasNoPoints()) {
            return;
        }
        int currentPointX = getRealXOfCurrentX();
        // 触点之后的点置于中线
        for (int i = currentPointX; i < points.size(); i++) {
            points.get(i).setDrawY(viewHeight / 2);
        }
        invalidate();
    }

    /**
     * 删除全部缺陷
     */
    public void clearDefects() {
        defectXs.clear();
        invalidate();
    }

    /**
     * 返回缺陷位置从桩顶到桩底的占比
     */
    public float getPercentageOfFirstDefectFromPileTop() {
        if (defectXs.size() == 0) {
            return 0;
        }
        // defectXs never holds more than one entry because both places that add to it clear it
        // first, so this index names the only defect.
        int size = defectXs.size() - 1;
        // The ratio is taken in point indexes: top 100, bottom 900 and defect 300 give (300 - 100)
        // / (900 - 100) = 0.25.
        return (getRealXsOfAllDefects().get(size) - getRealXOfPileTopX()) * 1.0f /
                ((getRealXOfPileBottomX()- getRealXOfPileTopX()) * 1.0f);
    }

    @Override
    public int getRealXOfCurrentX() {
        return getIndexOfDrawX(currentX);
    }

    public int getRealXOfPileBottomX() {
        return getIndexOfDrawX(pileBottomX);
    }

    public int getRealXOfPileTopX() {
        return getIndexOfDrawX(pileTopX);
    }

    public List<Integer> getRealXsOfAllDefects() {
        realDefectXs.clear();
        for (int i = 0; i < defectXs.size(); i++) {
            realDefectXs.add(getIndexOfDrawX(defectXs.get(i)));
        }
        return realDefectXs;
    }

    public float getmCurrentX() {
        return currentX;
    }

    public float getmPileBottomX() {
        return pileBottomX;
    }

    public float getmPileTopX() {
        return pileTopX;
    }

    public String getmUnit() {
        return unit;
    }

    // 指数放大
    public void amplifyExponentially() {
        // Unlike zoom and invert, this changes the sampled points, so calculateDrawPoints must run
        // before the redraw.
        SamplingFilter.applyExponentialGain(points);
        calculateDrawPoints();
        invalidate();
    }

    // 前切：当前位置之前的点置于中线
    public void flattenBeforeCurrent() {
        if (hasNoPoints()) {
            return;
        }
        int currentIndex = getRealXOfCurrentX();
        // The bound is exclusive, so the touched point keeps its height, while flattenAfterCurrent
        // flattens from that index on.
        for (int i = 0; i < currentIndex; i++) {
            points.get(i).setDrawY(viewHeight / 2);
        }
        Logger.debug("AnalysisCurveView",  "前切之后第一个点：" + points.get(0).getDrawX());
        invalidate();
    }

    public void resetPileRange() {
        // These huge magnitudes place the lines outside the canvas, so no top or bottom line
        // shows. They also pass the checks in setmDrawType: any currentX is greater than the reset
        // top and less than the reset bottom.
        pileTopX = -1.7014117E38f;
        pileBottomX = 1.7014117E38f;
        clearDefects();
    }

    /**
     * 归零
     */
    public void normalizeToZero() {
        if (hasNoPoints()) {
            return;
        }
        Logger.debug("AnalysisCurveView", "归零前:" + points.get(5).getRealY());
        // The filter works on the points themselves, so calculateDrawPoints must follow before the
        // redraw.
        SamplingFilter.removeDcOffset(points);
        Logger.debug("AnalysisCurveView", "归零后:" + points.get(5).getRealY());
        calculateDrawPoints();
        invalidate();
    }

    /**
     * 上下翻转波形
     */
    public void invertPoints() {
        if (hasNoPoints()) {
            return;
        }
        for (int i = 0; i < points.size(); i++) {
            SamplingPoint point = points.get(i);
            // Mirrors each point about the view height: with viewHeight 400, y 100 becomes 300.
            point.setDrawY(viewHeight - point.getDrawY());
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawLine(pileTopX, 0, pileTopX, viewHeight, linePaint);
        linePaint.setTextSize(ScreenUtil.dpToPx(18));
        canvas.drawText("桩顶", pileTopX + ScreenUtil.dpToPx(5), ScreenUtil.dpToPx(20), linePaint);

        canvas.drawLine(pileBottomX, 0, pileBottomX, viewHeight, linePaint);
        linePaint.setTextSize(ScreenUtil.dpToPx(18));
        canvas.drawText("桩底", pileBottomX + ScreenUtil.dpToPx(5), ScreenUtil.dpToPx(20), linePaint);

        linePaint.setTextSize(ScreenUtil.dpToPx(18));
        for (int i = 0; i < defectXs.size(); i++) {
            float defectX = defectXs.get(i);
            canvas.drawLine(defectX, 0, defectX, viewHeight, linePaint);
            canvas.drawText("缺陷", defectX + ScreenUtil.dpToPx(5), ScreenUtil.dpToPx(20), linePaint);
        }
        // The label is drawn at the touch x, 30dp from the top, with the inherited touch paint.
        if (!FormatUtil.isBlank(pileLenOrWaveSpeed)) {
            touchPaint.setTextSize(ScreenUtil.dpToPx(14));
            touchPaint.setStyle(Paint.Style.FILL);
            canvas.drawText(pileLenOrWaveSpeed, currentX, ScreenUtil.dpToPx(30), touchPaint);
        }

        if (tickMarkMap != null && tickMarkMap.size() > 0) {
            for (Map.Entry<Float,Integer> entry : tickMarkMap.entrySet()) {
                String text = String.valueOf(entry.getKey());
                float drawX = getDrawXOfIndex(entry.getValue());
                canvas.drawLine(drawX, viewHeight - ScreenUtil.dpToPx(10), drawX, viewHeight, tickPaint);
                float xOffset = ScreenUtil.dpToPx(5);
                // Labels longer than four characters are cut to four and shifted further left:
                // 12.345 prints as "12.3" with an 18dp offset instead of 5dp.
                if (text.length() > 4) {
                    text = text.substring(0,4);
                    xOffset = ScreenUtil.dpToPx(18);
                }
                canvas.drawText(text, drawX - xOffset, viewHeight - ScreenUtil.dpToPx(15), tickPaint);
            }
            // The base line and unit text appear only when the tick map is non-empty.
            canvas.drawLine(0, viewHeight, viewWidth, viewHeight, tickPaint);
            canvas.drawText(unit, viewWidth - ScreenUtil.dpToPx(30), viewHeight - ScreenUtil.dpToPx(15), tickPaint);
        }
    }

    /**
     * Unlike setMarkerByType, this takes the current touch pixel as it is and enforces order. The
     * top must lie left of the bottom and of every defect, the bottom right of the top and of
     * every defect, and the defect strictly between them. A rejected position leaves the marker
     * unchanged.
     */
    public void setmDrawType(String selectType) {
        switch (selectType) {
            case "桩顶":
                if (currentX < pileBottomX && isCurrentXBeforeAllDefects()) {
                    pileTopX = currentX;
                }
                break;
            case "桩底":
                if (currentX > pileTopX && isCurrentXAfterAllDefects())
                    pileBottomX = currentX;
                break;
            case "缺陷":
                if (currentX > pileTopX && currentX < pileBottomX) {
                    defectXs.clear();
                    defectXs.add(currentX);
                }
                break;
        }
        invalidate();
    }

    public void setmPileLenOrWaveSpeed(String pileLenOrWaveSpeed) {
        this.pileLenOrWaveSpeed = pileLenOrWaveSpeed;
    }

    /**
     * The map is kept by reference, so later changes to it show on the next draw.
     */
    public void setmTickMarkMap(Map<Float, Integer> tickMarkMap) {
        this.tickMarkMap = tickMarkMap;
    }

    public void setmUnit(String unit) {
        this.unit = unit;
    }
}
