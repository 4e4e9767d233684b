/*
 * Drives the push path end to end. setUp has another user post message 1006 to mailbox 201 on the
 * MessagingServer and saves login credentials in MedTunnelPrefsFile without logging in. push()
 * broadcasts a c2dm RECEIVE intent and idles the main looper so the receiver starts
 * GcmIntentService. It then runs that service and waits for the receiver's wake lock to be
 * released, which marks the service's end. Tests then read the local message store and the
 * NotificationManager shadow. The mailbox and message that onScreen records in the preferences
 * decide whether a notification is posted.
 */
package android.medtunnel.com.MT;

import static android.medtunnel.com.MT.InboxJobsTest.app;
import static android.medtunnel.com.MT.InboxJobsTest.localCount;
import static android.medtunnel.com.MT.InboxJobsTest.postAs;
import static android.medtunnel.com.MT.InboxJobsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.medtunnel.com.MT.gcm.GcmIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

/** A push message, delivered as the host delivers it, refreshes the mailbox and notifies. */
@RunWith(MtTestRunner.class)
public class PushJobTest {

    @Before
    public void setUp() throws Exception {
        // fresh() leaves the app logged out, so the only credentials the service has are the ones
        // saved below.
        StubServer.fresh();
        // bjones writes to asmith (message 1006); asmith's app is not logged in but remembers her login
        postAs("bjones@northclinic", "bravo2", "203", "asmith@northclinic", "Room 4 is ready.");
        app().getSharedPreferences("MedTunnelPrefsFile", 0).edit()
                .putString("username", "asmith@northclinic").putString("password", "alpha1").commit();
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Broadcasts the push to the manifest's receiver and runs the service it starts to the end. */
    private static void push(String messageType) throws Exception {
        // The extras carry the target user, the mailbox, the message id and the alert text, which
        // the first test expects as the notification text.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("ToUserId", "101")
                .putExtra("ToMailboxId", "201").putExtra("messageid", "1006").putExtra("alert", "Ben: Room 4 is ready.");
        // A null type sends no message_type extra, which is the case expected to fetch and notify;
        // send_error and deleted_messages are sent as types.
        if (messageType != null) {
            push.putExtra("message_type", messageType);
        }
        app().sendBroadcast(push);
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // started service can be read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a started service by itself, so the service is built from the
        // receiver's intent and its start command is called directly with startId 1.
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
        // the service releases the receiver's wake lock when it is done
        waitUntil(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aPushRefreshesTheMailboxAndNotifiesWithTheThreadOverTheInbox() throws Exception {
        push(null);
        // Exactly one notification is posted, and 1006 is stored under mailbox 201, so the mailbox
        // was fetched as well as announced.
        assertEquals(1, notifications().size());
        assertEquals(1, localCount("messageId = '1006' AND mailboxId = '201'"));
        Notification n = notifications().get(0);
        assertEquals("Ben: Room 4 is ready.", n.extras.getString(Notification.EXTRA_TEXT));
        // posted on a channel that exists, as Android 8.0 and later require
        assertNotNull(((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(n.getChannelId()));
        // The content intent holds a back stack: first the inbox for user 101, then the thread
        // screen for message 1006 in mailbox 201, flagged as launched from a notification.
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(InboxActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals("101", stack[0].getStringExtra(Config.EXTRA_USER_ID));
        assertEquals(MessageThreadActivity.class.getName(), stack[1].getComponent().getClassName());
        assertEquals("201", stack[1].getStringExtra(Config.EXTRA_MAILBOX_ID));
        assertEquals("1006", stack[1].getStringExtra(Config.EXTRA_MESSAGE_ID));
        assertTrue(stack[1].getBooleanExtra(Config.EXTRA_LAUNCH_FROM_NOTIFICATION, false));
    }

    @Test
    public void noNotificationWhenThatThreadIsOnScreen() throws Exception {
        // the thread screen's list records the thread it shows while it is resumed
        onScreen("201", "1001");   // bjones and asmith's thread, which 1006 joins
        // Message 1006 is still stored, but no notification is posted because the recorded mailbox
        // and thread match the pushed message.
        push(null);
        assertEquals(1, localCount("messageId = '1006'"));
        assertEquals(0, notifications().size());
    }

    @Test
    public void aNotificationWhenAnotherThreadOrMailboxIsOnScreen() throws Exception {
        // Same mailbox but a different thread, 1004, still notifies; cancelAll then clears it so
        // the next count starts from zero.
        onScreen("201", "1004");
        push(null);
        assertEquals(1, notifications().size());
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // A different mailbox on screen also lets the notification through.
        onScreen("202", "1005");
        push(null);
        assertEquals(1, notifications().size());
    }

    @Test
    public void sendErrorAndDeletedMessagesOnlyLog() throws Exception {
        // Neither type stores any message or posts a notification; localCount(null) applies no
        // filter.
        push("send_error");
        push("deleted_messages");
        assertEquals(0, notifications().size());
        assertEquals(0, localCount(null));
    }

    /**
     * Writes the two preference keys the thread list keeps while it is resumed, without opening
     * the screen.
     */
    private static void onScreen(String mailboxId, String messageId) {
        app().getSharedPreferences("MedTunnelPrefsFile", 0).edit()
                .putString(Config.PREFS_MTLF_MAILBOX_ID, mailboxId).putString(Config.PREFS_MTLF_MESSAGE_ID, messageId).commit();
    }
}
