/*
 * Drives MessageThreadActivity through user actions against the shared MessagingServer, checking
 * both the screen's list rows and the server's stored messages. setUp shortens the polling
 * interval to 200 ms and binds the screen to a real IntervalRefreshService built by Robolectric,
 * whose worker threads poll while the screen is open. tearDown logs out, waits for every worker
 * thread to end and then restores the interval. Most tests first store mailbox 201's messages
 * locally, then open the screen with intent extras. They wait until the list shows the expected
 * rows and the compose button is enabled before acting.
 */
package android.medtunnel.com.MT;

import static android.medtunnel.com.MT.InboxJobsTest.app;
import static android.medtunnel.com.MT.InboxJobsTest.localCount;
import static android.medtunnel.com.MT.InboxJobsTest.login;
import static android.medtunnel.com.MT.InboxJobsTest.postAs;
import static android.medtunnel.com.MT.InboxJobsTest.rows;
import static android.medtunnel.com.MT.InboxJobsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.medtunnel.com.MT.io.MedTunnelInterfaceAO;
import android.medtunnel.com.MT.provider.MedTunnelDAO;
import android.medtunnel.com.MT.service.IntervalRefreshService;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import server.MessagingServer;

/** The thread screen's jobs, as a user does them, against the stand-in server. */
@RunWith(MtTestRunner.class)
public class ThreadJobsTest {
    /**
     * The per-JVM server from StubServer, used here to read stored messages and to reset sessions
     * mid-test.
     */
    private MessagingServer server;
    /**
     * Holds the shared static interval so tearDown can restore it; Config is shared by every test
     * in the JVM.
     */
    private long pollingSleep;
    private ServiceController<IntervalRefreshService> refresher;
    /**
     * Static so the open helper can keep the controller of the screen it built; one test uses it
     * to pause, stop and destroy that screen.
     */
    private static ActivityController<MessageThreadActivity> screen;

    @Before
    public void setUp() throws Exception {
        server = StubServer.fresh();
        pollingSleep = Config.REFRESH_POLLING_SLEEP_TIME;
        // 200 ms keeps poll-driven waits short; the first test sleeps for three of these
        // intervals.
        Config.REFRESH_POLLING_SLEEP_TIME = 200;
        // the thread screen binds the polling service; hand it the real service's binder
        refresher = Robolectric.buildService(IntervalRefreshService.class).create();
        // Maps the service's component to the binder returned by onBind, so a bindService call
        // from the screen reaches the service built above.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), IntervalRefreshService.class), refresher.get().onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        // a poller ends at its next failed server call: log out and wait until every poller has ended,
        // so that none goes on polling under the next test's login
        MedTunnelInterfaceAO.getInstance().logout();
        // Searches the stack frames of all live threads for the worker class, and returns once no
        // thread is running it.
        waitUntil(ThreadJobsTest::noPoller);
        Config.REFRESH_POLLING_SLEEP_TIME = pollingSleep;
    }

    private static boolean noPoller() {
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getClassName().equals(IntervalRefreshService.class.getName() + "$WorkerThread"));
    }

    /** Logs in as asmith with mailbox 201's messages stored, as the inbox leaves them. */
    private static void asmithWithInbox() throws Exception {
        login("asmith@northclinic", "alpha1");
        MedTunnelInterfaceAO ao = MedTunnelInterfaceAO.getInstance();
        // The singleton's cached messageList and the local database both hold mailbox 201's
        // messages afterwards.
        ao.messageList = ao.getAllMailboxMessages("201", "0");
        new MedTunnelDAO(app()).saveMailboxMessages(ao.messageList);
    }

    private static MessageThreadActivity open(Intent extras) {
        // setClass keeps the caller's extras and only sets the target; setup() takes the activity
        // through create, start and resume.
        screen = Robolectric.buildActivity(MessageThreadActivity.class,
                extras.setClass(app(), MessageThreadActivity.class)).setup();
        return screen.get();
    }

    private static ListView list(MessageThreadActivity a) {
        return ((MessageThreadListFragment) a.getSupportFragmentManager()
                .findFragmentById(R.id.message_threadListFragment)).getListView();
    }

    private static MessageThreadActivity openShowing(Intent extras, String rows) throws Exception {
        final MessageThreadActivity a = open(extras);
        // Waits for both the expected rows and an enabled compose button, so the screen has loaded
        // before the test acts.
        waitUntil(() -> rows(list(a)).toString().equals(rows) && a.findViewById(R.id.message_thread_compose_button).isEnabled());
        return a;
    }

    /**
     * Returns the Status of the message with this id among the address's server messages, or -1 if
     * it is absent; -1 keeps the wait below polling.
     */
    private static int serverStatus(MessagingServer server, String address, String messageId) throws Exception {
        for (JSONObject m : server.messages(address, false)) {
            if (m.getString("Id").equals(messageId)) {
                return m.getInt("Status");
            }
        }
        return -1;
    }

    @Test
    public void openedFromARowShowsTheGroupOldestFirstAndMarksTheMessageRead() throws Exception {
        asmithWithInbox();
        // Opened on 1004, the screen shows that group oldest first, 1003 then 1004, and titles the
        // screen with the other participants.
        MessageThreadActivity a = openShowing(new Intent().putExtra("extraMailboxId", "201")
                .putExtra("extraMessageId", "1004"), "[1003, 1004]");
        assertEquals("Cora, Ben", a.getTitle().toString());
        // Waits for the server to record status 3 for 1004; the local row is checked for the same
        // status afterwards.
        waitUntil(() -> serverStatus(server, "asmith@northclinic", "1004") == 3);
        Thread.sleep(3 * Config.REFRESH_POLLING_SLEEP_TIME);  // polls save the cached messages again
        assertEquals(1, localCount("messageId = '1004' AND status = 3"));
    }

    @Test
    public void openedWithRecipientsAReplyFromTheBarIsPostedAndShown() throws Exception {
        asmithWithInbox();
        // With recipients and no message id, the screen shows the existing thread with that
        // recipient: 1001 and 1002.
        final MessageThreadActivity a = openShowing(new Intent().putExtra("extraMailboxId", "201")
                .putExtra("extraRecipients", "bjones@northclinic"), "[1001, 1002]");
        ((TextView) a.findViewById(R.id.message_thread_compose_text)).setText("On my way.");
        a.findViewById(R.id.message_thread_compose_button).performClick();
        // The reply is stored as 1006 and appears at the end of the list; the recipient's third
        // server message holds its body.
        waitUntil(() -> rows(list(a)).toString().equals("[1001, 1002, 1006]"));
        assertEquals("On my way.", server.messages("bjones@northclinic", false).get(2).getString("Body"));
    }

    @Test
    public void aReplyTheServerRefusesIsGivenBackToTheBar() throws Exception {
        asmithWithInbox();
        final MessageThreadActivity a = openShowing(new Intent().putExtra("extraMailboxId", "201")
                .putExtra("extraRecipients", "bjones@northclinic"), "[1001, 1002]");
        server.reset();  // the server no longer knows the session
        final TextView text = a.findViewById(R.id.message_thread_compose_text);
        text.setText("On my way.");
        a.findViewById(R.id.message_thread_compose_button).performClick();
        // The wait passes once the bar holds the text again; the toast then shows that the send
        // was attempted and refused.
        waitUntil(() -> text.getText().toString().equals("On my way."));
        assertEquals(a.getString(R.string.thread_send_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreadFilterSearchAndRefreshButton() throws Exception {
        asmithWithInbox();
        final MessageThreadActivity a = openShowing(new Intent().putExtra("extraMailboxId", "201")
                .putExtra("extraMessageId", "1004"), "[1003, 1004]");
        a.findViewById(R.id.footer_btn_unread).performClick();  // 1004 was just read
        waitUntil(() -> rows(list(a)).toString().equals("[1003]"));
        // A second click turns the unread filter off again.
        a.findViewById(R.id.footer_btn_unread).performClick();

        a.findViewById(R.id.footer_btn_search).performClick();
        // Search mode disables the list while the search bar is open.
        assertFalse(list(a).isEnabled());
        ((TextView) a.findViewById(R.id.message_thread_search_text)).setText("Panel");
        waitUntil(() -> rows(list(a)).toString().equals("[1003]"));
        a.findViewById(R.id.message_thread_search_cancel).performClick();
        // Cancelling the search brings back both rows.
        waitUntil(() -> rows(list(a)).size() == 2);

        // A third user posts to the thread's participants; the refresh button then fetches it as
        // 1006 into this group.
        postAs("clee@southlab", "charlie3", "204", "asmith@northclinic,bjones@northclinic", "Call me.");
        a.findViewById(R.id.footer_btn_refresh).performClick();
        waitUntil(() -> rows(list(a)).toString().equals("[1003, 1004, 1006]"));

        // the refresh's progress check can come after the screen has closed
        a.findViewById(R.id.footer_btn_refresh).performClick();
        screen.pause().stop().destroy();
        a.testUIProgress();
    }

    @Test
    public void composeAttachInviteAndLogout() throws Exception {
        asmithWithInbox();
        MessageThreadActivity a = openShowing(new Intent().putExtra("extraMailboxId", "201")
                .putExtra("extraMessageId", "1004"), "[1003, 1004]");
        // Compose from the menu opens a new message to the thread's other participants, with no
        // attach flag.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_compose));
        Intent compose = shadowOf(app()).getNextStartedActivity();
        assertEquals(MessageNewActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals("bjones@northclinic,clee@southlab", compose.getStringExtra(Config.EXTRA_RECIPIENTS));
        assertEquals(null, compose.getStringExtra(Config.EXTRA_ATTACH_FLAG));

        ((TextView) a.findViewById(R.id.message_thread_compose_text)).setText("See scan");
        // Attach carries the typed body, the recipients, the mailbox and the flag TRUE.
        a.findViewById(R.id.action_attach).performClick();
        Intent attach = shadowOf(app()).getNextStartedActivity();
        assertEquals("TRUE", attach.getStringExtra(Config.EXTRA_ATTACH_FLAG));
        assertEquals("See scan", attach.getStringExtra(Config.EXTRA_MESSAGE_BODY));
        assertEquals("bjones@northclinic,clee@southlab", attach.getStringExtra(Config.EXTRA_RECIPIENTS));
        assertEquals("201", attach.getStringExtra(Config.EXTRA_MAILBOX_ID));

        // The invite item has an action view, so the click goes to that view rather than through
        // onOptionsItemSelected.
        MenuItemCompat.getActionView(shadowOf(a).getOptionsMenu().findItem(R.id.action_invite)).performClick();
        Intent invite = shadowOf(app()).getNextStartedActivity();
        assertEquals(InviteUsersActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals("201", invite.getStringExtra(Config.EXTRA_MAILBOX_ID));

        // Logout opens the login screen, clears the session and finishes this screen.
        a.findViewById(R.id.footer_btn_logout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(MedTunnelInterfaceAO.getInstance().isInitialized());
        assertTrue(a.isFinishing());
    }

    @Test
    public void whileOpenItPollsTheMailboxAndShowsAMessageThatArrives() throws Exception {
        asmithWithInbox();
        final MessageThreadActivity a = openShowing(new Intent().putExtra("extraMailboxId", "201")
                .putExtra("extraMessageId", "1001"), "[1001, 1002]");
        // Posted after the screen opened, so only the polling service can bring 1006 into the
        // list.
        postAs("bjones@northclinic", "bravo2", "203", "asmith@northclinic", "Also room 5.");
        waitUntil(() -> rows(list(a)).toString().equals("[1001, 1002, 1006]"));
        // the pollers end with the service, still logged in
        refresher.destroy();
        waitUntil(ThreadJobsTest::noPoller);
    }

    @Test
    public void openedFromANotificationWithRememberedCredentialsItPreInitialisesAndWorks() throws Exception {
        asmithWithInbox();
        postAs("bjones@northclinic", "bravo2", "203", "clee@southlab,asmith@northclinic", "Patient called back.");
        MedTunnelInterfaceAO.getInstance().logout();   // as in a new process
        app().getSharedPreferences("MedTunnelPrefsFile", 0).edit()
                .putString("username", "asmith@northclinic").putString("password", "alpha1").commit();

        // Launched from a notification with saved credentials, the screen sets up the session
        // itself and stays open.
        final MessageThreadActivity a = openShowing(new Intent().putExtra("extraMailboxId", "201")
                .putExtra("extraMessageId", "1004").putExtra("extraLaunchFromNotification", true), "[1003, 1004]");
        assertFalse(a.isFinishing());
        assertTrue(MedTunnelInterfaceAO.getInstance().isInitialized());
        // the poll logs in with the remembered credentials and fetches the new message
        waitUntil(() -> rows(list(a)).toString().equals("[1003, 1004, 1006]"));
    }

    @Test
    public void openedFromANotificationWithoutCredentialsItReturnsToLogin() throws Exception {
        // With no saved credentials and no session, the screen opens login and finishes.
        MessageThreadActivity a = open(new Intent().putExtra("extraMailboxId", "201")
                .putExtra("extraMessageId", "1004").putExtra("extraLaunchFromNotification", true));
        assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
