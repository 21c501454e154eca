/*
 * Serializable payload of a read drag: the dragged items and the ReadList they came from, which
 * drop handlers read back to decide where items go.
 */
package com.nordedex.plugins.cloningvalidation.mapping.list;

import com.nordedex.plugins.cloningvalidation.mapping.items.ReadListItem;

import java.io.Serializable;

class ReadTransferObject implements Serializable {
    public final ReadListItem[] selectedItems;
    public final ReadList sourceList;

    public ReadTransferObject(ReadListItem[] selectedItems, ReadList sourceList) {
        this.selectedItems = selectedItems;
        this.sourceList = sourceList;
    }

}
