// Stand-in for Google Cloud Messaging (a push service, not served by any registry): called members only.
// register hands out a registration id for this install (a null or empty sender is refused); nothing is sent anywhere. A message delivered
// to the app's receiver carries its type in the "message_type" extra, as GCM's intents do.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    private static GoogleCloudMessaging instance;
    private String registrationId;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) instance = new GoogleCloudMessaging();
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) throw new IOException("MISSING_SENDER");
        for (String sender : senderIds) if (sender == null || sender.isEmpty()) throw new IOException("INVALID_SENDER");
        if (registrationId == null) registrationId = senderIds[0] + ":" + UUID.randomUUID();
        return registrationId;
    }

    public void send(String to, String msgId, Bundle data) throws IOException {
        if (registrationId == null) throw new IOException("NOT_REGISTERED");
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
