/*
 * Base for the floating notification windows. The static inflate fills avatar, title and desc, and
 * each instance keeps the window manager and view it last added. Because show removes the held
 * view first, one instance holds at most one window. State is per instance, so windows of the call
 * and message singletons can be on screen together.
 */
package com.talrivan.cupid.push.floatwindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivan.cupid.R;
import com.talrivan.cupid.utils.BitmapUtil;

/**
 * One overlay window at the top of the screen, shown over other apps; showing a new one first
 * removes the old one.
 */
abstract class FloatWindow {
    private WindowManager mWindowManager;
    private View mView;

    /** Inflates the layout and fills its avatar, title and desc. */
    static View inflate(Context context, int layout, String title, String desc, String icon) {
        View view = LayoutInflater.from(context).inflate(layout, null);
        ImageView avatar = view.findViewById(R.id.ap_float_avatar);
        // Falls back to the launcher icon when BitmapUtil returns null, as it does for an empty,
        // remote or unreadable icon.
        Bitmap bitmap = BitmapUtil.getLargeIcon(context, icon);
        if (bitmap != null) {
            avatar.setImageBitmap(bitmap);
        } else {
            avatar.setImageResource(R.mipmap.ap_ic_launcher);
        }
        ((TextView) view.findViewById(R.id.ap_float_title)).setText(title);
        ((TextView) view.findViewById(R.id.ap_float_desc)).setText(desc);
        return view;
    }

    void show(Context context, View view) {
        // The old view is removed through the old window manager before both fields are replaced.
        dismissNotificationWindow();
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Full width and content height. TYPE_APPLICATION_OVERLAY is used on O and later,
        // TYPE_PHONE before; either needs the draw-over-other-apps permission. NOT_FOCUSABLE
        // leaves key input to the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        mWindowManager.addView(view, params);
        mView = view;
    }

    public void dismissNotificationWindow() {
        if (mView != null) {
            // A view without a parent is no longer attached, so removal is skipped; the reference
            // is cleared either way.
            if (mView.getParent() != null) {
                mWindowManager.removeViewImmediate(mView);
            }
            mView = null;
        }
    }
}
