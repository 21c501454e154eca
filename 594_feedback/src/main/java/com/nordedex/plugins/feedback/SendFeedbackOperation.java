/*
 * Sends user feedback as an email with attachments, and saves everything as a numbered zip when
 * sending fails. performOperation reads the form through SendFeedbackOptions and builds a text
 * body from a sender header and the user's message. It gathers the chosen attachments, then adds a
 * temp text file of thread stack traces and system properties and, when the list is non-empty, a
 * file listing plugins with their versions. The first half of the progress bar covers gathering
 * and the second half covers sending. On a MessagingException, saveMessageAsZip writes the body
 * and the same attachments into the directory chosen by getSaveDirectory.
 */
package com.nordedex.plugins.feedback;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.EmailUtilities;
import com.nordedex.utilities.HangWatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.MessagingException;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SendFeedbackOperation extends DocumentOperation {

    /**
     * Set once by the constructor; it is the fallback save directory when no Desktop exists, and
     * it decides how the failure dialog names the saved zip.
     */
    private File pluginFile;

    public SendFeedbackOperation(File pluginFile) {
        this.pluginFile = pluginFile;
    }


    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Send Feedback / Report Bug", "Send feedback or report a bug to the " + Program.name() + "  developers.", null, GeneiousActionOptions.Category.None).setMainMenuLocation(GeneiousActionOptions.MainMenu.Help);
    }

    public String getHelp() {
        return null;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // No selection signatures are declared; any documents passed to getOptions are only
        // exported if the user ticks the attach-documents box.
        return new DocumentSelectionSignature[0];
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new SendFeedbackOptions(documents);
    }

    public boolean isDocumentGenerator() {
        return false;
    }

    public String getUniqueId() {
        return "SendFeedback";
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        SendFeedbackOptions reportBugOptions = (SendFeedbackOptions) options;

        // Two equal halves: the first is used up while attachments are gathered, the second by the
        // send.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 0.5, 0.5);
        progress.beginSubtask();


        StringBuilder emailBody = new StringBuilder();
        emailBody.append(getSenderHeader());
        emailBody.append(reportBugOptions.getMessageBody()).append("\n");

        // getAttachedFiles always returns a new ArrayList, so the text attachments below can be
        // added to it; after a failed send the same list is zipped.
        List<File> attachedFiles = reportBugOptions.getAttachedFiles(progress);
        addTextAttachment("RunningThreadsAndSystemProperties", getThreadsAndSystemPropertiesText(), emailBody, attachedFiles);
        List<String> uninstallablePluginsWithVersionNumbers = PrivateApiUtilities.getUninstallablePluginsWithVersionNumbers();
        if(!uninstallablePluginsWithVersionNumbers.isEmpty()) {
            addTextAttachment("InstalledPlugins", StringUtilities.join("\n", uninstallablePluginsWithVersionNumbers), emailBody, attachedFiles);
        }

        try{
            progress.beginSubtask("Sending...");
            String email = reportBugOptions.getEmail();
            // getEmail gives null for a blank field, so the fixed feedback address is passed as
            // the third address in its place.
            EmailUtilities.emailNordedex("feedback@support.example", "feedback@support.example", email == null ? "feedback@support.example" : email, reportBugOptions.getSubjectForEmail(), emailBody.toString(), attachedFiles);
            progress.setComplete();

            if(TestGeneious.isRunningApplication()) {
                Dialogs.showMessageDialog("Feedback successfully sent.\n\nThank you, your input is greatly appreciated.", "Feedback Sent", null, Dialogs.DialogIcon.NO_ICON);
            }
            // The report fields are cleared only after a successful send, so a failed attempt
            // leaves the user's text for another try.
            reportBugOptions.forgetReport();

        }catch(MessagingException e) {
            File saveDirectory = getSaveDirectory();
            // saveMessageAsZip also writes the body to a temp text file and adds it to
            // attachedFiles before zipping.
            String savedTo = saveMessageAsZip(emailBody, attachedFiles, saveDirectory);
            // A null path means the zip could not be written, so the failure surfaces as an
            // exception rather than a dialog.
            if(savedTo == null) {
                throw new DocumentOperationException("Failed to send feedback: " + e.getMessage());
            }
            // A zip in the fallback location is shown with its full path; otherwise only the name
            // after the last separator plus "on your Desktop", e.g. a path ending in email2.zip
            // reads "email2.zip on your Desktop".
            Dialogs.showMessageDialog("Failed to send feedback.  The contents of your message have been saved to " +
                    (saveDirectory.equals(pluginFile) ? savedTo : savedTo.substring(savedTo.lastIndexOf(File.separatorChar) + 1) + " on your Desktop") + ".  Please attach this to an email and send" +
                    " it to " + "feedback@support.example");
        }

        return Collections.emptyList();
    }

    private File getSaveDirectory() {
        // Uses user.home plus Desktop only when it exists as a directory; otherwise pluginFile is
        // kept.
        File saveDirectory = pluginFile;
        String homeDir = System.getProperty("user.home");
        if(homeDir != null) {
            File desktop = new File(homeDir + File.separator + "Desktop");
            if(desktop.exists() && desktop.isDirectory()) {
                saveDirectory = desktop;
            }
        }
        return saveDirectory;
    }

    private String saveMessageAsZip(StringBuilder message, List<File> attachedFiles, File saveDirectory) {
        saveDirectory.mkdirs();
        File saveTo = new File(saveDirectory, "email.zip");
        // Picks the first unused name: if email.zip and email2.zip exist, the loop stops at
        // email3.zip.
        for(int i = 2; saveTo.exists(); i++) {
            saveTo = new File(saveDirectory, "email" + i + ".zip");
        }

        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(saveTo));
            // With a null emailBody a write failure throws DocumentOperationException, caught
            // below as a null return.
            addTextAttachment("message", message.toString(), null, attachedFiles);
            byte[] buf = new byte[1024];
            for(File file : attachedFiles) {
                // Entries are named by file name alone; ZipOutputStream throws a ZipException, an
                // IOException, on a repeated name, which makes this method return null.
                out.putNextEntry(new ZipEntry(file.getName()));

                FileInputStream in = new FileInputStream(file);

                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();

                out.closeEntry();
            }

            out.close();
        } catch (IOException e) {
            return null;
        } catch (DocumentOperationException e) {
            return null;
        }

        return saveTo.getAbsolutePath();
    }

    /**
     * Writes the text to a temp file deleted at JVM exit and appends it to fileAttachments. If
     * writing fails and emailBody is given, a note and the text itself go into the body instead.
     * With a null emailBody the failure is rethrown.
     */
    private void addTextAttachment(String filename, String threadsAndSystemPropertiesText, StringBuilder emailBody, List<File> fileAttachments) throws DocumentOperationException {
        try {
            File threadsAndSystemPropertiesFile = File.createTempFile(filename, ".txt");
            threadsAndSystemPropertiesFile.deleteOnExit();
            FileWriter writer = new FileWriter(threadsAndSystemPropertiesFile);
            writer.write(threadsAndSystemPropertiesText);
            writer.close();
            fileAttachments.add(threadsAndSystemPropertiesFile);
        } catch (IOException e1) {
            if(emailBody == null) {
                throw new DocumentOperationException(e1.getMessage(), e1);
            }
            emailBody.append("Failed to write ").append(filename).append(" to temp file so it is included below.\n\n");
            emailBody.append(threadsAndSystemPropertiesText);
        }
    }

    /**
     * Thread stack traces from HangWatcher, followed by the system properties in their toString
     * form.
     */
    private String getThreadsAndSystemPropertiesText() {
        return "Running Threads:\n" +
                HangWatcher.getAllThreadStackTraces() + "\n\n" +
                "System Properties:\n" +
                System.getProperties().toString() + "\n";
    }

    private String getSenderHeader() {
        // sun.arch.data.model is read with a default, so a JVM without it yields "(? bit)".
        String info = System.getProperty("os.name") + " Java " + System.getProperty("java.version") + " (" + System.getProperty("sun.arch.data.model", "?") + " bit)";
        return "Sent by: " + Program.nameAndVersion() + " running on " + info + " on " + new Date().toString() + "\n\n";
    }


}
