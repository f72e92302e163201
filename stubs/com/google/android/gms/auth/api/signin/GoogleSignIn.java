// Stand-in for Google sign-in: clients and the account carried by a sign-in result.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /** A result without an account counts as cancelled (status 12501). */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String token = data == null ? null : data.getStringExtra(GoogleSignInClient.EXTRA_ID_TOKEN);
        Task<GoogleSignInAccount> task = new Task<>();
        return token == null ? task.complete(null, new ApiException(12501)) : task.complete(new GoogleSignInAccount(token), null);
    }
}
