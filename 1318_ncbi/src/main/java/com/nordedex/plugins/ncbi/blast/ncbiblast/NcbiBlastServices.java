/*
 * Configures the NCBI web BLAST service: it supplies its name, help text and a built-in list of
 * NCBI databases, loads and saves the user's database list as XML, and decides which server URL
 * searches go to. The URL choice runs through class-wide static state. setDatabaseLocation, called
 * from applySetupOptions, stores the URL in a preference and sets a flag saying whether it is one
 * of the known NCBI locations. getBaseUrl then returns either the stored URL or the default
 * location. The same known-location check decides whether the service counts as an alternative
 * BLAST provider and whether onUpdate shows a notice.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.common.logging.BlastLogger;
import com.nordedex.geneious.privateApi.plugin.BlastDatabase;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.plugins.ncbi.NCBIPlugin;
import com.nordedex.plugins.ncbi.NCBIProperties;
import com.nordedex.plugins.ncbi.NCBIServices;
import com.nordedex.plugins.ncbi.blast.AlternativeBlastProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * NCBI Blast services
 */
public class NcbiBlastServices extends WebBlastServices implements AlternativeBlastProvider {

    public NcbiBlastServices(File pluginUserDirectory) {
        super(pluginUserDirectory);
    }

    @Override
    protected String getDataFileName() {
        // With getName returning "NCBI" this resolves to "NCBIDatabases.xml", so changing getName
        // also renames the file that saved database lists are read from.
        return getName()+"Databases.xml";
    }

    /**
     * Public and not final, so it can be reassigned while running; getDefaultLocation reads it on
     * each call, but the preference below captures only the value it had when the class was
     * initialized.
     */
    public static String defaultLocation = NCBIProperties.getDefaultBlastLocation();

    /**
     * Static initializers run in textual order, so defaultLocation above is already set when this
     * default value is taken; moving this field above it would pass null. The key is the same one
     * applySetupOptions writes into the NCBI service preferences.
     */
    private static final GeneiousPreferences.GeneiousStringPreference databaseLocationPreference = new GeneiousPreferences.GeneiousStringPreference("NcbiBlastDatabaseLocation2", "BLAST Database Location:", NcbiBlastServices.getDefaultLocation());

    /**
     * Known locations arrive as one string split on single spaces. isKnownDatabase compares each
     * candidate, after addTrailingSlash, against these entries, so an entry matches only if it is
     * written exactly in that form.
     */
    private static List<String> validDatabaseNames = Arrays.asList(NCBIProperties.getKnownBlastLocations().split(" "));
    /**
     * Starts true, so getBaseUrl returns the default location until setDatabaseLocation is first
     * called; being static, the flag is shared by every instance.
     */
    private static boolean usingDefaultLocation = true;

    public String getServiceTreeLabel(boolean expanded, boolean showAdditionalInformation) {
        return getName();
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
        return "NCBI Blast allows you to perform BLAST searches against several NCBI databases. <br><br> "+
                "Select the desired program in the Services panel, then select the BLAST database to be used and "+
                "enter a query sequence, accession number or gi number.<br><br>The BLAST (Basic Local Alignment "+
                "Search Tool) family of programs searches similar sequences in a database by identifying regions of high "+
                "similarity, i.e. high-scoring local alignments, between the query sequence and sequences from "+
                "the database. <br><br>"+
                "BLAST was developed by the National Center for Biotechnology Information (NCBI)";
    }

    @Override
    public String getUniqueID() {
        return "NCBI_BLAST";
    }

    public Icons getIcons() {
        return NCBIPlugin.getNcbiIcons();
    }

    @Override
    public List<BlastDatabase> getDefaultDatabases() {
        return createDefaultDatabases();
    }

    /**
     * Builds new BlastDatabase objects on every call, so each caller gets its own list of 25
     * entries. The order of the add calls below, not the order of declaration, sets the list
     * order. That order also matters to the equality check in parseDatabases, because List
     * equality compares position by position.
     */
    public static List<BlastDatabase> createDefaultDatabases() {
        BlastDatabase nr = new BlastDatabase("Nucleotide collection (nr/nt)", "nr", true, true, "GenBank+EMBL+DDBJ+PDB+RefSeq or GenBank+PDB+SwissProt+PIR+PRF");
        BlastDatabase swissProt = new BlastDatabase("UniProtKB/Swiss-Prot (swissprot)", "swissprot", true, false, "Non-redundant UniProtKB/SwissProt sequences");
        BlastDatabase refSeqGene = new BlastDatabase("Human RefSeqGene (RefSeq_Gene)", "genomic/9606/RefSeqGene", false, true, "NCBI Transcript Reference Sequences");
        BlastDatabase refSeqRna = new BlastDatabase("Reference RNA (refseq_rna)", "refseq_rna", false, true, "NCBI Transcript Reference Sequences");
        BlastDatabase refSeqProtein = new BlastDatabase("Reference Proteins (refseq_protein)", "refseq_protein", true, false, "NCBI Protein Reference Sequences");
        BlastDatabase refSeqGenomic = new BlastDatabase("NCBI Reference Genomic Sequences (refseq_genomic)", "refseq_genomic", false, true, "NCBI Genomic Reference Sequences");
        BlastDatabase refSeqRepresentativeGenomes = new BlastDatabase("RefSeq Representative genomes", "refseq_representative_genomes", false, true, "Best quality & minimum redundancy genomes");
        BlastDatabase aluRepeats = new BlastDatabase("Human ALU repeat elements (alu_repeats)", "alu", false, true, "");
        BlastDatabase envNR = new BlastDatabase("Metagenomic Proteins (env_nr)", "env_nr", true, false, "Proteins from WGS metagenomic projects");
        BlastDatabase envNT = new BlastDatabase("Environmental samples (env_nt)", "env_nt", false, true, "");
        BlastDatabase pdb = new BlastDatabase("Protein Data Bank (pdb)", "pdb", true, true, "Sequences derived from PDB structures");
        BlastDatabase pat = new BlastDatabase("Patented Protein Sequences (pat)", "pat", true, true, "From Patent division of GenBank");
        BlastDatabase est = new BlastDatabase("Expressed sequence tags (est)", "est", false, true,     "GenBank+EMBL+DDBJ EST Divisions");
        BlastDatabase estHumans = new BlastDatabase("EST Human", "est_human", false, true, "Human expressed sequence tags");
        BlastDatabase estMouse = new BlastDatabase("EST Mouse", "est_mouse", false, true, "Mouse expressed sequence tags");
        BlastDatabase estOthers = new BlastDatabase("EST Others", "est_others", false, true, "Non-Mouse, non-Human expressed sequence tags");
        BlastDatabase gss = new BlastDatabase("Genomic Survey Sequences (gss)", "gss", false, true, "");
        BlastDatabase htgs = new BlastDatabase("High Throughput Genomic Sequences (HTGS)", "htgs", false, true, "");
        BlastDatabase dbSTS = new BlastDatabase("Sequence Tagged Sites (dbsts)", "dbsts", false, true, "GenBank+EMBL+DDBJ STS Divisions");
        BlastDatabase ncbiGenomes = new BlastDatabase("NCBI Genomes (chromosome)", "chromosome", false, true, "");
        BlastDatabase wgsHuman = new BlastDatabase("WGS Human", "wgs:9606", false, true, "Whole-genome shotgun contigs for Homo sapiens (taxid:9606)");
        BlastDatabase prokSSURNA = new BlastDatabase("16S ribosomal RNA", "rRNA_typestrains/prokaryotic_16S_ribosomal_RNA", false, true, "16S rRNA sequences (Bacteria & archaea)");
        BlastDatabase fungal18SSSURNA = new BlastDatabase("18S ribosomal RNA", "TL/18S_fungal_sequences", false, true, "18S rRNA sequences (Fungal) ");
        BlastDatabase fungal28SSSURNA = new BlastDatabase("28S ribosomal RNA", "TL/28S_fungal_sequences", false, true, "28S rRNA sequences (Fungal) ");
        BlastDatabase fungalITS = new BlastDatabase("Internal transcribed spacer region (ITS)", "rRNA_typestrains/ITS_RefSeq_Fungi", false, true, "ITS from fungi type and reference material ");

        List<BlastDatabase> databases = new ArrayList<BlastDatabase>();
        databases.add(nr);
        databases.add(refSeqProtein);
        databases.add(refSeqRna);
        databases.add(refSeqRepresentativeGenomes);
        databases.add(refSeqGene);
        databases.add(swissProt);
        databases.add(envNR);
        databases.add(pdb);
        databases.add(pat);
        databases.add(refSeqGenomic);
        databases.add(est);
        databases.add(estHumans);
        databases.add(estMouse);
        databases.add(estOthers);
        databases.add(gss);
        databases.add(htgs);
        databases.add(dbSTS);
        databases.add(ncbiGenomes);
        databases.add(aluRepeats);
        databases.add(envNT);
        databases.add(wgsHuman);
        databases.add(prokSSURNA);
        databases.add(fungal18SSSURNA);
        databases.add(fungal28SSSURNA);
        databases.add(fungalITS);
        return databases;
    }

    /**
     * Appends each saved BlastDatabase child to the inherited databases list, validating its name
     * against the entries accepted so far. A rejected entry is logged and skipped, so one bad name
     * does not stop the load. A null root, meaning no saved data, yields the defaults directly.
     */
    @Override
    protected void parseDatabases(Element rootElement) {
        List<BlastDatabase> defaults = getDefaultDatabases();
        if(rootElement != null) {
            List<Element> children = rootElement.getChildren("BlastDatabase");
            for (Element databaseElement : children) {
                BlastDatabase db = new BlastDatabase(databaseElement);
                String errorMessage = validateDatabaseName(db.databaseName, databases);
                if(errorMessage == null) {
                    databases.add(db);
                } else {
                    BlastLogger.log("Ignoring database with invalid name: " + errorMessage);
                }
            }
            // When the parsed list equals the defaults in content and order, the fresh default
            // list replaces it; this depends on how BlastDatabase defines equality.
            if(databases.equals(defaults)) {
                databases = defaults;
            }
        } else {
            databases = defaults;
        }
    }

    @Override
    public Options getSetupOptions() {
        return new NcbiBlastSetupOptions(databases, this);
    }

    /**
     * Accepts only the options page built by getSetupOptions; any other Options type is rejected
     * with IllegalArgumentException before any state changes.
     */
    @Override
    public void applySetupOptions(Options setupOptions, ProgressListener progressListener) throws DatabaseServiceException {
        if (!(setupOptions instanceof NcbiBlastSetupOptions)) {
            throw new IllegalArgumentException("setupOptions must be an instance of NcbiBlastSetupOptions");
        }
        NcbiBlastSetupOptions pageOptions = (NcbiBlastSetupOptions) setupOptions;
        String databaseLocation = pageOptions.getDatabaseLocation();

        // Only a non-default location is written to the NCBI service preferences, which also turns
        // its use-default flag off. Choosing the default leaves those stored preferences as they
        // were, while the static location and the database list below are updated either way.
        if (!NcbiBlastServices.getDefaultLocation().equals(databaseLocation)) {
            NCBIServices geneiousService = (NCBIServices)PluginUtilities.getGeneiousService("NCBI");
            geneiousService.getPreferences().setValue("UseDefaultNcbiBlastDatabaseLocation2", false);
            geneiousService.getPreferences().setValue("NcbiBlastDatabaseLocation2", databaseLocation);
        }
        setDatabaseLocation(databaseLocation);
        setDatabases(pageOptions.getDatabases());
    }

    /**
     * The flag is set from whether the URL is a known location. For a known location getBaseUrl
     * returns defaultLocation, not the URL stored here; for an unknown one it returns the stored
     * URL.
     */
    public static void setDatabaseLocation(String url) {
        databaseLocationPreference.setCurrentValue(url);
        setUsingDefaultLocation(isKnownDatabase(url));
    }

    @Override
    protected String getBaseUrl() {
        if(!isDefaultLocationEnabled()) {
            return databaseLocationPreference.getCurrentValue();
        } else {
            return getDefaultLocation();
        }
    }

    public static String getDefaultLocation() {
        return defaultLocation;
    }

    /**
     * Ignores the query type: database lists can be edited only when the current location differs
     * from defaultLocation.
     */
    public boolean supportsModifyingDatabases(DatabaseService.SequenceSearchQueryType databaseType) {
        return !getCurrentLocation().equals(getDefaultLocation());
    }

    private boolean isCurrentLocationKnown() {
        return isKnownDatabase(getCurrentLocation());
    }

    private static boolean isKnownDatabase(String dbName) {
        String dbString = addTrailingSlash(dbName);
        return validDatabaseNames.contains(dbString);
    }

    private static boolean isDefaultLocationEnabled() {
        return usingDefaultLocation;
    }

    public static void setUsingDefaultLocation(boolean usingDefaultLocation) {
        NcbiBlastServices.usingDefaultLocation = usingDefaultLocation;
    }

    /**
     * Counts as an alternative provider only when the current location is not among the known
     * locations, the exact inverse of isCurrentLocationKnown.
     */
    @Override
    public boolean isAvailable() {
        return !isCurrentLocationKnown();
    }

    @Override
    public void onUpdate() {
        // Shows nothing when the location is a known one, and nothing while automated tests run.
        if(!isAvailable() || TestGeneious.isRunningTest()) {
            return;

        }
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Using alternative BLAST", null, Dialogs.DialogIcon.INFORMATION);
        String message = "You are using a non-standard URL for BLAST which indicates you are using either wwwBLAST or Cloud BLAST.\n\n";
        message += "Please be aware that it is possible to set up alternative BLAST from 'Tools -> Add/Remove Databases -> Set Up Search Services'.";
        // The key identifies this notice for its "Don't show again" choice, so every call to
        // onUpdate uses the same key.
        Dialogs.showDialogWithDontShowAgain(options, message, "usingAlternativeBlast", "Don't show again");

    }

    @Override
    public String getServiceName() {
        // Distinct from the getUniqueID and getName values; the three strings are returned
        // separately and are not interchangeable.
        return "NCBI_";
    }

    /**
     * Writes each database's own XML under a single BlastDatabases root. parseDatabases reads back
     * the BlastDatabase children of such a root, so both sides must agree on the element names.
     */
    @Override
    protected Element databasesToXml(List<BlastDatabase> databases) {
        Element databasesElement = new Element("BlastDatabases");
        for (BlastDatabase database : databases) {
            databasesElement.addContent(database.toXML());
        }
        return databasesElement;
    }

}
