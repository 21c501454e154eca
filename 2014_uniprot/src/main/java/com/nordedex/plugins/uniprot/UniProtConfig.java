/*
 * Reads a bundled XML resource that describes UniProt databases and turns it into the static
 * lookup tables the search code uses. These are a preference node mapping each database display
 * name to its code, the query fields with the conditions each allows, a sequence type per
 * database, and a batch size. Loading runs from the static initializer when the class is first
 * used, so the getters see filled tables. The date format is shared, and its callers lock it
 * because SimpleDateFormat keeps mutable state while formatting.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;

import java.io.BufferedInputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class UniProtConfig {
    /**
     * Sequence type codes returned by getSeqType; parseSeqType maps the config's seqType text onto
     * them.
     */
    public static final int SEQ_TYPE_OTHER = 0;
    public static final int SEQ_TYPE_PROTEIN = 1;
    public static final int SEQ_TYPE_DNA = 2;

    /**
     * Keys looked up in RemoteConfig by the retriever: the query key's value is a URL template
     * that String.format fills with the query, and the suffix key's value is appended to
     * accession-batch queries.
     */
    protected static final String QUERY_SUFFIX_KEY = "UNIPROT_QUERY_SUFFIX";
    protected static final String QUERY_KEY = "UNIPROT_QUERY_2024";
    /**
     * Child preference node holding one entry per database, display name to database code;
     * getDatabaseNames reads its keys.
     */
    protected static final String DATABASES_NODE = "databases";

    protected static Preferences getPreferences() {
        return Preferences.userNodeForPackage(UniProtPlugin.class);
    }

    /**
     * Display name to the query fields built from that database's field elements, filled by
     * loadConfigFile.
     */
    protected static final Map<String, QueryField[]> queryFieldsByDatabase = new HashMap<String, QueryField[]>();
    private static Map<String, Integer> seqTypeByDatabase = new HashMap<String, Integer>();
    /**
     * Shared by every formatter of search dates; callers synchronize on it because
     * SimpleDateFormat changes internal state while formatting.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");


    /**
     * The number of UniProt ids to retrieve at a time, as read from the config file.
     */
    public static int numOfIdsPerRequest;

    static {
        // Runs on class initialization, so the tables are filled before any static getter returns.
        loadConfigs();
    }

    public static void loadConfigs(){
        long start = Logs.start();

        loadConfigFile(null, "UniProtConfigs.xml");
        Logs.duration(start, 500L, "load UniProtConfigs");
    }

    /**
     * A null folder means the file is looked up at the classpath root, as "/UniProtConfigs.xml";
     * otherwise it is "/folder/filename". Any exception is printed and swallowed, so databases
     * processed before the failure stay loaded and later ones are missing.
     */
    protected static void loadConfigFile(String folder, String filename) {
        try {
            Preferences prefs = getPreferences().node(DATABASES_NODE);
            // Clearing first drops entries persisted by an earlier load, so the node lists only
            // databases from this file.
            prefs.clear();
            SAXBuilder builder = new FastSaxBuilder();
            URL configs = UniProtConfig.class.getResource("/" + (folder != null ? folder + "/" : "") + filename);
            Element root = builder.build(new BufferedInputStream(configs.openStream())).getRootElement();
            // Each database element must have seqType and numOfIdsToRetrieveAtATime children;
            // JDOM's getChild returns null for a missing one, and the resulting exception ends the
            // whole load.
            List databases = root.getChildren("database");
            for (Object databaseObject : databases) {
                Element databaseElement = (Element) databaseObject;
                String displayName = databaseElement.getAttributeValue("name");
                String dbCode = databaseElement.getAttributeValue("dbCode");
                String seqType = databaseElement.getChild("seqType").getValue().trim();
                seqTypeByDatabase.put(displayName, parseSeqType(seqType));
                String numOfIdsPerRequest = databaseElement.getChild("numOfIdsToRetrieveAtATime").getValue().trim();
                // Each database element overwrites this, so after loading it holds the value from
                // the last element.
                UniProtConfig.numOfIdsPerRequest = Integer.parseInt(numOfIdsPerRequest);
                prefs.put(displayName, dbCode);
                List fieldElements = databaseElement.getChildren("field");
                List<QueryField> fields = new ArrayList<QueryField>();
                for(Object elementObject : fieldElements) {
                    Element fieldElement = (Element)elementObject;
                    String name = fieldElement.getAttribute("name").getValue();
                    String description = fieldElement.getChild("description").getValue();
                    String code = fieldElement.getChild("code").getValue();
                    DocumentField field = null;
                    Condition[] conditions = null;


                    // The type text picks the field kind and the conditions offered; matching is
                    // case-sensitive, so "Number" and "Integer" are capitalised while the other
                    // types are lower case.
                    switch(fieldElement.getChild("type").getValue()) {
                        case "index":
                            conditions = new Condition[] { Condition.CONTAINS, Condition.EQUAL };
                            field = DocumentField.createStringField(name, description, code);
                            break;

                        case "date":
                            field = DocumentField.createDateField(name, description, code);
                            conditions = new Condition[] { Condition.IN_RANGE, Condition.DATE_AFTER_OR_ON, Condition.DATE_BEFORE_OR_ON };
                            break;
                        case "Number":
                            field = DocumentField.createDoubleField(name, description, code);
                            conditions = new Condition[] {
                                    Condition.EQUAL,
                                    Condition.GREATER_THAN_OR_EQUAL_TO,
                                    Condition.LESS_THAN_OR_EQUAL_TO,
                                    Condition.IN_RANGE
                            };
                            break;

                        case "Integer":
                            field = DocumentField.createIntegerField(name, description, code);
                            conditions = new Condition[] {
                                    Condition.GREATER_THAN_OR_EQUAL_TO,
                                    Condition.LESS_THAN_OR_EQUAL_TO,
                                    Condition.IN_RANGE
                            };
                            break;
                        case "boolean":
                            // Booleans become an enumerated field whose only values are "true" and
                            // "false", searched by equality.
                            field = DocumentField.createEnumeratedField(new String[] {"true", "false"}, name, description, code, true, false);
                            conditions = new Condition[] { Condition.EQUAL };
                            break;
                        // "string" and unrecognised types leave field and conditions null; the
                        // checks below give them a string field with EQUAL only.
                        case "string":
                        default:
                            break;
                    }
                    if(field == null) {
                        field = DocumentField.createStringField(name, description, code);
                    }
                    if(conditions == null) {
                        conditions = new Condition[]{ Condition.EQUAL };
                    }
                    fields.add(new QueryField(field, conditions));
                }
                // A later database element with the same name replaces this entry, its seqType and
                // its preference value.
                queryFieldsByDatabase.put(displayName, fields.toArray(new QueryField[0]));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Names come from the persisted preference node, not the in-memory maps; on a backing-store
     * failure an empty array is returned.
     */
    public static String[] getDatabaseNames(){
        Preferences prefs = getPreferences();
        try {
            return prefs.node(DATABASES_NODE).keys();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
        return new String[0];
    }

    /**
     * Unknown names give an empty array instead of null.
     */
    public static QueryField[] getQueryFields(String database) {
        QueryField[] fields = queryFieldsByDatabase.get(database);
        return fields != null ? fields :new QueryField[] {};
    }

    /**
     * The database must be a name loaded from the config: for any other name the lookup yields
     * null, and unboxing it throws NullPointerException.
     */
    public static int getSeqType(String database){
        return seqTypeByDatabase.get(database);
    }

    /**
     * Exact, case-sensitive match: "DNA" and "Protein" map to their codes, and anything else, such
     * as "dna", maps to SEQ_TYPE_OTHER.
     */
    private static int parseSeqType(String seqType){
        if(seqType.equals("DNA")){
            return SEQ_TYPE_DNA;
        }else if(seqType.equals("Protein")){
            return SEQ_TYPE_PROTEIN;
        }
        return SEQ_TYPE_OTHER;
    }


}
