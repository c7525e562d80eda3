/*
 * Builds a user-agent string of name/version tokens separated by single spaces. The constructor
 * joins the injected set of LibraryVersion once; each getUserAgent call then appends, after one
 * space, the versions the registrar holds at that moment, joined the same way. component()
 * declares the dependency on every LibraryVersion in the container and leaves creation to
 * DefaultUserAgentPublisherFactory.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public final class DefaultUserAgentPublisher implements UserAgentPublisher {

    private final String joinedLibraryVersions;

    private final GlobalLibraryVersionRegistrar registrar;

    DefaultUserAgentPublisher(Set<LibraryVersion> libraryVersions, GlobalLibraryVersionRegistrar registrar) {
        // Joined once here, so later changes to the set do not show in getUserAgent().
        this.joinedLibraryVersions = toUserAgent(libraryVersions);
        this.registrar = registrar;
    }

    @Override
    public final String getUserAgent() {
        // When the registrar holds no versions, only the cached string is returned, so there is no
        // trailing space.
        if (registrar.getRegisteredVersions().isEmpty()) {
            return joinedLibraryVersions;
        }
        // The registrar's set is joined anew on every call, so versions registered after
        // construction do appear, unlike changes to the injected set.
        return joinedLibraryVersions + ' ' + toUserAgent(registrar.getRegisteredVersions());
    }

    /**
     * Token order follows the set's iterator; for entries a/1 and b/2 the result is "a/1 b/2", and
     * an empty set gives "".
     */
    private static String toUserAgent(Set<LibraryVersion> libraryVersions) {
        StringBuilder userAgent = new StringBuilder();
        for (Iterator<LibraryVersion> it = libraryVersions.iterator(); it.hasNext(); ) {
            LibraryVersion next = it.next();
            userAgent.append(next.getLibraryName()).append('/').append(next.getVersion());
            // The space goes only between tokens, so the string never ends in one.
            if (it.hasNext()) {
                userAgent.append(' ');
            }
        }
        return userAgent.toString();
    }

    public static Component<UserAgentPublisher> component() {
        return Component.builder(UserAgentPublisher.class)
                .add(Dependency.setOf(LibraryVersion.class))
                .factory(DefaultUserAgentPublisherFactory.getInstance())
                .build();
    }
}
