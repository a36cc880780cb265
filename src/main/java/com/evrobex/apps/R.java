package com.evrobex.apps;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorPrimary = 2131099739;
        public static int colorPrimaryDark = 2131099740;
        public static int splashscreen_background = 2131100795;
    }

    public static final class drawable {
        private drawable() {}

        public static int assets_images_gradients_contentsectionlandscape = 2131230839;
        public static int assets_images_gradients_detailsaudiolandscape = 2131230840;
        public static int assets_images_gradients_detailsmiraclelandscape = 2131230841;
        public static int assets_images_gradients_detailsmiracleportrait = 2131230842;
        public static int assets_images_gradients_detailsstandardlandscape = 2131230843;
        public static int assets_images_gradients_herocompactmedialandscape = 2131230844;
        public static int assets_images_gradients_herosleeklandscape = 2131230845;
        public static int assets_images_gradients_herosleekportrait = 2131230846;
        public static int assets_images_gradients_herosliderlandscape = 2131230847;
        public static int assets_images_gradients_herosliderportrait = 2131230848;
        public static int assets_images_gradients_playerlandscape = 2131230849;
        public static int assets_images_gradients_profileslandscape = 2131230850;
        public static int assets_images_gradients_profilesportrait = 2131230851;
        public static int assets_images_gradients_vodlandscape = 2131230852;
        public static int ic_logo = 2131231081;
        public static int ic_stat_ic_notification = 2131231237;
        public static int launch_screen = 2131231247;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231456;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231457;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231458;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231459;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231460;
        public static int src_assets_images_amazon = 2131231521;
        public static int src_assets_images_apk = 2131231522;
        public static int src_assets_images_apple = 2131231523;
        public static int src_assets_images_google = 2131231524;
        public static int src_assets_images_lg = 2131231525;
        public static int src_assets_images_netflix = 2131231526;
        public static int src_assets_images_rect = 2131231527;
        public static int src_assets_images_roku = 2131231528;
        public static int src_assets_images_samsung = 2131231529;
        public static int src_assets_images_vidaa = 2131231530;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 2131427411;
    }

    public static final class layout {
        private layout() {}

        public static int launch_screen = 2131558471;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131755008;
        public static int ic_launcher_background = 2131755009;
        public static int ic_launcher_foreground = 2131755010;
    }

    public static final class raw {
        private raw() {}

        public static int keep = 2131886081;
        public static int src_assets_images_numbers_svg_1 = 2131886083;
        public static int src_assets_images_numbers_svg_10 = 2131886084;
        public static int src_assets_images_numbers_svg_2 = 2131886085;
        public static int src_assets_images_numbers_svg_3 = 2131886086;
        public static int src_assets_images_numbers_svg_4 = 2131886087;
        public static int src_assets_images_numbers_svg_5 = 2131886088;
        public static int src_assets_images_numbers_svg_6 = 2131886089;
        public static int src_assets_images_numbers_svg_7 = 2131886090;
        public static int src_assets_images_numbers_svg_8 = 2131886091;
        public static int src_assets_images_numbers_svg_9 = 2131886092;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131951645;
        public static int expo_runtime_version = 2131951859;
        public static int expo_splash_screen_resize_mode = 2131951860;
        public static int gcm_defaultSenderId = 2131951870;
        public static int google_api_key = 2131951871;
        public static int google_app_id = 2131951872;
        public static int google_crash_reporting_api_key = 2131951873;
        public static int google_storage_bucket = 2131951874;
        public static int project_id = 2131952134;
        public static int react_native_dev_server_ip = 2131952138;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2132017165;
        public static int ResetEditText = 2132017580;
        public static int Theme_App_SplashScreen = 2132017910;
    }
}
