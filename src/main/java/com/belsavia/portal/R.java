package com.belsavia.portal;

public final class R {
    private R() {
        // This class is non-instantiatable.
    }
}
