package com.valsafen.android;

// Stands in for the generated R class so that the caching notifications' and the player view's resources resolve in this
// package (ids pinned in res/values/public.xml)


public final class R {

    private R() {
        // Prevent instantiation
    }

    public static final class drawable {

        public static int ic_stat_cloud_done = 0x7f080210;
        public static int ic_stat_cloud_download = 0x7f080211;
        public static int ic_stat_error = 0x7f080212;

        private drawable() {
        }
    }

    public static final class id {

        public static int theo_cast_overlay = 0x7f0a0320;
        public static int theo_content_player_view = 0x7f0a0321;
        public static int theo_cast_container = 0x7f0a0322;

        private id() {
        }
    }

    public static final class layout {

        public static int valsafen_view = 0x7f0d0048;

        private layout() {
        }
    }

    public static final class plurals {

        public static int theo_downloads_in_progress = 0x7f0f0000;

        private plurals() {
        }
    }

    public static final class string {

        public static int cache_pref_key = 0x7f130138;
        public static int theo_download_progress_title = 0x7f130139;
        public static int theo_download_status_percentage = 0x7f13013a;
        public static int theo_download_finished_status_title = 0x7f13013b;
        public static int theo_download_paused_status_title = 0x7f13013c;
        public static int theo_download_stopped_status_title = 0x7f13013d;
        public static int theo_download_failed_status_title = 0x7f13013e;
        public static int theo_download_default_status_title = 0x7f13013f;
        public static int theo_cache_notifications_channel_name = 0x7f130140;
        public static int theo_cache_notifications_channel_description = 0x7f130141;

        private string() {
        }
    }
}
