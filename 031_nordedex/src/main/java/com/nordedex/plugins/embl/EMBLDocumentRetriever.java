/*
 * Turns a Query into an SRS query string, fetches the matching record list over HTTP, parses
 * accession IDs out of it, drops IDs already held locally and hands the rest to the subclass's
 * retrieve. A plain-text query becomes one ALL clause, a single advanced term one field clause,
 * and a compound query its child terms joined by "|" or "&". The database code and query are fixed
 * at construction and read by every formatting step. retrieveNewDocuments drives the whole path:
 * getQueryString, fetchFromSrs, fetchUrl, parseAccessions, then retrieve.
 */
package com.nordedex.plugins.embl;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery.Operator;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService.RetrieveStatus;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetrieverException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class EMBLDocumentRetriever {
    private Query query;

    private String database;

    public EMBLDocumentRetriever(String database, Query query) {
        this.database = database;
        this.query = query;
    }

    /**
     * A null input gives an empty string; otherwise each run of spaces becomes "&", the same AND
     * operator getQueryString uses, so " abc  def " gives "abc&def".
     */
    private String sanitizeSearchText(String searchText) {
        return searchText == null ? "" : searchText.trim().replaceAll(" +", "&");
    }

    /**
     * Needs an array of at least two dates and returns "start:end"; holding the lock on the shared
     * formatter keeps other threads from using it while both dates are formatted.
     */
    private String formatDateRange(Date[] dateRange) {
        Date localBaseDate = dateRange[0];
        Date localEndDate = dateRange[1];
        String baseDateString;
        String endDateString;
        synchronized (BMEMBLConfig.compactDateFormat) {
            baseDateString = BMEMBLConfig.compactDateFormat.format(localBaseDate);
            endDateString  = BMEMBLConfig.compactDateFormat.format(localEndDate);
        }
        return baseDateString + ":" + endDateString;
    }

    /**
     * Produces "[code-field:value]", where code comes from the database via
     * BMEMBLConfig.getSrsCode; a value that already holds ':' (a range such as "5:10" or "100:")
     * switches the separator to '#', giving "[code-field#5:10]".
     */
    private String formatQueryClause(String fieldName, String fieldValue) {
        String database2 = BMEMBLConfig.getSrsCode(database);
        boolean useHash = (fieldValue.indexOf(':') >= 0);
        return "[" + database2 + "-" + fieldName + (useHash ? "#" : ":") + fieldValue + "]";
    }

    /**
     * Reads values[0], plus values[1] only for a numeric IN_RANGE; for example Number 100 with
     * GREATER_THAN_OR_EQUAL_TO gives "100:", and a String "abc" with ENDS_WITH gives "*abc".
     */
    private String formatTerm(AdvancedSearchQueryTerm term) {
        DocumentField field = term.getField();
        Object[] values = term.getValues();
        Object value = values[0];

        String srsValue;
        Condition condition = term.getCondition();
        if (value instanceof Date) {
            synchronized (BMEMBLConfig.compactDateFormat) {
                srsValue = BMEMBLConfig.compactDateFormat.format((Date)value);
            }
        } else if (value instanceof String) {
            String valueString = (String)value;
            switch (condition) {
                case EQUAL:
                    srsValue = "\"" + valueString + "\""; break;
                case CONTAINS:
                    srsValue = sanitizeSearchText(valueString) + "*"; break;
                case BEGINS_WITH:
                    srsValue = valueString + "*"; break;
                case ENDS_WITH:
                    srsValue = "*" + valueString; break;
                default:
                    // String conditions other than the four above leave the value empty, so the
                    // clause ends in "field:]".
                    srsValue = ""; break;
            }
        } else if (value instanceof Date[]) {
            // The assert only runs when assertions are enabled; without them any condition on a
            // Date[] is formatted as a range.
            assert (condition == Condition.IN_RANGE);
            srsValue = formatDateRange((Date[])value);
        } else if (value instanceof Number) {
            switch (condition) {
                case EQUAL:
                    srsValue = value.toString(); break;
                case GREATER_THAN_OR_EQUAL_TO:
                    srsValue = value.toString() + ":"; break;
                case LESS_THAN_OR_EQUAL_TO:
                    srsValue = ":" + value.toString(); break;
                case IN_RANGE:
                    srsValue = value.toString() + ":" + values[1].toString(); break;
                default:
                    assert(false) : "bug:";
                    srsValue = ""; break;
            }
        } else {
            assert (false) : "bug";
            srsValue = "";
        }

        return formatQueryClause(field.getCode(), srsValue);
    }

    /**
     * Any query that is neither basic nor a single term must be a CompoundSearchQuery whose
     * children are all AdvancedSearchQueryTerm, or the casts throw; a compound query with no
     * children returns null.
     */
    public String getQueryString() {
        String queryString = null;
        if (query instanceof BasicSearchQuery) {
            String basicSearchText = ((BasicSearchQuery)query).getSearchText();
            queryString = formatQueryClause("ALL", sanitizeSearchText(basicSearchText) + "*");
        } else if (query instanceof AdvancedSearchQueryTerm) {
            queryString = formatTerm((AdvancedSearchQueryTerm)query);
        } else {
            CompoundSearchQuery csq = (CompoundSearchQuery)query;
            // Only OR maps to "|"; every other operator joins terms with "&", so terms A and B
            // under OR give "[..A..]|[..B..]".
            String boolOp = (csq.getOperator() == Operator.OR ? "|" : "&");
            for (Object thisQueryObject : csq.getChildren()) {
                AdvancedSearchQueryTerm asqt = (AdvancedSearchQueryTerm)thisQueryObject;
                String thisTerm = formatTerm(asqt);
                if (queryString == null) {
                    queryString = thisTerm;
                } else {
                    queryString = queryString + boolOp + thisTerm;
                }
            }
        }
        return queryString;
    }


    // Parse IDs of records returned by query
    public List parseAccessions(String srsOutput) {
        // Accessions are kept in output order and duplicates are not removed; lines not starting
        // with one of the three prefixes are dropped.
        List accessions = new ArrayList();
        String prefix1 = "EMBL:";
        String prefix2 = "UNIPROT:";
        String prefix3 = "UNIPROT_reference:";
        // Each pass takes the text up to the next '\n', or to the end when the last line has none,
        // then resumes just past it.
        for (int pos = 0, nextEOL, len = srsOutput.length(); pos < len; pos = nextEOL+1) {
            nextEOL = srsOutput.indexOf('\n', pos);
            if (nextEOL == -1)
                nextEOL = len;
            String line = srsOutput.substring(pos, nextEOL);
            boolean acceptLine = true;
            if (line.startsWith(prefix1) || line.startsWith(prefix2)) {
                line = line.substring(line.lastIndexOf(':')+1, line.length()).trim();
            } else if (line.startsWith(prefix3)) {
                // Only the text after the last ':' is kept, so "UNIPROT_reference:X:ABC_12"
                // becomes "ABC_12" here and "ABC" after the cut below; a reference with no '_' is
                // dropped.
                line = line.substring(line.lastIndexOf(':')+1, line.length()).trim();
                // Slice off the trailing "_..." suffix.
                int underscorePos = line.lastIndexOf('_');
                if (underscorePos >= 0) {
                    line = line.substring(0, underscorePos);
                } else {
                    acceptLine = false;
                }
            } else {
                acceptLine = false;
            }

            if (acceptLine)
                accessions.add(line);
        }

        return accessions;

    }

    private final String srsUrlPrefix = "http://srs.ebi.ac.uk/cgi-bin/wgetz?-noSession+";
    /**
     * Same prefix as above with "-e+" added; fetchFromSrs picks this one when queryOnly is false.
     */
    private final String srsEditUrlPrefix = "http://srs.ebi.ac.uk/cgi-bin/wgetz?-noSession+-e+";
    private final String asciiSuffix = "+-ascii";

    // Given the string form of an HTTP URL, fetch it.
    public String fetchUrl(String urlString) throws DocumentRetrieverException {
        URL url = null;
        try {
            // A malformed URL is wrapped with false as the last argument, whereas connection and
            // read failures below pass true.
            url = new URL(urlString);
        } catch (MalformedURLException ex) {
            throw new DocumentRetrieverException(ex, "Bad URL", false);
        }

        URLConnection connection = null;
        InputStream is = null;
        try {
            connection = url.openConnection();
            is = connection.getInputStream();
        } catch (IOException ex) {
            throw new DocumentRetrieverException(ex, "Failed to connect to EMBL", true);
        }
        StringBuilder content = new StringBuilder();
        // Reads the whole body one byte at a time until end of stream, appending each byte as a
        // single char.
        while (true) {
            int ch;
            try {
                ch = is.read();
            } catch (IOException ex) {
                throw new DocumentRetrieverException(ex, "Failed to connect to EMBL", true);
            }
            if (ch == -1)
                break;

            content.append((char)ch);
        }

        return content.toString();
    }


    private String fetchFromSrs(String query, boolean queryOnly) throws DocumentRetrieverException {

        String url = queryOnly ? srsUrlPrefix : srsEditUrlPrefix;

        url = url + query + asciiSuffix;

        // The URL is passed here before the escaping below, so it still holds raw spaces and '#'.
        Logs.b("--->  " + url);

        // Fix remaining characters.
        url = url.replace(" ", "%20");
        // '#' comes from range clauses in formatQueryClause; left unescaped it would start a URL
        // fragment and cut the query off.
        url = url.replace("#", "%23");

        return fetchUrl(url);
    }


    /**
     * Subclasses fetch the documents for the given accessions and report progress and results
     * through the callback.
     */
    public abstract RetrieveStatus retrieve(List accessions, RetrieveCallback callback) throws DocumentRetrieverException;


    public RetrieveStatus retrieveNewDocuments(RetrieveCallback callback, URN[] localDocuments) throws DocumentRetrieverException {
        String query = "-lv+10000+" + getQueryString();

        // A status of -1 values is set before the network call so the caller sees activity while
        // SRS is queried.
        callback.setStatus("Checking for documents", -1, false, -1, -1, -1);

        String srsResults = fetchFromSrs(query, true);

        List possiblyNewAccesions = parseAccessions(srsResults);

        List accessions = possiblyNewAccesions;
        // With null localDocuments every parsed accession is passed on; otherwise an accession is
        // dropped when it equals the element of any local URN.
        if (localDocuments != null) {

            // Remove any accessions we already have
            Set alreadyHaveEntry = new HashSet();
            for (URN urn : localDocuments) {
                alreadyHaveEntry.add(urn.element);
            }
            accessions = new ArrayList(possiblyNewAccesions.size());
            for (Object possiblyNewObj : possiblyNewAccesions) {
                String possiblyNew = (String)possiblyNewObj;
                if (!alreadyHaveEntry.contains(possiblyNew))
                    accessions.add(possiblyNew);
            }
        }
        return retrieve(accessions, callback);
    }

}
