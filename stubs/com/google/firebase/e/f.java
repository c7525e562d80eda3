// Stand-in for Firebase's library version entry (obfuscated type, not served in a form the callers
// can use): a() is the library name, b() its version.
package com.google.firebase.e;

public abstract class f {
    public abstract String a();

    public abstract String b();
}
