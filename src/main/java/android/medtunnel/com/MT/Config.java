/*
 * Holds the app-wide constants: interface identifiers, cache directory names, image size limits,
 * Intent extra keys, shared-preference keys and a polling interval. It also has one helper that
 * reads the installed version code. Senders and receivers of an Intent must use the same EXTRA_
 * constant. For example, InboxActivity reads EXTRA_USER_ID from its launch Intent and writes
 * EXTRA_MAILBOX_ID for MessageNewActivity and for InboxListFragment arguments.
 */
package android.medtunnel.com.MT;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class Config {

    /* Communications */
    public final static String MEDTUNNEL_INTERFACE_LOCATION_ID = "YOUR_LOCATION_ID";
    public final static String MEDTUNNEL_INTERFACE_APPLICATION_ID = "YOUR_APPLICATION_ID";
    public final static Boolean MEDTUNNEL_INTERFACE_USE_HTTP = Boolean.FALSE;
    public final static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /* Files */
    public final static String DIR_ATTACHMENT_CACHE = "attachmentsCache";
    public final static String DIR_ATTACHMENT_PRESEND_CACHE = "attachmentsPreSendCache";

    /* Image settings */
    public static int IMAGE_MAX_WIDTH = 1600;
    public static int IMAGE_MAX_HEIGHT = 1600;

    /* Intent extras */
    public final static String EXTRA_LAUNCH_FROM_NOTIFICATION = "extraLaunchFromNotification";
    /**
     * InboxActivity reads EXTRA_USER_ID and uses EXTRA_MAILBOX_ID both as an Intent extra and as a
     * fragment argument key.
     */
    public final static String EXTRA_USER_ID = "extraUserId";
    public final static String EXTRA_MAILBOX_ID = "extraMailboxId";

    public final static String EXTRA_RECIPIENTS = "extraRecipients";
    public final static String EXTRA_ATTACH_FLAG = "extraAttachFlag";

    public final static String EXTRA_MESSAGE_ID = "extraMessageId";
    public final static String EXTRA_MESSAGE_BODY = "extraMessageBody";
    public final static String EXTRA_MESSAGE_IMAGE_FILENAMES = "extraMessageImageFilenames";
    public final static String EXTRA_MESSAGE_RECIPIENTS = "extraMessageRecipients";
    public final static String EXTRA_MESSAGE_PATIENT_ID = "extraMessagePatientId";
    public final static String EXTRA_MESSAGE_PASSWORD = "extraMessagePassword";
    public final static String EXTRA_SORTED_IDS = "extraSortedIds";

    /* MT Liaison Service */
    public static long REFRESH_POLLING_SLEEP_TIME = 60000;

    /* SharedPrefs */
    public final static String SHAREDPREFS_FILE = "MedTunnelPrefsFile";

    /**
     * Keys inside the preferences file named by SHAREDPREFS_FILE.
     */
    public final static String PREFS_USERNAME = "username";
    public final static String PREFS_PASSWORD = "password";

    public final static String PREFS_GCM_REGISTRATION_ID = "gcmRegistrationId";
    public final static String PREFS_GCM_REGISTERED_APP_VERSION = "gcmRegisteredAppVersion";

    public final static String PREFS_MTLF_MESSAGE_ID = "mtlfMessageId";
    public final static String PREFS_MTLF_MAILBOX_ID = "mtlfMailboxId";

    /* Misc */
    public static int getAppVersion(Context context) {
        // Looks up the app's own package with flags 0, so a missing package is not expected. The
        // checked NameNotFoundException is rethrown unchecked, so callers need no try block.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
