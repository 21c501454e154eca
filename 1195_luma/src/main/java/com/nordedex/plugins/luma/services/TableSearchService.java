/*
 * Base for Geneious database services that run a single table query built from the user's search
 * text. retrieve trims and lower-cases the text, has the subclass turn it into a query string
 * through toQueryString, and runs a TableSearchQuery that reports to the given callback. Runtime
 * failures are wrapped in DatabaseServiceException, which is retryable for network causes or
 * server-status errors. The unique id pairs the concrete subclass name with the data source id, so
 * each subclass and source pair is a separate service.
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
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.query.TableSearchQuery;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public abstract class TableSearchService extends DatabaseService {
    private final String dataSourceId;
    private final String name;

    public TableSearchService(String dataSourceId, String name) {
        this.dataSourceId = dataSourceId;
        this.name = name;
    }

    /**
     * searchTextOf is outside the try block, so an unsupported query type surfaces as
     * IllegalArgumentException, not as DatabaseServiceException.
     */
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        String searchText = searchTextOf(query).toLowerCase();

        int limit = Integer.MAX_VALUE;

        try {
            // toQueryString is also inside the try block, so a runtime error there is wrapped like
            // a query failure.
            new TableSearchQuery(toQueryString(searchText),   limit, callback).execute();

        } catch (RuntimeException e) {
            Logs.warning("Failed to execute query: " + e.getMessage());
            // Because && binds tighter than ||, a LumaAPIServerStatusException is always
            // retryable. Other exceptions are retryable only when caused by an unknown host, a
            // refused connection or a timeout.
            boolean retry = e.getCause() != null && (e.getCause() instanceof UnknownHostException || e.getCause() instanceof ConnectException || e.getCause() instanceof SocketTimeoutException) || e instanceof LumaAPIServerStatusException;
            throw new DatabaseServiceException(e, "Failed to retrieve data from Luma", retry);
        }
    }

    /**
     * Package-private, so subclasses must sit in this package. It receives text that is already
     * trimmed and lower-cased.
     */
    abstract String toQueryString(String searchString);

    /**
     * Basic queries give their search text, and advanced terms give only their first value. Any
     * other query type throws, and the result is trimmed.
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

    public QueryField[] getSearchFields() {
        return new QueryField[0];
    }

    /**
     * getClass() returns the runtime subclass, so the id takes the form subclass name, colon, data
     * source id.
     */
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

    /**
     * Retrieval by URN returns nothing.
     */
    public void retrieve(URN[] urnsToRetrieve, RetrieveCallback callback) throws DatabaseServiceException {

    }

}
