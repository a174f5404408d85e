/*
 * Takes each waveform capture through updateVisualizer, which keeps the array and asks for a
 * redraw. onDraw then turns each pair of neighbouring samples into a line segment, with the
 * segments spanning the full width. One points buffer is reused across frames. The paint colour is
 * fixed at construction from the hosting MainActivity's theme flag.
 */
package com.raltetix.android.subwooferbassadfree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws each waveform capture as a line across the view, in the theme's accent colour.
 */
public class VisualizerView extends View {
    private final Paint paint = new Paint();
    private byte[] bytes;
    private float[] points;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(2f);
        // The context is cast to MainActivity, so this view can only be inflated inside that
        // activity.
        paint.setColor(getResources().getColor(((MainActivity) context).isOrangeThemeEnabled()
                ? R.color.accent_orange : R.color.accent_base));
    }

    public void updateVisualizer(byte[] bytes) {
        this.bytes = bytes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A segment needs two samples, so a null or one-byte capture draws nothing.
        if (bytes == null || bytes.length < 2) {
            return;
        }
        // The buffer grows only when too small, so frames of equal size allocate nothing; four
        // floats per sample leaves room for the bytes.length - 1 segments drawn.
        if (points == null || points.length < bytes.length * 4) {
            points = new float[bytes.length * 4];
        }
        // Waveform bytes are unsigned 8-bit samples; 128 is silence, at mid height.
        for (int i = 0; i < bytes.length - 1; i++) {
            // Example: 3 samples across a 90 by 60 view give segments from x 0 to 45 and from 45
            // to 90, and a sample of 128 maps to y = 60 × 128 / 255, about 30.1.
            points[i * 4] = getWidth() * i / (float) (bytes.length - 1);
            // Masking with 0xFF reads the signed byte as 0 to 255, so 0 lies on the top edge and
            // 255 on the bottom.
            points[i * 4 + 1] = getHeight() * (bytes[i] & 0xFF) / 255f;
            points[i * 4 + 2] = getWidth() * (i + 1) / (float) (bytes.length - 1);
            points[i * 4 + 3] = getHeight() * (bytes[i + 1] & 0xFF) / 255f;
        }
        canvas.drawLines(points, 0, (bytes.length - 1) * 4, paint);
    }
}
