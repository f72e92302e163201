// Stand-in for Google sign-in: the device's one account signs in without a picker; its id token is
// "<requested client id>:<account id>", the account id made once per install.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import java.util.UUID;

public class GoogleSignInClient {
    static final String EXTRA_ID_TOKEN = "id_token";
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context.getApplicationContext();
        this.options = options;
    }

    private String idToken() {
        SharedPreferences prefs = context.getSharedPreferences("gms_signin", Context.MODE_PRIVATE);
        String id = prefs.getString("account_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("account_id", id).apply();
        }
        return (options.serverClientId == null ? "" : options.serverClientId) + ":" + id;
    }

    /**
     * Always succeeds in this stub with the locally made token; Google's silentSignIn fails when
     * the user has not signed in before.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        return new Task<GoogleSignInAccount>().complete(new GoogleSignInAccount(idToken()), null);
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").putExtra(EXTRA_ID_TOKEN, idToken());
    }

    public Task<Void> signOut() {
        return new Task<Void>().complete(null, null);
    }
}
