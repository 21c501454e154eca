package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Base class for services that manage sequence databases.
 */
public abstract class SequenceDatabaseSuperService extends GeneiousService {

    /**
     * Lets geneious know whether the service supports adding a particular type of database
     *
     * @param dbType type of database
     * @return true means you do support adding this database type
     */
    public boolean supportsModifyingDatabases(DatabaseService.SequenceSearchQueryType dbType) {
        // By default no database type can be added. Subclasses override this to opt in.
        return false;
    }

    /**
     * Should add this database to the search service.
     *
     * @param dbFile        The database file.
     * @param databaseName  The user-friendly name of the database that will be shown in the UI
     * @param options       user options specific to this database/DatabaseService implementation
     * @param progress      to indicate addition progress (this can take some time)
     * @param sourceDbType  the expected sequence type of the source data (nucleotide/protein)
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException
     *          if there is an error during database addition
     */
    public void addDatabase(File dbFile, String databaseName, Options options, ProgressListener progress,
                             DatabaseService.SequenceSearchQueryType sourceDbType) throws DatabaseServiceException {
        // Subclasses that return true from supportsModifyingDatabases must override this.
        throw new UnsupportedOperationException("This service does not support adding databases");
    }

    public void addDatabase(AnnotatedPluginDocument[] docs, String databaseName, Options options,
                            ProgressListener progress) throws DatabaseServiceException {
        throw new UnsupportedOperationException("This service does not support adding databases");
    }

    /**
     * Should remove the database from the service
     *
     * @param databaseId the identifier of a database to be removed
     */
    public void removeDatabase(String databaseId) throws DatabaseServiceException {
        throw new UnsupportedOperationException("This service does not support removing databases");
    }

    /**
     * Should remove the database from the service.
     * The default implementation simply calls {@link #removeDatabase(String)}.
     * Subclasses can override this method to enable reporting of progress and cancellation while deleting.
     *
     * @param databaseId
     * @param progress
     * @throws DatabaseServiceException
     */
    public void removeDatabase(String databaseId, ProgressListener progress) throws DatabaseServiceException {
        // Ignores progress, so cancellation is not seen unless a subclass overrides this.
        removeDatabase(databaseId);
    }

    /**
     * @param resourceType the type of database to be added
     * @return the options to display
     */
    public Options getAddDatabaseOptions(DatabaseService.SequenceSearchQueryType resourceType) {
        // Returns null by default, meaning there are no options to display.
        return null;
    }

    /**
     * @return whether the Service is set up to be enabled by default
     */
    public boolean isSetUp() {
        // Doesn't need set up by default
        return true;
    }

    /**
     * @return Options that should be displayed in order to set up this service
     */
    public Options getSetupOptions() {
        // A service that overrides isSetUp to return false must also override this, or callers get
        // an IllegalStateException.
        if(isSetUp()) {
            return null;
        }
        throw new IllegalStateException("This service is not set up but it doesn't provide options for setting it up!");
    }

    /**
     * Should configure the DatabaseService instance for first use.
     *
     * @param optionsForSetup       this will be the Options returned from the {@link #getSetupOptions()} method, but with the user-supplied
     *                            values entered
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException
     *          if there is an error during setup
     */
    public void applySetupOptions(Options optionsForSetup, ProgressListener progress) throws DatabaseServiceException {
        // This is reached only for services that need setup, and they must override it.
        throw new UnsupportedOperationException("This service doesn't support setup options");
    }

    /**
     * @return the list of file extensions that the add/remove methods can deal with.
     *         Return an empty list if adding databases not supported
     */
    public List<String> getDatabaseFileFormatExtensions() {
        return Collections.emptyList();
    }

    /**
     * @return true i.e. indicates that the Service supports adding databases
     */
    public boolean supportsAddingDatabasesFromDocumentsOrFiles() {
        // Returns true even though the default add methods throw, so subclasses that cannot add
        // must override this.
        return true;
    }

    /**
     * @return null
     */
    @Override
    public String getServiceTreeLabel(boolean expanded, boolean showAdditionalInformation) {
        return null;
    }

    /**
     * @return whether this service and its children should show up in the service tree
     */
    @Override
    public boolean showInServiceTree() {
        return false;
    }

    /**
     * @return an empty list
     */
    @Override
    public List<GeneiousAction> getActionsEnabledWhenServiceSelected() {
        return Collections.emptyList();
    }

    @Override
    public final GeneiousPreferences getPreferences() {
        // This is final and null, so these services never provide a preferences page.
        return null;
    }
}
