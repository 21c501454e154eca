/*
 * Backs a search service for one NCBI database, selected by the id given to the constructor and
 * looked up in NCBIProperties. Name, help, description and record count all come from that id's
 * entry. Status starts unavailable, and initialize switches it to available; a second call trips
 * the assertion. Search fields are built from the database's document fields on first request and
 * then cached.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.core.Icons;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm.Condition;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences;
import com.nordedex.geneious.publicapi.plugin.GeneiousService.ServiceStatus;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.plugins.ncbi.NCBIProperties.SupportedDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.virion.jam.util.SimpleListener;

public abstract class NCBIDatabaseService implements DatabaseService {

    private String serviceId;
    private ServiceStatus status;
    private SupportedDB supportedDb;
    private static final String[] accessionCodes = new String[]{"ACCN"};

    public NCBIDatabaseService(String a_id) {
        serviceId = a_id;
        status = ServiceStatus.UNAVAILABLE;
        supportedDb = NCBIProperties.getSupportedDB(serviceId);
        // The id must map to a known database, since getName and getHelp dereference supportedDb
        // without checks.
        assert supportedDb != null;
    }
    public String getName() {
        return supportedDb.name;
    }

    public String getServiceTreeLabel(boolean selected, boolean expanded){
        return getName();
    }

    public String getDescription() {

        StringBuilder t = new StringBuilder(Long.toString(getRecordCount()));
        // Walks back from the end in steps of three to insert thousands separators, e.g. 1234567
        // has length 7, so commas go in at 4 then 1, giving "1,234,567"; i then reaches -2 and the
        // loop stops.
        int i = t.length() - 3;
        while (i > 0) {
            t.insert(i, ",");
            i -= 3;

        }

        return "NCBI "+getName()+" database ("+t.toString()+" records)";
    }

    private static boolean isNonEmpty(String s) {
        return (s != null) && (s.length() > 0);
    }

    public String getHelp() {
        // A null or empty help text falls back to the record-count description.
        if (isNonEmpty(supportedDb.help)) {
            return supportedDb.help;
        }
        return getDescription();
    }


    public ServiceStatus getStatus() {
        return status;
    }

    public void initialize(GeneiousServiceListener a_listener) {
        // Initializing an already available service trips this assertion.
        assert getStatus() != ServiceStatus.AVAILABLE;
        status = ServiceStatus.AVAILABLE;
    }


    public boolean canShutdown() {
        return true;
    }


    public void shutdown() {

    }

    public GeneiousPreferences getPreferences() {
        return null;
    }

    public List getActionsAlwaysEnabled() {
        return null;
    }

    public List getActionsEnabledWhenServiceSelected() {
        return null;
    }


    /**
     * Null until the first getSearchFields call fills it; later calls return the same array.
     */
    private QueryField[] searchFields = null;



    public QueryField[] getSearchFields() {
        if (searchFields == null) {

            List fields = new ArrayList();
            DocumentField[] docFields = NCBIProperties.getDocumentFields(serviceId);
            for (DocumentField field : docFields) {
                Condition[] conditions = null;
                Class fieldClass = field.type;
                // Date and numeric types are checked before the accession code, so a typed field
                // with code ACCN gets the range conditions, not exact match only.
                if (fieldClass == Date.class) {
                    conditions = new Condition[] {Condition.IN_RANGE, Condition.DATE_AFTER_OR_ON, Condition.DATE_BEFORE_OR_ON};
                }
                else if(Number.class.isAssignableFrom(fieldClass)){
                    conditions = new Condition[] {Condition.EQUAL, Condition.GREATER_THAN_OR_EQUAL_TO, Condition.LESS_THAN_OR_EQUAL_TO};
                }

                else if (Arrays.asList(accessionCodes).contains(field.code)) {
                    conditions = new Condition[] {Condition.EQUAL};
                }
                // Any other field, such as plain text, is searchable only by substring
                // containment.
                if(conditions == null) {
                    conditions = new Condition[] {Condition.CONTAINS};
                }

                fields.add(new QueryField(field, conditions));
            }
            searchFields = (QueryField[]) fields.toArray(new QueryField[0]);
        }
        return searchFields;
    }


    public void setFieldChangedListener(SimpleListener simpleListener){

    }

    public long getRecordCount(){
        // Read from NCBIProperties on every call rather than cached.
        return NCBIProperties.getRecordCount(serviceId);
    }

    public Icons getIcons() {
        return NCBIPlugin.getNCBIIcons();
    }


}
