/*
 * Builds the translated lines written under each line of a NucleotideLineFormatter. Each residue
 * index passed to processResidue is checked against the current target interval: the whole
 * sequence, or the selected regions trimmed to whole codons. When a region ends, that stretch is
 * translated and appended, with optional codon numbers, padded to the nucleotide writer's current
 * column. flushLine then writes the buffered lines (or, for the whole sequence, one line per
 * stored reading-frame translation), resets the per-line residue count and carries the codon-group
 * phase into the next line, which isLineEnd uses to break lines only at block boundaries.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import jebl.evolution.sequences.GeneticCode;

/**
 * Formats a line of text to be aligned with the output of a {@link NucleotideLineFormatter}.
 * <p>
 *   {@link #processResidue(int)} will process a series of residues, adding text to a line.
 *   {@link #flushLine(Writer, int, int, int)} will prevent any further residues being added to a line, and write
 *   the line to a {@link Writer} as well as preparing for more residues to be added.
 * </p>
 *
 *
 */
public class TranslatedLineFormatter implements PositionListener {
    /**
     * Amino acid text for the regions met on the current line; cleared after every flushLine.
     */
    private final StringBuilder lineBuffer;
    /**
     * Codon-number line under lineBuffer; null when codon numbers are not shown, so every use
     * checks for null first.
     */
    private final StringBuilder complementBuffer;
    /**
     * Stored reading-frame translations, only built and only read when the complete sequence is
     * selected; null otherwise.
     */
    private final List<AminoAcidSequenceDocument> translations;
    private final ListIterator<Interval> intervalIterator;
    private final NucleotideSequenceDocument sequenceDocument;
    private final NucleotideLineFormatter nucleotideWriter;
    private final int lineWidth;

    /**
     * Region the next residues are tested against; null once the iterator is used up, which keeps
     * inInterval false from then on.
     */
    private Interval currentInterval;
    private boolean inInterval;
    /**
     * Codons of currentInterval already written on earlier lines; it offsets the codon numbers of
     * the next piece and is reset to zero at every change of inInterval.
     */
    private int codonCount=0;
    private final PatentFormatOptions options;
    /**
     * Block length and phase that isLineEnd tests against residueCount; groupOffset is zero or
     * negative after a flush, meaning the block began before this line.
     */
    private int groupSize;
    private int groupOffset;

    /**
     * Residues seen since the last flush; together with lastPosition it gives the sequence range
     * covered by the current line.
     */
    private int residueCount=0;
    private int lastPosition=0;

    /**
     * Creates a new {@link TranslatedLineFormatter}
     */
    TranslatedLineFormatter(NucleotideSequenceDocument sequenceDocument, NucleotideLineFormatter nucleotideWriter, int linePeriod, PatentFormatOptions options) {
        this.sequenceDocument = sequenceDocument;
        this.nucleotideWriter = nucleotideWriter;
        final boolean isCompleteSelected = options.isCompleteSelected();
        // Translations are only needed when the whole sequence is shown, since selected regions
        // are translated piece by piece in appendNucleotides.
        this.translations = isCompleteSelected ? extractTranslations(sequenceDocument, options) : null;
        this.intervalIterator = (
                isCompleteSelected ?
                        Collections.singletonList(new Interval(0,sequenceDocument.getSequenceLength())) :
                        alignToCodons(options.getSortedRegions((java.util.List) null)))
                                .listIterator();
        this.lineWidth = linePeriod;
        // Reads the first region up front so processResidue always has a current interval to test
        // against.
        this.currentInterval = intervalIterator.hasNext() ? intervalIterator.next() : null;
        lineBuffer = new StringBuilder();
        // The codon-number line exists only when codon numbers are requested; flushLine and the
        // padding calls skip it when null.
        complementBuffer = options.getNumberingSides().showCodonNumbers ? new StringBuilder() : null;
        if(!options.isCompleteSelected() || sequenceDocument.getSequenceLength()<=3) {
            groupOffset = 0;
        } else {
            if (options.isCodonBlocksShown()) {
                final int readingFrame = options.getReadingFrame();
                final int rawGroupOffset = options.isReverseFrame() ? (sequenceDocument.getSequenceLength() - readingFrame) % 3 : readingFrame;
                // Maps the raw frame offset into the range -2..0: raw 0 gives 0, raw 1 gives (3 %
                // 3) + 1 - 3 = -2, and raw 2 gives (4 % 3) + 1 - 3 = -1.
                groupOffset = (3 + rawGroupOffset - 1) % 3 + 1 - 3;
                // The single whole-sequence interval contains the first residue, so starting
                // inside it stops the first processResidue call from seeing an entry and replacing
                // this frame offset with residueCount.
                inInterval = true;
            } else {
                groupOffset = 0;
            }
        }
        this.options = options;
        // Must come after options is assigned, because updateGroupSize reads the field rather than
        // the parameter.
        updateGroupSize();
    }

    @Override
    public void processResidue(int currentIndex) {
        final boolean previousInInterval = inInterval;
        inInterval = currentInterval != null && currentInterval.contains(currentIndex);
        // Work is done only at the edges of a region; residues inside or outside one just advance
        // the counters.
        if(inInterval != previousInInterval) {
            if (inInterval) {
                if (options.isCodonBlocksShown()) {
                    groupSize = 3;
                    groupOffset = residueCount;
                }
                // Moves the buffers to the nucleotide writer's current column so the amino acids
                // start under their codons; one extra column is added when residues already
                // precede them on this line.
                TextViewerUtils.padTo(lineBuffer, nucleotideWriter.getColumn()+(residueCount > 0 ? 1 : 0));
                if(complementBuffer != null) {
                    TextViewerUtils.padTo(complementBuffer, nucleotideWriter.getColumn() + (residueCount > 0 ? 1 : 0));
                }
            } else {
                assert currentInterval != null;
                // Closes the region at the current index, which is the first residue outside it,
                // and keeps the original direction so reverse regions are translated on the
                // reverse strand.
                Interval intervalToWrite = new Interval(currentInterval.getMin(), currentIndex);
                if(currentInterval.isDirectedLeft()) {
                    intervalToWrite = intervalToWrite.reverse();
                }
                // For a leftward region the numbering base is the region's full codon count,
                // because numbers run downward; forward regions continue from the codons already
                // written.
                appendNucleotides(sequenceDocument, intervalToWrite, options, intervalToWrite.isDirectedLeft() ? currentInterval.getLength() / 3 : codonCount, lineBuffer, complementBuffer);
                currentInterval = intervalIterator.hasNext() ? intervalIterator.next() : null;
                // Adjacent regions can meet at this index, so the next region may already contain
                // it and the line keeps going without a gap.
                inInterval = currentInterval != null && currentInterval.contains(currentIndex);
                if (inInterval) {
                    if(complementBuffer != null) {
                        TextViewerUtils.padTo(complementBuffer, nucleotideWriter.getColumn() + (residueCount > 0 ? 1 : 0));
                    }
                } else {
                    // Outside any region the blocks restart at the current residue with the plain
                    // residue block size.
                    groupOffset = residueCount;
                    updateGroupSize();
                }
            }
            codonCount=0;
        }
        lastPosition = currentIndex;
        residueCount++;
    }

    @Override
    public boolean isLineEnd() {
        // A line may break only inside a region with codon blocks shown, right after a whole
        // block, and when four more columns would exceed the line width; for example, with
        // groupSize 3 and groupOffset -2 the block test first holds at residueCount 1.
        return (
                inInterval &&
                options.isCodonBlocksShown() &&
                ((residueCount-groupOffset)%groupSize==0) &&
                nucleotideWriter.getColumn()+4 > lineWidth
        );
    }

    @Override
    public void flushLine(Writer writer, int numberColumnDefaultWidth, int lineLength, int numberColumnPadding) throws IOException {
        if(inInterval) {
            if (options.isCompleteSelected()) {
                // The line's range runs from the first residue of the line to one past the last;
                // with lastPosition 59 and residueCount 60 that is 0 to 60.
                writeTranslations(translations, writer, lastPosition - residueCount + 1, lastPosition + 1, sequenceDocument.getSequenceLength(), options, numberColumnDefaultWidth, numberColumnPadding, this.lineWidth);
            } else {
                // A region that runs past the line end is written only up to the last residue on
                // this line.
                Interval intervalToWrite = new Interval(currentInterval.getMin(), lastPosition+1);
                if(currentInterval.isDirectedLeft()) {
                    intervalToWrite = intervalToWrite.reverse();
                }
                codonCount += appendNucleotides(sequenceDocument, intervalToWrite, options, intervalToWrite.isDirectedLeft() ? currentInterval.getLength() / 3 : codonCount, lineBuffer, complementBuffer);
                // What is left of the region becomes the current interval, so the next line
                // continues from where this one stopped with codonCount numbering carried forward.
                List<Interval> remainder = currentInterval.getComplement(intervalToWrite);
                if(remainder.isEmpty()) {
                    currentInterval = intervalIterator.hasNext() ? intervalIterator.next() : null;
                    inInterval = false;
                } else {
                    currentInterval = remainder.get(0);
                }
            }
        }
        if(lineBuffer != null && lineBuffer.length() > 0) {
            // Region lines carry no start or stop numbers, so -1 is passed for both.
            TextViewerUtils.writeLine(lineBuffer, writer, numberColumnDefaultWidth, lineWidth, lineBuffer.length(), -1, -1, numberColumnPadding);
            if(complementBuffer != null)
                TextViewerUtils.writeLine(complementBuffer, writer, numberColumnDefaultWidth, lineWidth, complementBuffer.length(), -1, -1, numberColumnPadding);
        }
        TextViewerUtils.clearBuilders(lineBuffer, complementBuffer);

        // Carries the block phase over the line break; with groupOffset 0, residueCount 61 and
        // groupSize 3, ((61 - 0 + 2) % 3) + 1 - 3 gives -2.
        groupOffset = TextViewerUtils.frameOffset(groupOffset, residueCount, groupSize);
        residueCount = 0;
    }

    /**
     * Returns the number of residues in current group of formatted aminoacids (and in the block above them)
     * @return number of residues in sequential group of aminoacids
     */
    int getGroupSize() {
        return groupSize;
    }

    /**
     * Returns the offset of the start of the current group of residues from the start of the line
     * written by this TranslatedLineFormatter.
     * @return offset of the current group
     */
    int getGroupOffset() {
        return groupOffset;
    }

    private void writeTranslations(List<AminoAcidSequenceDocument> translations, Writer writer, int intervalStart, int intervalStop, int sequenceLength, PatentFormatOptions options, int minimumNumberColumnLength, int numberColumnPadding, int lineLength) throws IOException {
        // Same order as the frames built in extractTranslations, so the position of each
        // translation picks its frame; negative entries mean the reverse strand.
        int[] readingFrames = {1,2,3,-1,-2,-3};
        int translationIndex=0;
        for(AminoAcidSequenceDocument translation : translations) {
            boolean reverse;
            int frameIndex;
            if(options.isNoReadingFrame()) {
                frameIndex = readingFrames[translationIndex++];
                reverse = frameIndex < 0;
                // Converts the signed frame number into a zero-based frame offset.
                frameIndex = Math.abs(frameIndex)-1;
            } else {
                frameIndex = options.getReadingFrame();
                reverse = options.isReverseFrame();
            }
            // Reverse translations run from the sequence end, so the line's range is mirrored;
            // with length 100 and range 0 to 60 the reverse range is 40 to 100.
            int currentIntervalStart = reverse ?
                    sequenceLength-intervalStop :
                    intervalStart;
            int currentIntervalStop = reverse ?
                    sequenceLength-intervalStart :
                    intervalStop;
            int[] sequenceRange=new int[2];
            StringBuilder complementBuilder = options.getNumberingSides().showCodonNumbers ? new StringBuilder() : null;
            StringBuilder formattedSequence = formatSequenceLine(translation.getCharSequence(), options, frameIndex, reverse, currentIntervalStart, currentIntervalStop, sequenceRange, complementBuilder);
            // A start or stop number is printed only if that side is enabled; -1 makes writeLine
            // leave it out.
            int sequenceStart = options.getNumberingSides().showStart ? sequenceRange[0] : -1;
            int sequenceStop = options.getNumberingSides().showEnd ? sequenceRange[1] : -1;



            TextViewerUtils.writeLine(formattedSequence, writer, minimumNumberColumnLength, lineLength, formattedSequence.length(), sequenceStart, sequenceStop, numberColumnPadding);
            if(complementBuilder != null)
                TextViewerUtils.writeLine(complementBuilder, writer, minimumNumberColumnLength, lineLength, complementBuilder.length(), -1, -1, numberColumnPadding);
        }
    }

    private StringBuilder formatSequenceLine(CharSequence sequence, PatentFormatOptions options, int frameIndex, boolean reverse, int intervalStart, int intervalStop, int[] sequenceRange, StringBuilder complementBuilder) {
        int startBlock;
        // Translations in a frame start at the frame offset, so ranges before it begin at the
        // first amino acid.
        if(intervalStart < frameIndex)
            startBlock=0;
        else
            startBlock = (intervalStart-frameIndex+1)/3;
        // Example: intervalStart 60 and frameIndex 1 give startBlock (60 - 1 + 1) / 3 = 20 and
        // start 61; with intervalStop 120, codonLength is (120 - 61 + 1) / 3 = 20 and stopBlock is
        // 40 unless the translation is shorter.
        int start = startBlock*3+frameIndex;
        int codonLength = (intervalStop-start+1)/3;
        int stopBlock = Math.min(startBlock+codonLength, sequence.length());

        // One-based amino acid numbers for the margins; reverse lines swap them because their
        // residues are printed in reverse order.
        sequenceRange[0] = reverse ? stopBlock : startBlock + 1;
        sequenceRange[1] = reverse ? startBlock + 1: stopBlock;

        int numberOfBlocks = stopBlock-startBlock;
        // Spaces before and after the amino acids fill the columns of the partial codons at the
        // line edges; in the example above they are 1 and 120 - 60 - (60 + 1) = -1.
        int preceedingSpaces =  start-intervalStart;
        int followingSpaces =intervalStop - intervalStart - (numberOfBlocks*3+preceedingSpaces);
        if(options.isCodonBlocksShown()) {
            // With blocks shown, a forward frame other than the first needs one more leading space
            // on the first block, and a reverse translation ending on a partial codon needs one
            // more trailing space.
            if(!reverse && frameIndex > 0 && startBlock==0) {
                preceedingSpaces++;
            }
            if(reverse && (intervalStop-start)%3 > 0 && stopBlock==sequence.length()) {
                followingSpaces++;
            }
        }
        StringBuilder builder = new StringBuilder();

        builder.append(TextViewerUtils.formatSequence(sequence, options.isCodonBlocksShown(), options.getDefaultCase(), options.isThreeLetterCodes(), startBlock, numberOfBlocks, reverse, preceedingSpaces, followingSpaces));
        if(complementBuilder != null) {
            int spacesAdded = reverse ? followingSpaces : preceedingSpaces;
            // One-letter residues get one extra column of padding before the numbers, while
            // three-letter names do not.
            spacesAdded = options.isThreeLetterCodes() ? spacesAdded : spacesAdded+1;
            if (spacesAdded > 0)
                TextViewerUtils.padTo(complementBuilder, spacesAdded);
            complementBuilder.append(TextViewerUtils.codonNumbers(startBlock, numberOfBlocks, options.isCodonBlocksShown(), options.getDefaultBlockSize(true), reverse));
        }
        return builder;
    }

    private int appendNucleotides(NucleotideSequenceDocument sequenceDocument, Interval interval, PatentFormatOptions options, int codonsInInterval, StringBuilder amino, StringBuilder complement) {
        String dna = extractFormatted(sequenceDocument, interval, options.isCodonBlocksShown(), options.getGeneticCode(), options.getDefaultCase(), options.isThreeLetterCodes());
        boolean reverse = interval.isDirectedLeft();
        amino.append(dna);
        int codonLength = interval.getLength() / 3;
        // Leftward regions count down, so the first number is the codons still unwritten; for a
        // 90-residue region with 10 codons on this line, 30 - 10 gives 20.
        int start = reverse ? codonsInInterval - codonLength : codonsInInterval;
        if(complement != null)
            complement.append(TextViewerUtils.codonNumbers(start, codonLength, options.isCodonBlocksShown(), 5, reverse));
        // The caller adds this to codonCount so the next piece of the same region continues the
        // numbering.
        return codonLength;
    }

    private String extractFormatted(NucleotideSequenceDocument sequenceDocument, Interval interval, boolean wrapInBlocks, GeneticCode code, PatentFormatOptions.Case caseOption, boolean amino) {
        SequenceDocument detranslated = translateInterval(sequenceDocument, interval, code, false);
        // A failed extraction adds nothing to the line instead of throwing.
        if(detranslated == null) {
            return "";
        }
        // Leftward intervals are reversed so the residues read in the same direction as the line.
        return TextViewerUtils.formatSequence(detranslated.getCharSequence(), wrapInBlocks, caseOption, amino, 0, detranslated.getSequenceLength(), interval.isDirectedLeft(), 0, 0);
    }

    private List<AminoAcidSequenceDocument> extractTranslations(NucleotideSequenceDocument dnaDocument, PatentFormatOptions options) {
        final GeneticCode code = options.getGeneticCode();
        if (options.isNoReadingFrame()) {
            List<AminoAcidSequenceDocument> translations = new ArrayList<>(6);

            // Six frames in the order writeTranslations expects: three forward, then three
            // reverse.
            for (int readingFrame : new int[]{1,2,3,-1,-2,-3}) {
                Interval frameInterval = makeFrameInterval(Math.abs(readingFrame) - 1, dnaDocument.getSequenceLength(), readingFrame < 0);
                final AminoAcidSequenceDocument translation = translateInterval(dnaDocument, frameInterval, code, true);
                translations.add(translation);
            }
            return translations;
        } else {
            Interval frameInterval = makeFrameInterval(options.getReadingFrame(), dnaDocument.getSequenceLength(), options.isReverseFrame());
            final AminoAcidSequenceDocument translation = translateInterval(dnaDocument, frameInterval, code, true);
            return Collections.singletonList(translation);
        }
    }

    private AminoAcidSequenceDocument translateInterval(NucleotideSequenceDocument sequenceDocument, Interval interval, GeneticCode code, boolean addStopCodons) {
        final SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(new Interval[]{interval});
        options.setResiduesOnly(true);
        // Stop codons are kept for whole-sequence translations and left out for region text, as
        // set by the callers.
        options.setTranslation(code, 0, addStopCodons, false);
        return (AminoAcidSequenceDocument) SequenceExtractionUtilities.extract(sequenceDocument, options);
    }

    /**
     * Align all of the intervals so that their length is a multiple of three
     *
     * @param intervals The intervals to align
     * @return A list of aligned intervals.  Any intervals zero or negative length once aligned will be discarded.
     */
    private List<Interval> alignToCodons(List<Interval> intervals) {
        List<Interval> alignedIntervals = new ArrayList<>(intervals.size());
        for(Interval interval : intervals) {
            // Each region is trimmed to start where the previous kept region ends, and dropped if
            // nothing remains.
            if(!alignedIntervals.isEmpty()) {
                Interval lastInterval = alignedIntervals.get(alignedIntervals.size()-1);
                if(lastInterval.intersects(interval)) {
                    interval = interval.clipToRange(lastInterval.getMaxExclusive(), Integer.MAX_VALUE);
                    if(interval.getLength() == 0)
                        continue;
                }
            }
            // The length is rounded down to whole codons from the region's starting point, keeping
            // its direction; a 10-residue region keeps 9 residues and a 2-residue one is dropped.
            final int alignedLength = TextViewerUtils.floorToCodon(interval.getLength());
            if(alignedLength > 0) {
                alignedIntervals.add(new Interval(interval.getFrom(), interval.getFrom()+alignedLength* (interval.isDirectedLeft() ? -1 : 1)));
            }
        }
        return alignedIntervals;
    }

    private static Interval makeFrameInterval(int frame, int sequenceLength, boolean leftFrame) {
        int frameStart, frameEnd;
        if(leftFrame) {
            // Leftward frames start frame + 1 residues from the end and run down past index 0;
            // length 100 and frame 1 give 98 down to -1.
            frameStart = sequenceLength-frame-1;
            frameEnd = -1;
        } else {
            frameStart = frame;
            frameEnd = sequenceLength;
        }
        return new Interval(frameStart, frameEnd);
    }

    private void updateGroupSize() {
        // Whole-sequence translation with codon blocks groups by codon; otherwise the residue
        // block size from the options applies.
        if(options.isCompleteSelected() && options.isCodonBlocksShown()) {
            groupSize = 3;
        } else {
            groupSize = options.getResidueBlockSize();
        }
    }
}
