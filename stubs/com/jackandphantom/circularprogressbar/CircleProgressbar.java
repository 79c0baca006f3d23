// Stand-in for the circular progress bar library (com.jackandphantom.circularprogressbar), which no
// registry here serves: a view that draws its progress as an arc over a faint full ring.
package com.jackandphantom.circularprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressbar extends View {

    private final Paint mBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mForeground = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private float mProgress = 0f;
    private float mMaxProgress = 100f;

    /**
     * Reads no custom attributes from attrs, only passing them to View, so colours and widths
     * given in layout XML have no effect in this stub, whereas the library applies its styled
     * attributes.
     */
    public CircleProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBackground.setStyle(Paint.Style.STROKE);
        mBackground.setColor(Color.LTGRAY);
        mForeground.setStyle(Paint.Style.STROKE);
        mForeground.setColor(Color.rgb(0x1e, 0x88, 0xe5));
        setForegroundProgressWidth(10);
    }

    public void setForegroundProgressWidth(int width) {
        mForeground.setStrokeWidth(width);
        mBackground.setStrokeWidth(width);
        invalidate();
    }

    public void setProgress(float progress) {
        mProgress = Math.max(0f, Math.min(progress, mMaxProgress));
        invalidate();
    }

    public void setMaxProgress(float maxProgress) {
        mMaxProgress = maxProgress;
        invalidate();
    }

    public float getMaxProgress() {
        return mMaxProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = mForeground.getStrokeWidth() / 2;
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(mBounds, mBackground);
        float sweep = mMaxProgress > 0 ? 360f * mProgress / mMaxProgress : 0f;
        canvas.drawArc(mBounds, -90f, sweep, false, mForeground);
    }
}
