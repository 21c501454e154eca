/*
 * Collects counters, durations and memory estimates for one assembly run and renders them as a
 * plain-text or HTML report. Mutators such as addContigs, addSequenceGaps, addContigLength and
 * setHitsSize adjust a running total and raise its matching peak field whenever the total exceeds
 * it; within this class a peak is only ever raised. updatePeaks combines the current totals with
 * sizes from the BlastOutput estimator, Contig.estimateMemory and ContigRead.estimateSize into
 * per-category and overall memory peaks. It runs from addIncrementalConsensusLength and
 * setHitsSize. formatStatistics feeds every figure through the inner StatsReport builder, and
 * toString and getHtmlReport reuse it.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import unnamed.BlastOutput;

class AssemblyStatistics {
            /**
             * These two counters are raised by HitFilter.isRejectedPair, once per trial merge of
             * two contigs and once per trial add of a read to a contig.
             */
            long testContigAddCounter;
            long testSequenceAddCounter;
            /**
             * The package-private counters from here to matchesDone are never changed by this
             * class; it only reads them for the report and the progress message.
             */
            long iterationCount = 0;
            long createContigCount = 0;
            long addSequenceToContigCount = 0;
            long mergeContigCount = 0;
            long joinContigCount = 0;
            long endJoinContigCount = 0;
            long removeSequencesFromContigCount = 0;
            long unpairedContigCount = 0;
            long pairedContigCount = 0;
            long numberOfSequencesNotInContigs = 0;
            /**
             * matchesDone includes the paired matches, because both report methods derive the
             * unpaired count as matchesDone - pairedMatchesDone.
             */
            long pairedHitsLeft = 0;
            long pairedMatchesDone = 0;
            long matchesDone = 0;
            public long numberOfContigsPeak = 0;
            public long numberOfContigsWithIncrementalConsensus = 0;
            public long numberOfContigsWithIncrementalConsensusPeak = 0;
            public long incrementalConsensusLength = 0;
            public long incrementalConsensusLengthPeak = 0;
            /**
             * Set only through setHitsSize; updatePeaks multiplies it by BlastOutput.BYTES_PER_HIT
             * to estimate the bytes held by the hits tree.
             */
            private long hitsSize = 0;
            private long hitsSizePeak = 0;
            public long contigBasePeak = 0;
            public long contigIncrementalConsensusPeak = 0;
            public long contigConsensusPeak = 0;
            public long contigTotalPeak = 0;
            public long sequenceBasePeak = 0;
            public long sequenceDataPeak = 0;
            public long sequenceGaps = 0;
            public long sequenceGapsPeak = 0;
            public long sequenceTotalPeak;
            public long indexPeak = 0;
            /**
             * These three are added as byte amounts into the overall total in updatePeaks and are
             * reported through addMemory, so callers must store bytes here.
             */
            public long overlappingSequences;
            public long leadingTrim;
            public long internalRepeat;
            public long hitsMemoryUse = 0;
            public long hitsMemoryUsePeak = 0;
            public long hitsTreeMemoryUsePeak = 0;
            public long totalCalculatedPeak = 0;
            /**
             * The before-assembly estimates are printed next to the measured peaks but take no
             * part in any peak calculation.
             */
            public long estimateBeforeAssemblyMin = 0;
            public long estimateBeforeAssemblyMax = 0;
            public long estimateBeforeAssemblyForIncrementalConsensus;
            public long estimateBeforeAssemblyForIndex;
            public long totalContigLength = 0;
            public long totalContigLengthPeak = 0;
            /**
             * Every duration field is printed by addTime, which divides by 1000 and labels the
             * result seconds, so the values are treated as milliseconds.
             */
            public long evaluatingConsensusTime;
            public long fineTuningTime;
            public long creatingResultsTime;
            public long analyzingReads1Time;
            public long analyzingReads2Time;
            public long analyzingReads3aTime;
            public long analyzingReads3bTime;
            /**
             * Despite their names, these nine fields are reported with addTime and eight of them
             * are summed into ManipulatingContigs, so they share the millisecond unit of the time
             * fields.
             */
            public long creatingContigsCount;
            public long addingSequencesToContigSuccess;
            public long addingSequencesToContigFail;
            public long mergingContigsSuccess;
            public long joiningContigsSuccess;
            public long endJoiningContigsSuccess;
            public long mergingContigsFail;
            public long joiningContigsFail;
            public long circularizeContigsSuccess;
            public long circularizeContigsFail;
            public long totalWallTime;
            public long totalThreadTime;
            public long totalJvmTime;
            public long fineTuningAnalysisTime;
            public long savingAnalysisTime;
            public long analyzingRepeats1Time;
            public long analyzingRepeats2Time;
            /**
             * When true, getHtmlReport begins with a bold notice that the run was stopped early.
             */
            public boolean wasStopped;
            /**
             * Multiplied by ContigRead.estimateSize() in updatePeaks to estimate the fixed
             * per-read memory.
             */
            public final long bytesPerSequence;
            /**
             * Queried for the current sequence data size and index size on every updatePeaks call,
             * so it must be non-null before anything calls updatePeaks.
             */
            private BlastOutput memoryEstimator;

    AssemblyStatistics(long bytesPerSequence, BlastOutput memoryEstimator) {
        this.bytesPerSequence = bytesPerSequence;
        this.memoryEstimator = memoryEstimator;
    }

    /**
     * Paired and unpaired contigs are tracked apart only so that addContigs can choose a counter;
     * every caller that needs the total uses this sum.
     */
    public long getContigCount() {
        return pairedContigCount + unpairedContigCount;
    }

    /**
     * A negative count records removed contigs, and the peak is left alone. Example: 3 paired plus
     * 2 unpaired raises the peak to 5; addContigs(-2, false) drops the count to 3 while the peak
     * stays 5. updatePeaks is not called, so contig memory peaks only see the change on the next
     * update.
     */
    public void addContigs(int count, boolean paired) {
        if (paired) {
            pairedContigCount += count;
        } else {
            unpairedContigCount += count;
        }
        if (getContigCount() > numberOfContigsPeak) {
            numberOfContigsPeak = getContigCount();
        }
    }

    /**
     * Like addContigs, this accepts negative counts and does not refresh the memory peaks.
     */
    public void addContigWithConsensus(int count) {
        numberOfContigsWithIncrementalConsensus += count;
        if (numberOfContigsWithIncrementalConsensus > numberOfContigsWithIncrementalConsensusPeak) {
            numberOfContigsWithIncrementalConsensusPeak = numberOfContigsWithIncrementalConsensus;
        }
    }

    /**
     * ensureConsensusCapacity calls this with minus the old array length when it drops an array
     * and with plus the new length afterwards, so the total tracks the columns currently
     * allocated. Memory peaks are then recomputed.
     */
    public void addIncrementalConsensusLength(int count) {
        incrementalConsensusLength += count;
        if (incrementalConsensusLength > incrementalConsensusLengthPeak) {
            incrementalConsensusLengthPeak = incrementalConsensusLength;
        }
        updatePeaks();
    }

    /**
     * Each category keeps its own peak, and the overall total is the sum of the current values at
     * this call. totalCalculatedPeak can therefore be smaller than the sum of the separate peaks,
     * because those may have been reached at different times.
     */
    public void updatePeaks() {
        // Example: 10 contigs with incremental consensus and 1,000 incremental columns give 10 *
        // 96 + 1,000 * 24 = 24,960 bytes.
        long currentIncrementalConsensus = estimateIncrementalConsensusMemory(numberOfContigsWithIncrementalConsensus) + incrementalConsensusLength * 6 * 4;
        long currentContigBase = (getContigCount() * Contig.estimateMemory());
        // totalContigLength adds up consensus byte-array lengths, so it counts one byte per
        // allocated column.
        long currentContigConsensus = totalContigLength;
        long currentContigTotal = currentContigBase + currentContigConsensus + currentIncrementalConsensus;
        if (currentIncrementalConsensus > contigIncrementalConsensusPeak) {
            contigIncrementalConsensusPeak = currentIncrementalConsensus;
        }
        if (currentContigBase > contigBasePeak) {
            contigBasePeak = currentContigBase;
        }
        if (currentContigConsensus > contigConsensusPeak) {
            contigConsensusPeak = currentContigConsensus;
        }
        if (currentContigTotal > contigTotalPeak) {
            contigTotalPeak = currentContigTotal;
        }

        long currentSequenceBase = ContigRead.estimateSize() * bytesPerSequence;
        if (currentSequenceBase > sequenceBasePeak) {
            sequenceBasePeak = currentSequenceBase;
        }
        long currentSequenceData = memoryEstimator.getSequenceDataSize();
        if (currentSequenceData > sequenceDataPeak) {
            sequenceDataPeak = currentSequenceData;
        }
        // The current sequenceGaps value is used here, not sequenceGapsPeak.
        long currentSequenceTotal = currentSequenceBase + currentSequenceData + sequenceGaps;
        if (currentSequenceTotal > sequenceTotalPeak) {
            sequenceTotalPeak = currentSequenceTotal;
        }
        long currentIndexSize = memoryEstimator.getIndexSize();
        if (currentIndexSize > indexPeak) {
            indexPeak = currentIndexSize;
        }

        long currentHitsTree = hitsSize * BlastOutput.BYTES_PER_HIT;
        if (currentHitsTree > hitsTreeMemoryUsePeak) {
            hitsTreeMemoryUsePeak = currentHitsTree;
        }

        // hitsMemoryUse is included at its current value, but addHitsMemory does not call this
        // method, so a hits memory change only counts from the next update.
        long currentTotalCalculated = currentContigTotal + currentSequenceTotal + currentIndexSize
                + overlappingSequences + internalRepeat + leadingTrim + hitsMemoryUse + currentHitsTree;
        if (currentTotalCalculated > totalCalculatedPeak) {
            totalCalculatedPeak = currentTotalCalculated;
        }
    }

    /**
     * Example: 5 contigs are estimated at 5 * 6 * 16 = 480 bytes.
     */
    public static long estimateIncrementalConsensusMemory(long count) {
        // Rough per-contig estimate in bytes
        return count * 6  * 16;
    }

    /**
     * A negative size shrinks the running total without lowering the peak.
     */
    public void addSequenceGaps(long size) {
        sequenceGaps += size;
        if (sequenceGaps > sequenceGapsPeak) {
            sequenceGapsPeak = sequenceGaps;
        }
    }

    /**
     * ensureConsensusCapacity passes the negative old and positive new consensus lengths, so this
     * mirrors the consensus bytes currently allocated.
     */
    public void addContigLength(int size) {
        totalContigLength += size;
        if (totalContigLength > totalContigLengthPeak) {
            totalContigLengthPeak = totalContigLength;
        }
    }

    /**
     * Unlike the add methods, this replaces the current value rather than adding to it, then
     * recomputes the memory peaks.
     */
    public void setHitsSize(int length) {
        hitsSize = length;
        if (hitsSize > hitsSizePeak) {
            hitsSizePeak = hitsSize;
        }
        updatePeaks();
    }

    /**
     * Accumulates, and accepts negative lengths; the memory peaks are refreshed only by
     * updatePeaks.
     */
    public void addHitsMemory(long length) {
        hitsMemoryUse += length;
        if (hitsMemoryUse > hitsMemoryUsePeak) {
            hitsMemoryUsePeak = hitsMemoryUse;
        }
    }

    /**
     * Builds the report one "name: value units" line at a time. In HTML mode each line starts with
     * two non-breaking spaces and ends with a <br> tag as well as a newline.
     */
    private class StatsReport {
        private StringBuilder report = new StringBuilder();
        private boolean html;

        protected StatsReport(boolean html) {
            this.html = html;
        }

        public void addCount(String name, long value) {
            addValue(name, value, "");
        }

        public void addMemory(String name, long value) {
            // Rounds bytes to the nearest kilobyte: 1,536 bytes gives 2,048 / 1024 = 2 KB, and
            // 1,535 gives 2,047 / 1024 = 1 KB.
            addValue("Memory Use: " + name, (value+512)/1024, "KB");
        }

        public void addTime(String name, long value) {
            // Milliseconds become seconds with grouping and two decimals: 1,234,567 prints as
            // 1,234.57.
            String timeString = String.format("%,1.2f", value/1000.0);
            appendLine("Time Spent: " + name, timeString, "seconds");
        }

        public void addValue(String name, long value, String units) {
            String valueString = StringUtilities.commaFormat(value);
            appendLine(name, valueString, units);
        }

        public void appendLine(String name, String valueString, String units) {
            if (html) {
                report.append("&nbsp;&nbsp;");
            }
            // addCount passes empty units, so count lines end in a trailing space before the line
            // break.
            report.append(name).append(": ").append(valueString).append(" ").append(units).append(html ? "<br>\n" : "\n");
        }

        @Override
        public String toString() {
            return report.toString();
        }
    }

    /**
     * The report lists durations first, then memory in kilobytes, then raw counts, in the fixed
     * order below.
     */
    public String formatStatistics(boolean html) {
        StatsReport report = new StatsReport(html);
        report.addTime("TotalWallTime", totalWallTime);
        report.addTime("TotalThreadTime", totalThreadTime);
        report.addTime("TotalJVMTime", totalJvmTime);
        // This total is the sum of the eight create, add, merge, join and end-join durations
        // reported one by one below; the two circularise durations are not included.
        report.addTime("ManipulatingContigs", creatingContigsCount + addingSequencesToContigSuccess + addingSequencesToContigFail + mergingContigsSuccess + mergingContigsFail + joiningContigsSuccess + joiningContigsFail + endJoiningContigsSuccess);
        report.addTime("EvaluatingConsensus", evaluatingConsensusTime);
        report.addTime("FineTuning", fineTuningTime);
        report.addTime("CreatingResults", creatingResultsTime);
        report.addTime("AnalyzingReads1", analyzingReads1Time);
        report.addTime("AnalyzingReads2", analyzingReads2Time);
        report.addTime("AnalyzingReads3a", analyzingReads3aTime);
        report.addTime("AnalyzingReads3b", analyzingReads3bTime);
        report.addTime("AnalyzingReads3Total", analyzingReads3aTime + analyzingReads3bTime);
        report.addTime("AnalyzingRepeats1", analyzingRepeats1Time);
        report.addTime("AnalyzingRepeats2", analyzingRepeats2Time);
        report.addTime("FineTuningAnalysis", fineTuningAnalysisTime);
        report.addTime("SavingAnalysis", savingAnalysisTime);
        report.addTime("CreatingContigs", creatingContigsCount);
        report.addTime("AddingSequencesToContigSuccess", addingSequencesToContigSuccess);
        report.addTime("AddingSequencesToContigFail", addingSequencesToContigFail);
        report.addTime("MergingContigsSuccess", mergingContigsSuccess);
        report.addTime("MergingContigsFail", mergingContigsFail);
        report.addTime("JoiningContigsSuccess", joiningContigsSuccess);
        report.addTime("EndJoiningContigsSuccess", endJoiningContigsSuccess);
        report.addTime("JoiningContigsFail", joiningContigsFail);
        report.addTime("CircularizeContigsSuccess", circularizeContigsSuccess);
        report.addTime("CircularizeContigsFail", circularizeContigsFail);
        // 20 * 1024 * 1024 = 20,971,520 bytes is added to the calculated peak only in the printed
        // line; the field itself is left unchanged.
        report.addMemory("totalCalculatedPeak", totalCalculatedPeak+(20*1024*1024));
        report.addMemory("estimateBeforeAssemblyMin", estimateBeforeAssemblyMin);
        report.addMemory("estimateBeforeAssemblyMax", estimateBeforeAssemblyMax);
        report.addMemory("contigBasePeak", contigBasePeak);
        report.addMemory("contigConsensusPeak", contigConsensusPeak);
        report.addMemory("contigIncrementalConsensusPeak", contigIncrementalConsensusPeak);
        report.addMemory("estimateBeforeAssemblyForIncrementalConsensus", estimateBeforeAssemblyForIncrementalConsensus);
        report.addMemory("contigTotalPeak", contigTotalPeak);
        report.addMemory("sequenceBasePeak", sequenceBasePeak);
        report.addMemory("sequenceDataPeak", sequenceDataPeak);
        report.addMemory("sequenceGapsPeak", sequenceGapsPeak);
        report.addMemory("sequenceTotalPeak", sequenceTotalPeak);
        report.addMemory("indexPeak", indexPeak);
        report.addMemory("estimateBeforeAssemblyForIndex", estimateBeforeAssemblyForIndex);
        report.addMemory("overlappingSequences", overlappingSequences);
        report.addMemory("internalRepeat", internalRepeat);
        report.addMemory("leadingTrim", leadingTrim);
        report.addMemory("hitsTreeMemoryUsePeak", hitsTreeMemoryUsePeak);
        report.addMemory("hitsMemoryUsePeak", hitsMemoryUsePeak);
        report.addCount("testContigAddCounter", testContigAddCounter);
        report.addCount("testSequenceAddCounter", testSequenceAddCounter);
        report.addCount("iterationCount", iterationCount);
        report.addCount("hitsSizePeak", hitsSizePeak);
        report.addCount("createContigCount", createContigCount);
        report.addCount("addSequenceToContigCount", addSequenceToContigCount);
        report.addCount("mergeContigCount", mergeContigCount);
        report.addCount("joinContigCount", joinContigCount);
        report.addCount("endJoinContigCount", endJoinContigCount);
        report.addCount("removeSequencesFromContigCount", removeSequencesFromContigCount);
        // This is the current contig count from getContigCount, printed next to its peak.
        report.addCount("numberOfContigs", getContigCount());
        report.addCount("numberOfContigsPeak", numberOfContigsPeak);
        report.addCount("totalContigLength", totalContigLength);
        report.addCount("totalContigLengthPeak", totalContigLengthPeak);
        report.addCount("numberOfContigsWithIncrementalConsensus", numberOfContigsWithIncrementalConsensus);
        report.addCount("numberOfContigsWithIncrementalConsensusPeak", numberOfContigsWithIncrementalConsensusPeak);
        report.addCount("incrementalConsensusLength", incrementalConsensusLength);
        report.addCount("incrementalConsensusLengthPeak", incrementalConsensusLengthPeak);
        report.addCount("numberOfSequencesNotInContigs", numberOfSequencesNotInContigs);
        report.addCount("pairedHitsLeft", pairedHitsLeft);
        report.addCount("pairedMatchesDone", pairedMatchesDone);
        report.addCount("matchesDone", matchesDone);

        return report.toString();
    }

    @Override
    public String toString() {
        return formatStatistics(false);
    }

    public String getProgressMessage() {
        // Example: 1,200 contigs and 35,000 unplaced reads give "1,200 contigs built and 35,000
        // sequences remaining".
        String progressMessage = String.format("%,d contigs built and %,d sequences remaining", getContigCount(), numberOfSequencesNotInContigs);
        // The paired-hit sentence appears once paired work has started or is pending. It is joined
        // with a <br> tag, so the message is meant for an HTML-capable label.
        if (pairedMatchesDone > 0 || pairedHitsLeft > 0) {
            progressMessage += ".<br>" + String.format("Done %,d paired hits and %,d unpaired hits. %,d paired hits left.", pairedMatchesDone, matchesDone - pairedMatchesDone, pairedHitsLeft);
        }
        return progressMessage;
    }

    /**
     * Unlike the progress message, the paired summary here depends only on pairedMatchesDone being
     * positive.
     */
    public String getHtmlReport() {
        StringBuilder html = new StringBuilder();
        if (wasStopped) {
            html.append("<b>The 'Stop' button was clicked before this assembly completed</b><br><br>");
        }
        if (pairedMatchesDone > 0) {
            html.append(String.format("Assembled using %,d paired hits and %,d unpaired hits<br>", pairedMatchesDone, matchesDone - pairedMatchesDone));
        }
        // formatStatistics(true) supplies the HTML line breaks, and the whole block is shown in
        // gray below the summary lines.
        html.append("<br>Assembly process technical details:<br>").append("<font color='gray'>").append(formatStatistics(true)).append("</font>");
        return html.toString();
    }

}
