/*
 * Static helpers that remove every child from an AWT container. removeAll hands each child to a
 * callback before removing it, and clear does the same with a no-op callback.
 */
package com.nordedex.iseek.application.globalSearch;

import java.awt.Component;
import java.awt.Container;
import java.util.function.Consumer;

final class ContainerUtils {

    private ContainerUtils() {
    }

    public static void clear(Container container) {
        removeAll(container, c -> {});
    }

    public static void removeAll(Container container, Consumer<Component> action) {
        // getComponents() returns an array snapshot, so removing children while iterating does not
        // skip any.
        for (Component component : container.getComponents()) {
            action.accept(component);
            container.remove(component);
        }
    }
}
