/*
 * Fetches full records for BLAST hit documents from the NCBI nucleotide or protein database.
 * retrieve sorts the hits by fetch mode and splits them into a nucleotide group and a protein
 * group. For each group it builds a BlastRetriever, whose BlastRetrievalPlan supplies the fetch
 * settings, accessions and ranges. newTask wraps these in a DocumentFetchJob, which calls
 * createRequest for each request target. Failures in a group are caught by a
 * FailedDocumentCollector, and each failed hit is then retried alone against the caller's own
 * callback.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.retrieval;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.ncbi.FetchMode;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentFetchJob;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.FetchRequest;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RetrievalSettings;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.XmlDocumentRetriever;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;

public class BlastRetriever extends XmlDocumentRetriever {

    private final RetrievalSettings settings;
    private final AbstractBlastHitDocument[] documents;
    private final URN[] urns;
    private final BlastRetrievalPlan plan;

    public BlastRetriever(AbstractBlastHitDocument[] documents, RetrieveCallback callback, URN[] urns, boolean useLegacyFetch, String database) {
        super(callback, database, false, "gbc");
        this.documents = documents;
        this.urns = urns;
        // The plan must be built before settings is read, because the settings come from the plan.
        plan = new BlastRetrievalPlan(documents, useLegacyFetch);
        this.settings = plan.getSettings();
    }

    @Override
    protected RetrievalStep createRequest(FetchRequest request) {
        // The per-request step shares this retriever's documents and the plan's accession and
        // range data, so every target is resolved against the same plan.
        return new BlastDocumentFields(this, documents, plan.accessions, plan.ranges, request.getTarget());
    }

    public DocumentFetchJob newTask() {
        return new DocumentFetchJob(settings, this, urns);
    }

    public static void retrieve(AbstractBlastHitDocument[] documents, RetrieveCallback callback, URN[] urns, boolean useLegacyFetch) throws DatabaseServiceException {
        FailedDocumentCollector grouper = new FailedDocumentCollector(callback);
        // The sort reorders the caller's array in place.
        Arrays.sort(documents, hitOrdering());
        Map<SequenceType, AbstractBlastHitDocument[]> splitByType = splitByType(documents);
        // Nucleotide hits go to nuccore and the rest to protein. Both keys are always present,
        // possibly with empty arrays, so neither lookup returns null.
        retrieveGroup(splitByType.get(SequenceType.NUCLEOTIDE), callback, urns, useLegacyFetch, grouper, "nuccore");
        retrieveGroup(splitByType.get(SequenceType.AMINO_ACID), callback, urns, useLegacyFetch, grouper, "protein");
    }

    private static void retrieveGroup(AbstractBlastHitDocument[] documents, RetrieveCallback callback, URN[] urns, boolean useLegacyFetch, FailedDocumentCollector grouper, String database) throws DatabaseServiceException {
        BlastRetriever retriever = new BlastRetriever(documents, grouper, urns, useLegacyFetch, database);
        retriever.newTask().execute();
        // Each retry holds a single hit and uses the caller's callback rather than the collector.
        // A hit that fails again is reported directly and is not retried a second time.
        for (AbstractBlastHitDocument document : grouper.getFailedDocuments(documents)) {
            AbstractBlastHitDocument[] retryDocuments = {document};
            BlastRetriever newRetriever = new BlastRetriever(retryDocuments, callback, urns, useLegacyFetch, database);
            newRetriever.newTask().execute();
        }
    }

    private static Map<SequenceType, AbstractBlastHitDocument[]> splitByType(AbstractBlastHitDocument[] documents) {
        Map<SequenceType, AbstractBlastHitDocument[]> forReturn = new HashMap<SequenceType, AbstractBlastHitDocument[]>();
        List<AbstractBlastHitDocument> nucleotides = new ArrayList<AbstractBlastHitDocument>();
        List<AbstractBlastHitDocument> aminos = new ArrayList<AbstractBlastHitDocument>();
        for (AbstractBlastHitDocument h : documents) {
            // TBLASTN and TBLASTX hits join the nucleotide group whatever their own sequence type,
            // since those programs search nucleotide databases.
            if(h.getSequenceType() == SequenceType.NUCLEOTIDE
                    || h.getProgram() == BlastProgram.TBLASTN || h.getProgram() == BlastProgram.TBLASTX) {
                nucleotides.add(h);
            } else {
                aminos.add(h);
            }
        }
        forReturn.put(SequenceType.AMINO_ACID, aminos.toArray(new AbstractBlastHitDocument[aminos.size()]));
        forReturn.put(SequenceType.NUCLEOTIDE, nucleotides.toArray(new AbstractBlastHitDocument[nucleotides.size()]));
        return forReturn;
    }

    /**
     * A comparator that orders hits by the primary and then the secondary order of their fetch mode.
     * A null hit always compares as smaller.
     *
     * @return a Comparator
     */
    private static Comparator<AbstractBlastHitDocument> hitOrdering() {
        return new Comparator() {
            public int compareHits(AbstractBlastHitDocument o1, AbstractBlastHitDocument o2) {
                if (o1 == null || o2 == null) {
                    return -1;
                }
                FetchMode fetchMode1 = o1.getFetchMode();
                FetchMode fetchMode2 = o2.getFetchMode();
                // The primary order decides first and the secondary order breaks ties. For
                // example, primary orders 2 and 1 give 1, so the first hit sorts after the second.
                // Equal primaries with secondaries 0 and 3 give -3.
                int difference = fetchMode1.getPrimaryOrder() - fetchMode2.getPrimaryOrder();
                if (difference == 0) {
                    difference = fetchMode1.getSecondaryOrder() - fetchMode2.getSecondaryOrder();
                }
                return difference;
            }

            // The raw Comparator receives Objects, so this casts both to hits and delegates to
            // compareHits.
            @Override
            public int compare(Object o1, Object o2) {
                return compareHits((AbstractBlastHitDocument) o1, (AbstractBlastHitDocument) o2);
            }
        };
    }
}
