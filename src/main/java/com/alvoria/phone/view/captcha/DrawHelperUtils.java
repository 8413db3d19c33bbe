/*
 * Appends to a Path two cubic Bézier segments that approximate a half circle between two points.
 * The arc is centred on their midpoint with a radius of half their distance, and the outer flag
 * picks which side it bulges to.
 */
package com.alvoria.phone.view.captcha;

import android.graphics.Path;
import android.graphics.PointF;

public class DrawHelperUtils {
    /**
     * cubicTo starts at the path's current point, so the caller must already be at start. The
     * second segment continues from the first segment's endpoint (x3, y3).
     */
    public static void drawPartCircle(PointF start, PointF end, Path outPath, boolean outer) {
        PointF centerPointF = new PointF(start.x + (end.x - start.x) / 2, start.y + (end.y - start.y) / 2);
        float r = (float) Math.sqrt(Math.pow(centerPointF.x - start.x, 2) + Math.pow(centerPointF.y - start.y, 2));
        // Bezier control point distance approximating a quarter circle
        float c = r * 0.55191505f;
        float x1, y1, x2, y2, x3, y3;
        int dir;
        // Only an exact float match counts as vertical; any other pair is treated as horizontal,
        // with direction taken from x alone. Example: start (0,0) and end (0,20) give centre
        // (0,10), r 10, c about 5.52 and dir 1, so the outer arc passes through (10,10).
        if (start.x == end.x) {
            dir = end.y - start.y > 0 ? 1 : -1;
            if (outer) {
                x1 = start.x + c * dir;
                y1 = start.y;
                x2 = centerPointF.x + r * dir;
                y2 = centerPointF.y - c * dir;
                x3 = centerPointF.x + r * dir;
                y3 = centerPointF.y;
                outPath.cubicTo(x1, y1, x2, y2, x3, y3);
                outPath.cubicTo(centerPointF.x + r * dir, centerPointF.y + c * dir, end.x + c * dir, end.y, end.x, end.y);
            } else {
                x1 = start.x - c * dir;
                y1 = start.y;
                x2 = centerPointF.x - r * dir;
                y2 = centerPointF.y - c * dir;
                x3 = centerPointF.x - r * dir;
                y3 = centerPointF.y;
                outPath.cubicTo(x1, y1, x2, y2, x3, y3);
                outPath.cubicTo(centerPointF.x - r * dir, centerPointF.y + c * dir, end.x - c * dir, end.y, end.x, end.y);
            }
        } else {
            dir = end.x - start.x > 0 ? 1 : -1;
            // For a horizontal pair with dir 1, the outer arc goes toward smaller y: start (0,0)
            // and end (20,0) peak at (10,-10), while the inner arc reaches (10,10).
            if (outer) {
                x1 = start.x;
                y1 = start.y - c * dir;
                x2 = centerPointF.x - c * dir;
                y2 = centerPointF.y - r * dir;
                x3 = centerPointF.x;
                y3 = centerPointF.y - r * dir;
                outPath.cubicTo(x1, y1, x2, y2, x3, y3);
                outPath.cubicTo(centerPointF.x + c * dir, centerPointF.y - r * dir, end.x, end.y - c * dir, end.x, end.y);
            } else {
                x1 = start.x;
                y1 = start.y + c * dir;
                x2 = centerPointF.x - c * dir;
                y2 = centerPointF.y + r * dir;
                x3 = centerPointF.x;
                y3 = centerPointF.y + r * dir;
                outPath.cubicTo(x1, y1, x2, y2, x3, y3);
                outPath.cubicTo(centerPointF.x + c * dir, centerPointF.y + r * dir, end.x, end.y + c * dir, end.x, end.y);
            }
        }
    }
}
