package ru.raltario.app;

public final class R {
    private R() {}
    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_fg = 2131230721;
        public static int ic_launcher_round = 2131230722;
        private mipmap() {}
    }
    public static final class drawable {
        public static int ic_stat = 2130968597;
        private drawable() {}
    }
    public static final class string {
        public static int app_name = 2131361792;
        public static int gcm_defaultSenderId = 2131361812;
        public static int google_api_key = 2131361813;
        public static int google_app_id = 2131361814;
        public static int google_crash_reporting_api_key = 2131361815;
        public static int google_storage_bucket = 2131361816;
        public static int project_id = 2131361817;
        private string() {}
    }
    public static final class color {
        public static int bg = 2130837505;
        public static int accent = 2130837504;
        public static int ic_bg = 2130837517;
        private color() {}
    }
    public static final class style {
        public static int App = 2131427328;
        private style() {}
    }
}
