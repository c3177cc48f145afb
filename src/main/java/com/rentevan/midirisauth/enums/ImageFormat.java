package com.rentevan.midirisauth.enums;

/**
 * Image format of MIDIrisAuth.GetImage; the value is what the native layer receives.
 */
public enum ImageFormat {
    /**
     * 8-bit grey bitmap: 54-byte header and 256-entry grey palette (1078 bytes) before the pixels
     */
    BMP(0),
    /**
     * The pixels alone, width x height bytes
     */
    RAW(1);

    private final int value;

    ImageFormat(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
