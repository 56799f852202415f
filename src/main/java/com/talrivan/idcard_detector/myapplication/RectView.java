/*
 * Keeps the last corner array and redraws it on each invalidate, which both updateDrawData and
 * setPaintColor request.
 */
package com.talrivan.idcard_detector.myapplication;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Draws the detected card's outline over the preview: four corners x0,y0 .. x3,y3 joined in a
 * closed line; nothing for null or fewer than four corners.
 */
public class RectView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private int[] mPoints;

    public RectView(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.STROKE);
        // Three density-independent pixels converted to pixels: density 2 gives a 6 px line.
        mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        mPaint.setColor(Color.WHITE);
    }

    public void updateDrawData(int[] points) {
        mPoints = points;
        invalidate();
    }

    public void setPaintColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Read once into a local so the whole draw uses one array.
        int[] points = mPoints;
        if (points == null || points.length < 8) {
            return;
        }
        mPath.reset();
        mPath.moveTo(points[0], points[1]);
        // i = 2, 4 and 6 draw to corners 1 to 3; close joins corner 3 back to corner 0, and
        // entries past index 7 are ignored.
        for (int i = 2; i < 8; i += 2) {
            mPath.lineTo(points[i], points[i + 1]);
        }
        mPath.close();
        canvas.drawPath(mPath, mPaint);
    }
}
