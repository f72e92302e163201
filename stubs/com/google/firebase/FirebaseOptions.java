// Stand-in for Firebase core: the options a Firebase app is created with.
package com.google.firebase;

public final class FirebaseOptions {
    public final String projectId, apiKey, applicationId;

    private FirebaseOptions(Builder b) {
        projectId = b.projectId;
        apiKey = b.apiKey;
        applicationId = b.applicationId;
    }

    public static final class Builder {
        private String projectId, apiKey, applicationId;

        public Builder setProjectId(String v) { projectId = v; return this; }

        public Builder setApiKey(String v) { apiKey = v; return this; }

        public Builder setApplicationId(String v) { applicationId = v; return this; }

        /**
         * No check here; real Firebase throws when no application id is set.
         */
        public FirebaseOptions build() { return new FirebaseOptions(this); }
    }
}
