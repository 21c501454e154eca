/*
 * Base class for the single-table Luma searches. retrieve takes the trimmed, lowercased search
 * text, doubles its single quotes and asks the subclass for a full SQL string through
 * getQueryString. It runs that string as one TableQuery with a page size of 50. Results go
 * straight to the caller's callback, while errors gather in a QueryResultErrorAggregator and are
 * shown after the query unless the search was cancelled. Subclasses supply only the SQL; identity,
 * name, icon and help text are shared here.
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
import com.nordedex.plugins.luma.LumaErrorHandlingUtils;
import com.nordedex.plugins.luma.query.QueryResultErrorAggregator;
import com.nordedex.plugins.luma.query.TableQuery;

public abstract class TableSearchService extends DatabaseService {
    /**
     * Read only by getUniqueID, giving one id per data source.
     */
    private final String dataSourceId;
    private final String name;

    public TableSearchService(String dataSourceId, String name) {
        super();
        this.dataSourceId = dataSourceId;
        this.name = name;
    }
    
    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        QueryResultErrorAggregator errorAggregator = new QueryResultErrorAggregator();
        // Lowercased here so subclasses can compare it against lower() columns. This runs outside
        // the try, so an unsupported query type escapes as IllegalArgumentException.
        String searchText = getSearchTextFromQuery(query).toLowerCase();
        int pageSize = 50;

        try {
            // Double single quotes so the search text cannot leave the SQL string literals
            TableQuery toSearch = new TableQuery(getQueryString(searchText.replace("'", "''")), pageSize, callback, errorAggregator);
            // Runs on the calling thread; a RuntimeException or LumaAPIServerStatusException is
            // rethrown as DatabaseServiceException.
            toSearch.run();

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
     * Receives text already trimmed, lowercased and with each single quote doubled, e.g. 5'UTR
     * arrives as 5''utr, and must return a complete SQL statement.
     */
    abstract String getQueryString(String searchText);

    /**
     * Advanced term queries contribute only their first value; any other query type is rejected
     * before the search starts.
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

    @Override
    public QueryField[] getSearchFields() {
        return new QueryField[0];
    }

    @Override
    public String getUniqueID() {
        // Class name plus data source id, so each subclass and data source pair gets a separate
        // id.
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

    @Override
    public void retrieve(URN[] urnsToRetrieve, RetrieveCallback callback) throws DatabaseServiceException {
    }

}
