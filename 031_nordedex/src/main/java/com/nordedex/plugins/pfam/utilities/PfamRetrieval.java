/*
 * Runs one search against a locally stored Pfam file and keeps what it finds. The constructor
 * resolves the file by name and either takes a ready query or wraps values, field and condition in
 * an OperationQuery. run then passes the query to the file's retrieve, which feeds results into
 * the shared StoringCallback. getReferences reads that callback, so it has content only after run,
 * and repeated runs add to the same list.
 */
package com.nordedex.plugins.pfam.utilities;

import com.nordedex.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.pfam.localpfam.PfamFile;
import com.nordedex.plugins.pfam.localpfam.PfamFiles;
import com.nordedex.utilities.GuiUtils;

import java.io.FileNotFoundException;
import java.util.List;

import jebl.util.ProgressListener;

public class PfamRetrieval {
    public final Query query;
    public final StoringCallback callback = new StoringCallback();
    public final PfamFile pfamFile;
    public final ProgressListener progressListener;

    public PfamRetrieval(Query query, String fileName, ProgressListener progressListener) {
        this.query = query;
        pfamFile = PfamFiles.findByFileName(fileName);
        this.progressListener = progressListener;
    }

    public PfamRetrieval(Object[] values, DocumentField field, Condition condition, String fileName, ProgressListener progressListener) {
        query = new OperationQuery(values, field, condition);
        pfamFile = PfamFiles.findByFileName(fileName);
        this.progressListener = progressListener;
    }

    public boolean run() {
        try {
            pfamFile.retrieve(query, callback, new URN[0], progressListener);
            return true;
        } catch (FileNotFoundException e) {
            Dialogs.a(GuiUtils.getMainFrame(),
                    "This operation is unavailable because it requires the presence of the Pfam database " + pfamFile.getFileName() + ".  You can set up this file from the Pfam service.", "Operation unavailable", 2);
        } catch (Exception e) {
            Dialogs.a(GuiUtils.getMainFrame(),
                    "This operation could not complete because it requires the Pfam database " + pfamFile.getFileName() + ". This database is corrupt or incomplete.  You will need to download it again.", "Operation Could Not Complete", 2);
        }
        return false;
    }

    public List getReferences() {
        return callback.getDocuments();
    }

}
