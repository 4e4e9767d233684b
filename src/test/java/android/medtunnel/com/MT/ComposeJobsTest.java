/*
 * Drives the compose and find-people screens against a stub messaging server, logging in again
 * before each test. sendAndRun clicks send and starts the captured SendMessageService by hand. It
 * then polls the provider until the message's row leaves the sending status, and the tests compare
 * that row with what the server stored. The find-people tests wait for the background load to fill
 * the list, check the first row and tap it, then read the extras of the compose intent the tap
 * started.
 */
package android.medtunnel.com.MT;

import static android.medtunnel.com.MT.InboxJobsTest.login;
import static android.medtunnel.com.MT.InboxJobsTest.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.medtunnel.com.MT.io.MedTunnelInterfaceAO;
import android.medtunnel.com.MT.model.Message;
import android.medtunnel.com.MT.provider.MedTunnelContract;
import android.medtunnel.com.MT.service.SendMessageService;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import server.MessagingServer;

/** Compose (MessageNewActivity -> SendMessageService -> server -> provider) and find people (InviteUsersActivity). */
@RunWith(MtTestRunner.class)
public class ComposeJobsTest {
    private MessagingServer server;
    private Application app;

    @Before
    public void logIn() throws Exception {
        // A fresh stub server for each test, so messages sent by one test don't show in another.
        server = StubServer.fresh();
        app = RuntimeEnvironment.getApplication();
        login("asmith@northclinic", "alpha1");
    }

    /**
     * Every screen opens on mailbox 201 with the caller's extras added. setup runs create, start
     * and resume, so onCreate's effects, such as opening the picker, have already happened on
     * return.
     */
    private MessageNewActivity compose(Intent extras) {
        return Robolectric.buildActivity(MessageNewActivity.class,
                new Intent(app, MessageNewActivity.class).putExtra(Config.EXTRA_MAILBOX_ID, "201").putExtras(extras)).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Sends what the screen holds and runs the service it started until the local row is replaced or
     * failed; returns the row's messageId, status and toUserName.
     */
    private String[] sendAndRun(MessageNewActivity activity, String body) throws Exception {
        activity.findViewById(R.id.message_new_send).performClick();
        assertTrue(activity.isFinishing());
        // Robolectric only records startService calls, so the intent is taken from the queue, and
        // its service is built and started by hand on the next line.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SendMessageService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(SendMessageService.class, service).create().startCommand(0, 1);
        String[] row = new String[3];
        // The send runs on another thread, so this polls until the row is written with a status
        // other than sending, then copies its three columns.
        waitUntil(() -> {
            try (Cursor c = app.getContentResolver().query(MedTunnelContract.Messages.CONTENT_URI,
                    new String[]{"messageId", "status", "toUserName"}, "body = ?", new String[]{body}, null)) {
                // A missing row, or one still marked sending, means keep waiting.
                if (!c.moveToFirst() || c.getInt(1) == Message.MessageStatus.MTISTATUS_SENDING.toInt()) return false;
                for (int i = 0; i < 3; i++) row[i] = c.getString(i);
                return true;
            }
        });
        return row;
    }

    @Test
    public void composedMessageWithAPictureReachesTheServerAndTheProvider() throws Exception {
        File picked = new File(app.getCacheDir(), "picked.png");
        // A 3200 x 1000 picture on disk, larger than the limits, so the screen must shrink it.
        ImageIO.write(new BufferedImage(3200, 1000, BufferedImage.TYPE_INT_RGB), "png", picked);
        MessageNewActivity activity = compose(new Intent().putExtra(Config.EXTRA_RECIPIENTS, "bjones@northclinic, clee@southlab")
                .putExtra(Config.EXTRA_ATTACH_FLAG, "TRUE"));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A single picture comes back as the data uri, which onActivityResult reads when there is
        // no clip data.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        type(activity, R.id.message_new_patient_id, "dpark@southlab");
        type(activity, R.id.message_new_password, "pw9");
        type(activity, R.id.message_new_body, "Scan attached");

        String[] row = sendAndRun(activity, "Scan attached");
        List<JSONObject> inbox = server.messages("clee@southlab", false);
        // The newest message in the second recipient's inbox is the one just sent.
        JSONObject onServer = inbox.get(inbox.size() - 1);
        assertEquals("Scan attached", onServer.getString("Body"));
        // The screen passes the recipients with a space after the comma, but the server receives
        // them without it.
        assertEquals("bjones@northclinic,clee@southlab", onServer.getString("ToUserName"));
        assertEquals("dpark@southlab", onServer.getString("PatientMedTunnelId"));
        assertEquals("pw9", onServer.getString("Password"));
        // The cached file's name does not reach the server; the first attachment arrives as
        // file1.jpg.
        assertEquals("file1.jpg", onServer.getJSONArray("AttachmentNames").getJSONObject(0).getString("DisplayName"));

        // The temporary local row has been replaced by one keyed with the server's id, in the
        // received status.
        assertEquals(onServer.getString("Id"), row[0]);
        assertEquals("" + Message.MessageStatus.MTISTATUS_RECEIVED.toInt(), row[1]);
        try (Cursor attachments = app.getContentResolver().query(MedTunnelContract.Attachments.CONTENT_URI,
                new String[]{"displayName"}, "messageId = ?", new String[]{row[0]}, null)) {
            assertTrue(attachments.moveToFirst());
            assertEquals("file1.jpg", attachments.getString(0));
        }

        // the picture handed to the service was scaled into the pre-send cache
        File[] cached = new File(app.getCacheDir(), Config.DIR_ATTACHMENT_PRESEND_CACHE).listFiles();
        // Only the one picked picture was written to the pre-send cache.
        assertEquals(1, cached.length);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cached[0].getPath(), bounds);
        assertEquals(Config.IMAGE_MAX_WIDTH, bounds.outWidth);
        // Width at the limit and height 500 means the factor that shrank 3200 to the width limit
        // also halved the 1000 height, so the width limit is the one that binds.
        assertEquals(500, bounds.outHeight);
    }

    @Test
    public void aSendTheServerRefusesLeavesTheRowMarkedFailed() throws Exception {
        // The server doesn't know this recipient and refuses the message.
        MessageNewActivity activity = compose(new Intent().putExtra(Config.EXTRA_RECIPIENTS, "nobody@nowhere"));
        type(activity, R.id.message_new_body, "Lost letter");
        String[] row = sendAndRun(activity, "Lost letter");
        assertEquals("" + Message.MessageStatus.MTISTATUS_FAILED.toInt(), row[1]);
        // A refused send keeps its temporary id and the recipients as typed.
        assertTrue(row[0].startsWith("TEMP_"));
        assertEquals("nobody@nowhere", row[2]);
    }

    @Test
    public void sendWithoutRecipientsSaysSoAndSendsNothing() {
        // The cast picks the CharSequence overload, matching getCharSequenceExtra on the screen.
        // Only the body is set, so the recipients stay empty.
        MessageNewActivity activity = compose(new Intent().putExtra(Config.EXTRA_MESSAGE_BODY, (CharSequence) "Hello"));
        activity.findViewById(R.id.message_new_send).performClick();
        // The dialog fragment is shown through the main looper, so the looper is idled before the
        // dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.message_new_no_recipients_title), shadowOf(dialog).getTitle().toString());
        // Nothing was started and the screen is still open, because the blank check returned
        // before any intent was built.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(activity.isFinishing());
    }

    private InviteUsersActivity findPeople() {
        return Robolectric.buildActivity(InviteUsersActivity.class,
                new Intent(app, InviteUsersActivity.class).putExtra(Config.EXTRA_MAILBOX_ID, "201")).setup().get();
    }

    /** Waits for the list to show the rows, checks the first one's text and taps it; returns the compose intent it started. */
    private Intent tapFirstPerson(InviteUsersActivity activity, int rows, String description) throws Exception {
        ListView list = activity.findViewById(R.id.invite_users_list);
        // The list fills from a background thread, so this waits for an adapter with the expected
        // row count and first description. The description check also tells a search's rows apart
        // from the earlier recents.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows
                && description.equals(((MedTunnelInterfaceAO.Logg) list.getAdapter().getItem(0)).event));
        // Inflates the first row as the list would, to check the text the user sees.
        TextView event = list.getAdapter().getView(0, null, list).findViewById(R.id.recenteventLine);
        assertEquals(description, event.getText().toString());
        shadowOf(list).performItemClick(0);
        Intent compose = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageNewActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals("201", compose.getStringExtra(Config.EXTRA_MAILBOX_ID));
        return compose;
    }

    @Test
    public void findPeopleListsRecentRecipientsAndTappingOneComposesToThem() throws Exception {
        Intent compose = tapFirstPerson(findPeople(), 1, "Ben Jones (bjones@northclinic) ");
        // The tapped person's id, not the description, becomes the recipients.
        assertEquals("bjones@northclinic", compose.getStringExtra(Config.EXTRA_RECIPIENTS));
    }

    @Test
    public void findPeopleSearchesAccounts() throws Exception {
        InviteUsersActivity activity = findPeople();
        // The recents must show before the search is typed, so the later wait can't match stale
        // rows.
        tapFirstPerson(activity, 1, "Ben Jones (bjones@northclinic) ");
        type(activity, R.id.invite_users_search_text, "lab");
        activity.findViewById(R.id.invite_users_search_button).performClick();
        Intent compose = tapFirstPerson(activity, 1, "Cora Lee (clee@southlab) South Lab, Riverton, WY 82501");
        assertEquals("clee@southlab", compose.getStringExtra(Config.EXTRA_RECIPIENTS));
    }

    @Test
    public void findPeopleShowsAMessageWhenTheServerFails() throws Exception {
        server.reset();  // the session is gone: the server answers 401
        InviteUsersActivity activity = findPeople();
        // The toast is posted from the worker thread, so the test waits until one exists.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.invite_users_error), ShadowToast.getTextOfLatestToast());
        // A failed load shows the toast but leaves the screen open.
        assertFalse(activity.isFinishing());
    }
}
