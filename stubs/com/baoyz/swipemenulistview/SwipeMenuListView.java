/*
 * Stand-in for the swipe menu list library's list view
 * (com.baoyz.swipemenulistview.SwipeMenuListView). The adapter is wrapped so each row is a MenuRow:
 * the adapter's view followed, off the right edge, by a strip of the menu items the creator built
 * for the row's view type. A left swipe on a row (down, move left past the touch slop, up past half
 * the menu width) scrolls the row to show its menu; a tap on a menu item is reported with the
 * row's position, its menu and the item index, and the menu closes unless the listener returns
 * true. A touch down on another row, or a right swipe on the open row, closes it.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;

import java.util.List;

public class SwipeMenuListView extends ListView {

    public static final int DIRECTION_LEFT = 1;

    private static final int CLOSE_DURATION = 350;

    public interface OnMenuItemClickListener {
        /**
         * Returns true to keep the menu open.
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private OnSwipeListener mOnSwipeListener;
    private Interpolator mCloseInterpolator;
    private int mDirection = DIRECTION_LEFT;
    private final int mTouchSlop;

    private float mDownX;
    private float mDownY;
    private MenuRow mTouchRow;
    private MenuRow mOpenRow;
    private boolean mSwiping;
    private int mSwipeStartScroll;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setSwipeDirection(int direction) {
        mDirection = direction;
    }

    public void setCloseInterpolator(Interpolator interpolator) {
        mCloseInterpolator = interpolator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mOnSwipeListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mSwiping = false;
            mTouchRow = rowAt(ev);
            if (mOpenRow != null && mOpenRow != mTouchRow) {
                mOpenRow.close(true);
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startSwipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            startSwipe(ev);
        }
        if (!mSwiping) {
            return super.onTouchEvent(ev);
        }
        int menuWidth = mTouchRow.mMenuWidth;
        int scroll = Math.max(0, Math.min(menuWidth, mSwipeStartScroll + (int) (mDownX - ev.getX())));
        if (action == MotionEvent.ACTION_MOVE) {
            mTouchRow.scrollTo(scroll, 0);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mSwiping = false;
            if (action == MotionEvent.ACTION_UP && scroll > menuWidth / 2) {
                mTouchRow.open();
            } else {
                mTouchRow.close(true);
            }
            if (mOnSwipeListener != null) {
                mOnSwipeListener.onSwipeEnd(mTouchRow.mPosition);
            }
        }
        return true;
    }

    /**
     * Starts a swipe once the finger has moved sideways past the touch slop on a row with a menu:
     * leftwards, or rightwards on an open row. Returns whether a swipe is under way.
     */
    private boolean startSwipe(MotionEvent ev) {
        if (mSwiping) {
            return true;
        }
        if (!isEnabled() || mDirection != DIRECTION_LEFT || mTouchRow == null || mTouchRow.mMenuWidth == 0) {
            return false;
        }
        float dx = mDownX - ev.getX();
        float dy = mDownY - ev.getY();
        if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy) || (dx < 0 && !mTouchRow.mOpen)) {
            return false;
        }
        mSwiping = true;
        mTouchRow.stopScroll();
        mSwipeStartScroll = mTouchRow.getScrollX();
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        // The list itself must not take the gesture as a click or a scroll.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        if (mOnSwipeListener != null) {
            mOnSwipeListener.onSwipeStart(mTouchRow.mPosition);
        }
        return true;
    }

    private MenuRow rowAt(MotionEvent ev) {
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
        if (position == INVALID_POSITION) {
            return null;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof MenuRow ? (MenuRow) child : null;
    }

    /**
     * A list row: the adapter's view, then the menu strip, which is shown by scrolling the row.
     */
    public class MenuRow extends LinearLayout {
        private final SwipeMenu mMenu;
        private final LinearLayout mMenuStrip;
        private final int mMenuWidth;
        private View mContent;
        private int mPosition = INVALID_POSITION;
        private boolean mOpen;
        private Scroller mScroller;

        MenuRow(Context context, SwipeMenu menu) {
            super(context);
            mMenu = menu;
            mMenuStrip = new LinearLayout(context);
            int menuWidth = 0;
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuItem item = items.get(i);
                ImageView view = new ImageView(context);
                view.setBackground(item.mBackground);
                view.setImageDrawable(item.mIcon);
                view.setScaleType(ImageView.ScaleType.CENTER);
                final int index = i;
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMenuItemClick(index);
                    }
                });
                mMenuStrip.addView(view, new LinearLayout.LayoutParams(item.mWidth, LayoutParams.MATCH_PARENT));
                menuWidth += item.mWidth;
            }
            mMenuWidth = menuWidth;
            addView(mMenuStrip, new LayoutParams(menuWidth, LayoutParams.MATCH_PARENT));
        }

        public boolean isOpen() {
            return mOpen;
        }

        /**
         * The view of the menu item at index, for tapping.
         */
        public View getMenuItemView(int index) {
            return mMenuStrip.getChildAt(index);
        }

        void setContent(View content) {
            if (content == mContent) {
                return;
            }
            if (mContent != null) {
                removeView(mContent);
            }
            ViewGroup.LayoutParams params = content.getLayoutParams();
            int height = params == null ? LayoutParams.WRAP_CONTENT : params.height;
            addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, height));
            mContent = content;
        }

        void open() {
            stopScroll();
            if (mOpenRow != null && mOpenRow != this) {
                mOpenRow.close(true);
            }
            mOpen = true;
            mOpenRow = this;
            scrollTo(mMenuWidth, 0);
        }

        /**
         * Closes the menu, sliding it away with the close interpolator when animate is set.
         */
        void close(boolean animate) {
            mOpen = false;
            if (mOpenRow == this) {
                mOpenRow = null;
            }
            stopScroll();
            if (animate && mCloseInterpolator != null && getScrollX() != 0) {
                mScroller = new Scroller(getContext(), mCloseInterpolator);
                mScroller.startScroll(getScrollX(), 0, -getScrollX(), 0, CLOSE_DURATION);
                postInvalidateOnAnimation();
            } else {
                scrollTo(0, 0);
            }
        }

        void stopScroll() {
            if (mScroller != null) {
                mScroller.forceFinished(true);
                mScroller = null;
            }
        }

        @Override
        public void computeScroll() {
            if (mScroller != null && mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), 0);
                postInvalidateOnAnimation();
            }
        }

        private void onMenuItemClick(int index) {
            boolean keepOpen = mOnMenuItemClickListener != null
                    && mOnMenuItemClickListener.onMenuItemClick(mPosition, mMenu, index);
            if (!keepOpen) {
                close(true);
            }
        }
    }

    /**
     * Wraps the given adapter so each row is a MenuRow holding the adapter's view.
     */
    private class MenuAdapter extends HeaderViewListAdapter {
        MenuAdapter(ListAdapter adapter) {
            // no headers or footers, so every call but getView goes straight to the adapter
            super(null, null, adapter);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListAdapter adapter = getWrappedAdapter();
            int viewType = adapter.getItemViewType(position);
            MenuRow row = null;
            if (convertView instanceof MenuRow && ((MenuRow) convertView).mMenu.getViewType() == viewType) {
                row = (MenuRow) convertView;
            }
            View content = adapter.getView(position, row == null ? null : row.mContent, parent);
            if (row == null) {
                SwipeMenu menu = new SwipeMenu(viewType);
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
                row = new MenuRow(getContext(), menu);
            } else if (row.mPosition != position) {
                row.close(false);
            }
            row.mPosition = position;
            row.setContent(content);
            return row;
        }
    }
}
