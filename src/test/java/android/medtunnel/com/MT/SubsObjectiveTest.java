/*
 * Exercises the helpers of subs_objective against a bare Activity: its dialog builders, Base64 and
 * zero-padding helpers, random range, file-length lookup and URL bitmap loader. Dialogs are read
 * through ShadowAlertDialog after idling the main looper. Every dialog callback adds to one list,
 * so the final assertion checks the order of all reported choices together. The network test
 * serves a generated PNG from a local HttpServer, and the file test writes into the emulated
 * Downloads folder.
 */
package android.medtunnel.com.MT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(MtTestRunner.class)
public class SubsObjectiveTest {
    /**
     * A bare Activity, set up through Robolectric, gives the dialogs a context to show in.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final subs_objective so = new subs_objective(activity);

    /**
     * Idles the main looper first, so a dialog shown by a posted action is already the latest one.
     */
    private static AlertDialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Checks the positive button's label before clicking it, then idles the looper so the click's
     * callback runs before the next assertion.
     */
    private static void press(AlertDialog d, String label) {
        assertEquals(label, d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogsShowTheirChoicesAndReportThem() {
        List<String> got = new ArrayList<>();
        // The action sheet lists Cancel before the given choices, so Delete is item 1 and clicking
        // it reports "1".
        so.multiActionSheetARC("Title", null, null, null, List.of("Delete"), activity, got::add);
        assertEquals("Cancel,Delete", TextUtils.join(",", shadowOf(latest()).getItems()));
        shadowOf(latest()).clickOnItem(1);

        // Here the cancel label Back takes item 0, so Wrong at index 2 reports "2"; the message
        // appears in a custom title view.
        so.multiAlertARC("Reject", "Why?", "Back", List.of("Spam", "Wrong"), activity, got::add);
        AlertDialog multi = latest();
        assertEquals("Why?", ((TextView) shadowOf(multi).getCustomTitleView()).getText().toString());
        assertEquals("Back,Spam,Wrong", TextUtils.join(",", shadowOf(multi).getItems()));
        shadowOf(multi).clickOnItem(2);

        // With no button label given, the single button reads OK and reports "OK".
        so.quickalert("Note", "Saved", null, activity, got::add);
        assertEquals("Saved", shadowOf(latest()).getMessage().toString());
        press(latest(), "OK");

        // The positive Ok button reports "1", and Cancel sits on the negative button.
        so.verifyAlert("Delete?", "Sure?", "Ok", "Cancel", activity, got::add);
        assertEquals("Cancel", latest().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(latest(), "Ok");
        assertEquals(List.of("1", "2", "OK", "1"), got);
    }

    @Test
    public void base64PaddingAndRandomRange() {
        // Two bytes encode to three characters plus one "=" of padding; trim drops any trailing
        // line break the encoder adds.
        assertEquals("aGk=", subs_objective.encodeBase64WithData("hi".getBytes()).trim());
        assertEquals("hi", new String(so.decodeBase64WithString("aGk=")));
        // Pads on the left with zeros to width 3.
        assertEquals("007", subs_objective.padNumberString("7", 3));
        Set<Integer> seen = new HashSet<>();
        // Over 200 draws, seeing exactly {3, 4} shows the lower bound 3 is included and the upper
        // bound 5 is not.
        for (int i = 0; i < 200; i++) {
            seen.add(so.randomNumberInRange(3, 5));
        }
        assertEquals(Set.of(3, 4), seen);
    }

    @Test
    public void getFileLenFindsABareNameInTheDownloadsFolder() throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "len.txt"))) {
            out.write(new byte[5]);
        }
        // With flag 0 a bare name is looked up in the Downloads folder; with flag 1 the full path
        // is used as given.
        assertEquals(5, subs_objective.getFileLen("len.txt", (char) 0));
        assertEquals(5, subs_objective.getFileLen(new File(dir, "len.txt").getPath(), (char) 1));
    }

    @Test
    public void loadURLHandsOnTheFetchedBitmap() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 2x3 PNG, so the decoded size shows the image bytes arrived whole.
        ImageIO.write(new BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        // Bound to loopback on a free port, so the test needs no outside network.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();
        try {
            LinkedBlockingQueue<Bitmap> got = new LinkedBlockingQueue<>();
            so.loadURL("http://127.0.0.1:" + server.getAddress().getPort() + "/a.png", true, got::add);
            // The bitmap is handed to the callback asynchronously, so the queue waits up to 20
            // seconds; null means nothing arrived.
            Bitmap b = got.poll(20, TimeUnit.SECONDS);
            assertNotNull(b);
            assertTrue(b.getWidth() == 2 && b.getHeight() == 3);
        } finally {
            server.stop(0);
        }
    }
}
