/*
 * Splits BLAST hit documents into groups that can be fetched with a shared sequence interval, and
 * keeps every hit's id in input order. The constructor does all the grouping. getIdCollection then
 * turns the groups into a retriever: either one plain id list or one id list per interval. The
 * fetcher and the element handler read both lists directly, so their order and contents must stay
 * as built here.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.fullblastdocumentretrieval;

import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdRangeRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.SingleIdCollection;
import com.nordedex.plugins.ncbi.IntRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DocumentGrouper {
    /**
     * One id per document in input order, duplicates kept; the element handler checks this list
     * for repeated ids.
     */
    List<String> ids = new ArrayList<String>();
    List<SimilarRangedDocuments> summaryDocumentsAndRanges = new ArrayList<SimilarRangedDocuments>();

    DocumentGrouper(AbstractBlastHitDocument[] documents, boolean ignoreExtension) {
        for (AbstractBlastHitDocument document : documents) {

            // With ignoreExtension every document counts as a partial request with no extra
            // residues; otherwise a negative value sends the document to the whole-sequence group.
            int extraRequested = ignoreExtension ? 0 : document.getRangeToExtend();
            if(extraRequested >= 0) {
                addPartialDocument(document, extraRequested);
            } else {
                addEntireDocument(document);
            }
            ids.add(AbstractBlastHitDocument.getGID(document.getId()));
        }
    }

    private void addPartialDocument(AbstractBlastHitDocument document, int extraRequested) {
        SimilarRangedDocuments similarRangedDocument = getLastGroup();

        // Only the most recent group is tried, so a document joins only a group built from its
        // neighbours; the fetcher sorts hits by range before this runs.
        if (similarRangedDocument != null && similarRangedDocument.fits(document)) {
            similarRangedDocument.add(document);
        } else {
            similarRangedDocument = new SimilarRangedDocuments(extraRequested, 1000);

            similarRangedDocument.add(document);
            summaryDocumentsAndRanges.add(similarRangedDocument);
        }
    }

    private SimilarRangedDocuments getLastGroup() {
        SimilarRangedDocuments lastGroup = null;

        if(!summaryDocumentsAndRanges.isEmpty()) {
            lastGroup = summaryDocumentsAndRanges.get(summaryDocumentsAndRanges.size()-1);
        }
        return lastGroup;
    }

    private void addEntireDocument(AbstractBlastHitDocument document) {
        SimilarRangedDocuments dummyForEntireSequences = getForNoExtrandRange();

        dummyForEntireSequences.add(document);
    }

    private SimilarRangedDocuments getForNoExtrandRange() {
        if(summaryDocumentsAndRanges.isEmpty()) {
            SimilarRangedDocuments dummyForEntireSequences = new SimilarRangedDocuments(-1, -1);

            summaryDocumentsAndRanges.add(dummyForEntireSequences);
        }

        // Whole-sequence documents always join the first group, which is created with -1 arguments
        // only when no group exists yet; if a partial group came first, they join that one.
        return summaryDocumentsAndRanges.get(0);
    }

    private boolean noInterval() {
        return summaryDocumentsAndRanges.size() == 1 && summaryDocumentsAndRanges.get(0).getIntervalToRetrieve().equals(IntRange.EMPTY);
    }

    DocumentRetriever getIdCollection() {
        // A single plain id list is used only when there is exactly one group and its interval is
        // empty; otherwise each group's interval maps to its ids.
        if(noInterval()) {
            return new SingleIdCollection(ids);
        } else {
            Map<IntRange, List<String>> idsPerRange = new HashMap<IntRange, List<String>>();

            for (SimilarRangedDocuments similarRangedDocument : summaryDocumentsAndRanges) {
                idsPerRange.put(similarRangedDocument.getIntervalToRetrieve(), similarRangedDocument.getIds());
            }

            return IdRangeRetriever.fromMap(idsPerRange);
        }
    }
}
