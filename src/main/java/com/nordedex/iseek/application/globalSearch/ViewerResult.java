package com.nordedex.iseek.application.globalSearch;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * A batch of matches found within the document open in the viewer. The matches are already
 * highlighted in the viewer by the search, so executing the result only closes the popup.
 */
final class ViewerResult extends SearchResultItem {
    private final List<Object> results;
    private final long searchTimeMillis;

    /**
     * @param results          the matches of the batch, in the order found
     * @param searchTimeMillis how long the search took to find them
     */
    ViewerResult(MatchScore score, List<?> results, long searchTimeMillis) {
        super(score, results.size() == 1 ? "1 match in the open document" : results.size() + " matches in the open document", "", 0, null);
        this.results = new ArrayList<Object>(results);
        this.searchTimeMillis = searchTimeMillis;
    }

    List<Object> getResults() {
        return results;
    }

    @Override
    public SearchResultItemType getType() {
        return SearchResultItemType.WITHIN_DOCUMENT;
    }

    @Override
    public void execute() {
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public void addXmlAttributes(Element result) {
        result.setAttribute("searchTimeMs", String.valueOf(searchTimeMillis));
    }

    @Override
    public String getKey() {
        return "withinDocument:" + System.identityHashCode(this);
    }
}
