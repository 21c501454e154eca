/*
 * Base for database services whose subclasses turn the search text into SQL; every matching row is
 * imported as a nucleotide document. retrieve trims and lowercases the text, runs the subclass SQL
 * through a TableSearchQuery limited to 50, then calls LumaUtils.finish unless the search was
 * cancelled. Errors are dropped when LumaUtils reports the callback cancelled, and are otherwise
 * wrapped as DatabaseServiceException.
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
import com.nordedex.plugins.luma.LumaUtils;
import com.nordedex.plugins.luma.query.QueryOptions;
import com.nordedex.plugins.luma.query.TableSearchQuery;

public abstract class TableSearchService extends DatabaseService {

    public TableSearchService(String dataSourceId, String serviceName) {
        this.dataSourceId = dataSourceId;
        this.serviceName = serviceName;
    }

    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        QueryOptions options = new QueryOptions();
        // Runs before the try, so an unsupported query type is thrown as IllegalArgumentException
        // and is neither wrapped nor silenced.
        String searchText = extractSearchText(query).toLowerCase();
        int resultLimit = 50;

        try {
            // buildSql is inside the try, so runtime failures while building the SQL get the same
            // cancel check and wrapping.
            TableSearchQuery search = new TableSearchQuery(buildSql(searchText), resultLimit, callback, options);
            search.execute();

            if (!callback.isCanceled()) {
                LumaUtils.finish(options);
            }
        } catch (RuntimeException e) {
            // When the search was cancelled, any error is discarded and the search ends quietly.
            if (LumaUtils.isCancelled(callback)) {
                return;
            }
            throw LumaUtils.toServiceException(e);
        } catch (LumaAPIServerStatusException e) {
            if (LumaUtils.isCancelled(callback)) {
                return;
            }
            throw LumaUtils.toServiceException(e);
        }
    }

    @Override
    public void retrieve(URN[] urnsToRetrieve, RetrieveCallback callback) throws DatabaseServiceException {
    }

    /**
     * Receives trimmed, lowercased text that may be empty. No escaping happens before this call,
     * so the subclass is responsible for quoting.
     */
    abstract String buildSql(String searchText);

    private String extractSearchText(Query query) {
        String text;
        if (query instanceof BasicSearchQuery) {
            text = ((BasicSearchQuery) query).getSearchText();
        } else if (query instanceof AdvancedSearchQueryTerm) {
            Object[] values = ((AdvancedSearchQueryTerm) query).getValues();
            // Only the first advanced-term value is read, and it is cast to String.
            text = (String) values[0];
        } else {
            throw new IllegalArgumentException("Luma can only handle basic and advanced term queries");
        }
        return text.trim();
    }

    public QueryField[] getSearchFields() {
        return new QueryField[0];
    }

    /**
     * Combining the class name with the data source id keeps two instances of the same subclass
     * over different sources distinct.
     */
    public String getUniqueID() {
        return getClass().getName() + ":" + dataSourceId;
    }

    public String getName() {
        return serviceName;
    }

    public String getDescription() {
        return "Search from Luma";
    }

    public String getHelp() {
        return "You can enter the text to search";
    }

    @Override
    public Icons getIcons() {
        return StandardIcons.database.getIcons();
    }

    private final String dataSourceId;
    private final String serviceName;
}
