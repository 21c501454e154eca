/*
 * Fetches GenBank nucleotide records for a set of BLAST hits and ties each retrieved record back
 * to the hit it came from. retrieve sorts the hits by position, runs one retrieval task over all
 * of them through a CallbackFilter, then retries each hit the filter reports as failed in a task
 * of its own. Every task uses the session built from a HitCollection, and createTask gives each
 * request a SequenceRetrievalOperation over the hits and that collection's documents and
 * positions.
 */
package unnamed;

import com.nordedex.geneious.common.MapUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.Interval2;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.AbstractDocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RetrievalSession;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RetrieveRequest;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RetrievalTask;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;

import org.jdom.JDOMException;

public class NucleotideBlastRetriever extends AbstractDocumentRetriever {

    /**
     * Hits in the order given, which retrieve has already sorted; passed to every operation made
     * by createTask.
     */
    private final AbstractBlastHitDocument[] hitDocuments2;
    /**
     * Session made once from hitCollection and shared by each task from createRetrievalTask.
     */
    private final RetrievalSession hitDocuments;
    private final URN[] urns;
    private final SequenceType sequenceType;
    private final HitCollection hitCollection;

    public NucleotideBlastRetriever(AbstractBlastHitDocument[] hits, RetrieveCallback callback, URN[] urns, SequenceType sequenceType, boolean isMutableSequences) {

        super(callback, "nucleotide", false, "gbc");

        this.hitDocuments2 = hits;
        this.urns = urns;
        this.sequenceType = sequenceType;

        hitCollection = new HitCollection(hits, isMutableSequences);
        // Must follow the HitCollection construction, since the session is drawn from it.
        hitDocuments = hitCollection.createSession();
    }

    @Override
    protected Map<String, Object> mapDocument(PluginDocument pluginDocument, Interval2 hitPosition) {
        GenBankSequenceDocument genBankSequenceDocument = (GenBankSequenceDocument) pluginDocument;
        String accession = genBankSequenceDocument.getAccession();
        // Matches the record to a hit by its accession and hit position; when none matches, null
        // is returned instead of a map.
        AbstractBlastHitDocument hit = HitFinder.find(hitCollection.hitPositions, accession, hitPosition);

        return hit == null ? null : toParameterMap(hit);
    }

    /**
     * Three single-entry maps are merged under the hit field codes, so a hit at 120..450 yields
     * its hit key, 120 as start and 450 as end.
     */
    private static Map<String, Object> toParameterMap(AbstractBlastHitDocument hit) {
        return MapUtilities.merge(new Map[]{
                MapUtilities.singletonMap(AbstractBlastHitDocument.HIT_KEY_FIELD.getCode(), hit.getHitKey()),
                MapUtilities.singletonMap(AbstractBlastHitDocument.HIT_START_FIELD.getCode(), hit.getHitPosition().getStart()),
                MapUtilities.singletonMap(AbstractBlastHitDocument.HIT_END_FIELD.getCode(), hit.getHitPosition().getEnd())});
    }

    public RetrievalTask createRetrievalTask() {
        return new RetrievalTask(hitDocuments, this, urns);
    }

    @Override
    protected void processRequest(RetrieveRequest request) throws IOException, JDOMException, DatabaseServiceException {
        super.processRequest(request);
    }

    @Override
    protected RetrievalOperation createTask(RetrieveCallback callback, RetrieveRequest request) {
        return new SequenceRetrievalOperation(callback, hitDocuments2, hitCollection.documents, hitCollection.hitPositions, sequenceType, request.getContext());
    }

    public static void retrieve(SequenceType sequenceType, AbstractBlastHitDocument[] hits, RetrieveCallback callback, URN[] urns, boolean isMutableSequences) throws DatabaseServiceException {
        CallbackFilter filteredCallback = new CallbackFilter(callback);

        // Sorts the caller's array in place, so both passes see the hits ordered by start and then
        // end.
        Arrays.sort(hits, createComparator());

        new NucleotideBlastRetriever(hits, filteredCallback, urns, sequenceType, isMutableSequences).
                createRetrievalTask().run();

        // Each failed hit gets its own retriever with the caller's unfiltered callback, so each
        // retry runs apart from the other hits.
        for(AbstractBlastHitDocument failedHit : filteredCallback.getFailedHits(hits)) {
            AbstractBlastHitDocument[] hitAr = new AbstractBlastHitDocument[]{failedHit};
            new NucleotideBlastRetriever(hitAr, callback, urns, sequenceType, isMutableSequences).
                createRetrievalTask().run();
        }
    }

    private static Comparator<AbstractBlastHitDocument> createComparator() {
        return new Comparator<AbstractBlastHitDocument>() {
            public int compare(AbstractBlastHitDocument d1, AbstractBlastHitDocument d2) {
                if(d1 == null || d2 == null) return -1;
                Interval2 h1 = d1.getHitPosition();
                Interval2 h2 = d2.getHitPosition();

                // Orders by start and breaks ties on end: (10,50) against (10,40) gives 0 for
                // start, then 10 for end, which places (10,40) first.
                int result = h1.getStart() - h2.getStart();
                if(result == 0) {
                    return h1.getEnd() - h2.getEnd();
                }

                return result;
            }
        };
    }

}
