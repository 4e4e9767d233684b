/*
 * A list view with swipe menus that lets the user drag past the top or bottom of the list. The
 * vertical limit is fixed in density-independent units, converted to pixels once at construction,
 * and then forced into every overscroll request.
 */
package android.medtunnel.com.MT;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.SimpleCursorAdapter;

import com.baoyz.swipemenulistview.SwipeMenuListView;

/**
 * ListView overridden to support bounce at end of scroll.
 * The maximum vertical overscroll distance is scaled by the screen density.
 */
public class BounceView extends SwipeMenuListView {

	/**
	 * In density-independent pixels. For example, 200 at density 2.0 becomes 400 pixels in
	 * initBounceListView.
	 */
	private final static int MAX_Y_OVERSCROLL_DISTANCE = 200;
	private Context mContext;
	private int mMaxYOverscrollDistance;

	public BounceView(Context context) {
		super(context);
		mContext = context;
		initBounceListView();
	}

	public BounceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initBounceListView();
	}

	public BounceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initBounceListView();
	}

	/**
	 * Every constructor calls this before any scrolling. Otherwise mMaxYOverscrollDistance would
	 * stay 0 and overScrollBy would allow no vertical overscroll. The int cast truncates any
	 * fractional pixels.
	 */
	private void initBounceListView() {
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		mMaxYOverscrollDistance = (int)(MAX_Y_OVERSCROLL_DISTANCE * metrics.density);
	}
	
	/**
	 * Ignores the maxOverScrollY the framework supplies and substitutes the scaled limit. The
	 * horizontal arguments pass through unchanged.
	 */
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		return  super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, mMaxYOverscrollDistance, isTouchEvent);
	}
	
	public void setListAdapter(SimpleCursorAdapter simpleCursorAdapter) {
		setAdapter(simpleCursorAdapter);
	}
	
	

}
