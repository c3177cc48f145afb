package com.rentevan.midirisauth;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Has Robolectric call the @Resetter of the stand-ins after each test, as it does for its own
 * shadows; the stand-ins themselves are named in robolectric.properties.
 */
public class StubsShadowProvider implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        ShadowMIDIrisAuthNative.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return List.of();
    }
}
