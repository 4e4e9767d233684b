/*
 * Shows one mailbox's messages in a swipe-to-refresh list, reading rows from the local content
 * provider through a CursorLoader and pulling new messages from the remote interface in a
 * background task that saves them locally. The sent filter, unread filter and search string are
 * shared state: they shape the loader query, change how rows are bound and highlighted, and are
 * kept across instance-state saves. onActivityCreated must run before the loader delivers data,
 * because it creates the adapter that onLoadFinished fills. Swiping a received-message row left
 * shows a delete button; after confirmation the message is deleted remotely on a plain thread,
 * then from the local store.
 */
package android.medtunnel.com.MT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.medtunnel.com.MT.io.MedTunnelInterfaceAO;
import android.medtunnel.com.MT.io.MtiResultException;
import android.medtunnel.com.MT.model.Message;
import android.medtunnel.com.MT.model.User;
import android.medtunnel.com.MT.provider.MedTunnelContract;
import android.medtunnel.com.MT.provider.MedTunnelDAO;
import android.medtunnel.com.MT.util.MedTunnelDateUtils;
import android.medtunnel.com.MT.util.UIUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class InboxListFragment extends SwipeRefreshListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = "MessageListFragment";
    private static final int LOADER_LIST_DATA = 0;
    private static final String STATE_UNREAD_FILTER = "stateUnreadFilter";
    private static final String STATE_SENT_FILTER = "stateSentFilter";
    private static final String STATE_SEARCH_STRING = "stateSearchString";

	/**
	 * Read from the "extraMailboxId" argument; every query, refresh and delete is scoped to it. It
	 * is not put into the saved state, so it comes back from the arguments.
	 */
	private String mMailboxId;
	private BounceView mList; 

	private TestCustCursorAdapter mAdapter;

    private SwipeRefreshLayout mSwiper;

	/**
	 * These three values are written in onSaveInstanceState and read back in onActivityCreated;
	 * each setter restarts the loader so the query picks up the new value.
	 */
	private boolean mSentFilter = false;
	private boolean mUnreadFilter = false;
    private String mSearchString = null;

	private int greyTextColor;
    private int highlightColor;

	/**
	 * Holds only the most recently started refresh task; onPostExecute sets it back to null.
	 */
	TemporaryRefreshTask mRefreshTask;

	private String currMsgId;

	public void deleteMsg(String MessageID)
	{
		subs_objective so = new subs_objective(this.getActivity());
		List<String> buttonList = new ArrayList();
		buttonList.add("Delete");
		final Activity thisAct = this.getActivity();
		// The delete runs on its own thread, not on the UI thread. The local copy is removed only
		// inside the success callback, so a failed remote delete leaves the local row in place.
		Thread task = new Thread()
		{
			public void run()
			{
				try
				{
					// The inner catches log the expected interface and I/O failures; the outer
					// catch only prints anything else, so nothing thrown here reaches the thread's
					// caller.
					try
					{
						MedTunnelInterfaceAO ao = MedTunnelInterfaceAO.getInstance();
						ao.deleteMailboxMessage(mMailboxId, MessageID, thisAct, new MedTunnelInterfaceAO.ReturnFloatAction()
						{
							public void perform(Float result)
							{
								new MedTunnelDAO(thisAct).deleteMailboxMessage(MessageID, mMailboxId);
							}
						});
					}
					catch(MtiResultException e)
					{ 
						Log.d(TAG, "Issue w/ delete message: " + e.getMessage());
					}
					catch (IOException e)
					{
						e.printStackTrace();
						Log.d(TAG, "Issue w/ deleted message: " + e.getMessage());
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			  }
		};
		task.start();
	}

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // A pull-down gesture goes through the same path as the first load, so the refresh
        // indicator and task handling stay in one place.
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
          public void onRefresh() {
              Log.d(TAG, "onRefresh called from SwipeRefreshLayout");
              initiateRefresh();
          }
        });


        setColorSchemeResources(R.color.medtunnel_blue,
                R.color.medtunnel_blue_accent1,
                R.color.medtunnel_blue_accent2,
                android.R.color.transparent);
    }

	 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Resources res = getResources();
        greyTextColor = res.getColor(R.color.gray60);
        highlightColor = res.getColor(R.color.inbox_highlight_text);

	    // mList is a BounceView, and the swipe-menu calls below need it to be a SwipeMenuListView.
	    mList = getListView();
        mSwiper = getSwipLayout();

		Bundle extras = getArguments();
		if (extras != null) {
			mMailboxId = extras.getString("extraMailboxId");
		}

        // When restoring saved state, don't refetch data from the API.
        if(savedInstanceState != null) {
            mUnreadFilter = savedInstanceState.getBoolean(STATE_UNREAD_FILTER);
            mSentFilter = savedInstanceState.getBoolean(STATE_SENT_FILTER);
            mSearchString = savedInstanceState.getString(STATE_SEARCH_STRING);
        }
        else {
            initiateRefresh();
        }

        // The adapter has to exist before initLoader, because initLoader can hand over an existing
        // cursor right away, and onLoadFinished dereferences mAdapter.
        initAdapter();
        getLoaderManager().initLoader(LOADER_LIST_DATA, null, this);
        
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {

				// create "delete" item
				if (menu.getViewType() == 0) {
					SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity().getApplicationContext());
					deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,0x3F, 0x25)));
					// The width is given in dp and converted to pixels, so the button is the same
					// physical size on every screen density.
					deleteItem.setWidth(dp2px(90));
					deleteItem.setIcon(R.drawable.ic_delete);

					menu.addMenuItem(deleteItem);
				}
			}
		};

        mList.setMenuCreator(creator);
        mList.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        mList.setCloseInterpolator(new BounceInterpolator());
        mList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                Cursor c = ((Cursor) mAdapter.getItem(position));

                // The id is read when the menu item is clicked, while the cursor is on this row,
                // and captured as final so the confirmation callback still has it after the cursor
                // moves.
                final String messageId = c.getString(c.getColumnIndex("messageId"));

                // The menu has a single item, so index 0 is always the delete button.
                switch (index) {
                    case 0:

                        subs_objective verify = new subs_objective(getActivity());
                        String myText = " Are you sure you want to delete this message and any associated files?";
                        verify.verifyAlert("Verify Delete Message", myText, "Ok", "Cancel", getActivity(), new subs_objective.ReturnAction() {
                            @Override
                            public void perform(String result) {
                                if (result == "0")
                                    //No selection
                                    return;
                                deleteMsg(messageId);
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                        break;
                }
                // Returning false lets the swipe-menu library close the menu after the click.
                return false;
            }
        });
        
        // set SwipeListener
        mList.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {
                // Pull-to-refresh is turned off while a row is being swiped, so the swipe gesture
                // cannot also start a refresh; onSwipeEnd turns it back on.
                mSwiper.setEnabled(false);
            }

            @Override
            public void onSwipeEnd(int position) {
                mSwiper.setEnabled(true);
            }
        });

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG,"SAVING Instance State");
	
		outState.putBoolean(STATE_UNREAD_FILTER, mUnreadFilter);
		outState.putBoolean(STATE_SENT_FILTER, mSentFilter);
		outState.putString(STATE_SEARCH_STRING, mSearchString);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long viewId) {
		Cursor c = ((Cursor) mAdapter.getItem(position));
		String messageId = c.getString(c.getColumnIndex("messageId"));
		
		Intent intent = new Intent(getActivity().getApplicationContext(), MessageThreadActivity.class).putExtra("extraMailboxId", mMailboxId).putExtra("extraMessageId", messageId);
		Log.e("inbox", "mailboxId=" + mMailboxId + " messageId:" + messageId);
		startActivity(intent);

	}

    /**
     * A refresh is already showing when this comes from the pull gesture, so setRefreshing is
     * called only when it is needed. Each call starts a new task.
     */
    public void initiateRefresh() {
      Log.d(TAG, "initateRefresh");

      if(!isRefreshing()) {
          setRefreshing(true);
      }

      mRefreshTask = new TemporaryRefreshTask();
      mRefreshTask.execute();
    }

    public void cancelTasks() {
        if(mRefreshTask != null) {
            // cancel(true) may interrupt the worker, and doInBackground checks isCancelled between
            // its network and save steps. A cancelled AsyncTask gets onCancelled instead of
            // onPostExecute, so this class does not reset the indicator or the field in that case.
            mRefreshTask.cancel(true);
        }
    }
	
    public void setSentFilter(boolean updatedFilter) {
		mSentFilter = updatedFilter;
        // The loader is restarted even when the value is the same; the sent flag also changes the
        // row view type and whether the organization label is hidden.
        getLoaderManager().restartLoader(LOADER_LIST_DATA, null, this);
	}


    public void setUnreadFilter(boolean updatedFilter) {
		mUnreadFilter = updatedFilter;
        getLoaderManager().restartLoader(LOADER_LIST_DATA, null, this);
	}

    /**
     * @param updatedString the string to use for searching in messages; null or empty to disable
     */
    public void updateSearchString(String updatedString){
      Log.d(TAG, "updateSearchString");
        // TextUtils.equals treats two nulls as equal but null and "" as different, so going from
        // null to "" still restarts the loader, although both leave the search off.
        if(TextUtils.equals(mSearchString, updatedString)) {
            Log.d(TAG, "updateSearchString - NO UPDATE NEEDED");
            return;
        }
        mSearchString = updatedString;
        getLoaderManager().restartLoader(LOADER_LIST_DATA, null, this);
    }

	
	private int dp2px(int dp) {
		// Example: at a density of 2.0, dp2px(90) gives 180; a fractional result is cut off by the
		// int cast.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	
	public void enableList(){
	   // The state is checked first, so setEnabled is called only when the state really changes.
	   if( !mList.isEnabled() )
		   mList.setEnabled(true);
	}
	public void disableList(){
	   if( mList.isEnabled() )
		   mList.setEnabled(false);
	}

    /*
     *  We must make sure that *ALL* columns that are in the list output layout 
     *  are in this projection so that SimpleCursorAdapter does not complain.
     */
    final static String[] LIST_DATA_PROJECTION = {
    	"_id",
        "messageId",
        "body",
        "fromUserAccountTitle",
        "patientMedTunnelId",
        "recipientLabel",
        "recipientLabel2",
        "dateReceivedMilliseconds",
        "status",
        "fromUserType",
        "attachmentCount"
    };

    
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri baseUri;
		switch(id){
		case LOADER_LIST_DATA:
			Log.d(TAG,"onCreateLoader, list");
			// The URI chooses the mailbox and sent or received messages; the unread restriction is
			// added as a URI parameter, not as a selection clause.
			baseUri = MedTunnelContract.Messages.buildTopLevelMessagesUri(mMailboxId, mSentFilter);
            if(mUnreadFilter){
                baseUri = MedTunnelContract.addUnreadMessagesOnlyParameter(baseUri);
            }
			String search = null;
            String [] searchArgs = null;
            if(!TextUtils.isEmpty(mSearchString)) {
                // Both sides are lowercased, which makes the match case-insensitive. Example:
                // "Flu" becomes the argument "%flu%". Because the five columns are joined before
                // the match, a hit can span the end of one column and the start of the next.
                searchArgs = new String[]{"%" + mSearchString.toLowerCase(Locale.US) + "%"};
                search = "LOWER ( body || recipientLabel || recipientLabel2 || fromUserAccountTitle || patientMedTunnelId ) LIKE ? ";
            }
			// Rows are sorted newest first by received time in milliseconds.
			return new CursorLoader(getActivity(), baseUri, LIST_DATA_PROJECTION, search, searchArgs,
					"dateReceivedMilliseconds DESC");
		}
		throw new RuntimeException("InboxListFragment - bad id sent to onCreateLoader: "+id);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		int id = loader.getId();
		switch(id){
		case LOADER_LIST_DATA:
			// swapCursor does not close the old cursor; the loader owns its cursors and closes
			// them.
			mAdapter.swapCursor(cursor);
			return;
		}
		throw new RuntimeException("InboxListFragment - bad id in onLoadFinished: "+id);
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		int id = loader.getId();
		Log.d(TAG,"onLoaderReset - close id: "+id);
		switch(id){
		case LOADER_LIST_DATA:
			// The adapter lets go of the cursor here, before the loader closes it, so no row is
			// bound from a closed cursor.
			mAdapter.swapCursor(null);
			return;
		}
		throw new RuntimeException("InboxListFragment - bad id in onLoaderReset: "+id);
	}

	private void initAdapter() {

		// from and to pair up by position, so the two arrays must keep the same length and order.
		// Every column named here must also be in LIST_DATA_PROJECTION.
		String[] from = new String[] {
				"body",
				"fromUserAccountTitle",
				"patientMedTunnelId",
				"recipientLabel",
				"recipientLabel2",
				"dateReceivedMilliseconds",
				"status",
				"fromUserType",
				"attachmentCount" };

		int[] to = new int[] {
				R.id.mlf_row_message_snippet,
				R.id.mlf_row_organization_label,
				R.id.mlf_row_patient_label,
				R.id.mlf_row_sender_label,
				R.id.mlf_row_sender_2_label,
				R.id.mlf_row_timestamp,
				R.id.mlf_row_unread_status,
				R.id.mlf_row_usertype_icon,
				R.id.mlf_row_attachment_count
				};

		mAdapter = new TestCustCursorAdapter(getActivity(), R.layout.row_inboxlistfragment, null, from, to, 0);

		// The binder returns true for every view, so SimpleCursorAdapter never runs its own
		// binding and each mapped view id has to be handled here. Each branch sets visibility both
		// ways because list rows are reused.
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {

				final int viewId = aView.getId();
				if (viewId == R.id.mlf_row_message_snippet) {
					TextView textView = (TextView) aView;
					String value = aCursor.getString(aColumnIndex);
					if (TextUtils.isEmpty(value)) {
						value = "<< No Message Text >>";
					}
					set(textView, value);
				} else if (viewId == R.id.mlf_row_organization_label) {
					TextView textView = (TextView) aView;
					String value = aCursor.getString(aColumnIndex);
					// A NULL column counts as empty, here and for the patient label.
					if (mSentFilter || TextUtils.isEmpty(value)) {
						textView.setVisibility(View.GONE);
					} else {
						textView.setVisibility(View.VISIBLE);
						set(textView, value);
					}
				} else if (viewId == R.id.mlf_row_patient_label) {
					TextView textView = (TextView) aView;
					String value = aCursor.getString(aColumnIndex);
					if (TextUtils.isEmpty(value)) {
						textView.setVisibility(View.GONE);
					} else {
						textView.setVisibility(View.VISIBLE);
						set(textView, value);
					}
				} else if (viewId == R.id.mlf_row_sender_2_label) {
					TextView textView = (TextView) aView;
					String value = aCursor.getString(aColumnIndex);
					set(textView, value);

					// aColumnIndex here points to the label column, so the status is looked up by
					// name. The unread test relies on the enum's declaration order: any status
					// declared before MTISTATUS_READ counts as unread.
					int statusBit32 = aCursor.getInt(aCursor
							.getColumnIndex("status"));
					Message.MessageStatus status = Message.MessageStatus.fromInt(statusBit32);

					// Messages not yet read show the label in black
					if (status.ordinal() < Message.MessageStatus.MTISTATUS_READ.ordinal()) {
						textView.setTextColor(Color.BLACK);
					} else {
						textView.setTextColor(greyTextColor);
					}

				} else if (viewId == R.id.mlf_row_sender_label) {
					TextView textView = (TextView) aView;
					String value = aCursor.getString(aColumnIndex);
					set(textView, value);

					int statusBit32 = aCursor.getInt(aCursor
							.getColumnIndex("status"));
					Message.MessageStatus status = Message.MessageStatus.fromInt(statusBit32);

					// Messages not yet read show the label in black
					if (status.ordinal() < Message.MessageStatus.MTISTATUS_READ.ordinal()) {
						textView.setTextColor(Color.BLACK);
					} else {
						textView.setTextColor(greyTextColor);
					}

				} else if (viewId == R.id.mlf_row_timestamp) {
					TextView textView = (TextView) aView;
					// The column holds epoch milliseconds and is formatted for the inbox by
					// MedTunnelDateUtils.
					long value = aCursor.getLong(aColumnIndex);
					textView.setText(MedTunnelDateUtils.timestampToStringInbox(value));
				} else if (viewId == R.id.mlf_row_unread_status) {
					final int statusBit32 = aCursor.getInt(aColumnIndex);
					Message.MessageStatus status = Message.MessageStatus.fromInt(statusBit32);
					if (status.ordinal() < Message.MessageStatus.MTISTATUS_READ.ordinal()) {
						// INVISIBLE rather than GONE keeps the space of the unread marker, so rows
						// stay aligned whether or not the message is read.
						aView.setVisibility(View.VISIBLE);
					} else {
						aView.setVisibility(View.INVISIBLE);
					}

				} else if (viewId == R.id.mlf_row_usertype_icon) {

					ImageView imageView = (ImageView) aView;
					final int userTypeBit32 = aCursor.getInt(aColumnIndex);
					User.UserType userType = User.UserType.fromInt(userTypeBit32);
					// Only the three listed user types set an icon; any other type leaves the
					// ImageView's current image as it is.
					if (userType == User.UserType.PATIENT) {
						imageView.setImageResource(R.drawable.icon_patient);
					} else if (userType == User.UserType.PROVIDER) {
						imageView.setImageResource(R.drawable.icon_doctor);
					} else if (userType == User.UserType.SYSTEM_ACCOUNT) {
						imageView.setImageResource(R.drawable.icon_system);
					}
				} else if (viewId == R.id.mlf_row_attachment_count) {
					final int attachCount = aCursor.getInt(aColumnIndex);
					// A count of zero hides the badge but keeps its space; any other value is
					// shown as plain digits.
					if (attachCount == 0) {
						aView.setVisibility(View.INVISIBLE);
					} else {
						aView.setVisibility(View.VISIBLE);
						TextView textView = (TextView) aView;
						textView.setText(String.valueOf(attachCount));
					}
				}
				return true;
			}

		});

		theList.setListAdapter(mAdapter);
	}

	private void set(TextView textView, String value) {
		// All text that goes through here is highlighted with the current search string, which is
		// why the snippet and labels use it and the timestamp does not.
		textView.setText(UIUtils.highlightText(mSearchString, value, highlightColor));
	}
	
	  private class TemporaryRefreshTask extends AsyncTask<Void, Void, Void> {
	    Context context;

	    @Override
	    protected void onPreExecute() {
	      // The application context is taken on the UI thread before the background work starts,
	      // so doInBackground never calls getActivity.
	      context = getActivity().getApplicationContext();
	    }

	    @Override
	    protected Void doInBackground(Void... params) {
	      MedTunnelInterfaceAO ao = MedTunnelInterfaceAO.getInstance();
	      // ao.messageList is the in-memory list shared through the interface singleton. When it
	      // already exists it is extended in place and not replaced.
	      List<Message> messages = ao.messageList;

		  try{
	          if (isCancelled()) {
	            return null;
	          }
	          String lastId="0";
	          if(messages!=null){
		          int id = 0;
		          // Finds the largest numeric message id and sends it as lastId. Example: ids
		          // "12", "40" and "7" give lastId "40", and an empty list gives "0". Each
		          // messageId must parse as an int.
		          for(int i=0; i<messages.size(); i++) {
			          int messId = Integer.parseInt(messages.get(i).messageId);
			          if(messId > id){
			            id = messId;
			          }
		          }
		          lastId = ""+id;
		          messages.addAll(ao.getMailboxMessages(mMailboxId, lastId));
	          }
	          else{
	             // On the first run there is no shared list, so the mailbox is fetched from "0"
	             // and wrapped in a synchronized list before it is stored on the singleton.
	             messages = Collections.synchronizedList(ao.getMailboxMessages(mMailboxId, "0"));
	          }
	          if (isCancelled()) {
	            return null;
	          }
	          // Sent messages use the same lastId as the received fetch and go into the same list.
	          List<Message> sentMessages = ao.getMailboxSentMessages(mMailboxId, lastId);
	          messages.addAll(sentMessages);
	          MedTunnelInterfaceAO.getInstance().messageList = messages;
	        } catch (MtiResultException ex) {
	          Log.e(TAG, "Problem w/ TemporaryRefreshTask doInBackground: " + ex.getMessage());
	          return null;
	        }

	        if (isCancelled()) {
	          return null;
	        }
	        final MedTunnelDAO dao = new MedTunnelDAO(context);

	        // The whole accumulated list is saved, not only the messages fetched on this run.
	        dao.saveMailboxMessages(messages);
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void noUse) {
	      super.onPostExecute(noUse);
	      // Stops the refresh indicator that initiateRefresh turned on and clears the task
	      // reference.
	      setRefreshing(false);
	      mRefreshTask = null;
	    }
	  }

	public class TestCustCursorAdapter extends SimpleCursorAdapter {


		public TestCustCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
		}

		/*
		 * Two view types: one for received messages and one for sent messages.
		 */
		@Override
		public int getViewTypeCount() {
			// Two view types let the swipe menu creator give the delete button to received rows
			// only.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return getItemViewType((Cursor) getItem(position));
		}

		private int getItemViewType(Cursor cursor) {
			// The type depends only on mSentFilter, never on the row's data, so every row has the
			// same type at any given time; the cursor argument is not used.
			boolean isSentMessage = mSentFilter == true;

			if (isSentMessage) {
				return 1;
			}

			return 0;

		}

	}


}
