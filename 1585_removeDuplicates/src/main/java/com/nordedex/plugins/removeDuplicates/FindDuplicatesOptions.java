/*
 * Holds the user's choices for finding duplicates: which properties count as a match, where to
 * search, and whether the most or least recently modified copy is selected. Which scope values are
 * offered depends on the documents selected when the options are built. A listener disables the
 * recency choice whenever the within-alignment-or-list scope is picked. FindDuplicatesOperation
 * reads all of this through the boolean getters.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;

import org.virion.jam.util.SimpleListener;

class FindDuplicatesOptions extends Options {
    private final BooleanOption sameNameOption;
    private final BooleanOption identicalResiduesOption;
    private final BooleanOption sameDatabaseIdOption;

    private final ComboBoxOption<OptionValue> searchScopeOption;
    private final ComboBoxOption<OptionValue> selectOption;

    /**
     * These are kept as fields because the getters and the listener compare the current combo
     * values against these exact instances.
     */
    private final OptionValue sequencesWithinValue;
    private final OptionValue folderValue = new OptionValue("folder", "current folder");
    private final OptionValue mostRecentlyModifiedValue = new OptionValue("mostRecentlyModified", "most recently modified duplicates");

    public FindDuplicatesOptions(AnnotatedPluginDocument[] annotatedDocuments) {
        super(FindDuplicatesPlugin.class);

        // Whether more than one document is selected is passed as the fourth argument of this
        // scope value.
        OptionValue sequencesValue = new OptionValue("selection", "selected documents", null, annotatedDocuments.length > 1);

        boolean aligSelected = isSelectableSequenceSet(annotatedDocuments);
        sequencesWithinValue = new OptionValue("sequencesWithin", "sequences within selected alignment or list", null, aligSelected);

        identicalResiduesOption = addBooleanOption("identicalResidues", "Find sequences with identical residues", false);
        // Of the three match criteria, only the database ID check is on by default.
        sameDatabaseIdOption = addBooleanOption("sameDatabaseId", "Find documents with the same database ID (eg. Accession)", true);
        sameNameOption = addBooleanOption("sameName", "Find documents with the same name", false);


        final OptionValue leastRecentlyModifiedValue = new OptionValue("leastRecentlyModified", "least recently modified duplicates");

        // The scope defaults to the current folder.
        searchScopeOption = addComboBoxOption("searchIn", "Search Scope:", new OptionValue[]{folderValue, sequencesValue, sequencesWithinValue}, folderValue);


        // The selection defaults to the least recently modified duplicates.
        selectOption = addComboBoxOption("select", "What to Select:",  new OptionValue[] {mostRecentlyModifiedValue, leastRecentlyModifiedValue}, leastRecentlyModifiedValue);

        SimpleListener updateEnabled = new SimpleListener() {
            public void objectChanged() {
                // The within-alignment-or-list search never reads the recency choice, so the
                // choice is disabled for that scope.
                selectOption.setEnabled(searchScopeOption.getValue() != sequencesWithinValue);
            }
        };
        searchScopeOption.addChangeListener(updateEnabled);
        
        // Runs the listener once now so the initial enabled state matches the default scope.
        updateEnabled.objectChanged();
    }


    private boolean isSelectableSequenceSet(AnnotatedPluginDocument[] docs) {
        //a single alignment
        return (docs.length == 1 && DocumentType.isAlignment(docs[0])) ||
                //or at least two nucleotide or protein sequences
                DocumentSelectionSignature.matches(selectionSignatures, Arrays.asList(docs));
    }

    /**
     * Because this field is static, it is initialized before any constructor calls
     * isSelectableSequenceSet, even though it is declared below that method.
     */
    private static final DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[]{
            DocumentSelectionSignature.forNucleotideSequences(2, Integer.MAX_VALUE, false),
            DocumentSelectionSignature.forProteinSequences(2, Integer.MAX_VALUE, false)
    };

    public boolean isSameDatabaseId() {
        return (Boolean)sameDatabaseIdOption.getValue();
    }

    public boolean isIdenticalResidues() {
        return (Boolean)identicalResiduesOption.getValue();
    }

    public boolean isSameName() {
        return (Boolean)sameNameOption.getValue();
    }

    public boolean isMostRecentlyModified() {
        // Compares by equals against the stored OptionValue instance.
        return selectOption.getValue().equals(mostRecentlyModifiedValue);
    }

    public boolean isSearchingSelection() {
        return searchScopeOption.getValue().equals(sequencesWithinValue);
    }

    public boolean isSearchingFolder() {
        return searchScopeOption.getValue().equals(folderValue);
    }
}
