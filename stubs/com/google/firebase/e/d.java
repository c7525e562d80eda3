// Stand-in for Firebase's process-wide library version registry (obfuscated type, not served in a
// form the callers can use): b() is the shared registry, a() its set of name/version entries.
package com.google.firebase.e;

import java.util.LinkedHashSet;
import java.util.Set;

public final class d {
    private static final d INSTANCE = new d();

    private final Set<f> versions = new LinkedHashSet<>();

    private d() {
    }

    public static d b() {
        return INSTANCE;
    }

    public Set<f> a() {
        return versions;
    }
}
