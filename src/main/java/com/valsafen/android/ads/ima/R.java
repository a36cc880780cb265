package com.valsafen.android.ads.ima;

// Stands in for the generated R class of the IMA ads part, so that its view ids resolve in this
// package (ids pinned in res/values/public.xml)


public final class R {

    private R() {
        // Prevent instantiation
    }

    public static final class id {

        public static int theo_ads_container = 0x7f0a0410;
        public static int theo_ima_container = 0x7f0a0411;
        public static int theo_content_player_container = 0x7f0a0412;

        private id() {
        }
    }
}
