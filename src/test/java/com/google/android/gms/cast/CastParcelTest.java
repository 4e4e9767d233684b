/*
 * Writes parcels by hand in the header-per-field layout and reads them back through the creators.
 * Each field is an int header with the payload size in its upper 16 bits and the field id in its
 * lower 16. Strings, arrays and nested objects instead put 0xFFFF above the id and follow with an
 * explicit length int. All helpers append to the one Parcel p at its current position, and read()
 * rewinds to 0 before parsing, so a test building a second object first resets the position. The
 * last test checks that the static m overloads pass each call to the object they are given.
 */
package com.google.android.gms.cast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.medtunnel.com.MT.MtTestRunner;
import android.os.Parcel;
import android.view.Display;

import androidx.work.impl.background.systemjob.SystemJobService;
import androidx.work.impl.foreground.SystemForegroundService;

import com.google.android.gms.analytics.AnalyticsJobService;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.internal.zzbbm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;

/** The creators read parcels in the header-per-field form; the forwarders pass calls on. */
@RunWith(MtTestRunner.class)
public class CastParcelTest {
    /**
     * Shared buffer for every helper; tests rewind it and write over earlier objects.
     */
    private final Parcel p = Parcel.obtain();

    /** Starts a value sized by the 0xFFFF form; returns its start for end(). */
    private int begin(int id) {
        // 0xFFFF in the upper half tells the reader the size follows as its own int; the 0 is a
        // placeholder that end() patches.
        p.writeInt(0xFFFF0000 | id);
        p.writeInt(0);
        // The returned position lies just past the length slot, so that slot sits at start - 4.
        return p.dataPosition();
    }

    private void end(int start) {
        // Patches in the byte count since start: a lone int field is 8 bytes, header plus value,
        // so 8 is written at start - 4, then the position is restored for further writes.
        int at = p.dataPosition();
        p.setDataPosition(start - 4);
        p.writeInt(at - start);
        p.setDataPosition(at);
    }

    /**
     * Fixed-size field: i(3, 1) writes 0x00040003, then 1.
     */
    private void i(int id, int v) { p.writeInt(4 << 16 | id); p.writeInt(v); }
    /**
     * Longs and doubles both take 8 bytes, so they share the size-8 header.
     */
    private void l(int id, long v) { p.writeInt(8 << 16 | id); p.writeLong(v); }
    private void d(int id, double v) { p.writeInt(8 << 16 | id); p.writeDouble(v); }
    /**
     * Variable-length values use the 0xFFFF form around Parcel's own string encoding.
     */
    private void s(int id, String v) { int at = begin(id); p.writeString(v); end(at); }
    private void la(int id, long... v) { int at = begin(id); p.writeLongArray(v); end(at); }
    /**
     * A field holding a nested object with no fields: the inner object's length is patched to 0 at
     * once.
     */
    private void empty(int id) { int at = begin(id); end(begin(20293)); end(at); }

    private Object read(android.os.Parcelable.Creator<?> creator) {
        // Rewinds because writing left the position at the end of the data.
        p.setDataPosition(0);
        return creator.createFromParcel(p);
    }

    private void queueItem(int k) {
        int at = begin(20293);
        // Id 3 is written twice and id 77 is unknown; field3 ending up as k shows the later value
        // wins and the unknown field is skipped.
        s(9, "q" + k); i(3, 1); i(77, -1); i(3, k); d(5, 5.5); d(6, 6.5); d(7, 7.5); la(8, 8, k);
        // Field 2 is an empty nested object; field 4 set to 1 reads back as true.
        empty(2); i(4, 1);
        end(at);
    }

    @Test
    public void mediaQueueItemAndTrackAndZzbl() {
        queueItem(3);
        MediaQueueItem q = (MediaQueueItem) read(new zzai());
        assertNotNull(q.field2);
        assertEquals("3 true 5.5 6.5 7.5 q3", q.field3 + " " + q.field4 + " " + q.field5 + " " + q.field6 + " " + q.field7 + " " + q.field9);
        // The long array keeps its written length and order.
        assertArrayEquals(new long[] {8, 3}, q.field8);

        // Rewinds so the next object overwrites the queue item's bytes.
        p.setDataPosition(0);
        int at = begin(20293);
        // Ids are written in descending order plus an unknown 42, so the reader must look fields
        // up by id and skip others.
        s(9, "s9"); i(8, 8); s(7, "s7"); s(6, "s6"); s(5, "s5"); s(4, "s4"); i(3, 3); l(2, 2); s(42, "skip");
        end(at);
        MediaTrack t = (MediaTrack) read(new zzak());
        assertEquals("2 3 s4 s5 s6 s7 8 s9", t.field2 + " " + t.field3 + " " + t.field4 + " " + t.field5 + " "
                + t.field6 + " " + t.field7 + " " + t.field8 + " " + t.field9);

        p.setDataPosition(0);
        at = begin(20293);
        i(4, 4); s(5, "s5"); i(3, 3); s(2, "s2");
        end(at);
        zzbl z = (zzbl) read(new zzbm());
        assertEquals("s2 3 4 s5", z.field2 + " " + z.field3 + " " + z.field4 + " " + z.field5);
    }

    @Test
    public void mediaStatus() {
        int at = begin(20293);
        // Each field carries its own id as its value, so the expected text lists the ids; the long
        // and double fields below do the same, while 11 and 18 are set to 1 and read as true.
        for (int id : new int[] {4, 6, 7, 13, 14, 16}) i(id, id);
        for (int id : new int[] {3, 8, 9}) l(id, id);
        d(5, 5); d(10, 10); i(11, 1); i(18, 1); la(12, 12); s(15, "s15");
        empty(19); empty(20); empty(2);
        // Field 17 is a list: a count of 2, then each item preceded by an int 1.
        int list = begin(17); p.writeInt(2); p.writeInt(1); queueItem(1); p.writeInt(1); queueItem(2); end(list);
        end(at);
        MediaStatus m = (MediaStatus) read(new zzaj());
        assertEquals("3 4 5.0 6 7 8 9 10.0 true 13 14 s15 16 true", m.field3 + " " + m.field4 + " " + m.field5 + " "
                + m.field6 + " " + m.field7 + " " + m.field8 + " " + m.field9 + " " + m.field10 + " " + m.field11 + " "
                + m.field13 + " " + m.field14 + " " + m.field15 + " " + m.field16 + " " + m.field18);
        assertArrayEquals(new long[] {12}, m.field12);
        // Empty nested objects still yield non-null values.
        assertTrue(m.field2 != null && m.field19 != null && m.field20 != null);
        // List items keep their written order.
        assertEquals("q1 q2", m.field17.get(0).field9 + " " + m.field17.get(1).field9);
    }

    @Test
    public void wrongEndIsRejectedAndArraysAreSized() {
        int at = begin(20293);
        i(3, 3); s(2, "s2");
        end(at);
        // Overwrites the outer length with 12, shorter than the two fields written, so the
        // declared end no longer matches where reading stops and parsing must throw.
        p.setDataPosition(at - 4);
        p.writeInt(12);
        p.setDataPosition(0);
        assertThrows(SafeParcelReader.ParseException.class, () -> new zzbm().createFromParcel(p));
        // newArray only has to give an array of the asked length.
        assertEquals(3, ((MediaQueueItem[]) new zzai().newArray(3)).length);
        assertEquals(4, ((MediaStatus[]) new zzaj().newArray(4)).length);
        assertEquals(5, ((MediaTrack[]) new zzak().newArray(5)).length);
        assertEquals(2, ((zzbl[]) new zzbm().newArray(2)).length);
    }

    @Test
    public void forwardersCallTheGivenObject() {
        Context app = RuntimeEnvironment.getApplication();
        Display display = app.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        CastPresentation presentation = new CastPresentation(app, display);
        // The presentation's window comes back as the very same object.
        assertSame(presentation.getWindow(), zzr$$ExternalSyntheticApiModelOutline0.m(presentation));

        CastRemoteDisplayLocalService cast = Robolectric.buildService(CastRemoteDisplayLocalService.class).create().get();
        assertSame(cast.getSystemService(AlarmManager.class), zzr$$ExternalSyntheticApiModelOutline0.m(cast, AlarmManager.class));

        zzbbm view = new zzbbm(app);
        // The four arguments become start, top, end and bottom padding in that order.
        zzr$$ExternalSyntheticApiModelOutline0.m(view, 1, 2, 3, 4);
        assertEquals("1 2 3 4", view.getPaddingStart() + " " + view.getPaddingTop() + " " + view.getPaddingEnd() + " " + view.getPaddingBottom());

        AnalyticsJobService analytics = Robolectric.buildService(AnalyticsJobService.class).get();
        // Finishes the job with the flag as the reschedule request; the shadow records both.
        zzr$$ExternalSyntheticApiModelOutline0.m(analytics, null, true);
        ShadowJobService shadow = (ShadowJobService) shadowOf(analytics);
        assertTrue(shadow.getIsJobFinished() && shadow.getIsRescheduleNeeded());
        // With an int, m stops the service with that start id.
        zzr$$ExternalSyntheticApiModelOutline0.m(analytics, 5);
        assertEquals(5, shadow.getStopSelfResultId());

        SystemJobService job = Robolectric.buildService(SystemJobService.class).get();
        zzr$$ExternalSyntheticApiModelOutline0.m(job, null, false);
        assertTrue(((ShadowJobService) shadowOf(job)).getIsJobFinished());
        // m_2 and m both return the application context for the job service.
        assertSame(app, zzr$$ExternalSyntheticApiModelOutline0.m_2(job));
        assertSame(app, zzr$$ExternalSyntheticApiModelOutline0.m(job));

        SystemForegroundService fg = Robolectric.buildService(SystemForegroundService.class).get();
        Notification n = new Notification.Builder(app, "c").build();
        // Starts the service in the foreground with id 9 and notification n.
        zzr$$ExternalSyntheticApiModelOutline0.m(fg, 9, n, 0);
        assertSame(n, shadowOf(fg).getLastForegroundNotification());
        assertEquals(9, shadowOf(fg).getLastForegroundNotificationId());

        Expanded ex = Robolectric.buildActivity(Expanded.class).get();
        // Expanded overrides setImmersive to record the flag m passes in.
        zzr$$ExternalSyntheticApiModelOutline0.m(ex, true);
        assertTrue(ex.immersive);
    }

    /** The caller's controller activity, recording the immersive flag it is handed. */
    public static class Expanded extends ExpandedControllerActivity {
        /**
         * False until setImmersive runs; only the override sets it.
         */
        boolean immersive;

        @Override
        public void setImmersive(boolean i) {
            immersive = i;
        }
    }
}
