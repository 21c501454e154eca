/*
 * Collects counters, timings and memory estimates for one assembly run and renders them as plain
 * text or HTML. Callers raise running totals through the add and set methods. Each of those
 * methods compares the new total with a matching peak field and keeps the larger, so these methods
 * only ever raise a peak. updatePeaks turns the current totals, plus the two GeneiousBlast
 * queries, into byte estimates for contigs, sequences, index and hit tree, and folds them into
 * totalCalculatedPeak. Timing fields and many counters are written directly by other code.
 * getReport, getStatus and getHtmlReport only read them back.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

class AssemblyStats {
    long testContigAddCounter;
    long testSequenceAddCounter;
    long iterationCount = 0;
    long createContigCount = 0;
    long addSequenceToContigCount = 0;
    long mergeContigCount = 0;
    long joinContigCount = 0;
    long endJoinContigCount = 0;
    long removeSequencesFromContigCount = 0;
    long contigsWithoutReads = 0;
    long contigsWithReads = 0;
    long sequencesNotInContigs = 0;
    long pairedHitsLeft = 0;
    long pairedMatchesDone = 0;
    long matchesDone = 0;
    public long contigCountPeak = 0;
    public long contigsWithIncrementalConsensus = 0;
    public long contigsWithIncrementalConsensusPeak = 0;
    public long incrementalConsensusLength = 0;
    public long incrementalConsensusLengthPeak = 0;
    public long contigBasePeak = 0;
    public long contigIncrementalConsensusPeak = 0;
    public long contigConsensusPeak = 0;
    public long contigTotalPeak = 0;
    public long sequenceBasePeak = 0;
    public long sequenceDataPeak = 0;
    public long sequenceGaps = 0;
    public long sequenceGapsPeak = 0;
    public long sequenceTotalPeak = 0;
    public long indexPeak = 0;
    public long overlappingSequences;
    public long leadingTrim;
    public long internalRepeat;
    public long hitsMemory = 0;
    public long hitsMemoryUsePeak = 0;
    public long hitsTreeMemoryUsePeak = 0;
    public long totalCalculatedPeak = 0;
    public long estimateBeforeAssemblyMin = 0;
    public long estimateBeforeAssemblyMax = 0;
    public long estimateBeforeAssemblyForIncrementalConsensus;
    public long estimateBeforeAssemblyForIndex;
    public long totalContigLength = 0;
    public long totalContigLengthPeak = 0;
    public long evaluatingConsensus;
    public long timeFineTuning;
    public long timeCreatingResults;
    public long timeAnalyzingReads1;
    public long timeAnalyzingReads2;
    public long timeAnalyzingReads3a;
    public long timeAnalyzingReads3b;
    public long timeCreatingContigs;
    public long timeAddingSequencesToContigs;
    public long timeAddingSequencesToContigsFail;
    public long timeMergingContigs;
    public long timeJoiningContigs;
    public long timeEndJoiningContigs;
    public long timeMergingContigsFail;
    public long timeJoiningContigsFail;
    public long timeCircularizeContigs;
    public long timeCircularizeContigsFail;
    /**
     * Multiplier applied to AssemblyRead.estimateSize() in updatePeaks. It is fixed at
     * construction.
     */
    public final long bytesPerBase;
    public long totalWallTime;
    public long totalThreadTime;
    public long totalJvmTime;
    public long timeFineTuningAnalysis;
    public long timeSavingAnalysis;
    public long timeAnalyzingRepeats1;
    public long timeAnalyzingRepeats2;
    /**
     * Holds the latest value from setHitsSize, not a sum. updatePeaks scales it by
     * GeneiousBlast.a, and its peak is reported as a count.
     */
    private long hitsSize = 0;
    private long hitsSizePeak = 0;
    /**
     * Queried through a() and b() on every updatePeaks call, so it must be non-null before
     * setHitsSize or addIncrementalConsensusLength is called.
     */
    private GeneiousBlast blast;
    /**
     * When true, getHtmlReport opens with a bold notice that the Stop button ended the assembly
     * early.
     */
    public boolean stopped;

    AssemblyStats(long bytesPerBase, GeneiousBlast hits) {
        this.bytesPerBase = bytesPerBase;
        this.blast = hits;
    }

    /**
     * The count is derived rather than stored. This is why addContigs must recheck contigCountPeak
     * after changing either tally.
     */
    public long getContigCount() {
        return contigsWithReads+contigsWithoutReads;
    }

    /**
     * A negative count lowers the matching tally and leaves contigCountPeak untouched, because the
     * peak test only fires on a new maximum.
     */
    public void addContigs(int count, boolean withReads) {
        if(withReads)
            contigsWithReads += count;
        else
            contigsWithoutReads += count;
        if(getContigCount() > contigCountPeak)
            contigCountPeak = getContigCount();
    }

    /**
     * Unlike addIncrementalConsensusLength, this does not call updatePeaks, so the memory estimate
     * reflects the new count only at the next call that does.
     */
    public void addIncrementalConsensus(int count) {
        contigsWithIncrementalConsensus += count;
        if(contigsWithIncrementalConsensus > contigsWithIncrementalConsensusPeak)
            contigsWithIncrementalConsensusPeak = contigsWithIncrementalConsensus;
    }

    public void addIncrementalConsensusLength(int length) {
        incrementalConsensusLength += length;
        if(incrementalConsensusLength > incrementalConsensusLengthPeak)
            incrementalConsensusLengthPeak = incrementalConsensusLength;
        updatePeaks();
    }

    public void updatePeaks() {
        // Each incremental-consensus contig is charged 96 bytes through estimateMemory, and each
        // consensus position 6*4 = 24 bytes. For example, 2 contigs with a total length of 100
        // give 192 + 2400 = 2592.
        long incConsensusPeak = estimateMemory(contigsWithIncrementalConsensus) + incrementalConsensusLength * 6 * 4;
        long contigPeak = getContigCount()*FastDeNovoAssemblyContig.estimateBytes();
        // totalContigLength is counted as one byte per unit of length.
        long consensus = totalContigLength;
        long contigTotal = contigPeak+consensus+incConsensusPeak;
        if(incConsensusPeak > contigIncrementalConsensusPeak)
            contigIncrementalConsensusPeak = incConsensusPeak;
        if(contigPeak > contigBasePeak)
            contigBasePeak = contigPeak;
        if(consensus > contigConsensusPeak)
            contigConsensusPeak = consensus;
        if(contigTotal > contigTotalPeak)
            contigTotalPeak = contigTotal;
        // This does not depend on any counter in this class. It only scales
        // AssemblyRead.estimateSize() by bytesPerBase.
        long sequencePeak = AssemblyRead.estimateSize() * bytesPerBase;
        if(sequencePeak > sequenceBasePeak)
            sequenceBasePeak = sequencePeak;
        long dataPeak = blast.a();
        if(dataPeak > sequenceDataPeak)
            sequenceDataPeak = dataPeak;
        // sequenceGaps is added as raw units here, so gaps recorded by addGaps count one byte
        // each.
        long sequenceTotal = sequencePeak+dataPeak+sequenceGaps;
        if(sequenceTotal > sequenceTotalPeak)
            sequenceTotalPeak = sequenceTotal;
        // This local shadows the field, which is why the comparison and assignment below need
        // this.indexPeak.
        long indexPeak = blast.b();
        if(indexPeak > this.indexPeak)
            this.indexPeak = indexPeak;
        long treePeak = hitsSize * GeneiousBlast.a;
        if(treePeak > hitsTreeMemoryUsePeak)
            hitsTreeMemoryUsePeak = treePeak;
        // The sum uses current components, not their peaks, plus the directly set
        // overlappingSequences, internalRepeat, leadingTrim and hitsMemory fields.
        // totalCalculatedPeak is therefore the largest total seen at a single updatePeaks call,
        // which can be lower than the sum of the separate peaks.
        long total = contigTotal+sequenceTotal+indexPeak+overlappingSequences+internalRepeat+leadingTrim+hitsMemory+treePeak;
        if(total > totalCalculatedPeak)
            totalCalculatedPeak = total;
    }

    public static long estimateMemory(long objectCount) {
        // Estimates 96 bytes per object; for example, 10 objects give 960.
        return objectCount * 6 * 16;
    }

    /**
     * Does not call updatePeaks, so new gaps enter sequenceTotalPeak only on the next call that
     * does.
     */
    public void addGaps(long gapCount) {
        sequenceGaps += gapCount;
        if(sequenceGaps > sequenceGapsPeak)
            sequenceGapsPeak = sequenceGaps;
    }

    /**
     * Also skips updatePeaks. The new length affects contigConsensusPeak and contigTotalPeak only
     * once updatePeaks next runs.
     */
    public void addContigLength(int length) {
        totalContigLength += length;
        if(totalContigLength > totalContigLengthPeak)
            totalContigLengthPeak = totalContigLength;
    }

    /**
     * Replaces rather than accumulates, then refreshes every derived peak straight away.
     */
    public void setHitsSize(int hitsSize) {
        this.hitsSize = hitsSize;
        if(this.hitsSize>hitsSizePeak)
            hitsSizePeak = this.hitsSize;
        updatePeaks();
    }

    /**
     * Accumulates into hitsMemory. updatePeaks reads the current total, while hitsMemoryUsePeak
     * keeps the largest value reached here.
     */
    public void addHitsMemory(long length) {
        hitsMemory += length;
        if(hitsMemory>hitsMemoryUsePeak)
            hitsMemoryUsePeak = hitsMemory;
    }

    /**
     * Accumulates one "name: value units" line per entry. In HTML mode each line is indented with
     * two non-breaking spaces and ends with <br> before the newline.
     */
    private class ReportBuilder{
        private StringBuilder b = new StringBuilder();
        private boolean html;

        protected ReportBuilder(boolean html) {
            this.html = html;
        }

        public void appendCount(String name, long value) {
            appendNumber(name, value, "");
        }

        public void appendMemory(String name, long value) {
            // Converts bytes to KB, rounding to the nearest whole KB: 1535 gives (1535+512)/1024 =
            // 1, and 1536 gives 2.
            appendNumber("Memory Use: "+name, (value+512)/1024, "KB");
        }

        public void appendTime(String name, long time) {
            // Divides the stored time by 1000 and prints two decimals with grouping, so 1500
            // prints as 1.50 and 1234567 as 1,234.57 seconds.
            String formatted = String.format("%,1.2f", (double)time/1000d);
            appendLine("Time Spent: " + name, formatted, "seconds");
        }

        public void appendNumber(String name, long value, String units) {
            appendLine(name, StringUtilities.commaFormat(value), units);
        }

        public void appendLine(String name, String text, String units) {
            if(html)
                b.append("&nbsp;&nbsp;");
            // The units string is always preceded by a space, so count lines with empty units end
            // in a trailing space.
            b.append(name).append(": ").append(text).append(" ").append(units).append(html ? "<br>"+'\n' : '\n');
        }

        @Override
        public String toString() {
            return b.toString();
        }
    }

    /**
     * isIncludeMemoryInfo only switches the builder to HTML formatting; the memory lines are
     * written in both modes. In summary mode only the wall and JVM times are emitted, flattened
     * onto one line.
     */
    public String getReport(boolean isIncludeMemoryInfo, boolean isSummary) {
        ReportBuilder result = new ReportBuilder(isIncludeMemoryInfo);

        result.appendTime("TotalWallTime", totalWallTime);
        if(!isSummary)
            result.appendTime("TotalThreadTime", totalThreadTime);
        result.appendTime("TotalJVMTime", totalJvmTime);
        if(isSummary) {
            // Only the newlines are replaced, so in HTML mode the <br> tags stay in the summary.
            String value = result.toString().replace("\n", " ");
            return value;
        }
        // Sums the create, add, merge, join and end-join times, both successes and failures.
        // Circularize times are left out here and listed separately below.
        result.appendTime("ManipulatingContigs", timeCreatingContigs +
                timeAddingSequencesToContigs +
                timeAddingSequencesToContigsFail +
                timeMergingContigs +
                timeMergingContigsFail +
                timeJoiningContigs +
                timeJoiningContigsFail +
                timeEndJoiningContigs);
        result.appendTime("EvaluatingConsensus", evaluatingConsensus);
        result.appendTime("FineTuning", timeFineTuning);
        result.appendTime("CreatingResults", timeCreatingResults);
        result.appendTime("AnalyzingReads1", timeAnalyzingReads1);
        result.appendTime("AnalyzingReads2", timeAnalyzingReads2);
        result.appendTime("AnalyzingReads3a", timeAnalyzingReads3a);
        result.appendTime("AnalyzingReads3b", timeAnalyzingReads3b);
        result.appendTime("AnalyzingReads3Total", timeAnalyzingReads3a+timeAnalyzingReads3b);
        result.appendTime("AnalyzingRepeats1", timeAnalyzingRepeats1);
        result.appendTime("AnalyzingRepeats2", timeAnalyzingRepeats2);
        result.appendTime("FineTuningAnalysis", timeFineTuningAnalysis);
        result.appendTime("SavingAnalysis", timeSavingAnalysis);
        result.appendTime("CreatingContigs", timeCreatingContigs);
        result.appendTime("AddingSequencesToContigSuccess", timeAddingSequencesToContigs);
        result.appendTime("AddingSequencesToContigFail", timeAddingSequencesToContigsFail);
        result.appendTime("MergingContigsSuccess", timeMergingContigs);
        result.appendTime("MergingContigsFail", timeMergingContigsFail);
        result.appendTime("JoiningContigsSuccess", timeJoiningContigs);
        result.appendTime("EndJoiningContigsSuccess", timeEndJoiningContigs);
        result.appendTime("JoiningContigsFail", timeJoiningContigsFail);
        result.appendTime("CircularizeContigsSuccess", timeCircularizeContigs);
        result.appendTime("CircularizeContigsFail", timeCircularizeContigsFail);
        // Adds a fixed 20*1024*1024 bytes before converting, so a run with a zero calculated peak
        // still reports 20,480 KB.
        result.appendMemory("totalCalculatedPeak", totalCalculatedPeak+20*1024*1024);
        result.appendMemory("estimateBeforeAssemblyMin", estimateBeforeAssemblyMin);
        result.appendMemory("estimateBeforeAssemblyMax", estimateBeforeAssemblyMax);
        result.appendMemory("contigBasePeak", contigBasePeak);
        result.appendMemory("contigConsensusPeak", contigConsensusPeak);
        result.appendMemory("contigIncrementalConsensusPeak", contigIncrementalConsensusPeak);
        result.appendMemory("estimateBeforeAssemblyForIncrementalConsensus", estimateBeforeAssemblyForIncrementalConsensus);
        result.appendMemory("contigTotalPeak", contigTotalPeak);
        result.appendMemory("sequenceBasePeak", sequenceBasePeak);
        result.appendMemory("sequenceDataPeak", sequenceDataPeak);
        result.appendMemory("sequenceGapsPeak", sequenceGapsPeak);
        result.appendMemory("sequenceTotalPeak", sequenceTotalPeak);
        result.appendMemory("indexPeak", indexPeak);
        result.appendMemory("estimateBeforeAssemblyForIndex", estimateBeforeAssemblyForIndex);
        result.appendMemory("overlappingSequences", overlappingSequences);
        result.appendMemory("internalRepeat", internalRepeat);
        result.appendMemory("leadingTrim", leadingTrim);
        result.appendMemory("hitsTreeMemoryUsePeak", hitsTreeMemoryUsePeak);
        result.appendMemory("hitsMemoryUsePeak", hitsMemoryUsePeak);
        result.appendCount("testContigAddCounter", testContigAddCounter);
        result.appendCount("testSequenceAddCounter", testSequenceAddCounter);
        result.appendCount("iterationCount", iterationCount);
        result.appendCount("hitsSizePeak", hitsSizePeak);
        result.appendCount("createContigCount", createContigCount);
        result.appendCount("addSequenceToContigCount", addSequenceToContigCount);
        result.appendCount("mergeContigCount", mergeContigCount);
        result.appendCount("joinContigCount", joinContigCount);
        result.appendCount("endJoinContigCount", endJoinContigCount);
        result.appendCount("removeSequencesFromContigCount", removeSequencesFromContigCount);
        // These are the current totals at report time, shown next to their peaks.
        result.appendCount("numberOfContigs", getContigCount());
        result.appendCount("numberOfContigsPeak", contigCountPeak);
        result.appendCount("totalContigLength", totalContigLength);
        result.appendCount("totalContigLengthPeak", totalContigLengthPeak);
        result.appendCount("numberOfContigsWithIncrementalConsensus", contigsWithIncrementalConsensus);
        result.appendCount("numberOfContigsWithIncrementalConsensusPeak", contigsWithIncrementalConsensusPeak);
        result.appendCount("incrementalConsensusLength", incrementalConsensusLength);
        result.appendCount("incrementalConsensusLengthPeak", incrementalConsensusLengthPeak);
        result.appendCount("numberOfSequencesNotInContigs", sequencesNotInContigs);
        result.appendCount("pairedHitsLeft", pairedHitsLeft);
        result.appendCount("pairedMatchesDone", pairedMatchesDone);
        result.appendCount("matchesDone", matchesDone);
        return result.toString();
    }


    @Override
    public String toString() {
        // Produces the full report with plain newlines and no HTML.
        return getReport(false, false);
    }

    public String getStatus() {
        // Example output: "12 contigs built and 40 sequences remaining".
        String status = String.format("%,d contigs built and %,d sequences remaining", getContigCount(), sequencesNotInContigs);
        // The unpaired figure is matchesDone minus pairedMatchesDone: with 100 matches of which 30
        // were paired, this reads "Done 30 paired hits and 70 unpaired hits".
        if(pairedMatchesDone>0 || pairedHitsLeft>0)
            status += ".<br>" + String.format("Done %,d paired hits and %,d unpaired hits. %,d paired hits left.", pairedMatchesDone, matchesDone-pairedMatchesDone, pairedHitsLeft);
        return status;
    }

    public String getHtmlReport() {
        StringBuilder result = new StringBuilder();
        if(stopped)
            result.append("<b>The 'Stop' button was clicked before this assembly completed</b><br><br>");
        // Mentioned only when at least one paired match was made, using the same paired and
        // unpaired split as getStatus.
        if(pairedMatchesDone>0)
            result.append(String.format("Assembled using %,d paired hits and %,d unpaired hits<br>", pairedMatchesDone, matchesDone-pairedMatchesDone));
        // Embeds the full report in HTML line format, shown in gray.
        result.append("<br>Assembly process technical details:<br><font color='gray'>").append(getReport(true, false)).append("</font>");
        return result.toString();
    }
}
