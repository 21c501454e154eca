package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.updatedProperties.UrlStrings;
import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.HtmlTextExtractor;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a blast request to the NCBI BLAST webservice, a holder for the rid and rtoe values acquired from
 * ncbi. Also has methods for submitting the request and checking at regular intervals for any results.
 * The behaviour of this class differs depending on whether NCBI's default server was selected or not.
 * With NCBI's default service, submitting returns an RID that allows the results to be downloaded later, and
 * the request status is polled until it is ready.
 * With a custom blast server the request is treated as immediately ready and the results are read directly
 * from the request url.
 */
class BlastRequest {
    /**
     * In test mode, submit skips the network and uses testRid.
     */
    private static boolean testMode = false;
    private static String testRid = "1160018580-27274-120970885238.BLASTQ2";

    private String rid = null;
    private String url;
    private int rtoeSeconds = 0;
    private long lastRequestTime = -1;
    private boolean downloaded;
    private static final Pattern ridPattern = Pattern.compile(".+RID = (.+)");
    private static final Pattern rtoePattern = Pattern.compile(".+RTOE = (.+)");
    private static final Pattern readyPattern = Pattern.compile(".+Status=READY");
    private boolean customServer = false;

    public BlastRequest(String query, Map<String, String> otherOptions, String database, String program, int hitListSize) {
        initRequest(query, otherOptions, database, program, hitListSize);
    }

    /**
     * Creates a request for a previously submitted request
     *
     * @param rid             the id of the blast request to resume
     * @param url             blast query url
     * @param remainingTime   the estimated time in seconds before the results will be available
     * @param requestTime     the time the request was last submitted
     * @param downloaded      indicates whether results were downloaded for this request
     * @param customServerUsed indicates whether a non-default server was used for this request
     */
    public BlastRequest(String rid, String url, int remainingTime, long requestTime, boolean downloaded, boolean customServerUsed) {
        this.rid = rid;
        this.url = url;
        this.rtoeSeconds = remainingTime;
        this.lastRequestTime = requestTime;
        this.downloaded = downloaded;
        this.customServer = customServerUsed;
    }

    String getRid() {
        return rid;
    }

    String getUrl() {
        return url;
    }

    int getRtoeSeconds() {
        return rtoeSeconds;
    }

    long getLastRequestTime() {
        return lastRequestTime;
    }

    boolean isCustomServer() {
        return customServer;
    }

    /**
     * @return The estimated amount of time in seconds that remain before the results
     *         for this request will be available. This amount is calculated based on the last time
     *         a request for the results was submitted.
     */
    int getRemainingSeconds() {
        if(customServer) {
            return 0;
        }else if(rtoeSeconds == 0) {
            // No RTOE is known yet, so the time cannot be estimated.
            return Integer.MAX_VALUE;
        }
        // The deadline is the last request time plus RTOE. For example, RTOE 30 s with 12 s
        // elapsed gives 18. Once the deadline has passed this returns 0.
        long secondsToWait = (lastRequestTime + (rtoeSeconds * 1000) - System.currentTimeMillis()) / 1000;
        if(secondsToWait > 0) {
            return (int) secondsToWait;
        }
        return 0;
    }

    boolean isDownloaded() {
        return downloaded;
    }

    void markDownloaded() {
        downloaded = true;
    }

    private static String accessionParam = "&INPUT_TYPE=accession";

    private void initRequest(String query, Map<String, String> otherOptions, String database, String program, int hitListSize) {
        // Query values are appended without encoding, while the other options are URL-encoded.
        // Empty or null option values are omitted.
        url = getBaseUrl() + "?CMD=Put" + buildQuery(query) + "&DATABASE=" + database + "&PROGRAM=" + program;
        url += "&HITLIST_SIZE=" + hitListSize;
        for(Map.Entry<String, String> option : otherOptions.entrySet()) {
            String value = option.getValue();
            if(value == null || value.equals("")) {
                continue;
            }
            String encodedVal;
            try {
                encodedVal = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                ErrorUtilities.displayExceptionMessage("Blast query error", e);
                continue;
            }
            String key = option.getKey();
            url += "&" + key + "=" + encodedVal;
        }
        Logs.temp(url);
    }

    private static String getBaseUrl() {
        String service = NcbiBlastServices.getServerUrl();
        String url;
        // The default server uses "Blast.cgi"; any other server uses "blast.cgi".
        if(service.equals(NcbiBlastServices.getDefaultServerUrl())) {
            url = service + "Blast.cgi";
        }else {
            url = service + "blast.cgi";
        }
        return url;
    }

    private String buildQuery(String query) {
        String queryFragment;
        // Accession-like input is sent as an accession. Raw sequence has its spaces removed.
        if(BlastHitRetriever.containsNumericOrSeparator(query)) {
            queryFragment = "&QUERY=" + query + accessionParam;
        }else {
            Matcher matcher = Pattern.compile(" ").matcher(query);
            matcher.matches();
            query = matcher.replaceAll("");
            queryFragment = "&QUERY=" + query;
        }
        return queryFragment;
    }

    public String getResultsUrl(int maxHits) {
        String resultsUrl;
        if(customServer) {
            // Run a search, and tell it to return the maximum number of hits that we are ever going to need.
            resultsUrl = url + "&DESCRIPTIONS=" + maxHits + "" + "&ALIGNMENT_VIEW=7";
        }else {
            resultsUrl = getBaseUrl() + "?CMD=Get&RID=" + getRid() + "&FORMAT_TYPE=XML&ALIGNMENTS=" + maxHits + "&DESCRIPTIONS=" + maxHits;
        }
        Logs.temp(resultsUrl);
        return resultsUrl;
    }

    /**
     * Submits this request to the ncbi webservice in one go. Sets rtoe and rid appropriately if successful, throws
     * an exception otherwise.
     *
     * @param callback retrievalCallback, this is only used to check for cancellation before connecting
     * @throws DatabaseServiceException if a 'not found' or validation error occurs
     */
    public void submit(RetrieveCallback callback) throws DatabaseServiceException {
        if(testMode) {
            Logs.warning("ignoring blast request and generating test result to avoid waiting");
            rid = testRid;
            return;
        }
        HttpURLConnection connection = null;
        try{
            URL queryServiceUrl = new URL(url);
            if(callback.isCanceled()) {
                throw new DocumentRetrievalCanceledException();
            }
            connection = openConnectionWithRetry(queryServiceUrl);
            String message = parseResponse(queryServiceUrl);
            // No RTOE in the response means either a custom server, which is assumed to have
            // succeeded, or a failed submission.
            if(rtoeSeconds == 0) {
                if(!NcbiBlastServices.getServerUrl().equals(UrlStrings.get().getUrlString("DEFAULT_BLAST_LOCATION"))) {
                    // Assume blast has succeeded if we used a custom server as we just look in the xml output later
                    customServer = true;
                    return;
                }
                if(url.contains(accessionParam)) {
                    message = "The accession you entered does not exist in the database you searched.";
                }
                if(message == null) {
                    message = "Invalid response from NCBI server. This may be because the sequence you blasted was too long.";
                }
                throw new DatabaseServiceException(message, false);
            }
            // Doubling the RTOE estimate means polling for readiness starts later, which reduces
            // the number of early status requests.
            rtoeSeconds *= 2;
            lastRequestTime = System.currentTimeMillis();
        } catch (MalformedURLException e) {
            throw new DatabaseServiceException("Geneious failed to construct request to NCBI", true);
        } catch (IOException e) {
            handleConnectionError(connection, e);
        }
    }

    /**
     * @return true if this request uses a custom Blast server, or if the default NCBI Blast server reports the request status as READY.
     */
    boolean isReady() throws DatabaseServiceException {
        if(customServer) {
            //assume success if using a custom server. Error handling is done by reading the results
            return true;
        }
        try {
            String queryServiceUrl = getBaseUrl() + "?CMD=Get&RID=" + rid + "&FORMAT_TYPE=HTML";
            //query the service separately for the ready state
            URL readyQueryService = new URL(queryServiceUrl);
            boolean waiting = true;
            assert !EventQueue.isDispatchThread();
            URLConnection rtoeConnection = readyQueryService.openConnection();
            rtoeConnection.connect();
            InputStream stream = openStreamWithRetry(readyQueryService);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            //this should be enough lines to get the end of the form giving the status of the request
            for(int i = 0; i < 500 && waiting; i++) {
                String line = reader.readLine();
                if(line == null) {
                    break;
                }
                Matcher matcher = readyPattern.matcher(line);
                if(matcher.matches()) {
                    waiting = false;
                }
            }
            return !waiting;
        } catch (IOException e) {
            throw new DatabaseServiceException(e.getMessage(), true);
        }
    }

    /**
     * Scans up to 3000 lines for RID and RTOE. An "Error: " line is thrown as a non-retryable
     * error. The returned message is always null here.
     */
    private String parseResponse(URL queryServiceUrl) throws IOException, DatabaseServiceException {
        InputStream stream = openStreamWithRetry(queryServiceUrl);
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String message = null;
        int maxLines2 = 3000;
        for(int i = 0; i < maxLines2; i++) {
            String string = reader.readLine();
            if(string == null) {
                break;
            }
            String errorPrefix = "Error: ";
            int errorIndex = string.indexOf(errorPrefix);
            if(errorIndex != -1) {
                String errorMessage = string.substring(errorIndex + errorPrefix.length());
                throw new DatabaseServiceException(errorMessage, false);
            }

            Matcher ridMatcher = ridPattern.matcher(string);
            if(ridMatcher.matches()) {
                rid = ridMatcher.group(1);
            }

            Matcher rtoeMatcher = rtoePattern.matcher(string);
            if(rtoeMatcher.matches()) {
                rtoeSeconds = Integer.parseInt(rtoeMatcher.group(1));
            }
        }
        return message;
    }

    private void handleConnectionError(HttpURLConnection connection, IOException e) throws DatabaseServiceException {
        String prefix = "Problem connecting to NCBI:\n" + "\n";
        String message = prefix;
        String responseMessage = null;
        try {
            responseMessage = connection.getResponseMessage();
            // A URI-too-large response is rethrown as a specific exception so that callers can
            // react to an overlong sequence.
            if("Request-URI Too Large".equals(responseMessage)) {
                throw UriTooLongException.forSingleSequence();
            }
            message = prefix + responseMessage;
        } catch (IOException ie) {
            ie.printStackTrace();
        }
        InputStream errorStream = connection.getErrorStream();
        if(errorStream != null) {
            String body = "";
            try{
                body = StringUtilities.getTextFromInputStream(errorStream, true).replace("\r\n", "\n");
            } catch (IOException ie) {
                ie.printStackTrace();
            }
            if(body.length() > 0) {
                // Any HTML error body replaces the status text in the message.
                String HTML_TO_TEXT_PREFIX = HtmlTextExtractor.extract(body);
                message = prefix + HTML_TO_TEXT_PREFIX;
            }
        }
        e.printStackTrace();
        System.out.println(e.getMessage());
        Logs.temp("message =" + message);
        throw new DatabaseServiceException(e, message, true);
    }

    /**
     * Up to 3 attempts, 5 seconds apart. The returned value is null if the connection is not HTTP.
     */
    private HttpURLConnection openConnectionWithRetry(URL queryServiceUrl) throws DatabaseServiceException {
        HttpURLConnection connection = null;
        int attempt = 0;
        while(true) {
            ++attempt;
            try {
                assert !EventQueue.isDispatchThread();
                URLConnection conn = queryServiceUrl.openConnection();
                if(conn instanceof HttpURLConnection) {
                    connection = (HttpURLConnection) conn;
                }
                conn.connect();
                break;
            } catch (UnknownHostException e) {
                e.printStackTrace();
                if(attempt >= 3) {
                    throw new DatabaseServiceException("Could not connect to NCBI: " + "\n" + "Could not resolve hostname " + e.getMessage(), true);
                }
                Logs.temp("Wait and try again...");
                ThreadUtilities.sleep(1000 * 5);
            } catch (IOException e) {
                e.printStackTrace();
                if(attempt >= 3) {
                    throw new DatabaseServiceException("Could not connect to NCBI: " + e.getMessage(), true);
                }
                Logs.temp("Wait and try again...");
                ThreadUtilities.sleep(1000 * 5);
            }
        }
        return connection;
    }

    /**
     * Up to 10 immediate attempts with no delay between them. The last IOException is rethrown.
     */
    private InputStream openStreamWithRetry(final URL validateQueryServiceUrl) throws IOException {
        InputStream stream = null;
        int maxAttempts = 10;
        for(int i = 0; i < maxAttempts; i++) {
            try {
                stream = validateQueryServiceUrl.openStream();
                break;
            } catch (IOException e) {
                if(i == maxAttempts - 1) {
                    throw e;
                }
            }
        }
        return stream;
    }
}
