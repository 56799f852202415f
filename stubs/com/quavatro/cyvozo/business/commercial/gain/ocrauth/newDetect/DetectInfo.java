// Stand-in for the native card detector's result (libCardRegion is native code that can't be had here).
package com.quavatro.cyvozo.business.commercial.gain.ocrauth.newDetect;

/**
 * One frame's detection: status 0 when the card lies wholly inside the frame and is big enough,
 * 1 when it touches the frame's edge, 2 when it is too small; its four corners (top-left,
 * top-right, bottom-right, bottom-left); and whether it held still long enough to be taken.
 */
public class DetectInfo {
    public int status;
    public MyPoint[] points;
    public boolean confidence;
}
