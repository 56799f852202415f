// Stand-in for the native card detector's corner point (libCardRegion is native code that can't be had here).
package com.quavatro.cyvozo.business.commercial.gain.ocrauth.newDetect;

/** A corner of the detected card, in the rotated frame's pixels. */
public class MyPoint {
    public float x;
    public float y;

    public MyPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
