/*
 * Holds a library name and version as an immutable value whose constructor rejects null for either
 * field, so equals, hashCode and toString below can use both fields without null checks. toString
 * renders the pair in a fixed form, and equality and the hash depend only on the two strings.
 */
package com.google.firebase.platforminfo;

final class AutoValue_LibraryVersion extends LibraryVersion {
    private final String libraryName;

    private final String version;

    AutoValue_LibraryVersion(String libraryName, String version) {
        // Checked before anything else is assigned, so a null name fails with a message naming
        // libraryName even when the version is null too.
        if (libraryName == null) {
            throw new NullPointerException("Null libraryName");
        }
        this.libraryName = libraryName;
        if (version == null) {
            throw new NullPointerException("Null version");
        }
        this.version = version;
    }

    @Override
    public final String getLibraryName() {
        return libraryName;
    }

    @Override
    public final String getVersion() {
        return version;
    }

    @Override
    public final String toString() {
        // For name "a" and version "1" this gives LibraryVersion{libraryName=a, version=1}.
        return "LibraryVersion{"
                + "libraryName=" + libraryName + ", "
                + "version=" + version
                + "}";
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof LibraryVersion) {
            LibraryVersion that = (LibraryVersion) o;
            // Compares through the accessors, so any LibraryVersion with an equal name and version
            // counts as equal, not only instances of this class.
            return (this.libraryName.equals(that.getLibraryName()))
                    && (this.version.equals(that.getVersion()));
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Multiply-xor over both strings, wrapping on int overflow: ((1 * 1000003) ^
        // libraryName.hashCode()) * 1000003 ^ version.hashCode().
        int h = 1;
        h *= 1000003;
        h ^= libraryName.hashCode();
        h *= 1000003;
        h ^= version.hashCode();
        return h;
    }

}
