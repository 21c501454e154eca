package com.nordedex.plugins.clustal;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.utilities.Execution;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * @see Execution.OutputListener
 *
 */
public class ClustalWOutputListener extends Execution.OutputListener {

    /**
     * Stays 0 until the "There are N groups" line is seen; this is how the two "Aligning..." lines
     * are told apart.
     */
    public int groupCount = 0;
    public final int sequenceCount;

    /**
     * Weights for the four stages: start, pairwise alignment, guide tree, and multiple alignment.
     */
    public double[] progressWeights = new double[] { 0.05, 0.4, 0.15, 0.4 };
    public final CompositeProgressListener progressListener;


    public ClustalWOutputListener(ProgressListener parentListener, int sequenceCount) {
        progressListener = new CompositeProgressListener(parentListener, progressWeights);
        this.sequenceCount = sequenceCount;
    }

    public void stdoutWritten(String st) {
        // A line that fails to parse is ignored, so the progress display is only a best effort and
        // never stops the run.
        try {
            Logs.fine("Output: " + st);
            if(st.contains("CLUSTAL W")) {
                updateStage(0, "Starting alignment");
            } else if(st.equals("Aligning...") && groupCount == 0) {
                updateStage(1, "Pairwise aligning sequences 1 and 2");
            } else if(st.startsWith("Sequences")) {
                updatePairwiseProgress(st, sequenceCount, progressListener);
            } else if(st.startsWith("Guide tree")) {
                updateStage(2, "Building guide tree)");
            } else if(st.startsWith("There are")) {
                // Takes the number between "There are " and " groups", e.g. "There are 7 groups"
                // gives 7.
                groupCount = Integer.valueOf(st.substring("There are ".length(), st.length() - " groups".length()));
            } else if(st.equals("Aligning...") && groupCount != 0) {
                updateStage(3, "Multiple aligning group 1 of " + groupCount);
            } else if(st.startsWith("Group ")) {
                updateGroupProgress(st, groupCount, progressListener);
            }

        } catch (Exception e) {
            //parsing errors should be harmless
        }
    }

    public void stderrWritten(String t) {
    }

    public void setDeterminate(boolean state) {
        if(!state) {
            progressListener.setIndeterminateProgress();
        }
    }

    /**
     * Passing in a value of 5 will cause all stages from 0 to 4 to have completed.
     *
     * @param stage The index of the stage alignment process to update to
     */
    private int currentStage = -1;
    private void updateStage(int stage, String message) {
        // Stages that were skipped are opened with no message, so the composite listener's weights
        // stay in line with the stage indexes.
        while(currentStage < stage - 1) {
            progressListener.beginSubtask();
            currentStage++;
        }
        if(currentStage < stage) {
            progressListener.beginSubtask(message);
            currentStage++;
        } else { //stage == currentStage
            progressListener.setMessage(message);
        }
    }

    /**
     * ClustalW reports progress in the pairwise stage as:
     * "Sequences (1:2) Aligned. Score:  51"
     * Counting from 1
     * @param message The message to parse
     * @param sequenceCount The number of sequences total in the alignment
     * @param listener Where to update the current progress
     */
    public void updatePairwiseProgress(String message, int sequenceCount, ProgressListener listener) {
        // For "Sequences (2:5) Aligned" this gives first=2 and second=5.
        int firstProcessed = Integer.valueOf(message.substring(message.indexOf("(") + 1, message.indexOf(":")));
        int secondProcessed = Integer.valueOf(message.substring(message.indexOf(":") + 1, message.indexOf(")")));
        int pairsProcessed = 0;
        // Pairs finished before row first: for sequenceCount=5 and first=2, this is 4.
        for(int i = 1; i<firstProcessed; i++) {
            pairsProcessed += sequenceCount - i;
        }
        // For (2:5) this gives 4+3=7 of the 10 pairs, so the progress is 0.7.
        pairsProcessed += secondProcessed - firstProcessed;
        int numPairs = sequenceCount * (sequenceCount - 1) / 2;
        double progress = (double)pairsProcessed / numPairs;
        listener.setProgress(progress);

        if(firstProcessed != sequenceCount - 1) { //the message names the pair after the one just reported
            // When the last sequence has been reached, the next pair starts the next row, e.g.
            // (2:5) is followed by 3 and 4.
            int firstSequence = secondProcessed == sequenceCount ? firstProcessed + 1 : firstProcessed;
            int secondSequence = secondProcessed == sequenceCount ? firstSequence + 1 : secondProcessed + 1;
            listener.setMessage("Pairwise aligning sequences " + firstSequence + " and " + secondSequence);
        }
    }


    public boolean delayedGroupPending = false;
    /**
     * Updates progress for the multiple alignment step from a "Group " line.
     * @param message The message to process
     * @param groupCount The number of groups being aligned
     * @param listener Where to update progress
     */
    public void updateGroupProgress(String message, int groupCount, ProgressListener listener) {
        // The line is split on whitespace, and the position of the group number depends on whether
        // a "Delayed" line came just before.
        String[] m = message.split("\\s+");

        if(m[2].equals("Delayed")) {
            delayedGroupPending = true;
        } else {
            // After a delayed group the number is read from field 1; otherwise it is read from
            // field 3.
            int group = Integer.valueOf(m[1].replace(":", ""));
            double progress = (double)group / groupCount;
            listener.setProgress(progress);
            if(group != groupCount) {
                listener.setMessage("Multiple aligning group " + (group + 1) + " of " + groupCount);
            }
            delayedGroupPending = false;
        }


    }
}
