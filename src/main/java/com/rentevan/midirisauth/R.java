package com.rentevan.midirisauth;

public final class R {
    private R() {}
}
