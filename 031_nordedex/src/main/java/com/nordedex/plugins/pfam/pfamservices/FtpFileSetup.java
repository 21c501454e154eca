/*
 * Reads numbered FTP entries from the LocalPfamDatabase settings once, at construction, and
 * returns a two-task list in which the first task receives that map and a PfamFileSetupTask
 * follows it.
 */
package com.nordedex.plugins.pfam.pfamservices;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.c;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetupTask;
import com.nordedex.geneious.plugins.filedatabase.filesetup.h;
import com.nordedex.geneious.plugins.filedatabase.filesetup.t;
import com.nordedex.geneious.plugins.filedatabase.filesetup.z;
import com.nordedex.plugins.pfam.localpfam.LocalPfamDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FtpFileSetup extends h {
    public final Map<String, String> ftpDirectories = new HashMap<String, String>();
    public FtpFileSetup(LocalPfamDatabase database) {
        super(database);
        // Scanning starts at ftp_1 and stops at the first missing key, so if ftp_1 and ftp_3 are
        // set but ftp_2 is not, only ftp_1 is read.
        int num=1;
        while(true) {
            String s = database.getSettings().get("ftp_"+num);
            if (s==null) {
                break;
            }
            // The directory comes from the matching ftp_dir_N key and may be null, and a repeated
            // ftp_N value replaces the earlier entry.
            ftpDirectories.put(s, database.getSettings().get("ftp_dir_"+num));
            num++;
        }
    }

    @Override
    protected List<FileSetupTask> a(c database, z options) {
        List<FileSetupTask> tasks = new ArrayList<FileSetupTask>();
        tasks.add(new t(database, ftpDirectories, true, options));
        tasks.add(new PfamFileSetupTask(database, options));
        return tasks;
    }
}
