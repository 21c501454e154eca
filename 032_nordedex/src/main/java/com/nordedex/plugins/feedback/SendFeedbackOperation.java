/*
 * Collects a support request from its options, builds an XML report and sends it with any file
 * attachments to a feedback web service. performOperation assembles the report from the date, the
 * user's feedback, system info and, if chosen, logged session fields, then gathers attachments and
 * calls the service. If the call fails, the report is written to a text file and zipped with the
 * attachments onto the Desktop or into the plugin data directory, and the user is told where it
 * is. Under tests, or if zipping fails, an exception is thrown instead.
 */
package com.nordedex.plugins.feedback;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.talkback.geneious.TalkbackStartup;
import com.nordedex.geneious.common.talkback.shared.Field;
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
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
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
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.xml.ws.WebServiceException;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Document operation for sending feedback to support
 */
public class SendFeedbackOperation extends DocumentOperation {

    /**
     * Package-visible so other code in this package can use the same action name.
     */
    static final String CONTACT_SUPPORT_NAME = "Contact Support";

    /**
     * Fallback location for the saved zip when no Desktop directory exists; it also decides how
     * the saved path is worded in the failure dialog.
     */
    private File pluginDataDir;

    public SendFeedbackOperation(File usersPluginDataDir) {
        this.pluginDataDir = usersPluginDataDir;
    }

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions(CONTACT_SUPPORT_NAME,
                "Ask for help, request a feature or just tell us what you think.",
                IconUtilities.getIcons("support16.png","support24.png", "support32.png", "support48.png", "support64.png"),
                GeneiousActionOptions.Category.None)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.08)
                .setInMainToolbar(true, 0.981)
                .setToolbarName("Contact Us").setAvailableToWorkflows(false);
    }

    @Override
    public String getHelp() {
        return null;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts zero up to any number of selected documents, so the action is available even
        // with nothing selected.
        return new DocumentSelectionSignature[] { new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE)};
    }

    public Options getOptions(AnnotatedPluginDocument... annotatedDocument) throws DocumentOperationException {
        // The selected documents go to the options object, which later supplies the report, the
        // system info and the attachments.
        return new SendFeedbackOptions(annotatedDocument);
    }

    public boolean isDocumentGenerator() {
        return false;
    }

    @Override
    public String getUniqueId() {
        return "SendFeedback";
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progress, Options options) throws DocumentOperationException {
        SendFeedbackOptions feedbackOptions = (SendFeedbackOptions)options;
        // Progress is split into two equal halves: the first covers building the report and
        // gathering attachments, the second covers sending.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 0.5, 0.5);

        FeedbackReport feedback = feedbackOptions.getReport();

        compositeProgress.beginSubtask();

        // generate xml report
        Element rootElement = new Element("report");
        Utils.addTextElement(rootElement, "date", new Date().toString());

        rootElement.addContent(feedback.toXml());

        // generate system info xml and add to main xml
        Element systemInfoElement = feedbackOptions.getSystemInfoXml();
        rootElement.addContent(systemInfoElement);

        // Session log fields are added only when the user opted in; each one becomes a child
        // element named after the field's identifier.
        if(feedbackOptions.isIncludeLogFields()) {
            Element logValuesElement = new Element("logFields");
            for(Map.Entry<Field, String> logField : TalkbackStartup.instance.getSession().getFieldValues().entrySet()) {
                Utils.addTextElement(logValuesElement, logField.getKey().identifier(), logField.getValue());
            }
            rootElement.addContent(logValuesElement);
        }

        // Attachments are gathered before the try block so the failure path can zip the same
        // files.
        List<File> attachments = feedbackOptions.getAttachments(compositeProgress);
        String feedbackXml = StringUtilities.formatElement(rootElement);

        try {
            compositeProgress.beginSubtask("Sending...");

            // Each file is sent under its own file name, with its content streamed through a
            // DataHandler over a FileDataSource.
            List<FeedbackAttachment> geneiousAttachments = new ArrayList<FeedbackAttachment>(attachments.size());
            for(File attachment : attachments) {
                FeedbackAttachment geneiousAttachment = new FeedbackAttachment();
                geneiousAttachment.setFileName(attachment.getName());
                geneiousAttachment.setContent(new DataHandler(new FileDataSource(attachment)));
                geneiousAttachments.add(geneiousAttachment);
            }
            FeedbackServiceImplService feedbackService = new FeedbackServiceImplService();
            feedbackService.getFeedbackServiceImplPort().sendFeedback(feedbackXml, geneiousAttachments);

            compositeProgress.setComplete();

            // The confirmation dialog is shown only in the client, but onSent runs after every
            // successful send.
            if(Geneious.isClient()) {
                Dialogs.showMessageDialog("<html><b>Message successfully sent</b>.<br><br>Thank you for contacting support, we'll be in touch with you soon.", "Message Sent", null, Dialogs.DialogIcon.INFORMATION);
            }
            feedbackOptions.onSent();

        } catch(WebServiceException ex) {
            File zip = saveAndZipFeedback(feedbackXml, attachments);
            // During tests, or when no zip could be written, the failure is rethrown as a
            // DocumentOperationException that carries the original cause.
            if(TestGeneious.isRunningTest() || zip == null) {
                throw new DocumentOperationException("Failed to contact support: " + ex.getMessage(), ex);
            }
            else {
                String parent = zip.getParent();
                String parentPath = zip.getAbsolutePath();
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Failed to Contact Support");
                dialogOptions.setMoreOptionsButtonText("Show Details", "Hide Details");
                // When the zip sits directly in the plugin data directory its full path is shown;
                // otherwise only its file name is given, so /home/u/Desktop/email2.zip is reported
                // as "email2.zip on your Desktop".
                Dialogs.showMoreOptionsDialog(dialogOptions, "Failed to contact support.  The contents of your message have been saved to "
                        + (parent.equals(pluginDataDir.getAbsolutePath()) ? parentPath : parentPath.substring(parentPath.lastIndexOf(File.separatorChar) + 1) + " on your Desktop")
                        + ".  Please attach this to an email and send it to support@company.example",
                        ErrorUtilities.getDetailsText(ex));

            }
        }
        // No documents are produced, which matches isDocumentGenerator returning false.
        return Collections.emptyList();
    }

    /**
     * Chooses a Desktop to save the zip to if available otherwise returns input directory
     *
     * @param root directory to fall back to
     * @return Desktop if available or root directory
     */
    private static File chooseDesktopIfAvailable(File root) {
        // Starts from the fallback so that is returned when user.home is unset; for example,
        // user.home /home/u yields /home/u/Desktop only if that path exists and is a directory.
        File desktop = root;
        String userHome = System.getProperty("user.home");
        if(userHome != null) {
            desktop = new File(userHome + File.separator + "Desktop");
            if(!desktop.exists() || !desktop.isDirectory()) {
                desktop = root;
            }
        }
        return desktop;
    }

    /**
     * Saves attachments and feedback to a zip file in a desktop (if available) or the plugin data directory.
     * This zip file can then be opened and sent to support via another channel such as email.
     *
     * @param feedbackXml the xml describing the feedback to be saved
     * @param attachments attachments to be saved
     *
     * @return the zip containing the feedback and attachments
     * @throws DocumentOperationException if the attachment files cannot be saved
     */
    private File saveAndZipFeedback(String feedbackXml, List<File> attachments) throws DocumentOperationException {
        // Adds the report as a temporary .txt file to the caller's own attachment list, so it ends
        // up in the zip; passing null for errorText makes a write failure throw.
        addTextAttachment("message", feedbackXml, null, attachments);

        return createFeedbackZip("email", attachments, chooseDesktopIfAvailable(pluginDataDir));
    }

    /**
     * Creates a zip file containing the given attachments
     *
     * @param zipNameBase base file name for the zip.  Will place the zip in the given directory unless that already exists in which case 2, 3, 4 etc will be appended to the file name
     * @param attachments files to be included in the zip
     * @param destination directory to place the zip in
     * @return the zip file or null if it cannot be created
     */
    static File createFeedbackZip(String zipNameBase, List<File> attachments, File destination) {
        // Creates the destination and its parents if missing; if that fails, opening the stream
        // throws an IOException and the method returns null.
        destination.mkdirs();

        // Numbering starts at 2: if email.zip and email2.zip exist, the loop settles on
        // email3.zip.
        int i = 2;
        File outputFile = new File(destination, zipNameBase + ".zip");
        while(outputFile.exists()) {
            outputFile = new File(destination, zipNameBase + (i++) + ".zip");
        }
        try {
            ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(outputFile));

            byte[] buffer = new byte[1024];
            for(File attachment : attachments) {
                // Entries use bare file names, so two attachments with the same name make
                // putNextEntry throw ZipException, an IOException, and the method returns null.
                ZipEntry entry = new ZipEntry(attachment.getName());
                zipOut.putNextEntry(entry);

                FileInputStream fileIn = null;
                try {
                    fileIn = new FileInputStream(attachment);
                    int len;
                    // Copies each file in 1024-byte chunks until read reports no more bytes.
                    while ((len = fileIn.read(buffer)) > 0) {
                        zipOut.write(buffer, 0, len);
                    }
                    zipOut.closeEntry();
                } finally {
                    // Closes each attachment's input stream whether or not copying succeeded.
                    GeneralUtilities.attemptClose(fileIn);
                }
            }
            zipOut.close();
            return outputFile;
        } catch (IOException e) {
            // Any IOException while writing means no zip is returned, which performOperation
            // treats as a reason to rethrow.
            return null;
        }
    }

    /**
     * Writes data to a new temporary .txt file and appends it to attachments. On failure it throws
     * when errorText is null; otherwise it records a notice plus the data itself in errorText, so
     * the content is still delivered inline.
     */
    private void addTextAttachment(String name, String data, StringBuilder errorText, List<File> attachments) throws DocumentOperationException {
        try {
            File image = FileUtilities.createTempFile(name, ".txt", false);
            FileWriter imageWriter = new FileWriter(image);
            imageWriter.write(data);
            imageWriter.close();
            attachments.add(image);
        } catch (IOException e) {
            if(errorText == null) {
                throw new DocumentOperationException(e.getMessage(), e);
            }
            else {
                errorText.append("Failed to write ").append(name).append(" to temp file so it is included below.\n\n");
                errorText.append(data);
            }
        }
    }
}
