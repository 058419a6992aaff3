package com.Renrivo.android.chayns.api;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int api_version = 2131820644;
        public static final int com_renrivo_android_chayns_api_SITEID1 = 2131820694;
        public static final int com_renrivo_android_chayns_api_SITEID2 = 2131820695;
        public static final int meta_data_API_VERSION = 2131820813;
        public static final int meta_data_APP_VERSION = 2131820814;
        public static final int meta_data_LOCATIONID = 2131820815;

        public static final int chayns_api_URL;
        public static final int chayns_api_URL_DEBUG;

        static {
            chayns_api_URL = 2131820679;
            chayns_api_URL_DEBUG = 2131820680;
        }

        private string() {
        }
    }
}
