/*
 * Sets up this file with a single FtpTask, sharing the given pauser, that downloads it from one
 * remote host and directory. No BLAST database is built, so the returned list holds only that
 * download.
 */
package com.nordedex.plugins.universality.cogssetup;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetup;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetupTask;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FtpTask;
import com.nordedex.geneious.plugins.filedatabase.filesetup.Pausable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class WhogFileSetup extends FileSetup{
    WhogFileSetup(FileDatabaseFile fileDatabaseFile) {
        super(fileDatabaseFile);
    }

    @SuppressWarnings({"NullableProblems"})
    @Override
    protected List<FileSetupTask> getTaskList(FileDatabaseFile fileDatabaseFile, Pausable pauser) {
        List<FileSetupTask> tasks = new ArrayList<FileSetupTask>();
        // Maps the host to its remote directory; the double-brace initializer creates an anonymous
        // HashMap subclass.
        Map<String, String> remoteIpAndPath = new HashMap<String, String>() {{
            put("ftp.ncbi.nih.gov", "pub/COG/COG");
        }};

        tasks.add(new FtpTask(fileDatabaseFile, remoteIpAndPath, false, false, pauser));

        return tasks;
    }
}
