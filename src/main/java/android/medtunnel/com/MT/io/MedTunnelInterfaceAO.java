/*
 * Wraps the messaging server's HTTP API in one shared, stateful client that logs in, keeps a
 * session token and turns JSON replies into Mailbox, Message, User and Attachment objects. A
 * caller first fills in credentials through InitializeInstance or PreInitializeInstance. After
 * that, the public getters pass through tryLogin, which runs _Login again when no token is held or
 * when a remembered session has aged past the relogin interval. Requests are built as query
 * strings and sent with the token in an Authorization header. Each reply is checked first for HTTP
 * status and then for its ReturnCode field, and only a SUCCESS reply has its Data field parsed.
 * Failures reach callers as MtiResult values, either returned or wrapped in MtiResultException.
 */
package android.medtunnel.com.MT.io;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.medtunnel.com.MT.Config;
import android.medtunnel.com.MT.model.Attachment;
import android.medtunnel.com.MT.model.Mailbox;
import android.medtunnel.com.MT.model.Message;
import android.medtunnel.com.MT.model.User;
import android.medtunnel.com.MT.util.HttpSend;
import android.medtunnel.com.MT.util.MedTunnelDateUtils;
import android.medtunnel.com.MT.util.UIUtils;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton for MedTunnel commands
 *
 * Implements all the program-relevant aspects of the MedTunnel api.
 */
public class MedTunnelInterfaceAO {
    private static final String TAG = "MedTunnelInterfaceAO";
    /**
     * Lazily created by getInstance and never replaced, so every caller shares one token, one set
     * of credentials and one message cache.
     */
    private static MedTunnelInterfaceAO mInstance = null;

    /**
     * The base address comes from the "medtunnel.server" system property, falling back to the
     * built-in default. Every endpoint constant below is concatenated from it once, when the class
     * initializes, so the property must be set before this class is first touched to have any
     * effect.
     */
    private static final String MEDTUNNEL_SERVER          = System.getProperty("medtunnel.server", "https://server.messaging.example");
    private static final String LOGIN_ENDPOINT            = MEDTUNNEL_SERVER +  "/MedTunnelSvc/api/Authenticate/Login";
    private static final String GET_RECENTS_ENDPOINT      = MEDTUNNEL_SERVER +  "/MedTunnelSvc/api/User/GetRecentRecipients";
    private static final String GET_SEARCH_ENDPOINT       = MEDTUNNEL_SERVER +  "/MedTunnelSvc/api/User/SearchAccounts";
    private static final String USER_ENDPOINT             = MEDTUNNEL_SERVER +  "/MedTunnelSvc/api/User";
    private static final String GET_MAILBOXES_ENDPOINT    = MEDTUNNEL_SERVER +  "/MedTunnelSvc/api/User/GetMailboxes";
    private static final String GET_MAILBOX_MESSAGES_ENDPOINT =               MEDTUNNEL_SERVER +  "/MedTunnelMsg/api/Message/GetMailboxMessages";
    private static final String GET_MAILBOX_SENT_MESSAGES_ENDPOINT =          MEDTUNNEL_SERVER +  "/MedTunnelMsg/api/Message/GetMailboxSentMessages";
    private static final String DELETE_MESSAGE_ENDPOINT =  MEDTUNNEL_SERVER +  "/MedTunnelMsg/api/Message/DeleteMessage";
    private static final String VIEW_ATTACHMENT_ENDPOINT  = MEDTUNNEL_SERVER +  "/MedTunnelMsg/api/Message/ViewAttachment";
    private static final String SEND_MESSAGE_ENDPOINT     = MEDTUNNEL_SERVER +  "/MedTunnelMsg/api/Message/post";
    private static final String SEND_PUSH_TOKEN_ENDPOINT  = MEDTUNNEL_SERVER +  "/MedTunnelSvc/api/User/UpdateToken";
    private static final String MARK_READ_ENDPOINT  = MEDTUNNEL_SERVER +  "/MedTunnelMsg/api/Message/MarkMessageAsRead";
    private static final String REJECT_MESSAGE_ENDPOINT  = MEDTUNNEL_SERVER +  "/MedTunnelMsg/api/Message/UpdateMessageFlag";
    private static final String GET_LOG_ENDPOINT = MEDTUNNEL_SERVER + "/MedTunnelMsg/api/Message/GetMessageLog";

    // number of minutes MedTunnel will allow a session to live
    private static final int SESSION_EXPIRATION_IN_MINUTES = 10;

    // program will try to re-log in if it must perform a server query after this many milliseconds (7 minutes)
    private static final int RELOGIN_INTERVAL_MILLIS = 1000 * 60 * (SESSION_EXPIRATION_IN_MINUTES - 3);

    /**
     * Synchronized so that two threads calling this at the same moment cannot each construct a
     * separate instance.
     */
    public static synchronized MedTunnelInterfaceAO getInstance() {
        if (mInstance == null) {
            mInstance = new MedTunnelInterfaceAO();
        }

        return mInstance;
    }

    /**
     * True only while an application context is held and a login id is non-empty. That holds after
     * a successful InitializeInstance or after PreInitializeInstance; logout or a failed
     * InitializeInstance makes it false again.
     */
    public boolean isInitialized() {
        return mContext != null && !TextUtils.isEmpty(mMedtunnelId);
    }

    public String getUserId() { return mUserId; }
    public String getMedTunnelId() { return mLoggedInMedTunnelId; }
    public String getFullName() { return mLoggedInFullUsername; }
    public User.UserType getUserType() { return mUserType; }

    /**
     * Builds the canonical key for a conversation: the recipient ids plus the logged-in user's id,
     * each appearing once, sorted and comma-joined. For example, with the user logged in as
     * carl@z, the input " bob@x, amy@y" becomes "amy@y,bob@x,carl@z". handleMessageDataObj builds
     * sortedGroupIds in the same comma-joined sorted form.
     */
    public String getSortedGroupIdsFromRecipients(String ids) {
        // Removing every run of whitespace first means "a@x, b@y" and "a@x,b@y" split into the
        // same ids and give the same key.
        ids = ids.replaceAll("\\s+","");
        List<String> recipientList = new ArrayList<String>(Arrays.asList(ids.split(",")));

        // add the logged in user if they're not already in the recipients
        if (!recipientList.contains(mLoggedInMedTunnelId)) {
            recipientList.add(mLoggedInMedTunnelId);
        }

        if (recipientList.size() > 0) {
            // When no one is logged in, the id added above is null. Nulls are dropped before
            // sorting because Collections.sort would throw a NullPointerException when it compares
            // a null element.
            recipientList.removeAll(Collections.singleton(null));

            Collections.sort(recipientList);
        }
        return TextUtils.join(",", recipientList);
    }

    // reset the instance
    public void logout() {
        // Drops the session token and every credential, so isInitialized turns false and a later
        // getter has no stored token to reuse.
        mToken = null;
        mUserId = null;
        mLoggedInMedTunnelId = null;
        mLoggedInFullUsername = null;
        mMedtunnelId = null;
        mPassword = null;
        mRememberLogin = false;
        mContext = null;
    }

    /**
     * Perform the initial Login and initialize the singleton
     *
     * Checks credentials using the MedTunnel api and initializes the singleton based on the response
     *
     * @param context application context (e.g. "getApplicationContext()")
     * @param medtunnelId
     * @param password
     * @param rememberPassword
     * @return one of the MtiResults containing the summary the results
     */
    public MtiResult InitializeInstance(Context context, final String medtunnelId, final String password, final boolean rememberPassword) {
        // always start from scratch when initializing
        mToken = null;
        // The token is cleared above, so the tryLogin inside any later call cannot reuse a session
        // that belonged to a previous user.
        mLoggedInMedTunnelId = null;
        mLoggedInFullUsername = null;
        mMedtunnelId = medtunnelId;
        mPassword = password;
        mRememberLogin = rememberPassword;
        // Only the application context is kept, so holding it in this long-lived singleton does
        // not pin an Activity in memory.
        mContext = context.getApplicationContext();

        // Runs the remote login synchronously on the calling thread, so this method blocks for a
        // full network round trip plus the follow-up user lookup.
        MtiResult initializaitonSumamry = _Login();

        // On any failure the credentials and the context are wiped, which makes isInitialized
        // false and stops tryLogin from retrying with credentials that were rejected.
        if (initializaitonSumamry != MtiResult.SUCCESS) {
            mMedtunnelId = null;
            mPassword = null;
            mRememberLogin = false;
            mToken = null;
            mContext = null;
        }

        return initializaitonSumamry;
    }

    /**
     * Checks if there are credentials stored in shared preferences. If so,
     * initializes the singleton with them. Does not perform a remote login so can run much more quickly and does not
     * need to be made offthread. However, if a login is attempted before the credentials are
     * checked against the server the login may fail.
     *
     * @param context application context (e.g. "getApplicationContext()")
     * @return SUCCESS or UNKNOWN_ERROR (if there are no stored credentials)
     */
    public MtiResult PreInitializeInstance(Context context) {
        // Reads the preferences file named "MedTunnelPrefsFile"; only the presence of the
        // "username" key decides whether saved credentials exist.
        SharedPreferences prefs = context.getSharedPreferences("MedTunnelPrefsFile", Context.MODE_PRIVATE);

        if (!prefs.contains("username"))
            return MtiResult.UNKNOWN_ERROR;

        // mToken is left as it was. After a fresh start or a logout it is null, so the first
        // getter that calls tryLogin will run _Login with these saved values.
        mMedtunnelId = prefs.getString("username", "");
        mPassword = prefs.getString("password", "");
        // Saved credentials always count as remembered, so tryLogin will log in again once the
        // relogin interval has passed.
        mRememberLogin = true;
        mContext = context.getApplicationContext();

        return MtiResult.SUCCESS;
    }

    /**
     * Connect to MedTunnel and initialize data
     */
    private MtiResult _Login() {
        URL serverURL;

        // build the passed parameters
        try {
            // URLEncoder.encode throws on a null argument, so each missing value is replaced with
            // an empty string before the query is built.
            if (mApplicationId == null) {
                mApplicationId = "";
            }
            if (mLocationId == null) {
                mLocationId = "";
            }
            if (mMedtunnelId == null) {
                mMedtunnelId = "";
            }
            if (mPassword == null) {
                mPassword = "";
            }

            // Every value is URL-encoded and sent in the query string. For example, an id of "a
            // b@c" is sent as medtunnelID=a+b%40c, and expirationInMinutes is sent as 10.
            String urlParameters = String.format("applicationID=%s&locationID=%s&medtunnelID=%s&password=%s&expirationInMinutes=%s",
                    URLEncoder.encode(mApplicationId, "UTF-8"),
                    URLEncoder.encode(mLocationId, "UTF-8"),
                    URLEncoder.encode(mMedtunnelId, "UTF-8"),
                    URLEncoder.encode(mPassword, "UTF-8"),
                    URLEncoder.encode(Integer.toString(SESSION_EXPIRATION_IN_MINUTES), "UTF-8")
            );

            serverURL = new URL(LOGIN_ENDPOINT +"?"+ urlParameters);

        }
        catch (UnsupportedEncodingException ex) {
            Log.e(TAG, "Login encoding error: " + ex.getMessage());
            return MtiResult.UNKNOWN_ERROR;
        }
        catch (MalformedURLException ex) {
            Log.e(TAG, "Bad URL on _Login(): " + ex.getMessage());
            return MtiResult.UNKNOWN_ERROR;
        }

        HttpURLConnection connection;

        // open up an HTTP connection
        try {
            if (mUseHttp)
                connection = (HttpURLConnection) serverURL.openConnection();
            else
                connection = (HttpsURLConnection) serverURL.openConnection();
            // The connection is made before getResponseCode so that a failure to reach the host
            // surfaces here as an IOException, which maps to NETWORK_ERROR.
            connection.connect();
        }
        catch (IOException ex) {
            Log.e(TAG, "Failed to open the HTTP conn, error message to follow.");
            Log.e(TAG, "Exception e: "+ ex.getMessage());
            return MtiResult.NETWORK_ERROR;
        }

        // perform action
        String serverResponse;
        try {
            int responseCode = connection.getResponseCode();

            // Only HTTP 200 goes on to parsing. A 401 reply returns BAD_HTTP_RESPONSE_401, and
            // every other status returns BAD_HTTP_RESPONSE without the body being read.
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    // HTTP OK
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    return MtiResult.BAD_HTTP_RESPONSE_401;
                default:
                    return MtiResult.BAD_HTTP_RESPONSE;
            }

            serverResponse = readInputStreamAsString(connection.getInputStream());

            JSONObject responseJObj = new JSONObject(serverResponse);

            // A reply can be HTTP 200 yet still carry a failure ReturnCode, such as 5 for
            // PASSWORD_INVALID, and that code is handed straight back to the caller.
            MtiResult result = MtiResult.fromInt(responseJObj.getInt("ReturnCode"));

            if (result != MtiResult.SUCCESS) {
                return result;
            }
            else {
                // parse out the token and user
                JSONObject authDataJObj = new JSONObject(responseJObj.getString("Data"));
                mToken = authDataJObj.getString("Token");
                mUserId = authDataJObj.getString("UserId");
                mUserType = User.UserType.fromInt(authDataJObj.getInt("UserTypeId"));
                mUserTypeDesc = authDataJObj.getString("UserTypeDesc");

                // get the user information
                JSONObject userObject = retrieveDataObject(USER_ENDPOINT,"UserID", mUserId);
                String userName = userObject.getString("UserName");
                String accountName = userObject.getString("AccountName");
                String firstName = userObject.getString("FirstName");
                String lastName = userObject.getString("LastName");

                // Forms the user's id as "user@account", or just "user" when the account name is
                // empty. For example, jdoe with account clinic becomes jdoe@clinic.
                mLoggedInMedTunnelId = userName + (!TextUtils.isEmpty(accountName) ? "@" + accountName : "");
                mLoggedInFullUsername =  firstName + " " + lastName;
            }
        }
        catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
            return MtiResult.NETWORK_ERROR;
        }
        catch (JSONException je) {
            Log.e(TAG, "Json parse error: " + je.getMessage());

            // A parse failure can happen after some of the session fields were already assigned,
            // so those fields are cleared here rather than left half-filled.
            mToken = null;
            mUserId = null;
            mUserType = null;
            mUserTypeDesc = null;

            return MtiResult.UNKNOWN_ERROR;
        }
        catch (MtiResultException me) {
            Log.e(TAG, "Problem getting user: " + me.getMessage());

            mToken = null;
            mUserId = null;
            mUserType = null;
            mUserTypeDesc = null;

            return MtiResult.UNKNOWN_ERROR;
        }

        // save current timestamp so later can judge if a new login should be done
        mLoginTimestamp = SystemClock.elapsedRealtime();

        return MtiResult.SUCCESS;
    }

    /**
     * Fetches the full profile of the logged-in user and maps each JSON field onto a User. A field
     * that is missing or has the wrong type aborts the whole call with JSON_PARSE_ERROR.
     */
    public User getUser() throws MtiResultException {
        tryLogin();

        // get the user information
        JSONObject userObject = retrieveDataObject(USER_ENDPOINT,"UserID", mUserId);

        User user = new User();

        try {
            user.userId = userObject.getString("Id");
            user.accountId = userObject.getString("AccountId");
            user.accountName = userObject.getString("AccountName");
            user.userType = User.UserType.fromInt(userObject.getInt("UserTypeId"));
            user.roleId = userObject.getInt("RoleId");
            user.userName = userObject.getString("UserName");
            user.password = userObject.getString("Password");
            user.firstName = userObject.getString("FirstName");
            user.lastName = userObject.getString("LastName");
            user.dob = userObject.getString("DOB");
            user.title = userObject.getString("Title");
            user.isUnPublished = userObject.getBoolean("IsUnPublished");
            user.emailNotificationOnReceipt = userObject.getBoolean("EmailNotificationOnReceipt");
            user.verified = userObject.getBoolean("Verified");
            user.active = userObject.getBoolean("Active");
            user.canResetPassword = userObject.getBoolean("CanResetPassword");

            user.emailAddress = userObject.getString("EmailAddress");

        }
        catch (JSONException je) {
            Log.d(TAG, "User() Json parse error: " + je.getMessage());
            throw new MtiResultException(je, MtiResult.JSON_PARSE_ERROR);
        }

        // Refreshes the cached id and display name from the profile just fetched, using the same
        // "user@account" rule that _Login applies.
        mLoggedInMedTunnelId = user.userName + (!TextUtils.isEmpty(user.accountName) ? "@" + user.accountName : "");
        mLoggedInFullUsername =  user.firstName + " " + user.lastName;

        return user;
    }

    /**
     * Returns the user's mailboxes in the order the server sends them, and stores each mailbox's
     * position as its priority, with 0 for the first.
     */
    public List<Mailbox> getMailboxes() throws MtiResultException {
        tryLogin();

        // get the user mailboxes
        JSONArray mailboxArray;

        // Passing null as the whole varargs array makes getInputStreamFromConnection request the
        // bare endpoint with no query string.
        mailboxArray = retrieveDataArray(GET_MAILBOXES_ENDPOINT, null);

        int mailboxesLen = mailboxArray.length();
        List<Mailbox> mailboxes = new ArrayList<Mailbox>(mailboxesLen);
        // loop through the mailboxes, preserving the priority (which is determined by the server response)
        for (int i = 0; i < mailboxesLen; i++) {
            try {
                // A mailbox whose JSON cannot be parsed is logged and left out, so the list can be
                // shorter than the server's array. The message getters below fail the whole call
                // instead.
                mailboxes.add(handleMailboxDataObj(mailboxArray.getJSONObject(i), i));
            }
            catch (JSONException je) {
                Log.d(TAG, "Problem parsing mailbox: "+ je.getMessage());
            }
        }

        return mailboxes;
    }

    // get all messages in a mailbox made since a point in time
    // lastMessageId is the id of the newest message that's already stored on the device
    public List<Message> getAllMailboxMessages(String mailboxId, String lastMessageId) throws MtiResultException {

        // The received messages come first, followed by the sent ones. Each of the two calls runs
        // tryLogin on its own, and if either fetch fails the entire result is lost.
        List<Message> messages = getMailboxMessages(mailboxId,lastMessageId);
        messages.addAll(getMailboxSentMessages(mailboxId,lastMessageId));

        return messages;
    }

    // get whatever messages are after a given timestamp
    // lastMessageId is the id of the newest message that's already stored on the device
    public List<Message> getMailboxMessages(String mailboxId, String lastMessageId) throws MtiResultException {
        tryLogin();

        JSONArray mailboxMessages;
        // includeAllMessages is fixed at "0" and lastMessageID is sent along with it, so the
        // server is asked only for messages after the one the device already has.
        mailboxMessages = retrieveDataArray(GET_MAILBOX_MESSAGES_ENDPOINT,"mailboxID", mailboxId, "includeAllMessages",  "0", "lastMessageID", lastMessageId);
        Log.e("mti", "get mess from:" + lastMessageId );
        int mailboxMessagesLen = mailboxMessages.length();
        List<Message> messages = new ArrayList<Message>(mailboxMessagesLen);
        // loop through the messages, preserving the priority (which is determined by the server response)
        for (int i = 0; i < mailboxMessagesLen; i++) {
            try {
                JSONObject jObject = mailboxMessages.getJSONObject(i);
                Log.e("mti", "g0t mess:" + jObject.optString("Id"));
                // Received messages are built with isSent false, which makes the labels and send
                // list name the sender rather than the recipients.
                messages.add(handleMessageDataObj(jObject, false, mailboxId));
            }
            catch (JSONException je) {
                Log.d(TAG, "Problem parsing message: "+ je.getMessage());
                throw new MtiResultException(je, MtiResult.JSON_PARSE_ERROR);
            }
        }

        return messages;
    }

    // get whatever messages are after a given timestamp
    // lastMessageId is the id of the newest message that's already stored on the device
    public List<Message> getMailboxSentMessages(String mailboxId, String lastMessageId) throws MtiResultException {
        tryLogin();

        // get the sent messages
        JSONArray mailboxSentMessages;
        // Uses the same query as the received-message call, but sent to the sent-messages
        // endpoint.
        mailboxSentMessages = retrieveDataArray(GET_MAILBOX_SENT_MESSAGES_ENDPOINT,"mailboxID", mailboxId, "includeAllMessages",  "0", "lastMessageID", lastMessageId);

        int mailboxMessagesLen = mailboxSentMessages.length();
        List<Message> messages = new ArrayList<Message>(mailboxMessagesLen);

        // loop through the messages, preserving the priority (which is determined by the server response)
        for (int i = 0; i < mailboxMessagesLen; i++) {
            try {
                // Sent messages are built with isSent true, which makes the labels name the
                // recipients and sets fromSelf on each message.
                messages.add(handleMessageDataObj(mailboxSentMessages.getJSONObject(i), true, mailboxId));
            }
            catch (JSONException je) {
                Log.d(TAG, "Problem parsing message: "+ je.getMessage());
                throw new MtiResultException(je, MtiResult.JSON_PARSE_ERROR);
            }
        }

        return messages;
    }

    /**
     * Returns a local path for an attachment, downloading it on first use and serving later calls
     * from the cached file. It returns an empty string when the name points outside the cache
     * directory or when an error is caught.
     */
    public String getAttachmentFilePath(Attachment attachment) throws MtiResultException {
        // Get the directory in which attachments are cached.
        File directory;
        try {
            // When external storage is mounted, files go to the app's external files directory;
            // otherwise they go to a private internal directory named "attachmentsCache".
            if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
                directory = mContext.getExternalFilesDir(null);
            } else {
                directory = mContext.getDir("attachmentsCache", Context.MODE_PRIVATE);
            }

            // The attachment name comes from the server, and a name such as "../x" would resolve
            // outside the cache. Such a name is rejected before anything is read or written.
            File file = new File(directory, attachment.name);
            if (!isInsideDirectory(directory, file)) {
                Log.d(TAG, "Attachment name outside cache directory: " + attachment.name);
                return "";
            }
            // An existing file counts as a cache hit and no size or content check is made, so the
            // file is reused as long as it is present.
            if (file.exists()) {
                Log.d(TAG, "File exists: " + file.getName());
                return file.getAbsolutePath();
            } else {
                Log.d(TAG, "No file, try downloading: " + file.getName());
                // if the file isn't yet cached download it
                tryLogin();
                InputStream is;
                try {
                    is = getInputStreamFromConnection(VIEW_ATTACHMENT_ENDPOINT,
                            "MessageID", attachment.messageId, "AttachmentID", attachment.attachmentId);
                    // The connection's stream is copied to disk, and saveInputStreamAsFile closes
                    // the stream on every path.
                    file = saveInputStreamAsFile(is, file);

                    return file.getAbsolutePath();
                } catch (IOException e) {
                    Log.d(TAG, "Network error: " + VIEW_ATTACHMENT_ENDPOINT);
                    Log.d(TAG, e.getMessage());
                    throw new MtiResultException(e, MtiResult.NETWORK_ERROR);
                } catch (Exception e) {
                    Log.d(TAG, "error: " + VIEW_ATTACHMENT_ENDPOINT);
                    Log.d(TAG, e.getMessage());
                    return "";
                }
            }
        }

        catch (Exception e) {
            Log.d(TAG, "error: " + VIEW_ATTACHMENT_ENDPOINT);
            Log.d(TAG, e.getMessage());
            return "";

        }
    }

    /**
     * Checks containment using canonical paths, which resolve ".." segments and symbolic links.
     * For example, with a directory of /d/cache, the name "../x" resolves to /d/x, which does not
     * start with "/d/cache/", so the check fails.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        // A null directory falls back to the process's current working directory as the base.
        File base = directory != null ? directory : new File("").getAbsoluteFile();
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // A trailing separator is added to the prefix so that a sibling like /d/cache2/x does not
        // pass as being inside /d/cache.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Registers the device for push delivery and returns the integer that the server places in
     * Data.
     */
    public int sendPushToken(String pushIdWrapper) throws MtiResultException {

        tryLogin();

        // Sends the device type as "a" and uses the same value for both deviceId and deviceToken.
        return retrieveDataFieldAsInt(SEND_PUSH_TOKEN_ENDPOINT, "DeviceType", "a", "deviceId", pushIdWrapper, "deviceToken", pushIdWrapper );

    }

    /**
     * Posts a new message as a multipart request, with the message fields as JSON and each bitmap
     * as a JPEG part. It returns the stored message as the server echoes it back, marked as sent.
     */
    public Message sendMessage(String fromMailBoxId, String body, String emailAddress,
                               String patientMedTunnelId, String password,
                               List<Bitmap> fileBitmaps) throws MtiResultException{
        tryLogin();

        // JSONObject.quote escapes quotes and control characters in each value and wraps it in
        // quotes, so free text in the body cannot break the JSON.
        String jsonMessage = "{\"patientMedTunnelID\":"+JSONObject.quote(patientMedTunnelId)+
                ",\"FromMailBoxId\":"+JSONObject.quote(fromMailBoxId)+","+
                        "\"Password\":"+JSONObject.quote(password)+","+
                        "\"Body\":"+JSONObject.quote(body)+
                        ",\"EmailAddress\":"+JSONObject.quote(emailAddress)+"}";

        // The JSON travels as the "Message" form part rather than as a request body of its own.
        StringBody stringBody = new StringBody(jsonMessage, ContentType.MULTIPART_FORM_DATA);
        HttpClient httpclient;

        {
            // A new client is created for each send, and the finally block below shuts it down.
            HttpParams params = new BasicHttpParams();
            params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
            httpclient = new DefaultHttpClient(params);
        }

        HttpPost httppost = new HttpPost(SEND_MESSAGE_ENDPOINT);
        // The token is sent exactly as stored, with nothing added in front of it, matching what
        // the GET helpers send.
        httppost.setHeader("Authorization", mToken);

        MultipartEntityBuilder meb = MultipartEntityBuilder.create();
        meb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        meb.addPart("Message", stringBody);

        if (fileBitmaps != null ) {
            int i = 0;
            for ( Bitmap b : fileBitmaps) {
                // Parts are numbered from 1, so three bitmaps become file1/file1.jpg,
                // file2/file2.jpg and file3/file3.jpg.
                String filekey = "file" + ++i;
                String filename = filekey + ".jpg";
                // The buffer starts at the bitmap's uncompressed byte count, which is enough room
                // for the compressed output in most cases.
                ByteArrayOutputStream stream = new ByteArrayOutputStream(b.getByteCount());
                // Compresses at JPEG quality 50, which trades image detail for a smaller upload.
                b.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                meb.addPart(filekey, new ByteArrayBody(stream.toByteArray(), ContentType.create("image/jpeg"), filename));
            }
        }

        // request parameters here
        httppost.setEntity(meb.build());

        // make the request
        // execute HTTP post request
        try {
            HttpResponse response = httpclient.execute(httppost);
            int responseCode = response.getStatusLine().getStatusCode();

            // Any status other than 200 ends the send before the body is read.
            if (responseCode != HttpStatus.SC_OK) {
                throw new MtiResultException(MtiResult.BAD_HTTP_RESPONSE);
            }

            String serverResponse = EntityUtils.toString(response.getEntity());
            // Checks the ReturnCode and takes Data as the JSON of the saved message, which
            // handleMessageDataObj then maps with this mailbox as its owner.
            JSONObject media = new JSONObject(retrieveDataFieldAsJsonString(serverResponse));

            return handleMessageDataObj(media, true, fromMailBoxId);

        } catch (ParseException e) {
            Log.d(TAG,"sendMessage error: " + e.getMessage());
            throw new MtiResultException(e, MtiResult.NETWORK_ERROR);
        } catch (IOException e) {
            Log.d(TAG,"sendMessage error: " + e.getMessage());
            throw new MtiResultException(e, MtiResult.NETWORK_ERROR);
        } catch (JSONException e) {
            Log.d(TAG,"sendMessage error: " + e.getMessage());
            throw new MtiResultException(e, MtiResult.JSON_PARSE_ERROR);

        } finally {
            // Shuts the client's connection manager down on success and on every exception,
            // releasing its connections.
            httpclient.getConnectionManager().shutdown();
        }
    }

    //
    // Helper methods
    //

    private Mailbox handleMailboxDataObj(JSONObject mailboxJObj, int priority) throws JSONException {
        // Maps one mailbox record from the server into a Mailbox. The record keeps its fields in
        // three places: the top level, a nested "MailBox" object and a nested "Role" object, and
        // any missing key throws JSONException.
        Mailbox mailbox = new Mailbox();

        mailbox.priority = priority;

        mailbox.mailboxId = mailboxJObj.getString("MailBoxId");
        mailbox.userId = mailboxJObj.getString("UserId");
        mailbox.userName = mailboxJObj.getString("UserName");
        mailbox.expiration = mailboxJObj.getString("Expiration");

        // The nested "MailBox" object supplies the storage location, the inbox flag and the unread
        // count.
        JSONObject innerMailboxJObj = mailboxJObj.getJSONObject("MailBox");

        mailbox.fileLocation = innerMailboxJObj.getString("FileLocation");
        mailbox.hasInBox = innerMailboxJObj.getBoolean("HasInBox");
        mailbox.unreadMessages = innerMailboxJObj.getInt("UnReadMessages");

        // The nested "Role" object supplies the role's id, name and description.
        JSONObject roleJObj = mailboxJObj.getJSONObject("Role");

        mailbox.roleId = roleJObj.getInt("RoleId");
        mailbox.roleName = roleJObj.getString("RoleName");
        mailbox.roleDesc = roleJObj.getString("RoleDesc");

        return mailbox;
    }

    /**
     * Maps one message record into a Message, and derives the display labels, the reply send list
     * and the conversation key. The result depends on isSent and on the cached id and full name of
     * the logged-in user.
     */
    private Message handleMessageDataObj(JSONObject messageJObj, boolean isSent, String mailboxId) throws JSONException {
        Message message = new Message();

        message.mailboxId = mailboxId;

        message.messageId = messageJObj.getString("Id");
        message.parentMessageId = messageJObj.getString("ParentMessageId");

        message.status = Message.MessageStatus.fromInt(messageJObj.getInt("Status"));
        message.fromSelf = isSent;

        message.fromUserId = messageJObj.getString("FromUserId");
        message.fromMailboxId = messageJObj.getString("FromMailBoxId");
        message.fromUserType = User.UserType.fromInt(messageJObj.getInt("FromUserType"));
        message.fromUserName = messageJObj.getString("FromUserName");
        message.fromUserFullName = messageJObj.getString("FromUserFullName");
        message.fromUserAccountTitle = messageJObj.getString("FromUserAccountTitle");

        message.toUserId = messageJObj.getString("ToUserId");
        message.toUserMailboxId = messageJObj.getString("ToUserMailboxId");
        message.toUserName = messageJObj.getString("ToUserName");
        message.toUserFullName = messageJObj.getString("ToUserFullName");

        message.emailAddress = messageJObj.getString("EmailAddress");
        message.password = messageJObj.getString("Password");
        message.subject = messageJObj.getString("Subject");
        message.patientMedTunnelId = messageJObj.getString("PatientMedTunnelId");
        message.body = messageJObj.getString("Body");
        message.dateReceived = messageJObj.getString("DateReceived");
        // The raw date text is kept as-is, and a millisecond value is also stored next to it for
        // sorting and comparing.
        message.dateReceivedMilliseconds = MedTunnelDateUtils.convertDateReceivedToMilliseconds(message.dateReceived);
        message.displayDateReceived = messageJObj.getString("DisplayDateReceived");

        message.viewCount = messageJObj.getInt("ViewCount");
        message.viewedOn = messageJObj.getString("ViewedOn");

        message.attachmentCount = messageJObj.getInt("AttachmentCount");
        // A count of zero leaves attachments as null instead of an empty array, so callers must
        // check for null.
        if (message.attachmentCount == 0) {
            message.attachments = null;
        } else {
            JSONArray attachments = messageJObj.getJSONArray("AttachmentNames");
            int attachmentsLen = attachments.length();

            // The array is sized from the AttachmentNames list that actually arrived, not from
            // AttachmentCount.
            message.attachments = new Attachment[attachmentsLen];
            for (int j = 0; j < attachmentsLen; j++) {
                JSONObject attachmentJObj = attachments.getJSONObject(j);
                Attachment attachment = new Attachment();
                attachment.attachmentId = attachmentJObj.getString("Id");
                attachment.messageId = attachmentJObj.getString("MessageId");
                attachment.name = attachmentJObj.getString("Name");
                attachment.displayName = attachmentJObj.getString("DisplayName");
                attachment.size = attachmentJObj.getInt("Size");
                attachment.wasViewed = attachmentJObj.getBoolean("WasViewed");
                attachment.viewedOn = attachmentJObj.getString("ViewedOn");
                attachment.viewCount = attachmentJObj.getInt("ViewCount");
                attachment.location = attachmentJObj.getString("Location");

                message.attachments[j] = attachment;
            }
        }

        // build fields and flags specific to the sends/receives
        if (isSent) {
            // A comma in the recipient ids marks a group message. Each full name is reduced with
            // UIUtils.getFirstWord, and the results are joined with ", ".
            if (message.toUserName.contains(",")) {
                String[] nameFields = message.toUserFullName.split(",");
                StringBuilder builder = new StringBuilder(message.toUserFullName.length());
                String separator = "";
                for (String field : nameFields) {
                    builder.append(separator + UIUtils.getFirstWord(field));
                    // The separator is empty only for the first name and ", " after that, so the
                    // label has no leading or trailing comma.
                    separator = (separator.equals("")) ?  ", " : separator;
                }
                message.recipientLabel = builder.toString();
                message.recipientLabel2 = "(group)";
            }
            else {
                message.recipientLabel = message.toUserFullName;
                message.recipientLabel2 = "(" + message.toUserName + ")";
            }

            // For a sent message, a reply goes back to the same recipient ids.
            message.recipientSendList = message.toUserName;
            message.recipientMtsTitle = message.recipientLabel;
        }
        else {
            // For a received group message, the label lists the other recipients and the sender,
            // skipping the logged-in user, whose full name matches mLoggedInFullUsername.
            if (message.toUserName.contains(",")) {

                String[] nameFields = message.toUserFullName.split(",");
                StringBuilder builder = new StringBuilder(message.toUserFullName.length());
                for (String field : nameFields) {
                    if (!field.equals(mLoggedInFullUsername)) {
                        builder.append(UIUtils.getFirstWord(field) + ", ");
                    }
                }
                // The sender's reduced name is appended last, after the ", " left by the final
                // recipient. With no other recipients, the label is just the sender.
                message.recipientLabel = builder.append(UIUtils.getFirstWord(message.fromUserFullName)).toString();

                message.recipientLabel2 = "(group)";
                message.recipientMtsTitle = message.recipientLabel;

                // The reply list starts with the sender and then adds each recipient except the
                // logged-in user. For example, with sender c@z, recipients "a@x,me@m" and a
                // logged-in user of me@m, the list is "c@z,a@x".
                String[] idFields = message.toUserName.split(",");
                builder = new StringBuilder(message.toUserName.length());
                builder.append(message.fromUserName);
                for (String field : idFields) {
                    if (!field.equals(mLoggedInMedTunnelId)) {
                        builder.append("," + field);
                    }
                }
                message.recipientSendList = builder.toString();
            }
            else {
                // For a one-to-one received message, the reply goes only to the sender.
                message.recipientLabel = message.fromUserFullName;
                message.recipientLabel2 = "(" + message.fromUserName + ")";

                message.recipientSendList = message.fromUserName;
                message.recipientMtsTitle = UIUtils.getFirstWord(message.fromUserFullName);
            }
        }

        // construct sorted group ids
        List<String> recipientList = new ArrayList<String>(Arrays.asList(message.toUserName.split(",")));
        if (!recipientList.contains(message.fromUserName)) {
            recipientList.add(message.fromUserName);
        }
        // Adds the sender to the recipient ids only if it is missing, then sorts them. For
        // example, recipients "me@m,a@x" from c@z give "a@x,c@z,me@m".
        Collections.sort(recipientList);
        message.sortedGroupIds = TextUtils.join(",", recipientList);


        return message;
    }

    /**
     * Log in to the MedTunnel server
     *
     * Logs in to the server using the credentials previously passed via InitializeInstance()
     * if there is no session yet, or if the current session may have expired and the
     * preference to remember login credentials was turned on.
     *
     */
    private void tryLogin() throws MtiResultException {
        // attempt a new login if any of the following true:
        // (a) no one's ever logged in
        // (b) appears it's been too long and current session may have expired
        if ( mToken == null ||
                (mRememberLogin &&
                        (SystemClock.elapsedRealtime() - mLoginTimestamp) > RELOGIN_INTERVAL_MILLIS)) {

            // Logs in again when no token is held, or when the login is remembered and more than
            // 420000 ms (7 minutes) have passed. For example, a login at elapsed time 1000000
            // followed by a call at 1500000 gives a gap of 500000, so _Login runs again. A failure
            // is thrown with its MtiResult code.
            MtiResult initializaitonSumamry = _Login();
            if ( initializaitonSumamry != MtiResult.SUCCESS)
                throw new MtiResultException(initializaitonSumamry);
        }
    }

    // help method to wrap up all the MedTunnel-specific tasks done before a server query is performed
    private JSONObject retrieveDataObject(String endpoint, String... nameValuePairs) throws MtiResultException {
        // Fetches the endpoint and parses its Data text as a single JSON object; text that is not
        // an object becomes JSON_PARSE_ERROR.
        JSONObject object;

        try {
            object = new JSONObject(retrieveDataFieldAsJsonString(endpoint, nameValuePairs));
        } catch (JSONException e) {
            Log.d(TAG, "JSON Parse error(b): " + e.getMessage());
            throw new MtiResultException(e, MtiResult.JSON_PARSE_ERROR);
        }

        return object;
    }

    // help method to wrap up all the MedTunnel-specific tasks done before a server query is performed
    private JSONArray retrieveDataArray(String endpoint, String... nameValuePairs) throws MtiResultException {
        // Works like retrieveDataObject, except the Data text must be a JSON array.
        JSONArray object;

        try {
            object = new JSONArray(retrieveDataFieldAsJsonString(endpoint, nameValuePairs));
        } catch (JSONException e) {
            Log.d(TAG, "JSON Parse error(c): " + e.getMessage());
            throw new MtiResultException(e, MtiResult.JSON_PARSE_ERROR);
        }

        return object;
    }

    /**
     * Make a request to the MedTunnel server for a resource that returns basic JSON
     *
     * @param endpoint A code String describing the resource/action to execute
     * @nameValuePairs an array of parameters
     * @throws MtiResultException
     */
    private String retrieveDataFieldAsJsonString(String endpoint, String... nameValuePairs) throws MtiResultException {
        // Runs a GET, reads the whole body, and hands it to the parsing overload below. An
        // IOException from connecting or reading becomes NETWORK_ERROR, while status and
        // ReturnCode failures pass through as thrown by the helpers.
        try {
            InputStream is = getInputStreamFromConnection(endpoint, nameValuePairs);


            String serverResponse = readInputStreamAsString(is);

            Log.e(TAG,"serverResponse length: " + serverResponse.length());

            return retrieveDataFieldAsJsonString(serverResponse);
        }
        catch (IOException e) {
            Log.d(TAG, "Network error: " + endpoint);
            Log.d(TAG, e.getMessage());
            throw new MtiResultException(e, MtiResult.NETWORK_ERROR);
        }
    }

    /**
     * Extract the "Data" field from a MedTunnel server response
     *
     * @param serverResponse the JSON text returned by the server
     * @throws MtiResultException
     */
    private String retrieveDataFieldAsJsonString(String serverResponse) throws MtiResultException {
        // Turns a reply that is not SUCCESS into an exception carrying its ReturnCode. On success
        // it returns Data as text, which callers parse again as an object or an array.
        try {
            JSONObject responseJObj = new JSONObject(serverResponse);
            MtiResult result = MtiResult.fromInt(responseJObj.getInt("ReturnCode"));

            if (result != MtiResult.SUCCESS) {
                throw new MtiResultException(result);
            }
            else {
                return responseJObj.getString("Data");
            }

        }
        catch (JSONException je) {
            Log.d(TAG, "JSON Parse error: " + je.getMessage());
            throw new MtiResultException(je, MtiResult.JSON_PARSE_ERROR);
        }
    }


    /**
     * Make a request to the MedTunnel server for a resource that returns basic JSON
     *
     * @param endpoint A code String describing the resource/action to execute
     * @nameValuePairs an array of parameters
     * @throws MtiResultException
     */
    private int retrieveDataFieldAsInt(String endpoint, String... nameValuePairs) throws MtiResultException {
        // Like the JSON-text fetch, but Data must be an integer. A non-numeric Data value throws
        // JSONException, which becomes JSON_PARSE_ERROR.
        try {
            InputStream is = getInputStreamFromConnection(endpoint, nameValuePairs);

            String serverResponse = readInputStreamAsString(is);

            JSONObject responseJObj = new JSONObject(serverResponse);
            MtiResult result = MtiResult.fromInt(responseJObj.getInt("ReturnCode"));

            if (result != MtiResult.SUCCESS) {
                throw new MtiResultException(result);
            }
            else {
                return responseJObj.getInt("Data");
            }

        }
        catch (JSONException je) {
            Log.d(TAG, "JSON Parse error: " + je.getMessage());
            throw new MtiResultException(je, MtiResult.JSON_PARSE_ERROR);
        } catch (IOException e) {
            Log.d(TAG, "Network error: " + endpoint);
            Log.d(TAG, e.getMessage());
            throw new MtiResultException(e, MtiResult.NETWORK_ERROR);
        }
    }

    /**
     * Make a request to the MedTunnel server for a resource that returns basic JSON
     *
     * @param endpoint A code String describing the resource/action to execute
     * @param method PUT or DELETE
     * @nameValuePairs an array of parameters
     * @throws MtiResultException
     */
    private int retrieveMethodDataFieldAsInt(String endpoint, String method, String... nameValuePairs) throws MtiResultException {
        // Sends the request with the given HTTP method, such as PUT or DELETE, and reduces Data to
        // an integer.
        try {
            InputStream is = getInputStreamFromMethodConnection(endpoint, method, nameValuePairs);

            String serverResponse = readInputStreamAsString(is);

            JSONObject responseJObj = new JSONObject(serverResponse);
            MtiResult result = MtiResult.fromInt(responseJObj.getInt("ReturnCode"));

            if (result != MtiResult.SUCCESS) {
                throw new MtiResultException(result);
            }
            else {

                // Any Data whose text contains "Success" counts as 1. For example, "Deleted:
                // Success" gives 1, a plain number is returned as it is, and other text fails with
                // JSON_PARSE_ERROR.
                if (responseJObj.get("Data").toString().contains("Success") )
                {
                    return 1;
                }
                return responseJObj.getInt("Data");
            }

        }
        catch (JSONException je) {
            Log.d(TAG, "JSON Parse error: " + je.getMessage());
            throw new MtiResultException(je, MtiResult.JSON_PARSE_ERROR);
        } catch (IOException e) {
            Log.d(TAG, "Network error: " + endpoint);
            Log.d(TAG, e.getMessage());
            throw new MtiResultException(e, MtiResult.NETWORK_ERROR);
        }
    }

    //
    // Network method
    //

    /**
     * Abstract the creation of an HttpUrlConnection where a server request is made and those
     * parameters are passed via the GET mechanism
     * <p/>
     * This method only supports a simple request/response paradigm
     *
     * @param endpoint        a MedTunnel endpoint such as {@link #LOGIN_ENDPOINT}
     * @param nameValuePairs  an array of the query parameter names, each followed by its value
     * @return the input stream of the open http connection
     * @throws IOException
     */
    private InputStream getInputStreamFromConnection(String endpoint, String... nameValuePairs) throws MtiResultException, IOException {
        // Builds the query, sends the token, and returns the open response stream only on HTTP
        // 200. Closing the stream is left to the caller, and readInputStreamAsString and
        // saveInputStreamAsFile both do it.
        HttpURLConnection hconn;
        InputStream is;

        URL serverURL;

        if (nameValuePairs != null) {
            StringBuilder builder = new StringBuilder();

            // Pairs are read as name then value. The loop stops while a next value exists, so a
            // trailing name with no value is left out.
            for (int i = 0; i+1 < nameValuePairs.length; i+=2) {
                builder.append(nameValuePairs[i] + "=");
                // Only the values are URL-encoded and the names are appended as given. For
                // example, ("mailboxID","4 2","flag","0") becomes "mailboxID=4+2&flag=0&".
                builder.append(String.format("%s&", URLEncoder.encode(nameValuePairs[i+1], "UTF-8")));
            }

            // remove the last ampersand
            int len = builder.length();
            // Removes the '&' that the loop always leaves after the last value.
            builder.setLength(len - 1);

            serverURL = new URL(endpoint +"?"+ builder.toString());
        }
        else {
            serverURL = new URL(endpoint);
        }


        if (mUseHttp)
            hconn = (HttpURLConnection) serverURL.openConnection();
        else
            hconn = (HttpsURLConnection) serverURL.openConnection();

        // Every request carries the token exactly as _Login stored it.
        hconn.setRequestProperty("Authorization", mToken);


        hconn.connect();
        int responseCode = hconn.getResponseCode();

        // A non-200 status disconnects before throwing, so the unread response is not left holding
        // the connection.
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                // HTTP OK
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                hconn.disconnect();
                throw new MtiResultException(MtiResult.BAD_HTTP_RESPONSE_401);
            default:
                hconn.disconnect();
                throw new MtiResultException(MtiResult.BAD_HTTP_RESPONSE);
        }

        is = hconn.getInputStream();

        return is;
    }

    /**
     * Builds the query the same way as the GET helper, but sets the HTTP method before connecting,
     * because setRequestMethod is not allowed once the connection is open.
     */
    private InputStream getInputStreamFromMethodConnection(String endpoint, String method, String... nameValuePairs) throws MtiResultException, IOException {
        HttpURLConnection hconn;
        InputStream is;

        URL serverURL;

        if (nameValuePairs != null) {
            StringBuilder builder = new StringBuilder();

            for (int i = 0; i+1 < nameValuePairs.length; i+=2) {
                builder.append(nameValuePairs[i] + "=");
                builder.append(String.format("%s&", URLEncoder.encode(nameValuePairs[i+1], "UTF-8")));
            }

            // remove the last ampersand
            int len = builder.length();
            builder.setLength(len - 1);

            serverURL = new URL(endpoint +"?"+ builder.toString());
        }
        else {
            serverURL = new URL(endpoint);
        }


        if (mUseHttp)
            hconn = (HttpURLConnection) serverURL.openConnection();
        else
            hconn = (HttpsURLConnection) serverURL.openConnection();

        // use the requested HTTP method (e.g. PUT or DELETE)
        hconn.setRequestMethod(method);

        hconn.setRequestProperty("Authorization", mToken);



        hconn.connect();
        int responseCode = hconn.getResponseCode();

        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                // HTTP OK
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                throw new MtiResultException(MtiResult.BAD_HTTP_RESPONSE_401);
            default:
                throw new MtiResultException(MtiResult.BAD_HTTP_RESPONSE);
        }

        is = hconn.getInputStream();

        return is;
    }

    //
    // File methods
    //

    private File saveInputStreamAsFile(InputStream is, File file) throws MtiResultException {
        // Copies the stream to the file in 8 KB chunks and closes both streams. The error cases
        // use separate result codes depending on how far the write got.
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);

            int read = 0;
            byte[] bytes = new byte[8192];

            while ((read = is.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
            is.close();
            outputStream.close();
        }
        catch (FileNotFoundException e) {
            Log.d(TAG, "saveInputStreamAsFile could not open: " + file.getAbsolutePath());
            try {
                is.close();
            }
            catch (IOException ignored) {}
            // The output file could not be opened, so there is no partial file to remove.
            throw new MtiResultException(e, MtiResult.FILE_NOT_FOUND);
        }
        catch (IOException e) {
            Log.d(TAG, "saveInputStreamAsFile IOException: " + e.getMessage());

            // try and close the streams
            try {
                is.close();
            }
            catch (IOException ignored) {}

            // After a write fails partway, the output is closed before the delete, and the result
            // code records whether the partial file was removed.
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (IOException ignored) {}
            }

            // Remove the partial file, if possible
            if (file.delete()) {
                throw new MtiResultException(e, MtiResult.FILE_INCOMPLETE_SAVE);
            }
            else {
                throw new MtiResultException(e, MtiResult.FILE_INCOMPLETE_SAVE_UNCLEAN);
            }
        }

        return file;
    }

    /**
     * Reads the stream line by line and joins the lines without their line breaks, which JSON
     * parsing tolerates between tokens. The input stream is closed once the end is reached.
     */
    private static String readInputStreamAsString(InputStream in) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        StringBuilder builder = new StringBuilder();
        String line;

        while ((line = br.readLine()) != null) {
            builder.append(line);
        }
        in.close();

        return builder.toString();
    }

    /**
     * Deletes a message on the server with a DELETE request, drops the first cached message with
     * the same id from messageList, and hands the server's integer result to the callback as a
     * float.
     */
    public void deleteMailboxMessage(String mailboxID,
                                     String messageID,
                                     Activity activity,
                                     ReturnFloatAction onDeleteFinished)
            throws MtiResultException, IOException {

        // No tryLogin is done here, so an aged session is not refreshed. Only a missing token is
        // refused, with SESSION_INVALID.
        if ( mToken == null ) {
            throw new MtiResultException(MtiResult.SESSION_INVALID);
        }

        // The server call comes first, so an exception here leaves messageList untouched and the
        // callback is not run.
        int result = retrieveMethodDataFieldAsInt(DELETE_MESSAGE_ENDPOINT,
                "DELETE", "messageid", messageID, "mailboxid", mailboxID);

        boolean found = false;
        int i = 0;
        // A null messageList is skipped. TextUtils.equals treats two nulls as equal, so a null id
        // matches a cached message whose id is null.
        while ( messageList != null && i < messageList.size()) {

            if (TextUtils.equals(messageList.get(i).messageId, messageID)) {
                found = true;
                break;
            }
            i += 1;
        }

        if ( found )
            messageList.remove(i);

        // The callback is run on the calling thread, and a result of 1, for example, arrives as
        // 1.0f.
        if ( onDeleteFinished != null )
            onDeleteFinished.perform((float) result);
    }

    /**
     * Marks a message read or unread with a PUT request and passes the integer result to the
     * callback as a float. Like delete, it needs an existing token and does not log in again.
     */
    public void markMailboxMessage(String mailboxID,
                                     String messageID, boolean isRead,
                                     Activity activity,
                                     ReturnFloatAction onMarkFinished)
        throws MtiResultException, IOException {

        if ( mToken == null ) {
            throw new MtiResultException(MtiResult.SESSION_INVALID);
        }

        // The boolean is sent as the literal text "true" or "false".
        int result = retrieveMethodDataFieldAsInt(MARK_READ_ENDPOINT,
                "PUT", "messageid", messageID, "mailboxid", mailboxID, "isread", isRead? "true" : "false");

        if ( onMarkFinished != null )
            onMarkFinished.perform((float) result);
    }

    void forwardMailboxMessage(String fromMailboxID,
                                      List<String> recipients,
                                      boolean embedOriginal,
                                      Activity activity,
                                      ReturnFloatAction callback) {
        // not implemented
    }

    /**
     * Flags a message with a PUT request, sending the reason as flagID, and passes the integer
     * result to the callback as a float.
     */
    public void rejectMailboxMessage(String mailboxID,
            String messageID,
            String reason,
            Activity activity,
            ReturnFloatAction onSuccessAction)
            throws MtiResultException {

        if ( mToken == null ) {
            throw new MtiResultException(MtiResult.SESSION_INVALID);
        }

        int result = retrieveMethodDataFieldAsInt(REJECT_MESSAGE_ENDPOINT,
                "PUT", "messageId", messageID, "mailboxid", mailboxID, "flagID", reason);

        if ( onSuccessAction != null )
            onSuccessAction.perform((float) result);
    }

    /**
     * Callback for the message actions, which receives the server's integer result widened to a
     * Float.
     */
    public interface ReturnFloatAction {
        public void perform(Float input);
    }

    /**
     * A general two-string record: the message log fills it with a date and an event, while the
     * recipient lookups put an id in date and a display line in event.
     */
    public class Logg {
        public String date;
        public String event;
    }

    /**
     * Callback that receives the finished list of records from the search, recent-recipient and
     * log calls.
     */
    public interface TransactionLogg {
        public void perform(List<Logg> input);
    }


    /**
     * Searches accounts by keywords and passes one record per match to the callback. Any record
     * that cannot be parsed aborts the whole search with JSON_PARSE_ERROR.
     */
    public void SearchRecipients(String keywords, Activity activity, final TransactionLogg callback)
        throws MtiResultException {

        if ( mToken == null ) {
            throw new MtiResultException(MtiResult.SESSION_INVALID);
        }

        JSONArray data = retrieveDataArray(GET_SEARCH_ENDPOINT,"keywords", keywords);

        int foundListLen = data.length();
        List<Logg> foundList = new ArrayList<Logg>(foundListLen);

        for(int i = 0; i < foundListLen; i += 1) {
            try {
                JSONObject recipientJObject = data.getJSONObject(i);

                Logg recipient = new Logg();
                // date holds the match's full id in "user@account" form, which is the form the
                // send and group-key code uses.
                recipient.date = recipientJObject.getString("UserName") + "@" + recipientJObject.getString("AccountName");
                // event holds one display line: the name, then the id in parentheses, then the
                // title, city, state and zip.
                recipient.event = recipientJObject.getString("FirstName") + " " +
                    recipientJObject.getString("LastName") + " (" +
                    recipientJObject.getString("UserName") + "@" +
                    recipientJObject.getString("AccountName") + ") " +
                    recipientJObject.getString("AccountTitle") + ", " +
                    recipientJObject.getString("City") + ", " +
                    recipientJObject.getString("StateShortName") + " " +
                    recipientJObject.getString("ZipCode");

                foundList.add(recipient);
            }
            catch (JSONException je) {
                Log.d(TAG, "Problem parsing message: " + je.getMessage());
                throw new MtiResultException(je, MtiResult.JSON_PARSE_ERROR);
            }
        }


        if ( callback != null )
            callback.perform(foundList);

    }

    /**
     * Lists the recipients the user messaged recently. This request takes no query parameters, so
     * the bare endpoint is used.
     */
    public void getRecentRecipients(Activity activity,
                            final TransactionLogg callback)
                        throws MtiResultException {
        if ( mToken == null ) {
            throw new MtiResultException(MtiResult.SESSION_INVALID);
        }

        JSONArray data = retrieveDataArray(GET_RECENTS_ENDPOINT,null);

        int foundListLen = data.length();
        List<Logg> foundList = new ArrayList<Logg>(foundListLen);

        for(int i = 0; i < foundListLen; i += 1) {
            try {
                JSONObject recipientJObject = data.getJSONObject(i);

                Logg recipient = new Logg();
                // Unlike search results, date holds the UserName value alone, with no account part
                // appended.
                recipient.date = recipientJObject.getString("UserName");
                recipient.event = recipientJObject.getString("FirstName") + " " +
                        recipientJObject.getString("LastName") + " (" +
                        recipientJObject.getString("UserName") + ") ";

                foundList.add(recipient);
            }
            catch (JSONException je) {
                Log.d(TAG, "Problem parsing message: " + je.getMessage());
                throw new MtiResultException(je, MtiResult.JSON_PARSE_ERROR);
            }
        }


        if ( callback != null )
            callback.perform(foundList);

    }

    /**
     * Fetches a message's activity log and turns each entry's timestamp into local time through
     * dateFromTimeStamp.
     */
    public void getMessageLog(String messageID,
                            Activity activity,
                            final TransactionLogg callback)
            throws MtiResultException {

        if ( mToken == null ) {
            throw new MtiResultException(MtiResult.SESSION_INVALID);
        }

        // A missing id is refused before any network call is made.
        if ( messageID == null ) {
            throw new MtiResultException(MtiResult.REQUIRED_ITEM_MISSING_ERROR);
        }

        JSONArray data = retrieveDataArray(GET_LOG_ENDPOINT, "messageId", messageID);

        int loggLen = data.length();

        List<Logg> logg = new ArrayList<Logg>(loggLen);

        for(int i = 0; i < loggLen; i += 1) {
            try {
                JSONObject loggJObject = data.getJSONObject(i);

                Logg logEntry = new Logg();
                String timeStamp = loggJObject.getString("ActivityDate");
                // A timestamp that cannot be parsed gives a null date; the entry is still added.
                logEntry.date = dateFromTimeStamp(timeStamp);
                Log.e("loggy", "date:" + timeStamp + " : " + logEntry.date);
                logEntry.event = loggJObject.getString("ActivityMessage");

                logg.add(logEntry);
            }
            catch (JSONException je) {
                Log.d(TAG, "Problem parsing message: " + je.getMessage());
                throw new MtiResultException(je, MtiResult.JSON_PARSE_ERROR);
            }
        }

        if ( callback != null )
            callback.perform(logg);

    }

    /**
     * Reads a server timestamp in "MM/dd/yyyy h:mm a" form and shifts it by the device's time-zone
     * offset. It returns null for a null input or for text that does not parse.
     */
    String dateFromTimeStamp(String timeStamp) {
        if (timeStamp == null)
            return null;

        Date now = new Date();

        // The formatter uses the default time zone and locale, so the AM or PM marker must be one
        // the default locale recognizes.
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy h:mm a");

        try {
            Date timeStampDate = formatter.parse(timeStamp);
            // Adding the zone offset treats the parsed time as UTC and moves it to local time. For
            // example, in a zone five hours behind UTC, 3:00 PM comes out as 10:00 AM.
            long millis = timeStampDate.getTime() + TimeZone.getDefault().getOffset(timeStampDate.getTime());
            return DateFormat.format("MM/dd/yyyy h:mm a", new Date(millis))
                    .toString();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sends a request through HttpSend to a path under the server base, attaching the token when
     * one is held, and hands the response map to the handler. When skipSend is true, nothing is
     * sent and the handler is not called.
     */
    void doFunction(String endpoint, String method, HashMap<String, String> parameters, boolean skipSend,
                    boolean unusedFlag, Activity activity, final HttpSend.TransactionAction handler) {
        // A null method falls back to GET.
        String requestMethod = method == null ? "GET" : method;

        HashMap<String, String> headers = new HashMap<String, String>();
        if (mToken != null) {
            headers.put("Authorization", mToken);
        }

        HttpSend send = new HttpSend(activity);
        if (!skipSend) {
            // The endpoint is joined to the base with a single "/", so it should be given without
            // a leading slash.
            send.sendToURLWithMethod(requestMethod, MEDTUNNEL_SERVER + "/" + endpoint, parameters, headers,
                    new HttpSend.TransactionAction() {
                        @Override
                        public void perform(Map<String, String> response) {
                            if (handler != null) {
                                // The handler is passed the response map, or null when HttpSend
                                // supplies none.
                                if (response != null) {
                                    handler.perform(response);
                                } else {
                                    handler.perform(null);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Outcome codes used throughout the class. The network, HTTP-status, parsing and file failures
     * raised here carry negative codes, while fromInt maps the server's ReturnCode, in which 1
     * means SUCCESS.
     */
    public enum MtiResult {
        FILE_INCOMPLETE_SAVE_UNCLEAN(-10),
        FILE_INCOMPLETE_SAVE(-9),
        FILE_NOT_FOUND(-8),
        DATABASE_SAVE_ERROR(-7),
        BAD_HTTP_RESPONSE_401(-6),
        MTI_UNINITIALIZED_ERROR(-5),
        JSON_PARSE_ERROR(-4),
        UNIDENTIFIED_MEDTUNNEL_ERROR(-3),
        NETWORK_ERROR(-2),
        BAD_HTTP_RESPONSE(-1),
        UNKNOWN_ERROR(0),
        SUCCESS(1),
        SESSION_INVALID(2),
        MAILBOX_NOT_FOUND_ERROR(3),
        APPPLICATION_INVALID_ERROR(4),
        PASSWORD_INVALID(5),
        REQUIRED_ITEM_MISSING_ERROR(6),
        MISSING_ENCRYPTION_PASSWORD_ERROR(7),
        RECIPIENT_NOT_FOUND_ERROR(8),
        FILE_TOO_LARGE_ERROR(9),
        PATIENT_MEDTUNNELID_INVALID_ERROR(10),
        ACCOUNT_TIMEOUT_ERROR(11),
        NOT_AUTHORIZED_ERROR(12),
        INVALID_RECIPIENT_ERROR(13),
        PROHIBITED_FILE_TYPE_ERROR(14);

        private int resultCode;

        MtiResult(int code) {
            resultCode = code;
        }

        /**
         * Looks the code up by a linear scan. For example, 5 returns PASSWORD_INVALID, and any
         * value not listed, such as 99, returns UNIDENTIFIED_MEDTUNNEL_ERROR.
         */
        public static MtiResult fromInt(int resultCodeNeedle) {
            for (MtiResult result : MtiResult.values()) {
                if (resultCodeNeedle == result.resultCode)
                    return result;
            }

            return UNIDENTIFIED_MEDTUNNEL_ERROR;
        }
    };

    /** Identifier of this application at MedTunnel */
    private String mApplicationId;

    /** Unique identifier of the location from which app is logging in */
    private String mLocationId;

    /** Session token used in all calls to MedTunnel */
    private String mToken = null;

    /** Unique identifier of the person currently logged in */
    private String mUserId = null;

    /**
     * A shared cache of messages, whose only change here is removal of an entry by
     * deleteMailboxMessage. It may be null.
     */
    public List<Message> messageList = null;

    /** Context, normally assigned to 'getApplicationContext()', from the activity that initializes
     * this class. It should NOT be assigned to an Activity, since that would leak memory.  */
    private Context mContext;

    /** MedTunnel ID the user logs in with */
    private String mMedtunnelId;

    /** Password user provided for login */
    private String mPassword;

    /** User's user type */
    private User.UserType mUserType;

    /** A textual description of mUserType */
    private String mUserTypeDesc;

    /** The MedTunnelID (a la <username>@<accountname>) of the currently logged in user */
    private String mLoggedInMedTunnelId;
    /**
     * The logged-in user's first and last names joined by one space. When a received group
     * message's label is built, names equal to this one are left out.
     */
    private String mLoggedInFullUsername;

    /**
     * Hold the timestamp of the most recent login to MedTunnel (will be used to determine when to try and
     * login again)
     */
    private long mLoginTimestamp = 0L;

    /**
     * Whether to log in again when the current session may have expired
     */
    private boolean mRememberLogin;

    /**
     * If this is false, all MedTunnel communications will be through HTTPS
     *
     * If this is true, all MedTunnel communications will be through HTTP
     */
    private Boolean mUseHttp;

    /**
     * Private so that instances come only from getInstance. It sets the fixed application and
     * location ids sent on every login, and reads from Config whether plain HTTP is used.
     */
    private MedTunnelInterfaceAO() {
        mApplicationId = "YOUR_APPLICATION_ID";
        mLocationId = "YOUR_LOCATION_ID";

        mUseHttp = Config.MEDTUNNEL_INTERFACE_USE_HTTP;
    }
}
