/*
 * Draws a schematic pile as a horizontal mid-line with a filled bar from the pile top to the pile
 * bottom, between one quarter and three quarters of the height. A red line marks a single defect.
 * Positions are kept in pixels: setPileRange converts them from a 0 to 1024 scale without order
 * checks. setMarkerByType takes pixels and keeps the top left of the bottom with the defect
 * between them. Every setter ends with invalidate, so the view redraws at once.
 */
package com.example.view.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.example.lowstraintestingdemo.R;
import com.example.util.Logger;
import com.example.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class PileView extends View {

    /**
     * Refreshed from getWidth and getHeight in onDraw, and width also in setPileRange.
     */
    private int width;
    private int height;

    private Paint fillPaint;
    private Paint strokePaint;
    private Paint linePaint;

    // 桩顶
    private float pileTopX = -1.7014117E38f;
    // 桩底
    private float pileBottomX = 1.7014117E38f;

    /**
     * Holds at most one position, since each place that adds to it clears it first.
     */
    private List<Float> defectXs;

    public PileView(Context context) {
        this(context, null);
    }

    public PileView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(R.color.anasyle_color));

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setFilterBitmap(true);
        linePaint.setColor(getResources().getColor(R.color.red));
        linePaint.setStrokeWidth(ScreenUtil.dpToPx(2));

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(ScreenUtil.dpToPx(1));
        strokePaint.setColor(getResources().getColor(R.color.black));

        defectXs = new ArrayList<>();
    }

    /**
     * Both checks return true for an empty list, so top and bottom are bound only by each other
     * when no defect is set.
     */
    private boolean isAfterAllDefects(float x)  {
        for (int i = 0; i < defectXs.size(); i++) {
            if (x <= defectXs.get(i)) {
                return false;
            }
        }
        return true;
    }

    private boolean isBeforeAllDefects(float x) {
        for (int i = 0; i < defectXs.size(); i++) {
            if (x >= defectXs.get(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 删除全部缺陷
     */
    public void clearDefects() {
        defectXs.clear();
        invalidate();
    }

    /**
     * 设置桩的范围
     */
    public void setPileRange(float pileTopX, float pileBottomX, float defectX) {
        // Reads the current width, so a call before layout, when getWidth is 0, puts every marker
        // at 0.
        width = getWidth();
        // Values on the 1024 scale map linearly: 256 on an 800-pixel view gives 200.
        this.pileTopX = (pileTopX/1024) * width;
        this.pileBottomX = (pileBottomX / 1024) * width;
        defectXs.clear();
        // A defect value of 0 or less means no defect.
        if (defectX > 0) {
            defectXs.add((defectX/ 1024) * width);
        }
        Logger.debug("PileView", "mPileTopX = " + this.pileTopX + "....mPileBottomX = " + this.pileBottomX + "....mWidth = " + width);
        invalidate();
    }

    /**
     * 根据选择的标识设置桩顶桩底缺陷位置
     */
    public void setMarkerByType(String markerType, float realX) {
        switch (markerType) {
            case "桩顶":
                // realX is already a pixel position here; a rejected value leaves the marker as it
                // was.
                if (realX < pileBottomX && isBeforeAllDefects(realX)) {
                    pileTopX = realX;
                }
                break;
            case "桩底":
                if (realX > pileTopX && isAfterAllDefects(realX)) {
                    pileBottomX = realX;
                }
                break;
            case "缺陷":
                if (realX > pileTopX && realX < pileBottomX) {
                    defectXs.clear();
                    defectXs.add(realX);
                }
                break;
            default:break;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        width = getWidth();
        height = getHeight();
        // 画中线
        canvas.drawLine(0,height / 2,width,height / 2,strokePaint);
        // With the initial huge top and bottom values this bar covers the full width until a range
        // is set.
        canvas.drawRect(pileTopX,height / 4,pileBottomX,height * 3 / 4,fillPaint);
        // 画缺陷线
        linePaint.setTextSize(ScreenUtil.dpToPx(18));
        // Each defect gets a full-height line with its label 5dp to the right and 20dp from the
        // top.
        for (int i = 0; i < defectXs.size(); i++) {
            float defectX = defectXs.get(i);
            canvas.drawLine(defectX, 0, defectX, height, linePaint);
            canvas.drawText("缺陷", defectX + ScreenUtil.dpToPx(5), ScreenUtil.dpToPx(20), linePaint);
        }
    }
}
