/*
 * Maps sequencing reads onto one reference sequence and builds a contig alignment from them.
 * referenceSequenceAssemble indexes the reference with GeneiousBlast and scores each read against
 * it, leaving out any ends marked by "trimmed" annotations. For every read with a hit, it records
 * in a map keyed by reference index each gap that read needs in the reference. It then builds the
 * gapped reference and walks the reads in position order, giving each read the gaps that other
 * reads forced into the reference, and pads every row with terminal gaps to one width. Finally it
 * runs the enabled fine-tuning passes on those rows, puts trimmed ends back, and wraps the rows in
 * a contig document, returning reads without a hit separately in Result.
 */
package com.nordedex.plugins.alignment.assembly.fast;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.blast.WordMapper;
import com.nordedex.geneious.common.EndGapsManager;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.IntArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class FastReferenceSequenceAssembly {

    /**
     * Assembles reads to a reference sequence
     *
     * @param options the options for this assembly
     * @param referenceSequence the sequence the reads are mapped to
     * @param readsToAssemble the reads to map
     * @param progressListenter reports progress and cancellation
     * @return a contig from this assembly, with the reference sequence as its first sequence, together with the reads
     * that could not be mapped; or null if canceled while mapping or collating
     *
     * @throws DocumentOperationException if canceled while creating the contig document
     */
    public static Result referenceSequenceAssemble(FastReferenceSequenceAssemblyOptions options, SequenceDocument referenceSequence, List<? extends SequenceDocument> readsToAssemble, ProgressListener progressListenter) throws DocumentOperationException {
        long totalAssemblyStartTime = System.currentTimeMillis();

        // The five weights split overall progress among the five subtasks begun below, in order:
        // indexing, mapping, collating, fine tuning and document creation, with mapping given the
        // largest share.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListenter, 5, 40, 5, 25, 25);

        compositeProgressListener.beginSubtask("Indexing reference sequence");

        SequenceCharSequence referenceSequenceCharSequence = referenceSequence.getCharSequence();

        long indexReferenceSequenceStartTime = System.currentTimeMillis();

        NucleotideScores scores = new NucleotideScores(5F, -4F);        // TODO use the scores from options?
        // Only the reference is added to this index, so every hit's sequencePosition is an offset
        // into the ungapped reference.
        GeneiousBlast blast = new GeneiousBlast(WordMapper.nucleotideMapper(options.getIndexWordLength(), options.getMaximumAmbiguity()), scores, 1);
        blast.setFilterWordsRepeatedMoreThan(options.getFilterRepeats());
        blast.setWordSizeExtension(options.getWordLengthExtension());
        blast.setExpansionThresholdRatio(0.9F);        // TODO put in options

        // All sequences must be added before finishedAddingSequences builds the index, and scoring
        // calls come only after it.
        blast.addSequence(referenceSequenceCharSequence);
        blast.finishedAddingSequences(compositeProgressListener);

        long indexReferenceSequenceDuration = System.currentTimeMillis() - indexReferenceSequenceStartTime;

        Result results = new Result();
        // Created up front because the progress message in the mapping loop reads its size.
        results.unusedReads = new ArrayList<NucleotideSequenceDocument>();

        List<SequenceAndPosition> sequencesInContig = new ArrayList<SequenceAndPosition>();
        // Largest number of read bases hanging off each end of the reference; these widen the
        // contig and set the terminal gaps of every row during collation.
        int maxOverhangBeforeStartOfReferenceSequence = 0;
        int maxOverHangPastEndOfReferenceSequence = 0;

        GeneiousBlast.BlastOptions blastOptions = createBlastOptions(options);
        blastOptions.setReturnFirstGoodHit(true);       // don't care about multiple hits

        // Keyed by index in the ungapped reference, so reads asking for a gap at the same index
        // share one entry; the TreeMap yields values in ascending index order, which
        // createGappedReferenceSequence and the collation walk both rely on.
        SortedMap<Integer, GapToInsertInReferenceSequence> gapsToInsertInReferenceSequence = new TreeMap<Integer, GapToInsertInReferenceSequence>();

        compositeProgressListener.beginSubtask(String.format("Mapping %,d reads to reference sequence", readsToAssemble.size()));

        long lastProgressTime = 0;
        long startTimeOfReadMapping = System.currentTimeMillis();

        boolean needToReattachTrimmedEnds = false;

        for (int i = 0; i < readsToAssemble.size(); i++) {
            // Progress and cancellation are checked at most about every 100 ms rather than for
            // each read; a cancel during mapping returns null instead of throwing.
            if (System.currentTimeMillis() > lastProgressTime + 100){
                lastProgressTime = System.currentTimeMillis();
                if(i >= 2) {
                    String message = String.format("Matched: %,d Unmatched: %,d", sequencesInContig.size(), results.unusedReads.size());
                    compositeProgressListener.setMessage(message);
                }

                if (compositeProgressListener.setProgress((double) i / readsToAssemble.size())) {
                    return null;
                }
            }

            // Every read must be a nucleotide document; any other type fails here with
            // ClassCastException.
            NucleotideSequenceDocument read = (NucleotideSequenceDocument) readsToAssemble.get(i);
            CharSequence readCharSequence = read.getCharSequence();

            // Bases covered by trimmed annotations at either end are left out of the search and
            // are put back by reattachTrimmedEnds after collation and fine tuning.
            int numberOfTrimmedLeadingBases = getNumberOfTrimmedBases(read, true);
            int numberOfTrimmedTrailingBases = getNumberOfTrimmedBases(read, false);

            if (numberOfTrimmedLeadingBases > 0 || numberOfTrimmedTrailingBases > 0) {
                readCharSequence = readCharSequence.subSequence(numberOfTrimmedLeadingBases, readCharSequence.length() - numberOfTrimmedTrailingBases);
                needToReattachTrimmedEnds = true;
            }

            final boolean debug = false;

            blastOptions.setDebug(debug);

            GeneiousBlast.BlastResult blastResult = blast.scoreSequence(readCharSequence, blastOptions);

            // A missing hit or a non-positive score sends the read to the unused list; it gets no
            // id and takes no part in the gap bookkeeping.
            if (blastResult == null || blastResult.score <= 0) {
                results.unusedReads.add(read);
            } else {
                SequenceAndPosition p = new SequenceAndPosition();
                p.sequence = read;
                // id is the read's index in sequencesInContig when it is added; it does not change
                // when the list is sorted later, and it is how gap entries record which reads
                // requested them.
                p.id = sequencesInContig.size();

                CharSequence readSequence = readCharSequence;
                if (blastResult.reverse) {
                    readSequence = SequenceUtilities.reverseComplement(readCharSequence);
                    p.reversed = true;
                }
                // The read's own gaps, where the reference has bases and the read does not, go
                // into its gapped copy now; the gaps this read needs in the reference are recorded
                // below.
                p.gappedSequence = GeneiousBlast.createGappedSequence(readSequence, blastResult.indicesOfGapsInsertedInQueryHit, blastResult.sizesOfGapsInsertedInQueryHit);
                p.position = blastResult.sequencePosition;

                // A positive queryPosition means the first read bases did not align, so the read
                // starts that many columns before reference base 0 and its position goes negative.
                // For example, queryPosition 4 gives position -4 and at least 4 leading overhang
                // columns for the contig.
                if (blastResult.queryPosition > 0) {
                    // this means that the position of this read is actually less than 0 (ie this read starts before the reference sequence starts)
                    if(blastResult.sequencePosition != 0) {
                        throw new IllegalStateException("blastResult.sequencePosition=" + blastResult.sequencePosition);
                    }
                    p.position = -blastResult.queryPosition;
                    if (blastResult.queryPosition > maxOverhangBeforeStartOfReferenceSequence) {
                        maxOverhangBeforeStartOfReferenceSequence = blastResult.queryPosition;
                    }
                }
                // matchLength counts alignment columns, so subtracting the gaps placed in the read
                // leaves the number of read bases in the match. Example: a 100-base read with 92
                // match columns, 2 of them read gaps, and queryPosition 4 gives 90 matched bases,
                // 10 unmatched, and 10 - 4 = 6 bases past the reference end.
                int ungappedMatchLengthOfRead = blastResult.matchLength - GeneiousBlast.BlastResult.totalGaps(blastResult.sizesOfGapsInsertedInQueryHit);
                int lengthOfUnmatchedPortionOfRead = readCharSequence.length() - ungappedMatchLengthOfRead;

                int overhangPastEndOfReferenceSequence = (lengthOfUnmatchedPortionOfRead - blastResult.queryPosition);

                if (overhangPastEndOfReferenceSequence > maxOverHangPastEndOfReferenceSequence) {
                    maxOverHangPastEndOfReferenceSequence = overhangPastEndOfReferenceSequence;
                }

                // Gap indices in the sequence hit count columns of the gapped hit, so each earlier
                // gap of this read is subtracted to get back to ungapped reference coordinates.
                // Example: sequencePosition 100 with gaps at hit indices 10 (size 2) and 20 (size
                // 1) maps to reference indices 110 and 118.
                int totalGapsSoFarToInsertInReferenceSequenceForThisRead = 0;

                for (int j = 0; j < blastResult.indicesOfGapsInsertedInSequenceHit.length; j++) {
                    int indexOfGapToInsertInReferenceSequence = blastResult.sequencePosition + blastResult.indicesOfGapsInsertedInSequenceHit[j] - totalGapsSoFarToInsertInReferenceSequenceForThisRead;
                    int sizeOfGapToInsertInReferenceSequence = blastResult.sizesOfGapsInsertedInSequenceHit[j];

                    totalGapsSoFarToInsertInReferenceSequenceForThisRead += sizeOfGapToInsertInReferenceSequence;
                    // Each requesting read and its own gap size are stored in parallel arrays,
                    // while the entry's gapSize becomes the largest request, so every read later
                    // takes the difference between the two as extra gaps.
                    GapToInsertInReferenceSequence sequencesRequestedGapInsertion = gapsToInsertInReferenceSequence.get(indexOfGapToInsertInReferenceSequence);
                    if (sequencesRequestedGapInsertion == null) {
                        sequencesRequestedGapInsertion = new GapToInsertInReferenceSequence(indexOfGapToInsertInReferenceSequence);
                        gapsToInsertInReferenceSequence.put(indexOfGapToInsertInReferenceSequence, sequencesRequestedGapInsertion);
                    }
                    sequencesRequestedGapInsertion.sequencesRequestingTheGapInsertion.add(p.id);
                    sequencesRequestedGapInsertion.sequencesRequestingTheGapInsertionGapSizes.add(sizeOfGapToInsertInReferenceSequence);
                    sequencesRequestedGapInsertion.gapSize = Math.max(sequencesRequestedGapInsertion.gapSize, sizeOfGapToInsertInReferenceSequence);
                }

                sequencesInContig.add(p);
            }
        }

        long readMappingDuration = System.currentTimeMillis() - startTimeOfReadMapping;

        long collateAssemblyStartTime = System.currentTimeMillis();

        Logs.temp("Took %,d ms to map all reads", readMappingDuration);

        /**
         * Turn the gap requests into aligned sequences:
         * 1.  Create the reference sequence (gaps included)
         * 2.  Add the reads one by one, inserting into each read the gaps that other reads introduced into the reference sequence
         * 		within the span of that read
         */
        CharSequence gappedReferenceSequence = createGappedReferenceSequence(referenceSequenceCharSequence, gapsToInsertInReferenceSequence.values());
        // Column bounds of the contig in gapped reference coordinates: minIndex is the first
        // column and is at most 0, while maxIndex is one past the last column. Every row is padded
        // out to this span below.
        int minIndex = (-maxOverhangBeforeStartOfReferenceSequence);
        int maxIndex = gappedReferenceSequence.length() + maxOverHangPastEndOfReferenceSequence;

        Logs.temp("Stats: " + blastOptions.getStatistics());

        int numberOfSequencesInContig = sequencesInContig.size();
        // Slot 0 holds the reference, and read rows follow at 1..n in the sorted order produced
        // below.
        SequenceDocument[] sequenceDocumentsInContig = new SequenceDocument[numberOfSequencesInContig + 1];
        SequenceCharSequence[] gappedCharSequences = new SequenceCharSequence[numberOfSequencesInContig + 1];

        compositeProgressListener.beginSubtask("Collating results");

        // add the reference sequence
        sequenceDocumentsInContig[0] = referenceSequence;
        // The reference row gets the full overhang on both ends as terminal gaps.
        gappedCharSequences[0] = SequenceCharSequence.withTerminalGaps(maxOverhangBeforeStartOfReferenceSequence, gappedReferenceSequence, maxOverHangPastEndOfReferenceSequence);

        // Sorting by start position, then by gapped length, lets the loop below sweep the
        // ascending gap list once, carrying gapsSeenSoFar forward instead of rescanning from the
        // first gap for each read.
        Collections.sort(sequencesInContig);

        int indexInGapsToInsert = 0;
        int gapsSeenSoFar = 0;

        ArrayList<GapToInsertInReferenceSequence> gapsToInsert = new ArrayList<GapToInsertInReferenceSequence>(gapsToInsertInReferenceSequence.values());
        // Sentinel with index Integer.MAX_VALUE and size 0; it stops both while loops once the
        // real gaps run out, without separate bounds checks.
        GapToInsertInReferenceSequence MAX_VALUE = new GapToInsertInReferenceSequence(Integer.MAX_VALUE);

        GapToInsertInReferenceSequence nextGapToConsider = indexInGapsToInsert < gapsToInsert.size() ? gapsToInsert.get(indexInGapsToInsert) : MAX_VALUE;

        for (SequenceAndPosition sequenceInContig : sequencesInContig) {
            // Gaps at or before a read's start shift its whole start in gapped coordinates. A gap
            // at exactly the read's position counts here, because the gap is inserted before that
            // reference base.
            while (nextGapToConsider.index <= sequenceInContig.position) {
                gapsSeenSoFar += nextGapToConsider.gapSize;
                indexInGapsToInsert++;
                nextGapToConsider = indexInGapsToInsert < gapsToInsert.size() ? gapsToInsert.get(indexInGapsToInsert) : MAX_VALUE;
            }

            IntArray gapsToInsertInThisRead = null;
            IntArray gapsSizesToInsertInThisRead = null;      // stores a list of gap insertion positions and sizes for this sequence

            // Separate cursor for gaps inside this read, so the outer cursor stays at the read's
            // start for the next read in sorted order.
            int indexInGapsToInsert2 = indexInGapsToInsert;

            int numberOfReferenceSequenceGapsInThisRead = 0;
            int numberOfGapsThisSequenceHasIntroducedIntoReferenceSequence = 0;

            GapToInsertInReferenceSequence nextGapToConsiderInsideThisSequence = nextGapToConsider;

            // for a gap to apply to a read its index must not be greater than or equal to the index of this read added to the length of this read.  The "numberOfGapsThisSequenceHasIntroducedIntoReferenceSequence" is included in this equation because that is the number of gaps
            // that this particular sequence introduced into the reference sequence (which could apply to previous sequences).  In other words we are checking whether we went off the end of the reference sequence
            // or not
            // TODO: the performance of this could be improved by summing sizes of gaps introduced into reference sequence.  At the moment this could be slow when there are many sequences with the same gap.  this can also
            // possibly be improved by detecting when we run out of gaps for this sequence
            while (nextGapToConsiderInsideThisSequence.index < (sequenceInContig.position + sequenceInContig.gappedSequence.length() - numberOfGapsThisSequenceHasIntroducedIntoReferenceSequence)) {
                // The read's span in the loop condition is measured in ungapped reference bases,
                // so each gap found inside it is consumed in ascending order until the next gap
                // lies past the read's end.
                int gapSize = nextGapToConsiderInsideThisSequence.gapSize;
                int indexOfThisSequence = nextGapToConsiderInsideThisSequence.indexOfSequence(sequenceInContig.id);     // TODO this could be sped up if the int array is sorted by the index and a binary search performed
                // A read that requested this gap already holds its own inserted bases there, so it
                // only needs the remainder as gaps. Example: gapSize 3 and this read asked for 1,
                // so 2 gaps are added; a read that asked for nothing gets all 3.
                int thisSequenceGapSize = indexOfThisSequence >= 0 ? nextGapToConsiderInsideThisSequence.sequencesRequestingTheGapInsertionGapSizes.array[indexOfThisSequence] : 0;
                int extraGapsToInsertIntoRead = gapSize - thisSequenceGapSize;
                if (extraGapsToInsertIntoRead > 0) {
                    if (gapsToInsertInThisRead == null) {
                        gapsToInsertInThisRead = new IntArray(1);
                        gapsSizesToInsertInThisRead = new IntArray(1);
                    }
                    // The offset into the read's gapped sequence is the reference bases from the
                    // read start to the gap, plus every column already taken by earlier reference
                    // gaps inside this read, each counted at its full gapSize. Example: a read at
                    // 40, a gap at 50 and one earlier gap of size 2 give offset 12.
                    gapsToInsertInThisRead.add((nextGapToConsiderInsideThisSequence.index - sequenceInContig.position) + numberOfReferenceSequenceGapsInThisRead);
                    gapsSizesToInsertInThisRead.add(extraGapsToInsertIntoRead);
                }
                numberOfGapsThisSequenceHasIntroducedIntoReferenceSequence += thisSequenceGapSize;
                indexInGapsToInsert2++;

                numberOfReferenceSequenceGapsInThisRead += gapSize;
                nextGapToConsiderInsideThisSequence = indexInGapsToInsert2 < gapsToInsert.size() ? gapsToInsert.get(indexInGapsToInsert2) : MAX_VALUE;
            }

            if (gapsToInsertInThisRead != null) {
                // All extra gaps are applied in one call, with offsets already in the read's final
                // coordinates; the IntArray length bounds how much of each backing array is used.
                sequenceInContig.gappedSequence = GeneiousBlast.createGappedSequence(sequenceInContig.gappedSequence, gapsToInsertInThisRead.array, gapsSizesToInsertInThisRead.array, gapsToInsertInThisRead.length);
            }
            // The position moves from ungapped to gapped reference coordinates only after the
            // inner loop, which needed the ungapped value.
            sequenceInContig.position += gapsSeenSoFar;
        }

        // copy the assembled data over
        for (int i = 0; i < numberOfSequencesInContig; i++) {
            // A cancel during collation returns null, as it does during mapping.
            if (compositeProgressListener.setProgress((double) i / numberOfSequencesInContig)) {
                return null;
            }
            SequenceAndPosition p = sequencesInContig.get(i);
            sequenceDocumentsInContig[i + 1] = p.sequence;
            // Example: maxOverhangBefore 4 gives minIndex -4, so a read at position 10 gets 14
            // leading gaps; trailing gaps fill up to maxIndex so that every row has the same
            // length.
            int leadingGaps = p.position - minIndex;
            int trailingGaps = maxIndex - (p.position + p.gappedSequence.length());

            // Only reads without annotations are swapped, and for those getNumberOfTrimmedBases
            // gave 0, so gappedSequence covers the whole read. Reversed reads that do have
            // annotations keep their original document, while their row holds the reverse
            // complement.
            if (p.reversed && p.sequence.getSequenceAnnotations().isEmpty()) {
                // Use a reverse complemented document for reads that mapped in reverse

                SequenceDocument toAddInContig;
                if(p.sequence instanceof NucleotideGraphSequenceDocument) {
                    // Graph documents are reverse complemented as whole documents; the result must
                    // be a DefaultSequenceDocument, or the casts below fail.
                    toAddInContig = SequenceExtractionUtilities.reverseComplement(p.sequence);
                    // only replace the sequence itself when the gapped sequence contains no gaps

                    if(!CharSequenceUtilities.contains(p.gappedSequence, '-')) {
                        ((DefaultSequenceDocument)toAddInContig).setSequenceAndAnnotations(p.gappedSequence, Collections.<SequenceAnnotation>emptyList());
                    } else {
                        // otherwise only drop the annotations
                        ((DefaultSequenceDocument)toAddInContig).setAnnotations(Collections.<SequenceAnnotation>emptyList());
                    }
                } else {
                    // Plain reads become a new document built from the row's bases with the gaps
                    // removed; these bases are already reverse complemented, and the document gets
                    // the reversed form of the read's name.
                    CharSequence charSequence = SequenceUtilities.removeGaps(p.gappedSequence);
                    toAddInContig = new DefaultNucleotideSequence(
                            SequenceExtractionUtilities.getReversedSequenceName(p.sequence.getName()),
                            charSequence);
                }

                sequenceDocumentsInContig[i + 1] = toAddInContig;
            }
            gappedCharSequences[i + 1] = SequenceCharSequence.withTerminalGaps(leadingGaps, p.gappedSequence, trailingGaps);
        }

        long collateAssemblyDuration = System.currentTimeMillis() - collateAssemblyStartTime;

        String assemblyDescription = String.format("assembly of %,d reads", numberOfSequencesInContig);

        /**
         * Now clean up the assembled sequences by fine tuning them
         */

        compositeProgressListener.beginSubtask("Fine tuning " + assemblyDescription);

        long fineTuningStartTime = System.currentTimeMillis();

        String fineTuningInfo = "";

        // With fine tuning turned off, fineTuningInfo stays empty in the timing log.
        if (options.isDoFineTuning()) {
            fineTuningInfo = fineTuneAssembly(options, scores, gappedCharSequences, compositeProgressListener);
        }

        long fineTuningDuration = System.currentTimeMillis() - fineTuningStartTime;

        // Runs after fine tuning, so trimmed bases go beside rows in their final placement; it
        // relies on gappedCharSequences[i + 1] belonging to sequencesInContig.get(i) in sorted
        // order.
        if(needToReattachTrimmedEnds) {
            reattachTrimmedEnds(sequencesInContig, gappedCharSequences);
        }

        /**
         * At this point the assembly is ready to be created
         */
        Logs.temp("Construct alignment document now...");

        compositeProgressListener.beginSubtask("Creating document for " + assemblyDescription);
        long createDocumentStartTime = System.currentTimeMillis();
        DefaultAlignmentDocument contig = new DefaultAlignmentDocument(sequenceDocumentsInContig, gappedCharSequences, null, null, null, compositeProgressListener);

        // The listener is passed into the constructor, so cancellation is checked once it returns;
        // canceling here throws rather than returning null.
        if(compositeProgressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        long createDocumentDuration = System.currentTimeMillis() - createDocumentStartTime;
        contig.setContig(true);
        // Row 0 holds the reference in every contig built here.
        contig.setContigReferenceSequenceIndex(0);

        results.contig = contig;

        /**
         * All done.  We can now write the timings to the log then just return the contig
         */
        long totalAssemblyDuration = System.currentTimeMillis() - totalAssemblyStartTime;

        Logs.temp("Took %,d ms to assemble (%,d ms to build index; %,d ms to map reads; %,d ms to collate; %,d to fine tune (%s) %,d to create document",
                totalAssemblyDuration,
                indexReferenceSequenceDuration,
                readMappingDuration,
                collateAssemblyDuration,
                fineTuningDuration,
                fineTuningInfo,
                createDocumentDuration);

        return results;

    }
    /**
     * Once we've completely assembled our contig, fine-tune it. All fine-tuning is done as a side-effect on the
     * gappedCharSequences array.
     * @return metadata describing how long it took to fine-tune
     */
    private static String fineTuneAssembly(FastReferenceSequenceAssemblyOptions options, Scores scores, SequenceCharSequence[] gappedCharSequences, ProgressListener fullProgress) {
        // A single pass; numSteps and the step numbering scale with this value.
        int fineTuningIterations = 1;
        // Methods run in a fixed order: moving reads to match other reads, shifting sections near
        // multiple reference gaps, then moving bases into gaps, each only if enabled.
        List<FastReferenceSequenceAssemblyFineTuning.FineTuningMethod> methods = new ArrayList<FastReferenceSequenceAssemblyFineTuning.FineTuningMethod>();
        if(options.isFineTuneMoveReadsToMatchOtherReads()) {
            methods.add(FastReferenceSequenceAssemblyFineTuning.MovingReadsToMatchOtherReads);
        }
        if(options.isFineTuneRemoveNearbyGaps()) {
            methods.add(FastReferenceSequenceAssemblyFineTuning.ShiftingReadSectionsNearMultipleGapsInReference);
        }
        if(options.isFineTuneMoveNearGaps()) {
            methods.add(FastReferenceSequenceAssemblyFineTuning.MovingBasesIntoGaps);
        }
        // With nothing enabled, the method returns an empty info string and leaves the rows
        // unchanged.
        if(methods.isEmpty()) {
            return "";
        }
        int numSteps = fineTuningIterations * methods.size();
        // All methods share this one EndGapsManager built on gappedCharSequences, so each method
        // works on the rows as the previous one left them.
        EndGapsManager endGapsManager = new EndGapsManager(gappedCharSequences, 100);
        CompositeProgressListener progress = new CompositeProgressListener(fullProgress, numSteps);
        List<String> times = new ArrayList<String>();
        for(int i = 0; i < fineTuningIterations; i++) {
            for(int j = 0; j < methods.size(); j++) {
                int step = i*methods.size() + j + 1;
                progress.beginSubtask("Step " + step + " of " + numSteps);

                long partialStartTime = System.currentTimeMillis();
                FastReferenceSequenceAssemblyFineTuning.FineTuningMethod method = methods.get(j);
                method.fineTune(scores, endGapsManager, progress);
                long partialDuration = System.currentTimeMillis() - partialStartTime;
                times.add(String.format("%,d", partialDuration));
            }
        }
        // Returns each method's duration in ms, joined with ";", for the timing log.
        return StringUtilities.join(";", times);
    }

    /**
     * Puts trimmed bases back into the terminal gaps of their rows in two passes. The first pass
     * finds the most extra leading and trailing columns any read needs and pads every row, the
     * reference included, by those amounts; the second writes the bases into gaps that are now
     * large enough. Example: 10 trimmed leading bases beside 3 leading gaps need 7 more, so every
     * row gets 7 more and that read's 10 leading gaps become its 10 bases.
     */
    private static void reattachTrimmedEnds(List<SequenceAndPosition> sequencesInContig, SequenceCharSequence[] gappedCharSequences) {
        // TODO: deal with annotations...
        for(Boolean ensureEnoughGapsPass : Arrays.asList(true, false)) { // If true just make sure we have enough gaps
            int leadingGapsToAddToEntireContig = 0;
            int trailingGapsToAddToEntireContig = 0;
            // Only read rows are visited; read i sits at index i + 1 because row 0 is the
            // reference.
            int numberOfReadsInContig = gappedCharSequences.length - 1;
            for(int i = 0; i < numberOfReadsInContig; i++) {
                SequenceAndPosition p = sequencesInContig.get(i);
                SequenceDocument read = p.sequence;
                SequenceCharSequence readSequence = read.getCharSequence();
                // The counts come from the annotations in the same way as during mapping, so they
                // match the bases that were left out of the search.
                int numberOfTrimmedLeadingBases = getNumberOfTrimmedBases(read, true);
                int numberOfTrimmedTrailingBases = getNumberOfTrimmedBases(read, false);

                if (numberOfTrimmedLeadingBases > 0 || numberOfTrimmedTrailingBases > 0) {
                    SequenceCharSequence trimmedLeadingBases = readSequence.subSequence(0, numberOfTrimmedLeadingBases);
                    SequenceCharSequence trimmedTrailingBases = readSequence.subSequence(readSequence.length() - numberOfTrimmedTrailingBases, readSequence.length());

                    // A reversed read sits in the contig as its reverse complement, so its
                    // original leading trim belongs at the right end and must itself be reverse
                    // complemented; both the counts and the base runs swap.
                    if(p.reversed) {
                        int temp = numberOfTrimmedLeadingBases;
                        numberOfTrimmedLeadingBases = numberOfTrimmedTrailingBases;
                        numberOfTrimmedTrailingBases = temp;
                        SequenceCharSequence tempBases = trimmedLeadingBases;
                        trimmedLeadingBases = (SequenceCharSequence) SequenceUtilities.reverseComplement(trimmedTrailingBases);
                        trimmedTrailingBases = (SequenceCharSequence) SequenceUtilities.reverseComplement(tempBases);
                    }
                    SequenceCharSequence gappedSeq = gappedCharSequences[i + 1];
                    // The internal part is everything between the leading and trailing gap runs,
                    // which is where the trimmed bases are attached.
                    SequenceCharSequence internalSeq = SequenceCharSequence.valueOf(gappedSeq.getInternalCharSequence());
                    int leadingGaps = gappedSeq.getLeadingGapsLength();
                    int trailingGaps = gappedSeq.getTrailingGapsLength();

                    int extraLeadingGapsRequired = numberOfTrimmedLeadingBases - leadingGaps;
                    int extraTrailingGapsRequired = numberOfTrimmedTrailingBases - trailingGaps;

                    if(ensureEnoughGapsPass) {
                        leadingGapsToAddToEntireContig = Math.max(extraLeadingGapsRequired, leadingGapsToAddToEntireContig);
                        trailingGapsToAddToEntireContig = Math.max(extraTrailingGapsRequired, trailingGapsToAddToEntireContig);
                    } else {
                        // The first pass padded every row enough, so the second pass should find
                        // no shortage.
                        assert extraLeadingGapsRequired <= 0;
                        assert extraTrailingGapsRequired <= 0;

                        if(numberOfTrimmedLeadingBases > 0) {
                            leadingGaps -= numberOfTrimmedLeadingBases;
                            internalSeq = internalSeq.insert(0, trimmedLeadingBases);
                        }
                        if(numberOfTrimmedTrailingBases > 0) {
                            trailingGaps -= numberOfTrimmedTrailingBases;
                            internalSeq = internalSeq.insert(internalSeq.length(), trimmedTrailingBases);
                        }

                        // The row keeps its length, because each inserted base takes the place of
                        // one terminal gap.
                        gappedCharSequences[i+1] = SequenceCharSequence.withTerminalGaps(leadingGaps, internalSeq, trailingGaps);
                    }
                }
            }
            if(ensureEnoughGapsPass && (leadingGapsToAddToEntireContig > 0 || trailingGapsToAddToEntireContig > 0)) {
                // Need an extra outside loop to add the gaps because only bumping up "leadingGapsToAddToEntireContig" in inner loop bumps it too far
                // E.g. if looking at reads where one gets trimmed quite a lot then leadingGapsToAddToEntireContig will be bumped to reflect that
                // but subsequent reads that get trimmed will have no more than leadingGapsToAddToEntireContig gaps added to them and so will have
                // leadingGapsToAddToEntireContig extra gaps added to them erroneously.
                for(int i = 0; i < gappedCharSequences.length; i++) {
                    gappedCharSequences[i] = SequenceCharSequence.withTerminalGaps(leadingGapsToAddToEntireContig, gappedCharSequences[i], trailingGapsToAddToEntireContig);
                }
            }
        }
    }

    /**
     * Reads trimmed annotations as 1-based inclusive intervals: one starting at base 1 trims up to
     * its maximum index from the front, and one ending at the last base trims length - min + 1
     * from the back. Example: length 100 with intervals 1..5 and 91..100 gives 5 leading and 10
     * trailing. The largest interval at each end wins, an interval covering the whole read counts
     * as leading only, and a read with no annotations gives 0.
     */
    public static int getNumberOfTrimmedBases(SequenceDocument read, boolean getLeadingRatherThanTrailing) {
        int leadingBases = 0;
        int trailingBases = 0;
        List<SequenceAnnotation> annotations = read.getSequenceAnnotations();
        if(!annotations.isEmpty()) {
            int sequenceLength = read.getSequenceLength();
            for(SequenceAnnotation annotation : annotations) {
                if("trimmed".equals(annotation.getType())) {
                    for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
                        if(interval.getMinimumIndex() == 1) {
                            leadingBases = Math.max(leadingBases, interval.getMaximumIndex());
                        } else if(interval.getMaximumIndex() == sequenceLength) {
                            trailingBases = Math.max(trailingBases, sequenceLength - interval.getMinimumIndex() + 1);
                        }
                    }
                }
            }
            // Capping the total at the read length keeps the subSequence call during mapping from
            // receiving a start past its end.
            if(trailingBases + leadingBases >= sequenceLength) {
                // If the trimmed regions cover the whole read, count the whole read as trimmed at the start
                leadingBases = sequenceLength;
                trailingBases = 0;
            }
        }
        return getLeadingRatherThanTrailing ? leadingBases : trailingBases;
    }

    /**
     * Builds search options from the assembly options and attaches a fresh statistics object to
     * each call; referenceSequenceAssemble logs those statistics after mapping.
     */
    static GeneiousBlast.BlastOptions createBlastOptions(FastReferenceSequenceAssemblyOptions options) {
        GeneiousBlast.BlastStatistics statistics = new GeneiousBlast.BlastStatistics();
        GeneiousBlast.BlastOptions blastOptions = new GeneiousBlast.BlastOptions();
        blastOptions.setStatistics(statistics);
        blastOptions.setMustExpandFully(true);
        blastOptions.setMaxMismatches(options.getMaxMismatches());
        blastOptions.setMaxSingleBaseGaps(options.getMaxGapsPerRead());
        blastOptions.setMustFindTwoNonOverlappingWordMatches(options.isMustFindTwoNonOverlappingWordMatches());
        blastOptions.setMatchesRequiredAfterGap(options.getMatchesRequiredAfterGap());

        blastOptions.setGapOpenCost(options.getGapOpenCost());
        blastOptions.setGapExtensionCost(options.getGapExtensionCost());
        // The maximum gap size is set only when reads may have gaps at all.
        if (options.getMaxGapsPerRead() > 0)
            blastOptions.setMaxGapSize(options.getMaxGapSize());
        return blastOptions;
    }

    /**
     * Checks that each row, with '-' characters removed, has as many bases as its document, and
     * throws IllegalStateException naming the first row that differs.
     */
    private static void checkCorrect(SequenceDocument[] sequenceDocumentsInContig, SequenceCharSequence[] sequencesInContig) {
        for (int i = 0; i < sequenceDocumentsInContig.length; i++) {
            int ungappedLength = sequencesInContig[i].length() - CharSequenceUtilities.count('-', sequencesInContig[i]);
            if (ungappedLength != sequenceDocumentsInContig[i].getSequenceLength()) {
                throw new IllegalStateException("Sequence " + i + " " + sequenceDocumentsInContig[i].getName() + " has changed in length");
            }
        }
    }

    /**
     * Logs the message, then a marker line with '*' at each column where every row equals row 0
     * and a space elsewhere, then every row. Every row must be at least as long as row 0, or
     * charAt fails.
     */
    static void logContig(String message, SequenceCharSequence[] contig) {
        Logs.temp(message);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < contig[0].length(); i++) {
            boolean allSame = true;
            for (SequenceCharSequence sequenceCharSequence : contig) {
                if (sequenceCharSequence.charAt(i) != contig[0].charAt(i)) {
                    allSame = false;
                    break;
                }
            }
            if (!allSame) {
                s.append(' ');
            } else {
                s.append('*');
            }
        }
        Logs.temp(s.toString());

        for (SequenceCharSequence sequenceCharSequence : contig) {
            Logs.temp(sequenceCharSequence.toString());
        }
    }

    /**
     * Converts gap indices from ungapped reference coordinates to positions in the gapped result
     * by adding the sizes of all earlier gaps, which requires the collection to be in ascending
     * index order. Example: gaps at 10 (size 2) and 20 (size 1) go to 10 and 22.
     */
    private static CharSequence createGappedReferenceSequence(SequenceCharSequence referenceSequenceCharSequence, Collection<GapToInsertInReferenceSequence> gapsToInsertInReferenceSequence) {
        int[] gapsToInsertIntoRefSequence = new int[gapsToInsertInReferenceSequence.size()];
        int[] gapsToInsertIntoRefSequenceSize = new int[gapsToInsertInReferenceSequence.size()];

        int index = 0;
        int gapsSoFar = 0;
        for (GapToInsertInReferenceSequence gapToInsertInReferenceSequence : gapsToInsertInReferenceSequence) {
            gapsToInsertIntoRefSequence[index] = gapToInsertInReferenceSequence.index + gapsSoFar;
            gapsToInsertIntoRefSequenceSize[index] = gapToInsertInReferenceSequence.gapSize;
            index++;
            gapsSoFar += gapToInsertInReferenceSequence.gapSize;
        }
        return GeneiousBlast.createGappedSequence(referenceSequenceCharSequence, gapsToInsertIntoRefSequence, gapsToInsertIntoRefSequenceSize);
    }

    /**
     * Per-read state shared by mapping and collation. position is the start in ungapped reference
     * coordinates, negative for a leading overhang, until collation adds the earlier gaps;
     * gappedSequence gains extra gaps during collation, and reversed marks a reverse-complement
     * hit.
     */
    private static class SequenceAndPosition implements Comparable<SequenceAndPosition> {
        SequenceDocument sequence;
        CharSequence gappedSequence;
        public boolean reversed;
        int position;
        int id;

        /**
         * Orders by start position, putting the shorter gapped sequence first when starts are
         * equal.
         */
        public int compareTo(SequenceAndPosition o) {
            int diff = position - o.position;
            if (diff != 0) {
                return diff;
            }
            return gappedSequence.length() - o.gappedSequence.length();
        }
    }

    /**
     * One run of gap columns in the reference at an ungapped index. gapSize is the largest size
     * any read requested, and the two IntArrays hold the requesting read ids and their own sizes
     * in matching slots.
     */
    private static class GapToInsertInReferenceSequence {
        int index;
        int gapSize;
        IntArray sequencesRequestingTheGapInsertion = new IntArray(1);
        IntArray sequencesRequestingTheGapInsertionGapSizes = new IntArray(1);

        private GapToInsertInReferenceSequence(int index) {
            this.index = index;
        }

        /**
         * Linear search that returns the slot for the read id, or -1 when that read did not
         * request this gap.
         */
        public int indexOfSequence(int id) {
            for (int i = 0; i < sequencesRequestingTheGapInsertion.length; i++) {
                if (sequencesRequestingTheGapInsertion.array[i] == id)
                    return i;
            }
            return -1;
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder("Index=" + index + " size=" + gapSize);
            for (int i = 0; i < sequencesRequestingTheGapInsertion.length; i++) {
                if (i > 0) b.append("; ");
                b.append("Seq ").append(sequencesRequestingTheGapInsertion.array[i]).append(" Size=").append(sequencesRequestingTheGapInsertionGapSizes.array[i]);
            }
            return b.toString();
        }
    }

    /**
     * contig holds the alignment with the reference in row 0; unusedReads lists the reads with no
     * positive-scoring hit, in input order.
     */
    public static class Result {
        public SequenceAlignmentDocument contig;
        public List<NucleotideSequenceDocument> unusedReads;
    }
}
