package com.pelbero.android;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int chat_wallpaper_dark = 2131230807;
        public static int chat_wallpaper_light = 2131230808;
        public static int ic_launcher = 2131230838;
        public static int ic_mic = 2131230839;
        public static int ic_notification = 2131230840;
        public static int ic_visibility = 2131230844;
        public static int ic_visibility_off = 2131230845;
    }

    public static final class string {
        private string() {}

        public static int answer_call = 2131623966;
        public static int app_name = 2131623967;
        public static int cancel_call = 2131623975;
        public static int decline_call = 2131623997;
        public static int default_web_client_id = 2131624001;
        public static int gcm_defaultSenderId = 2131624020;
        public static int google_api_key = 2131624024;
        public static int google_app_id = 2131624025;
        public static int google_crash_reporting_api_key = 2131624026;
        public static int google_storage_bucket = 2131624027;
        public static int message_channel_description = 2131624087;
        public static int message_channel_name = 2131624088;
        public static int new_message = 2131624090;
        public static int project_id = 2131624092;
        public static int speaker_off = 2131624097;
        public static int speaker_on = 2131624098;
    }

    public static final class style {
        private style() {}

        public static int Theme_ClearChat = 2131689743;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131820544;
        public static int file_paths = 2131820545;
    }
}
