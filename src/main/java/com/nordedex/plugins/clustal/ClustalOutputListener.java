package com.nordedex.plugins.clustal;

import com.nordedex.geneious.publicapi.utilities.Execution;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Tracks the progress of CLUSTALW, and updates a Geneious progress listener based on the progress.
 */
class ClustalOutputListener extends Execution.OutputListener{

    int groupCount = 0;
    final int sequenceCount;
    /**
     * The weights of the four stages add up to 1.0: start, pairwise, guide tree, multiple
     * alignment.
     */
    double[] progressWeights = new double[]{0.05, 0.4, 0.15, 0.4};
    final CompositeProgressListener progress;

    public ClustalOutputListener(ProgressListener progress, int sequenceCount) {
        this.progress = new CompositeProgressListener(progress, progressWeights);
        this.sequenceCount = sequenceCount;
    }

    public void stdoutWritten(String s) {
        /*
         s := CLUSTAL W(1.7) Multiple Sequence Alignments

        Sequence type explicitly set to DNA

        Start of Pairwise alignments

        Aligning...
        <Group header, if using Groups on menu>
        Sequences (1:2) Aligned. Score:   44
        Guide tree            file created:   [/export/home/.../dnafile.phy]

        remove the tree/dendrogram.                      file created:   [/export/home/.../dnafile.ph]
         */
        try{
            // The order of the checks matters: "Aligning..." marks the pairwise stage until a
            // group count has been read, and the multiple stage after.
            if(s.contains("CLUSTAL W")) {
                setStep(0, "Starting alignment");
            }

            else if(s.equals("Aligning...") && groupCount == 0) {
                setStep(1, "Pairwise aligning");
                progress.setMessage("Aligning sequences 1 and 2");
            }

            else if(s.startsWith("Sequences")) {
                updatePairwiseProgress(s, sequenceCount, progress);
            }

            else if(s.startsWith("Guide tree")) {
                setStep(2, "Building guide tree");
            }

            else if(s.startsWith("There are")) {
                // Expects "There are N groups" and cuts out N; any other form throws and is
                // ignored below.
                groupCount = Integer.valueOf(s.substring("There are ".length(), s.length() - " groups".length()));
            }

            else if(s.equals("Aligning...") && groupCount != 0) {
                setStep(3, "Multiple aligning");
                progress.setMessage("Aligning group " + 1 + " of " + groupCount);
            }
            else if(s.startsWith("Group ")) {
                updateGroupProgress(s, groupCount, progress);
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    public void stderrWritten(String s) {
        // We ignore any standard error output
    }

    public void setEmulatingTerminal(boolean emulatingTerminal) {
        if(!emulatingTerminal) {
            progress.setIndeterminateProgress();
        }
    }

    private int currentStep = -1;
    /**
     * Steps skipped in the output are opened without a message, so the composite listener stays on
     * the right stage.
     */
    private void setStep(int step, String message) {
        while(this.currentStep < step-1) {
            progress.beginSubtask();
            currentStep++;
        }
        if(currentStep < step) {
            progress.beginSubtask(message);
            currentStep++;
        } else {
            progress.setMessage(message);
        }
    }

    /**
     * Expects a line of the form:
        Sequences (x:y) Aligned. Score:  #####
     * @param line Line to parse
     */
    void updatePairwiseProgress(String line, int sequenceCount, ProgressListener progress) {
        String xStr = line.substring(line.indexOf("(") + 1, line.indexOf(":"));
        String yStr = line.substring(line.indexOf(":") + 1, line.indexOf(")"));
        int x = Integer.valueOf(xStr);
        int y = Integer.valueOf(yStr);

        int numberOfAlignmentsDoneSoFar = 0;
        for(int i = 1; i < x; i++) {
            numberOfAlignmentsDoneSoFar += sequenceCount - i;
        }
        numberOfAlignmentsDoneSoFar += y - x;
        progress.setProgress((double)numberOfAlignmentsDoneSoFar / (double)(sequenceCount * (sequenceCount-1) / 2));
        // The next pair is predicted: after (x:n) comes (x+1:x+2), otherwise y increases by one.
        if(x != sequenceCount - 1) {
            int i;
            if(y == sequenceCount) {
                i = x+1;
                y = i+1;
            } else {
                i = x;
                y++;
            }
            progress.setMessage("Aligning sequences " + i + " and " + y);
        }
    }

    boolean delayed = false;
    /**
     * Expects a line of the form
     * Group [number] [Delayed]
     * @param line the line to parse
     * @param groupCount number of groups
     * @param progress object to update progress on
     */
    void updateGroupProgress(String line, int groupCount, ProgressListener progress) {
        // A line with only two parts throws on the index; the caller ignores that.
        String[] lineParts = line.split("\\s+");
        if("Delayed".equals(lineParts[2])) {
            delayed = true;
        } else {
            int currentGroup = Integer.valueOf(lineParts[1]);
            progress.setProgress((double)currentGroup / (double)groupCount);
            if(currentGroup != groupCount) {
                progress.setMessage("Aligning group " + (currentGroup + 1) + " of " + groupCount);
            }
            delayed = false;
        }
    }
}
