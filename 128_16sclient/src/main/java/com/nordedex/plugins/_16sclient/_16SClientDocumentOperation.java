/*
 * Sends the selected nucleotide sequences to a remote 16S web service and returns the service's
 * HTML results as one new document. performOperation asks once for agreement to the terms, then
 * runAnalysis does one of two things: it submits a new job (allocate a job id, export FASTA, gzip,
 * check size, upload on a background thread), or it resumes a saved job id. It stores that job id
 * as resumable state, polls the job status every ten seconds until the job finishes, and then
 * fetches the results. Every HTTP request goes through executeRequest, and checkResponse turns
 * status codes into exceptions that performOperation rewrites as user-facing errors.
 */
package com.nordedex.plugins._16sclient;

import com.nordedex.geneious.common.f;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nullable;

import jebl.util.Cancelable;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.jdom.Element;

import unnamed.PluginLog;
import unnamed.ServerSettings;

public class _16SClientDocumentOperation extends DocumentOperation {
    public static final String toolName = "16S Biodiversity Tool";

    /**
     * Pause between status requests in pollJobStatus; the thread sleeps this long after each poll,
     * whether that poll succeeded or not.
     */
    private static final int statusPollMillis = 10000;
    /**
     * Appended to the whole path, so a temp file named a.fasta is compressed to a.fasta.gz in the
     * same directory.
     */
    private static final String gzipSuffix = ".gz";
    /**
     * Read chunk size in gzipFile; progress and the percentage message are updated once per chunk.
     */
    private static final int bufferSize = 1024;

    /**
     * Button labels are also the values compared against the dialog's return, so the label text
     * and the comparison must stay in step.
     */
    private static final String proceedButton = "Proceed";
    private static final String cancelButton = "Cancel";

    private static Icons icon = IconUtilities.getIconsFromJar(_16SClientDocumentOperation.class, "icon_24.png");

    /**
     * Per-user node keyed on this class's package, so the stored agreement survives restarts and
     * is shared by every instance of the operation.
     */
    private final Preferences preferences = Preferences.userNodeForPackage(_16SClientDocumentOperation.class);

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Placed in the Tools main menu at sort position 0.27 and marked pro-only.
        return new GeneiousActionOptions("16S Biodiversity...", _16SClientPlugin.getActionDescription(), icon).setMainMenuLocation(
                GeneiousActionOptions.MainMenu.Tools, 0.27).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Select any number of 16S rRNA nucleotide sequences to analyze prokaryotic diversity";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequences with no upper bound; size limits are enforced
        // later against the compressed upload.
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)};
    }

    public Options getOptions(final AnnotatedPluginDocument... documents)throws DocumentOperationException {

        return new _16SClientOptions(documents);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // Calls getOptions with an empty varargs array, so the general options are built with no
        // documents.
        return getOptions();
    }


    private static final String agreedKey = "hasAgreedToAgreements";

    // Returns true if agreed
    private boolean ensureAgreement() throws DocumentOperationException {
        // Once the flag has been stored as true, the dialog is never shown again for this user.
        if(preferences.getBoolean(agreedKey, false)) {
            return true;
        }

        // A script has no one to answer a dialog, so it fails with instructions instead of
        // blocking.
        if(PluginUtilities.isRunningFromScript()) {
            throw new DocumentOperationException(
                    "Before 16S Biodiversity Tool can be used from a script or workflow, it must"
                            + " be run once from the menu so you can agree to the terms of use.");
        }

        String questionText = "<html><b>16S Biodiversity Tool is subject to the Examplesoft Web Applications"
        + " Terms of Service and Privacy Policy</b>.<br><br>By clicking \"Proceed\" below, you"
        + " certify that you have read and agree to the Examplesoft Web Applications <a href=\""
        + _16SClientOptions.TERMS_OF_SERVICE_URL + "\">Terms of Service</a> and <a href=\""
        + _16SClientOptions.PRIVACY_POLICY_URL + "\">Privacy Policy</a>.";

        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] {proceedButton, cancelButton}, "Agreement to Terms", null, Dialogs.DialogIcon.INFORMATION);
        // Cancel is the default, so pressing Enter or dismissing the dialog does not count as
        // agreement.
        options.setDefaultButton(cancelButton);
        // Any return other than the exact Proceed label, including a closed dialog, gives false.
        boolean result = proceedButton.equals(Dialogs.showDialog(
                options, questionText
        ));
        if(result) {
            // Only a positive answer is persisted; declining leaves the flag unset, so the
            // question is asked again on the next run.
            preferences.putBoolean(agreedKey, true);
        }

        return result;
    }

    private static final String geneiousVersionHeader = "geneious_version";

    /**
     * Returns the written file. In case the GZIP operation fails, the fasta file is returned as it is.
     *
     * @param  file The fasta file. The compressed file has a path with suffix {@code gz}.
     * @param  progressListener to monitor the compression process.
     * @return the gzip file if compression succeeds, otherwise return the fasta file.
     */
    private static File gzipFile(File file, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        FileInputStream fi = null;
        BufferedOutputStream bo = null;
        GZIPOutputStream go = null;
        // Output path is derived before any I/O, so the method knows the .gz name even if opening
        // the input fails.
        File gzFile = new File(file.getPath() + gzipSuffix);

        try {
            fi = new FileInputStream(file);
            bo = new BufferedOutputStream(new FileOutputStream(gzFile));
            go = new GZIPOutputStream(bo);

            byte[] buffer = new byte[bufferSize];
            long fileLength = file.length();
            long totalBytesRead = 0;
            int n;

            // Worked example: a 3000-byte file reports 1024/3000 ≈ 0.34, shown as "34%", after the
            // first chunk. An empty file makes read return -1 at once, so the division by its zero
            // length is never reached.
            while ((n = fi.read(buffer, 0, bufferSize)) != -1) {
                go.write(buffer, 0, n);
                totalBytesRead += n;
                double progress = (double)totalBytesRead / fileLength;
                // setProgress returning true means the user canceled; the exception leaves through
                // the finally block, so the streams are still closed.
                if(progressListener.setProgress(progress)) {
                    throw new DocumentOperationException.Canceled();
                }
                progressListener.setMessage(((int)(progress * 100)) + "%");
            }

            // finish writes the gzip trailer; without it the uploaded archive would be truncated.
            go.finish();
            go.flush();
            bo.flush();

            return gzFile;
        } catch (IOException e) {
            PluginLog.info("Can not compress file of " + file.getPath() + " since " + e.getMessage());
            return file;
        } finally {
            try {
                if(fi != null) {
                    fi.close();
                }
                if(bo != null) {
                    bo.close();
                }
                if(go != null) {
                    go.close();
                }
            } catch (IOException ignore) {}
        }
    }

    @Nullable
    private static ErrorInformation readErrorInformation(HttpResponse response) {
        ObjectMapper objectMapper = new ObjectMapper();
        StringBuilder result = new StringBuilder();
        InputStream content;
        try {
            content = response.getEntity().getContent();
        } catch (IOException e) {
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(content));
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
        } catch (IOException e) {
            return null;
        } finally {
            // Closing the reader also closes the underlying content stream; when the reader was
            // never created, the raw stream is closed directly.
            if(reader != null) {
                GeneralUtilities.attemptClose(reader);
            } else {
                GeneralUtilities.attemptClose(content);
            }

        }

        try {
            return objectMapper.readValue(result.toString(), ErrorInformation.class);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Marks failures in talking to the server, so performOperation can tell them apart from plain
     * IOExceptions raised by local file work.
     */
    static class ServerCommunicationIOException extends IOException {

        private ServerCommunicationIOException(String message) {
            super(message);
        }

        private ServerCommunicationIOException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Keeps the HTTP status and an optional server text; for example, code 503 with text "Service
     * Unavailable" gives the message "503 Service Unavailable".
     */
    static class NonOkResponseCodeException extends ServerCommunicationIOException {
        public final int responseCode;
        @Nullable
        public final String messageFromServer;
        private NonOkResponseCodeException(int responseCode, @Nullable String messageFromServer) {
            super(responseCode + (messageFromServer == null ? "" : " " + messageFromServer));
            this.responseCode = responseCode;
            this.messageFromServer = messageFromServer;
        }
    }

    /**
     * The subtype whose message performOperation shows as the error title, so its text should be
     * readable by the user.
     */
    static class NonOkResponseCodeWithMessageException extends NonOkResponseCodeException {
        NonOkResponseCodeWithMessageException(int responseCode, String messageFromServer) {
            super(responseCode, messageFromServer);
        }
    }

    /**
     * The background upload thread reports its outcome only through these methods. getCancelable
     * supplies the listener that ProgressHttpEntity consults while it streams.
     */
    private interface UploadCallback {
        void onResponse(HttpResponse response);
        void onIOException(IOException e);
        void onProtocolException(ClientProtocolException e);

        Cancelable getCancelable();
    }

    /**
     * Starting happens in the constructor. The caller keeps the task only to poll how many bytes
     * the wrapped entity has sent so far.
     */
    private class UploadTask {

        private final ProgressHttpEntity entity;

        private UploadTask(ProgressHttpEntity entity, final HttpPost post, final UploadCallback callback) {
            this.entity = entity;

            // The thread is never joined; uploadData learns the outcome only from the references
            // the callback fills.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.onResponse(executeRequest(post));
                    } catch (ClientProtocolException e) {
                        callback.onProtocolException(e);
                    } catch (IOException e) {
                        callback.onIOException(e);
                    }
                }
            }).start();
        }

        public double getProgress() {
            return entity.getProgress();
        }
    }

    /**
     * Builds a new client for each call. HttpClientConfigurer may place a context in the
     * reference; if it leaves the reference null, the overload without a context is used.
     */
    HttpResponse executeRequest(HttpRequestBase request) throws IOException {
        HttpClientBuilder clientBuilder = HttpClientBuilder.create();

        AtomicReference<HttpContext> context = new AtomicReference<>();
        HttpClientConfigurer.configure(clientBuilder, context);


        HttpClient httpclient = clientBuilder.build();
        // Adding the header here means every request, including status polls and cancels, carries
        // the running application version.
        addVersionHeader(request);
        HttpResponse response;
        if(context.get() == null) {
            response = httpclient.execute(request);
        } else {
            response = httpclient.execute(request, context.get());
        }

        return response;
    }

    void addVersionHeader(HttpRequestBase request) {
        request.setHeader(new BasicHeader(geneiousVersionHeader, Geneious.getVersion()));
    }

    /**
     * Only status 200 passes. A 4xx code (404/100 == 4) takes the detailed branch; any other code,
     * such as 201 or 500, throws NonOkResponseCodeException with the reason phrase.
     */
    private static void checkResponse(HttpResponse response, String baseUrl, String webMethod) throws NonOkResponseCodeException {
        StatusLine statusLine = response.getStatusLine();
        int responseCode = statusLine.getStatusCode();
        if((responseCode / 100) == 4) {
            ErrorInformation errorInformation = null;
            // The body is parsed only when it is not declared empty and is declared JSON; a length
            // of -1 (unknown) still counts as non-empty.
            if(response.getEntity().getContentLength() != 0 && response.getEntity().getContentType().getValue().contains("application/json")) {
                errorInformation = readErrorInformation(response);

                // The server claimed to send JSON but it could not be read, so the user gets a
                // generic note instead of the server's text.
                if(errorInformation == null) {
                    throw new NonOkResponseCodeWithMessageException(responseCode, "However, there was an error reading the error message from the server");
                }
            }

            if(errorInformation == null) {
                // A 404 without a JSON body is thrown as an unchecked exception naming the base
                // URL and method, so performOperation's checked handlers do not rewrite it.
                if(responseCode == 404) {
                    throw new RuntimeException("404 thrown - base url was " + baseUrl + " and web method was " + webMethod);
                }
                throw new NonOkResponseCodeWithMessageException(responseCode, statusLine.getReasonPhrase());
            }

            // The server's own flag decides the outcome: user-caused errors go to the user with
            // the server message, and others become unchecked exceptions.
            if(errorInformation.getIsUserAtFault()) {
                throw new NonOkResponseCodeWithMessageException(responseCode, errorInformation.getMessage());
            } else {
                throw new RuntimeException("Error in how we communicated with the 16S webserver: " + errorInformation.getMessage());
            }
        } else if(responseCode != HttpStatus.SC_OK) {
            throw new NonOkResponseCodeException(responseCode, statusLine.getReasonPhrase());
        }
    }

    private static DocumentOperationException toDocumentException(String title, String description, Throwable e) {
        // Example: title "Job failed" with description "x" gives <html><b>Job
        // failed</b><br/><br/>x</html>; an empty description leaves only the bold title and
        // breaks.
        return new DocumentOperationException("<html><b>" + title + "</b><br/><br/>" + description + "</html>", e);
    }

    public static final String geneiousVersion = "geneious_version";

    @Override
    public void performOperation(
            AnnotatedPluginDocument[] documents,
            ProgressListener progressListener,
            Options options,
            SequenceSelection selection,
            OperationCallback callback
    ) throws DocumentOperationException {

        // Assumes the options object came from getOptions, since the framework passes back what
        // this operation created.
        _16SClientOptions optionsInstance = (_16SClientOptions) options;

        _16SResumableState resumableState;
        try {
            // A non-null state means an earlier run already submitted a job. XMLSerializer
            // rebuilds it through the Element constructor, because fromXML is unsupported.
            resumableState = callback.getResumableState() == null ? null : (_16SResumableState) XMLSerializer.classFromXML(callback.getResumableState());
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }

        // Resumed runs and test runs skip the agreement dialog; declining it ends the operation as
        // a cancellation, not an error.
        if(resumableState == null && !TestGeneious.isRunningTest()) {
            if (!ensureAgreement()) {
                throw new DocumentOperationException.Canceled();
            }
        }

        try {
            List<AnnotatedPluginDocument> results = runAnalysis(documents, progressListener, resumableState, callback, optionsInstance);
            for (AnnotatedPluginDocument result : results) {
                callback.addDocument(result, false, ProgressListener.EMPTY);
            }
        } catch (ServerCommunicationIOException e) {
            // Subclasses are caught before their parents: the message-bearing response exception
            // first, then other server I/O, then local I/O. Reordering them would let a broader
            // handler hide a narrower one.
            if (e instanceof NonOkResponseCodeWithMessageException) {
                NonOkResponseCodeWithMessageException ex = (NonOkResponseCodeWithMessageException) e;
                throw toDocumentException(ex.messageFromServer, "", e);
            } else {
                throw toDocumentException("There was an error communicating with the Geneious 16S Webserver.", e.getMessage(), e);
            }
        } catch (IOException e) {
            throw toDocumentException("An error occurred when Geneious was processing files", e.getMessage(), e);
        } catch (ServerJobCanceledException e) {
            throw toDocumentException("Job was canceled externally", "The job was canceled externally. This may have been done by the server administrator. Please try again later.", e);
        } catch (ServerJobFailedException e) {
            throw toDocumentException("Job failed", "The job failed with message: " + e.getMessage(), e);
        } catch (ServerJobException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Holds only the job id; this is all a resumed run needs, since the job has already been
     * uploaded and it only polls and fetches.
     */
    private static class _16SResumableState implements XMLSerializable {
        private static final int serialVersion = 1;
        private String jobId;

        public _16SResumableState(String jobId) {
            this.jobId = jobId;
        }

        public _16SResumableState(Element xml) {
            // A missing jobId element gives null, which runAnalysis rejects with
            // IllegalStateException.
            jobId = xml.getChildText("jobId");
        }

        public String getJobId() {
            return jobId;
        }

        public Element toXML() {
            Element root = new Element("XMLSerialisableRootElement");
            root.addContent(new Element("jobId").setText(jobId));
            root.addContent(new Element("serialVersion").setText(String.valueOf(serialVersion)));
            return root;
        }

        public void fromXML(Element element) throws XMLSerializationException {
            // Deserialization must go through the Element constructor.
            throw new UnsupportedOperationException("Use the constructor");
        }
    }

    private List<AnnotatedPluginDocument> runAnalysis(AnnotatedPluginDocument[] documents, ProgressListener progressListener, @Nullable _16SResumableState resumableState, OperationCallback callback, _16SClientOptions opts) throws IOException, ServerJobException, DocumentOperationException {
        // Splits progress 40/60: the first share covers submission and the second covers
        // server-side processing.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 40, 60);
        // The first subtask is begun even when resuming, so the beginSubtask call in pollJobStatus
        // always lands on the 60% share.
        compositeProgressListener.beginSubtask();

        String jobId;
        if(resumableState == null) {
            jobId = submitJob(documents, compositeProgressListener, opts);
        } else {
            jobId = resumableState.getJobId();
            if(jobId == null) {
                throw new IllegalStateException("Job id from resumable state was null.");
            }
        }

        // The job id is saved before polling, so an interrupted run can resume by polling the same
        // job instead of uploading again.
        callback.setResumableState(XMLSerializer.classToXML("x", new _16SResumableState(jobId)));

        String apiUrlBase = getServiceUrl(opts);
        // Checked against the caller's listener, so a cancel made during submission reaches the
        // server before polling starts.
        checkCanceled(apiUrlBase, jobId, progressListener);

        pollJobStatus(apiUrlBase, jobId, compositeProgressListener);
        String results = getResults(apiUrlBase, jobId);
        // The results text is wrapped as an HTML document, named with the user's description from
        // the options.
        AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(new HtmlDocument(results));
        doc.setName(opts.getDescription());
        doc.setFieldValue(DocumentField.DESCRIPTION_FIELD, "16s Analysis Results");

        return Collections.singletonList(doc);
    }

    private JobStatus getJobStatus(String apiUrlBase, String jobId) throws IOException {
        // Status requests carry Cache-Control max-age=9, and the JSON body is mapped onto
        // JobStatus.
        return new ObjectMapper().readValue(sendGet(apiUrlBase, "status", jobId, 9), JobStatus.class);
    }

    private String getResults(String apiUrlBase, String jobId) throws IOException {
        return getResponseText(apiUrlBase, "results/links", jobId);
    }

    private String getResponseText(String apiUrlBase, String webMethod, String jobId) throws IOException {
        // A negative maxAge means sendGet adds no Cache-Control header.
        return sendGet(apiUrlBase, webMethod, jobId, -1);
    }

    private String sendGet(String apiUrlBase, String webMethod, String jobId, int maxAge) throws IOException {
        URI uri;
        try {
            // The path is base/method/jobId; for example, method status and job 42 give a path
            // ending in /status/42.
            uri = new URI(apiUrlBase + "/" + webMethod + "/" + jobId);
        } catch (URISyntaxException e) {
            // A malformed URI is rethrown unchecked instead of as an IOException.
            throw new RuntimeException(e);

        }
        HttpGet httpGet = new HttpGet(uri);
        if(maxAge >= 0) {
            httpGet.setHeader(new BasicHeader("Cache-Control", "max-age=" + maxAge));
        }
        HttpResponse response = executeRequest(httpGet);
        // Non-200 responses throw before the body is read, so error pages never come back as
        // result text.
        checkResponse(response, apiUrlBase, webMethod);
        return EntityUtils.toString(response.getEntity());
    }

    private String submitJob(AnnotatedPluginDocument[] documents, ProgressListener progress, final _16SClientOptions opts) throws IOException, DocumentOperationException {
        // Weights 1, 19, 10 and 70 cover job allocation, FASTA export, compression and upload;
        // they sum to 100 within submission's 40% share.
        final CompositeProgressListener overallProgress = new CompositeProgressListener(progress, 1, 19, 10, 70);

        final String serviceUrl = getServiceUrl(opts);
        overallProgress.beginSubtask("Request job allocation from server");
        // The job id is obtained before any local work, so every later failure below can ask the
        // server to cancel it.
        final String jobId = requestJobId(serviceUrl, opts, overallProgress);


        try {
            overallProgress.beginSubtask("Exporting sequences to fasta format");
            File fastaFile = FileUtilities.createTempFile("_16STempFasta", ".fasta", true);
            DocumentFileExporter exporter = PluginUtilities.getDocumentFileExporter("fasta");
            // The wrapper forwards the exporter's progress and shows it as a rounded percentage,
            // for example 0.456 as "46%".
            exporter.export(fastaFile, documents, new ProgressListener.Wrapper(overallProgress) {
                @Override
                protected void _setProgress(double value) {
                    overallProgress.setProgress(value);
                    overallProgress.setMessage(Math.round(value*100) + "%");
                }
            }, exporter.getOptions(documents));

            // Cancellation is checked between the slow steps; checkCanceled also sends a cancel
            // request for the allocated job.
            checkCanceled(serviceUrl, jobId, overallProgress);

            overallProgress.beginSubtask("Compressing sequences");
            File file = gzipFile(fastaFile, overallProgress);

            checkCanceled(serviceUrl, jobId, overallProgress);

            // The limit comes from server settings, and the check uses the compressed size, or the
            // raw size if gzip failed.
            long maximumFileSize = getMaxFileSize();

            if(file.length() > maximumFileSize) {
                String message = "Sorry, but this operation may only on data sets that are under " +
                        StringUtilities.bytesToString(maximumFileSize) + " (" +
                        StringUtilities.commaFormat(maximumFileSize) + " bytes). Your data" +
                        " is " + StringUtilities.commaFormat(file.length()) + " bytes. " +
                "Please contact us using the 'Support' button if you would like to see this limit raised.";
                throw new DocumentOperationException(message);
            }

            overallProgress.beginSubtask("Uploading your data");
            uploadData(file, jobId, serviceUrl, opts, overallProgress);



            return jobId;
        } catch(IOException e) {
            cancelJob(serviceUrl, jobId);
            throw e;
        } catch(DocumentOperationException e) {
            cancelJob(serviceUrl, jobId);
            throw e;
        } catch(Exception e) {
            cancelJob(serviceUrl, jobId);
            throw new DocumentOperationException("Job submission failed because: " + e.getMessage(), e);
        }
    }

    private void checkCanceled(String serviceUrl, String jobId, ProgressListener progress) throws DocumentOperationException.Canceled {
        // Notifies the server before throwing, so the job does not keep running after the user
        // stops waiting.
        if(progress.isCanceled()) {
            cancelJob(serviceUrl, jobId);
            throw new DocumentOperationException.Canceled();
        }
    }

    private void cancelJob(String serviceUrl, String jobId) {
        // Best effort: an I/O failure is only logged, so the error that led to the cancel still
        // reaches the caller.
        try {
            PluginLog.debug("Canceling job " + jobId);
            sendCancel(serviceUrl, jobId);
        } catch (IOException e) {
            PluginLog.info("Failed to cancel job " + jobId + ": " + e.getMessage());
        }
    }

    private String requestJobId(String serviceUrl, _16SClientOptions opts, ProgressListener progress) throws DocumentOperationException.Canceled, ServerCommunicationIOException {
        // Posts the description and email to newJobId; the plain-text response body is the job id.
        String newJobIdMethod = "/newJobId";
        URI uri;
        try {
            uri = new URI(serviceUrl + newJobIdMethod);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        HttpResponse response;
        try {
            response = postJobRequest(uri, opts);
        } catch (IOException e) {
            // Transport failures are rewrapped as ServerCommunicationIOException, so
            // performOperation reports them as server-communication errors.
            throw new ServerCommunicationIOException(e);
        }

        String jobId = null;
        if(response != null) {
            checkResponse(response, serviceUrl, newJobIdMethod);
            try {
                jobId = EntityUtils.toString(response.getEntity());
            } catch (IOException e) {
                throw new ServerCommunicationIOException(e);
            }
        }

        // Marks the allocation subtask as complete once the id is read.
        progress.setProgress(1);

        return jobId;
    }

    private HttpResponse postJobRequest(URI uri, _16SClientOptions options) throws IOException {
        HttpPost httpPost = new HttpPost(uri);


        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // STRICT mode builds standards-conformant multipart headers.
        builder.setMode(HttpMultipartMode.STRICT);
        builder.addTextBody("description", options.getDescription());
        builder.addTextBody("email", options.getEmail());
        httpPost.setEntity(builder.build());

        return executeRequest(httpPost);
    }

    private void uploadData(File zippedFasta, String jobId, String serviceUrl, _16SClientOptions options, final ProgressListener progressListener) throws DocumentOperationException.Canceled, ServerCommunicationIOException {

        // Both references are written by the upload thread and read by this thread, which is why
        // atomic references are used.
        final AtomicReference<IOException> exceptionAtomicReference = new AtomicReference<>();
        final AtomicReference<HttpResponse> responseReference = new AtomicReference<>();
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                responseReference.set(response);
            }

            @Override
            public void onIOException(IOException e) {
                exceptionAtomicReference.set(e);
            }

            @Override
            public void onProtocolException(ClientProtocolException e) {
                exceptionAtomicReference.set(e);
            }

            @Override
            public Cancelable getCancelable() {
                return progressListener;
            }
        };
        String newWebMethod = "/new";
        URI uri;
        try {
            uri = new URI(serviceUrl + newWebMethod);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        UploadTask task = startUpload(zippedFasta, jobId, uri, options, callback);

        double progress = 0;
        // Phase one tracks bytes sent every 200 ms until the entity reports 1. Whatever leaves
        // here goes through submitJob's handlers, and they cancel the server job.
        while (progress < 1) {
            if(progressListener.isCanceled()) {
                // A cancel from the user stops this waiting loop and throws; the background
                // request itself is not stopped here.
                throw new DocumentOperationException.Canceled();
            }
            IOException e = exceptionAtomicReference.get();
            if(e != null) {
                throw new ServerCommunicationIOException(e);
            }
            progress = task.getProgress();
            progressListener.setMessage(((int)(progress * 100))+ "%");
            progressListener.setProgress(progress);
            ThreadUtilities.sleep(200);
        }

        // Phase two waits, still watching for cancel and errors, for the server's answer once all
        // bytes have gone.
        while (true) {
            if(progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            IOException e = exceptionAtomicReference.get();
            if(e != null) {
                throw new ServerCommunicationIOException(e);
            }
            HttpResponse response = responseReference.get();
            if(response != null) {
                checkResponse(response, serviceUrl, newWebMethod);
                try {
                    // The body is consumed and discarded; only the status checked above matters.
                    EntityUtils.toString(response.getEntity());
                    return;
                } catch (IOException e1) {
                    throw new ServerCommunicationIOException(e1);
                }
            }
            ThreadUtilities.sleep(200);
        }
    }


    private UploadTask startUpload(File file, String jobId, URI uri, _16SClientOptions options, final UploadCallback callback ) {
        // Sends the file together with its name, the description, the email and the job id. The
        // entity is wrapped so sent bytes can be counted and the user's cancel can be seen while
        // streaming.
        HttpPost httpPost = new HttpPost(uri);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.STRICT);

        String fileName = file.getName();
        FileBody fileBody = new FileBody(file);
        builder.addPart("file", fileBody);
        builder.addTextBody("fileName", fileName);
        builder.addTextBody("description", options.getDescription());
        builder.addTextBody("email", options.getEmail());
        builder.addTextBody("jobId", jobId);

        HttpEntity entity = builder.build();
        ProgressHttpEntity progressEntity = new ProgressHttpEntity(entity, callback.getCancelable());
        httpPost.setEntity(progressEntity);
        return new UploadTask(progressEntity, httpPost, callback);
    }

    private void pollJobStatus(String serviceUrl, String jobId, CompositeProgressListener progressListener) throws ServerJobException, DocumentOperationException.Canceled {
            // Begins the 60% processing share of runAnalysis's composite listener.
            progressListener.beginSubtask();
            double prevProgress = 0;
            while(true) {
                String message;
                JobStatus jobStatus = null;
                // Checked at the top of each round, so a cancel takes effect within one poll
                // interval and is forwarded to the server.
                checkCanceled(serviceUrl, jobId, progressListener);
                try {
                    jobStatus = getJobStatus(serviceUrl, jobId);
                    message = jobStatus.getHumanReadableMessage();
                } catch (IOException e) {
                    message = "<html><font color=\"red\"><b>Error reading job status from server - " + e.getMessage() + "</b></font><br/><br/>" +
                            "Your job is still running, however progress will not be updated until this error is resolved.</html>";
                }
                if(jobStatus != null) {
                    String status = jobStatus.getStatus();
                    // Status strings are matched exactly; any other value is treated as still
                    // running and supplies a progress fraction.
                    if(status.equals("DONE")) {
                        return;
                    } else if(status.equals("CANCELED")) {
                        throw new ServerJobCanceledException();
                    } else if(status.equals("FAILED")) {
                        throw new ServerJobFailedException(jobStatus.getHumanReadableMessage());
                    } else {
                        double progress = jobStatus.getProgress();
                        // Unless the flag is set, never let the shown progress go backwards
                        if(!f.a()) {
                            // Example: after 0.4, a report of 0.3 is shown as 0.4, and a later 0.5
                            // raises the floor to 0.5.
                            if(progress < prevProgress) {
                                progress = prevProgress;
                            } else {
                                prevProgress = progress;
                            }
                        }
                        progressListener.setProgress(progress);
                    }

                }
                progressListener.setMessage(message);
                ThreadUtilities.sleep(statusPollMillis);
            }
    }

    private void sendCancel(String serviceUrl, String jobId) throws IOException {
        // Cancel is a GET on cancel/jobId; its body is read and ignored, and a non-200 status
        // throws.
        getResponseText(serviceUrl, "cancel", jobId);
    }

    private static String getServiceUrl(_16SClientOptions options) {
        // All service methods live under the configured server URL plus /16s.
        return options.getServerUrl() + "/16s";
    }

    /**
     * Job-level outcomes reported through the status endpoint, kept separate from transport
     * IOExceptions.
     */
    static class ServerJobException extends Exception {

        private ServerJobException(String message) {
            super(message);
        }

    }
    static class ServerJobCanceledException extends ServerJobException {
        private ServerJobCanceledException() {
            super("Job was canceled on the server");
        }
    }

    static class ServerJobFailedException extends ServerJobException {
        private ServerJobFailedException(String message) {
            super(message);
        }
    }

    public static long getMaxFileSize() {
        // The setting is parsed on each call; a missing or non-numeric value throws
        // NumberFormatException.
        return Long.parseLong(ServerSettings.getInstance().getValue("16S_WEBSERVICE_MAXIMUM_FILE_SIZE"));
    }

    public static long getMaxSequenceCount() {
        return Long.parseLong(ServerSettings.getInstance().getValue("16S_WEBSERVICE_MAXIMUM_SEQUENCE_COUNT"));
    }

    public static int getMaxSequenceLength() {
        return Integer.parseInt(ServerSettings.getInstance().getValue("16S_WEBSERVICE_MAXIMUM_SEQUENCE_LENGTH"));
    }
}
