/*
 * Extracts the BLAST install archive with the system tar command in the install file's directory.
 * It then copies the highest-version "blast-" folder up into that directory and marks files in bin
 * executable. Progress counts qualifying tar output lines against three expected, and a pause is
 * honoured only before tar starts. Aborting works only while paused. If tar is missing, the task
 * shows a message and waits until the files have been set up by hand.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetupTask;
import com.nordedex.geneious.plugins.filedatabase.filesetup.Pausable;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.VersionNumberUtilities;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

/**
 * Extracts the files from the downloaded tar archive
 */
public class TarExtractTask extends FileSetupTask {
    /**
     * Count of qualifying tar output lines, reset at the start and end of run.
     */
    private int progress;
    /**
     * Set only when tar returns the not-found code; it replaces all other progress text.
     */
    private boolean tarMissing;

    public TarExtractTask(FileDatabaseFile dp, Pausable pause) {
        super(dp, pause);
    }

    /** Returns the current progress */
    public String getProgressString() {
        if(tarMissing) {
            return "Geneious cannot extract the files because tar is not installed.  You will need to extract them yourself.";
        }
        int percent = (int)(getFractionCompleted() * 100);

        if (isPaused())
            if (progress > 0)
                return "Extracting cannot be paused. " + percent + "% extracted.  ";
            else
                return "Waiting to extract.";
        else
            return  "Extracting.  " + percent + "% extracted.  ";
    }

    public double getFractionCompleted() {
        // Three lines are expected, so two counted lines give 0.666 and 66%; more lines push the
        // fraction past 1.
        return progress/(double)3;
    }

    protected FileSetupTask.Status run() {
        progress=0;

        // Count the top level entries reported by tar
        Execution.OutputListener out1= new Execution.OutputListener() {
            public void stdoutWritten(String txt) {
                // Each inner search starts at a separator's own index and finds that same index
                // again. The test therefore passes only for output lines that contain no separator
                // at all.
                if (txt.indexOf(File.separator, txt.indexOf(File.separator, txt.indexOf(File.separator)))==-1) {
                    progress++;
                    update();
                }
            }
            public void stderrWritten(String txt) {}
        };

        String executionPath = getFileDatabaseFile().getPathExcludingName();
        String name;
        // Prefers the downloaded zipped file and falls back to the unzipped archive name. Without
        // either, the task ends as aborted before tar runs.
        if(new File(getFileDatabaseFile().getPathIncludingName()).exists()) {
            name = getFileDatabaseFile().getFilename();
        } else if (new File(executionPath, ((BlastInstallFile)getFileDatabaseFile()).getArchiveName()).exists()) {
            name = ((BlastInstallFile)getFileDatabaseFile()).getArchiveName();
        } else {
            return FileSetupTask.Status.ABORTED;
        }

        Execution e=new Execution(new String[]{
                "tar",
                "xvf",
                name
        }, ProgressListener.EMPTY, out1, null, true);

        e.setWorkingDirectory(executionPath);

        // If we are paused, then hold on a bit
        while (isPaused()) {
            ThreadUtilities.sleep(100);                  // Hold onto your seats.
            if (isAborted())
                return FileSetupTask.Status.ABORTED;
        }

        try {
            int code=e.execute();
            if (code==0) {
                // The extracted folder name varies with the version, so its contents are copied up
                // into the install directory, where BlastInstallFile looks for bin and data.
                FileUtilities.copyDirectory(findBlastDirectory(executionPath), new File(executionPath), true, ProgressListener.EMPTY); // The extracted folder name depends on the blast version
            } else if(code == -2) { //special error code for when the tar program is not found
                tarMissing = true;
                update();
                // Blocks, polling once a second, until the file reports itself set up, then
                // continues to the executable-flag step.
                while(!getFileDatabaseFile().isSetUp()) {
                    ThreadUtilities.sleep(1000);
                }
            } else {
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

        // Otherwise we are done...
        progress=0;

        try {
            // Extracted binaries are marked executable so the bin folder's programs can be run.
            for (File f : new File(executionPath + File.separator + "bin").listFiles()) {
                FileUtilities.setExecutableFlags(f);
            }
            return FileSetupTask.Status.FINISHED_SUCCESSFULLY;
        } catch (IOException e1) {
            e1.printStackTrace();
            return FileSetupTask.Status.FAILED;
        } catch (InterruptedException e1) {
            return FileSetupTask.Status.FAILED;
        }
    }

    /** Returns the "blast-" folder with the highest version in the given path, or null if there is none */
    private static File findBlastDirectory(String path) {
        String prefix = "blast-";
        File found = null;
        File start = new File(path);
        File[] files = start.listFiles();
        for (File file : files) {
            if(file.isDirectory() && file.getName().startsWith(prefix)) {
                if(found == null) {
                    found = file;
                } else if(VersionNumberUtilities.compare(file.getName().substring(prefix.length()), found.getName().substring(prefix.length())) > 0) {
                    found = file;
                }
            }
        }
        return found;
    }
}
