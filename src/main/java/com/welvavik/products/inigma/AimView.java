/*
 * Draws a green square outline over the preview. SetPreviewRect swaps the rectangle it is centred
 * in and asks for a redraw.
 */
package com.welvavik.products.inigma;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Drawn over the camera preview: a plain aiming frame, a square centred in the preview rectangle.
 */
public class AimView extends View {
    private final Paint paint = new Paint();
    /**
     * Empty until SetPreviewRect is called, so a draw before that gives a square of zero size at
     * the origin.
     */
    private Rect previewRect = new Rect();

    public AimView(Context context) {
        super(context);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
    }

    public void SetPreviewRect(Rect rect) {
        previewRect = rect;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the side is a third of the shorter edge, so the square spans two thirds of it: a
        // 900 by 600 rectangle gives half 200 and a 400-pixel square.
        int half = Math.min(previewRect.width(), previewRect.height()) / 3;
        canvas.drawRect(previewRect.centerX() - half, previewRect.centerY() - half,
                previewRect.centerX() + half, previewRect.centerY() + half, paint);
    }
}
