package com.nordedex.plugins.clustal;

import com.nordedex.geneious.publicapi.utilities.Execution;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * This is an output listener that also counts progress through a ClustalW run, and updates a progress listener with this
 */
class ClustalProgressListener extends Execution.OutputListener {
    // Relative weights of the four stages: start, pairwise align, guide tree, multiple align
    double[] progressWeights = new double[]{0.05, 0.4, 0.15, 0.4};
    final CompositeProgressListener progressListener;

    int groupCount = 0;
    final int sequenceCount;

    public ClustalProgressListener(ProgressListener progressListener, int sequenceCount) {
        this.progressListener = new CompositeProgressListener(progressListener, progressWeights);
        this.sequenceCount = sequenceCount;
    }

    /**
     * Each recognised ClustalW output line moves the stage or progress forward. "Aligning..."
     * shows up twice: before the group count is known it starts pairwise alignment, and after the
     * "There are N groups" line it starts multiple alignment. Parse errors on odd lines are
     * dropped so progress reporting never stops the run.
     */
    public void stdoutWritten(String line) {
        try{
            if(line.contains("CLUSTAL W")) {
                advanceStage(0, "Starting alignment");
            } else if(line.equals("Aligning...") && groupCount == 0) {
                advanceStage(1, "Pairwise aligning");
                progressListener.setMessage("Aligning sequences 1 and 2");
            } else if(line.startsWith("Sequences")) {
                reportPairwiseProgress(line, sequenceCount, progressListener);
            } else if(line.startsWith("Guide tree")) {
                advanceStage(2, "Building guide tree");
            } else if(line.startsWith("There are")) {
                // Takes N from "There are N groups" by cutting the fixed text before and after it.
                groupCount = Integer.valueOf(line.substring("There are ".length(), line.length() - " groups".length()));
            } else if(line.equals("Aligning...") && groupCount != 0) {
                advanceStage(3, "Multiple aligning");
                progressListener.setMessage("Aligning group 1 of " + (groupCount));
            } else if(line.startsWith("Group ")) {
                reportGroupProgress(line, groupCount, progressListener);
            }
        }catch (Exception ex) {
            // output lines that cannot be parsed are ignored
        }
    }

    public void stderrWritten(String line) {
        // stderr output is ignored
    }

    /**
     * Only a non-terminal run is switched to indeterminate; the argument is true when a terminal
     * is emulated.
     */
    public void setProgressIndeterminate(boolean indeterminate) {
        if(!indeterminate) {
            progressListener.setIndeterminateProgress();
        }
    }

    private int currentStage = -1;

    /**
     * Used to inform the progress listener for long tasks. This method auto advances through stages up until the
     * specified stage.
     *
     * @param stage The 0 based stage we are entering
     * @param description The description that best describes what is being done during this stage
     */
    private void advanceStage(int stage, String description) {
        while(currentStage < stage - 1) {
            progressListener.beginSubtask();
            currentStage++;
        }
        if(currentStage < stage) {
            progressListener.beginSubtask(description);
            currentStage++;
        } else {
            progressListener.setMessage(description);
        }
    }

    /**
     * Used to report sub-steps of progress in the pairwise alignment stage
     *
     * @param line The line of output from Clustal
     * @param numberOfSequences The number of sequences being aligned
     * @param progressListener The listener to update with progress
     */
    void reportPairwiseProgress(String line, int numberOfSequences, ProgressListener progressListener) {
        // Parses a line like "Sequences (3:7) Aligned..." into 3 and 7.
        int sequence1Index = Integer.valueOf(line.substring(line.indexOf("(") + 1, line.indexOf(":")));
        int sequence2Index = Integer.valueOf(line.substring(line.indexOf(":") + 1, line.indexOf(")")));

        // Pairs are done in order (1,2)..(1,n),(2,3)... For n=5 at (2,4): 4 pairs come before row
        // 2, plus 4-2=2, giving 6 of 10.
        int completedAlignments = 0;
        for(int i=1; i< sequence1Index; i++) {
            completedAlignments += numberOfSequences - i;
        }
        completedAlignments += sequence2Index - sequence1Index;

        // The integer division is exact because n(n-1) is always even.
        double totalAlignments = (numberOfSequences*(numberOfSequences - 1))/2;
        progressListener.setProgress(completedAlignments/totalAlignments);

        // Predicts the next pair for the message; no message is set after the final row.
        if(sequence1Index != numberOfSequences - 1) {
            if(sequence2Index == numberOfSequences) {
                sequence1Index++;
                sequence2Index = sequence1Index + 1;
            } else {
                sequence2Index++;
            }
            progressListener.setMessage("Aligning sequences " + sequence1Index + " and " + sequence2Index);
        }
    }

    boolean delayed = false;

    /**
     * Used to report sub-steps of progress in the multiple alignment stage
     *
     * @param line The line of output from Clustal
     * @param numberOfGroups The number of groups sequences are divided into
     * @param progressListener The listener to update with progress
     */
    void reportGroupProgress(String line, int numberOfGroups, ProgressListener progressListener) {
        // Expects "Group N: ..." with a third word of "Delayed" for deferred groups, so words[1]
        // is "N:".
        String[] words = line.split("\\s+");
        if(words[2].equals("Delayed")) {
            delayed = true;
        } else {
            // Integer.valueOf of "N:" would throw, and stdoutWritten swallows that error.
            int currentGroup = Integer.valueOf(words[1]);
            progressListener.setProgress(((double)currentGroup)/numberOfGroups);
            if(currentGroup != numberOfGroups) {
                progressListener.setMessage("Aligning group " + (currentGroup+1) + " of " + (numberOfGroups));
            }
            delayed = false;
        }
    }
}
