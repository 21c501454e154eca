/*
 * Reads numbered FTP host and directory pairs from the service settings when constructed, then
 * returns a two-step list: a k step built over those pairs, followed by a PfamVerificationTask.
 */
package com.nordedex.plugins.pfam.pfamservices;

import com.nordedex.geneious.plugins.filedatabase.filesetup.a;
import com.nordedex.geneious.plugins.filedatabase.filesetup.k;
import com.nordedex.geneious.plugins.filedatabase.filesetup.n;
import com.nordedex.geneious.plugins.filedatabase.filesetup.s;
import com.nordedex.plugins.pfam.localpfam.DatabaseServiceBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PfamFtpFileSetup extends s {
    public final Map<String, String> ftpDirectories = new HashMap<String, String>();

    public PfamFtpFileSetup(DatabaseServiceBase serviceBase) {
        super(serviceBase);

        // Numbering starts at 1 and stops at the first missing ftp_N, so with ftp_1 and ftp_3 set,
        // ftp_3 is never read.
        int i = 1;
        while(true) {
            String host = serviceBase.getSettings().get("ftp_" + i);
            if(host == null) {
                break;
            }
            // A repeated host overwrites its earlier directory, and a missing ftp_dir_N stores
            // null.
            ftpDirectories.put(host, serviceBase.getSettings().get("ftp_dir_" + i));
            i++;
        }
    }

    protected List<n> a (com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.b filedatabase, a context) {
        List<n> result = new ArrayList<n>();

        // The k step is added before verification, so it comes first in the list.
        result.add(new k(filedatabase, ftpDirectories, true, context));
        result.add(new PfamVerificationTask(filedatabase, context));

        return result;
    }
}
