/*
 * Loads the UniProt database setup from an XML resource once, when the class is first used, and
 * serves it through static getters. For each database element, loadDatabases stores its name and
 * dbCode in the "databases" preference node, its sequence type in seqTypeByDatabase, and its query
 * fields in queryFieldsByDatabase. getDatabaseNames reads the preference keys, while
 * getQueryFields and getSeqType read the two maps, so all three depend on that one load having
 * run. The shared DATE_FORMAT is also used by the search code, which synchronizes on it.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;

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

import unnamed.Debug;

public class UniProtConfig {
    public final static int SEQ_TYPE_OTHER =0;
    public final static int SEQ_TYPE_PROTEIN =1;
    public final static int SEQ_TYPE_DNA =2;


    /**
     * Child node of the plugin's preferences; each key is a database name and each value is that
     * database's dbCode.
     */
    protected static final String PREFS_NODE_NAME = "databases";

    /**
     * You can use these Preferences to store persistent information on a per-database basis.
     * The preference node is tied to the plugin; its "databases" child node holds a key for every UniProt database.
     * @return the preferences
     */
    protected static Preferences getPreferences() {
        return Preferences.userNodeForPackage(UniProtPlugin.class);
    }

    /**
     * Keyed by the database "name" attribute; filled by loadDatabases and read by getQueryFields.
     */
    protected final static Map<String,QueryField[]> queryFieldsByDatabase = new HashMap<String, QueryField[]>();
    private static Map<String,Integer> seqTypeByDatabase = new HashMap<String, Integer>();
    /**
     * SimpleDateFormat is not thread-safe, so every user must synchronize on this instance while
     * formatting.
     */
    public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
    /**
     * Overwritten for each database element, so after loading it holds the value from the last
     * database in the file.
     */
    public static int numIdsPerRetrieve;

    static  {
        // Runs once at class load, so the maps and preferences are filled before any static getter
        // returns.
        loadConfiguration();
    }


    public static void loadConfiguration() {
        long startTime= Debug.startTime();
        // With a null path the resource is looked up at the classpath root as
        // "/UniProtConfigs.xml".
        loadDatabases(null, "UniProtConfigs.xml");
        Debug.logElapsed(startTime, 500, "load UniProtConfigs");
    }
    protected static void loadDatabases(String path, String filename) {
        try {
            Preferences prefs = getPreferences().node(PREFS_NODE_NAME);
            // Clearing first means getDatabaseNames, which reads these keys, lists only databases
            // found in the current file.
            prefs.clear();
            SAXBuilder builder = new FastSaxBuilder();
            // A path "a" gives "/a/" + filename; if the resource is absent getResource returns
            // null and openStream throws, which the catch below handles.
            URL file = UniProtConfig.class.getResource("/" + (path != null ? path + "/" : "") + filename);

            Element root = builder.build(file.openStream()).getRootElement();
            for (Element databaseElement : (List<Element>) root.getChildren("database")) {
                String databaseName = databaseElement.getAttributeValue("name");
                String dbCode = databaseElement.getAttributeValue("dbCode");
                final String seqTypeStr = databaseElement.getChild("seqType").getValue().trim();
                seqTypeByDatabase.put(databaseName, parseSeqType(seqTypeStr));
                numIdsPerRetrieve = Integer.parseInt(databaseElement.getChild("numOfIdsToRetrieveAtATime").getValue().trim());
                prefs.put(databaseName, dbCode);
                List<Element> fieldElementList = databaseElement.getChildren("field");
                List<QueryField> fields = new ArrayList<QueryField>();
                for (Element fieldElement : fieldElementList) {
                    String name = fieldElement.getAttribute("name").getValue();
                    String description = fieldElement.getChild("description").getValue();
                    String code = fieldElement.getChild("code").getValue();
                    DocumentField documentField = null;
                    Condition[] conditions = null;
                    boolean isNumeric = false;
                    String type = fieldElement.getChild("type").getValue();
                    // Maps the field type to a document field and its allowed conditions: "index"
                    // gives a string field with CONTAINS and EQUAL, "date" gives range and
                    // before/after conditions, "boolean" gives a yes/no enumerated field with
                    // EQUAL.
                    if (type.equals("index")) {
                        conditions = new Condition[]{Condition.CONTAINS, Condition.EQUAL};
                        documentField = DocumentField.createStringField(name, description, code);
                    } else if (type.equals("date")) {
                        documentField = DocumentField.createDateField(name, description, code);
                        conditions = new Condition[]{Condition.IN_RANGE, Condition.DATE_AFTER_OR_ON, Condition.DATE_BEFORE_OR_ON};
                    } else if (type.equals("Number")) {
                        documentField = DocumentField.createDoubleField(name, description, code);
                        isNumeric = true;
                    } else if (type.equals("Integer")) {
                        documentField = DocumentField.createIntegerField(name, description, code);
                        isNumeric = true;
                    } else if (type.equals("boolean")) {
                        documentField = DocumentField.createEnumeratedField(new String[] {"yes", "no"}, name, description, code, true, false);
                        conditions = new Condition[]{Condition.EQUAL};
                    }
                    // Both "Number" and "Integer" fields get EQUAL, the two bounded comparisons
                    // and IN_RANGE.
                    if (isNumeric && conditions == null) conditions = new Condition[]{Condition.EQUAL, Condition.GREATER_THAN_OR_EQUAL_TO, Condition.LESS_THAN_OR_EQUAL_TO, Condition.IN_RANGE};

                    // Any unrecognised type, such as "text", falls back to a string field allowing
                    // only EQUAL.
                    if (documentField == null)  documentField = DocumentField.createStringField(name, description, code);
                    if (conditions == null) conditions = new Condition[]{Condition.EQUAL};
                    fields.add(new QueryField(documentField, conditions));
                }
                queryFieldsByDatabase.put(databaseName, fields.toArray(new QueryField[0]));
            }
        } catch (Exception e) {
            // Any failure stops the loop; databases read before it stay in the maps and
            // preferences.
            e.printStackTrace();
        }
    }

    public static String[] getDatabaseNames() {
        try {
            return getPreferences().node(PREFS_NODE_NAME).keys();
        } catch (BackingStoreException e) {
            e.printStackTrace();
            return new String[0];
        }
    }

    public static QueryField[] getQueryFields(String database) {
        QueryField[] fields = queryFieldsByDatabase.get(database);
        // An unknown database name gives an empty array instead of null.
        return fields != null ? fields : new QueryField[0];
    }

    public static int getSeqType(String databaseName) {
         // The stored Integer is unboxed, so a name not loaded from the file throws a
         // NullPointerException.
         return seqTypeByDatabase.get(databaseName);
    }

    /**
     * Matching is exact and case-sensitive, so "dna" or "RNA" both yield SEQ_TYPE_OTHER.
     */
    private static int parseSeqType(String string) {
        if(string.equals("DNA")) {
            return SEQ_TYPE_DNA;
        }
        if(string.equals("Protein")) {
            return SEQ_TYPE_PROTEIN;
        }
        return SEQ_TYPE_OTHER;
    }
}
