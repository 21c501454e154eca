/*
 * Wraps one shared DocumentSearchCache of enzyme set documents and turns its current contents into
 * the ordered list of choices shown in an enzyme set drop-down.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;

import java.util.LinkedList;
import java.util.List;

/**
 * A cache of all {@link EnzymeSetDocument}s in the local document database.  Used to populate and
 * update a drop down of all available EnzymeSetDocuments.
 *
  */

public class EnzymeSetDocumentCache {

    private static DocumentSearchCache<EnzymeSetDocument> cache = DocumentSearchCache.getDocumentSearchCacheFor(EnzymeSetDocument.DOCUMENT_TYPE);

    private EnzymeSetDocumentCache() {
    }

    public static DocumentSearchCache<EnzymeSetDocument> getCache() {
        return cache;
    }

    /**
     * A document counts as commonly used only when its field of that name holds exactly the same
     * string as the field name; a null document never does.
     */
    private static boolean isCommonlyUsed(AnnotatedPluginDocument doc) {
        return doc != null && "is_commonly_used_enzyme_document".equals(doc.getFieldValue("is_commonly_used_enzyme_document"));
    }

    /**
     * Builds a new list on each call. ALL_VALUE is always present, and until the cache has
     * searched the whole database it is the only entry. Commonly used sets are inserted at the
     * front, so documents A (common), B, C (common), in that order, give C, A, ALL, B.
     */
    public static List<EnzymeSetDocumentOptionValue> getOptionValues() {
        List<EnzymeSetDocumentOptionValue> optionValues = new LinkedList<EnzymeSetDocumentOptionValue>();
        optionValues.add(EnzymeSetDocumentOptionValue.ALL_VALUE);
        if (cache.hasSearchedEntireDatabase()) {
            for (AnnotatedPluginDocument annotatedPluginDocument : cache.getDocuments()) {
                EnzymeSetDocumentOptionValue value = EnzymeSetDocumentOptionValue.getInstance(annotatedPluginDocument, (EnzymeSetDocument)annotatedPluginDocument.getDocumentOrCrash());

                if (isCommonlyUsed(annotatedPluginDocument)) {
                    optionValues.add(0, value);
                } else {
                    optionValues.add(value);
                }
            }
        }
        return optionValues;
    }


}
