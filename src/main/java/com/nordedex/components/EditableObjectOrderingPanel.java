package com.nordedex.components;

import java.util.List;

/**
 * An ordering panel whose items can also be edited; it fires property changes when they do.
 */
public class EditableObjectOrderingPanel<T> extends ObjectOrderingPanel {

    public EditableObjectOrderingPanel(List<T> items, int visibleRows) {
        super(items, visibleRows);
    }
}
