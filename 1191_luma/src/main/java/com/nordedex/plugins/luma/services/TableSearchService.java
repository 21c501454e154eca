/*
 * Provides shared database-service handling for Luma table searches. retrieve() trims and
 * lowercases the query text, asks the subclass for a request URL through buildRequestUrl, and runs
 * a single TableRetriever that feeds the caller's callback. Failures are logged, shown in a dialog
 * in some cases, and rethrown as DatabaseServiceException carrying a reconnect flag.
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
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaAuthenticationErrorStatusException;
import com.nordedex.plugins.luma.LumaService;
import com.nordedex.plugins.luma.retrieval.TableRetriever;
import com.nordedex.plugins.luma.session.LumaSession;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public abstract class TableSearchService extends DatabaseService {
    /**
     * Combined with the runtime class name in getUniqueID, so each subclass and source id pair
     * yields its own ID.
     */
    private final String dataSourceId;
    private final String serviceName;

    public TableSearchService(String dataSourceId, String name) {
        this.dataSourceId = dataSourceId;
        this.serviceName = name;
    }

    @Override
    public void retrieve(final Query query, final RetrieveCallback callback,
                         final URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        // E.g. " ABC " becomes "abc" before buildRequestUrl receives it.
        final String searchTerm = extractSearchText(query).toLowerCase();
        // No effective cap on the number of results.
        int maxResults = Integer.MAX_VALUE;
        try {
            (new TableRetriever(buildRequestUrl(searchTerm), maxResults, callback)).run();
        } catch (RuntimeException e) {
            // Handling below depends on the exception's cause.
            Logs.warning("Failed to execute query: " + e.getMessage());
            // The authentication failure message is shown only once the session reports it is not
            // logged in.
            if (e.getCause() instanceof LumaAuthenticationErrorStatusException) {
                final LumaSession session = LumaService.getSession();
                if (!session.isLoggedIn()) {
                    Dialogs.showMessageDialog(e.getMessage());
                }
            }
            // True only for unknown host, refused connection, timeout or server-status causes; a
            // missing cause gives false.
            final boolean reconnect = e.getCause() != null && (e.getCause() instanceof UnknownHostException
                    || e.getCause() instanceof ConnectException
                    || e.getCause() instanceof SocketTimeoutException
                    || e.getCause() instanceof LumaAPIServerStatusException);
            throw new DatabaseServiceException(e, "Failed to retrieve data from Luma", reconnect);
        } catch (LumaAPIServerStatusException e) {
            // A server-status exception caught directly is always shown and marked for reconnect.
            Dialogs.showMessageDialog(e.getMessage());
            throw new DatabaseServiceException(e, "Failed to retrieve data from Luma", true);
        }
    }

    /**
     * Package-private, so implementations must live in this package. It receives the already
     * trimmed, lowercased term, which may be empty.
     */
    abstract String buildRequestUrl(String searchText);

    private String extractSearchText(final Query query) {
        String searchterm;
        if (query instanceof BasicSearchQuery) {
            searchterm = ((BasicSearchQuery) query).getSearchText();
        } else if (query instanceof AdvancedSearchQueryTerm) {
            // Uses only the first advanced value, cast to String; any other query type is rejected
            // below.
            searchterm = (String) ((AdvancedSearchQueryTerm) query).getValues()[0];
        } else {
            throw new IllegalArgumentException("Luma can only handle basic and advanced term queries");
        }
        searchterm = searchterm.trim();
        return searchterm;
    }

    @Override
    public QueryField[] getSearchFields() {
        // No fields, so only free text is searched.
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

    /**
     * Does nothing for URN lookups; the callback receives no documents.
     */
    @Override
    public void retrieve(final URN[] urnsToRetrieve, final RetrieveCallback callback) throws DatabaseServiceException {
        // retrieval by URN is not supported
    }
}
