/*
 * Wraps a list of items, each with a UUID, name and description; the list is stored as passed in.
 */
package com.nordedex.plugins.cloud.primitives;

import java.util.List;
import java.util.UUID;

public class ItemList {

    public final List<Item> items;

    public ItemList(List<Item> items) {
        this.items = items;
    }

    public static final class Item {
        public final UUID id;
        public final String name;
        public final String description;

        public Item(UUID id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }
    }

}
