/*
 * Shows one message thread and lets the user reply to it. The intent extras name a mailbox and
 * either a message id or a recipient list. The same identifying values go to the hosted
 * MessageThreadListFragment and to a CursorLoader over the local message store. The loaded row
 * supplies the reply recipients, title, patient id and password, and only then is the send button
 * enabled. Sending runs an AsyncTask that posts through the MedTunnelInterfaceAO singleton and
 * stores the returned message with MedTunnelDAO. The activity stays bound to
 * IntervalRefreshService from onStart to onStop, and mBound is shared with logout so the service
 * is unbound only once.
 */
package android.medtunnel.com.MT;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.medtunnel.com.MT.io.MedTunnelInterfaceAO;
import android.medtunnel.com.MT.io.MtiResultException;
import android.medtunnel.com.MT.model.Message;
import android.medtunnel.com.MT.provider.MedTunnelContract;
import android.medtunnel.com.MT.provider.MedTunnelDAO;
import android.medtunnel.com.MT.service.IntervalRefreshService;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Threaded message sent and received from an arbitrary number of users in the system
 */
public class MessageThreadActivity extends AppCompatActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = "MessageThreadActivity";
	/**
	 * The only loader id that onCreateLoader and onLoadFinished accept; any other id throws a
	 * RuntimeException.
	 */
	private static final int LOADER_THREAD_DATA = 0;
	private static final String STATE_SEARCH_VISIBLE = "stateSearchVisible";

	private Activity activity; //to run on ui thread some stuff
	/**
	 * Restored in onCreate before setupViews runs, because setupViews reads it to choose between
	 * the search bar and the footer.
	 */
	private boolean mSearchVisible = false; //in case screen rotates

	private ToggleButton mSentBtn;
	private ImageButton mComposeSendButton;
	private ToggleButton mUnreadBtn;
	private View mSearchBtn;
	private View mRefreshBtn;
	private View mLogoutBtn;
	private View mFooter;
	private View mSearchElement;
	private View mComposeElement;
	private EditText mSearchText;
	private View mSearchCancel;
	private View mListOverlay;
	private TextView mComposeTextView;
	private String mMailboxId;
	/**
	 * When this is empty, the thread is identified by mSortedGroupIds instead, which is derived
	 * from mRecipients.
	 */
	private String mMessageId;
	private String mSortedGroupIds;
	private String mRecipients;
	private Boolean mLaunchFromNotification;
	/**
	 * Null until onLoadFinished reads the row, so compose and attach intents sent before the load
	 * carry no recipients.
	 */
	private String mSendRecipientsList; //Ids
	private String mGivenPatientMedtunnelId; //patient to send to for names in send text
	private String mPassword; //password to send message with
	private ProgressBar progressBar1;
	private ImageButton action_attach;

	// Refresh service binding
	IntervalRefreshService mService;
	/**
	 * Set by onStart's bind and onServiceConnected and cleared by onStop, logout and onServiceDisconnected;
	 * every unbindService call checks it first, so the connection is never unbound twice.
	 */
	boolean mBound = false;

	@Override
	protected void onStart() {
		super.onStart();
		// Bind to the refresh service
		Intent intent = new Intent(this, IntervalRefreshService.class);
		Log.d(TAG, "Attempting to bind service");
		// BIND_AUTO_CREATE starts the service if it is not running; mBound is set as soon as the
		// bind is made, so onStop unbinds even if the connection callback has not come yet.
		mBound = bindService(intent, mConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unbind from the service
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder service) {
			// We've bound to the refresh service, cast the IBinder and get the service instance
			Log.d(TAG, "Service BOUND");
			// The cast holds only when the bound service returns its LocalBinder, as it does for
			// an in-process bind.
			IntervalRefreshService.LocalBinder binder = (IntervalRefreshService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
			mService.refreshMailbox(mMailboxId);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// The binding is gone at this point, so clearing the flag keeps onStop and logout from
			// unbinding it again.
			mBound = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "IN MTA");

		super.onCreate(savedInstanceState);

		activity = this;
		setTitle(""); //updated once the thread data loads
		setContentView(R.layout.activity_message_thread);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mMailboxId = extras.getString("extraMailboxId");
			mMessageId = extras.getString("extraMessageId");
			Log.e("inbox", "mailboxId=" + mMailboxId);
			// With no message id, the thread is looked up by sorted group ids computed from the
			// recipient string, and those ids are reused in setupViews and onCreateLoader.
			if (TextUtils.isEmpty(mMessageId)) {
				mRecipients = extras.getString("extraRecipients");
				mSortedGroupIds = MedTunnelInterfaceAO.getInstance().getSortedGroupIdsFromRecipients(mRecipients);
			}
			mLaunchFromNotification = extras.getBoolean("extraLaunchFromNotification", false);
			Log.d(TAG, "mailbox, message: " + mMailboxId + ", " + mMessageId);
		}

		if (mLaunchFromNotification) //make sure we are authenticated
		{
			MedTunnelInterfaceAO.MtiResult mtState;
			MedTunnelInterfaceAO medTunnelInstance = MedTunnelInterfaceAO.getInstance();

			if (!medTunnelInstance.isInitialized()) {
				// When the activity opens from a notification, the singleton may not be
				// initialized yet; if pre-initialization fails, the user is sent back to the login
				// screen.
				mtState = medTunnelInstance.PreInitializeInstance(MessageThreadActivity.this);
				if (mtState != MedTunnelInterfaceAO.MtiResult.SUCCESS) {
					//if pre initialize returns faliure then we need to return them to login screen
					logout();
				}
			}
		}

		// This must come before setupViews so the restored search mode shapes the initial layout.
		if (savedInstanceState != null) {
			mSearchVisible = savedInstanceState.getBoolean(STATE_SEARCH_VISIBLE);
		}

		setupViews();

		// Use the mailbox icon
		getSupportActionBar().setIcon(R.drawable.mailbox);


		//load the data in the list
		getSupportLoaderManager().initLoader(LOADER_THREAD_DATA, null, this);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean(STATE_SEARCH_VISIBLE, mSearchVisible);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		// Back closes search mode first; it leaves the screen only when search is already closed.
		if (mSearchVisible) {
			cancelSearch();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Looks up the views and wires the click handlers. It applies any restored search state, then
	 * attaches a list fragment built from the same mailbox and thread identifiers that the loader
	 * uses.
	 */
	private void setupViews() {
		mSentBtn = (ToggleButton) findViewById(R.id.footer_btn_sent);
		// The Sent toggle is shown but never gets a click listener.
		mSentBtn.setEnabled(false);//not clickable for now
		mUnreadBtn = (ToggleButton) findViewById(R.id.footer_btn_unread);
		mUnreadBtn.setOnClickListener(this);
		mSearchBtn = findViewById(R.id.footer_btn_search);
		mSearchBtn.setOnClickListener(this);
		action_attach = (ImageButton) findViewById(R.id.action_attach);
		action_attach.setOnClickListener(this);
		mRefreshBtn = findViewById(R.id.footer_btn_refresh);
		mRefreshBtn.setOnClickListener(this);
		mLogoutBtn = findViewById(R.id.footer_btn_logout);
		mLogoutBtn.setOnClickListener(this);

		mFooter = findViewById(R.id.message_thread_footer);
		mSearchElement = findViewById(R.id.message_thread_search_element);
		mComposeElement = findViewById(R.id.message_thread_compose_bar);
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar1.setVisibility(View.GONE);

		// Matches the layout that showSearch produces, but without clearing the text or opening
		// the keyboard, so a restored query is kept.
		if (mSearchVisible) {
			mSearchElement.setVisibility(View.VISIBLE);
			mFooter.setVisibility(View.GONE);
			mComposeElement.setVisibility(View.GONE);
		}

		mSearchText = (EditText) findViewById(R.id.message_thread_search_text);
		mSearchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.d(TAG, "TEXT CHANGED: " + s);
				// Each keystroke is passed on at once, so the list filters while the user types.
				updateSearchString(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The list is already filtered, so the search key only hides the keyboard;
				// returning true consumes the action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					hideKeyboard();
					return true;
				}
				return false;
			}
		});
		mSearchCancel = findViewById(R.id.message_thread_search_cancel);
		mSearchCancel.setOnClickListener(this);

		mListOverlay = findViewById(R.id.message_thread_list_overlay);

		mComposeTextView = (TextView) findViewById(R.id.message_thread_compose_text);
		mComposeSendButton = (ImageButton) findViewById(R.id.message_thread_compose_button);
		mComposeSendButton.setOnClickListener(this);
		// Disabled until onLoadFinished has the recipients and password needed to send.
		mComposeSendButton.setEnabled(false);


		MessageThreadListFragment listFragment = new MessageThreadListFragment();
		Bundle b = new Bundle();
		b.putString("extraMailboxId", mMailboxId);
		// Exactly one of extraSortedIds and extraMessageId is put, mirroring the choice in
		// onCreateLoader.
		if (TextUtils.isEmpty(mMessageId)) //If Message is NOT present than we are build off sortedGroupIds, if not build off the messageId
		{
			b.putString("extraSortedIds", mSortedGroupIds);
		} else {
			b.putString("extraMessageId", mMessageId);
		}
		listFragment.setArguments(b);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		// Using replace means a re-created activity swaps in the new fragment rather than stacking
		// a second one in the container.
		ft.replace(R.id.message_threadListFragment, listFragment);
		ft.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		//add the layout
		getMenuInflater().inflate(R.menu.menu_action_bar_default, menu);

		//add the action handler
		View inviteActionView = MenuItemCompat.getActionView(menu.findItem(R.id.action_invite));
		// The invite item uses a custom action view, so its click is handled here rather than in
		// onOptionsItemSelected.
		inviteActionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), InviteUsersActivity.class)
						.putExtra("extraMailboxId", mMailboxId);

				startActivity(intent);
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//based on inflated menu choose action handler

		int id = item.getItemId();

		//compose opens a new message to the same recipients
		if (id == R.id.action_compose) {
			Intent intent = new Intent(getApplicationContext(), MessageNewActivity.class)
					.putExtra("extraMailboxId", mMailboxId)
					.putExtra("extraRecipients", mSendRecipientsList);

			startActivity(intent);

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.message_thread_compose_button) {
			sendMessage();
		} else if (id == R.id.footer_btn_unread) {

			MessageThreadListFragment fragment = getListFragment();

			// By the time onClick runs, the toggle has already flipped, so isChecked is the new
			// filter state.
			fragment.setUnreadFilter(mUnreadBtn.isChecked());
		} else if (id == R.id.footer_btn_search) {
			if (mSearchVisible) {
				cancelSearch();
			} else {
				showSearch();
			}
		} else if (id == R.id.footer_btn_refresh) {
			// The bar is shown before the refresh starts, and testUIProgress hides it once the
			// fragment reports that it is done.
			progressBar1.setVisibility(View.VISIBLE);
			getListFragment().initiateRefresh();

			testUIProgress();
		} else if (id == R.id.footer_btn_logout) {
			//cancel any running tasks

			getListFragment().cancelTasks();

			logout();
		} else if (id == R.id.message_thread_search_cancel) {
			cancelSearch();
		} else if (id == R.id.action_attach) {
			//send the message to the new activity
			Intent intent = new Intent(getApplicationContext(), MessageNewActivity.class)
					.putExtra("extraMailboxId", mMailboxId)
					.putExtra("extraRecipients", mSendRecipientsList)
					.putExtra("extraMessageBody", mComposeTextView.getText().toString())
					.putExtra("extraAttachFlag", "TRUE");

			startActivity(intent);
		}

	}

	/**
	 * Polls the fragment's isRefreshing. While it is true, a new Timer re-runs this method after
	 * 2000 ms on the timer's own thread. Once it is false, the bar is hidden on the UI thread,
	 * because this call may be running on a Timer thread. For example, a 5-second refresh is
	 * checked at about 0, 2, 4 and 6 seconds, and the bar disappears at about 6 seconds.
	 */
	public void testUIProgress() {
		// The fragment is gone once the screen has closed, so there is nothing left to check.
		if (getListFragment() != null && getListFragment().isRefreshing()) {
			//if still refreshing we want to check again in 2 seconds
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					// each check gets a new Timer, so this one's thread ends after its run
					timer.cancel();
					testUIProgress();
				}
			}, 2000);
		} else {
			//if we don't have to refresh we should remove the progress bar
			//first up we need to get on the UI thread before we do that

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar1.setVisibility(View.GONE);
				}
			});
		}
	}

	private void logout() {
		// Unbinding here and clearing the flag stops onStop from unbinding a second time after
		// finish.
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}

		//we want to logout fully
		MedTunnelInterfaceAO medTunnelInstance = MedTunnelInterfaceAO.getInstance();
		medTunnelInstance.logout();

		//now present the user with the login screen
		Intent i = new Intent(getApplicationContext(), LoginActivity.class);
		// These flags clear the existing task, so the login screen is left as the only screen and
		// back cannot return to the thread.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);

		finish();
	}

	/**
	 * An empty query while search mode is open dims the list to half opacity and disables it. Any
	 * text, or search being closed, restores full visibility.
	 */
	private void updateSearchString(String s) {
		MessageThreadListFragment listFragment = getListFragment();
		// The fragment may not be attached yet, for example when the text changes before the
		// transaction commits.
		if (listFragment == null) return;

		if (TextUtils.equals(s, "") && mSearchVisible) {
			mListOverlay.setAlpha(0.5f);
			listFragment.disableList();
		} else {
			mListOverlay.setAlpha(0f);
			listFragment.enableList();
		}

		listFragment.updateSearchString(s);
	}

	private void cancelSearch() {
		// The flag is cleared before setText(""), so the text callback that follows takes the
		// enable branch and the list is not left dimmed.
		mSearchVisible = false;
		hideKeyboard();
		mFooter.setVisibility(View.VISIBLE);
		mComposeElement.setVisibility(View.VISIBLE);
		mSearchElement.setVisibility(View.GONE);
		mSearchText.setText("");
	}

	private void showSearch() {
		mSearchVisible = true;
		// With mSearchVisible already true, clearing the text triggers the dimmed, disabled list
		// state until the user types.
		mSearchText.setText("");
		mSearchElement.setVisibility(View.VISIBLE);
		mFooter.setVisibility(View.GONE);
		mComposeElement.setVisibility(View.GONE);
		mSearchText.requestFocus();
		//open up the keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(mSearchText, InputMethodManager.SHOW_IMPLICIT);
	}

	private void sendMessage() {
		new TempPostMessageTask().execute();
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isAcceptingText()) {
			// Any view in the window supplies a usable token; the compose button is used whichever
			// field has focus.
			imm.hideSoftInputFromWindow(mComposeSendButton.getWindowToken(), 0);
		}
	}


	/**
	 * Copies the inputs on the UI thread in onPreExecute, then sends and stores the message in
	 * doInBackground. Its fields share names with the activity's fields and shadow them, so the
	 * background work reads only these copies.
	 */
	private class TempPostMessageTask extends AsyncTask<Void, Void, Void> {
		private String mMailboxId;
		private String mBody;
		private String mRecipients;
		private String mPatientMedtunnelId;
		private String mPassword;
		private Context mContext;
		private boolean mSendFailed;

		@Override
		protected void onPreExecute() {
			mBody = mComposeTextView.getText().toString();
			if (TextUtils.isEmpty(mBody)) {
				// An empty body cancels the task, and the isCancelled check in doInBackground
				// makes sure nothing is sent.
				cancel(true);
			} else {
				// The compose field is cleared before the send runs; a failed send puts the text
				// back in onPostExecute.
				mComposeTextView.setText("");
				hideKeyboard();

				//copy out some stuff, we use this to facilitate changes to the ui
				mMailboxId = MessageThreadActivity.this.mMailboxId;
				mRecipients = mSendRecipientsList;
				mPatientMedtunnelId = mGivenPatientMedtunnelId;
				mPassword = MessageThreadActivity.this.mPassword;
				// The DAO is given the application context rather than the activity.
				mContext = getApplicationContext();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (isCancelled()) return null;

			MedTunnelInterfaceAO medTunnelInstance = MedTunnelInterfaceAO.getInstance();
			Message message;
			try {
				// the compose bar sends no pictures
				message = medTunnelInstance.sendMessage(mMailboxId, mBody, mRecipients, mPatientMedtunnelId,
									mPassword, null);
			} catch (MtiResultException e) {
				// On a send failure nothing is saved locally, and onPostExecute tells the user.
				Log.d(TAG, "Issue w/ sending message: " + e.getMessage());
				mSendFailed = true;
				return null;
			}
			//we need to make a list
			List<Message> sentMessages = new ArrayList<Message>(1);
			sentMessages.add(message);

			MedTunnelDAO dao = new MedTunnelDAO(mContext);
			//save message to our buffer
			dao.saveMailboxMessages(sentMessages);

			return null;
		}

		@Override
		protected void onPostExecute(Void ignore) {
			if (mSendFailed) {
				mComposeTextView.setText(mBody);
				Toast.makeText(getApplicationContext(), R.string.thread_send_failed, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Returns null if no fragment is in the container yet; updateSearchString checks for this, but
	 * the other callers do not.
	 */
	private MessageThreadListFragment getListFragment() {
		return (MessageThreadListFragment) getSupportFragmentManager().findFragmentById(R.id.message_threadListFragment);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		//now access the local store and get all the messages
		switch (id) {
			case LOADER_THREAD_DATA:
				Uri uri;
				String[] projection = new String[]{
						"_id",
						"recipientSendList",
						"recipientMtsTitle",
						"patientMedTunnelId",
						"password"
				};

				String selection = null;
				String[] selectArgs = null;

				// Group-id mode queries all messages with matching sortedGroupIds, while
				// message-id mode queries the single message's URI without a selection.
				if (TextUtils.isEmpty(mMessageId)) {
					uri = MedTunnelContract.Messages.CONTENT_URI;
					selection = "sortedGroupIds = ?";
					selectArgs = new String[]{mSortedGroupIds};
				} else {
					uri = MedTunnelContract.Messages.buildMessageUri(mMessageId);
				}

				return new CursorLoader(this, uri, projection, selection, selectArgs, null);
			default:
				throw new RuntimeException("MessageThreadActivity - bad id sent to onCreateLoader: " + id);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		int id = loader.getId();
		switch (id) {
			case LOADER_THREAD_DATA:
				try {
					// Only the first row is read. With zero rows the getString calls throw, the
					// catch prints the error, and the send button stays disabled.
					data.moveToFirst();

					//get recipientList so we can send this when we are sending the actual message
					mSendRecipientsList = data.getString(data.getColumnIndex("recipientSendList"));

					//get subject text
					String subjectText = data.getString(data.getColumnIndex("recipientMtsTitle"));

					setTitle(subjectText);  //use the title

					//now get the patient medtunnel Id, this will be used for user setting with password
					mGivenPatientMedtunnelId = data.getString(data.getColumnIndex("patientMedTunnelId"));

					//get password so we can send it with the message if we need to
					mPassword = data.getString(data.getColumnIndex("password"));

					// This is reached only if every column read above succeeded.
					mComposeSendButton.setEnabled(true);

					setMessageRead();

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				throw new RuntimeException("MessageThreadActivity - bad id in onLoadFinished: " + id);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		//do nothing here
	}

	/**
	 * Holds the id most recently marked read, so that repeated loader deliveries for the same
	 * message do not mark it again; it starts at 0.
	 */
	int lastNumProc = 0;

	/**
	 * Parses mMessageId as an int. In group-id mode the id is null or empty, the parse throws, and
	 * nothing is marked. If the id is "42", the first call marks it locally and over the network,
	 * and a later call with "42" returns early.
	 */
	void setMessageRead() {
		int messageIdNumber;

		try {
			messageIdNumber = Integer.parseInt(mMessageId);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		if (lastNumProc == messageIdNumber) {
			return;
		} else {
			lastNumProc = messageIdNumber;
		}

		//mark this item as read in local buffer, and in the cached list that each refresh saves again
		List<Message> cached = MedTunnelInterfaceAO.getInstance().messageList;
		for (int i = 0; cached != null && i < cached.size(); i++) {
			if (TextUtils.equals(cached.get(i).messageId, mMessageId)) {
				cached.get(i).status = Message.MessageStatus.MTISTATUS_READ;
			}
		}
		MedTunnelDAO dao = new MedTunnelDAO(this);
		dao.updateMessageStatusRead(mMessageId);

		final MessageThreadActivity thisAct = this;

		//do the network marking on background thread
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					MedTunnelInterfaceAO medTunnelInstance = MedTunnelInterfaceAO.getInstance();
					medTunnelInstance.markMailboxMessage(mMailboxId, mMessageId,
							true, thisAct, new MedTunnelInterfaceAO.ReturnFloatAction() {
								// The result callback is ignored; failures surface only as the
								// exceptions caught below.
								@Override
								public void perform(Float parameter) {
									//don't care by this point, it is already complete or throws exception
								}
							});
				} catch (MtiResultException e) {
					Log.d(TAG, "Issue w/ marking message: " + e.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
					Log.d(TAG, "Issue w/ marking message: " + e.getMessage());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
	}
}
