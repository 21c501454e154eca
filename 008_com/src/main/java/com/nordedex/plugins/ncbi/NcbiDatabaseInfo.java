/*
 * Keeps a fixed table of NCBI Entrez databases, keyed alphabetically by name, and serves each
 * one's record count and searchable fields from that database's einfo XML. The XML is parsed
 * lazily on the first request and kept as one JDOM root element per database. Each database's XML
 * comes from a cache file in the cache directory, or else from a resource bundled on the
 * classpath. Calling setCacheDir also starts a low-priority background thread when the last
 * successful download is a week or more old. That thread downloads fresh einfo XML for every
 * database, swaps it into the shared map and rewrites the cache files. Field codes in that XML are
 * turned into readable names through a static lookup table filled when the class initializes.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever.LoadMemoryErrorRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever.UrlDownloadRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.RemoteXmlRetriever;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.prefs.Preferences;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Used to access the names and properties of NCBI databases
 */
public class NcbiDatabaseInfo {

    /**
     * One instance of each retriever, created when the class initializes.
     */
    public static final UrlDownloadRetriever summaryRetriever = new UrlDownloadRetriever();
    public static final LoadMemoryErrorRetriever searchRetriever = new LoadMemoryErrorRetriever();

    /**
     * Kind of database; each DatabaseInfo records exactly one of these.
     */
    public enum DatabaseCategory {
        GENBANK,
        PUBMED,
        TAXONOMY,
        GENOME,
        GENE,
        STRUCTURE,
        SNP,
        POPSET,
    }

    /**
     * Ends in a slash, so paths such as entrez/eutils/einfo.fcgi are appended to it directly.
     */
    private static String baseUrl = "http://eutils.ncbi.nlm.nih.gov/";

    public static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * The returned string already starts with '?', so any further query parameters must be joined
     * with '&', as the refresh thread does with &db=.
     */
    public static String getToolParams() {
        return "?tool=geneious&email=developer@mail.example";
    }

    /**
     * Immutable description of one database: a code (null for several entries, e.g. genome), a
     * category, a display title and an HTML description string.
     */
    public static class DatabaseInfo {

        public final String code;
        public final DatabaseCategory category;
        public final String title;
        public final String description;

        DatabaseInfo(String code, DatabaseCategory category, String title, String description) {
            this.category = category;
            this.code = code;
            this.title = title;
            this.description = description;
        }

    }

    /**
     * Keyed by the E-utilities database name, which is also the db query parameter, the cache file
     * name and the bundled resource name. TreeMap keeps the keys sorted, so getDatabaseNames
     * returns them alphabetically. Declared before the static block, so the map already exists
     * when that block fills it.
     */
    private static Map<String, DatabaseInfo> databases = new TreeMap<String, DatabaseInfo>();
    /**
     * Root einfo element for each database whose XML has been parsed or downloaded. Both
     * loadProperties and the refresh thread write here, and a missing entry makes getRecordCount
     * and getSearchFields return empty results.
     */
    private static Map<String, Element> propertiesByDatabase = new HashMap<String, Element>();

    /**
     * Stores lastFetchTime, the millisecond timestamp of the last fully successful download of all
     * databases.
     */
    private static Preferences prefs = Preferences.userNodeForPackage(NCBIPlugin.class);

    /**
     * Directory holding the <name>.xml cache files; it stays null until setCacheDir is called.
     */
    private static File cacheDir;

    /**
     * The directory is stored before the refresh check because the refresh thread it may start
     * saves downloaded XML there through savePropertiesFile.
     */
    public static void setCacheDir(File cacheDir) {
        NcbiDatabaseInfo.cacheDir = cacheDir;
        downloadPropertiesIfStale();
    }

    /**
     * Returns null for any name not in the table.
     */
    static DatabaseInfo getDatabase(String databaseName) {
        return databases.get(databaseName);
    }

    /**
     * Copies the keys into a new array, already sorted by name, e.g. gene, genome, nucleotide and
     * so on.
     */
    public static String[] getDatabaseNames() {
        return databases.keySet().toArray(new String[0]);
    }

    /**
     * For example, nucleotide maps to nucleotide.xml inside cacheDir.
     */
    private static File getCacheFile(String databaseName) {
        return new File(cacheDir, databaseName + ".xml");
    }

    /**
     * Prefers the cached copy, which holds the latest saved download, over the bundled resource.
     * Returns null when neither exists, and loadProperties then skips that database.
     */
    private static InputStream openDatabaseStream(String databaseName) throws IOException {
        File cacheFile = getCacheFile(databaseName);
        if(cacheFile.exists()) {
            return new FileInputStream(cacheFile);
        }
        URL url = NcbiDatabaseInfo.class.getResource("/" + databaseName + ".xml");
        if(TestGeneious.isRunningTest()) {
            Logs.temp("database =" + databaseName + " URL =" + url);
        }
        return url == null ? null : url.openStream();
    }

    /**
     * Set once every database has been tried, whether or not each one parsed, and never reset. A
     * database that failed here is therefore filled only by a later download.
     */
    private static boolean loaded = false;

    /**
     * The unsynchronized check lets later calls return at once. The second check inside the lock
     * stops two threads that both passed the first check from parsing twice.
     */
    private static void loadProperties() {
        if(loaded) {
            return;
        }
        synchronized(NcbiDatabaseInfo.class) {
            if(loaded) {
                return;
            }
            // One builder is reused for every database in the loop.
            SAXBuilder builder = new FastSaxBuilder();
            for (String databaseName : databases.keySet()) {
                try {
                    InputStream in = openDatabaseStream(databaseName);
                    // No cache file and no bundled resource exist for this name, so it is left
                    // without properties.
                    if(in == null) {
                        continue;
                    }
                    Document doc = builder.build(in);
                    if(doc == null) {
                        Logs.warning("null properties document for " + databaseName);
                        continue;
                    }
                    Element root = doc.getRootElement();
                    if(root == null) {
                        Logs.warning("null properties element for " + databaseName);
                        continue;
                    }
                    // Stores the whole einfo document root; readers navigate to DbInfo beneath it.
                    propertiesByDatabase.put(databaseName, root);
                    Logs.fine("loaded properties for " + databaseName);
                } catch (JDOMException e) {
                    Logs.warning("error loading properties for " + databaseName);
                    e.printStackTrace();
                } catch (IOException e) {
                    Logs.warning("error loading properties for " + databaseName);
                    e.printStackTrace();
                }
            }
            loaded = true;
        }
    }

    /**
     * Writes one database's einfo XML, pretty-printed, to its cache file, so the next
     * openDatabaseStream reads it instead of the bundled copy. It creates only the last directory
     * level if that is missing (mkdir). It gives up silently if that creation fails or the write
     * throws.
     */
    private static void savePropertiesFile(String databaseName, Element properties) {
        try {
            if(!cacheDir.exists() && !cacheDir.mkdir()) {
                return;
            }
            File cacheFile = getCacheFile(databaseName);
            OutputStream out = new FileOutputStream(cacheFile);
            XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
            outputter.output(properties, out);
        } catch (FileNotFoundException e) {
            // Ignore
        } catch(IOException e) {
            // Ignore
        }
    }

    /**
     * A missing lastFetchTime defaults to 0, so the first run on a machine always downloads.
     */
    private static void downloadPropertiesIfStale() {
        long lastDownloadTime = prefs.getLong("lastFetchTime", 0);
        long now = System.currentTimeMillis();
        // 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms. This is below the int limit of 2,147,483,647,
        // so the int multiplication does not overflow before it is widened to long.
        long week = 1000 * 60 * 60 * 24 * 7;
        // Example: a fetch six days ago keeps now below last + week, so nothing is downloaded; at
        // seven days or more the refresh goes ahead.
        if(now < lastDownloadTime + week) {
            return;
        }
        // No download thread is started while performance testing is on.
        if(Utils.isPerformanceTesting()) {
            return;
        }
        // An exception ends the whole loop, leaving the remaining databases as they were and
        // lastFetchTime unchanged. The next setCacheDir call then tries again.
        Runnable refresh = new Runnable() {
            public void run() {
                Logs.fine("Downloading NCBI database properties");
                try {
                    for (String databaseName : databases.keySet()) {
                        // For the protein database this builds the base URL +
                        // entrez/eutils/einfo.fcgi?tool=...&db=protein.
                        String url = getBaseUrl() + "entrez/eutils/einfo.fcgi";
                        url += getToolParams();
                        url += "&db=" + databaseName;
                        RemoteXmlRetriever retriever = new RemoteXmlRetriever();
                        Element root = retriever.fetchXml(url);
                        Logs.fine("downloaded properties for " + databaseName);
                        // Running the lazy load first marks loading as done. A later first call to
                        // loadProperties therefore cannot overwrite this fresh root with a parse
                        // of an older file.
                        loadProperties();
                        propertiesByDatabase.put(databaseName, root);
                        // The save comes after the in-memory swap, so a failed save still leaves
                        // the fresh data in use for this session.
                        savePropertiesFile(databaseName, root);
                    }
                    // Reached only when every database downloaded without an exception.
                    prefs.putLong("lastFetchTime", System.currentTimeMillis());

                } catch (IOException e) {
                    // Ignore
                } catch (JDOMException e) {
                    // Ignore
                } catch (DatabaseServiceException e) {
                    // Ignore
                }
            }
        };
        // Runs on its own named thread at minimum priority, so setCacheDir returns without waiting
        // for the network.
        Thread refreshThread = new Thread(refresh, "Download NCBI database properties");
        refreshThread.setPriority(Thread.MIN_PRIORITY);
        refreshThread.start();
    }

    /**
     * Reads DbInfo/Count from the einfo root, e.g. <Count>123</Count> gives 123. It returns 0 when
     * the database has no properties, the element is missing or the text is not a valid long. A 0
     * result therefore does not distinguish a failure from an empty database.
     */
    public static long getRecordCount(String databaseName) {
        loadProperties();
        Element props = propertiesByDatabase.get(databaseName);
        if (props == null) {
            return 0;
        }
        Element dbInfo = props.getChild("DbInfo");
        if (dbInfo == null) {
            return 0;
        }
        String countStr = dbInfo.getChildText("Count");
        if (countStr == null) {
            return 0;
        }
        try {
            return Long.parseLong(countStr);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Turns each DbInfo/FieldList/Field element into a DocumentField whose code is the raw field
     * Name, e.g. ORGN. Returns an empty array when the properties, DbInfo or FieldList are
     * missing.
     */
    public static DocumentField[] getSearchFields(String databaseName) {
        loadProperties();
        List<DocumentField> fields = new ArrayList<DocumentField>();
        Element properties = propertiesByDatabase.get(databaseName);
        if(properties == null) {
            Logs.warning("failed to load NCBI properties for " + databaseName);
        }
        if(properties == null) return fields.toArray(new DocumentField[0]);
        Element dbInfo = properties.getChild("DbInfo");
        if(dbInfo == null) return fields.toArray(new DocumentField[0]);
        Element fieldList = dbInfo.getChild("FieldList");
        if(fieldList == null) return fields.toArray(new DocumentField[0]);
        for(Object o : fieldList.getChildren("Field")) {
            // The child list is untyped, hence the type check and cast.
            if(!(o instanceof Element)) continue;
            Element field = (Element)o;
            String fieldName = field.getChildText("Name");
            // ORGN gives Organism; a code not in the table gives null, and the display name then
            // falls back to the description.
            String code = getFieldName(fieldName);
            String description = field.getChildText("Description");
            String displayName = code;
            if(displayName == null) displayName = description;
            String isNumeric = field.getChildText("IsNumerical");
            String isDate = field.getChildText("IsDate");
            // Only the exact text Y counts as true; an absent or any other value counts as false.
            boolean date = isDate != null && isDate.equals("Y");
            boolean numeric = isNumeric != null && isNumeric.equals("Y");

            // Fields whose description ends in "Count" are treated as numeric
            if(!numeric && !date && description.endsWith("Count")) {
                numeric = true;
            }

            // The date flag wins over numeric, so a field marked both becomes a date field; any
            // field with neither flag becomes a string field.
            DocumentField f = date ? DocumentField.createDateField(displayName, description, fieldName) :
                    (numeric ? DocumentField.createDoubleField(displayName, description, fieldName) : DocumentField.createStringField(displayName, description, fieldName));

            fields.add(f);
        }
        return fields.toArray(new DocumentField[0]);
    }

    /**
     * Maps einfo field codes to display names; filled once in the static block below.
     */
    private static Map<String, String> fieldNames = new TreeMap<String, String>();

    private static String getFieldName(String shortName) {
        return fieldNames.get(shortName);
    }

    static {
        // Where a code is put twice, the later put replaces the earlier one, so ECNO ends up as
        // EC/RN Number. Several codes share one name, e.g. MOLWT and MLWT both give Molecular
        // weight.
        fieldNames.put("ALL", "Any Field");
        fieldNames.put("ACCN", "Accession");
        fieldNames.put("AUTH", "Author");
        fieldNames.put("CDAT", "Date of completion");
        fieldNames.put("ECNO", "Enzyme/Chemical");
        fieldNames.put("FKEY", "Feature Key");
        fieldNames.put("FILT", "Filter");
        fieldNames.put("GENE", "Gene");
        fieldNames.put("ISS", "Issue");
        fieldNames.put("JOUR", "Journal");
        fieldNames.put("KYWD", "Keyword");
        fieldNames.put("MDAT", "Date modified");
        fieldNames.put("MOLWT", "Molecular weight");
        fieldNames.put("MLWT", "Molecular weight");
        fieldNames.put("MESH", "Medical subject headings");
        fieldNames.put("ORGN", "Organism");
        fieldNames.put("PAGE", "Page Number");
        fieldNames.put("PACC", "Primary Accession");
        fieldNames.put("PROP", "Property");
        fieldNames.put("PROT", "Protein");
        fieldNames.put("PDAT", "Date published");
        fieldNames.put("SQID", "SeqId String");
        fieldNames.put("SLEN", "Sequence length");
        fieldNames.put("SUBS", "Substance");
        fieldNames.put("WORD", "Text");
        fieldNames.put("TITL", "Title");
        fieldNames.put("UID", "Medline ID");
        fieldNames.put("VOL", "Volume");
        fieldNames.put("AFFL", "Affiliation");
        fieldNames.put("CNTY", "Country");
        fieldNames.put("EDATE", "Entrez date");
        fieldNames.put("EDAT", "Entrez date");
        fieldNames.put("INVR", "Investigator");
        fieldNames.put("TA", "Journal title");
        fieldNames.put("TT", "Transliterated title");
        fieldNames.put("LA", "Language");
        fieldNames.put("LANG", "Language");
        fieldNames.put("DP", "Date published");
        fieldNames.put("MAJR", "MeSH terms (major)");
        fieldNames.put("MHDA", "MeSH terms date");
        fieldNames.put("GRNT", "NIH grant number");
        fieldNames.put("OTRM", "Other terms");
        fieldNames.put("PAPX", "MeSH pharmicological action");
        fieldNames.put("PTYP", "Publication type");
        fieldNames.put("SI", "Cross-reference");
        fieldNames.put("SUBH", "MeSH term (additional)");
        fieldNames.put("TI", "Title");
        fieldNames.put("TIAB", "Title/Abstract");
        fieldNames.put("FAUT", "First author");
        fieldNames.put("FULL", "Full author name(s)");
        fieldNames.put("LAUT", "Last author");
        fieldNames.put("COLN", "Corporate author");
        fieldNames.put("MV", "Default map location");
        fieldNames.put("CHR", "Chromosome");
        fieldNames.put("DIS", "Disease/Phenotype");
        fieldNames.put("ECNO", "EC/RN Number");
        fieldNames.put("NCAC", "Nucleotide Accession");
        fieldNames.put("NUID", "Nucleotide UID");
        fieldNames.put("PMID", "Pubmed ID");
        fieldNames.put("DDAT", "Date Discontinued");
        fieldNames.put("MIM", "MIM");
        fieldNames.put("UGEN", "UniGene cluster");
        fieldNames.put("PCLS", "Population Class");
        fieldNames.put("MTAA", "Variant Amino Acid");
        fieldNames.put("CPOS", "Base Position");
        fieldNames.put("NXLV", "Immediate Parent");
        fieldNames.put("NXLV", "Immediate Parent");
        fieldNames.put("SBTR", "Any parent node");
        fieldNames.put("RANK", "Hierarchical position");
        fieldNames.put("LNGE", "Lineage");

        // Each key here is an E-utilities db name and drives that database's cache file, bundled
        // resource and download.
        databases.put("nucleotide", new DatabaseInfo("gbc", DatabaseCategory.GENBANK, "Nucleotide",
                "This service allows you to search for nucleotide sequences.<br> <br>The Entrez Nucleotides database is a collection of sequences from several sources, including GenBank, RefSeq, and PDB."));
        databases.put("protein", new DatabaseInfo("gp", DatabaseCategory.GENBANK, "Protein",
                "This service allows you to search for protein sequences.<br> <br>The protein entries in the Entrez search and retrieval system have been compiled from a variety of sources, including SwissProt, PIR, PRF, PDB, and translations from annotated coding regions in GenBank and RefSeq."));
        // Entries with a null code, like this one, are stored as they are, since DatabaseInfo does
        // not require a code.
        databases.put("genome", new DatabaseInfo(null, DatabaseCategory.GENOME, "Genome",
                "This service allows you to search for entire genomes."));
        databases.put("gene", new DatabaseInfo(null, DatabaseCategory.GENE, "Gene",
                "Allows you to search gene-specific information. You can either search for keywords (e.g. <i>pyruvate kinase</i> or <i>tumor necrosis factor</i>), or search for specific fields by clicking <i>More Options</i>.<br>" +
                "<p>The NCBI Gene database doesn't include all known or predicted genes but instead focuses on genomes (e.g. from NCBI RefSeq) that have been completely sequenced " +
                "(see <a href=\"http://www.pubmedcentral.nih.gov/articlerender.fcgi?tool=pubmed&pubmedid=15608257\">Maglott et al., 2005</a>).</p>"));
        databases.put("popset", new DatabaseInfo("gb", DatabaseCategory.POPSET, "PopSet",
                "A PopSet is a set of DNA sequences that have been collected to analyse the evolutionary relatedness of a population. The population could originate from different members of the same species, or from organisms from different species. They are submitted to GenBank via Sequin, often as a sequence alignment."));
        databases.put("pubmed", new DatabaseInfo(null, DatabaseCategory.PUBMED, "PubMed",
                "PubMed is a service of the U.S. National Library of Medicine that includes over 16 million citations from MEDLINE and other life science journals for biomedical articles back to the 1950s. PubMed includes links to full text articles and other related resources."));
        databases.put("snp", new DatabaseInfo(null, DatabaseCategory.SNP, "SNP",
                "A key aspect of research in genetics is associating sequence variations with heritable phenotypes. The most common variations are single nucleotide polymorphisms (SNPs), which occur approximately once every 100 to 300 bases. Because SNPs are expected to facilitate large-scale association genetics studies, there has recently been great interest in SNP discovery and detection. "));
        databases.put("taxonomy", new DatabaseInfo(null, DatabaseCategory.TAXONOMY, "Taxonomy",
                "The NCBI taxonomy database contains the names of all organisms that are represented in the NCBI genetic databases with at least one nucleotide or protein sequence."));
        databases.put("structure", new DatabaseInfo(null, DatabaseCategory.STRUCTURE, "Structure",
                "The Molecular Modeling Database (MMDB) contains 3D macromolecular structures, including proteins and polynucleotides. MMDB contains over 28,000 structures."));
    }

}
