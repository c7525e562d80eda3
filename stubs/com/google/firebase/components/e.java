// Stand-in for a Firebase component container (obfuscated type, not served in a form the callers
// can use): it holds the instances it is given, and b(type) returns those of that type.
package com.google.firebase.components;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class e {
    private final List<Object> instances;

    public e(Object... instances) {
        this.instances = Arrays.asList(instances);
    }

    public <T> Set<T> b(Class<T> anInterface) {
        Set<T> found = new LinkedHashSet<>();
        for (Object instance : instances) {
            if (anInterface.isInstance(instance)) {
                found.add(anInterface.cast(instance));
            }
        }
        return found;
    }
}
