/*
 * Placeholder input-method choice that is created disabled with no query type; it yields no
 * selection and does not depend on the document selection.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;

public class AlwaysDisabledOptionValue extends InputMethodOptionValue {

    public AlwaysDisabledOptionValue(String label) {
        // Fixed name "useSelectedAlternative", empty description, enabled set to false and a null
        // query type, so getQueryType returns null for this choice.
        super("useSelectedAlternative", label, "", false, null);
    }

    /**
     * Always returns null
     */

    @Override
    public SequenceSelectionWithDocuments extractSelection(SequenceSelectionWithDocuments.ExtractionStrategy extractionStrategy) throws DocumentOperationException {
        return null;
    }

    @Override
    public boolean usesDocumentSelection() {
        return false;
    }
}
