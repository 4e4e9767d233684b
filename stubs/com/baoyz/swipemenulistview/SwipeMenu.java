/*
 * Stand-in for the swipe menu list library's menu (com.baoyz.swipemenulistview.SwipeMenu): the
 * items shown behind a swiped row of one view type.
 */
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {

    private final int mViewType;
    private final List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

    SwipeMenu(int viewType) {
        mViewType = viewType;
    }

    /**
     * The adapter view type of the rows this menu belongs to.
     */
    public int getViewType() {
        return mViewType;
    }

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }
}
