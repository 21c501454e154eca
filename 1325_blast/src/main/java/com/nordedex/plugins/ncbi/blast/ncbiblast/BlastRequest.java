/*
 * Builds, submits and polls one request to a BLAST web service over HTTP. The query constructor
 * builds a CMD=Put URL, retrieve POSTs it and reads the request id and estimated run time from the
 * reply, and isResultReady then polls the URL from getResultsUrl at most once a minute;
 * getSecondsRemaining combines the doubled estimate with that poll limit. When a server other than
 * the default one gives no run time, the submission is treated as already answered and its own URL
 * is reused to read results. The expected order is build, retrieve, isResultReady or
 * getResultsUrl, then markCompleted, and state is saved with toXML and restored by the Element
 * constructor.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.SupportContact;
import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ncbi.NcbiRequestParams;
import com.nordedex.plugins.ncbi.NcbiUrlChecker;
import com.nordedex.utilities.HtmlUtilities;
import com.nordedex.utilities.TextUtilities;
import com.google.common.collect.Multimap;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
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

import org.jdom.Element;

import unnamed.Log;
import unnamed.Options;

/**
 * Class encapsulating a request to Blast.  This class handles both initial submission and retrieving results.
 *
 */
public class BlastRequest implements XMLSerializable {

    /**
     * When set, retrieve skips the network and assigns TEST_RID.
     */
    private static boolean generateTestResult = false;
    private static String TEST_RID = "1160018580-27274-120970885238.BLASTQ2";

    /**
     * Null until a reply line matches RID_PATTERN.
     */
    private String rid = null;
    private String url;
    /**
     * Estimated run time in seconds, doubled once submission succeeds; 0 means the server gave
     * none.
     */
    private int requestTimeOfExecution = 0;
    /**
     * Milliseconds since the epoch at a successful submission; -1 until then.
     */
    private long timeSubmitted = -1;
    private boolean completed;
    /**
     * Abort message; null means the request is not aborted.
     */
    private String aborted;
    /**
     * Matches lines such as "    RID = X"; at least one character must come before "RID", and
     * group 1 is everything after "= ".
     */
    private static final Pattern RID_PATTERN = Pattern.compile(".+RID = (.+)");
    private static final Pattern RTOE_PATTERN = Pattern.compile(".+RTOE = (.+)");
    /**
     * Marker searched for in the first 500 lines of a poll reply.
     */
    private static final String AUTOMATICALLY_UPDATED = "automatically updated";
    /**
     * True when the submission reply already served as the result, so results are read from the
     * original URL.
     */
    private boolean skippedResultsRequest = false;
    private static final String RID_ELEMENT = "rid";
    private static final String URL_STRING_ELEMENT = "urlString";
    private static final String REQUEST_TIME_ELEMENT = "requestTimeOfExecution";
    private static final String TIME_SUBMITTED_ELEMENT = "timeSubmitted";
    private static final String COMPLETED_ELEMENT = "completed";
    private static final String ABORTED_ELEMENT = "aborted";
    private static final String SKIPPED_RESULTS_ELEMENT = "skippedResultsRequest";


    /**
     * Creates a request from query sequences provided in the given parameters
     * @param query the query to run
     * @param queryParameters the query parameters
     * @param databaseName the database to run against
     * @param programName the program to use
     * @param hitListSize the number of results to return
     */
    public BlastRequest(String query, Multimap<String, String> queryParameters,
                        String databaseName, String programName, int hitListSize)
            throws DatabaseServiceException
    {
        // Only url is set here; rid and the timing fields stay at their defaults until retrieve
        // runs.
        buildUrl(query, queryParameters, databaseName, programName, hitListSize);

    }

    /**
     * Creates a request from a Url and response parameters
     */
    public BlastRequest(String rid, String url, int requestTimeOfExecution, long timeSubmitted, boolean completed, boolean skippedResultsRequest) {
        this.rid = rid;
        this.url = url;
        this.requestTimeOfExecution = requestTimeOfExecution;
        this.timeSubmitted = timeSubmitted;
        this.completed = completed;
        this.skippedResultsRequest = skippedResultsRequest;
    }

    /**
     * Get the Blast request id
     * @return the blast request id
     */
    public String getRid() {
        return rid;
    }

    /**
     * Get the URL that this request represents
     * @return the URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * get the expected request completion time in seconds
     * @return expected blast completion time
     */
    public int getRequestTimeOfExecution() {
        return requestTimeOfExecution;
    }

    /**
     * get the time the request was submitted
     * @return the time blast was submitted
     */
    public long getTimeSubmitted() {
        return timeSubmitted;
    }

    boolean isSkippedResultsRequest() {
        return skippedResultsRequest;
    }

    /**
     * Returns the number of seconds until the search should be complete
     * @return
     */
    public int getSecondsRemaining() {
        // A request whose submission already returned results has nothing left to wait for.
        if(skippedResultsRequest) {
            return 0;
        }

        // With no estimate there is no known finish time, so the largest int is returned.
        if(requestTimeOfExecution == 0 ) {
            return Integer.MAX_VALUE;
        }
        // Example: submitted at 1,000,000 ms with a doubled estimate of 30 s, asked at 1,010,500
        // ms gives (1,030,000 - 1,010,500) / 1000 = 19 seconds. Once that passes, the time until
        // the next allowed poll is used, then 0.
        long seconds = (timeSubmitted + requestTimeOfExecution*1000 - System.currentTimeMillis())/1000;
        int secondsToNextPoll = getSecondsUntilNextPoll();
        if(seconds > 0) {
            return (int)seconds;
        }
        else if (secondsToNextPoll > 0){
            return secondsToNextPoll;
        } else {
            return 0;
        }
    }

    /**
     * Returns true if the blast request was aborted
     * @return true if blast was aborted
     */
    public boolean isAborted() {
        return getAbortedMessage() != null;
    }

    public String getAbortedMessage() {
        return aborted;
    }

    public void setAborted(String abortedMessage) {
        this.aborted = abortedMessage;
    }

    /**
     * Returns true if the request is completed
     * @return true if the request is complete
     */
    public boolean isCompleted() {
        return completed;
    }

    /**
     * Mark the request as successfully completed
     */
    public void markCompleted() {
        completed = true;
    }

    private static String ACCESSION_INPUT_TYPE = "&INPUT_TYPE=accession";

    private void buildUrl(String query, Multimap<String, String> queryParameters, String databaseName, String programName,
                          int hitListSize) throws DatabaseServiceException {

        // Fixed parameters come first, then each non-empty entry of queryParameters URL-encoded as
        // UTF-8; an entry that cannot be encoded is reported and skipped.
        url = getBlastBaseUrl();
        url += "&CMD=Put";
        url += getQueryParameter(query);
        url += "&DATABASE="+databaseName;
        url += "&PROGRAM="+programName;
        url += "&HITLIST_SIZE="+hitListSize;

        for(Map.Entry<String, String> entry : queryParameters.entries()) {
            String paramName = entry.getKey();
            String value = entry.getValue();
            if(value == null || value.equals(""))
                continue;
            try {
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                ErrorReporter.report("Blast query error", e);
                continue;
            }
            // The remote service gets GENETIC_CODE wrapped in parentheses, e.g. 11 becomes (11); a
            // local search folder gets the plain value.
            if(!NcbiBlastService.isLocalSearchFolder() && paramName.equals("GENETIC_CODE")) {
                value = "(" + value + ")";
            }
            url += "&"+paramName+"="+value;
        }

        Log.info(url);
    }

    private static String getBlastBaseUrl() throws DatabaseServiceException {
        String blastPrefix = NcbiBlastServices.getBlastLocation();
        if(!blastPrefix.toLowerCase().startsWith("http://") && !blastPrefix.toLowerCase().startsWith("https://")) {
            throw new DatabaseServiceException("You blast location is not an http address.  The blast location needs to point to an installation of wwwblast.\n" +
                "You can change this setting from Tools->Add/Remove Databases->Set Up Search Services", false);
        }
        // The script name differs only in case between a local search folder and the remote
        // service.
        if(NcbiBlastService.isLocalSearchFolder()) {
            blastPrefix += "Blast.cgi";
        } else {
            blastPrefix += "blast.cgi";
        }
        return blastPrefix + NcbiRequestParams.getDefaultParams();
    }

    private String getQueryParameter(String query) {
        String queryParameter;
        // When NcbiBlastRetriever.isSequence accepts the query it is sent unchanged and tagged as
        // an accession; otherwise every space is removed, so "ACG TTG" becomes "ACGTTG".
        if(NcbiBlastRetriever.isSequence(query)) {
            queryParameter = "&QUERY="+query+ACCESSION_INPUT_TYPE;
        }
        else {
            //remove spaces
            Matcher matcher = Pattern.compile(" ").matcher(query);
            matcher.matches();
            query = matcher.replaceAll("");
            queryParameter  = "&QUERY="+query;
        }
        return queryParameter;
    }

    /**
     * Gets the URL to retrieve results from
     * @param numberOfHits the number of hits to return
     * @return the URL
     * @throws DatabaseServiceException if something goes wrong
     */
    public String getResultsUrl(int numberOfHits) throws DatabaseServiceException {
        String url;
        // A skipped-results request reads its answer again from the submission URL with alignment
        // view 7, while a normal request asks for XML by RID. In both cases the numberOfHits value
        // sets how many descriptions come back.
        if(skippedResultsRequest) {
            url = this.url + "&DESCRIPTIONS="+numberOfHits+"&ALIGNMENT_VIEW=7";
        }
        else {
            url = getBlastBaseUrl() + "&CMD=Get&RID="+getRid()+"&FORMAT_TYPE=XML&ALIGNMENTS="+numberOfHits+"&DESCRIPTIONS="+numberOfHits;
        }
        Log.info(url);
        return url;
    }

    /**
     * Populates the rid, making an http request if necessary.  This method can block.
     * @param callback a call back that may cancel the request
     * @throws DatabaseServiceException if something goes wrong
     */
    public void retrieve(RetrieveCallback callback) throws DatabaseServiceException {
        if(generateTestResult) {
            Log.debug("ignoring blast request and generating test result to avoid waiting");
            rid = TEST_RID;
            return;
        }
        HttpURLConnection connection = null;
        try {
            // The part before the first '?' becomes the endpoint and the part after it becomes the
            // POST body, so the URL must contain a '?'.
            String[] components = url.split("\\?");
            URL url = new URL(components[0]);
            // Cancellation is checked once, before connecting; a request already sent is not
            // interrupted.
            if (callback.isCanceled()) {
                throw new DocumentRetrievalCanceledException();
            }
            connection = openPostConnection(url, components[1]);

            // Fills rid and requestTimeOfExecution as a side effect, and throws on any error line
            // it finds.
            String errorMessage = readResponse(connection);

            if (errorMessage != null) {
                throw new DatabaseServiceException(errorMessage, false);
            }
            // A reply with no run time from a non-default location is taken as an immediate answer
            // and marks skippedResultsRequest; timeSubmitted then stays -1. From the default
            // location it is an error, worded for accession queries when the URL carries the
            // accession input type.
            if(requestTimeOfExecution == 0) { //seems to indicate that no time of execution is given ie. blast has returned immediately
                if(!NcbiBlastServices.getBlastLocation().equals(Options.getInstance().getString("DEFAULT_BLAST_LOCATION"))) {
                    skippedResultsRequest = true;
                    return;
                }
                else if(this.url.contains(ACCESSION_INPUT_TYPE)) {
                    throw new DatabaseServiceException("The accession you entered does not exist in the database you searched.", false);
                }
                throw new DatabaseServiceException("Invalid response from NCBI server. This may be because the sequence you blasted was too long.", true);
            }
            // Doubles the server's estimate: 15 seconds becomes 30, and the clock starts only
            // after the reply has been read.
            requestTimeOfExecution *= 2;
            timeSubmitted = System.currentTimeMillis();

        } catch (MalformedURLException e) {
            throw new DatabaseServiceException("Geneious failed to construct request to NCBI", true);
        } catch (IOException e) {
            // Only readResponse, run after the connection is open, throws IOException here, so
            // connection is set; handleConnectionError always throws.
            handleConnectionError(connection, e);
        }
    }

    /**
     * Time of the last poll attempt in ms; -1 means never polled, and it is not saved to XML.
     */
    private long lastRequestTime = -1;
    /* Results are polled at most once per minute */
    private int getSecondsUntilNextPoll() {
        if(lastRequestTime == -1) {
            return 0;
        }
        // Example: last poll at 100,000 ms and now 130,500 ms leaves 29,500 ms, reported as 29
        // seconds; a negative time left reports 0.
        long timeLeft = (lastRequestTime + 60000) - System.currentTimeMillis();
        return (timeLeft < 0) ? 0 : (int)(timeLeft/1000);
    }


    /**
     * Returns true if blast results are available
     * @param numberOfHits the number of hist to return if results available
     * @return true if results are available
     * @throws DatabaseServiceException If anything goes wrong
     */
    public boolean isResultReady(int numberOfHits) throws DatabaseServiceException {
        if (skippedResultsRequest)
            return true;
        if(getSecondsUntilNextPoll() > 0) {
            return false;
        }

        // Stamped before the request, so a failed poll also counts toward the one-minute limit.
        lastRequestTime = System.currentTimeMillis();

        boolean resultAvailable = false;
        try {
            String url = getResultsUrl(numberOfHits);
            URL sourceUrl = new URL(url);
            assert !EventQueue.isDispatchThread();
            NcbiUrlChecker.checkUrl(sourceUrl);
	        // An initial connect, then openResultStream, which retries the read up to ten times.
	        sourceUrl.openConnection().connect();

            InputStream inputStream = openResultStream(sourceUrl);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            int MAX_LINES = 500;
            // The scan stops at the marker, at end of stream, or after 500 lines.
            for(int i = 0; i < MAX_LINES; i++) {
                String line = reader.readLine();
                if(line == null){
                    break;
                }
                if(line.contains(AUTOMATICALLY_UPDATED)) {
                    resultAvailable = true;
                }
                if(resultAvailable) {
                    break;
                }
            }
        }
        catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), true);
        }

        // Returns true when the marker is not found, so the marker's presence in a reply means the
        // result is not ready yet.
        return !resultAvailable;

    }

    /**
     * Reads at most 3000 lines. A line containing "Error: " throws with the text after it, and an
     * HTML error list item throws through checkForError. The last line matching each pattern sets
     * rid and the run-time estimate.
     */
    private String readResponse(HttpURLConnection connection) throws IOException, DatabaseServiceException {
        InputStream inputStream = connection.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        int MAX_LINES = 3000;
        String errorMessage = null;
        for(int i = 0; i < MAX_LINES; i++) {
            String line = reader.readLine();
            if(line == null){
                break;
            }


            String errorId = "Error: ";
            int errorIndex = line.indexOf(errorId);
            if (errorIndex != -1) {
                errorMessage = line.substring(errorIndex + errorId.length()); // everything after the errorId
                throw new DatabaseServiceException(errorMessage, false);
            }

            checkForError(line, reader);

            Matcher matcher = RID_PATTERN.matcher(line);
            if(matcher.matches()) {
                rid = matcher.group(1);
            }

            matcher = RTOE_PATTERN.matcher(line);
            if(matcher.matches()) {
                requestTimeOfExecution = Integer.parseInt(matcher.group(1));
            }
        }
        return errorMessage;
    }

    /**
     * Lines starting with an HTML comment after trimming are ignored. On a <li class="error"> tag,
     * collects the text after it and then the following lines up to the text before the next
     * </li>, strips the HTML and throws. The search for </li> starts on the next line, and end of
     * stream ends the message.
     */
    public static void checkForError(String line, BufferedReader reader) throws IOException, DatabaseServiceException {
        if (line.trim().startsWith("<!--")) {
            return;
        }
        Matcher liErrorMatcher = Pattern.compile("<li\\s+class\\s*=\\s*\"error\"\\s*>").matcher(line);
        if(liErrorMatcher.find()) {
            StringBuilder errorMessageBuilder = new StringBuilder();
            errorMessageBuilder.append(line.substring(liErrorMatcher.end())).append("\n");
            int endIndex = -1;
            while (true) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                endIndex = line.indexOf("</li>");
                if (endIndex != -1) {
                    break;
                }
                errorMessageBuilder.append(line).append("\n");
            }
            // endIndex is from the line holding "</li>"; at end of stream nothing more is added.
            line = line != null ? line.substring(0, endIndex) : "";
            errorMessageBuilder.append(line);
            throw new DatabaseServiceException(TextUtilities.stripHtml(errorMessageBuilder.toString()), false);
        }
    }

    private void handleConnectionError(HttpURLConnection connection, IOException e) throws DatabaseServiceException {
        String prefix = "Problem connecting to NCBI:\n\n";
        String message = prefix;
        try {
            int code = connection.getResponseCode();
            String response = connection.getResponseMessage();
            // Reply codes map to messages: 502, any other 5xx, 400, any other 4xx; other codes
            // keep the server's own reply message.
            if (code == 502) { // 'Bad Gateway'
                response = "Server returned " + code + ", indicating that it is probably under load at the moment, " +
                        "and unable to process requests. Please try again later.";
            } else if (code/100 == 5) {
                response = "Server encountered an error while trying to process your request (response code " + code + ")";
            } else if (code == 400) { // Bad Request
                response = "Server returned " + code +  ", indicating that there was an error in the request sent by Geneious. Please send an email to " + SupportContact.getEmailAddress() + " with details of your search";
            } else if (code/100 == 4) {
                response = "Server returned " + code + ". ";
            }
            message = prefix + response;
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        // Non-empty error body text, converted from HTML to plain text, replaces the code-based
        // message.
        InputStream errorStream = connection.getErrorStream();
        if (errorStream != null) {
            String error = "";
            try {
                error = StringUtilities.getTextFromInputStream(errorStream, true).replace("\r\n", "\n");
            } catch (IOException exception) {
                exception.printStackTrace();
            }
            if(error.length() > 0) {
                error = HtmlUtilities.toPlainText(error);
                message = prefix + error;
            }
        }
        e.printStackTrace();
        System.out.println(e.getMessage());
        Log.info("message =" + message);
        throw new DatabaseServiceException(e, message, true);
    }

    /**
     * Tries up to three times with a 5 second sleep between tries, so the third failure throws
     * about 10 seconds after the first. UnknownHostException is caught before IOException because
     * it is a subclass of it.
     */
    private HttpURLConnection openPostConnection(URL url, String query) throws DatabaseServiceException {
        int attempts = 0;
        while(true) {
            attempts++;
            try {
                assert !EventQueue.isDispatchThread();
                NcbiUrlChecker.checkUrl(url);
                URLConnection connection = url.openConnection();
                if(!(connection instanceof HttpURLConnection)) {
                    throw new RuntimeException("Expected HttpURLConnection, found "+connection.getClass().getSimpleName()+". URL was: "+url);
                }
                ((HttpURLConnection)connection).setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches (false);
                connection.setConnectTimeout(60000); //60 seconds
                connection.setReadTimeout(60000); //60 seconds

                // The body is written through the output stream before connect() is called.
                OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                out.write(query);
                out.flush();
                out.close();

                connection.connect();

                return (HttpURLConnection) connection;
            }
            catch (UnknownHostException e) {
                e.printStackTrace();
                if(attempts < 3) {
                    Log.info("Wait and try again...");
                    ThreadUtilities.sleep(5000);
                }
                else
                    throw new DatabaseServiceException("Could not connect to NCBI: \nCould not resolve hostname "+e.getMessage(), true);
            }
            catch (IOException e) {
                e.printStackTrace();
                if(attempts < 3) {
                    Log.info("Wait and try again...");
                    ThreadUtilities.sleep(5000);
                }
                else
                    throw new DatabaseServiceException("Could not connect to NCBI: " + e.getMessage(), true);
            }
        }
    }

    /**
     * Up to ten tries with no pause between them; the tenth failure is rethrown, so a returned
     * stream is never null.
     */
    private InputStream openResultStream(URL url) throws IOException {
        InputStream stream = null;
        for(int i = 0; i < 10; i++) {
            try {
                stream = url.openStream();
                break;
            }
            catch(IOException ioe) {
                if(i == 9)
                    throw ioe;
            }
        }
        return stream;

    }


    /*
     * Serialisation code
     */

    public BlastRequest(Element element) {
        // rid and aborted may be missing and then read as null; every other child must be present.
        // lastRequestTime is not stored, so a restored request may poll at once.
        rid = element.getChildText(RID_ELEMENT);
        url = element.getChild(URL_STRING_ELEMENT).getText();
        requestTimeOfExecution = Integer.valueOf(element.getChild(REQUEST_TIME_ELEMENT).getText());
        timeSubmitted = Long.valueOf(element.getChild(TIME_SUBMITTED_ELEMENT).getText());
        completed = Boolean.valueOf(element.getChild(COMPLETED_ELEMENT).getText());
        aborted = element.getChildText(ABORTED_ELEMENT);
        skippedResultsRequest = Boolean.valueOf(element.getChild(SKIPPED_RESULTS_ELEMENT).getText());

    }

    public Element toXML() {
        Element element = new Element("XMLSerialisableRootElement");
        // rid and aborted are written only when set, matching the optional reads in the Element
        // constructor.
        if(rid != null) {
            element.addContent(new Element(RID_ELEMENT).setText(rid));
        }
        element.addContent(new Element(URL_STRING_ELEMENT).setText(url));
        element.addContent(new Element(REQUEST_TIME_ELEMENT).setText(requestTimeOfExecution + ""));
        element.addContent(new Element(TIME_SUBMITTED_ELEMENT).setText(timeSubmitted + ""));
        element.addContent(new Element(COMPLETED_ELEMENT).setText(Boolean.toString(completed)));
        if(aborted != null) {
            element.addContent(new Element(ABORTED_ELEMENT).setText(aborted));
        }
        element.addContent(new Element(SKIPPED_RESULTS_ELEMENT).setText(Boolean.toString(skippedResultsRequest)));
        return element;
    }

    /**
     * Instances are rebuilt only through the Element constructor.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException("Use the constructor");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BlastRequest that = (BlastRequest) o;

        if (completed != that.completed) {
            return false;
        }
        // lastRequestTime is compared too, so the same request becomes unequal to a saved copy
        // once either of them polls.
        if (lastRequestTime != that.lastRequestTime) {
            return false;
        }
        if (requestTimeOfExecution != that.requestTimeOfExecution) {
            return false;
        }
        if (skippedResultsRequest != that.skippedResultsRequest) {
            return false;
        }
        if (timeSubmitted != that.timeSubmitted) {
            return false;
        }
        if (aborted != null ? !aborted.equals(that.aborted) : that.aborted != null) {
            return false;
        }
        if (rid != null ? !rid.equals(that.rid) : that.rid != null) {
            return false;
        }
        if (url != null ? !url.equals(that.url) : that.url != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, lastRequestTime included, so equal
        // requests always hash alike.
        int result = rid != null ? rid.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + requestTimeOfExecution;
        result = 31 * result + (int) (timeSubmitted ^ (timeSubmitted >>> 32));
        result = 31 * result + (completed ? 1 : 0);
        result = 31 * result + (aborted != null ? aborted.hashCode() : 0);
        result = 31 * result + (skippedResultsRequest ? 1 : 0);
        result = 31 * result + (int) (lastRequestTime ^ (lastRequestTime >>> 32));
        return result;
    }
}
