package com.evrarel.reporter.ui;

public final class R {
    private R() {}
}
