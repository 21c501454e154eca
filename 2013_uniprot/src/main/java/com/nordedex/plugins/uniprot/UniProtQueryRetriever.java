/*
 * Turns a search query into a UniProt search string, fetches the matching ids and hands them to a
 * subclass to download. retrieve builds the string from a basic, single-term or compound query and
 * reports a checking status. It then URL-encodes the string into the configured search address and
 * reads one id per response line. Ids found in the URNs to skip are removed, and the abstract
 * fetchDocuments step receives the rest together with the caller's callback.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.geneious.common.b.b;
import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Retrieves info from the UniProt database.
 */
public abstract class UniProtQueryRetriever {
    private Query query;

    /**
     * Creates an EBI UniProt retriever.
     *
     * @param query query to execute.
     */
    public  UniProtQueryRetriever(Query query) {
        this.query = query;
    }

    /**
     * Trims the text and turns each run of spaces into one plus; e.g. "a:x OR b:y" becomes
     * "a:x+OR+b:y", and null gives an empty string.
     */
    private String formatSearchText(String searchText) {
        if (searchText == null) {
            return "";
        }
        return searchText.trim().replaceAll(" +", "\\+");
    }

    /**
     * Builds one term's text from its first value (and its second value for ranges), then fits it
     * into the field's code.
     */
    private String buildTermQuery(AdvancedSearchQueryTerm term) throws DatabaseServiceException {
        Object[] values = term.getValues();
        Object value = values[0];
        String termQuery = "";
        Condition condition = term.getCondition();
        // Start defaults to * and end to today in yyyyMMdd, so each one-sided condition sets only
        // one bound; e.g. DATE_AFTER_OR_ON with date D gives [D TO today].
        if (value instanceof Date) {
            String start = "*";
            String end =  formatDate(new Date());
            switch(condition) {
                case IN_RANGE:
                    start = formatDate((Date)value);
                    end = formatDate((Date)values[1]);
                    break;
                case DATE_BEFORE_OR_ON:
                    end =  formatDate((Date)value);
                    break;
                case DATE_AFTER_OR_ON:
                    start = formatDate((Date)value);
                    break;
            }
            termQuery = "[" + start + " TO " + end + "]";
        }
        else if (value instanceof String) {
            termQuery = (String)value;
            if (!termQuery.trim().isEmpty()) {
                switch(condition) {
                    case EQUAL:
                        termQuery = "\"" + termQuery + "\"";
                        break;
                    case CONTAINS:
                        termQuery = "(" + termQuery + "+OR+" + termQuery + "*)";
                }
            }

        }
        else if (value instanceof Number) {
            switch(condition) {
                case IN_RANGE:
                    termQuery = "[" + value.toString() + " TO " + values[1].toString() + "]";
                    break;
                case EQUAL:
                    termQuery = value.toString();
                    break;
                case GREATER_THAN_OR_EQUAL_TO:
                    termQuery = "[" + value.toString() + " TO *]";
                    break;
                case LESS_THAN_OR_EQUAL_TO:
                    termQuery = "[* TO " + value.toString() + "]";
                    break;
                default:
                    assert false : "bug:" ;
                    break;
            }

        }
        else {
            assert false : "bug";
        }


        // The field code decides the final form. all keeps the text alone, and ? is a placeholder
        // filled with the text, or with * if the text is empty. A code containing ( gets the text
        // and a closing paren. A code containing ! is used without the ! and drops the text. Any
        // other code gives code:text, which needs non-empty text.
        String field = term.getField().getCode();
        if ("all".equals(field)) {//leave as is
        } else if (field.contains("?")) {
            termQuery = field.replace("?", termQuery.isEmpty() ? "*" : termQuery);
            // Adds one ) whenever the filled text contains a (, whether that came from the
            // template or from the value.
            if(termQuery.contains("(")) {
                termQuery += ")";
            }
        } else if (field.contains("(")) {
            termQuery = field + termQuery + ")";
        } else if (field.contains("!")) {
            termQuery = field.replace("!", "");
        } else if (termQuery.isEmpty()) {
            throw new DatabaseServiceException("Search-text should not be left empty for the Field: <b>" + term.getField().getName() + "</b>", false);
        } else {
            termQuery = field + ":" + termQuery;
        }
        return termQuery;

    }

    private String formatDate(Date date) { // date format is not threadsafe
        synchronized (UniProtConfig.DATE_FORMAT) {
            return UniProtConfig.DATE_FORMAT.format(date);
        }
    }

    /**
     * Any query that is neither basic nor a single term is cast to a compound query, and its terms
     * are joined in order with OR or AND. A compound query with no children leaves null, which
     * becomes an empty string.
     */
    protected String buildSearchString() throws DatabaseServiceException {
        String searchString = null;
        if (query instanceof BasicSearchQuery) {
            searchString = ((BasicSearchQuery)query).getSearchText();
        }
        else if (query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm term = (AdvancedSearchQueryTerm)query;
            searchString = buildTermQuery(term);
        }
        else {
            CompoundSearchQuery compoundQuery = (CompoundSearchQuery)query;
            String junction = compoundQuery.getOperator() == CompoundSearchQuery.Operator.OR ? " OR " : " AND ";
            for (AdvancedSearchQueryTerm term : (List<AdvancedSearchQueryTerm>) (List) compoundQuery.getChildren())  {
                String termQuery = buildTermQuery(term);
                if (searchString == null) {
                    searchString = termQuery;
                } else {
                    searchString += junction + termQuery;
                }
            }
        }

        return formatSearchText(searchString);
    }

    /**
     * Opens the URL and returns each response line as one entry; retrieve treats each line as an
     * id.
     */
    private List<String> fetchLines(String urlString) throws DatabaseServiceException {
        b.a("Searching for: " + urlString);
        BufferedReader in = null;
        try {

            URL searchUrl = new URL(urlString);
            List<String> accessions = new ArrayList<String>();
            // The read blocks on the network, so it must run off the Swing event thread.
            assert !EventQueue.isDispatchThread();
            in = new BufferedReader(new InputStreamReader(searchUrl.openConnection().getInputStream()));
            try {
                String reportLine = in.readLine();
                while (reportLine != null) {
                    accessions.add(reportLine);
                    reportLine = in.readLine();
                }
                return accessions;
            } catch (OutOfMemoryError e) {
                throw new DatabaseServiceException("<html><b>Geneious has run low on memory. There may be an issue with the data being downloaded.</b><br/><br/>Please ensure you have enough free memory (by letting any other memory intensive operations finish, and/or increasing the amount of memory available to Geneious). Then retry the operation.<br/><br/>If the problem still persists, please contact support</b></html>", false);
            }

        } catch (MalformedURLException e) {
            throw new DatabaseServiceException(e, "Bad URL", false);
        } catch (IOException e) {
            // An HTTP 400 response is reported as an unsupported query and shows the URL; other
            // I/O errors are reported as connection failures.
            if (e.getMessage().contains("HTTP response code: 400")) {
                throw new DatabaseServiceException("The submitted query is not supported. Query: \n" + urlString, false);
            }
            throw new DatabaseServiceException(e, "Failed to connect to EBI", true);
        } finally {
            // Runs on every path, including when the reader was never opened and in is still null.
            GeneralUtilities.attemptClose(in);
        }
    }

    /**
     * The search string is URL-encoded as UTF-8 and then put into the configured template with
     * String.format; e.g. a:x+OR+b:y is sent as a%3Ax%2BOR%2Bb%3Ay.
     */
    private List<String> fetchResults(String query) throws DatabaseServiceException {
        try {
            query = URLEncoder.encode(query, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new DatabaseServiceException(e, "Query cannot be encoded: " + query, false);
        }
        String searchLink = String.format(com.nordedex.geneious.common.e.c.i().d("UNIPROT_QUERY"), query);
        b.b("--->  " + searchLink);
        return fetchLines(searchLink);
    }

    /**
     * Subclasses download the documents for the given ids and deliver them to the callback.
     */
    abstract void fetchDocuments(List<String> docIds, RetrieveCallback callback) throws DatabaseServiceException;

    /**
     * The search string is built first, so a bad term fails before any network call; then come the
     * status check, the id search, the filtering and the download.
     */
    public void retrieve(RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        Set<String> ignoreIDs = new HashSet<String>();
        if (urnsToNotRetrieve != null) {
            for (URN urn : urnsToNotRetrieve) {
                // Only the URN's element is compared with the result lines.
                ignoreIDs.add(urn.element);  //get ID
            }
        }
        
        String searchString = buildSearchString();

        boolean isCanceled = callback.setStatus("Checking for documents", -1, false, -1, -1, -1);
        // A true result is taken as a cancel request, and the search stops before contacting the
        // server.
        if(isCanceled) throw new DocumentRetrievalCanceledException();
        List<String> resultIDs = fetchResults(searchString);
        // skip ids that should not be retrieved
        if(urnsToNotRetrieve != null) {
            // Keeps the result order, and duplicates among the results are kept.
            List<String> arrayList = new ArrayList<String>(resultIDs.size());
            for (String resultID : resultIDs) {
                if (!ignoreIDs.contains(resultID)) {
                    arrayList.add(resultID);
                }
            }
            resultIDs = arrayList;
        }

        fetchDocuments(resultIDs, callback);
    }

}
