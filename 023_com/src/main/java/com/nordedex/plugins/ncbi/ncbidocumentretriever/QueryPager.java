/*
 * Turns a query into a series of esearch URLs, each asking for one page of pageSize results. An OR
 * query is split into segments of at most 100 clauses, which are searched in turn. advance moves
 * retstart forward after a non-empty page, moves to the next segment after an empty one, and marks
 * the pager exhausted after the last segment. nextUrl waits two seconds before each request except
 * one at the start of the first segment.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.plugins.ncbi.NcbiUrls;
import com.nordedex.plugins.ncbi.QueryEncoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

import unnamed.DebugLog;

class QueryPager {
    private final List<Query> queries;
    private int queryIndex = 0;
    private final int pageSize;
    private int retstart;
    private final String database;

    QueryPager(Query query, int pageSize, String database) {
        this.database = database;
        this.queries = splitQueries(query);
        this.pageSize = pageSize;
    }

    /**
     *  Returns null if there are no more (to fetch)
     * @return the next URL to fetch
     */
    String nextUrl() {
        if (exhausted) return null;
        pauseBetweenRequests();
        String searchUrl = buildUrl();
        DebugLog.log("Search: " + searchUrl);
        return searchUrl;
    }

    private boolean exhausted = false;

    /**
     * Example with pageSize 20: after a non-empty page retstart goes from 0 to 20. An empty page
     * in segment 0 of 2 starts segment 1 at 0, and an empty page in the final segment returns
     * false.
     */
    boolean advance(boolean lastPageEmpty) {
        if (!lastPageEmpty) {
            retstart += pageSize;
            return true;
        }
        if (queryIndex == queries.size() - 1) {
            exhausted = true;
            return false;
        }
        queryIndex++;
        retstart = 0;
        return true;
    }

    private String buildUrl() {
        String base = NcbiUrls.baseUrl() + "entrez/eutils/esearch.fcgi";
        return base + NcbiUrls.commonParams() +
               "&db=" + database + "&retmode=xml" +
                    "&term=" + QueryEncoder.encode(queries.get(queryIndex)) +
                    "&retstart=" + retstart +
                    "&retmax=" + pageSize;
    }

    void pauseBetweenRequests() {
        if ((retstart > 0 || queryIndex > 0) && pageSize > 1) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e1)
            {}
        }
    }

    /**
     * Does not clear exhausted, so a pager that has run out stays out.
     */
    void reset() {
        retstart = 0;
        queryIndex = 0;
    }

    /**
     * Queries that are not compound, and compounds with any operator other than OR, stay whole.
     * For example, an OR of 250 clauses becomes segments of 100, 100 and 50 clauses, each a
     * subList view of the original children.
     */
    private static List<Query> splitQueries(Query query) {
        if (! (query instanceof CompoundSearchQuery)) return Collections.singletonList(query);
        CompoundSearchQuery compound = (CompoundSearchQuery)query;
        if (compound.getOperator() != CompoundSearchQuery.Operator.OR) return Collections.singletonList(query);
        List<? extends Query> children = compound.getChildren();
        int maxClauseCount = 100;
        List<Query> queries = new ArrayList<Query>();
        for (int i = 0; i < children.size(); i += maxClauseCount)
            queries.add(
                    new QuerySegment(
                            children.subList(i, Math.min(i + maxClauseCount, children.size()))
                    )
            );
        return queries;
    }

    /**
     * A plain OR over one slice of the original children, with no extended options and not a
     * browse query.
     */
    private static class QuerySegment implements CompoundSearchQuery
    {
        private final List<? extends Query> children;

        QuerySegment(List<? extends Query> children) {
            this.children = children;
        }

        public Operator getOperator() {
            return Operator.OR;
        }

        public List<? extends Query> getChildren() {
            return children;
        }

        public Object getExtendedOptionValue(String optionName) {
            return null;
        }

        public boolean isBrowse() {
            return false;
        }

        public Element toXML() {
            return null;
        }

        public void fromXML(Element element) throws XMLSerializationException {

        }
    }
}
