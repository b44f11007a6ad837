// Stand-in for Firebase Messaging's FirebaseMessagingService (Firebase is not on this machine): a
// Service that hands what it is started with to the app's overrides. An intent with action
// NEW_TOKEN ("com.google.firebase.messaging.NEW_TOKEN") gives onNewToken(the device's token); any
// other intent is a data message: its String extras are the data ("from" is the sender), given to
// onMessageReceived. Tests may also call onMessageReceived(new RemoteMessage(map)) directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public static final String NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken());
            } else {
                Map<String, String> data = new HashMap<>();
                Bundle extras = intent.getExtras();
                String from = null;
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        String value = extras.getString(key);
                        if ("from".equals(key)) {
                            from = value;
                        } else if (value != null) {
                            data.put(key, value);
                        }
                    }
                }
                onMessageReceived(new RemoteMessage(from, data, null));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("FirebaseMessaging", "message from " + remoteMessage.getFrom() + ": " + remoteMessage.getData());
    }

    /**
     * Never called here; Firebase calls it when pending messages were deleted on the server.
     */
    public void onDeletedMessages() {
        Log.i("FirebaseMessaging", "messages deleted on the server");
    }

    public void onNewToken(String token) {
        Log.i("FirebaseMessaging", "new token " + token);
    }
}
