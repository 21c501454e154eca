/*
 * Collects every document a retrieval reports into one list, in arrival order, and always tells
 * the retrieval to continue. Plain documents are wrapped as annotated documents first, so the list
 * holds one type. The map argument and the property-field setup are ignored.
 */
package com.nordedex.plugins.pfam.utilities;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StoringCallback extends RetrieveCallback {

    private final List documents = new ArrayList();

    public Action add(final PluginDocument document, Map value) {
        documents.add(DocumentUtilities.createAnnotatedPluginDocument(document));
        return Action.CONTINUE;
    }

    public Action add(AnnotatedPluginDocument document, Map value) {
        documents.add(document);
        return Action.CONTINUE;
    }

    public void setPropertyFields(List fields, DocumentField overrideDefaultSearchOption) {
        // Do nothing
    }

    public List getDocuments() {
        // Returns the live list, not a copy, so documents added later are visible to anyone
        // holding it.
        return documents;
    }
}
