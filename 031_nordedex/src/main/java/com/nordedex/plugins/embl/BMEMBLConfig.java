package com.nordedex.plugins.embl;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.saxbuilder.FastSaxBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Configuration lives in static state: database names and SRS codes sit in a Preferences node,
 * while search fields and sequence types sit in in-memory maps keyed by database name.
 */
public class BMEMBLConfig {
    /* Class for accessing configuration information.  Configuration information is stored in a Preferences node
    so that it is persisted on the local machine.  */
    public static Preferences preferences = Preferences.userNodeForPackage(BMEMBLPlugin.class);

    public static String nodeName = "databases";

    /**
     * Raw map from database name to QueryField[], filled by loadConfigFile and read by
     * getSearchFields.
     */
    public static Map searchFieldsByDatabase = new HashMap();
    public static Map databaseMap = new HashMap();
    
    /**
     * Map from database name to the Integer returned by parseSeqType; getSeqType unboxes it, so it
     * must hold every name a service is built for.
     */
    private static Map seqTypes = new HashMap();

    /**
     * The pattern gives 20080101 for the 1st of January 2008. SimpleDateFormat is not thread-safe,
     * so shared use needs outside locking.
     */
    public static final SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");   //for example 20080101 is the 1st of January

    //number of ids that can be submitted to EMBL sequence servlet in one request
    public static int idsPerRequest = 0;
    
    static {
        // Runs once on class load, so the Preferences node and maps are filled before any static
        // getter is used.
        loadDefaultConfig();
    }

    /**
     * Loads the default configuration that was packaged up with the Geneious installation
     * Erases all old configuration and writes out the new configuration
     */
    public static void loadDefaultConfig() {
        // The start time is passed to Logs.a along with the 500 threshold.
        long handl = System.currentTimeMillis();
        loadConfigFile(null, "EMBLConfigs.xml");
        Logs.a(handl, 500, "load EMBLConfigs");
    }

    /**
     * Loads configurations from a resource on the classpath
     * @param bioinfoVersion optional directory containing the resource, or null
     * @param xmlFileName resource file configuring options for connecting to EMBL databases
     */
    public static void loadConfigFile(String bioinfoVersion, String xmlFileName) {
        try {
            Preferences node = preferences.node(nodeName);
            // The node is cleared before parsing, so names from an earlier load do not linger in
            // Preferences; the in-memory maps are only overwritten key by key.
            node.clear();
            SAXBuilder b = new FastSaxBuilder();
            // The path is resolved from the classpath root, for example bioinfoVersion "v1" gives
            // "/v1/EMBLConfigs.xml" and null gives "/EMBLConfigs.xml".
            Element root = b.build(BMEMBLConfig.class.getResource("/"+(bioinfoVersion!=null ? bioinfoVersion+"/" : "")+xmlFileName).openStream()).getRootElement();
            for (Object o : root.getChildren("database")) {
                Element dbEl = (Element)o;
                String key = dbEl.getAttributeValue("name");

                //get the sequence type
                Element e = dbEl.getChild("seqType");
                // A database element without seqType throws here and aborts the rest of the load.
                String value = e.getValue().trim();
                seqTypes.put(key, parseSeqType(value));
                
                //get the number of ids that can be dealt with by the servlet
                Element newE = dbEl.getChild("numOfIdsToRetrieveAtATime");
                idsPerRequest = Integer.parseInt(newE.getValue().trim());

                // Preferences keys become the database list returned by getDatabaseNames, so a
                // duplicate name keeps only the last srsCode.
                node.put(key, dbEl.getAttributeValue("srsCode"));

                List fieldsElements = dbEl.getChildren("field");
                List<QueryField> fields = new ArrayList<QueryField>();
                for (Object caught : fieldsElements) {
                    Element fieldEl = (Element) caught;
                    String name = fieldEl.getAttribute("name").getValue();
                    String descrip = fieldEl.getChild("description").getValue();
                    String value2 = fieldEl.getChild("code").getValue();
                    DocumentField fl = null;
                    boolean numeric = false;
                    Condition[] conditions = null;
                    String type = fieldEl.getChild("type").getValue();
                    // The type text is case-sensitive. An unknown or missing-match type falls back
                    // to a string field with CONTAINS only.
                    if(type.equals("index")) {
                        conditions = new Condition[] {Condition.CONTAINS, Condition.EQUAL};
                        fl = DocumentField.createStringField(name, descrip, value2);
                    } else if(type.equals("date")) {
                        fl = DocumentField.createDateField(name, descrip, value2);
                        conditions = new Condition[] {Condition.IN_RANGE};
                    } else if(type.equals("Number")) {
                        fl = DocumentField.createDoubleField(name, descrip, value2);
                        numeric = true;
                    } else if(type.equals("Integer")) {
                        fl = DocumentField.createIntegerField(name, descrip, value2);
                        numeric = true;
                    }
                    // Numeric types get the comparison conditions only when no earlier branch has
                    // set conditions.
                    if(numeric && conditions == null) {
                        conditions = new Condition[] {Condition.EQUAL, Condition.GREATER_THAN_OR_EQUAL_TO, Condition.LESS_THAN_OR_EQUAL_TO, Condition.IN_RANGE};
                    }
                    if(fl == null) {
                        fl = DocumentField.createStringField(name, descrip, value2);
                    }
                    if(conditions == null) {
                        conditions = new Condition[] {Condition.CONTAINS};
                    }
                    fields.add(new QueryField(fl, conditions));
                }
                // Stored as an array so getSearchFields can cast it back to QueryField[].
                searchFieldsByDatabase.put(key, fields.toArray(new QueryField[0]));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Returns all of the database names that have been loaded
     * @return A String array of all of the database names
     */
    public static String[] getDatabaseNames() {
        try {
            // Returns names in Preferences key order, not file order.
            return preferences.node(nodeName).keys();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
        return new String[0];
    }

    /**
     * Takes the user-friendly name of a EMBL database and returns the SRSCode required to connect to the EMBL servlet
     * as it exists in the XML file that it was loaded from
     * @param db The user friendly name of a EMBL database
     * @return The SRS code of the database, or "embl" if none has been stored
     */
    public static String getSrsCode(String db) {
        // An unknown name falls back to "embl" rather than null.
        return preferences.node(nodeName).get(db, "embl");
    }

    /**
     * Returns the fields that can be queried against for a particular database that has been loaded
     * @param db The user-friendly name of the database
     * @return A set of indexed fields that can be queries against for this database (or an empty array if no such database has been loaded)
     */
    public static QueryField[] getSearchFields(String db) {
        QueryField[] fields = (QueryField[])searchFieldsByDatabase.get(db);
        if (fields != null) {
            return fields;
        }
        return new QueryField[0];
    }

    public static int getSeqType(String db) {
    	// Throws NullPointerException for a name that was never loaded, because unboxing a null
    	// Integer fails.
    	return (Integer)seqTypes.get(db);
    }

    // 2 = DNA, 1 = protein, 0 = anything else
    private static int parseSeqType(String value) {
    	if (value.equals("DNA")) return 2;
    	if (value.equals("Protein")) return 1;
    	return 0;
    }
}
