/*
 * Keeps the list of NCBI BLAST databases offered as searchable services, loading it from and
 * saving it to an XML file in the user's document folder and falling back to a built-in default
 * list. Each change to the list (setup options, adding or removing one database) updates the
 * in-memory list, rewrites the file and rebuilds the child search services. Child services are
 * rebuilt in two steps: old ones are reported removed at once, and new ones are made later by the
 * factory from the list as it stands when that deferred task runs. Static fields hold the server
 * location and whether the default location is in use; they are shared by every instance.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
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
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ncbi.NCBIPlugin;
import com.nordedex.plugins.ncbi.NCBIProperties;
import com.nordedex.plugins.ncbi.NCBIServices;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastSequenceSearchService;
import com.nordedex.plugins.ncbi.blast.BlastFileManager;
import com.nordedex.plugins.ncbi.blast.BlastDatabaseGroup;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * The in-memory list is replaced, not only edited, by refresh and setDatabases, so code must not
 * keep a reference to it across those calls.
 */
public class NcbiBlastServices extends SequenceDatabaseSuperService implements BlastDatabaseGroup {
    /**
     * Set only by initialize; refreshChildServices reports through it, so any call path that
     * rebuilds child services needs initialize to have run first.
     */
    private GeneiousServiceListener listener;
    private List<BlastDatabase> databases = new ArrayList<BlastDatabase>();
    private List<BlastProgram> programs;
    private File userDirectory;

    @Override
    public void initialize(GeneiousServiceListener listener) {
        this.listener = listener;

        // Reloads from the file even though the constructor already did, so the list matches the
        // file at the moment the listener is attached.
        this.refresh();
        // An empty list, such as a saved file with no database entries, leaves no child services
        // to publish, so the rebuild is skipped.
        if(!databases.isEmpty()) {
            refreshChildServices();
        }
    }

    @Override
    public List<BlastDatabase> getDatabases() {
        // Returns a copy so callers cannot change the service's list without going through
        // setDatabases.
        return new ArrayList<BlastDatabase>(databases);
    }

    @Override
    public void setDatabases(List<BlastDatabase> databases) {
        // Copies the caller's list so later edits to it do not leak in; saving before the rebuild
        // means the file already holds the new list.
        this.databases = new ArrayList<BlastDatabase>(databases);
        saveDatabases();

        refreshChildServices();
    }

    /**
     * Must stay declared before locationPreference: static fields initialize in source order, and
     * the preference reads this value as its default through getDefaultLocation.
     */
    public static String defaultLocation = NCBIProperties.getDefaultBlastLocation();
    public static final GeneiousPreferences.GeneiousStringPreference locationPreference = new GeneiousPreferences.GeneiousStringPreference(
            "NcbiBlastDatabaseLocation2",
            "BLAST Database Location:",
            getDefaultLocation()
    );
    /**
     * The known locations come as a single space-separated property; for example "a/ b/" gives the
     * two entries "a/" and "b/". A location matches only if it has the same text including its
     * trailing slash.
     */
    public static List<String> knownLocations = Arrays.asList(NCBIProperties.getKnownBlastLocations().split(" "));
    /**
     * Shared by all instances; while true, getDatabaseLocation ignores the stored preference
     * value.
     */
    public static boolean useDefaultLocation = true;


    public NcbiBlastServices(File documentDirectory) {
        this.userDirectory = documentDirectory;
        // Field initializers, including childServiceFactory, have already run at this point, but
        // listener is still null, which is why refresh does not touch child services.
        this.refresh();
        this.programs = BlastProgram.getPrograms();
   }

    public boolean supportsAddingDatabasesFromDocumentsOrFiles() {
        return false;
    }

    public String getServiceTreeLabel(boolean plural, boolean includeIcons) {
        return getName();
    }

    public void refreshChildServices() {
        // Every existing child is reported removed right away, while the replacements arrive only
        // when the deferred task runs, so for a short time no child services exist.
        List<GeneiousService> oldChildren = getChildServices();
        for (GeneiousService oldChild : oldChildren) {
            listener.childServiceRemoved(oldChild);
        }

        //The new child services are created later in a separate runnable
        if(TestGeneious.isRunningTest()) {
            DebugLog.log("Should run runnable in a moment to create childServices for " + databases.size() + " databases.\nIf it doesn't then put a sleep after initialization, so that it has the chance to finish initialization.");
        }
        Utils.runLater(new Runnable() {
            @Override
            public void run() {
                // Reads databases when the task runs rather than when it was queued, so a change
                // made in between is what gets published.
                List<GeneiousService> newServices = childServiceFactory.createChildServices(databases, programs);
                for (GeneiousService newService : newServices) {
                    listener.childServiceAdded(newService);
                }
                if(TestGeneious.isRunningTest()) {
                    DebugLog.log("Initialized child services:"+StringUtilities.humanJoin(newServices));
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
        return "NCBI Blast allows you to perform BLAST searches against several NCBI databases. <br><br>" +
                " Select the desired program in the Services panel, then select the BLAST database to be used and enter a query sequence, accession number or gi number.<br><br>" +
                "The BLAST (Basic Local Alignment Search Tool) family of programs searches similar sequences in a database by identifying regions of high similarity, i.e. high-scoring local alignments, between the query sequence and sequences from the database. <br><br>" +
                "BLAST was developed by the National Center for Biotechnology Information (NCBI)";
    }

    @Override
    public String getUniqueID() {
        return "NCBI_BLAST";
    }

    public Icons getIcons() {
        return NCBIPlugin.getPluginIcons();
    }

    /**
     * Turns each database, paired with the available programs, into a child search service;
     * refreshChildServices is its only caller here.
     */
    private BlastFileManager childServiceFactory = new NcbiBlastServiceFactory(this);

    /**
     * Builds 25 fresh database entries on each call. The order in which they are added to the
     * result, not the order they are declared in, is the order of the default list.
     */
    public static List<BlastDatabase> createDefaultDatabases() {
        BlastDatabase nt = new BlastDatabase("Nucleotide collection (nr/nt)", "nr", true, true, "GenBank+EMBL+DDBJ+PDB+RefSeq or GenBank+PDB+SwissProt+PIR+PRF");
        BlastDatabase swiss = new BlastDatabase("UniProtKB/Swiss-Prot (swissprot)", "swissprot", true, false, "Non-redundant UniProtKB/SwissProt sequences");
        BlastDatabase refSeqGene = new BlastDatabase("Human RefSeqGene (RefSeq_Gene)","genomic/9606/RefSeqGene",false, true, "NCBI Transcript Reference Sequences");
        BlastDatabase refSeqRNA = new BlastDatabase("Reference RNA (refseq_rna)", "refseq_rna", false, true, "NCBI Transcript Reference Sequences");
        BlastDatabase refSeqProt = new BlastDatabase("Reference Proteins (refseq_protein)","refseq_protein",true, false, "NCBI Protein Reference Sequences");
        BlastDatabase refSeqGenomic = new BlastDatabase("NCBI Reference Genomic Sequences (refseq_genomic)","refseq_genomic",false, true, "NCBI Genomic Reference Sequences");
        BlastDatabase refSeqReps = new BlastDatabase("RefSeq Representative genomes","refseq_representative_genomes",false, true, "Best quality & minimum redundancy genomes");
        BlastDatabase alu = new BlastDatabase("Human ALU repeat elements (alu_repeats)","alu",false, true, "");
        BlastDatabase env_nr = new BlastDatabase("Metagenomic Proteins (env_nr)","env_nr",true, false, "Proteins from WGS metagenomic projects");
        BlastDatabase env_nt = new BlastDatabase("Environmental samples (env_nt)","env_nt",false, true, "");
        BlastDatabase pdb = new BlastDatabase("Protein Data Bank (pdb)","pdb",true, true, "Sequences derived from PDB structures");
        BlastDatabase pat = new BlastDatabase("Patented Protein Sequences (pat)","pat",true, true, "From Patent division of GenBank");
        BlastDatabase est = new BlastDatabase("Expressed sequence tags (est)","est",false, true, "GenBank+EMBL+DDBJ EST Divisions");
        BlastDatabase estHum= new BlastDatabase("EST Human","est_human",false, true, "Human expressed sequence tags");
        BlastDatabase estMouse = new BlastDatabase("EST Mouse","est_mouse",false, true, "Mouse expressed sequence tags");
        BlastDatabase estOther = new BlastDatabase("EST Others","est_others",false, true, "Non-Mouse, non-Human expressed sequence tags");
        BlastDatabase gss = new BlastDatabase("Genomic Survey Sequences (gss)","gss",false, true, "");
        BlastDatabase htgs = new BlastDatabase("High Throughput Genomic Sequences (HTGS)","htgs",false, true, "");
        BlastDatabase dbsts = new BlastDatabase("Sequence Tagged Sites (dbsts)","dbsts",false, true, "GenBank+EMBL+DDBJ STS Divisions");
        BlastDatabase genomes = new BlastDatabase("NCBI Genomes (chromosome)","chromosome",false, true, "");
        BlastDatabase wgsHuman = new BlastDatabase("WGS Human","wgs:9606",false, true, "Whole-genome shotgun contigs for Homo sapiens (taxid:9606)");

        BlastDatabase sixteenSRna = new BlastDatabase( "16S ribosomal RNA", "rRNA_typestrains/prokaryotic_16S_ribosomal_RNA", false,  true, "16S rRNA sequences (Bacteria & archaea)");
        BlastDatabase eighteenSFungi = new BlastDatabase( "18S ribosomal RNA", "TL/18S_fungal_sequences", false,  true, "18S rRNA sequences (Fungal) ");
        BlastDatabase twentyeightSFungi = new BlastDatabase( "28S ribosomal RNA", "TL/28S_fungal_sequences", false,  true, "28S rRNA sequences (Fungal) ");
        BlastDatabase ITSRefSeq_Fungi = new BlastDatabase( "Internal transcribed spacer region (ITS)", "rRNA_typestrains/ITS_RefSeq_Fungi", false,  true, "ITS from fungi type and reference material ");

        List<BlastDatabase> result = new ArrayList<BlastDatabase>();
        result.add(nt);
        result.add(refSeqProt);
        result.add(refSeqRNA);
        result.add(refSeqReps);
        result.add(refSeqGene);
        result.add(swiss);
        result.add(env_nr);
        result.add(pdb);
        result.add(pat);
        result.add(refSeqGenomic);
        result.add(est);
        result.add(estHum);
        result.add(estMouse);
        result.add(estOther);
        result.add(gss);
        result.add(htgs);
        result.add(dbsts);
        result.add(genomes);
        result.add(alu);
        result.add(env_nt);
        result.add(wgsHuman);
        result.add(sixteenSRna);
        result.add(eighteenSFungi);
        result.add(twentyeightSFungi);
        result.add(ITSRefSeq_Fungi);

        return result;
    }

    public void saveDatabases() {
        // Same file name that refresh reads; the root element holds one child per database, in
        // list order.
        File f = new File(userDirectory, "NCBIDatabases.xml");
        Element xml = new Element("BlastDatabases");
        for (BlastDatabase database : databases) {
            xml.addContent(database.toXML());
        }

        XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());
        try {
            FileOutputStream fop = new FileOutputStream(f);
            // Output is pretty-printed; the file is overwritten whole on each save.
            xmlOutputter.output(xml, fop);
            fop.close();
        } catch (IOException e) {
            // A write failure is reported to the user and not thrown, so callers go on with the
            // in-memory list already changed.
            ErrorUtilities.reportError("Geneious cannot write to your user folder.  Please check that you have given Geneious write access to " + userDirectory.getAbsolutePath(), e);
        }
    }

    @Override
    public void refresh() {
        // Clears first because duplicate checks below compare each loaded entry against the
        // entries accepted so far.
        databases.clear();

        /* Read XML file in documents folder that describes the databases */
        Element rootElement = null;
        File file = new File(userDirectory, "NCBIDatabases.xml");
        if (file.exists()) {
            SAXBuilder builder = new SAXBuilder();
            // Turning off both kinds of external entity stops the parser from fetching outside
            // content named in the file.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            try {
                rootElement = builder.build(file).detachRootElement();
            } catch (JDOMException e) {
                // A corrupt or unreadable file leaves rootElement null, which drops through to the
                // defaults below just like a missing file.
                DebugLog.log("DataFile is corrupt or our parser fails");
            } catch (IOException e) {
                DebugLog.log("Couldn't read from file while trying to create NCBI databases: " + file.getAbsolutePath());
            }
        }

        List<BlastDatabase> defaultDatabases = createDefaultDatabases();

        if (rootElement != null) {
            for (Element e : (List<Element>) rootElement.getChildren("BlastDatabase")) {
                BlastDatabase newDb = new BlastDatabase(e);
                // Entries are validated in file order, so of two entries with the same name the
                // first is kept and the second is logged and dropped; an entry named after a BLAST
                // program is also dropped.
                String errorMessage = validateDatabaseName(newDb.databaseName, databases);
                if(errorMessage == null) {
                    databases.add(newDb);
                } else {
                    DebugLog.warn("Ignoring database with invalid name: "+errorMessage);
                }
            }

            //if the loaded list is identical to the defaults, then use the elements from the
            //defaults
            if(databases.equals(defaultDatabases)) {
                this.databases = defaultDatabases;
            }
        } else {
            this.databases = defaultDatabases;
        }
    }

    public Options getSetupOptions() {
        return new NcbiBlastSetupOptions(databases);
    }

    public void applySetupOptions(Options setupOptions, ProgressListener progressListener) throws DatabaseServiceException {
        if(setupOptions instanceof NcbiBlastSetupOptions) {
            NcbiBlastSetupOptions options = (NcbiBlastSetupOptions)setupOptions;
            String location = options.getLocation();
            // The location from the options always ends in "/", so a default location stored
            // without a trailing slash never matches here and is saved as a custom location.
            if(!getDefaultLocation().equals(location)) {
                NCBIServices service = (NCBIServices)PluginUtilities.getGeneiousService("NCBI");
                service.getPreferences().setValue("UseDefaultNcbiBlastDatabaseLocation2", false);
                service.getPreferences().setValue("NcbiBlastDatabaseLocation2", location);
            }
            // The location is applied before the databases so child services rebuilt by
            // setDatabases see the new location.
            setDatabaseLocation(location);

            setDatabases(options.getDatabases());
        }
        else {
            // Only options made by getSetupOptions are accepted; any other type signals a
            // programming error rather than a user error.
            throw new IllegalArgumentException("setupOptions must be an instance of NcbiBlastSetupOptions");
        }
    }

    public static void setDatabaseLocation(String location) {
        locationPreference.setCurrentValue(location);
    }

    public static String getDatabaseLocation() {
        // With the default flag set, for example, the result is the default location plus "/" if
        // it lacks one, whatever the preference holds.
        String location = isUsingDefaultLocation() ? getDefaultLocation() : locationPreference.getCurrentValue();
        location = withTrailingSlash(location);
        return location;
    }

    private static String withTrailingSlash(String location) {
        if(!location.endsWith("/")) {
            location += "/";
        }
        return location;
    }

    public static String getDefaultLocation() {
        return defaultLocation;
    }

    public boolean supportsModifyingDatabases(DatabaseService.SequenceSearchQueryType searchType) {
        // Adding or removing databases is allowed only when the current location differs as text
        // from the default location.
        return !getDatabaseLocation().equals(getDefaultLocation());
    }

    public Options getAddDatabaseOptions(DatabaseService.SequenceSearchQueryType searchType) {
        return new NcbiAddDatabaseOptions();
    }

    public void addDatabase(AnnotatedPluginDocument[] documents, String name, Options options, ProgressListener progressListener) throws DatabaseServiceException {
        progressListener.setMessage("Checking database name");
        // Checked before validation so an empty name gets its own message.
        if(name.equals("")) {
            throw new DatabaseServiceException("Database name must not be empty", false);
        }
        if(!(options instanceof NcbiAddDatabaseOptions)) {
            throw new IllegalStateException("Options should be an instance of NcbiAddDatabaseOptions");
        }
        // The name must differ from every current database name and every program name;
        // comparisons are exact and case-sensitive.
        String errorMessage = validateDatabaseName(name, databases);
        if(errorMessage != null) {
            throw new DatabaseServiceException(errorMessage, false);
        }
        BlastDatabase blastDatabase = ((NcbiAddDatabaseOptions) options).createDatabase(name);
        // The in-memory list changes before the rebuild and the save, so a failed save still
        // leaves the new database in the list.
        databases.add(blastDatabase);
        progressListener.setMessage("Adding database");
        refreshChildServices();
        saveDatabases();
    }

    /**
     * @param name New name for the added database
     * @return An error message describing why the name of the database is invalid, or null if the name is valid
     */
    public static String validateDatabaseName(String name, List<BlastDatabase> databases) {
        // Duplicates are checked before program names, so a name failing both checks reports the
        // duplicate.
        for (BlastDatabase database : databases) {
            if(database.databaseName.equals(name)) {
                return "There is already a database called "+name;
            }
        }
        for (BlastProgram blastProgram : BlastProgram.getPrograms()) {
            if(name.equals(blastProgram.programName)) {
                return "Cannot name a database after a program";
            }
        }
        return null;
    }

    public void removeDatabase(String databaseId, ProgressListener progressListener) throws DatabaseServiceException {
        progressListener.setIndeterminateProgress();
        BlastSequenceSearchService toRemove = null;
        // Finds the child service whose ID matches; if several match, the last one wins.
        for (GeneiousService service : getChildServices()) {
            if(service instanceof BlastSequenceSearchService && service.getUniqueID().equals(databaseId)) {
                toRemove = (BlastSequenceSearchService)service;
            }
        }
        if(toRemove != null) {
            // Removal depends on equals between the child's database and a list entry; the
            // deferred rebuild then drops that child's service.
            databases.remove(toRemove.getDatabase());
            refreshChildServices();
            saveDatabases();
        } else {
            // Reached when no child service has the ID, which also happens while the deferred
            // rebuild has not yet created the children.
            throw new DatabaseServiceException("Database not found", false);
        }
    }


    public static boolean isKnownLocation() {
        // getDatabaseLocation already ends in "/", so adding the slash again changes nothing and
        // known locations must be listed with their trailing slash.
        return knownLocations.contains(withTrailingSlash(getDatabaseLocation()));
    }

    public static boolean isUsingDefaultLocation() {
        return useDefaultLocation;
    }

    public static void setUseDefaultLocation(boolean useDefaultLocation) {
        NcbiBlastServices.useDefaultLocation = useDefaultLocation;
    }
}
