/*
 * Holds the feedback form's values and turns them into the message text, subject, sender address
 * and attachment files read by SendFeedbackOperation. The constructor registers each option.
 * createPanel then lays those same components out by hand in three stacked regions.
 * verifyOptionsAreValid rejects an empty description, or a ticked file box with no files, before
 * any sending. getAttachedFiles runs during the operation and yields temp files for screenshots
 * and exported documents plus the user's chosen files. After a successful send, forgetReport
 * clears the report fields but keeps the name, email and file choice.
 */
package com.nordedex.plugins.feedback;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SendFeedbackOptions extends Options {

    /**
     * Package-visible option handles, read directly by the methods below and placed into panels by
     * createPanel.
     */
    StringOption nameOption;
    StringOption emailOption;
    StringOption subjectOption;
    MultipleLineStringOption messageBodyOption;
    BooleanOption attachScreenOption;
    BooleanOption attachSelectedDocuments;
    BooleanOption attachFiles;
    MultipleFileSelectionOption fileSelectionOption;
    /**
     * Documents handed to getOptions; exported only when attachSelectedDocuments is ticked.
     */
    private AnnotatedPluginDocument[] documents;

    public SendFeedbackOptions(AnnotatedPluginDocument[] documents) {
        super(SendFeedbackOptions.class);
        this.documents = documents;
        nameOption = addStringOption("name", "Name:", "");
        emailOption = addStringOption("email", "Email:", "");
        subjectOption = addStringOption("subject", "Subject:", "");
        
        messageBodyOption = addMultipleLineStringOption("messageBody", "Description / Comments", "", 10, true);
        attachScreenOption = addBooleanOption("attachScreenshot", "Attach a snapshot of my screen", false);
        attachSelectedDocuments = addBooleanOption("attachDocuments", "Attach the documents currently selected in " + Program.name(), false);
        // Sets the value the box reports while disabled; the next lines disable it when no
        // documents were passed.
        attachSelectedDocuments.setDisabledValue(false);
        if(documents.length == 0) {
            attachSelectedDocuments.setEnabled(false);
        }
        attachFiles = addBooleanOption("attachFiles", "Attach file(s)", false);
        fileSelectionOption = (MultipleFileSelectionOption)addCustomOption(new MultipleFileSelectionOption("filesToAttach", "Choose"));

        // Ties the Choose button to the Attach file(s) checkbox, keyed on the checkbox value true.
        attachFiles.addDependent(fileSelectionOption, true);
    }

    /**
     * Name, Email and Subject lines appear only when non-empty, followed by the description and a
     * blank line. For example, a filled name, an empty email and the subject "Crash" give "Name:
     * …\nSubject: Crash\n" before the description.
     */
    String getMessageBody() {
        StringBuilder sb = new StringBuilder();
        String name = nameOption.getValue();
        if(name.length() > 0) {
            sb.append("Name: ").append(name).append("\n");
        }
        String email = emailOption.getValue();
        if(email.length() > 0) {
            sb.append("Email: ").append(email).append("\n");
        }
        String subject = subjectOption.getValue();
        if(subject.length() > 0) {
            sb.append("Subject: ").append(subject).append("\n");
        }
        sb.append(messageBodyOption.getValue()).append("\n\n");

        return sb.toString();
    }

    public Dialogs.DialogOptions getDialogOptions() {
        // Cancel saves preferences before closing, so the typed values are stored; Send saves
        // nothing here, and the operation clears the fields only after sending succeeds.
        Dialogs.DialogAction cancel = new Dialogs.DialogAction("Cancel"){
            public boolean performed(GDialog dialog) {
                savePreferences();
                return true;
            }
        };
        Dialogs.DialogAction ok = new Dialogs.DialogAction("Send"){
            public boolean performed(GDialog dialog) {
                return true;
            }
        };
        Dialogs.DialogAction[] actions = new Dialogs.DialogAction[]{ok, cancel};
        return new Dialogs.DialogOptions(actions, "Send Feedback / Report Bug");
    }

    /**
     * Counts the ticked boxes to split progress equally: with screenshot and files ticked, each
     * gets half. Files come in the order screenshots, exported documents, user files. With nothing
     * ticked it still returns a new mutable list, because the operation adds text attachments to
     * it.
     */
    public List<File> getAttachedFiles(ProgressListener progressListener) throws DocumentOperationException {
        BooleanOption[] booleanOptions = new BooleanOption[]{ attachFiles, attachSelectedDocuments, attachScreenOption};
        int numberSelected = 0;
        for(BooleanOption checkbox : booleanOptions) {
            if(checkbox.getValue()) {
                numberSelected++;
            }
        }
        if(numberSelected == 0) {
            return new ArrayList<File>(0);
        }

        CompositeProgressListener progress = new CompositeProgressListener(progressListener, numberSelected);
        List<File> toReturn = new ArrayList<File>();
        if(attachScreenOption.getValue()) {
            ThreadUtilities.sleep(250);
            progress.beginSubtask();
            toReturn.addAll(getScreenshots());
        }
        if(attachSelectedDocuments.getValue()) {
            progress.beginSubtask("Gathering selected documents");
            // A temp zip deleted at JVM exit; export failures arrive as
            // DocumentOperationException.
            File zipOfSelectedDocuments = getExportedSelectedDocuments();
            toReturn.add(zipOfSelectedDocuments);
        }

        if(attachFiles.getValue()) {
            progress.beginSubtask("Gathering selected files");

            // getSelectedFiles returns an unmodifiable list, so its files are copied into toReturn
            // rather than returning it.
            List<File> files = fileSelectionOption.getSelectedFiles();
            toReturn.addAll(files);
        }


        return toReturn;
    }

    /**
     * An IOException is rewrapped with only its message; the original exception is not attached as
     * the cause.
     */
    private File getExportedSelectedDocuments() throws DocumentOperationException {
        try {
            File zipOfSelectedDocuments = File.createTempFile("SelectedDocuments", ".geneious.zip");
            zipOfSelectedDocuments.deleteOnExit();
            PluginUtilities.exportDocumentsInGeneiousFormat(zipOfSelectedDocuments, true, documents);
            return zipOfSelectedDocuments;
        } catch (IOException e) {
            throw new DocumentOperationException("Failed to export selected documents: " + e.getMessage());
        }
    }

    /**
     * One PNG per screen device, in the order getScreenDevices gives them, so two monitors give
     * two files; any AWT or write failure aborts the whole capture.
     */
    private List<File> getScreenshots() throws DocumentOperationException {
        try{
            List<File> screenshots = new ArrayList<File>();
            GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice[] devices = env.getScreenDevices();

            for(GraphicsDevice device : devices) {
                screenshots.add(createScreenshotForBounds(device));
            }

            return screenshots;
        }catch(AWTException e) {
            throw new DocumentOperationException("Failed to get screenshot: " + e.getMessage());
        }catch(IOException e) {
            throw new DocumentOperationException("Failed to write screenshot to temp file: " + e.getMessage());
        }
    }

    private File createScreenshotForBounds(GraphicsDevice device) throws IOException, AWTException {
        File screenshot = File.createTempFile("Screenshot", ".png");
        screenshot.deleteOnExit();
        Rectangle bounds = device.getDefaultConfiguration().getBounds();
        // On Mac the capture rectangle keeps the device size but starts at the origin, e.g. a
        // 1920x1080 screen at (1920,0) is captured as (0,0,1920,1080).
        if(SystemUtilities.isMac()) {
            bounds = new Rectangle(0, 0, bounds.width, bounds.height);
        }
        BufferedImage screenshotImage = new Robot(device).createScreenCapture(bounds);
        ImageIO.write(screenshotImage, "png", screenshot);
        return screenshot;
    }

    /**
     * Null, not an empty string, signals that no address was entered; SendFeedbackOperation relies
     * on this to substitute its fixed address.
     */
    public String getEmail() {
        String email = emailOption.getValue();
        if(email.length() > 0) {
            return email;
        }
        return null;
    }

    public String getSubjectForEmail() {
        // An empty subject falls back to the dialog title.
        return subjectOption.getValue().length() == 0 ? "Send Feedback / Report Bug" : subjectOption.getValue();
    }

    /**
     * Contact fields go north, subject and description in the centre, which receives the spare
     * space, and attachment controls south.
     */
    protected JPanel createPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        addOptionalUserInfoFields(panel);
        addMessageFields(panel);
        addAttachmentOptions(panel);
        return panel;
    }

    private void addAttachmentOptions(JPanel panel) {
        JPanel bottomPanel = new JPanel(new GridBagLayout());
        panel.add(bottomPanel, BorderLayout.SOUTH);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.LINE_START;
        // The first two checkboxes span both columns; the third row puts Attach file(s) in column
        // 0 and the Choose button beside it in column 1.
        constraints.gridwidth = 2;
        bottomPanel.add(attachScreenOption.getComponent(), constraints);
        constraints.gridy = 1;
        bottomPanel.add(attachSelectedDocuments.getComponent(), constraints);
        constraints.gridy = 2;
        constraints.gridwidth = 1;
        bottomPanel.add(attachFiles.getComponent(), constraints);
        constraints.gridx = 1;

        bottomPanel.add(fileSelectionOption.getComponent(), constraints);
    }

    private void addMessageFields(JPanel panel) {
        JPanel centrePanel = new JPanel(new GridBagLayout());
        panel.add(centrePanel, BorderLayout.CENTER);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.LINE_START;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets = new Insets(2, 0, 2, 0);

        JLabel subjectLabel = new JLabel(subjectOption.getLabel() + " ");
        centrePanel.add(subjectLabel, constraints);

        constraints.gridx = 1;
        constraints.gridwidth = 2;
        centrePanel.add(subjectOption.getComponent(), constraints);

        constraints.gridx = 0;
        constraints.gridy = 1;

        centrePanel.add(new JLabel("Description / Comments:"), constraints);

        // Only the description row gets weight, so the text area grows with the dialog while the
        // subject row keeps its preferred height.
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.gridy++;
        constraints.gridwidth = 3;

        centrePanel.add(messageBodyOption.getComponent(), constraints);
        centrePanel.setBorder(BorderFactory.createEmptyBorder(15, 10, 10, 10));
    }

    private void addOptionalUserInfoFields(JPanel panel) {
        JPanel northPanel = new JPanel(new GridBagLayout());
        panel.add(northPanel, BorderLayout.NORTH);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(2, 0, 2, 0);
        // Labels align right against their fields and fields align left; weightx 1 in column 1
        // widens the name and email fields, and column 2 holds the "(Optional)" notes.
        constraints.anchor = GridBagConstraints.LINE_END;


        northPanel.add(new JLabel(nameOption.getLabel() + " "), constraints);

        constraints.anchor = GridBagConstraints.LINE_START;
        constraints.gridx = 1;
        constraints.weightx = 1.0;
        northPanel.add(nameOption.getComponent(), constraints);
        constraints.weightx = 0;
        constraints.gridx = 2;
        northPanel.add(new JLabel(" (Optional)"), constraints);


        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.anchor = GridBagConstraints.LINE_END;
        northPanel.add(new JLabel(emailOption.getLabel() + " "), constraints);

        constraints.weightx = 1.0;
        constraints.gridx = 1;
        constraints.anchor = GridBagConstraints.LINE_START;
        northPanel.add(emailOption.getComponent(), constraints);
        constraints.weightx = 0;
        constraints.gridx = 2;
        northPanel.add(new JLabel(" (Optional)"), constraints);

        northPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
    }

    @Override
    public String verifyOptionsAreValid() {
        // The checks run in order: an empty description fails first, then a ticked Attach file(s)
        // with no files; only after both pass do the base class checks run.
        if(messageBodyOption.getValue().length() == 0) {
            return "Please enter your bug description or feedback comments";
        }

        if(attachFiles.getValue() && fileSelectionOption.getSelectedFiles().size() == 0) {
            return "You have chosen to attach additional files but have not chosen any.  Please uncheck \"Attach file(s)\" or use the \"Choose\" button to select some files.";
        }
        return super.verifyOptionsAreValid();
    }

    /**
     * Resets only the report-specific options and then saves, so the name, email and chosen files
     * survive into the next report.
     */
    public void forgetReport() {
        subjectOption.restoreDefault();
        messageBodyOption.restoreDefault();
        attachScreenOption.restoreDefault();
        attachSelectedDocuments.restoreDefault();
        attachFiles.restoreDefault();

        savePreferences();
    }
}
