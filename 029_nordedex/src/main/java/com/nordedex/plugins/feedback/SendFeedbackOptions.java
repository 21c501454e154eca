/*
 * Holds the support form: contact fields, subject, message, three attachment checkboxes and a file
 * chooser, laid out in a hand-built panel with a troubleshooting link and a button that shows the
 * system information. The operation uses it in order. getSystemInfo and toMessageElement feed the
 * report, gatherAttachments produces the files, and resetFields clears the message parts after a
 * successful send. The possible attachments are a screenshot of each screen, an export of the
 * documents selected when the form was built, and files the user chooses. Any file over 5,000,000
 * bytes is zipped and rejected if it is still too large. verifyOptionsAreValid checks the required
 * fields, the email's shape and the file choice.
 */
package com.nordedex.plugins.feedback;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.GeneiousRuntime;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.html.SimpleLinkListener;

public class SendFeedbackOptions extends Options {

    /**
     * These contact fields are required by verifyOptionsAreValid. Unlike the subject and body,
     * resetFields does not clear them.
     */
    final StringOption firstNameOption, lastNameOption, instituteOption, emailOption;
    final BooleanOption mailingListOption;
    final StringOption subjectOption;
    final MultipleLineStringOption messageBodyOption;
    final BooleanOption attachScreenshotOption, attachDocumentsOption, attachFilesOption;
    final FileSelectionOption filesToAttachOption;

    /**
     * Created once per options object, so the help button shows the same object that
     * performOperation puts into the report.
     */
    private final SystemInfo systemInfo = new SystemInfo();
    /**
     * The selection captured when the form was built. It is exported only when attachDocuments is
     * checked.
     */
    private AnnotatedPluginDocument[] documents;

    public SendFeedbackOptions(AnnotatedPluginDocument[] selectedDocuments) {
        super(SendFeedbackOptions.class);
        this.documents = selectedDocuments;
        firstNameOption = addStringOption("firstName", "First Name(s): *", "");
        firstNameOption.setNumberOfColumns(25);
        lastNameOption = addStringOption("lastName", "Last Name: *", "");
        lastNameOption.setNumberOfColumns(25);
        instituteOption = addStringOption("institute", "Company/Institute: *", "");
        instituteOption.setNumberOfColumns(25);
        emailOption = addStringOption("email", "Email: *", "");
        emailOption.setNumberOfColumns(25);
        mailingListOption = addBooleanOption("mailingList", "Keep me updated about Geneious releases via email", true);
        subjectOption = addStringOption("subject", "Subject: *", "");
        messageBodyOption = addMultipleLineStringOption("messageBody", "Description / Comments", "", 8, true);
        messageBodyOption.setFixedWidthFont(false);

        //Attachment options
        attachScreenshotOption = addBooleanOption("attachScreenshot", "Attach a snapshot of my screen", false);
        attachDocumentsOption = addBooleanOption("attachDocuments", "Attach the documents currently selected in " + ProductInfo.getApplicationName(), false);
        // With no selection the checkbox is disabled below, and its disabled value is set to
        // false.
        attachDocumentsOption.setDisabledValue(false);
        if (selectedDocuments.length == 0) {
            attachDocumentsOption.setEnabled(false);
        }
        attachFilesOption = addBooleanOption("attachFiles", "Attach file(s):", false);
        // Allows several files to be chosen. The value is one string of paths, which
        // gatherAttachments splits on "; ".
        filesToAttachOption = addFileSelectionOption("filesToAttach", "", "", new String[0], "Choose");
        filesToAttachOption.setAllowMultipleSelection(true);
        // Adds the chooser to the "Attach file(s)" checkbox as a dependent, with the value true.
        attachFilesOption.addDependent((Option) filesToAttachOption, true);
    }

    private JComponent createTroubleshootingPane() {
        JTextPane textPane = new GTextPane();
        textPane.setContentType("text/html");
        textPane.setOpaque(true);
        Color backgroundColor = new Color(220, 220, 240);
        textPane.setBackground(backgroundColor);
        // The border uses the background colour darkened twice, framing 5-pixel padding around the
        // text.
        textPane.setBorder(new CompoundBorder(new LineBorder(backgroundColor.darker().darker()), new EmptyBorder(5, 5, 5, 5)));
        textPane.setEditable(false);
        textPane.setText("<html>" + GuiUtilities.getHtmlHead()+ "<div align=center>Have you checked the troubleshooting section in the <a href=\"" + ProductInfo.MANUAL_LINK.getUrl() + "\">Geneious manual</a>?</div></html>");
        // SimpleLinkListener handles clicks on the manual link in this read-only HTML pane.
        textPane.addHyperlinkListener(new SimpleLinkListener());
        return textPane;
    }

    /**
     * Child elements appear in the order below. The mailing-list flag is written as the text
     * "true" or "false".
     */
    Element toMessageElement() {
        Element message = new Element("message");
        GeneiousRuntime.addTextElement(message, "firstName", (String) firstNameOption.getValue());
        GeneiousRuntime.addTextElement(message, "lastName", (String) lastNameOption.getValue());
        GeneiousRuntime.addTextElement(message, "institute", (String) instituteOption.getValue());
        GeneiousRuntime.addTextElement(message, "email", (String) emailOption.getValue());
        GeneiousRuntime.addTextElement(message, "addToMailingList", ((Boolean) mailingListOption.getValue()).toString());
        GeneiousRuntime.addTextElement(message, "subject", (String) subjectOption.getValue());
        GeneiousRuntime.addTextElement(message, "body", (String) messageBodyOption.getValue());
        return message;
    }

    /**
     * Send is listed first. Both actions return true from performed.
     */
    public Dialogs.DialogOptions getDialogOptions() {
        Dialogs.DialogAction cancel = new Dialogs.DialogAction("Cancel") {
            @Override
            public boolean performed(GDialog d) {
                // Saves the typed values even when the user cancels, so they are kept for next
                // time.
                savePreferences();
                return true;
            }
        };
        Dialogs.DialogAction send = new Dialogs.DialogAction("Send") {
            @Override
            public boolean performed(GDialog d) {
                return true;
            }
        };
        return new Dialogs.DialogOptions(new Dialogs.DialogAction[]{send, cancel}, "Contact Support");
    }

    /**
     * Returns a list with all attachments and creates/STARTS the progress of the data gathering.
     *
     * @param listenerPassedIn Progress will be incremental on this one
     * @return The list of files of all files to send
     */
    List<File> gatherAttachments(ProgressListener listenerPassedIn) throws DocumentOperationException {
        // Counts the enabled attachment kinds so progress can be split evenly. For example, with a
        // screenshot and files checked there are two subtasks, each a quarter of the whole
        // operation.
        int attachmentCount = 0;
        for (BooleanOption option : new BooleanOption[]{attachFilesOption, attachDocumentsOption, attachScreenshotOption}) {
            if ((Boolean) option.getValue())
                attachmentCount++;
        }

        if (attachmentCount == 0) {
            // Returns a new mutable list without touching progress, since saveFeedbackArchive may
            // later add the message file to it.
            return new ArrayList<File>(0);
        }

        CompositeProgressListener progressListener = new CompositeProgressListener(listenerPassedIn, attachmentCount);

        List<File> attachments = new ArrayList<File>();
        if ((Boolean) attachScreenshotOption.getValue()) {
            ThreadUtilities.sleep(250);
            progressListener.beginSubtask();
            attachments.addAll(captureScreenshots());
        }
        if ((Boolean) attachDocumentsOption.getValue()) {
            progressListener.beginSubtask("Gathering selected documents");
            attachments.add(exportSelectedDocuments());
        }
        if ((Boolean) attachFilesOption.getValue()) {
            progressListener.beginSubtask("Gathering selected files");
            // A value such as "/a/x.txt; /b/y.txt" yields two File objects. Paths are not checked
            // for existence here.
            for (String filePath : ((String) filesToAttachOption.getValue()).split("; ")) {
                attachments.add(new File(filePath));
            }
        }

        // Every gathered file, including screenshots and the export, goes through the size check.
        return compressOversizedFiles(attachments);
    }

    private List<File> compressOversizedFiles(List<File> attachments) throws DocumentOperationException {
        // Loops over a copy because the loop removes and adds entries in the real list.
        for (File file : new ArrayList<File>(attachments)) {
            // The same 5,000,000-byte limit applies before and after compression. For example, a
            // 12 MB log that zips to 3 MB is replaced by its zip, while one that zips to 6 MB is
            // rejected.
            if (file.length() > 5000000) {
                File zippedAttachment = SendFeedbackOperation.zipFiles("attachment", Collections.singletonList(file), getTempDirectory());
                zippedAttachment.deleteOnExit();
                if (zippedAttachment.length() > 5000000) {
                    throw new DocumentOperationException("<html><b>The file " + file.getName() + " is too large to send.</b><br><br>" +
                            "The maximum supported file size (compressed) is " + StringUtilities.bytesToString(5000000) + ".<br><br>" +
                            "If you need to attach a larger file then let us know in your message and we can arrange something.</html>");
                }
                attachments.remove(file);
                // The replacement goes to the end of the list, so the order of attachments can
                // change.
                attachments.add(zippedAttachment);
            }
        }
        return attachments;
    }

    private File getTempDirectory() throws DocumentOperationException {
        try {
            // Creates a temp file only to find its parent, the temp directory. An IOException is
            // wrapped in a DocumentOperationException.
            return FileUtilities.createTempFile("not", "used", true).getParentFile();
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    private File exportSelectedDocuments() throws DocumentOperationException {
        try {
            File documentsFile = File.createTempFile("SelectedDocuments", ".geneious.zip");
            documentsFile.deleteOnExit();
            // Exports the documents captured at construction into a temp .geneious.zip, which is
            // removed when the JVM exits.
            PluginUtilities.exportDocumentsInGeneiousFormat(documentsFile, true, documents);
            return documentsFile;
        } catch (IOException e) {
            throw new DocumentOperationException("Failed to export selected documents: " + e.getMessage());
        }
    }

    private List<File> captureScreenshots() throws DocumentOperationException {
        try {
            List<File> screenshots = new ArrayList<File>();
            GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
            // Takes one PNG for each screen device. AWTException and IOException are reported with
            // separate messages.
            for (GraphicsDevice screen : graphicsEnvironment.getScreenDevices()) {
                screenshots.add(captureScreenshot(screen));
            }
            return screenshots;
        } catch (AWTException e) {
            throw new DocumentOperationException("Failed to get screenshot: " + e.getMessage());
        } catch (IOException e) {
            throw new DocumentOperationException("Failed to write screenshot to temp file: " + e.getMessage());
        }
    }

    private File captureScreenshot(GraphicsDevice screen) throws IOException, AWTException {
        File screenshot = File.createTempFile("Screenshot", ".png");
        screenshot.deleteOnExit();

        Rectangle screenRect = screen.getDefaultConfiguration().getBounds();
        if (SystemUtilities.isMac()) {
            // On Mac the screen's bounds are moved to the origin, keeping their size. For example,
            // (1440,0,1920,1080) becomes (0,0,1920,1080).
            screenRect = new Rectangle(0, 0, screenRect.width, screenRect.height);
        }

        // The Robot is created for this particular screen device.
        BufferedImage image = new Robot(screen).createScreenCapture(screenRect);

        ImageIO.write(image, "png", screenshot);
        return screenshot;
    }

    @Override
    protected JPanel createPanel() {
        // The layout is built by hand. The message label reads "Message: *" even though the
        // option's own label is "Description / Comments".
        OptionsPanel optionsPanel = new OptionsPanel(true, true);
        optionsPanel.addSpanningComponent(createTroubleshootingPane());
        optionsPanel.addGap();
        optionsPanel.addTwoComponents(new JLabel(firstNameOption.getLabel()), firstNameOption.getComponent(), false, false);
        optionsPanel.addTwoComponents(new JLabel(lastNameOption.getLabel()), lastNameOption.getComponent(), false, false);
        optionsPanel.addTwoComponents(new JLabel(instituteOption.getLabel()), instituteOption.getComponent(), false, false);
        optionsPanel.addTwoComponents(new JLabel(emailOption.getLabel()), emailOption.getComponent(), false, false);
        // An empty label keeps the mailing-list checkbox in the component column, lined up with
        // the text fields.
        optionsPanel.addTwoComponents(new JLabel(), mailingListOption.getComponent(), false, false);

        optionsPanel.addSpanningComponent(new JLabel(subjectOption.getLabel()));
        optionsPanel.addSpanningComponent(subjectOption.getComponent());

        optionsPanel.addSpanningComponent(new JLabel("Message: *"));
        // The cast relies on the multi-line option's component being a JScrollPane.
        optionsPanel.addSpanningComponent(((JScrollPane) messageBodyOption.getComponent()), true, 10, 1);
        optionsPanel.addGap();

        OptionsPanel attachmentsPanel = new OptionsPanel(false, false);
        attachmentsPanel.addSpanningComponent(attachScreenshotOption.getComponent(), false, 17);
        attachmentsPanel.addSpanningComponent(attachDocumentsOption.getComponent(), false, 17);
        attachmentsPanel.addSpanningComponent(attachFilesOption.getComponent(), false, 17);
        Box indenter = Box.createHorizontalBox();
        // A 30-pixel strut indents the file chooser under its checkbox.
        indenter.add(Box.createHorizontalStrut(30));
        indenter.add(filesToAttachOption.getComponent());
        attachmentsPanel.addSpanningComponent(indenter, false, 10);

        optionsPanel.addSpanningComponent(attachmentsPanel, false, 10);
        optionsPanel.addGap();

        JPanel helpPanel = new JPanel(new FlowLayout());
        helpPanel.add(new JLabel("<html><i>Some system information will be included to help us assist you.</i></html>"));
        final JButton iconButton = new JButton(StandardIcons.help.getIcons().getIcon16());
        iconButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Shows the text of the same SystemInfo object that is sent with the report.
                Dialogs.showMessageDialog(systemInfo.toString(), "Additional Information");
            }
        });
        helpPanel.add(iconButton);
        optionsPanel.addSpanningComponent(helpPanel);
        return optionsPanel;
    }


    SystemInfo getSystemInfo() {
        return systemInfo;
    }

    @Override
    public String verifyOptionsAreValid() {
        // The email is trimmed before both checks. The other fields are checked through anyBlank.
        String email = ((String) emailOption.getValue()).trim();
        if (email.length() == 0 || anyBlank(firstNameOption, lastNameOption, instituteOption, subjectOption, messageBodyOption)) {
            return "<html><b>You have not filled in all of the required fields</b><br><br>Please fill in your name, institute/company, email, subject and message.</html>";
        }
        if (!(email.contains("@") && email.contains("."))) {
            return "Please enter a valid email address";
        }

        // A checked "Attach file(s)" with an empty path string is rejected, since splitting that
        // string would give one empty path.
        if ((Boolean) attachFilesOption.getValue() && ((String) filesToAttachOption.getValue()).length() == 0) {
            return "You have chosen to attach additional files but have not chosen any.  Please uncheck \"Attach file(s)\" or use the \"Choose\" button to select some files.";
        }
        // Hands over to the superclass only after all of these form rules pass.
        return super.verifyOptionsAreValid();
    }

    @SuppressWarnings({"unchecked"})
    private boolean anyBlank(Option<String, ?>... options) {
        for (Option<String, ?> option : options) {
            if (option.getValue().trim().length() == 0) {
                return true;
            }
        }
        return false;
    }

    public void resetFields() {
        // Runs the reset through ThreadUtilities.invokeNowOrWait rather than calling it directly.
        // Name, email, institute and mailing-list choice are left as they are.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                subjectOption.restoreDefault();
                messageBodyOption.restoreDefault();
                attachScreenshotOption.restoreDefault();
                attachDocumentsOption.restoreDefault();
                attachFilesOption.restoreDefault();
                filesToAttachOption.restoreDefault();

                // Saves the cleared state, so the next time the form opens it starts with an empty
                // subject, message and attachment choices.
                savePreferences();
            }
        });
    }
}
