/*
 * Offers Luma as a Geneious database service, searched with a text plus a region type picked from
 * a combobox. retrieve trims and lower-cases the text and maps the picked label to a code through
 * TYPE_CODES. It then runs one query class for that type, and each query reports results through
 * the given callback. "Any" runs a region query plus backbone, insert and construct queries,
 * asking for confirmation first when the text is blank. Runtime failures are wrapped in
 * DatabaseServiceException, which is flagged retryable for network causes or server-status errors.
 */
package com.nordedex.plugins.luma.services;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.ComboboxSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.query.BackboneSearchQuery;
import com.nordedex.plugins.luma.query.ChainSearchQuery;
import com.nordedex.plugins.luma.query.ConstructSearchQuery;
import com.nordedex.plugins.luma.query.InsertSearchQuery;
import com.nordedex.plugins.luma.query.RegionSearchQuery;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.util.Strings;

public class LumaSequenceSetsService extends DatabaseService {
    private final String dataSourceId;
    private final String name;
    private final static String TYPE_OPTION = "type";

    private final static String COMPLETE_CHAIN  = "Complete Chain";
    private final static String ANY             = "Any";
    private final static String BACKBONE        = "Backbone";
    private final static String CONSTRUCT       = "Construct";
    private final static String INSERT          = "Insert";

    /**
     * Insertion order is kept, so the combobox lists labels in this order and "Any" comes first,
     * which makes it the default.
     */
    private final static Map<String,String> TYPE_CODES = new LinkedHashMap<>();

    static  { // label shown in the UI -> region code
        // The first five labels map to themselves so the switch in retrieve can match them. The
        // rest map to region codes, such as "Linker" to "L", and fall to the switch's default
        // branch.
        TYPE_CODES.put(ANY,                  ANY);
        TYPE_CODES.put(COMPLETE_CHAIN,       COMPLETE_CHAIN);
        TYPE_CODES.put(BACKBONE,             BACKBONE);
        TYPE_CODES.put(CONSTRUCT,            CONSTRUCT);
        TYPE_CODES.put(INSERT,               INSERT);

        TYPE_CODES.put("VDJ(VH)",           "VDJ");
        TYPE_CODES.put("VJ(VL)",            "VJ");
        TYPE_CODES.put("VHH",               "VHH");

        TYPE_CODES.put("CH1",               "CH1");
        TYPE_CODES.put("CH2",               "CH2");
        TYPE_CODES.put("CH3",               "CH3");
        TYPE_CODES.put("CL",                "CL");

        TYPE_CODES.put("Linker",            "L");
        TYPE_CODES.put("Mutein",            "M");
        TYPE_CODES.put("Hinge",             "H");

    }

    public LumaSequenceSetsService(String dataSourceId, String name) {
        this.dataSourceId = dataSourceId;
        this.name = name;
    }

    /**
     * Gives the region codes quoted and comma-joined in parentheses:
     * ("VDJ","VJ","VHH","CH1","CH2","CH3","CL","L","M","H"). This list is written out apart from
     * TYPE_CODES, so a new region code must be added in both places.
     */
    public static String quotedTypeList() {
        return "(" + Strings.join(
                List.of("VDJ", "VJ", "VHH", "CH1", "CH2", "CH3", "CL", "L", "M", "H").stream()
                        .map(type -> "\"" + type + "\"").toList(), ',') + ")";
    }

    private String[] typeLabels() {
        return TYPE_CODES.keySet().toArray(new String[0]);
    }
    /**
     * Returns null for a label that is not in the map. Switching on null in retrieve then throws a
     * NullPointerException, which is wrapped as a non-retryable failure.
     */
    private String codeFor(String label) {
        return TYPE_CODES.get(label);
    }

    @Override
    public ExtendedSearchOption[] getExtendedSearchOptions(boolean isAdvancedSearch) {

        // Advanced search keeps the base class options. Basic search offers a single "type"
        // combobox, the key typeOptionOf reads, and it defaults to the first label.
        if(isAdvancedSearch) {
            return super.getExtendedSearchOptions(true);
        } else {
            java.util.List<ExtendedSearchOption> fields = new ArrayList<>();
            String[] types = this.typeLabels();

            fields.add(new ComboboxSearchOption("type", types, types[0], "Type:"));
            return fields.toArray(new ExtendedSearchOption[0]);
        }
    }

    public QueryField[] getSearchFields() {
        return new QueryField[0];
    }

    public String getUniqueID() {
        return this.getClass().getName() + ":" + dataSourceId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return "Search from Luma";
    }

    public String getHelp() {
        return "You can enter the text to search";
    }

    public Icons getIcons() {
        return StandardIcons.database.getIcons();
    }

    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        // searchTextOf runs before the try block, so an unsupported query type escapes as
        // IllegalArgumentException rather than as DatabaseServiceException.
        String searchText = searchTextOf(query).toLowerCase();
        String typeText   = typeOptionOf(query);
        // For example, the label "VDJ(VH)" gives the code "VDJ".
        String type       = codeFor(typeText);

        // No row cap is applied to any query.
        int limit = Integer.MAX_VALUE;

        try {
            switch(type) {
                case COMPLETE_CHAIN:
                    // The four named types pass the UI label, not a region code, to their query.
                    new ChainSearchQuery(searchText, limit, typeText, callback).execute();
                    break;
                case BACKBONE:
                    new BackboneSearchQuery(searchText, limit, typeText, callback).execute();
                    break;
                case INSERT:
                    new InsertSearchQuery(searchText, limit, typeText, callback).execute();
                    break;
                case CONSTRUCT:
                    new ConstructSearchQuery(searchText, limit, typeText, callback).execute();
                    break;
                case ANY:
                    // Text that is blank after trimming triggers a confirmation dialog, and
                    // cancelling runs no query. The four queries run in turn into the same
                    // callback, and an exception in one skips the rest.
                    if (! searchText.isBlank() || Dialogs.showOkCancelDialog(
                            "You have selected Any region, but have not provided a specific search item. Luma will search for all possible regions across all sets, and this may require significant resources and time. Are you sure you wish to continue?",
                            "This search may take a long time to complete", null)) {
                        new RegionSearchQuery(searchText, limit, callback).execute();
                        new BackboneSearchQuery(searchText, limit, BACKBONE, callback).execute();
                        new InsertSearchQuery(searchText, limit, INSERT, callback).execute();
                        new ConstructSearchQuery(searchText, limit, CONSTRUCT, callback).execute();
                    }
                    break;
                default:
                    // Region codes pass both the label and the code, for example "Hinge" and "H".
                    new RegionSearchQuery(searchText, limit, typeText, type, callback).execute();
                    break;
            }
        } catch (RuntimeException e) {
            Logs.warning("Failed to execute query: " + e.getMessage());
            // && binds tighter than ||, so a LumaAPIServerStatusException is retryable whatever
            // its cause. Other exceptions are retryable only when caused by an unknown host, a
            // refused connection or a socket timeout.
            boolean retry = e.getCause() != null && (e.getCause() instanceof UnknownHostException || e.getCause() instanceof ConnectException || e.getCause() instanceof SocketTimeoutException) || e instanceof LumaAPIServerStatusException;
            throw new DatabaseServiceException(e, "Failed to retrieve data from Luma", retry);
        }
    }

    /**
     * Retrieval by URN returns nothing.
     */
    public void retrieve(URN[] urnsToRetrieve, RetrieveCallback callback) throws DatabaseServiceException {

    }

    /**
     * For an advanced term, only its first value is used. For example, "  abc " becomes "abc".
     */
    private String searchTextOf(Query query) {
        String searchText;

        if (query instanceof BasicSearchQuery) {
            searchText = ((BasicSearchQuery) query).getSearchText();
        } else if (query instanceof AdvancedSearchQueryTerm) {
            searchText = (String) ((AdvancedSearchQueryTerm) query).getValues()[0];
        } else {
            throw new IllegalArgumentException("Luma can only handle basic and advanced term queries");
        }
        searchText = searchText.trim();
        return searchText;
    }

    /**
     * A missing or blank type option is rejected as a non-retryable error.
     */
    private String typeOptionOf(Query query) throws DatabaseServiceException {
        String type = (String) query.getExtendedOptionValue(TYPE_OPTION);

        if (type == null || type.trim().isEmpty()) {
            throw new DatabaseServiceException("Invalid Luma query, Error: No regionName specified.", false);
        }
        return type;
    }
}
