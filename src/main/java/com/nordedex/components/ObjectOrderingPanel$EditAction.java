/*
 * Edit callback for the item at an index; true makes the panel redraw that row.
 */
package com.nordedex.components;

public interface ObjectOrderingPanel$EditAction
    {

        public boolean editItem(int index);
    }
