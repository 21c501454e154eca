/*
 * Holds static NCBI Entrez E-utilities settings: endpoint paths, server locations read from
 * configuration, an API key kept in user preferences, and per-database eInfo property XML. A
 * fixed, name-sorted table of supported databases drives both loading and downloading. Properties
 * are loaded lazily, and only once, from a file in the properties directory or else from a bundled
 * resource. Setting the directory starts a background download when the last fetch is at least a
 * week old; each downloaded root element replaces the in-memory copy and is written to disk
 * through a temporary file. getRecordCount and getSearchFields read the DbInfo element, and the
 * class lock guards the shared map, the directory and the shutdown signal.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.logging.BlastLogger;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.xml.XmlFetcher;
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
	public static final String eSearchPath = "entrez/eutils/esearch.fcgi";

	public static final String eFetchPath = "entrez/eutils/efetch.fcgi";

	public static final String eLinkPath = "entrez/eutils/elink.fcgi";

	private static final String eInfoPath = "entrez/eutils/einfo.fcgi";


	public static final String eSummaryPath = "entrez/eutils/esummary.fcgi";

	/**
	 * These four locations are read from configuration once, when the class initialises, and never
	 * reloaded.
	 */
	private static String eutilsLocation = com.nordedex.geneious.common.config.Configuration.getInstance().getProperty("NCBI_EUTILS_LOCATION");
	private static String ncbiLocation = com.nordedex.geneious.common.config.Configuration.getInstance().getPropertyValue("NCBI_LOCATION");
	private static String knownBlastLocations = com.nordedex.geneious.common.config.Configuration.getInstance().getPropertyValue("KNOWN_NCBI_BLAST_LOCATIONS");
	private static String defaultBlastLocation = com.nordedex.geneious.common.config.Configuration.getInstance().getProperty("DEFAULT_BLAST_LOCATION2");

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

    public static final String apiKeyPreferenceKey = "NCBI_API_KEY";

    /**
     * Whitespace is stripped again on read, and the empty default means no key is stored.
     */
    private static String getApiKey() {
        return StringUtils.deleteWhitespace(getPreferences().get(apiKeyPreferenceKey, ""));
    }

    public static boolean hasApiKey() {
        return !getApiKey().isEmpty();
    }

    public static void setApiKey(String apiKey) {
        String cleanKey = StringUtils.deleteWhitespace(apiKey);
        getPreferences().put(apiKeyPreferenceKey, cleanKey);
    }

    /**
     * The result begins with "?", so callers append further parameters with "&"; for example,
     * stored key "abc" ends the string with "&api_key=abc", while with no key the api_key
     * parameter is omitted entirely.
     */
    public static String getRequestParameters() {
        String apiKeyParameter = "";
        String apiKey = getApiKey();
        if (!apiKey.isEmpty()) {
            apiKeyParameter = "&api_key=" + apiKey;
        }
        return "?tool=geneious&email=ncbi@plugin.example" + apiKeyParameter;
    }

	private static Preferences getPreferences() {
        // The node is keyed on NCBIPlugin's package and holds both the API key and the
        // lastFetchTime stamp.
        return Preferences.userNodeForPackage(NCBIPlugin.class);
    }

    /**
     * Maps an Entrez database name to the root element of its eInfo XML; filled by loadProperties
     * and by the download thread.
     */
    private static Map<String, Element> loadedProperties = new HashMap<String, Element>();
	
	private static File propertiesDirectory;
	
	/**
	 * The directory must be set before the first loadProperties call, or stored user files are not
	 * found; setting it also triggers the staleness check.
	 */
	public static void setPropertiesDirectory(File directory) {
		NCBIProperties.propertiesDirectory = directory;
		downloadPropertiesIfStale();
	}

	/**
	 * A null directory is the signal the download thread checks under the same lock before each
	 * store, so an ongoing download stops writing.
	 */
	public static void shutdown() {
		BlastLogger.info("NCBI property shutdown");
		synchronized (NCBIProperties.class) {
			propertiesDirectory = null;
		}
	}
	
	/**
	 * The TreeMap returns names in alphabetical order.
	 */
	public static String[] getDatabaseNames() {
		return databases.keySet().toArray(new String[0]);
	}
	
	private static File getPropertiesFile(String databaseName) {
		return new File(propertiesDirectory, databaseName + ".xml");
	}
	
	/**
	 * A user file in the properties directory takes precedence over the bundled classpath
	 * resource; null means neither exists.
	 */
	private static InputStream openPropertiesStream(String databaseName) throws IOException {
		// Try user directory first
		File userFile = getPropertiesFile(databaseName);
		if (userFile.exists()) {
			if (TestGeneious.isRunningTest()) {
				BlastLogger.debug("User Properties file: " + userFile + " size=" + userFile.length());
			}
			return new BufferedInputStream(new FileInputStream(userFile));
		}

		// then look in resources
		URL resourceUrl = NCBIProperties.class.getResource("/" + databaseName + ".xml");
		if (resourceUrl == null) {
			return null;
		}
		if (TestGeneious.isRunningTest()) {
			BlastLogger.debug("Default Properties file: " + resourceUrl);
		}
		return new BufferedInputStream(resourceUrl.openStream());
	}

    private static boolean propertiesLoaded = false;
	/**
	 * Loads properties files found in either user directory or resources
	 */
    private static void loadProperties() {

        // This first check skips the lock once loading is done; the second, inside the lock, stops
        // a thread that waited from loading a second time.
        if (propertiesLoaded) {
            return;
        }

        synchronized (NCBIProperties.class) {
            if (propertiesLoaded) {
                return;
            }

            // A failure for one database is logged and the loop moves on, and the flag is still
            // set afterwards, so failed databases are not retried by later calls.
            for (String databaseName : databases.keySet()) {
                try {
                    Document doc = loadDocument(databaseName);
                    if (doc == null) {
                        BlastLogger.error("null properties document for " + databaseName);
                    } else {
                        Element element = doc.getRootElement();
                        if (element == null) {
                            BlastLogger.error("null properties element for " + databaseName);
                        } else {
                            loadedProperties.put(databaseName, element);
                            BlastLogger.info("loaded properties for " + databaseName);
                        }
                    }
                } catch (JDOMException e) {
                    BlastLogger.error("error loading properties for " + databaseName);
                    e.printStackTrace();
                } catch (IOException e) {
                    BlastLogger.error("error loading properties for " + databaseName);
                    e.printStackTrace();
                }
            }

            propertiesLoaded = true;
        }
    }

    /**
     * A parse error is rethrown with the user file's size added; File.length gives 0 when that
     * file is absent.
     */
    private static Document loadDocument(String databaseName) throws JDOMException, IOException {
        try {
            InputStream input = openPropertiesStream(databaseName);
            if (input == null) {
                return null;
            }
            return new FastSaxBuilder().build(input);
        } catch (JDOMException ex) {
            throw new JDOMException("Could not parse file for " + databaseName + ": " + ex.getMessage() + " fileSize=" + getPropertiesFile(databaseName).length(), ex);
        }
    }

	/**
	 * Writes to name.xml.tmp, then replaces name.xml, so a failed write leaves the old file
	 * intact; errors are logged, and they are thrown only under tests.
	 */
	private static void savePropertiesFile(String databaseName, Element propertiesElement) {
		try {
			// If the directory cannot be created the save is skipped, though the in-memory copy
			// has already been updated by the caller.
			if (!propertiesDirectory.exists()) {
				if (!propertiesDirectory.mkdir()) {
					return;
				}
			}
			
			File finalFile = getPropertiesFile(databaseName);
			File tempFile = new File(finalFile.toString() + ".tmp");
			
			OutputStream output = new FileOutputStream(tempFile);
			XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
			try {
				out.output(propertiesElement, output);
				output.close();
				output = null;
			}
			finally {
				GeneralUtilities.attemptClose(output);
			}
			
			if (TestGeneious.isRunningTest() && tempFile.length() == 0) {
				throw new RuntimeException("Saved file size = " + tempFile.length() + " for xml=" + StringUtilities.formatElementPreserveText(propertiesElement));
			}
			
			// The target is deleted first because File.renameTo is platform-dependent and may not
			// replace an existing file.
			finalFile.delete();
			if (!tempFile.renameTo(finalFile)) {
				String message = "Failed to rename " + tempFile + " to " + finalFile;
				BlastLogger.error(message);
				if (TestGeneious.isRunningTest()) {
					throw new RuntimeException(message);
				}
			}
			else if (TestGeneious.isRunningTest()) {
				BlastLogger.debug("Renamed " + tempFile + " to " + finalFile);
			}
		}
		catch (IOException ex) {
			ex.printStackTrace();
			if (TestGeneious.isRunningTest()) {
				throw new RuntimeException(ex);
			}
		}
	}

	private static void downloadPropertiesIfStale() {
		long now = System.currentTimeMillis();
		// 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which fits in an int before widening to long.
		long oneWeek = 7 * 24 * 60 * 60 * 1000; 
		
		// With a last fetch at time T, a call at T plus 3 days returns here, while T plus 8 days
		// continues; when no time is stored, the default of now makes the sum exceed now and the
		// method returns.
		if (now < getPreferences().getLong("lastFetchTime", now) + oneWeek) {
			return;
		}

		if (Utils.isRestrictedEnvironment()) {
			return;
		}
		if ("false".equalsIgnoreCase(com.nordedex.utilities.ConfigOptions.getValue("enable-ncbi-webservices"))) {
			return;
		}

		// The download runs on a minimum-priority background thread, so setPropertiesDirectory
		// returns at once.
		Runnable runnable = new Runnable() {
			public void run() {
				BlastLogger.info("Downloading NCBI database properties");
				// Up to three attempts; each retry starts again from the first database, and break
				// ends the loop after a full pass succeeds.
				for (int retry = 0; retry < 3; retry++) {
					try {
						for (String databaseName : databases.keySet()) {
							// The db parameter is appended after getRequestParameters, which
							// already supplies the leading "?".
							String url = NCBIProperties.getEutilsLocation() + eInfoPath + NCBIProperties.getRequestParameters() + "&db=" + databaseName;
							XmlFetcher fetcher = new XmlFetcher();
							Element properties = fetcher.fetch(url);
							BlastLogger.info("downloaded properties for " + databaseName);

							// load the stored properties first so they don't later replace the downloaded ones
							loadProperties();

							// The lock is held across both the map update and the file write, so
							// shutdown cannot null the directory between them.
							synchronized(NCBIProperties.class) {
								if (propertiesDirectory == null) {
									BlastLogger.info("Abort NCBI property download because service shutdown");
									return;
								}
								loadedProperties.put(databaseName, properties);
								savePropertiesFile(databaseName, properties);
							}
						}

						synchronized(NCBIProperties.class) {
							if (propertiesDirectory == null) {
								BlastLogger.info("Abort NCBI property download because service shutdown");
								return;
							}
							// The fetch time is recorded only after every database has downloaded,
							// so a partial pass stays stale and is attempted again later.
							getPreferences().putLong("lastFetchTime", System.currentTimeMillis());
						}
						break;
					}
					catch (IOException ex) {
						BlastLogger.error(ex.getClass().getSimpleName() + " in NCBI Properties when downloading databases: " + ex.getMessage());
					}
					catch (JDOMException ex) {
						BlastLogger.error(ex.getClass().getSimpleName() + " in NCBI Properties when downloading databases: " + ex.getMessage());
					} catch (DatabaseServiceException ex) {
                        BlastLogger.error(ex.getClass().getSimpleName() + " in NCBI Properties when downloading databases: " + ex.getMessage());
                    }
				}
			}
		};
		Thread thread = new Thread(runnable, "Download NCBI database properties");
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	/**
	 * Returns 0 when no properties are loaded, DbInfo or Count is missing, or Count is not a valid
	 * long.
	 */
	public static long getRecordCount(String databaseName) {
		loadProperties();
		Element propertiesElement = getPropertiesElement(databaseName);
		if (propertiesElement != null) {
			Element dbInfoElement = propertiesElement.getChild("DbInfo");
			if (dbInfoElement != null) {
				String countValue = dbInfoElement.getChildText("Count");
				if (countValue != null) {
					try {
						return Long.parseLong(countValue);
					} catch (NumberFormatException e) {
						return 0; // parse error
					}
				}
			}
		}
		return 0;
	}

	private static Element getPropertiesElement(String databaseName) {
        synchronized (NCBIProperties.class) {
            return loadedProperties.get(databaseName);
        }
	}
	
	/**
	 * Builds one DocumentField per Field element in DbInfo/FieldList, and returns an empty array
	 * when properties are missing.
	 */
	public static DocumentField[] getSearchFields(String databaseName) {
		loadProperties();
		
		List<DocumentField> fields = new ArrayList<DocumentField>();
		Element propertiesElement = getPropertiesElement(databaseName);
        if (propertiesElement == null) {
            BlastLogger.error("failed to load NCBI properties for " + databaseName);
        }

		if (propertiesElement != null) {
			Element dbInfoElement = propertiesElement.getChild("DbInfo");
			if (dbInfoElement != null) {
				Element fieldListElement = dbInfoElement.getChild("FieldList");
				if (fieldListElement != null) {
					List<?> fieldElements = fieldListElement.getChildren("Field");
					for (Object field : fieldElements) {
						if (!(field instanceof Element)) {
							continue;
						}
						Element fieldElement = (Element)field;
						
						String name = fieldElement.getChildText("Name");
						String fullName = fieldElement.getChildText("FullName");
                        String description = fieldElement.getChildText("Description");

                        // When FullName is absent, the description serves as the display name.
                        if (fullName == null) {
							fullName = description;
						}
						
						String numericText = fieldElement.getChildText("IsNumerical");
						String dateText = fieldElement.getChildText("IsDate");
						
						// Only the exact text "Y" sets the flag; any other value or an absent
						// element leaves it false.
						boolean isDate = dateText != null && dateText.equals("Y");
						boolean isNumeric = numericText != null && numericText.equals("Y");

						// fields described as counts are treated as numeric
						if (!isNumeric && !isDate && description.endsWith("Count")) {
							isNumeric = true;
						}
						
						DocumentField documentField;
                        // The date flag takes precedence over the numeric flag when both are set.
                        if (isDate) {
                            documentField = DocumentField.createDateField(fullName, description, name);
                        }
						else if (isNumeric) {
							documentField = DocumentField.createDoubleField(fullName, description, name);
						}
						else {
							documentField = DocumentField.createStringField(fullName, description, name);
						}
						
						fields.add(documentField);
					}
				}
			}
		}
		
		return fields.toArray(new DocumentField[0]);
	}

	public enum DatabaseCategory {
		GENBANK,
		PUBMED,
		TAXONOMY,
		GENOME,
		GENE,
        STRUCTURE,
        POPSET
	}

	/**
	 * Static description of a supported database: short code, category, UI display name, title and
	 * HTML description text.
	 */
	public static class DatabaseInfo {
		public final String shortName;
		public final DatabaseCategory category;
		public final String displayName;
		public final String title;
		public final String description;


        /**
         * This form uses the display name as the title as well.
         */
        DatabaseInfo(String shortName, DatabaseCategory category, String displayName, String description) {
			this(shortName, category, displayName, displayName, description);
		}

		DatabaseInfo(String shortName, DatabaseCategory category, String displayName, String title, String description) {
			this.category = category;
			this.shortName = shortName;
			this.displayName = displayName;
			this.title = title;
			this.description = description;
		}
	}

	/**
	 * Keyed by Entrez database name; the TreeMap fixes the alphabetical order used by every loop
	 * over the keys.
	 */
	private static Map<String, DatabaseInfo> databases = new TreeMap<String, DatabaseInfo>();

	static {
		databases.put("nucleotide",
			new DatabaseInfo("gbc",
					DatabaseCategory.GENBANK,
					"Nucleotide",
                    "This service allows you to search for nucleotide sequences.<br> <br>The Entrez Nucleotides database is a collection of sequences from several sources, including GenBank, RefSeq, and PDB."));
		databases.put("protein",
			new DatabaseInfo("gp",
					DatabaseCategory.GENBANK,
                    "Protein",
                    "This service allows you to search for protein sequences.<br> <br>The protein entries in the Entrez search and retrieval system have been compiled from a variety of sources, including SwissProt, PIR, PRF, PDB, and translations from annotated coding regions in GenBank and RefSeq."));

		// Genome shares the display name "Nucleotide" with the nucleotide entry but has its own
		// title, "Genome".
		databases.put("genome",
			new DatabaseInfo(null,
					DatabaseCategory.GENOME,
					"Nucleotide",
					"Genome",
					"This service allows you to search for entire genomes.<br><br>Geneious returns every genomic sequence that is linked to the search term individually, while NCBI only links those sequences to specific organism entries that are displayed instead of the sequences."));

		databases.put("gene",
			new DatabaseInfo(null,
					DatabaseCategory.GENE,
                    "Gene",
                    "Allows you to search gene-specific information. You can either search for keywords (e.g. <i>pyruvate kinase</i> or <i>tumor necrosis factor</i>), or search for specific fields by clicking <i>More Options</i>.<br><p>The NCBI Gene database doesn't include all known or predicted genes but instead focuses on genomes (e.g. from NCBI RefSeq) that have been completely sequenced (see <a href=\"http://www.pubmedcentral.nih.gov/articlerender.fcgi?tool=pubmed&pubmedid=15608257\">Maglott et al., 2005</a>).</p>"));

        databases.put("popset",
            new DatabaseInfo("gb",
                DatabaseCategory.POPSET,
                "PopSet",
                "A PopSet is a set of DNA sequences that have been collected to analyse the evolutionary relatedness of a population. The population could originate from different members of the same species, or from organisms from different species. They are submitted to GenBank via Sequin, often as a sequence alignment."));

		databases.put("pubmed",
			new DatabaseInfo(null,
					DatabaseCategory.PUBMED,
                    "PubMed",
                    "PubMed is a service of the U.S. National Library of Medicine that includes over 16 million citations from MEDLINE and other life science journals for biomedical articles back to the 1950s. PubMed includes links to full text articles and other related resources."));

		databases.put("taxonomy",
			new DatabaseInfo(null,
					DatabaseCategory.TAXONOMY,
                    "Taxonomy",
                    "The NCBI taxonomy database contains the names of all organisms that are represented in the NCBI genetic databases with at least one nucleotide or protein sequence."));

		databases.put("structure",
			new DatabaseInfo(null,
					DatabaseCategory.STRUCTURE,
					"Structure",
					"The Molecular Modeling Database (MMDB) contains 3D macromolecular structures, including proteins and polynucleotides. MMDB contains over 28,000 structures."));
	}

	/**
	 * Returns null for a name that is not in the table.
	 */
	static DatabaseInfo getDatabaseInfo(String databaseName) {
		return databases.get(databaseName);
	}
}
