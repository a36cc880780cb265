package com.evrarel;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int tx_sensitive = 2131362566;
    }
}
