/*
 * Stand-in for the swipe menu list library's menu builder
 * (com.baoyz.swipemenulistview.SwipeMenuCreator): fills the menu for one row view type.
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
