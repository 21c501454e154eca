/*
 * Loads per-database search settings from the classpath file UniProtConfigs.xml when the class is
 * initialized and serves them through static lookups. Each database element supplies a name, an
 * srsCode stored in the "databases" preferences node, a sequence type, an ids-per-request count
 * and fields. Each field becomes a QueryField with the conditions allowed for its type. The
 * preferences node is cleared on each load, but the static maps are only written into, so a reload
 * replaces entries with matching names and keeps the others.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.geneious.common.logs.Logs;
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

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class UniProtConfig {

    /**
     * Per-user preferences node for the plugin's package; srs codes live in its "databases" child.
     */
    protected static final Preferences preferences = Preferences.userNodeForPackage(UniProtPlugin.class);
    protected static final Map<String, QueryField[]> queryFieldsByDatabase = new HashMap<String, QueryField[]>();
    private static Map<String, Integer> seqTypesByDatabase  = new HashMap<String, Integer>();
    /**
     * Formats as a four-digit year, two-digit month and two-digit day with no separators.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Written once per database element, so after loading it holds the value from the last
     * database in the file.
     */
    public static int idsPerRequest;
    static {
        // Runs at class initialization, so the getters have data before their first use.
        loadConfigs();
    }

    public static void loadConfigs() {
        long t = Logs.start();
        loadDatabases(null, "UniProtConfigs.xml");
        Logs.duration(t, 500, "load UniProtConfigs");
    }

    /**
     *
     * @param pathPrefix the sub-folder under the classpath root from which to load the config. Can be null to load from the root.
     * @param filename the filename containing the configurations.
     */
    @SuppressWarnings({"unchecked"})
    protected static void loadDatabases(String pathPrefix, String filename) {
        try {
            // stored database codes are replaced by the ones from the config file
            Preferences rootPreferences = preferences.node("databases");
            // Clearing first removes codes for databases no longer in the config.
            rootPreferences.clear();

            SAXBuilder builder = new FastSaxBuilder();
            // Prefix "test" with filename "a.xml" resolves to "/test/a.xml"; a null prefix gives
            // "/a.xml". A missing resource throws and is caught below.
            Document newDocument = builder.build(UniProtConfig.class.getResource("/" + (pathPrefix != null ? pathPrefix + "/" : "") + filename).openStream());
            Element rootElement = newDocument.getRootElement();
            List<Element> databaseElements = rootElement.getChildren("database");
            for (Element databaseElement : databaseElements) {
                String databaseName = databaseElement.getAttributeValue("name");
                String srsCode = databaseElement.getAttributeValue("srsCode");
                // A database without a seqType child throws NullPointerException, which ends
                // loading for this database and every database after it.
                String seqTypeStr = databaseElement.getChild("seqType").getValue().trim();
                int seqType = parseSeqType(seqTypeStr);
                seqTypesByDatabase.put(databaseName, seqType);

                // Non-numeric text throws NumberFormatException, which is caught below in the same
                // way.
                idsPerRequest = Integer.parseInt(databaseElement.getChild("numOfIdsToRetrieveAtATime").getValue().trim());

                rootPreferences.put(databaseName, srsCode);

                List<Element> fieldElements = databaseElement.getChildren("field");
                List<QueryField> queryFields = new ArrayList<QueryField>();
                for (Element fieldElement : fieldElements) {
                    String name = fieldElement.getAttribute("name").getValue();
                    String description = fieldElement.getChild("description").getValue();
                    String code = fieldElement.getChild("code").getValue();
                    DocumentField field = null;
                    Condition[] availableConditions = null;
                    boolean isNumeric = false;

                    String type = fieldElement.getChild("type").getValue();
                    // Type text is matched exactly: "index" maps to a string field with CONTAINS
                    // and EQUAL, "date" to a date field with IN_RANGE, and "Number" and "Integer"
                    // to numeric fields.
                    if (type.equals("index")) {
                        availableConditions = new Condition[]{
                                Condition.CONTAINS,
                                Condition.EQUAL
                        };
                        field = DocumentField.createStringField(name, description, code);
                    } else if (type.equals("date")) {
                        field = DocumentField.createDateField(name, description, code);
                        availableConditions = new Condition[]{
                                Condition.IN_RANGE
                        };
                    } else if (type.equals("Number")) {
                        isNumeric = true;
                        field = DocumentField.createDoubleField(name, description, code);
                    } else if (type.equals("Integer")) {
                        isNumeric = true;
                        field = DocumentField.createIntegerField(name, description, code);
                    }
                    // Numeric fields get the equality, bound and range conditions unless a branch
                    // above already chose a set.
                    if (isNumeric && availableConditions == null) {
                        availableConditions = new Condition[]{
                                Condition.EQUAL, Condition.GREATER_THAN_OR_EQUAL_TO, Condition.LESS_THAN_OR_EQUAL_TO, Condition.IN_RANGE
                        };
                    }
                    // Any unrecognised type falls back to a string field.
                    if (field == null) {
                        field = DocumentField.createStringField(name, description, code);
                    }
                    // Fields still without conditions, such as unrecognised types, are limited to
                    // CONTAINS.
                    if (availableConditions == null) {
                        availableConditions = new Condition[]{
                                Condition.CONTAINS
                        };
                    }
                    queryFields.add(new QueryField(field, availableConditions));

                }
                // A second database element with the same name replaces the earlier field list.
                queryFieldsByDatabase.put(databaseName, queryFields.toArray(new QueryField[queryFields.size()]));

            }

        } catch (Exception e) {
            // Failures are only printed, so databases loaded before the error stay available and
            // the rest are missing.
            e.printStackTrace();
        }
    }

    public static String getSrsCode(String databaseName) {
        // Returns null for a database that is absent from the last loaded config.
        return preferences.node("databases").get(databaseName, null);
    }

    public static QueryField[] getQueryFields(String databaseName) {
        QueryField[] queryFields =  queryFieldsByDatabase.get(databaseName);
        // Unknown databases yield an empty array instead of null.
        return queryFields != null ? queryFields : new QueryField[0];
    }

    public static int getSeqType(String databaseName) {
        // Unboxing the map value throws NullPointerException for a database that was never loaded.
        return seqTypesByDatabase.get(databaseName);
    }

    /**
     * Matching is exact and case-sensitive on the trimmed text: "DNA" gives 2, "Protein" gives 1
     * and anything else gives 0.
     */
    private static int parseSeqType(String seqTypeStr) {
        if (seqTypeStr.equals("DNA")) {
            return 2;
        } else if (seqTypeStr.equals("Protein")) {
            return 1;
        }
        return 0;
    }
}
