/*
 * Holds one nullable string and tells a single listener when a set actually changes it. Equality
 * is checked with Objects.equals, so setting the same value again, or null over null, does not
 * notify. The constructor never notifies, and setListener replaces any earlier listener.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.virion.jam.util.SimpleListener;

public class ObservableValue {
    private final AtomicReference<String> value = new AtomicReference<>();
    private SimpleListener listener;

    public ObservableValue(String value) {
        this.value.set(value);
    }

    public @Nullable
    String getValue() {
        return value.get();
    }

    public void setValue(@Nullable String newValue) {
        String oldValue = this.value.getAndSet(newValue);
        if(listener != null &&  !Objects.equals(oldValue, newValue)) {
            listener.objectChanged();
        }
    }

    public void setListener(SimpleListener listener) {
        this.listener = listener;
    }
}
