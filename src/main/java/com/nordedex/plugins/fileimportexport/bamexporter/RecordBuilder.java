/*
 * Forms the base for turning each read of a document into a SAMRecord; subclasses supply mate
 * lookup, mapping flags, position fields and base extraction. createRecord is meant to be called
 * once per read in document order. The currentMate counter tracks the read's index, steps over the
 * reference row given as contigIndex, and is used to look up the mate and its expected distance.
 * Pairs are named through PairNamer objects, which are kept in pendingPairs from the first mate
 * seen until its partner arrives. Each record also gets bases with ambiguity codes turned to N,
 * Phred+33 qualities where available, and an RG tag.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.fileimportexport.samimporter.Orientation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMReadGroupRecord;
import net.sf.samtools.SAMRecord;

abstract class RecordBuilder {

    private final PairedReads pairedReads;
    private final SAMFileHeader header;
    private final Map<Integer, ReadGroupStats> readGroups;
    /**
     * Index of the reference row in an alignment, or -1 when there is none; currentMate steps over
     * this value.
     */
    private final int contigIndex;
    private int currentMate;

    RecordBuilder(PairedReads pairedReads, SAMFileHeader header, Map<Integer, ReadGroupStats> readGroups, int contigIndex) {
        this.pairedReads = pairedReads;
        this.header = header;
        this.readGroups = readGroups;
        this.contigIndex = contigIndex;
        // With the reference at row 0 the first read is row 1; otherwise counting starts at 0.
        currentMate = contigIndex == 0 ? 1 : 0;
    }

    protected abstract SequenceDocument getSequence(int index);
    protected abstract void setMateFlags(SAMRecord record, boolean mateIsAbsent);
    protected abstract void fillRecord(SAMRecord record, AlignedSequence sequence, SequenceDocument matePair);

    /**
     * Holds the namers of pairs whose first read has been seen, keyed by that read's name; the
     * partner finds its namer by looking up its mate's name and then removes it.
     */
    Map<String, PairNaming.PairNamer> pendingPairs = new HashMap<String, PairNaming.PairNamer>();

    SAMRecord createRecord(final SequenceDocument primaryRead) {
        // pairedReads is null for plain sequence lists and single sequences, which leaves every
        // such read unpaired.
        int mateIndex = pairedReads == null ? -1 : pairedReads.getMateIndex(currentMate);
        final SequenceDocument matePair = mateIndex == -1 ? null : getSequence(mateIndex);

        SAMRecord record = new SAMRecord(header);
        final String primaryName = primaryRead.getName();

        PairNaming.PairNamer namer;
        if (matePair == null) {
            // An unpaired read gets a namer with no second name.
            namer = new PairNaming.PairNamer(primaryName, null);
        } else {
            String mateName = matePair.getName();
            namer = pendingPairs.get(mateName);
            // This is the second read of the pair, so it reuses the namer created for its mate and
            // removes that namer from the pending map.
            if (namer != null) {
                pendingPairs.remove(mateName);
            } else {
                // readGroups must hold an entry for the absolute expected distance of every pair.
                Orientation orientation = readGroups.get(Math.abs(pairedReads.getMateExpectedDistance(currentMate))).getDominantOrientation();
                boolean primaryFirst;
                if (pairedReads instanceof SequenceAlignmentDocument) {
                    boolean primaryForward = !SequenceExtractionUtilities.isReversedSequence(primaryRead);
                    // True when the two reads lie on different strands, whatever their individual
                    // directions.
                    boolean materialReverse = primaryForward != SequenceExtractionUtilities.isReversedSequence(matePair);

                    // This branch is taken when firstAndSecondExpectedOnSameStrand() differs from
                    // materialReverse, for instance when the same strand is expected and both
                    // reads are forward; the primary read is then named first.
                    if (orientation.firstAndSecondExpectedOnSameStrand() != materialReverse) {
                        primaryFirst = true;
                    } else {
                        int primaryLeading = primaryRead.getCharSequence().getLeadingGapsLength();
                        int mateLeading = matePair.getCharSequence().getLeadingGapsLength();
                        // Fewer leading gaps means the read starts further left in the alignment.
                        boolean primaryInFront = primaryLeading < mateLeading;
                        boolean primaryExpectedInFront = pairedReads.getMateExpectedDistance(currentMate) > 0;

                        // True when the actual left-to-right order of the two reads matches the
                        // sign of the expected distance.
                        boolean primaryExpectedLowerEnd = primaryExpectedInFront == primaryInFront;

                        if (materialReverse) {
                            // For reads on different strands, the order agreement is compared with
                            // whether BOTH_FORWARD orientation coincides with the primary being
                            // forward exactly when it is in front.
                            primaryFirst = primaryExpectedLowerEnd ==
                                    ((Orientation.BOTH_FORWARD == orientation) == (primaryInFront == primaryForward));
                        } else {
                            // For reads on the same strand, an example is TOWARDS orientation with
                            // the primary forward and in front and the order as expected. That
                            // gives true == (true == true), so the primary is named first.
                            primaryFirst = primaryExpectedLowerEnd ==
                                    ((Orientation.TOWARDS == orientation) == (primaryInFront == primaryForward));
                        }
                    }
                } else {
                    // Outside alignments there are no positions to compare, so the read met first
                    // is named first.
                    primaryFirst = true;
                }

                namer = new PairNaming.PairNamer(primaryFirst ? primaryName : mateName, primaryFirst ? mateName : primaryName);
                // The namer is stored under this read's name, which is the mate name its partner
                // will look up.
                pendingPairs.put(primaryName, namer);
            }
        }
        final String fullPairName = namer.getPairedName();
        record.setReadName(fullPairName);

        // This runs before fillRecord, so a subclass's fillRecord can overwrite flags set here.
        setPairFlags(primaryRead, matePair, record, namer);

        AlignedSequence sequence = toAlignedSequence(primaryRead);
        // Null tells the caller to write nothing for this read.
        if (sequence.bases.length() == 0) { //ignore zero length reads.
            return null;
        }
        String baseString = sequence.bases.toString();
        // Ambiguity codes other than N, plus X and ?, become N; '=' characters from reference
        // matching are left untouched.
        baseString = baseString.replaceAll("[MRWSYKVHDBX?mrwsykvhdbx]", "N");
        // U bases are written as T
        baseString = baseString.replaceAll("[Uu]", "T"); 
        fillRecord(record, sequence, matePair);

        // Qualities cover the whole gapped read including trimmed ends, in step with the
        // soft-clipped bases in the record.
        String qualString = qualityString(primaryRead, primaryRead.getCharSequence());
        if (qualString != null) {
            record.setBaseQualityString(qualString);
        }

        record.setReadString(baseString);

        // Unpaired reads use the -1 group, and paired reads use the group keyed by the absolute
        // expected distance.
        ReadGroupStats stats = readGroups.get(matePair == null ? -1 : Math.abs(pairedReads.getMateExpectedDistance(currentMate)));
        SAMReadGroupRecord readGroupRecord = stats.getReadGroupRecord();
        record.setAttribute("RG", readGroupRecord.getId());

        // Only unmapped paired reads, which come from sequence lists, get the group's predicted
        // median as their insert size.
        if (matePair != null && record.getReadUnmappedFlag()) {
            record.setInferredInsertSize(readGroupRecord.getPredictedMedianInsertSize());
        }

        // Advances to the next read's index and steps over the reference row; for example, with
        // contigIndex 2 the reads run 1 and then 3.
        currentMate++;
        if (currentMate == contigIndex) currentMate++;
        return record;
    }

    private void setPairFlags(SequenceDocument primaryRead, SequenceDocument matePair, SAMRecord record, PairNaming.PairNamer namer) {

        // The subclass sets the read-unmapped and mate-unmapped flags, and matePair == null means
        // there is no mate.
        setMateFlags(record, matePair == null);

        record.setReadPairedFlag(matePair != null);
        // every paired read is marked as a proper pair
        record.setProperPairFlag(matePair != null);

        // resolveFlag may return null, in which case first and second are worked out below.
        Boolean isFirst = namer.resolveFlag(primaryRead.getName());
        boolean isSecond;
        if (isFirst == null) {
            if(matePair == null) {
                isFirst = false;
                isSecond = false;
            } else {
                // The first read of a pair is still in pendingPairs under its own name, because
                // its entry was put before this call. Its partner's name is not, because that
                // entry was keyed by the first read's name and has been removed.
                isFirst = pendingPairs.containsKey(primaryRead.getName());
                isSecond = !isFirst;
            }
        } else {
            isSecond = !isFirst;
        }


        record.setFirstOfPairFlag(isFirst);
        record.setSecondOfPairFlag(isSecond);

        // Each strand flag follows whether the read or its mate is marked reversed.
        record.setReadNegativeStrandFlag(SequenceExtractionUtilities.isReversedSequence(primaryRead));
        record.setMateNegativeStrandFlag(matePair != null && SequenceExtractionUtilities.isReversedSequence(matePair));
    }

    /**
     * Calculates per base read qualities in ASCII format
     *
     * @param seq       the sequence document from which sequence qualities are obtained
     * @param sequence the gapped sequence; a quality value is written for each non-gap position.
     * @return An ASCII string giving the phred quality of each base in the record, or null if seq has no qualities.
     */
    private static String qualityString(SequenceDocument seq, CharSequence sequence) {
        if (seq instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraphSequenceDocument sequenceDoc = (NucleotideGraphSequenceDocument) seq;

            if (sequenceDoc.hasSequenceQualities()) {
                // Serves only as a capacity hint for the builder.
                int qualLength = sequenceDoc.getSequenceLength() - CharSequenceUtilities.count('-', sequence);
                StringBuilder stringBuilder = new StringBuilder(qualLength);
                // Columns between the leading and trailing gaps are scanned, internal gaps are
                // skipped, and quality is looked up by gapped column index, so one character is
                // written per base.
                int start = SequenceUtilities.getLeadingGapsLength(sequence);
                int end = SequenceUtilities.getTrailingGapsStartIndex(sequence);

                for (int i = start; i < end; i++) {
                    if (sequence.charAt(i) == '-') continue;
                    // Phred values are offset by 33 as SAM requires, and the result is then
                    // clamped to printable characters.
                    byte q = (byte) (sequenceDoc.getSequenceQuality(i) + 33);
                    stringBuilder.append(toPrintableChar(q));
                }
                return stringBuilder.toString();
            }
        }
        return null;
    }

    /**
     * Makes sure bytes that aren't printable characters are handled.
     */
    private static char toPrintableChar(byte b) {
        // Clamps into 33 to 126, the printable range SAM allows for quality characters.
        if (b < 33) return (char)33;
        if (b > 126) return (char)126;
        return (char) b;
    }

    protected static class AlignedSequence {
        final CharSequence bases;
        final int leadingGaps;
        final int gapCount;
        final boolean[] gapMask;
        final int[] trimLengths;

        /**
         * The unaligned form keeps raw bases with no gap mask and no trimming, so its records
         * carry no soft clips.
         */
        public AlignedSequence(SequenceDocument sourceDoc) {
            this.leadingGaps = 0;
            this.bases = sourceDoc.getCharSequence();
            this.gapMask = null;
            this.trimLengths = new int[] {0, 0};
            this.gapCount = 0;
        }

        /**
         * The aligned form strips gaps from the read's internal columns into bases and records a
         * gap mask for each column.
         */
        public AlignedSequence(SequenceDocument sequenceDoc, CharSequence referenceSequence) {
            SequenceCharSequence sequenceCharSequence = sequenceDoc.getCharSequence();
            CharSequence compiledSequence = sequenceCharSequence.getInternalCharSequence();
            boolean[] mask = new boolean[compiledSequence.length()];
            int len = compiledSequence.length();
            StringBuilder builder = new StringBuilder(len);

            // For example, reference ACGT against read A-GA with no leading gaps and the '='
            // option gives bases ==A and mask false, true, false, false.
            for (int i = 0; i < len; i++) {
                char base = compiledSequence.charAt(i);
                if (base == '-') {
                    mask[i] = true;
                } else {
                    mask[i] = false;

                    //replace anything matching the reference with '=' to comply with the SAM spec
                    builder.append(referenceSequence != null && base == referenceSequence.charAt(i + sequenceCharSequence.getLeadingGapsLength()) ? '=' : base);
                }
            }
            leadingGaps = sequenceCharSequence.getLeadingGapsLength();
            bases = builder;
            gapMask = mask;

            // Converts trim lengths from columns to bases by subtracting each gap inside a trimmed
            // end. The leading gaps removed this way are counted in gapCount so callers can
            // rebuild the column index.
            int gapLen = 0;
            int[] trimLengths = getTrimLengths(sequenceDoc);
            int trimLeading = trimLengths[0];
            int trimTrailing = trimLengths[1];
            if (trimLeading > 0) {
                // Scans from index trimLeading down to 0 inclusive.
                for (int i = trimLeading; i >= 0; ) {
                    if (compiledSequence.charAt(i--) == '-') {
                        trimLeading--;
                        gapLen++;
                    }
                }
            }
            if (trimTrailing > 0) {
                // Scans the last trimTrailing columns of the read.
                for (int i = len - trimTrailing; i < len; i++) {
                    if (compiledSequence.charAt(i) == '-') trimTrailing--;
                }
            }
            this.trimLengths = new int[] {trimLeading, trimTrailing};
            this.gapCount = gapLen;
        }
    }

    static protected int[] getTrimLengths(SequenceDocument sequenceDoc) {
        // Immutable sequences carry their trim lengths directly.
        if (sequenceDoc instanceof ImmutableSequence) {
            ImmutableSequence imm = (ImmutableSequence) sequenceDoc;
            return new int[]{imm.getLeadingTrimLength(), imm.getTrailingTrimLength()};
        }
        int[] lengths = {0, 0};
        // Otherwise trims come from annotations of type trimmed. The largest leading and the
        // largest trailing interval win, and a single interval can count as both.
        List<SequenceAnnotation> trimmedAnnotations = SequenceUtilities.getAnnotationsOfType(sequenceDoc, "trimmed", false);
        for (SequenceAnnotation trimmedAnnotation : trimmedAnnotations) {
            for (SequenceAnnotationInterval interval : trimmedAnnotation.getIntervals()) {
                SequenceCharSequence charSequence = sequenceDoc.getCharSequence();
                // This is the 1-based position of the first non-gap column, and an interval
                // starting at or before it trims the start.
                int leadingStart = SequenceUtilities.getLeadingGapsLength(charSequence) + 1;
                if (interval.getMinimumIndex() <= leadingStart) {
                    lengths[0] = Math.max(lengths[0], interval.getLength());
                }
                // An interval that reaches this index or beyond trims the end.
                int trimTrailingStart = sequenceDoc.getSequenceLength() - SequenceUtilities.getTrailingGapsLength(charSequence);
                if (interval.getMaximumIndex() >= trimTrailingStart) {
                    lengths[1] = Math.max(lengths[1], interval.getLength());
                }
            }
        }
        return lengths;
    }

    protected abstract AlignedSequence toAlignedSequence(SequenceDocument reads);
}
