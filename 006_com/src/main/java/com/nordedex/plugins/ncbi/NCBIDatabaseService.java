/*
 * Base class for services that search one NCBI database. It takes the name, help text, fields and
 * record count from DatabaseRegistry under the database name given by the subclass. Search fields
 * are built once from the registry fields, each with conditions chosen by value type, and then
 * cached. Subclasses set truncatable to offer the sequence-length limit in the import dialog.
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
    private DatabaseRegistry.DatabaseInfo info;

    NCBIDatabaseService(String databaseName) {
        this.databaseName = databaseName;
        // info is fixed here, so getName and getHelp read the registry entry fetched at
        // construction.
        this.info = DatabaseRegistry.getDatabaseInfo(databaseName);
        assert info != null;
    }

    public String getName() {
        return info.name;
    }

    public String getServiceTreeLabel(boolean active, boolean rootAutoExpand) {
        return getName();
    }

    public String getDescription() {
        long recordCount = getRecordCount();
        String shortDesc = "NCBI " + getName() + " database";
        // A count of -1 means the count is unknown, and no suffix is added.
        if (recordCount != -1) {
            StringBuilder sb = new StringBuilder(Long.toString(recordCount));
            // Inserts commas from the right so that earlier indexes stay valid: 1234567 becomes
            // 1234,567 and then 1,234,567.
            for(int i = sb.length() - 3; i > 0; i -= 3) {
                sb.insert(i, ",");
            }
            shortDesc += " (" + sb.toString() + " records)";
        }
        return shortDesc;
    }

    private static boolean isNonEmpty(String string) {
        return string != null && string.length() > 0;
    }

    public String getHelp() {
        return isNonEmpty(info.help) ? info.help : getDescription();
    }

    private static final String[] ACCESSION_KEYS = new String[] {"ACCN"};

    private QueryField[] searchFields = null;
    @Override
    public QueryField[] getSearchFields() {
        // Cached after the first call, so later registry changes are not reflected.
        if (searchFields == null) {
            List<QueryField> list = new ArrayList<QueryField>();
            for (DocumentField it : DatabaseRegistry.getFields(databaseName)) {
                Condition[] cond = null;
                Class<?> o = it.getValueType();
                // Date is tested before Number, and both before the accession code, so a numeric
                // field coded ACCN gets numeric conditions. Fields that match none of the tests
                // get CONTAINS only.
                if (o == Date.class)
                    cond = new Condition[]{Condition.IN_RANGE, Condition.DATE_AFTER_OR_ON, Condition.DATE_BEFORE_OR_ON};
                else if (Number.class.isAssignableFrom(o))
                    cond = new Condition[]{Condition.EQUAL, Condition.GREATER_THAN_OR_EQUAL_TO, Condition.LESS_THAN_OR_EQUAL_TO};
                else if(Arrays.asList(ACCESSION_KEYS).contains(it.getCode()))
                    cond = new Condition[]{Condition.EQUAL};

                if (cond == null) {
                    cond = new Condition[]{Condition.CONTAINS};
                }
                list.add(new QueryField(it, cond));
            }
            searchFields = list.toArray(new QueryField[0]);
        }
        return searchFields;
    }

    public long getRecordCount() {
        return DatabaseRegistry.getRecordCount(databaseName);
    }

    public Icons getIcons() {
        return NCBIPlugin.getPluginIcons();
    }

    /**
     * Shared by all instances, and its value is typed as Integer.
     */
    public static ExtendedSearchOption LIMIT_SEQUENCE_SIZE_OPTION =
                        new TextFieldSearchOption("limitSequenceSize", "Truncate sequences to (residues):", "", Integer.class);

    protected boolean truncatable = false;

    public ExtendedSearchOption[] getExtendedSearchOptions(boolean isFromImportDialog) {
        List<ExtendedSearchOption> options = new ArrayList<ExtendedSearchOption>();

        // Offered only when searching from the import dialog on a service that has set
        // truncatable.
        if (isFromImportDialog && truncatable) {
            options.add(LIMIT_SEQUENCE_SIZE_OPTION);
        }

        return options.toArray(new ExtendedSearchOption[0]);
    }

}
