/*
 * Operations a search panel calls on the component that runs queries: start or cancel a search,
 * and report what the service supports.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.Query;

public interface DatabaseSearchHost {

    void searchDatabase(Query query);

    void cancelSearch();

    boolean isBrowsable();

    boolean isAdvancedSearchable();

    DatabaseService getService();

}
