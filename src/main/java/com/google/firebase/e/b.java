package com.google.firebase.e;

import com.google.firebase.components.n;

import java.util.Iterator;
import java.util.Set;

public final class b implements h {

    private final String a;

    private final d b_3;

    b(Set<f> libraryVersions, d heartbeatSource) {
        // Joined once here, so later changes to the set do not show in a().
        this.a = a(libraryVersions);
        this.b_3 = heartbeatSource;
    }

    @Override
    public final String a() {
        // When b_3.a() is empty, only the cached string is returned, so there is no trailing
        // space.
        if (b_3.a().isEmpty()) {
            return a;
        }
        return a + ' ' + a(b_3.a());
    }

    /**
     * Joins entries as name/version separated by single spaces in iterator order. For example, x 1
     * and y 2 give "x/1 y/2". An empty set gives an empty string.
     */
    private static String a(Set<f> libraryVersions) {
        StringBuilder userAgent = new StringBuilder();
        for (Iterator<f> it = libraryVersions.iterator(); it.hasNext(); ) {
            f next = it.next();
            userAgent.append(next.a()).append('/').append(next.b());
            if (it.hasNext()) {
                userAgent.append(' ');
            }
        }
        return userAgent.toString();
    }

    public static com.google.firebase.components.b<h> b() {
        return com.google.firebase.components.b.a(h.class)
                .a(new n(f.class, 2))
                .a(c.a())
                .a();
    }
}
