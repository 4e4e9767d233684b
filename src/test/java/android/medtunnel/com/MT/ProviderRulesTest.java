/*
 * Checks the content provider's message queries after two mailboxes, 201 and 202, are fetched from
 * the MessagingServer and stored through MedTunnelDAO. The ids helper reads only the messageId
 * column through the ContentResolver, so each assertion compares a list of ids. Top-level URIs
 * select one message per thread for each mailbox and direction. The unread parameter filters by
 * read status on both the plain messages URI and the top-level URIs.
 */
package android.medtunnel.com.MT;

import static android.medtunnel.com.MT.InboxJobsTest.app;
import static android.medtunnel.com.MT.InboxJobsTest.login;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.medtunnel.com.MT.io.MedTunnelInterfaceAO;
import android.medtunnel.com.MT.model.Message;
import android.medtunnel.com.MT.provider.MedTunnelContract;
import android.medtunnel.com.MT.provider.MedTunnelDAO;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/** The provider's rules the inbox and thread lists rest on, over messages fetched from the stand-in. */
@RunWith(MtTestRunner.class)
public class ProviderRulesTest {
    /**
     * Built on the application context when the test instance is created; its writes are what the
     * provider queries below read back.
     */
    private final MedTunnelDAO dao = new MedTunnelDAO(app());

    @Before
    public void setUp() throws Exception {
        StubServer.fresh();
        login("asmith@northclinic", "alpha1");
        MedTunnelInterfaceAO ao = MedTunnelInterfaceAO.getInstance();
        // Both mailboxes are stored so the top-level URIs can be seen leaving out the other
        // mailbox's message 1005.
        dao.saveMailboxMessages(ao.getAllMailboxMessages("201", "0"));
        dao.saveMailboxMessages(ao.getAllMailboxMessages("202", "0"));
    }

    private static List<String> ids(Uri uri) {
        // Sorted by messageId so the printed list has a fixed order to compare.
        Cursor c = app().getContentResolver().query(uri, new String[] {"messageId"}, null, null, "messageId");
        List<String> ids = new ArrayList<>();
        while (c.moveToNext()) {
            ids.add(c.getString(0));
        }
        c.close();
        return ids;
    }

    private static Uri topLevel(String mailboxId, boolean sent) {
        return MedTunnelContract.Messages.buildTopLevelMessagesUri(mailboxId, sent);
    }

    private static Uri unread(Uri uri) {
        return MedTunnelContract.addUnreadMessagesOnlyParameter(uri);
    }

    @Test
    public void threadViewsHoldTheNumericallyHighestMessageOfEachGroupPerMailboxAndDirection() throws Exception {
        // an older message of the bjones thread whose id sorts after 1001 as text
        Message older = MedTunnelInterfaceAO.getInstance().getMailboxMessages("201", "0").get(0);
        // The same message saved again under a lower id. The view must still pick 1001 for that
        // thread, because 999 is below 1001 as a number.
        older.messageId = "999";
        List<Message> one = new ArrayList<>();
        one.add(older);
        dao.saveMailboxMessages(one);

        // The received and sent views of mailbox 201 are kept apart: 1002 tops only the sent side,
        // and mailbox 202 shows only its own 1005.
        assertEquals("[1001, 1004]", ids(topLevel("201", false)).toString());
        assertEquals("[1002]", ids(topLevel("201", true)).toString());
        assertEquals("[1005]", ids(topLevel("202", false)).toString());

        dao.deleteMailboxMessage("1004", "201");  // the group's previous message takes its place
        // Once 1004 is gone, 1003 is the highest message left in its group and becomes the group's
        // top-level row.
        assertEquals("[1001, 1003]", ids(topLevel("201", false)).toString());
    }

    @Test
    public void unreadFilterKeepsMessagesBelowReadOnMessagesAndViews() {
        // Across both mailboxes the unread seeded messages are 1003, 1004 and 1005. On the
        // received top-level view of 201, only 1004 is both a thread top and unread, and the sent
        // view has none.
        assertEquals("[1003, 1004, 1005]", ids(unread(MedTunnelContract.Messages.CONTENT_URI)).toString());
        assertEquals("[1004]", ids(unread(topLevel("201", false))).toString());
        assertEquals("[]", ids(unread(topLevel("201", true))).toString());

        // After 1004 is marked read the unread view is empty, while the unfiltered view still
        // lists it; the filter never changes which message tops a thread.
        dao.updateMessageStatusRead("1004");
        assertEquals("[]", ids(unread(topLevel("201", false))).toString());
        assertEquals("[1001, 1004]", ids(topLevel("201", false)).toString());
    }
}
