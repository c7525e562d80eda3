package com.google.firebase.e;

/**
 * Holds a library name and a version; both are non-null once constructed, so the other methods
 * never null-check them.
 */
final class a extends f {
    private final String a;

    private final String b;

    a(String libraryName, String version) {
        if (libraryName == null) {
            throw new NullPointerException("Null libraryName");
        }
        this.a = libraryName;
        if (version == null) {
            throw new NullPointerException("Null version");
        }
        this.b = version;
    }

    @Override
    public final String a() {
        return a;
    }

    @Override
    public final String b() {
        return b;
    }

    @Override
    public final String toString() {
        return "LibraryVersion{"
                + "libraryName=" + a + ", "
                + "version=" + b
                + "}";
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof f) {
            f that = (f) (o);
            // Compares through the accessors, so any f with equal a() and b() counts as equal, not
            // only instances of this class.
            return (this.a.equals(that.a()))
                    && (this.b.equals(that.b()));
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Multiply-xor over both strings, wrapping on int overflow: ((1 * 1000003) ^ a.hashCode())
        // * 1000003 ^ b.hashCode().
        int h = 1;
        h *= 1000003;
        h ^= a.hashCode();
        h *= 1000003;
        h ^= b.hashCode();
        return h;
    }

}
