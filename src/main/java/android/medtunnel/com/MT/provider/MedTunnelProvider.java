/*
 * Exposes the users, mailboxes, messages and attachments tables of MedTunnelDatabase through
 * content uris under one authority. A static UriMatcher turns each uri into an integer code, and
 * every entry point switches on that code. Query builds its WHERE clause with SQLiteQueryBuilder,
 * delete and update share buildSimpleSelection, and insert writes straight to the matching table.
 * Writes call notifyChange on the uri they were given, and query registers each cursor for
 * notification, so open cursors learn of later changes. applyBatch runs a list of operations
 * inside one database transaction, and each operation calls back into these same insert, update
 * and delete methods.
 */
package android.medtunnel.com.MT.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.medtunnel.com.MT.util.SelectionBuilder;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class MedTunnelProvider extends ContentProvider {
    private static final String TAG = MedTunnelProvider.class.getSimpleName();

    /**
     * Created in onCreate; the database itself is opened on the first getReadableDatabase or
     * getWritableDatabase call, not when the provider starts.
     */
    private MedTunnelDatabase mOpenHelper;

    /**
     * The codes below are compile-time constants, so they already hold their values when this
     * static initializer, declared above them, runs buildUriMatcher.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    private static final int USERS = 100;
    private static final int USERS_ID = 101;

    private static final int MAILBOXES = 200;
    private static final int MAILBOXES_ID = 201;

    private static final int MESSAGES = 300;
    private static final int MESSAGES_ID = 301;
    /**
     * Two extra message codes select a mailbox's top-level sent or received messages; query reads
     * them from their own tables, and getType gives them only a list type.
     */
    private static final int MESSAGES_TOPLEVEL_SENT_MAILBOX = 302;
    private static final int MESSAGES_TOPLEVEL_RECEIVED_MAILBOX = 303;

    private static final int ATTACHMENTS = 400;
    private static final int ATTACHMENTS_ID = 401;

    /*
     *  Builds the UriMatcher that maps content uris to the codes above.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Every pattern below is registered under this authority; a uri with any other authority
        // yields NO_MATCH, which each switch in this class sends to its default case and throws.
        final String authority = "com.medtunnel.android";

        matcher.addURI(authority, "users", USERS);
        // The * stands for exactly one path segment, so users/abc gives USERS_ID while users/abc/x
        // matches nothing.
        matcher.addURI(authority, "users/*", USERS_ID);

        matcher.addURI(authority, "mailboxes", MAILBOXES);
        matcher.addURI(authority, "mailboxes/*", MAILBOXES_ID);

        matcher.addURI(authority, "messages", MESSAGES);
        matcher.addURI(authority, "messages/mailboxes/*/topLevelSent", MESSAGES_TOPLEVEL_SENT_MAILBOX);
        matcher.addURI(authority, "messages/mailboxes/*/topLevelReceived", MESSAGES_TOPLEVEL_RECEIVED_MAILBOX);
        matcher.addURI(authority, "messages/*", MESSAGES_ID);

        matcher.addURI(authority, "attachments", ATTACHMENTS);
        matcher.addURI(authority, "attachments/*", ATTACHMENTS_ID);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        // Only constructs the helper; returning true reports that the provider loaded.
        mOpenHelper = new MedTunnelDatabase(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Collection codes give a vnd.android.cursor.dir type and single-row codes a
        // vnd.android.cursor.item type; the two top-level mailbox codes count as collections of
        // messages.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case USERS:
                return "vnd.android.cursor.dir/vnd.medtunnel.user";
            case USERS_ID:
                return "vnd.android.cursor.item/vnd.medtunnel.user";

            case MAILBOXES:
                return "vnd.android.cursor.dir/vnd.medtunnel.mailbox";
            case MAILBOXES_ID:
                return "vnd.android.cursor.item/vnd.medtunnel.mailbox";

            case MESSAGES:
            case MESSAGES_TOPLEVEL_SENT_MAILBOX:
            case MESSAGES_TOPLEVEL_RECEIVED_MAILBOX:
                return "vnd.android.cursor.dir/vnd.medtunnel.message";
            case MESSAGES_ID:
                return "vnd.android.cursor.item/vnd.medtunnel.message";

            case ATTACHMENTS:
                return "vnd.android.cursor.dir/vnd.medtunnel.attachment";
            case ATTACHMENTS_ID:
                return "vnd.android.cursor.item/vnd.medtunnel.attachment";

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the four collection uris accept inserts; an id uri or a top-level mailbox uri falls
        // to the default case and throws.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case USERS: {
                // insertOrThrow raises an SQLException on a constraint failure, so in that case
                // neither notifyChange nor the return below runs.
                db.insertOrThrow("users", null, values);
                notifyChange(uri);
                // The returned uri is built from the userId value the caller put in values, not
                // from the SQLite row id, so it names the new row only when values carries that
                // key.
                return MedTunnelContract.Users.buildUserUri(values.getAsString("userId"));
            }
            case MAILBOXES: {
                db.insertOrThrow("mailboxes", null, values);
                notifyChange(uri);
                return MedTunnelContract.Mailboxes.buildMailboxUri(values.getAsString("mailboxId"));
            }
            case MESSAGES: {
                db.insertOrThrow("messages", null, values);
                notifyChange(uri);
                return MedTunnelContract.Messages.buildMessageUri(values.getAsString("messageId"));
            }
            case ATTACHMENTS: {
                db.insertOrThrow("attachments", null, values);
                notifyChange(uri);
                return MedTunnelContract.Attachments.buildAttachmentUri(values.getAsString("attachmentId"));
            }
            default:
                throw new UnsupportedOperationException("Unknown insert uri: + " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        Cursor cursor;
        final int match = sUriMatcher.match(uri);
        Log.v(TAG, "uri=" + uri + " match=" + match + " proj=" + Arrays.toString(projection) +
                " selection=" + selection + " args=" + Arrays.toString(selectionArgs) + ")");
        // Each case below sets the table and any id filter; the caller's selection and args are
        // added at query time, where SQLiteQueryBuilder joins them to the appended clause with
        // AND.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        switch (match) {

            case USERS: {
                queryBuilder.setTables("users");
                break;
            }
            case USERS_ID: {
                final String id = MedTunnelContract.Users.getUserId(uri);
                queryBuilder.setTables("users");
                queryBuilder.appendWhere("userId=");
                // appendWhereEscapeString quotes the id as an SQL string literal, so for users/abc
                // the clause becomes userId='abc'.
                queryBuilder.appendWhereEscapeString(id);
                break;
            }

            case MAILBOXES: {
                queryBuilder.setTables("mailboxes");
                break;
            }
            case MAILBOXES_ID: {
                final String id = MedTunnelContract.Mailboxes.getMailboxId(uri);
                queryBuilder.setTables("mailboxes");
                queryBuilder.appendWhere("mailboxId=");
                queryBuilder.appendWhereEscapeString(id);
                break;
            }

            case MESSAGES: {
                queryBuilder.setTables("messages");
                if(MedTunnelContract.hasUnreadMessagesOnlyParameter(uri)) {
                    // When the uri carries the unread-only parameter, the plain message list keeps
                    // only rows whose status is below 3.
                    queryBuilder.appendWhere("status< 3");
                }
                break;
            }

            case MESSAGES_TOPLEVEL_SENT_MAILBOX: {
                String mailboxId = MedTunnelContract.Messages.getMailboxId(uri);
                queryBuilder.setTables("messagesTopLevelSent");
                queryBuilder.appendWhere("mailboxId=");
                queryBuilder.appendWhereEscapeString(mailboxId);
                if(MedTunnelContract.hasUnreadMessagesOnlyParameter(uri)) {
                    // The leading AND is needed because the mailbox clause is already in place;
                    // for mailbox 42 with the parameter the clause reads mailboxId='42' AND
                    // status< 3.
                    queryBuilder.appendWhere(" AND status< 3");
                }
                break;
            }


            case MESSAGES_TOPLEVEL_RECEIVED_MAILBOX: {
                String mailboxId = MedTunnelContract.Messages.getMailboxId(uri);
                queryBuilder.setTables("messagesTopLevelReceived");
                queryBuilder.appendWhere("mailboxId=");
                queryBuilder.appendWhereEscapeString(mailboxId);
                if(MedTunnelContract.hasUnreadMessagesOnlyParameter(uri)) {
                    queryBuilder.appendWhere(" AND status< 3");
                }
                break;
            }

            case MESSAGES_ID: {
                final String id = MedTunnelContract.Messages.getMessageId(uri);
                queryBuilder.setTables("messages");
                queryBuilder.appendWhere("messageId=");
                queryBuilder.appendWhereEscapeString(id);
                break;
            }

            case ATTACHMENTS: {
                queryBuilder.setTables("attachments");
                break;
            }

            case ATTACHMENTS_ID: {
                final String id = MedTunnelContract.Attachments.getAttachmentId(uri);
                queryBuilder.setTables("attachments");
                queryBuilder.appendWhere("attachmentId=");
                queryBuilder.appendWhereEscapeString(id);
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri for " + match + ": " + uri);
            }
        }

        try {
            // No group-by or having clause is used; any exception from the query is caught, and
            // the caller gets null instead of a cursor.
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null,
                    sortOrder);
        }
        catch (Exception e) {
            return null;
        }
        Context context = getContext();
        if (null != context) {
            // The top-level mailbox cursors watch the messages content uri rather than the uri
            // they were queried with, so a change notified for the message list or for any single
            // message uri reaches them.
            if((match == MESSAGES_TOPLEVEL_RECEIVED_MAILBOX) || (match == MESSAGES_TOPLEVEL_SENT_MAILBOX)) {
                cursor.setNotificationUri(context.getContentResolver(), MedTunnelContract.Messages.CONTENT_URI);
            }
            else {
                cursor.setNotificationUri(context.getContentResolver(), uri);
            }
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // buildSimpleSelection supplies the table and, for id uris, the id filter; the caller's
        // selection and args are then passed to the same builder.
        SelectionBuilder builder = buildSimpleSelection(uri);
        int retVal = builder.where(selection, selectionArgs).delete(db);
        // Notifies observers even when no row was deleted.
        notifyChange(uri);
        return retVal;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        SelectionBuilder builder = buildSimpleSelection(uri);
        int retVal = builder.where(selection, selectionArgs).update(db, values);
        notifyChange(uri);
        return retVal;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // All operations of the batch share this one transaction.
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Passing results and the index lets an operation read values from earlier results
                // through back-references; each apply calls this provider's insert, update or
                // delete, which get the same database object from the helper and so run inside
                // this transaction.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Reached only if no operation threw; otherwise endTransaction in the finally block
            // rolls back every change made by the batch.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    private void notifyChange(Uri uri) {
        // A null observer means every registered observer of the uri is told; getContext is set
        // once the provider has been created.
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * Builds a selection for the table, and the row if the uri names one,
     * addressed by the given uri.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri) {
        // Covers the same table and id uris as query except the two top-level mailbox uris, which
        // fall to the default case and throw, so delete and update reject them.
        SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case USERS: {
                return builder.table("users");
            }
            case USERS_ID: {
                final String id = MedTunnelContract.Users.getUserId(uri);
                // Here the id is bound as a ? argument rather than written in as an escaped
                // literal, as query does.
                return builder.table("users")
                        .where("userId=?", id);
            }
            case MAILBOXES: {
                return builder.table("mailboxes");
            }
            case MAILBOXES_ID: {
                final String id = MedTunnelContract.Mailboxes.getMailboxId(uri);
                return builder.table("mailboxes")
                        .where("mailboxId=?", id);
            }
            case MESSAGES: {
                return builder.table("messages");
            }
            case MESSAGES_ID: {
                final String messageId = MedTunnelContract.Messages.getMessageId(uri);

                return builder.table("messages")
                        .where("messageId=?", messageId);
            }
            case ATTACHMENTS: {
                return builder.table("attachments");
            }
            case ATTACHMENTS_ID: {
                final String attachmentId = MedTunnelContract.Attachments.getAttachmentId(uri);

                return builder.table("attachments")
                        .where("attachmentId=?", attachmentId);
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri for " + match + ": " + uri);
            }
        }
    }
}
