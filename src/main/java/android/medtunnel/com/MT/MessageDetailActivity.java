/*
 * Shows one mailbox message read from the local content provider and offers reply, forward,
 * reject, delete and a server-side transaction log for it. Two cursor loaders, told apart by the
 * LOADER_ constants, fill in the body, sender icon, recipients and timestamp, and separately the
 * attachment row. Each finished load also calls setMessageRead, which marks the message read
 * locally and on the server once per message id. Reject and delete ask through subs_objective
 * dialogs and call the server on a background thread; the server callback sets isDeleting, removes
 * the local row and finishes the activity. The log is fetched on a background thread and shown
 * through runOnUiThread.
 */
package android.medtunnel.com.MT;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.medtunnel.com.MT.io.MedTunnelInterfaceAO;
import android.medtunnel.com.MT.io.MtiResultException;
import android.medtunnel.com.MT.model.Message;
import android.medtunnel.com.MT.model.User;
import android.medtunnel.com.MT.provider.MedTunnelContract;
import android.medtunnel.com.MT.provider.MedTunnelDAO;
import android.medtunnel.com.MT.tasks.LogAdapter;
import android.medtunnel.com.MT.util.MedTunnelDateUtils;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MessageDetailActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * Loader ids passed to initLoader; onCreateLoader, onLoadFinished and onLoaderReset branch on
     * them and throw on any other value.
     */
    private static final int LOADER_MESSAGE_DATA = 0;
    private static final int LOADER_ATTACHMENT_DATA = 1;

    /**
     * Both ids come from the launching intent's extras and stay null when it carries none; every
     * query and server call below uses them as they are.
     */
    private String mMessageId;

    private TextView mBody;
    private ImageView mSenderType;
    private TextView mRecipientList;
    private TextView mTimestamp;
    private View mAttachmentRow;
    private View mAttachmentDivider;
    private TextView mAttachmentText;
    /**
     * Recipient send list cached from the message cursor so that Reply can prefill the new message
     * with it.
     */
    private String mSendList;


    private String mMailboxId;
    final String TAG = "MDA";
    /**
     * Decides whether save, export and print appear in onPrepareOptionsMenu.
     */
    boolean mHasAttachments = false;
    /**
     * Set just before the local row is deleted, so any later message-loader result leaves the
     * views alone while the activity is finishing.
     */
    boolean isDeleting = false;
    /**
     * Numeric id of the last message that setMessageRead handled; it keeps repeated load callbacks
     * from marking the same message again.
     */
    int lastNumProc = 0;

    private MenuItem mMenuSave;
    private MenuItem mMenuExport;
    private MenuItem mMenuPrint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);

        // toolbar
        ActionBar ab = getSupportActionBar();
        // Up navigation is handled in onOptionsItemSelected by finishing this activity rather than
        // starting a parent activity.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(R.drawable.mailbox);


        // Get values from the intent
        Bundle bundle = getIntent().getExtras();
        // Without extras both ids stay null, and the loaders and server calls then run with null
        // ids.
        if (bundle != null) {
            mMessageId = bundle.getString("extraMessageId");
            mMailboxId =  bundle.getString("extraMailboxId");
        }
        Log.e("details", "mailboxId=" + mMailboxId +" mMessageId="+mMessageId);

        // Find views
        mBody = (TextView)findViewById(R.id.message_detail_body);
        mSenderType = (ImageView) findViewById(R.id.message_detail_sender_user_type);
        mRecipientList = (TextView) findViewById(R.id.message_detail_recipient_list);
        mTimestamp = (TextView) findViewById(R.id.message_detail_timestamp);

        mAttachmentRow = findViewById(R.id.message_detail_attachment_row);
        // The activity is the click listener; onClick only acts when the clicked view is the
        // attachment row.
        mAttachmentRow.setOnClickListener(this);
        mAttachmentDivider = findViewById(R.id.message_detail_attachment_row_divider);
        mAttachmentText = (TextView) findViewById(R.id.message_detail_attachment_text);

        Log_View = (LinearLayout) findViewById(R.id.Log_View);
        Log_List = (ListView) findViewById(R.id.Log_List);

        // Init loaders
        LoaderManager lm = getSupportLoaderManager();
        // Both loaders report to this activity, and each of their results also triggers
        // setMessageRead.
        lm.initLoader(LOADER_MESSAGE_DATA, null, this);
        lm.initLoader(LOADER_ATTACHMENT_DATA, null, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // When home is hit, just send up
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // Reply
        else if (id == R.id.action_reply) {
            // Reply carries the cached recipient send list; it is null until the message loader
            // has delivered a row.
            startActivity(new Intent(getApplicationContext(), MessageNewActivity.class)
                    .putExtra("extraMailboxId", mMailboxId)
                    .putExtra("extraRecipients", mSendList));
            return true;
        }

        // Forward
        else if (id == R.id.action_forward) {
            // Forward copies the body text currently on screen, not a fresh read from the
            // database.
            startActivity(new Intent(getApplicationContext(), MessageNewActivity.class)
                    .putExtra("extraMailboxId", mMailboxId)
                    .putExtra("extraMessageBody", mBody.getText()));
            return true;
        }

        // Save
        else if (id == R.id.action_save) {
            Toast.makeText(getApplicationContext(), "Implement save", Toast.LENGTH_SHORT).show();
            return true;
        }

        // Export
        else if (id == R.id.action_export) {
            Toast.makeText(getApplicationContext(), "Implement export", Toast.LENGTH_SHORT).show();
            return true;
        }

        // Print
        else if (id == R.id.action_print) {
            Toast.makeText(getApplicationContext(), "Implement print", Toast.LENGTH_SHORT).show();
            return true;
        }

        // Reject
        else if (id == R.id.action_reject) {
            doReject();
            return true;
        }

        // Delete
        else if (id == R.id.action_delete) {
            doDelete();
            return true;
        }
        // Toggle the message log
        else if (id == R.id.action_log) {
            // A visible log is simply hidden and the title reset; otherwise the title changes
            // first and GetLogs fetches and shows the log asynchronously.
            if (Log_View.getVisibility() == View.VISIBLE) {
                Log_View.setVisibility(View.GONE);
                item.setTitle("Log");
                return true;
            }
            item.setTitle("Done");
            GetLogs();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_action_bar_message_detail, menu);

        // Cache some menu items
        mMenuSave = menu.findItem(R.id.action_save);
        // These items are cached here because onPrepareOptionsMenu changes their visibility on
        // each menu preparation.
        mMenuExport = menu.findItem(R.id.action_export);
        mMenuPrint = menu.findItem(R.id.action_print);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Controls visibility of actions in the overflow menu -- shown when overflow action button is clicked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Only show these if we have attachments
        mMenuSave.setVisible(mHasAttachments);
        // All three attachment actions share the same flag, so they are either all shown or all
        // hidden.
        mMenuExport.setVisible(mHasAttachments);
        mMenuPrint.setVisible(mHasAttachments);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == LOADER_MESSAGE_DATA) {
            // The message query selects a single message by its id through the URI, so it needs no
            // selection arguments.
            Uri contentUri = MedTunnelContract.Messages.buildMessageUri(mMessageId);
            String[] projection = new String[]{
                    "_id",
                    "body",
                    "recipientLabel",
                    "recipientLabel2",
                    "recipientSendList",
                    "fromUserType",
                    "dateReceivedMilliseconds",
            };

            return new CursorLoader(getApplicationContext(),
                    contentUri,
                    projection,
                    null,
                    null,
                    null);
        } else if (id == LOADER_ATTACHMENT_DATA) {
            Uri contentUri = MedTunnelContract.Attachments.CONTENT_URI;
            String[] projection = new String[]{
                    "_id",
                    "displayName",
            };
            // The message id is bound as a selection argument; rows come back ordered by
            // attachmentId, which sets the order of names in the attachment row.
            String selection = "messageId = ?";
            String[] selectionArgs = new String[]{mMessageId};
            String sortOrder = "attachmentId";
            return new CursorLoader(getApplicationContext(),
                    contentUri,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder);
        } else {
            throw new RuntimeException("MessageDetailActivity - bad id sent to onCreateLoader: " + id);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Handle the cursor
        int id = loader.getId();
        // This runs on every load result from either loader, before the branch; the lastNumProc
        // check inside setMessageRead keeps the read marking to once per id.
        setMessageRead();
        if (id == LOADER_MESSAGE_DATA) {
            populateMessageInfo(cursor);
        } else if (id == LOADER_ATTACHMENT_DATA) {
            populateAttachmentInfo(cursor);
        } else {
            throw new RuntimeException("MessageDetailActivity - bad id in onLoadFinished: " + id);
        }
    }

    private void populateMessageInfo(Cursor cursor) {
        // Once a delete or reject has succeeded, a reload of the now-removed message must not
        // touch the views.
        if (isDeleting) {
            return;
        }

        if (cursor == null) {
            return;
        }

        // This should only be a single cursor
        if (!cursor.moveToFirst()) {
            // An empty cursor, for example after the row was removed, leaves the views as they
            // were.
            return;
        }

        mBody.setText(cursor.getString(cursor.getColumnIndex("body")));

        User.UserType userType =
                User.UserType.fromInt(
                        cursor.getInt(
                                cursor.getColumnIndex(
                                        "fromUserType")));

        // A user type other than these three leaves the sender icon unchanged.
        if (userType == User.UserType.PATIENT) {
            mSenderType.setImageResource(R.drawable.icon_md_patient);
        } else if (userType == User.UserType.PROVIDER) {
            mSenderType.setImageResource(R.drawable.icon_md_doctor);
        } else if (userType == User.UserType.SYSTEM_ACCOUNT) {
            mSenderType.setImageResource(R.drawable.icon_md_system);
        }

        // The two recipient labels are joined with one space into a single line of text.
        mRecipientList.setText(
                cursor.getString(
                        cursor.getColumnIndex(
                                "recipientLabel"))
                        + " " +
                        cursor.getString(
                                cursor.getColumnIndex(
                                        "recipientLabel2")));

        // Stored for the Reply action in onOptionsItemSelected.
        mSendList = cursor.getString(cursor.getColumnIndex("recipientSendList"));

        long timestamp =
                cursor.getLong(
                        cursor.getColumnIndex(
                                "dateReceivedMilliseconds"));
        // The millisecond timestamp is formatted by the shared date utility in its message-thread
        // style.
        mTimestamp.setText(MedTunnelDateUtils.timestampToStringMessageThread(timestamp));
    }

    private void populateAttachmentInfo(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        // Zero rows hide both the attachment row and its divider; one or more rows show both with
        // one file name per line.
        int count = cursor.getCount();
        if (count > 0) {
            // Only a capacity hint of fifteen characters per name; longer names just make the
            // builder grow.
            int initialSize = count * 15;
            StringBuilder sb = new StringBuilder(initialSize);
            String separator = "";

            // For each filename (displayName), print out the filename on a new line.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // The separator is empty for the first name and a newline afterwards, so three
                // names a, b and c give "a\nb\nc" with no trailing newline.
                sb.append(separator);
                sb.append(cursor.getString(cursor.getColumnIndex("displayName")));
                cursor.moveToNext();
                separator = "\n";
            }

            // Update text
            mAttachmentText.setText(sb.toString());

            // Make attachment row visible
            mAttachmentRow.setVisibility(View.VISIBLE);
            mAttachmentDivider.setVisibility(View.VISIBLE);
        } else {
            // Make attachment row go away
            mAttachmentRow.setVisibility(View.GONE);
            mAttachmentDivider.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Handle the cursor
        int id = loader.getId();
        // Neither loader keeps a cursor reference, so there is nothing to release on reset.
        if ((id == LOADER_MESSAGE_DATA) || (id == LOADER_ATTACHMENT_DATA)) {
            // pass
        } else {
            throw new RuntimeException("MessageDetailActivity - bad id in onLoaderReset: " + id);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.message_detail_attachment_row) {
            // Show the message attachments screen
            Intent intent = new Intent(getApplicationContext(), MessageAttachmentsActivity.class);
            // The attachments screen gets only the message id and finds the attachments itself.
            intent.putExtra("extraMessageId", mMessageId);
            startActivity(intent);
        }
    }

    void doReject() {
        List<String> choices = new ArrayList<String>();
        choices.add("Not My Message");
        choices.add("Spam");
        final Activity thisAct = this;
        // The first choice maps to one reason code and the other choice maps to the other. A null
        // result means the dialog was dismissed with no choice, "0" that Cancel was picked.
        subs_objective textPopup = new subs_objective(this);
        textPopup.multiAlertARC("Reject Message", "Please select the reason for the rejection.", null, choices, this, new subs_objective.ReturnAction() {
            @Override
            public void perform(String ret) {
                // A null result or "0" leaves the message untouched and makes no server call.
                if (ret == null || ret.equals("0")){
                    return;
                }
                // A result of "2" sends reason code "1", and any other result sends "2".
                final String reasonCode = ret.equals("2") ? "1" : "2";
                // The server call runs off the UI thread; any failure is only logged, and the
                // activity stays open.
                Thread th = new Thread() {
                    @Override
                    public void run() {
                        try {
                            MedTunnelInterfaceAO
                                    .getInstance()
                                    .rejectMailboxMessage(mMailboxId, mMessageId, reasonCode, thisAct, new MedTunnelInterfaceAO.ReturnFloatAction() {
                                        public void perform(Float ret) {
                                            // The flag is set before the local row is deleted so
                                            // populateMessageInfo ignores any reload that follows
                                            // the delete.
                                            isDeleting = true;
                                            MedTunnelDAO dao = new MedTunnelDAO(thisAct);
                                            dao.deleteMailboxMessage(mMessageId, mMailboxId);
                                            finish();
                                        }
                                    });
                        } catch (MtiResultException e) {
                            Log.d(TAG, "Issue w/ reject message: " + e.getMessage());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                th.start();
            }
        });
    }

    void setMessageRead() {
        int mid = 0;
        try {
            // A message id that is not numeric, or is null, makes this return before anything is
            // marked read.
            mid = Integer.parseInt(mMessageId);
        } catch (Exception e) {
            return;
        }
        // Because lastNumProc starts at 0, an id that parses to 0 also returns here on the first
        // call.
        if (lastNumProc == mid) {
            return;
        }
        lastNumProc = mid;
        MedTunnelDAO dao = new MedTunnelDAO(this);
        // The local read status is updated at once on the calling thread; the server is told
        // afterwards on a background thread, and its result is ignored.
        dao.updateMessageStatusRead(mMessageId);
        final Activity thisAct = this;
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    MedTunnelInterfaceAO
                            .getInstance()
                            .markMailboxMessage(mMailboxId, mMessageId, true, thisAct, new MedTunnelInterfaceAO.ReturnFloatAction() {
                                public void perform(Float ret) {
                                }
                            });
                } catch (MtiResultException e) {
                    Log.d(TAG, "Issue w/ marking message: " + e.getMessage());
                } catch (IOException e1) {
                    e1.printStackTrace();
                    Log.d(TAG, "Issue w/ marking message: " + e1.getMessage());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        th.start();
    }


    void doDelete() {
        //Are They Sure?
        int status = 0;
        // If the query fails or returns no row, the exception is swallowed and status stays 0.
        try (Cursor c = getContentResolver().query(MedTunnelContract.Messages.buildMessageUri(mMessageId), new String[]{"status"}, null, null, null)) {
            c.moveToFirst();
            status = c.getInt(0);
        } catch (Exception e) {
        }
        // Statuses whose ordinal is below MTISTATUS_READ get an extra warning before the normal
        // delete confirmation; all other statuses go straight to confirmDelete.
        Message.MessageStatus messageStatus = Message.MessageStatus.fromInt(status);
        int stat = (int) messageStatus.ordinal();
        Message.MessageStatus viewed = Message.MessageStatus.MTISTATUS_READ;
        final int notViewed = viewed.ordinal();
        if (stat < notViewed) {
            final subs_objective alrt = new subs_objective(this);
            List<String> choices = new ArrayList<String>();
            choices.add("Delete");

            // This confirmation leads into confirmDelete, which asks a second time before anything is
            // deleted.
            alrt.multiAlertARC("Unviewed Files", "Are you sure you want to delete this message.  You have not viewed all the files.", null, choices, this, new subs_objective.ReturnAction() {
                @Override
                public void perform(String ret) {
                    if (ret == null || ret.equals("0")) {
                        return;
                    }
                    confirmDelete();
                }
            });
        } else {
            confirmDelete();
        }

    }

    void confirmDelete() {
        final subs_objective alrt = new subs_objective(this);
        List<String> choices = new ArrayList<String>();
        choices.add("Delete");
        final Activity thisAct = this;
        alrt.verifyAlert("Verify Delete Message", " Are you sure you want to delete this message and any associated files?", "Ok", "Cancel", this, new subs_objective.ReturnAction() {
            @Override
            public void perform(String ret) {
                // Any result other than "0" goes ahead and deletes on the server.
                if (ret == "0") {
                    return;
                }
                // The server delete runs off the UI thread; on failure it is only logged, and the
                // message and activity stay as they are.
                Thread th = new Thread() {
                    @Override
                    public void run() {
                        try {
                            MedTunnelInterfaceAO
                                    .getInstance()
                                    .deleteMailboxMessage(mMailboxId, mMessageId, thisAct, new MedTunnelInterfaceAO.ReturnFloatAction() {
                                        public void perform(Float ret) {
                                            // Same order as in reject: set the flag, delete the
                                            // local row, then finish.
                                            isDeleting = true;
                                            MedTunnelDAO dao = new MedTunnelDAO(thisAct);
                                            dao.deleteMailboxMessage(mMessageId, mMailboxId);
                                            finish();
                                        }
                                    });
                        } catch (MtiResultException e) {
                            Log.d(TAG, "Issue w/ delete message: " + e.getMessage());
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            Log.d(TAG, "Issue w/ deleted message: " + e1.getMessage());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                th.start();
            }
        });
    }

    /**
     * The log panel and its list are found in onCreate; GetLogs fills the list and resizes it.
     */
    private LinearLayout Log_View;
    private ListView Log_List;

    private void GetLogs() {

        // A visible panel is hidden without fetching; only a hidden panel leads to a server
        // request.
        if (Log_View.getVisibility() == View.VISIBLE) {
            Log_View.setVisibility(View.GONE);
            return;
        }

        final Activity thisAct = this;
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    MedTunnelInterfaceAO
                            .getInstance()
                            .getMessageLog(mMessageId, thisAct, new MedTunnelInterfaceAO.TransactionLogg() {
                                public void perform(final List<MedTunnelInterfaceAO.Logg> ret) {
                                    Runnable showLog = new Runnable() {
                                        public void run() {
                                            Log_View.setVisibility(View.VISIBLE);
                                            LogAdapter logAdapter = new LogAdapter(thisAct, R.layout.activity_message_log_entry, ret);
                                            Log_List.setAdapter(logAdapter);
                                            setListViewHeightBasedOnChildren(Log_List);
                                        }
                                    };
                                    thisAct.runOnUiThread(showLog);
                                }
                            });
                } catch (MtiResultException e) {
                    Log.d(TAG, "Issue w/ get Logs: " + e.getMessage());
                }
            }
        };
        th.start();
    }

    /**
     * Sets the list's height to the sum of its rows' measured heights so that it needs no
     * scrolling of its own inside the layout.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        // Width is measured unconstrained, so each row reports its natural height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view is passed back in as the view to reuse, as a list adapter
            // expects.
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Rows plus one divider between each pair plus a fixed 300; for example three rows of 100
        // with 2-pixel dividers give 300 + 2 × 2 + 300 = 604.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1)) + 300;
        listView.setLayoutParams(params);
        // requestLayout makes the parent lay the list out again at its new height.
        listView.requestLayout();
    }
}
