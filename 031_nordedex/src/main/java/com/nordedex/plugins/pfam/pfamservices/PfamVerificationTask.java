/*
 * Runs verification of a downloaded Pfam database file as a setup task. performTask returns at
 * once if the file is already marked verified; otherwise it waits while paused or after a Geneious
 * cancellation, then calls verify with a listener that updates percentVerified and refreshes the
 * status. On success the file is marked verified. On failure the download is flagged unfinished in
 * preferences and, unless Geneious cancelled, the file is deleted. getStatusMessage builds its
 * text from running, cancelledByGeneious and percentVerified, which performTask and the listener
 * set.
 */
package com.nordedex.plugins.pfam.pfamservices;

import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetupTask;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetupContext;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileDownloadTask;
import com.nordedex.geneious.plugins.filedatabase.filesetup.DatabaseFileSetupTask;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.pfam.localpfam.DatabaseServiceBase;

import java.io.File;
import java.util.prefs.Preferences;

import jebl.util.ProgressListener;

import unnamed.TimeEstimates;

/**
 * A FileSetupTask that verifies a Pfam database.
 */
public class PfamVerificationTask extends DatabaseFileSetupTask {
    private boolean running = false;

    PfamVerificationTask(com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.DatabaseFile file, FileSetupContext setup) {
        super(file, setup);
        // A missing file has its verified flag cleared, so performTask runs verify instead of
        // reporting success straight away.
        if(!new File(file.getPath()).exists()) {
            ((DatabaseServiceBase)file).setVerified(false);
        }
    }

    @Override
    protected void updateStatus() {
        // Pausing after a Geneious cancellation clears that cancellation and resets progress, so
        // the wait loop in performTask can end once the task is resumed.
        if(isPaused() && cancelledByGeneious) {
            cancelledByGeneious = false;
            percentVerified = 0;
        }
        super.updateStatus();
    }

    ///////////////////////////////////////////
    //Methods for updating progress listeners//
    ///////////////////////////////////////////
    private com.nordedex.geneious.plugins.filedatabase.filesetup.ProgressTimer progress = new com.nordedex.geneious.plugins.filedatabase.filesetup.ProgressTimer();
    private boolean cancelledByGeneious = false;
    public synchronized String getStatusMessage() {
        String message = String.format("%3.1f", percentVerified) + "%  verified.";
        if(cancelledByGeneious) {
            return "Verification cancelled by Geneious, perhaps due to low memory";
        }
        if(isPaused()) {
            // running is true only between progress.start and progress.stop in performTask, so a
            // pause requested during verify has no effect on it.
            if(running) {
                return "Verification cannot be paused. " + message + TimeEstimates.describe(progress.start(), percentVerified);
            }
            return "Paused. 0% verified.";
        }
        return message + TimeEstimates.describe(progress.start(), percentVerified);
    }

    private double percentVerified = 0;

    public double getVerifiedFraction() {
        return percentVerified / 100.0;
    }
    ////////////////////////////////////////////

    protected FileSetupTask.Status performTask() {
        progress.reset();
        if(((DatabaseServiceBase)getFile()).isVerified()) {
            return FileSetupTask.Status.FINISHED_SUCCESSFULLY;
        }
        // Checks once a second; an abort leaves the loop early and is reported as ABORTED below.
        while(isPaused() || cancelledByGeneious) {
            ThreadUtilities.sleep(1000);
            if (isAborted()) break;
        }
        if (isAborted()) {
            return FileSetupTask.Status.ABORTED;
        }

        ProgressListener buildProgressListener = new ProgressListener() {
            private double lastFraction = -1;
            protected void _setProgress(double d) {
                percentVerified = d * 100;
                // The status is refreshed only when the fraction grows by more than 0.001, e.g.
                // after 0.200 the next refresh comes once d exceeds 0.201, which limits refreshes
                // to about a thousand per run.
                if(d > (lastFraction + .001)) {
                    updateStatus();
                    lastFraction = d;
                }
            }
            protected void _setIndeterminateProgress() {

            }

            protected void _setMessage(String s) {
            }

            public boolean isCanceled() {
                return PfamVerificationTask.this.isAborted();
            }
        };

        progress.start();
        running = true;
        boolean success = false;
        try {
            success = ((DatabaseServiceBase)getFile()).verify(buildProgressListener);
        } catch (DocumentOperationException.Canceled e) {
            cancelledByGeneious = true;
            updateStatus();
        }

        FileSetupTask.Status status;
        if(success) {
            ((DatabaseServiceBase)getFile()).setVerified(true);
            status = FileSetupTask.Status.FINISHED_SUCCESSFULLY;
        } else if(buildProgressListener.isCanceled()) {
            status = FileSetupTask.Status.ABORTED;
        } else {
            String downloadLocation = getFile().getPath();
            // The preference key is the file path with a fixed prefix, so each database location
            // has its own download-finished flag.
            Preferences.userNodeForPackage(FileDownloadTask.class).putBoolean("DOWNLOAD_FINISHED_" + downloadLocation, false);  //mark the download as unfinished

            if(!cancelledByGeneious) {  //if we were cancelled by Geneious, the database is left in place
                FileUtilities.deleteFileOrDirectory(new File(downloadLocation), true);
            }
            status = FileSetupTask.Status.FAILED;
        }
        progress.stop();
        running = false;
        return status;

    }

}
