/*
 * Turns sequence documents into htsjdk SAM records one at a time, filling in read name, pair
 * flags, bases, base qualities and the read-group tag. createRecord is called once per document in
 * list order, and currentIndex follows that order through the paired-reads list, stepping over
 * excludedIndex, so calls must match the order of the reads. Both reads of a pair share one
 * PairNameResolver: the first of the two to be built stores it in pendingPairs under its own name,
 * and the mate takes it out again, so a single naming decision covers both records. Subclasses
 * supply document lookup, the sequence view, unmapped flags, skipping and placement through
 * populateRecord.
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
import com.nordedex.plugins.fileimportexport.samimporter.TrimInfo;
import com.nordedex.plugins.fileimportexport.samimporter.Orientation;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An instance keeps its list position and its pending pair names across calls, so it serves one
 * ordered pass over one read list.
 */
abstract class SamRecordBuilder {
    private final PairedReads reads;

    private final SAMFileHeader header;

    /**
     * Keyed by the absolute expected mate distance of a pair, while unpaired reads look up key -1;
     * each tracker supplies the pair orientation and the read group.
     */
    private final Map<Integer, PairGroupTracker> orientations;
    /**
     * Index of the read-list entry that never gets a record of its own, or -1 for none.
     */
    private final int excludedIndex;
    private int currentIndex;

    SamRecordBuilder(PairedReads reads, SAMFileHeader header, Map<Integer, PairGroupTracker> orientations, int excludedIndex) {
        this.header = header;
        this.orientations = orientations;
        this.reads = reads;
        this.excludedIndex = excludedIndex;
        // Start on the first index that is not excluded: with excludedIndex 0 this is 1, and with
        // -1 or any positive value it is 0.
        currentIndex = excludedIndex == 0 ? 1 : 0;
    }

    protected abstract SequenceDocument getDocument(int i);
    protected abstract void setUnmappedFlags(SAMRecord record, boolean noMate);
    protected abstract void populateRecord(SAMRecord record, SequenceView sequenceView, SequenceDocument mate);

    /**
     * Resolvers made by the first-built read of a pair, keyed by that read's name and waiting for
     * the mate; each entry is removed when the mate uses it.
     */
    Map<String, PairNaming.PairNameResolver> pendingPairs = new HashMap<String, PairNaming.PairNameResolver>();
    /**
     * Returns null for a read with no bases, or for a read the subclass skips when
     * excludeUnaligned is set. When noggap is set, every ambiguity code and '?' becomes N;
     * otherwise only '?' does.
     */
    SAMRecord createRecord(SequenceDocument document, boolean noggap, boolean excludeUnaligned) {
        SequenceView sequence = getSequenceView(document);
        CharSequence sequenceString = sequence.bases;

        if(sequenceString.length() == 0) {
            return null;
        }
        if(excludeUnaligned && shouldSkip(document)) {
            return null;
        }

        // getMateIndex returns -1 for a read without a mate; with no paired-reads source, every
        // read is treated as unpaired.
        Integer mateIndex = reads == null ? -1 : reads.getMateIndex(currentIndex);
        SequenceDocument mate = mateIndex == -1 ? null : getDocument(mateIndex);

        SAMRecord record = new SAMRecord(header);

        final PairNaming.PairNameResolver pairNaming;
        {
            String name = document.getName();
            if(mate == null) {
                pairNaming = new PairNaming.PairNameResolver(name, null);
            }
            else {
                String mateName = mate.getName();
                // If the mate was built earlier, it left its resolver here under its own name, and
                // reusing it keeps both records consistent.
                PairNaming.PairNameResolver cached = pendingPairs.get(mateName);
                if(cached != null) {
                    pendingPairs.remove(mateName);
                    pairNaming = cached;
                }
                else {
                    // Reached only by the first read of a pair to be built; the orientation comes
                    // from the tracker for this pair's distance.
                    Orientation orientation = orientations.get(Math.abs(reads.getMateExpectedDistance(currentIndex))).getOrientation();
                    boolean isFirst;
                    if(reads instanceof SequenceAlignmentDocument) {
                        // In an alignment, a /1 or /2 suffix, checked after any reverse-marker
                        // suffix is removed, settles the order directly; otherwise strands and
                        // positions decide.
                        String ref = PairNaming.deReverseSuffix(name);
                        if(ref.endsWith("/1")) {
                            isFirst = true;
                        }
                        else if(ref.endsWith("/2")) {
                            isFirst = false;
                        }
                        else {
                            boolean docForward = !SequenceExtractionUtilities.isReversedSequence(document);
                            boolean mateReversed = SequenceExtractionUtilities.isReversedSequence(mate);

                            // sameStrand is true when both reads are forward or both are reversed:
                            // a forward document (true) with a mate that is not reversed (false)
                            // gives true.
                            boolean sameStrand = docForward != mateReversed;
                            if(orientation.firstAndSecondExpectedOnSameStrand() != sameStrand) {
                                // strand arrangement doesn't fit the expected orientation: treat this read as first
                                isFirst = true;
                            }
                            else {
                                // need to use the distances to determine
                                int docOffset = document.getCharSequence().getLeadingGapsLength();
                                int mateOffset = mate.getCharSequence().getLeadingGapsLength();
                                // The read with fewer leading gaps starts earlier in the
                                // alignment; expectedFirst is true when the expected mate distance
                                // is positive.
                                boolean docFirst = docOffset < mateOffset;
                                boolean expectedFirst = reads.getMateExpectedDistance(currentIndex) > 0;
                                boolean distancesMatch = expectedFirst == docFirst;
                                if(sameStrand) {
                                    // Example: both reads forward under BOTH_FORWARD, with this
                                    // read starting earlier, makes the inner test true, so isFirst
                                    // is true when the distance sign agrees and false when it does
                                    // not.
                                    isFirst = distancesMatch == (
                                            ((Orientation.BOTH_FORWARD == orientation) == (docFirst == docForward))
                                    );
                                }
                                else {
                                    // Opposite strands: under TOWARDS, a forward read that starts
                                    // earlier makes the inner test true, so isFirst equals
                                    // distancesMatch.
                                    isFirst = distancesMatch == (
                                            (Orientation.TOWARDS == orientation) == (docFirst == docForward)
                                    );
                                }
                            }

                        }
                    }
                    else {
                        //we consider all pair reads to be known as first in pair
                        isFirst = true;
                    }
                    // The resolver always receives the first read's name first, whichever of the
                    // two is being built now.
                    String pairName = isFirst ? name : mateName;
                    String secondName = isFirst ? mateName : name;
                    pairNaming = new PairNaming.PairNameResolver(pairName, secondName);
                    // Stored under this read's name so that the mate, looking up its own mate's
                    // name, finds it.
                    pendingPairs.put(name, pairNaming);
                }
            }
        }
        String name = pairNaming.getName();

        record.setReadName(name);
        // setPairFlags runs while this read's pendingPairs entry may still exist, which it uses as
        // a fallback for first-of-pair.
        setPairFlags(document, mate, record, pairNaming);

        populateRecord(record, sequence, mate);

        // Qualities are taken from the document's own char sequence, not from the view, so they
        // line up with its non-gap characters between the leading and trailing gaps.
        String qualityString = getQualityString(document, document.getCharSequence());
        if(qualityString != null) {
            record.setBaseQualityString(qualityString);
        }
        // Example: 'ACRu?' becomes 'ACRT?' here, then 'ACNTN' with noggap or 'ACRTN' without; '='
        // marks from the view pass through unchanged.
        String sequenceStringReplaced = sequence.bases.toString().replace('U', 'T').replace('u', 'T');
        sequenceString = noggap ? sequenceStringReplaced.replaceAll("[MRWSYKVHDBX?mrwsykvhdbx]", "N")
                : sequenceStringReplaced.replace('?', 'N');
        record.setReadString(sequenceString);
        // Unpaired reads use the tracker stored under key -1, and paired reads use the one for
        // their absolute expected distance.
        final SAMReadGroupRecord readGroup = orientations.get(
                mate == null ? -1 : Math.abs(reads.getMateExpectedDistance(currentIndex))).getReadGroup();
        record.setAttribute("RG", readGroup.getId());

        if(mate != null && record.getReadUnmappedFlag()) {
            // If we have a mate but we are unaligned, just give the median insert size as a best guess.
            record.setInferredInsertSize(readGroup.getPredictedMedianInsertSize());
        }
        
        // Step over the excluded index so the next call lines up with the next read: with
        // excludedIndex 3, finishing index 2 moves currentIndex to 4.
        currentIndex++;
        if(currentIndex == excludedIndex) {
            currentIndex++;
        }

        return record;
    }

    /**
     * Every read with a mate is marked as a proper pair. When matchesName returns null, a paired
     * read counts as first if pendingPairs still holds an entry under its own name, meaning it
     * created the resolver itself.
     */
    private void setPairFlags(SequenceDocument document, SequenceDocument mate, SAMRecord record, PairNaming.PairNameResolver name) {
        setUnmappedFlags(record, mate == null);
        record.setReadPairedFlag(mate != null);
        record.setProperPairFlag(mate != null);

        Boolean first = name.matchesName(document.getName());
        final boolean second;
        if(first == null) {
            if(mate == null) {
                // An unpaired read is neither first nor second of a pair.
                first = second = false;
            }
            else {
                first = pendingPairs.containsKey(document.getName());
                second = !first;
            }
        }
        else {
            second = !first;
        }
        record.setFirstOfPairFlag(first);
        record.setSecondOfPairFlag(second);
        record.setReadNegativeStrandFlag(SequenceExtractionUtilities.isReversedSequence(document));
        record.setMateNegativeStrandFlag(mate != null && SequenceExtractionUtilities.isReversedSequence(mate));
    }

    /**
     * Returns null when the document carries no qualities, and the record's quality string is then
     * left unset. Each quality is read at its alignment index between the leading and trailing
     * gaps, '-' columns are skipped, and values are written as Phred+33 ASCII; the builder
     * capacity is only a size hint.
     */
    private static String getQualityString(SequenceDocument document, CharSequence sequence) {
        if(document instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraphSequenceDocument nucleotides = (NucleotideGraphSequenceDocument)document;

            if(nucleotides.hasSequenceQualities()) {
                int insertionsEstimate = nucleotides.getSequenceLength() - CharSequenceUtilities.count('-', sequence);
                StringBuilder qualityString = new StringBuilder(insertionsEstimate);
                int h = SequenceUtilities.getTrailingGapsStartIndex(sequence);
                for(int i = SequenceUtilities.getLeadingGapsLength(sequence); i < h; i++) {
                    if(sequence.charAt(i) != '-') {
                        qualityString.append(clampQuality(nucleotides.getSequenceQuality(i) + 33));
                    }
                }
                return qualityString.toString();
            }
        }
        return null;
    }

    // keeps the quality character within the printable range '!'..'~'
    private static char clampQuality(int phreadNumber) {
        // Example: quality 40 gives 73, which is 'I'; quality 100 gives 133, which clamps to '~'.
        if(phreadNumber < 33) {
            return '!';
        }
        else if(phreadNumber > 126) {
            return '~';
        }
        return (char)phreadNumber;
    }

    /**
     * The bases to write for one read, plus where they sit: leadingGaps is the alignment offset,
     * gapMask marks gap columns of the internal char sequence, and trim is the document trim
     * adjusted for those gaps.
     */
    protected static class SequenceView {
        final TrimInfo trim;
        final int leadingGaps;
        final CharSequence bases;
        final boolean[] gapMask;
        final SequenceDocument document;
        final TrimInfo documentTrim;

        /**
         * Plain view for reads with no placement: the whole char sequence, with no offset, no gap
         * mask and zero trims.
         */
        public SequenceView(SequenceDocument document) {
            this.document = document;
            leadingGaps = 0;
            bases = document.getCharSequence();
            gapMask = null;
            trim = new TrimInfo(0, 0, true);
            documentTrim = new TrimInfo(0, 0, false);
        }

        /**
         * Aligned view: gaps are dropped from the bases but recorded in gapMask, and a base equal
         * to the reference at the same alignment column becomes '='. Example: internal 'A-C' with
         * 2 leading gaps against reference 'GGAAT' gives '=C', because column 2 holds A and column
         * 4 holds T. A null reference keeps every base as it is.
         */
        public SequenceView(SequenceDocument document, CharSequence reference) {
            this.document = document;

            SequenceCharSequence sequenceString = document.getCharSequence();

            CharSequence rawString = sequenceString.getInternalCharSequence();
            boolean[] gapMask = new boolean[rawString.length()];

            int length = rawString.length();

            StringBuilder outBases = new StringBuilder(length);
            for(int i = 0; i < length; i++) {
                char base = rawString.charAt(i);
                if(base == '-') {
                    gapMask[i] = true;
                }
                else {
                    gapMask[i] = false;
                    // Adding the leading gaps turns the internal index into the alignment column
                    // used to index the reference.
                    boolean same = reference != null && base == reference.charAt(i + sequenceString.getLeadingGapsLength());
                    if(same) {
                        base = '=';
                    }
                    outBases.append(base);
                }
            }

            leadingGaps = sequenceString.getLeadingGapsLength();
            this.bases = outBases;
            this.gapMask = gapMask;
            documentTrim = getTrimming(document);
            trim = documentTrim.adjustForGaps(rawString);
        }
    }

    /**
     * ImmutableSequence documents report their trims directly. Otherwise, "trimmed" annotation
     * intervals decide, and the widest interval wins on each side. Example: with startGaps 2 and
     * trailingGapsStart 50, an interval 1..10 gives a start trim of min(10-2, 48) = 8; with length
     * 60 and endGaps 10, an interval 45..55 reaches 50, so the end trim is 50-45+1 = 6.
     */
    protected static TrimInfo getTrimming(SequenceDocument document) {
        if(document instanceof ImmutableSequence) {
            ImmutableSequence sequence = (ImmutableSequence)document;
            return new TrimInfo(sequence.getLeadingTrimLength(),
                    sequence.getTrailingTrimLength(), true);
        }
            
        SequenceCharSequence charSequence = document.getCharSequence();
        int length = document.getSequenceLength();
        int startGaps = SequenceUtilities.getLeadingGapsLength(charSequence);
        int endGaps   = SequenceUtilities.getTrailingGapsLength(charSequence);
        int trailingGapsStart = SequenceUtilities.getTrailingGapsStartIndex(charSequence);


        int startNotNs = 0;
        int endNotNs = 0;

        // trimmed annotations touching the start or the end of the read
        List<? extends SequenceAnnotation> trimmed = SequenceUtilities.getAnnotationsOfType(document, "trimmed", false);
        for(SequenceAnnotation anno : trimmed) {
            for(SequenceAnnotationInterval interval : anno.getIntervals()) {
                int min = interval.getMinimumIndex();
                int max = interval.getMaximumIndex();
                if(min <= startGaps + 1) {
                    startNotNs = Math.max(startNotNs, Math.min(
                            max - startGaps,
                            trailingGapsStart - startGaps));
                } else if(max >= length - endGaps) {
                    endNotNs = Math.max(endNotNs, trailingGapsStart - min +  1);
                }
            }
        }
        return new TrimInfo(startNotNs, endNotNs, true);
    }

    /**
     * Called first by createRecord; a view with no bases makes createRecord return null.
     */
    protected abstract SequenceView getSequenceView(SequenceDocument document);

    /**
     * Consulted by createRecord only when excludeUnaligned is set.
     */
    protected abstract boolean shouldSkip(SequenceDocument document);
}
