package com.nordedex.plugins.cloningvalidation.mapping.list;

import com.nordedex.plugins.cloningvalidation.mapping.items.GroupedReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadListItem;

import java.util.Arrays;

/**
 * Used to manage the behaviour of highlighting the target row
 * to drop on in a {@link ReadList}.
 */
class DropHighlighter{

    private DropHighlighter(){}

    /**
     * Only one group is highlighted at a time across all lists, since the field is static.
     */
    private static GroupedReadListItem highlightedItem;

    public static void clearHighlight(){
        if(highlightedItem != null){
            highlightedItem.setNormalGroupBorder();
            highlightedItem.getParentPanel().updatePanel();
            highlightedItem = null;
        }
    }

    /**
     * Highlights a drop target.
     * @param list The list which is the destination of a drop operation.
     * @param dropIndex The index which the drop will occur at or -1 if no highlight should
     *                  be done at all.
     * @param items The items being dropped.
     */
    public static void highlightDropTarget(ReadList list, int dropIndex, ReadListItem[] items){
        list.stopEditing();
        //if it is nested, stop the parent editing too.
        if(list.getParent().getParent() instanceof ReadList){
            ((ReadList)list.getParent().getParent()).stopEditing();
        }

        if(dropIndex == -1){
            //this means unhighlight any item then.
            clearHighlight();
            return;
        }
        //if an item is currently highlighted and that item is not the current item being hovered over, unhighlight it.
        ReadListItem readItemAt = list.getReadItemAt(dropIndex);

        // Hovering the same target repeatedly does not redraw it.
        if(highlightedItem == readItemAt){
            //this target is already highlighted.
            return;
        }

        clearHighlight();

        //if the currently hovered over item is a GroupedReadListItem, highlight it as the drop target.
        if(readItemAt instanceof GroupedReadListItem){
            GroupedReadListItem item = (GroupedReadListItem) readItemAt;
            //dropping groups inserts above the target, dropping reads places them inside it.
            if(Arrays.stream(items).anyMatch(readListItem -> readListItem instanceof GroupedReadListItem)) {
                item.setDropAboveTargetBorder();
            }else{
                item.setDropOnTargetBorder();
            }
            item.getParentPanel().updatePanel();

            highlightedItem = item;
        }
    }

}
