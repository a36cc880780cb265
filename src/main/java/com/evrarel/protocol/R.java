package com.evrarel.protocol;

public final class R {
    private R() {}
}
