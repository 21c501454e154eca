/*
 * Drives one remote BLAST search: it builds the submission URL, submits it, polls for completion
 * and builds the URL to fetch results. A job is either built from a query, which only composes the
 * Put URL, or restored from saved state. retrieve sends the Put request and parses the RID and
 * RTOE from the reply, or switches to direct-URL mode at a non-default location that gives no
 * estimate. Callers then use secondsRemaining and isResultReady to wait, and getResultsUrl to
 * fetch XML results. Error pages and HTTP failures become DatabaseServiceException, and network
 * opens are retried.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.common.ErrorReporting;
import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.HtmlToText;
import com.nordedex.utilities.HtmlErrorFormatter;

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
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.BlastLog;
import unnamed.Config;

class BlastJob {
    /**
     * When true, retrieve makes no request and sets rid to testRid instead.
     */
    private static boolean testMode = false;
    private static String testRid = "1160018580-27274-120970885238.BLASTQ2";

    /**
     * Stays null until a response line matches ridPattern.
     */
    private String rid = null;
    private String url;
    /**
     * Seconds until the result is expected; 0 means no estimate, which secondsRemaining reports as
     * Integer.MAX_VALUE.
     */
    private int rtoe = 0;
    /**
     * Epoch milliseconds of the successful submission; -1 until retrieve records it.
     */
    private long lastRequestTime = -1L;
    private boolean complete;
    private boolean expired = false;
    /**
     * Both patterns must match a whole line with at least one character before the key, capturing
     * everything after "= ".
     */
    private static final Pattern ridPattern = Pattern.compile(".+RID = (.+)");
    private static final Pattern rtoePattern = Pattern.compile(".+RTOE = (.+)");
    /**
     * When true, results are read from the submission URL itself and no polling is done.
     */
    private boolean directUrl = false;


    public BlastJob(String query, Map<String, String> params, String database, String program, int maxHits) throws DatabaseServiceException {
        submitQuery(query, params, database, program, maxHits);
    }

    /**
     * Restores a saved job; remainingSeconds is stored as rtoe unchanged, without the doubling
     * retrieve applies.
     */
    public BlastJob(String rid, String url, int remainingSeconds, long lastRequestTime, boolean complete, boolean directUrl) {
        this.rid = rid;
        this.url = url;
        this.rtoe = remainingSeconds;
        this.lastRequestTime = lastRequestTime;
        this.complete = complete;
        this.directUrl = directUrl;
    }

    String getRid() {return rid;}

    String getUrl() {
        return url;
    }

    int getRtoe() {
        return rtoe;
    }

    long getLastRequestTime() {
        return lastRequestTime;
    }

    boolean getDirectUrl() {
        return directUrl;
    }

    int secondsRemaining() {
        if (directUrl) {return 0;}
        if (rtoe == 0) {
            return Integer.MAX_VALUE;
        }
        // With rtoe 30 and 12 s elapsed since lastRequestTime: (30000 - 12000) / 1000 = 18; once
        // the deadline passes the result is negative and 0 is returned.
        long remaining = (lastRequestTime + rtoe * 1000 - System.currentTimeMillis()) / 1000;
        if (remaining > 0) {
            return (int)remaining;
        }
        return 0;
    }

    boolean getExpired() {
        return this.expired;
    }

    void markExpired() {
        this.expired = true;
    }

    boolean getComplete() {
        return complete;
    }

    void markComplete() {
        complete = true;
    }

    /**
     * Also used by retrieve to recognise an accession query from its URL.
     */
    private static String accessionQuerySuffix = "&INPUT_TYPE=accession";
    /**
     * Only composes the Put URL; nothing is sent. Null or empty parameter values are skipped,
     * values are UTF-8 URL-encoded, and a value that fails to encode is reported and dropped.
     */
    private void submitQuery(String query, Map<String, String> blastParams, String database, String program, int maxHits) throws DatabaseServiceException {
        url = getBaseUrl() +
                "?CMD=Put" +
                buildQueryParam(query) +
                "&DATABASE=" + database +
                "&PROGRAM=" + program;
        url += "&HITLIST_SIZE=" + maxHits;
        for(Map.Entry<String, String> param : blastParams.entrySet()) {
            String key = param.getKey();
            String value = param.getValue();
            if (value == null || value.equals("")) {
                continue;
            }
            try {
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                ErrorReporting.report("Blast query error", e);
                continue;
            }
            if (!isDefaultLocation()) {
                if (key.equals("GENETIC_CODE")) {
                    // Parentheses are added after encoding, so a value "1" is sent as "(1)" to
                    // non-default locations.
                    value = "(" + value + ")";
                }
            }
            url += "&" + key + "=" + value;
        }
        BlastLog.log(url);
    }


    //True when the configured blast location is the default one
    private static boolean isDefaultLocation() {
        return NcbiBlastServices.getBlastLocation().equals(NcbiBlastServices.getDefaultBlastLocation());
    }

    /**
     * The scheme check ignores case; the location is joined directly to the script name, so it has
     * to end with its own separator.
     */
    private static String getBaseUrl() throws DatabaseServiceException {
        String location = NcbiBlastServices.getBlastLocation();
        if(!location.toLowerCase().startsWith("http://") && !location.toLowerCase().startsWith("https://")) {
            throw new DatabaseServiceException("You blast location is not an http address.  The blast location needs to point to an installation of wwwblast.\nYou can change this setting from Tools->Add/Remove Databases->Set Up Search Services", false);
        }
        String result;
        if(isDefaultLocation()) {
            result = location + "Blast.cgi";
        } else {
            result = location + "blast.cgi";
        }
        return result;
    }

    /**
     * Accession queries are sent unchanged with the accession input type; other queries have every
     * space character removed, e.g. "ACG T" becomes "ACGT".
     */
    private String buildQueryParam(String query) {
        String queryParam;
        if(NcbiHitService.isAccession(query)) {
            queryParam = "&QUERY=" + query + accessionQuerySuffix;
        } else {
            Matcher m = Pattern.compile(" ").matcher(query);
            m.matches();
            query = m.replaceAll("");
            queryParam = "&QUERY=" + query;
        }
        return queryParam;
    }

    /**
     * In direct mode the submission URL is reused with a description count and alignment view
     * added; otherwise a Get request asks for XML with numHits alignments and descriptions.
     */
    public String getResultsUrl(int numHits) throws DatabaseServiceException {
        String url;
        if (directUrl) {
            url = this.url + "&DESCRIPTIONS=" + numHits + "&ALIGNMENT_VIEW=7";
        }
        else {
            url = getBaseUrl() +
                "?CMD=Get" +
                "&RID=" + getRid() +
                "&FORMAT_TYPE=XML" +
                "&ALIGNMENTS=" + numHits +
                "&DESCRIPTIONS=" + numHits;
        }
        BlastLog.log(url);
        return url;
    }

    /**
     * Submits the blast job and reads its request id and estimated time to completion from the response.
     * Custom blast locations that give no estimate have their results read directly from the submission URL.
     * @param callback
     * @throws DatabaseServiceException
     */
    public void retrieve(RetrieveCallback callback) throws DatabaseServiceException {
        if (testMode) {
            BlastLog.warn("ignoring blast request and generating test result to avoid waiting");
            rid = testRid;
            return;
        }
        HttpURLConnection connection = null;
        try
        {
            URL u = new URL(url);
            // Cancellation is checked once, before any connection is opened.
            if(callback.isCanceled()){throw new DocumentRetrievalCanceledException();}
            // This connection is kept for handleConnectionError; the response body is read
            // separately by parseResponse.
            connection = openConnectionWithRetry(u);
            String message = parseResponse(u);

            // rtoe is still 0 when the response had no RTOE line.
            if(rtoe == 0)
            {
                String defaultLocation = NcbiBlastServices.getBlastLocation();
                String customLocation = Config.getInstance().getValue("DEFAULT_BLAST_LOCATION");
                // A location differing from the configured DEFAULT_BLAST_LOCATION is treated as
                // custom, and its results are read from the submission URL.
                boolean useResultsUrl = !defaultLocation.equals(customLocation);
                if (useResultsUrl)
                {
                    directUrl = true;
                    return;
                }
                else
                {
                    boolean invalidResponse = false;
                    if (url.contains(accessionQuerySuffix)) {
                        message = "The accession you entered does not exist in the database you searched.";
                    }
                    // parseResponse returns null whenever it does not throw, so a non-accession
                    // query always gets this message.
                    if(message == null)
                    {
                        invalidResponse = true;
                        message = "Invalid response from NCBI server. This may be because the sequence you blasted was too long.";
                    }
                    throw new DatabaseServiceException(message, invalidResponse);
                }
            }
            else
            {
                // Doubled before timing starts: an RTOE of 15 makes secondsRemaining count down 30
                // seconds from lastRequestTime.
                rtoe *= 2;
                lastRequestTime = System.currentTimeMillis();
            }

        } catch (MalformedURLException e) {
            throw new DatabaseServiceException("Geneious failed to construct request to NCBI", true);
        } catch (IOException e) {
            // handleConnectionError always throws, so control never continues after an IO failure.
            handleConnectionError(connection, e);
        }
    }

    /**
     * Reads at most 500 lines of the Get response; a line containing "automatically updated" means
     * the search is still running, while reaching the end of the stream or the line limit counts
     * as ready.
     */
    boolean isResultReady(int maxHits) throws DatabaseServiceException {
        if(directUrl)
        {
            return true;
        }
        BufferedReader reader;
        boolean stillRunning = false;
        try {
            URL u = new URL(getResultsUrl(maxHits));

            assert !EventQueue.isDispatchThread();
            URLConnection connection = u.openConnection();
            connection.connect();

            InputStream stream = openStreamWithRetry(u);
            reader = new BufferedReader(new InputStreamReader(stream));
            for (int i = 0; i < 500; i++) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                if (line.contains("automatically updated")) {
                    stillRunning = true;
                    break;
                }
            }
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), true);
        }
        return !stillRunning;
    }

    /**
     * Scans at most 3000 lines; an "Error: " line or an HTML error item aborts with an exception,
     * and later RID or RTOE lines overwrite earlier ones.
     */
    private String parseResponse(URL u) throws IOException, DatabaseServiceException {
        String message = null;
        BufferedReader reader;
        InputStream stream = openStreamWithRetry(u);
        reader = new BufferedReader(new InputStreamReader(stream));
        for(int i = 0; i < 3000; i++)
        {
            String line = reader.readLine();
            if(line == null) {break;}

            String preMessage = "Error: ";
            int index = line.indexOf(preMessage);
            if(index != -1)
            {
                message = line.substring(index + preMessage.length());
                throw new DatabaseServiceException(message, false);
            }

            checkForErrorItem(line, reader);

            Matcher m = ridPattern.matcher(line);
            if(m.matches())
            {
                rid = m.group(1);
            }

            m = rtoePattern.matcher(line);
            if(m.matches())
            {
                rtoe = Integer.parseInt(m.group(1));
            }
        }
        return message;
    }

    /**
     * Lines starting an HTML comment are skipped. On an error list item, the text after the tag
     * and the following lines up to the one holding "</li>" are gathered, converted from HTML to
     * text and thrown; these lines are consumed from the caller's reader.
     */
    static void checkForErrorItem(String line, BufferedReader reader) throws IOException, DatabaseServiceException {
        if(line.trim().startsWith("<!--"))
        {
            return;
        }
        Matcher m = Pattern.compile("<li\\s+class\\s*=\\s*\"error\"\\s*>").matcher(line);
        if(m.find())
        {
            StringBuilder sb = new StringBuilder();
            sb.append(line.substring(m.end())).append("\n");
            int lastBracket = -1;
            while((line = reader.readLine()) != null && (lastBracket = line.indexOf("</li>")) == -1)
            {
                sb.append(line).append("\n");
            }
            if(line != null)
            {
                sb.append(line.substring(0, lastBracket));
            }
            throw new DatabaseServiceException(HtmlToText.convert(sb.toString()), false);
        }
    }

    /**
     * Always throws. A "Request-URI Too Large" response message becomes UriTooLongException;
     * otherwise the message is the prefix plus the response message, replaced by the formatted
     * error body when that body is non-empty.
     */
    private void handleConnectionError(HttpURLConnection connection, IOException e) throws DatabaseServiceException {
        String prefix = "Problem connecting to NCBI:\n\n";
        String message = prefix;
        try {
            String responseMessage = connection.getResponseMessage();
            if("Request-URI Too Large".equals(responseMessage))
            {
                throw UriTooLongException.forSingleSequence();
            }
            message += responseMessage;
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        InputStream is = connection.getErrorStream();
        if(is != null)
        {
            String errorMessage = "";
            try {
                errorMessage = StringUtilities.getTextFromInputStream(is, true).replace("\r\n", "\n");
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            if(errorMessage.length() > 0) {
                errorMessage = HtmlErrorFormatter.format(errorMessage);
                message = prefix + errorMessage;
            }
        }
        e.printStackTrace();
        System.out.println(e.getMessage());
        BlastLog.log("message =" + message);

        throw new DatabaseServiceException(e, message, true);
    }

    /**
     * Up to 3 attempts with a 5-second sleep after each of the first two failures; the third
     * failure throws, naming the host when it could not be resolved. A non-HTTP connection fails
     * at once without retry.
     */
    private HttpURLConnection openConnectionWithRetry(URL u) throws DatabaseServiceException {
        int attempts = 0;
        while(true)
        {
            attempts++;
            try {
                assert !EventQueue.isDispatchThread();
                URLConnection connection = u.openConnection();
                if(!(connection instanceof HttpURLConnection))
                {
                    throw new RuntimeException("Expected HttpURLConnection, found " +
                            connection.getClass().getSimpleName() + ". URL was: " + u);
                }
                connection.connect();
                return (HttpURLConnection)connection;
            } catch(java.net.UnknownHostException e)
            {
                e.printStackTrace();
                if(attempts < 3)
                {
                    BlastLog.log("Wait and try again...");
                    ThreadUtilities.sleep(5 * 1000);
                }
                else
                {
                    throw new DatabaseServiceException("Could not connect to NCBI: \n" +
                            "Could not resolve hostname " + e.getMessage(), true);
                }
            } catch(IOException e)
            {
                e.printStackTrace();
                if(attempts < 3)
                {
                    BlastLog.log("Wait and try again...");
                    ThreadUtilities.sleep(5 * 1000);
                }
                else
                {
                    throw new DatabaseServiceException("Could not connect to NCBI: " + e.getMessage(), true);
                }
            }
        }
    }

    /**
     * Up to 10 attempts with no delay; the tenth failure rethrows its IOException, so a returned
     * stream is never null.
     */
    private InputStream openStreamWithRetry(URL u) throws IOException {
        InputStream is = null;
        for(int i = 0; i < 10; i++)
        {
            try {
            is = u.openStream();
            break;
            } catch(IOException e)
            {
                if(i == 9)   {
                    throw e;
                }
            }
        }
        return is;
    }
}
