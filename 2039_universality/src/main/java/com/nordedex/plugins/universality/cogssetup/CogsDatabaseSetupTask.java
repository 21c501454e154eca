/*
 * Builds the downloaded COGs protein data into a database through the custom BLAST service, and
 * reports percent progress while honouring pause and cancel. h() does the work on the setup
 * thread: it returns early if a().f() is true, deletes stale files, waits out any pause, then
 * calls the service with an amino-acid sequence type and a listener. The listener writes each
 * fraction into the shared progress reference, which f() and e() read. setupMonitor is called in a
 * fixed order: d() before the pause wait, a() before the build, and c() only after a successful
 * build.
 */
package com.nordedex.plugins.universality.cogssetup;

import com.nordedex.geneious.plugins.filedatabase.filesetup.A;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetupTask;
import com.nordedex.geneious.plugins.filedatabase.filesetup.z;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.universality.UniversalityPlugin;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

class CogsDatabaseSetupTask extends FileSetupTask {
    public CogsDatabaseSetupTask(com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.c file, z context) {
        super(file, context);
    }

    @Override
    public String e() {
        // f() is a fraction, so 0.425 becomes 42.5 here.
        double percent = f() * 100;
        if(i()) {
            return "Paused. " + com.nordedex.geneious.plugins.filedatabase.a.a(percent, 100.001) + "% processed.";
        }
        // The text from setupMonitor.e() and percent is appended only when the task is not paused.
        return com.nordedex.geneious.plugins.filedatabase.a.a(percent, 100.001) + "% processed." + com.nordedex.geneious.plugins.filedatabase.a.a(setupMonitor.e(), percent);
    }

    @Override
    public double f() {
        return progress.get();
    }

    /**
     * AtomicReference lets f() and e() see the latest value the listener stored.
     */
    private AtomicReference<Double> progress = new AtomicReference<Double>(0.0);
    /**
     * Holds the fraction at which b() was last triggered, so that b() fires once per whole percent
     * rather than on every update.
     */
    private AtomicReference<Double> reportedProgress = new AtomicReference<Double>(0.0);
    private final A setupMonitor = new A();

    @Override
    protected Status h() {
        if(a().f()) {
            return Status.FINISHED_SUCCESSFULLY;
        }
        // Removes each file named by a().e() from directory a().b() before the rebuild; the result
        // of delete is ignored, so absent files do not stop the task.
        for (String fileName : a().e()) {
            new File(a().b(), fileName).delete();
        }

        //check if paused
        setupMonitor.d();
        // Polls every 100 ms while paused; c() ends the wait early so a cancelled task does not
        // hang.
        while(i()) {
            ThreadUtilities.sleep(100);
            if(c()) {
                break;
            }
        }

        ProgressListener progressListener = new ProgressListener() {
            @Override
            protected void _setProgress(double fractionCompleted) {
                // Stored before the pause check so the reported percentage stays current while
                // paused.
                progress.set(fractionCompleted);
                // Pausing blocks the service's own callback, which halts the build until i() turns
                // false or c() is true.
                if(i()) {
                    b();
                    while(i()) {
                        ThreadUtilities.sleep(100);
                        if(c()) {
                            break;
                        }
                    }
                }
                // Example: reported 0.123 gives 12 and progress 0.128 gives 12, so nothing
                // happens; at 0.131 it gives 13, so b() runs and 0.131 becomes the reported value.
                if((int)(100 * reportedProgress.get()) < (int)(100 * progress.get())) {
                    b();
                    reportedProgress.set(progress.get());
                }
            }

            @Override
            protected void _setIndeterminateProgress() {

            }

            @Override
            protected void _setMessage(String message) {

            }

            @Override
            public boolean isCanceled() {
                // Lets the service stop the build when c() is true.
                return c();
            }
        };
        try {
            setupMonitor.a();
            UniversalityPlugin.getCustomBlastService().a(a().a(), a().c(), SequenceType.AMINO_ACID, progressListener);
            setupMonitor.c();
            return Status.FINISHED_SUCCESSFULLY;
        } catch (Exception e) {
            return Status.FAILED;
        }
    }
}
