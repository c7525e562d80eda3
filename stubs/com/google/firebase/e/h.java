// Stand-in for Firebase's user-agent publisher interface (obfuscated type, not served in a form the
// callers can use): a() returns the user-agent string.
package com.google.firebase.e;

public interface h {
    String a();
}
