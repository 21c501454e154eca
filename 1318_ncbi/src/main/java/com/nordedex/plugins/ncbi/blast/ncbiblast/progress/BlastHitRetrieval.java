/*
 * Fetches GenBank records for BLAST hit documents from NCBI and tags each record with the hit it
 * answers. retrieveAll sorts the hits in place by hit range, splits them into nucleotide and
 * protein sets, and runs one batched retrieval against "nuccore" and then one against "protein",
 * both through a shared DedupingRetrieveCallback. Any hit whose label is not among the Summary IDs
 * recorded in that pass is then fetched on its own, straight to the caller's callback. Each
 * instance groups its hits with a DocumentBatcher, whose id source drives a
 * DocumentBatchRetriever, and fetchXml gives the batcher's ids and groups to a
 * GenBankHitDocumentBuilder that parses each fetched record.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.progress;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.AbstractNcbiRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentBatchRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.FetchRequest;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;

public class BlastHitRetrieval extends AbstractNcbiRetriever {
    private final IdSource retriever;
    private final AbstractBlastHitDocument[] documents;
    private final URN[] urns;
    private final DocumentBatcher batcher;

    public BlastHitRetrieval(AbstractBlastHitDocument[] documents, RetrieveCallback callback, URN[] urns, boolean circular, String database) {
        super(callback, database, false, "");
        this.documents = documents;
        this.urns = urns;
        // The batcher must be built first because buildRetriever reads the groups it formed from
        // these documents.
        this.batcher = new DocumentBatcher(documents, circular);
        this.retriever = batcher.buildRetriever();
    }

    public DocumentBatchRetriever createRetrieval() {
        return new DocumentBatchRetriever(retriever, this, urns);
    }

    public static void retrieveAll(AbstractBlastHitDocument[] documents, RetrieveCallback callback, URN[] urns, boolean circular) throws DatabaseServiceException {
        // One deduper serves both database passes, so the Summary IDs it records build up across
        // them.
        DedupingRetrieveCallback deduper = new DedupingRetrieveCallback(callback);
        // Sorting changes the caller's array; hits ordered by start then end reach DocumentBatcher
        // next to their neighbours, which matters because it only merges a hit into the most
        // recent group.
        Arrays.sort(documents, locationComparator());

        // Split by protein/nucleotide
        Map<SequenceType, AbstractBlastHitDocument[]> split = splitBySequenceType(documents);
        retrieveByDatabase(split.get(SequenceType.NUCLEOTIDE), callback, urns, circular, deduper, "nuccore");
        retrieveByDatabase(split.get(SequenceType.AMINO_ACID), callback, urns, circular, deduper, "protein");
    }

    private static void retrieveByDatabase(AbstractBlastHitDocument[] documents, RetrieveCallback callback, URN[] urns, boolean circular, DedupingRetrieveCallback deduper, String database) throws DatabaseServiceException {
        BlastHitRetrieval retrieval = new BlastHitRetrieval(documents, deduper, urns, circular, database);
        // The batched pass goes through the deduper, which records the Summary ID of every record
        // it forwards.
        retrieval.createRetrieval().download();
        // Hits not matched by the batched pass are retried one at a time; with a single hit the
        // builder takes that hit without matching ids, and these results go to the plain callback,
        // so they are not recorded.
        for (AbstractBlastHitDocument document : deduper.filterNew(documents)) {
            AbstractBlastHitDocument[] singleDocument = {document};
            new BlastHitRetrieval(singleDocument, callback, urns, circular, database).createRetrieval().download();
        }
    }

    private static Map<SequenceType, AbstractBlastHitDocument[]> splitBySequenceType(AbstractBlastHitDocument[] documents) {
        Map<SequenceType, AbstractBlastHitDocument[]> split = new HashMap<SequenceType, AbstractBlastHitDocument[]>();
        List<AbstractBlastHitDocument> nucleotide = new ArrayList<AbstractBlastHitDocument>();
        List<AbstractBlastHitDocument> protein = new ArrayList<AbstractBlastHitDocument>();
        for (AbstractBlastHitDocument document : documents) {
            // TBLASTN and TBLASTX hits are fetched from the nucleotide database even when the hit
            // document is not a nucleotide sequence.
            if(document.getSequenceType() == SequenceType.NUCLEOTIDE || document.getProgram() == BlastProgram.TBLASTN || document.getProgram() == BlastProgram.TBLASTX) {
                nucleotide.add(document);
            } else {
                protein.add(document);
            }
        }
        // Both keys are always present, with empty arrays when a kind has no hits, so
        // retrieveByDatabase never gets null.
        split.put(SequenceType.AMINO_ACID, protein.toArray(new AbstractBlastHitDocument[protein.size()]));
        split.put(SequenceType.NUCLEOTIDE, nucleotide.toArray(new AbstractBlastHitDocument[nucleotide.size()]));
        return split;
    }

    /**
     * Orders by hit start, then by hit end; for ranges 10-50 and 10-40 the starts tie and 50 - 40
     * = 10 puts 10-40 first.
     */
    private static Comparator<AbstractBlastHitDocument> locationComparator() {
        return new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareLocations((AbstractBlastHitDocument) o1, (AbstractBlastHitDocument) o2);
            }

            public int compareLocations(AbstractBlastHitDocument o1, AbstractBlastHitDocument o2) {
                if (o1 == null || o2 == null)
                    return -1;
                com.nordedex.plugins.ncbi.Interval2 a = o1.getHitRange();
                com.nordedex.plugins.ncbi.Interval2 b = o2.getHitRange();
                int startDiff = a.getStart() - b.getStart();
                if (startDiff == 0) {
                    return a.getEnd() - b.getEnd();
                }
                return startDiff;
            }
        };
    }


    /**
     * The request's range is passed on so the builder only matches hits in the group fetched for
     * that range.
     */
    @Override
    protected ElementTextHandler fetchXml(FetchRequest request) {
        return new GenBankHitDocumentBuilder(this, documents, batcher.ids, batcher.groups, request.getRange());
    }
}
