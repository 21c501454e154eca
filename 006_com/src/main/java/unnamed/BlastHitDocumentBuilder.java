/*
 * Builds the GenBank documents that result from a BLAST hit retrieval. Each downloaded record is
 * matched to its hit, either the single hit in one-to-one mode or the hit from the group whose
 * union range is the requested range. The record is annotated with the hit interval, optionally
 * cut down to a flanked subsequence, and renumbered to match the original residue positions.
 * Records whose GID is repeated in the hit list are not built.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.AbstractGenbankDocument;
import com.nordedex.plugins.ncbi.AminoAcidGenbankDocument;
import com.nordedex.plugins.ncbi.NucleotideGenbankDocument;
import com.nordedex.plugins.ncbi.NucleotideSummaryGenbankDocument;
import com.nordedex.plugins.ncbi.SequenceRange;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;

import java.util.List;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;

class BlastHitDocumentBuilder {

    private final List<String> hitGids;
    private final AbstractBlastHitDocument[] hitDocuments;
    private final List<BlastHitGroup> hitGroups;
    private final SequenceType sequenceType;

    BlastHitDocumentBuilder(AbstractBlastHitDocument[] hitDocuments, List<String> hitGids,
                            List<BlastHitGroup> hitGroups, SequenceType sequenceType) {
        this.hitDocuments = hitDocuments;
        this.hitGids = hitGids;
        this.hitGroups = hitGroups;
        this.sequenceType = sequenceType;
    }

    /**
     * Hit ranges may run backwards, so the smaller end is used, clamped to at least 1. For
     * example, 500..300 gives 300.
     */
    private static int minHitStart(AbstractBlastHitDocument hit) {
        SequenceRange hitRange = hit.getHitRange();
        return Math.max(1, Math.min(hitRange.getStart(), hitRange.getEnd()));
    }

    private AbstractGenbankDocument createGenbankDocument(Element element, boolean partial, SequenceAnnotation annotation) {
        AbstractGenbankDocument genbankDocument;
        if (sequenceType == SequenceType.AMINO_ACID) {
            genbankDocument = new AminoAcidGenbankDocument(element, annotation, partial, true);
        } else {
            // Nucleotide records that are contigs become summary documents; all other nucleotide
            // records become full GenBank documents.
            if (NucleotideGenbankDocument.sequenceIsContig(element)) {
                genbankDocument = new NucleotideSummaryGenbankDocument(element, annotation, partial, true);
            } else {
                genbankDocument = new NucleotideGenbankDocument(element, annotation, partial, true);
            }
        }
        return genbankDocument;
    }

    PluginDocument createDocument(Element item, SequenceRange range) {
        // This document is parsed only to read the GID and character sequence; the returned
        // document is built again from the same element.
        NucleotideGenbankDocument nucDoc = new NucleotideGenbankDocument(item, -1, true);
        String gid = nucDoc.getGID();
        AbstractBlastHitDocument hit;
        if (hitDocuments.length == 1) {
            //one-to-one mode
            hit = hitDocuments[0];
        } else {
            // The match relies on range being the same object as a group's union range.
            hit = BlastHitGroup.findHit(hitGroups, gid, range);
        }
        if (hit != null) {
            int firstIndex = hitGids.indexOf(gid);
            // A value other than -1 means the GID occurs again later in hitGids, and then the
            // method returns null. For example, for [A, B, A] and A, the sublist [B, A] contains A
            // at index 1. A GID missing from the list also gives -1, since the search then covers
            // the whole list.
            int recurrence = hitGids.subList(firstIndex + 1, hitGids.size()).indexOf(gid);
            if (recurrence == -1) {
                String name = "BLAST Hit";
                SequenceAnnotation hitRangeAnnotation = new SequenceAnnotation(name, name);
                HitRangeSlice flankedRange = buildHitRange(nucDoc, gid, hit);
                hitRangeAnnotation.getIntervals().add(flankedRange.interval);
                // The document is marked partial whenever the slice has an offset other than -1.
                AbstractGenbankDocument sequence = createGenbankDocument(item, flankedRange.offset != -1, hitRangeAnnotation);
                sequence.setSummaryId(AbstractBlastHitDocument.getGID(hit.getId()));
                if (flankedRange.subsequence != null) {
                    sequence.setSequenceAndAnnotations(flankedRange.subsequence, sequence.getSequenceAnnotations());
                    int startIndex = minHitStart(hit);
                    // Numbering starts at the lower hit end minus the extension, clamped to 1. For
                    // example, a hit at 500..300 extended by 50 starts at 250.
                    startIndex = Math.max(1, startIndex - hit.getRangeToExtend());
                    SequenceUtilities.setOriginalResidueNumbering(sequence, startIndex, false);
                }
                return sequence;
            }
        }
        return null;
    }

    private HitRangeSlice buildHitRange(NucleotideGenbankDocument nucDoc, String gid, AbstractBlastHitDocument hit) {
        // An extension of -1 means no flanking, so only the raw hit range is used.
        return hit.getRangeToExtend() == -1 ? new HitRangeSlice(hit.getHitRange()) : new HitRangeSlice(hit.getHitRange(),
                hit.getRangeToExtend(), nucDoc.getCharSequence(), findHitGroup(gid));
    }

    /**
     * Returns the first group containing the GID and throws IllegalArgumentException if none does.
     */
    private BlastHitGroup findHitGroup(String gid) {
        for (BlastHitGroup hitGroup : hitGroups) {
            if (hitGroup.getGids().contains(gid)) {
                return hitGroup;
            }
        }
        throw new IllegalArgumentException("Nothing matched id " + gid);
    }

}
