/*
 * Runs one query against a local Pfam database file and gathers the matching documents. The
 * database is looked up by filename once, at construction, and the collector built from the
 * progress listener is passed to retrieve to receive results. Callers call run first and then read
 * getDocuments. Run reports a missing, cancelled or unreadable database by returning false,
 * showing a dialog for the missing and unreadable cases. Only a DatabaseServiceException is
 * rethrown, wrapped as a DocumentOperationException.
 */
package com.nordedex.plugins.pfam.utilities;

import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.pfam.localpfam.PfamDatabaseFile;
import com.nordedex.plugins.pfam.localpfam.PfamDatabase;

import java.io.FileNotFoundException;
import java.util.List;

import jebl.util.ProgressListener;

public class PfamDatabaseOperation {
    final DocumentCollector collector;
    final Query query;
    final PfamDatabaseFile database;

    public PfamDatabaseOperation(Query query, String filename, ProgressListener progressListener) {
        collector = DocumentCollector.create(progressListener);
        this.query = query;
        // The cast fails with a ClassCastException here, at construction, if the registry returns
        // some other database type for this filename.
        database = (PfamDatabaseFile) PfamDatabase.getInstance().getFromFilename(filename);
    }

    public PfamDatabaseOperation(Object[] values, DocumentField field, Condition condition, String filename, ProgressListener progressListener) {
        this(new OperationQuery(values, field, condition), filename, progressListener);
    }

    public boolean run() throws DocumentOperationException {
        try {
            // True is returned only when retrieve completes without throwing.
            database.retrieve(query, collector, new URN[0]);
            return true;
        } catch (FileNotFoundException e) {
            Dialogs.showMessageDialog("This operation is unavailable because it requires the presence of the Pfam " +
                    "database " + database.getFilename() + ".  You can set up this file from the Pfam service.",
                    "Operation unavailable", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
            return false;
        } catch (ProgressInputStream.ProgressInterruptedIOException e) {
            // User cancelled operation.  No problems
            return false;
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        } catch (Exception e) {
            Dialogs.showMessageDialog("This operation could not complete because it requires the Pfam database " +
                    database.getFilename() + ". This database is corrupt or incomplete.  You will need to download it again.",
                    "Operation Could Not Complete", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
            return false;
        }

    }

    /**
     * These are the collector's documents, which are meaningful once run has returned true.
     */
    public List<AnnotatedPluginDocument> getDocuments() {
        return collector.getDocuments();
    }
}
