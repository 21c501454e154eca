/*
 * Turns a database Query into an SRS query string, runs it in pages against EBI's SRS server and
 * hands each page of ids to retrieveDocuments, which subclasses implement. buildQueryString
 * formats a basic, single-term or compound query through formatTerm and formatQualifier. retrieve
 * prefixes paging options, buildAndFetch encodes the string into a URL, and fetchIds reads one id
 * per line from the reply. Paging stops at the first empty page, and ids found in
 * alreadyDownloaded are dropped before retrieval.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class SearchRetriever {

    private Query query;
    private String databaseName;

    public SearchRetriever(String databaseName, Query query) {
        this.databaseName = databaseName;
        this.query = query;
    }

    /**
     * Trims the text and turns each run of spaces into a single '&', e.g. "  kinase  human "
     * becomes "kinase&human"; null gives an empty string.
     */
    private String escapeSpaces(String string) {
        if (string == null) {
            return "";
        }
        return string.trim().replaceAll(" +", "&");
    }

    private String formatDateRange(Date[] datesRange) {
        Date startRange = datesRange[0];
        Date endRange = datesRange[1];
        // The shared UniProtConfig.dateFormat is locked here as in formatTerm, so concurrent
        // searches do not use it at once; the result reads "start:end".
        synchronized (UniProtConfig.dateFormat) {
            return UniProtConfig.dateFormat.format(startRange) + ":" + UniProtConfig.dateFormat.format(endRange);
        }
    }

    private String formatQualifier(String qualifier, String valueString) {
        // Builds "[code-qualifier:value]" but switches the separator to '#' when the value itself
        // holds a colon, e.g. qualifier ID with value P69905 gives "[code-ID:P69905]", while value
        // "1:50" gives "[code-ID#1:50]".
        String dbCode = UniProtConfig.getSrsCode(databaseName);
        boolean containsColon = valueString.indexOf(':') >= 0;
        return "[" + dbCode + "-" + qualifier + (containsColon ? "#" : ":") + valueString + "]";
    }

    /** Formats a single search term (field, condition and value) as an SRS qualifier expression.
     *
     * @param searchTerm
     * @return String representing the searchTerm
     */
    private String formatTerm(AdvancedSearchQueryTerm searchTerm) {
        DocumentField field = searchTerm.getField();
        Object[] values = searchTerm.getValues();
        // Only the first value is used, except that a numeric IN_RANGE term also reads values[1].
        Object value = values[0];
        String valueString = "";
        Condition stringCondition = searchTerm.getCondition();

        if (value instanceof Date) {
            synchronized (UniProtConfig.dateFormat) {
                valueString = UniProtConfig.dateFormat.format((Date) value);
            }
        } else if (value instanceof String) {
            String s = (String) value;
            // String conditions map to SRS patterns: EQUAL quotes the text, CONTAINS escapes
            // spaces and appends a wildcard, BEGINS_WITH appends '*' and ENDS_WITH prepends it;
            // any other condition leaves the value empty.
            switch (stringCondition) {
                case EQUAL:
                    valueString = "\"" + s + "\"";
                    break;
                case CONTAINS:
                    valueString = escapeSpaces(s) + "*";
                    break;
                case BEGINS_WITH:
                    valueString = s + "*";
                    break;
                case ENDS_WITH:
                    valueString = "*" + s;
                    break;
            }
        } else if (value instanceof Date[]) {
            assert (stringCondition == Condition.IN_RANGE);
            valueString = formatDateRange((Date[])value);
        } else if (value instanceof Number) {
            // Numbers become open or closed ranges, e.g. 100 with GREATER_THAN_OR_EQUAL_TO gives
            // "100:", with LESS_THAN_OR_EQUAL_TO gives ":100", and IN_RANGE over 100 and 200 gives
            // "100:200".
            switch (stringCondition) {
                case EQUAL:
                    valueString = value.toString();
                    break;
                case GREATER_THAN_OR_EQUAL_TO:
                    valueString = value.toString() + ":";
                    break;
                case LESS_THAN_OR_EQUAL_TO:
                    valueString = ":" + value.toString();
                    break;
                case IN_RANGE:
                    valueString = value.toString() + ":" + values[1].toString();
                    break;
                default:
                    assert(false) : "bug:";
            }
        } else {
            assert(false) : "bug";
        }

        return formatQualifier(field.getCode(), valueString);
    }

    protected String buildQueryString() {
        String queryString = null;
        if (query instanceof BasicSearchQuery) {
            String desc = ((BasicSearchQuery) query).getSearchText();
            // A basic search matches any field: the text "heme oxygenase" becomes qualifier ALL
            // with value "heme&oxygenase*".
            queryString = formatQualifier("ALL", escapeSpaces(desc) + "*");
        } else if (query instanceof AdvancedSearchQueryTerm) {
            queryString =formatTerm((AdvancedSearchQueryTerm) query);
        } else {
            // Any other query is taken to be compound; its children are cast to terms and joined
            // with '|' for OR and '&' otherwise, e.g. A|B|C. With no children the result stays
            // null.
            CompoundSearchQuery c = (CompoundSearchQuery) query;
            String op = c.getOperator() == CompoundSearchQuery.Operator.OR ? "|" : "&";
            for (AdvancedSearchQueryTerm term : (List<AdvancedSearchQueryTerm>) (List) c.getChildren()) {
                String term_str = formatTerm(term);
                if (queryString == null) {
                    queryString = term_str;
                } else {
                    queryString += op + term_str;
                }
            }
        }

        return queryString;
    }

    /** Must not be run on the dispatch thread.
     * Fetches the ids returned by the EBI query at the given URL.
     */
    @SuppressWarnings({ "ConstantConditions" })
    protected List<String> fetchIds(final String urlString) throws DatabaseServiceException {
        try {
            URL url = new URL(urlString);
            List<String> result = new ArrayList<String>();
            assert (!EventQueue.isDispatchThread());
            // The reply is read in the platform default charset, one id per line.
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openConnection().getInputStream()));

            String line =  reader.readLine();

            // A reply whose first line is "<html>" counts as no hits and yields an empty list.
            if (line != null && line.equalsIgnoreCase("<html>")) {
                return result;
            }

            while (line != null) {
                boolean reference = line.startsWith("UNIPROT_reference:");
                if (line.startsWith("UNIPROT:") || reference) {
                    // The id is the text after the last colon, e.g. "UNIPROT: P69905" gives
                    // "P69905".
                    String str = line.substring(line.lastIndexOf(':') + 1, line.length());
                    str = str.trim();
                    if (reference) { // drop the "_1" suffix of "1234_1"
                        int indexOf = str.lastIndexOf('_');
                        // A reference line without '_' is skipped entirely.
                        if (indexOf < 0) {
                            line = reader.readLine();
                            continue;
                        }
                        str = str.substring(0, indexOf);
                    }
                    result.add(str);
                } else {
                    // Lines without a known prefix are kept whole as ids.
                    result.add(line);
                }

                line = reader.readLine();
            }

            return result;
        } catch (MalformedURLException e) {
            throw new DatabaseServiceException(e, "Bad URL", false);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Failed to connect to EBI", true);
        }
    }

    private List<String> buildAndFetch(String searchString) throws DatabaseServiceException {
        String uri = "http://srs.ebi.ac.uk/cgi-bin/wgetz?-noSession+"+searchString+"+-ascii";
        Logs.fine("--->  "+uri);
        // Only spaces and '#' are percent-encoded; '#' must be, or the URL would cut the query at
        // that point as a fragment.
        return fetchIds(uri.replace(" ", "%20").replace("#", "%23"));
    }

    /** Fetch the documents for the given ids and add them to the callback.
     *
     * @param ids Fetch ids in the list.
     * @param callback Add each document to this callback.
     * @throws DatabaseServiceException if fails.
     */
    abstract void retrieveDocuments(List<String> ids, RetrieveCallback callback) throws DatabaseServiceException;

    public void retrieve(RetrieveCallback callback, URN[] alreadyDownloaded) throws DatabaseServiceException {
        Set<String> downloaded = new HashSet<String>();
        if (alreadyDownloaded != null) {
            for (URN urn : alreadyDownloaded) {
                downloaded.add(urn.element);
            }
        }

        // Pages hold 10000 ids; page n starts at n*10000+1, so the first request asks from 1 and
        // the second from 10001.
        long start, maxCount = 10000;
        start = 0;
        while (true) {
            long from = start * maxCount + 1;
            String searchString = "-bv+" + from + "+-lv+" + maxCount + "+";
            searchString += buildQueryString();

            // A true result from setStatus is treated as cancellation, so retrieval stops by
            // throwing before the next request.
            if (callback.setStatus("Checking for documents", -1, false, -1, -1, -1)) {
                throw new DocumentRetrievalCanceledException();
            }
            List<String> new_ids = buildAndFetch(searchString);
            start++;
            // The loop ends only on an empty page; a page whose ids were all filtered out still
            // counts as non-empty, and paging continues.
            if (new_ids.isEmpty()) {
                break;
            } else {
                if (alreadyDownloaded != null) {
                    List<String> newIds = new ArrayList<String>(new_ids.size());
                    for (String id : new_ids) {
                        // Ids are matched against each URN's element, so they must be in the same
                        // form as those URNs hold.
                        if(!downloaded.contains(id)) {
                            newIds.add(id);
                        }
                    }
                    new_ids = newIds;
                }
                retrieveDocuments(new_ids, callback);
            }
        }
    }
}
