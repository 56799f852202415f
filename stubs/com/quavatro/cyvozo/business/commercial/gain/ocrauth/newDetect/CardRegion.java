// Stand-in for the native card detector libCardRegion (native code that can't be had here): a small
// working replacement that looks for the card in the frame's brightness.
package com.quavatro.cyvozo.business.commercial.gain.ocrauth.newDetect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Finds a card that is brighter than its background in the brightness (Y) plane of an NV21
 * preview frame, and reports its corners in the frame turned by the rotation given to init.
 * After a card has lain well inside the frame for the given number of frames in a row, the
 * detection is confident and getPicBMP answers the card's image.
 */
public final class CardRegion {
    private static int sRotation;
    private static int sMirror;
    private static int sPicWidth;
    private static int sPicHeight;
    private static int sStableFrames;
    private static int sSteadyFrames;
    private static byte[] sFrame;
    private static int sWidth;
    private static int sHeight;
    /** The confident card's bounds in rotated pixels: left, top, right, bottom. */
    private static int[] sBox;

    private CardRegion() {
    }

    /**
     * rotation: how far (0, 90, 180, 270 degrees clockwise) the frame is turned to stand upright;
     * mirror: non-zero flips it left to right (a front camera); picWidth x picHeight: the size of
     * getPicBMP's image; stableFrames: the frames in a row a well-placed card must hold.
     */
    public static void init(int rotation, int mirror, int picWidth, int picHeight, int stableFrames) {
        sRotation = rotation;
        sMirror = mirror;
        sPicWidth = picWidth;
        sPicHeight = picHeight;
        sStableFrames = stableFrames;
    }

    /** Answers null when the frame holds no card. */
    public static DetectInfo detect(byte[] data, int height, int width) {
        sFrame = data;
        sWidth = width;
        sHeight = height;
        sBox = null;
        int rw = sRotation % 180 == 0 ? width : height;
        int rh = sRotation % 180 == 0 ? height : width;
        int min = 255;
        int max = 0;
        for (int i = 0; i < width * height; i++) {
            min = Math.min(min, data[i] & 0xff);
            max = Math.max(max, data[i] & 0xff);
        }
        int threshold = (min + max) / 2;
        int count = 0;
        int left = rw, top = rh, right = -1, bottom = -1;
        boolean onEdge = false;
        // Corners: least x+y, greatest x-y, greatest x+y, least x-y.
        int[] best = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE};
        int[] cornerX = new int[4];
        int[] cornerY = new int[4];
        for (int y = 0; max - min >= 64 && y < rh; y++) {
            for (int x = 0; x < rw; x++) {
                if (lum(x, y) <= threshold) {
                    continue;
                }
                count++;
                onEdge |= x == 0 || y == 0 || x == rw - 1 || y == rh - 1;
                left = Math.min(left, x);
                top = Math.min(top, y);
                right = Math.max(right, x);
                bottom = Math.max(bottom, y);
                for (int c = 0; c < 4; c++) {
                    int key = c % 2 == 0 ? x + y : x - y;
                    if (c == 0 || c == 3 ? key < best[c] : key > best[c]) {
                        best[c] = key;
                        cornerX[c] = x;
                        cornerY[c] = y;
                    }
                }
            }
        }
        if (count < rw * rh / 50) {
            sSteadyFrames = 0;
            return null;
        }
        DetectInfo info = new DetectInfo();
        info.points = new MyPoint[4];
        for (int c = 0; c < 4; c++) {
            info.points[c] = new MyPoint(cornerX[c], cornerY[c]);
        }
        info.status = onEdge ? 1 : (right - left + 1) * (bottom - top + 1) * 6 < rw * rh ? 2 : 0;
        sSteadyFrames = info.status == 0 ? sSteadyFrames + 1 : 0;
        info.confidence = info.status == 0 && sSteadyFrames >= sStableFrames;
        if (info.confidence) {
            sBox = new int[]{left, top, right, bottom};
        }
        return info;
    }

    /** The last confident card, scaled to the init size, as a grey 24-bit BMP; null without one. */
    public static byte[] getPicBMP() {
        if (sBox == null) {
            return null;
        }
        int w = sPicWidth;
        int h = sPicHeight;
        int row = (w * 3 + 3) & ~3;
        ByteBuffer bmp = ByteBuffer.allocate(54 + row * h).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(54 + row * h).putInt(0).putInt(54);
        bmp.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24)
                .putInt(0).putInt(row * h).putInt(2835).putInt(2835).putInt(0).putInt(0);
        for (int y = h - 1; y >= 0; y--) { // BMP rows run bottom-up
            int sy = sBox[1] + y * (sBox[3] - sBox[1] + 1) / h;
            for (int x = 0; x < w; x++) {
                byte v = (byte) lum(sBox[0] + x * (sBox[2] - sBox[0] + 1) / w, sy);
                bmp.put(v).put(v).put(v);
            }
            bmp.position(bmp.position() + row - w * 3);
        }
        return bmp.array();
    }

    public static void release() {
        sFrame = null;
        sBox = null;
        sSteadyFrames = 0;
    }

    /** The brightness at (x, y) of the rotated, possibly mirrored frame. */
    private static int lum(int x, int y) {
        if (sMirror != 0) {
            x = (sRotation % 180 == 0 ? sWidth : sHeight) - 1 - x;
        }
        int sx, sy;
        switch (sRotation) {
            case 90:
                sx = y;
                sy = sHeight - 1 - x;
                break;
            case 180:
                sx = sWidth - 1 - x;
                sy = sHeight - 1 - y;
                break;
            case 270:
                sx = sWidth - 1 - y;
                sy = x;
                break;
            default:
                sx = x;
                sy = y;
        }
        return sFrame[sy * sWidth + sx] & 0xff;
    }
}
