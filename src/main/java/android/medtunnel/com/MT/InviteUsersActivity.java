/*
 * Shows a list of people and turns a tap into a compose screen addressed to that person. onCreate
 * reads the mailbox id, wires the search button and the list, then loads the recent recipients.
 * The search button reloads with its keywords, or loads the recents again when they are blank.
 * Each load runs on a new thread, and its result replaces both mPeople and the list's adapter on
 * the UI thread, so a tap's position indexes the rows on screen. The mailbox id is only carried
 * through to MessageNewActivity.
 */
package android.medtunnel.com.MT;

import android.app.Activity;
import android.content.Intent;
import android.medtunnel.com.MT.io.MedTunnelInterfaceAO;
import android.medtunnel.com.MT.io.MtiResultException;
import android.medtunnel.com.MT.tasks.RecentAdapter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds people to write to: lists the recent recipients on opening, searches accounts by keywords,
 * and opens MessageNewActivity addressed to the person tapped. Server calls run on a background
 * thread and their results are posted back to the UI thread.
 */
public class InviteUsersActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "InviteUsersActivity";

    /**
     * Taken from the starting intent and passed on unchanged with each tap; it stays null if the
     * extra is missing.
     */
    private String mMailboxId;
    private EditText mSearchText;
    private ListView mList;
    /**
     * The rows shown; each entry's date holds the person's id and its event the description.
     */
    private List<MedTunnelInterfaceAO.Logg> mPeople = new ArrayList<MedTunnelInterfaceAO.Logg>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_users);

        // The up arrow is handled in onOptionsItemSelected, which just finishes back to the
        // previous screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.invite_users_title);

        mMailboxId = getIntent().getStringExtra(Config.EXTRA_MAILBOX_ID);

        mSearchText = (EditText) findViewById(R.id.invite_users_search_text);
        findViewById(R.id.invite_users_search_button).setOnClickListener(this);
        mList = (ListView) findViewById(R.id.invite_users_list);
        mList.setOnItemClickListener(this);

        // Null asks loadPeople for the recent recipients rather than a search.
        loadPeople(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.invite_users_search_button) {
            // Trimming makes a search of only spaces count as empty.
            String keywords = mSearchText.getText().toString().trim();
            // An empty search shows the recent recipients again.
            loadPeople(TextUtils.isEmpty(keywords) ? null : keywords);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position matches mPeople because loadPeople replaces the list and the adapter
        // together.
        MedTunnelInterfaceAO.Logg person = mPeople.get(position);
        // The entry's date field carries the person's id, so that id becomes the recipients text
        // the compose screen fills in.
        startActivity(new Intent(getApplicationContext(), MessageNewActivity.class)
                .putExtra(Config.EXTRA_MAILBOX_ID, mMailboxId)
                .putExtra(Config.EXTRA_RECIPIENTS, person.date));
    }

    /**
     * Fetches the recent recipients when keywords is null, else the accounts that match it.
     */
    private void loadPeople(final String keywords) {
        // Kept for the anonymous classes below, where this would refer to the inner object.
        final Activity thisAct = this;
        final MedTunnelInterfaceAO.TransactionLogg callback = new MedTunnelInterfaceAO.TransactionLogg() {
            public void perform(final List<MedTunnelInterfaceAO.Logg> ret) {
                // perform may be called off the UI thread, and the list view may only be touched
                // on it.
                thisAct.runOnUiThread(new Runnable() {
                    public void run() {
                        // Set in the same runnable as the adapter, so onItemClick reads the same
                        // list the rows came from.
                        mPeople = ret;
                        mList.setAdapter(new RecentAdapter(thisAct, R.layout.activity_invite_users_entry, ret));
                    }
                });
            }
        };

        // A new thread runs for each load, so two quick searches can finish in either order;
        // whichever finishes last is the one shown.
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    if (keywords == null) {
                        MedTunnelInterfaceAO.getInstance().getRecentRecipients(thisAct, callback);
                    } else {
                        MedTunnelInterfaceAO.getInstance().SearchRecipients(keywords, thisAct, callback);
                    }
                } catch (final MtiResultException e) {
                    // A failed call leaves the current list as it is; only the log and a toast
                    // report it.
                    Log.d(TAG, "Issue w/ finding people: " + e.getErrorCode());
                    thisAct.runOnUiThread(new Runnable() {
                        public void run() {
                            // Posted to the UI thread because this code runs on the worker thread.
                            Toast.makeText(getApplicationContext(), R.string.invite_users_error,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        };
        th.start();
    }
}
