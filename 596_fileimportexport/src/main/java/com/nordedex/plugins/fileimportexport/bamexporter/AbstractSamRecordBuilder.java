/*
 * Builds one SAMRecord per sequence document, with subclasses supplying document lookup by index,
 * unmapped flags, gap-stripped sequence data, trim handling and the exclusion test. createRecord
 * must be called in document index order. A counter, advanced after each built record and stepping
 * over skipIndex, is the index passed to pairedReads to find the current read's mate. Pair naming
 * spans two calls: the first read of a pair stores a NamePair in pendingPairs under its own name,
 * and its mate's later call finds that entry by the mate's name and removes it.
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
import com.nordedex.plugins.fileimportexport.samimporter.SoftTrim;
import com.nordedex.plugins.fileimportexport.samimporter.Orientation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMReadGroupRecord;
import net.sf.samtools.SAMRecord;

/**
 * Creates SAMRecords from SequenceDocuments
 */
abstract class AbstractSamRecordBuilder {

    private final PairedReads pairedReads;
    private final SAMFileHeader header;
    private final Map<Integer, PairStats> insertProfiles;
    private final int skipIndex;
    /**
     * Index of the document now being built, in pairedReads numbering; createRecord advances it
     * after each record and steps over skipIndex.
     */
    private int mateIndex;

    AbstractSamRecordBuilder(PairedReads pairedReads, SAMFileHeader header, Map<Integer, PairStats> insertProfiles, int skipIndex) {
        this.header = header;
        this.insertProfiles = insertProfiles;
        this.pairedReads = pairedReads;
        this.skipIndex = skipIndex;
        // Starts at the first index that is not skipped: skipIndex 0 gives 1, and any other
        // skipIndex (such as -1) gives 0.
        mateIndex = skipIndex == 0 ? 1 : 0;
    }

    protected abstract SequenceDocument getDocument(int index);
    protected abstract void setUnmappedFlags(SAMRecord record, boolean isNonReference);
    protected abstract SequenceData getSequenceData(SequenceDocument document);
    protected abstract void applyTrimInfo(SAMRecord record, SequenceData sequenceData, SequenceDocument document);
    protected abstract boolean isExcluded(SequenceDocument document);

    /**
     * Pairs whose first read has been built and whose mate is still pending, keyed by the
     * first-built read's name.
     */
    Map<String, PairNaming.NamePair> pendingPairs = new HashMap<String, PairNaming.NamePair>();
    
    /**
     * Returns null, building nothing, when the read has no characters or when discardExcludedReads
     * is set and the subclass reports the document as excluded.
     */
    SAMRecord createRecord(SequenceDocument document, boolean replaceAmbiguities, boolean discardExcludedReads) {
        SequenceData sequenceData = getSequenceData(document);

        if(sequenceData.chars.length() == 0) {
            return null;
        }

        if(discardExcludedReads && isExcluded(document)) {
            return null;
        }

        // Without pairing information the mate index is -1, so the read is treated as unpaired.
        Integer mateIndex2 = pairedReads == null ? -1 : pairedReads.getMateIndex(mateIndex);
        SequenceDocument mate = mateIndex2 == -1 ? null : getDocument(mateIndex2);

        SAMRecord record = new SAMRecord(header);
        String displayName = document.getName();
        PairNaming.NamePair namePair;
        {
        if(mate == null) {
            namePair = new PairNaming.NamePair(displayName, null);
        } else {
            String mateName = mate.getName();
            // A hit means the mate was built earlier and already decided the order, so the stored
            // pair is reused and dropped from the pending map.
            namePair = pendingPairs.get(mateName);
            if(namePair != null) {
                pendingPairs.remove(mateName);
            } else {
                // The insert profile is keyed by the absolute expected mate distance, so pairs
                // expected at +d and -d share one profile and its most common orientation.
                Orientation mostCommonOrientation = insertProfiles.get(Math.abs(pairedReads.getMateExpectedDistance(mateIndex))).getMostCommonOrientation();              
                boolean docIsFirst;
                // In an alignment, order is taken first from a first/second name suffix (after
                // removing any reverse suffix), then from strands and positions.
                if (pairedReads instanceof SequenceAlignmentDocument) {
                    String deSuffixed = PairNaming.deReverseSuffix(displayName);
                    if(deSuffixed.endsWith(PairNaming.FIRST_SUFFIX)) {
                        docIsFirst = true;
                    } else if(deSuffixed.endsWith(PairNaming.SECOND_SUFFIX)) {
                        docIsFirst = false;
                    }
                    else {
                        boolean docIsForward = !SequenceExtractionUtilities.isReversedSequence(document);
                        boolean mateIsForward = !SequenceExtractionUtilities.isReversedSequence(mate);
                        // When the strands of the two reads do not fit the profile's most common
                        // orientation, the pair cannot be ordered from layout and the current read
                        // is made first.
                        if(mostCommonOrientation.firstAndSecondExpectedOnSameStrand() == (mateIsForward != docIsForward)) {
                            docIsFirst = true;
                        } else {
                            // Whichever read has fewer leading gaps starts further left in the
                            // alignment.
                            boolean docIsLeft = document.getCharSequence().getLeadingGapsLength() <  mate.getCharSequence().getLeadingGapsLength();
                            // A positive expected distance means the current read is expected to
                            // lie to the left of its mate.
                            boolean docMustBeLeft = pairedReads.getMateExpectedDistance(mateIndex) > 0;
                            // For reads on the same strand the decision uses BOTH_FORWARD, and for
                            // opposite strands it uses TOWARDS. Example on opposite strands with
                            // TOWARDS: mustBeLeft true, isLeft true and isForward true give (true
                            // == true) == (true == (true == true)), so docIsFirst is true.
                            if(mateIsForward == docIsForward) {
                                //both reads are on the same strand
                                docIsFirst = (docMustBeLeft == docIsLeft) == ((Orientation.BOTH_FORWARD == mostCommonOrientation) == (docIsLeft == docIsForward));
                            } else {
                                docIsFirst = (docMustBeLeft == docIsLeft) == ((Orientation.TOWARDS == mostCommonOrientation) == (docIsLeft == docIsForward));
                            }
                        }
                    }
                } else {
                    // Outside an alignment, the read built first is made first of the pair.
                    docIsFirst = true;
                }
                namePair = new PairNaming.NamePair(docIsFirst ? displayName : mateName, docIsFirst ? mateName : displayName);
                // Stored under this read's name so that the mate's later call, which looks up its
                // own mate's name, finds it.
                pendingPairs.put(displayName, namePair);
            }
        }
        }
        String displayNameField = namePair.getDisplayName();
        record.setReadName(displayNameField);

        // Must run before the unmapped check below, because setPairFlags calls setUnmappedFlags.
        setPairFlags(document, mate, record, namePair);

        applyTrimInfo(record, sequenceData, mate);

        String qualityString = getQualityString(document, document.getCharSequence());
        if(qualityString != null) {
            record.setBaseQualityString(qualityString);
        }

        // RNA bases are written as T, since read strings use DNA letters.
        String readString = sequenceData.chars.toString().replace('U', 'T').replace('u', 'T');
        if(replaceAmbiguities) {
            // With replacement on, every IUPAC ambiguity code plus X and '?' becomes N, in either
            // case; otherwise only '?' becomes N.
            readString = readString.replaceAll("[MRWSYKVHDBX?mrwsykvhdbx]", "N");
        } else {
            readString = readString.replace('?', 'N');
        }
        record.setReadString(readString);

        // Unpaired reads use the profile stored under key -1; paired reads use the absolute
        // expected distance, as above.
        SAMReadGroupRecord readGroup = insertProfiles.get(mate == null ? -1 : Math.abs(pairedReads.getMateExpectedDistance(mateIndex))).getReadGroup();
        record.setAttribute("RG", readGroup.getId());

        //guess at insert size
        if(mate != null && record.getReadUnmappedFlag()) {
            // An unmapped paired read has no alignment to measure, so the read group's predicted
            // median insert size is used instead.
            record.setInferredInsertSize(readGroup.getPredictedMedianInsertSize());
        }

        mateIndex++;
        if(mateIndex == skipIndex) {
            mateIndex++;
        }

        return record;
    }

    /**
     * Sets the unmapped, paired, first/second and strand flags. Every paired read is also marked
     * as a proper pair.
     */
    private void setPairFlags(SequenceDocument document, SequenceDocument mate, SAMRecord record, PairNaming.NamePair namePair) {
        setUnmappedFlags(record, mate == null);

        record.setReadPairedFlag(mate != null);
        record.setProperPairFlag(mate != null);

        // A null result means the document name matches neither name in the pair.
        Boolean isFirst = namePair.matchesName(document.getName());
        boolean isSecond;
        // With no name match, an unpaired read gets neither flag. A paired read is made first only
        // if its own name is a pendingPairs key, that is, if it was the first of the pair to be
        // built.
        if(isFirst == null) {
            if(mate == null) {
                isFirst = false;
                isSecond = false;
            } else {
                //couldn't determine pairing
                //one of the pair has already been added
                isFirst = pendingPairs.containsKey(document.getName());
                isSecond = !isFirst;
            }
        } else {
            isSecond = !isFirst;
        }

        record.setFirstOfPairFlag(isFirst);
        record.setSecondOfPairFlag(isSecond);

        // Strand comes from whether each document is a reversed sequence; an absent mate counts as
        // forward.
        record.setReadNegativeStrandFlag(SequenceExtractionUtilities.isReversedSequence(document));
        record.setMateNegativeStrandFlag(mate == null ? false : SequenceExtractionUtilities.isReversedSequence(mate));
    }

    /**
     * Returns null unless the document is a nucleotide graph with qualities. Otherwise it returns
     * one character per non-gap base between the leading and trailing gaps, skipping internal '-'
     * columns.
     */
    private static String getQualityString(SequenceDocument document, CharSequence withGaps) {
        //get quality scores
        if(document instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraphSequenceDocument dotGraph = (NucleotideGraphSequenceDocument)document;
            if(dotGraph.hasSequenceQualities()) {
                int length = dotGraph.getSequenceLength() - CharSequenceUtilities.count('-', withGaps);
                StringBuilder stringBuilder = new StringBuilder(length);

                int end = SequenceUtilities.getTrailingGapsStartIndex(withGaps);
                for(int i = SequenceUtilities.getLeadingGapsLength(withGaps); i < end; i++) {
                    if(withGaps.charAt(i) != '-') {
                        int phred = dotGraph.getSequenceQuality(i);
                        // Adds the Phred+33 offset ('!') before clamping, so for example quality
                        // 40 becomes 73, the character 'I'.
                        stringBuilder.append(clampToPrintable('!' + phred));
                    }
                }
                return stringBuilder.toString();
            }
        }
        return null;
    }

    /**
     * Takes a value that already includes the offset and keeps it in printable ASCII 33 to 126.
     * For example 20 becomes 33 and 130 becomes 126, so qualities above 93 are capped.
     */
    private static char clampToPrintable(int phred) {
        if (phred < 33) {
            return 33;
        } else if (phred > 126) {
            return 126;
        } else {
            return (char) phred;
        }
    }

    /**
     * Read characters prepared for a record, with their alignment offset, gap layout and soft-trim
     * lengths in both document and ungapped coordinates.
     */
    protected static class SequenceData {
        final boolean[] gapMask;
        final CharSequence chars;
        final int leadingGaps;
        final SoftTrim trimInfo;
        final SoftTrim documentTrim;
        final SequenceDocument document;

        /**
         * Takes the document's characters unchanged, with no leading gaps, no gap mask and zero
         * trims.
         */
        public SequenceData(SequenceDocument document) {
            this.document = document;
            leadingGaps = 0;
            chars = document.getCharSequence();
            gapMask = null;
            trimInfo = new SoftTrim(0, 0, true);
            documentTrim = new SoftTrim(0, 0, false);
        }

        /**
         * Removes gap characters from the internal sequence and records the read's leading gaps as
         * its start. With a reference, each base equal to the reference at the same column becomes
         * '='.
         */
        public SequenceData(SequenceDocument document, CharSequence reference) {
            this.document = document;
            //we want to remove gaps, and record the true start position
            SequenceCharSequence charSequence = document.getCharSequence();
            CharSequence withGaps =  charSequence.getInternalCharSequence();

            boolean[] gapMaskInit = new boolean[withGaps.length()];

            int seqWithGapsLength = withGaps.length();
            StringBuilder noGapsSequence = new StringBuilder(seqWithGapsLength);
            for(int withGapsIndex = 0; withGapsIndex < seqWithGapsLength; withGapsIndex++) {
                char c = withGaps.charAt(withGapsIndex);
                if(c != '-') {
                    gapMaskInit[withGapsIndex] = false;
                    // The reference is indexed in alignment columns, hence the leading-gap offset.
                    // For example, with 5 leading gaps, internal index 2 is compared with
                    // reference column 7.
                    boolean replaceWithMatchChar = reference != null && c == reference.charAt(withGapsIndex + charSequence.getLeadingGapsLength());

                    noGapsSequence.append(replaceWithMatchChar ? '=' : c);
                } else {
                    gapMaskInit[withGapsIndex] = true;
                }
            }

            this.leadingGaps = charSequence.getLeadingGapsLength();
            chars = noGapsSequence;
            this.gapMask = gapMaskInit;

            documentTrim = getTrimInfo(document);
            // The document-coordinate trim is converted to ungapped coordinates using the gapped
            // internal sequence.
            trimInfo = documentTrim.toUngapped(withGaps);
        }
    }

    /**
     * Immutable sequences report trim lengths directly. Other documents derive them from "trimmed"
     * annotations; an interval counts as leading trim if it starts at or before leadingGaps + 1,
     * as trailing trim if it reaches the trailing-gap region, and otherwise it is ignored.
     * Overlapping intervals keep the largest trim.
     */
    protected static SoftTrim getTrimInfo(SequenceDocument document) {
        if(document instanceof ImmutableSequence) {
            ImmutableSequence immutableSequence = (ImmutableSequence)document;
            return new SoftTrim(immutableSequence.getLeadingTrimLength(), immutableSequence.getTrailingTrimLength(), true);
        } else {
            SequenceCharSequence charSequence = document.getCharSequence();
            int seqLength = document.getSequenceLength();
            int leadingGapsLength = SequenceUtilities.getLeadingGapsLength(charSequence);
            int trailingGapsLength = SequenceUtilities.getTrailingGapsLength(charSequence);
            int trailingGapsStartIndex = SequenceUtilities.getTrailingGapsStartIndex(charSequence);

            int leadingTrim = 0;
            int trailingTrim = 0;
            //We need to figure out the trim points from the trimmed annotations
            List<SequenceAnnotation> annotationsOfType = SequenceUtilities.getAnnotationsOfType(document, "trimmed", false);
            for (SequenceAnnotation annotation : annotationsOfType) {
                List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
                for (SequenceAnnotationInterval interval : intervals) {
                    if (interval.getMinimumIndex()<=leadingGapsLength + 1) {
                        // Leading trim runs from the read start to the interval end and is capped
                        // at the read's non-gap span. For example, with 3 leading gaps and
                        // interval 2..10, the trim is 10 - 3 = 7.
                        leadingTrim = Math.max(leadingTrim, Math.min(interval.getMaximumIndex() - leadingGapsLength, trailingGapsStartIndex - leadingGapsLength));
                    } else if (interval.getMaximumIndex() >= seqLength - trailingGapsLength) {
                        // Trailing trim runs from the interval start to the trailing gaps. For
                        // example, with trailing gaps starting at 100 and an interval starting at
                        // 91, the trim is 100 - 91 + 1 = 10.
                        trailingTrim = Math.max(trailingTrim, trailingGapsStartIndex - interval.getMinimumIndex() + 1);
                    }
                }
            }
            return new SoftTrim(leadingTrim, trailingTrim, true);
        }
    }
}
