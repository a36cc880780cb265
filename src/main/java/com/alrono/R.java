package com.alrono;

// Stands in for the generated R class so that R.drawable.default_movies resolves in this package


public final class R {

    private R() {
        // Prevent instantiation
    }

    public static final class drawable {

        public static int default_movies = 2131230940;

        private drawable() {
            // Prevent instantiation
        }
    }
}
