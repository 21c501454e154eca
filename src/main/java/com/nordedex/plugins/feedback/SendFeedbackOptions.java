/*
 * Defines the Contact Support form and the work done after it is filled in. The constructor
 * registers the contact, message and attachment options, and createPanel lays them out under a
 * header that points to the manual. verifyOptionsAreValid gates the form: it checks the required
 * fields, the email shape and the attachment choice. After that, toXmlMessage and
 * gatherAttachments produce the payload. gatherAttachments captures screenshots, exports the
 * selected documents and collects chosen files, then zips any over the size cap. A single
 * AdditionalInformation snapshot is taken when the options object is built. It is shown from the
 * help button and exposed to callers through getAdditionalInformation.
 */
package com.nordedex.plugins.feedback;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.awt.RenderingHints;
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
import javax.swing.border.EmptyBorder;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.html.SimpleLinkListener;

public class SendFeedbackOptions extends Options{

    final StringOption firstNameOption;
    final StringOption lastNameOption;
    final StringOption instituteOption;
    final StringOption emailOption;
    final BooleanOption mailingListOption;

    final StringOption subjectOption;
    final MultipleLineStringOption messageBodyOption;

    final BooleanOption attachScreenshotOption;
    final BooleanOption attachDocumentsOption;
    final BooleanOption attachFilesOption;
    final FileSelectionOption filesToAttachOption;
    /**
     * Built together with the options, so its thread dump and plugin list reflect the moment the
     * dialog was created.
     */
    private final AdditionalInformation additionalInformation = new AdditionalInformation();

    /**
     * The documents selected when the form was opened; exportSelectedDocuments writes these out.
     */
    private AnnotatedPluginDocument[] documents;

    /**
     * Per-file limit, in bytes, applied after compression in shrinkOversizedFiles.
     */
    private static final int MAX_ATTACHMENT_BYTES = 5000000;

    public SendFeedbackOptions(AnnotatedPluginDocument[] documents) {
        super(SendFeedbackOptions.class);

        this.documents = documents;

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

        attachScreenshotOption = addBooleanOption("attachScreenshot", "Attach a snapshot of my screen", false);
        attachDocumentsOption = addBooleanOption("attachDocuments", "Attach the documents currently selected in " + BuildInfo.getProductName(), false);
        // The box is greyed out when nothing is selected. Its disabled value is false, so
        // gatherAttachments does not export an empty selection.
        attachDocumentsOption.setDisabledValue(false);
        if(documents.length == 0) {
            attachDocumentsOption.setEnabled(false);
        }
        attachFilesOption = addBooleanOption("attachFiles", "Attach file(s):", false);
        // Multiple paths are kept in one string; gatherAttachments splits it on "; ".
        filesToAttachOption = addFileSelectionOption("filesToAttach", "", "", new String[0], "Choose");
        filesToAttachOption.setAllowMultipleSelection(true);
        // The file chooser is tied to the "Attach file(s)" checkbox, so it follows that box's
        // state.
        attachFilesOption.addDependent(filesToAttachOption, true);
    }

    private JComponent buildHeaderPanel() {
        // Pixels of inset used both for the rounded background and for the text pane border.
        final int margin = 5;
        JPanel panel = new GPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D)g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(new Color(153, 196, 255, 50));
                // The translucent rounded box is centred horizontally and is 2*margin narrower
                // than the preferred width. It is filled first, then outlined in a darker colour,
                // before the children paint on top.
                g.fillRoundRect(getX() + (getWidth() - getPreferredSize().width) / 2, 0, getPreferredSize().width - margin*2, getHeight() - 1, 15, 15);
                g.setColor(new Color(113, 156, 205, 128));
                g.drawRoundRect(getX() + (getWidth() - getPreferredSize().width) / 2, 0, getPreferredSize().width - margin*2, getHeight() - 1, 15, 15);

                super.paintComponent(g);
            }

            @Override
            public Dimension getPreferredSize() {
                // The extra width makes room for the 24-pixel info icon, the margins and 2 more
                // pixels. For example, a preferred content width of 300 becomes 300+24+10+2 = 336.
                return new Dimension(super.getPreferredSize().width + 24 + 2 * margin + 2, super.getPreferredSize().height);
            }
        };
        JTextPane pane = new GTextPane();
        pane.setContentType("text/html");
        pane.setOpaque(false);

        // Platform-specific top and bottom padding, for example 4/2 on Mac and 2/3 on Windows.
        int topMargin = SystemUtilities.isMac() ? 4 : 2;
        int bottomMargin = SystemUtilities.isWindows() ? 3 : 2;
        pane.setBorder(new EmptyBorder(topMargin, margin + 2, bottomMargin, margin + 2));
        pane.setEditable(false);
        pane.setText("<html>" + GuiUtilities.getHtmlHead() + "<div align=center><table><tr><td " +
                "valign=middle>Have you checked the troubleshooting section in the " +
                "<a href=\"" + BuildInfo.manualLink.getUrl() + "\">Geneious manual</a>?" +
                "</td></tr></table></div></html>");
        // Makes the manual link in the HTML clickable.
        pane.addHyperlinkListener(new SimpleLinkListener());

        GPanel infoHolder = new GPanel(new BorderLayout());
        infoHolder.add(new GLabel(IconUtilities.getIcons("info24.png").getIcon24()), BorderLayout.WEST);
        infoHolder.add(pane, BorderLayout.CENTER);
        panel.add(infoHolder);

        return panel;
    }

    /**
     * Copies only the user-entered contact and message fields into a "message" element. The
     * mailing-list choice is written as the string "true" or "false".
     */
    Element toXmlMessage() {
        Element rootElement = new Element("message");
        Utils.addTextElement(rootElement, "firstName", this.firstNameOption.getValue());
        Utils.addTextElement(rootElement, "lastName", this.lastNameOption.getValue());
        Utils.addTextElement(rootElement, "institute", this.instituteOption.getValue());
        Utils.addTextElement(rootElement, "email", this.emailOption.getValue());
        Utils.addTextElement(rootElement, "addToMailingList", this.mailingListOption.getValue().toString());
        Utils.addTextElement(rootElement, "subject", this.subjectOption.getValue());
        Utils.addTextElement(rootElement, "body", this.messageBodyOption.getValue());
        return rootElement;
    }

    public Dialogs.DialogOptions getDialogOptions() {
        // Cancel saves the entered values to preferences before closing, so contact details
        // reappear next time.
        Dialogs.DialogAction cancelAction = new Dialogs.DialogAction("Cancel") {
            public boolean performed(GDialog owner) {
                savePreferences();
                return true;
            }
        };
        Dialogs.DialogAction sendAction = new Dialogs.DialogAction("Send") {
            // Send just returns true to close the dialog; the caller does the sending.
            public boolean performed(GDialog owner) {
                return true;
            }
        };
        // Send is listed first in the button array.
        return new Dialogs.DialogOptions(new Dialogs.DialogAction[] {sendAction, cancelAction}, "Contact Support");
    }

    List<File> gatherAttachments(ProgressListener progress) throws DocumentOperationException {


        // Counts the checked attachment kinds so the composite progress listener can be split into
        // exactly that many subtasks. For example, with a screenshot and files checked,
        // numToGather is 2.
        int numToGather = 0;
        for(BooleanOption option : new BooleanOption[] {attachFilesOption, attachDocumentsOption, attachScreenshotOption}) {
            if(option.getValue()) {
                numToGather++;
            }
        }

        if(numToGather == 0) {
            // Returns early with an empty list, so no progress splitting or size check happens
            // when nothing is attached.
            return new ArrayList<File>(0);
        }

        CompositeProgressListener progressTracker = new CompositeProgressListener(progress, numToGather);
        List<File> filesToAttach = new ArrayList<File>();

        if(attachScreenshotOption.getValue()) {
            // Waits 250 ms before the screen is grabbed.
            ThreadUtilities.sleep(250); // Short pause before capturing the screen
            // Each branch below starts one subtask in turn, matching the count above.
            progressTracker.beginSubtask();
            filesToAttach.addAll(captureScreenshots());
        }
        if(attachDocumentsOption.getValue()) {
            progressTracker.beginSubtask("Gathering selected documents");
            filesToAttach.add(exportSelectedDocuments());
        }
        if(attachFilesOption.getValue()) {
            progressTracker.beginSubtask("Gathering selected files");
            // The chooser value is split on "; ". An empty value would yield a single File with an
            // empty path, which verifyOptionsAreValid rejects when the box is checked.
            for(String file : filesToAttachOption.getValue().split("; ")) {
                filesToAttach.add(new File(file));
            }
        }

        // All gathered files, including screenshots and the document export, go through the size
        // check.
        return shrinkOversizedFiles(filesToAttach);
    }

    private List<File> shrinkOversizedFiles(List<File> filesToAttach) throws DocumentOperationException {
        // Iterates over a copy because the loop removes from and adds to filesToAttach. Replaced
        // entries move to the end of the list.
        List<File> origFilesToAttach = new ArrayList<File>(filesToAttach);
        for(File f : origFilesToAttach) {
            // A file over the cap is zipped on its own into the temp directory. For example, a
            // 7,000,000-byte log that compresses to 1,200,000 bytes is swapped for the zip, while
            // one still above 5,000,000 bytes after zipping aborts the whole gather with an error.
            if(f.length() > MAX_ATTACHMENT_BYTES) {
                File attachment = SendFeedbackOperation.zipFiles("attachment", Collections.singletonList(f), getTempDirectory());
                // The zip is removed when the JVM exits, not after sending.
                attachment.deleteOnExit();
                if(attachment.length() > MAX_ATTACHMENT_BYTES) {
                    throw new DocumentOperationException("<html><b>The file " + f.getName() + " is too large to send.</b><br><br>" +
                            "The maximum supported file size (compressed) is " + StringUtilities.bytesToString(MAX_ATTACHMENT_BYTES) + ".<br><br>" +
                            "If you need to attach a larger file then let us know in your message and we can arrange something.</html>");
                }
                filesToAttach.remove(f);
                filesToAttach.add(attachment);
            }
        }
        return filesToAttach;
    }

    private File getTempDirectory() throws DocumentOperationException {
        try {
            // Creates a temporary file only to learn the parent directory that temporary files go
            // to, and returns that directory.
            return FileUtilities.createTempFile("not", "used", true).getParentFile();
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    private File exportSelectedDocuments() throws DocumentOperationException {
        try {
            // The document export goes to a temporary .geneious.zip file, which is not marked for
            // deletion here.
            File destinationFile = FileUtilities.createTempFile("SelectedDocuments", ".geneious.zip", false);

            // Writes all documents passed to the constructor, in Geneious format.
            PluginUtilities.exportDocumentsInGeneiousFormat(destinationFile, true, documents);
            return destinationFile;
        } catch (IOException e) {
            throw new DocumentOperationException("Failed to export selected documents: " + e.getMessage());
        }
    }

    private static List<File> captureScreenshots() throws DocumentOperationException {
        try {
            List<File> screenshots = new ArrayList<File>();
            // Captures one PNG per attached screen, so a two-monitor setup yields two files.
            GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
            for(GraphicsDevice screen : screens) {
                screenshots.add(captureScreen(screen));
            }
            return screenshots;
        } catch (AWTException e) {
            // Both AWT and file-writing failures are converted to DocumentOperationException with
            // a message saying which step failed.
            throw new DocumentOperationException("Failed to get screenshot: " + e.getMessage());
        } catch (IOException e) {
            throw new DocumentOperationException("Failed to write screenshot to temp file: " + e.getMessage());
        }
    }

    private static File captureScreen(GraphicsDevice screen) throws IOException, AWTException {
        File screenShot = FileUtilities.createTempFile("Screenshot", ".png", false);
        // Uses the screen's bounds in the shared virtual coordinate space, so the Robot grabs that
        // monitor's area.
        Rectangle screenRect = screen.getDefaultConfiguration().getBounds();

        Robot r = new Robot();
        BufferedImage screenImage = r.createScreenCapture(screenRect);

        ImageIO.write(screenImage, "png", screenShot);
        return screenShot;
    }

    public String getEmail() {
        String raw = emailOption.getValue();
        // An empty value becomes null. Whitespace is not trimmed here, unlike in
        // verifyOptionsAreValid.
        if(raw.length() > 0) {
            return raw;
        } else {
            return null;
        }
    }

    public String getSubject() {
        if (subjectOption.getValue().length() == 0) {
            // Falls back to a default subject when the field is empty.
            return "Send Feedback / Report Bug";
        } else {
            return subjectOption.getValue();
        }
    }

    protected JPanel createPanel() {
        // The layout order is: header, contact fields, subject, message, attachment checkboxes
        // with an indented chooser, and finally the system-information note.
        OptionsPanel mainPanel = new OptionsPanel(true, true);

        mainPanel.addSpanningComponent(buildHeaderPanel());

        mainPanel.addGap();

        mainPanel.addTwoComponents(new JLabel(firstNameOption.getLabel()), firstNameOption.getComponent(), false, false);
        mainPanel.addTwoComponents(new JLabel(lastNameOption.getLabel()), lastNameOption.getComponent(), false, false);
        mainPanel.addTwoComponents(new JLabel(instituteOption.getLabel()), instituteOption.getComponent(), false, false);
        mainPanel.addTwoComponents(new JLabel(emailOption.getLabel()), emailOption.getComponent(), false, false);
        mainPanel.addTwoComponents(new JLabel(), mailingListOption.getComponent(), false, false);

        mainPanel.addSpanningComponent(new JLabel(subjectOption.getLabel()));
        mainPanel.addSpanningComponent(subjectOption.getComponent());

        // The message label is written out with an asterisk, unlike the option's own label, to
        // mark it as required.
        mainPanel.addSpanningComponent(new JLabel("Message: *"));
        // The message area is added as the component that grows, taking the extra vertical space.
        mainPanel.addSpanningComponent((JScrollPane)messageBodyOption.getComponent(), true, 10, 1.0);
        mainPanel.addGap();

        OptionsPanel attachmentsPanel = new OptionsPanel(false, false);
        attachmentsPanel.addSpanningComponent(attachScreenshotOption.getComponent(), false, GridBagConstraints.WEST);
        attachmentsPanel.addSpanningComponent(attachDocumentsOption.getComponent(), false, GridBagConstraints.WEST);
        attachmentsPanel.addSpanningComponent(attachFilesOption.getComponent(), false, GridBagConstraints.WEST);
        Box filesBox = Box.createHorizontalBox();
        // A 30-pixel strut indents the file chooser under its checkbox.
        filesBox.add(Box.createHorizontalStrut(30));
        filesBox.add(filesToAttachOption.getComponent());
        attachmentsPanel.addSpanningComponent(filesBox, false, 10);
        mainPanel.addSpanningComponent(attachmentsPanel, false, 10);

        mainPanel.addGap();

        JPanel sysInfoPanel = new JPanel(new FlowLayout());
        sysInfoPanel.add(new JLabel("<html><i>Some system information will be included to help us assist you.</i></html>"));
        JButton aboutButton = new JButton(StandardIcons.help.getIcons().getIcon16());
        aboutButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Shows the same AdditionalInformation snapshot, as an HTML list, that is sent
                // with the message.
                Dialogs.showMessageDialog(additionalInformation.toString(), "Additional Information");
            }
        });
        sysInfoPanel.add(aboutButton);
        mainPanel.addSpanningComponent(sysInfoPanel);

        return mainPanel;
    }

    AdditionalInformation getAdditionalInformation() {
        return additionalInformation;
    }

    @Override
    public String verifyOptionsAreValid() {
        // Checks run in order and stop at the first failure. The checks are: blank required
        // fields, the email needing both "@" and ".", and attach-files checked with no file
        // chosen. Only then are the superclass checks applied.
        String email = emailOption.getValue().trim();
        if(email.length() == 0 || hasBlankOption(firstNameOption, lastNameOption, instituteOption, subjectOption, messageBodyOption)) {
            return "<html><b>You have not filled in all of the required fields</b><br><br>Please fill in your name, institute/company, email, subject and message.</html>";
        }
        // This is only a shape test; "a@b." passes.
        if(!email.contains("@") || !email.contains(".")) {
            return "Please enter a valid email address";
        }
        if(attachFilesOption.getValue() && this.filesToAttachOption.getValue().length() == 0) {
            return "You have chosen to attach additional files but have not chosen any.  " +
                    "Please uncheck \"Attach file(s)\" or use the \"Choose\" button to select some files.";
        }
        return super.verifyOptionsAreValid();
    }

    /**
     * Values are trimmed first, so a field holding only spaces counts as blank.
     */
    private boolean hasBlankOption(Option<String, ?>... options) {
        for (Option<String, ?> option : options) {
            if (option.getValue().trim().length() == 0) {
                return true;
            }
        }
        return false;
    }

    public void resetToDefaults() {
        // Resets only the message and attachment options. Name, institute, email and mailing-list
        // choice stay as they are and are saved along with the reset values.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                subjectOption.restoreDefault();
                messageBodyOption.restoreDefault();
                attachScreenshotOption.restoreDefault();
                attachDocumentsOption.restoreDefault();
                attachFilesOption.restoreDefault();
                filesToAttachOption.restoreDefault();
                savePreferences();
            }
        });
    }
}
