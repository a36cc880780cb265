package com.belsavia.xtvtoolkit;

public final class R {
    private R() {
        // This class is non-instantiatable.
    }
}
