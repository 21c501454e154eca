/*
 * Submits the selected nucleotide sequences to a remote 16S analysis web service and returns one
 * HTML document of result links. performOperation either resumes from a serialized job id or,
 * after a one-time terms agreement kept in user preferences, calls submitJob, which requests a job
 * id, exports the sequences to FASTA, gzips them, checks the size limit and uploads them on a
 * background thread while the caller polls upload progress. The job id is then saved as resumable
 * state, and pollJobStatus queries the status endpoint every ten seconds until the job is DONE,
 * CANCELED or FAILED. Every HTTP request goes through execute and checkResponse, and
 * performOperation maps the resulting exception types to user-facing HTML messages.
 */
package com.nordedex.plugins._16sclient;

import com.nordedex.geneious.common.H;
import com.nordedex.geneious.common.e.c;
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
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.jdom.Element;

/**
 * A Tools-menu document operation whose only instance field is the preference node; per-run state
 * such as the job id travels through method arguments or the callback's resumable state.
 */
public class _16SClientDocumentOperation extends DocumentOperation {

    public static final String TOOL_NAME = "16S Biodiversity Tool";

    /**
     * Wait between status polls in pollJobStatus; each poll sends a cache max-age of 9 seconds,
     * one second under this delay, so a cached status is never older than one interval.
     */
    private static final int POLL_DELAY_MS = 10 * 1000;  // 10 seconds
    private static final String GZIP_SUFFIX = ".gz";
    /**
     * Read chunk size in compressFile; progress is updated once per chunk, so a 10,240-byte file
     * gives ten updates.
     */
    private static final int BUFFER_SIZE = 1024;

    private static final String PROCEED_BUTTON = "Proceed";
    private static final String CANCEL_BUTTON = "Cancel";
    /**
     * Set to true only after the user clicks Proceed; once set, confirmAgreement returns true
     * without showing any dialog.
     */
    private static final String AGREED_PREFERENCE_KEY = "hasAgreedToAgreements";

    private static Icons icons = IconUtilities.getIconsFromJar(_16SClientDocumentOperation.class,
                "icon_16.png", "icon_24.png", "icon_32.png", "icon_48.png", "icon_64.png");

    /**
     * User preference node for this class's package, read and written only for the agreement flag.
     */
    private final Preferences preferences = Preferences.userNodeForPackage(_16SClientDocumentOperation.class);

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions(TOOL_NAME + "...", _16SClientPlugin.getPluginDescription(), _16SClientDocumentOperation.icons)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.27)
                .setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Select any number of 16S rRNA nucleotide sequences to analyze prokaryotic diversity";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequence documents, with Integer.MAX_VALUE as the
        // effective upper bound.
        return new DocumentSelectionSignature[] {DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)};
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Builds a new options object from the given documents on every call.
        return new _16SClientOptions(documents);
    }

    /**
     * Returns true at once when the flag is stored. When running from a script it throws instead
     * of prompting, since the agreement must come from an interactive menu run. Otherwise it shows
     * a Proceed/Cancel dialog and stores the flag only for Proceed.
     */
    private boolean confirmAgreement() throws DocumentOperationException {
        if(preferences.getBoolean(AGREED_PREFERENCE_KEY, false)) {
            return true;
        }

        if(PluginUtilities.isRunningFromScript()) {
            throw new DocumentOperationException("Before " + TOOL_NAME + " can be used from a script or workflow, it must be run once from the " +
                    "menu so you can agree to the terms of use.");
        }
        String message =
                "<html><b>" + TOOL_NAME + " is subject to the Nordedex Web Applications Terms of Service and Privacy Policy</b>.<br><br>" +
                        "By clicking \"" + PROCEED_BUTTON + "\" below, you certify that you have read and agree to the Nordedex Web Applications " +
                        "<a href=\"" + _16SClientOptions.TERMS_OF_SERVICE_URL + "\">Terms of Service</a> and " +
                        "<a href=\"" + _16SClientOptions.PRIVACY_POLICY_URL + "\">Privacy Policy</a>.";

        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[] {PROCEED_BUTTON, CANCEL_BUTTON}, "Agreement to Terms", null,
                Dialogs.DialogIcon.INFORMATION);
        // Cancel is the default, so accepting the dialog without choosing a button does not count
        // as agreement.
        dialogOptions.setDefaultButton(CANCEL_BUTTON);
        // Any result other than the Proceed label, including a closed dialog, leaves the flag
        // unset and returns false.
        boolean agreed = PROCEED_BUTTON.equals(Dialogs.showDialog(dialogOptions, message));
        if(agreed) {
            preferences.putBoolean(AGREED_PREFERENCE_KEY, true);
        }
        return agreed;
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        // Calls getOptions with no documents, so the general options are built from an empty
        // selection.
        return getOptions();
    }

    /**
     * Deserializes any resumable state first; a non-null state means a job was already submitted,
     * so the agreement check is skipped and runAnalysis only polls. The check is also skipped
     * under tests. Result documents are added to the callback, and checked failures are rewrapped
     * by createOperationException into HTML titles and messages.
     */
    public void performOperation(AnnotatedPluginDocument[] annotatedDocumentsArray, ProgressListener progressListener, Options options, SequenceSelection sequenceSelection, OperationCallback callback) throws DocumentOperationException {
        _16SClientOptions clientOptions = (_16SClientOptions)options;
        _16SResumableState resumableState;
        try {
            resumableState = callback.getResumableState() == null ? null : (_16SResumableState)
                    XMLSerializer.classFromXML(callback.getResumableState());
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
        if (resumableState == null && !TestGeneious.isRunningTest() && !confirmAgreement()) {
            throw new DocumentOperationException.Canceled();
        }
        try {
            for (AnnotatedPluginDocument doc : runAnalysis(annotatedDocumentsArray, progressListener, resumableState, callback, clientOptions)) {
                callback.addDocument(doc, false, ProgressListener.EMPTY);
            }
        } catch (ServerCommunicationIOException e) {
            // A NonOkResponseCodeWithMessageException carries text meant for the user, so that
            // text becomes the title with an empty body; other communication failures get a
            // generic title with the exception text as detail.
            if(e instanceof NonOkResponseCodeWithMessageException) {
                throw createOperationException(((NonOkResponseCodeWithMessageException) e).messageFromServer, "", e);
            } else {
                throw createOperationException("There was an error communicating with the Geneious 16S Webserver.", e.getMessage(), e);
            }
        } catch (IOException e) {
            throw createOperationException("An error occurred when Geneious was processing files", e.getMessage(), e);
        } catch (ServerJobCanceledException e) {
            // Catch order matters: the canceled and failed job exceptions come before their
            // superclass ServerJobException, and ServerCommunicationIOException comes before
            // IOException, so each case keeps its own message.
            throw createOperationException("Job was canceled externally", "The job was canceled externally. This may have been done by the server administrator. Please try again later.", e);
        } catch (ServerJobFailedException e) {
            throw createOperationException("Job failed", "The job failed with message: " + e.getMessage(), e);
        } catch (ServerJobException e) {
            // Any other ServerJobException is wrapped as-is without an HTML title.
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Splits progress into two weighted subtasks, 40 for submission and 60 for server processing.
     * When resuming, the first subtask is begun but nothing runs in it, so the bar jumps past it
     * when pollJobStatus begins the second.
     */
    private List<AnnotatedPluginDocument> runAnalysis(AnnotatedPluginDocument[] annotatedDocumentsArray, ProgressListener progressListener, @Nullable _16SResumableState resumableState, OperationCallback operationCallback, _16SClientOptions clientOptions) throws IOException, ServerJobException, DocumentOperationException {
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 40, 60);

        String jobId;

        compositeProgress.beginSubtask();
        if(resumableState == null) {
            jobId = submitJob(annotatedDocumentsArray, compositeProgress, clientOptions);
        }
        else {
            jobId = resumableState.getJobId();
            if(jobId == null) {
                // A stored state without a job id cannot be polled, so this fails instead of
                // starting a new submission.
                throw new IllegalStateException("Job id from resumable state was null.");    
            }
        }
        // Saved before polling so that a later run given this state polls the same job through the
        // resume branch above instead of uploading again.
        operationCallback.setResumableState(XMLSerializer.classToXML("x", new _16SResumableState(jobId)));

        String baseUrl = getServerBaseUrl(clientOptions);

        // Checks the outer listener so that a cancel arriving after submission, or right after
        // resuming, also cancels the server job.
        checkNotCanceled(baseUrl, jobId, progressListener);
        pollJobStatus(baseUrl, jobId, compositeProgress);
        // The whole results/links response body becomes the content of one HTML document, named
        // after the job description.
        AnnotatedPluginDocument linksDoc = DocumentUtilities.createAnnotatedPluginDocument(new HtmlDocument(getResultsLinks(baseUrl, jobId)));
        linksDoc.setName(clientOptions.getJobDescription());
        linksDoc.setFieldValue(DocumentField.DESCRIPTION_FIELD, "16s Analysis Results");
        return Collections.singletonList(linksDoc);
    }


    /**
     * Fetches with a 9-second max-age and parses the JSON into JobStatus; Jackson parse errors are
     * IOExceptions, which pollJobStatus shows as a status-read error rather than ending the job.
     */
    private JobStatus getJobStatus(String baseUrl, String jobId) throws IOException {
        String statusJsonString = fetchTextCached(baseUrl, "status", jobId, 9);
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(statusJsonString, JobStatus.class);
    }

    private String getResultsLinks(String baseUrl, String jobId) throws IOException {
        return fetchText(baseUrl, "results/links", jobId);
    }

    /**
     * A negative max age tells fetchTextCached to send no Cache-Control header.
     */
    private String fetchText(String baseUrl, final String webMethod, String jobId) throws IOException {
        return fetchTextCached(baseUrl, webMethod, jobId, -1);
    }

    /**
     * Forms the URL as the base, a slash, the web method, a slash and the job id, so "status" with
     * job id 42 appends "/status/42". A malformed URI becomes an unchecked RuntimeException.
     * checkResponse throws on any non-200 code before the body is read.
     */
    private String fetchTextCached(String baseUrl, final String webMethod, String jobId, int maxAgeSeconds) throws IOException {
        URI uri;
        try {
            uri = new URI(baseUrl + "/" + webMethod + "/" + jobId);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        HttpGet get = new HttpGet(uri);
        if(maxAgeSeconds >= 0) {
            get.setHeader(new BasicHeader("Cache-Control", "max-age=" + maxAgeSeconds));
        }
        HttpResponse response = execute(get);
        checkResponse(response, baseUrl, webMethod);
        return EntityUtils.toString(response.getEntity());
    }

    /**
     * Four weighted subtasks of 1, 19, 10 and 70 cover the job id request, FASTA export,
     * compression and upload, so the upload fills most of the bar. Once a job id exists, every
     * failure path asks the server to cancel that job before rethrowing; exceptions other than IO
     * and operation errors are wrapped with their message.
     */
    private String submitJob(AnnotatedPluginDocument[] annotatedDocumentsArray, ProgressListener bigProgress, _16SClientOptions clientOptions) throws IOException, DocumentOperationException {
        CompositeProgressListener progress = new CompositeProgressListener(bigProgress, 1, 19, 10, 70);
        String baseUrl = getServerBaseUrl(clientOptions);
        progress.beginSubtask("Request job allocation from server");
        String jobId = requestJobId(baseUrl, clientOptions, progress);
        try {
            File tempFasta;
            progress.beginSubtask("Exporting sequences to fasta format");
            tempFasta = FileUtilities.createTempFile("_16STempFasta", ".fasta", true);
            DocumentFileExporter documentFileExporter = PluginUtilities.getDocumentFileExporter("fasta");
            // Forwards export progress to the export subtask and shows it as a rounded percentage,
            // e.g. 0.456 gives Math.round(45.6) and "46%".
            documentFileExporter.export(tempFasta, annotatedDocumentsArray, new ProgressListener.Wrapper(progress) {
                @Override
                protected void _setProgress(double fractionComplete) {
                    progress.setProgress(fractionComplete);
                    progress.setMessage(Math.round(100*fractionComplete) + "%");
                }
            }, documentFileExporter.getOptions(annotatedDocumentsArray));
            // Each stage boundary checks for cancellation; checkNotCanceled also sends the server
            // cancel, and the Canceled exception then passes through the
            // DocumentOperationException handler, which cancels again.
            checkNotCanceled(baseUrl, jobId, progress);
            progress.beginSubtask("Compressing sequences");
            File compressedFasta = compressFile(tempFasta, progress);
            checkNotCanceled(baseUrl, jobId, progress);

            // The limit applies to the compressed file, or to the plain FASTA when compressFile
            // fell back to it; the exception thrown here is caught below, which cancels the
            // already allocated job.
            long maxFileSize = getMaxFileSize();
            if(compressedFasta.length() > maxFileSize) {
                throw new DocumentOperationException("Sorry, but this operation may only on data sets that are under " + StringUtilities.bytesToString(maxFileSize) + " (" + StringUtilities.commaFormat(maxFileSize) + " bytes). " +
                "Your data is " + StringUtilities.commaFormat(compressedFasta.length()) + " bytes. Please contact us using the 'Support' button if you would like to see this limit raised.");
            }

            progress.beginSubtask("Uploading your data");
            uploadAndAwait(compressedFasta, jobId, baseUrl, clientOptions, progress);

            return jobId;
        } catch (IOException e) {
            cancelJobAndLog(baseUrl, jobId);
            throw e;
        } catch (DocumentOperationException e) {
            cancelJobAndLog(baseUrl, jobId);
            throw e;
        } catch (Exception e) {
            cancelJobAndLog(baseUrl, jobId);
            throw new DocumentOperationException("Job submission failed because: " + e.getMessage(), e);
        }
    }

    /**
     * When the listener reports cancellation, asks the server to cancel the job before throwing
     * Canceled; a failed cancel request does not replace the Canceled exception because
     * cancelJobAndLog catches IOException.
     */
    private void checkNotCanceled(String baseUrl, String jobId, ProgressListener progress) throws DocumentOperationException.Canceled {
        if(progress.isCanceled()) {
            cancelJobAndLog(baseUrl, jobId);
            throw new DocumentOperationException.Canceled();
        }
    }

    /**
     * Catches IOException from the cancel request so that cancelling during error handling does
     * not hide the exception being handled.
     */
    private void cancelJobAndLog(String baseUrl, String jobId) {
        try {
            com.nordedex.geneious.common.b.b.c("Canceling job " + jobId);
            sendCancel(baseUrl, jobId);
        } catch (IOException e1) {
            com.nordedex.geneious.common.b.b.e("Failed to cancel job " + jobId + ": " + e1.getMessage());
        }
    }

    /**
     * Requests a new job from the server and returns the job id.
     *
     * @param baseUrl the base url of the 16S webserver.
     * @param clientOptions the options that the user entered in the UI.
     * @param progress a progress listener that is set to complete once the request is done.
     * @return the job id.
     */
    private String requestJobId(String baseUrl, _16SClientOptions clientOptions, ProgressListener progress) throws DocumentOperationException.Canceled, ServerCommunicationIOException {
        // Leading slash needed here because this URI is plain concatenation, unlike
        // fetchTextCached, which inserts its own separators.
        String webMethod = "/newJobId";
        URI uri;
        try {
            uri = new URI(baseUrl + webMethod);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        HttpResponse response;
        try {
            response = postJobDetails(uri, clientOptions);
        } catch (IOException e) {
            throw new ServerCommunicationIOException(e);
        }
        String jobId = null;
        if(response != null) {
            checkResponse(response, baseUrl, webMethod);
            try {
                // The whole response body is taken as the job id text.
                jobId = EntityUtils.toString(response.getEntity());
            } catch (IOException e) {
                throw new ServerCommunicationIOException(e);
            }
        }

        // The request gives no intermediate progress, so the job-id subtask is marked complete in
        // one step.
        progress.setProgress(1.0);
        return jobId;
    }

    /**
     * Sends description and email as multipart text fields in STRICT mode and returns the
     * unchecked response to requestJobId.
     */
    private HttpResponse postJobDetails(URI uri, _16SClientOptions clientOptions) throws IOException {
        HttpPost post = new HttpPost(uri);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.STRICT);
        builder.addTextBody("description", clientOptions.getJobDescription());
        builder.addTextBody("email", clientOptions.getEmail());
        post.setEntity(builder.build());

        return execute(post);
    }

    /**
     * Works in two phases, both polling every 200 ms: first until the entity reports all bytes
     * sent, then until the server response arrives, which is checked and consumed. Errors from the
     * upload thread arrive through the AtomicReference and are rethrown as
     * ServerCommunicationIOException. A cancel here throws Canceled, which submitJob's handler
     * turns into a server cancel.
     */
    private void uploadAndAwait(File fastaFile, String jobId, String baseUrl, _16SClientOptions clientOptions, ProgressListener progress) throws DocumentOperationException.Canceled, ServerCommunicationIOException {

        // Hold the upload thread's outcome; AtomicReference makes values set on that thread
        // visible to this polling thread.
        final AtomicReference<IOException> exception = new AtomicReference<IOException>();
        final AtomicReference<HttpResponse> response = new AtomicReference<HttpResponse>();

        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
                response.set(httpResponse);
            }

            @Override
            public void onIOException(IOException e) {
                exception.set(e);
            }

            @Override
            public void onProtocolException(ClientProtocolException e) {
                exception.set(e);
            }

            @Override
            public Cancelable getCancelable() {
                // The progress listener is handed to ProgressHttpEntity as its Cancelable.
                return progress;
            }
        };

        URI uri;
        String webMethod = "/new";
        try {
            uri = new URI(baseUrl + webMethod);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        UploadTask task = startUpload(fastaFile, jobId, uri, clientOptions, callback);

        double fraction = 0;
        // Ends once the entity reports a fraction of 1.0; an upload error set before then is
        // thrown on the next pass.
        while(fraction < 1.0) {
            if(progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            IOException e = exception.get();
            if(e != null) {
                throw new ServerCommunicationIOException(e);
            }
            fraction = task.getProgress();
            progress.setMessage((int)(100*fraction) + "%");
            progress.setProgress(fraction);
            ThreadUtilities.sleep(200);
        }

        // After all bytes are written the server may still take time to reply, so this waits for
        // either a response or an error.
        while(true) {
            if(progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            IOException e = exception.get();
            if(e != null) {
                throw new ServerCommunicationIOException(e);
            }
            HttpResponse response1 = response.get();
            if(response1 != null) {
                checkResponse(response1, baseUrl, webMethod);
                try {
                    // The body is read and discarded so the response entity is fully consumed.
                    EntityUtils.toString(response1.getEntity());
                } catch (IOException e1) {
                    throw new ServerCommunicationIOException(e1);
                }
                break;
            }
            ThreadUtilities.sleep(200);
        }
    }

    /**
     * Builds the multipart body with the file part plus fileName, description, email and jobId
     * fields, wraps it in ProgressHttpEntity so sent bytes can be reported, and returns an
     * UploadTask whose constructor starts sending right away.
     */
    private UploadTask startUpload(File fastaFile, String jobId, URI uri, _16SClientOptions clientOptions, UploadCallback callback) {
        HttpPost post = new HttpPost(uri);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.STRICT);
        FileBody fastaUpload = new FileBody(fastaFile);
        builder.addPart("file", fastaUpload);
        builder.addTextBody("fileName", fastaFile.getName());
        builder.addTextBody("description", clientOptions.getJobDescription());
        builder.addTextBody("email", clientOptions.getEmail());
        builder.addTextBody("jobId", jobId);
        HttpEntity httpEntity = builder.build();
        ProgressHttpEntity progressHttpEntity = new ProgressHttpEntity(httpEntity, callback.getCancelable());
        post.setEntity(progressHttpEntity);
        return new UploadTask(progressHttpEntity, post, callback);
    }

    /**
     * The constructor starts a new thread that executes the POST and passes the response, or the
     * IOException, to the callback; ClientProtocolException is caught first because it is an
     * IOException subclass.
     */
    private class UploadTask {

        private final ProgressHttpEntity uploadEntity;

        private UploadTask(ProgressHttpEntity uploadEntity, final HttpPost post, final UploadCallback callback) {
            this.uploadEntity = uploadEntity;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.onResponse(execute(post));
                    } catch (ClientProtocolException e) {
                        callback.onProtocolException(e);
                    } catch (IOException e) {
                        callback.onIOException(e);
                    }
                }
            }).start();
        }


        /**
         * Delegates to the wrapped entity; uploadAndAwait reads this every 200 ms.
         */
        public double getProgress() {
            return uploadEntity.getProgress();
        }
    }

    /**
     * Receives the outcome from the upload thread; getCancelable supplies the object given to the
     * progress entity.
     */
    private interface UploadCallback {
        void onResponse(HttpResponse httpResponse);

        void onIOException(IOException e);

        void onProtocolException(ClientProtocolException e);

        Cancelable getCancelable();
    }

    /**
     * Gzips to the same path plus ".gz", so "a.fasta" becomes "a.fasta.gz". Progress is bytes read
     * over file length; an empty file never enters the loop, so no division by zero occurs. A true
     * return from setProgress means the listener was canceled. Any IOException returns the
     * original uncompressed file instead, so the upload can still go ahead.
     */
    private static File compressFile(File file, ProgressListener progress) throws DocumentOperationException.Canceled {
        FileInputStream in = null;
        BufferedOutputStream out = null;
        GZIPOutputStream zipOut = null;

        File compressedFile = new File(file.getPath() + GZIP_SUFFIX);
        try {
            in = new FileInputStream(file);
            out = new BufferedOutputStream(new FileOutputStream(compressedFile));
            zipOut = new GZIPOutputStream(out);

            byte[] buf = new byte[BUFFER_SIZE];
            int len;


            long total = file.length();
            long done = 0;
            while ((len = in.read(buf, 0, BUFFER_SIZE)) != -1) {
                zipOut.write(buf, 0, len);
                done += len;
                double fraction = ((double)done)/total;
                if(progress.setProgress(fraction)) {
                    throw new DocumentOperationException.Canceled();
                }
                progress.setMessage((int)(100*fraction) + "%");
            }

            // finish writes the gzip trailer, which must happen before the file is returned or the
            // archive would be incomplete.
            zipOut.finish();
            zipOut.flush();
            out.flush();

            return compressedFile;

        } catch(IOException e) {
            com.nordedex.geneious.common.b.b.e("Can not compress file of " + file.getPath() + " since " + e.getMessage());
            return file; // NOTE: just send uncompressed file
        } finally {
            try {
                if(in != null) in.close();
                if(out != null) out.close();
                if(zipOut != null) zipOut.close();
            } catch (IOException e) {
                /* Do Nothing */
            }
        }
    }

    /**
     * Begins the second subtask, then loops: check cancellation (which also cancels the server
     * job), fetch status, stop on DONE, throw on CANCELED or FAILED, otherwise show progress and
     * message and sleep ten seconds. A failed status read does not end polling; it shows a red
     * HTML notice and leaves progress unchanged.
     */
    private void pollJobStatus(String baseUrl, String jobId, CompositeProgressListener progress) throws ServerJobException, DocumentOperationException.Canceled {
        String message;
        JobStatus status;
        progress.beginSubtask();

        double lastProgress = 0.0;
        while(true) {
            // Reset each round so a failed fetch does not reuse the previous round's status.
            status = null;
            checkNotCanceled(baseUrl, jobId, progress);
            try {
                status = getJobStatus(baseUrl, jobId);
                message = status.getHumanReadableMessage();
            } catch (IOException e) {
                message = "<html><font color=\"red\"><b>Error reading job status from server - " + e.getMessage() +
                        "</b></font><br/><br/>Your job is still running, however progress will not be updated until this error is resolved.</html>";
            }

            if(status != null) {
                String state = status.getStatus();
                // Any state other than these three, such as a running state, keeps the loop
                // polling.
                if (state.equals("DONE")) {
                    break;
                } else if (state.equals("CANCELED")) {
                    throw new ServerJobCanceledException();
                } else if (state.equals("FAILED")) {
                    throw new ServerJobFailedException(status.getHumanReadableMessage());
                }
                double progressIndicator = status.getProgress();
                
                // When H.k() is false, shown progress never moves backwards: readings 0.3, 0.2,
                // 0.5 display as 0.3, 0.3, 0.5.
                if(! H.k()) {
                    if (progressIndicator < lastProgress) {
                        progressIndicator = lastProgress;
                    } else {
                        lastProgress = progressIndicator;
                    }
                }
                progress.setProgress(progressIndicator);
                
            }
            progress.setMessage(message);
            ThreadUtilities.sleep(POLL_DELAY_MS);
        }
    }
    
    /**
     * Cancels with a GET to the base URL plus "/cancel/" and the job id, sending no cache header
     * and ignoring the body.
     */
    private void sendCancel(String baseUrl, String jobId) throws IOException {
        String webMethod = "cancel";
        fetchText(baseUrl, webMethod, jobId);
    }

    /**
     * Every endpoint path is built on the configured service URL with "/16s" appended.
     */
    private static String getServerBaseUrl(_16SClientOptions clientOptions) {
        return clientOptions.getServiceUrl() + "/16s";
    }

    /**
     * Reads the limit as text from c.i().a(...) and parses it; Long.parseLong throws
     * NumberFormatException if the text is not a number.
     */
    public static long getMaxFileSize() {
        String property = c.i().a("16S_WEBSERVICE_MAXIMUM_FILE_SIZE");
        return Long.parseLong(property);
    }

    public static long getMaxSequenceCount() {
        String property = c.i().a("16S_WEBSERVICE_MAXIMUM_SEQUENCE_COUNT");
        return Long.parseLong(property);
    }

    /**
     * Parsed as int, so a value above Integer.MAX_VALUE throws NumberFormatException.
     */
    public static int getMaxSequenceLength() {
        String property = c.i().a("16S_WEBSERVICE_MAXIMUM_SEQUENCE_LENGTH");
        return Integer.parseInt(property);
    }

    /**
     * Bold title, two line breaks, then the message: title "Job failed" and message "x" give
     * "<html><b>Job failed</b><br/><br/>x</html>".
     */
    private static DocumentOperationException createOperationException(String title, String message, Throwable cause) {
        return new DocumentOperationException("<html><b>" + title + "</b><br/><br/>" + message + "</html>", cause);
    }
    
    /**
     * Marks IO failures in talking to the server, so performOperation can tell them apart from
     * local file errors.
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
     * Checked exception for job outcomes reported by the server, separate from transport errors.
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
        private ServerJobFailedException(String failureMessage) {
            super(failureMessage);
        }
    }
    
    /**
     * The message is the code plus the server text when present, e.g. 503 with "Service
     * Unavailable" gives "503 Service Unavailable".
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
     * Marks messageFromServer as fit to show the user; performOperation puts it straight into the
     * dialog title.
     */
    static class NonOkResponseCodeWithMessageException extends NonOkResponseCodeException {
        NonOkResponseCodeWithMessageException(int responseCode, String messageFromServer) {
            super(responseCode, messageFromServer);
        }
    }

    /**
     * Builds a new client for each request; ProxyUtils configures the builder and may supply a
     * context, which is used only when set. The version header is added before sending, and the
     * response is returned without checks, so callers run checkResponse.
     */
    HttpResponse execute(HttpRequestBase request) throws IOException {
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        AtomicReference<HttpContext> httpContextRef = new AtomicReference<HttpContext>(null);
        ProxyUtils.configureProxy(httpClientBuilder, httpContextRef);
        HttpClient client = httpClientBuilder.build();
        addVersionHeader(request);
        final HttpResponse response;
        if(httpContextRef.get() == null) {
            response = client.execute(request);
        }
        else {
            response = client.execute(request, httpContextRef.get());
        }
        return response;
    }

    /**
     * Every request carries the application version under GENEIOUS_VERSION_HEADER.
     */
    void addVersionHeader(HttpRequestBase request) {
        request.setHeader(new BasicHeader(GENEIOUS_VERSION_HEADER, Geneious.getVersion()));
    }

    public static final String GENEIOUS_VERSION_HEADER = "geneious_version";

    /**
     * Only 200 passes, so 201 or 204 also throw. For 4xx, a JSON body decides: unreadable JSON
     * gives a generic user message, a user-at-fault error gives the server's message, and any
     * other error becomes a RuntimeException. Without JSON, 404 becomes a RuntimeException naming
     * the URL parts and other 4xx codes show the reason phrase. Codes outside 4xx become
     * NonOkResponseCodeException, which performOperation shows under its generic title.
     */
    private static void checkResponse(HttpResponse response, String baseUrl, String webMethod) throws NonOkResponseCodeException {
        StatusLine status = response.getStatusLine();
        final int statusCode = status.getStatusCode();
        // Integer division selects 400 to 499: 404/100 is 4, while 500/100 is 5.
        if(statusCode/100 == 4) { // client error
            ErrorInformation errorInformation = null;
            // getContentLength returns -1 for an unknown length, so bodies of unknown size are
            // still tried; only an explicit zero length skips the JSON read.
            if(response.getEntity().getContentLength() != 0 && response.getEntity().getContentType().getValue().contains("application/json")) {
                 errorInformation = readErrorInformation(response);
                if(errorInformation == null) {
                    throw new NonOkResponseCodeWithMessageException(statusCode, "However, there was an error reading the error message from the server");
                }
            }
            if(errorInformation == null) {
                if(statusCode == 404) {
                    throw new RuntimeException("404 thrown - base url was " + baseUrl + " and web method was " + webMethod);
                }
                throw new NonOkResponseCodeWithMessageException(statusCode, status.getReasonPhrase());
            }
            if(errorInformation.getIsUserAtFault()) {
                throw new NonOkResponseCodeWithMessageException(statusCode, errorInformation.getMessage());
            }
            else {
                throw new RuntimeException("Error in how we communicated with the 16S webserver: " + errorInformation.getMessage());
            }
        }
        else if(statusCode != 200) {
            throw new NonOkResponseCodeException(statusCode, status.getReasonPhrase());
        }
    }

    @Nullable
    private static ErrorInformation readErrorInformation(HttpResponse response) {
        ObjectMapper mapper = new ObjectMapper();
        final StringBuilder json = new StringBuilder();
        final InputStream content;
        try {
            content = response.getEntity().getContent();
        } catch (IOException e) {
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(content));
            String line;
            while((line = reader.readLine()) != null) {
                json.append(line);
            }
        } catch (IOException e) {
            return null;
        }
        finally {
            // Closing the reader also closes the stream beneath it; the raw stream is closed
            // directly only when the reader was never created.
            if(reader != null) {
                GeneralUtilities.attemptClose(reader);
            }
            else {
                GeneralUtilities.attemptClose(content);
            }
        }
        try {
            return mapper.readValue(json.toString(), ErrorInformation.class);
        } catch (IOException e) {
            return null;
        }
    }
    
    

    /**
     * Holds only the job id, written as a root element with jobId and serialVersion children.
     * fromXML is unsupported; reading goes through the Element constructor, which ignores
     * serialVersion.
     */
    private static class _16SResumableState implements XMLSerializable {

        private static final int SERIAL_VERSION = 1;
        
        private String jobId;

        public _16SResumableState(String jobId) {
            this.jobId = jobId;
        }
                
        public _16SResumableState(Element element) {
            // JDOM's getChildText returns null when there is no jobId child, and runAnalysis
            // rejects a null job id.
            this.jobId = element.getChildText("jobId");
        }
        
        @Override
        public Element toXML() {
            Element element = new Element("XMLSerialisableRootElement");
            element.addContent(new Element("jobId").setText(jobId));
            element.addContent(new Element("serialVersion").setText(String.valueOf(SERIAL_VERSION)));
            return element;
        }
        
        @Override
        public void fromXML(Element element) throws XMLSerializationException {
            throw new UnsupportedOperationException("Use the constructor");
        }

        public String getJobId() {
            return jobId;
        }
    }
}
