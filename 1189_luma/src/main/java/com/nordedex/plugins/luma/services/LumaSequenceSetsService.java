/*
 * Offers a basic search over Luma sequence sets, filtered by a Type dropdown whose labels and
 * values come from a static ordered map: five fixed terms followed by every SearchableRegionType.
 * getExtendedSearchOptions builds that dropdown under the key "type", and retrieve reads the
 * chosen label back under the same key. retrieve maps the label to a SearchableType and switches
 * on it to build one or more SequenceSetsQuery objects. The queries run one after another on the
 * calling thread, sharing the caller's RetrieveCallback and a single QueryResultErrorAggregator,
 * and collected errors are shown once at the end unless the search was cancelled.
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
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaErrorHandlingUtils;
import com.nordedex.plugins.luma.LumaUtils;
import com.nordedex.plugins.luma.SearchableRegionType;
import com.nordedex.plugins.luma.SearchableType;
import com.nordedex.plugins.luma.query.LumaSqlQuery;
import com.nordedex.plugins.luma.query.QueryResultErrorAggregator;
import com.nordedex.plugins.luma.query.SequenceSetsBackboneQuery;
import com.nordedex.plugins.luma.query.SequenceSetsCompleteChainQuery;
import com.nordedex.plugins.luma.query.SequenceSetsConstructQuery;
import com.nordedex.plugins.luma.query.SequenceSetsInsertQuery;
import com.nordedex.plugins.luma.query.SequenceSetsQuery;
import com.nordedex.plugins.luma.query.SequenceSetsRegionQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LumaSequenceSetsService extends DatabaseService {

    /**
     * Read only by getUniqueID, so that each data source gets its own id.
     */
    private final String dataSourceId;
    private final String name;
    /**
     * Key of the Type combobox: getExtendedSearchOptions registers it and getRegionNameFromQuery
     * reads the selection with it, so both must agree.
     */
    private static final String LUMA_SEARCH_FIELD_TYPE_NAME = "type";
    private static final String COMPLETE_CHAIN_OPTION = "Complete Chain";
    private static final String ANY_OPTION = "Any";
    private static final String BACKBONE_OPTION = "Backbone";
    private static final String CONSTRUCT_OPTION = "Construct";
    private static final String INSERT_OPTION = "Insert";
    /**
     * Label-to-value map behind the Type dropdown. LinkedHashMap keeps insertion order, so the
     * five fixed terms come first, with Any at index 0 as the default, followed by region types in
     * enum order.
     */
    private static final Map<String, SearchableType> REGIONS_DROPDOWN_OPTIONS_LABEL_AND_VALUE = new LinkedHashMap<>();

    static {
        REGIONS_DROPDOWN_OPTIONS_LABEL_AND_VALUE.put(ANY_OPTION, SearchableType.ofTerm(ANY_OPTION));
        REGIONS_DROPDOWN_OPTIONS_LABEL_AND_VALUE.put(COMPLETE_CHAIN_OPTION, SearchableType.ofTerm(COMPLETE_CHAIN_OPTION));
        REGIONS_DROPDOWN_OPTIONS_LABEL_AND_VALUE.put(BACKBONE_OPTION, SearchableType.ofTerm(BACKBONE_OPTION));
        REGIONS_DROPDOWN_OPTIONS_LABEL_AND_VALUE.put(CONSTRUCT_OPTION, SearchableType.ofTerm(CONSTRUCT_OPTION));
        REGIONS_DROPDOWN_OPTIONS_LABEL_AND_VALUE.put(INSERT_OPTION, SearchableType.ofTerm(INSERT_OPTION));
        // A region display label equal to an earlier key would replace that value while keeping
        // the key's original position.
        Arrays.stream(SearchableRegionType.values())
                .forEach(regionType ->
                        REGIONS_DROPDOWN_OPTIONS_LABEL_AND_VALUE.put(regionType.getDisplayLabel(), regionType)
                );
    }

    public LumaSequenceSetsService(String dataSourceId, String name) {
        super();
        this.dataSourceId = dataSourceId;
        this.name = name;
    }
    
    /**
     * Flattens the search terms of every region type, in enum order, into one list and renders it
     * with LumaSqlQuery.asSqlList for use in SQL.
     */
    public static String getAllRegionsQueryList() {
        List<String> searchTermsForRegions = Arrays.stream(SearchableRegionType.values())
                .flatMap(type -> type.getSearchTerms().stream())
                .toList();
        return LumaSqlQuery.asSqlList(searchTermsForRegions);
    }

    private String[] getRegionOptionLabels() {
        return REGIONS_DROPDOWN_OPTIONS_LABEL_AND_VALUE.keySet().toArray(new String[0]);
    }

    /**
     * Returns null for a label absent from the map. retrieve then switches on null, which throws
     * NullPointerException; that is converted like any other RuntimeException.
     */
    private SearchableType getSelectedRegionOptionValue(String regionName) {
        return REGIONS_DROPDOWN_OPTIONS_LABEL_AND_VALUE.get(regionName);
    }

    @Override
    public ExtendedSearchOption[] getExtendedSearchOptions(boolean isAdvancedSearch) {
        // Advanced search keeps the inherited options, so the Type dropdown is offered only in
        // basic search.
        if (isAdvancedSearch) {
            return super.getExtendedSearchOptions(true);
        }
        List<ExtendedSearchOption> list = new ArrayList<>();

        String[] options = getRegionOptionLabels();
        // options[0] is Any because of the map's insertion order, which makes Any the preselected
        // type.
        list.add(new ComboboxSearchOption(LUMA_SEARCH_FIELD_TYPE_NAME, options, options[0], "Type:"));
        return list.toArray(new ExtendedSearchOption[0]);
    }

    @Override
    public QueryField[] getSearchFields() {
        return new QueryField[0];
    }

    @Override
    public String getUniqueID() {
        // Class name plus data source id, e.g. "...LumaSequenceSetsService:ds1", so services for
        // different data sources stay distinct.
        return getClass().getName() + ":" + dataSourceId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return "Search from Luma";
    }

    @Override
    public String getHelp() {
        return "You can enter the text to search";
    }

    @Override
    public Icons getIcons() {
        return StandardIcons.database.getIcons();
    }

    /**
     * Does nothing; documents reach the callback through the query-based retrieve below.
     */
    @Override
    public void retrieve(URN[] urnsToRetrieve, RetrieveCallback callback) throws DatabaseServiceException {
    }

    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        QueryResultErrorAggregator errorAggregator = new QueryResultErrorAggregator();
        // Runs before the try block, so an unsupported query type surfaces as
        // IllegalArgumentException rather than DatabaseServiceException. The text is trimmed, then
        // lowercased.
        String searchText = getSearchTextFromQuery(query).toLowerCase();
        String searchRegionName = getRegionNameFromQuery(query);
        SearchableType selectedRegionValue = getSelectedRegionOptionValue(searchRegionName);
        // Every query built below gets this same page size.
        int pageSize = 50;

        try {
            // Guards on the deconstructed term tell the fixed options apart. Each of those terms
            // builds its typed query labelled with the chosen label, and region types fall through
            // to default.
            final List<? extends SequenceSetsQuery<? extends Object>> queries = switch (selectedRegionValue) {
                case SearchableType.SingleSearchableType(String term) when term.equals(COMPLETE_CHAIN_OPTION) ->
                        List.of(new SequenceSetsCompleteChainQuery(searchText, pageSize, searchRegionName, callback, errorAggregator));
                case SearchableType.SingleSearchableType(String term) when term.equals(BACKBONE_OPTION) ->
                        List.of(new SequenceSetsBackboneQuery(searchText, pageSize, searchRegionName, callback, errorAggregator));
                case SearchableType.SingleSearchableType(String term) when term.equals(INSERT_OPTION) ->
                        List.of(new SequenceSetsInsertQuery(searchText, pageSize, searchRegionName, callback, errorAggregator));
                case SearchableType.SingleSearchableType(String term) when term.equals(CONSTRUCT_OPTION) ->
                        List.of(new SequenceSetsConstructQuery(searchText, pageSize, searchRegionName, callback, errorAggregator));
                case SearchableType.SingleSearchableType(String term) when term.equals(ANY_OPTION) -> {
                    // Blank text asks for confirmation first. Cancelling yields an empty list, so
                    // no query runs and the empty aggregator still goes to the error display.
                    if (searchText.isBlank()) {
                        String warningText = "You have selected Any region, but have not provided a specific search item. "
                                + "Luma will search for all possible regions across all sets, and this may require significant resources and time. Are you sure you wish to continue?";
                        boolean proceed = LumaUtils.showProceedOrCancelWarningDialog(warningText, "This search may take a long time to complete", Dialogs.DialogIcon.QUESTION);
                        if (!proceed) {
                            yield List.of();
                        }
                    }
                    // Runs four queries in order: a region query with no label or explicit terms,
                    // then backbone, insert and construct queries each labelled with its own
                    // option name. Complete Chain is not among them.
                    yield List.of(
                                    new SequenceSetsRegionQuery(searchText, pageSize, callback, errorAggregator),
                                    new SequenceSetsBackboneQuery(searchText, pageSize, BACKBONE_OPTION, callback, errorAggregator),
                                    new SequenceSetsInsertQuery(searchText, pageSize, INSERT_OPTION, callback, errorAggregator),
                                    new SequenceSetsConstructQuery(searchText, pageSize, CONSTRUCT_OPTION, callback, errorAggregator)
                            );
                }
                // Region types, and any term matching no guard, search by the chosen label
                // together with the value's own search terms.
                default -> List.of(new SequenceSetsRegionQuery(searchText, pageSize, searchRegionName, selectedRegionValue.getSearchTerms(), callback, errorAggregator));
            };

            // Sequential: a RuntimeException or LumaAPIServerStatusException from one query stops
            // the remaining ones and is wrapped by the catch blocks below.
            for (SequenceSetsQuery<?> q : queries) {
                q.run();
            }


            // Errors from all queries are reported together once, and not at all when the user
            // cancelled.
            if (!callback.isCanceled()) {
                LumaErrorHandlingUtils.showSearchResultErrors(errorAggregator);
            }
        } catch (RuntimeException e) {
            throw LumaErrorHandlingUtils.getDatabaseServiceException(e);
        } catch (LumaAPIServerStatusException e) {
            throw LumaErrorHandlingUtils.getDatabaseServiceException(e);
        }
    }

    /**
     * Basic queries supply their text, and advanced term queries supply only their first value,
     * cast to String. Any other query type is rejected.
     */
    private String getSearchTextFromQuery(Query query) {
        String interimSearchText;
        if (query instanceof BasicSearchQuery basicSearchQuery) {
            interimSearchText = basicSearchQuery.getSearchText();
        } else if (query instanceof AdvancedSearchQueryTerm advQuery) {
            interimSearchText = (String) advQuery.getValues()[0];
        } else {
            throw new IllegalArgumentException("Luma can only handle basic and advanced term queries");
        }
        return interimSearchText.trim();
    }

    private String getRegionNameFromQuery(Query query) throws DatabaseServiceException {
        String regionName = (String) query.getExtendedOptionValue(LUMA_SEARCH_FIELD_TYPE_NAME);
        // The label is returned untrimmed, so it must equal a map key exactly; "Backbone " would
        // map to null.
        if (regionName == null || regionName.trim().isEmpty()) {
            throw new DatabaseServiceException("Invalid Luma query, Error: No regionName specified.", false);
        }
        return regionName;
    }
}
