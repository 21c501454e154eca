/*
 * Holds a nullable string in an atomic reference and notifies one optional listener whenever a set
 * actually changes the value.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.virion.jam.util.SimpleListener;

public class ObservableString {
    private final AtomicReference<String> value = new AtomicReference<>();
    private SimpleListener listener;

    public ObservableString(String initial) {
        this.value.set(initial);
    }

    @Nullable
    public String get() {
        return value.get();
    }

    public void set(@Nullable String eTag) {
        // getAndSet returns the replaced value atomically. Setting an equal value, including null
        // over null, fires no notification.
        final String oldValue = value.getAndSet(eTag);
        if (listener != null && !Objects.equals(oldValue, eTag)) {
            listener.objectChanged();
        }
    }

    public void setListener(SimpleListener listener) {
        this.listener = listener;
    }
}
