/*
 * Drives a BaseTaskFragment inside a recording host activity under Robolectric and checks the
 * order of callbacks it reports: pre-execute, one progress event per percent, then post-execute or
 * cancelled. Each test adds the fragment through start(). It then pumps the main looper with
 * idleFor until an expected event is recorded or time runs out, because work queued on
 * Robolectric's main looper runs only when it is idled. The tests also check that callbacks reach
 * a recreated activity, and that cancelling or removing the fragment ends the run. A last test
 * checks that the log and recent adapters bind a log entry's date and event into their rows.
 */
package android.medtunnel.com.MT.tasks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.medtunnel.com.MT.MtTestRunner;
import android.medtunnel.com.MT.R;
import android.medtunnel.com.MT.StubServer;
import android.medtunnel.com.MT.io.MedTunnelInterfaceAO;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(MtTestRunner.class)
public class TasksTest {

    /** The caller's activity, recording what the task reports. */
    public static class Host extends FragmentActivity implements BaseTaskFragment.TaskCallbacks {
        /**
         * Callback names in call order; progress arrives as its decimal text, so a full run holds
         * "pre", "0" through "99", then the terminal name.
         */
        final List<String> events = new ArrayList<>();
        public void onPreExecute() { events.add("pre"); }
        public void onProgressUpdate(int percent) { events.add("" + percent); }
        public void onCancelled() { events.add("cancelled"); }
        public void onPostExecute() { events.add("post"); }
    }

    /**
     * setup() takes the activity through create, start and resume before any test runs; a later
     * recreate() changes the instance this controller returns.
     */
    private final ActivityController<Host> screen = Robolectric.buildActivity(Host.class).setup();
    /**
     * Not final because the rotation test repoints it at the recreated activity; start() and
     * idleFor read this field, so both then use the new host.
     */
    private Host host = screen.get();

    private BaseTaskFragment start() {
        BaseTaskFragment f = new BaseTaskFragment();
        // commitNow attaches the fragment synchronously under the tag "task", so the host is set
        // before the test goes on.
        host.getSupportFragmentManager().beginTransaction().add(f, "task").commitNow();
        return f;
    }

    private void idleFor(long millis, String until) throws InterruptedException {
        // Stops at the wall-clock deadline or once the named event is recorded, whichever comes
        // first; idleFor(1500, "post") gives a run about 1.5 s. On timeout it returns quietly and
        // leaves the failure to the assertions.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && !host.events.contains(until); ) {
            Thread.sleep(10);
            // Runs whatever is queued on the main looper, so callbacks posted there reach the
            // host.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void reportsPreExecuteProgressAndPostExecute() throws Exception {
        start();
        idleFor(20000, "post");
        // 102 events are one pre, 100 progress values 0 through 99 and one post; so index 1 holds
        // the first percent and index 100 the last.
        assertEquals(102, host.events.size());
        assertEquals("pre 0 99 post", host.events.get(0) + " " + host.events.get(1) + " " + host.events.get(100) + " " + host.events.get(101));
    }

    @Test
    public void aRotationKeepsItRunningForTheNewActivity() throws Exception {
        start();
        // Destroys and rebuilds the activity as a configuration change would, while the task is
        // still running.
        screen.recreate();
        host = screen.get();
        idleFor(20000, "post");
        // Only the last event is checked, because the new host's list holds just what arrived
        // after the switch.
        assertEquals("post", host.events.get(host.events.size() - 1));
    }

    @Test
    public void cancelAndDetachStopIt() throws Exception {
        // Cancels straight after adding; the wait ends when "cancelled" is recorded.
        start().cancelTask();
        idleFor(20000, "cancelled");
        assertEquals("cancelled", host.events.get(host.events.size() - 1));

        host.events.clear();
        BaseTaskFragment f = start();
        // Removing the fragment detaches it mid-run; after 1.5 s the list must still hold only the
        // "pre" from the start, so no progress or post reached the host.
        host.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
        idleFor(1500, "post");
        assertEquals(List.of("pre"), host.events);
    }

    @Test
    public void adaptersBindDateAndEvent() throws Exception {
        StubServer.fresh(); // the server client reads its base URL when first loaded, so the stand-in starts first
        // Logg is an inner class, so it is built through the client singleton's instance.
        MedTunnelInterfaceAO.Logg log = MedTunnelInterfaceAO.getInstance().new Logg();
        log.date = "01/02/2020 3:04 PM";
        log.event = "Viewed";
        FrameLayout parent = new FrameLayout(host);
        // A null recycled view makes the adapter build a fresh row for position 0.
        View row = new LogAdapter(host, R.layout.activity_message_log_entry, List.of(log)).getView(0, null, parent);
        assertEquals(log.date + " " + log.event, ((TextView) row.findViewById(R.id.dateLine)).getText() + " "
                + ((TextView) row.findViewById(R.id.eventLine)).getText());
        // RecentAdapter binds the same two fields into text views with their own ids in its own
        // layout.
        row = new RecentAdapter(host, R.layout.activity_invite_users_entry, List.of(log)).getView(0, null, parent);
        assertEquals(log.date + " " + log.event, ((TextView) row.findViewById(R.id.recentdateLine)).getText() + " "
                + ((TextView) row.findViewById(R.id.recenteventLine)).getText());
    }
}
