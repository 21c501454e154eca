/*
 * Base class for NCBI database services that looks up a database's info by name once, in the
 * constructor, and answers name, code, help and description from it. getDescription appends a
 * comma-grouped record count when the count is known. getSearchFields turns the database's
 * document fields into query fields, picks the allowed conditions from each field's value type or
 * code, and caches the result. The class also defines a shared extended search option for
 * truncating sequence length.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.TextFieldSearchOption;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public abstract class NCBIDatabaseService extends DatabaseService {

    private String databaseName;
    private NCBIProperties.DatabaseInfo properties;

    public NCBIDatabaseService(String dbName) {
        this.databaseName = dbName;
        // Every accessor below reads from properties, so the name must be known to NCBIProperties.
        properties = NCBIProperties.getDatabaseInfo(databaseName);
        assert properties != null;
    }


    public String getName() {
        final String result = properties.name;
        return result;
    }

    public String getCode() {
        return properties.code;
    }

    public String getServiceTreeLabel(boolean expanded, boolean showAdditionalInformation) {
        return getName();
    }


    public String getDescription() {
        long count = getRecordCount();
        String countString = "NCBI " + getName() + " database";
        // A count of -1 means the count is unknown, and the bracketed count is then left off.
        if (count != -1L) {
            StringBuilder sb = new StringBuilder(Long.toString(count));
            final int length = sb.length();
            //shove commas in while there are groups of 3 to do
            for (int i = length - 3; i > 0; i -= 3) {
                sb.insert(i, ",");
            }
            countString += " (" + sb.toString() + " records)";
        }
        return countString;
    }

    private static boolean isNonEmpty(String s) {
        return s != null && s.length() > 0;
    }

    public String getHelp() {
        // Falls back to the description when help is null or empty.
        return isNonEmpty(properties.help) ? properties.help : getDescription();
    }


    /**
     * Built on the first call to getSearchFields and reused on every later call.
     */
    private QueryField[] searchFields = null;

    // divides number of searchable fields by type and predefines options for each
    @Override
    public QueryField[] getSearchFields() {
        if (searchFields == null) {
            List<QueryField> fields = new ArrayList<QueryField>();
            // Fields are looked up by the lowercased display name from properties, not by the name
            // passed to the constructor.
            List<DocumentField> documentFieldList = NCBIProperties.getDocumentFields(properties.name.toLowerCase());
            for (DocumentField documentField : documentFieldList) {
                Condition[] options = null;
                Class type = documentField.getValueType();
                // Only the exact Date class gets range conditions, while isAssignableFrom lets any
                // Number subclass, such as Integer or Long, take the numeric conditions.
                if (type == Date.class) {
                    options = new Condition[]{Condition.IN_RANGE, Condition.DATE_AFTER_OR_ON, Condition.DATE_BEFORE_OR_ON};
                } else if (Number.class.isAssignableFrom(type)) {
                    options = new Condition[]{Condition.EQUAL, Condition.GREATER_THAN_OR_EQUAL_TO, Condition.LESS_THAN_OR_EQUAL_TO};
                } else if (Arrays.asList(ACCESSION_CODES).contains(documentField.getCode())) {
                    options = new Condition[]{Condition.EQUAL};
                }

                // Any field that matched no rule above can only be searched with CONTAINS.
                if (options == null) {
                    options = new Condition[]{Condition.CONTAINS};
                }
                fields.add(new QueryField(documentField, options));
            }
            searchFields = fields.toArray(new QueryField[0]);
        }
        return searchFields;
    }

    /**
     * the accession code is often EQUALS searchable pretty much
     * put them here so we know what they are.
     */
    private static final String[] ACCESSION_CODES = new String[]{"ACCN"};


    public long getRecordCount() {
        return NCBIProperties.getRecordCount(databaseName);
    }

    public Icons getIcons() {
        return NCBIPlugin.getPluginIcons();
    }

    public static final String LIMIT_SEQUENCE_SIZE_KEY = "limitSequenceSize";
    /**
     * The limit is typed as text and parsed as an integer. The empty default means no limit,
     * because retrieve in NCBIGenBankService turns an empty or missing value into -1.
     */
    public static ExtendedSearchOption LIMIT_SEQUENCE_SIZE_OPTION = new TextFieldSearchOption(LIMIT_SEQUENCE_SIZE_KEY, "Truncate sequences to (residues):", "", Integer.class);
}
