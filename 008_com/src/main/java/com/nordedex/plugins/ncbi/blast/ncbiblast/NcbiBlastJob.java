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
 * Submits one query to a BLAST CGI server and polls it for results; holds the RID, the wait
 * estimate and the submit time so a saved job can be rebuilt through the second constructor.
 */
class NcbiBlastJob {
    /**
     * When true, submitJob makes no request and only sets the RID to testRid.
     */
    private static boolean fastTest = false;

    private static String testRid = "1160018580-27274-120970885238.BLASTQ2";

    private String rid = null;

    /**
     * The time in seconds to wait before checking for the results
     * of this BLAST search.
     */
    private int rtoe = 0;

    /**
     * The time that the BLAST job was submitted
     */
    private long timeSubmitted = -1;

    /**
     * The query message is crafted. if this is null then we are getting old results stored in preferences
     */
    private String urlString;
    /**
     * Whether the blast job has completed yet
     */
    private boolean completed;

    /**
     * Both patterns need at least one character before the key, so a line that starts with "RID =
     * " or "RTOE = " does not match.
     */
    private static final Pattern RID_PATTERN = Pattern.compile(".+RID = (.+)");

    private static final Pattern RTOE_PATTERN = Pattern.compile(".+RTOE = (.+)");

    /**
     * The results page keeps showing this text while the search is still running.
     */
    private static final String READY_PATTERN = "automatically updated";

    /**
     * As an optimization, depending on the current blast URL, we may not actually check for results from the Blast service.  Setting this to true indicates we have not
     */
    private boolean skippedResultsRequest = false;

    public NcbiBlastJob(String query, Map<String, String> options, String database, String program, int numHits) {
        constructURLString(query, options, database, program, numHits);
    }
    /**
     * Rebuilds a job from saved state; none of the values are checked here.
     */
    public NcbiBlastJob(String rid, String urlString, int rtoe, long timeSubmitted, boolean completed, boolean skippedResultsRequest) {
        this.rid = rid;
        this.urlString = urlString;
        this.rtoe = rtoe;
        this.timeSubmitted = timeSubmitted;
        this.completed = completed;
        this.skippedResultsRequest = skippedResultsRequest;
    }

    String getRid() {
        return rid;
    }

    String getUrl() {
        return urlString;
    }

    int getRtoe() {
        return rtoe;
    }

    long getTimeSubmitted() {
        return timeSubmitted;
    }

    boolean skippedResutlRequest() {
        return skippedResultsRequest;
    }

    /**
     * Find out how long this job is likely to take to finish, according to NCBI's estimates.
     * @return The estimate in seconds.
     */
    int getExpectedWaitTime() {
        // When no results request is made, the results are treated as ready at once.
        if(skippedResultsRequest) {
            return 0;
        }
        
        // rtoe stays 0 until the server has reported an estimate, so the wait counts as unknown.
        if(rtoe == 0) {
            return Integer.MAX_VALUE;
        }

        // rtoe*1000 is an int product and overflows above about 2147483 seconds. Example:
        // submitted 10 s ago with rtoe 30 gives (30000 - 10000) / 1000 = 20 seconds.
        long timeMillis = (timeSubmitted + rtoe*1000) - System.currentTimeMillis();
        long timeSeconds = timeMillis/1000;
        if(timeSeconds > 0) {
            return (int)timeSeconds;
        } else {
            return 0;
        }
    }

    boolean isCompleted() {
        return completed;
    }

    void setComplete() {
        completed = true;
    }

    /**
     * Acts as a flag to indicate search by accession code
     */
    private static String inputTypeAccession = "&INPUT_TYPE=accession";

    /**
     * Parameter values from options are URL-encoded, and null or empty values are left out. The
     * query, database and program go in as given.
     */
    private void constructURLString(String seq, Map<String, String> options, String database, String program, int numHits) {
        urlString =
                getBlastCgiUrl()+
                        "?CMD=Put"+
                        getQueryString(seq) +
                        "&DATABASE="+database+
                        "&PROGRAM="+program;
        urlString+="&HITLIST_SIZE="+numHits;
        for(Map.Entry<String, String> entry : options.entrySet()) {
            String value = entry.getValue();
            if(value != null && !value.equals("")) {
                try {
                    value = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    ErrorUtilities.displayExceptionMessage("Blast query error", e);
                    // A value that fails to encode is dropped, and the rest of the URL is still
                    // built.
                    continue;
                }
                String key = entry.getKey();
                urlString+="&"+key+"="+value;
            }
        }
        Logs.temp(urlString);
    }

    private static String getBlastCgiUrl() {
        String blastUrl = NcbiBlastServices.getBlastUrl();
        String blastCgiUrl;
        // Only the default server gets "Blast.cgi"; any other server gets "blast.cgi", so the two
        // differ only in case.
        if(blastUrl.equals(NcbiBlastServices.getDefaultBlastUrl())) {
            blastCgiUrl = blastUrl + "Blast.cgi";
        }
        else {
            blastCgiUrl = blastUrl + "blast.cgi";
        }
        return blastCgiUrl;
    }

    /**
     *   Gets the <i>QUERY</i> component of the Blast URL, depending on what
     *   <code>seq</code> is. This function should be called whenever generating a
     *   Blast URL to handle all possible inputs properly.
     *
     * @param seq actually any valid Blast query a sequence, accession no.,
     *            gi no. etc.
     * @return    The appropriate URL string for the given <code>seq</code>
     */
    private String getQueryString(String seq) {
        String queryStr;
        // An accession or GI number is sent as is and flagged with the accession input type.
        if(NcbiBlastSummaryDocumentLoader.isGidNumberOrAccession(seq)) {
            queryStr = "&QUERY=" + seq + inputTypeAccession;
        } else {
            // A raw sequence has every space removed before it goes into the URL. The matches()
            // result is not used.
            Matcher matcher = Pattern.compile(" ").matcher(seq);
            matcher.matches();
            seq = matcher.replaceAll("");
            queryStr = "&QUERY=" + seq;
        }
        return queryStr;
    }

    public String getLocationString(int numHits) {
        String locationStr;
        // When no RID was issued, the submission URL itself is asked again for results, as tabular
        // output.
        if(skippedResultsRequest) {
            locationStr = urlString + "&DESCRIPTIONS=" + numHits + "&ALIGNMENT_VIEW=7";
        } else {
            locationStr = getBlastCgiUrl() +
                    "?CMD=Get&RID=" +
                    getRid() +
                    "&FORMAT_TYPE=XML&ALIGNMENTS="+numHits+"&DESCRIPTIONS="+numHits;
        }

        Logs.temp(locationStr);

        return locationStr;
    }

    public void submitJob(RetrieveCallback callback) throws DatabaseServiceException {
        // In fast-test mode nothing is sent, so rtoe and timeSubmitted keep their earlier values.
        if(fastTest) {
            Logs.warning("ignoring blast request and generating test result to avoid waiting");
            rid = testRid;
            return;
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);

            // Cancellation is checked only once, before connecting.
            if(callback.isCanceled()) {
                throw new DocumentRetrievalCanceledException();
            }

            // The connection is kept so that on an IOException its response code and error body
            // can go into the message.
            connection = attemptToConnectToBlastServer(url);

            String message = getResponseForJobSubmission(url);

            // No RTOE line in the reply means the server gave no usable RID.
            if(rtoe == 0) {
                //we are not using the default ncbi main server to search so we have no RID. Other mirror or third party blast servers appear to
                //just put the results on the server.  So we can't get the results directly as with ncbi
                if(!NcbiBlastServices.getBlastUrl().equals(UrlStrings.get().getUrlString("DEFAULT_BLAST_LOCATION"))) {
                    skippedResultsRequest = true;
                    return;
                }

                boolean invalidResponse = false;
                // On an accession search this replaces even a non-null server message.
                if(urlString.contains(inputTypeAccession)) {
                    message = "The accession you entered does not exist in the database you searched.";
                }
                if(message == null) {
                    invalidResponse = true;
                    message = "Invalid response from NCBI server. This may be because the sequence you blasted was too long.";
                }
                throw new DatabaseServiceException(message, invalidResponse);
            }

            // The reported estimate is doubled before it counts as the expected wait.
            rtoe *= 2;
            timeSubmitted = System.currentTimeMillis();
        } catch(MalformedURLException e) {
            throw new DatabaseServiceException("Geneious failed to construct request to NCBI", true);
        }
        catch(IOException e) {
            // This call always throws, so the method never returns normally from this branch.
            throwDatabaseServiceExceptionForConnectionProblem(connection, e);
        }
    }

    boolean checkIfResultsAreReady(int hitListSize) throws DatabaseServiceException {
        if(skippedResultsRequest) {
            return true;
        }
        // the page still says it is automatically updated while the search is running
        boolean stillWaiting;
        try {
            URL url = new URL(getLocationString(hitListSize));
            stillWaiting = false;
            assert !EventQueue.isDispatchThread();
            // This extra connect only opens the connection; the stream is read from a second
            // connection opened next.
            url.openConnection().connect();

            InputStream urlInputStream = tryRepeatedlyToOpenInputStream(url);

            BufferedReader reader = new BufferedReader(new InputStreamReader(urlInputStream));

            // Only the first 500 lines are scanned. If the marker sits further down, the results
            // count as ready.
            int xmlLines = 500;
            for(int i = 0; i < xmlLines && !stillWaiting; i++) {
                String line = reader.readLine();
                // A page that ends early without the marker counts as ready.
                if(line == null) {
                    break;
                }
                if(line.contains(READY_PATTERN)) {
                    stillWaiting = true;
                }
            }
        } catch(IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), true);
        }
        if(stillWaiting) {
            return false;
        } else {
            return true;
        }
    }

    private String getResponseForJobSubmission(URL url) throws IOException, DatabaseServiceException {
        InputStream urlInputStream = tryRepeatedlyToOpenInputStream(url);

        BufferedReader reader = new BufferedReader(new InputStreamReader(urlInputStream));

        String message = null;
        // At most 3000 lines are read. A later RID or RTOE line replaces an earlier one.
        int xmlLines = 3000;
        for(int i = 0; i < xmlLines; i++) {
            String line = reader.readLine();
            if(line == null) {
                break;
            }
            String errorPrefix = "Error: ";
            int errorIndex = line.indexOf(errorPrefix);
            // The first line holding "Error: " aborts the submission, with the rest of that line
            // as the message.
            if(errorIndex != -1) {
                message = line.substring(errorIndex + errorPrefix.length());
                throw new DatabaseServiceException(message, false);
            }
            Matcher matcher = RID_PATTERN.matcher(line);
            if(matcher.matches()) {
                rid = matcher.group(1);
            }
            matcher = RTOE_PATTERN.matcher(line);
            if(matcher.matches()) {
                // If the RTOE value is not an integer, a NumberFormatException comes out
                // unchecked.
                rtoe = Integer.parseInt(matcher.group(1));
            }
        }
        // Stays null unless an error line is found, and that case throws, so the return is always
        // null.
        return message;
    }

    /**
     * Given an IOException and a HttpURLConnection instance, this method will throw an appropriate
     * {@see DatabaseServiceException}.  This method <b>WILL ALWAYS</b> throw an exception and will never return normally.
     * The exception will try to include information from <code>connection</code> to further explain the exception to the
     * user.
     *
     * @param connection
     * @param e
     * @throws DatabaseServiceException
     */
    private void throwDatabaseServiceExceptionForConnectionProblem(HttpURLConnection connection, IOException e) throws DatabaseServiceException {
        String prefix = "Problem connecting to NCBI:\n\n";
        String message = prefix;
        try{
            // If connection is null, this throws a NullPointerException rather than the intended
            // exception.
            String responseMessage = connection.getResponseMessage();
            // An oversized request URL gets its own exception type instead of the generic message.
            if("Request-URI Too Large".equals(responseMessage)){
                throw UriTooLongException.forSingleSequence();
            }
            message+=responseMessage;
        }
        catch(IOException ioe) {
            ioe.printStackTrace();
        }
        InputStream errorStream = connection.getErrorStream();
        if(errorStream != null){
            String textFromInputStream = "";
            try{
                textFromInputStream = StringUtilities.getTextFromInputStream(errorStream, true).replace("\r\n", "\n");
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }

            // The body of the error page replaces the status message when it has text.
            if(textFromInputStream.length() > 0) {
                String text = HtmlTextExtractor.extract(textFromInputStream);
                message = prefix + text;
            }
        }
        e.printStackTrace();
        System.out.println(e.getMessage());
        Logs.temp("message =" + message);
        throw new DatabaseServiceException(e, message, true);
    }

    /**
     * This method attempts to open an HTTP connection to BLAST service, making up to three attempts
     * with a pause between them.
     * If every attempt fails with an <code>UnknownHostException</code> or another <code>IOException</code>,
     * a DatabaseServiceException is thrown.
     * <p>If this method successfully connects, an HTTPConnection is returned.</p>
     * @param url URL of the BLAST service being searched.
     * @return an HTTPConnection instance connected to service.
     * @throws DatabaseServiceException if <code>UnknownHostException</code> or another <code>IOException</code> occurs.
     */
    private HttpURLConnection attemptToConnectToBlastServer(URL url) throws DatabaseServiceException{
        HttpURLConnection connection = null;
        // Three attempts in all, with 5 seconds between failures, so up to about 10 seconds of
        // waiting. The third failure throws.
        for(int tries = 1;;tries++){
            try{
                assert !EventQueue.isDispatchThread();
                URLConnection urlConnection = url.openConnection();
                // A connection that is not HTTP still connects, but null is returned.
                if(urlConnection instanceof HttpURLConnection){
                    connection = (HttpURLConnection)urlConnection;
                }
                urlConnection.connect();
                return connection;
            }catch(UnknownHostException e){
                e.printStackTrace();
                if(tries < 3){
                    Logs.temp("Wait and try again...");
                    ThreadUtilities.sleep(5000);
                }
                else{
                    throw new DatabaseServiceException("Could not connect to NCBI: \nCould not resolve hostname "+e.getMessage(), true);
                }
            }
            catch(IOException e){
                e.printStackTrace();
                if(tries < 3){
                    Logs.temp("Wait and try again...");
                    ThreadUtilities.sleep(5000);
                }
                else{
                    throw new DatabaseServiceException("Could not connect to NCBI: "+e.getMessage(), true);
                }
            }
        }
    }

    private InputStream tryRepeatedlyToOpenInputStream(URL url) throws IOException {
        InputStream urlInputStream = null;
        // Up to 10 tries with no pause between them. The exception from the tenth is rethrown, so
        // the result is never null.
        for(int try_ = 0; try_ < 10; try_++) {
            // Errors often occur when initially opening the stream
            try {
                urlInputStream = url.openStream();
                break;
            } catch(IOException e) {
                if(try_ == 9) {
                    throw e;
                }
                // Try again
            }
        }
        //noinspection ConstantConditions
        return urlInputStream;
    }
}
