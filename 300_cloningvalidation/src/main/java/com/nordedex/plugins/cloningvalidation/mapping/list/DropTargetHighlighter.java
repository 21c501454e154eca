/*
 * Keeps at most one grouped read item marked as the drop target while reads are dragged over a
 * read list, and shares that one static field across every list. The transfer handler calls
 * applyHighlight on each hover check and clearHighlight when the drop happens, so the border of
 * the old target is always restored before a new one is marked.
 */
package com.nordedex.plugins.cloningvalidation.mapping.list;

import com.nordedex.plugins.cloningvalidation.mapping.items.GroupedReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadListItem;

import java.util.Arrays;

class DropTargetHighlighter {

    /**
     * The item whose border is currently changed; null when nothing is highlighted.
     */
    private static GroupedReadListItem highlightedTarget;

    private DropTargetHighlighter() {

    }

    public static void clearHighlight() {
        if(highlightedTarget != null) {
            highlightedTarget.setNormalGroupBorder();
            highlightedTarget.getParentPanel().updatePanel();
            highlightedTarget = null;
        }
    }

    public static void applyHighlight(ReadList readList, int dropIndex, ReadListItem[] dragItems) {

        // Any open cell editor is cancelled, both in this list and in the list that holds it when
        // this list is nested, so the hover highlight draws over plain rendered rows.
        readList.stopEditing();
        //Also need to stop editing of nested read lists
        if(readList.getParent().getParent() instanceof ReadList) {
            ((ReadList)readList.getParent().getParent()).stopEditing();
        }

        // An index of -1 means the pointer is between rows or over no row, so no item is a drop
        // target.
        if(dropIndex == -1) {
            DropTargetHighlighter.clearHighlight();
            return;
        }


        ReadListItem readItemAt = readList.getReadItemAt(dropIndex);
        // Hovering over the same row many times returns here, which avoids a repaint on every drag
        // event.
        if(highlightedTarget == readItemAt) {
            return;
        }

        DropTargetHighlighter.clearHighlight();
        // Plain items are never highlighted. A group gets a drop-above border when any dragged
        // item is itself a group, because groups are inserted as rows rather than merged, and a
        // drop-on border otherwise.
        if (readItemAt instanceof GroupedReadListItem) {
            GroupedReadListItem item = (GroupedReadListItem) readItemAt;
            if (Arrays.stream(dragItems).anyMatch(item1 -> item1 instanceof GroupedReadListItem)) {
                item.setDropAboveTargetBorder();
            } else {
                item.setDropOnTargetBorder();
            }
            item.getParentPanel().updatePanel();
            highlightedTarget = item;
        }
    }
}
