package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Stand-in for Google Cloud Messaging's client (Play services is not served by any registry).
 * register() makes the device's registration id from the app's package and the sender ids, so
 * the same app and senders always get the same id; getMessageType() reads the type a message
 * intent carries.
 */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        try {
            // Computed locally with no network call; real GCM gets the id from Google's servers.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(context.getPackageName().getBytes("UTF-8"));
            for (String senderId : senderIds) {
                digest.update((":" + senderId).getBytes("UTF-8"));
            }
            return "APA91" + new BigInteger(1, digest.digest()).toString(36);
        } catch (Exception e) {
            throw new IOException("SERVICE_NOT_AVAILABLE", e);
        }
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
