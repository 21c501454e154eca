/*
 * Retrieves full GenBank records for BLAST hits and tags each record with its hit data.
 * retrieveFromBlastSummaries sorts the hits and builds a fetcher whose DocumentGrouper turns them
 * into id and interval batches. A DocumentRetriever2 is then run over those batches. Each fetched
 * batch is parsed by a FullBlastElementHandler built from the grouper's shared lists and the batch
 * range. Hits the first pass did not deliver are then fetched one at a time.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.fullblastdocumentretrieval;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentFetcher;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever2;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdBatch;
import com.nordedex.plugins.ncbi.IntRange;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;

import org.jdom.JDOMException;

public class FullBlastDocumentFetcher extends DocumentFetcher{
    private final DocumentRetriever idCollection;
    private final AbstractBlastHitDocument[] documents;
    private final URN[] urnsToNotRetrieve;
    private final SequenceType resultSequenceType;
    private final DocumentGrouper grouper;

    public FullBlastDocumentFetcher(AbstractBlastHitDocument[] documents, RetrieveCallback callback, URN[] urnsToNotRetrieve, SequenceType resultSequenceType, boolean ignoreExtension) {
        super(callback, "nucleotide", false, "gbc");

        this.documents = documents;
        this.urnsToNotRetrieve = urnsToNotRetrieve;
        this.resultSequenceType = resultSequenceType;

        grouper = new DocumentGrouper(documents, ignoreExtension);

        idCollection = grouper.getIdCollection();
    }

    @Override
    protected Map<String, Object> getProperties(PluginDocument document, IntRange range) {
        // The cast assumes every fetched document is a GenBank sequence document.
        GenBankSequenceDocument geneiousDocument = (GenBankSequenceDocument)document;

        String gid = geneiousDocument.getGid();

        // Looks the hit up across all groups by id and batch range; when nothing matches, no
        // properties are returned.
        AbstractBlastHitDocument hitDocument = SimilarRangedDocuments.getHitDocument(grouper.summaryDocumentsAndRanges, gid, range);
        return hitDocument == null ? null : getHitFields(hitDocument);
    }

    private static Map<String, Object> getHitFields(AbstractBlastHitDocument hitDocument) {
        // Carries the e-value and the hit start and end under the hit document's field codes.
        Map<String, Object> hitFields = Maps.map(new Map[]{
                Maps.p(AbstractBlastHitDocument.evalueField.getCode(), hitDocument.getEValue()),
                Maps.p(AbstractBlastHitDocument.hitStartField.getCode(), hitDocument.getHitRange().getStart()),
                Maps.p(AbstractBlastHitDocument.hitEndField.getCode(), hitDocument.getHitRange().getEnd())
        });
        return hitFields;
    }

    public DocumentRetriever2 getDocumentRetriever() {
        return new DocumentRetriever2(idCollection, this, urnsToNotRetrieve);
    }

    public static void retrieveFromBlastSummaries(SequenceType resultSequenceType, AbstractBlastHitDocument[] hits, RetrieveCallback callback, URN[] urnsToNotRetrieve, boolean ignoreExtension) throws DatabaseServiceException {
        IdRecordingCallback idRecordingCallback = new IdRecordingCallback(callback);

        // Sorts the caller's array in place, by hit start and then end, so that DocumentGrouper,
        // which only tries its latest group, sees hits with nearby ranges next to each other.
        Arrays.sort(hits, getRangeComparator());


        // The first pass goes through the recording callback, so the hits it did not deliver can
        // be found afterwards.
        new FullBlastDocumentFetcher(hits, idRecordingCallback, urnsToNotRetrieve, resultSequenceType, ignoreExtension)
                .getDocumentRetriever().retrieve();

        // Each remaining hit gets its own fetcher with a one-element array, which makes
        // FullBlastElementHandler use that hit directly without a lookup; results go straight to
        // the caller's callback.
        for (AbstractBlastHitDocument doc : idRecordingCallback.getStillToDownload(hits)) {
            AbstractBlastHitDocument[] documents = new AbstractBlastHitDocument[1];

            documents[0] = doc;
            new FullBlastDocumentFetcher(documents, callback, urnsToNotRetrieve, resultSequenceType, ignoreExtension)
                    .getDocumentRetriever().retrieve();
        }
    }

    private static Comparator<AbstractBlastHitDocument> getRangeComparator() {
        return new Comparator<AbstractBlastHitDocument>() {
            public int compare(AbstractBlastHitDocument o1, AbstractBlastHitDocument o2) {
                if(o1 == null || o2 == null) {
                    return -1;
                }

                IntRange range1 = o1.getHitRange();
                IntRange range2 = o2.getHitRange();

                // Compares by subtraction: a start of 120 against 100 gives 20, so the first sorts
                // after; equal starts fall back to comparing ends.
                int startDiff = range1.getStart() - range2.getStart();

                if(startDiff == 0) {
                    return range1.getEnd() - range2.getEnd();
                } else {
                    return startDiff;
                }
            }
        };
    }

    @Override
    protected void createFetchThread(IdBatch idBatch) throws IOException, JDOMException, DatabaseServiceException {
        super.createFetchThread(idBatch);
    }

    @Override
    protected NcbiFilteredSaxHandler createElementHandler(RetrieveCallback callback, IdBatch idBatch) {
        // Every handler shares the grouper's id list and groups; only the range changes from batch
        // to batch.
        return new FullBlastElementHandler(callback, documents, grouper.ids, grouper.summaryDocumentsAndRanges, resultSequenceType, idBatch.getRange());
    }
}
