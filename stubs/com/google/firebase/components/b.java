// Stand-in for a Firebase component description (obfuscated type, not served in a form the callers
// can use): the builder records the interface it provides, its dependencies and its factory.
package com.google.firebase.components;

import java.util.LinkedHashSet;
import java.util.Set;

public final class b<T> {
    private final Class<T> anInterface;

    private final Set<n> dependencies;

    private final g factory;

    private b(Class<T> anInterface, Set<n> dependencies, g factory) {
        this.anInterface = anInterface;
        this.dependencies = dependencies;
        this.factory = factory;
    }

    public static <T> a<T> a(Class<T> anInterface) {
        return new a<>(anInterface);
    }

    public static final class a<T> {
        private final Class<T> anInterface;

        private final Set<n> dependencies = new LinkedHashSet<>();

        private g factory;

        private a(Class<T> anInterface) {
            this.anInterface = anInterface;
        }

        public a<T> a(n dependency) {
            dependencies.add(dependency);
            return this;
        }

        public a<T> a(g factory) {
            this.factory = factory;
            return this;
        }

        public b<T> a() {
            return new b<>(anInterface, new LinkedHashSet<>(dependencies), factory);
        }
    }
}
