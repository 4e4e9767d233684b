/*
 * Stand-in for the push messaging client (com.google.android.gms.gcm.GoogleCloudMessaging). No
 * network: registration returns an id derived from the app package and the sender ids, and the
 * message type is read from the received intent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Returns the registration id for this app and these senders; the same inputs always give the
     * same id.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("No sender id given");
        }
        String key = mContext.getPackageName() + ":" + String.join(",", senderIds);
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Reads the "message_type" extra of a received push intent; a plain message has none.
     */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
