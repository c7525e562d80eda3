// Stand-in for a Firebase component dependency (obfuscated type, not served in a form the callers
// can use): the interface depended on and the kind of dependency.
package com.google.firebase.components;

public final class n {
    private final Class<?> anInterface;

    private final int type;

    public n(Class<?> anInterface, int type) {
        this.anInterface = anInterface;
        this.type = type;
    }
}
