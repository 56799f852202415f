// Stand-in for Cocos2d-x's SpineHeadEntity (the engine is not rebuilt): an avatar image that
// replaces the attachment of one slot of a Spine skeleton.
package org.cocos2dx.lib;

import android.graphics.Bitmap;

public class SpineHeadEntity {
    public final String slotName;
    public final Bitmap bitmap;

    public SpineHeadEntity(String slotName, Bitmap bitmap) {
        this.slotName = slotName;
        this.bitmap = bitmap;
    }
}
