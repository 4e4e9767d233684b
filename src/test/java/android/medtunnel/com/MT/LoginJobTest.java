/*
 * Tests the login screen as a person uses it under Robolectric, against a server recreated before
 * each test. Most tests build LoginActivity, fill username, password and the remember switch, tap
 * the login button and wait for the background login to end before checking dialogs, started
 * activities, stored users and mailboxes, and shared preferences. The Play Services check is
 * controlled through ShadowGooglePlayServicesUtil.result, which is put back to SUCCESS after each
 * test. Other tests cover push token registration, a stopped server and the screen's links.
 */
package android.medtunnel.com.MT;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.medtunnel.com.MT.io.MedTunnelInterfaceAO;
import android.medtunnel.com.MT.provider.MedTunnelContract.Mailboxes;
import android.medtunnel.com.MT.provider.MedTunnelContract.Users;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;

import server.MessagingServer;

/** The login screen as a person uses it, against the stand-in messaging server. */
@RunWith(MtTestRunner.class)
public class LoginJobTest {
    private MessagingServer server;
    private Application app;
    /**
     * The app's preferences file, where remembered credentials and the push registration id are
     * checked.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = StubServer.fresh();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(Config.SHAREDPREFS_FILE, Context.MODE_PRIVATE);
    }

    @After
    public void playServicesBack() {
        // result is static, so a test setting SERVICE_MISSING would otherwise leave it in place
        // for later tests in the same run.
        ShadowGooglePlayServicesUtil.result = ConnectionResult.SUCCESS;
    }

    /** Opens the login screen, fills the form, taps Log in and waits until the login task is over. */
    private LoginActivity logIn(String username, String password, boolean remember) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_username)).setText(username);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        ((CompoundButton) activity.findViewById(R.id.login_remember_switch)).setChecked(remember);
        activity.findViewById(R.id.login_login_btn).performClick();
        // Idling first runs the click's posted work so the login task, if any, is queued before
        // the marker task below.
        shadowOf(getMainLooper()).idle();
        // the login task runs on AsyncTask's serial executor: a task queued after it ends after it
        CountDownLatch done = new CountDownLatch(1);
        // When validation or the Play Services check stops the login, nothing is queued ahead, so
        // the marker runs at once and the wait returns quickly.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(30, SECONDS));
        // Idling again delivers the task's result to the main thread, where dialogs are shown or
        // the inbox started.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private void assertOnlyDialog(int messageId) {
        // Checks the latest AlertDialog is showing with the given string as its message, that it
        // is the only dialog shown, and that no activity was started.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(messageId), shadowOf(dialog).getMessage().toString());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void goodCredentialsStoreTheUserAndMailboxesAndOpenTheInbox() throws Exception {
        LoginActivity activity = logIn("asmith@northclinic", "alpha1", false);

        Intent inbox = shadowOf(app).getNextStartedActivity();
        assertEquals(InboxActivity.class.getName(), inbox.getComponent().getClassName());
        // The inbox gets the logged-in user's id, 101 for this account.
        assertEquals("101", inbox.getStringExtra(Config.EXTRA_USER_ID));
        assertTrue(activity.isFinishing());
        try (Cursor user = app.getContentResolver().query(Users.buildUserUri("101"), null, null, null, null)) {
            assertTrue(user.moveToFirst());
            assertEquals("asmith", user.getString(user.getColumnIndexOrThrow(Users.USERNAME)));
        }
        try (Cursor boxes = app.getContentResolver().query(Mailboxes.CONTENT_URI,
                new String[]{Mailboxes.MAILBOX_ID}, null, null, Mailboxes.MAILBOX_PRIORITY)) {
            // Ordered by priority, the two mailboxes must come back as 201 then 202.
            assertEquals(2, boxes.getCount());
            boxes.moveToFirst();
            assertEquals("201", boxes.getString(0));
            boxes.moveToNext();
            assertEquals("202", boxes.getString(0));
        }
        // Remember was off, so no username is saved.
        assertFalse(prefs.contains(Config.PREFS_USERNAME));
    }

    @Test
    public void firstLoginRegistersForPushAndTheServerGetsTheToken() throws Exception {
        logIn("asmith@northclinic", "alpha1", false);

        // The empty default lets isEmpty catch a missing id; the server must hold that same token,
        // and the app version at registration is stored alongside.
        String saved = prefs.getString(Config.PREFS_GCM_REGISTRATION_ID, "");
        assertFalse(saved.isEmpty());
        assertEquals(saved, server.deviceToken("asmith@northclinic"));
        assertEquals(Config.getAppVersion(app), prefs.getInt(Config.PREFS_GCM_REGISTERED_APP_VERSION, 0));
    }

    @Test
    public void emptyUsernameShowsItsDialogAndSendsNothing() throws Exception {
        LoginActivity activity = logIn("", "alpha1", false);

        assertOnlyDialog(R.string.login_username_needed_subtext);
        assertFalse(MedTunnelInterfaceAO.getInstance().isInitialized());
        // No request is made: the client stays uninitialized and no fragment tagged task_fragment
        // is ever added.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("task_fragment"));
    }

    @Test
    public void emptyPasswordShowsItsDialogAndSendsNothing() throws Exception {
        logIn("asmith@northclinic", "", false);

        // a request with the empty password would have ended in the invalid-login dialog too
        assertOnlyDialog(R.string.login_pw_needed_subtext);
    }

    @Test
    public void wrongPasswordShowsTheInvalidLoginDialog() throws Exception {
        LoginActivity activity = logIn("asmith@northclinic", "wrong", false);

        assertOnlyDialog(R.string.login_invalid_subtext);
        // After a failure the login button is enabled again and the progress bar gone, so the user
        // can retry.
        assertTrue(activity.findViewById(R.id.login_login_btn).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.login_progress_bar).getVisibility());
    }

    @Test
    public void unreachableServerShowsTheNoInternetDialog() throws Exception {
        // The port is kept so finally restarts the server on it even if logIn throws.
        int port = server.port();
        server.stop();
        try {
            logIn("asmith@northclinic", "alpha1", false);
        } finally {
            server.start(port);
        }

        assertOnlyDialog(R.string.login_no_internet_subtext);
    }

    @Test
    public void rememberMeFillsTheFormNextTimeAndUncheckingClearsIt() throws Exception {
        logIn("asmith@northclinic", "alpha1", true);
        assertEquals("asmith@northclinic", prefs.getString(Config.PREFS_USERNAME, null));
        assertEquals("alpha1", prefs.getString(Config.PREFS_PASSWORD, null));

        // A new login screen must read the saved values into the form and show the switch checked.
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("asmith@northclinic", ((EditText) next.findViewById(R.id.login_username)).getText().toString());
        assertEquals("alpha1", ((EditText) next.findViewById(R.id.login_password)).getText().toString());
        CompoundButton remember = next.findViewById(R.id.login_remember_switch);
        assertTrue(remember.isChecked());

        // Unchecking alone, with no login, removes both saved keys.
        remember.setChecked(false);
        assertFalse(prefs.contains(Config.PREFS_USERNAME));
        assertFalse(prefs.contains(Config.PREFS_PASSWORD));
    }

    @Test
    public void withoutPlayServicesTheLoginIsCancelledWithTheHostsDialog() throws Exception {
        // Missing Play Services stops the login: a dialog shows, no activity starts, no task
        // fragment exists and the client stays uninitialized.
        ShadowGooglePlayServicesUtil.result = ConnectionResult.SERVICE_MISSING;

        LoginActivity activity = logIn("asmith@northclinic", "alpha1", false);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("task_fragment"));
        assertFalse(MedTunnelInterfaceAO.getInstance().isInitialized());
    }

    @Test
    public void linksOpenTheBrowserOrTheWebViewAndHomeReturnsToTheForm() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The three link buttons pair by index with their URL strings; each must start a VIEW
        // intent with that URL.
        int[] browserLinks = {R.id.login_signup_btn, R.id.login_what_is_btn, R.id.login_forgot_password};
        int[] urls = {R.string.login_signup_URL, R.string.login_whatis_URL, R.string.login_forgot_pw_URL};
        for (int i = 0; i < browserLinks.length; i++) {
            activity.findViewById(browserLinks[i]).performClick();
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(app.getString(urls[i]), browser.getDataString());
        }

        WebView web = activity.findViewById(R.id.webView1);
        // Terms and the portal search load in the embedded WebView instead, showing WebFrame and
        // hiding logFrame; HomeButton swaps them back.
        activity.findViewById(R.id.login_terms_btn).performClick();
        assertEquals("http://www.provider.example/terms", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.WebFrame).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.logFrame).getVisibility());

        activity.findViewById(R.id.HomeButton).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.WebFrame).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logFrame).getVisibility());

        activity.findViewById(R.id.login_search_btn).performClick();
        assertEquals("https://portal.provider.example/", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.WebFrame).getVisibility());
    }
}
