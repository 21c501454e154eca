/*
 * Keeps the list of BLAST databases the NCBI plugin can search, stored as XML in a given folder,
 * and turns it into child search services for the host's service tree. The constructor and
 * initialize both load the list from disk, falling back to a built-in default set. refreshServices
 * then creates one program service per BLAST program and one sequence-search service per database
 * that at least one program can use. Setup options, addDatabase and removeDatabase change the
 * list, then rebuild the services and rewrite the XML file. The database location preference is
 * static and shared by all instances.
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
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastRetriever;
import com.nordedex.plugins.ncbi.blast.BlastSequenceSearchService;
import com.nordedex.plugins.ncbi.blast.BlastService;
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

public class NcbiBlastServices extends SequenceDatabaseSuperService {
    /**
     * Null until initialize runs, so refreshServices must not be called before then.
     */
    private GeneiousServiceListener serviceListener;
    private List<BlastProgram> programs;

    /**
     * Current database list; replaced wholesale by setDatabases and by loadDatabases when it falls
     * back to defaults.
     */
    private List<BlastDatabase> databases = new ArrayList<BlastDatabase>();

    /**
     * Child services currently registered with serviceListener, kept so the next refresh can
     * remove them.
     */
    private List<DatabaseService> services = new ArrayList<DatabaseService>();
    /**
     * Directory holding NCBIDatabases.xml.
     */
    private File folder;

    @Override
    public void initialize(GeneiousServiceListener serviceListener) {
        this.serviceListener = serviceListener;

        // Reloads the list here as well as in the constructor, and only publishes services when at
        // least one database was loaded.
        loadDatabases();
        if(databases.size() != 0) {
            refreshServices();
        }
    }

    /**
     * Copies the caller's list so later edits to it do not change this service, then persists and
     * republishes.
     */
    public void setDatabases(List<BlastDatabase> databases) {
        this.databases = new ArrayList<BlastDatabase>(databases);
        saveDatabases();
        refreshServices();
    }

    /**
     * Must stay declared above databaseLocationPreference, because that field's initializer reads
     * it through getDefaultLocation during static initialization.
     */
    public static   String defaultLocation = UrlStrings.get().getUrlString("DEFAULT_BLAST_LOCATION");
    public static final GeneiousPreferences.GeneiousStringPreference databaseLocationPreference = new GeneiousPreferences.GeneiousStringPreference("NcbiBlastDatabaseLocation", "BLAST Database Location:", getDefaultLocation());

    public NcbiBlastServices(File folder) {
        this.folder = folder;
        loadDatabases();

        programs = BlastProgram.getPrograms();
    }

    public boolean supportsAddingDatabasesFromDocumentsOrFiles() {
        return false;
    }

    public String getServiceTreeLabel(boolean plural, boolean html) {
        return getName();
    }



    /**
     * Removes every previously published child service right away, but builds the replacements
     * later through Utils.invokeLaterReal. A database that no program can search gets no search
     * service, while every program gets a service even if its database list is empty.
     */
    public void refreshServices() {

        for(DatabaseService s : services) {
            serviceListener.childServiceRemoved(s);
        }
        services.clear();


        Utils.invokeLaterReal(new Runnable() {
            public void run() {
                //map each database to the programs that can search it
                Map<BlastDatabase, List<BlastProgram>> validPrograms = new HashMap<BlastDatabase, List<BlastProgram>>();

                for(BlastProgram program : programs) {
                    List<BlastDatabase> validDatabases = new ArrayList<BlastDatabase>();
                    for(BlastDatabase database : databases) {
                        // Skips databases whose sequence type does not match the one this program
                        // searches against.
                        if(!database.supportsSequenceType(program.databaseSequenceType)) continue;
                        // TBLASTX is never offered the database whose nice name is "nr".
                        if(program == BlastProgram.TBLASTX && database.getNiceName().equals("nr")) continue;
                        validDatabases.add(database);

                        List<BlastProgram> validProgramsForDatabase = validPrograms.get(database);
                        if(validProgramsForDatabase == null) {
                            validProgramsForDatabase = new ArrayList<BlastProgram>();
                            validPrograms.put(database, validProgramsForDatabase);
                        }
                        validProgramsForDatabase.add(program);
                    }


                    // Built through the protected factory so a subclass can supply a different
                    // BlastService type.
                    BlastService service = createBlastService(program, validDatabases);
                    services.add(service);
                    serviceListener.childServiceAdded(service);

                }

                // HashMap iteration order is not fixed, so search services may be added in a
                // different order on each refresh.
                for(Map.Entry<BlastDatabase, List<BlastProgram>> e : validPrograms.entrySet()) {
                    NcbiBlastSequenceSearchService searchService = new NcbiBlastSequenceSearchService(e.getKey(), e.getValue(), searchFactory);
                    services.add(searchService);
                    serviceListener.childServiceAdded(searchService);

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
        return "NCBI Blast allows you to perform BLAST searches against several NCBI databases. <br><br> Select the desired program in the Services panel, then select the BLAST database to be used and enter a query sequence, accession number or gi number.<br><br>The BLAST (Basic Local Alignment Search Tool) family of programs searches similar sequences in a database by identifying regions of high similarity, i.e. high-scoring local alignments, between the query sequence and sequences from the database. <br><br>BLAST was developed by the National Center for Biotechnology Information (NCBI)";
    }

    @Override
    public String getUniqueID() {
        return "NCBI_BLAST";
    }

    public Icons getIcons() {
        return NCBIPlugin.getPluginIcons();
    }

    /**
     * Shared by every service created in refreshServices.
     */
    private BlastRetriever searchFactory = new NcbiBlastRetriever();

    protected BlastService createBlastService(BlastProgram program, List<BlastDatabase> databases) {
        return new NcbiBlastService(program, databases, searchFactory);
    }

    /**
     * Builds fresh instances on each call; the returned list holds 18 databases, and its order
     * sets the order of the default list.
     */
    public static List<BlastDatabase> createDefaultDatabases() {
        BlastDatabase database1 = new BlastDatabase("nr", "nr",true, true, "GenBank, RefSeq, EMBL, DDBJ and PDB");
        BlastDatabase database2 = new BlastDatabase("Month", "month",true, true, "New or revised in the last 30 days");
        BlastDatabase database3 = new BlastDatabase("SwissProt", "swissprot",true, false, "Last major release of the SWISS-PROT");
        BlastDatabase database15 = new BlastDatabase("refseq_protein", "refseq_protein",true, false, "NCBI Reference Sequence Project");
        BlastDatabase database16 = new BlastDatabase("env_nr", "env_nr",true, false, "Protein sequences from environmental samples.");
        BlastDatabase database5 = new BlastDatabase("pdb", "pdb",true,true,"Sequences derived from PDB structures");
        BlastDatabase database10 = new BlastDatabase("pat","pat",true,true,"Patent division of GenPept");


        BlastDatabase genome = new BlastDatabase("genome", "refseq_genomic",false,true, "Reference genomic sequences");
        BlastDatabase rna = new BlastDatabase("refseq_rna", "refseq_rna",false,true, "Reference mRNA sequences");
        BlastDatabase database6 = new BlastDatabase("est", "est",false, true, "Expressed sequence tags");
        BlastDatabase database7 = new BlastDatabase("est_human", "est_human",false, true, "Human expressed sequence tags");
        BlastDatabase database8 = new BlastDatabase("est_mouse", "est_mouse",false, true, "Mouse expressed sequence tags");
        BlastDatabase database11 = new BlastDatabase("est_others", "est_others", false, true, "Non-Mouse, non-Human est");
        BlastDatabase database9 = new BlastDatabase("gss", "gss",false, true, "Genome Survey Sequence");
        BlastDatabase database17 = new BlastDatabase("htgs", "htgs",false, true, "Unfinished High Throughput Genomic Sequences");
        BlastDatabase database12 = new BlastDatabase("dbsts", "dbsts",false, true, "GenBank, EMBL and DDBJ STS Divisions");
        BlastDatabase database18 = new BlastDatabase("chromosome", "chromosome",false, true, "Complete genomes and chromosomes from refseq");
        BlastDatabase database13 = new BlastDatabase("wgs", "wgs",false, true, "Whole genome shotgun sequence entries");
        BlastDatabase database14 = new BlastDatabase("env_nt", "env_nt",false,true, "Environmental samples");


        List<BlastDatabase> databases = new ArrayList<BlastDatabase>();
        databases.add(database1);
        databases.add(database2);
        databases.add(database15);
        databases.add(database3);
        databases.add(database16);
        databases.add(database5);
        databases.add(database10);
        databases.add(genome);
        databases.add(database6);
        databases.add(database7);
        databases.add(database8);
        databases.add(database11);
        databases.add(database9);
        databases.add(database17);
        databases.add(database12);
        databases.add(database18);
        databases.add(database13);
        databases.add(database14);
        return databases;
    }

    /**
     * Overwrites NCBIDatabases.xml with one child element per database, in list order. Write
     * failures are shown to the user instead of thrown, so callers carry on with the in-memory
     * list.
     */
    public void saveDatabases() {
        File propertiesFile = new File(folder, "NCBIDatabases.xml");

        Element e = new Element("BlastDatabases");

        for(BlastDatabase d : databases) {
            e.addContent(d.toXML());
        }

        XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
        try {
            FileOutputStream fos = new FileOutputStream(propertiesFile);

            out.output(e, fos);
            fos.close();
        } catch (IOException e1) {
            ErrorUtilities.displayExceptionMessage("Geneious cannot write to your user folder.  Please check that you have given Geneious write access to " + folder.getAbsolutePath(), e1);
        }
    }

    /**
     * Parse or read failures, or a missing file, leave the element null and give the default list.
     * A file that parses but has no BlastDatabase children leaves the list empty.
     */
    public void loadDatabases() {
        databases.clear();

        Element e = null;
        File propertiesFile = new File(folder, "NCBIDatabases.xml");
        if(propertiesFile.exists()) {
            SAXBuilder saxParser = new SAXBuilder();
            // Turns off external entities, so the parser does not fetch outside content while
            // reading the settings file.
            saxParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            try {
                e = saxParser.build(propertiesFile).detachRootElement();
            } catch (JDOMException e1) {
                //continue with an empty list
            } catch (IOException e1) {
                //continue with an empty list
            }
        }

        List<BlastDatabase> defaultDatabases = createDefaultDatabases();

        if(e != null) {
            List children = e.getChildren("BlastDatabase");

            for(Object otherChild : children) {
                BlastDatabase db = new BlastDatabase((Element) otherChild);
                // Drops a stored entry whose name repeats an earlier one or matches a program
                // name, so the first of two entries called "est" wins.
                String nameConflict = checkNameConflict(db.databaseName, databases);
                if(nameConflict == null) {
                    databases.add(db);
                }
            }
            // When the stored list compares equal to the defaults, the freshly built default
            // instances take its place.
            if(databases.equals(defaultDatabases)) {
                databases = defaultDatabases;
            }
        }
        else {
            databases = defaultDatabases;
        }
    }

    public Options getSetupOptions() {
        return new NcbiBlastSetupOptions(databases);
    }

    /**
     * Sets the location before the databases, and setDatabases then saves the file and rebuilds
     * the services.
     */
    public void applySetupOptions(Options setupOptions, ProgressListener progress) throws DatabaseServiceException {
        if(setupOptions instanceof NcbiBlastSetupOptions) {
            NcbiBlastSetupOptions databaseOptions = (NcbiBlastSetupOptions) setupOptions;
            setDatabaseLocation(databaseOptions.getValidLocationString());
            setDatabases(databaseOptions.getNewDatabases());            
        }
        else {
            throw new IllegalArgumentException("setupOptions must be an instance of NcbiBlastSetupOptions");
        }
    }


    public static void setDatabaseLocation(String databaseLocation) {
        databaseLocationPreference.setCurrentValue(databaseLocation);
    }

    /**
     * Always ends in a slash: a stored value of "abc" comes back as "abc/", while "abc/" is
     * returned unchanged.
     */
    public static String getDatabaseLocation() {
        String currentLocation = databaseLocationPreference.getCurrentValue();
        currentLocation = currentLocation + (currentLocation.endsWith("/") ? "" : "/");
        return currentLocation;
    }


    public static String getDefaultLocation() {
        return defaultLocation;
    }

    /**
     * Databases can be added or removed only when the current location, with its trailing slash,
     * differs from the default location.
     */
    public boolean supportsModifyingDatabases(DatabaseService.SequenceSearchQueryType queryType) {
        return !getDatabaseLocation().equals(getDefaultLocation());
    }

    public Options getAddDatabaseOptions(DatabaseService.SequenceSearchQueryType queryType) {
        return new NcbiAddDatabaseOptions();
    }

    /**
     * Checks run in order: empty name, options type, then name conflict. None of them changes the
     * list, so a failed call leaves it as it was.
     */
    public void addDatabase(AnnotatedPluginDocument[] sequences, String databaseName, Options addDatabaseOptions, ProgressListener progress) throws DatabaseServiceException {
        progress.setMessage("Checking database name");
        if(databaseName.equals("")) {
            throw new DatabaseServiceException("Database name must not be empty", false);
        }
        if(!(addDatabaseOptions instanceof NcbiAddDatabaseOptions)) {
            throw new IllegalStateException("Options should be an instance of NcbiAddDatabaseOptions");
        }

        String nameConflict = checkNameConflict(databaseName, databases);
        if(nameConflict != null) {
            throw new DatabaseServiceException(nameConflict, false);
        }

        NcbiAddDatabaseOptions options = (NcbiAddDatabaseOptions) addDatabaseOptions;

        BlastDatabase newDatabase = options.getNewDatabaseForOptions(databaseName);

        databases.add(newDatabase);
        progress.setMessage("Adding database");
        // Rebuilds the services before saving, so a save error reported by saveDatabases does not
        // stop the new database from showing up.
        refreshServices();
        saveDatabases();
    }

    /**
     * Returns a message for the user or null when the name is free. Both checks compare exact,
     * case-sensitive strings against existing database names and program names.
     */
    public static String checkNameConflict(String databaseName, List<BlastDatabase> existingDatabases) {
        for(BlastDatabase database : existingDatabases) {
            if(database.databaseName.equals(databaseName)) {
                return "There is already a database called " + databaseName;
            }
        }
        for(BlastProgram program : BlastProgram.getPrograms()) {
            if(databaseName.equals(program.programName)) {
                return "Cannot name a database after a program";
            }
        }
        return null;
    }

    public void removeDatabase(String name, ProgressListener progress) throws DatabaseServiceException {
        progress.setIndeterminateProgress();

       BlastSequenceSearchService service = null;
        // Finds the database by matching the search service's unique ID against the name. If
        // several match, the last one wins.
        for(GeneiousService existingService : getChildServices()) {
            if(existingService instanceof BlastSequenceSearchService && existingService.getUniqueID().equals(name)) {
                service = (BlastSequenceSearchService)existingService;
            }
        }
        if(service != null) {
            // Removes the database object that belongs to the matched service from the list, then
            // republishes and saves.
            databases.remove(service.getDatabase());
            refreshServices();
            saveDatabases();
        }
        else {
            throw new DatabaseServiceException("Database not found", false);
        }
    }
}
