/*
 * Turns the lines Clustal prints on standard output into progress on a four-stage composite bar:
 * startup, pairwise alignment, guide tree and multiple alignment. stdoutWritten recognises each
 * stage's marker line and calls advanceTo, which keeps currentStep in step with the composite's
 * subtasks. Counter lines inside the pairwise and group stages are parsed by reportPairwise and
 * reportGroup into fractions of their stage. groupCount, set from the "There are N groups" line,
 * tells the two identical "Aligning..." lines apart.
 */
package com.nordedex.plugins.clustal;

import com.nordedex.geneious.publicapi.utilities.Execution;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class ClustalOutputListener extends Execution.OutputListener {

    int groupCount = 0;
    final int sequenceCount;
    /**
     * Relative weights of the four stages, in stage order; they sum to 1.0.
     */
    double[] weights = {0.05, 0.4, 0.15, 0.4};
    final CompositeProgressListener progress;

    public ClustalOutputListener(ProgressListener delegate, int sequenceCount) {
        progress = new CompositeProgressListener(delegate, weights);
        this.sequenceCount = sequenceCount;
    }


    public void stdoutWritten(String s) {
        try {
            if(s.contains("CLUSTAL W")) {
                advanceTo(0, "Starting alignment");
            }
            else if(s.equals("Aligning...") && groupCount == 0) { //Pair-wise alignments
                advanceTo(1, "Pairwise aligning");
                progress.setMessage("Aligning sequences 1 and 2");
            }
            else if(s.startsWith("Sequences")) { //Pair-wise alignments
                reportPairwise(s, sequenceCount, progress);
            }
            else if(s.startsWith("Guide tree")) {
                advanceTo(2, "Building guide tree");
            }
            else if(s.startsWith("There are")) {
                // For example, "There are 5 groups" yields the text between the fixed prefix and
                // suffix, "5".
                groupCount = Integer.valueOf(s.substring("There are ".length(), s.length()-" groups".length()));
            }
            else if(s.equals("Aligning...") && groupCount != 0) { //Multiple alignments
                advanceTo(3, "Multiple aligning");
                progress.setMessage("Aligning group 1 of " + groupCount);
            }
            else if(s.startsWith("Group ")) { //Multiple alignments
                reportGroup(s, groupCount, progress);
            }
        }
        catch(Exception e) {
            // lines that cannot be parsed are ignored
        }
    }

    public void stderrWritten(String s) {
    }

    public void onEmulatingTerminal(boolean isEmulatingTerminal) {
        if(!isEmulatingTerminal) {
            // Without terminal emulation the bar is set indeterminate.
            progress.setIndeterminateProgress();  
        }                                                           
    }

    /**
     * Index of the subtask most recently begun; -1 means none yet.
     */
    private int currentStep = -1;

    private void advanceTo(int step, String message){
             // Begins any skipped stages without a message so the bar still moves past them. For
             // example, from -1, advanceTo(2, m) begins two silent subtasks, then a third with m,
             // ending at 2. Calling again with the current step only changes the message.
             while(currentStep < step - 1){
                progress.beginSubtask();
                currentStep++;
            }
             if(currentStep < step){
               progress.beginSubtask(message);
                currentStep++;
            } else {
                progress.setMessage(message);
            }

    }

    void reportPairwise(String s, int sequenceCount, ProgressListener progress) {
        // Expects the pair in parentheses as "(i:j)"; a line that fails to parse throws, and
        // stdoutWritten ignores it.
        int i = Integer.valueOf(s.substring(s.indexOf("(") + 1, s.indexOf(":")));
        int j = Integer.valueOf(s.substring(s.indexOf(":") + 1, s.indexOf(")")));
        int seen = 0;
        // triangular number series for aligning progress
        for(int a = 1; a < i; a++) {
            // seen counts the pairs in all earlier rows: row a pairs sequence a with the n - a
            // sequences after it.
            seen += sequenceCount - a;
        }
        // Progress is finished pairs over n(n-1)/2. For example, with n=4 and "(2:4)", seen is 3,
        // plus j - i = 2, giving 5/6.
        progress.setProgress((seen + j - i)/(double)(sequenceCount * (sequenceCount - 1) / 2));
        // On the last row (i = n-1) no next pair exists. Otherwise the message names the next
        // pair, moving to row i+1 once j reaches n; for example, (2:4) with n=4 gives "Aligning
        // sequences 3 and 4".
        if(i != sequenceCount - 1) {
            if(j == sequenceCount) {
                progress.setMessage("Aligning sequences " + (++i) + " and " + (i + 1));
            } else {
                progress.setMessage("Aligning sequences " + i + " and " + (j + 1));
            }
        }
    }

    boolean delayed = false;

    void reportGroup(String s, int groupCount, ProgressListener progress) {
        String[] parts = s.split("\\s+");
        // A third token "Delayed" marks a postponed group and leaves progress unchanged. Otherwise
        // the second token must be a plain integer.
        if(parts[2].equals("Delayed")) {
            delayed = true;
        } else {
            int number = Integer.valueOf(parts[1]);
            // For example, group 2 of 5 sets 0.4 and announces group 3; the last group sets 1.0
            // with no further message.
            progress.setProgress(number/(double)groupCount);
            if(number != groupCount)
                progress.setMessage("Aligning group " + (number + 1) + " of " + groupCount);
            delayed = false;
        }

    }
}
