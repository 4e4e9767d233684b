/*
 * Drives the inbox screen through a user's tasks under Robolectric. Each test logs in through the
 * app's client singleton, stores the user and mailboxes locally and opens InboxActivity with that
 * user id. It then waits for the list to show the expected message ids before clicking footer
 * buttons, typing searches, touching rows or posting messages as other users over raw HTTP. List
 * loading finishes on later main-thread work, so waitUntil keeps draining the main looper and
 * polls a condition for up to 15 seconds.
 */
package android.medtunnel.com.MT;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.medtunnel.com.MT.io.MedTunnelInterfaceAO;
import android.medtunnel.com.MT.model.User;
import android.medtunnel.com.MT.provider.MedTunnelContract;
import android.medtunnel.com.MT.provider.MedTunnelDAO;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.baoyz.swipemenulistview.SwipeMenuListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.MessagingServer;

/** The inbox jobs, as a user does them, against the stand-in server. */
@RunWith(MtTestRunner.class)
public class InboxJobsTest {
    /**
     * Replaced in setUp before each test; only the delete test reads it, to check the server's own
     * listing of a user's messages.
     */
    private MessagingServer server;

    @Before
    public void setUp() throws Exception {
        // Every test expects the same starting rows, such as 1004 and 1001, so the server is
        // recreated before each one.
        server = StubServer.fresh();
    }

    // --- helpers, also used by the thread and push tests ---

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs in and stores the user and mailboxes as the login screen does; returns the user id. */
    static String login(String medtunnelId, String password) throws Exception {
        MedTunnelInterfaceAO ao = MedTunnelInterfaceAO.getInstance();
        ao.messageList = null; // the cache is process-wide; a new test starts with none
        // Logging in completes before this returns; any result but SUCCESS fails the test before
        // anything is written locally.
        assertEquals(MedTunnelInterfaceAO.MtiResult.SUCCESS, ao.InitializeInstance(app(), medtunnelId, password, false));
        User user = ao.getUser();
        // The user is saved first, then its mailboxes keyed by that user's id, which openInbox
        // later passes to InboxActivity.
        new MedTunnelDAO(app()).saveUser(user);
        new MedTunnelDAO(app()).saveMailboxes(ao.getMailboxes(), user.userId);
        return user.userId;
    }

    /**
     * Another user writes a message with plain requests to the server's API, so the app's one client
     * (which a screen's poller may be using) stays logged in as it is.
     */
    static void postAs(String id, String password, String fromBox, String to, String body) throws Exception {
        // The base URL is read from the medtunnel.server system property.
        String server = System.getProperty("medtunnel.server");
        // Login is a GET with id and password URL-encoded into the query string.
        URLConnection login = new URL(server + "/MedTunnelSvc/api/Authenticate/Login?medtunnelID="
                + URLEncoder.encode(id, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).openConnection();
        // The token sits under Data.Token in the JSON reply and is sent as the Authorization
        // header below.
        String token = new JSONObject(new String(login.getInputStream().readAllBytes(), UTF_8)).getJSONObject("Data").getString("Token");
        URLConnection post = new URL(server + "/MedTunnelMsg/api/Message/post").openConnection();
        // With doOutput set, asking for the output stream makes this an HTTP POST.
        post.setDoOutput(true);
        post.setRequestProperty("Authorization", token);
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        // The body is one multipart part named Message holding JSON with sender mailbox, recipient
        // address and text, framed by the fixed boundary b; a text containing a line starting with
        // --b would break that framing.
        post.getOutputStream().write(("--b\r\nContent-Disposition: form-data; name=\"Message\"\r\n\r\n" + new JSONObject()
                .put("FromMailBoxId", fromBox).put("EmailAddress", to).put("Body", body) + "\r\n--b--\r\n").getBytes(UTF_8));
        // Reading the reply completes the request; a ReturnCode other than 1 fails the test.
        assertEquals(1, new JSONObject(new String(post.getInputStream().readAllBytes(), UTF_8)).getInt("ReturnCode"));
    }

    /**
     * Checks done every 20 ms and fails with "timed out" once 15 seconds pass without it returning
     * true.
     */
    public static void waitUntil(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first runs everything posted to the main thread, so the check sees results
            // delivered there.
            shadowOf(getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            // The deadline is checked only after done.call(), so a condition that turns true right
            // at the deadline still passes.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /** The message ids the list shows, top to bottom. */
    static List<String> rows(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each item is the adapter's cursor moved to row i, so that cursor must include a
            // messageId column.
            Cursor c = (Cursor) list.getItemAtPosition(i);
            ids.add(c.getString(c.getColumnIndex("messageId")));
        }
        return ids;
    }

    /**
     * Forces a measure and layout at exactly 480 by 800 pixels so the list has row children for
     * getChildAt and touches at given coordinates land on the expected rows.
     */
    static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, with no meta state; recycle returns the event to
        // its pool after dispatch.
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * setup() takes the activity through create, start and resume, so the fragment exists on
     * return, though its rows may still be loading.
     */
    static InboxActivity openInbox(String userId) {
        return Robolectric.buildActivity(InboxActivity.class,
                new Intent(app(), InboxActivity.class).putExtra(Config.EXTRA_USER_ID, userId)).setup().get();
    }

    /**
     * Returns null until the fragment is attached under inbox_messageListFragment, which is why
     * wait conditions check for null first.
     */
    static ListView inboxList(InboxActivity a) {
        InboxListFragment f = (InboxListFragment) a.getSupportFragmentManager().findFragmentById(R.id.inbox_messageListFragment);
        return f == null ? null : f.getListView();
    }

    /** Opens the inbox and waits until it shows the expected rows. */
    static InboxActivity openInboxShowing(String userId, String rows) throws Exception {
        final InboxActivity a = openInbox(userId);
        // Compares the list's string form, such as "[1004, 1001]", so order counts and expected
        // rows must be written in List.toString format.
        waitUntil(() -> inboxList(a) != null && rows(inboxList(a)).toString().equals(rows));
        return a;
    }

    /**
     * Depth-first search for the first Spinner; for a view that is not a ViewGroup the loop
     * condition fails at once and null is returned.
     */
    private static Spinner findSpinner(View v) {
        if (v instanceof Spinner) {
            return (Spinner) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Spinner s = findSpinner(((ViewGroup) v).getChildAt(i));
            if (s != null) {
                return s;
            }
        }
        return null;
    }

    /**
     * performClick runs the click listener directly without touch events; work it posts to the
     * main looper runs only when that looper is idled.
     */
    private static void click(InboxActivity a, int id) {
        a.findViewById(id).performClick();
    }

    // --- jobs ---

    @Test
    public void oneMailboxShowsItsNameAsTitleAndItsThreads() throws Exception {
        InboxActivity a = openInboxShowing(login("bjones@northclinic", "bravo2"), "[1003, 1002]");
        assertEquals("bjones", a.getSupportActionBar().getTitle());
        // The search covers the whole decor view, so a spinner placed in the action bar would also
        // be found.
        assertNull(findSpinner(a.getWindow().getDecorView()));
    }

    @Test
    public void twoMailboxesGiveTheDropdownAndPickingOneShowsItsThreads() throws Exception {
        final InboxActivity a = openInboxShowing(login("asmith@northclinic", "alpha1"), "[1004, 1001]");
        Spinner spinner = findSpinner(a.getWindow().getDecorView());
        assertEquals(2, spinner.getCount());
        // Choosing the second mailbox reloads the list in the background, hence the wait for its
        // single thread 1005.
        spinner.setSelection(1);
        waitUntil(() -> rows(inboxList(a)).toString().equals("[1005]"));
    }

    @Test
    public void openingRefreshButtonAndPullFetchNewMessagesNewestFirstUnreadMarked() throws Exception {
        final InboxActivity a = openInboxShowing(login("asmith@northclinic", "alpha1"), "[1004, 1001]");
        ListView list = inboxList(a);
        layOut(list);
        // Row views exist only after layOut; the first row, 1004, shows its unread marker and the
        // second, 1001, keeps it invisible.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.mlf_row_unread_status).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.mlf_row_unread_status).getVisibility());

        // This post goes straight to the server, bypassing the app's client, so nothing changes on
        // screen until a refresh.
        postAs("clee@southlab", "charlie3", "204", "asmith@northclinic", "Results are in.");
        click(a, R.id.footer_btn_refresh);
        waitUntil(() -> rows(inboxList(a)).toString().equals("[1006, 1004, 1001]"));
        // The fetched message must also be written to the local messages table, not only shown.
        assertEquals(1, localCount("messageId = '1006'"));

        // pull-to-refresh: a long drag down on the list's refresh layout
        Thread.sleep(1100);  // the server dates messages to the second; keep the two apart
        postAs("bjones@northclinic", "bravo2", "203", "asmith@northclinic", "Room 4 is ready.");
        // The drag starts at y 50 and moves to 700 in 40-pixel steps, far enough that releasing
        // leaves the layout refreshing.
        SwipeRefreshLayout swipe = ((InboxListFragment) a.getSupportFragmentManager().findFragmentById(R.id.inbox_messageListFragment)).getSwipeRefreshLayout();
        layOut(swipe);
        touch(swipe, MotionEvent.ACTION_DOWN, 240, 50);
        for (int y = 60; y <= 700; y += 40) {
            touch(swipe, MotionEvent.ACTION_MOVE, 240, y);
        }
        touch(swipe, MotionEvent.ACTION_UP, 240, 700);
        assertTrue(swipe.isRefreshing());
        // the layout calls its listener when its spinner animation ends, which Robolectric's view
        // animations never report; call it as that end would
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // 1007 is now the newest of the bjones thread, in place of 1001
        waitUntil(() -> rows(inboxList(a)).toString().equals("[1007, 1006, 1004]"));
    }

    /** Counts rows of the local messages table. */
    static int localCount(String where) {
        // where goes in raw as the selection with no arguments, so string values must be quoted
        // inside it, as in "messageId = '1006'".
        Cursor c = app().getContentResolver().query(MedTunnelContract.Messages.CONTENT_URI, null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void sentAndUnreadTogglesAndSearch() throws Exception {
        final InboxActivity a = openInboxShowing(login("asmith@northclinic", "alpha1"), "[1004, 1001]");
        // Each footer toggle turns off on a second click; sent is turned off before unread is
        // turned on, and the last wait checks both rows come back.
        click(a, R.id.footer_btn_sent);
        waitUntil(() -> rows(inboxList(a)).toString().equals("[1002]"));
        click(a, R.id.footer_btn_sent);
        click(a, R.id.footer_btn_unread);
        waitUntil(() -> rows(inboxList(a)).toString().equals("[1004]"));
        click(a, R.id.footer_btn_unread);
        waitUntil(() -> rows(inboxList(a)).size() == 2);

        // Opening search dims the list with a half-transparent overlay and disables it until text
        // is entered.
        click(a, R.id.footer_btn_search);
        assertEquals(0.5f, a.findViewById(R.id.inbox_list_overlay).getAlpha(), 0f);
        assertFalse(inboxList(a).isEnabled());
        ((TextView) a.findViewById(R.id.inbox_search_text)).setText("FILM");
        // Typing "FILM" leaves only 1001, whose snippet contains "film", and removes the overlay
        // and re-enables the list.
        waitUntil(() -> rows(inboxList(a)).toString().equals("[1001]"));
        assertEquals(0f, a.findViewById(R.id.inbox_list_overlay).getAlpha(), 0f);
        assertTrue(inboxList(a).isEnabled());
        ListView list = inboxList(a);
        layOut(list);
        CharSequence snippet = ((TextView) list.getChildAt(0).findViewById(R.id.mlf_row_message_snippet)).getText();
        // The match is marked with a BackgroundColorSpan over the snippet's own text, so the span
        // covers "film" rather than the typed "FILM".
        BackgroundColorSpan[] marks = ((Spanned) snippet).getSpans(0, snippet.length(), BackgroundColorSpan.class);
        assertEquals("film", snippet.subSequence(((Spanned) snippet).getSpanStart(marks[0]), ((Spanned) snippet).getSpanEnd(marks[0])).toString());

        // Cancelling search brings back both rows.
        click(a, R.id.inbox_search_cancel);
        waitUntil(() -> rows(inboxList(a)).size() == 2);
    }

    @Test
    public void searchMatchesSenderOrganisationAndPatientIgnoringCase() throws Exception {
        final InboxActivity a = openInboxShowing(login("asmith@northclinic", "alpha1"), "[1004, 1001]");
        click(a, R.id.footer_btn_search);
        TextView search = a.findViewById(R.id.inbox_search_text);
        search.setText("BEN");          // sender label "Ben Jones" and group label "Cora, Ben"
        waitUntil(() -> rows(inboxList(a)).size() == 2);
        search.setText("cora");         // only the group's label
        waitUntil(() -> rows(inboxList(a)).toString().equals("[1004]"));
        search.setText("north clinic"); // the sender's organisation
        waitUntil(() -> rows(inboxList(a)).size() == 2);
        // The whole string is matched: "chest film x" finds no row although "film" alone found
        // 1001.
        search.setText("chest film x");
        waitUntil(() -> rows(inboxList(a)).isEmpty());
    }

    @Test
    public void tappingARowOpensItsThread() throws Exception {
        InboxActivity a = openInboxShowing(login("asmith@northclinic", "alpha1"), "[1004, 1001]");
        ListView list = inboxList(a);
        layOut(list);
        // Clicks the second row through the list's item click path; the started intent must carry
        // that row's mailbox 201 and message 1001.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(MessageThreadActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("201", started.getStringExtra(Config.EXTRA_MAILBOX_ID));
        assertEquals("1001", started.getStringExtra(Config.EXTRA_MESSAGE_ID));
    }

    @Test
    public void swipingARowLeftAndConfirmingDeletesItEverywhere() throws Exception {
        final InboxActivity a = openInboxShowing(login("asmith@northclinic", "alpha1"), "[1004, 1001]");
        ListView list = inboxList(a);
        layOut(list);
        SwipeMenuListView.MenuRow row = (SwipeMenuListView.MenuRow) list.getChildAt(1);
        // Touches at the row's vertical middle; a move left from x 400 to 250 opens its swipe
        // menu.
        float y = row.getTop() + row.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, 400, y);
        touch(list, MotionEvent.ACTION_MOVE, 250, y);
        touch(list, MotionEvent.ACTION_UP, 250, y);
        assertTrue(row.isOpen());
        // Menu item 0 asks for confirmation in an AlertDialog before deleting.
        row.getMenuItemView(0).performClick();
        // Idling lets the dialog be shown before it is fetched.
        shadowOf(getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rows(inboxList(a)).toString().equals("[1004]"));
        // After confirming, 1001 must be gone from the list, from the local table and from the
        // server's listing for the user.
        assertEquals(0, localCount("messageId = '1001'"));
        for (JSONObject m : server.messages("asmith@northclinic", false)) {
            assertFalse("1001".equals(m.getString("Id")));
        }
    }

    @Test
    public void deleteRemovesTheLocalRowAlsoWhenNothingIsCached() throws Exception {
        // as after the process was restored with the inbox on screen: no refresh, no cached list
        final InboxActivity a = openInboxShowing(login("asmith@northclinic", "alpha1"), "[1004, 1001]");
        // With the client's cached list cleared, deleteMsg must still remove 1001 from the shown
        // list.
        MedTunnelInterfaceAO.getInstance().messageList = null;
        ((InboxListFragment) a.getSupportFragmentManager().findFragmentById(R.id.inbox_messageListFragment)).deleteMsg("1001");
        waitUntil(() -> rows(inboxList(a)).toString().equals("[1004]"));
    }

    @Test
    public void aRowWithNoPatientOrOrganisationShowsWithoutThem() throws Exception {
        final InboxActivity a = openInboxShowing(login("bjones@northclinic", "bravo2"), "[1003, 1002]");
        // Nulls patient id and sender organisation on every local message row, since no selection
        // is given, then waits until the list's cursor reflects that before laying out.
        ContentValues none = new ContentValues();
        none.putNull("patientMedTunnelId");
        none.putNull("fromUserAccountTitle");
        app().getContentResolver().update(MedTunnelContract.Messages.CONTENT_URI, none, null, null);
        waitUntil(() -> {
            Cursor row = (Cursor) inboxList(a).getItemAtPosition(0);
            return row.isNull(row.getColumnIndex("patientMedTunnelId"));
        });
        layOut(inboxList(a));
        // The patient label is expected to be GONE, taking no space, rather than shown empty.
        assertEquals(View.GONE, inboxList(a).getChildAt(0).findViewById(R.id.mlf_row_patient_label).getVisibility());
    }

    @Test
    public void withNoMailboxTheListButtonsDoNothingAndLogoutWorks() throws Exception {
        // No login happens here, so the id 999 has no stored user or mailboxes; the footer buttons
        // must not crash and logout still opens login.
        InboxActivity a = openInbox("999");
        shadowOf(getMainLooper()).idle();
        click(a, R.id.footer_btn_sent);
        click(a, R.id.footer_btn_unread);
        click(a, R.id.footer_btn_refresh);
        click(a, R.id.footer_btn_logout);
        assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutOpensLoginWithTheSessionCleared() throws Exception {
        InboxActivity a = openInboxShowing(login("asmith@northclinic", "alpha1"), "[1004, 1001]");
        click(a, R.id.footer_btn_logout);
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // CLEAR_TASK is tested as one bit, so other flags may be set too; the client must also be
        // uninitialized and the inbox finishing.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(MedTunnelInterfaceAO.getInstance().isInitialized());
        assertTrue(a.isFinishing());
    }

    @Test
    public void composeAndInviteOpenTheirScreensWithTheMailbox() throws Exception {
        InboxActivity a = openInboxShowing(login("bjones@northclinic", "bravo2"), "[1003, 1002]");
        // Compose is a plain menu item handled in onOptionsItemSelected; invite has an action
        // view, so its click goes through that view, and both screens must get mailbox 203.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_compose));
        Intent compose = shadowOf(app()).getNextStartedActivity();
        assertEquals(MessageNewActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals("203", compose.getStringExtra(Config.EXTRA_MAILBOX_ID));

        MenuItemCompat.getActionView(shadowOf(a).getOptionsMenu().findItem(R.id.action_invite)).performClick();
        Intent invite = shadowOf(app()).getNextStartedActivity();
        assertEquals(InviteUsersActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals("203", invite.getStringExtra(Config.EXTRA_MAILBOX_ID));
    }
}
