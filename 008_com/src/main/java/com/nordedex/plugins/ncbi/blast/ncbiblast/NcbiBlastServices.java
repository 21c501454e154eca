/*
 * Presents the NCBI BLAST databases as a parent database service whose child services are rebuilt
 * from the current programs and database list. The database list is loaded from NCBIDatabases.xml
 * in the plugin user directory, or from the built-in defaults when that file is absent or cannot
 * be parsed. Every change made through setup options, addDatabase or removeDatabase rewrites that
 * file and regenerates the children. addChildServices creates one search service per program over
 * the databases that program can search, plus one per-database service listing the programs usable
 * on it, and reports each to the listener passed to initialize. initialize must run before any
 * method that rebuilds children, because the rebuild calls that listener.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.updatedProperties.UrlStrings;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.ncbi.NCBIPlugin;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastImplementation;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastSequenceSearchService;
import com.nordedex.plugins.ncbi.blast.BlastService;
import com.nordedex.plugins.ncbi.blast.BlastServices;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class NcbiBlastServices extends SequenceDatabaseSuperService implements BlastServices {
    /**
     * Receives child added and removed notifications; it stays null until initialize, and
     * addChildServices dereferences it, so any rebuild before initialize fails.
     */
    private GeneiousServiceListener listener;

    /**
     * Filled once in the constructor from BlastProgram.getPrograms; each entry yields one
     * program-level child service on every rebuild.
     */
    private List<BlastProgram> programs;

    /**
     * The live database list: addDatabase and removeDatabase change it in place, setDatabases and
     * createDatabases replace or refill it, and writeDatabases saves whatever it holds at that
     * moment.
     */
    private List<BlastDatabase> databases = new ArrayList<BlastDatabase>();

    /**
     * The services last announced to the listener, kept so the next rebuild can report each one as
     * removed before announcing replacements.
     */
    private List<DatabaseService> childServices = new ArrayList<DatabaseService>();
    /**
     * Directory holding NCBIDatabases.xml, read by createDatabases and overwritten by
     * writeDatabases.
     */
    private File pluginUserDirectory;

    @Override
    public void initialize(GeneiousServiceListener listener) {
        this.listener = listener;

        // Re-reads the database file, so the list matches what is on disk at initialization even
        // though the constructor already loaded it once.
        createDatabases();

        //only display database services if some databases are set
        if(databases.size() != 0) {

            // With an empty list, for example when the saved file exists but holds no
            // BlastDatabase elements, no child services are created at all, not even the
            // per-program ones.
            addChildServices();
        }
    }

    /**
     * Gets the list of databases that this service currently knows about
     *
     * @return the list of databases that this service currently knows about
     */
    public List<BlastDatabase> getDatabases() {
        // Returns a copy, so callers cannot alter the service's list without going through
        // setDatabases.
        return new ArrayList<BlastDatabase>(this.databases);
    }

    /**
     * Sets the list of databases known to this service
     *
     * @param databases the new list of databases
     */
    public void setDatabases(List<BlastDatabase> databases) {
        // Copies the argument so later changes to the caller's list do not reach this service; the
        // copy is saved before the children are rebuilt from it.
        this.databases = new ArrayList<BlastDatabase>(databases);

        writeDatabases();

        addChildServices();
    }

    /**
     * Static fields initialize in textual order, so this must stay above blastLocationPreference,
     * whose default is read through getDefaultBlastUrl; moved below, the preference would get a
     * null default.
     */
    public static String defaultBlastUrl = UrlStrings.get().getUrlString("DEFAULT_BLAST_LOCATION");

    /**
     * The one stored location shared by all instances; setBlastUrl writes it and getBlastUrl reads
     * it back with a trailing slash.
     */
    public static final GeneiousPreferences.GeneiousStringPreference blastLocationPreference =
            new GeneiousPreferences.GeneiousStringPreference("NcbiBlastDatabaseLocation", "BLAST Database Location:", getDefaultBlastUrl());

    /**
     * Loads the database list immediately but creates no child services; those appear only after
     * initialize supplies the listener.
     */
    public NcbiBlastServices(File pluginUserDirectory) {
        this.pluginUserDirectory = pluginUserDirectory;

        createDatabases();
        programs = BlastProgram.getPrograms();
    }

    @Override
    public boolean supportsAddingDatabasesFromDocumentsOrFiles() {
        return false;
    }

    /**
     * Both flags are ignored; the tree always shows the service name.
     */
    public String getServiceTreeLabel(boolean isRefreshing, boolean isTopLevel) {
        return getName();
    }


    /**
     * Removes all current child services and generates new ones, from scratch, based on the current program set and
     * current set of databases.  This gets called whenever the databases change, which happens when the user chooses
     * which NCBI databases they want to use.
     */
    public void addChildServices() {
        // Removals are reported at once, while the replacements are added later by the deferred
        // runnable, so in between the listener holds no children from this service.
        for(DatabaseService service : childServices) {
            this.listener.childServiceRemoved(service);
        }

        childServices.clear();

        // The runnable is deferred through Utils.invokeLaterReal and reads programs and databases
        // when it runs, so it builds from the list as it stands then, not as it stood when this
        // method was called.
        Utils.invokeLaterReal(new Runnable() {

            public void run() {

                Map<BlastDatabase, List<BlastProgram>> databaseToProgramMap = new HashMap<BlastDatabase, List<BlastProgram>>();

                for (BlastProgram program : programs) {
                    List<BlastDatabase> filteredDatabases = new ArrayList<BlastDatabase>();
                    for (BlastDatabase database : databases) {
                        // A database qualifies for a program when it supports the program's
                        // database sequence type; the database whose nice name is "nr" is excluded
                        // from TBLASTX only and still appears under every other program whose type
                        // it supports.
                        if (database.supportsSequenceType(program.databaseSequenceType) &&
                                !(program == BlastProgram.TBLASTX && database.getNiceName().equals("nr"))) {
                            filteredDatabases.add(database);

                            // Builds the reverse database-to-programs map during the same pass, so
                            // each qualifying database collects its programs in the order of the
                            // programs list.
                            List<BlastProgram> dbPrograms = databaseToProgramMap.get(database);
                            if(dbPrograms == null) {
                                dbPrograms = new ArrayList<BlastProgram>();
                                databaseToProgramMap.put(database, dbPrograms);
                            }

                            dbPrograms.add(program);

                        }

                    }

                    // A program-level service is created even when filteredDatabases is empty.
                    BlastService searchService = createBlastService(program, filteredDatabases);
                    childServices.add(searchService);
                    listener.childServiceAdded(searchService);
                }

                // HashMap iteration order is unspecified, so per-database services are announced
                // in no fixed order, and a database that no program accepted gets no per-database
                // service.
                for (Map.Entry<BlastDatabase, List<BlastProgram>> entry : databaseToProgramMap.entrySet()) {
                    BlastSequenceSearchService searchService = new NcbiBlastSequenceSearchService(entry.getKey(),
                            entry.getValue(), implementation);
                    childServices.add(searchService);
                    listener.childServiceAdded(searchService);
                }
            }

        });
    }


    public String getName() {
        return "NCBI";
    }

    public String getDescription() {
        return "The NCBI BLAST databases";
    }

    public String getHelp() {
        return "NCBI Blast allows you to perform BLAST searches against several NCBI databases. <br><br> " +
                "Select the desired program in the Services panel, then select the BLAST database to be used and enter a " +
                "query sequence, accession number or gi number.<br><br>The BLAST (Basic Local " +
                "Alignment Search Tool) family of programs searches similar sequences in a database by " +
                "identifying regions of high similarity, i.e. high-scoring local alignments, between the " +
                "query sequence and sequences from the database. <br><br>BLAST was developed by the National Center " +
                "for Biotechnology Information (NCBI)";
    }

    public String getUniqueID() {
        return "NCBI_BLAST";
    }

    public Icons getIcons() {
        return NCBIPlugin.getNcbiIcon();
    }

    /**
     * Instance field initializers run before the constructor body, so this exists before
     * createDatabases runs, and every child service built by either loop receives this same
     * instance, which holds a reference back to this service.
     */
    private BlastImplementation implementation = new NcbiBlastImplementation(this);

    /**
     * Overridable factory for the per-program child services; addChildServices calls it once per
     * program on each rebuild.
     */
    protected BlastService createBlastService(BlastProgram program, List<BlastDatabase> filteredDatabases) {
        return new NcbiBlastService(program, filteredDatabases, implementation);
    }

    /**
     * Builds a new list on every call, so callers may modify the result freely; the list order is
     * set by the add calls below, not by the order of construction.
     */
    public static List<BlastDatabase> getDefaultBlastDatabases() {
        BlastDatabase nr = new BlastDatabase("nr", "nr", true, true, "GenBank, RefSeq, EMBL, DDBJ and PDB");
        BlastDatabase month = new BlastDatabase("Month", "month", true, true, "New or revised in the last 30 days");
        BlastDatabase swissProt = new BlastDatabase("SwissProt", "swissprot", true, false, "Last major release of the SWISS-PROT");
        BlastDatabase refseqProtein = new BlastDatabase("refseq_protein", "refseq_protein", true, false, "NCBI Reference Sequence Project");
        BlastDatabase envNr = new BlastDatabase("env_nr", "env_nr", true, false, "Protein sequences from environmental samples.");
        BlastDatabase pdb = new BlastDatabase("pdb", "pdb", true, true, "Sequences derived from PDB structures");
        BlastDatabase pat = new BlastDatabase("pat", "pat", true, true, "Patent division of GenPept");
        BlastDatabase genome = new BlastDatabase("genome", "refseq_genomic", false, true, "Reference genomic sequences");
        BlastDatabase refseqRna = new BlastDatabase("refseq_rna", "refseq_rna", false, true, "Reference mRNA sequences");
        BlastDatabase est = new BlastDatabase("est", "est", false, true, "Expressed sequence tags");
        BlastDatabase estHuman = new BlastDatabase("est_human", "est_human", false, true, "Human expressed sequence tags");
        BlastDatabase estMouse = new BlastDatabase("est_mouse", "est_mouse", false, true, "Mouse expressed sequence tags");
        BlastDatabase estOthers = new BlastDatabase("est_others", "est_others", false, true, "Non-Mouse, non-Human est");
        BlastDatabase gss = new BlastDatabase("gss", "gss", false, true, "Genome Survey Sequence");
        BlastDatabase htgs = new BlastDatabase("htgs", "htgs", false, true, "Unfinished High Throughput Genomic Sequences");
        BlastDatabase dbsts = new BlastDatabase("dbsts", "dbsts", false, true, "GenBank, EMBL and DDBJ STS Divisions");
        BlastDatabase chromosome = new BlastDatabase("chromosome", "chromosome", false, true, "Complete genomes and chromosomes from refseq");
        BlastDatabase wgs = new BlastDatabase("wgs", "wgs", false, true, "Whole genome shotgun sequence entries");
        BlastDatabase envNt = new BlastDatabase("env_nt", "env_nt", false, true, "Environmental samples");
        List<BlastDatabase> defaultDatabases = new ArrayList<BlastDatabase>();
        defaultDatabases.add(nr);
        defaultDatabases.add(month);
        defaultDatabases.add(refseqProtein);
        defaultDatabases.add(swissProt);
        defaultDatabases.add(envNr);
        defaultDatabases.add(pdb);
        defaultDatabases.add(pat);
        defaultDatabases.add(genome);
        defaultDatabases.add(est);
        defaultDatabases.add(estHuman);
        defaultDatabases.add(estMouse);
        defaultDatabases.add(estOthers);
        defaultDatabases.add(gss);
        defaultDatabases.add(htgs);
        defaultDatabases.add(dbsts);
        defaultDatabases.add(chromosome);
        defaultDatabases.add(wgs);
        defaultDatabases.add(envNt);

        return defaultDatabases;
    }

    public void writeDatabases() {
        // Uses the same file name that createDatabases reads, so the two must stay in step.
        File databasesFile = new File(pluginUserDirectory, "NCBIDatabases.xml");

        Element rootElement = new Element("BlastDatabases");
        // Databases are written in list order under one BlastDatabases root, so a reload restores
        // the same order.
        for(BlastDatabase database: databases) {
            rootElement.addContent(database.toXML());
        }

        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
        try {
            // Replaces any previous file; a write failure is shown to the user and the in-memory
            // list keeps its new contents.
            FileOutputStream fileOutputStream = new FileOutputStream(databasesFile);
            outputter.output(rootElement, fileOutputStream);
            fileOutputStream.close();
        } catch (IOException e) {
            ErrorUtilities.displayExceptionMessage("Geneious cannot write to your user folder.  Please check that you have given Geneious write access to " + pluginUserDirectory.getAbsolutePath(), e);
        }
    }

    public void createDatabases() {
        // Cleared first so a reload never appends to the previous contents.
        databases.clear();

        //check to see if the databases have been written

        Element rootElement = null;

        File databasesFile = new File(pluginUserDirectory, "NCBIDatabases.xml");
        if(databasesFile.exists()) {
            SAXBuilder saxBuilder = new SAXBuilder();
            // Turns off resolution of external general and parameter entities while parsing the
            // user file.
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            try {
                // A parse or read failure leaves rootElement null, which falls through to the
                // default databases below rather than an empty list.
                rootElement = saxBuilder.build(databasesFile).detachRootElement();
            } catch (JDOMException e) {
                //couldn't parse, file must be corrupt
            } catch (IOException e) {
                //couldn't read the file
            }
        }

        // Built in every case: it is both the fallback when no file was read and the comparison
        // target after loading.
        List<BlastDatabase> newDatabases = getDefaultBlastDatabases();

        if(rootElement != null) {
            //if the file has been written, use it
            for(Element e : (List<Element>)rootElement.getChildren("BlastDatabase")) {
                BlastDatabase curDatabase = new BlastDatabase(e);

                //don't add duplicates
                if(isNewDatabaseNameValid(curDatabase.databaseName, databases) == null) {
                    databases.add(curDatabase);
                }
            }

            // When the loaded list equals the defaults, the freshly built default list object
            // takes its place.
            if(databases.equals(newDatabases)) {
                databases = newDatabases;
            }
        } else {
            //file hasn't been written, just use the default NCBI dbs
            databases = newDatabases;
        }
    }

    public Options getSetupOptions() {
        // The editor starts from the current database list.
        return new NcbiBlastSetupOptions(databases);
    }

    /**
     * Saves the slash-terminated location, then replaces, saves and rebuilds the database list;
     * any other options type is rejected with IllegalArgumentException rather than
     * DatabaseServiceException.
     */
    public void applySetupOptions(Options setupOptions, ProgressListener progressListener) throws DatabaseServiceException {
        if(setupOptions instanceof NcbiBlastSetupOptions) {
            NcbiBlastSetupOptions options = (NcbiBlastSetupOptions)setupOptions;
            setBlastUrl(options.getValidLocationString());
            setDatabases(options.getNewDatabases());
        } else {
            throw new IllegalArgumentException("setupOptions must be an instance of NcbiBlastSetupOptions");
        }

    }

    public static void setBlastUrl(String blastLocation) {
        // Stores the value unchanged; applySetupOptions passes one that already ends in "/".
        blastLocationPreference.setCurrentValue(blastLocation);

    }
    public static String getBlastUrl() {
        String location = blastLocationPreference.getCurrentValue();
        // Appends a slash only when missing: "x/blast" becomes "x/blast/", while "x/blast/" is
        // returned as is.
        return location + (location.endsWith("/") ? "" : "/");
    }

    public static String getDefaultBlastUrl() {
        return defaultBlastUrl;
    }

    public boolean supportsModifyingDatabases(DatabaseService.SequenceSearchQueryType queryType) {
        // Adding and removing databases are offered only while the configured location differs
        // from the default one; queryType is ignored.
        return !getBlastUrl().equals(getDefaultBlastUrl());
    }

    public Options getAddDatabaseOptions(DatabaseService.SequenceSearchQueryType queryType) {
        return new NcbiAddDatabaseOptions();
    }

    public void addDatabase(AnnotatedPluginDocument[] documents, String databaseName, Options options, ProgressListener progressListener) throws DatabaseServiceException {
        progressListener.setMessage("Checking database name");

        // Checked before the options type, so an empty name fails whatever options are passed.
        if(databaseName.equals("")) {
            throw new DatabaseServiceException("Database name must not be empty", false);
        }

        if(options instanceof NcbiAddDatabaseOptions) {

            // A non-null result is the message explaining why the name is refused, passed straight
            // to the exception.
            String invalidName = isNewDatabaseNameValid(databaseName, this.databases);
            if(invalidName != null) {
                throw new DatabaseServiceException(invalidName, false);
            }

            BlastDatabase newDb = ((NcbiAddDatabaseOptions)options).getNewDatabaseForOptions(databaseName);

            // Appended at the end of the list, after which the children are rebuilt and the file
            // rewritten.
            databases.add(newDb);

            progressListener.setMessage("Adding database");

            addChildServices();
            writeDatabases();
        } else {
            throw new IllegalStateException("Options should be an instance of NcbiAddDatabaseOptions");
        }
    }

    /**
     * Returns null for an acceptable name, otherwise a message. Comparisons are case-sensitive,
     * and duplicates are checked first, so a name matching both an existing database and a program
     * reports "There is already a database called" that name.
     */
    public static String isNewDatabaseNameValid(String databaseName, List<BlastDatabase> databaseList) {
        String errorMessage = null;

        for(BlastDatabase db : databaseList) {
            if(db.databaseName.equals(databaseName)) {
                errorMessage = "There is already a database called " + databaseName;
                break;
            }
        }

        if(errorMessage == null) {   //check against program names
            for(BlastProgram program : BlastProgram.getPrograms()) {
                if(databaseName.equals(program.programName)) {
                    errorMessage = "Cannot name a database after a program";
                    break;
                }
            }
        }
        return errorMessage;
    }

    public void removeDatabase(String databaseId, ProgressListener progressListener) throws DatabaseServiceException {
        progressListener.setIndeterminateProgress();

        BlastSequenceSearchService searchService = null;

        // databaseId is matched against the unique IDs of the per-database child services; if
        // several match, the last one found wins.
        for(GeneiousService service : getChildServices()) {
            if(service instanceof BlastSequenceSearchService && service.getUniqueID().equals(databaseId)) {
                searchService = (BlastSequenceSearchService)service;
            }
        }

        if(searchService != null) {
            // The database is removed from the list by equality, then the children are rebuilt and
            // the file rewritten; with no matching service nothing changes and "Database not
            // found" is thrown.
            databases.remove(searchService.getDatabase());
            addChildServices();
            writeDatabases();
        } else {
            throw new DatabaseServiceException("Database not found", false);
        }
    }
}
