/*
 * Formats a file through the custom blast service as an amino-acid database and reports progress
 * while it runs. a_4 does the work: it deletes the file's listed names, waits out any pause, then
 * calls the service with a listener. That listener writes the shared progress field, which a_3 and
 * a_2 read.
 */
package com.nordedex.plugins.universality.cogssetup;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.b;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetupTask;
import com.nordedex.geneious.plugins.filedatabase.filesetup.a;
import com.nordedex.geneious.plugins.filedatabase.filesetup.c;
import com.nordedex.geneious.plugins.filedatabase.filesetup.n;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.universality.UniversalityPlugin;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import unnamed.ProgressFormatter;

class FormatDatabaseSetupTask extends n {
    public FormatDatabaseSetupTask(b file, a dialogProvider) {
        super(file, dialogProvider);
    }

    public String a_2() {
        // a_3 returns a fraction, so 0.25 becomes 25.0 here.
        double progressPercent = a_3()*100;
        if(b()) {
            return "Paused. "+ProgressFormatter.formatPercentage((Double) (progressPercent), (Double) (100.001))+"% processed.";
        }
        // Time remaining is estimated from setupLock.a() and the percent done.
        return ProgressFormatter.formatPercentage((Double) (progressPercent), (Double) (100.001))+ "% processed."+ ProgressFormatter.formatTimeRemaining(setupLock.a(), progressPercent);
    }

    public double a_3() {
        return progress.get();
    }
    private AtomicReference<Double> progress = new AtomicReference<Double>(0.0);
    /**
     * Holds the last fraction passed on, so the listener acts only when the whole percent rises.
     */
    private AtomicReference<Double> reportedProgress = new AtomicReference<Double>(0.0);
    private final c setupLock = new c();


    protected FileSetupTask.Status a_4() {
        // If a().c() is already true, nothing is deleted or run.
        if (a().c()) {
            return FileSetupTask.Status.FINISHED_SUCCESSFULLY;
        }
        for(String filename : a().a()) {
            File file = new File(a().b(), filename);
            file.delete();
        }
        setupLock.c();


        // Wait while the task is paused, stopping early if it gets cancelled
        while(b()) {
            ThreadUtilities.sleep(100);
            if(a()) {
                break;
            }
        }

        ProgressListener progressListener = new ProgressListener() {
            @Override
            protected void _setIndeterminateProgress() {

            }

            @Override
            protected void _setMessage(String message) {

            }

            @Override
            protected void _setProgress(final double fractionComplete) {
                // Stored before the pause check, so a_3 shows the latest fraction even while
                // paused.
                progress.set(fractionComplete);
                if(b()) {
                    a();
                    while(b()) {
                        ThreadUtilities.sleep(100);
                        if(a()) {
                            break;
                        }
                    }
                }
                // Compares whole percents: 0.124 and 0.129 both give 12, so nothing happens; 0.131
                // gives 13, so a() is called and 0.131 is recorded.
                if((int)(100*reportedProgress.get()) < (int)(100*progress.get())) {
                    a();
                    reportedProgress.set(progress.get());
                }
            }

            @Override
            public boolean isCanceled() {
                return a();
            }
        };
        try {
            setupLock.a();
            UniversalityPlugin.getCustomBlastService().a(a().c(), a().d(), SequenceType.AMINO_ACID, progressListener);
            // Returning from the service call does not end the wait. This loop polls every 100 ms
            // until the listener has set progress to exactly 1.0, and only then calls
            // setupLock.b().
            while(progress.get() != 1.0) {
                ThreadUtilities.sleep(100);
            }
            setupLock.b();
        } catch (Exception e) {
            // Any exception from the lock or the service call becomes FAILED.
            return FileSetupTask.Status.FAILED;
        }

        return FileSetupTask.Status.FINISHED_SUCCESSFULLY;
    }
}
