package com.nordedex.plugins.uniprot;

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
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.Debug;

/**
 * Abstract class responsible for performing a simple search on a Query, returning a list of UniProt document IDs that
 * can be then converted into their XML equivalent and retrieved in more detail.
 *
 * Needs implementation for different search mechanisms
 */
public abstract class AbstractUniProtSearch {

    private Query query;

    public AbstractUniProtSearch(Query query) {
        this.query = query;
    }

    /**
     * Trims the query text and replaces spaces with
     * the correct syntax.
     *
     * @return the clean query text.
     */

    private String cleanQueryText(String queryText) {
        if(queryText == null) {
            return "";
        }
        queryText = queryText.trim();
        // Each run of spaces becomes a single literal '+', which the query URL reads as a space;
        // for example "kinase  human" becomes "kinase+human".
        queryText = queryText.replaceAll(" +", "\\+");
        return queryText;
    }

    /**
     * Transforms an {@link com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm}
     * into a string that can be inserted into the UniProt query string.
     *
     * Handles different field types, including dates
     */
    private String termToQueryString(AdvancedSearchQueryTerm term) {

        Object[] values = term.getValues();
        // Only the first value is read, except for IN_RANGE, which also reads values[1]; a term
        // with no values throws ArrayIndexOutOfBoundsException here.
        Object value = values[0];
        Condition cond = term.getCondition();
        String valueString = "";

        if(value instanceof Date) {
            // Open-ended date bounds default to "*" and today, so DATE_AFTER_OR_ON with 20200101
            // gives "[20200101 TO <today>]".
            String startDate = "*";
            String endDate = formatDate(new Date());
            switch (cond) {
                case IN_RANGE:
                    startDate = formatDate((Date)value);
                    endDate = formatDate((Date)values[1]);
                    break;
                case DATE_BEFORE_OR_ON:
                    endDate = formatDate((Date)value);
                    break;
                case DATE_AFTER_OR_ON:
                    startDate = formatDate((Date)value);
                    break;
            }
            valueString = "["+startDate+" TO "+endDate+"]";
        }
        else if(value instanceof String) {
            //for strings we need to add extra syntax
            valueString = (String)value;
            switch(cond) {
                case EQUAL:
                    valueString = "\""+valueString+"\"";
                    break;
                case CONTAINS:
                    // CONTAINS matches either the exact word or it as a prefix; "kin" becomes
                    // "kin+OR+kin*".
                    valueString = valueString+"+OR+"+valueString+"*";
                    break;
            }
        }
        else if(value instanceof Number) {
            switch(cond) {
                case IN_RANGE:
                    valueString = "["+value.toString()+" TO "+values[1].toString()+"]";
                    break;
                case EQUAL:
                    valueString = value.toString();
                    break;
                case GREATER_THAN_OR_EQUAL_TO:
                    valueString = "["+value.toString()+" TO *]";
                    break;
                case LESS_THAN_OR_EQUAL_TO:
                    valueString = "[* TO "+value.toString()+"]";
                    break;
                default:
                    assert false:"bug:";
            }
        }
            else {
            assert false : "bug";
        }
        String fieldName = term.getField().getCode();
        // The "all" field is sent with no field prefix, so the value is searched across every
        // field instead of one.
        if("all".equals(fieldName)) {
            fieldName = "";
        }
        else  {
            fieldName = fieldName + ":";
        }
        return fieldName+valueString;
    }

    /**
     * A helper method that turns the given date into a string
     *
     * As a {@link java.text.SimpleDateFormat} instance cannot be used by multiple
     * threads this method synchronizes on the instance
     * while it does its work.
     */
    private String formatDate(Date date) {
        // Synchronizing here is what keeps the shared static formatter usable from several search
        // threads at once.
        synchronized (UniProtConfig.DATE_FORMAT) {
            return UniProtConfig.DATE_FORMAT.format(date);
        }
    }

    /**
     * Formats the given text into the correct format for searching
     * @return the formatted string
     */

    protected String buildQueryString() {

        String textToSearch = null;
        if(query instanceof BasicSearchQuery) {
            textToSearch = ((BasicSearchQuery)query).getSearchText();
        }
        else if(query instanceof AdvancedSearchQueryTerm) {
            textToSearch = termToQueryString((AdvancedSearchQueryTerm)query);
        }
        else {
            // Any query that is neither basic nor a single term is cast to a compound query; a
            // different Query type would throw ClassCastException.
            CompoundSearchQuery csq = (CompoundSearchQuery)query;
            String conjunction = csq.getOperator()== CompoundSearchQuery.Operator.OR?" OR " : " AND ";

            for (AdvancedSearchQueryTerm term : (List<AdvancedSearchQueryTerm>) (List) csq.getChildren()) {
                String qString = termToQueryString(term);
                // Terms are joined with the operator between them; a compound query with no
                // children leaves the text null, which cleanQueryText turns into "".
                if(textToSearch==null) {
                    textToSearch = qString;
                }
                else {
                    textToSearch = textToSearch + conjunction + qString;
                }
            }
        }


        // Cleaning runs after joining, so the spaces around " OR " and " AND " also become '+'.
        return cleanQueryText(textToSearch);
    }

    /**
     * Downloads the given URL and returns its content line by line.
     */
    protected List<String> fetchLines(String urlString) throws DatabaseServiceException {
        BufferedReader reader = null;
        try {
            URL url = new URL(urlString);
            List<String> lines = new ArrayList<String>();
            // Network reads block, so this must not run on the Swing event thread.
            assert !EventQueue.isDispatchThread();
            URLConnection hc = url.openConnection();
            reader = new BufferedReader(new InputStreamReader(hc.getInputStream()));
            try {
                String line = reader.readLine();
                while (line != null) {
                    lines.add(line);
                    line = reader.readLine();
                }
            } catch (OutOfMemoryError e) {
                throw new DatabaseServiceException("<html><b>Geneious has run low on memory. There may be an issue with the data being downloaded.</b><br/><br/>Please ensure you have enough free memory (by letting any other memory intensive operations finish, and/or increasing the amount of memory available to Geneious). Then retry the operation.<br/><br/>If the problem still persists, please contact support</b></html>", false);
            }
            return lines;
        } catch (MalformedURLException e) {
            throw new DatabaseServiceException(e, "Bad URL", false);
        } catch (IOException e) {
            // A 400 response is reported as an unsupported query and is marked not retryable,
            // unlike other connection failures.
            if(e.getMessage().contains("HTTP response code: 400")) {
                throw new DatabaseServiceException("The submitted query is not supported", false);
            }
            throw new DatabaseServiceException(e, "Failed to connect to EBI", true);
        }
        finally {
            // Runs on every path, including errors, so the stream is always closed; the reader may
            // still be null if opening failed.
            GeneralUtilities.attemptClose(reader);
        }
    }


    private List<String> searchIds(String clean) throws DatabaseServiceException {
        // The search service returns one matching ID per line, ordered by score.
        String urlString = "http://www.uniprot.org/uniprot/?query="+clean+"&sort=score&format=list";
        Debug.println("--->  "+urlString);
        // The URL is logged before spaces and '#' are percent-encoded; an unencoded '#' would
        // otherwise cut the query off as a fragment.
        urlString = urlString.replace(" ", "%20").replace("#","%23");
        return fetchLines(urlString);
    }


    abstract void retrieveDocuments(List<String> idList,
                                       RetrieveCallback callback) throws DatabaseServiceException;

    /**
     * Runs the search and retrieves the XML documents.  At EBI searches return an ID list and XML documents are retrieved
     * using the returned ID list.  This way it is possible to download only the new IDs on a search, especially
     * in the case of the retrieving URNs being passed to this method
     */
    public void retrieve(RetrieveCallback callback, URN[] knownDocuments) throws DatabaseServiceException {

        // URN elements are compared with the plain returned IDs, so only IDs not already held get
        // downloaded again.
        Set<String> alreadyRetrieved = new HashSet<String>();
        if(knownDocuments != null) {
            for (URN knownDocument : knownDocuments) {
                alreadyRetrieved.add(knownDocument.element);
            }
        }

        String clean = buildQueryString();
        // A true result from setStatus means the user cancelled, so the search stops before any
        // network call.
        if(callback.setStatus("Checking for documents",-1, false,-1,-1,-1)) {
            throw new DocumentRetrievalCanceledException();
        }
        List<String> ids = searchIds(clean);
        // A null knownDocuments keeps every ID; an empty array filters nothing out but still
        // copies the list.
        if(knownDocuments != null) { //then we only want new ID's
            List<String> newIds = new ArrayList<String>(ids.size()); //will be smaller but we don't know how much
            for (String id : ids) {
                if(!alreadyRetrieved.contains(id)) {
                    newIds.add(id);
                }
            }
            ids = newIds;
        }

        retrieveDocuments(ids, callback);

    }
}
