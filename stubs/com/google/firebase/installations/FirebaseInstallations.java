// Stand-in for Firebase Installations: one installation token per process.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import java.util.UUID;

public final class FirebaseInstallations {
    private static final FirebaseInstallations instance = new FirebaseInstallations();
    private InstallationTokenResult token;

    public static FirebaseInstallations getInstance() {
        return instance;
    }

    /** forceRefresh gives a new token; otherwise the current one is kept. */
    public synchronized Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        if (token == null || forceRefresh) token = new InstallationTokenResult(UUID.randomUUID().toString());
        return new Task<InstallationTokenResult>().complete(token, null);
    }
}
