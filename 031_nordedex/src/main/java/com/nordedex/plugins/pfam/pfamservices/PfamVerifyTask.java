/*
 * Verifies a downloaded Pfam file as a setup step, reporting percent verified and time remaining.
 * The constructor clears the verified flag when the file is missing, so run() cannot skip the
 * check. run() returns at once for a verified file, polls while paused, then calls verifyFile with
 * a listener. That listener writes into percentVerified and maps an abort to cancellation. Success
 * marks the file verified; a cancellation returns ABORTED; any other failure resets the FtpTask
 * download preference and deletes the file. getProgressString reads the verifying flag and
 * percentVerified that run() updates.
 */
package com.nordedex.plugins.pfam.pfamservices;

import com.nordedex.geneious.plugins.filedatabase.Utilities;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetupTask;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FtpTask;
import com.nordedex.geneious.plugins.filedatabase.filesetup.Pausable;
import com.nordedex.geneious.plugins.filedatabase.filesetup.TimeMeasurer;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.pfam.localpfam.PfamDatabaseFile;

import java.io.File;
import java.util.prefs.Preferences;

import jebl.util.ProgressListener;

public class PfamVerifyTask extends FileSetupTask {
    /**
     * True only while verifyFile runs, so a pause request during that call is reported as unable
     * to take effect.
     */
    private boolean verifying=false;

    PfamVerifyTask(FileDatabaseFile fileDatabaseFile, Pausable pausable) {
        super(fileDatabaseFile, pausable);
        File pfamFile = new File(fileDatabaseFile.getPathIncludingName());
        if(!pfamFile.exists()) {
            ((PfamDatabaseFile)fileDatabaseFile).setVerified(false);
        }
    }

    private TimeMeasurer timer = new TimeMeasurer();
    public synchronized String getProgressString() {
        // Formats to one decimal, so 42.5 becomes "42.5%  verified." with a minimum width of three
        // characters.
        String duration = String.format("%3.1f", Double.valueOf(percentVerified))+"%  verified.";
        if(isPaused()) {
            if(verifying) {
                return "Verification cannot be paused. "+duration+ Utilities.getTimeRemainingString(timer.getDuration(), percentVerified);
            }else {
                // Before verification starts, a paused task always reports zero.
                return "Paused. 0% verified.";
            }
        }
        return duration+Utilities.getTimeRemainingString(timer.getDuration(), percentVerified);
    }
    private double percentVerified = 0.0d;
    /**
     * percentVerified is kept on a 0 to 100 scale, so 42.5 yields 0.425.
     */
    public double getFractionCompleted() {
        return percentVerified/100d;
    }

    protected Status run() {
                
        timer.reset();

        if(((PfamDatabaseFile)getFileDatabaseFile()).isVerified()) {
            return FileSetupTask.Status.FINISHED_SUCCESSFULLY;
        }
        
        // Polls once a second and leaves the loop on resume or on abort.
        while(isPaused()) {
            ThreadUtilities.sleep(1000);
            if(isAborted()) {
                break;
            }
        }

        ProgressListener listener = new ProgressListener() {
            private double lastProgress = -1;
            protected void _setProgress(double v) {
                percentVerified = v*100.0;
                // Updates fire only when progress grows by more than 0.001 since the last update;
                // starting lastProgress at -1 makes the first call always update.
                if(v>lastProgress+0.001) {
                    PfamVerifyTask.this.update();
                    lastProgress = v;
                }
            }

            protected void _setIndeterminateProgress() {}

            protected void _setMessage(String s) {}

            @Override
            public boolean isCanceled() {
                return PfamVerifyTask.this.isAborted();
            }
        };

        timer.startMeasuring();
        verifying = true;
        Status result;
        if (((PfamDatabaseFile)getFileDatabaseFile()).verifyFile(listener))
        {
            ((PfamDatabaseFile)getFileDatabaseFile()).setVerified(true);
            result=FileSetupTask.Status.FINISHED_SUCCESSFULLY;
        } else if(listener.isCanceled()) {
            result = Status.ABORTED;
        } else {
            //verification failed: mark the download as unfinished and delete the file
            String path = getFileDatabaseFile().getPathIncludingName();
            Preferences prefs = Preferences.userNodeForPackage(FtpTask.class);
            // The key combines FtpTask's package preference node with the full file path, so it
            // clears the flag for exactly this file.
            prefs.putBoolean("DOWNLOAD_FINISHED_"+path, false);
            FileUtilities.deleteFileOrDirectory(new File(path), true);

            result = Status.FAILED;
        }
        // Reached on all three outcomes, so the timer and the verifying flag are always reset.
        timer.stopMeasuring();
        verifying = false;
        return result;
    }
}
