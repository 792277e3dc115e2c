// Stand-in for Google Play services Vision's Barcode: one decoded code (value, format, corner points in frame pixels).
package com.google.android.gms.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;

public class Barcode {

    /**
     * Only some Vision formats appear, each keeping the library's bit value, so the flags still
     * combine by bitwise or.
     */
    public static final int ALL_FORMATS = 0;
    public static final int CODE_128 = 1;
    public static final int CODE_93 = 4;
    public static final int CODABAR = 8;
    public static final int EAN_13 = 32;
    public static final int EAN_8 = 64;
    public static final int QR_CODE = 256;

    public int format;
    public String rawValue;
    public String displayValue;
    public Point[] cornerPoints;

    public Rect getBoundingBox() {
        if (cornerPoints == null || cornerPoints.length == 0) {
            return new Rect();
        }
        Rect box = new Rect(cornerPoints[0].x, cornerPoints[0].y, cornerPoints[0].x, cornerPoints[0].y);
        for (Point p : cornerPoints) {
            box.left = Math.min(box.left, p.x);
            box.top = Math.min(box.top, p.y);
            box.right = Math.max(box.right, p.x);
            box.bottom = Math.max(box.bottom, p.y);
        }
        return box;
    }

    @Override
    public String toString() {
        return "Barcode{format=" + format + ", rawValue=" + rawValue + "}";
    }
}
