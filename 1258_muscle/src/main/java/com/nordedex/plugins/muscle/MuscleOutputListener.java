/*
 * Reads MUSCLE's process output, collecting stderr text for error reports and turning its
 * iteration lines into progress messages and fractions. Stdout is only logged, while each stderr
 * chunk is scanned for an out-of-memory marker and lines matching the iteration pattern. The flag
 * and captured text are read by MuscleAligner after the process ends.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.publicapi.utilities.Execution;

import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.util.ProgressListener;

class MuscleOutputListener extends Execution.OutputListener {

    /**
     * Groups are the iteration number, a percentage with one to three whole digits and two
     * decimals, and the rest of the line naming the current stage.
     */
    private final Pattern iterationPattern = Pattern.compile("Iter\\s+(\\d+)\\s+(\\d{1,3}\\.\\d\\d)\\%\\s+(.+)");
    /**
     * Starts at -1 so the first matched iteration always updates the message.
     */
    private int lastIteration = -1;
    private final StringBuilder output = new StringBuilder();
    private boolean outOfMemory = false;

    private static final Logger LOG = Logger.getLogger(MuscleOutputListener.class.getName());

    boolean isOutOfMemory() {
        return outOfMemory;
    }

    String getOutput() {
       return output.toString();
    }

    private final ProgressListener progressListener;
    private final int maxIterations;

    MuscleOutputListener(ProgressListener progressListener, int maxIterations) {
        this.progressListener = progressListener;
        this.maxIterations = maxIterations;
    }

    public void stdoutWritten(String text) {
        LOG.fine(text);
    }

    public void stderrWritten(String text) {
        // A chunk with "MEMORY" only sets the flag; it is neither kept in the output nor parsed
        // for progress.
        if (text.contains("MEMORY")) {
            outOfMemory = true;
        } else {
            output.append(text).append("\n");
            // After cancel, text is still captured but progress is no longer updated.
            if (progressListener.isCanceled()) {
                return;
            }
            for (String part : text.split("\n")) {
                Matcher matcher = iterationPattern.matcher(part);
                if (matcher.find()) {
                    int iteration = Integer.parseInt(matcher.group(1));
                    double progressInIteration = Math.min(1.0, Double.parseDouble(matcher.group(2))/100.0);
                    if(!matcher.group(3).contains("Refine biparts")) {
                        progressInIteration = 0.5;    // Outside 'Refine biparts' just report 0.5 to indicate that something is happening.
                    }
                    if(iteration > lastIteration) {
                        lastIteration = iteration;
                        String message = "MUSCLE aligning sequences - iteration " + lastIteration + " of at most " + maxIterations;
                        if(iteration > maxIterations) {
                            message += " (excessive iteration number reported due to a bug in Muscle)";
                        }
                        progressListener.setMessage(message);
                    }

                    // Iterations above the maximum cannot be placed on the scale, so progress
                    // switches to indeterminate.
                    if(iteration > maxIterations) {  //Iteration count in muscle output sometimes exceeds that specified in the arguments
                        progressListener.setIndeterminateProgress();
                    } else {
                        // E.g. maxIterations 4, iteration 2 at 50% in Refine biparts gives (2 - 1
                        // + 0.5) / 4 = 0.375; the 0.99 cap leaves completion to MuscleAligner's
                        // finally block.
                        double overallProgress = (iteration - 1 + progressInIteration) / maxIterations;
                        progressListener.setProgress(Math.min(0.99 , overallProgress));
                    }
                }
            }
        }
    }
}
