/*
 * Helpers for mapping a BLAST hit onto a sequence fetched from NCBI. getHitRegion converts the
 * hit's coordinates into the fetched sequence's own space, taking account of any extracted region.
 * extractHitInterval uses that range to copy annotations and tracks into the hit's aligned
 * sequence, translating the sequence when the alphabets differ. The remaining helpers unwrap
 * summary documents back to hit documents, build a summary holding the ungapped hit, and compare a
 * stored hit annotation with the current hit range.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;
import com.nordedex.plugins.ncbi.HitRange;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.GeneticCode;

public class BlastHitUtils {
    private BlastHitUtils() {

    }

    /**
     * Extracts the interval between from and to in the fetched sequence. A nucleotide sequence
     * fetched for a protein destination is translated with the universal code in frame 0. The
     * extracted annotations, except any "BLAST Hit" ones, are shifted to fit the gaps in the
     * destination and appended to its existing annotations.
     */
    public static void extractHitInterval(SequenceDocument fetchedDocument, final DefaultSequenceDocument destinationDocument, HitRange range) {
        final int position = range.getFrom();
        final int position2 = range.getTo();
        SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(position, position2);
        boolean translating = SequenceUtilities.getAlphabet(fetchedDocument) != SequenceUtilities.getAlphabet(destinationDocument);
        if(translating) {
            options.setTranslation(GeneticCode.UNIVERSAL, 0, false, false);
        }
        DefaultSequenceDocument massaged = SequenceExtractionUtilities.extractIntervals(fetchedDocument, options);

        List<SequenceAnnotation> copy = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : massaged.getSequenceAnnotations()) {
            if(!annotation.getType().equals("BLAST Hit")) {
                copy.add(annotation);
            }
        }
        // The destination is an aligned sequence, so positions taken from the ungapped extraction
        // are shifted past its gap characters.
        copy = SequenceExtractionUtilities.adjustAnnotationsForGaps(destinationDocument.getSequenceString(), copy);

        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(destinationDocument.getSequenceAnnotations());
        annotations.addAll(copy);
        destinationDocument.setAnnotations(annotations);

        destinationDocument.copySequenceTracksFrom(massaged);
        if(translating) {
            // Converts the nucleotide start position to a residue number. For example, a start of
            // 31 gives (31 - 1) / 3 + 1 = 11. The last argument marks the hit as reversed when
            // from is greater than to.
            SequenceUtilities.setOriginalResidueNumbering(destinationDocument, (position - 1) / 3 +1, position > position2);
        }
    }


    /**
     * Creates a document containing just the hit sequence.
     *
     * @param document A blast hit document
     * @return A CombinedAlignmentAndSequenceDocument
     */
    static CombinedAlignmentAndSequenceDocument createSummaryDocument(AbstractBlastHitDocument document) {
        // The alphabet of document 0 decides whether the hit in document 1 is rebuilt as a
        // nucleotide or an amino acid sequence. In both branches the gaps are removed and the
        // document fields are copied before the result is wrapped.
        if (SequenceUtilities.getAlphabet(document.getDocument(0)) == SequenceDocument.Alphabet.NUCLEOTIDE) {
            NucleotideSequenceDocument nucleotide = (NucleotideSequenceDocument)document.getDocument(1);
            DefaultNucleotideSequence nucleotideSequence = new DefaultNucleotideSequence(nucleotide.getName(), nucleotide.getDescription(), SequenceUtilities.removeGaps(nucleotide.getCharSequence()), nucleotide.getCreationDate());
            SequenceExtractionUtilities.copyDocumentFields(nucleotide, nucleotideSequence, false);
            return new NucleotideBlastSummaryDocument(nucleotideSequence, document, true, false);
        } else {
            DefaultAminoAcidSequence aaSequence = (DefaultAminoAcidSequence)document.getDocument(1);
            DefaultAminoAcidSequence aaSequence2 = new DefaultAminoAcidSequence(aaSequence.getName(), aaSequence.getDescription(), SequenceUtilities.removeGaps(aaSequence.getCharSequence()), aaSequence.getCreationDate());
            SequenceExtractionUtilities.copyDocumentFields(aaSequence, aaSequence2, false);

            return new AminoAcidBlastSummaryDocument(aaSequence2, document, true, false);
        }
    }

    /**
     * Only the first "BLAST Hit" annotation is compared, because the loop returns on its first
     * pass. With no such annotation the result is false. The comparison needs the annotation's
     * single interval to match both ends of the current hit range.
     */
    public static boolean isSameHitInterval(SequenceDocument document, AnnotatedPluginDocument summaryDocument) {
        List<SequenceAnnotation> existingHitAnnotations = SequenceUtilities.getAnnotationsOfType(document, "BLAST Hit", true);
        for (SequenceAnnotation existingHitAnnotation : existingHitAnnotations) {
            assert existingHitAnnotation.getIntervals().size() == 1;
            SequenceAnnotationInterval annInterval = existingHitAnnotation.getIntervals().get(0);
            PluginDocument blastSummary = summaryDocument.getDocumentOrNull();
            HitRange documentRange = getHitRegion(asBlastHitDocument(blastSummary), document);
            return documentRange.getFrom() == annInterval.getFrom() && documentRange.getTo() == annInterval.getTo();
        }
        return false;
    }

    /**
     * @param document A blast hit document
     * @param sequenceDocument An actual sequence fetched from ncbi
     * @return the hit range adjusted for the offset to the start of the extracted region if there is one.
     */
    static HitRange getHitRegion(AbstractBlastHitDocument document, SequenceDocument sequenceDocument) {
        HitRange range = document.getHitRange();
        // An extend-range value of -1 means no flanking region was requested, so the hit range is
        // returned as stored.
        if(document.getExtendRangeValue() != -1) {
            int extractionOffset = 0;
            List<SequenceAnnotation> regionList = SequenceUtilities.getAnnotationsOfType(sequenceDocument, "extracted region", false);
            // When there are several extracted-region annotations, the last one sets the offset.
            // With no such annotation the offset stays 0, and the range is only put in order.
            for (SequenceAnnotation ann : regionList) {
                SequenceAnnotationInterval interval = new SequenceAnnotationInterval(ann.getQualifierValue("Extracted interval"));
                //we want the offset to subtract to convert from real address space to the coordinates of the extracted region
                extractionOffset = interval.getMinimumIndex() - 1;
            }
            SequenceAnnotationInterval hitInterval = new SequenceAnnotationInterval(range.getFrom(), range.getTo());
            int from = hitInterval.getMinimumIndex() - extractionOffset;
            int to = hitInterval.getMaximumIndex() - extractionOffset;
            boolean reverse = hitInterval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
            // For example, an extracted interval starting at 1001 gives an offset of 1000, so a
            // hit from 1200 to 1300 becomes 200 to 300. A reverse hit from 1300 to 1200 becomes
            // 300 to 200, keeping from greater than to.
            range = new HitRange(reverse ? to : from, reverse ? from : to);
        }
        return range;
    }

    public static AbstractBlastHitDocument asBlastHitDocument(PluginDocument doc) {
        if (doc instanceof AbstractBlastHitDocument) {
            return ((AbstractBlastHitDocument) doc);
        } else if(doc instanceof GenBankContigSummarySequence) {
            return null;
        } else if(doc instanceof NucleotideBlastSummaryDocument || doc instanceof AminoAcidBlastSummaryDocument) {
            // Summary documents are combined documents whose alignment part is the underlying hit
            // document.
            return (AbstractBlastHitDocument) ((CombinedAlignmentAndSequenceDocument)doc).getAlignmentDocument();
        }
        return null;
    }
}
