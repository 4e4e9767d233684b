package android.medtunnel.com.MT;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.medtunnel.com.MT.io.MedTunnelInterfaceAO;
import android.medtunnel.com.MT.io.MtiResultException;
import android.medtunnel.com.MT.model.Message;
import android.medtunnel.com.MT.model.User;
import android.medtunnel.com.MT.provider.MedTunnelContract;
import android.medtunnel.com.MT.provider.MedTunnelDAO;
import android.medtunnel.com.MT.util.MedTunnelDateUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Chat thread for one group in one mailbox, shown oldest to newest from the local messages table
 * and refreshed by a swipe-to-refresh pull.
 */
public class MessageThreadListFragment extends SwipeRefreshListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final int LOADER_LIST_DATA = 0;

	private static final String STATE_UNREAD_FILTER = "stateUnreadFilter";
	private static final String STATE_SEARCH_STRING = "stateSearchString";

	private SharedPreferences mSettings;
	private SimpleCursorAdapter mAdapter;

	private ListView mList;

	int colorBlue;
	int colorWhite;

	private String mMailboxId;
	private String mSourceMessageId;
	private String mSortedGroupIds;
	private boolean mUnreadFilter = false;
	private String mSearchString = null;

	TemporaryRefreshTask mRefreshTask;

	public MessageThreadListFragment() {
	}

	@Override
	public void onResume() {
		super.onResume();
		// The open mailbox and message ids are written to shared preferences only while the
		// fragment is resumed; onPause removes them, so other code can read them as "thread on
		// screen right now".
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putString("mtlfMailboxId", mMailboxId);
		editor.putString("mtlfMessageId", mSourceMessageId);
		editor.commit();
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences.Editor editor = mSettings.edit();
		editor.remove("mtlfMailboxId");
		editor.remove("mtlfMessageId");
		editor.commit();
	}

	@Override
	public void onViewCreated(View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				initiateRefresh();
			}
		});

		setColorSchemeResources(R.color.medtunnel_blue, R.color.medtunnel_blue_accent1,
								R.color.medtunnel_blue_accent2, android.R.color.transparent);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mSettings = getActivity().getSharedPreferences("MedTunnelPrefsFile", Context.MODE_PRIVATE);

		Resources resources = getResources();
		colorWhite = resources.getColor(android.R.color.white);
		colorBlue = resources.getColor(R.color.medtunnel_blue);

		mList = getListView();
		mList.setDivider(null);

		Bundle args = getArguments();

		if (args != null) {
			mMailboxId = args.getString("extraMailboxId");
			mSourceMessageId = args.getString("extraMessageId");
			// A source message id takes precedence: the group is then found from that message in
			// the query, and the sorted ids argument is ignored.
			if (TextUtils.isEmpty(mSourceMessageId)) {
				mSortedGroupIds = args.getString("extraSortedIds");
			}
		}

		// Only the unread filter and search text survive recreation; mailbox and group come back
		// from the arguments each time.
		if (savedInstanceState != null) {
			mUnreadFilter = savedInstanceState.getBoolean(STATE_UNREAD_FILTER);
			mSearchString = savedInstanceState.getString(STATE_SEARCH_STRING);
		}

		// The adapter must exist before the loader starts, since onLoadFinished swaps its cursor
		// straight into it.
		initAdapter();
		getLoaderManager().initLoader(LOADER_LIST_DATA, null, MessageThreadListFragment.this);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		outState.putBoolean(STATE_UNREAD_FILTER, mUnreadFilter);
		outState.putString(STATE_SEARCH_STRING, mSearchString);
		super.onSaveInstanceState(outState);
	}

	/**
	 * A new task is started on every call, even while one is still running; mRefreshTask only
	 * holds the latest one, and cancelTasks reaches only that one.
	 */
	public void initiateRefresh() {
		if (!isRefreshing()) {
			setRefreshing(true);
		}
		mRefreshTask = new TemporaryRefreshTask();
		mRefreshTask.execute();
	}

	private class TemporaryRefreshTask extends AsyncTask<Void, Void, Void> {
		Context context;

		@Override
		protected void onPreExecute() {
			// Read on the main thread, because getActivity() may be null once doInBackground runs
			// after the fragment detaches.
			context = getActivity().getApplicationContext();
		}

		@Override
		protected Void doInBackground(Void... params) {
			MedTunnelInterfaceAO aoInstance = MedTunnelInterfaceAO.getInstance();

			// This is the shared list held by the singleton, not a copy, so addAll below changes
			// it in place for every other reader too.
			List<Message> tempList = aoInstance.messageList;

			try {
				if (isCancelled()) {
					return null;
				}

				// "0" asks for messages from the start; otherwise the id of the last cached
				// message is the starting point for new and sent messages alike.
				String theId = "0";
				if (tempList != null && !tempList.isEmpty()) {
					Message lastMessage = tempList.get(tempList.size() - 1);
					theId = lastMessage.messageId;
					//most recent messages
					List<Message> newMessages = aoInstance.getMailboxMessages(mMailboxId, theId);
					tempList.addAll(newMessages);
				} else {
					//if no messages start from zero
					tempList = Collections.synchronizedList(aoInstance.getMailboxMessages(mMailboxId, theId));
				}

				if (isCancelled()) {
					return null;
				}
				//sent messages
				List<Message> sentMessages = aoInstance.getMailboxSentMessages(mMailboxId, theId);
				tempList.addAll(sentMessages);
			} catch (MtiResultException mtEx) {
				return null;
			}

			// The merged list is stored back before the cancel check, so a cancelled task can
			// still have grown the cache without saving it to the database.
			aoInstance.messageList = tempList;
			if (isCancelled()) {
				return null;
			}

			//finally we should save the new messages to the database
			MedTunnelDAO dao = new MedTunnelDAO(context);
			dao.saveMailboxMessages(tempList);

			return null;
		}

		@Override
		protected void onPostExecute(Void voids) {
			super.onPostExecute(voids);

			// onPostExecute does not run after a cancel; onCancelled below ends the spinner then.
			setRefreshing(false);
			mRefreshTask = null;
		}

		@Override
		protected void onCancelled() {
			setRefreshing(false);
			mRefreshTask = null;
		}
	}

	public void cancelTasks() {
		if (mRefreshTask != null) {
			mRefreshTask.cancel(true);
		}
	}

	public void setUnreadFilter(final boolean unreadFilter) {
		mUnreadFilter = unreadFilter;
		getLoaderManager().restartLoader(LOADER_LIST_DATA, null, this);
	}

	public void updateSearchString(final String searchString) {
		// TextUtils.equals treats two nulls as equal, so clearing an already empty search does not
		// restart the loader.
		if (TextUtils.equals(mSearchString, searchString)) {
		// If strings are identical, we don't need to make any changes to cursor data
			return;
		}

		mSearchString = searchString;
		getLoaderManager().restartLoader(LOADER_LIST_DATA, null, this);
	}

	public void enableList() {
		if (!mList.isEnabled()) {
			mList.setEnabled(true);
		}
	}

	public void disableList() {
		if (mList.isEnabled()) {
			mList.setEnabled(false);
		}
	}

	private void initAdapter() {

		// Each column here binds to the view id at the same index in the to array; both arrays have to
		// stay in step.
		String[] from = new String[]{
				"body",
				"fromUserType",
				"status",
				"dateReceivedMilliseconds",
				"attachmentCount",
				"fromSelf"
		};

		//the IDs from the layout
		int[] to = new int[]{
				R.id.mtlf_row_message_body,
				R.id.mtlf_row_usertype_icon,
				R.id.mtlf_row_message_status,
				R.id.mtlf_row_sender_timestamp_label,
				R.id.mtlf_row_message_attachment_count,
				R.id.mtlf_row_chat_bubble
		};

		mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.row_messagethreadlistfragment, null, from, to, 0);

		//view binding for different layouts
		SimpleCursorAdapter.ViewBinder binder = new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				//switch on the view id
				switch( view.getId() ) {
					// All rows share one layout, so every branch sets both outcomes (colour, rule,
					// visibility) for reused views, not just the one that differs.
					case R.id.mtlf_row_message_body:
						//load in message body
						if (cursor.getString(columnIndex).length() == 0) {
							((TextView) view).setText("<< No Message Text >>");
						} else {
							((TextView) view).setText( cursor.getString( columnIndex ) );
						}

						//determine appropriate color scheme
						if ( cursor.getInt( cursor.getColumnIndex( "fromSelf" ) ) != 0 ) {
							//if fromSelf then its white on blue
							( (TextView) view ).setTextColor( Color.WHITE );
						} else {
							//black text
							( (TextView) view ).setTextColor( Color.BLACK );
						} //end if/then for message bubble color scheme
						break;

					case R.id.mtlf_row_usertype_icon:

						//typecast to ImageView
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
						ImageView imgView = (ImageView) view;

						//determine the appropriate icon and alignment
						User.UserType userType = User.UserType.fromInt( cursor.getInt( columnIndex ) );

						// determine the correct icon to display and
						// the side to align and make visible
						if ( cursor.getInt(cursor.getColumnIndex("fromSelf")) != 0 ) {
							//align right
							layoutParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT, 0 );
							// The opposite rule is cleared first, because a recycled row may still
							// hold the other side's alignment and RelativeLayout would then honour
							// both.
							layoutParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT, 1 );

							//note that this is the user
							if ( userType == User.UserType.PATIENT ) {
								imgView.setImageResource( R.drawable.ic_chat_patient_me );
								imgView.setVisibility( View.VISIBLE );
							} else if ( userType == User.UserType.PROVIDER ) {
								imgView.setImageResource( R.drawable.ic_chat_doctor_me );
								imgView.setVisibility( View.VISIBLE );
							} else {
								//set invisible
								imgView.setVisibility( View.INVISIBLE );
							}
						} else {
							//align left
							layoutParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT, 0 );
							layoutParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT, 1 );

							//note that this is other people
							if ( userType == User.UserType.PATIENT ) {
								imgView.setImageResource( R.drawable.ic_chat_patient_you );
								imgView.setVisibility( View.VISIBLE );
							} else if ( userType == User.UserType.PROVIDER ) {
								imgView.setImageResource( R.drawable.ic_chat_doctor_you );
								imgView.setVisibility( View.VISIBLE );
							} else if ( userType == User.UserType.SYSTEM_ACCOUNT ) {
								imgView.setImageResource( R.drawable.ic_chat_system );
								imgView.setVisibility( View.VISIBLE );
							} else {
								//make invisible
								imgView.setVisibility( View.INVISIBLE );
							} //end if/then for image type determination
						} //end if/then for icon layout
						break;
					// For example, at density 2.0 the 20dp margin becomes 40 px.
					case R.id.mtlf_row_message_status:

						//20dp margin from the bubble edge
						int fudge = (int) (20 * view.getContext().getResources().getDisplayMetrics().density);

						RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

						if ( cursor.getInt( cursor.getColumnIndex( "fromSelf" ) ) != 0 ) {
							//align right edge with the bubble's right edge
							relativeLayoutParams.setMargins( 0, 0, fudge, 0 );
							relativeLayoutParams.addRule( RelativeLayout.ALIGN_RIGHT, R.id.mtlf_row_chat_bubble );
							relativeLayoutParams.addRule( RelativeLayout.ALIGN_LEFT, 0 );
						} else {
							//align left edge with the bubble's left edge
							relativeLayoutParams.setMargins( fudge, 0, 0, 0 );
							relativeLayoutParams.addRule( RelativeLayout.ALIGN_LEFT, R.id.mtlf_row_chat_bubble );
							relativeLayoutParams.addRule( RelativeLayout.ALIGN_RIGHT, 0 );
						}

						//view binding for status text
						Message.MessageStatus msgStatus;

						// We should ALWAYS pull message status from the database
						msgStatus = Message.MessageStatus.fromInt(cursor.getInt(columnIndex));
						((TextView)view).setText(msgStatus.toString());
						break;
					case R.id.mtlf_row_sender_timestamp_label:

						//does group have more than 2 participants?
						//only put userName on more lengthy group messages
						String sortedGroupIds = cursor.getString( cursor.getColumnIndex( "sortedGroupIds" ) );
						// Group ids are comma separated: "a,b,c" splits into 3, so the sender's
						// name is shown; a two-person chat shows only the time.
						String[] groupIds = TextUtils.split( sortedGroupIds, "," );
						StringBuilder myBuilder = new StringBuilder();

						//only show the sender's name when there are more than two participants
						if ( groupIds.length > 2 ) {
							myBuilder.append( cursor.getString( cursor.getColumnIndex( "fromUserFullName" ) ) + "   " );
						}

						//add in time stamp
						myBuilder.append( MedTunnelDateUtils.timestampToStringMessageThread(cursor.getLong(columnIndex) ) );

						((TextView) view).setText( myBuilder.toString() );
						break;
					// 85dp on the far side (170 px at density 2.0) keeps the bubble from reaching
					// across the whole row.
					case R.id.mtlf_row_chat_bubble:

						//85dp margin on the far side of the bubble
						int hardPadding = (int) (85 * view.getContext().getResources().getDisplayMetrics().density);
						RelativeLayout.LayoutParams hardLayoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

						//using relative layout
						if ( cursor.getInt( cursor.getColumnIndex( "fromSelf" ) ) != 0 ) {
							//layout on right
							//override previous right-of alignment
							hardLayoutParams.addRule( RelativeLayout.RIGHT_OF, 0 );
							hardLayoutParams.addRule( RelativeLayout.LEFT_OF, R.id.mtlf_row_usertype_icon );
							hardLayoutParams.setMargins( hardPadding, 0, 0, 0 );
							view.setBackgroundResource( R.drawable.message_thread_chat_bubble_me );
						} else {
							//layout on left
							//override previous left-of alignment
							hardLayoutParams.addRule( RelativeLayout.LEFT_OF, 0 );
							hardLayoutParams.addRule( RelativeLayout.RIGHT_OF, R.id.mtlf_row_usertype_icon );
							hardLayoutParams.setMargins( 0, 0, hardPadding, 0 );
							view.setBackgroundResource( R.drawable.message_thread_chat_bubble_you );
						} //end if/then for message bubble color scheme
						break;
					case R.id.mtlf_row_message_attachment_count:
						int attachmentCount = cursor.getInt(columnIndex);

						// GONE rather than INVISIBLE, so rows with no attachments leave no gap for
						// the badge.
						if (attachmentCount == 0) {
							view.setVisibility(View.GONE);
						} else {
							TextView attachmentCountTextView = ((TextView)view);
							attachmentCountTextView.setText(String.valueOf(attachmentCount));

							view.setVisibility(View.VISIBLE);

							if ( cursor.getInt( cursor.getColumnIndex( "fromSelf" ) ) != 0 ) {
								attachmentCountTextView.setTextColor(colorBlue);
								view.setBackgroundResource(R.drawable.icon_attachment_white_bg);
							} else {
								attachmentCountTextView.setTextColor(colorWhite);
								view.setBackgroundResource(R.drawable.icon_attachment_bg);
							}
						}

						break;
				} //end switch on id for custom binding

				//return true because we bound all the views ourselves and
				//therefore, the adapter doesn't need to do its own binding
				return true;
			} //end overriding implementation of setViewValue()
		};

		//assign the view binder to the adapter
		mAdapter.setViewBinder( binder );

		//list view binding with the mAdapter
		theList.setListAdapter(mAdapter);

	} //end of initAdapter()

	/**
	 * The adapter item is the cursor moved to this row, so columns are read at that position.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor cursor = (Cursor) mAdapter.getItem( position );
		String selectedMessageId = cursor.getString( cursor.getColumnIndex( "messageId" ) );

		Intent msgIntent = new Intent( getActivity().getApplicationContext(), MessageDetailActivity.class )
				.putExtra( "extraMessageId", selectedMessageId )
				.putExtra( "extraMailboxId", mMailboxId );
		startActivity( msgIntent );
	} //end of onListItemClick()

	@Override
	public Loader<Cursor> onCreateLoader( final int id, final Bundle args ) {
		// This fragment runs only one loader; any other id means a caller error and fails loudly.
		if ( id != LOADER_LIST_DATA ) {
			throw new RuntimeException( "MessageThreadListFragment - bad id sent to onCreateLoader: " + id );
		}

		String[] PROJECTION = new String[]{
				"_id",
				"messageId",
				"body",
				"fromUserType",
				"fromUserFullName",
				"status",
				"dateReceivedMilliseconds",
				"fromSelf",
				"sortedGroupIds",
				"attachmentCount"
		};

		Uri uri = MedTunnelContract.Messages.CONTENT_URI;

		if ( mUnreadFilter ) {
			uri = MedTunnelContract.addUnreadMessagesOnlyParameter( uri );
		}

		String selection;
		String[] selectionArgs;

		// With a source message, the second argument is a message id and the subquery finds its
		// group; without one it is the sorted group id string itself.
		if (!TextUtils.isEmpty(mSourceMessageId)) {
			selection = "mailboxId = ?  AND sortedGroupIds =  (SELECT sortedGroupIds FROM messages WHERE messageId = ? )";
		} else {
			selection = "mailboxId = ?  AND sortedGroupIds = ? ";
		}

		if ( !TextUtils.isEmpty( mSearchString ) ) {
			// Both sides are lower-cased so the match ignores case; the search text is wrapped in
			// % so it matches anywhere in the body.
			selection = selection.concat( " AND LOWER ( body ) LIKE ? " );
			selectionArgs = new String[] { mMailboxId, (TextUtils.isEmpty(mSourceMessageId) ? mSortedGroupIds : mSourceMessageId), "%" + mSearchString.toLowerCase(Locale.US) + "%" };
		} else {
			selectionArgs = new String[] { mMailboxId, (TextUtils.isEmpty(mSourceMessageId) ? mSortedGroupIds : mSourceMessageId) };
		}

		//ascending sort by date received
		String sortOrder = "dateReceivedMilliseconds";

		return new CursorLoader( getActivity(), uri, PROJECTION, selection, selectionArgs, sortOrder );
	}

	@Override
	public void onLoadFinished( Loader<Cursor> loader, Cursor data ) {
		int id = loader.getId();
		if ( id != LOADER_LIST_DATA ) {
			throw new RuntimeException( "MessageThreadListFragment - bad id in onLoadFinished: " + id );
		}

		// swapCursor, not changeCursor, because the loader owns the cursor and will close it
		// itself.
		mAdapter.swapCursor(data);

		//scroll to bottom of list
		mList.setSelection(mAdapter.getCount() - 1);
	} //end of onLoadFinished

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		int id = loader.getId();
		if ( id != LOADER_LIST_DATA ) {
			throw new RuntimeException( "MessageThreadListFragment - bad id in onLoaderReset: " + id );
		}
		//set mAdapter data to null
		mAdapter.swapCursor( null );
	}
}
