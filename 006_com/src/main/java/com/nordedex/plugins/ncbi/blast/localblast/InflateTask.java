package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.filedatabase.Utilities;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetupTask;
import com.nordedex.geneious.plugins.filedatabase.filesetup.Pausable;
import com.nordedex.geneious.plugins.filedatabase.filesetup.TimeMeasurer;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

/** A task which runs a self-extracting archive and tracks the files it inflates */
public class InflateTask extends FileSetupTask {
    /** The number of substeps completed so far */
    protected int progress;
    /** Use this to record the time this step took */
    protected TimeMeasurer timer = new TimeMeasurer();
    /** The number of files that we (softly) expect the archive to have. */
    protected int expectedCount = 53;

    /** Create a new InflateTask, for the given package, which can be paused as indicated by the pause */
    public InflateTask(FileDatabaseFile dp, Pausable pause) {
        super(dp, pause);
    }

    /** Returns the current progress */
    public String getProgressString() {
        // Integer truncation of the fraction, e.g. 26 of 53 files gives 0.4906 and shows as 49%.
        int percent= (int)(getFractionCompleted()*100);

        // Once inflation has produced output the external process keeps running, so a pause
        // request only changes the message; before any output the pause loop in run still holds.
        if (isPaused())
            if (progress>0)
                return "Inflating cannot be paused. "+ percent
                    +"% inflated.  "+ Utilities.getTimeRemainingString(timer.getDuration(), percent);
            else
            return "Paused.";
        else
            return  "" + percent
                +"% inflated.  "+ Utilities.getTimeRemainingString(timer.getDuration(), percent);
    }

    public double getFractionCompleted() {
        // Not capped at 1: an archive with more than expectedCount entries reports over 100%, e.g.
        // 60/53 is about 113%.
        return ((double)progress)/expectedCount;
    }

    protected FileSetupTask.Status run() {
        // An already set-up database is left untouched, so nothing is deleted or re-extracted.
        if (getFileDatabaseFile().isSetUp()) {
            return FileSetupTask.Status.FINISHED_SUCCESSFULLY;               // If we are already have all the files, then don't bother extracting them
        }

        // Entries are removed only if their absolute path is in getGeneratedFilenames(); a list of
        // bare names such as "data" never matches, so nothing is removed in that case.
        for (File f : new File(getFileDatabaseFile().getPathExcludingName()).listFiles()) {
            if (getFileDatabaseFile().getGeneratedFilenames().contains(f.getAbsolutePath())) {
                FileUtilities.deleteDirectory(f, ProgressListener.EMPTY); // Clear previously generated data from this dir
            }
        }

        progress=0;
        timer.reset();

        // Count each inflated entry reported on stdout
        Execution.OutputListener out1= new Execution.OutputListener() {
            public void stdoutWritten(String txt) {
                // Only stdout lines beginning with "inflating:" after trimming are counted; other
                // archive output leaves progress unchanged.
                if (txt.trim().startsWith("inflating:")) {
                    progress++;
                    update();
                }
            }
            public void stderrWritten(String txt) {}
        };

        // The archive itself is the command, so it must be executable and run from its own
        // directory.
        Execution e=new Execution(new String[]{
            getFileDatabaseFile().getPathIncludingName()
        }, ProgressListener.EMPTY, out1, null, true);

        e.setWorkingDirectory(getFileDatabaseFile().getPathExcludingName());

        // If we are paused, then hold on a bit
        while (isPaused()) {
            // Polls every 100 ms until resumed; an abort during the pause returns before the
            // process is started.
            ThreadUtilities.sleep(100);                  // Hold onto your seats.
            if (isAborted())
                return FileSetupTask.Status.ABORTED;
        }
        update();

        // Timing starts only after any pause, so getTimeRemainingString sees time spent inflating
        // and not time spent waiting.
        timer.startMeasuring();
        try {
            int code=e.execute();
            // Any nonzero exit code is a failure, even if some files were already inflated.
            if (code!=0) {
                return FileSetupTask.Status.FAILED;
            }
        }
        catch (InterruptedException e1) {
            e1.printStackTrace();
            return FileSetupTask.Status.FAILED;
        }
        catch (IOException e1) {
            e1.printStackTrace();
            return FileSetupTask.Status.FAILED;
        }
        finally {timer.stopMeasuring();}

        // Otherwise we are done...
        progress=0;
        return FileSetupTask.Status.FINISHED_SUCCESSFULLY;
    }

}
