/*
 * Loads per-database search settings from an XML resource on the classpath and keeps them in
 * static tables. Class initialization loads UniProtConfigs.xml before any getter runs. For each
 * database element it records the sequence type, the ids-per-request count and one QueryField per
 * field element. It also stores the database name with its code in a user preferences node.
 * UniProtService looks up the query fields and sequence type by database name, and the preference
 * keys list the database names.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.geneious.common.b.b;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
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

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class UniProtConfig {

    /**
     * Codes returned by getSeqType; parseSeqType maps any text other than DNA or Protein to
     * unknown.
     */
    public static final int SEQ_TYPE_UNKNOWN = 0;
    public static final int SEQ_TYPE_PROTEIN = 1;
    public static final int SEQ_TYPE_DNA = 2;
    /**
     * These key names match the ones looked up when building URLs in ChunkFetchCallback and
     * UniProtQueryRetriever.
     */
    protected static final String LOCATION_KEY = "UNIPROT_LOCATION";
    protected static final String LOCATION_SUFFIX_KEY = "UNIPROT_LOCATION_SUFFIX";
    protected static final String QUERY_KEY = "UNIPROT_QUERY";
    /**
     * Child preferences node holding one name-to-code entry per database.
     */
    protected static final String DATABASES_NODE="databases";

    protected static Preferences getPreferences() {
        return Preferences.userNodeForPackage(UniProtPlugin.class);
    }

    /**
     * Search fields per database name, filled by loadConfigFile; getQueryFields returns an empty
     * array for names not found here.
     */
    protected final static Map<String, QueryField[]> queryFieldsByDatabase = new HashMap<String, QueryField[]>();
    private static Map<String, Integer> seqTypeByDatabase = new HashMap<String, Integer>();
    /**
     * Shared formatter for the dates in search ranges; callers lock on it while formatting.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
    /**
     * Overwritten for each database element, so with several databases the value read last is
     * kept.
     */
    public static int idsPerRequest; // number of ids to retrieve at a time, as read from the config

    static {
       // Runs when the class is first used, so loading is attempted before any static getter
       // returns.
       loadDefaultConfig();
    }

    public static void loadDefaultConfig() {
        final long start = b.a();
        loadConfigFile(null, "UniProtConfigs.xml" );
        b.a(start, 500l, "load UniProtConfigs");
    }

    /**
     * Loads a custom config file.
     *
     * @param resourceFolder The folder containing the xml file.
     * @param configFileName the name of the XML config file.
     */
    protected static void loadConfigFile(String resourceFolder, String configFileName) {
        try {
            Preferences node = getPreferences().node(DATABASES_NODE);

            // Clearing first drops entries from an earlier load, so the node's keys list only the
            // databases in this file; the static maps are not cleared and keep entries for other
            // names.
            node.clear();

            SAXBuilder builder = new FastSaxBuilder();
            // Resolved from the classpath root: a null folder gives /UniProtConfigs.xml, otherwise
            // /folder/name.
            URL configsURL = UniProtConfig.class.getResource("/" + (resourceFolder != null ? resourceFolder + "/" : "") + configFileName);
            Document configDoc = builder.build(new BufferedInputStream(configsURL.openStream()));

            List<Element> databases = configDoc.getRootElement().getChildren("database");
            for (Element databaseElement : databases) {
                String name = databaseElement.getAttributeValue("name");
                String dbCode = databaseElement.getAttributeValue("dbCode");
                String seqtype = databaseElement.getChild("seqType").getValue().trim();
                seqTypeByDatabase.put(name, parseSeqType(seqtype));

                // A missing or non-numeric element throws and ends the whole load in the catch
                // below.
                UniProtConfig.idsPerRequest = Integer.parseInt(databaseElement.getChild("numOfIdsToRetrieveAtATime").getValue().trim());

                node.put(name, dbCode);

                // Each field element needs a name attribute and description, code and type
                // children.
                List fields = databaseElement.getChildren("field");
                List<QueryField> queryFields = new ArrayList<QueryField>();
                for (Object field1 : fields) {
                    Element field = (Element) field1;
                    String fieldName = field.getAttribute("name").getValue();
                    String fieldDesc = field.getChild("description").getValue();
                    String fieldCode = field.getChild("code").getValue();
                    DocumentField docField = null;
                    Condition[] condition = null;
                    boolean isNumber = false;

                    String fieldType = field.getChild("type").getValue();

                    // The type picks the kind of DocumentField and the allowed conditions; an
                    // unrecognised type falls back to a string field.
                    if (fieldType.equals("index")) {
                        condition = new Condition[]{Condition.CONTAINS, Condition.EQUAL};
                        docField = DocumentField.createStringField(fieldName, fieldDesc, fieldCode);
                    } else if (fieldType.equals("date")) {
                        docField = DocumentField.createDateField(fieldName, fieldDesc, fieldCode);
                        condition = new Condition[]{Condition.IN_RANGE, Condition.DATE_AFTER_OR_ON, Condition.DATE_BEFORE_OR_ON};
                    } else if (fieldType.equals("Number")) {
                        docField = DocumentField.createDoubleField(fieldName, fieldDesc, fieldCode);
                        isNumber = true;
                    } else if (fieldType.equals("Integer")) {
                        docField = DocumentField.createIntegerField(fieldName, fieldDesc, fieldCode);
                        isNumber = true;
                    } else if (fieldType.equals("boolean")) {
                        docField = DocumentField.createEnumeratedField(new String[]{"yes", "no"}, fieldName, fieldDesc, fieldCode, true, false);
                        condition = new Condition[]{Condition.EQUAL};
                    }
                    // Number and Integer fields get equality, both one-sided bounds and ranges.
                    if (isNumber && condition == null) {
                        condition = new Condition[]{Condition.EQUAL, Condition.GREATER_THAN_OR_EQUAL_TO, Condition.LESS_THAN_OR_EQUAL_TO, Condition.IN_RANGE};
                    }
                    if (docField == null) {
                        docField = DocumentField.createStringField(fieldName, fieldDesc, fieldCode);
                    }
                    // Only unrecognised types arrive here without conditions, and they get EQUAL
                    // alone.
                    if (condition == null) {
                        condition = new Condition[]{Condition.EQUAL};
                    }

                    queryFields.add(new QueryField(docField, condition));
                }
                queryFieldsByDatabase.put(name, queryFields.toArray(new QueryField[0]));
            }

        } catch (Exception e) {
            // Any failure, such as a missing resource (null URL) or malformed XML, is printed and
            // swallowed, and the tables keep whatever was stored before it.
            e.printStackTrace();
        }
    }

    /**
     * Returns the database names stored by the last load; a preferences failure gives an empty
     * array.
     */
    public static String[] getDatabaseKeys() {
        try {
            return getPreferences().node(DATABASES_NODE).keys();
        } catch (BackingStoreException e) {
            e.printStackTrace();
            return new String[0];
        }
    }

    public static QueryField[] getQueryFields(String database) {
        final QueryField[] queryFields = queryFieldsByDatabase.get(database);
        return queryFields != null ? queryFields : new QueryField[0];

    }

    /**
     * The database must have been loaded: the stored value is unboxed, so an unknown name throws
     * NullPointerException.
     */
    public static int getSeqType(String database) {
        return seqTypeByDatabase.get(database).intValue();
    }

    private static int parseSeqType(String seqType) {
        if (seqType.equals("DNA")) {
            return SEQ_TYPE_DNA;
        }
        if (seqType.equals("Protein")) {
            return SEQ_TYPE_PROTEIN;
        }
        return SEQ_TYPE_UNKNOWN;
    }

}
