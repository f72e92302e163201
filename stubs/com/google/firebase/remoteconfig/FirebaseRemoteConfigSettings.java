// Stand-in for Firebase Remote Config: fetch interval and timeout settings.
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigSettings {
    public final long minimumFetchIntervalInSeconds, fetchTimeoutInSeconds;

    private FirebaseRemoteConfigSettings(Builder b) {
        minimumFetchIntervalInSeconds = b.interval;
        fetchTimeoutInSeconds = b.timeout;
    }

    public static final class Builder {
        private long interval = 43200, timeout = 60;

        /**
         * Negative values pass here; the real builder throws IllegalArgumentException for either
         * setting.
         */
        public Builder setMinimumFetchIntervalInSeconds(long v) { interval = v; return this; }

        public Builder setFetchTimeoutInSeconds(long v) { timeout = v; return this; }

        public FirebaseRemoteConfigSettings build() { return new FirebaseRemoteConfigSettings(this); }
    }
}
