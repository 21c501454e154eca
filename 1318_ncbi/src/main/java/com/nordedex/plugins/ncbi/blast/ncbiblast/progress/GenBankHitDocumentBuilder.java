/*
 * Parses fetched INSD records into GenBankSequenceDocuments and links each one to the BLAST hit it
 * was fetched for. For a record, the INSD ids are matched to a single hit: a lone hit is taken
 * without matching, otherwise exactly one id must name a hit in a group that fits the request
 * range. A HitLocation built from the hit, its extension and its group then drives HitAnnotator,
 * which adds a "BLAST Hit" annotation, gives the document a per-interval URN and clears its
 * circular flag when the location has an offset, stores the hit label as Summary ID and swaps in a
 * trimmed sequence where the location has one. A record that matches no hit or several hits, or
 * whose hit has no group, gives null.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.progress;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.Interval2;
import com.nordedex.plugins.ncbi.SequenceIdUtils;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.documents.importer.GenBankRecordHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.AbstractDocumentRetriever;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GenBankHitDocumentBuilder extends GenBankRecordHandler {
    /**
     * DedupingRetrieveCallback reads this field back to learn which hits were answered.
     */
    public static final DocumentField summaryIdField = DocumentField.createStringField("Summary ID", "The genbank ID of the summary sequence this sequence was built from", "SummaryId", false, false);

    private final AbstractBlastHitDocument[] hits;
    private final List<String> hitIds;
    private final List<HitGroup> groups;
    private final Interval2 range;

    public GenBankHitDocumentBuilder(AbstractDocumentRetriever docRetriever, AbstractBlastHitDocument[] hits, List<String> hitIds, List<HitGroup> groups, Interval2 interval) {
        super("INSD", docRetriever);
        this.hits = hits;
        this.hitIds = hitIds;
        this.groups = groups;
        this.range = interval;
    }

    @Override
    protected boolean retrieveFullDocument(GenBankSequenceDocument document) {
        return false;
    }

    @Override
    protected GenBankSequenceDocument parseBufferedXml() {
        GenBankSequenceDocument doc = super.parseBufferedXml();
        // The document stays marked incomplete until annotation succeeds; on the null paths it is
        // not returned.
        doc.setComplete(false);
        HitAnnotator annotator = clearHandlers();
        if (annotator == null) {
            return null;
        }
        annotator.annotate(doc);
        doc.setComplete(true);
        return doc;
    }

    @Override
    protected boolean isCircular2() {
        // Circularity comes from the matched hit's own sequence document, falling back to the base
        // class when no single hit matches.
        Collection<String> ids = SequenceIdUtils.extractIds("INSD", copyElement()).values();
        AbstractBlastHitDocument hit = pickSingleHit(ids);
        if(hit != null) {
            return hit.getSequenceDocument(1).isCircular();
        }
        return super.isCircular2();
    }

    private HitAnnotator clearHandlers() {
        Collection<String> ids = SequenceIdUtils.extractIds("INSD", copyElement()).values();
        AbstractBlastHitDocument hit = pickSingleHit(ids);
        if (hit == null) {
            return null;
        }

        HitLocation location = buildLocation(getSequence(), hit);
        if (location == null) {
            return null;
        }

        // The third argument is true when the location's offset is not -1, and annotate treats
        // such a location as circular.
        final HitAnnotator annotator = new HitAnnotator(hit, location, location.offset != -1);
        return annotator;
    }

    private AbstractBlastHitDocument pickSingleHit(Collection<String> ids) {
        final AbstractBlastHitDocument blastHitDocument;
        // A lone hit is returned whatever ids the record carries, which lets the single-hit
        // retries in BlastHitRetrieval succeed.
        if (hits.length == 1) {
            AbstractBlastHitDocument first = hits[0];
            blastHitDocument = first;
        } else {
            AbstractBlastHitDocument found = null;
            for (String id : ids) {
                final AbstractBlastHitDocument foundInGroup = HitGroup.findDocumentInGroups(groups, id, range);
                if (foundInGroup != null) {
                    // A record that matches a hit through two of its ids is rejected, even if both
                    // ids lead to the same hit.
                    if (found != null) {
                        return null;
                    }
                    found = foundInGroup;
                }
            }
            blastHitDocument = found;
        }
        return blastHitDocument;
    }

    private HitLocation buildLocation(SequenceCharSequence sequence, AbstractBlastHitDocument hit) {
        // A hit with extension -1 is located by its hit range alone and needs no group.
        if (hit.getRangeToExtend() == -1) {
            return new HitLocation(hit.getHitRange());
        }
        HitGroup groupFor = findGroupFor(hit);
        return groupFor == null ? null : new HitLocation(hit.getHitRange(), hit.getRangeToExtend(), sequence, groupFor, length.getValue());
    }

    private HitGroup findGroupFor(AbstractBlastHitDocument hit) {
        // With one group that group is used without checking whether it holds the hit's label.
        if (groups.size() == 1) {
            return groups.get(0);
        }
        String id = hit.getHitLabel();
        for (HitGroup group : groups) {
            if (group.getIds().contains(id)) {
                return group;
            }

        }
        return null;
    }

    private static class HitAnnotator {
        private final AbstractBlastHitDocument hit;
        final boolean circular;
        final HitLocation location;

        public HitAnnotator(AbstractBlastHitDocument hit, HitLocation location, boolean circular) {
            this.hit = hit;
            this.location = location;
            this.circular = circular;
        }

        public void annotate(GenBankSequenceDocument doc) {
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(doc.getSequenceAnnotations());
            String hsp = "BLAST Hit";
            SequenceAnnotation annotation = new SequenceAnnotation(hsp, hsp);
            annotation.addInterval(location.hitInterval);
            annotations.add(annotation);
            doc.setSequenceAndAnnotations(doc.getCharSequence(), annotations);

            if(circular) {
                SequenceAnnotationInterval annotationInterval = annotation.getIntervals().get(0);
                final long from = annotationInterval.getFrom();
                final long to = annotationInterval.getTo();
                // Appending the interval, e.g. URN "x" with 100 to 250 becoming "x-100-250", gives
                // different hit intervals on one record different URNs.
                String urnString = doc.getURN().toString() + "-" + from + "-" + to;
                try {
                    doc.setURN(new URN(urnString));
                } catch (MalformedURNException e1) {
                    throw new RuntimeException(e1);
                }
                doc.setCircular(false);
            }


            doc.setFieldValue(summaryIdField, hit.getHitLabel());
            if (location.trimmedSequence != null) {
                doc.setSequenceAndAnnotations(location.trimmedSequence, doc.getSequenceAnnotations());
                // Numbering starts at the hit's lower end minus the extension, at least 1: a hit
                // from 500 down to 300 with extension 100 starts at 300 - 100 = 200, while a hit
                // at 50 with extension 100 gives -50, clamped to 1.
                SequenceUtilities.setOriginalResidueNumbering(doc, Math.max(1, startOf(hit) - hit.getRangeToExtend()), false);
            }
        }

        /**
         * Takes the smaller end so reverse-strand hits, whose start is above their end, still give
         * their lowest position, at least 1.
         */
        private static int startOf(AbstractBlastHitDocument hit) {
            com.nordedex.plugins.ncbi.Interval2 alignmentRange = hit.getHitRange();
            return Math.max(1, Math.min(alignmentRange.getStart(), alignmentRange.getEnd()));
        }
    }
}
