/*
 * Sends a support request: it builds an XML report from the current date, the system information
 * and the form's message, gathers the attachment files chosen in the options, and uploads both to
 * a feedback web service. Progress is split evenly, with one half for gathering and one half for
 * sending. If the service call throws a WebServiceException, the message is written to a temp text
 * file and zipped together with the attachments, either to the Desktop or to the directory given
 * to the constructor, and a dialog tells the user where the file is. During tests, or when the
 * archive cannot be written, an exception is thrown instead. After a successful send, the form's
 * subject, message and attachment fields are cleared.
 */
package com.nordedex.plugins.feedback;

import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.feedback.webservice.FeedbackAttachment;
import com.nordedex.plugins.feedback.webservice.FeedbackServiceImplService;
import com.nordedex.utilities.GeneiousRuntime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.xml.ws.WebServiceException;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

public class SendFeedbackOperation extends DocumentOperation {
    /**
     * Holds the directory the failure archive is written to when the user's home has no Desktop
     * folder. The failure dialog also compares the archive's parent against it to decide how to
     * describe the file's location.
     */
    private File fallbackDirectory;

    public SendFeedbackOperation(File pluginDataDirectory) {
        this.fallbackDirectory = pluginDataDirectory;
    }

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Contact Support", "Ask for help, request a feature or just tell us what you think.", IconUtilities.getIcons("support24.png"), GeneiousActionOptions.Category.None).setMainMenuLocation(GeneiousActionOptions.MainMenu.Help).setInMainToolbar(true, 0.981).setToolbarName("Support");
    }

    public String getHelp() {
        return null;
    }

    /**
     * Accepts anywhere from zero to Integer.MAX_VALUE documents, so the action is available even
     * with nothing selected. The selection is only handed to the options, which may export it as
     * an attachment.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE)};
    }

    public Options getOptions(AnnotatedPluginDocument... annotatedPluginDocuments) throws DocumentOperationException {
        return new SendFeedbackOptions(annotatedPluginDocuments);
    }

    public boolean isDocumentGenerator() {
        return false;
    }

    @Override
    public String getUniqueId() {
        return "SendFeedback";
    }

    /**
     * The options must be the SendFeedbackOptions built by getOptions, or the cast fails. The
     * method always returns an empty list because it creates no documents.
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progress, Options o) throws DocumentOperationException {
        SendFeedbackOptions options = (SendFeedbackOptions) o;
        // The two 0.5 weights give attachment gathering the first half of the bar and the upload
        // the second half.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, new double[]{0.5, 0.5});

        SystemInfo systemInfo = options.getSystemInfo();
        compositeProgressListener.beginSubtask();
        Element report = new Element("report");
        GeneiousRuntime.addTextElement(report, "date", new Date().toString());
        report.addContent(systemInfo.toElement());
        report.addContent(options.toMessageElement());
        // Runs outside the try, so a DocumentOperationException from a screenshot, an export or an
        // oversized file stops the operation before anything is sent.
        List<File> attachments = options.gatherAttachments(compositeProgressListener);
        // The report is formatted once, before the send, so the same text can be saved into the
        // archive if sending fails.
        String message = StringUtilities.formatElement(report);

        try {
            compositeProgressListener.beginSubtask("Sending...");
            List<FeedbackAttachment> webServiceAttachments = new ArrayList<FeedbackAttachment>(attachments.size());
            for (File file : attachments) {
                FeedbackAttachment attachment = new FeedbackAttachment();
                attachment.setFileName(file.getName());
                attachment.setContent(new DataHandler(new FileDataSource(file)));
                webServiceAttachments.add(attachment);
            }
            // A new service client is created for every send. Any WebServiceException from
            // creating it or calling it falls through to the archive path below.
            new FeedbackServiceImplService().getFeedbackServiceImplPort().sendFeedback(message, webServiceAttachments);

            compositeProgressListener.setComplete();
            if (Geneious.isClient()) {
                Dialogs.showMessageDialog("Feedback successfully sent.\n\nThank you, your input is greatly appreciated.", "Feedback Sent", null, Dialogs.DialogIcon.NO_ICON);
            }
            // Runs only after a successful send, so after a failure the user's typed text is still
            // in the form.
            options.resetFields();
        } catch (WebServiceException e) {
            // This appends the message file to the attachments list itself. It throws if that temp
            // file cannot be written.
            File archive = saveFeedbackArchive(message, attachments);
            if (TestGeneious.isRunningTest() || archive == null) {
                throw new DocumentOperationException("Failed to send feedback: " + e.getMessage(), e);
            } else {
                String directoryPath = archive.getParent();
                String filePath = archive.getAbsolutePath();
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Failed to Send Feedback");
                dialogOptions.setMoreOptionsButtonText("Show Details", "Hide Details");
                // If the archive's folder is the fallback directory, the full path is shown.
                // Otherwise the archive is on the Desktop, so only the name after the last
                // separator is shown, e.g. /home/u/Desktop/email2.zip becomes "email2.zip on your
                // Desktop". The stack trace goes in the collapsible details.
                Dialogs.showMoreOptionsDialog(dialogOptions,
                        "Failed to send feedback.  The contents of your message have been saved to " + (directoryPath.equals(fallbackDirectory.getAbsolutePath()) ? filePath : (filePath.substring(filePath.lastIndexOf(File.separatorChar) + 1) + " on your Desktop")) + ".  Please attach this to an email and send it to support@vendor.example",
                        ErrorReporter.getStackTraceText(e));
            }
        }

        return Collections.emptyList();
    }

    /**
     * Picks user.home/Desktop when that path exists and is a directory. If user.home is null or
     * there is no such folder, it falls back to the given directory.
     */
    private static File getDesktopIfAvailable(File fallbackDirectory) {
        File directoryToWriteTo = fallbackDirectory;
        String homeDirPath = System.getProperty("user.home");
        if (homeDirPath != null) {
            File desktop = new File(homeDirPath + File.separator + "Desktop");
            if (desktop.exists() && desktop.isDirectory()) {
                directoryToWriteTo = desktop;
            }
        }
        return directoryToWriteTo;
    }

    /**
     * Passing null to writeTempFile makes a write failure throw instead of being recorded. The zip
     * therefore holds the message file plus every attachment, and the method returns null when
     * zipping fails.
     */
    private File saveFeedbackArchive(String message, List<File> attachments) throws DocumentOperationException {
        writeTempFile("message", message, null, attachments);
        return zipFiles("email", attachments, getDesktopIfAvailable(fallbackDirectory));
    }

    /**
     * Creates the target directory if needed. Each file is stored under its bare name, without its
     * folder path.
     */
    static File zipFiles(String zipFileName, List<File> filesToZip, File directoryToWriteTo) {
        directoryToWriteTo.mkdirs();
        File zipFile = new File(directoryToWriteTo, zipFileName + ".zip");
        // Picks a name that does not exist yet: email.zip first, then email2.zip, email3.zip and
        // so on, because the counter starts at 2.
        int i = 2;
        while (zipFile.exists()) {
            zipFile = new File(directoryToWriteTo, zipFileName + i++ + ".zip");
        }
        try {
            ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipFile));
            byte[] buffer = new byte[1024];
            for (File file : filesToZip) {
                zipOut.putNextEntry(new ZipEntry(file.getName()));

                FileInputStream in = new FileInputStream(file);

                int len;
                // Copies each file through a 1024-byte buffer until read reports the end of the
                // stream.
                while ((len = in.read(buffer)) > 0) {
                    zipOut.write(buffer, 0, len);
                }
                in.close();
                zipOut.closeEntry();
            }
            zipOut.close();
            return zipFile;
        } catch (IOException e) {
            // Any IOException gives null rather than an exception, so callers must check the
            // result.
            return null;
        }
    }

    /**
     * @param name            The name of temp file we will write out
     * @param contents        The contents of the temp file
     * @param detailsToAppend A StringBuilder to append the contents if the temp file cannot be written.  Pass null to throw an Exception instead.
     * @param attachments     The list of temp file that we need to send as attachments.  This method will add the new temp file to this list.
     * @throws DocumentOperationException If detailsToAppend is null and we fail to write the temp file
     */
    private void writeTempFile(String name, String contents, StringBuilder detailsToAppend, List<File> attachments) throws DocumentOperationException {
        try {
            // createTempFile adds a generated part between the name and ".txt". deleteOnExit
            // removes the file when the JVM ends.
            File file = File.createTempFile(name, ".txt");
            file.deleteOnExit();
            FileWriter writer = new FileWriter(file);
            writer.write(contents);
            writer.close();
            attachments.add(file);
        } catch (IOException ex) {
            if (detailsToAppend == null) {
                throw new DocumentOperationException(ex.getMessage(), ex);
            } else {
                // When a builder is given, a failed write is recorded by putting the contents
                // inline in the builder instead of attaching a file.
                detailsToAppend.append("Failed to write ").append(name).append(" to temp file so it is included below.\n\n");
                detailsToAppend.append(contents);
            }
        }
    }
}
