/*
 * Sends selected nucleotide sequences to a remote 16S analysis web service and brings back one
 * HTML document of result links. performOperation checks that the user has agreed to the terms,
 * then runJobAndCollectResults either submits a new job or reuses a job id saved in the resumable
 * state. Submission asks the server for a job id, exports the sequences to FASTA, gzips them,
 * checks the size limit and uploads them. It then polls the job status until the server reports it
 * done. Every HTTP call goes through executeRequest and checkResponseStatus, whose exception types
 * performOperation turns into messages for the user.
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
import org.apache.http.util.EntityUtils;
import org.jdom.Element;

import unnamed.PluginLogger;
import unnamed.ServerSettings;

/**
 * A document operation that runs the whole submit, poll and fetch cycle on the calling thread,
 * blocking until the server job ends or the user cancels.
 */
public class _16SClientDocumentOperation extends DocumentOperation {

    public static final String TOOL_NAME = "16S Biodiversity Tool";
    private static final int TIMEOUT_MILLIS = 10000;
    private static final String GZIP_SUFFIX = ".gz";
    private static final int BUFFER_SIZE = 1024;
    private static final String PROCEED_BUTTON = "Proceed";
    private static final String CANCEL_BUTTON = "Cancel";
    /**
     * Shared by every instance; loaded once from the icon_24.png resource next to this class in
     * the jar.
     */
    private static Icons icon = IconUtilities.getIconsFromJar(_16SClientDocumentOperation.class, "icon_24.png");
    /**
     * Per-user preference node for this package, so one agreement to the terms covers all
     * instances and later sessions.
     */
    private final Preferences preferences = Preferences.userNodeForPackage(_16SClientDocumentOperation.class);
    /**
     * Preference key whose boolean value records that the user pressed Proceed in the terms
     * dialog.
     */
    private static final String PREF_HAS_AGREED = "hasAgreedToAgreements";
    /**
     * Header name sent on every request by addVersionHeader, carrying the running application
     * version.
     */
    public static final String VERSION_HEADER_NAME = "geneious_version";

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Places the action in the Tools main menu at ordering 0.27 and marks it pro-only.
        return new GeneiousActionOptions("16S Biodiversity...", _16SClientPlugin.getSummary(), icon).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.27).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Select any number of 16S rRNA nucleotide sequences to analyze bacterial diversity";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts any selection of at least one nucleotide sequence, with no practical upper
        // bound.
        return new DocumentSelectionSignature[] { DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE) };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new _16SClientOptions(documents);
    }

    /**
     * Returns true at once if the stored preference says the user already agreed. Otherwise it
     * shows a modal dialog and returns true only when Proceed is pressed; Cancel is the default
     * button, and closing the dialog also counts as refusal. Only agreement is saved, so a user
     * who refuses is asked again on the next run.
     */
    private boolean ensureAgreedToTerms() throws DocumentOperationException {
        if(preferences.getBoolean(PREF_HAS_AGREED, false)) {
            return true;
        }
        // A script or workflow cannot show the dialog, so it fails with instructions instead of
        // blocking; the tool must first be run once from the menu.
        if(PluginUtilities.isRunningFromScript()) {
            throw new DocumentOperationException("Before 16S Biodiversity Tool can be used from a script or workflow, it must be run once from the menu so you can agree to the terms of use.");
        }

        String message = "<html><b>" + TOOL_NAME + " is subject to the Samplecorp Web Applications Terms of Service and Privacy Policy</b>.<br><br>" +
                "By clicking \"" + PROCEED_BUTTON + "\" below, you certify that you have read and agree to the Samplecorp Web Applications " +
                "<a href=\"" + _16SClientOptions.TERMS_OF_SERVICE_URL + "\">Terms of Service</a> and <a href=\"" + _16SClientOptions.PRIVACY_POLICY_URL + "\">Privacy Policy</a>.";
        Dialogs.DialogOptions options=new Dialogs.DialogOptions(new String[] {PROCEED_BUTTON, CANCEL_BUTTON}, "Agreement to Terms", null, Dialogs.DialogIcon.INFORMATION);
        options.setDefaultButton(CANCEL_BUTTON);
        

        boolean response = PROCEED_BUTTON.equals(Dialogs.showDialog(options,message));
        if(response) {
            preferences.putBoolean(PREF_HAS_AGREED, true);
        }
        return response;
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // Calls the varargs getOptions with no documents, so _16SClientOptions receives an empty
        // array here.
        return getOptions();
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener callback, Options options, SequenceSelection selectionInterval, OperationCallback operationCallback) throws DocumentOperationException {
        _16SClientOptions _16Soptions = (_16SClientOptions) options;

        _16SResumableState resumableState;
        try {
            // A non-null resumable state is the XML written by runJobAndCollectResults; decoding
            // it gives back the job id, so a resumed run polls the existing server job instead of
            // uploading again.
            resumableState = operationCallback.getResumableState() == null ? null : (_16SResumableState) XMLSerializer.classFromXML(operationCallback.getResumableState());
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
        // The terms check is skipped when resuming (the user already agreed before the job was
        // submitted) and during tests. A refusal ends the operation as a cancellation, not as an
        // error.
        if (resumableState == null && !TestGeneious.isRunningTest() && !ensureAgreedToTerms()) {
            throw new DocumentOperationException.Canceled();
        }

        try {
            List<AnnotatedPluginDocument> documents = runJobAndCollectResults(annotatedDocuments, callback, resumableState, operationCallback, _16Soptions);
            for (AnnotatedPluginDocument document : documents) {
                operationCallback.addDocument(document, false, ProgressListener.EMPTY);
            }
        } catch (ServerCommunicationIOException e) {
            if (e instanceof NonOkResponseCodeWithMessageException) {
                throw createUserFacingException(((NonOkResponseCodeWithMessageException) e).messageFromServer, "", e);
            } else {
                throw createUserFacingException("There was an error communicating with the Geneious 16S Webserver.", e.getMessage(), e);
            }
        } catch (IOException e) {
            throw createUserFacingException("An error occurred when Geneious was processing files", e.getMessage(), e);
        } catch (ServerJobCanceledException e) {
            throw createUserFacingException("Job was canceled externally", "The job was canceled externally." +
                    " This may have been done by the server administrator. Please try again later.", e);
        } catch (ServerJobFailedException e) {
            throw createUserFacingException("Job failed", "The job failed with message: " + e.getMessage(), e);
        } catch (ServerJobException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Returns a one-element list with the HTML results document, named with the job description
     * from the options. On resume, the submission step is skipped and polling begins straight away
     * with the saved job id.
     */
    private List<AnnotatedPluginDocument> runJobAndCollectResults(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener callback, @Nullable _16SResumableState resumableState, OperationCallback operationCallback, _16SClientOptions options) throws IOException, ServerJobException, DocumentOperationException {

        // Splits overall progress 40/60: the first subtask, begun on the next line, is submission
        // and the second, begun inside pollJobUntilDone, is server-side processing. On resume
        // nothing reports into the first subtask.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(callback, 40, 60);
        compositeProgressListener.beginSubtask();

        String jobId;
        if (resumableState == null) {
            jobId = submitJob(annotatedDocuments, compositeProgressListener,  options);
        } else {
            jobId = resumableState.getJobId();
            if (jobId == null) {
                throw new IllegalStateException("Job id from resumable state was null.");
            }
        }

        // The job id is saved before any polling, so if the operation is interrupted while waiting
        // it can later resume against the same server job.
        operationCallback.setResumableState(XMLSerializer.classToXML("x", new _16SResumableState(jobId)));

        String serviceURL = getServiceUrl(options);

        // Uses the top-level callback, so a cancel made just after submission tells the server to
        // cancel the job before polling starts.
        checkNotCanceled(serviceURL, jobId, callback);

        pollJobUntilDone(serviceURL, jobId, compositeProgressListener);

        // The body of the results/links call is used as the document's HTML content without
        // change.
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(
                new HtmlDocument(getResultsLinks(serviceURL, jobId))
        );
        document.setName(options.getJobDescription());
        document.setFieldValue(DocumentField.DESCRIPTION_FIELD, "16s Analysis Results");

        return Collections.singletonList(document);
    }

    /**
     * Fetches GET base/status/jobId and maps the JSON body onto JobStatus with a new Jackson
     * ObjectMapper; parse errors come out as IOException.
     */
    private static JobStatus getJobStatus(String serviceUrl, String jobId) throws IOException {
        // make a call to the web service
        // the line below extracts the json from the response
        String responseString = getServerText(serviceUrl, "status", jobId);
        return new ObjectMapper().readValue(responseString, JobStatus.class);
    }

    private static String getResultsLinks(String serviceUrl, String jobId) throws IOException {
        return getServerText(serviceUrl, "results/links", jobId);
    }

    /**
     * Builds base/method/jobId and performs a GET, returning the whole body as a string. Any
     * status other than 200 throws from checkResponseStatus before the body is read; for example
     * method "status" with job "abc" requests base + "/status/abc".
     */
    private static String getServerText(String baseURL, String webMethodName, String jobId) throws IOException {
        URI resultsUri;
        try {
            resultsUri = new URI(baseURL + "/" + webMethodName + "/" + jobId);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e); // Hopefully never thrown
        }
        HttpResponse response = executeRequest(new HttpGet(resultsUri));
        checkResponseStatus(response, baseURL, webMethodName);

        return EntityUtils.toString(response.getEntity());
    }

    /**
     * Returns the server's job id once the upload has been accepted. The four subtask weights 1,
     * 19, 10 and 70 give job allocation 1%, FASTA export 19%, compression 10% and upload 70% of
     * this phase. Allocation happens first, so every later step has a job id that can be canceled
     * on the server.
     */
    private String submitJob(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, _16SClientOptions options) throws IOException, DocumentOperationException {
        CompositeProgressListener compositeListener = new CompositeProgressListener(progressListener, 1, 19, 10, 70);

        String serviceURL = getServiceUrl(options);

        String jobId;
        compositeListener.beginSubtask("Request job allocation from server");
        jobId = requestNewJobId(serviceURL, options, compositeListener);

        try {
            compositeListener.beginSubtask("Exporting sequences to fasta format");
            File exportedFile = FileUtilities.createTempFile("_16STempFasta", ".fasta", true);
            DocumentFileExporter documentFileExporter = PluginUtilities.getDocumentFileExporter("fasta");
            // The wrapper forwards export progress and shows it as a percentage, e.g. 0.456
            // becomes "46%" through Math.round.
            documentFileExporter.export(exportedFile,
                    annotatedDocuments,
                    new ProgressListener.Wrapper(compositeListener){
                        @Override
                        protected void _setProgress(double fraction) {
                            compositeListener.setProgress(fraction);
                            compositeListener.setMessage(Math.round(fraction * 100) + "%");
                        }
                    },
                    documentFileExporter.getOptions(annotatedDocuments));
            checkNotCanceled(serviceURL, jobId, compositeListener);

            compositeListener.beginSubtask("Compressing sequences");
            File filePossiblyGZipped = gzipFile(exportedFile, compositeListener);
            checkNotCanceled(serviceURL, jobId, compositeListener);

            // The limit is compared with the file actually uploaded, which is the gzip file or, if
            // compression failed, the uncompressed FASTA. For example, with a limit of 50,000,000
            // a 60,000,000-byte file is rejected with a message showing both sizes.
            long maximumFileSize = getMaxFileSize();
            if(filePossiblyGZipped.length() > maximumFileSize) {
                String s = "Sorry, but this operation may only on data sets that are under " + StringUtilities.bytesToString(maximumFileSize) + " (" + StringUtilities.commaFormat(maximumFileSize)
                        + " bytes). Your data" + " is " + StringUtilities.commaFormat(filePossiblyGZipped.length()) + " bytes. "
                        + "Please contact us using the 'Support' button if you would like to see this limit raised.";
                throw new DocumentOperationException(s);
            }
            compositeListener.beginSubtask("Uploading your data");
            uploadAndAwaitResponse(filePossiblyGZipped, jobId, serviceURL, options, compositeListener);

            return jobId;
        } catch (IOException e) {
            cancelJob(serviceURL, jobId);
            throw e;
        } catch (DocumentOperationException e) {
            cancelJob(serviceURL, jobId);
            throw e;
        } catch (Exception e) {
            cancelJob(serviceURL, jobId);
            throw new DocumentOperationException("Job submission failed because: " + e.getMessage(), e);
        }
    }

    /**
     * Does nothing unless the listener reports cancellation; in that case it first tells the
     * server to cancel the job and then throws Canceled to unwind the operation.
     */
    private static void checkNotCanceled(String serviceStartURL, String jobId, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        if (!progressListener.isCanceled()) {
            return;
        }
        cancelJob(serviceStartURL, jobId);
        throw new DocumentOperationException.Canceled();
    }

    /**
     * Sends the cancel request on a best-effort basis: IOException is only logged, so a failed
     * cancel never hides the exception that caused it. A RuntimeException from the status check is
     * not caught here and still propagates.
     */
    private static void cancelJob(String serviceStartURL, String jobId) {
        try {
            PluginLogger.info("Canceling job " + jobId);
            sendCancelRequest(serviceStartURL, jobId);
        } catch (IOException ioE) {
           PluginLogger.warning("Failed to cancel job " + jobId + ": " + ioE.getMessage());
        }
    }

    /**
     * POSTs the job description and email as multipart text to base/newJobId and takes the whole
     * response body as the new job id. IOExceptions are wrapped as ServerCommunicationIOException
     * so performOperation reports them as communication errors.
     */
    private static String requestNewJobId(String baseURL, _16SClientOptions options, ProgressListener progressListener) throws DocumentOperationException.Canceled, ServerCommunicationIOException {
        String webMethod = "/newJobId";
        URI requestJobIdUri;
        try {
            requestJobIdUri = new URI(baseURL + webMethod);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e); // Hopefully never thrown
        }

        HttpResponse response;
        try {
            response = postJobMetadata(requestJobIdUri, options);
        } catch (IOException e) {
            throw new ServerCommunicationIOException(e);
        }

        String jobId = null;
        if (response != null) {
            checkResponseStatus(response, baseURL, webMethod);
            try {
                jobId = EntityUtils.toString(response.getEntity());
            } catch (IOException e) {
                throw new ServerCommunicationIOException(e);
            }
        }
        // Marks the allocation subtask complete so the composite listener's progress moves to the
        // start of the export subtask.
        progressListener.setProgress(1.0);
        return jobId;
    }

    /**
     * STRICT multipart mode is set; the same two text fields are also sent again with the upload
     * in createUploadTask.
     */
    private static HttpResponse postJobMetadata(URI uri, _16SClientOptions options) throws IOException {
        HttpPost httpPost = new HttpPost(uri);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.STRICT);
        builder.addTextBody("description", options.getJobDescription());
        builder.addTextBody("email", options.getEmail());
        httpPost.setEntity(builder.build());

        return executeRequest(httpPost);
    }

    /**
     * Uploads on a background thread and watches it from this thread in two phases. The first loop
     * reports upload progress every 200 ms until the entity reports 1; the second waits for the
     * HTTP response. Results cross threads through the two AtomicReferences filled by the
     * callback. A failure on the upload thread surfaces here on the next poll.
     */
    private static void uploadAndAwaitResponse(final File file, final String jobId, final String baseURL, _16SClientOptions options, final ProgressListener progressListener) throws DocumentOperationException.Canceled, ServerCommunicationIOException {
        final AtomicReference<IOException> ioException = new AtomicReference<IOException>();
        final AtomicReference<HttpResponse> responseRef = new AtomicReference<HttpResponse>();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                responseRef.set(response);
            }

            @Override
            public void onIOException(IOException e) {
                ioException.set(e);
            }

            @Override
            public void onClientProtocolException(ClientProtocolException e) {
                ioException.set(e);
            }

            @Override
            public Cancelable getCancelable() {
                return progressListener;
            }
        };

        String newWebMethod = "/new";
        URI uri;
        try {
            uri = new URI(baseURL + newWebMethod);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e); // Hopefully never thrown
        }

        com.nordedex.plugins._16sclient.UploadTask uploadTask = createUploadTask(file, jobId, uri, options, callback);

        double progress = 0;
        while (progress < 1) {
            // Cancellation here throws without calling cancelJob itself; the catch in submitJob
            // sends the server cancel request.
            if (progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            IOException caughtException = ioException.get();
            if (caughtException != null) {
                throw new _16SClientDocumentOperation.ServerCommunicationIOException(caughtException);
            }
            progress = uploadTask.getProgress();
            // Truncates rather than rounds, so 0.999 shows as "99%" and "100%" appears only once
            // progress reaches 1.
            String message = "" + ((int)(progress * 100)) + "%";
            progressListener.setMessage(message);
            progressListener.setProgress(progress);
            ThreadUtilities.sleep(200);
        }
        while (true) {
            if (progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            IOException caughtException = ioException.get();
            if (caughtException != null) {
                throw new _16SClientDocumentOperation.ServerCommunicationIOException(caughtException);
            }
            HttpResponse response = responseRef.get();
            if (response != null) {
                // A non-200 status throws; on success the body is read in full and discarded,
                // since only the status matters after upload.
                checkResponseStatus(response, baseURL, newWebMethod);
                try {
                    EntityUtils.toString(response.getEntity());
                } catch (IOException e) {
                    throw new _16SClientDocumentOperation.ServerCommunicationIOException(e);
                }
                break;
            }
            ThreadUtilities.sleep(200);
        }
    }

    /**
     * Builds the upload POST: a multipart body with the file and the text fields fileName,
     * description, email and jobId. It is wrapped in UploadProgressEntity, which is given the
     * callback's cancelable and supplies the fraction polled by uploadAndAwaitResponse.
     */
    private static com.nordedex.plugins._16sclient.UploadTask createUploadTask(final File file, final String jobId, final URI uri, _16SClientOptions options, final ResponseCallback callback) {
        final HttpPost post = new HttpPost(uri);

        final HttpEntity httpEntity;

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.STRICT);
        builder.addPart("file", new FileBody(file));
        builder.addTextBody("fileName", file.getName());
        builder.addTextBody("description", options.getJobDescription());
        builder.addTextBody("email", options.getEmail());
        builder.addTextBody("jobId", jobId);

        httpEntity = builder.build();

        final UploadProgressEntity uploadProgressEntity = new UploadProgressEntity(httpEntity, callback.getCancelable());
        post.setEntity(uploadProgressEntity);
        return new com.nordedex.plugins._16sclient.UploadTask(uploadProgressEntity, post, callback);
    }

    /**
     * Starts the request on a new thread when constructed and routes the outcome to one of the
     * callback methods; getProgress reads the wrapped entity's fraction.
     */
    private static class UploadTask {

        private final UploadProgressEntity entity;

        private UploadTask(final UploadProgressEntity entity, final HttpPost post, final ResponseCallback callback) {
            this.entity = entity;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.onResponse(executeRequest(post));
                    } catch (ClientProtocolException e) {
                        callback.onClientProtocolException(e);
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
     * Writes a gzip copy beside the input at its path plus ".gz", e.g. seqs.fasta becomes
     * seqs.fasta.gz, reporting progress as the share of input bytes read. With a 10,240-byte
     * input, five full 1024-byte reads give 0.5 and the message "50%". An empty input never enters
     * the loop and gives an empty gzip stream.
     */
    private static File gzipFile(File toGzip, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        FileInputStream fis = null;
        BufferedOutputStream bos = null;
        GZIPOutputStream gzipOS = null;
        File gzipFile = new File(toGzip.getPath() + GZIP_SUFFIX);
        try {
            fis = new FileInputStream(toGzip);
            bos = new BufferedOutputStream(new FileOutputStream(gzipFile));
            gzipOS = new GZIPOutputStream(bos);
            byte[] buffer = new byte[BUFFER_SIZE];
            int length;
            long totalLength = toGzip.length();
            long soFar = 0;
            while ((length = fis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                gzipOS.write(buffer, 0, length);
                soFar += length;
                double progress = soFar / ((double) totalLength);
                // setProgress returning true means the user canceled. Canceled is not an
                // IOException, so it skips the fallback below, and the finally block still closes
                // the streams.
                if (progressListener.setProgress(progress)) {
                    throw new DocumentOperationException.Canceled();
                }
                progressListener.setMessage(("" + ((int) (progress * 100))) + "%");
            }
            // finish writes the gzip trailer; the flushes push buffered bytes to the file before
            // it is measured and uploaded.
            gzipOS.finish();
            gzipOS.flush();
            bos.flush();
        } catch (IOException e) {
            PluginLogger.warning("Can not compress file of " + toGzip.getPath() + " since " + e.getMessage());
            // On any read or write failure the original uncompressed file is returned, so
            // submission goes on without compression instead of failing.
            gzipFile = toGzip;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (bos != null) {
                    bos.close();
                }
                if (gzipOS != null) {
                    gzipOS.close();
                }
            } catch (IOException ignoredE) {
            }
        }
        return gzipFile;
    }

    /**
     * Begins the second composite subtask and asks for the job status every 10 seconds until the
     * server reports DONE, which just leaves the loop. CANCELED and FAILED throw
     * ServerJobException subclasses, and user cancellation throws Canceled after a server cancel
     * request.
     */
    private static void pollJobUntilDone(String baseURL, String jobId, CompositeProgressListener progressListener) throws ServerJobException, DocumentOperationException.Canceled {
        progressListener.beginSubtask();
        double lastProgress = 0;

        while (true) { // Ends on DONE status or with a ServerJobException
            checkNotCanceled(baseURL, jobId, progressListener); //throw Canceled on cancellation

            String status;

            JobStatus jobStatusDO = null;
            try {
                jobStatusDO = getJobStatus(baseURL, jobId);
                status = jobStatusDO.getHumanReadableMessage();
            } catch (IOException e) {
                // A failed status read does not end polling: the user sees a red HTML warning,
                // progress stays unchanged, and the next attempt comes after the usual 10-second
                // sleep.
                status = "<html><font color=\"red\"><b>Error reading job status from server - " + e.getMessage() + "</b></font><br/><br/>" +
                        "Your job is still running, however progress will not be updated until this error is resolved.</html>";
            }

            if (jobStatusDO != null) {
                String statusID = jobStatusDO.getStatus();
                if (statusID.equals("DONE")) {
                    break;
                } else if(statusID.equals("CANCELED")) {
                    throw new ServerJobCanceledException();
                } else if(statusID.equals("FAILED")) {
                    throw new ServerJobFailedException(jobStatusDO.getHumanReadableMessage());
                } else {
                    double progress = jobStatusDO.getProgress();
                    // When the call below returns false, progress shown to the user never moves
                    // backwards: if the last value was 0.4 and the server now reports 0.3, the
                    // listener still gets 0.4.
                    if (!f.a()) {
                        if (progress < lastProgress) {
                            progress = lastProgress;
                        } else {
                            lastProgress = progress;
                        }
                    }
                    progressListener.setProgress(progress);
                }
            }

            // The message is always updated, with either the server's readable status or the error
            // text built above.
            progressListener.setMessage(status);

            ThreadUtilities.sleep(10000);
        }
    }

    /**
     * Uses the GET helper, so a non-200 answer to base/cancel/jobId throws like any other call;
     * the returned body is ignored.
     */
    private static void sendCancelRequest(String baseUrl, String jobId) throws IOException {
        getServerText(baseUrl, "cancel", jobId);
    }

    /**
     * Every web method sits under the configured webapp URL plus "/16s", e.g. ".../app" gives
     * ".../app/16s/status/jobId" for a status call.
     */
    private static String getServiceUrl(_16SClientOptions options) {
        return options.getWebappUrl() + "/16s";
    }

    /**
     * Reads the limit from server settings on each call; a value that is not a decimal integer
     * makes parseLong throw NumberFormatException.
     */
    public static long getMaxFileSize() {
        return Long.parseLong(ServerSettings.getInstance().getValue("16S_WEBSERVICE_MAXIMUM_FILE_SIZE"));
    }

    public static long getMaxSequenceCount() {
        return Long.parseLong(ServerSettings.getInstance().getValue("16S_WEBSERVICE_MAXIMUM_SEQUENCE_COUNT"));
    }

    public static int getMaxSequenceLength() {
        return Integer.parseInt(ServerSettings.getInstance().getValue("16S_WEBSERVICE_MAXIMUM_SEQUENCE_LENGTH"));
    }

    /**
     * Resumable state holding just the job id. toXML writes it beside a serialVersion element, and
     * fromXML always throws, so state is only rebuilt through the Element constructor, which reads
     * the jobId child.
     */
    private static class _16SResumableState implements XMLSerializable {

        private static final int SERIAL_VERSION = 1;
        private String jobId;
        public _16SResumableState(String jobId) {
            this.jobId = jobId;
        }

        public _16SResumableState(Element element) {
            jobId = element.getChildText("jobId");
        }

        public String getJobId() {
            return jobId;
        }

        @Override
        public Element toXML() {
            Element root = new Element("XMLSerialisableRootElement");

            root.addContent(new Element("jobId").setText(jobId));
            root.addContent(new Element("serialVersion").setText(SERIAL_VERSION+""));
            return root;
        }

        @Override
        public void fromXML(Element rootElement) throws XMLSerializationException {
            throw new UnsupportedOperationException("Use the constructor");
        }
    }

    /**
     * Wraps title and message in HTML with a bold title and a blank line between them, keeping the
     * cause for logging.
     */
    private static DocumentOperationException createUserFacingException(String title, String message, Throwable e) {
        return new DocumentOperationException("<html>" + "<b>" + title + "</b><br/><br/>" + message + "</html>", e);
    }

    /**
     * Subclass of IOException that marks failures talking to the server, as opposed to local file
     * errors, for the catch order in performOperation.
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
     * Checked exception for jobs the server itself reports as not completing; it is thrown only
     * through its two subclasses below.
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

    /**
     * Thrown for non-200 responses outside the 4xx range. The message is the code plus the reason
     * phrase, e.g. 503 with "Service Unavailable" gives "503 Service Unavailable"; with a null
     * phrase it is just "503".
     */
    static class NonOkResponseCodeException extends ServerCommunicationIOException {
        public final int responseCode;
        @Nullable
        public final String messageFromServer;

        private NonOkResponseCodeException(int responseCode, @Nullable String messageFromServer) {
            super(responseCode + (messageFromServer == null ? "" : (" " + messageFromServer)));
            this.responseCode = responseCode;
            this.messageFromServer = messageFromServer;
        }
    }

    /**
     * Subtype that performOperation shows to the user using messageFromServer alone as the title.
     */
    static class NonOkResponseCodeWithMessageException extends NonOkResponseCodeException {
        NonOkResponseCodeWithMessageException(int responseCode, String messageFromServer) {
            super(responseCode, messageFromServer);
        }
    }

    private interface ResponseCallback {
        void onResponse(HttpResponse response);
        void onIOException(IOException e);
        void onClientProtocolException(ClientProtocolException e);
        Cancelable getCancelable();
    }

    /**
     * Builds a new HttpClient with default settings for every request and stamps the version
     * header on it before running it.
     */
    private static HttpResponse executeRequest(HttpRequestBase request) throws IOException {
        HttpClient httpClient = HttpClientBuilder.create().build();
        addVersionHeader(request);
        return httpClient.execute(request);
    }

    private static void addVersionHeader(HttpRequestBase request) {
        request.setHeader(new BasicHeader(VERSION_HEADER_NAME, Geneious.getVersion()));
    }

    /**
     * Returns normally only for status 200; any other code, including other 2xx codes, throws. For
     * 4xx, a JSON body is read as ErrorInformation: faults flagged as the user's are shown as a
     * server message, other faults become a RuntimeException. A 404 without JSON is also a
     * RuntimeException; other 4xx use the reason phrase. For example, 400 with a user-fault JSON
     * message gives NonOkResponseCodeWithMessageException carrying that message.
     */
    private static void checkResponseStatus(HttpResponse response, String baseURL, String webMethodName) throws NonOkResponseCodeException {
        StatusLine status = response.getStatusLine();
        int responseCode = status.getStatusCode();
        if(responseCode / 100 == 4) {
            // if there is some JSON, then that's an error message for us to display
            ErrorInformation errorInfo = null;
            // JSON is attempted only when the body is not known to be empty and its Content-Type
            // contains application/json; a JSON body that cannot be parsed still gives the user a
            // message saying the error could not be read.
            if(response.getEntity().getContentLength() != 0 && response.getEntity().getContentType() != null
                    && response.getEntity().getContentType().getValue().contains("application/json")) {
                errorInfo = readErrorInformation(response);
                if(errorInfo == null) {
                    throw new NonOkResponseCodeWithMessageException(responseCode, "However, there was an error reading the error message from the server");
                }
            }

            if(errorInfo == null) {
                if(responseCode == 404) {
                    throw new RuntimeException("404 thrown - base url was " + baseURL + " and web method was " + webMethodName);
                } else {
                    throw new NonOkResponseCodeWithMessageException(responseCode, status.getReasonPhrase());
                }
            }

            if (errorInfo.getIsUserAtFault()) {
                throw new NonOkResponseCodeWithMessageException(responseCode, errorInfo.getMessage());
            } else {
                throw new RuntimeException("Error in how we communicated with the 16S webserver: " + errorInfo.getMessage());
            }
        } else if(responseCode != 200) {
            throw new NonOkResponseCodeException(responseCode, status.getReasonPhrase());
        }
    }

    @Nullable
    private static ErrorInformation readErrorInformation(HttpResponse response) {
        ObjectMapper mapper = new ObjectMapper();
        StringBuilder content = new StringBuilder();

        InputStream stream;
        try {
            stream = response.getEntity().getContent();
        } catch (IOException e) {
            return null;
        }

        BufferedReader reader = null;
        try {
            String line;
            reader = new BufferedReader(new InputStreamReader(stream));
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
        } catch (IOException e) {
            return null;
        } finally {
            // Closing the reader also closes the stream beneath it; the stream is closed directly
            // only if the reader was never created.
            if(reader != null) {
                GeneralUtilities.attemptClose(reader);
            } else {
                GeneralUtilities.attemptClose(stream);
            }
        }

        try {
            return mapper.readValue(content.toString(), ErrorInformation.class);
        } catch (IOException e) {
            return null;
        }
    }
}
