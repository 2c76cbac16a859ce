package com.ixsalio;

import android.graphics.Point;

import java.util.Iterator;

/**
 * Iterates over the (x, y) pairs of a point array. The engine gives points as fractions of the
 * frame, so each pair is scaled by scaleX and scaleY, the screen size given to the Hand.
 */
public class PointIterator implements Iterator<Point> {

    private float[] points;
    private double scaleX;
    private double scaleY;
    private int currentIndex = 0;

    public PointIterator(float[] points, double scaleX, double scaleY) {
        this.points = points;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    @Override
    public boolean hasNext() {
        return points != null && currentIndex + 1 < points.length;
    }

    @Override
    public Point next() {
        Point point = new Point((int) (points[currentIndex] * scaleX), (int) (points[currentIndex + 1] * scaleY));
        currentIndex += 2;
        return point;
    }
}
