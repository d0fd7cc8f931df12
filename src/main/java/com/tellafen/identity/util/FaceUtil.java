package com.tellafen.identity.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * Drawing of the face boxes over the camera preview, which is shown turned by 90 degrees.
 */
public class FaceUtil {

    /** A box of the landscape frame (width x height) in the portrait view. */
    public static Rect RotateDeg90(Rect r, int width, int height) {
        // Turns 90 degrees clockwise: (x, y) becomes (height - y, x), so the frame's height
        // becomes the view's width. In a 640x480 frame, the box (10,20,110,220) becomes
        // (260,10,460,110).
        return new Rect(height - r.bottom, r.left, height - r.top, r.right);
    }

    /** A point of the landscape frame (width x height) in the portrait view. */
    public static Point RotateDeg90(Point p, int width, int height) {
        // In a 640x480 frame, (100,50) becomes (430,100).
        return new Point(height - p.y, p.x);
    }

    /** Draws the face's box (and its points), mirrored for the front camera. */
    public static void drawFaceRect(Canvas canvas, FaceRect face, int width, int height, boolean frontCamera,
                                    boolean drawPoint) {
        // A null canvas or face draws nothing.
        if (canvas == null || face == null) {
            return;
        }
        Paint paint = new Paint();
        paint.setColor(Color.rgb(255, 203, 15));
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 1% of the longer side: 640x480 gives 6.4 px.
        paint.setStrokeWidth(Math.max(width, height) / 100f);
        Rect bound = new Rect(face.bound);
        if (frontCamera) {
            // Mirrors across the frame's height, the portrait width. face.bound must therefore
            // already be in turned coordinates.
            int w = height;
            bound.set(w - face.bound.right, face.bound.top, w - face.bound.left, face.bound.bottom);
        }
        canvas.drawRect(bound, paint);
        if (drawPoint && face.point != null) {
            for (Point p : face.point) {
                // Points are mirrored across the same width as the box.
                canvas.drawPoint(frontCamera ? height - p.x : p.x, p.y, paint);
            }
        }
    }
}
