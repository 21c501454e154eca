/*
 * Treats two documents as duplicates when they resolve to the same URN string. The string is taken
 * from the cached cache_plugin_document_urn field when present and from the loaded document's own
 * URN otherwise.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

class CacheUrnMatcher extends DuplicateMatcher {
    final DuplicateMatchOptionValue$2 optionValue;

    CacheUrnMatcher(DuplicateMatchOptionValue$2 optionValue) {
        this.optionValue = optionValue;
    }

    @Override
    boolean isDuplicate(AnnotatedPluginDocument annotatedA, PluginDocument documentA, AnnotatedPluginDocument annotatedB, PluginDocument documentB) {
        String urnStringA = null;
        String urnStringB = null;
        // first try the cached URN fields
        if (annotatedA != null) {
            urnStringA = (String) annotatedA.getFieldValue("cache_plugin_document_urn");
        }
        if (annotatedB != null) {
            urnStringB = (String) annotatedB.getFieldValue("cache_plugin_document_urn");
        }


        // if not found in fields, use the documents' own URNs
        if (urnStringA == null && documentA != null) {
            // A document goes into the shared matchedDocuments set only when its own URN is used,
            // not when the cached field supplied the string.
            matchedDocuments.add(documentA);
            URN urnA = documentA.getURN();
            if (urnA != null) {
                urnStringA = urnA.toString();
            }
        }
        if (urnStringB == null && documentB != null) {
            matchedDocuments.add(documentB);
            URN urnB = documentB.getURN();
            if (urnB != null) {
                urnStringB = urnB.toString();
            } 
        }

        // A match needs a non-empty string on A that equals B's. A null on either side gives
        // false, since equals(null) is false.
        return urnStringA != null && urnStringA.length() > 0 && urnStringA.equals(urnStringB);
    }

    @Override
    String getSequenceKey(SequenceDocument sequence) {
        // This matcher cannot produce sequence keys, and FindDuplicatesOptions rejects it for the
        // within scope.
        throw new UnsupportedOperationException("This method should only be called when searching within an APD");
    }
}
