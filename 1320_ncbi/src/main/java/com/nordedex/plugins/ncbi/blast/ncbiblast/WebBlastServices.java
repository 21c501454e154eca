/*
 * Keeps the user's list of BLAST databases for a web BLAST service, saves it as an XML file in the
 * plugin's user directory, and exposes one set of child search services through a
 * GeneiousServiceListener. Subclasses supply the remote URL, the data file name, XML reading and
 * writing, and whether all queries can be submitted at once. Each change to the list saves the
 * file and rebuilds the child services from scratch, using a NcbiBlastSearchService bound to this
 * instance to create them. initialize must run before any change, because it sets the listener
 * that rebuilding reports to.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.privateApi.plugin.BlastDatabase;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastSequenceSearchService;
import com.nordedex.plugins.ncbi.blast.BlastDatabaseStore;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public abstract class WebBlastServices extends SequenceDatabaseSuperService {

    protected GeneiousServiceListener listener;
    protected java.util.List<BlastProgram> programs;
    protected List<BlastDatabase> databases = new ArrayList<BlastDatabase>();
    protected File userDirectory;

    public String getServiceUrl() {
        return appendSlash(getRemoteUrl());
    }
    protected static String appendSlash(String url) {
        // adds a slash to the end of the URL unless it already ends with one.
        return url + (url.endsWith("/") ? "" : "/");
    }

    protected abstract String getRemoteUrl();

    /**
     * Decides how NcbiBlastSearchService.runSearch splits queries, and is passed to
     * NcbiJobSubmitter.prepareSubmission before each job in BlastJobRunner.
     */
    public abstract boolean supportsAllAtOnce();

    protected abstract java.util.List<BlastDatabase> loadDatabases();


    /**
     * Databases are loaded in the constructor, so subclass getDataFileName and readDatabases run
     * before the subclass's own field initializers and must not depend on them.
     */
    public WebBlastServices(File pluginUserDirectory) {
        this.programs = BlastProgram.getPrograms();
        this.userDirectory = pluginUserDirectory;
        reloadDatabases();
    }

    @Override
    public void initialize(GeneiousServiceListener listener) {
        this.listener = listener;
        // Reloading picks up any change to the file since construction. Child services are built
        // only when at least one database exists.
        reloadDatabases();
        if(databases.size() != 0) {
            refreshChildServices();
        }
    }

    public void reloadDatabases() {
        // The list is cleared first, so after a missing or unreadable file only readDatabases
        // decides what it holds.
        this.databases.clear();
        Element newDatabasesElement = null;
        File userDataFile = new File(userDirectory, getDataFileName());
        if (FileUtilities.exists(userDataFile)) {
            SAXBuilder builder = new SAXBuilder();
            try {
                newDatabasesElement = builder.build(userDataFile).detachRootElement();
            } catch (JDOMException e) {
                Logs.warning("DataFile is corrupt or our parser fails");
            } catch (IOException e) {
                Logs.warning("Couldn't read from file while trying to create NCBI databases: " + userDataFile.getAbsolutePath());
            }
        }
        // readDatabases receives null when the file is absent, corrupt or unreadable, and must
        // handle that case.
        readDatabases(newDatabasesElement);
    }

    protected abstract void readDatabases(Element databasesElement);

    protected abstract String getDataFileName();

    public java.util.List<BlastDatabase> getDatabases() {
        // Callers get a copy, and changing it has no effect until it is passed to setDatabases.
        return new ArrayList<BlastDatabase>(databases);
    }

    public void setDatabases(java.util.List<BlastDatabase> newDatabases) {
        databases = new ArrayList<BlastDatabase>(newDatabases);
        saveDatabases();
        refreshChildServices();
    }

    private BlastDatabaseStore childServiceCreator = new NcbiBlastSearchService(this);

    protected void refreshChildServices() {
        // All current child services are reported removed first; then one set is created for the
        // whole current list and each service is reported added.
        for(GeneiousService g : getChildServices()) {
            listener.childServiceRemoved(g);
        }
        if(TestGeneious.isRunningTest()) {
            Logs.info("Should run runnable in a moment to create childServices for " + databases.size() + " databases.\n" +
                    "If it doesn't then put a sleep after initialization, so that it has the chance to finish initialization.");
        }
        Utils.b(() -> {
            // databases and programs are read from the fields when the lambda runs, not when it is
            // created.
            java.util.List<GeneiousService> childServices = childServiceCreator.createChildServices(databases, programs);
            for (GeneiousService g1 : childServices) {
                listener.childServiceAdded(g1);
            }
            if(TestGeneious.isRunningTest()) {
                Logs.info("Initialized child services: " + StringUtilities.humanJoin(childServices.stream().map(GeneiousService::getUniqueID).collect(Collectors.toList())) + "\n");
            }
        });
    }

    public void saveDatabases() {
        File userDataFile = new File(userDirectory, getDataFileName());

        Element newDatabasesElement = databasesToXml(databases);
        XMLOutputter output = new XMLOutputter(Format.getPrettyFormat());
        try {
            // Pretty-printed XML replaces the whole file each time.
            FileOutputStream mOut = new FileOutputStream(userDataFile);
            output.output(newDatabasesElement, mOut);
            mOut.close();
        } catch (IOException e) {
            // An IOException is not thrown; it is passed, with a message naming the user
            // directory, to ErrorUtilities.a.
            ErrorUtilities.a("Geneious cannot write to your user folder.  Please check that you have given Geneious write access to " +
                    userDirectory.getAbsolutePath(), e);
        }
    }

    protected abstract Element databasesToXml(java.util.List<BlastDatabase> mDatabases);

    public void addDatabase(AnnotatedPluginDocument[] documents, String name, Options options, ProgressListener progress)
            throws DatabaseServiceException {
        progress.setMessage("Checking database name");
        // Only the exact empty string is rejected here; duplicate and program-name checks come
        // from validateDatabaseName.
        if (name.equals("")) {
            throw new DatabaseServiceException("Database name must not be empty", false);
        }
        if(options instanceof NcbiAddDatabaseOptions) {

            String errorMessage = validateDatabaseName(name, databases);
            if (errorMessage != null) {
                throw new DatabaseServiceException(errorMessage, false);
            }

            BlastDatabase dbToAdd = (((NcbiAddDatabaseOptions) options).createDatabase(name));
            // A fresh list is built before adding, so any earlier list object held elsewhere keeps
            // its old contents.
            databases = new ArrayList<BlastDatabase>(databases);
            databases.add(dbToAdd);
            progress.setMessage("Adding database");
            refreshChildServices();
            saveDatabases();
        } else {
            // Any options type other than NcbiAddDatabaseOptions throws IllegalStateException
            // instead of DatabaseServiceException.
            throw new IllegalStateException("Options should be an instance of NcbiAddDatabaseOptions");
        }
    }

    public void removeDatabase(String uniqueId, ProgressListener progress) throws DatabaseServiceException {
        progress.setIndeterminateProgress();

        BlastSequenceSearchService toRemove = null;
        // If several child services share the unique id, the last one found is the one removed.
        for (GeneiousService s : getChildServices()) {
            if (s instanceof BlastSequenceSearchService) {
                if (s.getUniqueID().equals(uniqueId)) {
                    toRemove = (BlastSequenceSearchService) s;
                }
            }
        }
        if (toRemove != null) {
            // The child's database is removed from the list by equals, and then the child services
            // are rebuilt and the file saved.
            databases.remove(toRemove.getDatabase());
            refreshChildServices();
            saveDatabases();
        } else {
            throw new DatabaseServiceException("Database not found", false);
        }
    }

    /**
     * Returns an error message, or null when the name is free. Matching is exact and
     * case-sensitive, first against existing database names and then against every program name.
     */
    public static String validateDatabaseName(String name, java.util.List<BlastDatabase> currentDatabases) {
        for (BlastDatabase databaseToCheck : currentDatabases) {
            if (databaseToCheck.databaseName.equals(name)) {
                return "There is already a database called " + name;
            }
        }

        for(BlastProgram program : BlastProgram.getPrograms()) {
            if(name.equals(program.programName)) {
                return "Cannot name a database after a program";
            }
        }
        return null;
    }

    public boolean supportsAddingDatabasesFromDocumentsOrFiles() {
        return false;
    }

    /**
     * NcbiBlastSearchService.runSearch calls this at the start of every search, before any query
     * is submitted.
     */
    public void prepareSearch() {
        // Do nothing, may be overridden if necessary
    }

    public Options getAddDatabaseOptions(DatabaseService.SequenceSearchQueryType databaseType) {
        // The same NcbiAddDatabaseOptions type is returned whatever the query type.
        return new NcbiAddDatabaseOptions();
    }

    public abstract String getPluginName();
}
