/*
 * Supplies the single stateless factory that DefaultUserAgentPublisher.component() registers for
 * creating publishers.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class DefaultUserAgentPublisherFactory implements ComponentFactory<UserAgentPublisher> {

    /**
     * Created eagerly with the class; it holds no state, so one instance serves every container.
     */
    private static final DefaultUserAgentPublisherFactory INSTANCE = new DefaultUserAgentPublisherFactory();

    /**
     * Private, so getInstance is the only way to reach this factory.
     */
    private DefaultUserAgentPublisherFactory() {
    }

    public static ComponentFactory<UserAgentPublisher> getInstance() {
        return INSTANCE;
    }

    /**
     * Builds a new DefaultUserAgentPublisher on each call from the container's set of
     * LibraryVersion and from GlobalLibraryVersionRegistrar.getInstance().
     */
    @Override
    public final UserAgentPublisher create(ComponentContainer container) {
        return new DefaultUserAgentPublisher(
                container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance());
    }
}
