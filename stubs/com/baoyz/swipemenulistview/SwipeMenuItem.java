/*
 * Stand-in for the swipe menu list library's menu item (com.baoyz.swipemenulistview.SwipeMenuItem):
 * one button of a swipe menu, with its background, width in pixels and icon.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {

    private final Context mContext;
    Drawable mBackground;
    int mWidth;
    Drawable mIcon;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public void setBackground(Drawable background) {
        mBackground = background;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setIcon(int resId) {
        mIcon = mContext.getDrawable(resId);
    }
}
