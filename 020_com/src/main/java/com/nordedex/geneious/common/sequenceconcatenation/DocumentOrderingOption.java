/*
 * Base option whose value is a list of items in a user-chosen order, shown in an
 * ObjectOrderingPanel over a model that the option keeps.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.components.ObjectOrderingModel;
import com.nordedex.components.ObjectOrderingPanel;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;

public abstract class DocumentOrderingOption<T> extends Options.Option<List<T>, ObjectOrderingPanel> {

    protected final ObjectOrderingModel itemRenderer;

    protected DocumentOrderingOption(String name, String description, List<T> defaultValue, ObjectOrderingModel itemRenderer) {
        super(name, description, defaultValue);
        this.itemRenderer = itemRenderer;
    }

    protected ObjectOrderingPanel createComponent() {
        // Every panel made here wraps the same itemRenderer instance.
        return new ObjectOrderingPanel<T>(itemRenderer, true);
    }

}
