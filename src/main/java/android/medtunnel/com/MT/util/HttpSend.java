/*
 * Sends requests to a backend over HTTP and hands the JSON object in each reply, turned into a
 * string map, to a TransactionAction callback. startRequest maps a ServerFunctionCodes ordinal to
 * an endpoint and goes through tryRequest to either a GET built by startGetSend on an AsyncTask or
 * a JSON POST by sendJson on its own thread. Both of those end in processResponse, which retries
 * while retryAttempts is positive and calls ExecuteBlock. The sendToURL methods instead build a
 * multipart or JSON body after a 50 ms Timer delay, in memory or in a cache file, and end in
 * finishWithReply and finished, which calls _completionHandler and deletes the file. All request
 * state lives in instance fields that each call overwrites, so one instance carries one request at
 * a time.
 */
package android.medtunnel.com.MT.util;

import android.app.Activity;
import android.medtunnel.com.MT.subs_objective;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpSend {
    static boolean KISH_DEBUG = true;
    /**
     * Callback for the startRequest and GET paths. processResponse, the catch in sendJson and the
     * failure branch of startGetSend each call it and then set it to null, so it runs at most once
     * until it is set again.
     */
    private TransactionAction ExecuteBlock;
    private static final String MEDTUNNEL_SERVER = "https://backend.example";
    Map<String, String> _additionalHeaders;
    /**
     * Request body collected by addData in small mode; startSend and startSendJson clear it before
     * building a new one.
     */
    byte[] body;
    File bodyFile;
    String bodyFilePath;
    /**
     * Callback that finished calls with the reply map, or with null when the reply could not be
     * read or parsed. The sendToURL methods set it and finished clears it after the call.
     */
    TransactionAction _completionHandler = null;
    /**
     * Parts for startSend and startSendJson, one map each: "name" with "value" for a text part, or
     * "name", "fileName", "path" and "mimeType" for a file part, chosen by whether "fileName" is
     * present.
     */
    List<Map<String, String>> items = null;
    String url = null;
    /**
     * When true, the body is written to a file in the app cache directory and streamed from there
     * instead of being collected in body.
     */
    boolean largeSend = false;
    String FileName = null;
    /**
     * Holds a reference to this instance from sendToURL until finished clears it.
     */
    HttpSend retainedSelf = null;
    /**
     * While true, finished skips the completion handler but still deletes the body file.
     */
    boolean userCanceled = false;
    /**
     * Connection used by startMethodSend, startSend and startSendJson and read by finishWithReply;
     * startGetSend uses a local connection instead.
     */
    HttpURLConnection _request = null;
    URL request = null;
    /**
     * Base URL plus endpoint set by startRequest; tryRequest reads it again on each retry, so
     * every attempt goes to the same endpoint.
     */
    String _currentURL = null;
    /**
     * Target of the GET and method senders, which append the query string to it; startSend and
     * startSendJson fall back to url only while this is null. sendToURLGetMethod resets it from
     * its argument, so a retry starts from the bare URL again.
     */
    String _url = null;
    Map<String, String> _paramaters = null;
    boolean usePost = false;
    /**
     * Retries left; processResponse decrements it after each empty or unreadable reply.
     */
    int retryAttempts = 0;
    int savedRequest = 0;
    Map<String, String> _items = null;
    String _method = null;
    Map<String, String> paramaters = null;
    /**
     * logItem writes to the log only when this is true.
     */
    boolean KTALLOWLOGGING = false;
    /**
     * Supplies the cache directory for large body files; ourMain holds the same Activity and is
     * what JsonWriter receives.
     */
    Activity activity = null;
    Activity ourMain = null;

    public HttpSend(Activity ourMain) {
        this.ourMain = ourMain;
        this.activity = ourMain;
    }

    /**
     * POSTs items as a JSON body on a new thread and gives the reply stream to processResponse,
     * which may retry through tryRequest or call ExecuteBlock; a retry therefore starts another
     * thread from inside this one.
     */
    protected void sendJson(final String url, final Map<String, String> items) {
        new Thread() {
            @Override
            public void run() {
                // Looper.prepare gives this thread a Looper. It is quit before Looper.loop at the
                // end, which runs what the reply posted to it and then lets the thread end.
                Looper.prepare();
                HttpClient httpClient = new DefaultHttpClient();
                // Only the connect timeout of 10000 ms is set here; a connect that takes longer
                // throws into the catch below.
                HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject = (JSONObject) JsonUtils.toJson(items);
                    HttpPost httpPost = new HttpPost(url);
                    StringEntity se = new StringEntity(jsonObject.toString());
                    se.setContentType(new BasicHeader("Content-Type", "application/json"));
                    httpPost.setEntity(se);
                    HttpResponse response = httpClient.execute(httpPost);
                    // A non-null response has its entity stream read in full by processResponse;
                    // any exception on the way, including one while building the JSON, lands in
                    // the catch below.
                    if (response != null) {
                        InputStream is = response.getEntity().getContent();
                        HttpSend.this.processResponse(is);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // As in startGetSend, a failed connection hands ExecuteBlock an empty map once.
                    if (HttpSend.this.ExecuteBlock != null) {
                        HttpSend.this.ExecuteBlock.perform(new HashMap<String, String>());
                        HttpSend.this.ExecuteBlock = null;
                    }
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Joins the reply lines without separators, parses the text as one JSON object and converts it
     * with JsonUtils.fromJson. If that yields a non-empty map it goes to ExecuteBlock; a reply
     * that is not a JSON object gives an empty map plus the error flag, which leads to a retry
     * while attempts remain.
     */
    private void processResponse(InputStream is) {
        BufferedReader reader;
        if (is == null) {
            // A null stream returns at once, with no retry and no callback.
            return;
        }
        boolean isError = false;
        try {
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            isError = true;
            reader = null;
        }
        // Dropping line breaks leaves JSON intact, since a JSON string cannot hold a raw newline
        // and newlines between tokens are only whitespace.
        StringBuilder sb = new StringBuilder();
        try {
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            isError = true;
        }
        Log.e("HttpSend", "got Data : " + sb.toString());
        JSONObject jsonDATA = null;
        try {
            jsonDATA = new JSONObject(sb.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            isError = true;
        }
        // A failed parse leaves jsonDATA null and gives an empty map, which counts as a retry case
        // below.
        Map<String, String> myFinalData = jsonDATA == null ? new HashMap<String, String>() : JsonUtils.fromJson(jsonDATA);
        // Retry on an empty or unreadable reply while attempts remain
        if ((myFinalData.size() < 1 | isError) && this.retryAttempts-- > 0) {
            // The && evaluates the postfix decrement only when the reply was empty or errored.
            // With retryAttempts 2, the first two bad replies retry (2, then 1, pass the test),
            // and the third sees 0, fails the test and leaves -1.
            tryRequest();
            return;
        }
        // When retries run out on an empty reply, no callback runs and ExecuteBlock stays set.
        if (myFinalData.size() > 0 && this.ExecuteBlock != null) {
            this.ExecuteBlock.perform(myFinalData);
            this.ExecuteBlock = null;
        }
    }

    /**
     * Sets the callback before delegating, since the other overload starts the request at once.
     */
    public void startRequest(int FunctionVal, Map<String, String> DataList, int retryAttempts, TransactionAction ExecuteBlock) {
        this.ExecuteBlock = ExecuteBlock;
        startRequest(FunctionVal, DataList, retryAttempts);
    }

    /**
     * Turns an enum ordinal into an endpoint URL and sends the first attempt. FunctionVal 2
     * selects SERVERLOGIN and a GET to the base plus "login"; 0 selects SERVERNEWUSER and a JSON
     * POST. An ordinal outside the enum throws ArrayIndexOutOfBoundsException before anything is
     * sent.
     */
    public void startRequest(int FunctionVal, Map<String, String> DataList, int retryAttempt) {
        this._items = DataList;
        this.retryAttempts = retryAttempt;
        // The base comes from the medtunnel.backend setting; endpoint names follow a "/".
        this._currentURL = System.getProperty("medtunnel.backend", MEDTUNNEL_SERVER) + "/";
        // Reset so that only the two cases below that set it send a JSON POST; every other code
        // uses GET.
        this.usePost = false;
        this.savedRequest = FunctionVal;
        switch (ServerFunctionCodes.values()[FunctionVal]) {
            case SERVERNEWUSER:
                this._currentURL += "newUser2";
                this.usePost = true;
                break;
            case SERVERUPDATEACCOUNT:
                this._currentURL += "updateAccount2";
                this.usePost = true;
                break;
            case SERVERLOGIN:
                this._currentURL += "login";
                break;
            case SERVERADDFRIENDS:
                this._currentURL += "addFriends";
                break;
            case SERVERDECREMENTFRIENDCREDITS:
                this._currentURL += "decrementFriends";
                break;
            case SERVERADDTIME:
                this._currentURL += "addTime";
                break;
            case SERVERDEVICETOKEN:
                this._currentURL += "deviceToken";
                break;
            case SERVERSENDMESSAGE:
                this._currentURL += "sendMessage";
                break;
            case SERVERUPDATERATING:
                this._currentURL += "updateRating";
                break;
            case SERVERADDFRIEND:
                this._currentURL += "addFriend";
                break;
            case SERVERDELETEFRIEND:
                this._currentURL += "deleteFriend";
                break;
            case SERVERCONVERSATIONENDED:
                this._currentURL += "conversationEnded";
                break;
            case SERVERGETCONVERSATIONS:
                this._currentURL += "getConversations";
                break;
            case SERVERGETRATING:
                this._currentURL += "getRating";
                break;
            case SERVERGETAVAILABLE:
                this._currentURL += "getAvailable";
                break;
            case SERVERMAKEAVAILABLE:
                this._currentURL += "makeAvailable";
                break;
            case SERVERCHANGEBUSY:
                this._currentURL += "changeBusy";
                break;
        }
        // Later attempts come from processResponse calling tryRequest with the same URL and items.
        tryRequest();
    }

    /**
     * Repeats the request from the fields startRequest saved; the GET branch passes ExecuteBlock
     * as both callbacks, while the POST branch leaves _completionHandler untouched.
     */
    private void tryRequest() {
        if (!this.usePost) {
            sendToURLGetMethod(this._currentURL, this._items, null, this.ExecuteBlock);
        } else {
            sendJson(this._currentURL, this._items);
        }
    }

    /**
     * Stores the request and runs startSend (multipart) or startSendJson (JSON) on a Timer thread
     * after 50 ms, returning true at once; the result reaches completionHandler through finished.
     * The usePost argument picks only the body format, both formats go out as POST, and the
     * usePost field that tryRequest reads is not changed.
     */
    boolean sendToURL(String _url, List<Map<String, String>> _items, boolean _largeSend, boolean usePost, Map<String, String> additionalHeaders, TransactionAction completionHandler) {
        this._completionHandler = completionHandler;
        this.items = _items;
        this.url = _url;
        this.largeSend = _largeSend;
        this._additionalHeaders = additionalHeaders;
        this.retainedSelf = this;
        if (!usePost) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    HttpSend.this.startSend();
                }
            }, 50L);
        } else {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    HttpSend.this.startSendJson();
                }
            }, 50L);
        }
        return true;
    }

    /**
     * Wraps the single map in a one-element list, so it becomes one part.
     */
    public boolean sendToURL(String _url, Map<String, String> _items, boolean _largeSend, boolean usePost, Map<String, String> additionalHeaders, TransactionAction completionHandler) {
        List<Map<String, String>> list = new ArrayList<>();
        list.add(_items);
        return sendToURL(_url, list, _largeSend, usePost, additionalHeaders, completionHandler);
    }

    /**
     * Runs startGetSend on an AsyncTask; the reply goes through processResponse to exeBlock, not
     * through finished.
     */
    public boolean sendToURLGetMethod(String _url, Map<String, String> _items, Map<String, String> additionalHeaders, TransactionAction exeBlock) {
        this._completionHandler = exeBlock;
        this.ExecuteBlock = exeBlock;
        this._paramaters = _items;
        this._url = _url;
        this._additionalHeaders = additionalHeaders;
        new DownloadFilesTask().execute(new Void[0]);
        return true;
    }

    /**
     * A null method falls back to GET. exeBlock gets the parsed reply, or null if it can't be read.
     */
    public boolean sendToURLWithMethod(String _method, String _url, HashMap<String, String> _items, HashMap<String, String> additionalHeaders, TransactionAction exeBlock) {
        if (_method != null) {
            this._method = _method;
        } else {
            this._method = "GET";
        }
        this._completionHandler = exeBlock;
        this._paramaters = _items;
        this._url = _url;
        this._additionalHeaders = additionalHeaders;
        // The send runs on a Timer thread 50 ms later, so this returns before any network work.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                HttpSend.this.startMethodSend();
            }
        }, 50L);
        return true;
    }

    /**
     * Builds "?k=v&k2=v2" from the parameters with URLEncoder, appends it to _url, sends with the
     * chosen method and headers, then reads the reply in finishWithReply. For {"q":"a b"} the URL
     * gains "?q=a+b", since URLEncoder turns a space into '+'.
     */
    void startMethodSend() {
        String query = "";
        // A non-null empty map still adds a bare "?"; a null map adds nothing.
        if (this._paramaters != null) {
            String pairs = "?";
            Iterator<Map.Entry<String, String>> it = this._paramaters.entrySet().iterator();
            boolean count = false;
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                Map.Entry<String, String> current = it.next();
                String encodedKey = "";
                String encodedValue = "";
                // A null value makes encode throw; the exception is caught, the empty string
                // stays, and the pair is still added as "k=".
                try {
                    encodedKey = URLEncoder.encode(current.getKey(), "UTF-8");
                    encodedValue = URLEncoder.encode(current.getValue(), "UTF-8");
                } catch (Exception e) {
                }
                if (!count) {
                    count = true;
                } else {
                    pairs = pairs + "&";
                }
                pairs = pairs + encodedKey + "=" + encodedValue;
            }
            query = pairs;
        }
        this._url += query;
        Log.e("http", "url=" + this._url + " method=" + this._method);
        URL url = null;
        try {
            url = new URL(this._url);
        } catch (MalformedURLException e) {
            Log.e("http", "url error");
            e.printStackTrace();
        }
        try {
            // The cast needs an https URL, since a plain http URL yields a connection that is not
            // an HttpsURLConnection and a ClassCastException follows.
            this._request = (HttpsURLConnection) url.openConnection();
        } catch (IOException e) {
            Log.e("http", "io error");
            e.printStackTrace();
        }
        try {
            this._request.setRequestMethod(this._method);
        } catch (ProtocolException e) {
            Log.e("http", "proto error");
            e.printStackTrace();
        }
        // This loop reads _additionalHeaders without a null check, so sendToURLWithMethod needs a
        // header map, which may be empty.
        Iterator<Map.Entry<String, String>> headerIterator = this._additionalHeaders.entrySet().iterator();
        while (headerIterator.hasNext()) {
            Map.Entry<String, String> header = headerIterator.next();
            try {
                // Header names and values are sent as they are.
                String headerName = header.getKey();
                String headerValue = header.getValue();
                Log.e("send", "key:" + headerName);
                this._request.setRequestProperty(headerName, headerValue);
            } catch (Exception e) {
                Log.e("http", "send error");
                e.printStackTrace();
            }
        }
        try {
            this._request.connect();
        } catch (IOException e) {
            Log.e("http", "io error");
            e.printStackTrace();
        }
        // The reply is read and handed to the completion handler in finishWithReply.
        finishWithReply();
    }

    /**
     * Builds a multipart/form-data body from items and POSTs it. A text part
     * {"name":"a","value":"1"} with no mimeType becomes CRLF, the delimiter line, CRLF,
     * Content-Disposition: form-data; name="a", CRLF, CRLF, then 1. Each delimiter line is the
     * boundary in the Content-Type header with the "--" prefix the multipart format adds.
     */
    void startSend() {
        if (!this.largeSend) {
            // Cleared so that parts from an earlier send on this instance do not stay in front of
            // the new body.
            this.body = null;
        } else {
            // The large-body file starts empty; addData appends to it.
            this.bodyFilePath = this.activity.getBaseContext().getCacheDir().getPath() + "/httpSend_temp_body_file";
            this.bodyFile = new File(this.bodyFilePath);
            this.bodyFile.delete();
            if (!writeToFile(this.bodyFile, "")) {
                logItem("httpSend: unable to create body file");
                return;
            }
        }
        Iterator<Map<String, String>> it = this.items.iterator();
        while (it.hasNext()) {
            Map<String, String> map = it.next();
            addData("\r\n--------------0xKhTmLbOuNdArY\r\n");
            if (map.get("fileName") != null) {
                // Closes the name quote and opens filename, so name "doc" and fileName "a.pdf"
                // give name="doc"; filename="a.pdf".
                String disp = map.get("name") + "\"; filename=\"" + map.get("fileName");
                addData("Content-Disposition: form-data; name=\"" + disp + "\"\r\n");
                // A file part needs a non-null mimeType; an empty one gives no Content-Type, only
                // the blank line that ends the part headers.
                if (map.get("mimeType").length() > 0) {
                    addData("Content-Type: " + map.get("mimeType") + "\r\n\r\n");
                } else {
                    addData("\r\n");
                }
                // The file's bytes are the part content.
                addData(dataWithContentsOfFile(map.get("path")).array());
            } else {
                addData("Content-Disposition: form-data; name=\"" + map.get("name") + "\"\r\n");
                // A text part gets a Content-Type only when mimeType is present; a null value adds
                // no content, since addData(String) ignores null.
                if (map.get("mimeType") == null) {
                    addData("\r\n");
                } else {
                    addData("Content-Type: " + map.get("mimeType") + "\r\n\r\n");
                }
                addData(map.get("value"));
            }
        }
        // The closing delimiter's trailing "--" marks the end of the multipart body.
        addData("\r\n--------------0xKhTmLbOuNdArY--\r\n");
        // A _url left by an earlier call on this instance takes precedence over the url set by
        // sendToURL.
        if (this._url == null) {
            this._url = this.url;
        }
        URL url = null;
        try {
            url = new URL(this._url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            this._request = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this._request.setDoOutput(true);
        this._request.setRequestProperty("Content-Type", "multipart/form-data; boundary=------------0xKhTmLbOuNdArY");
        try {
            this._request.setRequestMethod("POST");
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
        if (this._additionalHeaders != null && this._additionalHeaders.size() > 0) {
            for (Map.Entry<String, String> entry : this._additionalHeaders.entrySet()) {
                String HeaderName = entry.getKey();
                String Headervalue = entry.getValue();
                this._request.setRequestProperty(HeaderName, Headervalue);
            }
        }
        if (!this.largeSend) {
            Log.e("http", "small request");
            // In this mode body is never null here, since the closing delimiter is always
            // appended.
            this._request.setRequestProperty("Content-Length", "" + this.body.length);
            // The body's bytes are sent as they are, so a file part keeps its binary content.
            OutputStream sendStream = null;
            try {
                sendStream = this._request.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (this.body != null && this.body.length > 0) {
                try {
                    sendStream.write(this.body);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                sendStream.flush();
                sendStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // The length is the file's, which is streamed.
            this._request.setRequestProperty("Content-Length", "" + this.bodyFile.length());
            OutputStream sendStream = null;
            try {
                sendStream = this._request.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            FileInputStream fr = null;
            try {
                fr = new FileInputStream(new File(this.bodyFilePath));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // Each loop iteration writes the bytes read.
            byte[] buf = new byte[4096];
            try {
                for (int n; (n = fr.read(buf)) != -1; ) {
                    sendStream.write(buf, 0, n);
                }
                fr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                sendStream.flush();
                sendStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // finishWithReply reads the reply and calls finished, which deletes the body file.
        finishWithReply();
    }

    /**
     * Sends items as one JSON object keyed by part name. A text part maps name to value; a file
     * part maps name to an object holding fileName, mimeType and the file's bytes as base64 in
     * fileData. Small bodies are serialized by JsonUtils into body; large ones are written by
     * JsonWriter into the cache file named by FileName and streamed.
     */
    void startSendJson() {
        JsonWriter jsonWriter = null;
        if (!this.largeSend) {
            this.body = null;
        } else {
            // Large bodies are streamed from a cache file built by the JSON writer
            jsonWriter = new JsonWriter(this.ourMain);
            this.body = null;
            this.bodyFilePath = this.activity.getBaseContext().getCacheDir().getPath() + "/" + this.FileName;
            if (!jsonWriter.startFileWithPath(this.bodyFilePath, false)) {
                logItem("httpSend: unable to create json body file");
                return;
            }
            jsonWriter.startSectionisDictionary(true);
        }
        // Collects the parts for the small case; a later part with the same name replaces an
        // earlier one.
        Map<String, Object> bodyItems = new HashMap<>();
        Iterator<Map<String, String>> it = this.items.iterator();
        while (it.hasNext()) {
            Map<String, String> map = it.next();
            if (map.get("fileName") != null) {
                ByteBuffer fData = dataWithContentsOfFile(map.get("path"));
                // The whole file is read into memory before encoding, in both modes.
                String encoded = subs_objective.encodeBase64WithData(fData.array());
                Map<String, String> fileData = new HashMap<>();
                fileData.put("fileName", map.get("fileName"));
                fileData.put("mimeType", map.get("mimeType"));
                fileData.put("fileData", encoded);
                if (jsonWriter != null) {
                    jsonWriter.addDictionaryItemWithName(map.get("name"), fileData);
                } else {
                    bodyItems.put(map.get("name"), fileData);
                }
            } else if (jsonWriter != null) {
                jsonWriter.addDictionaryItemWithName(map.get("name"), map.get("value"));
            } else {
                bodyItems.put(map.get("name"), map.get("value"));
            }
        }
        if (jsonWriter != null) {
            jsonWriter.endSection();
            jsonWriter.endFile();
        } else {
            String tBody = null;
            try {
                tBody = JsonUtils.toJson(bodyItems).toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Returning here skips finishWithReply, so no callback runs and no connection is
            // opened.
            if (tBody.length() < 1) {
                logItem("httpSend: unable to serialize json 2");
                return;
            }
            byte[] tBodyData = tBody.getBytes();
            // body was cleared at the top, so oldBody is empty and newBody holds just the
            // serialized JSON.
            byte[] oldBody = this.body != null ? this.body : new byte[0];
            byte[] newBody = new byte[tBodyData.length + oldBody.length];
            System.arraycopy(oldBody, 0, newBody, 0, oldBody.length);
            System.arraycopy(tBodyData, 0, newBody, oldBody.length, tBodyData.length);
            this.body = newBody;
        }
        if (this._url == null) {
            this._url = this.url;
        }
        URL url = null;
        try {
            url = new URL(this._url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            this._request = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            this._request.setDoOutput(true);
            this._request.setRequestProperty("Accept", "application/json");
            this._request.setRequestProperty("Content-Type", "application/json");
            this._request.setRequestMethod("POST");
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
        if (this._additionalHeaders != null && this._additionalHeaders.size() > 0) {
            for (Map.Entry<String, String> entry : this._additionalHeaders.entrySet()) {
                String HeaderName = entry.getKey();
                String Headervalue = entry.getValue();
                this._request.setRequestProperty(HeaderName, Headervalue);
            }
        }
        if (!this.largeSend) {
            // Content-Length is the byte count of body.
            this._request.setRequestProperty("Content-Length", "" + this.body.length);
            OutputStreamWriter sendStream = null;
            try {
                sendStream = new OutputStreamWriter(this._request.getOutputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
            String jsonBody = new String(this.body);
            // An empty body skips the write, flush and close.
            if (jsonBody.length() > 0) {
                try {
                    sendStream.write(jsonBody);
                    sendStream.flush();
                    sendStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The length is read after endFile has finished writing the file.
            this._request.setRequestProperty("Content-Length", "" + new File(this.bodyFilePath).length());
            OutputStream sendStream = null;
            try {
                sendStream = this._request.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            FileInputStream fr = null;
            try {
                fr = new FileInputStream(new File(this.bodyFilePath));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // The same rule as the multipart sender applies here with a 2048-byte buffer.
            byte[] buf = new byte[2048];
            try {
                for (int n; (n = fr.read(buf)) != -1; ) {
                    sendStream.write(buf, 0, n);
                }
                fr.close();
                sendStream.flush();
                sendStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Runs after the body is sent; finished also deletes the file at bodyFilePath.
        if (jsonWriter != null) {
            jsonWriter.cleanUp();
        }
        finishWithReply();
    }

    /**
     * Hands the parsed reply to _request to finished, or null if it can't be read. Every sender
     * ends here but the GET senders, which go through processResponse.
     */
    void finishWithReply() {
        Map<String, String> reply = null;
        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(this._request.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (String line; (line = rd.readLine()) != null; ) {
                sb.append(line);
            }
            rd.close();
            // getInputStream throws IOException for an HTTP error status as well as for a failed
            // connection, and a reply that is not a JSON object throws JSONException; both leave
            // reply null, and finished still runs.
            reply = JsonUtils.fromJson(new JSONObject(sb.toString()));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        // The connection is released before finished runs the handler on this same sender thread.
        this._request.disconnect();
        finished(reply);
    }

    /**
     * Appends the pairs with a non-null key and value as a URL-encoded query, sends a GET and
     * hands the reply stream to processResponse. {"id":"7","x":null} gives "?id=7"; an empty map
     * adds no "?", but a map holding only null values still adds a bare "?". _paramaters must not
     * be null.
     */
    public void startGetSend() {
        boolean count = false;
        String query = this._paramaters.size() > 0 ? "?" : "";
        Iterator<Map.Entry<String, String>> it = this._paramaters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> current = it.next();
            if (current != null) {
                String encodedKey = "";
                String encodedValue = "";
                try {
                    encodedKey = current.getKey() == null ? "" : URLEncoder.encode(current.getKey(), "UTF-8");
                    encodedValue = current.getValue() == null ? "" : URLEncoder.encode(current.getValue(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Only pairs with both a key and a value are sent
                if ((current.getKey() != null) & (current.getValue() != null)) {
                    if (!count) {
                        count = true;
                    } else {
                        query = query + "&";
                    }
                    query = query + encodedKey + "=" + encodedValue;
                }
            }
        }
        if (this._url == null) {
            this._url = this.url;
        }
        this._url += query;
        logItem("httpSend - sending GET request to URL: " + this._url);
        try {
            this.request = new URL(this._url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) this.request.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (this._additionalHeaders != null && this._additionalHeaders.size() > 0) {
            for (Map.Entry<String, String> entry : this._additionalHeaders.entrySet()) {
                String HeaderName = entry.getKey();
                String Headervalue = entry.getValue();
                urlConnection.setRequestProperty(HeaderName, Headervalue);
            }
        }
        InputStream in = null;
        // getInputStream sends the request; an IOException here, which HttpURLConnection also
        // raises for an error status, gives ExecuteBlock an empty map once, with no retry.
        try {
            in = new BufferedInputStream(urlConnection.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            Map<String, String> dataPlaceHolder = new HashMap<>();
            if (this.ExecuteBlock != null) {
                this.ExecuteBlock.perform(dataPlaceHolder);
                this.ExecuteBlock = null;
                return;
            }
            return;
        }
        // processResponse reads this stream to its end and may start a retry, which runs on its
        // own AsyncTask.
        processResponse(in);
        try {
            urlConnection.getResponseCode();
            BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuffer result = new StringBuffer();
            while (true) {
                String line = rd.readLine();
                if (line != null) {
                    result.append(line);
                } else {
                    rd.close();
                    return;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // Runs on every exit from the try, including the return at the end of input.
            urlConnection.disconnect();
        }
    }

    /**
     * Encodes with the platform default charset through getBytes; null adds nothing.
     */
    void addData(String str) {
        if (str == null) {
            return;
        }
        addData(str.getBytes());
    }

    /**
     * Appends the bytes to body, or in large mode to the end of bodyFile.
     */
    void addData(byte[] strBytes) {
        byte[] data;
        if (this.largeSend) {
            // Opens the file in append mode for each call and closes it through
            // try-with-resources; a write error is only printed, and the send goes on without
            // those bytes.
            try (FileOutputStream fOut = new FileOutputStream(this.bodyFile, true)) {
                fOut.write(strBytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }
        byte[] newBody = null;
        int index = 0;
        // Each append copies the whole body into a new array. With a 10-byte body and 4 new bytes,
        // newBody has 14 bytes: the old bytes at 0 to 9 and the new ones at 10 to 13.
        if (this.body != null) {
            newBody = new byte[strBytes.length + this.body.length];
            System.arraycopy(this.body, 0, newBody, 0, this.body.length);
            index = this.body.length;
            data = newBody;
        } else {
            data = new byte[strBytes.length];
        }
        System.arraycopy(strBytes, 0, data, index, strBytes.length);
        this.body = data;
    }

    /**
     * Appends data to the file. Returns false on an I/O error, and the writer is not closed on that path.
     */
    public boolean writeToFile(File file, String data) {
        try {
            // Append mode creates a missing file, so writing "" to a deleted path leaves an empty
            // file.
            FileOutputStream fOut = new FileOutputStream(file, true);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.write(data);
            myOutWriter.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("-----problem in writeToFile()--------");
            return false;
        }
    }

    /**
     * Runs on the thread that sent the request, a Timer thread for the sendToURL paths, so UI work
     * in the handler has to be moved to the main thread. After the call it clears the handler, the
     * body path and the self reference.
     */
    void finished(Map<String, String> m) {
        if (!this.userCanceled && this._completionHandler != null) {
            this._completionHandler.perform(m);
        }
        // Covers both the multipart temp file and the JSON body file, since both senders set
        // bodyFilePath.
        if (this.bodyFilePath != null && this.bodyFilePath.length() > 0) {
            File f = new File(this.bodyFilePath);
            if (f.exists()) {
                f.delete();
            }
        }
        this.bodyFilePath = null;
        this._completionHandler = null;
        this.retainedSelf = null;
    }

    void logItem(String item) {
        if (!this.KTALLOWLOGGING) {
            return;
        }
        Log.e("httpsend", item);
    }

    /**
     * Runs startGetSend on the AsyncTask background executor; it returns no result and has no
     * main-thread callback.
     */
    private class DownloadFilesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            HttpSend.this.startGetSend();
            return null;
        }
    }

    /**
     * Reads the whole file into a byte array sized from its length, which is cast to int, so sizes
     * above Integer.MAX_VALUE do not fit. Returns null on any read failure, including a missing
     * file or one that shrank during reading, where readFully throws EOFException.
     */
    private ByteBuffer dataWithContentsOfFile(String filePath) {
        byte[] data = new byte[(int) new File(filePath).length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(filePath))) {
            in.readFully(data);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return ByteBuffer.wrap(data);
    }

    /**
     * Receives the reply map: non-empty from processResponse, empty after a failed GET or JSON
     * POST connection, and possibly null from finished.
     */
    public interface TransactionAction {
        void perform(Map<String, String> map);
    }

    /**
     * startRequest picks a constant by its ordinal, so the order here is part of the call
     * contract: inserting or moving a constant changes the endpoint an int code reaches.
     */
    public enum ServerFunctionCodes {
        SERVERNEWUSER,
        SERVERUPDATEACCOUNT,
        SERVERLOGIN,
        SERVERADDFRIENDS,
        SERVERDECREMENTFRIENDCREDITS,
        SERVERADDTIME,
        SERVERDEVICETOKEN,
        SERVERSENDMESSAGE,
        SERVERUPDATERATING,
        SERVERADDFRIEND,
        SERVERDELETEFRIEND,
        SERVERCONVERSATIONENDED,
        SERVERGETCONVERSATIONS,
        SERVERGETRATING,
        SERVERGETAVAILABLE,
        SERVERMAKEAVAILABLE,
        SERVERCHANGEBUSY
    }
}
