/*
 * Callbacks a search UI uses to run or cancel a query, turn it into an agent, and ask which search
 * modes apply.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.geneious.publicapi.databaseservice.Query;

public interface DatabaseSearchHost {
    public void searchDatabase(Query query);

    public void cancelSearch();

    public void createAgent(Query query);

    public boolean isBrowsable();

    public boolean isAdvancedSearchable();

    public boolean isAgentSearchable();

}
