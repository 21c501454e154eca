/*
 * Holds the three combo-box settings for Find Duplicates: what counts as a duplicate, where to
 * search, and what to do with matches. A change listener on the scope swaps the What to Do values
 * between the within-document pair (select earlier or extract unique) and the date pair (most or
 * least recently modified). The query methods read these choices for FindDuplicatesOperation, and
 * two of them throw when asked under the wrong scope.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;
import java.util.List;

import org.virion.jam.util.SimpleListener;

class FindDuplicatesOptions extends Options {
    private final ComboBoxOption<DuplicateMatchOptionValue> matchMethodOption;
    private final ComboBoxOption<OptionValue> selectOption;

    private final OptionValue mostRecentlyModified = new OptionValue("mostRecentlyModified", "Select most recently modified duplicates");
    private final OptionValue leastRecentlyModified = new OptionValue("leastRecentlyModified", "Select least recently modified duplicates");
    private final List<OptionValue> selectValues = Arrays.asList(mostRecentlyModified, leastRecentlyModified);

    private final OptionValue earliest = new OptionValue("earliest", "Select earlier duplicates in list");
    private final OptionValue count = new OptionValue("count", "Extract unique sequences", "Name is modified to show duplicate count (if any)");
    private final List<OptionValue> withinDocumentValues = Arrays.asList(earliest, count);

    private final ComboBoxOption<OptionValue> searchScopeOption;
    private final OptionValue sequencesWithinValue;
    private final OptionValue folderValue = new OptionValue("folder", "current folder");

    public FindDuplicatesOptions(AnnotatedPluginDocument[] documents, boolean creatingGeneralOptions) {
        super(FindDuplicatesPlugin.class);
        // The flag for the selection scope is true only for general options or when more than one
        // document is selected.
        OptionValue selection = new OptionValue("selection", "selected documents", null, creatingGeneralOptions || documents.length > 1);

        // The within scope is offered for general options, for a single alignment, or for two or
        // more sequences of one alphabet.
        boolean sequencesWithinSelectionAllowed = creatingGeneralOptions || isWithinSelectionAllowed(documents);
        sequencesWithinValue = new OptionValue("sequencesWithin", "sequences within selected alignment or list", null, sequencesWithinSelectionAllowed);

        List<DuplicateMatchOptionValue> matchOptionValues = DuplicateMatchOptionValue.getAllValues();
        // The first value, identicalResidues, is the default way to find duplicates.
        matchMethodOption = addComboBoxOption("duplicateMatchMethod", "Find:", matchOptionValues, matchOptionValues.get(0));
        // The default scope is within-document when it is allowed, otherwise the current folder.
        searchScopeOption = addComboBoxOption("searchIn", "Search Scope:", new OptionValue[] {
                folderValue, selection, sequencesWithinValue
        }, sequencesWithinSelectionAllowed ? sequencesWithinValue : folderValue);
        selectOption = addComboBoxOption("select", "What to Do:",
                selectValues, leastRecentlyModified);

        SimpleListener disableDateRadiosListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                List<OptionValue> possibleValues = isSearchingWithin() ? withinDocumentValues : selectValues;
                selectOption.setPossibleValues(possibleValues);
            }
        };
        searchScopeOption.addChangeListener(disableDateRadiosListener);
        // Calling the listener once makes the initial What to Do values match the initial scope.
        // Without it, a within-document default would still show the date choices.
        disableDateRadiosListener.objectChanged();
    }

    private boolean isWithinSelectionAllowed(AnnotatedPluginDocument[] documents) {
        boolean sequencesWithinSelectionAllowed;
        if(documents.length == 1
                && DocumentType.isAlignment(documents[0])) {
            sequencesWithinSelectionAllowed = true;
        } else {
            // A minimum of two documents means one plain sequence never turns on the within scope.
            sequencesWithinSelectionAllowed = DocumentSelectionSignature.matches(selectionSignatures, Arrays.asList(documents));
        }
        return sequencesWithinSelectionAllowed;
    }

    private final static DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[] {
            DocumentSelectionSignature.forNucleotideSequences(2, Integer.MAX_VALUE, false),
            DocumentSelectionSignature.forProteinSequences(2, Integer.MAX_VALUE, false)
    };

    public boolean isSelectMostRecent() {
        if(isSearchingWithin()) {
            throw new IllegalStateException("No reason to check this when searching within document");
        }
        // This may be called only outside the within scope, because the date values are not
        // offered there.
        return selectOption.getValue().equals(mostRecentlyModified);
    }

    public boolean isEarliestSelected() {
        if(!isSearchingWithin()) {
            throw new IllegalStateException("No reason to check this when not searching within document");
        }
        // This may be called only in the within scope.
        return selectOption.getValue().equals(earliest);
    }

    public boolean isSearchingWithin() {
        return searchScopeOption.getValue().equals(sequencesWithinValue);
    }

    public boolean isSearchingFolder() {
        return searchScopeOption.getValue().equals(folderValue);
    }

    DuplicateMatcher getMatcher() {
        // Each call returns a new matcher with its own empty matchedDocuments set.
        return matchMethodOption.getValue().createMatcher();
    }

    @Override
    public String verifyOptionsAreValid() {
        // The check compares the shared static instance by identity. It rejects database-ID
        // matching in the within scope, where CacheUrnMatcher.getSequenceKey would throw
        // UnsupportedOperationException. It returns a message on conflict and null otherwise.
        if(matchMethodOption.getValue() == DuplicateMatchOptionValue.sameDatabaseId && isSearchingWithin()) {
            return "Cannot search for duplicate IDs when searching within a sequence list or alignment";
        } else {
            return null;
        }
    }
}
