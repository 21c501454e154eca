/*
 * Prepares a Pfam database file for use by reading its FTP host and directory pairs from the
 * file's properties. It then supplies an ordered task list in which an FTP download runs before a
 * verification pass over the downloaded file.
 */
package com.nordedex.plugins.pfam.pfamservices;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetup;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetupTask;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FtpTask;
import com.nordedex.geneious.plugins.filedatabase.filesetup.Pausable;
import com.nordedex.plugins.pfam.localpfam.PfamDatabaseFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PfamFileSetup extends FileSetup {
    public final Map<String, String> ftpDirectories;
    public PfamFileSetup(PfamDatabaseFile file) {
        super(file);
        ftpDirectories = new HashMap<String, String>();
        // Scans the numbered properties ftp_1, ftp_2 and so on, stopping at the first missing
        // host. For example, with ftp_1 and ftp_2 present and ftp_3 absent, two entries are
        // stored. A repeated host overwrites its earlier directory.
        int i=1;
        while(true) {
            String host = file.getProperties().get("ftp_"+i);
            if(host==null) {
                break;
            }
            ftpDirectories.put(host, file.getProperties().get("ftp_dir_"+i));
            i++;
        }
    }

    protected List<FileSetupTask> getTaskList(FileDatabaseFile fileDatabaseFile, Pausable pausable) {
        List<FileSetupTask> taskList = new ArrayList<FileSetupTask>();
        // The order matters because the verify task checks the file that this download produces.
        taskList.add(new FtpTask(fileDatabaseFile, ftpDirectories, false, true, pausable));
        taskList.add(new PfamVerifyTask(fileDatabaseFile, pausable));
        return taskList;
    }
}
