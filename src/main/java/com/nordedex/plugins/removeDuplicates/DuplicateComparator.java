/*
 * Decides whether two documents count as duplicates, by matching stored URNs, sequence residues or
 * both, as set in FindDuplicatesOptions. Only a zero result means a duplicate, and
 * FindDuplicatesOperation tests for zero alone, so the other non-zero values carry no ordering and
 * the comparator acts as a pairwise equality test rather than a sort order.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

class DuplicateComparator implements Comparator<AnnotatedPluginDocument> {
    private final Set<PluginDocument> matchedDocuments = new HashSet<PluginDocument>();
    private final boolean removeSameIds;
    private final boolean compareResidues;

    DuplicateComparator(FindDuplicatesOptions options) {
        removeSameIds = options.removeDuplicateIds();
        compareResidues = options.removeDuplicateResidues();
    }

    /**
     * Runs the URN test first when it is enabled and returns 0 on a match; otherwise it falls
     * through to the residue test, and returns 1 when neither test finds a match.
     */
    public int compare(AnnotatedPluginDocument doc1, AnnotatedPluginDocument doc2) {
        if (removeSameIds) {
            // The cached URN field is read first; only when it is null is the document fetched
            // through getDocumentOrNull so its own URN can be used.
            String doc1Urn = (String)doc1.getFieldValue("cache_plugin_document_urn");
            String doc2Urn = (String)doc2.getFieldValue("cache_plugin_document_urn");

            if(doc1Urn == null) {
                PluginDocument pd = doc1.getDocumentOrNull();
                if(pd != null) {
                    matchedDocuments.add(pd);
                    URN urn = pd.getURN();
                    if(urn != null) {
                        doc1Urn = urn.toString();
                    }
                }
            }

            if(doc2Urn == null) {
                PluginDocument pd = doc2.getDocumentOrNull();
                if(pd != null) {
                    matchedDocuments.add(pd);
                    URN urn = pd.getURN();
                    if(urn != null) {
                        doc2Urn = urn.toString();
                    }
                }
            }

            // A null or empty first URN never matches, so two documents that both lack a URN are
            // not treated as duplicates by id.
            if (doc1Urn != null && doc1Urn.length() > 0 && doc1Urn.equals(doc2Urn)) {
                return 0;
            }
        }

        if (compareResidues) {
            if (SequenceDocument.class.isAssignableFrom(doc1.getDocumentClass()) && SequenceDocument.class.isAssignableFrom(doc2.getDocumentClass())) {
                // The stored residue field must be non-null and equal before either document is
                // fetched; the full sequence strings are then compared ignoring case, so "acgt"
                // and "ACGT" match.
                if (doc1.getFieldValue("sequence_residues") != null && doc1.getFieldValue("sequence_residues").equals(doc2.getFieldValue("sequence_residues"))) {
                    PluginDocument doc1b = doc1.getDocumentOrNull();
                    PluginDocument doc2b = doc2.getDocumentOrNull();
                    // If either document cannot be fetched, the pair falls through to return 1 and
                    // is not a duplicate.
                    if(doc1b != null && doc2b != null) {
                        matchedDocuments.add(doc1b);
                        matchedDocuments.add(doc2b);
                        if (((SequenceDocument)doc1b).getSequenceString().equalsIgnoreCase(((SequenceDocument)doc2b).getSequenceString())) {
                            return 0;
                        } else {
                            // The residue fields matched but the full sequences differ; any
                            // non-zero result means not a duplicate.
                            return 5;
                        }
                    }
                }
            }
        }

        return 1;
    }
}
