/*
 * Acts as the parent NCBI BLAST service that holds the list of BLAST databases and the list of
 * programs, and offers one child search service for each combination that databaseNaming creates.
 * The database list is stored as XML in NCBIDatabases.xml in the data directory, and the built-in
 * defaults are used when that file is missing or cannot be parsed. Every add, remove or replace
 * saves the file and calls refreshServices, which drops all child services and adds a new set. The
 * server location is a static preference, apart from the per-instance database list.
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
import com.nordedex.plugins.ncbi.NCBIPlugin;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastSequenceSearchService;
import com.nordedex.plugins.ncbi.blast.DatabaseNaming;
import com.nordedex.utilities.Utilities;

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

import unnamed.Configuration;

/**
 * This class provides support for the NCBI blast service => it has the list of databases and programs
 * <p/>
 * 
 */
public class NcbiBlastServices extends SequenceDatabaseSuperService {

    /**
     * Set only in initialize and used by refreshServices, so initialize must run before anything
     * that refreshes the services.
     */
    private GeneiousServiceListener serviceListener;
    private List<BlastProgram> programs;
    private List<BlastDatabase> databases = new ArrayList<BlastDatabase>();
    private File dataDirectory;

    /**
     * Loads the list again, replacing whatever the constructor loaded; with an empty list no child
     * services are added.
     */
    @Override
    public void initialize(GeneiousServiceListener serviceListener) {
        this.serviceListener = serviceListener;
        loadDatabases();
        if (databases.size() != 0) {
            refreshServices();
        }
    }

    /**
     * The caller's list is copied, so later changes to it do not reach this service.
     */
    public void setDatabases(List<BlastDatabase> databases) {
        this.databases = new ArrayList<BlastDatabase>(databases);
        saveDatabases();
        refreshServices();
    }

    /**
     * Declared before the preference below so that it is set by the time getDefaultLocation
     * supplies the preference's default; static fields are set up in declaration order.
     */
    public static String defaultBlastLocation = Configuration.getInstance().get("DEFAULT_BLAST_LOCATION");
    public static final GeneiousPreferences.GeneiousStringPreference databaseLocationPreference = new GeneiousPreferences.GeneiousStringPreference("NcbiBlastDatabaseLocation", "BLAST Database Location:", getDefaultLocation());

    /**
     * The databaseNaming field is set up before this body runs, because field initialisers run
     * first.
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

    @Override
    public String getServiceTreeLabel(boolean expanded, boolean leafService) {
        return getName();
    }

    /**
     * The old children are removed at once, but the new ones are added only in a deferred task.
     * That task reads the databases field when it runs, so it picks up the list current at that
     * time.
     */
    public void refreshServices() {
        for(GeneiousService service : getChildServices()) {
            serviceListener.childServiceRemoved(service);
        }
        Utilities.runLater(new Runnable() {
            public void run() {
                for (GeneiousService service : databaseNaming.createServices(databases, programs)) {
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

    @Override
    public String getHelp() {
        return "NCBI Blast allows you to perform BLAST searches against several NCBI databases." +
                " <br><br> Select the desired program in the Services panel, then select the BLAST database to " +
                "be used and enter a query sequence, accession number or gi number." +
                "<br><br>The BLAST (Basic Local Alignment Search Tool) family of programs searches similar" +
                " sequences in a database by identifying regions of high similarity, i.e. high-scoring local alignments," +
                " between the query sequence and sequences from the database. " +
                "<br><br>BLAST was developed by the National Center for Biotechnology Information (NCBI)";
    }

    @Override
    public String getUniqueID() {
        return "NCBI_BLAST";
    }

    @Override
    public Icons getIcons() {
        return NCBIPlugin.getNcbiIcons();
    }

    /**
     * Turns the database and program lists into the child search services.
     */
    private DatabaseNaming databaseNaming = new NcbiDatabaseNaming(this);


    /**
     * Each entry gives display name, database name, protein flag, nucleotide flag and description,
     * as in NcbiAddDatabaseOptions.createDatabase. A new list is built on each call, and its order
     * is the order the user sees.
     */
    public static List<BlastDatabase> getDefaultDatabases() {
        BlastDatabase nr = new BlastDatabase("nr", "nr", true, true, "GenBank, RefSeq, EMBL, DDBJ and PDB");
        BlastDatabase month = new BlastDatabase("Month", "month", true, true, "New or revised in the last 30 days");
        BlastDatabase swissProt = new BlastDatabase("SwissProt", "swissprot", true, false, "Last major release of the SWISS-PROT");
        BlastDatabase refSeq = new BlastDatabase("refseq_protein", "refseq_protein", true, false, "NCBI Reference Sequence Project");
        BlastDatabase envNr = new BlastDatabase("env_nr", "env_nr", true, false, "Protein sequences from environmental samples.");
        BlastDatabase pdb = new BlastDatabase("pdb", "pdb", true, true, "Sequences derived from PDB structures");
        BlastDatabase pat = new BlastDatabase("pat", "pat", true, true, "Patent division of GenPept");

        BlastDatabase refSeqGenome = new BlastDatabase("genome", "refseq_genomic", false, true, "Reference genomic sequences");
        BlastDatabase refSeqRNA = new BlastDatabase("refseq_rna", "refseq_rna", false, true, "Reference mRNA sequences");
        BlastDatabase est = new BlastDatabase("est", "est", false, true, "Expressed sequence tags");
        BlastDatabase estHuman = new BlastDatabase("est_human", "est_human", false, true, "Human expressed sequence tags");
        BlastDatabase estMouse = new BlastDatabase("est_mouse", "est_mouse", false, true, "Mouse expressed sequence tags");
        BlastDatabase estOthers = new BlastDatabase("est_others", "est_others", false, true, "Non-Mouse, non-Human est");
        BlastDatabase gss = new BlastDatabase("gss", "gss", false, true, "Genome Survey Sequence");
        BlastDatabase htgs = new BlastDatabase("htgs", "htgs", false, true, "Unfinished High Throughput Genomic Sequences");
        BlastDatabase sts = new BlastDatabase("dbsts", "dbsts", false, true, "GenBank, EMBL and DDBJ STS Divisions");
        BlastDatabase chromosome = new BlastDatabase("chromosome", "chromosome", false, true, "Complete genomes and chromosomes from refseq");
        BlastDatabase wgs = new BlastDatabase("wgs", "wgs", false, true, "Whole genome shotgun sequence entries");
        BlastDatabase envNt = new BlastDatabase("env_nt", "env_nt", false, true, "Environmental samples");

        List<BlastDatabase> defaultDatabases = new ArrayList<BlastDatabase>();
        defaultDatabases.add(nr);
        defaultDatabases.add(month);
        defaultDatabases.add(refSeq);
        defaultDatabases.add(swissProt);
        defaultDatabases.add(envNr);
        defaultDatabases.add(pdb);
        defaultDatabases.add(pat);
        defaultDatabases.add(refSeqGenome);
        defaultDatabases.add(est);
        defaultDatabases.add(estHuman);
        defaultDatabases.add(estMouse);
        defaultDatabases.add(estOthers);
        defaultDatabases.add(gss);
        defaultDatabases.add(htgs);
        defaultDatabases.add(sts);
        defaultDatabases.add(chromosome);
        defaultDatabases.add(wgs);
        defaultDatabases.add(envNt);
        return defaultDatabases;
    }


    /**
     * Writes every database as a child of a BlastDatabases root, pretty-printed, over any existing
     * file. A write failure is reported to the user with the folder path instead of being thrown.
     */
    public void saveDatabases() {
        File databasesFile = new File(dataDirectory, "NCBIDatabases.xml");
        Element rootElement = new Element("BlastDatabases");
        for (BlastDatabase database : databases) {
            rootElement.addContent(database.toXML());
        }

        XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
        try {
            FileOutputStream os = new FileOutputStream(databasesFile);
            out.output(rootElement, os);
            os.close();
        } catch (IOException e) {
            ErrorReporter.reportError("Geneious cannot write to your user folder.  Please check that you have given Geneious write access to " + dataDirectory.getAbsolutePath(), e);
        }
    }

    /**
     * A missing file or a parse or read error leaves xml null, which falls through to the
     * defaults.
     */
    public void loadDatabases() {
        databases.clear();
        Element xml = null;
        File file = new File(dataDirectory, "NCBIDatabases.xml");
        if (file.exists()) {
            SAXBuilder builder = new SAXBuilder();
            // the file only holds plain database entries, so external entities are never resolved
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            try {
                xml = builder.build(file).detachRootElement();
            } catch (JDOMException e) {
                //do nothing
            } catch (IOException e) {
                //do nothing
            }
        }

        List<BlastDatabase> defaultDatabases = getDefaultDatabases();
        if (xml != null) {
            // Entries are checked against those already accepted, so when two entries share a name
            // the later one is dropped, as is any entry named after a program.
            for (Element e1 : (List<Element>) xml.getChildren("BlastDatabase")) {
                BlastDatabase database = new BlastDatabase(e1);
                if (validateDatabaseName(database.name, databases) != null) {
                    continue; //the name is already used by a database or a program
                }
                databases.add(database);
            }

            // A list equal to the defaults is swapped for the default list itself. A file with no
            // BlastDatabase entries gives an empty list, not the defaults.
            if (databases.equals(defaultDatabases)) {
                databases = defaultDatabases;
            }
        } else {
            databases = defaultDatabases;
        }
    }

    @Override
    public Options getSetupOptions() {
        return new NcbiBlastSetupOptions(databases);
    }

    @Override
    public void applySetupOptions(Options setupOptions, ProgressListener progressListener) throws DatabaseServiceException {
        if (setupOptions instanceof NcbiBlastSetupOptions) {
            NcbiBlastSetupOptions blastSetupOptions = (NcbiBlastSetupOptions) setupOptions;
            // The location is stored first; setDatabases then saves and refreshes, so the services
            // are rebuilt after both changes.
            setDatabaseLocation(blastSetupOptions.getBlastLocation());
            setDatabases(blastSetupOptions.getDatabases());
        } else {
            throw new IllegalArgumentException("setupOptions must be an instance of NcbiBlastSetupOptions");
        }
    }

    public static void setDatabaseLocation(String databaseLocation) {
        databaseLocationPreference.setCurrentValue(databaseLocation);
    }

    public static String getDatabaseLocation() {
        String location = databaseLocationPreference.getCurrentValue();
        return location + (!location.endsWith("/") ? "/" : "");
    }

    public static String getDefaultLocation() {
        return defaultBlastLocation;
    }

    /**
     * Databases may be changed only when the configured location differs from the default one.
     */
    @Override
    public boolean supportsModifyingDatabases(DatabaseService.SequenceSearchQueryType type) {
        return !getDatabaseLocation().equals(getDefaultLocation());
    }

    @Override
    public Options getAddDatabaseOptions(DatabaseService.SequenceSearchQueryType type) {
        return new NcbiAddDatabaseOptions();
    }

    /**
     * The name is checked for being empty, for repeating an existing database and for matching a
     * program name, in that order. The database is created only after all three checks pass.
     */
    @Override
    public void addDatabase(AnnotatedPluginDocument[] documents, String id, Options options, ProgressListener progressListener) throws DatabaseServiceException {
        progressListener.setMessage("Checking database name");
        if (id.equals(""))
            throw new DatabaseServiceException("Database name must not be empty", false);

        if (options instanceof NcbiAddDatabaseOptions) {
            String error = validateDatabaseName(id, databases);
            if (error != null) {
                throw new DatabaseServiceException(error, false);
            }

            BlastDatabase newDb = ((NcbiAddDatabaseOptions) options).createDatabase(id);
            databases.add(newDb);
        } else {
            throw new IllegalStateException("Options should be an instance of NcbiAddDatabaseOptions");
        }

        // The services are refreshed before the new list is saved.
        progressListener.setMessage("Adding database");
        refreshServices();
        saveDatabases();
    }

    /**
     * Returns an error message, or null when the name is free; both checks are exact and
     * case-sensitive.
     */
    public static String validateDatabaseName(String id, List<BlastDatabase> existingDatabases) {
        for (BlastDatabase db : existingDatabases) {
            if (db.name.equals(id)) {
                return "There is already a database called " + id;
            }
        }
        for (BlastProgram currentProgram : BlastProgram.getPrograms()) {
            if (id.equals(currentProgram.programName)) {
                return "Cannot name a database after a program";
            }
        }
        return null;
    }

    @Override
    public void removeDatabase(String id, ProgressListener pl) throws DatabaseServiceException {
        pl.setIndeterminateProgress();
        BlastSequenceSearchService toRemove = null;
        // If several children had the same ID, the last one found would be removed.
        for (GeneiousService s : this.getChildServices()) {
            if (s instanceof BlastSequenceSearchService && s.getUniqueID().equals(id)) {
                toRemove = (BlastSequenceSearchService) s;
            }
        }
        if (toRemove != null) {
            // The database is found through the child service that searches it, so an ID that
            // matches no current child is reported as not found.
            databases.remove(toRemove.getDatabase());
            refreshServices();
            saveDatabases();
        } else {
            throw new DatabaseServiceException("Database not found", false);
        }
    }


}
