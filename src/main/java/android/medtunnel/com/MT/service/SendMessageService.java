/*
 * Handles one send request per intent on the IntentService worker thread. It reads the mailbox,
 * body, recipients, patient id, password and image file paths from the extras, then saves a local
 * copy of the outgoing message under a temporary id. Next it sends the message through the shared
 * MedTunnelInterfaceAO. The local row is written before the network call, so it exists while the
 * send is in progress. Afterwards updateMailboxMessage replaces the row keyed by the temporary id
 * with either the server's returned message or the local copy marked failed.
 */
package android.medtunnel.com.MT.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.medtunnel.com.MT.io.MedTunnelInterfaceAO;
import android.medtunnel.com.MT.io.MtiResultException;
import android.medtunnel.com.MT.model.Attachment;
import android.medtunnel.com.MT.model.Message;
import android.medtunnel.com.MT.provider.MedTunnelDAO;
import android.medtunnel.com.MT.util.UIUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

///
/// Makes calls to the client interface to send mailbox messages
///
public class SendMessageService extends IntentService {
    private static final String TAG = SendMessageService.class.getSimpleName();

    public SendMessageService() {
        // The name is given to the worker thread that IntentService creates for handling intents.
        super("SendMessageService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        Log.d(TAG, "in SendMessageService.onHandleIntent");

        MedTunnelInterfaceAO interfaceAO = MedTunnelInterfaceAO.getInstance();
        MedTunnelDAO dao = new MedTunnelDAO(this);

        // Gets data from the incoming Intent
        Bundle extraData = workIntent.getExtras();
        if(extraData != null) {
            String mailboxId = extraData.getString("extraMailboxId");
            String message = extraData.getString("extraMessageBody", "");
            // This extra has no default and is used directly, so an intent must carry it; all
            // whitespace is stripped, turning "a, b" into "a,b".
            String recipients = extraData.getString("extraMessageRecipients").replaceAll("\\s+", "");
            String patientId = extraData.getString("extraMessagePatientId", "");
            String password = extraData.getString("extraMessagePassword", "");

            ArrayList<String> imageFilenames = extraData.getStringArrayList("extraMessageImageFilenames");
            List<Bitmap> pictureImages = null;

            // Without the filenames extra, pictureImages stays null and is passed to sendMessage
            // as null.
            if(imageFilenames != null) {
                pictureImages = new ArrayList<Bitmap>(imageFilenames.size());
                for(String filename: imageFilenames) {
                    Log.d(TAG, "Trying to retrieve image file: " + filename);

                    try {
                        FileInputStream imageInputStream = new FileInputStream(filename);
                        Bitmap bitmap = BitmapFactory.decodeStream(imageInputStream);
                        imageInputStream.close();
                        pictureImages.add(bitmap);
                    } catch (Exception e) {
                        Log.d(TAG, "File to bitmap fail: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            // copy what we need to DB
            Message messageToPersist = new Message();
            messageToPersist.mailboxId = mailboxId;

            // The temporary id differs for calls made in different milliseconds; setting
            // parentMessageId to the same value makes the message its own parent.
            messageToPersist.messageId = "TEMP_" + System.currentTimeMillis();
            messageToPersist.parentMessageId = messageToPersist.messageId;
            // The message is marked as sending until the result of the send is written back.
            messageToPersist.status = Message.MessageStatus.MTISTATUS_SENDING;
            messageToPersist.fromSelf = true;
            messageToPersist.fromUserId = interfaceAO.getUserId();
            messageToPersist.fromMailboxId = mailboxId;
            messageToPersist.fromUserType = interfaceAO.getUserType();
            messageToPersist.fromUserName = interfaceAO.getMedTunnelId();
            messageToPersist.fromUserFullName = interfaceAO.getFullName();
            messageToPersist.toUserName = recipients;
            messageToPersist.patientMedTunnelId = patientId;
            messageToPersist.body = message;
            messageToPersist.dateReceivedMilliseconds = System.currentTimeMillis();
            messageToPersist.viewCount = 0;

            // build the sorted group ids
            List<String> recipientList = new ArrayList<String>(Arrays.asList(messageToPersist.toUserName.split(",")));
            // make sure that we include ourselves in the recipients list
            if(!recipientList.contains(messageToPersist.fromUserName)) {
                recipientList.add(messageToPersist.fromUserName);
            }
            // Sorting makes the key independent of entry order: recipients "bob,alice" sent by
            // "carol" give "alice,bob,carol".
            Collections.sort(recipientList);
            messageToPersist.sortedGroupIds = TextUtils.join(",", recipientList);

            // A comma means more than one recipient: the label joins each recipient's first word
            // with ", " and the second label reads "(group)", while a single recipient "alice"
            // gives "alice" and "(alice)".
            if(messageToPersist.toUserName.contains(",")) {
                String[] recipientArray = messageToPersist.toUserName.split(",");
                StringBuilder recipientLabel = new StringBuilder(messageToPersist.toUserName.length());
                String delim = "";
                // label a group message with the first word of each recipient
                for(String recipient: recipientArray) {
                    recipientLabel.append(delim).append(UIUtils.getFirstWord(recipient));
                    delim = ", ";
                }
                messageToPersist.recipientLabel = recipientLabel.toString();
                messageToPersist.recipientLabel2 = "(group)";
            }
            else {
                messageToPersist.recipientLabel = messageToPersist.toUserName;
                messageToPersist.recipientLabel2 = "(" + messageToPersist.toUserName + ")";
            }

            messageToPersist.recipientSendList = messageToPersist.toUserName;
            messageToPersist.recipientMtsTitle = messageToPersist.recipientLabel;
            messageToPersist.attachmentCount = 0;

            if(messageToPersist.attachmentCount>0) {
                messageToPersist.attachments = new Attachment[messageToPersist.attachmentCount];
                for(int index=0; index<messageToPersist.attachmentCount; index++) {
                    Attachment attachment = new Attachment();
                    messageToPersist.attachments[index] = attachment;
                }
            }

            List<Message> persistList = new ArrayList<Message>(1);
            persistList.add(messageToPersist);
            // The DAO takes a list, so the single message is wrapped in a one-element list.
            dao.saveMailboxMessages(persistList);

            Message updatedMessage = messageToPersist;
            // If sending fails the local copy built above is kept, marked failed, so the temporary
            // row shows the send failed.
            try {
                // now send it
                updatedMessage = interfaceAO.sendMessage(mailboxId, message, recipients, patientId, password, pictureImages);
            }
            catch(MtiResultException mtiExcept) {
                mtiExcept.printStackTrace();
                updatedMessage.status = Message.MessageStatus.MTISTATUS_FAILED;
            }

            // Set on whichever object the send produced, the server's result or the local copy.
            updatedMessage.fromUserType = interfaceAO.getUserType();

            // update DB w/ message ID to sync
            dao.updateMailboxMessage(messageToPersist.messageId, updatedMessage);
        }
        else {
            // An intent without extras sends and saves nothing.
            Log.d(TAG, "Intent w/ no extras!");
        }
    }
}
