/*
 * Searches Luma for regions and inserts in sets that match the user's text. retrieve trims and
 * lowercases the text, derives a hyphenated variant, then runs a region query followed by an
 * insert query; both feed the same callback and share one QueryOptions. Query failures become
 * DatabaseServiceException, and LumaUtils.finish receives the options unless the callback was
 * cancelled. Retrieval by URN does nothing.
 */
package com.nordedex.plugins.luma.services;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaUtils;
import com.nordedex.plugins.luma.ProductTranslator;
import com.nordedex.plugins.luma.query.BaseSearchQuery;
import com.nordedex.plugins.luma.query.QueryOptions;
import com.nordedex.plugins.luma.query.SequenceSetsInsertQuery;
import com.nordedex.plugins.luma.query.SequenceSetsRegionQuery;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LumaMCPInsertsSearchService extends DatabaseService {

    public LumaMCPInsertsSearchService(String dataSourceId, String serviceName) {
        this.dataSourceId = dataSourceId;
        this.serviceName = serviceName;
    }

    @Override
    public QueryField[] getSearchFields() {
        return new QueryField[0];
    }

    @Override
    public String getUniqueID() {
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
        QueryOptions options = new QueryOptions();
        // Extraction runs outside the try, so an unsupported query type escapes as
        // IllegalArgumentException rather than a service exception. Trimming first makes
        // whitespace-only input blank.
        String searchText = extractSearchText(query).toLowerCase();
        // Both forms go to each query: ab12 also yields ab-12, while ab-12 or 12ab pass through
        // unchanged.
        String hyphenatedText = hyphenate(searchText);
        // Passed as the limit to each query separately.
        int resultLimit = 50;

        try {
            //ask confirmation if term is blank
            if (!searchText.isBlank() || ProductTranslator.confirm("You have not provided a specific search item. Luma will search for all possible regions and inserts across all sets, and this may require significant resources and time. Are you sure you wish to continue?",
                    "This search may take a long time to complete", Dialogs.DialogIcon.QUESTION)) {
                // The region query gets suffix Any and the insert query gets Insert; both share
                // the callback and the options.
                List<BaseSearchQuery<?>> queries = List.of(
                        new SequenceSetsRegionQuery(searchText, hyphenatedText, resultLimit, "Any", callback, options),
                        new SequenceSetsInsertQuery(searchText, hyphenatedText, resultLimit, "Insert", callback, options)
                );
                // The queries run one after another, so if the region query throws, the insert
                // query never starts.
                for (BaseSearchQuery<?> search : queries) {
                    search.execute();
                }
            }

            // Reached even when a blank search was declined and no query ran, so finish still gets
            // the options.
            if(!callback.isCanceled()) {
                LumaUtils.finish(options);
            }
        } catch (RuntimeException e) {
            // This also covers UncheckedIOException raised from result handlers. Unlike
            // TableSearchService there is no cancellation check here, so errors after a cancel are
            // still thrown.
            throw LumaUtils.toServiceException(e);
        } catch (LumaAPIServerStatusException e) {
            throw LumaUtils.toServiceException(e);
        }
    }

    @Override
    public void retrieve(URN[] urnsToRetrieve, RetrieveCallback callback) throws DatabaseServiceException {
    }

    private String extractSearchText(Query query) {
        String text;
        if(query instanceof BasicSearchQuery) {
            text = ((BasicSearchQuery) query).getSearchText();
        } else if(query instanceof AdvancedSearchQueryTerm) {
            Object[] values = ((AdvancedSearchQueryTerm) query).getValues();
            // Only the first value of an advanced term is used, and it must be a String.
            text = (String) values[0];
        } else {
            throw new IllegalArgumentException("Luma can only handle basic and advanced term queries");
        }
        return text.trim();
    }

    private final String dataSourceId;
    private final String serviceName;

    /**
     * Matches only a whole term made of ASCII letters followed by digits, with nothing before or
     * after.
     */
    private static final Pattern HYPHEN_PATTERN = Pattern.compile("^([A-Za-z]+)(\\d+)$");

    // Inserts a hyphen between a leading run of letters and trailing digits, e.g. "abc123" -> "abc-123"
    private static String hyphenate(String term) {
        Matcher matcher = HYPHEN_PATTERN.matcher(term);
        if (matcher.matches()) {
            return matcher.group(1) + "-" + matcher.group(2);
        }
        return term;
    }

}
