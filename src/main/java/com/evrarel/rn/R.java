package com.evrarel.rn;

public final class R {
    private R() {}
}
