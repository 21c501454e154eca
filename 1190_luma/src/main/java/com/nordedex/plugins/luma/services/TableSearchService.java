/*
 * Base for the Luma table searches, which differ only in the SQL that buildQuery returns. A search
 * takes the text from a basic query or the first value of an advanced term, trims it, lowercases
 * it and doubles its quotes. It then runs the SQL as a paged TableQuery that feeds results to the
 * callback. Errors collected in the query config are checked afterwards. Runtime and server-status
 * failures are converted to DatabaseServiceException.
 */
package com.nordedex.plugins.luma.services;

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
import com.nordedex.plugins.luma.LumaErrors;
import com.nordedex.plugins.luma.query.QueryConfig;
import com.nordedex.plugins.luma.query.TableQuery;

public abstract class TableSearchService extends DatabaseService {
    private final String dataSourceId;
    private final String name;

    public TableSearchService(String dataSourceId, String name) {
        this.dataSourceId = dataSourceId;
        this.name = name;
    }

    /**
     * Lookup by URN does nothing, so documents are only ever produced through a query.
     */
    @Override
    public void retrieve(URN[] urnsToRetrieve, RetrieveCallback callback) throws DatabaseServiceException {
        // Fetching by URN is not supported
    }

    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        // A fresh config per search collects the problems found while rows are imported; it is
        // checked only after execute returns.
        QueryConfig queryConfig = new QueryConfig();

        // Lowercasing here matches the lower(...) applied to every column in the subclasses' WHERE
        // clauses.
        final String searchText = extractSearchText(query).toLowerCase();
        final int pageSize = 50;
        try {
            // Single quotes are doubled so the text stays inside the SQL string literal
            new TableQuery(buildQuery(searchText.replace("'", "''")), pageSize, callback, queryConfig).execute();

            // A cancelled search skips the config check, so problems collected before cancellation
            // raise no error.
            if (!callback.isCanceled()) {
                LumaErrors.checkQueryConfig(queryConfig);
            }
        } catch (RuntimeException ex) {
            throw LumaErrors.toDatabaseException(ex);
        } catch (LumaAPIServerStatusException ex) {
            throw LumaErrors.toDatabaseExceptionForStatus(ex);
        }
    }

    abstract String buildQuery(String searchText);


    private String extractSearchText(Query query) {
        String searchText;
        if (query instanceof BasicSearchQuery) {
            BasicSearchQuery source = (BasicSearchQuery) query;
            searchText = source.getSearchText();
        } else if (query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm source = (AdvancedSearchQueryTerm) query;
            // Only the first value of an advanced term is used; any further values are ignored.
            searchText = (String) source.getValues()[0];
        } else {
            // Any other query type, such as a compound query, is rejected here and surfaces as a
            // DatabaseServiceException through the runtime catch.
            throw new IllegalArgumentException("Luma can only handle basic and advanced term queries");
        }
        return searchText.trim();
    }

    @Override
    public QueryField[] getSearchFields() {
        // With no fields, only free-text search applies.
        return new QueryField[0];
    }

    @Override
    public String getUniqueID() {
        // Class name plus data source id, so two services of one subclass with different sources
        // stay distinct.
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
        return  "You can enter the text to search";
    }

    @Override
    public Icons getIcons() {
        return StandardIcons.database.getIcons();
    }
}
