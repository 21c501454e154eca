/*
 * Supplies NCBI Entrez settings: service locations read from Geneious properties at class load, an
 * optional API key kept in Java preferences, a fixed sorted table of databases, and per-database
 * einfo XML used for record counts and search fields. The einfo XML loads lazily on the first
 * count or field request, from a saved copy in the properties directory if present, else from the
 * class path. initialize sets that directory and, once a week has passed since the last fetch,
 * starts a background thread that downloads fresh einfo XML, replaces the in-memory copy and saves
 * it. shutdown clears the directory so that thread stops.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.properties.GeneiousPropertyReader;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.eutils.NcbiXmlFetcher;
import com.nordedex.utilities.AdminProperties;
import com.nordedex.utilities.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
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

import org.apache.commons.lang3.StringUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class NCBIProperties {
    /**
     * These paths have no leading slash and are appended directly to getEutilsLocation(), as
     * downloadProperties does with einfoPath.
     */
    public static final String esearchPath = "entrez/eutils/esearch.fcgi";
    public static final String efetchPath = "entrez/eutils/efetch.fcgi";
    public static final String elinkPath = "entrez/eutils/elink.fcgi";
    private static final String einfoPath = "entrez/eutils/einfo.fcgi";
    public static final String esummaryPath = "entrez/eutils/esummary.fcgi";
    /**
     * The four locations are read once in the static block below when the class loads and do not
     * change afterward.
     */
    private static final String eutilsLocation;
    private static final String ncbiLocation;
    private static final String knownBlastLocations;
    private static final String defaultBlastLocation;
    public static final String API_KEY_PREFERENCE = "NCBI_API_KEY";

    public static String getEutilsLocation() {
        return eutilsLocation;
    }

    public static String getNcbiLocation() {
        return ncbiLocation;
    }

    public static String getKnownBlastLocations() {
        return knownBlastLocations;
    }

    public static String getDefaultBlastLocation() {
        return defaultBlastLocation;
    }

    /**
     * The stored value defaults to an empty string, so this never returns null; whitespace is
     * stripped on read as well as on write, so a key stored with spaces by other means still
     * works.
     */
    private static String getApiKey() {
        return StringUtils.deleteWhitespace(getPreferences().get(API_KEY_PREFERENCE, ""));
    }

    public static boolean hasApiKey() {
        return !getApiKey().isEmpty();
    }

    /**
     * apiKey must not be null, because deleteWhitespace passes null through and Preferences.put
     * rejects a null value with a NullPointerException. An empty string is stored as is, makes
     * hasApiKey false and drops the key from later requests.
     */
    public static void setApiKey(String apiKey) {
        String newKey = StringUtils.deleteWhitespace(apiKey);
        getPreferences().put(API_KEY_PREFERENCE, newKey);
    }

    /**
     * Returns a query string that starts with '?', so it must follow a path directly, and callers
     * append further parameters with '&'. For example, with a stored key of abc the result ends in
     * &api_key=abc; with no key the api_key parameter is left out.
     */
    public static String getToolParameters() {
        String paramText = "?tool=geneious&email=ncbi@example.com";
        String apiKey = getApiKey();
        if (!apiKey.isEmpty()) {
            paramText += "&api_key=" + apiKey;
        }
        return paramText;
    }

    static {
        eutilsLocation = GeneiousPropertyReader.getInstance().getProperty("NCBI_EUTILS_LOCATION");
        ncbiLocation = GeneiousPropertyReader.getInstance().getPropertyValue("NCBI_LOCATION");
        knownBlastLocations = GeneiousPropertyReader.getInstance().getPropertyValue("KNOWN_NCBI_BLAST_LOCATIONS");
        defaultBlastLocation = GeneiousPropertyReader.getInstance().getProperty("DEFAULT_BLAST_LOCATION2");
    }

    /**
     * The API key and lastFetchTime both live in the user preference node of the NCBIPlugin
     * package.
     */
    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(NCBIPlugin.class);
    }

    /**
     * Root elements of einfo XML keyed by Entrez database name; filled by loadProperties and by
     * the download thread and read through getPropertiesElement, each access under the class lock.
     */
    private static final Map<String, Element> propertyElements = new HashMap<String, Element>();
    /**
     * Null before initialize and after shutdown; the download thread treats null as the signal
     * that it has been shut down.
     */
    private static File propertiesDirectory;

    /**
     * Must run before the lazy load looks for a saved file, since getPropertiesFile resolves names
     * against this directory; a due download runs on its own thread, so this returns at once.
     */
    public static void initialize(File path) {
        propertiesDirectory = path;
        downloadProperties();
    }

    public static void shutdown() {
        Logs.fine("NCBI property shutdown");
        // Taken under the same lock as the download thread's writes, so a write in progress
        // finishes before the directory is cleared and the thread's next check sees null and
        // stops.
        synchronized (NCBIProperties.class) {
            propertiesDirectory = null;
        }
    }

    public static String[] getDatabaseNames() {
        // The TreeMap returns the names sorted: gene, genome, nucleotide, protein, pubmed,
        // structure, taxonomy.
        return databases.keySet().toArray(new String[0]);
    }

    private static File getPropertiesFile(String databaseName) {
        return new File(propertiesDirectory, databaseName + ".xml");
    }

    /**
     * A saved copy in the user directory wins over the copy bundled on the class path; null means
     * neither exists, and parseProperties passes that on as a null document.
     */
    private static InputStream openPropertiesStream(String databaseName) throws IOException {
        File propertiesFile = getPropertiesFile(databaseName);
        if (FileUtilities.exists(propertiesFile)) {
            if (TestGeneious.isRunningTest()) {
                Logs.info("User Properties file: " + propertiesFile + " size=" + propertiesFile.length());
            }
            return new BufferedInputStream(new FileInputStream(propertiesFile));
        }

        // The properties file is not present in the user directory. Use the version packaged with Geneious.
        URL source = NCBIProperties.class.getResource("/" + databaseName + ".xml");
        if (source == null) {
            return null;
        }
        if (TestGeneious.isRunningTest()) {
            Logs.info("Default Properties file: " + source);
        }
        return new BufferedInputStream(source.openStream());

    }

    private static boolean loaded = false;

    /**
     * Checks loaded once without the lock for the common case, then again inside it so two threads
     * arriving together parse the files only once. A database whose file is missing or fails to
     * parse is logged and left without an entry, yet loaded still becomes true, so it is not
     * retried and its fields and count come back empty or zero.
     */
    private static void loadProperties() {
        if (loaded) {
            return;
        }
        synchronized (NCBIProperties.class) {
            if (loaded) {
                return;
            }

            for (String databaseName : databases.keySet()) {
                try {
                    Document doc = parseProperties(databaseName);

                    if (doc != null) {
                        Element root = doc.getRootElement();
                        if (root != null) {
                            propertyElements.put(databaseName, root);
                            Logs.fine("loaded properties for " + databaseName);
                        } else {
                            Logs.warning("null properties element for " + databaseName);
                        }

                    } else {
                        Logs.warning("null properties document for " + databaseName);
                    }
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
     * Only parse errors are rewrapped, adding the database name and the size of the user-directory
     * file; File.length gives 0 when that file does not exist, as happens when the bundled copy
     * was read.
     */
    private static Document parseProperties(String databaseName) throws JDOMException, IOException {
        InputStream propertiesStream;
        try {
            propertiesStream = openPropertiesStream(databaseName);
            if (propertiesStream == null) {
                return null;
            }
            FastSaxBuilder builder = new FastSaxBuilder();
            return builder.build(propertiesStream);
        } catch (JDOMException e) {

                throw new JDOMException("Could not parse file for " + databaseName + ": " + e.getMessage() + " fileSize=" + getPropertiesFile(databaseName).length(), e);
        }
    }

    /**
     * Writes to name.xml.tmp first and only then replaces name.xml, so a failed write never leaves
     * a truncated file under the name openPropertiesStream reads. If the directory is missing and
     * cannot be created, nothing is saved and no error is raised.
     */
    private static void saveProperties(String databaseName, Element element) {
        try {
            // Force creation of directory if it does not exist
            if (!FileUtilities.exists(propertiesDirectory) && !propertiesDirectory.mkdir()) {
                return;
            }

            File propertiesFile = getPropertiesFile(databaseName);
            File tempFile = new File(propertiesFile.toString() + ".tmp");
            OutputStream propertiesOut = new FileOutputStream(tempFile);
            XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat());
            try {
                xmlOut.output(element, propertiesOut);
                // Closing inside the try lets a close failure reach the IOException handler;
                // setting the stream to null keeps the finally block from closing it a second
                // time.
                propertiesOut.close();
                propertiesOut = null;
            } finally {
                GeneralUtilities.attemptClose(propertiesOut);
            }

            if (TestGeneious.isRunningTest()) {
                if (tempFile.length() == 0) {
                    throw new RuntimeException("Saved file size = "+tempFile.length()+" for xml="+StringUtilities.formatElementPreserveText(element));
                }
            }

            // Delete any existing file before renaming the temporary file
            propertiesFile.delete();
            // The old file is deleted first because File.renameTo may fail when the target exists
            // on some platforms. Outside tests a failed rename is only logged, leaving the new
            // data in the temp file and in the map.
            if (!tempFile.renameTo(propertiesFile)) {
                String message = "Failed to rename " + tempFile + " to " + propertiesFile;
                Logs.warning(message);
                if (TestGeneious.isRunningTest()) {
                    throw new RuntimeException(message);
                }
            } else {
                if (TestGeneious.isRunningTest()) {
                    Logs.info("Renamed " + tempFile + " to " + propertiesFile);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (TestGeneious.isRunningTest()) {
                throw new RuntimeException(e);
            }
        }
    }


    private static void downloadProperties() {
        long currentTime = System.currentTimeMillis();
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; with a last fetch at time T, nothing is
        // downloaded until the clock reaches T + 604,800,000.
        long fetchInterval = 7L * 24L * 60L * 60L * 1000L; // One week
        long lastFetchTime = getPreferences().getLong("lastFetchTime", currentTime);
        if (currentTime < lastFetchTime + fetchInterval) {
            return;
        }

        // These checks come after the time check, so they are only consulted once the interval has
        // passed.
        if (Utils.isLimitedMode()) {
            return;
        }
        if (!AdminProperties.getBoolean("enable-ncbi-webservices")) {
            return;
        }

        Runnable propertiesDownloader = new Runnable() {
            public void run() {
                Logs.fine("Downloading NCBI database properties");
                // Each attempt starts again from the first database, so at most three passes are
                // made; after a third failure the thread ends without updating lastFetchTime, and
                // a later initialize call tries again.
                for (int attempt = 0; attempt < 3; attempt++) {
                    try {
                        for (String databaseName : databases.keySet()) {
                            // Built per database from the einfo path, the tool parameters and the
                            // db name, for example getEutilsLocation() + einfoPath + the tool
                            // parameters + &db=protein.
                            String requestUrl = getEutilsLocation() + einfoPath + getToolParameters();
                            requestUrl += "&db=" + databaseName;

                            NcbiXmlFetcher fetcher = new NcbiXmlFetcher();
                            Element element = fetcher.fetchElement(requestUrl);
                            Logs.fine("downloaded properties for " + databaseName);

                            // If we have not yet loaded the built in properties, do so first to prevent them from
                            // overwriting the newly downloaded properties
                            loadProperties();

                            // The shutdown check and the map and file writes share one lock, so
                            // shutdown cannot clear the directory between the check and
                            // saveProperties.
                            synchronized (NCBIProperties.class) {
                                if (propertiesDirectory == null) {
                                    // We have been shutdown
                                    Logs.fine("Abort NCBI property download because service shutdown");
                                    return;
                                }
                                propertyElements.put(databaseName, element);
                                saveProperties(databaseName, element);
                            }
                        }

                        synchronized (NCBIProperties.class) {
                            if (propertiesDirectory == null) {
                                // We have been shutdown
                                Logs.fine("Abort NCBI property download because service shutdown");
                                return;
                            }
                            // Recorded only after every database has been fetched and saved, so a
                            // pass that fails partway leaves the weekly timer unchanged.
                            getPreferences().putLong("lastFetchTime", System.currentTimeMillis());
                        }
                        return;
                    } catch (IOException e) {
                        // Any failure skips the remaining databases of this pass; those already
                        // stored keep their new elements.
                        Logs.warning(e.getClass().getSimpleName() + " in NCBI Properties when downloading databases: " + e.getMessage());
                    } catch (JDOMException e) {
                        Logs.warning(e.getClass().getSimpleName() + " in NCBI Properties when downloading databases: " + e.getMessage());
                    } catch (DatabaseServiceException e) {
                        Logs.warning(e.getClass().getSimpleName() + " in NCBI Properties when downloading databases: " + e.getMessage());
                    }
                }
            }
        };
        // A low-priority background thread keeps the download off the caller's thread; it reports
        // back only through the shared map, the saved files and lastFetchTime.
        Thread t = new Thread(propertiesDownloader, "Download NCBI database properties");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Reads DbInfo/Count from the einfo element, so a Count of 12345 gives 12345; a missing
     * element, a missing Count or non-numeric text each give 0.
     */
    public static long getDatabaseCount(String databaseName) {
        loadProperties();
        Element propertiesElement = getPropertiesElement(databaseName);
        if (propertiesElement != null) {
            Element dbInfo = propertiesElement.getChild("DbInfo");
            if (dbInfo != null) {
                String count = dbInfo.getChildText("Count");
                if (count != null) {
                    try {
                        return Long.parseLong(count);
                    } catch (NumberFormatException e) {
                        return 0;
                    }
                }
            }
        }
        return 0;
    }


    private static Element getPropertiesElement(String databaseName) {
        // The lock is needed because the download thread may put into this HashMap while a reader
        // looks up a name.
        synchronized (NCBIProperties.class) {
            return propertyElements.get(databaseName);
        }
    }


    /**
     * Builds one field per DbInfo/FieldList/Field element, in document order; the result is an
     * empty array when no properties are loaded for the name.
     */
    public static DocumentField[] getDocumentFields(String databaseName) {
        loadProperties();

        List<DocumentField> documentFieldList = new ArrayList<DocumentField>();
        Element propertiesElement = getPropertiesElement(databaseName);
        if (propertiesElement == null) Logs.warning("failed to load NCBI properties for " + databaseName);
        if (propertiesElement != null) {
            Element dbInfo = propertiesElement.getChild("DbInfo");
            if (dbInfo != null) {
                Element fieldList = dbInfo.getChild("FieldList");
                if (fieldList != null) {
                    Object[] fields = fieldList.getChildren("Field").toArray();
                    for (Object fieldObject : fields) {
                        if (fieldObject instanceof Element) {
                            Element field = (Element) fieldObject;

                            String fieldName = field.getChildText("Name");
                            String fullName = field.getChildText("FullName");
                            String description = field.getChildText("Description");
                            // FullName falls back to Description, so the display name is only null
                            // when both are absent.
                            if (fullName == null) {
                                fullName = description;
                            }

                            String isNumericalString = field.getChildText("IsNumerical");
                            String isDateString = field.getChildText("IsDate");
                            boolean isDate = (isDateString != null) && isDateString.equals("Y");
                            boolean isNumerical = (isNumericalString != null) && isNumericalString.equals("Y");

                            // A field flagged neither way whose description ends in Count is
                            // treated as numeric, so a description of Sequence Count with
                            // IsNumerical N becomes a double field.
                            if (!isNumerical && !isDate && description.endsWith("Count")) {
                                isNumerical = true;
                            }

                            DocumentField documentField;
                            // Date takes priority, so a field flagged Y for both IsDate and
                            // IsNumerical becomes a date field.
                            if (isDate) {
                                documentField = DocumentField.createDateField(fullName, description, fieldName);
                            } else if (isNumerical) {
                                documentField = DocumentField.createDoubleField(fullName, description, fieldName);
                            } else {
                                documentField = DocumentField.createStringField(fullName, description, fieldName);
                            }

                            documentFieldList.add(documentField);
                        }
                    }
                }
            }
        }
        return documentFieldList.toArray(new DocumentField[0]);
    }


    public static enum DatabaseCategory {
        GENBANK,
        PUBMED,
        TAXONOMY,
        GENOME,
        GENE,
        STRUCTURE,
        POPSET
    }

    /**
     * One entry in the database table; name holds a short code for the two GENBANK entries and
     * null for the rest.
     */
    static public class DatabaseEntry {
        public final String name;
        public final NCBIProperties.DatabaseCategory category;
        public final String title;
        public final String description;
        public final String details;

        /**
         * The four-argument form copies title into both title and description and stores its last
         * argument as details, so there details holds the long help text.
         */
        DatabaseEntry(String name, DatabaseCategory category, String title, String description) {
            this(name, category, title, title, description);
        }

        DatabaseEntry(String name, DatabaseCategory category, String title, String description, String details) {
            this.category = category;
            this.name = name;
            this.title = title;
            this.description = description;
            this.details = details;
        }
    }

    /**
     * Keyed by Entrez database name; the keys decide which databases loadProperties reads and the
     * download thread fetches.
     */
    private static final Map<String, DatabaseEntry> databases = new TreeMap<String, DatabaseEntry>();

    static {
        // Each key doubles as the db parameter in einfo requests and as the base name of its
        // properties file, such as protein.xml.
        databases.put("nucleotide", new DatabaseEntry("gbc", DatabaseCategory.GENBANK, "Nucleotide",
                "This service allows you to search for nucleotide sequences.<br> <br>The Entrez Nucleotides database is a collection of sequences from several sources, including GenBank, RefSeq, and PDB."));
        databases.put("protein", new DatabaseEntry("gp",
                DatabaseCategory.GENBANK,
                "Protein",
                "This service allows you to search for protein sequences.<br> <br>The protein entries in the Entrez search and retrieval system have been compiled from a variety of sources, including SwissProt, PIR, PRF, PDB, and translations from annotated coding regions in GenBank and RefSeq."));
        databases.put("genome", new DatabaseEntry(null, DatabaseCategory.GENOME, "Nucleotide", "Genome",
                "This service allows you to search for entire genomes.<br><br>" +
                        "Geneious returns every genomic sequence that is linked to the search term individually, while NCBI" +
                        " only links those sequences to specific organism entries that are displayed instead of the sequences."));
        databases.put("gene", new DatabaseEntry(null, DatabaseCategory.GENE, "Gene",
                "Allows you to search gene-specific information. You can either search for keywords (e.g. <i>pyruvate kinase</i> or <i>tumor necrosis factor</i>), or search for specific fields by clicking <i>More Options</i>.<br>" +
                        "<p>The NCBI Gene database doesn't include all known or predicted genes but instead focuses on genomes (e.g. from NCBI RefSeq) that have been completely sequenced (see <a href=\"http://www.pubmedcentral.nih.gov/articlerender.fcgi?tool=pubmed&pubmedid=15608257\">Maglott et al., 2005</a>).</p>"));
        databases.put("pubmed", new DatabaseEntry(null, DatabaseCategory.PUBMED, "PubMed",
                "PubMed is a service of the U.S. National Library of Medicine that includes over 16 million citations from MEDLINE and other life science journals for biomedical articles back to the 1950s. PubMed includes links to full text articles and other related resources."));
        databases.put("taxonomy", new DatabaseEntry(null, DatabaseCategory.TAXONOMY, "Taxonomy",
                "The NCBI taxonomy database contains the names of all organisms that are represented in the NCBI genetic" +
                        " databases with at least one nucleotide or protein sequence."));
        databases.put("structure", new DatabaseEntry(null, DatabaseCategory.STRUCTURE, "Structure",
                "The Molecular Modeling Database (MMDB) contains 3D macromolecular structures, including proteins and polynucleotides. MMDB contains over 28,000 structures."));
    }

    /**
     * Returns null for a name that is not in the table.
     */
    static DatabaseEntry getDatabaseEntry(String databaseName) {
        return databases.get(databaseName);
    }

}
