/*
 * Builds the ordered setup steps that fetch and unpack a local BLAST database file. The first step
 * is an FTP download from the one domain and path that LocalBlastDatabase supplies. The second is
 * a single unpacking step chosen by platform, and the same flag tells the download whether to
 * force tar/bzip2 archives, so the download and the unpacking step match.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetup;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetupTask;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FtpTask;
import com.nordedex.geneious.plugins.filedatabase.filesetup.Pausable;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlastFileSetup extends FileSetup
{
    public BlastFileSetup(FileDatabaseFile fileDatabaseFile)
    {
        super(fileDatabaseFile);
    }

    /**
     * Returns a new list on each call with exactly two tasks, and the download task is always
     * added before the unpacking task.
     */
    protected List<FileSetupTask> getTaskList(FileDatabaseFile fileDatabaseFile, Pausable pausable)
    {
        List<FileSetupTask> result = new ArrayList<FileSetupTask>();

        Map<String, String> ftpDomainsAndPaths = new HashMap<String, String>();
        ftpDomainsAndPaths.put(LocalBlastDatabase.getInstance().getBlastDomain(), LocalBlastDatabase.getInstance().getBlastPath());

        // On Windows the flag is false, so the download is not forced to tar/bzip2 and InflateTask
        // follows it. On every other platform TarExtractTask follows instead.
        boolean forceTarBzip2 = !Utils.getPlatform().equals(Utils.Platform.Windows);
        boolean checkFileSizes = true;
        result.add(new FtpTask(fileDatabaseFile, ftpDomainsAndPaths, forceTarBzip2, checkFileSizes, pausable));
        if(!forceTarBzip2) {
            result.add(new InflateTask(fileDatabaseFile, pausable));
        } else {
            result.add(new TarExtractTask(fileDatabaseFile, pausable));
        }

        return result;
    }
}
