/*
 * Base for a web BLAST service that keeps a list of BLAST databases, saves that list as an XML
 * file in the user directory, and offers one child search service per database. Subclasses supply
 * the URL, availability, default databases and the XML form, through parseDatabases and
 * databasesToXml. The constructor loads the list, but child services are announced only once
 * initialize has stored the listener. After that, each change made through setDatabases,
 * addDatabase or removeDatabase rebuilds the children and rewrites the file.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.BlastLogger;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ncbi.blast.AbstractBlastService;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastSequenceSearchService;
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
    // May be null initially: set when initialize is called
    protected GeneiousServiceListener listener;
    protected List<BlastProgram> programs;

    /**
     * The Blast databases supported by this service.
     */
    protected List<BlastDatabase> databases = new ArrayList<BlastDatabase>();
    protected File userDirectory;

    /**
     * Builds the child services from the current database and program lists each time
     * recreateChildServices runs.
     */
    private AbstractBlastService childServiceCreator = new ServiceTask(this);
    
    
    /**
     * @return The base URL, ending in a slash
     */
    public String getUrl() {
        // A slash is added only when missing: a base ending in abc gives abc/, and one already
        // ending in abc/ is returned unchanged.
        return addTrailingSlash(getBaseUrl());
    }

    protected static String addTrailingSlash(String url) {
        return url + (url.endsWith("/") ? "" : "/");
    }

    /**
     * @return The base URL
     */
    protected abstract String getBaseUrl();

    public abstract boolean isAvailable();

    /**
     * @return The default databases of this service.
     */
    protected abstract List<BlastDatabase> getDefaultDatabases();

    public WebBlastServices(File userDir) {
        programs = BlastProgram.getPrograms();
        userDirectory = userDir;
        loadDatabases();
    }

    /**
     * Reloads the list from the file before announcing children; an empty list creates no child
     * services.
     */
    public void initialize(GeneiousServiceListener listener){
        this.listener = listener;
        loadDatabases();
        if(databases.size() != 0){
            recreateChildServices();
        }
    }
    
    /**
     * Clears the list first, so parseDatabases starts from empty. A missing, unreadable or
     * malformed file leaves dbs null (the last two cases after logging), and parseDatabases then
     * receives null.
     */
    public void loadDatabases(){
        this.databases.clear();
        Element dbs = null;
        File databaseFile = new File(userDirectory, getDataFileName());
        if(databaseFile.exists()){

            SAXBuilder builder = new SAXBuilder();
            // The data file needs no external entities
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            try {
                dbs = builder.build(databaseFile).detachRootElement();
            } catch (JDOMException e) {
                BlastLogger.error("DataFile is corrupt or our parser fails");
            } catch (IOException e) {
                BlastLogger.error("Couldn't read from file while trying to create NCBI databases: " + databaseFile.getAbsolutePath());
            }

        }
        parseDatabases(dbs);

    }

    /**
     * @param dbs the root element of an XML document persisted by a previous call to {@link #databasesToXml(java.util.List)}, possibly null 
     */
    protected abstract void parseDatabases(Element dbs);

    /**
     * @return The filename where the data for this service will be persisted in the user directory
     */
    protected abstract String getDataFileName();

    public List<BlastDatabase> getDatabases(){
        // Returns a copy, so callers can change it without touching this service; setDatabases
        // also takes a copy of what it is given.
        return new ArrayList<BlastDatabase>(databases);
    }

    public void setDatabases(List<BlastDatabase> databases) {
        this.databases = new ArrayList<BlastDatabase>(databases);
        saveDatabases();
        recreateChildServices();
    }

    /**
     * Relies on listener being non-null, as set by initialize. It tells the listener to drop every
     * current child, then builds and announces the new children in a task passed to
     * Utils.runLater. That task reads the databases field when it runs, not when it is queued.
     */
    protected void recreateChildServices() {
        // Remove all old child services first
        for(GeneiousService service: getChildServices()){
            listener.childServiceRemoved(service);
        }

        if(TestGeneious.isRunningTest()) {
            BlastLogger.info("Should run runnable in a moment to create childServices for " + databases.size() + " databases.\nIf it doesn't then put a sleep after initialization, so that it has the chance to finish initialization.");
        }

        Utils.runLater(() -> {
            List<? extends GeneiousService> services = childServiceCreator.createServices(databases, programs);
            
            for (GeneiousService service : services) {
                listener.childServiceAdded(service);
            }

            if(TestGeneious.isRunningTest()) {
                BlastLogger.info("Initialized child services: " + StringUtilities.humanJoin(services.stream().map(GeneiousService::getUniqueID).collect(Collectors.toList())) + "\n");
            }
        });
    }

    /**
     * Overwrites the data file with the pretty-printed XML from databasesToXml. A write failure is
     * reported to the user through ErrorUtilities, and the in-memory list is left unchanged.
     */
    public void saveDatabases(){
        File databaseFile = new File(userDirectory, getDataFileName());
        Element results = databasesToXml(databases);
        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
        try{
            FileOutputStream fo = new FileOutputStream(databaseFile);
            outputter.output(results, fo);
            fo.close();
        }catch(IOException e){
            ErrorUtilities.reportError("Geneious cannot write to your user folder.  Please check that you have given Geneious write access to " + userDirectory.getAbsolutePath(), e);
        }
    }

    /**
     * @param databases databases available in the service
     * @return an XML element representing the given databases
     */
    protected abstract Element databasesToXml(List<BlastDatabase> databases);


    /**
     * Does nothing by default.
     */
    public void onUpdate() {
        //do nothing
    }

    /**
     * @return a human-readable name for the service
     */
    public abstract String getServiceName();

    public Options getAddDatabaseOptions(DatabaseService.SequenceSearchQueryType type) {
        return new NcbiAddDatabaseOptions();
    }

    @Override
    public boolean supportsAddingDatabasesFromDocumentsOrFiles() {
        return false;
    }

    
    /**
     * Rejects an empty name first, then a name that validateDatabaseName refuses, each with a
     * DatabaseServiceException; only NcbiAddDatabaseOptions can create the database, and any other
     * options type throws IllegalStateException. The new database goes into a fresh copy of the
     * list, and child services are rebuilt before the file is saved.
     */
    public void addDatabase(AnnotatedPluginDocument[] documents, String name, Options options, ProgressListener progressListener) throws DatabaseServiceException {
        progressListener.setMessage("Checking database name");

        if(name.equals("")) {
            throw new DatabaseServiceException("Database name must not be empty", false);
        }


        if(options instanceof NcbiAddDatabaseOptions) { 
            String error = validateDatabaseName(name, databases);
            if(error != null) {
                throw new DatabaseServiceException(error, false);
            }
            BlastDatabase newDatabase = ((NcbiAddDatabaseOptions) options).createDatabase(name);
            this.databases = new ArrayList<BlastDatabase>(databases);
            databases.add(newDatabase);
            progressListener.setMessage("Adding database");
            recreateChildServices();
            saveDatabases();
        } else {
            throw new IllegalStateException("Options should be an instance of NcbiAddDatabaseOptions");
        }
    }

    
    public void removeDatabase(String id, ProgressListener progressListener) throws DatabaseServiceException {
        progressListener.setIndeterminateProgress();
        BlastSequenceSearchService service = null;
        for(GeneiousService childService : getChildServices()) {
            // Matches on the child's unique id, not the database name; if several children match,
            // the last one found is used.
            if(childService instanceof BlastSequenceSearchService && childService.getUniqueID().equals(id)) {
                service = (BlastSequenceSearchService)childService;
            }
        }
        if(service != null) {
            // Removes that child's database from the list in place, using equals to find it.
            this.databases.remove(service.getDatabase());
            recreateChildServices();
            saveDatabases();
        }
        else {
            throw new DatabaseServiceException("Database not found", false);
        }
    }

    /**
     * @param name The database name supplied by the user to be added to a service
     * @param existingDatabases Existing databases to check for clashes
     * @return null if the given database name is OK, or an error string that can be shown to the user.
     */
    public static String validateDatabaseName(String name, List<BlastDatabase> existingDatabases) {
        // Both checks use exact, case-sensitive equals, so a name that differs from an existing
        // one only in case passes. The database check runs first, so a name that clashes with both
        // a database and a program reports the duplicate database.
        for (BlastDatabase databaseInfo : existingDatabases) {
            if(databaseInfo.databaseName.equals(name)) {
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
}
