/*
 * Immutable notice pairing the ReadList that changed with the kind of change; the constructor is
 * private, so events come only from the static factories, each of which fixes one Type.
 */
package com.nordedex.plugins.cloningvalidation.mapping;

import com.nordedex.plugins.cloningvalidation.mapping.list.ReadList;

public class ReadListUpdateEvent {

    public final Type type;
    public final ReadList readList;

    private ReadListUpdateEvent(ReadList readList, Type type) {
        this.type = type;
        this.readList = readList;
    }

    public static ReadListUpdateEvent createAddReference(ReadList readList) {
        return new ReadListUpdateEvent(readList, Type.ADD_REFERENCE);
    }

    public static ReadListUpdateEvent createRemoveReference(ReadList readList) {
        return new ReadListUpdateEvent(readList, Type.REMOVE_REFERENCE);
    }

    public static ReadListUpdateEvent createAddRead(ReadList readList) {
        return new ReadListUpdateEvent(readList, Type.ADD_READ);
    }

    public static ReadListUpdateEvent createRemoveRead(ReadList readList) {
        return new ReadListUpdateEvent(readList, Type.REMOVE_READ);
    }

    public static ReadListUpdateEvent createSelection(ReadList readList) {
        return new ReadListUpdateEvent(readList, Type.SELECTION);
    }

    /**
     * One constant per factory method, so a listener can switch on type to tell reference, read
     * and selection changes apart.
     */
    public enum Type {
        ADD_REFERENCE, REMOVE_REFERENCE, ADD_READ, REMOVE_READ, SELECTION
    }
}
