package com.google.firebase.e;

final class c implements com.google.firebase.components.g {

    /**
     * Has no state, so one shared instance serves every call.
     */
    private static final c a = new c();

    private c() {
    }

    public static com.google.firebase.components.g a() {
        return a;
    }

    /**
     * Builds a new b on each call from the container's set of f and from d.b().
     */
    @Override
    public final Object a(com.google.firebase.components.e container) {
        return new b(
                container.b(f.class), d.b());
    }
}
