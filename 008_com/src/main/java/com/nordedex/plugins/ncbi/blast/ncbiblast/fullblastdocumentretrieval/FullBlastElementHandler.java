/*
 * Parses fetched GenBank (INSD) records and attaches the matching BLAST hit to each one.
 * getDocument lets the builder create the document and finds the hit for its id. It then works out
 * the hit region. Through BlastResultData it adds a hit annotation and a summary id field. For
 * extended hits it also adds a trimmed sequence with a new URN and residue numbering. A record
 * with no usable hit yields null instead of a document.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.fullblastdocumentretrieval;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.IntRange;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

import unnamed.GenBankDocumentBuilder;

public class FullBlastElementHandler extends GenBankDocumentBuilder{
    public static final String SUMMARY_ID_CODE = "SummaryId";
    private final AbstractBlastHitDocument[] documents;
    private final List<String> ids;
    private final List<SimilarRangedDocuments> summaryDocumentsAndRanges;
    private final SequenceType resultSequenceType;
    private final IntRange range;

    public FullBlastElementHandler(RetrieveCallback callback, AbstractBlastHitDocument[] documents, List<String> ids, List<SimilarRangedDocuments> summaryDocumentsAndRanges, SequenceType resultSequenceType, IntRange range) {
        super("INSD", callback);

        this.documents = documents;
        this.ids = ids;

        this.summaryDocumentsAndRanges = summaryDocumentsAndRanges;
        this.resultSequenceType = resultSequenceType;
        this.range = range;
    }


    @Override
    protected GenBankSequenceDocument getDocument() {
        GenBankSequenceDocument document = super.getDocument();

        // Initialisation is marked incomplete while the sequence, annotations and fields change,
        // and complete again only after they are set.
        document.markInitialisationComplete(false);

        BlastResultData blastResultData = getAdditionalDocumentProperties();

        if(blastResultData == null) {
            return null;
        } else {
            blastResultData.set(document);
        }
        document.markInitialisationComplete(true);       
        
        return document;
    }

    protected BlastResultData getAdditionalDocumentProperties() {
        String gid = GenBankSequenceDocument.getGid("INSD", getOriginalElements());

        AbstractBlastHitDocument associatedDocument;

        // A lone document is used as is, without lookup by id or range, as in the fetcher's
        // one-hit retries.
        if(documents.length == 1) {
            associatedDocument = documents[0];
        } else {
            associatedDocument = SimilarRangedDocuments.getHitDocument(summaryDocumentsAndRanges, gid, range);
        }

        // only the last occurrence of a repeated id gets the hit data
        if(associatedDocument == null || (ids.subList(ids.indexOf(gid) + 1, ids.size()).indexOf(gid) != -1))  {
            return null;
        } else {

            SequenceCharSequence sequence = getSequence();
            HitRegion hitRegion = getHitRegion(sequence, gid, associatedDocument);

            // Only the extended region has a non-negative offset, so only it is treated as a
            // subsequence.
            return new BlastResultData(associatedDocument, hitRegion, hitRegion.offset != -1);
        }
    }

    private HitRegion getHitRegion(SequenceCharSequence sequence, String gid, AbstractBlastHitDocument associatedDocument) {
        // -1 means the whole record was requested, so the hit range is used unchanged.
        if(associatedDocument.getRangeToExtend() == -1) {
            return new HitRegion(associatedDocument.getHitRange());
        } else {
            SimilarRangedDocuments associatedRangedDocument = getMatchingSimilar(gid);
            return new HitRegion(associatedDocument.getHitRange(), associatedDocument.getRangeToExtend(), sequence, associatedRangedDocument);
        }
    }

    private SimilarRangedDocuments getMatchingSimilar(String gid) {
        for (SimilarRangedDocuments documents : summaryDocumentsAndRanges) {
            if(documents.getIds().contains(gid)) {
                return documents;
            }
        }

        // Reached only when no group's id list holds the id.
        throw new IllegalArgumentException("Nothing matched id "+gid);
    }

    private static class BlastResultData {
        private final AbstractBlastHitDocument hit;
        final HitRegion hitRegion;
        final boolean subsequence;

        public BlastResultData(AbstractBlastHitDocument hit, HitRegion hitRegion, boolean subsequence) {
            this.hit = hit;
            this.hitRegion = hitRegion;
            this.subsequence = subsequence;
        }

        public void set(GenBankSequenceDocument document) {
            // Copies the current annotations so the hit annotation can be added before the list is
            // set back on the document.
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(document.getSequenceAnnotations());

            String hitName = "BLAST Hit";
            SequenceAnnotation hitAnnotation = new SequenceAnnotation(hitName, hitName);
            hitAnnotation.addInterval(hitRegion.interval);

            annotations.add(hitAnnotation);
            document.setSequenceAndAnnotations(document.getCharSequence(), annotations);

            if(subsequence) {
                SequenceAnnotationInterval interval = hitAnnotation.getIntervals().get(0);
                // Subsequences get a distinct URN, the original plus "-from-to" of the hit
                // annotation, and are marked linear.
                String newUrn = document.getURN().toString() + "-" + interval.getFrom() + "-" + interval.getTo();
                try {
                    document.setUrn(new URN(newUrn));
                } catch (MalformedURNException e) {
                    throw new RuntimeException(e);
                }
                document.setCircular(false);
            }

            document.setFieldValue(SUMMARY_ID_CODE, AbstractBlastHitDocument.getGID(hit.getId()));

            if(hitRegion.trimmedSequence != null) {
                // Replacing the sequence keeps the annotations already set, whose hit interval is
                // relative to the trimmed start.
                document.setSequenceAndAnnotations(hitRegion.trimmedSequence, document.getSequenceAnnotations());
                // Numbering starts where the extended region begins in the full record: hit
                // 500..800 with 100 extra starts at 400; hit 50..80 with 100 extra would give -50
                // and is raised to 1.
                SequenceUtilities.setOriginalResidueNumbering(document, Math.max(1, getHitMin(hit) - hit.getRangeToExtend()) , false);
            }
        }

        private static int getHitMin(AbstractBlastHitDocument document) {
            IntRange hitRange = document.getHitRange();
            // Takes the smaller end so that reversed hits work, and never goes below 1.
            return Math.max(1, Math.min(hitRange.getStart(), hitRange.getEnd()));
        }
    }
}
