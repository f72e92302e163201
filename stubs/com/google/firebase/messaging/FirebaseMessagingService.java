// Stand-in for Firebase Cloud Messaging: the service that receives messages and new tokens.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseMessaging.getInstance().services.add(this);
        // onNewToken runs at every creation; Firebase calls it only for new tokens.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(t -> onNewToken(t.getResult()));
    }

    @Override
    public void onDestroy() {
        FirebaseMessaging.getInstance().services.remove(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
