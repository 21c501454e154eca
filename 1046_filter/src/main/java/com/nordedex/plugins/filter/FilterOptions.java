/*
 * Holds a repeatable group of filter rows plus an all/any choice, and decides whether a document
 * passes by combining the rows' own matches results. A change listener keeps the all/any radio
 * enabled only while it can affect the result.
 */
package com.nordedex.plugins.filter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;

import org.virion.jam.util.SimpleListener;

class FilterOptions extends Options {
    static final OptionValue ALL = new OptionValue("all", "Match all of the above");
    static final OptionValue ANY = new OptionValue("any", "Match any of the above");

    static final String FILTER_NAME = "filter";
    static final String MATCH_NAME = "match";

    public FilterOptions(AnnotatedPluginDocument[] annotatedDocuments) {
        super(FilterRowOptions.class);
        OptionValue[] radioValues = new OptionValue[] { ALL, ANY };
        // Each row is a FilterRowOptions seeded with the field list taken from annotatedDocuments.
        addMultipleOptions(FILTER_NAME, new FilterRowOptions(annotatedDocuments), false);
        final RadioOption matchOption = addRadioOption(MATCH_NAME, "", radioValues, ALL, Alignment.HORIZONTAL_ALIGN);
        SimpleListener listener = new SimpleListener() {
            // guards against re-entry when setEnabled fires another change event
            boolean updating = false;
            public void objectChanged() {
                if (updating) {
                    return;
                }
                this.updating = true;
                // The all/any choice only matters with two or more rows, so it is disabled when
                // there are zero or one.
                matchOption.setEnabled(getMultipleOptions(FILTER_NAME).getValues().size() > 1);
                this.updating = false;
            }
        };
        addChangeListener(listener);
        // This is called once directly so the radio's enabled state is correct before any change
        // event fires.
        listener.objectChanged();
    }

    public boolean matches(AnnotatedPluginDocument annotatedDocument) {
        // With ALL, the first failing row returns false and zero rows gives true. With ANY, the
        // first passing row returns true and zero rows gives false. For example, with row A
        // passing and row B failing, ALL gives false and ANY gives true.
        if (getValue(MATCH_NAME).equals(ALL)) {
            for (Options options : getMultipleOptions(FILTER_NAME).getValues()) {
                FilterRowOptions filterRowOptions = (FilterRowOptions)options;
                if (!filterRowOptions.matches(annotatedDocument)) {
                    return false;
                }
            }
            return true;
        }
        else {
            for (Options options : getMultipleOptions(FILTER_NAME).getValues()) {
                FilterRowOptions filterRowOptions = (FilterRowOptions)options;
                if (filterRowOptions.matches(annotatedDocument)) {
                    return true;
                }
            }
            return false;
        }
    }
}
