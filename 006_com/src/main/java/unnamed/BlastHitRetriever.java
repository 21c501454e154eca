/*
 * Fetches the GenBank nucleotide records for BLAST hits and builds documents that carry each hit's
 * e-value and hit range. The constructor groups the hits with HitBatcher, which supplies the paged
 * fetcher and the GID and batch data that BlastHitDocumentBuilder uses. The inherited Entrez
 * retrieval then calls parseElement and createMetadata for each returned record together with its
 * range. retrieveSequences drives the process: one batched retrieval for all hits, then single-hit
 * retrievals for any hit the tracking callback did not receive.
 */
package unnamed;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.ncbi.AbstractGenbankDocument;
import com.nordedex.plugins.ncbi.SequenceRange;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EntrezFetchRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.PagedRetriever;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;

public class BlastHitRetriever extends EntrezFetchRetriever{
    private final PagedRetriever sequenceFetcher;
    private final URN[] urns;
    private final BlastHitDocumentBuilder documentFactory;
    private final HitBatcher hitRangeData;


    @SuppressWarnings({"unchecked"})
    public BlastHitRetriever(AbstractBlastHitDocument[] hits, RetrieveCallback callback, URN[] urns, SequenceType sequenceType, boolean partialSequence) {
        // Fixes the Entrez settings: the nucleotide database and the INSDSet and INSDSeq element
        // names of the returned XML.
        super(callback, "nucleotide", false, "INSDSet", "INSDSeq", "gbc");
        this.urns = urns;

        this.hitRangeData = new HitBatcher(hits, partialSequence);
        this.sequenceFetcher = hitRangeData.createRetriever();

        this.documentFactory = new BlastHitDocumentBuilder(hits, hitRangeData.gids, hitRangeData.batches, sequenceType);
    }

    @Override
    public PluginDocument parseDocument(Element node) {
        // Records are always parsed together with their sequence range, so this range-less entry
        // point throws.
        throw new UnsupportedOperationException("should be using the overload with range parameter");
    }    

    @Override
    protected PluginDocument parseElement(Element node, SequenceRange range) throws IOException, DatabaseServiceException {
        return documentFactory.createDocument(node, range);
    }

    @Override
    protected Map<String, Object> createMetadata(PluginDocument doc, SequenceRange range) {
        // The hit is looked up among the batches by the record's GID and the range it was fetched
        // with. A record with no matching hit gets null metadata.
        AbstractBlastHitDocument hit = BlastHitGroup.findHit(hitRangeData.batches, ((AbstractGenbankDocument)doc).getGID(), range);

        return hit == null ? null : getHitAttributes(hit);
    }

    private static Map<String, Object> getHitAttributes(AbstractBlastHitDocument hit) {
        // The keys are AbstractBlastHitDocument's field codes, so the values fill the e-value, hit
        // start and hit end fields.
        return Maps.map(Maps.p(AbstractBlastHitDocument.evalueField.getCode(), hit.getEValue()),
                        Maps.p(AbstractBlastHitDocument.hitStartField.getCode(), hit.getHitRange().getStart()),
                        Maps.p(AbstractBlastHitDocument.hitEndField.getCode(), hit.getHitRange().getEnd()));
    }

    public DocumentRetriever createRetriever() {
        return new DocumentRetriever(sequenceFetcher, this, urns);
    }

    public static void retrieveSequences(SequenceType sequenceType, AbstractBlastHitDocument[] hits, RetrieveCallback callback, URN[] urns, boolean partialSequence) throws DatabaseServiceException {
        SummaryIdTrackingCallback trackingCallback = new SummaryIdTrackingCallback(callback);

        // Sorts the caller's array in place, so HitBatcher receives the hits in hit-range order.
        Arrays.sort(hits, hitRangeComparator());
        new BlastHitRetriever(hits, trackingCallback, urns, sequenceType, partialSequence).createRetriever().retrieve();

        // hits missing from the batched retrieval are fetched one at a time
        for (AbstractBlastHitDocument remainingHit : trackingCallback.filterOutExisting(hits)) {
            // These follow-up retrievals use the original callback rather than the tracking one.
            new BlastHitRetriever(new AbstractBlastHitDocument[]{remainingHit}, callback, urns, sequenceType, partialSequence).createRetriever().retrieve();
        }
    }

    /** Orders AbstractBlastHitDocuments by the start, then the end, of their hit range */
    private static Comparator<AbstractBlastHitDocument> hitRangeComparator() {
        return new Comparator<AbstractBlastHitDocument>() {
            public int compare(AbstractBlastHitDocument o1, AbstractBlastHitDocument o2) {
                if(o1 == null || o2 == null) return -1;

                SequenceRange hitRange1 = o1.getHitRange();
                SequenceRange hitRange2 = o2.getHitRange();
                // Starts 10 and 25, for example, give 10 - 25 = -15; equal starts fall back to
                // comparing the ends. A null on either side yields -1 regardless of argument
                // order.
                int compare = hitRange1.getStart() - hitRange2.getStart();
                return compare == 0 ? hitRange1.getEnd() - hitRange2.getEnd() : compare;
            }
        };
    }
}
