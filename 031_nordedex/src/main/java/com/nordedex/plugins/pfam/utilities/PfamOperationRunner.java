/*
 * Runs a query against the local Pfam database that the registry holds for an accession, with
 * matches gathered by a collector tied to the caller's progress listener. Callers call run first,
 * then read the gathered documents with getResults. run returns false after handling a missing
 * file, a cancelled read or any other failure, and rethrows only database service errors.
 */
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
import com.nordedex.plugins.pfam.localpfam.LocalPfamDatabase;
import com.nordedex.plugins.pfam.localpfam.LocalPfamRegistry;

import java.io.FileNotFoundException;
import java.util.List;

import jebl.util.ProgressListener;

public class PfamOperationRunner
{
    final DocumentCollector collector;
    final Query query;
    final LocalPfamDatabase database;
    public PfamOperationRunner(Object[] values, DocumentField field, Condition condition, String accession, ProgressListener progress)
    {
        // The values, field and condition are wrapped into one query, so both constructors end up
        // on the same path.
        this(new OperationQuery(values, field, condition), accession, progress);
    }
    public PfamOperationRunner(Query query, String accession, ProgressListener progress)
    {
        this.collector = DocumentCollector.createCallback(progress);
        this.query = query;
        // The database is looked up once here, so run always searches the database that the
        // accession named at construction.
        this.database = (LocalPfamDatabase)LocalPfamRegistry.getInstance().getDatabase(accession);
    }

    public boolean run() throws DocumentOperationException
    {
        try{
            // Matches are fed to the collector while the search runs, not returned from this call.
            database.search(query, collector, new URN[0]);
        }
        catch (FileNotFoundException io) {
            Dialogs.showMessageDialog("This operation is unavailable because it requires the presence of the Pfam database " + database.getName() + ".  You can set up this file from the Pfam service.",
                    "Operation unavailable", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
            return false;
        }
        catch (ProgressInputStream.ProgressInterruptedIOException e)
        {
            return false;//the search was canceled, so we just quit
        }
        catch (DatabaseServiceException e)
        {
            // Database service errors are rethrown wrapped instead of shown in a dialog, so the
            // caller decides how to report them.
            throw new DocumentOperationException(e.getMessage(),e);
        }
        catch (Exception e)
        {
            // Any other failure is taken to mean that the database files are damaged or
            // incomplete.
            Dialogs.showMessageDialog(
                    "This operation could not complete because it requires the Pfam database " + database.getName() + ". This database is corrupt or incomplete.  You will need to download it again.",
                    "Operation Could Not Complete", GuiUtilities.getMainFrame(),   Dialogs.DialogIcon.INFORMATION);
            return false;
        }
        return true;
    }
    public List<AnnotatedPluginDocument> getResults(){return collector.getDocuments();}

}
