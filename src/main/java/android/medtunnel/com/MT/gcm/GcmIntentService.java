/*
 * Handles push messages that the wakeful broadcast receiver hands over on the service's worker
 * thread. onHandleIntent sorts each message by its messaging type, and only ordinary data messages
 * reach processMessage. processMessage first calls refreshMailbox, which logs in from stored
 * settings if needed and saves the mailbox's messages locally. It then checks the last viewed
 * mailbox and message to decide whether to post a notification through sendNewMessageNotification.
 * mSettings is loaded at the start of onHandleIntent and read by the later steps, and the wake
 * lock is released once handling returns.
 */
package android.medtunnel.com.MT.gcm;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.medtunnel.com.MT.InboxActivity;
import android.medtunnel.com.MT.LoginActivity;
import android.medtunnel.com.MT.MessageThreadActivity;
import android.medtunnel.com.MT.R;
import android.medtunnel.com.MT.io.MedTunnelInterfaceAO;
import android.medtunnel.com.MT.io.MtiResultException;
import android.medtunnel.com.MT.model.Message;
import android.medtunnel.com.MT.provider.MedTunnelContract;
import android.medtunnel.com.MT.provider.MedTunnelDAO;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;

/**
 * This {@code IntentService} does the actual handling of the GCM message. 
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock for 
 * this service while the service does its work. When the service is finished, it calls 
 * {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {
    /**
     * A fixed id means each new notification replaces the one already shown instead of adding
     * another.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * The same id is used to create the channel and to build each notification, so the two must
     * match.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "messages";
    NotificationCompat.Builder builder;

    /**
     * Looked up again in sendNewMessageNotification before each use.
     */
    private NotificationManager mNotificationManager;

	public static final String TAG = "GcmIntentService";
	/**
	 * Assigned at the top of onHandleIntent; processMessage and refreshMailbox read it, so they
	 * must not run before that assignment.
	 */
	SharedPreferences mSettings;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        Log.d(TAG, "IN THE GCM INTENT SERVICE");
        mSettings = getSharedPreferences(
        		"MedTunnelPrefsFile", Context.MODE_PRIVATE);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // With empty extras nothing is processed, but the wake lock is still released below.
        if (!extras.isEmpty()) { 
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            	Log.w(TAG, "SEND ERROR");
            	Log.w(TAG, extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            	Log.w(TAG, "MESSAGE DELTED");
            	Log.w(TAG, extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	Log.d(TAG, "STANDARD MESSAGE");
                Log.d(TAG, extras.toString());
                // Send errors and deleted-message notices are only logged; this branch alone can
                // refresh the mailbox or notify.
                this.processMessage(extras);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
    /**
     * Reads the recipient user, mailbox, message id and teaser text from the extras, refreshes
     * first, then decides about notifying.
     */
    private void processMessage(Bundle extras) {
    	Boolean isShowNotification = false;
    	String toUserId = extras.getString("ToUserId");
    	String toMailboxId = extras.getString("ToMailboxId");
    	String newMessageId = extras.getString("messageid");
    	String messageTeaser = extras.getString("alert");
		Log.d(TAG, "Extras: "+toUserId+", "+toMailboxId+", "+newMessageId+", "+messageTeaser);
		
		// Runs before the duplicate check so the new message is already in the local database when
		// the query below looks for it.
		Boolean isMailRefreshed = refreshMailbox(toUserId, toMailboxId);
		
		// We only notify if the message is in a different "thread" OR possibly 
		// in the current "thread", but the user isn't already viewing it
		String lastViewedMailboxId = mSettings.getString("mtlfMailboxId", "");
		String lastViewedMessageId = mSettings.getString("mtlfMessageId", "");
		// Example: last viewed mailbox "7" and incoming mailbox "9" skip the query and notify at
		// once; a missing stored id also forces a notification.
		if (lastViewedMailboxId.isEmpty() || lastViewedMessageId.isEmpty() || 
			!lastViewedMailboxId.equals(toMailboxId)) {
			// Not viewing this mailbox, so always notify
			isShowNotification = true;
		} else {
			// The query looks for the new message's row in the same mailbox whose sortedGroupIds
			// equal those of the last viewed message, meaning both belong to one thread.
			java.lang.String columns[] = new java.lang.String[] { "_id" };
			java.lang.String where = "messageId = ?  AND mailboxId = ?  AND sortedGroupIds = ( SELECT sortedGroupIds FROM messages WHERE messageId = ?  AND mailboxId = ? )";
			java.lang.String whereArgs[] = new java.lang.String[]{ newMessageId, toMailboxId, 
					lastViewedMessageId, lastViewedMailboxId };
			Cursor resultCursor = this.getContentResolver().query(
					MedTunnelContract.Messages.CONTENT_URI, columns, where, whereArgs, null);
			// No matching row means another thread, or a message that the refresh failed to store,
			// so a notification is shown.
			if (!resultCursor.moveToFirst()) {
				isShowNotification = true;
			}
			resultCursor.close();
		}
        if (isShowNotification) {
        	sendNewMessageNotification(messageTeaser, toMailboxId, newMessageId, isMailRefreshed, toUserId);
        } else {
        	Log.d(TAG, "No Notification");
        }

    }
    /**
     * isRefreshed chooses where a tap leads: the message thread after a successful refresh,
     * otherwise the login screen.
     */
    private void sendNewMessageNotification(String messageTeaser, String mailboxId,
								String messageId, boolean isRefreshed, String userId) {
    	PendingIntent pendingIntent = null;
    	mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
    	// The inbox intent sits under the thread intent in the back stack, so Back from the thread
    	// returns to that user's inbox.
    	if (isRefreshed) {

        	Intent setPriorMailboxIntent = new Intent(this, InboxActivity.class)
        			.putExtra("extraUserId", userId);
        	Intent goToMessageThreadIntent = new Intent(this, MessageThreadActivity.class)
                	.putExtra("extraMailboxId", mailboxId)
                	.putExtra("extraMessageId", messageId)
                	.putExtra("extraLaunchFromNotification", true).setAction(
											Intent.ACTION_VIEW);
        	TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        	stackBuilder.addNextIntent(setPriorMailboxIntent);
        	stackBuilder.addNextIntent(goToMessageThreadIntent);

        	// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        	// extras with the newest mailbox and message.
        	pendingIntent = stackBuilder.getPendingIntent(
        	        0,
        	        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    	} else {

    		// Reached when the refresh failed, for example with no stored login or a different
    		// user, so the user must sign in first.
    		pendingIntent = PendingIntent.getActivity(this, 0,
        			new Intent(this, LoginActivity.class),
        			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

    	}
    	// Android 8.0 and later post a notification only on a channel
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    		// Creating a channel whose id already exists keeps the existing channel, so calling
    		// this for every notification is allowed.
    		mNotificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
    				getString(R.string.notifications_new_message_title), NotificationManager.IMPORTANCE_DEFAULT));
    	}
    	// The teaser fills the ticker, the collapsed text and the expanded big text.
    	NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle(getString(R.string.notifications_new_message_title))
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setTicker(messageTeaser)
                .setStyle(new NotificationCompat.BigTextStyle()
    					.bigText(messageTeaser))
                .setContentText(messageTeaser);


    	mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
    /**
     * Returns true only when a session exists or can be built from stored credentials, its user id
     * equals toUserId, and both message lists were fetched and saved.
     */
    private boolean refreshMailbox(String toUserId, String toMailboxId) {
    	Boolean isSuccess = false;
		MedTunnelDAO dao = new MedTunnelDAO(getApplicationContext());
    	MedTunnelInterfaceAO myMTI = MedTunnelInterfaceAO.getInstance();
    	// The session singleton can be uninitialized when the service starts without the app
    	// having signed in.
    	if (!myMTI.isInitialized()) {
    		// Not initialized, but maybe we have data on file to log in with
    		Log.w(TAG, "Not intialized - going to try");
    		// Only the presence of "username" is checked; a missing password is read as an empty
    		// string.
    		if (mSettings.contains("username")) {
    			Log.w(TAG, "Remember login set - let's init");
	        	String username = mSettings.getString("username", "");
	        	String password = mSettings.getString("password", "");
	        	MedTunnelInterfaceAO.MtiResult myResult = myMTI.InitializeInstance(getApplicationContext(),
								username, password, true);
	        	if (myResult != MedTunnelInterfaceAO.MtiResult.SUCCESS) {
	        		Log.w(TAG, "failed to init: "+myResult.toString());
	        		return false;
	        	}
	        	// let's validate that those credentials actually valid by requesting user from session
		    	try {
					// A successful initialization is confirmed by fetching the session's user; an
					// error code from the server ends the refresh.
					myMTI.getUser();
				} catch (MtiResultException e) {
					Log.w(TAG, "getUser fail: "+e.getErrorCode().toString());
					return false;
				}      			
    		} else {
    			Log.w(TAG, "Remember login NOT set... dead end");
    			return false;
    		}
    	}
    	// A push addressed to a different account than the signed-in one is not refreshed, so its
    	// notification opens the login screen.
    	if (!toUserId.equals(myMTI.getUserId())) {
    		Log.w(TAG, "Users didn't match");
    		return false;
    	}
    	List<Message> newMessages;
    	try {
			// Inbox and sent messages are merged into one list so the saved thread holds both
			// sides of the conversation.
			newMessages = myMTI.getMailboxMessages(toMailboxId, "0");
			newMessages.addAll(myMTI.getMailboxSentMessages(toMailboxId, "0"));
	     	dao.saveMailboxMessages(newMessages);
	     	isSuccess = true;
		} catch (MtiResultException e) {
			Log.d(TAG, "Problem refreshing mailbox: "+toMailboxId+" for user: "+toUserId);
		}

    	// Still false if either fetch or the save threw MtiResultException.
    	return isSuccess;
    }
}
