package com.nordedex.plugins.pfam.utilities;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.plugins.pfam.localpfam.DatabaseServiceBase;
import com.nordedex.plugins.pfam.localpfam.PfamDatabaseRegistry;

import java.io.FileNotFoundException;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Runs a single search against a registered Pfam database and collects the results for getResults.
 */
public class SearchOperation {
    final DocumentCollector callback;
    final Query query;
    final DatabaseServiceBase database;

    public SearchOperation(Query query, String databaseName, ProgressListener listener) {
        super();
        this.callback = DocumentCollector.createForListener(listener);
        this.query = query;
        // If no database is registered under the name, this is null and execute fails with an
        // exception.
        database = (DatabaseServiceBase)PfamDatabaseRegistry.getInstance().getDatabase(databaseName);
    }

    public SearchOperation(Object[] values, DocumentField field, Condition condition, String databaseName, ProgressListener listener) {
        this(new OperationQuery(values, field, condition), databaseName, listener);
    }

    /**
     * Performs the actual operation.  Shows certain error messages to the user (an "Operation unavailable" dialog if the
     * Pfam database in question is not set up, and an "Operation Could Not Complete" dialog if the database is corrupt)
     * @return false if the operation did not complete.  Callers should typically report no
     * results when false is returned.  True indicates normal completion of the operation
     * @throws DocumentOperationException if the database service reported an error.
     */
    public boolean execute() throws DocumentOperationException {
        try {
            // No URNs are passed, so the search is not limited to existing documents.
            database.search(query, callback, new URN[0]);
            return true;
        }
        catch (FileNotFoundException e) {
            Dialogs.showMessageDialog("This operation is unavailable because it requires the presence of the Pfam " +
                    "database "+database.getDatabaseName()+".  You can set up this file from the Pfam service.", "Operation " +
                    "unavailable", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
            return false;
        }
        catch (ProgressInputStream.ProgressInterruptedIOException e) {
            return false;
        }
        catch(DatabaseServiceException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
        catch (Exception e) {    //if it's not a DatabaseServiceException, there was something wrong with the file, not the service's query, so the operation could not complete.
            Dialogs.showMessageDialog("This operation could not complete because it requires the Pfam " +
                    "database "+database.getDatabaseName()+". This database is corrupt or incomplete.  You will need to download it again.",
                    "Operation Could Not Complete", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
            return false;
        }
    }

    /**
     * Return the results retrieved from the query.
     * @return Returns the results retrieved from the query.
     */
    public List<AnnotatedPluginDocument> getResults() {
        // Contains any documents gathered before a failed or cancelled search.
        return callback.getDocuments();
    }
}
