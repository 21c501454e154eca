/*
 * Holds the choices for Find Duplicates: which comparisons to run, whether the newer or older
 * member of each pair is selected, and whether to search the current folder or the passed
 * selection. Its accessors turn these values into booleans that DuplicateComparator and
 * FindDuplicatesOperation read.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

/**
 * Options for the find duplicates function
 */
class FindDuplicatesOptions extends Options {
    private final BooleanOption identicalResidues;
    private final BooleanOption sameDatabaseId;
    private final ComboBoxOption<OptionValue> selectOption;
    private final OptionValue selectMostRecent = new OptionValue("mostRecentlyModified", "most recently modified duplicates");
    private final OptionValue selectLeastRecent = new OptionValue("leastRecentlyModified", "least recently modified duplicates");

    private final ComboBoxOption<OptionValue> searchInOption;
    private final OptionValue searchFolder = new OptionValue("folder", "the current folder");

    public FindDuplicatesOptions(AnnotatedPluginDocument[] documents) {
        super(FindDuplicatesPlugin.class);
        // The last argument is true only when at least one document was passed in.
        OptionValue selection = new OptionValue("selection", "the selected documents", null, documents.length > 0);
        identicalResidues = addBooleanOption("identicalResidues", "Find sequences with identical residues", false);
        // By default only database ids are compared and the residue test is off.
        sameDatabaseId = addBooleanOption("sameDatabaseId", "Find documents with the same database ID (eg. Accession)", true);
        // The default selects the least recently modified duplicate, leaving the newest copy of
        // each pair unselected.
        selectOption = addComboBoxOption("select", "Select", new OptionValue[] {selectMostRecent, selectLeastRecent}, selectLeastRecent);
        searchInOption = addComboBoxOption("searchIn", "Search in", new OptionValue[] {searchFolder, selection}, searchFolder);
    }

    public boolean removeDuplicateIds() {
        return sameDatabaseId.getValue();
    }

    public boolean removeDuplicateResidues() {
        return identicalResidues.getValue();
    }

    public boolean selectMostRecent() {
        return selectOption.getValue().equals(selectMostRecent);
    }

    /**
     * Compares the chosen value with the held searchFolder instance; any other value means the
     * passed selection is searched.
     */
    public boolean searchInFolder() {
        return searchInOption.getValue().equals(searchFolder);
    }
}
