/*
 * Add-button callback that returns the index to redraw, or a negative number for none.
 */
package com.nordedex.components;

public interface ObjectOrderingPanel$AddAction
    {

        public int addItem();
    }
