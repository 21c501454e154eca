/*
 * Provides an abstract NCBI database search service whose metadata comes from NcbiDatabaseInfo for
 * a single database key fixed at construction. Title, help text and record count come from that
 * info. Query fields are built once on first request, with each field's allowed conditions chosen
 * from its value type or code. Subclasses can switch on a shared sequence-truncation option for
 * the options panel.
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
 * NCBI Database services
 */
public abstract class NCBIDatabaseService extends DatabaseService
{
    private String databaseKey;
    private NcbiDatabaseInfo.DatabaseInfo databaseInfo;

    /**
     * The assert runs only when assertions are enabled; otherwise an unknown key surfaces later as
     * a NullPointerException in getName.
     */
    public NCBIDatabaseService(String databaseKey) {
        this.databaseKey = databaseKey;
        databaseInfo = NcbiDatabaseInfo.getDatabase(this.databaseKey);
        assert  databaseInfo != null;
    }

    public String getName() {
        return databaseInfo.title;
    }

    @Override
    public String getServiceTreeLabel(boolean searchOverview, boolean highlightQueryTerms) {
        return getName();
    }

    /**
     * A count of -1 leaves the count out. Separators are inserted from the right; for example,
     * 1234567 gets a comma at index 4 and then at index 1, giving "1,234,567".
     */
    public String getDescription() {
        long recordCount = getRecordCount();
        String text = "NCBI " + getName() + " database";
        if (recordCount != -1) {
            // insert thousands separators
            StringBuilder recordCountStr = new StringBuilder(Long.toString(recordCount));
            for (int i = recordCountStr.length() - 3; i > 0; i -= 3) {
                recordCountStr.insert(i, ",");
            }
            text += " (" + recordCountStr.toString() + " records)";
        }
        return text;
    }

    private static boolean isNonEmpty(String s) {
        return s != null && s.length() > 0;
    }

    /**
     * Uses the database's own description when it is non-empty, otherwise the generated one.
     */
    public String getHelp() {
        if (isNonEmpty(databaseInfo.description)) {
            return databaseInfo.description;
        }
        return getDescription();
    }

    private QueryField[] searchFields = null;
    /**
     * Field codes that only allow exact matching.
     */
    private static final String[] exactMatchFieldCodes = new String[]{"ACCN", };

    /**
     * The array is cached on the first call. Date fields get range and before/after conditions,
     * numeric fields get equality and comparisons, exact-match codes such as ACCN get only EQUAL,
     * and everything else gets CONTAINS.
     */
    @Override
    public QueryField[] getSearchFields() {
        if (searchFields == null) {
            List<QueryField> searchFields = new ArrayList<QueryField>();
            for (DocumentField field : NcbiDatabaseInfo.getSearchFields(databaseKey)) {
                Condition[] conditions = null;

                Class valueType = field.getValueType();
                if (valueType == Date.class) {
                    conditions = new Condition[]{Condition.IN_RANGE, Condition.DATE_AFTER_OR_ON, Condition.DATE_BEFORE_OR_ON, };
                } else if (Number.class.isAssignableFrom(valueType)) {
                    conditions = new Condition[]{Condition.EQUAL, Condition.GREATER_THAN_OR_EQUAL_TO, Condition.LESS_THAN_OR_EQUAL_TO};
                } else if (Arrays.asList(exactMatchFieldCodes).contains(field.getCode())) {
                    conditions = new Condition[]{Condition.EQUAL};
                }
                if (conditions == null) {
                    conditions = new Condition[]{Condition.CONTAINS};
                }
                searchFields.add(new QueryField(field, conditions));
            }
            this.searchFields = searchFields.toArray(new QueryField[0]);
        }
        return searchFields;
    }

    public long getRecordCount() {
        return NcbiDatabaseInfo.getRecordCount(databaseKey);
    }

    @Override
    public Icons getIcons() {
        return NCBIPlugin.getNcbiIcon();
    }

    /**
     * A single shared option whose entered value is read as an Integer residue count.
     */
    public static ExtendedSearchOption limitSequenceSizeOption = new TextFieldSearchOption("limitSequenceSize",
            "Truncate sequences to (residues):", "", Integer.class);

    /**
     * The truncation option is offered only for the options panel and only when a subclass has
     * enabled it; otherwise the array is empty.
     */
    @Override
    public ExtendedSearchOption[] getExtendedSearchOptions(boolean forOptionsPanel) {
        List<ExtendedSearchOption> advancedOptions = new ArrayList<ExtendedSearchOption>();
        if(forOptionsPanel && sequenceSizeOptionEnabled) {
            advancedOptions.add(limitSequenceSizeOption);
        }

        return (ExtendedSearchOption[]) advancedOptions.toArray(new ExtendedSearchOption[0]);
    }

    /**
     * Set by subclasses whose results can be truncated.
     */
    protected boolean sequenceSizeOptionEnabled = false;

}
