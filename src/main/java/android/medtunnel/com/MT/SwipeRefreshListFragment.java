package android.medtunnel.com.MT;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Fragment that uses SwipeRefreshLayout and ListView
 *
 */

public class SwipeRefreshListFragment extends Fragment {

    /**
     * Set in onCreateView; the methods below that use it or the refresh layout fail if called
     * before the view exists.
     */
    protected BounceView theList;

    protected SwipeRefreshLayout mSwipeRefreshLayout;

    private Activity myActivity;

    // Override the onCreateView() callback to return the SwipeRefreshLayout that
    // contains the list.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the swipe container holding the list
        View container_view = inflater.inflate(R.layout.swipe_container, container, false);
        // The list and refresh layout are looked up in the inflated view, and the refresh layout
        // is returned as the fragment's root.
        myActivity = getActivity();

        theList = (BounceView) container_view.findViewById(R.id.myBouncer);
        mSwipeRefreshLayout = (SwipeRefreshLayout) container_view.findViewById(R.id.swipe_holder);

        theList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                // Item clicks are passed on to onListItemClick, so subclasses override that in
                // place of setting their own listener.
                onListItemClick( theList, view, position, id );
            }
        } );

        return mSwipeRefreshLayout;
    }

    /**
     * Allows view objects to receive callback
     * value of null removes as listener
     *
     * Must be called in onCreateView() or onViewCreated()
     */
    public void setOnRefreshListener( SwipeRefreshLayout.OnRefreshListener listener ) {
        mSwipeRefreshLayout.setOnRefreshListener( listener );
    }


    /**
     * Forwards call to SwipeRefreshLayout
     */
    public boolean isRefreshing() {
        return mSwipeRefreshLayout.isRefreshing();
    }


    /**
     * Forwards call to SwipeRefreshLayout
     */
    public void setRefreshing( boolean refreshing ) {
        mSwipeRefreshLayout.setRefreshing( refreshing );
    }


    /**
     * DEPRECATED
     * set colors for loading progress
     */
    public void setColorScheme( int colorRes0, int colorRes1, int colorRes2, int colorRes3 ) {
        mSwipeRefreshLayout.setColorScheme( colorRes0, colorRes1, colorRes2, colorRes3 );
    }

    /**
     * Call this method on set up
     *
     * @param colorRes0 R.color.X value
     * @param colorRes1 R.color.X value
     * @param colorRes2 R.color.X value
     * @param colorRes3 R.color.X value
     */
    public void setColorSchemeResources( int colorRes0, int colorRes1, int colorRes2, int colorRes3 ) {
        mSwipeRefreshLayout.setColorSchemeResources( colorRes0, colorRes1, colorRes2, colorRes3 );
    }

    //getter
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    /**
     * True when the list is not at its top, meaning a pull should scroll the list instead of
     * starting a refresh.
     */
    private static boolean canListViewScrollUp(ListView listView) {

        // Logs at error level on every call.
        Log.e( "scroll", "can scroll up" );

        return ViewCompat.canScrollVertically( listView, -1 );

    } //end of canListViewScrollUp

    /**
     * Custom row-click listener - override this method
     *
     * @param l        The ListView where the click happened
     * @param v        The view that was clicked inside the ListView
     * @param position The index position of the view that was clicked
     * @param id       The row id of the item that was clicked
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
        //leave unimplemented - override if used
    } //end of onListItemClick()


    //Facade Pattern Methods - exposes inner default public methods
    /**
     * Exposes ListView for our own use
     */
    public BounceView getListView() {
        return theList;
    }

    /**
     * Exposes SwipeRefreshLayout through facade pattern
     */
    public SwipeRefreshLayout getSwipLayout() {
        return mSwipeRefreshLayout;
    }


    // SwipeRefreshLayout that only allows a refresh when the list can't scroll up
    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

        public ListFragmentSwipeRefreshLayout( Context context ) {
            super(context);
        }

        /**
         * Signals when a 'swipe-to-refresh' is possible.
         *
         * @return true if the {@link android.widget.ListView} is visible and can scroll up.
         */
        @Override
        public boolean canChildScrollUp() {
            ListView listView = getListView();
            // A hidden list never blocks the pull, so a refresh is still possible when the list is
            // not shown.
            if (listView.getVisibility() == View.VISIBLE) {
                return canListViewScrollUp( listView );
            } else {
                return false;
            }
        }
    } //end of ListFragmentSwipeRefreshLayout class
}
