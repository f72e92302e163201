package com.tortetec.gp;

public final class R {
    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
    }

    public static final class string{

        private string() {
        }

        public static int app_name = 2131689502;

        public static int applicationId = 2131689503;

        public static int baseVersionCode = 2131689515;

        public static int cdn_url = 2131689568;

        public static int channel = 2131689569;

        public static int com_google_firebase_crashlytics_mapping_file_id = 2131689570;

        public static int com_google_firebase_crashlytics_version_control_info = 2131689571;
        public static int flag = 2131689640;
        public static int gcm_defaultSenderId = 2131689642;

        public static int google_api_key = 2131689644;

        public static int google_app_id = 2131689645;

        public static int google_crash_reporting_api_key = 2131689646;

        public static int google_storage_bucket = 2131689647;

        public static int group = 2131689648;

        public static int isLocal = 2131689649;

        public static int parent_ver = 2131689716;

        public static int pid = 2131689717;

        public static int preVersion = 2131689718;

        public static int project_id = 2131689719;
    }
}
