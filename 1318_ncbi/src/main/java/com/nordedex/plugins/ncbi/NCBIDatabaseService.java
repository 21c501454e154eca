/*
 * Base for search services over one NCBI database. The constructor looks up the database's info by
 * name: its title becomes the service name and the key for its search fields, and its display name
 * becomes the database code. Search fields are built once from that info, with the allowed
 * conditions chosen by field value type. The description adds the record count with thousands
 * separators.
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

/**
 * An abstract implementation of DatabaseService, implemented by concrete classes for specific NCBI Databases.
 */
public abstract class 
NCBIDatabaseService extends DatabaseService {
    private String name;
    private NCBIProperties.DatabaseInfo properties;
    /**
     * Field codes limited to exact equality, unless the field is a date or numeric field.
     */
    private static final String[] EQUALITY_ONLY_CODES = new String[]{"ACCN"};

    public NCBIDatabaseService(String databaseName) {
        this.name = databaseName;
        properties = NCBIProperties.getDatabaseInfo(name);
        assert properties != null;
    }

    public String getName(){
        return properties.title;
    }

    public String getDatabaseCode() {
        return properties.displayName;
    }

    public String getServiceTreeLabel(boolean shortened, boolean advanced){
        return getName();
    }

    public String getDescription() {
        long databaseSize = getRecordCount();
        String description = "NCBI " + getName() + " database";
        // A count of -1 means the count is unknown, and the size suffix is left out.
        if(databaseSize != -1) {
            StringBuilder size = new StringBuilder(Long.toString(databaseSize));

            // Inserts commas every three digits counting from the right: 1234567 gets a comma at
            // index 4, then at index 1, giving 1,234,567.
            for(int i = size.length() - 3; i > 0; i -= 3) {
                size.insert(i, ",");
            }
            description = description + " (" + size.toString() + " records)";
        }
        return description;
    }

    private static boolean hasText(String s) {
        return s != null && s.length() > 0;
    }

    public String getHelp() {
        // Falls back to the generated description when the info has no description text.
        if(hasText(properties.description)) {
            return properties.description;
        }
        return getDescription();
    }

    private QueryField[] searchFields = null;

    @Override
    public QueryField[] getSearchFields() {
        // Built once and cached; the title is lowercased for the lookup.
        if (searchFields == null) {
            List<QueryField> fields = new ArrayList<QueryField>();
            for(DocumentField field : NCBIProperties.getSearchFields(properties.title.toLowerCase())) {
                Condition[] conditions = null;
                Class valueType = field.getValueType();
                // The checks run in this order, so a date or numeric field keeps its comparison
                // conditions even if its code is in the equality-only list; any field left without
                // conditions gets CONTAINS.
                if(valueType == Date.class){
                    conditions = new Condition[]{Condition.IN_RANGE, Condition.DATE_AFTER_OR_ON, Condition.DATE_BEFORE_OR_ON};
                }
                else if(Number.class.isAssignableFrom(valueType)){
                    conditions = new Condition[]{Condition.EQUAL, Condition.GREATER_THAN_OR_EQUAL_TO, Condition.LESS_THAN_OR_EQUAL_TO};
                }
                else if(Arrays.asList(EQUALITY_ONLY_CODES).contains(field.getCode())){
                    conditions = new Condition[]{Condition.EQUAL};
                }

                if(conditions == null)
                    conditions = new Condition[]{Condition.CONTAINS};

                QueryField qf = new QueryField(field, conditions);
                fields.add(qf);
            }
            searchFields = fields.toArray(new QueryField[0]);
        }
        return searchFields;
    }

    public long getRecordCount() {
        // The count is looked up by the database name given to the constructor, not by the title.
        return NCBIProperties.getRecordCount(name);
    }

    @Override
    public Icons getIcons() {
        return NCBIPlugin.getNcbiIcons();
    }


    public static final String LIMIT_SEQUENCE_SIZE = "limitSequenceSize";

    /**
     * Text option keyed limitSequenceSize, empty by default and typed as Integer.
     */
    public static ExtendedSearchOption LIMIT_SEQUENCE_SIZE_OPTION = new TextFieldSearchOption(LIMIT_SEQUENCE_SIZE, "Truncate sequences to (residues):", "", Integer.class);

}
