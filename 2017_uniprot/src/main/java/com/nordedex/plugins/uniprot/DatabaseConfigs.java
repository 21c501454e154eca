/*
 * Loads per-database search settings from a bundled XML resource when the class initializes, and
 * again whenever loadConfigs is called, then serves them through static lookups. Each database
 * element supplies a sequence-type code, a batch size and an SRS code, and each of its field
 * elements becomes a QueryField with a typed DocumentField and its allowed conditions. SRS codes
 * go to the user preferences under the "databases" node, while query fields and sequence types go
 * to static maps keyed by database name.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import unnamed.PerformanceTimer;

public class DatabaseConfigs {

    /**
     * Persistent user preferences node for UniProtPlugin's package; getSrsCode reads SRS codes
     * back from its "databases" child.
     */
    protected static final Preferences preferences = Preferences.userNodeForPackage(UniProtPlugin.class);

    protected static final Map<String, QueryField[]> queryFieldsByDatabase = new HashMap<String, QueryField[]>();
    private static Map<String, Integer> seqTypesByDatabase = new HashMap<String, Integer>();
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * One value shared by all databases: each database element overwrites it, so after loading it
     * holds the last database's value.
     */
    public static int idsToRetrieveAtATime = 0;
    
    static {
        loadConfigs();
    }

    public static void loadConfigs() {
        long time = PerformanceTimer.start();
        // A null folder resolves the resource at the classpath root, here "/UniProtConfigs.xml".
        loadConfigFile(null, "UniProtConfigs.xml");
        PerformanceTimer.logIfSlow(time, 500L, "load UniProtConfigs");
    }

    protected static void loadConfigFile(String folder, String filename) {
        try {
            Preferences databasePrefs = preferences.node("databases");
            // Clearing first removes SRS codes of databases that are no longer in the file.
            databasePrefs.clear();

            SAXBuilder builder = new FastSaxBuilder();

            //noinspection unchecked
            List<Element> databases = builder.build(DatabaseConfigs.class.getResource("/" + (folder != null ? folder + "/" : "") + filename).openStream()).getRootElement().getChildren("database");
            for(Element databaseElement : databases) {
                String name = databaseElement.getAttributeValue("name");
                String srsCode = databaseElement.getAttributeValue("srsCode");
                // A missing seqType child throws, and the catch below then stops loading all
                // remaining databases.
                String seqType = databaseElement.getChild("seqType").getValue().trim();
                seqTypesByDatabase.put(name, parseSeqType(seqType));
                idsToRetrieveAtATime = Integer.parseInt(databaseElement.getChild("numOfIdsToRetrieveAtATime").getValue().trim());

                databasePrefs.put(name, srsCode);
                //noinspection unchecked
                List<Element> fieldElements = databaseElement.getChildren("field");

                List<QueryField> fields = new ArrayList<QueryField>();
                for(Element fieldElement : fieldElements) {
                    String fieldName = fieldElement.getAttribute("name").getValue();
                    String description = fieldElement.getChild("description").getValue();
                    String code = fieldElement.getChild("code").getValue();
                    DocumentField field = null;
                    Condition[] conditions = null;
                    boolean isNumeric = false;
                    String type = fieldElement.getChild("type").getValue();
                    // Type mapping: "index" gives a string field with CONTAINS and EQUAL, "date"
                    // gives IN_RANGE, "Number" and "Integer" give numeric fields, and any other
                    // type falls back to a string field with CONTAINS.
                    if(type.equals("index")) {
                        conditions = new Condition[] {Condition.CONTAINS, Condition.EQUAL};
                        field = DocumentField.createStringField(fieldName, description, code);
                    } else if(type.equals("date")) {
                        field = DocumentField.createDateField(fieldName, description, code);
                        conditions = new Condition[] {Condition.IN_RANGE};
                    } else if(type.equals("Number")) {
                        field = DocumentField.createDoubleField(fieldName, description, code);
                        isNumeric = true;
                    } else if(type.equals("Integer")) {
                        field = DocumentField.createIntegerField(fieldName, description, code);
                        isNumeric = true;
                    }
                    // Numeric branches never set conditions, so both numeric types always receive
                    // these four comparisons.
                    if(isNumeric && conditions == null) {
                        conditions = new Condition[] {Condition.EQUAL, Condition.GREATER_THAN_OR_EQUAL_TO, Condition.LESS_THAN_OR_EQUAL_TO, Condition.IN_RANGE};
                    }
                    if(field == null) {
                        field = DocumentField.createStringField(fieldName, description, code);
                    }
                    if(conditions == null) {
                        conditions = new Condition[] {Condition.CONTAINS};
                    }

                    fields.add(new QueryField(field, conditions));
                }
                queryFieldsByDatabase.put(name, fields.toArray(new QueryField[0]));
            }
        } catch(Exception e) {
            // Databases parsed before the failure stay registered, and the method returns
            // normally.
            e.printStackTrace();
        }
    }
    
    public static String getSrsCode(String databaseName) {
        // Returns null for a name that has no stored SRS code.
        return preferences.node("databases").get(databaseName, null);                
    }

    public static QueryField[] getQueryFields(String databaseName) {
        QueryField[] fields = queryFieldsByDatabase.get(databaseName);
        // Unknown names get an empty array rather than null.
        return fields != null ? fields : new QueryField[0];
    }

    public static int getSeqType(String databaseName) {
        // Unboxing a missing entry throws a NullPointerException for an unknown database name.
        return seqTypesByDatabase.get(databaseName);
    }

    // 2 = DNA, 1 = protein, 0 = anything else
    private static int parseSeqType(String seqType) {
        // Matching is case-sensitive, so "dna" maps to 0.
        if(seqType.equals("DNA")) {
            return 2;
        } else if(seqType.equals("Protein")) {
            return 1;
        }
        return 0;
    }
}
