/*
 * Exposes Luma sequence-set search as a database service. The simple search shows one "Type"
 * combobox listing region names. retrieve() maps the chosen name to a region code and runs one or
 * more retrievers, which pass results to the caller's callback. REGION_LABELS is the shared table
 * behind both the combobox choices and the name-to-code lookup, so its insertion order sets the
 * combobox order and its default. The query text is trimmed and lowercased before any retriever
 * sees it. Runtime and server-status failures are logged, sometimes shown in a dialog, and
 * rethrown as DatabaseServiceException with a flag saying whether reconnecting may help.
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
import com.nordedex.plugins.luma.LumaAuthenticationErrorStatusException;
import com.nordedex.plugins.luma.LumaService;
import com.nordedex.plugins.luma.retrieval.BackboneRetriever;
import com.nordedex.plugins.luma.retrieval.CompleteChainRetriever;
import com.nordedex.plugins.luma.retrieval.ConstructRetriever;
import com.nordedex.plugins.luma.retrieval.InsertRetriever;
import com.nordedex.plugins.luma.retrieval.AnyRegionRetriever;
import com.nordedex.plugins.luma.session.LumaSession;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.util.Strings;

public class LumaSequenceSetsService extends DatabaseService {
    /**
     * Appended to the class name in getUniqueID, so instances with different source ids register
     * as distinct services.
     */
    private final String dataSourceId;
    private final String serviceName;

    public LumaSequenceSetsService(String dataSourceId, String name) {
        this.dataSourceId = dataSourceId;
        this.serviceName = name;
    }

    private static final String TYPE_KEY = "type";
    private static final String COMPLETE_CHAIN = "Complete Chain";
    private static final String ANY = "Any";
    private static final String BACKBONE = "Backbone";
    private static final String CONSTRUCT = "Construct";
    private static final String INSERT = "Insert";
    /**
     * Maps each label shown in the Type combobox to the region code handed to retrievers. The
     * first five entries map to themselves and are matched by name in retrieve(). The rest
     * translate sub-region labels, e.g. "Linker" to "L". The LinkedHashMap keeps insertion order,
     * which the combobox relies on.
     */
    private static final Map<String, String> REGION_LABELS;

    static {
        REGION_LABELS = new LinkedHashMap<>();
        REGION_LABELS.put(ANY, ANY);
        REGION_LABELS.put(COMPLETE_CHAIN, COMPLETE_CHAIN);
        REGION_LABELS.put(BACKBONE, BACKBONE);
        REGION_LABELS.put(CONSTRUCT, CONSTRUCT);
        REGION_LABELS.put(INSERT, INSERT);
        REGION_LABELS.put("VDJ(VH)", "VDJ");
        REGION_LABELS.put("VJ(VL)", "VJ");
        REGION_LABELS.put("VHH", "VHH");
        REGION_LABELS.put("CH1", "CH1");
        REGION_LABELS.put("CH2", "CH2");
        REGION_LABELS.put("CH3", "CH3");
        REGION_LABELS.put("CL", "CL");
        REGION_LABELS.put("Linker", "L");
        REGION_LABELS.put("Mutein", "M");
        REGION_LABELS.put("Hinge", "H");
    }

    /**
     * Lists the sub-region codes, each quoted, comma-separated and wrapped in parentheses,
     * e.g. ("VDJ","VJ",...).
     *
     * @return region list
     */
    public static String formatRegionList() {
        // The ten codes are written out here rather than read from REGION_LABELS, so a new
        // sub-region has to be added in both places.
        return "(" + Strings.join(List.of("VDJ", "VJ", "VHH", "CH1", "CH2", "CH3", "CL", "L", "M", "H")
                .stream().map(s -> "\"" + s + "\"")
                .toList(), ',') + ")";
    }

    private String[] getRegionNames() {
        // Keys come back in insertion order, so index 0 is "Any".
        return REGION_LABELS.keySet().toArray(new String[0]);
    }

    private String toRegionCode(String regionName) {
        // Returns null for a name absent from the map; switching on that null in retrieve() throws
        // NullPointerException, which reaches the RuntimeException handler with reconnect false.
        return REGION_LABELS.get(regionName);
    }

    @Override
    public ExtendedSearchOption[] getExtendedSearchOptions(boolean isAdvancedSearch) {
        if (isAdvancedSearch) {
            // Advanced search keeps the base class options; only the simple search gets the Type
            // selector.
            return super.getExtendedSearchOptions(true);
        }
        final List<ExtendedSearchOption> options = new ArrayList<>();
        final String[] regionNames = getRegionNames();
        // The default selection is regionNames[0], i.e. "Any"; getRegionType reads the chosen
        // value back under TYPE_KEY.
        options.add(new ComboboxSearchOption(TYPE_KEY, regionNames, regionNames[0], "Type:"));
        return options.toArray(new ExtendedSearchOption[0]);
    }

    @Override
    public QueryField[] getSearchFields() {
        // No search fields, so a query carries only free text plus the Type option.
        return new QueryField[0];
    }

    @Override
    public String getUniqueID() {
        // For a source id "abc" this gives the fully qualified class name followed by ":abc".
        return getClass().getName() + ":" + dataSourceId;
    }

    @Override
    public String getName() {
        return serviceName;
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

    @Override
    public void retrieve(final Query query, final RetrieveCallback callback,
                         final URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        // Trimmed in extractSearchText, then lowercased, e.g. "  Foo " becomes "foo".
        final String searchTerm = extractSearchText(query).toLowerCase();
        String regionName = getRegionType(query);
        final String regionCode = toRegionCode(regionName);
        // Integer.MAX_VALUE puts no effective cap on the retrievers.
        int maxResults = Integer.MAX_VALUE;
        try {
            // The first five case constants equal their own codes, so matching on the code works
            // for them; every sub-region code falls through to default.
            switch (regionCode) {
                case COMPLETE_CHAIN:
                    (new CompleteChainRetriever(searchTerm, maxResults, regionName, callback)).run();
                    break;
                case BACKBONE:
                    (new BackboneRetriever(searchTerm, maxResults, regionName, callback)).run();
                    break;
                case INSERT:
                    (new InsertRetriever(searchTerm, maxResults, regionName, callback)).run();
                    break;
                case CONSTRUCT:
                    (new ConstructRetriever(searchTerm, maxResults, regionName, callback)).run();
                    break;
                // Any runs four retrievers one after another on the same callback: all
                // sub-regions, then backbone, insert and construct, each with a fixed region
                // label. An exception in one stops the ones after it.
                case ANY:
                    // A blank term under Any asks for confirmation; choosing Cancel breaks out
                    // with nothing sent to the callback.
                    if (searchTerm.isBlank() && !Dialogs.showOkCancelDialog("You have selected Any region, but " +
                            "have not provided a specific search item. Luma will search for all possible regions across all sets, " +
                            "and this may require significant resources and time. Are you sure you wish to continue?", "This search may take a long time to complete", null)) {
                        break;
                    }
                    (new AnyRegionRetriever(searchTerm, maxResults, callback)).run();
                    (new BackboneRetriever(searchTerm, maxResults, BACKBONE, callback)).run();
                    (new InsertRetriever(searchTerm, maxResults, INSERT, callback)).run();
                    (new ConstructRetriever(searchTerm, maxResults, CONSTRUCT, callback)).run();
                    break;
                // Sub-region codes pass both the display name and the code, e.g. "Linker" with
                // "L".
                default:
                    (new AnyRegionRetriever(searchTerm, maxResults, regionName, regionCode, callback)).run();
                    break;
            }
        } catch (RuntimeException e) {
            // Handling below depends on the wrapped cause, not on the RuntimeException itself.
            Logs.warning("Failed to execute query: " + e.getMessage());
            // The authentication failure message is shown only when the session no longer reports
            // logged in.
            if (e.getCause() instanceof LumaAuthenticationErrorStatusException) {
                final LumaSession session = LumaService.getSession();
                if (!session.isLoggedIn()) {
                    Dialogs.showMessageDialog(e.getMessage());
                }
            }
            // True only for an unknown host, a refused connection, a timeout or a server-status
            // cause; false otherwise, including when there is no cause.
            final boolean reconnect = e.getCause() != null && (e.getCause() instanceof UnknownHostException
                    || e.getCause() instanceof ConnectException
                    || e.getCause() instanceof SocketTimeoutException
                    || e.getCause() instanceof LumaAPIServerStatusException);
            throw new DatabaseServiceException(e, "Failed to retrieve data from Luma", reconnect);
        } catch (LumaAPIServerStatusException e) {
            // A server-status exception thrown directly is always shown and always flagged for
            // reconnect.
            Dialogs.showMessageDialog(e.getMessage());
            throw new DatabaseServiceException(e, "Failed to retrieve data from Luma", true);
        }
    }

    /**
     * Does nothing, so a URN request returns with no documents passed to the callback.
     */
    @Override
    public void retrieve(final URN[] urnsToRetrieve, final RetrieveCallback callback) throws DatabaseServiceException {
        // retrieval by URN is not supported
    }

    private String extractSearchText(final Query query) {
        String searchterm;
        if (query instanceof BasicSearchQuery) {
            searchterm = ((BasicSearchQuery) query).getSearchText();
        } else if (query instanceof AdvancedSearchQueryTerm) {
            // Only the first value of an advanced term is used, and it must be a String.
            searchterm = (String) ((AdvancedSearchQueryTerm) query).getValues()[0];
        } else {
            throw new IllegalArgumentException("Luma can only handle basic and advanced term queries");
        }
        // Trimming here makes a whitespace-only entry count as blank for the Any confirmation
        // prompt.
        searchterm = searchterm.trim();
        return searchterm;
    }

    private String getRegionType(final Query query) throws DatabaseServiceException {
        String regionName = (String) query.getExtendedOptionValue(TYPE_KEY);
        // Rejected with reconnect false. A non-blank value is returned untrimmed, so the map
        // lookup uses it exactly as given.
        if ((regionName == null) || regionName.trim().isEmpty()) {
            throw new DatabaseServiceException("Invalid Luma query, Error: No regionName specified.", false);
        }
        return regionName;
    }
}
