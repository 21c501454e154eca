/*
 * A combo box choice that carries an extra value of any type alongside its name and label, plus a
 * helper that appends divider and heading entries which report themselves as not filterable.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;

public class OptionWithAssociatedValue<E> extends Options.OptionValue {
    private final E associated;

    /**
     * Adds a divider only when the list already has entries, so the first heading has no divider
     * before it; the divider's name uses the current size to stay unique. A heading called
     * Document Fields gets the name heading_Document_Fields and a centred HTML label. Both entries
     * carry a null value and return false from isFilterable.
     */
    public static <T> void addSectionHeading(List<OptionWithAssociatedValue<T>> list, String heading) {
        if(list.size() > 0) {
            OptionWithAssociatedValue<T> divider = new OptionWithAssociatedValue<>("divider_"+list.size(), "", "", null);
            divider.unfilterable = true;
            list.add(divider);
        }
        OptionWithAssociatedValue<T> h1 = new OptionWithAssociatedValue<T>("heading_"+heading.replace(' ', '_'), "<html><center>"+heading+"</center></html>", "", null);
        h1.unfilterable = true;
        list.add(h1);
    }
    private boolean unfilterable = false;

    public OptionWithAssociatedValue(String name, String label, String description, E associated) {
        super(name, label, description, true);
        this.associated = associated;
    }

    public OptionWithAssociatedValue(Options.OptionValue information, E associated) {
        this(information.getName(), information.getLabel(), information.getDescription(), associated);
    }

    public E getAssociatedValue() {
        return associated;
    }

    public boolean isFilterable() {
        return !unfilterable;
    }
}
