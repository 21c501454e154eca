/*
 * Turns ClustalW's stdout lines into progress on four weighted stages: start, pairwise alignment,
 * guide tree and multiple alignment. stdoutWritten matches each line and routes it to startStage
 * or one of the two update methods. groupCount is set from the "There are N groups" line; it tells
 * the two "Aligning..." lines apart and is the divisor for group progress. A line that fails to
 * parse is silently dropped.
 */
package com.nordedex.plugins.clustal;

import com.nordedex.geneious.publicapi.utilities.Execution;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class ProgressOutputListener extends Execution.OutputListener {

    int groupCount = 0;
    final int sequenceCount;
    // weights of the progress stages: start, pairwise alignment, guide tree, multiple alignment
    double[] stageWeights = new double[]{
            0.05,
            0.4,
            0.15,
            0.4
    };
    final CompositeProgressListener progress;

    public ProgressOutputListener(ProgressListener progressListener, int sequenceCount) {
        // The field initializer has already set stageWeights here, and those weights sum to 1.0.
        progress = new CompositeProgressListener(progressListener, stageWeights);
        this.sequenceCount = sequenceCount;


    }

    public void stdoutWritten(String s) {
        try {
            if (s.contains("CLUSTAL W")) {
                startStage(0, "Starting alignment");
            } else if (s.equals("Aligning...") && groupCount == 0) {
                startStage(1, "Pairwise aligning");
                progress.setMessage("Aligning sequences 1 and 2");
            } else if (s.startsWith("Sequences")) {

                updatePairwiseProgress(s, sequenceCount, progress);

            } else if (s.startsWith("Guide tree")) {

                startStage(2, "Building guide tree");

            } else if (s.startsWith("There are")) {

                // For "There are 3 groups", this cuts off the prefix and the " groups" suffix,
                // leaving "3".
                groupCount = Integer.valueOf(s.substring("There are ".length(), s.length() - " groups".length()));
            } else if (s.equals("Aligning...") && groupCount != 0) {

                startStage(3, "Multiple aligning");
                progress.setMessage("Aligning group 1 of " + groupCount);
            } else if (s.startsWith("Group ")) {

                updateGroupProgress(s, groupCount, progress);
            } //other lines are ignored
        } catch (Exception e) { //in case parsing a line fails
            //nothing to do just fail to update the progress
        }
    }

    public void stderrWritten(String s) {
        //output on stderr is ignored
    }

    public void handleEmulatingTerminal(boolean emulatingTerminal) {
        // Without a terminal, no progress lines arrive, so only indeterminate progress can be
        // shown.
        if (!emulatingTerminal) { //without a terminal, clustal gives no progress output.
            progress.setIndeterminateProgress();
        }
    }

    /**
     * A value of -1 means no stage has begun yet; stages only ever move forward.
     */
    private int currentStage = -1;

    private void startStage(int stage, String message) {
        // Skipped stages are begun without a message. For example, from -1 to stage 2, stages 0
        // and 1 open silently and stage 2 opens with the message. A repeated or earlier stage only
        // changes the message.
        while (currentStage < stage - 1) {
            progress.beginSubtask();
            currentStage++;
        }
        if (currentStage < stage) {
            progress.beginSubtask(message);
            currentStage++;
        } else {
            progress.setMessage(message);
        }
    }

    void updatePairwiseProgress(String s, int sequenceCount, ProgressListener progress) {
        // Reads row and column from "(r:c)". For "(2:5)" this gives row 2 and column 5.
        int row = Integer.valueOf(s.substring(s.indexOf("(") + 1, s.indexOf(":")));
        int column = Integer.valueOf(s.substring(s.indexOf(":") + 1, s.indexOf(")")));
        int combinations = 0;
        // This counts the pairs in earlier rows. With 5 sequences at (2:5), row 1 adds 4 and
        // column-row adds 3, so 7 of 10 pairs gives 0.7.
        for (int i = 1; i < row; i++) {
            combinations += sequenceCount - i;
        }
        combinations += column - row;
        progress.setProgress((double) combinations / ((double) (sequenceCount * (sequenceCount - 1)) / 2));
        // The last row has a single pair, so there is no next pair to announce. Otherwise the
        // column wraps: (2:5) becomes "3 and 4".
        if (row != sequenceCount - 1) {
            if (column == sequenceCount) {
                row++;
                column = row + 1;
            } else {
                column++;
            }
            progress.setMessage("Aligning sequences " + row + " and " + column);
        }
    }

    boolean delayedGroup = false;
    void updateGroupProgress(String s, int groupCount, ProgressListener progressListener) {

        // When the third token is "Delayed", this only sets the flag. The following line then has
        // its group number read from token 1 instead of token 3, and the flag is cleared.
        String[] split = s.split("\\s+");

        if(split[2].equals("Delayed")) {
            delayedGroup = true;
        }
        else {
            int groupNumber = Integer.valueOf(split[delayedGroup ? 1 : 3]);
            // For example, group 2 of 4 gives 0.5 and the message "Aligning group 3 of 4".
            progressListener.setProgress((double)groupNumber / groupCount);
            if(groupNumber != groupCount) {
                 progressListener.setMessage("Aligning group " + (groupNumber + 1) + " of " + groupCount);
            }
            delayedGroup = false;
        }
    }
}
