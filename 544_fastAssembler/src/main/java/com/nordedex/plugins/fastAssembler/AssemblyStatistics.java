/*
 * Collects counters and timings for one assembly run and turns them into text. toString gives a
 * full debug dump. getContigSummary and getUsageSummary give short HTML fragments joined with
 * <br>. Other classes write the fields directly; HitFilter, for example, increments the two test
 * counters as it handles hits. Nothing here is synchronized.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;

class AssemblyStatistics {
    /**
     * HitFilter increments this when a hit joins reads from two different contigs.
     * testSequenceAddCounter counts hits where only the query read's contig is set.
     */
    long testContigAddCounter;
    long testSequenceAddCounter;
    long iterationCount = 0;
    long createContigCount = 0;
    long addSequenceToContigCount = 0;
    long mergeContigCount = 0;

    /**
     * These two values make up the first sentence of getContigSummary.
     */
    long numberOfContigs = 0;
    long numberOfSequencesNotInContigs = 0;

    /**
     * matchesDone is treated as the total of all hits, so both summaries compute unpaired hits as
     * matchesDone minus pairedMatchesDone.
     */
    long pairedHitsLeft = 0;
    long pairedMatchesDone = 0;
    long matchesDone = 0;

    public long timeSpentEvaluatingConsensus;
    public long timeSpentFineTuning;
    public long timeSpentCreatingResults;
    public long timeSpentAnalyzingReads1;
    public long timeSpentAnalyzingReads2;
    public long timeSpentAnalyzingReads3;

    public long timeSpentCreatingContigs;
    public long timeSpentAddingSequencesToContigSuccess;
    public long timeSpentAddingSequencesToContigFail;
    public long timeSpentMergingContigsSuccess;
    public long timeSpentMergingContigsFail;

    /**
     * toString labels only these three totals as milliseconds. The other timers are printed as
     * bare comma-formatted numbers.
     */
    public long timeSpentTotalWallTime;
    public long timeSpentTotalThreadTime;
    public long timeSpentTotalJVMTime;

    public long timeSpentFineTuningAnalysis;
    public long timeSpentSavingAnalysis;

    /**
     * When this is set, getUsageSummary starts with a bold notice that the Stop button ended the
     * assembly early.
     */
    public boolean stopped;

    @Override
    public String toString() {
        // timeSpentManipulatingContigs is not a field. It is the sum of the five create, add and
        // merge timers, and each of those is also printed on its own further down.
        return "AssemblyStatistics{" +
                "timeSpentTotalWallTime=" + timeSpentTotalWallTime+" milliseconds" +
                ", timeSpentTotalThreadTime=" + timeSpentTotalThreadTime+" milliseconds" +
                ", timeSpentTotalJVMTime=" + timeSpentTotalJVMTime+" milliseconds" +

                ", testContigAddCounter=" + testContigAddCounter +
                ", testSequenceAddCounter=" + testSequenceAddCounter +
                ", iterationCount=" + iterationCount +
                ", createContigCount=" + createContigCount +
                ", addSequenceToContigCount=" + addSequenceToContigCount +
                ", mergeContigCount=" + mergeContigCount +
                ", numberOfContigs=" + numberOfContigs +
                ", numberOfSequencesNotInContigs=" + numberOfSequencesNotInContigs +

                ", pairedHitsLeft=" + pairedHitsLeft +
                ", pairedMatchesDone=" + pairedMatchesDone +
                ", matchesDone=" + matchesDone +

                "\ntimeSpentManipulatingContigs="+ StringUtilities.commaFormat(timeSpentCreatingContigs+timeSpentAddingSequencesToContigSuccess+timeSpentAddingSequencesToContigFail+timeSpentMergingContigsSuccess+timeSpentMergingContigsFail)+
                ", timeSpentEvaluatingConsensus="+StringUtilities.commaFormat(timeSpentEvaluatingConsensus)+
                ", timeSpentFineTuning="+StringUtilities.commaFormat(timeSpentFineTuning)+
                ", timeSpentCreatingResults="+StringUtilities.commaFormat(timeSpentCreatingResults)+

                "\ntimeSpentAnalyzingReads1="+StringUtilities.commaFormat(timeSpentAnalyzingReads1)+
                ", timeSpentAnalyzingReads2="+StringUtilities.commaFormat(timeSpentAnalyzingReads2)+
                ", timeSpentAnalyzingReads3="+StringUtilities.commaFormat(timeSpentAnalyzingReads3)+

                ", timeSpentFineTuningAnalysis="+StringUtilities.commaFormat(timeSpentFineTuningAnalysis)+
                ", timeSpentSavingAnalysis="+StringUtilities.commaFormat(timeSpentSavingAnalysis)+

                "\ntimeSpentCreatingContigs="+StringUtilities.commaFormat(timeSpentCreatingContigs)+
                ", timeSpentAddingSequencesToContigSuccess="+StringUtilities.commaFormat(timeSpentAddingSequencesToContigSuccess)+
                ", timeSpentAddingSequencesToContigFail="+StringUtilities.commaFormat(timeSpentAddingSequencesToContigFail)+
                "\ntimeSpentMergingContigsSuccess="+StringUtilities.commaFormat(timeSpentMergingContigsSuccess)+
                ", timeSpentMergingContigsFail="+StringUtilities.commaFormat(timeSpentMergingContigsFail)+
                '}';
    }

    public String getContigSummary() {
        String summary = String.format("%,d contigs built and %,d sequences remaining", numberOfContigs, numberOfSequencesNotInContigs);
        // The paired-hit sentence is added only once some paired work is recorded. Example:
        // matchesDone=500, pairedMatchesDone=320 and pairedHitsLeft=40 give 'Done 320 paired hits
        // and 180 unpaired hits. 40 paired hits left.'
        if(pairedMatchesDone>0 || pairedHitsLeft>0) {
            summary +=  (".<br>"+String.format("Done %,d paired hits and %,d unpaired hits. %,d paired hits left.", pairedMatchesDone, matchesDone-pairedMatchesDone, pairedHitsLeft));
        }
        return summary;
    }

    public String getUsageSummary() {
        StringBuilder sb = new StringBuilder();
        if(stopped) {
            sb.append("<b>The 'Stop' button was clicked before this assembly completed</b><br><br>");
        }

        // The result is an empty string when stopped is false and pairedMatchesDone is zero.
        if(pairedMatchesDone>0) {
            sb.append(String.format("Assembled using %,d paired hits and %,d unpaired hits<br>", pairedMatchesDone, matchesDone-pairedMatchesDone));
        }
        return sb.toString();
    }
}
