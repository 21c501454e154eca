/*
 * Searches Luma for sets of type 'Protein Design Set' whose names contain the search text. It
 * returns either whole chains or a chosen sequence region of each set. retrieve reads the text
 * from a basic or advanced-term query, lowercases and escapes it, and maps the region picked in a
 * combo box through REGION_CODES. It then builds one of two SQL queries: a chain query for
 * "Complete Chain", or a region query filtered by region type. Result batches stream into a
 * ResultSequenceCollector, which passes its lists to the callback after the query finishes.
 * Cancelling the search cancels the query task, and failures are rethrown as
 * DatabaseServiceException.
 */
package com.nordedex.plugins.luma;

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
import com.nordedex.plugins.luma.models.SequencingResults;
import com.nordedex.plugins.luma.models.SqlQueryResult;
import com.nordedex.plugins.luma.query.SequencingQuery;
import com.nordedex.plugins.luma.query.SequencingQueryTask;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class LumaSequenceService extends DatabaseService {
    private final String dataSourceId;
    private final String serviceName;

    private static final String REGION_NAME_OPTION = "regionName";
    private static final String COMPLETE_CHAIN_REGION = "Complete Chain";
    /**
     * Maps display name to the region type code used in SQL. The LinkedHashMap keeps insertion
     * order, so the combo lists names in this order and "Complete Chain" comes first and is the
     * default. "Complete Chain" maps to itself, and that value selects the chain query instead of
     * being used as a type filter.
     */
    private static final Map<String, String> REGION_CODES = new LinkedHashMap<>();
    static {
        REGION_CODES.put(COMPLETE_CHAIN_REGION, COMPLETE_CHAIN_REGION);
        REGION_CODES.put("VDJ(VH)", "VDJ");
        REGION_CODES.put("VJ(VL)", "VJ");
        REGION_CODES.put("VHH", "VHH");
        REGION_CODES.put("CH1", "CH1");
        REGION_CODES.put("CH2", "CH2");
        REGION_CODES.put("CH3", "CH3");
        REGION_CODES.put("CL", "CL");
        REGION_CODES.put("Linker", "L");
        REGION_CODES.put("Mutein", "M");
        REGION_CODES.put("Hinge", "H");
    }

    public LumaSequenceService(String dataSourceId, String serviceName) {
        this.dataSourceId = dataSourceId;
        this.serviceName = serviceName;
    }

    private String[] getRegionNames() {
        return REGION_CODES.keySet().toArray(new String[0]);
    }

    private String regionCodeFor(String regionName) {
        return REGION_CODES.get(regionName);
    }

    /**
     * Advanced search uses the parent's options unchanged; basic search offers only the region
     * combo box.
     */
    @Override
    public ExtendedSearchOption[] getExtendedSearchOptions(boolean isAdvanced) {
        if(isAdvanced) {
            return super.getExtendedSearchOptions(true);
        } else {
            List<ExtendedSearchOption> options = new ArrayList<>();

            String[] allRegionNames = getRegionNames();
            ComboboxSearchOption regionName = new ComboboxSearchOption(
                    REGION_NAME_OPTION,
                    allRegionNames,
                    allRegionNames[0],
                    "Region"
            );
            options.add(regionName);

            return options.toArray(new ExtendedSearchOption[0]);
        }
    }

    @Override
    public QueryField[] getSearchFields() {
        return new QueryField[0];
    }

    @Override
    public String getUniqueID() {
        // Combines the class name with the data source id, so instances made for different data
        // sources get distinct IDs, e.g. "com.nordedex.plugins.luma.LumaSequenceService:" followed
        // by the id.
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
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        // Trim happens inside extractSearchText, then the text is lowercased to match
        // lower(sets.name) in the SQL, giving a case-insensitive match, and is escaped last. For
        // example, " Ab's " becomes "ab\'s". Both helpers run before the try block, so their
        // exceptions are not wrapped.
        String searchText = escapeSqlLiteral(extractSearchText(query).toLowerCase());
        String regionName = getRegionOption(query);
        String regionCode = regionCodeFor(regionName);
        // No row cap is imposed from this side.
        int limit = Integer.MAX_VALUE;
        try {
            String sql;
            // The region code is compared rather than the name; for the complete-chain entry the
            // two are the same string.
            if(COMPLETE_CHAIN_REGION.equals(regionCode)) {
                // A member either carries its own registration_id or, when that is null, is linked
                // through its submission_id in Sub_Reg_Links. coalesce picks whichever applies to
                // join the chain. Every chain row is tagged with the fixed sequence type
                // 'AminoAcid'.
                sql = "select sets.set_id as setId, \n" +
                        "sets.name as setName,\n" +
                        "named_struct('regionId',chains.registration_id,'sequenceJson',chains.sequence_json,'sequenceType','AminoAcid') as regions\n" +
                        "from Sets sets \n" +
                        "inner join Set_Members members on sets.set_id = members.set_id \n" +
                        "left join Sub_Reg_Links sub_reg_links on members.registration_id is null and members.submission_id = sub_reg_links.submission_id \n" +
                        "inner join Chains chains \n" +
                        "on chains.registration_id = coalesce(members.registration_id, sub_reg_links.registration_id) \n" +
                        "where \n" +
                        "sets.set_type = 'Protein Design Set' \n" +
                        "and \n" +
                        "members.material_type = 'Chain' \n" +
                        "and \n" +
                        "lower(sets.name) like '%" + searchText + "%' \n" +
                        "order by \n" +
                        "sets.set_id\n";
            }
            else {
                // Same set and member resolution as the chain query, but it joins
                // Sequence_regions, takes the sequence type from each row, and keeps only rows
                // whose type equals the selected region code.
                sql = "select \n" +
                        "sets.set_id as setId, \n" +
                        "sets.name as setName,\n" +
                        "named_struct('regionId',sequence_regions.registration_id,'sequenceJson',sequence_regions.sequence_json,'sequenceType',sequence_regions.sequence_type) as regions\n" +
                        "\n" +
                        "from Sets sets\n" +
                        "\n" +
                        "inner join Set_Members members\n" +
                        "on sets.set_id = members.set_id\n" +
                        "left join Sub_Reg_Links sub_reg_links on members.registration_id is null and members.submission_id = sub_reg_links.submission_id\n" +
                        "inner join Sequence_regions sequence_regions\n" +
                        "on sequence_regions.registration_id = coalesce(members.registration_id, sub_reg_links.registration_id)\n" +
                        "\n" +
                        "where\n" +
                        "\n" +
                        "sets.set_type = 'Protein Design Set'\n" +
                        "and\n" +
                        "members.material_type = 'Sequence_region'\n" +
                        "and\n" +
                        "lower(sets.name) like '%" + searchText + "%'\n" +
                        "and \n" +
                        "sequence_regions.type = '" + regionCode + "'\n" +
                        "\n" +
                        "order by\n" +
                        "\n" +
                        "sets.set_id\n";
            }

            SequencingQueryTask sequencingQueryTask = new SequencingQuery(sql, SequencingResults.class);
            // Cancelling the search in the host cancels the query task as well.
            callback.addSearchCancelledListener(sequencingQueryTask::cancel);

            ResultSequenceCollector sequenceCollector = new ResultSequenceCollector(callback, regionName);
            // Each batch is skipped once the task reports cancellation. Checked exceptions inside
            // the consumer are rethrown as IllegalStateException, which leaves execute and is
            // caught by the outer catch.
            sequencingQueryTask.execute(limit, (Consumer<SqlQueryResult>) rs -> {
                try {
                    if (sequencingQueryTask.isCancelled()) {
                        // cancelled: skip the remaining results
                        return;
                    }
                    addResultSequences(rs, sequenceCollector);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // Called only after execute returns, so the collector has seen every batch before it
            // hands lists to the callback.
            sequenceCollector.emitSequenceLists();
        } catch (Exception e) {
            Logs.warning("Failed to execute query: " + e.getMessage());
            // True when the direct cause is an unknown host, a refused connection or a socket
            // timeout; only the immediate cause is checked, not deeper ones. Together with
            // LumaAPIServerStatusException, this decides the flag passed to
            // DatabaseServiceException.
            boolean sslException = e.getCause() != null && (e.getCause() instanceof UnknownHostException
                    || e.getCause() instanceof ConnectException || e.getCause() instanceof SocketTimeoutException);
            boolean unfixableErrorThatRequiresManualResolution = e instanceof LumaAPIServerStatusException || sslException;
            throw new DatabaseServiceException(e, "Failed to retrieve data from Luma", unfixableErrorThatRequiresManualResolution);
        }
    }

    // Escape backslashes and single quotes so the search text stays inside its string literal
    private static String escapeSqlLiteral(String text) {
        // Backslashes are doubled before quotes are escaped; in the opposite order the backslash
        // added before a quote would itself be doubled. For example, a'b\ becomes a\'b\\.
        return text.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * An empty batch adds nothing; otherwise each row is handed to the collector in order.
     */
    private void addResultSequences(SqlQueryResult <SequencingResults> rs, ResultSequenceCollector sequenceCollector){
        if(rs.getData().isEmpty()) {
            return;
        }
        for(SequencingResults result : rs.getData()) {
            sequenceCollector.addSequencesFromResults(result);
        }
    }

    @Override
    public void retrieve(URN[] urnsToRetrieve, RetrieveCallback callback) throws DatabaseServiceException {

    }

    /**
     * A basic query yields its search text; an advanced term yields its first value, cast to
     * String. Any other query type throws IllegalArgumentException, which is not wrapped, because
     * retrieve calls this before its try block.
     */
    private String extractSearchText(Query query) {
        String searchText;
        if(query instanceof BasicSearchQuery) {
            searchText = ((BasicSearchQuery) query).getSearchText();
        } else  if(query instanceof AdvancedSearchQueryTerm) {
            searchText = (String) ((AdvancedSearchQueryTerm) query).getValues()[0];
        } else {
            throw new IllegalArgumentException("Luma can only handle basic and advanced term queries");
        }
        return searchText.trim();
    }

    /**
     * A missing or blank region is reported as a DatabaseServiceException with the
     * manual-resolution flag set to false.
     */
    private String getRegionOption(Query query) throws DatabaseServiceException {
        String regionName;
        regionName = (String) query.getExtendedOptionValue(REGION_NAME_OPTION );
        if(regionName == null || regionName.trim().isEmpty()) {
            throw new DatabaseServiceException("Invalid Luma query, Error: No regionName specified.", false);
        }
        return regionName;
    }
}
