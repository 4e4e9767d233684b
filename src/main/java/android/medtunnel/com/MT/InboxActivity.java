/*
 * Shows the message list for one of a user's mailboxes. The mailboxes come from a cursor loader
 * over the mailboxes provider, filtered by the user id in the launch Intent, and fill an
 * action-bar dropdown. Choosing a mailbox, or loading exactly one, replaces the InboxListFragment
 * with a new one built for that mailbox id. Every swap clears the footer filters and closes
 * search. Footer buttons forward the sent/unread filters, refresh, search text and logout to the
 * current fragment. Search visibility, spinner position and mailbox id survive recreation through
 * the saved-state bundle.
 */
package android.medtunnel.com.MT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.medtunnel.com.MT.io.MedTunnelInterfaceAO;
import android.medtunnel.com.MT.provider.MedTunnelContract;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.Timer;
import java.util.TimerTask;

public class InboxActivity extends AppCompatActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, ActionBar.OnNavigationListener {

    @SuppressWarnings("unused")
    private static final String TAG = InboxActivity.class.getSimpleName();

    /**
     * Written in onSaveInstanceState and read back in onCreate before setupViews, which depends on
     * mSearchVisible.
     */
    private static final String STATE_SEARCH_VISIBLE = "stateSearchVisible";
    private static final String STATE_SPINNER_POSITION = "stateSpinnerPosition";
    private static final String STATE_MAILBOX_ID = "stateMailBoxId";

    /**
     * Fragment transactions are not allowed from inside onLoadFinished. The swap is therefore
     * posted here as a message and runs after that callback returns.
     */
    private Handler mFragmentSwapHandler;

    private String mUserId;
    /**
     * Null until a mailbox is chosen or loaded. Compose does nothing while it is null.
     */
    private String mMailboxId;

    private ToggleButton mSentBtn;
    private ToggleButton mUnreadBtn;
    private View mSearchBtn;
    private View mRefreshBtn;
    private View mLogoutBtn;
    private View mFooter;

    private View mSearchElement;
    private EditText mSearchText;
    private View mSearchCancel;
    /**
     * True while the search bar replaces the footer. Back press and the search button close search
     * instead of their usual action.
     */
    private boolean mSearchVisible = false;

    private View mListOverlay;

    private SimpleCursorAdapter mMailboxesAdapter;
    /**
     * -1 means nothing is chosen yet, so the first navigation callback (position 0) never matches
     * and always swaps in a fragment. After recreation, the restored value makes a re-report of
     * the same position a no-op.
     */
    private int mSpinnerPosition = -1;

    /**
     * The only loader id handled here. Any other id makes the loader callbacks throw.
     */
    private static final int LOADER_MAILBOX_LIST = 0;
    private ProgressBar progressBar1;
    /**
     * Lets the TimerTask in testUIProgress, which runs on a timer thread, reach runOnUiThread.
     */
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);
        activity = this;

        // With no extras, mUserId stays null and is still used as the selection argument in
        // onCreateLoader.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mUserId = extras.getString(Config.EXTRA_USER_ID);
        }

        if (savedInstanceState != null) {
            mSearchVisible = savedInstanceState.getBoolean(STATE_SEARCH_VISIBLE);
            mSpinnerPosition = savedInstanceState.getInt(STATE_SPINNER_POSITION);
            mMailboxId = savedInstanceState.getString(STATE_MAILBOX_ID);
        }

        // Order matters. initLoader inside setupActionBar can call onCreateLoader at once, and
        // that touches progressBar1, which is assigned in setupViews. The handler must also exist
        // before onLoadFinished posts to it.
        setupViews();
        setupHandler();
        setupActionBar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_SEARCH_VISIBLE, mSearchVisible);
        outState.putInt(STATE_SPINNER_POSITION, mSpinnerPosition);
        outState.putString(STATE_MAILBOX_ID, mMailboxId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // With search open, the first back press only closes search and the second leaves the
        // activity.
        if (mSearchVisible) {
            cancelSearch();
            return;
        }
        super.onBackPressed();
    }

    private void setupHandler() {
        // Created on the main thread in onCreate, so the callback may touch views. msg.obj carries
        // the mailbox id string.
        mFragmentSwapHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                progressBar1.setVisibility(View.GONE);

                String mailboxId = (String) msg.obj;
                swapInboxListFragment(mailboxId);
                return true;
            }
        });
    }

    private void setupActionBar() {
        // Setup list for spinner dropdowns
        mMailboxesAdapter = new SimpleCursorAdapter(
                this.getApplicationContext(),
                R.layout.spinnner_inbox_mailbox_selector,
                null,
                new String[] {
                        "username"
                },
                new int[] {
                        android.R.id.text1
                }, 0);
        // The adapter starts with a null cursor. onLoadFinished swaps in the mailbox cursor only
        // when the count is not 1, and each row shows the username column in text1.
        mMailboxesAdapter.setDropDownViewResource(R.layout.spinner_inbox_mailbox_dropdown);
        this.getSupportLoaderManager().initLoader(LOADER_MAILBOX_LIST, null, this);

        ActionBar actionBar = getSupportActionBar();

        // List navigation mode shows the adapter as a dropdown. Each selection calls
        // onNavigationItemSelected.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setListNavigationCallbacks(mMailboxesAdapter, this);

        actionBar.setIcon(R.drawable.mailbox);
    }

    @Override
    public boolean onNavigationItemSelected(int i, long l) {
        // Skips rebuilding the fragment, and thereby resetting the filters and search, when the
        // spinner re-reports the position already shown.
        if (mSpinnerPosition == i) {
            return true;
        }

        // The adapter returns its cursor moved to row i, so for position 2 the mailboxId is read
        // from the third mailbox row.
        Cursor cursor = (Cursor) mMailboxesAdapter.getItem(i);
        mMailboxId = cursor.getString(cursor.getColumnIndex("mailboxId"));

        swapInboxListFragment(mMailboxId);

        mSpinnerPosition = i;

        return true;
    }

    private void setupViews() {
        mSentBtn = (ToggleButton) findViewById(R.id.footer_btn_sent);
        mSentBtn.setOnClickListener(this);
        mUnreadBtn = (ToggleButton) findViewById(R.id.footer_btn_unread);
        mUnreadBtn.setOnClickListener(this);
        mSearchBtn = findViewById(R.id.footer_btn_search);
        mSearchBtn.setOnClickListener(this);
        mRefreshBtn = findViewById(R.id.footer_btn_refresh);
        mRefreshBtn.setOnClickListener(this);
        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
        mLogoutBtn = findViewById(R.id.footer_btn_logout);
        mLogoutBtn.setOnClickListener(this);
        mFooter = findViewById(R.id.inbox_footer);
        mSearchElement = findViewById(R.id.inbox_search_element);
        // Restores the search bar in place of the footer after recreation.
        if (mSearchVisible) {
            mSearchElement.setVisibility(View.VISIBLE);
            mFooter.setVisibility(View.GONE);
        }
        mSearchText = (EditText) findViewById(R.id.inbox_search_text);
        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit forwards the whole current text, so the list filters as the user
                // types.
                updateSearchString(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key only hides the keyboard, because filtering has already happened
                // on each text change.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        mSearchCancel = findViewById(R.id.inbox_search_cancel);
        mSearchCancel.setOnClickListener(this);
        mListOverlay = findViewById(R.id.inbox_list_overlay);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_action_bar_default, menu);

        MenuItem invite = menu.findItem(R.id.action_invite);
        // The invite item uses a custom action view, whose clicks bypass onOptionsItemSelected. A
        // listener on the view opens InviteUsersActivity instead.
        View inviteActionView = MenuItemCompat.getActionView(invite);

        inviteActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), InviteUsersActivity.class)
                        .putExtra(Config.EXTRA_MAILBOX_ID, mMailboxId);
                startActivity(intent);
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_compose) {
            // Ignores compose until a mailbox is known, so MessageNewActivity never receives a
            // null mailbox id.
            if (mMailboxId == null) {
                return true;
            }
            startActivity(new Intent(this.getApplicationContext(), MessageNewActivity.class)
                    .putExtra(Config.EXTRA_MAILBOX_ID, mMailboxId));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        InboxListFragment listFragment = getListFragment();

        int id = v.getId();
        // With no mailbox there is no list fragment, so the list buttons do nothing.
        if (id == R.id.footer_btn_sent && listFragment != null) {
            // Toggle buttons have already flipped when onClick runs, so isChecked gives the new
            // filter state.
            listFragment.setSentFilter(mSentBtn.isChecked());
        } else if (id == R.id.footer_btn_unread && listFragment != null) {
            listFragment.setUnreadFilter(mUnreadBtn.isChecked());
        } else if (id == R.id.footer_btn_search) {
            if (mSearchVisible) {
                cancelSearch();
            } else {
                showSearch();
            }
        } else if (id == R.id.footer_btn_refresh && listFragment != null) {
            // Shows the progress bar, then polls testUIProgress until the fragment stops
            // refreshing.
            listFragment.initiateRefresh();
            progressBar1.setVisibility(View.VISIBLE);
            testUIProgress();
        } else if (id == R.id.footer_btn_logout) {
            // Stops the fragment's pending work before the session is logged out.
            if (listFragment != null) {
                listFragment.cancelTasks();
            }
            logout();
        } else if (id == R.id.inbox_search_cancel) {
            cancelSearch();
        }
    }


    /**
     * While the fragment reports isRefreshing, this schedules itself again after 2 seconds on a
     * new Timer thread. Once refreshing has stopped, it hides the bar through runOnUiThread,
     * because later runs are off the main thread. For example, a 5-second refresh is checked at 0,
     * 2, 4 and 6 seconds, and the bar hides at the 6-second check.
     */
    public void testUIProgress() {
        // The fragment is gone once the screen has closed, so there is nothing left to check.
        if (getListFragment() != null && getListFragment().isRefreshing()) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Check again every 2 seconds while refreshing; this Timer's thread ends
                    // after its run
                    timer.cancel();
                    testUIProgress();
                }
            }, 2000);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar1.setVisibility(View.GONE);
                }
            });
        }
    }


    /**
     * Logs out of the interface, then opens LoginActivity with NEW_TASK and CLEAR_TASK so the
     * whole back stack is dropped. finish also ends this activity, so back cannot return to the
     * inbox.
     */
    private void logout() {
        progressBar1.setVisibility(View.GONE);
        MedTunnelInterfaceAO.getInstance().logout();
        Intent loginIntent = new Intent(this.getApplicationContext(), LoginActivity.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginIntent);
        finish();
    }

    private void updateSearchString(String searchString) {
        InboxListFragment listFragment = getListFragment();
        // No fragment exists until the first swap, so early text changes are ignored.
        if (listFragment == null) {
            return;
        }

        // Empty text with search open dims the list with a half-opaque overlay and disables it
        // until the user types. Any text, or search being closed, removes the overlay. For
        // example, after cancelSearch sets the text to "", mSearchVisible is already false, so the
        // list is re-enabled.
        if (TextUtils.equals(searchString, "") && mSearchVisible) {
            // Show overlay to screen when search is empty
            mListOverlay.setAlpha((float) 0.5);
            listFragment.disableList();
        } else {
            mListOverlay.setAlpha((float) 0.0);
            listFragment.enableList();
        }

        // Update search string
        listFragment.updateSearchString(searchString);
    }

    private void cancelSearch() {
        // The flag is cleared before setText(""). The resulting text change therefore sees search
        // closed, restores the list and sends "" to the fragment, which clears the search filter.
        mSearchVisible = false;
        // Hide search element
        hideKeyboard();
        mFooter.setVisibility(View.VISIBLE);
        mSearchElement.setVisibility(View.GONE);
        // Emptying the text triggers updateSearchString through the watcher. That resets the
        // fragment's search string along with the overlay.
        mSearchText.setText("");
    }

    private void showSearch() {
        progressBar1.setVisibility(View.GONE);
        // Set to true before clearing the text, so any text-change callback from the reset dims
        // the list until the user types.
        mSearchVisible = true;
        // Show search element
        mSearchText.setText("");
        mSearchElement.setVisibility(View.VISIBLE);
        mFooter.setVisibility(View.GONE);
        mSearchText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mSearchText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only asks to hide the keyboard when an input method is currently accepting text.
        if (imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
        }
    }

    private InboxListFragment getListFragment() {
        // Returns whatever fragment occupies the container, or null if none has been placed yet.
        return (InboxListFragment) getSupportFragmentManager().findFragmentById(R.id.inbox_messageListFragment);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        Loader<Cursor> loader;
        switch (loaderId) {
            case LOADER_MAILBOX_LIST:
                Uri contentUri = MedTunnelContract.Mailboxes.CONTENT_URI;
                String[] projection = new String[] {
                        "_id",
                        "username",
                        "mailboxId",
                        "priority"
                };
                // Restricts the list to mailboxes of mUserId, sorted by the priority column, so
                // the dropdown follows priority order.
                String selection = "userId= ?";
                String[] selectionArgs = new String[] {
                        mUserId
                };
                progressBar1.setVisibility(View.GONE);
                loader = new CursorLoader(
                        this.getApplicationContext(),
                        contentUri,
                        projection,
                        selection,
                        selectionArgs,
                        "priority");
                break;
            default:
                throw new RuntimeException("InboxActivity - bad id sent to onCreateLoader: " + loaderId);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        progressBar1.setVisibility(View.GONE);
        int loaderId = loader.getId();
        switch (loaderId) {
            case LOADER_MAILBOX_LIST:
                // With exactly one mailbox, the dropdown becomes a plain title showing its
                // username. With zero or several, the cursor goes to the adapter, and a fragment
                // appears only when the navigation callback picks an item.
                if (cursor.getCount() == 1) {
                    // Hide the selector when there is only one mailbox
                    ActionBar actionBar = getSupportActionBar();
                    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                    actionBar.setDisplayShowTitleEnabled(true);
                    cursor.moveToFirst();
                    actionBar.setTitle(cursor.getString(cursor.getColumnIndex("username")));

                    // Prevents replacing a fragment that already exists, for example one the
                    // fragment manager restored after a reload or recreation.
                    if (getListFragment() == null) {
                        String mailboxId = cursor.getString(cursor.getColumnIndex("mailboxId"));
                        // Stored now so compose works even before the posted swap runs.
                        mMailboxId = mailboxId;
                        // Swap out fragment via the handler
                        Message msg = Message.obtain(mFragmentSwapHandler, 0, mailboxId);
                        msg.sendToTarget();
                    }
                } else {
                    // Brings the selector back if an earlier load had exactly one mailbox
                    ActionBar actionBar = getSupportActionBar();
                    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                    actionBar.setDisplayShowTitleEnabled(false);
                    mMailboxesAdapter.swapCursor(cursor);
                }

                break;
            default:
                throw new RuntimeException("InboxActivity - bad id in onLoadFinished: " + loaderId);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        progressBar1.setVisibility(View.GONE);
        int loaderId = loader.getId();
        switch (loaderId) {
            case LOADER_MAILBOX_LIST:
                // Clear the mailboxes list when loader is reset
                mMailboxesAdapter.swapCursor(null);
                break;
            default:
                throw new RuntimeException("InboxListFragment - bad id in onLoaderReset: " + loaderId);
        }
    }

    /**
     * Builds a fresh fragment carrying the mailbox id in its arguments and replaces the container.
     * commit only schedules the transaction, so getListFragment can return the old fragment until
     * it executes.
     */
    private void swapInboxListFragment(String mailboxId) {
        progressBar1.setVisibility(View.GONE);

        InboxListFragment frag = new InboxListFragment();
        Bundle frag_bundle = new Bundle();
        frag_bundle.putString(Config.EXTRA_MAILBOX_ID, mailboxId);
        frag.setArguments(frag_bundle);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.inbox_messageListFragment, frag);
        ft.commit();

        // Also switch off all filter settings since they will be reset
        resetActivityUI();
    }

    /**
     * Brings the footer and search back to the unfiltered state of a new fragment. setChecked does
     * not fire the click listener, so no filter is pushed to the fragment.
     */
    private void resetActivityUI() {
        progressBar1.setVisibility(View.GONE);
        mSentBtn.setChecked(false);
        mUnreadBtn.setChecked(false);
        cancelSearch();
    }
}
