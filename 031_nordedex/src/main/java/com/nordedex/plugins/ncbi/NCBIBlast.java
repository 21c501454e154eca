/*
 * Runs a BLAST search on an NCBI-style web server and reports where the results can be fetched.
 * submitSearch first calls buildRequest to put together the Put request URL. It then reads the
 * response for an error, a request id and an estimated time, waits twice that estimate while
 * showing a countdown, and polls an HTML status page until it reports ready. getResultsUrl then
 * uses the stored rid, or the request URL itself when a non-default server answered directly. The
 * server URL is static and shared by every instance, while rid, requestUrl and the patterns belong
 * to a single search.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetrieverException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback.Action;
import com.nordedex.utilities.HtmlTextExtractor;
import com.nordedex.utilities.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NCBIBlast extends Blast {
    /**
     * The default server; submitSearch compares serverUrl with it to decide whether a missing time
     * estimate means direct results or an error.
     */
    private static String baseUrl = "http://www.ncbi.nlm.nih.gov/blast/";
    private static String serverUrl = baseUrl;
    /**
     * When true, submitSearch skips all network calls and uses testRid as the request id.
     */
    private static boolean useTestResult = false;
    private static String testRid = "1160018580-27274-120970885238.BLASTQ2";
    private String rid;
    private String requestUrl;
    private Pattern errorPattern;
    private Pattern ridPattern;
    private Pattern rtoePattern;
    private Pattern readyPattern;
    /**
     * Seconds parsed from the RTOE line; zero means no estimate was found.
     */
    private int estimatedSeconds;
    /**
     * Set only when a non-default server replies without a time estimate.
     */
    private boolean directResults = false;

    
    public String getRid() {
        return rid;
    }

    /**
     * Changes the server for every instance, including searches built afterwards.
     */
    public static void setBaseUrl(String newUrl) {
        serverUrl = newUrl;
    }

    public static String getBaseUrl() {
        return serverUrl;
    }

    /**
     * Resets rid and the estimate, so a reused instance starts a search with nothing left over
     * from the previous one.
     */
    private void buildRequest(String query, List programParameters, String database, String program, int directResults) {

        errorPattern = Pattern.compile(".+ERROR: (.+)");
        ridPattern = Pattern.compile(".+RID = (.+)");
        rtoePattern = Pattern.compile(".+RTOE = (.+)");
        readyPattern = Pattern.compile(".+Status=READY");
        rid = "";
        estimatedSeconds = 0;

        Pattern pattern = Pattern.compile(".+[0-9].+");
        Matcher m = pattern.matcher(query);
        // A query counts as an accession when the whole single-line query has a digit with at
        // least one character on each side. "AB12345" matches, while "ACGT ACGT" has no digit and
        // "1ABC" has nothing before its digit, so both of those are sent as sequences.
        boolean isAccessionQuery = m.matches();

        if (isAccessionQuery) {
            query = "&QUERY=" + query + "&INPUT_TYPE=accession";
        } else {
            pattern = Pattern.compile(" ");
            m = pattern.matcher(query);
            m.matches();
            // Spaces are stripped from sequence input, so "ACGT ACGT" is sent as "ACGTACGT"; other
            // characters are left as they are.
            String newQuery = m.replaceAll("");
            query = "&QUERY=" + newQuery;
        }
        requestUrl = serverUrl+"Blast.cgi?CMD=Put" + query + "&DATABASE=" + database + "&PROGRAM=" + program;
        // The int passed as directResults becomes HITLIST_SIZE; submitSearch passes 10000.
        requestUrl += "&HITLIST_SIZE=" + directResults;
        // now add all the program parameters
        for (int i=0; i<programParameters.size(); i++) {
            // Each parameter is a two-element String array of name and value. Rows with a null or
            // empty value are left out, values are URL-encoded in UTF-8, and names are appended
            // without encoding.
            String[] row = (String[])programParameters.get(i);
            String value = row[1];
            if (value == null || value.equals(""))
                continue;
            try {
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                ErrorUtilities.reportError("Blast query error", e);
                // A row whose value can't be encoded is reported and skipped, and the rest of the
                // request is still built.
                continue;
            }
            String name = row[0];
            requestUrl += "&" + name + "=" + value;
        }
        Logs.info(requestUrl);
    }

    /**
     * Returns the URL from which the results are fetched.
     */
    @Override
    public String getResultsUrl() {
        String url;
        // Direct results reuse the submit URL with extra display parameters; otherwise the stored
        // rid selects the XML results, so this must follow a successful submitSearch.
        if(directResults) {
            url = requestUrl+"&DESCRIPTIONS="+10000+"&ALIGNMENT_VIEW=7";
        } else {
            url =  serverUrl+"Blast.cgi?CMD=Get&RID=" + getRid() + "&FORMAT_TYPE=XML&ALIGNMENTS="+10000+"&DESCRIPTIONS="+10000;
        }
        Logs.info(url);
        return url;
    }

    @Override
    public String getConnectionFailureMessage() {
        return "Failed to connect to NCBI server";
    }

     /**
     * One request is made to get the request ID (rid), then after the time
     * NCBI estimates for the search the results page is polled until the
     * results are ready.
     *
     * return false if aborted
     */
    @Override
    public boolean submitSearch(String queryDocument, List programParameters, String nameOfDBToSearch, String programName, RetrieveCallback callback) throws DocumentRetrieverException {
        // Always asks for up to 10000 hits.
        buildRequest(queryDocument, programParameters, nameOfDBToSearch, programName, 10000);
        HttpURLConnection connection = null;
        int x =0;
        if(!useTestResult) {
            // Up to three attempts; each connection failure except the last waits five seconds and
            // retries, and the last one raises DocumentRetrieverException.
            for (x=0; x<3; ++x) {
                URLConnection urlConnection;
                URL blastUrl;
                try {
                    blastUrl = new URL(requestUrl);
                    urlConnection = blastUrl.openConnection();
                    // Kept only for HTTP connections, so the IOException handler below can read
                    // the response message and the error body.
                    if(urlConnection instanceof HttpURLConnection) {
                        connection = (HttpURLConnection) urlConnection;
                    }
                    urlConnection.connect();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    if(x<2) {
                        // Wait 5 seconds and try again
                        Logs.info("Wait and try again...");
                        Utils.sleep(5000);
                        continue;
                    }
                    throw new DocumentRetrieverException("Could not connect to NCBI: \nCould not resolve hostname "+e.getMessage(),true);
                } catch (IOException e) {
                    e.printStackTrace();
                    if(x<2) {
                        // Wait 5 seconds and try again
                        Logs.info("Wait and try again...");
                        Utils.sleep(5000);
                        continue;
                    }
                    throw new DocumentRetrieverException("Could not connect to NCBI: "+e.getMessage(),true);
                }

                try {
                    InputStream is = blastUrl.openStream();
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(is));
                    // Reads at most 3000 lines. An ERROR line ends the search at once with its
                    // text, while for RID and RTOE the last line seen sets the value.
                    for (x=0; x<3000; x++) {
                        String line = br.readLine();
                        if (line==null)
                            break;
                        Matcher m = errorPattern.matcher(line);
                        if (m.matches()) {
                            errorMessage = m.group(1);
                            throw new DocumentRetrieverException(errorMessage, false);
                        }

                        m = ridPattern.matcher(line);
                        if (m.matches())
                            rid = m.group(1);

                        m = rtoePattern.matcher(line);
                        if (m.matches())
                            estimatedSeconds = Integer.parseInt(m.group(1));
                    }
                    if(estimatedSeconds == 0) { // no time estimate: a server other than the default one returns its results directly
                        if(!serverUrl.equals(baseUrl)) {
                            directResults = true;
                            return true;
                        } else {
                            // On the default server a missing estimate is an error, reported with
                            // the inherited errorMessage when set or with a generic text
                            // otherwise.
                            throw new DocumentRetrieverException(errorMessage == null ? "Invalid response from NCBI server" : errorMessage, false);
                        }
                    }
                    boolean notReady = true;
                    
                    String htmlUrl = serverUrl+"Blast.cgi?CMD=Get&RID=" + rid + "&FORMAT_TYPE=HTML";
                    URL url2 = new URL(htmlUrl);
                    estimatedSeconds *= 2;      // wait twice the estimated time before polling
                    // The loop runs estimatedSeconds+1 ticks of one second each. For example, an
                    // RTOE of 15 becomes 30, and the status counts down from 30 to 0 over about 31
                    // seconds; an abort at any tick returns false.
                    for (x=0; x<=estimatedSeconds; x++) {

                        Action action = callback.setStatus("  Time until NCBI estimates search completion: " + (estimatedSeconds-x) + " seconds", -1, false,-1,-1,-1);
                        if(action == Action.ABORT) {
                            return false;
                        }
                        Thread.sleep(1000);
                    }
                    // Each poll reads at most 500 lines of the HTML page, looking for a
                    // Status=READY line. If none is found, it waits six one-second ticks, counting
                    // down from 5 to 0, before fetching again, with no limit on the number of
                    // polls.
                    while (notReady) {
                        urlConnection = url2.openConnection();
                        urlConnection.connect();
                        is = url2.openStream();
                        br = new BufferedReader(
                                new InputStreamReader(is));
                        for (x=0; x<500 && notReady; x++) {
                            String line = br.readLine();
                            if (line==null) {
                                break;
                            }
                            Matcher m = readyPattern.matcher(line);
                            if (m.matches()) {
                                notReady = false;
                            }
                        }
                        for (x=0; x<=5 && notReady; x++) {
                            Action action = callback.setStatus("  Search not complete, requesting results from NCBI in: " + (5-x) + " seconds", -1, false,-1,-1,-1);
                            if(action == Action.ABORT) {
                                return false;
                            }
                            Thread.sleep(1000);
                        }
                    }
                    return true; // complete
                } catch (IOException e) {
                    // The message uses the best detail available: the prefix alone, then the HTTP
                    // response message, then the error body with its HTML markup stripped if that
                    // body has any text.
                    String prefix = "Problem connecting to NCBI:\n\n";
                    String message = prefix;
                    if(connection != null) {
                        try {
                            message = prefix + connection.getResponseMessage();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        
                        InputStream errorStream = connection.getErrorStream();
                        
                        if(errorStream != null) {
                            String s = "";
                            try {
                                s = Utils.loadTextFromInputStream(errorStream);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            if(s.length() > 0) {
                                s = HtmlTextExtractor.extractText(s);
                                message = prefix + s;
                            }
                        }
                    }
                    e.printStackTrace();
                    System.out.println(e.getMessage());

                    Logs.info("message ="+message);
                    throw new DocumentRetrieverException(e,message,true);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupted sleep ends the search with a DocumentRetrieverException.
                    throw new DocumentRetrieverException(e, "Interrupted", false);
                }
            } //for x.
        }
        else {
            Logs.debug("ignoring blast request and generating test result to avoid waiting");
            // testRid is used as given, and no request is sent.
            rid = testRid;
        }
        // Reached in test mode, after rid has been set to testRid.
        return true;
    }
}
