package android.medtunnel.com.MT.util;

import android.text.TextUtils;
import android.util.Log;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Converts the server's message dates to milliseconds and formats stored timestamps for the
 * message lists. Dates are read and shown in the device's time zone.
 */
public class MedTunnelDateUtils {
    private static final String TAG = "MedTunnelDateUtils";

    /**
     * Reads a DateReceived value such as "2026-12-01T09:30:00" as local time; anything after the
     * seconds is ignored. Returns 0 when the value can't be read.
     */
    public static long convertDateReceivedToMilliseconds(String dateReceived) {
        if (TextUtils.isEmpty(dateReceived)) {
            return 0L;
        }

        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        parser.setLenient(false);
        Date date = parser.parse(dateReceived, new ParsePosition(0));
        if (date == null) {
            Log.d(TAG, "Unreadable date: " + dateReceived);
            return 0L;
        }
        return date.getTime();
    }

    /**
     * Inbox rows show the time of day for today's messages and the date for older ones.
     */
    public static String timestampToStringInbox(long timestamp) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timestamp);

        boolean isToday = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        String pattern = isToday ? "h:mm a" : "MM/dd/yy";
        return new SimpleDateFormat(pattern).format(new Date(timestamp));
    }

    /**
     * Thread rows and the message detail show both the date and the time.
     */
    public static String timestampToStringMessageThread(long timestamp) {
        return new SimpleDateFormat("MM/dd/yyyy h:mm a").format(new Date(timestamp));
    }
}
