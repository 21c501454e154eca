/*
 * Watches a running MUSCLE process. Stdout is only logged. Stderr is scanned for memory errors,
 * kept in a bounded buffer for error reports, and parsed for iteration progress lines. Progress is
 * spread over one equal subtask per allowed iteration of the given listener. After execution,
 * MuscleAligner reads hasMemoryError and getOutputHtml to decide which failure to report.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class MuscleOutputListener extends Execution.OutputListener {
    /**
     * Matches lines such as "Iter   2  45.50%  Refine biparts", where group 1 is the iteration
     * number and group 2 the percentage.
     */
    private final Pattern progressPattern = Pattern.compile("Iter\\s+(\\d+)\\s+(\\d{1,3}\\.\\d\\d)\\%\\s+(.+)");
    private int lastIteration = 0;
    /**
     * Starts at -1 so the first progress value of each iteration, even 0.00%, is always applied.
     */
    private double lastFraction = -1;
    private OutputBuffer outputBuffer = new OutputBuffer();

    /**
     * Keeps up to about 10,000 characters of stderr. Once a line would pass that limit, the whole
     * output is left out of the report instead of being shown cut off.
     */
    private static class OutputBuffer {
        private static final int BUFFER_MAX_LENGTH = 10000;
        private final StringBuilder text = new StringBuilder();
        private boolean overflowed = false;

        String toHtml() {
            if(overflowed) {
                return "";
            }
            return "MUSCLE produced the following output on these sequences:<br>" +
                    "<pre>" + text.toString() + "</pre>";
        }

        void append(String line) {
            if(overflowed) {
                return;
            }
            if(text.length() + line.length() > BUFFER_MAX_LENGTH) {
                overflowed = true;
            } else {
                text.append(line).append("\n");
            }
        }
    }
    private boolean memoryExceeded = false;

    boolean hasMemoryError() {
        return memoryExceeded;
    }

    String getOutputHtml() {
        return outputBuffer.toHtml();
    }

    private static final Logger logger = Logger.getLogger(MuscleOutputListener.class.getName());
    private final CompositeProgressListener progress;
    private final int maxIterations;

    MuscleOutputListener(ProgressListener listener, int maxIterations) {
        // One equal subtask per permitted iteration, advanced by stderrWritten as new iterations
        // are reported.
        progress = new CompositeProgressListener(listener, maxIterations);
        this.maxIterations = maxIterations;
    }

    public void stdoutWritten(String s) {
        logger.fine(s);
    }

    public void stderrWritten(String s) {
        // Memory-error text sets the flag and is left out of the buffered output.
        if(s.contains("MEMORY")) {
            memoryExceeded = true;
        } else {
            outputBuffer.append(s);
            // After cancellation, output is still buffered but progress is no longer updated.
            if(!progress.isCanceled()) {
                // One chunk may carry several lines, so each line is matched on its own.
                for(String line : s.split("\n")) {
                    Matcher matcher = progressPattern.matcher(line);
                    if(matcher.find()) {
                        if(TestGeneious.isRunningTest()) {
                            GeneralUtilities.println("Got progress line from muscle: %s", line);
                        }
                        int iteration = Integer.parseInt(matcher.group(1));
                        // For example, 45.50 becomes 0.455; the pattern allows up to 999.99, so
                        // the value is capped at 1.0 to keep it from overfilling the subtask.
                        double fraction = Math.min(1.0, Double.parseDouble(matcher.group(2)) / 100.0);
                        if(iteration > lastIteration) {
                            // Begins one subtask per newly reached iteration, capped at
                            // maxIterations. For example, with 3 allowed and a jump from 0 to 2,
                            // it begins two subtasks and ends in the second.
                            for(int i = Math.min(iteration, maxIterations); i > lastIteration; i--) {
                                progress.beginSubtask();
                            }
                            lastIteration = iteration;
                            lastFraction = -1;
                            String message = "MUSCLE aligning sequences - iteration " + iteration + " of at most " + maxIterations;
                            if(iteration > maxIterations) {
                                message += " (excessive iteration number reported due to a bug in Muscle)";
                            }
                            progress.setMessage(message);
                        }
                        // Past maxIterations no subtask is left to fill, so progress is shown as
                        // indeterminate instead.
                        if(iteration > maxIterations) {
                            progress.setIndeterminateProgress();
                        } else {
                            // Keeps progress within one iteration from moving backwards.
                            if(fraction > lastFraction) {
                                lastFraction = fraction;
                                progress.setProgress(fraction);
                            }
                        }
                    }
                }
            }
        }
    }
}
