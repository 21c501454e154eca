/*
 * Builds the filter form: a scope choice (each sequence or each document), a repeatable list of
 * FilterRowOptions condition rows, and an all/any choice that combines the rows. matchesDocument
 * and matchesSequence read the rows' current values and combine the per-row results: under "all"
 * every row must match, and under "any" at least one must. A change listener keeps the all/any
 * control enabled only while more than one row exists.
 */
package com.nordedex.plugins.filter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;
import java.util.List;

import org.virion.jam.util.SimpleListener;

class FilterOptions extends Options {
    static final OptionValue matchAll = new OptionValue("all", "Match all of the above");
    static final OptionValue matchAny = new OptionValue("any", "Match any of the above");
    static final String filterKey = "filter";
    static final String matchKey = "match";
    static final OptionValue eachSequence = new OptionValue("eachSequence", "Each sequence");
    static final OptionValue eachDocument = new OptionValue("eachDocument", "Each document");
    private final RadioOption<OptionValue> scope;

    public FilterOptions(AnnotatedPluginDocument[] documents) {
        super(FilterRowOptions.class);
        OptionValue[] matchValues = new OptionValue[]{matchAll, matchAny};
        beginAlignHorizontally(null, false);
        scope = addRadioOption("filterWhat", "Apply to:", Arrays.asList(eachSequence, eachDocument), eachSequence, Alignment.HORIZONTAL_ALIGN);
        endAlignHorizontally();
        // The row template is built from the selected documents, so each row's field combo also
        // lists those documents' own fields.
        addMultipleOptions(filterKey, new FilterRowOptions(documents), false);
        beginAlignHorizontally(null, false);
        final RadioOption<OptionValue> matchOption = addRadioOption(matchKey, "", matchValues, matchAll, Alignment.HORIZONTAL_ALIGN);
        endAlignHorizontally();
        beginAlignHorizontally(null , false);
        addLabel("<html><font color='gray'><i>Note: If either filtered sequence is a paired read, both sequences in the pair are filtered&nbsp;</i></font><html>");
        endAlignHorizontally();

        SimpleListener listener = new SimpleListener() {
            // The flag stops re-entry if setEnabled raises a further change event while this
            // update is still running.
            boolean updating = false;
            @Override
        public void objectChanged() {
            if(updating) {
                return;
            }
            updating = true;
            matchOption.setEnabled(getMultipleOptions(filterKey).getValues().size() > 1);
            updating = false;
        }};
        addChangeListener(listener);
        // The listener is run once so the initial state is correct before any edit; with the
        // single starting row, the all/any control starts disabled.
        listener.objectChanged();
    }

    public boolean isEachSequence() {
        return scope.getValue().equals(eachSequence);
    }

    public boolean matchesDocument(AnnotatedPluginDocument document) {
        // The loop stops at the first row that decides the result. With no rows, "all" returns
        // true and "any" returns false.
        if (getValue(matchKey).equals(matchAll)) {
            for(Options options: getMultipleOptions(filterKey).getValues()) {
                if(!((FilterRowOptions) options).matchesDocument(document)) {
                    return false;
                }
            }
            return true;
        }
        else {
            for(Options options: getMultipleOptions(filterKey).getValues()) {
                if(((FilterRowOptions) options).matchesDocument(document)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Uses the same all/any combination as matchesDocument, but each row tests the sequence
     * through its own fields instead of the document's.
     */
    public boolean matchesSequence(SequenceDocument document) {
        if (getValue(matchKey).equals(matchAll)) {
            for(Options options: getMultipleOptions(filterKey).getValues()) {
                if(!((FilterRowOptions) options).matchesSequence(document)) {
                    return false;
                }
            }
            return true;
        }
        else {
            for(Options options: getMultipleOptions(filterKey).getValues()) {
                if(((FilterRowOptions) options).matchesSequence(document)) {
                    return true;
                }
            }
            return false;
        }
    }
}
