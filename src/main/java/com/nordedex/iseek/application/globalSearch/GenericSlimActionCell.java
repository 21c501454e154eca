package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.components.GLabel;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;

/**
 * A slim cell showing a single line of text, whose action is provided by subclasses.
 */
abstract class GenericSlimActionCell extends AbstractActionCell {

    public GenericSlimActionCell(String id, String name) {
        super(id);

        setLayout(new BorderLayout());
        // The left inset of 41 indents the single line of text; the other insets are 4, 4 and 5.
        setBorder(BorderFactory.createEmptyBorder(4, 41, 4, 5));
        add(new GLabel(name), BorderLayout.CENTER);
    }

}
