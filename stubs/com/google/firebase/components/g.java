// Stand-in for a Firebase component factory (obfuscated type, not served in a form the callers can
// use): builds a component's instance from a container.
package com.google.firebase.components;

public interface g {
    Object a(e container);
}
