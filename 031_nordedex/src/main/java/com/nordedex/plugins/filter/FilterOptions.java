/*
 * Holds a repeatable set of filter rows plus an all/any choice, and combines the rows' results
 * into one match decision per document. Each row is built from the selected documents. A change
 * listener keeps the all/any radio enabled only while more than one row exists.
 */
package com.nordedex.plugins.filter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;

import org.virion.jam.util.SimpleListener;

class FilterOptions extends Options {
    static final OptionValue MATCH_ALL = new OptionValue("all", "Match all of the above");
    static final OptionValue MATCH_ANY = new OptionValue("any", "Match any of the above");

    static final String FILTER_KEY = "filter";
    static final String MATCH_KEY = "match";

    public FilterOptions(AnnotatedPluginDocument[] documents) {
        super(FilterRowOptions.class);

        OptionValue[] matchOptions = new OptionValue[] {
                MATCH_ALL,
                MATCH_ANY,
        };

        addMultipleOptions(FILTER_KEY, new FilterRowOptions(documents), false);
        final RadioOption<OptionValue> matchRadio = addRadioOption(MATCH_KEY, "", matchOptions, MATCH_ALL, Alignment.HORIZONTAL_ALIGN);

        // The all/any choice only matters when there is more than one filter row
        final SimpleListener listener = new SimpleListener() {
            // Guards against objectChanged running again while it is itself updating the radio.
            boolean updating = false;

            public void objectChanged() {
                if(updating) return;
                updating = true;
                matchRadio.setEnabled(getMultipleOptions(FILTER_KEY).getValues().size() > 1);
                updating = false;
            }
        };

        addChangeListener(listener);
        // Called once directly so the radio starts disabled for the single initial row, before any
        // change event arrives.
        listener.objectChanged();
    }
    
    public boolean matches(AnnotatedPluginDocument document) {
        // With no rows, all returns true and any returns false; for example, with rows contains x
        // and is y, any matches a document when either holds, while all needs both.
        if(getValue(MATCH_KEY).equals(MATCH_ALL)) {
            for(Options sub : getMultipleOptions(FILTER_KEY).getValues()) {
                FilterRowOptions options = (FilterRowOptions) sub;
                if(!options.matches(document)) return false;
            }
            return true;
        }
        else {
            for(Options sub : getMultipleOptions(FILTER_KEY).getValues()) {
                FilterRowOptions options = (FilterRowOptions) sub;
                if(options.matches(document)) return true;
            }
            return false;
        }
    }
}
