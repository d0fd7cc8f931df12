/*
 * Mutable holder for one detected face: its box, points and score, plus a raw_ box and point set.
 */
package com.tellafen.identity.util;

import android.graphics.Point;
import android.graphics.Rect;

public class FaceRect {
    public Rect bound;
    public Point[] point;
    public float score;

    public Rect raw_bound;
    public Point[] raw_point;

    /**
     * Both rectangles start empty, while the point arrays stay null until assigned.
     */
    public FaceRect() {
        bound = new Rect();
        raw_bound = new Rect();
    }

    @Override
    public String toString() {
        return bound.toString();
    }
}
