/*
 * Submits a BLAST search over HTTP POST to NCBI or to another wwwblast server, reads the request
 * id (RID) and time estimate (RTOE) from the response, and then polls for results. A job is built
 * either from sequence documents, whose query text BlastQueryList assembles part by part, or from
 * saved state through the field constructor or the XML constructor. The expected order is submit,
 * then getRetryDelay and isResultReady until ready, then getResultsUrl. isResultReady keeps a
 * one-minute gap between server checks through lastRequestTime. When a non-NCBI server returns no
 * RTOE, submit sets skippedResultsRequest, and the joined query parts themselves become the
 * results URL.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.common.BuildMode;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ncbi.NcbiConnections;
import com.nordedex.plugins.ncbi.NcbiUrlParameters;
import com.nordedex.plugins.ncbi.blast.BlastOptionReader;
import com.nordedex.utilities.ElementUtilities;
import com.nordedex.utilities.ErrorTextCleaner;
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
import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

import unnamed.Logger;

public class BlastJob implements XMLSerializable {
    private static boolean testMode = false; // this will always generate a blastId and not call the server
    private static String testRid = "1160018580-27274-120970885238.BLASTQ2";

    /**
     * Throws IllegalStateException unless TestGeneious reports a running test, so only test runs
     * can inject a RID and bypass submit.
     */
    public void setRidForTest(String rid) {
        if (!TestGeneious.isRunningTest()) {
            throw new IllegalStateException("ONLY call this from test code!");
        }
        this.rid = rid;
    }

    private String rid = null;

    /**
     * Element 0 must contain a '?': openPostConnection takes the text after it as the start of the
     * POST body. Jobs restored from saved state hold one already-joined string here.
     */
    List<String> urls; // the query parts; they are sent together as POST data

    /**
     * Zero means no estimate has been read yet. After readResponse, zero makes submit fail on NCBI
     * servers and switch to skippedResultsRequest on other servers.
     */
    private int requestTimeOfExecution = 0; // NCBI's estimate of how long the query will take.

    /**
     * Epoch milliseconds, set only when submit reads a nonzero RTOE. It stays -1 for jobs on the
     * skipped-results path.
     */
    private long timeSubmitted = -1;
    private boolean completed;
    private String abortReason;

    private SimpleListener listener;

    /**
     * Needs at least one character before "RID = " and captures the rest of the line, so "    RID
     * = ABC" yields "ABC". A later matching line overwrites an earlier one.
     */
    private static final Pattern ridPattern = Pattern.compile(".+RID = (.+)");
    private static final Pattern rtoePattern = Pattern.compile(".+RTOE = (.+)");

    /**
     * Read-only list of size n+2: the header, one FASTA record per document, then the footer. Each
     * get call builds its part fresh, so sequences are encoded only when read. With two documents:
     * 0 is the header, 1 is ">1", CRLF, seq1, CRLF, 2 is ">2", CRLF, seq2 with no trailing CRLF,
     * and 3 is the footer.
     */
    private static class BlastQueryList extends AbstractList {
        /**
         * getBlastBaseUrl can throw DatabaseServiceException from this initializer, which the
         * constructor declares, so a bad BLAST location fails job creation.
         */
        private final String header = getBlastBaseUrl() + "&CMD=Put&QUERY=";

        private final List<SequenceDocument> documents;
        private final String footer;

        BlastQueryList(List<SequenceDocument> documents, String database, String programName,
                       int maxHitNumber, Multimap<String, String> params) throws DatabaseServiceException {
            this.documents = documents;

            // The footer is built once per job. ALIGNMENTS is fixed at 1000 here, while
            // HITLIST_SIZE follows maxHitNumber.
            String urlFooter = "&DATABASE=" + database + "&PROGRAM=" + programName;
            urlFooter += "&HITLIST_SIZE=" + maxHitNumber + "&ALIGNMENTS=" + 1000;
            for (Map.Entry<String, String> entry : params.entries()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Null or empty values drop the key entirely. Duplicate keys in the Multimap are
                // each appended.
                if(value != null && !value.equals("")) {
                    try {
                        value = URLEncoder.encode(value, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        ErrorReporter.report("Blast query error", e);
                        // A failed encoding drops only this option, after reporting it.
                        continue;
                    }

                    // servers other than NCBI take the genetic code in parentheses
                    if(!NcbiBlastServices.isNcbiServer() && key.equals("GENETIC_CODE")) {
                        // The parentheses go around the already-encoded value, so they are sent
                        // literally. For example, "1" is sent as "(1)".
                        value = "(" + value + ")";
                    }

                    urlFooter += "&" + key + "=" + value;
                }
            }
            footer = urlFooter;
        }

        public String buildQueryPart(int index) {
            if (index == 0) {
                return header;
            } else if (index == documents.size() + 1) {
                return footer;
            } else {
                SequenceDocument document = documents.get(index - 1);
                // %3E and %0D%0A are the URL-encoded '>' and CRLF, so each record is a FASTA entry
                // named by its 1-based list index.
                String querySection = "%3E" + index + "%0D%0A" + BlastOptionReader.encodeSequence(document);
                // The last record has no trailing CRLF, so the footer's parameters follow the
                // sequence directly.
                if (index != documents.size()) {
                    querySection += "%0D%0A";
                }
                return querySection;
            }
        }

        @Override
        public int size() {
            return documents.size() + 2;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // AbstractList.equals compares element by element, which builds and encodes every
            // query part of both lists.
            if (!super.equals(o)) return false;

            BlastQueryList that = (BlastQueryList) o;

            if (!footer.equals(that.footer)) return false;
            if (!header.equals(that.header)) return false;
            return documents.equals(that.documents);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + header.hashCode();
            result = 31 * result + documents.hashCode();
            result = 31 * result + footer.hashCode();
            return result;
        }

        @Override
        public Object get(int index) {
            return buildQueryPart(index);
        }
    }

    /**
     * The RID stays null until submit succeeds.
     */
    public BlastJob(List<SequenceDocument> docs, Multimap<String, String> blastOptions,
                    String databaseName, String programId, int maxHitNumber) throws DatabaseServiceException {
        urls = new BlastQueryList(docs, databaseName, programId, maxHitNumber, blastOptions);
    }

    /**
     * Restores a job from stored values. The url is one already-joined string, so urls always has
     * one element here.
     */
    public BlastJob(String rid, String url, int requestTimeOfExecution, long timeSubmitted, boolean completed,
                    boolean skipResultsRequest) {
        this.rid = rid;
        this.urls = Collections.singletonList(url);
        this.requestTimeOfExecution = requestTimeOfExecution;
        this.timeSubmitted = timeSubmitted;
        this.completed = completed;
        this.skippedResultsRequest = skipResultsRequest;
    }

    // the request id BLAST returns in response to the submission
    public String getRid() {
        return rid;
    }

    public int getRequestTimeOfExecution() {
        return requestTimeOfExecution;
    }

    public long getTimeSubmitted() {
        return timeSubmitted;
    }

    boolean isSkippedResultsRequest() {
        return skippedResultsRequest;
    }

    /**
     * @return how many seconds to wait before making the next results retrieval request. 0 implies that the
     * results may be requested now. Integer.MAX_VALUE implies that no request time estimate has been received.
     */
    public int getRetryDelay() {
        // On the skipped-results path the query is itself the results URL, so there is never
        // anything to wait for.
        if (skippedResultsRequest) {
            return 0;
        }

        if (requestTimeOfExecution == 0) {
            return Integer.MAX_VALUE;
        }

        // It appears that rtoe is measured in seconds.
        long estimatedNCBITimeFinished = timeSubmitted + requestTimeOfExecution * 1000;
        // Integer division truncates. For example, submitted at T with RTOE 30 and now T+10s gives
        // 20000 ms, which becomes 20 seconds.
        long howLongToWaitForNCBI = (estimatedNCBITimeFinished - System.currentTimeMillis()) / 1000;

        int timeoutRemaining = getCooldownSeconds();

        if (howLongToWaitForNCBI > 0) {
            // If the estimate lies more than 600 seconds ahead, the method returns 0 so the caller
            // checks now instead of waiting that long.
            if (howLongToWaitForNCBI > 10 * 60) {
                return 0;
            }
            return (int) howLongToWaitForNCBI;
        } else if (timeoutRemaining > 0) {
            return timeoutRemaining;
        } else {
            return 0;
        }
    }

    public boolean hasAbortReason() {
        return getAbortReason() != null;
    }

    public String getAbortReason() {
        return abortReason;
    }

    /**
     * Notifies the listener on every call, even if the reason is unchanged or null.
     */
    public void setAbortReason(String abortReason) {
        this.abortReason = abortReason;
        if (listener != null) {
            listener.objectChanged();
        }
    }

    public boolean isCompleted() {
        return completed;
    }

    public void markCompleted() {
        completed = true;
        if (listener != null) {
            listener.objectChanged();
        }
    }

    public void setListener(SimpleListener listener) {
        if (this.listener != null) {
            // A second call throws even when it passes the same listener.
            throw new IllegalStateException("Already had a listener set. Do not call this more than once per instance.");
        }
        this.listener = listener;
    }

    private static String getBlastBaseUrl() throws DatabaseServiceException {
        String blastBaseUrl = NcbiBlastServices.getBlastLocation();
        if (!blastBaseUrl.toLowerCase().startsWith("http://") &&
                !blastBaseUrl.toLowerCase().startsWith("https://")) {
            throw new DatabaseServiceException("You blast location is not an http address.  The blast location needs to point to an installation of wwwblast.\nYou can change this setting from Tools->Add/Remove Databases->Set Up Search Services", false);
        }

        String url;

        // NCBI uses "Blast.cgi", other servers "blast.cgi".
        if(NcbiBlastServices.isNcbiServer()) {
            url = blastBaseUrl + "Blast.cgi";
        }
        else {
            url = blastBaseUrl + "blast.cgi";
        }
        url += NcbiUrlParameters.getQuerySuffix();

        return url;
    }

    private static final String automaticallyUpdatedText = "automatically updated";
    /**
     * Set only by submit or by the restoring constructors. When true, getResultsUrl and
     * isResultReady skip the server poll.
     */
    private boolean skippedResultsRequest = false; // when set, the urls already hold the results URL

    /**
     * Skipped path: the joined query parts plus DESCRIPTIONS and ALIGNMENT_VIEW=7. Otherwise a
     * CMD=Get request for the RID, asking for XML2_S output with ALIGNMENTS and DESCRIPTIONS both
     * set to maxHitNumber. For example, with 50 the URL ends "&ALIGNMENTS=50&DESCRIPTIONS=50".
     */
    public String getResultsUrl(int maxHitNumber) throws DatabaseServiceException {
        String resultsUrl;
        if (skippedResultsRequest) {
            resultsUrl = StringUtilities.join("", urls);
            resultsUrl += "&" + "DESCRIPTIONS" + "=" + maxHitNumber;
            resultsUrl += "&" + "ALIGNMENT_VIEW=7";
        } else {
            resultsUrl = getBlastBaseUrl() + "&CMD=Get&RID=" + getRid();
            resultsUrl += "&" + "FORMAT_TYPE=XML2_S";
            resultsUrl += "&" + "ALIGNMENTS=" + maxHitNumber;
            resultsUrl += "&" + "DESCRIPTIONS=" + maxHitNumber;
        }
        Logger.info(resultsUrl);
        return resultsUrl;
    }

    // seconds left until a minute has passed since the last results check
    private int getCooldownSeconds() {
        if (lastRequestTime == -1) {
            return 0;
        }
        long now = System.currentTimeMillis();
        long target = lastRequestTime + 60000L;
        long remaining = target - now;
        return (int) (remaining < 0 ? 0 : remaining / 1000);
    }

    /**
     * -1 means never checked. Only isResultReady sets it, and it is not saved to XML, so a
     * restored job may check at once.
     */
    private long lastRequestTime = -1;

    // If successful, this leaves the BlastJob containing the rid that blast has returned and sets
    // requestTimeOfExecution as well.
    public void submit(RetrieveCallback callback) throws DatabaseServiceException {
        // In test mode no request is sent and the fixed testRid is used. timeSubmitted and the
        // RTOE stay unset.
        if(testMode) {
            Logger.debug("ignoring blast request and generating test result to avoid waiting");
            rid = testRid;
            return;
        }
        HttpURLConnection urlc = null;
        try {
            Logger.info("NCBI Blast job: " + StringUtilities.join("", urls));

            // parts[0] is the endpoint without its query string. The query string and the later
            // parts go in the POST body.
            String[] parts = urls.get(0).split("\\?");
            URL url = new URL(parts[0]);

            // Cancellation is checked only here, before connecting. Once the POST is sent, the
            // method runs to completion.
            if(callback.isCanceled()) {
                throw new DocumentRetrievalCanceledException();
            }

            urlc = openPostConnection(url, urls);

            // Sets rid and requestTimeOfExecution from matching lines, or throws on any error text
            // in the response.
            readResponse(urlc);

            if (requestTimeOfExecution == 0) {
                if (NcbiBlastServices.isNcbiServer()) {
                    // Without an RTOE, an accession-type query is reported as a missing accession
                    // and is not retried. Anything else is reported as retryable.
                    if (urls.get(0).contains("&INPUT_TYPE=accession")) {
                        throw new DatabaseServiceException("The accession you entered does not exist in the " +
                                "database you searched.", false);
                    } else {
                        throw new DatabaseServiceException("Invalid response from NCBI server. This may be because " +
                                "the sequence you blasted was too long.", true);

                    }
                } else {
                    // Non-NCBI servers may return no RTOE. The job then treats its own query URL
                    // as the results URL.
                    skippedResultsRequest = true;
                }
            } else {
                // The submission time is recorded only after a valid RTOE, and getRetryDelay
                // measures from it.
                timeSubmitted = System.currentTimeMillis();
                return;
            }
        } catch (MalformedURLException ex) {
            throw new DatabaseServiceException("Geneious failed to construct request to NCBI", true);

        } catch (IOException ex) {
            // openPostConnection reports its own failures as DatabaseServiceException, so an
            // IOException here comes from readResponse and urlc is already set.
            // handleConnectionFailure always throws.
            handleConnectionFailure(urlc, ex);
        }
    }

    public boolean isResultReady(int maxHitNumber) throws DatabaseServiceException {
        if (skippedResultsRequest) {  // the urls already hold the results URL
            return true;
        }

        // While the one-minute gap is running, the method returns false without contacting the
        // server.
        if (getCooldownSeconds() > 0) {
            return false;
        }

        // The timestamp is set before the request, so a failed check also starts the one-minute
        // gap.
        lastRequestTime = System.currentTimeMillis();
        BufferedReader reader = null;
        try {
            URL url = new URL(getResultsUrl(maxHitNumber));
            boolean resultsReady = false;
            // At most 500 lines are scanned. The loop stops early at the marker text or at the end
            // of the stream.
            int linesToRead = 500;

            assert !EventQueue.isDispatchThread();
            // beforeConnect runs before each connection this class opens.
            NcbiConnections.beforeConnect(url);
            URLConnection connection1 = url.openConnection();
            connection1.connect();
            // Reading uses a separate stream opened with up to 10 attempts.
            InputStream is = openStreamWithRetry(url);

            reader = new BufferedReader(new InputStreamReader(is));

            int linesRead = 0;
            while (linesRead < linesToRead && !resultsReady) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                if (line.contains(automaticallyUpdatedText)) {
                    resultsReady = true;
                }
                ++linesRead;
            }

            // The result is the negation of whether the marker text was seen in the lines read.
            return !resultsReady;

        } catch (IOException ex) {
            throw new DatabaseServiceException(ex, ex.getMessage(), true);
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
    }

    /**
     * Reads the whole response line by line. Error text ends the read by throwing. Otherwise the
     * last RID and RTOE lines win.
     */
    private void readResponse(HttpURLConnection urlc) throws IOException, DatabaseServiceException {
        InputStream is = urlc.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        int MAX_ERROR_SEARCH_LINES = 10000;
        int i = 0;
        while (true) {
            // Only non-release builds enforce the 10000-line cap. Release builds read to the end
            // of the stream.
            if (++i > MAX_ERROR_SEARCH_LINES && !BuildMode.isRelease()) {
                throw new IllegalStateException("Why are there so many lines? Should we parse them all? " +
                        "Previous versions never read more than 3000 lines so would miss any useful information after " +
                        "that");
            }
            String line = reader.readLine();
            if (line == null) {
                return;
            }

            String errorString = "Error: ";
            int errorIndex = line.indexOf(errorString);
            // Any line containing "Error: " is fatal, and its message is the text after that
            // marker. Such errors are marked not retryable.
            if (errorIndex != -1) {
                String errorMessage = line.substring(errorIndex + errorString.length());
                // This known message is wrapped in HTML with an explanation, and "Blast" is
                // changed to "BLAST".
                if (errorMessage.contains("Protein FASTA provided for nucleotide sequence")) {
                    throw new DatabaseServiceException(
                            "<html><b>" + errorMessage.replace("Blast", "BLAST") + "</b><br /><br />" +
                            "NCBI BLAST may return this error when nucleotide sequences are highly ambiguous, " +
                            "if it cannot determine if the query is a protein or nucleotide sequence.</html>", false);
                } else {
                    throw new DatabaseServiceException(errorMessage, false);
                }
            }
            checkForError(line, reader);

            Matcher matcher = ridPattern.matcher(line);
            if (matcher.matches()) {
                rid = matcher.group(1);
            }
            matcher = rtoePattern.matcher(line);
            if (matcher.matches()) {
                requestTimeOfExecution = Integer.parseInt(matcher.group(1));
            }
        }
    }

    /**
     * Skips lines that start as HTML comments. The pattern allows any whitespace around class and
     * '='. Text after the opening tag, plus following lines, is gathered up to the first line
     * containing "</li>". For example, lines `<li class="error">Bad` and `query</li>` give
     * "Bad\nquery". If the stream ends first, everything read is used.
     */
    public static void checkForError(String line, BufferedReader reader) throws IOException, DatabaseServiceException {
        if(line.trim().startsWith("<!--")) return;
        Matcher errorMatcher = Pattern.compile("<li\\s+class\\s*=\\s*\"error\"\\s*>").matcher(line);
        if(errorMatcher.find()) {
            StringBuilder errorString = new StringBuilder();
            errorString.append(line.substring(errorMatcher.end())).append("\n");
            String temp = null;
            int endIndex = -1;
            while((temp = reader.readLine()) != null && (endIndex = temp.indexOf("</li>")) == -1) {
                errorString.append(temp).append("\n");
            }
            if (temp != null) {
                errorString.append(temp.substring(0, endIndex));
            }
            throw new DatabaseServiceException(ElementUtilities.toPlainText(errorString.toString()), false);
        }
    }

    /**
     * Always throws. 502 is checked before the general 5xx case, and other codes keep the server's
     * own message. For example, 503 gives "...while trying to process your request (response code
     * 503)". Non-empty error-stream text replaces the code-based message.
     */
    private void handleConnectionFailure(HttpURLConnection urlc, IOException ex) throws DatabaseServiceException {
        String prefix = "Problem connecting to NCBI:\n\n";
        String message = prefix;


        try {
            int responseCode = urlc.getResponseCode();
            String responseMessage = urlc.getResponseMessage();
            if (responseCode == 502) {
                responseMessage = "Server returned " + responseCode +
                        ", indicating that it is probably under load at the moment, and unable to process requests. " +
                        "Please try again later.";
            } else if (responseCode / 100 == 5) {
                responseMessage = "Server encountered an error while trying to process your request (response code " +
                        responseCode + ")";
            } else if (responseCode == 400) {
                responseMessage = "Server returned " + responseCode +
                        ", indicating that there was an error in the request sent by Geneious; " +
                        "please use the Support button in the Geneious toolbar to contact us" +
                        " with details of your search";
            } else if (responseCode / 100 == 4) {
                responseMessage = "Server returned " + responseCode + ". ";
            }
            message = prefix + responseMessage;
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        InputStream errReader = urlc.getErrorStream();
        if (errReader != null) {
            String errorString = "";
            try {
                errorString = StringUtilities.getTextFromInputStream(errReader, true).replace("\r\n", "\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(errorString.length() > 0) {
                String cleaned = ErrorTextCleaner.clean(errorString);
                message = prefix + cleaned;
            }
        }

        ex.printStackTrace();
        System.out.println(ex.getMessage());
        Logger.info("message =" + message);

        throw new DatabaseServiceException(ex, message, true);
    }

    /**
     * Tries up to 3 times, sleeping 5 seconds after each of the first two failures, then throws a
     * retryable DatabaseServiceException. A non-HTTP connection throws RuntimeException and is not
     * retried.
     */
    private HttpURLConnection openPostConnection(URL url, List<String> query) throws DatabaseServiceException {
        int attempts = 0;
        while (true) {
            attempts++;
            try {
                assert !EventQueue.isDispatchThread();
                NcbiConnections.beforeConnect(url);
                URLConnection connection = url.openConnection();
                if (connection instanceof HttpURLConnection) {
                    HttpURLConnection urlc = (HttpURLConnection) connection;
                    // using POST
                    urlc.setRequestMethod("POST");
                    urlc.setDoInput(true); // Allow Inputs
                    urlc.setDoOutput(true); // Allow Outputs
                    urlc.setUseCaches(false); // Do Not cache file
                    urlc.setConnectTimeout(60000);
                    urlc.setReadTimeout(60000);
                    OutputStreamWriter wr = new OutputStreamWriter(urlc.getOutputStream());
                    // The body starts with the text after '?' in element 0, which ends in
                    // "&CMD=Put&QUERY=". The FASTA records and the footer follow, joined with
                    // nothing between them.
                    String urlQuery = query.get(0).split("\\?")[1]; // get all the params
                    wr.write(urlQuery);
                    for (int i = 1; i < query.size(); i++) {
                        wr.write(query.get(i));
                    }
                    wr.flush();
                    wr.close();
                    connection.connect();

                    return urlc;
                } else {
                    throw new RuntimeException("Expected HttpURLConnection, found " + connection.getClass().getSimpleName() + ". URL was: " + url);
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
                if (attempts < 3) {
                    Logger.info("Wait and try again...");
                    ThreadUtilities.sleep(5 * 1000);
                    continue;
                } else {
                    throw new DatabaseServiceException("Could not connect to NCBI: \nCould not resolve hostname " + e.getMessage(), true);
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (attempts < 3) {
                    Logger.info("Wait and try again...");
                    ThreadUtilities.sleep(5 * 1000);
                    continue;
                } else {
                    throw new DatabaseServiceException("Could not connect to NCBI: " + e.getMessage(), true);
                }
            }
        }
    }

    /**
     * Up to 10 immediate attempts with no delay. The tenth failure rethrows its exception.
     */
    private InputStream openStreamWithRetry(URL url) throws IOException {
        InputStream inputStream = null;
        for (int i = 0; i < 10; i++) {
            IOException lastIOExc = null;
            try {
                inputStream = url.openStream();
                break;
            } catch (IOException ex) {
                lastIOExc = ex;
                if (i == 9) {
                    throw lastIOExc;
                }
            }
        }
        return inputStream;
    }

    /**
     * Reads the element produced by toXML. rid and aborted may be absent and then read as null,
     * but every other child must exist. Listener and lastRequestTime start fresh.
     */
    public BlastJob(Element root) {
        rid = root.getChildText(RID_ELEMENT);
        urls = Collections.singletonList(root.getChild(URL_STRING_ELEMENT).getText());
        requestTimeOfExecution = Integer.valueOf(root.getChild(REQUEST_TIME_ELEMENT).getText());
        timeSubmitted = Long.valueOf(root.getChild(TIME_SUBMITTED_ELEMENT).getText());
        completed = Boolean.valueOf(root.getChild(COMPLETED_ELEMENT).getText());
        abortReason = root.getChildText(ABORTED_ELEMENT);
        skippedResultsRequest = Boolean.valueOf(root.getChild(SKIPPED_RESULTS_ELEMENT).getText());
    }

    private static final String RID_ELEMENT = "rid";
    private static final String URL_STRING_ELEMENT = "urlString";
    private static final String REQUEST_TIME_ELEMENT = "requestTimeOfExecution";
    private static final String TIME_SUBMITTED_ELEMENT = "timeSubmitted";
    private static final String COMPLETED_ELEMENT = "completed";
    private static final String ABORTED_ELEMENT = "aborted";
    private static final String SKIPPED_RESULTS_ELEMENT = "skippedResultsRequest";


    public Element toXML() {
        Element root = new Element("XMLSerialisableRootElement");
        if (rid != null) {
            root.addContent(new Element(RID_ELEMENT).setText(rid));
        }
        // Parts are joined into one string, so a restored job holds a single-element urls list.
        root.addContent(new Element(URL_STRING_ELEMENT).setText(StringUtilities.join("", urls)));
        root.addContent(new Element(REQUEST_TIME_ELEMENT).setText(requestTimeOfExecution+""));
        root.addContent(new Element(TIME_SUBMITTED_ELEMENT).setText(timeSubmitted+""));
        root.addContent(new Element(COMPLETED_ELEMENT).setText(Boolean.toString(completed)));
        if (abortReason != null) {
            root.addContent(new Element(ABORTED_ELEMENT).setText(abortReason));
        }
        root.addContent(new Element(SKIPPED_RESULTS_ELEMENT).setText(Boolean.toString(skippedResultsRequest)));
        return root;
    }

    public void fromXML(Element xmlElement) throws XMLSerializationException {
        // Deserialization goes only through the Element constructor.
        throw new UnsupportedOperationException("Use the constructor");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BlastJob blastJob = (BlastJob) o;

        if (completed != blastJob.completed) return false;
        // lastRequestTime takes part, so two otherwise equal jobs differ once only one of them has
        // been polled.
        if (lastRequestTime != blastJob.lastRequestTime) return false;
        if (requestTimeOfExecution != blastJob.requestTimeOfExecution) return false;
        if (skippedResultsRequest != blastJob.skippedResultsRequest) return false;
        if (timeSubmitted != blastJob.timeSubmitted) return false;
        if (abortReason != null ? !abortReason.equals(blastJob.abortReason) : blastJob.abortReason != null)
            return false;
        if (rid != null ? !rid.equals(blastJob.rid) : blastJob.rid != null) return false;
        // If either list has exactly one element, the joined texts are compared. A restored job
        // can then equal a job whose BlastQueryList joins to the same text.
        if (urls.size() != 1 && blastJob.urls.size() != 1) {
            return urls.equals(blastJob.urls);
        }
        String s1 = StringUtilities.join("", urls);
        String s2 = StringUtilities.join("", blastJob.urls);
        return s1.equals(s2);
    }

    @Override
    public int hashCode() {
        int result = rid != null ? rid.hashCode() : 0;
        result = 31 * result + urls.hashCode();
        result = 31 * result + requestTimeOfExecution;
        result = 31 * result + (int) (timeSubmitted ^ (timeSubmitted >>> 32));
        result = 31 * result + (completed ? 1 : 0);
        result = 31 * result + (abortReason != null ? abortReason.hashCode() : 0);
        result = 31 * result + (skippedResultsRequest ? 1 : 0);
        result = 31 * result + (int) (lastRequestTime ^ (lastRequestTime >>> 32));
        return result;
    }
}
