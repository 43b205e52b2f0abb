/*
 * Draws a horizontal battery icon whose inner bar fills in proportion to the charge value from
 * setmElectricity, read as a percentage. onMeasure falls back to a 50 by 20 dp size on any side
 * where the parent gives only an upper bound. onDraw lays out the outline, the tip and the fill
 * from the view's current width and height.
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

public class BatteryView extends View {

    private Paint paint;
    /**
     * 100 fills the bar and 50 fills half of it; setting the value does not trigger a redraw.
     */
    private float electricity;

    private final int defaultWidth = (int)ScreenUtil.dpToPx(50);
    private final int defaultHeight = (int)ScreenUtil.dpToPx(20);

    public BatteryView(Context context) {
        this(context, null);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.light_blue));
        paint.setStrokeWidth(ScreenUtil.dpToPx(2));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        Logger.debug("BatteryView", "onDraw:width = " + width + "....height = " + height);
        paint.setStyle(Paint.Style.STROKE);
        // The body stops 5dp short of the right edge to leave room for the tip drawn next.
        canvas.drawRect(0,0,width - ScreenUtil.dpToPx(5), height,paint);
        paint.setStyle(Paint.Style.FILL);
        // The tip is inset 5dp from top and bottom so it stands narrower than the body.
        canvas.drawRect(width - ScreenUtil.dpToPx(5), ScreenUtil.dpToPx(5), width, height - ScreenUtil.dpToPx(5),paint);
        float value = electricity / 100f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.light_blue));
        // The fill is inset 2dp, and its right edge is (width - 7dp) times the fraction: if width
        // - 7dp is 100 px, a value of 40 ends the bar at 40 px.
        canvas.drawRect(ScreenUtil.dpToPx(2), ScreenUtil.dpToPx(2), (width - ScreenUtil.dpToPx(7)) * value, height - ScreenUtil.dpToPx(2),paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int mWidth = MeasureSpec.getSize(widthMeasureSpec);
        int mWidthMode = MeasureSpec.getMode(widthMeasureSpec);

        int mHeight = MeasureSpec.getSize(heightMeasureSpec);
        int mHeightMode = MeasureSpec.getMode(heightMeasureSpec);

        // A side measured AT_MOST, as with wrap_content, takes its default size; EXACTLY and
        // UNSPECIFIED keep the size from the spec.
        if (mWidthMode == MeasureSpec.AT_MOST && mHeightMode == MeasureSpec.AT_MOST) {
            mWidth = defaultWidth;
            mHeight = defaultHeight;
        }else if (mWidthMode == MeasureSpec.AT_MOST) {
            mWidth = defaultWidth;
        }else if (mHeightMode == MeasureSpec.AT_MOST) {
            mHeight = defaultHeight;
        }
        Logger.debug("BatteryView", "width = " + mWidth + "....height = " + mHeight);
        setMeasuredDimension(mWidth,mHeight);
    }

    public void setmElectricity(float electricity) {
        this.electricity = electricity;
    }
}
