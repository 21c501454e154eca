/*
 * Builds an amino-acid BLAST database from a file database file as one step of a file setup, with
 * progress reporting and support for pause and abort. run() skips the work if the file is already
 * set up. Otherwise it deletes earlier generated files, waits while paused, then passes the file
 * to the plugin's custom BLAST services together with a progress listener. The listener writes the
 * latest fraction into shared atomic state, which getFractionCompleted and getProgressString read.
 * It also blocks inside progress callbacks while paused and calls update() only when the whole
 * percentage rises.
 */
package com.nordedex.plugins.universality.cogssetup;

import com.nordedex.geneious.plugins.filedatabase.Utilities;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetupTask;
import com.nordedex.geneious.plugins.filedatabase.filesetup.Pausable;
import com.nordedex.geneious.plugins.filedatabase.filesetup.TimeMeasurer;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.universality.UniversalityPlugin;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

class BlastDatabaseTask extends FileSetupTask {
    public String getProgressString() {
        double fraction = getFractionCompleted() * 100;
        if(isPaused()) {
            // While paused, the time-remaining part is left out and the text is prefixed instead.
            return "Paused. " + Utilities.truncateSensibly(fraction, 100.001) + "% processed.";
        }
        return Utilities.truncateSensibly(fraction, 100.001) + "% processed."
                + Utilities.getTimeRemainingString(timeMeasurer.getDuration(), fraction);
    }

    public double getFractionCompleted() {
        return fractionCompleted.get();
    }

    private AtomicReference<Double> fractionCompleted = new AtomicReference<Double>(0.0);
    /**
     * Fraction at the last update() call, so updates fire at most once per whole-percent step.
     */
    private AtomicReference<Double> lastReportedFraction = new AtomicReference<Double>(0.0);
    private final TimeMeasurer timeMeasurer = new TimeMeasurer();

    public BlastDatabaseTask(FileDatabaseFile fileDatabaseFile, Pausable pauser) {
        super(fileDatabaseFile, pauser);
    }

    protected Status run() {
        if (getFileDatabaseFile().isSetUp()) {
            return Status.FINISHED_SUCCESSFULLY;
        }
        for (String filename : getFileDatabaseFile().getGeneratedFilenames()) {
            // Deletes each generated file from the file's directory before building again.
            new File(getFileDatabaseFile().getPathExcludingName(), filename).delete();
        }
        timeMeasurer.reset();
        // Polls every 100 ms while paused before starting; abort ends the wait, but run() still
        // goes on to the build.
        while(isPaused()) {
            ThreadUtilities.sleep(100);
            if(isAborted()) {
                break;
            }
        }
        ProgressListener progressListeners = new ProgressListener() {
                    @Override
                    protected void _setIndeterminateProgress() {
                    }

                    @Override
                    protected void _setMessage(String message) {
                    }

                    @Override
                    protected void _setProgress(double fraction) {
                        fractionCompleted.set(fraction);
                        if(isPaused()) {
                                // Publishes the paused state once before blocking the calling
                                // thread until the task is resumed or aborted.
                                BlastDatabaseTask.this.update();
                                while (isPaused()) {
                                    ThreadUtilities.sleep(100);
                                    if (isAborted()) {
                                        break;
                                    }
                                }
                            }  
                        // Compares truncated percentages: last 0.123 and new 0.129 give 12 against
                        // 12, so there is no update; new 0.131 gives 13, so update() runs and
                        // 0.131 is recorded.
                        if((int)(100 * lastReportedFraction.get()) < (int)(100 * fractionCompleted.get())) {
                            update();
                            lastReportedFraction.set(fractionCompleted.get());
                        }
                    }

            @Override
            public boolean isCanceled() {
                // Abort is reported to the BLAST service as cancellation.
                return isAborted();
            }
        };
        try {
            timeMeasurer.startMeasuring();
            UniversalityPlugin.getCustomBlastServices().addDatabase(getFileDatabaseFile().getFilename(), getFileDatabaseFile().getPathIncludingName(), SequenceType.AMINO_ACID, progressListeners);
            // Polls every 100 ms until the listener has stored exactly 1.0, so success is returned
            // only after full progress; any exception from the build gives FAILED.
            while(fractionCompleted.get() != 1.0) {
                ThreadUtilities.sleep(100);
            }
            timeMeasurer.stopMeasuring();
            return Status.FINISHED_SUCCESSFULLY;
        } catch (Exception e) {
            return Status.FAILED;
        }
    }
}
