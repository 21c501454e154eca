/*
 * An Entrez search id source for a popset query that pages through ids one at a time. It installs
 * a PopSetProgressListener, so the search's reported count sets the progress total.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EntrezSearchIdSource;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.ESearchResultHandler;

class PopSetService$1
    extends EntrezSearchIdSource {

    final PopSetService popSetService$0;

    PopSetService$1(PopSetService popSetService, Query query, String database)
    {
        super(query, database);
        popSetService$0 = popSetService;
    }

    @Override
    protected int getPageSize()
    {
        return 1;
    }

    @Override
    protected ESearchResultHandler createHandler()
    {
        return new PopSetProgressListener(this, progressCallback);
    }
}
