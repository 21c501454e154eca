/*
 * Builds the options for a document filter: an apply-to choice between each sequence and each
 * document, a repeatable group of filter rows built from the given documents, and an all-or-any
 * match choice. A change listener keeps the match choice enabled only while more than one row
 * exists. The two matches methods read the match choice when called and combine the per-row
 * results, so callers consult isEachSequence to pick which overload to use.
 */
package com.nordedex.plugins.filter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;
import java.util.List;

import org.virion.jam.util.SimpleListener;

class FilterOptions extends Options {
    /**
     * The match choice stores one of these two values; matches treats any value other than
     * matchAll as match-any.
     */
    static final OptionValue matchAll = new OptionValue("all", "Match all of the above");
    static final OptionValue matchAny = new OptionValue("any", "Match any of the above");

    static final String filterOptionKey = "filter";

    static final String matchOptionKey = "match";

    static final OptionValue eachSequence = new OptionValue("eachSequence", "Each sequence");
    static final OptionValue eachDocument = new OptionValue("eachDocument", "Each document");

    /**
     * Held so isEachSequence can read the apply-to choice after construction.
     */
    private final RadioOption<OptionValue> applyToOption;

    public FilterOptions(AnnotatedPluginDocument[] documents) {
        super(FilterRowOptions.class);
        OptionValue[] values = { matchAll, matchAny };

        beginAlignHorizontally(null, false);
        applyToOption = addRadioOption("filterWhat", "Apply to:", Arrays.asList(eachSequence, eachDocument), eachSequence, Alignment.HORIZONTAL_ALIGN);
        endAlignHorizontally();

        addMultipleOptions(filterOptionKey, new FilterRowOptions(documents), false);
        beginAlignHorizontally(null, false);
        final RadioOption matchRadio = addRadioOption(matchOptionKey, "", values, matchAll, Alignment.HORIZONTAL_ALIGN);
        endAlignHorizontally();

        // the match choice only matters when there is more than one filter row
        SimpleListener listener = new SimpleListener() {
            // guards against re-entry while the enabled state is being changed
            boolean updating = false;
            public void objectChanged() {
                if(updating) {
                    return;
                }
                updating = true;
                // For example, with a single row the size is 1, so the radio is disabled; adding a
                // second row enables it.
                matchRadio.setEnabled(getMultipleOptions(FilterOptions.filterOptionKey).getValues().size() > 1);
                updating = false;
            }

        };
        addChangeListener(listener);
        // Run once by hand so the initial enabled state reflects the starting row count before any
        // change fires.
        listener.objectChanged();
    }

    public boolean isEachSequence() {
        return applyToOption.getValue().equals(eachSequence);
    }


    public boolean matches(AnnotatedPluginDocument doc) {
        Object value = getValue(matchOptionKey);
        // Match-all stops at the first row that fails; with zero rows it returns true, while
        // match-any returns false.
        if(value.equals(matchAll)) {
            for(Options rowOptions : getMultipleOptions(filterOptionKey).getValues()) {
                if(!((FilterRowOptions)rowOptions).matches(doc)) {
                    return false;
                }
            }
            return true;
        } else {
            for(Options rowOptions : getMultipleOptions(filterOptionKey).getValues()) {
                if(((FilterRowOptions)rowOptions).matches(doc)) {
                    return true;
                }
            }
            return false;
        }
    }

    public boolean matches(SequenceDocument seqDoc) {
        Object value = getValue(matchOptionKey);
        // Same combining rule as the document overload, applied to a single sequence.
        if(value.equals(matchAll)) {
            for(Options rowOptions : getMultipleOptions(filterOptionKey).getValues()) {
                if(!((FilterRowOptions)rowOptions).matches(seqDoc)) {
                    return false;
                }
            }
            return true;
        } else {
            for(Options rowOptions : getMultipleOptions(filterOptionKey).getValues()) {
                if(((FilterRowOptions)rowOptions).matches(seqDoc)) {
                    return true;
                }
            }
            return false;
        }
    }
}
