/*
 * Runs the message-detail and attachment screens against a fresh stub server, after logging in and
 * saving mailbox 201 to the provider. Detail tests open a message and wait for its body, then
 * drive menu items and dialogs. They check the views, the server's per-message log, and the stored
 * status read through status(). Attachment tests open the pager, wait for a page's preview or
 * no-preview text, and check titles, the server's view entries, files written to shared storage
 * and the intents started. Log entries are counted, so a repeated read or view fails a check.
 */
package android.medtunnel.com.MT;

import static android.medtunnel.com.MT.InboxJobsTest.login;
import static android.medtunnel.com.MT.InboxJobsTest.waitUntil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.medtunnel.com.MT.io.MedTunnelInterfaceAO;
import android.medtunnel.com.MT.model.Message;
import android.medtunnel.com.MT.provider.MedTunnelContract;
import android.medtunnel.com.MT.provider.MedTunnelDAO;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import server.MessagingServer;

/** Message detail (MessageDetailActivity) and its attachments (MessageAttachmentsActivity) on asmith's mailbox 201. */
@RunWith(MtTestRunner.class)
public class DetailJobsTest {
    private static final String ME = "asmith@northclinic";
    /**
     * Fresh for each test, so each message's server log starts from the stub's seed data.
     */
    private MessagingServer server;
    private Application app;

    @Before
    public void logInAndFetchTheMailbox() throws Exception {
        server = StubServer.fresh();
        app = RuntimeEnvironment.getApplication();
        login(ME, "alpha1");
        // Both the singleton's messageList and the provider hold mailbox 201's messages before any
        // screen opens.
        MedTunnelInterfaceAO mti = MedTunnelInterfaceAO.getInstance();
        MedTunnelDAO dao = new MedTunnelDAO(app);
        // as the inbox's refresh does
        mti.messageList = mti.getAllMailboxMessages("201", "0");
        dao.saveMailboxMessages(mti.messageList);
    }

    /**
     * The body loads asynchronously, so the helper waits until the shown text equals the expected
     * body before returning.
     */
    private MessageDetailActivity openDetail(String messageId, String body) throws Exception {
        MessageDetailActivity activity = Robolectric.buildActivity(MessageDetailActivity.class,
                new Intent(app, MessageDetailActivity.class).putExtra(Config.EXTRA_MESSAGE_ID, messageId)
                        .putExtra(Config.EXTRA_MAILBOX_ID, "201")).setup().get();
        TextView shown = activity.findViewById(R.id.message_detail_body);
        waitUntil(() -> body.equals(shown.getText().toString()));
        return activity;
    }

    /** The message's status in the provider, or -1 when its row is gone. */
    private int status(String messageId) {
        // Queries a single message's uri; -1 tells a deleted or rejected row apart from any real
        // status.
        try (Cursor row = app.getContentResolver().query(MedTunnelContract.Messages.buildMessageUri(messageId),
                new String[]{"status"}, null, null, null)) {
            return row.moveToFirst() ? row.getInt(0) : -1;
        }
    }

    private static int count(List<String> entries, String entry) {
        // Counts exact matches, so a doubled log entry fails a check that expects one.
        return Collections.frequency(entries, entry);
    }

    private static Intent started(Activity activity, Class<?> screen) {
        // Takes the next recorded activity start, so each call consumes one start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void openingShowsTheMessageAndMarksItRead() throws Exception {
        MessageDetailActivity activity = openDetail("1003", "Blood panel report for the three of us.");
        // The recipient line shown for the group message.
        assertEquals("Ben, Cora (group)", ((TextView) activity.findViewById(R.id.message_detail_recipient_list)).getText().toString());
        assertFalse(((TextView) activity.findViewById(R.id.message_detail_timestamp)).getText().toString().isEmpty());
        // The sender-type icon is checked by the drawable resource it was created from.
        assertEquals(R.drawable.icon_md_doctor,
                shadowOf(((ImageView) activity.findViewById(R.id.message_detail_sender_user_type)).getDrawable()).getCreatedFromResId());
        // The read entry reaches the server from a background call, so the test waits for it and
        // requires exactly one.
        waitUntil(() -> count(server.log("1003"), "Read by " + ME) == 1);
        // Opening also changes the stored status to 3.
        assertEquals(3, status("1003"));

        View attachmentRow = activity.findViewById(R.id.message_detail_attachment_row);
        // The attachment row becomes visible only once the attachment names have loaded.
        waitUntil(() -> attachmentRow.getVisibility() == View.VISIBLE);
        assertEquals("report.pdf", ((TextView) activity.findViewById(R.id.message_detail_attachment_text)).getText().toString());
        attachmentRow.performClick();
        // Tapping the row opens the attachments screen for the same message.
        assertEquals("1003", started(activity, MessageAttachmentsActivity.class).getStringExtra(Config.EXTRA_MESSAGE_ID));
    }

    @Test
    public void replyAndForwardOpenTheComposeScreenFilledIn() throws Exception {
        MessageDetailActivity activity = openDetail("1003", "Blood panel report for the three of us.");
        // Reply should address the others on the thread, not the signed-in user.
        shadowOf(activity).clickMenuItem(R.id.action_reply);
        Intent reply = started(activity, MessageNewActivity.class);
        assertEquals("201", reply.getStringExtra(Config.EXTRA_MAILBOX_ID));
        // The reply intent is fed to a real compose screen, so the check also covers how
        // MessageNewActivity reads the extras.
        MessageNewActivity compose = Robolectric.buildActivity(MessageNewActivity.class, reply).setup().get();
        assertEquals("clee@southlab,bjones@northclinic",
                ((EditText) compose.findViewById(R.id.message_new_recipients)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_forward);
        compose = Robolectric.buildActivity(MessageNewActivity.class, started(activity, MessageNewActivity.class)).setup().get();
        // Forward leaves the recipients blank and carries the body instead.
        assertEquals("", ((EditText) compose.findViewById(R.id.message_new_recipients)).getText().toString());
        assertEquals("Blood panel report for the three of us.",
                ((EditText) compose.findViewById(R.id.message_new_body)).getText().toString());
    }

    @Test
    public void logShowsTheServersLogAndHidesAgain() throws Exception {
        MessageDetailActivity activity = openDetail("1001", "The chest film for room 4 is attached.");
        // Waits for two read entries by the user before opening the log, so the list shows its
        // final rows.
        waitUntil(() -> count(server.log("1001"), "Read by " + ME) == 2);
        shadowOf(activity).clickMenuItem(R.id.action_log);
        View logView = activity.findViewById(R.id.Log_View);
        waitUntil(() -> logView.getVisibility() == View.VISIBLE);
        ListView list = activity.findViewById(R.id.Log_List);
        // Three log rows are expected, and the first is the send entry.
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Sent by bjones@northclinic to " + ME, ((TextView) first.findViewById(R.id.eventLine)).getText().toString());
        assertFalse(((TextView) first.findViewById(R.id.dateLine)).getText().toString().isEmpty());
        // The same menu item hides the log again.
        shadowOf(activity).clickMenuItem(R.id.action_log);
        assertEquals(View.GONE, logView.getVisibility());
    }

    @Test
    public void aMessageNotStoredHereOrNoIdOpensEmpty() throws Exception {
        Intent intent = new Intent(app, MessageDetailActivity.class);
        // First a copy with an unknown id, then the bare intent with no id; neither matches a
        // stored message.
        for (Intent open : new Intent[]{new Intent(intent).putExtra(Config.EXTRA_MESSAGE_ID, "9999"), intent}) {
            MessageDetailActivity activity = Robolectric.buildActivity(MessageDetailActivity.class, open).setup().get();
            // Waits for the loaders to finish, so an empty body means nothing was found rather
            // than still loading.
            waitUntil(() -> !activity.getSupportLoaderManager().hasRunningLoaders());
            assertEquals("", ((TextView) activity.findViewById(R.id.message_detail_body)).getText().toString());
        }
    }

    @Test
    public void deleteAsksTwiceOnlyForAnUnreadMessageThenDeletesOnTheServerAndLocally() throws Exception {
        MessageDetailActivity activity = openDetail("1004", "Got it, I will call the patient.");
        // opening it marked it read: only the last question comes
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        // Only the final confirmation comes, because opening the message marked it read.
        AlertDialog verify = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ok", verify.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The negative button cancels, and nothing is deleted yet.
        verify.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        ContentValues unread = new ContentValues();
        unread.put("status", 1);
        // Setting the stored status to 1 makes the next delete treat the message as unread.
        app.getContentResolver().update(MedTunnelContract.Messages.buildMessageUri("1004"), unread, null, null);
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        // For an unread message the first dialog is a list: item 0 cancels and item 1 goes on to
        // delete.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(first).clickOnItem(0);  // Cancel
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is still the list, so cancelling opened no confirmation.
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);  // Delete
        // Deleting an unread message needs both the list choice and the positive button of the
        // confirmation that follows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(activity::isFinishing);
        // The message is gone from the user's server mailbox as well as from the provider.
        for (JSONObject m : server.messages(ME, false)) assertFalse("1004".equals(m.getString("Id")));
        assertEquals(-1, status("1004"));
    }

    @Test
    public void rejectSendsTheChosenReasonAndCancelCancels() throws Exception {
        // Each case holds the id, the body, and the reason text the server log should hold.
        String[][] cases = {{"1003", "Blood panel report for the three of us.", "Not My Message"},
                {"1004", "Got it, I will call the patient.", "Spam"}};
        // item is both the case number and the reject list entry tapped: 1 for the first reason, 2
        // for the second, while 0 is cancel.
        for (int item = 1; item <= 2; item++) {
            String id = cases[item - 1][0];
            MessageDetailActivity activity = openDetail(id, cases[item - 1][1]);
            shadowOf(activity).clickMenuItem(R.id.action_reject);
            // Cancelling first must send nothing; the counts below would catch a stray reject.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);  // Cancel
            shadowOf(activity).clickMenuItem(R.id.action_reject);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
            waitUntil(activity::isFinishing);
            List<String> log = server.log(id);
            assertEquals(log.toString(), 1, count(log, "Rejected by " + ME + " (" + cases[item - 1][2] + ")"));
            // cases[2 - item] is the other case: item 1 reads cases[1] and item 2 reads cases[0],
            // so that reason must not appear.
            assertEquals(log.toString(), 0, count(log, "Rejected by " + ME + " (" + cases[2 - item][2] + ")"));
            // A rejected message is also removed locally.
            assertEquals(-1, status(id));
        }
    }

    // ---- attachments ----

    private MessageAttachmentsActivity openAttachments(String messageId) {
        // Only the message id is passed to the pager.
        return Robolectric.buildActivity(MessageAttachmentsActivity.class,
                new Intent(app, MessageAttachmentsActivity.class).putExtra(Config.EXTRA_MESSAGE_ID, messageId)).setup().get();
    }

    /** Waits until the page shows its preview (image) or its no-preview text. */
    private static View shownPage(Activity activity, int viewId) throws Exception {
        // The pager creates the page's view later, so the lookup may return null at first.
        waitUntil(() -> activity.findViewById(viewId) != null && activity.findViewById(viewId).getVisibility() == View.VISIBLE);
        return activity.findViewById(viewId);
    }

    private static byte[] seedFile(String name) throws Exception {
        // The stub server's seed files, compared byte for byte with what the app wrote.
        return Files.readAllBytes(new File("stubs/server", name).toPath());
    }

    @Test
    public void imagePageDownloadsOnceShowsThePictureSavesAndExports() throws Exception {
        String viewed = "Attachment xray.png viewed by " + ME;
        MessageAttachmentsActivity activity = openAttachments("1001");
        // An image page shows a WebView preview.
        WebView preview = (WebView) shownPage(activity, R.id.fragment_mao_image_preview);
        // The title gives the page number, the page count and the attachment name.
        assertEquals("1 of 1 (xray.png)", activity.getTitle().toString());
        // The picture is loaded inline as base64 data.
        assertTrue(shadowOf(preview).getLastLoadDataWithBaseURL().data.contains("data:image/png;base64,"));
        // The first open downloads the file and writes one view entry on the server.
        assertEquals(1, count(server.log("1001"), viewed));

        // the second time it comes from the cache
        MessageAttachmentsActivity again = openAttachments("1001");
        shownPage(again, R.id.fragment_mao_image_preview);
        // Reopening adds no view entry, so the second open fetched nothing from the server.
        assertEquals(1, count(server.log("1001"), viewed));

        // Select shows the attachment names, and picking one hides the list again.
        shadowOf(again).clickMenuItem(R.id.action_select);
        ListView names = again.findViewById(R.id.message_attachments_list);
        assertEquals(View.VISIBLE, names.getVisibility());
        assertEquals("xray.png", names.getAdapter().getItem(0));
        shadowOf(names).performItemClick(0);
        assertEquals(View.GONE, names.getVisibility());

        // Points the public directories at Robolectric's external storage, so the saved file can
        // be read back.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "1_xray.png");
        // The downloads folder is created here before saving.
        saved.getParentFile().mkdirs();
        shadowOf(again).clickMenuItem(R.id.action_save);
        assertArrayEquals(seedFile("xray.png"), Files.readAllBytes(saved.toPath()));
        // The toast names the saved file.
        assertEquals("File Saved to Downloads: 1_xray.png", ShadowToast.getTextOfLatestToast());

        // Deleted, so the export below has to write the file again, as its last check reads it.
        saved.delete();
        shadowOf(again).clickMenuItem(R.id.action_export);
        // Export starts a chooser whose wrapped intent is the share.
        Intent share = shadowOf(again).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share hands over a content uri from the app's provider, not a file path.
        assertEquals(Uri.parse("content://android.medtunnel.com.MT.provider/downloads/1_xray.png"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(seedFile("xray.png"), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void saveOnAPageSavesThatPagesFile() throws Exception {
        // A tiny bitmap is enough; sending it twice gives a two-page message.
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Sent straight through the interface singleton without the compose screen, then saved
        // into the provider so the pager can open it.
        Message sent = MedTunnelInterfaceAO.getInstance().sendMessage("201", "Two films", "bjones@northclinic", "", "",
                java.util.Arrays.asList(picture, picture));
        new MedTunnelDAO(app).saveMailboxMessages(Collections.singletonList(sent));
        MessageAttachmentsActivity activity = openAttachments(sent.messageId);
        shownPage(activity, R.id.fragment_mao_image_preview);
        // The server names the pictures file1.jpg and file2.jpg, and the first page is showing.
        assertEquals("1 of 2 (file1.jpg)", activity.getTitle().toString());
        // the pager has loaded the next page too
        waitUntil(() -> count(server.log(sent.messageId), "Attachment file2.jpg viewed by " + ME) == 1);

        // The pager has fetched the second page as well, yet Save below writes only the current
        // page's file.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // Downloads holds exactly one file, the first attachment's.
        assertArrayEquals(new String[]{sent.attachments[0].name}, downloads.list());
    }

    @Test
    public void pdfPageHasNoPreviewAndOffersAnExternalViewer() throws Exception {
        MessageAttachmentsActivity activity = openAttachments("1003");
        // A PDF gets the no-preview text instead of a WebView.
        TextView noPreview = (TextView) shownPage(activity, R.id.fragment_mao_no_preview_text);
        assertEquals("1 of 1 (report.pdf)", activity.getTitle().toString());
        assertTrue(noPreview.getText().toString(), noPreview.getText().toString().startsWith("No preview available for:\n"));
        // The text includes the downloaded copy's name, which appears only once the file has been
        // fetched.
        assertTrue(noPreview.getText().toString().contains("2_report.pdf"));

        // Tapping the text offers an outside viewer through a chooser.
        noPreview.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent carries the PDF type.
        assertEquals("application/pdf", view.getType());
        // The viewer gets a copy whose bytes match the seed file.
        File copy = new File(view.getData().getPath());
        assertArrayEquals(seedFile("report.pdf"), Files.readAllBytes(copy.toPath()));
        // back from the viewer, the copy in shared storage is removed
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertFalse(copy.exists());
    }

    @Test
    public void aMessageWithNoAttachmentsOpensAnEmptyPager() throws Exception {
        MessageAttachmentsActivity activity = openAttachments("1004");
        // With no attachments the pager still gets an adapter, and the title stays empty.
        waitUntil(() -> ((ViewPager) activity.findViewById(R.id.message_attachments_pager)).getAdapter() != null);
        assertEquals("", activity.getTitle().toString());
    }

    @Test
    public void aFailedDownloadShowsNoPreviewAndIsFetchedNextTime() throws Exception {
        server.reset();  // the session is gone: the server answers 401
        // With the session gone, the download fails.
        MessageAttachmentsActivity failed = openAttachments("1003");
        TextView noPreview = (TextView) shownPage(failed, R.id.fragment_mao_no_preview_text);
        // Without the copy's name in the text, the file was not fetched.
        assertFalse(noPreview.getText().toString().contains("2_report.pdf"));
        // tapping the text or export fetches nothing and opens nothing
        noPreview.performClick();
        shadowOf(failed).clickMenuItem(R.id.action_export);
        // Neither the tap nor export started any activity.
        assertNull(shadowOf(failed).getNextStartedActivity());

        // Logs in again so the server accepts the next download.
        MedTunnelInterfaceAO.getInstance().InitializeInstance(app, ME, "alpha1", false);
        noPreview = (TextView) shownPage(openAttachments("1003"), R.id.fragment_mao_no_preview_text);
        // A failed download is not cached, so the next open fetches the file and names it.
        assertTrue(noPreview.getText().toString().contains("2_report.pdf"));
    }
}
