package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;

/**
 * A generic cell with a title, description and icons, whose action is provided by subclasses.
 */
abstract class GenericActionCell extends AbstractActionCell {

    public GenericActionCell(String id, String name, String description, Icons icons) {
        super(id);

        setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        setLayout(new BorderLayout());

        // wrap info in standard content
        StandardContent content = new StandardContent(name, description, icons);
        // isExecutable() is called from this constructor, before the subclass's own fields are
        // set. An override must not depend on subclass state.
        content.setCellEnabled(isExecutable(), null);

        add(content, BorderLayout.CENTER);
    }

}
