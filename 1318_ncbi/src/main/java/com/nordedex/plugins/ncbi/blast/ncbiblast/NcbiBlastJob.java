/*
 * Submits a BLAST search to an NCBI-style web service, then polls the service and builds the
 * address from which results are fetched. A fresh job keeps its request as a PostBodyList of
 * parts: the Put address, each query encoded as FASTA text, and a suffix of search parameters.
 * submitJob posts those parts, and parseResponse reads the request id and the estimated run time
 * from the reply. isResultReady then polls the Get address no more than once every 60 seconds,
 * until a reply has no waiting line. When webServices.isAvailable() is true and the reply carries
 * no time estimate, the job is flagged skipResults, and its results address becomes the Put
 * request itself. Changes to completion or the abort message notify a single listener, and toXML
 * and the Element constructor save and restore the job with its parts joined into one string.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.G;
import com.nordedex.geneious.common.config.ServerSettings;
import com.nordedex.geneious.common.logging.BlastLogger;
import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ncbi.NCBIProperties;
import com.nordedex.plugins.ncbi.NcbiServerDelay;
import com.nordedex.plugins.ncbi.blast.DatabaseValidator;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EsearchResponseStub;
import com.nordedex.utilities.HtmlTextExtractor;
import com.nordedex.utilities.Utils;
import com.google.common.collect.Multimap;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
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
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * Restoring from XML goes through the Element constructor, because fromXML always throws.
 */
public class NcbiBlastJob implements XMLSerializable {

    /**
     * When true, submitJob makes no network call and gives the job testRid with a one-second
     * execution time, so it becomes pollable at once.
     */
    public static boolean useTestResults = false;
    private static String testRid = "1160018580-27274-120970885238.BLASTQ2";
    /**
     * Supplies the base address and the isAvailable switch that chooses between the two request
     * variants throughout the class; only the main constructor sets it.
     */
    WebBlastServices webServices;

    /**
     * Stays null until parseResponse matches an RID line, or until setRidForTest, the XML
     * constructor or the test path of submitJob sets it.
     */
    private String requestId = null;
    /**
     * Holds either a PostBodyList for a fresh job or a one-element list holding the whole joined
     * request for a restored one; in both forms the first element begins with the address and
     * contains the '?' that submitJob splits on.
     */
    List<String> queryParts;

    /**
     * Estimated run time in seconds: parseResponse stores the server's RTOE value plus 5, and 0
     * means no estimate has been received.
     */
    private int requestTimeOfExecution = 0;
    /**
     * Wall-clock milliseconds when submitJob succeeded, or -1 before that.
     */
    private long timeSubmitted = -1;
    private boolean completed;
    private String abortMessage;
    private SimpleListener listener;

    /**
     * Each pattern is applied with matches(), so it must cover the whole line; the leading .+
     * needs at least one character before "RID = ".
     */
    private static final Pattern ridPattern = Pattern.compile(".+RID = (.+)");
    private static final Pattern rtoePattern = Pattern.compile(".+RTOE = (.+)");
    private static final Pattern resultsTitlePattern = Pattern.compile("<TITLE>BLAST Search Results</TITLE>");
    /**
     * A line matching this means the server is still working, and isResultReady then reports the
     * job as not ready.
     */
    private static final Pattern waitingPattern = Pattern.compile(".*(automatically updated|Status=WAITING).*");
    /**
     * Set when an isAvailable service answered the Put without a time estimate; polling is then
     * skipped and getResultsUrl replays the Put request.
     */
    private boolean skipResults = false;

    /**
     * Lets tests poll an existing request id, and throws if called outside a running test.
     */
    public void setRidForTest(String rid) {
        if(!TestGeneious.isRunningTest()) {
            throw new IllegalStateException("ONLY call this from test code!");
        }
        this.requestId = rid;
    }


    /**
     * Builds a lazy list whose elements are computed on every get, so sequences are encoded only
     * when the request is written or joined. For n queries the size is n+2: element 0 is putUrl,
     * elements 1 to n are queries, and element n+1 is suffix. With two queries, the elements are
     * putUrl, "%3E1%0D%0A" + seq1 + "%0D%0A", "%3E2%0D%0A" + seq2, and suffix.
     */
    private static class PostBodyList extends AbstractList {
        private final String putUrl;
        private final List<SequenceDocument> queries;
        private final String suffix;

        PostBodyList(List<SequenceDocument> queries, String database, String program, int maxHits, Multimap<String, String> options, WebBlastServices webServices) throws DatabaseServiceException {
            // Ends with QUERY=, so the encoded FASTA parts that follow form that parameter's
            // value, and the suffix's leading '&' starts the next parameter.
            this.putUrl = getBaseUrl(webServices) + "&CMD=Put&QUERY=";
            this.queries = queries;

            String databaseString;
            // A database written as "wgs:..." is replaced by the taxonomy ids fetched for it,
            // which may require a network call during construction.
            if(database.toLowerCase().startsWith("wgs:")) {
                databaseString = fetchTaxIds(database).toString();
            } else {
                databaseString = new StringBuilder(database).toString();
            }

            String thisSuffix = "&DATABASE=" + databaseString + "&PROGRAM=" + program + "&HITLIST_SIZE=" + maxHits;
            for (Map.Entry<String, String> option : options.entries()) {
                String key = option.getKey();
                String value = option.getValue();
                // Null or empty option values are dropped; a value that cannot be URL-encoded is
                // reported and its option skipped, while the other options are still added.
                if (value != null && !value.equals("")) {
                    try {
                        value = URLEncoder.encode(value, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        ErrorUtilities.reportError("Blast query error", e);
                        continue;
                    }
                    // For isAvailable services the already-encoded GENETIC_CODE value is wrapped
                    // in parentheses, so code 11 is sent as "(11)".
                    if (webServices.isAvailable() && key.equals("GENETIC_CODE")) {
                    	value = "(" + value + ")";
                    }
                    thisSuffix += "&" + key + "=" + value;
                }
            }
            this.suffix = thisSuffix;
        }

        /**
         * Takes the text between "wgs:" and the next ':', trims it, and appends it to the mapper
         * address from the server settings. Each line of the reply is joined with '+', so
         * "wgs:ABC:x" with reply lines "1" and "2" gives "1+2". A read failure or an empty reply
         * throws.
         */
        private StringBuilder fetchTaxIds(String database) throws DatabaseServiceException {
            StringBuilder taxIds = new StringBuilder();
            BufferedReader downloadReader = null;
            try {
                String[] split = database.substring(4).split(":");
                String id = split[0].trim();

                String wsw2gsMapper = ServerSettings.getInstance().getValue("NCBI_TAXID_2_WGS_MAPPER");
                URL mapperUrl = new URL(wsw2gsMapper + id);

                String joinChars = "";
                downloadReader = new BufferedReader(new InputStreamReader(openStreamWithRetry(mapperUrl)));
                String nextLine;
                while((nextLine = downloadReader.readLine()) != null) {
                    taxIds.append(joinChars).append(nextLine);
                    joinChars = "+";
                }

            } catch (IOException e) {
                throw new DatabaseServiceException(e, "Failed to get taxIds for wgs database " + database + " :\n" + e.getMessage(), true);
            } finally {
                GeneralUtilities.attemptClose(downloadReader);
            }
            if(taxIds.length() == 0) {
                throw new DatabaseServiceException("Failed to get taxIds for wgs database: " + database, true);
            }
            return taxIds;
        }

        /**
         * Valid indexes run from 0 to queries.size()+1, and query number index is labelled
         * ">index". A CRLF follows every query except the last, so the suffix comes right after
         * the final sequence.
         */
        public String getPart(int index) {
            if(index == 0) {
                return putUrl;
            }
            if(index == queries.size() + 1) {
                return suffix;
            }
            SequenceDocument query = queries.get(index - 1);
            String encodedSequence = "%3E" + index + "%0D%0A" + DatabaseValidator.encodeSequence(query);
            if(index != queries.size()) {
                encodedSequence += "%0D%0A";
            }
            return encodedSequence;
        }

        @Override
        public int size() {
            return queries.size() + 2;
        }

        /**
         * AbstractList.equals compares elements through get, so this re-encodes every query before
         * the field checks run.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            PostBodyList that = (PostBodyList) o;

            if (!suffix.equals(that.suffix)) return false;
            if (!putUrl.equals(that.putUrl)) return false;
            return queries.equals(that.queries);
        }

        @Override
        public int hashCode() {
            // super.hashCode also walks all the parts, encoding each sequence again.
            int result = super.hashCode();
            result = 31 * result + putUrl.hashCode();
            result = 31 * result + queries.hashCode();
            result = 31 * result + suffix.hashCode();
            return result;
        }

        /**
         * @param index the index to retrieve
         * @return The String representation of the object at the specified position
         */
        @Override
        public Object get(int index) {
            return getPart(index);
        }
    }

    /**
     * Can throw while being built, if getBaseUrl rejects the service address or the wgs taxonomy
     * lookup fails.
     */
    public NcbiBlastJob(List<SequenceDocument> queries, Multimap<String, String> options, String database, String program, int maxHits, WebBlastServices webServices) throws DatabaseServiceException {
        this.webServices = webServices;
        this.queryParts = new PostBodyList(queries, database, program, maxHits, options, webServices);
    }

    /**
     * Here queryPart is the whole request as one string, stored as a one-element list in the same
     * form the XML constructor uses.
     */
    @Deprecated
    public NcbiBlastJob(String requestId, String queryPart, int requestTimeOfExecution, long timeSubmitted, boolean completed, boolean skipResults) {
        this.requestId = requestId;
        this.queryParts = Collections.singletonList(queryPart);
        this.requestTimeOfExecution = requestTimeOfExecution;
        this.timeSubmitted = timeSubmitted;
        this.completed = completed;
        this.skipResults = skipResults;
    }

    public String getRid() {
        return requestId;
    }

    public int getRequestTimeOfExecution() {
        return requestTimeOfExecution;
    }

    public long getTimeSubmitted() {
        return timeSubmitted;
    }

    boolean isSkipResults() {
        return skipResults;
    }

    /**
     * @return the number of seconds to wait before checking for results, 0 if they can be checked now
     */
    public int getSecondsRemaining() {
        if(skipResults) {
            return 0;
        }
        if (requestTimeOfExecution == 0) {
            return Integer.MAX_VALUE;
        }
        // the 1000* is to convert requestTimeOfExecution to milliseconds.
        long secondsRemaining = (timeSubmitted + (1000 * requestTimeOfExecution) - System.currentTimeMillis()) / 1000;
        // Despite its name, this helper returns the seconds still to wait before polling again,
        // and 0 if polling may happen now.
        int secondsSinceLastRequest = secondsSinceLastRequest();
        if (secondsRemaining > 0) {
            if (secondsRemaining > 60 * 10) {
                // send 0 for any insane values to prevent display of "67210126 seconds remaining "
                return 0;
            } else {
                return (int) secondsRemaining;
            }
        } else {
            if (secondsSinceLastRequest > 0) {
                return secondsSinceLastRequest;
            } else {
                return 0;
            }
        }
    }

    public boolean hasAbortMessage() {
        return getAbortMessage() != null;
    }

    public String getAbortMessage() {
        return abortMessage;
    }

    /**
     * Listeners hear about both abort messages and completion through the same objectChanged call.
     */
    public void setAbortMessage(String abortMessage) {
        this.abortMessage = abortMessage;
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


    /**
     * Only one listener is allowed per job, and a second call throws even when it passes the same
     * listener.
     */
    public void setListener(SimpleListener listener) {
        if(this.listener != null) {
            throw new IllegalStateException("Already had a listener set. Do not call this more than once per instance.");
        }
        this.listener = listener;
    }

    /**
     * An address without an http or https scheme is rejected unless the service is isAvailable.
     * The script name differs in case between the two variants. submitJob and openPostConnection
     * split the first part at '?', so the address plus the appended request parameters must
     * contain one '?'.
     */
    private static String getBaseUrl(WebBlastServices webBlastServices) throws DatabaseServiceException {
        String ncbiWebAddress = webBlastServices.getUrl();
        if(!ncbiWebAddress.toLowerCase().startsWith("http://") && !ncbiWebAddress.toLowerCase().startsWith("https://") && !webBlastServices.isAvailable()) {
            throw new DatabaseServiceException("Your NCBI BLAST location is not an http address. You can change the location for NCBI BLAST or set up alternative BLAST locations from 'Tools -> Add/Remove Databases -> Set Up Search Services'", false);
        }
        String suffix;
        if(webBlastServices.isAvailable()) {
            suffix = "blast.cgi";
        } else {
            suffix = "Blast.cgi";
        }

        return ncbiWebAddress + suffix + NCBIProperties.getRequestParameters();
    }

    /**
     * In skipResults mode the joined Put request is reused with the descriptions count and
     * ALIGNMENT_VIEW=7 appended. Otherwise the Get request names the RID, and resultsWanted caps
     * both alignments and descriptions. The format is XML2_S, or XML1 for isAvailable services.
     */
    public String getResultsUrl(int resultsWanted) throws DatabaseServiceException {
        String resultsUrlString;
        if(skipResults) {
            resultsUrlString = StringUtilities.join("", queryParts) + "&DESCRIPTIONS=" + resultsWanted + "&ALIGNMENT_VIEW=7";
        } else {
            String formatType = "XML2_S";
            if(webServices.isAvailable()) {
                formatType = "XML1";
            }
            resultsUrlString = getBaseUrl(webServices) + "&CMD=Get&RID=" + getRid() + "&FORMAT_TYPE=" + formatType + "&ALIGNMENTS=" + resultsWanted + "&DESCRIPTIONS=" + resultsWanted;
        }
        BlastLogger.info(resultsUrlString);
        return resultsUrlString;
    }

    /**
     * Cancellation is checked only once, before posting. Any IOException goes to
     * handleConnectionError, which always throws, and timeSubmitted is set only when a usable
     * estimate came back.
     */
    public void submitJob(RetrieveCallback callback) throws DatabaseServiceException {
        if (useTestResults) {
            BlastLogger.warning("ignoring blast request and generating test result to avoid waiting");
            requestId = testRid;
            requestTimeOfExecution = 1;
            return;
        }
        HttpURLConnection connection = null;
        try {
            BlastLogger.info("NCBI Blast job: " + StringUtilities.join("", queryParts));
            // Only the address before '?' becomes the URL; everything after it, plus the other
            // parts, is sent as the POST body.
            String[] parts = queryParts.get(0).split("\\?");
            URL url = new URL(parts[0]);

            if (callback.isCanceled()) {
                throw new DocumentRetrievalCanceledException();
            }
            connection = openPostConnection(url, queryParts);
            parseResponse(connection);
            // A missing RTOE means the reply held no estimate. For isAvailable services the
            // results came back inline, so the job switches to skipResults; for other services
            // this is treated as a failure.
            if (requestTimeOfExecution == 0) {
                if(webServices.isAvailable()) {
                    skipResults = true;
                    return;
                }
                if (queryParts.get(0).contains("&INPUT_TYPE=accession")) {
                    throw new DatabaseServiceException("The accession you entered does not exist in the database you searched.", false);
                } else {
                    throw new DatabaseServiceException("Invalid response from NCBI server. This may be because the sequence you blasted was too long.", true);
                }
            }
            timeSubmitted = System.currentTimeMillis();
        } catch (MalformedURLException e) {
            throw new DatabaseServiceException("Geneious failed to construct request to NCBI", true);
        } catch (IOException e) {
            handleConnectionError(connection, e);
        }
    }

    /**
     * Time of the latest poll in milliseconds, or -1 before the first; getSecondsRemaining and the
     * throttle in isResultReady read it.
     */
    private long lastRequestTime = -1;

    /**
     * @return 0 meaning we have not done it recently, else the number of seconds until it makes sense to try it again.
     *         We do not check more frequently than 60 seconds from the last access.
     */
    private int secondsSinceLastRequest() {
        if (lastRequestTime == -1) {
            return 0;
        } else {
            long millisTillNextRequest = lastRequestTime + 60 * 1000 - System.currentTimeMillis();
            return millisTillNextRequest < 0 ? 0 : (int) (millisTillNextRequest / 1000);
        }
    }

    /**
     * Returns false without contacting the server while the 60-second throttle is active.
     * Otherwise it reads up to 500 lines of the results page, and the job counts as ready unless a
     * waiting line appears. Host lookup and SSL handshake errors return false so the caller
     * retries later, until more than ten such failures on this job make it throw.
     */
    public boolean isResultReady(int resultsWanted) throws DatabaseServiceException {
        if(skipResults) {
            return true;
        }
        boolean resultReady = false;

        if(secondsSinceLastRequest() > 0) {
            return false;
        }

        // Recorded before the request, so failed polls are throttled too.
        lastRequestTime = System.currentTimeMillis();

        BufferedReader reader = null;
        EsearchResponseStub testResponseStub = EsearchResponseStub.getInstance();

        try {
            URL espumaRequest = new URL(getResultsUrl(resultsWanted));

            // No URL connections should be being opened in the EDT
            assert(!EventQueue.isDispatchThread());

            reader = new BufferedReader(new InputStreamReader(openStreamWithRetry(espumaRequest)));
            String estimateLine = null;
            int line = 0;
            // If the stream ends, or 500 lines pass with no waiting line, the loop stops with the
            // flag false, which becomes "ready" after the inversion.
            while (line < 500 && !resultReady) {
                if ((estimateLine = reader.readLine()) == null) {
                    break;
                }
                if (waitingPattern.matcher(estimateLine).matches()) {
                    BlastLogger.info(estimateLine);
                    // marks the job as still waiting; inverted after the loop
                    resultReady = true;
                    // When a test stub can serve this address, the job is reported ready at once
                    // so the stub's data is used instead of waiting.
                    if(testResponseStub != null) {
                        if(testResponseStub.openStream(espumaRequest) != null) {
                            BlastLogger.info("Specified fake test results that will be returned instead of the real ");
                            return true;
                        }
                    }
                    break;
                }
                line++;
            }
            resultReady = !resultReady;

            // Once real results are ready, a stub that would have served this address is disabled.
            if(resultReady && testResponseStub != null && testResponseStub.openStream(espumaRequest) != null) {
                testResponseStub.setDisabled(true);
            }
        } catch(SSLHandshakeException|UnknownHostException e) {
            // retryCount is never reset, so the throw comes on the eleventh such failure over the
            // job's whole life.
            if(retryCount > 9) {
                throw new DatabaseServiceException(e, e.getMessage(), true);
            }
            BlastLogger.warning("Connection closed unexpectedly, trying again. Message: " + e.getMessage());
            e.printStackTrace();
            retryCount++;
            resultReady = false;
        }catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), true);
        } finally {
            GeneralUtilities.attemptClose(reader);
        }

        return resultReady;
    }

    /**
     * Scans the Put reply line by line. An "Error: " line or an error list item throws with the
     * server's text, and the RID and RTOE values are captured, the last match winning. During
     * tests the reply is copied to a temporary file and logged first.
     */
    private void parseResponse(HttpURLConnection connection) throws IOException, DatabaseServiceException {
	    InputStream inputStream = connection.getInputStream();
	    if(TestGeneious.isRunningTest()) {
		    File file = FileUtilities.createTempFile("blastJobResponse", null, true);
		    Files.copy(inputStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		    inputStream.close();
		    BlastLogger.info("Written blastJobResponse to file " + file);
		    inputStream = new FileInputStream(file);
	    }
	    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        int count = 0;
        while(true) {
            count++;
            // Non-release builds fail after 10000 lines, while release builds keep reading to the
            // end, unless the isAvailable break below stops earlier.
            if(count > 10000 && !G.isRelease()) {
                throw new IllegalStateException("Why are there so many lines? Should we parse them all? Previous versions never read more than 3000 lines so would miss any useful information after that");
            }
            if((line = reader.readLine()) == null) {
                break;
            }
            String errorText = "Error: ";
            int errorIndex = line.indexOf(errorText);
            if (errorIndex != -1) {
                String errorMessage = line.substring(errorIndex + errorText.length());
                if(errorMessage.contains("Protein FASTA provided for nucleotide sequence")) {
                    throw new DatabaseServiceException("<html><b>" + errorMessage.replace("Blast", "BLAST") + "</b><br /><br />NCBI BLAST may return this error when nucleotide sequences are highly ambiguous, if it cannot determine if the query is a protein or nucleotide sequence.</html>", false);
                } else {
                    throw new DatabaseServiceException(errorMessage, false);
                }
            }

            checkForErrorTag(line, reader);

            Matcher matcher = ridPattern.matcher(line);
            if (matcher.matches()) {
                requestId = matcher.group(1);
            }
            matcher = rtoePattern.matcher(line);
            if (matcher.matches()) {
                // A non-numeric RTOE throws NumberFormatException; the extra 5 seconds turns an
                // RTOE of 25 into 30.
                requestTimeOfExecution = Integer.parseInt(matcher.group(1)) + 5;
            }
            if(webServices.isAvailable() && (resultsTitlePattern.matcher(line).matches() || count == 10000)) {
                break;
            }
       }
    }

    /**
     * Lines that begin with "<!--" are ignored. On an error list item, this reads lines from the
     * same reader until one contains "</li>", strips the HTML and throws. For example, "<li
     * class="error">Bad" followed by "query</li>" gives "Bad\nquery" before stripping. If the
     * stream ends before the closing tag, the text gathered so far is used.
     */
    public static void checkForErrorTag(String line, BufferedReader reader) throws IOException, DatabaseServiceException {
        if(line.trim().startsWith("<!--")) {
            return;
        }
        // Allows any whitespace around "class" and "=", but the class value must be exactly
        // "error" in double quotes.
        Pattern responseErrorPattern = Pattern.compile("<li\\s+class\\s*=\\s*\"error\"\\s*>");
        Matcher responseMatcher = responseErrorPattern.matcher(line);
        if(responseMatcher.find()) {
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append(line.substring(responseMatcher.end())).append("\n");

            int endTagIndex = -1;
            String nextLine;
            while((nextLine = reader.readLine()) != null && (endTagIndex = nextLine.indexOf("</li>")) == -1) {
                errorMessage.append(nextLine).append("\n");
            }
            if(nextLine != null) {
                 errorMessage.append(nextLine.substring(0, endTagIndex));
            }

            throw new DatabaseServiceException(Utils.stripHtml(errorMessage.toString()), false);
        }
    }

    /**
     * Always throws. 502, other 5xx, 400 and other 4xx codes get fixed wording, and any other code
     * keeps the server's status message. A non-empty error body replaces all of that with its
     * extracted text. If reading the status itself fails, only the prefix remains unless the error
     * body has text.
     */
    private void handleConnectionError(HttpURLConnection connection, IOException e) throws DatabaseServiceException {
        String prefix = "Problem connecting to NCBI:\n\n";
        String message = prefix;
        try {
            int responseCode = connection.getResponseCode();
            String responseValue = connection.getResponseMessage();

            if (responseCode == 502) {
                responseValue = "Server returned " + responseCode + ", indicating that it is probably under load at the moment, and unable to process requests. Please try again later.";
            } else if (responseCode / 100 == 5) {
                responseValue = "Server encountered an error while trying to process your request (response code " + responseCode + ")";
            } else if (responseCode == 400) {
                responseValue = "Server returned " + responseCode + ", indicating that there was an error in the request sent by Geneious; " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + " with details of your search";
            } else if (responseCode / 100 == 4) {
                responseValue = "Server returned " + responseCode + ". ";
            }
            message = prefix + responseValue;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        InputStream errorResponse = connection.getErrorStream();
        if (errorResponse != null) {
            String serverResponse = "";
            try {
                serverResponse = StringUtilities.getTextFromInputStream(errorResponse, true).replace("\r\n", "\n");
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (serverResponse.length() > 0) {
                serverResponse = HtmlTextExtractor.extractText(serverResponse);
                message = prefix + serverResponse;
            }
        }
        e.printStackTrace();
        System.out.println(e.getMessage());
        BlastLogger.info("message =" + message);
        throw new DatabaseServiceException(e, message, true);
    }

    /**
     * Counts host lookup and SSL handshake failures across isResultReady calls for this job.
     */
    private long retryCount = 0;

    /**
     * Makes up to three attempts, pausing 5 seconds after each of the first two failures; the
     * third failure throws. The body is the parameters after '?' in the first part followed by
     * every other part, so a fresh job sends "params&CMD=Put&QUERY=%3E1%0D%0A..." and then the
     * suffix.
     */
    private HttpURLConnection openPostConnection(URL url, List<String> queryParts) throws DatabaseServiceException {
        int retries = 0;
        do {
            retries++;
            try {
                // No URL connections should be being opened in the EDT
                assert(!EventQueue.isDispatchThread());

                URLConnection c = NcbiServerDelay.openConnectionWithDelay(url);

                if (!(c instanceof HttpURLConnection)) {
                    throw new RuntimeException("Expected HttpURLConnection, found " + c.getClass().getSimpleName() + ". URL was: " + url);
                }

                HttpURLConnection connection = (HttpURLConnection) c;

                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches (false);
                connection.setConnectTimeout(60000);
                connection.setReadTimeout(60000);

                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                // The parameters of the first part, then each remaining part written separately
                writer.write(queryParts.get(0).split("\\?")[1]);
                for(int i = 1; i < queryParts.size(); i++) {
                    writer.write(queryParts.get(i));
                }
                writer.flush();
                writer.close();

                connection.connect();
                return connection;
            } catch (UnknownHostException e) {
                e.printStackTrace();
                if (retries < 3) {
                    BlastLogger.info("Wait and try again...");
                    ThreadUtilities.sleep(5000);
                } else {
                    throw new DatabaseServiceException("Could not connect to NCBI: \nCould not resolve hostname " + e.getMessage(), true);
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (retries < 3) {
                    BlastLogger.info("Wait and try again...");
                    ThreadUtilities.sleep(5000);
                } else {
                    throw new DatabaseServiceException("Could not connect to NCBI: " + e.getMessage(), true);
                }
            }
        } while (true);
    }

    /**
     * Tries up to ten times with no pause of its own, beyond whatever delay NcbiServerDelay
     * applies, and rethrows the tenth failure.
     */
    private static InputStream openStreamWithRetry(URL url) throws IOException {
        InputStream inputStream = null;
   		for(int i = 0; i < 10; i++) {
            try {
                URLConnection urlConnection = NcbiServerDelay.openConnectionWithDelay(url);
                inputStream = urlConnection.getInputStream();
                break;
            } catch(IOException e) {
                if(i == 9) {    // give up after the last attempt
                    throw e;
                }
            }
        }
        return inputStream;
    }

    /**
     * The rid and aborted elements are optional because getChildText returns null when they are
     * absent. The other elements must be present, or getChild returns null and getText fails.
     * Restored jobs have no webServices or listener, and lastRequestTime is -1.
     */
    public NcbiBlastJob(Element xml) {
        requestId = xml.getChildText(RID_KEY);
        queryParts = Collections.singletonList(xml.getChild(URL_STRING_KEY).getText());
        requestTimeOfExecution = Integer.valueOf(xml.getChild(REQUEST_TIME_KEY).getText());
        timeSubmitted = Long.valueOf(xml.getChild(TIME_SUBMITTED_KEY).getText());
        completed = Boolean.valueOf(xml.getChild(COMPLETED_KEY).getText());
        abortMessage = xml.getChildText(ABORTED_KEY);
        skipResults = Boolean.valueOf(xml.getChild(SKIPPED_RESULTS_KEY).getText());
    }

    /**
     * These element names are shared with toXML; renaming any of them stops previously saved jobs
     * from loading.
     */
    private static final String RID_KEY = "rid";
    private static final String URL_STRING_KEY = "urlString";
    private static final String REQUEST_TIME_KEY = "requestTimeOfExecution";
    private static final String TIME_SUBMITTED_KEY = "timeSubmitted";
    private static final String COMPLETED_KEY = "completed";
    private static final String ABORTED_KEY = "aborted";
    private static final String SKIPPED_RESULTS_KEY = "skippedResultsRequest";

    /**
     * The rid and aborted elements are written only when set. The joined parts encode every query
     * sequence into one string, which is the form the Element constructor reads back.
     */
    public Element toXML() {
        Element root = new Element("XMLSerialisableRootElement");
        if(requestId != null) {
            Element rid = new Element(RID_KEY).setText(requestId);
            root.addContent(rid);
        }
        Element urlString = new Element(URL_STRING_KEY).setText(StringUtilities.join("", queryParts));
        root.addContent(urlString);
        Element requestTimeOfExecution = new Element(REQUEST_TIME_KEY).setText(this.requestTimeOfExecution + "");
        root.addContent(requestTimeOfExecution);
        Element timeSubmitted = new Element(TIME_SUBMITTED_KEY).setText(this.timeSubmitted + "");
        root.addContent(timeSubmitted);
        Element completed = new Element(COMPLETED_KEY).setText(Boolean.toString(this.completed));
        root.addContent(completed);
        if(abortMessage != null) {
            root.addContent(new Element(ABORTED_KEY).setText(abortMessage));
        }
        Element skippedResultsRequest = new Element(SKIPPED_RESULTS_KEY).setText(Boolean.toString(this.skipResults));
        root.addContent(skippedResultsRequest);
        return root;
    }

    /**
     * Throws UnsupportedOperationException every time; a saved job can only be restored through
     * the Element constructor.
     */
    public void fromXML(Element root) throws XMLSerializationException {
        throw new UnsupportedOperationException("Use the constructor");
    }

    /**
     * lastRequestTime takes part, so polling a job changes what it equals. When either side holds
     * a one-element list, the joined strings are compared, so a restored job can equal a fresh one
     * with the same request.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NcbiBlastJob that = (NcbiBlastJob) o;

        if (completed != that.completed) return false;
        if (lastRequestTime != that.lastRequestTime) return false;
        if (requestTimeOfExecution != that.requestTimeOfExecution) return false;
        if (skipResults != that.skipResults) return false;
        if (timeSubmitted != that.timeSubmitted) return false;
        if (abortMessage != null ? !abortMessage.equals(that.abortMessage) : that.abortMessage != null) return false;
        if (requestId != null ? !requestId.equals(that.requestId) : that.requestId != null) return false;
        if(queryParts.size() == 1 || that.queryParts.size() == 1) {
            return StringUtilities.join("", queryParts).equals(StringUtilities.join("", that.queryParts));
        }
        return queryParts.equals(that.queryParts);
    }

    @Override
    public int hashCode() {
        // Combines requestId, queryParts, the timing fields, the flags and abortMessage, including
        // lastRequestTime, so polling changes the hash as well.
        int result = requestId != null ? requestId.hashCode() : 0;
        result = 31 * result + queryParts.hashCode();
        result = 31 * result + requestTimeOfExecution;
        result = 31 * result + (int)(timeSubmitted ^ (timeSubmitted >>> 32));
        result = 31 * result + (completed ? 1 : 0);
        result = 31 * result + (abortMessage != null ? abortMessage.hashCode() : 0);
        result = 31 * result + (skipResults ? 1 : 0);
        result = 31 * result + (int)(lastRequestTime ^ (lastRequestTime >>> 32));
        return result;
    }
}
