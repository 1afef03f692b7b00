package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google Cloud Messaging, which is not served to this build: it only tells the type
 * of a delivered message from the intent's "message_type" extra (none means a regular message).
 */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final GoogleCloudMessaging instance = new GoogleCloudMessaging();

    /**
     * The context is ignored, and every caller shares one instance.
     */
    public static GoogleCloudMessaging getInstance(Context context) {
        return instance;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
