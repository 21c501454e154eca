/*
 * Base type for each search input choice offered in the options. Besides the name, label,
 * description and enabled flag passed on to Options.OptionValue, it carries a query type fixed at
 * construction. Subclasses supply how the query selection is extracted and whether the choice
 * depends on the document selection; a configuration component is optional.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;

import javax.swing.JComponent;

public abstract class InputMethodOptionValue extends Options.OptionValue {

    private final DatabaseService.SequenceSearchQueryType queryType;
    public InputMethodOptionValue(String name, String label, String description, boolean enabled, DatabaseService.SequenceSearchQueryType queryType) {
        super(name, label, description, enabled);
        this.queryType = queryType;
    }

    public DatabaseService.SequenceSearchQueryType getQueryType() {
        return queryType;
    }

    /**
     * By default a choice has no extra configuration UI; ConsensusOptionValue overrides this with
     * a button.
     */
    public JComponent createConfigComponent() {
        return null;
    }

    public abstract SequenceSelectionWithDocuments extractSelection(SequenceSelectionWithDocuments.ExtractionStrategy extractionStrategy) throws DocumentOperationException;

    public abstract boolean usesDocumentSelection();
}
