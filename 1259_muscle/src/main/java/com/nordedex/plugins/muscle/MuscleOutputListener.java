/*
 * Parses MUSCLE's output as it streams in. Stdout only goes to the log. Stderr is checked for an
 * out-of-memory marker, kept in full for error messages, and matched line by line for "Iter" lines
 * that drive the progress message and fraction. MuscleAligner reads isOutOfMemory and getOutput
 * after the process ends.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.publicapi.utilities.Execution;

import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.util.ProgressListener;

class MuscleOutputListener extends Execution.OutputListener {
    /**
     * Matches lines such as "Iter 3 45.00% Refine biparts": group 1 is the iteration, group 2 a
     * percentage with exactly two decimals, and group 3 the rest of the line.
     */
    private final Pattern progressPattern = Pattern.compile("Iter\\s+(\\d+)\\s+(\\d{1,3}\\.\\d\\d)\\%\\s+(.+)");
    /**
     * Starting at -1 makes the first matched iteration, even 0, update the message.
     */
    private int lastIteration = -1;

    private final StringBuilder output = new StringBuilder();

    private boolean outOfMemory = false;

    boolean isOutOfMemory() {
        return outOfMemory;
    }

    String getOutput() {
        return output.toString();
    }

    private static final Logger logger = Logger.getLogger(MuscleOutputListener.class.getName());
    private final ProgressListener progressListener;
    private final int maxIterations;

    MuscleOutputListener(ProgressListener progressListener, int maxIterations) {
        this.progressListener = progressListener;
        this.maxIterations = maxIterations;
    }

    public void stdoutWritten(String data) {
        logger.fine(data);
    }

    public void stderrWritten(String data) {
        // A chunk mentioning MEMORY only sets the flag; it is neither kept in the output nor
        // parsed for progress.
        if(data.contains("MEMORY")) {
            outOfMemory = true;
        } else {
            output.append(data).append("\n");
            // Output is still recorded after cancellation; only progress updates stop.
            if(progressListener.isCanceled()) {
                return;
            }
            for (String line : data.split("\n")) {
                Matcher matcher = progressPattern.matcher(line);
                if (matcher.find()) {
                    int currentIteration = Integer.parseInt(matcher.group(1));
                    double iterationProgress = Double.parseDouble(matcher.group(2));
                    double fractionComplete = Math.min(1.0, iterationProgress / 100);

                    // Hack for a Muscle percentage bug.  Percentage can go above 100% before reaching a new iteration.
                    String description = matcher.group(3);
                    if(!description.contains("Refine biparts")) {
                        // Only "Refine biparts" lines keep their own percentage; any other stage
                        // counts as half of its iteration.
                        fractionComplete = 0.5;
                    }

                    if (currentIteration > lastIteration) {
                        lastIteration = currentIteration;
                        String message = "MUSCLE aligning sequences - iteration " + currentIteration + " of at most " + maxIterations;
                        if(currentIteration > maxIterations) {
                            message += " (excessive iteration number reported due to a bug in Muscle)";
                        }
                        progressListener.setMessage(message);
                    }
                    // An iteration past maxIterations cannot be placed on the bar, so progress
                    // becomes indeterminate instead.
                    if (currentIteration > maxIterations) {

                        progressListener.setIndeterminateProgress();
                    } else {
                        // Due to a Muscle percentage bug, percentages can go above 100% within an iteration.  We must cap progress at 99%
                        double combinedProgress = ((currentIteration - 1) + fractionComplete) / maxIterations;
                        progressListener.setProgress(Math.min(0.99, combinedProgress));
                    }
                }
            }
        }
    }
}
