// Stand-in for Facebook login: the device's one user logs in without a dialog; the token is
// "<facebook_app_id>:<user id>", the user id made once per install.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Unlike the Facebook SDK, which opens a login screen and answers through the activity result,
     * this stub ignores the permissions and succeeds at once.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        SharedPreferences prefs = activity.getSharedPreferences("fb_login", Context.MODE_PRIVATE);
        String user = prefs.getString("user_id", null);
        if (user == null) {
            user = UUID.randomUUID().toString();
            prefs.edit().putString("user_id", user).apply();
        }
        int appId = activity.getResources().getIdentifier("facebook_app_id", "string", activity.getPackageName());
        AccessToken token = new AccessToken((appId == 0 ? "" : activity.getString(appId)) + ":" + user);
        AccessToken.setCurrentAccessToken(token);
        FacebookCallback<LoginResult> cb = callback;
        if (cb != null) new Handler(Looper.getMainLooper()).post(() -> cb.onSuccess(new LoginResult(token)));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
