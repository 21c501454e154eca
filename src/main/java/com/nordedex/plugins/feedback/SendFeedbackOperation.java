/*
 * A document operation that sends user feedback to a web service. It builds an XML report from the
 * date, additional information and the options' message, then uploads it together with the files
 * the options gather. If the service call throws WebServiceException, the message is written to a
 * text file and zipped with the attachments onto the Desktop or the save directory. The user is
 * then told where the zip is, but a test run or a failed zip throws instead. The options are reset
 * only after a successful send, and no documents are ever returned.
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
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.feedback.webservice.FeedbackAttachment;
import com.nordedex.plugins.feedback.webservice.FeedbackServiceImplService;
import com.nordedex.utilities.Utils;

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

/**
 * Lets the user send us feedback
 */
public class SendFeedbackOperation extends DocumentOperation {
    /**
     * Label for the menu and toolbar action; package-visible.
     */
    static final String contactSupportName = "Contact Support";
    /**
     * Fallback folder for the zip when no Desktop directory exists. It is also compared with the
     * zip's folder to decide how the location is described to the user.
     */
    private File saveDirectory;

    public SendFeedbackOperation(File saveDirectory) {
        this.saveDirectory = saveDirectory;
    }

    public GeneiousActionOptions getActionOptions() {
        // Placed in the Help main menu and in the main toolbar named "Support", at position 0.981.
        return new GeneiousActionOptions(contactSupportName, "Ask for help, request a feature or just tell us what you think.", IconUtilities.getIcons("support24.png"), GeneiousActionOptions.Category.None).setMainMenuLocation(GeneiousActionOptions.MainMenu.Help).setInMainToolbar(true, 0.981).setToolbarName("Support");
    }

    public String getHelp() {
        return null;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts zero to Integer.MAX_VALUE documents, so the operation also runs with nothing
        // selected.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE)};
    }

    public Options getOptions(AnnotatedPluginDocument ...documents) throws DocumentOperationException {
        // performOperation casts its options to SendFeedbackOptions, so it must be given the
        // options created here.
        return new SendFeedbackOptions(documents);
    }


    public boolean isDocumentGenerator() {
        return false;
    }

    public String getUniqueId() {
        return "SendFeedback";
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progress, Options options) throws DocumentOperationException {
        SendFeedbackOptions sendFeedbackOptions = (SendFeedbackOptions)options;
        // Progress is split evenly between gathering attachments and sending.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, new double[]{0.5,0.5});

        AdditionalInformation additionalInformation = sendFeedbackOptions.getAdditionalInformation();

        compositeProgress.beginSubtask();
        // The report's root is "report", with a date element, the additional-information element
        // and the options' message element as children.
        Element root = new Element("report");
        Utils.addTextElement(root, "date", new Date().toString());
        root.addContent(additionalInformation.toElement());
        root.addContent(sendFeedbackOptions.toXmlMessage());
        List<File> attachments = sendFeedbackOptions.gatherAttachments(compositeProgress);

        final String message = StringUtilities.formatElement(root);

        try {
            compositeProgress.beginSubtask("Sending...");
            // Each file is wrapped in a DataHandler over a FileDataSource rather than read into
            // memory here.
            List<FeedbackAttachment> feedbackAttachments = new ArrayList<FeedbackAttachment>(attachments.size());
            for (File attachment : attachments) {
                FeedbackAttachment fa = new FeedbackAttachment();
                fa.setFileName(attachment.getName());
                fa.setContent(new DataHandler(new FileDataSource(attachment)));
                feedbackAttachments.add(fa);
            }
            // A new service client is created on each call. Only WebServiceException is caught
            // below; any other failure propagates to the caller.
            new FeedbackServiceImplService().getFeedbackServiceImplPort().sendFeedback(message, feedbackAttachments);
            compositeProgress.setComplete();

            // The confirmation dialog appears only in the client.
            if(Geneious.isClient()) {
                Dialogs.showMessageDialog("Feedback successfully sent.\n\nThank you, your input is greatly appreciated.", "Feedback Sent", null, Dialogs.DialogIcon.NO_ICON);
            }
            
            // Skipped on failure, so the user's input stays in the options after a failed send.
            sendFeedbackOptions.resetToDefaults();
        } catch (WebServiceException e) {
            // archiveFeedback adds a text file holding the message to the same attachments list
            // before zipping it.
            final File zip = archiveFeedback(message, attachments);

            // Tests and failed archiving both surface as an exception instead of a dialog.
            if(TestGeneious.isRunningTest() || zip == null) {
                throw new DocumentOperationException("Failed to send feedback: " + e.getMessage(), e);
            } else {
                String zipFileParentFolder = zip.getParent();
                String fullZipFilePath = zip.getAbsolutePath();
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Failed to Send Feedback");
                dialogOptions.setMoreOptionsButtonText("Show Details", "Hide Details");
                // If the zip sits in saveDirectory, the full path is shown; otherwise only the
                // file name is shown, followed by "on your Desktop", e.g. "email2.zip on your
                // Desktop". The details button reveals the stack trace.
                Dialogs.showMoreOptionsDialog(dialogOptions, "Failed to send feedback.  The contents of your message have been saved to " + (
                        zipFileParentFolder.equals(saveDirectory.getAbsolutePath()) ? fullZipFilePath :
                                fullZipFilePath.substring(fullZipFilePath.lastIndexOf(File.separatorChar) + 1)+" on your Desktop")+
                        ".  Please attach this to an email and send it to support@company.example", ErrorReporter.getStackTrace(e));
            }
        }
        return Collections.emptyList();
    }

    /**
     * Uses user.home/Desktop when it exists and is a directory; otherwise returns fallback
     * unchanged.
     */
    private static File getDesktopOrFallback(File fallback) {
        // try to put the zip on the Desktop if that exists. otherwise in the fallback folder
        File parent = fallback;
        String userHome = System.getProperty("user.home");
        if(userHome != null) {
            File desktop = new File(userHome + File.separator + "Desktop");
            if(desktop.exists() && desktop.isDirectory()) {
                parent = desktop;
            }
        }
        return parent;
    }

    private File archiveFeedback(String message, List<File> attachments) throws DocumentOperationException {
        // With a null builder, a temp-file failure throws DocumentOperationException, which
        // escapes the caller's catch block.
        addTextAttachment("message", message, null, attachments);

        String email = "email";

        return zipFiles(email, attachments, getDesktopOrFallback(saveDirectory));
    }

    /**
     * Creates parentFolder if needed and takes the first free name: email.zip, then email2.zip,
     * email3.zip and so on. Entries are named by file name alone, and any IOException, including a
     * duplicate entry name, makes this return null.
     */
    static File zipFiles(String zipName, List<File> files, File parentFolder) {
        parentFolder.mkdirs(); // just to make sure it exists.
        int c = 2;
        File zipFile = new File(parentFolder, zipName + ".zip");
        while (zipFile.exists()) {
            zipFile = new File(parentFolder, zipName + (c++) + ".zip");
        }

        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
            byte[] buffer = new byte[1024];

            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                FileInputStream in = new FileInputStream(file);

                int length;
                // Copies each file in 1 KB chunks.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                in.close();
                out.closeEntry();
            }

            out.close();
        } catch (IOException e1) {
            return null;
        }
        return zipFile;
    }

    /**
     * Attempts to add the given text as a temp file attachment with the specified name.  If this fails the builder
     * will contain the text instead.
     *
     * @param attachmentName the name to give the attachment
     * @param contents the contents/text of the file
     * @param messageBuilder the string builder that will contain the text if we cant have an attachment
     * @param attachments the list to add the temp file to
     * @throws DocumentOperationException if a problem occurs creating the temp file and no builder was given.
     */
    private void addTextAttachment(String attachmentName, String contents, StringBuilder messageBuilder, List<File> attachments) throws DocumentOperationException {
        try {
            // The file is added to attachments only after the write succeeds. When writing fails
            // and a builder is given, the text goes into the builder instead.
            File tempFile = FileUtilities.createTempFile(attachmentName, ".txt", false);
            FileWriter writer = new FileWriter(tempFile);
            writer.write(contents);
            writer.close();
            attachments.add(tempFile);
        } catch (IOException e) {
            if(messageBuilder == null) {
                throw new DocumentOperationException(e.getMessage(), e);
            } else {
                messageBuilder.append("Failed to write ").append(attachmentName).append(" to temp file so it is included below.\n\n");
                messageBuilder.append(contents);
            }
        }

    }


}
