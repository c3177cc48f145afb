package com.rentevan.midirisauth;

/**
 * Iris circle; an instance is passed to MIDIrisAuthNative.AutoCapture to receive values.
 */
public class IrisAnatomy {
    /**
     * Horizontal Circle Value
     */
    public int irisX;
    /**
     * Vertical Circle Value
     */
    public int irisY;
    /**
     * Circle Radius Value
     */
    public int irisR;

    @Override
    public String toString() {
        return "IrisAnatomy{" +
                "irisX=" + irisX +
                ", irisY=" + irisY +
                ", irisR=" + irisR +
                '}';
    }
}
