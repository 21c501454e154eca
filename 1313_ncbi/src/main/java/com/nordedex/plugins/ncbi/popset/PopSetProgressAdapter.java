/*
 * Forwards the total hit count parsed from a search result to the callback of the gatherer that
 * owns this parser.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.plugins.ncbi.ncbidocumentretriever.EsearchIdGatherer;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RetrievalProgress;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.SearchResultParser;

class PopSetProgressAdapter extends SearchResultParser {
    final EsearchIdGatherer owner;

    PopSetProgressAdapter(EsearchIdGatherer gatherer, RetrievalProgress callback) {
        super(callback);
        this.owner = gatherer;
    }

    @Override
    protected void setCount(int count) {
        owner.callback.setCount(count);
    }
}
