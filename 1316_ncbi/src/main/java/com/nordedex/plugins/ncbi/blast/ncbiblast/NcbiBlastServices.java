/*
 * Acts as the parent NCBI BLAST service. It owns the list of databases offered for searching,
 * stores that list as NCBIDatabases.xml in the given data folder, and rebuilds the child search
 * services from the list and the BLAST programs through NcbiBlastServiceFactory. The constructor
 * loads the list, and initialize stores the listener that children are reported to. Every change
 * made through setup options, addDatabase or removeDatabase updates the list, saves it and
 * rebuilds the children. The database location is a static preference whose default comes from
 * application properties; editing databases is offered only when the location differs from that
 * default.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.common.UserMessages;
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
import com.nordedex.plugins.ncbi.blast.BlastSequenceSearchService;
import com.nordedex.plugins.ncbi.blast.BlastServiceFactory;
import com.nordedex.utilities.GeneralUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import unnamed.ApplicationProperties;

public class NcbiBlastServices extends SequenceDatabaseSuperService {

    /**
     * Set only in initialize, and refreshChildServices uses it. So initialize must run before
     * setDatabases, addDatabase, removeDatabase or applySetupOptions.
     */
    private GeneiousServiceListener serviceListener;
    private List<BlastProgram> programs;
    /**
     * The working list, changed in place. loadDatabases may replace this object with the list from
     * getDefaultDatabases, so a reference held elsewhere can go stale.
     */
    private List<BlastDatabase> databases = new ArrayList<BlastDatabase>();
    private File dataDirectory;

    public void initialize(GeneiousServiceListener listener) {
        this.serviceListener = listener;
        // Reloads from the file even though the constructor already did, and the clear inside
        // loadDatabases discards any changes made in memory in between.
        loadDatabases();
        // With an empty list no children are built, so the listener hears nothing.
        if (databases.size() != 0) {
            refreshChildServices();
        }
    }

    public void setDatabases(List<BlastDatabase> newDatabases) {
        // Copied so that later edits to the caller's list do not reach this service.
        this.databases = new ArrayList<BlastDatabase>(newDatabases);
        saveDatabases();
        refreshChildServices();
    }

    /**
     * Must stay above databaseLocationPreference. Static fields are set in textual order, and the
     * preference reads its default from this field through getDefaultLocation.
     */
    public static String defaultLocation = ApplicationProperties.getInstance().getProperty("DEFAULT_BLAST_LOCATION");

    public static final GeneiousPreferences.GeneiousStringPreference databaseLocationPreference = new GeneiousPreferences.GeneiousStringPreference(
            "NcbiBlastDatabaseLocation", "BLAST Database Location:", getDefaultLocation());

    /**
     * Field initialisers, including the empty list and the factory, run before this body, so
     * loadDatabases always has a list to clear.
     */
    public NcbiBlastServices(File dataDirectory) {
        this.dataDirectory = dataDirectory;
        loadDatabases();
        programs = BlastProgram.getPrograms();
    }

    @Override
    public boolean supportsAddingDatabasesFromDocumentsOrFiles() {
        return false;
    }

    public String getServiceTreeLabel(boolean expanded, boolean fromCache) {
        return getName();
    }

    public void refreshChildServices() {
        // Old children are removed at once, but new ones are added later through runLater, so for
        // a moment the service has no children. The later task reads databases and programs as
        // they are when it runs.
        for (GeneiousService child : getChildServices()) {
            serviceListener.childServiceRemoved(child);
        }
        GeneralUtilities.runLater(new Runnable() {
            public void run() {
                for (GeneiousService service : servicesBuilder.createServices(
                        databases, programs)) {
                    serviceListener.childServiceAdded(service);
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
        return "NCBI Blast allows you to perform BLAST searches against several NCBI databases. <br><br> " + "" +
                "Select the desired program in the Services panel, then select the BLAST database to be used and enter a query sequence, accession number or gi number." +
                "<br><br>The BLAST (Basic Local Alignment Search Tool) family of programs searches similar sequences in a database by identifying regions of " +
                "high similarity, i.e. high-scoring local alignments, between the query sequence and sequences from the database. " +
                "<br><br>BLAST was developed by the National Center for Biotechnology Information (NCBI)";
    }

    @Override
    public String getUniqueID() {
        return "NCBI_BLAST";
    }

    public Icons getIcons() {
        return NCBIPlugin.getPluginIcons();
    }

    private BlastServiceFactory servicesBuilder = new NcbiBlastServiceFactory(
            this);

    /**
     * Returns a new list on every call; loadDatabases may adopt it as its working list, so callers
     * never share one instance. It holds 18 entries in the order added below, and that order is
     * kept when the list is saved.
     */
    public static List<BlastDatabase> getDefaultDatabases() {
        BlastDatabase nr = new BlastDatabase("nr", "nr", true, true,
                "GenBank, RefSeq, EMBL, DDBJ and PDB");
        BlastDatabase month = new BlastDatabase("Month", "month", true, true,
                "New or revised in the last 30 days");
        BlastDatabase sp = new BlastDatabase("SwissProt", "swissprot", true,
                false, "Last major release of the SWISS-PROT");
        BlastDatabase refseqProt = new BlastDatabase("refseq_protein",
                "refseq_protein", true, false, "NCBI Reference Sequence Project");
        BlastDatabase envNr = new BlastDatabase("env_nr", "env_nr", true, false,
                "Protein sequences from environmental samples.");
        BlastDatabase pdb = new BlastDatabase("pdb", "pdb", true, true,
                "Sequences derived from PDB structures");
        BlastDatabase pat = new BlastDatabase("pat", "pat", true, true,
                "Patent division of GenPept");
        BlastDatabase refseqGen = new BlastDatabase("genome", "refseq_genomic",
                false, true, "Reference genomic sequences");
        BlastDatabase refseqRna = new BlastDatabase("refseq_rna",
                "refseq_rna", false, true, "Reference mRNA sequences");
        BlastDatabase est = new BlastDatabase("est", "est", false, true,
                "Expressed sequence tags");
        BlastDatabase estHuman = new BlastDatabase("est_human", "est_human",
                false, true, "Human expressed sequence tags");
        BlastDatabase estMouse = new BlastDatabase("est_mouse", "est_mouse",
                false, true, "Mouse expressed sequence tags");
        BlastDatabase estOthers = new BlastDatabase("est_others",
                "est_others", false, true, "Non-Mouse, non-Human est");
        BlastDatabase gss = new BlastDatabase("gss", "gss", false, true,
                "Genome Survey Sequence");
        BlastDatabase htgs = new BlastDatabase("htgs", "htgs", false, true,
                "Unfinished High Throughput Genomic Sequences");
        BlastDatabase dbsts = new BlastDatabase("dbsts", "dbsts", false, true,
                "GenBank, EMBL and DDBJ STS Divisions");
        BlastDatabase chromosome = new BlastDatabase("chromosome",
                "chromosome", false, true, "Complete genomes and chromosomes from refseq");
        BlastDatabase wgs = new BlastDatabase("wgs",
                "wgs", false, true, "Whole genome shotgun sequence entries");
        BlastDatabase env_nt = new BlastDatabase("env_nt",
                "env_nt", false, true, "Environmental samples");

        List<BlastDatabase> databases = new ArrayList<BlastDatabase>();
        databases.add(nr);
        databases.add(month);
        databases.add(refseqProt);
        databases.add(sp);
        databases.add(envNr);
        databases.add(pdb);
        databases.add(pat);
        databases.add(refseqGen);
        databases.add(est);
        databases.add(estHuman);
        databases.add(estMouse);
        databases.add(estOthers);
        databases.add(gss);
        databases.add(htgs);
        databases.add(dbsts);
        databases.add(chromosome);
        databases.add(wgs);
        databases.add(env_nt);
        return databases;
    }

    public void saveDatabases() {
        // Writes the whole list, pretty-printed, replacing any earlier file. Failures are shown to
        // the user rather than thrown, so callers carry on as if the save worked.
        File databaseStore = new File(dataDirectory, "NCBIDatabases.xml");
        Element xml = new Element("BlastDatabases");
        for (final BlastDatabase db : databases) {
            xml.addContent(db.toXML());
        }
        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
        try {
            FileOutputStream fos = new FileOutputStream(databaseStore);
            outputter.output(xml, fos);
            fos.close();
        } catch (IOException e) {
            UserMessages.showError(
                    "Geneious cannot write to your user folder.  Please check that you have given Geneious write access to " + dataDirectory.getAbsolutePath(),
                    e);
        }
    }

    public void loadDatabases() {
        databases.clear();
        File fileName = null;
        Element rootElement = null;
        fileName = new File(dataDirectory, "NCBIDatabases.xml");
        // A missing or unreadable file leaves rootElement null, and the list falls back to the
        // defaults below.
        if (fileName.exists()) {
            SAXBuilder parser = new SAXBuilder();
            try {
                rootElement = parser.build(fileName).detachRootElement();
            } catch (JDOMException e) {
                // doesn't really matter
            } catch (IOException e) {
                // doesn't really matter
            }
        }
        List<BlastDatabase> origDatabases = getDefaultDatabases();
        if (rootElement != null) {
            for (Element xml : (List<Element>) rootElement.getChildren(
                    "BlastDatabase")) {
                BlastDatabase db = new BlastDatabase(xml);
                // Entries are kept in file order. A later entry whose name is already in the list,
                // or that matches a program name, is dropped; for example, two saved entries both
                // named nr keep only the first.
                if (checkDatabaseName(db.name, databases) == null) {
                    databases.add(db);
                }
            }
            // When the parsed list equals the defaults, the freshly built default list is used in
            // its place. A file with a root but no entries leaves the list empty instead of
            // falling back to the defaults.
            if (databases.equals(origDatabases)) {
                databases = origDatabases;
            }
        } else {
            databases = origDatabases;
        }
    }

    @Override
    public Options getSetupOptions() {
        return new NcbiBlastSetupOptions(databases);
    }

    @Override
    public void applySetupOptions(Options setupOptions, ProgressListener progressListener) throws DatabaseServiceException {
        // Accepts only the options type that getSetupOptions creates.
        if(!(setupOptions instanceof NcbiBlastSetupOptions)) {
            throw new IllegalArgumentException("setupOptions must be an instance of NcbiBlastSetupOptions");
        }
        NcbiBlastSetupOptions options = (NcbiBlastSetupOptions) setupOptions;
        // The databases are saved and the children rebuilt before the location preference changes.
        setDatabases(options.getDatabases());

        setDatabaseLocation(options.getDatabaseLocation());
    }

    public static void setDatabaseLocation(String databaseLocation) {
        databaseLocationPreference.setCurrentValue(databaseLocation);
    }

    public static String getDatabaseLocation() {
        String dbLocation = databaseLocationPreference.getCurrentValue();
        // Makes sure the value ends in a slash, so a stored /srv/blast comes back as /srv/blast/
        // and callers can append names directly.
        return dbLocation + (dbLocation.endsWith("/")? "" : "/");
    }

    public static String getDefaultLocation() {
        return defaultLocation;
    }

    @Override
    public boolean supportsModifyingDatabases(DatabaseService.SequenceSearchQueryType type) {
        // Compares the slash-terminated value from getDatabaseLocation with the default as stored,
        // so changes are allowed only when the two strings differ exactly.
        return !getDatabaseLocation().equals(getDefaultLocation());
    }

    @Override
    public Options getAddDatabaseOptions(DatabaseService.SequenceSearchQueryType type) {
        return new NcbiAddDatabaseOptions();
    }

    @Override
    public void addDatabase(AnnotatedPluginDocument[] documents, String resultName, Options addDatabaseOptions, ProgressListener progressListener) throws DatabaseServiceException {
        // Checks run in this order: empty name, options type, then clashes with existing databases
        // or program names. Only after all of them pass is the database added, the children
        // rebuilt and the list saved.
        progressListener.setMessage("Checking database name");

        if(resultName.equals("")) {
            throw new DatabaseServiceException("Database name must not be empty", false);
        }

        if(!(addDatabaseOptions instanceof NcbiAddDatabaseOptions)) {
            throw new IllegalStateException("Options should be an instance of NcbiAddDatabaseOptions");
        }
        NcbiAddDatabaseOptions options = (NcbiAddDatabaseOptions) addDatabaseOptions;

        String error = checkDatabaseName(resultName, databases);
        if(error != null) {
            throw new DatabaseServiceException(error, false);
        }

        // Only the name comes from the caller; the options object builds the rest of the new
        // database.
        BlastDatabase db = options.createDatabase(resultName);
        databases.add(db);
        progressListener.setMessage("Adding database");
        refreshChildServices();
        saveDatabases();
    }

    /**
     * Returns a message for the user, or null when the name is free. Existing database names are
     * checked before program names, and the match is exact and case-sensitive, so NR passes while
     * nr exists.
     */
    public static String checkDatabaseName(String name, List<BlastDatabase> databases) {
        for (BlastDatabase existingDatabase : databases) {
            if (existingDatabase.name.equals(name)) {
                return "There is already a database called " + name;
            }
        }
        List<BlastProgram> programs = BlastProgram.getPrograms();
        for (BlastProgram p : programs) {
            if (name.equals(p.programName)) {
                return "Cannot name a database after a program";
            }
        }
        return null;
    }

    @Override
    public void removeDatabase(String databaseUniqueId, ProgressListener progressListener) throws DatabaseServiceException {
        progressListener.setIndeterminateProgress();

        BlastSequenceSearchService foundService = null;
        // If several children share the ID, the last one found is used. Removal then relies on the
        // list's equals for that child's database object.
        for (GeneiousService child : getChildServices()) {
            if(child instanceof BlastSequenceSearchService && child.getUniqueID().equals(databaseUniqueId)) {
                foundService = (BlastSequenceSearchService) child;
            }
        }
        if (foundService != null) {
            databases.remove(foundService.getDatabase());
            refreshChildServices();
            saveDatabases();
        } else {
            throw new DatabaseServiceException("Database not found", false);
        }
    }
}
