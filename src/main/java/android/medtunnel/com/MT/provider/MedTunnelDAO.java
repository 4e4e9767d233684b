/*
 * Turns user, mailbox, message and attachment objects into batches of content provider inserts,
 * updates and deletes, and sends each batch through the application's content resolver. Every
 * public method builds its own operation list and hands it to processOperationBatch, which applies
 * the list in one applyBatch call and turns checked failures into RuntimeException. The column
 * names written here are the ones MedTunnelDatabase declares, so a renamed or added column has to
 * change in both places. Inserts rely on the tables' UNIQUE ... ON CONFLICT REPLACE clauses, so
 * saving a row whose key is already stored replaces that row instead of failing.
 */
package android.medtunnel.com.MT.provider;

import static android.content.ContentProviderOperation.newDelete;
import static android.content.ContentProviderOperation.newInsert;
import static android.content.ContentProviderOperation.newUpdate;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.Context;
import android.content.OperationApplicationException;
import android.medtunnel.com.MT.model.Attachment;
import android.medtunnel.com.MT.model.Mailbox;
import android.medtunnel.com.MT.model.Message;
import android.medtunnel.com.MT.model.User;
import android.medtunnel.com.MT.provider.MedTunnelContract.Attachments;
import android.medtunnel.com.MT.provider.MedTunnelContract.Mailboxes;
import android.medtunnel.com.MT.provider.MedTunnelContract.Messages;
import android.medtunnel.com.MT.provider.MedTunnelContract.Users;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Data Access Object for the MedTunnel content provider.
 * Writes users, mailboxes, messages and attachments as batches of
 * content provider operations.
 */

public class MedTunnelDAO {
    /**
     * Log tag used by processOperationBatch when a batch fails.
     */
    public final static String TAG = "MedTunnelDAO";
    /**
     * Set once in the constructor; every batch in this class goes through this context's content
     * resolver.
     */
    Context mContext = null;

    public MedTunnelDAO(Context context) {
        // Keeping the application context rather than the caller's means a DAO kept for a long
        // time does not hold on to an Activity passed in as context.
        mContext = context.getApplicationContext();
    }

    /**
     * Sends a batch with a single insert; since users is UNIQUE on userId with ON CONFLICT
     * REPLACE, saving a user already stored replaces the old row, which then gets a new _id,
     * instead of adding a second one.
     */
    public void saveUser(User user) {
        ArrayList<ContentProviderOperation> batchOperations =
                new ArrayList<ContentProviderOperation>();

        Builder builder = newInsert(Users.CONTENT_URI);
        builder.withValue("userId", user.userId);
        builder.withValue("accountId", user.accountId);
        builder.withValue("accountName", user.accountName);
        builder.withValue("userType", user.userType.getTypeId());
        builder.withValue("roleId", user.roleId);
        // The model field userName is written to the column spelled username, the name the users
        // table declares.
        builder.withValue("username", user.userName);
        builder.withValue("password", user.password);
        builder.withValue("firstName", user.firstName);
        builder.withValue("lastName", user.lastName);
        builder.withValue("dob", user.dob);
        builder.withValue("title", user.title);
        builder.withValue("isUnPublished", user.isUnPublished);
        builder.withValue("emailNotificationOnReceipt", user.emailNotificationOnReceipt);
        builder.withValue("verified", user.verified);
        builder.withValue("active", user.active);
        builder.withValue("canResetPassword", user.canResetPassword);
        builder.withValue("emailAddress", user.emailAddress);
        batchOperations.add(builder.build());

        processOperationBatch(batchOperations);
    }

    /**
     * Replaces the stored mailbox set of one user: the batch starts with a delete of every mailbox
     * row whose userId equals the argument, then adds one insert per mailbox in list order.
     */
    public void saveMailboxes(List<Mailbox> mailboxes, String userId) {
        ArrayList<ContentProviderOperation> batchOperations =
                new ArrayList<ContentProviderOperation>();

        Uri uri = Mailboxes.CONTENT_URI;
        android.content.ContentProviderOperation.Builder builder = newDelete(uri);
        builder.withSelection("userId= ?", new String[]{userId});
        // The delete has to stay first in the list; the operations run in order, so the inserts
        // that follow are not removed by it. With an empty mailbox list the batch holds only this
        // delete, and the user is left with no stored mailboxes.
        batchOperations.add(builder.build());

        for (Mailbox mailbox: mailboxes) {
            builder = newInsert(uri);
            builder.withValue("priority", mailbox.priority);
            builder.withValue("mailboxId", mailbox.mailboxId);
            // Each inserted row takes its userId from the mailbox object, not from the argument
            // the delete above uses, so the two only line up when the caller passes mailboxes of
            // that same user.
            builder.withValue("userId", mailbox.userId);
            builder.withValue("username", mailbox.userName);
            builder.withValue("fileLocation", mailbox.fileLocation);
            builder.withValue("hasInBox", mailbox.hasInBox);
            builder.withValue("owner", mailbox.owner);
            builder.withValue("unreadMessages", mailbox.unreadMessages);
            builder.withValue("expiration", mailbox.expiration);
            builder.withValue("roleId", mailbox.roleId);
            builder.withValue("roleName", mailbox.roleName);
            builder.withValue("roleDesc", mailbox.roleDesc);
            batchOperations.add(builder.build());
        }

        processOperationBatch(batchOperations);
    }

    /**
     * Applies the whole list through one applyBatch call; the resolver picks the provider by the
     * authority string given here, not from the operations' URIs, so it must name the provider
     * that serves those URIs.
     */
    private void processOperationBatch(ArrayList<ContentProviderOperation> batchOperations) {
        try {
            mContext.getContentResolver().applyBatch("com.medtunnel.android", batchOperations);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException while applying content provider operations.");
            throw new RuntimeException("Error executing content provider batch operation", e);
        } catch (OperationApplicationException oae) {
            Log.e(TAG, "OperationApplicationException while applying content provider operations.");
            throw new RuntimeException("Error executing content provider batch operation",
                    oae);
        }
    }

    //
    //--------------------------------------------  message ------------------------------
    //
    public void deleteMailboxMessage(String messageId, String mailboxId) {
        // Removes a message only where both messageId and mailboxId match, so the same messageId
        // stored under another mailbox is left in place; the batch holds no operation for the
        // message's attachment rows.
        ArrayList<ContentProviderOperation> batchOperations =
                new ArrayList<ContentProviderOperation>();
        String[] selectionArgs = {messageId, mailboxId};

        batchOperations.add(
                ContentProviderOperation.newDelete(Messages.CONTENT_URI)
                        .withSelection("messageId=? AND mailboxId=?", selectionArgs)
                        .build());
        processOperationBatch(batchOperations);
    }

    /**
     * Builds one batch for the whole list, with each message's insert followed directly by inserts
     * for its attachments. Example: two messages, the first with attachmentCount 2 and two
     * attachments and the second with none, give four operations in the order message, attachment,
     * attachment, message. An empty list sends an empty batch.
     */
    public void saveMailboxMessages(List<Message> messages) {
        ArrayList<ContentProviderOperation> batchOperations =
                new ArrayList<ContentProviderOperation>();

        Uri uri = Messages.CONTENT_URI;
        android.content.ContentProviderOperation.Builder builder;
        for (Message message: messages) {
            if (message.status.ordinal() < 0) {
                continue;
            }

            builder = newInsert(uri);
            builder.withValue("messageId", message.messageId);
            builder.withValue("mailboxId", message.mailboxId);
            builder.withValue("parentMessageId", message.parentMessageId);
            // Status is stored through toInt(), the same conversion updateMessageStatusRead uses
            // for the read state, so both methods write one encoding into the INTEGER status
            // column.
            builder.withValue("status", message.status.toInt());
            builder.withValue("fromSelf", message.fromSelf);
            builder.withValue("sortedGroupIds", message.sortedGroupIds);
            builder.withValue("fromUserId", message.fromUserId);
            builder.withValue("fromMailboxId", message.fromMailboxId);
            builder.withValue("fromUserType", message.fromUserType.getTypeId());
            builder.withValue("fromUserName", message.fromUserName);
            builder.withValue("fromUserFullName", message.fromUserFullName);
            builder.withValue("fromUserAccountTitle", message.fromUserAccountTitle);
            builder.withValue("toUserId", message.toUserId);
            builder.withValue("toUserMailboxId", message.toUserMailboxId);
            builder.withValue("toUserName", message.toUserName);
            builder.withValue("toUserFullName", message.toUserFullName);
            builder.withValue("emailAddress", message.emailAddress);
            builder.withValue("password", message.password);
            builder.withValue("subject", message.subject);
            builder.withValue("patientMedTunnelId", message.patientMedTunnelId);
            builder.withValue("body", message.body);
            builder.withValue("dateReceived", message.dateReceived);
            builder.withValue("dateReceivedMilliseconds", message.dateReceivedMilliseconds);
            builder.withValue("displayDateReceived", message.displayDateReceived);
            builder.withValue("viewCount", message.viewCount);
            builder.withValue("viewedOn", message.viewedOn);
            builder.withValue("recipientLabel", message.recipientLabel);
            builder.withValue("recipientLabel2", message.recipientLabel2);
            builder.withValue("attachmentCount", message.attachmentCount);
            builder.withValue("recipientMtsTitle", message.recipientMtsTitle);
            builder.withValue("recipientSendList", message.recipientSendList);
            batchOperations.add(builder.build());

            // attachmentCount only decides whether the loop runs; the number of inserts comes from
            // the attachments array length, so whenever the count is positive the array must be
            // non-null.
            if (message.attachmentCount > 0) {
                Uri attachmentUri = Attachments.CONTENT_URI;

                for (int i = 0; i < message.attachments.length; i++) {
                    // Attachment rows take messageId from the attachment object itself; because
                    // attachments is UNIQUE on attachmentId with ON CONFLICT REPLACE, saving a
                    // message again replaces its earlier attachment rows rather than duplicating
                    // them.
                    builder = newInsert(attachmentUri);
                    Attachment attachment = message.attachments[i];
                    builder.withValue("attachmentId", attachment.attachmentId);
                    builder.withValue("messageId", attachment.messageId);
                    builder.withValue("name", attachment.name);
                    builder.withValue("displayName", attachment.displayName);
                    builder.withValue("size", attachment.size);
                    builder.withValue("wasViewed", attachment.wasViewed);
                    builder.withValue("viewedOn", attachment.viewedOn);
                    builder.withValue("viewCount", attachment.viewCount);
                    builder.withValue("location", attachment.location);
                    batchOperations.add(builder.build());
                }

            }
        }

        processOperationBatch(batchOperations);
    }

    // marks the message as read
    public void updateMessageStatusRead(String messageId) {
        // Targets the single message row addressed by Messages.buildMessageUri and writes only the
        // status column, leaving every other stored field unchanged.
        ArrayList<ContentProviderOperation> batchOperations =
                new ArrayList<ContentProviderOperation>();

        Builder builder = newUpdate(Messages.buildMessageUri(messageId));
        builder.withValue("status", Message.MessageStatus.MTISTATUS_READ.toInt());
        batchOperations.add(builder.build());

        processOperationBatch(batchOperations);
    }

    /**
     * Rewrites every message column on the row addressed by the messageId argument; the messageId
     * value written comes from message, so when the two differ the row's key is changed to the
     * object's id.
     */
    public void updateMailboxMessage(String messageId, Message message) {
        ArrayList<ContentProviderOperation> batchOperations =
                new ArrayList<ContentProviderOperation>();

        Builder builder = newUpdate(Messages.buildMessageUri(messageId));
        builder.withValue("messageId", message.messageId);
        builder.withValue("mailboxId", message.mailboxId);
        builder.withValue("parentMessageId", message.parentMessageId);
        builder.withValue("status", message.status.toInt());
        builder.withValue("fromSelf", message.fromSelf);
        builder.withValue("sortedGroupIds", message.sortedGroupIds);
        builder.withValue("fromUserId", message.fromUserId);
        builder.withValue("fromMailboxId", message.fromMailboxId);
        builder.withValue("fromUserType", message.fromUserType.getTypeId());
        builder.withValue("fromUserName", message.fromUserName);
        builder.withValue("fromUserFullName", message.fromUserFullName);
        builder.withValue("fromUserAccountTitle", message.fromUserAccountTitle);
        builder.withValue("toUserId", message.toUserId);
        builder.withValue("toUserMailboxId", message.toUserMailboxId);
        builder.withValue("toUserName", message.toUserName);
        builder.withValue("toUserFullName", message.toUserFullName);
        builder.withValue("emailAddress", message.emailAddress);
        builder.withValue("password", message.password);
        builder.withValue("subject", message.subject);
        builder.withValue("patientMedTunnelId", message.patientMedTunnelId);
        builder.withValue("body", message.body);
        builder.withValue("dateReceived", message.dateReceived);
        builder.withValue("dateReceivedMilliseconds", message.dateReceivedMilliseconds);
        builder.withValue("displayDateReceived", message.displayDateReceived);
        builder.withValue("viewCount", message.viewCount);
        builder.withValue("viewedOn", message.viewedOn);
        builder.withValue("recipientLabel", message.recipientLabel);
        builder.withValue("recipientLabel2", message.recipientLabel2);
        builder.withValue("attachmentCount", message.attachmentCount);
        builder.withValue("recipientMtsTitle", message.recipientMtsTitle);
        builder.withValue("recipientSendList", message.recipientSendList);
        batchOperations.add(builder.build());

        // Attachments go in as inserts, not updates, inside the same batch; the attachments
        // table's UNIQUE attachmentId with ON CONFLICT REPLACE turns a repeated attachmentId into
        // a replacement of the stored row.
        if (message.attachmentCount > 0) {
            Uri uri = Attachments.CONTENT_URI;
            for (int i = 0; i < message.attachments.length; i++) {
                builder = newInsert(uri);
                Attachment attachment = message.attachments[i];
                builder.withValue("attachmentId", attachment.attachmentId);
                builder.withValue("messageId", attachment.messageId);
                builder.withValue("name", attachment.name);
                builder.withValue("displayName", attachment.displayName);
                builder.withValue("size", attachment.size);
                builder.withValue("wasViewed", attachment.wasViewed);
                builder.withValue("viewedOn", attachment.viewedOn);
                builder.withValue("viewCount", attachment.viewCount);
                builder.withValue("location", attachment.location);
                batchOperations.add(builder.build());
            }
        }

        processOperationBatch(batchOperations);
    }

}
