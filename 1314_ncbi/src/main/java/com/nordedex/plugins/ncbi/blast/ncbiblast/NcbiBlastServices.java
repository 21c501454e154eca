/*
 * Keeps the list of NCBI BLAST databases for a parent sequence search service, stores it as XML in
 * a data folder, and publishes child search services built from those databases and the BLAST
 * programs. The list is read from NCBIDatabases.xml in the constructor and read again in
 * initialize. When that file is missing or unreadable, a built-in default list is used. Changes
 * made through setDatabases, addDatabase or removeDatabase update the in-memory list, save it and
 * rebuild the children. Existing children are removed at once and the new ones are added later on
 * a deferred runnable. Static fields hold the database location, its preference and a flag that
 * chooses between the default location and the preference value.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.plugins.ncbi.NCBIPlugin;
import com.nordedex.plugins.ncbi.NCBIServices;
import com.nordedex.plugins.ncbi.NcbiUrls;
import com.nordedex.plugins.ncbi.blast.AbstractBlastService;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastSequenceSearchService;
import com.nordedex.plugins.ncbi.blast.DatabaseHolder;
import com.nordedex.utilities.ThreadUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import unnamed.Logger;

public class NcbiBlastServices extends SequenceDatabaseSuperService implements DatabaseHolder {

    /**
     * Set only in initialize. updateChildServices calls it for every child it removes or adds, so
     * changing databases before initialize fails with a NullPointerException as soon as there is a
     * child to remove or add.
     */
    private GeneiousServiceListener serviceListener;
    /**
     * Filled once in the constructor and passed, together with the database list, to the child
     * service factory each time the children are rebuilt.
     */
    private List<BlastProgram> programs;
    /**
     * The working list that every load, add and remove acts on. loadDatabases may replace it with
     * a fresh default list, so code must not keep a reference to it.
     */
    private List<BlastDatabase> databases = new ArrayList<BlastDatabase>();
    /**
     * The folder that holds NCBIDatabases.xml for both saving and loading.
     */
    private File dataFolder;

    @Override
    public void initialize(GeneiousServiceListener serviceListener) {
        this.serviceListener = serviceListener;
        // Reloads from disk even though the constructor already loaded, so in-memory changes that
        // were not saved are discarded here.
        loadDatabases();
        // With an empty list no children are published and none are removed.
        if(this.databases.size() != 0) {
            updateChildServices();
        }
    }

    @Override
    public List<BlastDatabase> getDatabases() {
        // Returns a copy, so callers cannot change the working list without going through
        // setDatabases.
        return new ArrayList<BlastDatabase>(databases);
    }

    @Override
    public void setDatabases(List<BlastDatabase> databases) {
        // Copies the caller's list so later changes to it do not leak in, then saves before the
        // children are rebuilt.
        this.databases = new ArrayList<BlastDatabase>(databases);
        saveDatabases();
        updateChildServices();
    }

    /**
     * Static initializers run in textual order, so this must stay above
     * databaseLocationPreference, whose initializer reads it through getDefaultDatabaseLocation;
     * otherwise the preference default would be null.
     */
    public static String defaultDatabaseLocation = NcbiUrls.getDefaultLocation();
    public static final GeneiousPreferences.GeneiousStringPreference databaseLocationPreference = new GeneiousPreferences.GeneiousStringPreference("NcbiBlastDatabaseLocation2","BLAST Database Location:",getDefaultDatabaseLocation());
    /**
     * Splits on single spaces, so two spaces in a row yield an empty entry.
     */
    public static List<String> programNames = Arrays.asList(NcbiUrls.getProgramNames().split(" "));
    /**
     * When true, getDatabaseLocation ignores the preference and returns the default location.
     */
    public static boolean useDefaultDatabaseLocation = true;

    /**
     * Instance field initializers, including childServiceFactory, run before this body, so the
     * factory gets this before dataFolder and the database list are set.
     */
    public NcbiBlastServices(File baseFolder) {
        this.dataFolder = baseFolder;
        loadDatabases();
        programs = BlastProgram.getPrograms();
    }

    public boolean supportsAddingDatabasesFromDocumentsOrFiles() {
        return false;
    }

    public String getServiceTreeLabel(boolean isFavorite, boolean isMyServicesNode) {
        return getName();
    }

    public void updateChildServices() {
        // Removes the current children right away, while the replacements arrive only when the
        // runnable runs, so for a short time the service has no children.
        for (GeneiousService childService : getChildServices()) {
            serviceListener.childServiceRemoved(childService);
        }
        if(TestGeneious.isRunningTest()) {
            Logger.info("Should run runnable in a moment to create childServices for " + databases.size() + " databases.\n" +
                    "If it doesn't then put a sleep after initialization, so that it has the chance to finish initialization.");
        }
        // The runnable reads databases and programs when it runs, not when it is scheduled, so any
        // change made in between is reflected in the children it creates.
        ThreadUtilities.runLater(new Runnable() {

            @Override
            public void run() {
                if(TestGeneious.isRunningTest()) {
                    Logger.info("running the runnable for " + databases.size() + " databases now.");
                }
                for (GeneiousService service : childServiceFactory.createServices(databases, programs)) {
                    if(TestGeneious.isRunningTest()) {
                        Logger.info(service.getName());
                    }
                    serviceListener.childServiceAdded(service);
                }
            }
        });
    }

    @Override
    public String getName() {
        return "NCBI";
    }

    @Override
    public String getDescription() {
        return "The NCBI BLAST databases";
    }

    public String getHelp() {
        return "NCBI Blast allows you to perform BLAST searches against several NCBI databases. <br><br> " +
                "Select the desired program in the Services panel, then select the BLAST database to be used and enter a query " +
                "sequence, accession number or gi number.<br><br>The BLAST (Basic Local Alignment Search Tool) family of programs searches " +
                "similar sequences in a database by identifying regions of high similarity, i.e. high-scoring local alignments, " +
                "between the query sequence and sequences from the database. <br><br>BLAST was developed by the National Center for " +
                "Biotechnology Information (NCBI)";
    }

    @Override
    public String getUniqueID() {
        return "NCBI_BLAST";
    }

    public Icons getIcons() {
        return NCBIPlugin.getPluginIcons();
    }

    private AbstractBlastService childServiceFactory = new NcbiBlastChildServiceFactory(this);


    /**
     * Builds new instances on each call, so callers may change the returned list. The insertion
     * order below, not the declaration order, sets the default order; for example refseq_protein
     * comes before swissprot.
     */
    public static List<BlastDatabase> getDefaultDatabases() {
        BlastDatabase nr = new BlastDatabase("nr", "nr", true, true,
                "GenBank+EMBL+DDBJ+PDB+RefSeq or GenBank+PDB+SwissProt+PIR+PRF");
        BlastDatabase month = new BlastDatabase("Month", "month", true, true,
                "New or revised in the last 30 days");
        BlastDatabase swissprot = new BlastDatabase("UniProtKB/Swiss-Prot", "swissprot", true, false,
                "Non-redundant UniProtKB/SwissProt sequences");
        BlastDatabase refseqProtein = new BlastDatabase("Reference Proteins (refseq_protein)", "refseq_protein", true, false,
                "NCBI Protein Reference Sequences");
        BlastDatabase envNR = new BlastDatabase("Metagenomic Proteins (env_nr)", "env_nr", true, false,
               "Proteins from WGS metagenomic projects");
        BlastDatabase pdb = new BlastDatabase("Protein Data Bank (pdb)", "pdb", true, true,
                "Sequences derived from PDB structures");
        BlastDatabase pat = new BlastDatabase("Patented Protein Sequences (pat)", "pat", true, true,
               "From Patent division of GenBank");
        BlastDatabase refSeqGenomic = new BlastDatabase("NCBI Reference Genomic Sequences (refseq_genomic)", "refseq_genomic", false, true, "");
        BlastDatabase est = new BlastDatabase("Expressed sequence tags (est)", "est", false, true, "GenBank+EMBL+DDBJ EST Divisions");
        BlastDatabase estHuman = new BlastDatabase("EST Human", "est_human", false, true, "Human expressed sequence tags");
        BlastDatabase estMouse = new BlastDatabase("EST Mouse", "est_mouse", false, true, "Mouse expressed sequence tags");
        BlastDatabase estOthers = new BlastDatabase("EST Others", "est_others", false, true, "Non-Mouse, non-Human expressed sequence tags");
        BlastDatabase gss = new BlastDatabase("Genomic Survey Sequences (gss)", "gss", false, true, "");
        BlastDatabase htgs = new BlastDatabase("High Throughput Genomic Sequences (htgs)", "htgs", false, true, "");
        BlastDatabase stss = new BlastDatabase("Sequence Tagged Sites (dbsts)", "dbsts", false, true, "GenBank+EMBL+DDBJ STS Divisions");
        BlastDatabase chromosome = new BlastDatabase("NCBI Genomes (chromosome)", "chromosome", false, true, "");
        BlastDatabase wgs = new BlastDatabase("Whole Genome Shotgun Contigs (wgs)", "wgs", false, true, "");
        BlastDatabase envNT = new BlastDatabase("Environmental samples (env_nt)", "env_nt", false, true, "");
        List<BlastDatabase> databases = new ArrayList<BlastDatabase>();
        databases.add(nr);
        databases.add(month);
        databases.add(refseqProtein);
        databases.add(swissprot);
        databases.add(envNR);
        databases.add(pdb);
        databases.add(pat);
        databases.add(refSeqGenomic);
        databases.add(est);
        databases.add(estHuman);
        databases.add(estMouse);
        databases.add(estOthers);
        databases.add(gss);
        databases.add(htgs);
        databases.add(stss);
        databases.add(chromosome);
        databases.add(wgs);
        databases.add(envNT);
        return databases;
    }

    public void saveDatabases() {
        // Each save overwrites the whole file with the current list.
        File dbFile = new File(dataFolder, "NCBIDatabases.xml");

        Element root = new Element("BlastDatabases");
        for (BlastDatabase database : databases) {
            root.addContent(database.toXML());
        }
        XMLOutputter out = new XMLOutputter(org.jdom.output.Format.getPrettyFormat());
        FileOutputStream fileOutputStream;
        try {
            fileOutputStream = new FileOutputStream(dbFile);
            out.output(root, fileOutputStream);
            fileOutputStream.close();
        } catch (IOException e) {
            // The failure is reported and not rethrown, so the in-memory list stays changed while
            // the file keeps its old contents.
            ErrorReporter.report("Geneious cannot write to your user folder.  " +
                    "Please check that you have given Geneious write access to "+dataFolder.getAbsolutePath(), e);
        }
    }

    @Override
    public void loadDatabases() {
        // Cleared first because validation below checks each entry against the entries already
        // accepted in this list.
        databases.clear();

        Element root = null;
        File databasesFile = new File(dataFolder, "NCBIDatabases.xml");
        if(databasesFile.exists()) {
            SAXBuilder jdomBuilder = new SAXBuilder();
            try {
                Document jdomDoc = jdomBuilder.build(databasesFile);
                root = jdomDoc.detachRootElement();
            } catch (JDOMException e) {
                // A parse or read failure leaves root null, so the defaults are used just as when
                // the file does not exist.
                Logger.info("DataFile is corrupt or our parser fails");
            } catch (IOException e) {
                Logger.info("Couldn't read from file while trying to create NCBI databases: "+ databasesFile.getAbsolutePath());
            }
        }
        List<BlastDatabase> defaultDatabases = getDefaultDatabases();
        if (root!=null) {
            for (Object o : root.getChildren("BlastDatabase")) {
                Element element = (Element)o;
                BlastDatabase database = new BlastDatabase(element);
                // Checks against the entries accepted so far, so with two entries named "nr" in
                // the file the first is kept and the second is skipped. Entries named after a
                // BLAST program are skipped as well.
                String nameValidationResult = validateDatabaseName(database.name, databases);
                if(nameValidationResult == null) {
                    databases.add(database);
                } else {
                    Logger.warning("Ignoring database with invalid name: " + nameValidationResult);
                }
            }

            // When the parsed list equals the defaults entry by entry, the freshly built default
            // objects replace the parsed ones.
            if(databases.equals(defaultDatabases)) {
                // The user hasn't changed the default list.
                databases = defaultDatabases;
            }
        } else {
            // Reached when the file is missing, cannot be parsed or cannot be read.
            databases = defaultDatabases;
            Logger.info("Using default databases because root == null (data file doesn't exist yet, happens on a clean install or from tests). But shouldn't be empty!");
        }
        if(TestGeneious.isRunningTest()) {
            StringBuilder sb = new StringBuilder();
            // Logs the names of the default list, not of the list that was loaded.
            for (BlastDatabase d : defaultDatabases) {
                sb.append(d.name).append(", ");
            }
            // Removes only the last comma and keeps the space after it, so "nr, month, " becomes
            // "nr, month ". The default list is never empty, so lastIndexOf never returns -1 here.
            sb.deleteCharAt(sb.lastIndexOf(","));
            Logger.info("Databases: " + sb.toString());
        }
    }

    public Options getSetupOptions() {
        // The options start from the current working list.
        return new NcbiBlastSetupOptions(databases);
    }

    public void applySetupOptions(Options setupOptions, ProgressListener progressListener) throws DatabaseServiceException {
        if(!(setupOptions instanceof NcbiBlastSetupOptions)) {
            throw new IllegalArgumentException("setupOptions must be an instance of NcbiBlastSetupOptions");
        }
        NcbiBlastSetupOptions ncbiBlastSetupOptions = (NcbiBlastSetupOptions)setupOptions;
        String databaseLocation = ncbiBlastSetupOptions.getDatabaseLocation();
        // A location other than the default is also written to the NCBI service preferences, with
        // the use-default flag set to false. When the location equals the default, those
        // preferences are left as they are.
        if(!getDefaultDatabaseLocation().equals(databaseLocation)) {
            NCBIServices ncbiServices = (NCBIServices) PluginUtilities.getGeneiousService("NCBI");
            ncbiServices.getPreferences().setValue("UseDefaultNcbiBlastDatabaseLocation2", false);
            ncbiServices.getPreferences().setValue("NcbiBlastDatabaseLocation2", databaseLocation);
        }
        // The location is applied before the databases are replaced, and replacing them saves the
        // list and rebuilds the children.
        setDatabaseLocation(databaseLocation);

        setDatabases(ncbiBlastSetupOptions.getDatabases());
    }

    /**
     * Sets the folder in which databases are looked up.
     *
     * @param location folder to search for databases in
     */
    public static void setDatabaseLocation(String location) {
        databaseLocationPreference.setCurrentValue(location);
    }

    /**
     * @return the location currently used to find databases, ending with a slash
     */
    public static String getDatabaseLocation() {
        // Example: a preference value of "/data/blast" is returned as "/data/blast/". A value that
        // already ends in "/" is returned unchanged.
        String database = isUsingDefaultDatabaseLocation() ? getDefaultDatabaseLocation() : databaseLocationPreference.getCurrentValue();
        return withTrailingSlash(database);
    }

    private static String withTrailingSlash(String s) {
        return s + ((s.endsWith("/")) ? "" : "/");
    }

    public static String getDefaultDatabaseLocation() {
        return defaultDatabaseLocation;
    }

    public boolean supportsModifyingDatabases(DatabaseService.SequenceSearchQueryType type) {
        // Compares the slash-terminated current location with the default as stored, and allows
        // changes only when they differ.
        return !getDatabaseLocation().equals(getDefaultDatabaseLocation());
    }

    public Options getAddDatabaseOptions(DatabaseService.SequenceSearchQueryType type) {
        return new NcbiAddDatabaseOptions();
    }

    public void addDatabase(AnnotatedPluginDocument[] documents, String name, Options addDatabaseOptions, ProgressListener progress) throws DatabaseServiceException {
        progress.setMessage("Checking database name");

        // The empty-name check comes before the options type check, so an empty name always gives
        // this message.
        if(name.equals("")) {
            throw new DatabaseServiceException("Database name must not be empty", false);
        }

        if(!(addDatabaseOptions instanceof NcbiAddDatabaseOptions)) {
            throw new IllegalStateException("Options should be an instance of NcbiAddDatabaseOptions");
        }

        // Rejects a name already in the list or equal to a program name, with the message as the
        // exception text.
        String nameValidationMessage = validateDatabaseName(name, databases);
        if(nameValidationMessage != null) {
            throw new DatabaseServiceException(nameValidationMessage, false);
        }

        NcbiAddDatabaseOptions options = (NcbiAddDatabaseOptions) addDatabaseOptions;
        BlastDatabase newDb = options.createDatabase(name);
        // The new database goes at the end of the list. The children are rebuilt before the list
        // is saved.
        databases.add(newDb);
        progress.setMessage("Adding database");
        updateChildServices();
        saveDatabases();
    }

    /**
     * Returns null when the name is acceptable, otherwise a message for the user. Comparisons are
     * exact and case-sensitive. The duplicate check runs first, so a name that is both a duplicate
     * and a program name gets the duplicate message.
     */
    public static String validateDatabaseName(String name, List<BlastDatabase> dbs) {
        for (BlastDatabase existingDb : dbs) {
            if(existingDb.name.equals(name)) {
                return "There is already a database called " +name;
            }
        }
        for (BlastProgram program : BlastProgram.getPrograms()) {
            if(name.equals(program.programName)) {
                return "Cannot name a database after a program";
            }
        }
        return null;
    }

    public void removeDatabase(String databaseID, ProgressListener progress) throws DatabaseServiceException {
        progress.setIndeterminateProgress();
        // Scans every child without stopping, so if several children share the ID, the last one
        // found decides which database is removed.
        List<GeneiousService> children = getChildServices();
        BlastSequenceSearchService childServiceForDatabase = null;
        for (GeneiousService child : children) {
            if(child instanceof BlastSequenceSearchService) {
                if (child.getUniqueID().equals(databaseID)) {
                    childServiceForDatabase = (BlastSequenceSearchService) child;
                }
            }
        }
        if(childServiceForDatabase != null) {
            // Removal uses the database's equals, and only the first matching entry is removed.
            databases.remove(childServiceForDatabase.getDatabase());
            updateChildServices();
            saveDatabases();
        } else {
            throw new DatabaseServiceException("Database not found", false);
        }
    }

    public static boolean isLocationInProgramNames() {
        // getDatabaseLocation already ends with a slash, so the extra call adds nothing. For
        // example, a location "x" becomes "x/" and matches only if programNames holds "x/".
        return programNames.contains(withTrailingSlash(getDatabaseLocation()));
    }

    public static boolean isUsingDefaultDatabaseLocation() {
        return useDefaultDatabaseLocation;
    }

    public static void setUsingDefaultDatabaseLocation(boolean isUsingDefaultDatabaseLocation) {
        // Static, so the change affects every instance and every later call to
        // getDatabaseLocation.
        NcbiBlastServices.useDefaultDatabaseLocation = isUsingDefaultDatabaseLocation;
    }
}
