/*
 * Shows a modal report dialog for a TalkbackIncident, collects an optional description and contact
 * details, and posts the incident to the talkback URL. handleIncident first builds the heading and
 * message from the incident's age and fields. It then builds the Swing components on the event
 * thread, shows the dialog, and on Send copies the user's input into the incident, again on the
 * event thread. The network post runs on the calling thread through submit and postIncident while
 * a progress dialog is up, and a follow-up message dialog reports the result. Components and the
 * result pass between threads through AtomicReference holders.
 */
package com.nordedex.geneious.common.talkback.client;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.talkback.shared.Field;
import com.nordedex.geneious.common.talkback.shared.MessageWithSubject;
import com.nordedex.geneious.common.talkback.shared.TalkbackIncident;
import com.nordedex.geneious.common.talkback.shared.TalkbackResult;
import com.nordedex.geneious.common.updatedProperties.UrlStrings;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.virion.jam.framework.AbstractFrame;

@SuppressWarnings({"CallToThreadDumpStack"})
public class TalkbackClient {
    // Resolved once, when the class loads, from the TALKBACK entry; every call to submit posts
    // here.
    private static final URL talkbackUrl = UrlStrings.get().getUrl("TALKBACK");

    static boolean talkbackEnabled = true;

    /**
     * Show the talkback dialog and submits the given {@link TalkbackIncident} if the user confirms submission.
     *
     * @param incident the {@link TalkbackIncident} to submit
     * @param age the age of the incident
     * @return The TalkbackResult of submitting the incident or null if the user cancelled submitting
     */
    public static TalkbackResult handleIncident(final TalkbackIncident incident, IncidentAge age) {
        // The text for the details pane is built before any dialog work, passing the incident's
        // default set of fields to hide.
        final MessageWithSubject report = incident.toReportWithFieldsHiddenFromBody(TalkbackIncident.DEFAULT_FIELDS_TO_HIDE_FROM_BODY);

        String sendText = "Send";
        String cancelText = "Don't Send";
        // Send is the first button, and the returned choice is later compared with sendText to
        // decide whether to submit, so these labels and that comparison must stay in step.
        final Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{sendText, cancelText}, "Issue Report", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);

        String stackAnalysis = incident.getStackAnalysis();

        String geneiousNameAndVersion = Program.fullNameAndVersion();
        String exceptionClass = (String) incident.getFields().get(Field.EXCEPTION_CLASS);
        // This is a substring match, so any class text containing the OutOfMemoryError name
        // counts; a null class gets no memory advice.
        boolean isOoME = exceptionClass != null && exceptionClass.contains(OutOfMemoryError.class.getName());

        String message;
        String baseMessage;
        final boolean includeUserOptions;
        // A second incident in the same run gets a short message asking the user to send the
        // earlier one first. The description box is left out (includeUserOptions is false), but
        // the contact details are still shown.
        if(age.equals(IncidentAge.EarlierDuringThisRunOfGeneious)) {
            baseMessage = geneiousNameAndVersion + " encountered an additional error";
            message = "<p>This error may likely have been caused by the previous error which you haven't submitted yet; please do so now.</p>" +
                "<p>It is recommended you then restart " + Program.name() + " as this error may cause further problems.</p>";
            includeUserOptions= false;
        } else {
            // The out-of-memory heading is used only when the error is not from a previous run;
            // from a previous run it reads as a plain error, yet the memory advice below still
            // appears because that branch checks isOoME alone.
            if(isOoME && !age.equals(IncidentAge.DuringAPreviousRunOfGeneious)) {
                baseMessage = geneiousNameAndVersion + " has run out of memory";
            }
            else {
                baseMessage = geneiousNameAndVersion + " encountered an error";
            }

            if(age.equals(IncidentAge.DuringAPreviousRunOfGeneious)) {
                baseMessage += " last time it was used";
            }

            message = "";
            // Memory advice takes priority over blaming a plugin, so at most one of these two
            // paragraphs is added.
            if(isOoME) {
                message += "<p>You may be able to avoid running out of memory by increasing the memory available to " +
                        Program.name() + " on the General tab in Tools -> Preferences.</p>";
            }
            else if (stackAnalysis != null) {
                message += "<p>The most likely cause of this is a bug in the " + stackAnalysis + " plugin.";

                String emailAddressToSendReportTo = incident.getEmailAddressToSendReportTo();
                // The sentence about where the report goes appears only when a plugin was named
                // and the incident also carries a destination address.
                if(emailAddressToSendReportTo != null) {
                    message += " If you click send, this report will be submitted to " + emailAddressToSendReportTo + ".";
                }
            }
            message += "<p>To help us learn about the presence and frequency of this error, please submit this " +
                    "anonymous error report.</p>";

            // Restart advice is left out for a previous run because that run has already ended.
            if(!age.equals(IncidentAge.DuringAPreviousRunOfGeneious)) {
                message += "<p>It is recommended you then restart " + Program.name() + " as this error may cause "+
                        "further problems.";
            }

            message += "<p><b>Please describe what you were doing when this error occurred (optional):</b></p>";
            includeUserOptions = true;
        }
        // The html wrapper lets the dialog render the h2 heading and the paragraphs as markup.
        final String htmlMessage = "<html><h2>" + baseMessage + "</h2>" + message + "</html>";

        dialogOptions.setMoreOptionsButtonText("Show Details", "Hide Details");

        // These holders let the event-thread Runnable hand the built components back to this
        // method, which may be running on a different thread.
        final AtomicReference<JPanel> panelRef = new AtomicReference<JPanel>();
        final AtomicReference<Component> bodyRef = new AtomicReference<Component>(null);
        final AtomicReference<JTextArea> descriptionRef = new AtomicReference<JTextArea>();
        final AtomicReference<SubmitterDetailsOptions> detailsOptionsRef = new AtomicReference<SubmitterDetailsOptions>();
        try {
            // Builds every Swing component on the event thread and waits until it finishes, so all
            // refs are set before the dialog is shown; any failure is rethrown unchecked.
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    Component bodyText;
                    JPanel panel = new JPanel(new BorderLayout());
                    JComponent messageComponent = Dialogs.createTextComponentForDialog(htmlMessage, true, dialogOptions);
                    panelRef.set(panel);

                    JTextArea descriptionTextArea = new GTextArea();
                    descriptionTextArea.setWrapStyleWord(true);
                    descriptionRef.set(descriptionTextArea);
                    descriptionTextArea.setRows(5);
                    descriptionTextArea.setEditable(true);
                    JScrollPane descriptionScrollPane = new JScrollPane(descriptionTextArea);
                    descriptionScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

                    String boilerplate = "\nPlease allow us to contact you if we require further information or" +
                        " when this problem is resolved:";
                    JPanel detailsPanel = new JPanel(new BorderLayout());
                    // Stored preferences prefill the name and email from earlier reports.
                    detailsOptionsRef.set(new SubmitterDetailsOptions());
                    detailsOptionsRef.get().restorePreferences();
                    detailsPanel.add(Dialogs.createTextComponentForDialog(boilerplate, false, dialogOptions));
                    detailsPanel.add(detailsOptionsRef.get().getPanel(), BorderLayout.CENTER);
                    // The message sits in the centre. Below it goes either the description box
                    // above the contact details, or, for a follow-up error, the contact details
                    // alone.
                    if(includeUserOptions) {
                        JPanel userOptionsPanel = new JPanel(new BorderLayout());
                        userOptionsPanel.add(descriptionScrollPane, BorderLayout.CENTER);
                        userOptionsPanel.add(detailsPanel, BorderLayout.SOUTH);
                        panel.add(userOptionsPanel, BorderLayout.SOUTH);
                    } else {
                        panel.add(detailsPanel, BorderLayout.SOUTH);
                    }
                    panel.add(messageComponent, BorderLayout.CENTER);

                    // The full report body goes in the expandable details area, where horizontal
                    // scrolling is allowed so long lines can be scrolled sideways.
                    bodyText = Dialogs.createTextComponentForDialog(report.body, false, dialogOptions);
                    if(bodyText instanceof JScrollPane) {
                        ((JScrollPane)bodyText).setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                    }
                    bodyRef.set(bodyText);
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Show talkback prompt
        
        Object choice = Dialogs.showMoreOptionsDialog(dialogOptions, panelRef.get(), bodyRef.get());

        // Saved whatever the choice, so edits to the name or email persist even when nothing is
        // sent.
        detailsOptionsRef.get().savePreferences();

        if(choice.equals(sendText)) {
            try {
                // Reads the text fields on the event thread before submitting. An empty
                // description or email leaves that incident value unset, while a blank name falls
                // back to the login name from user.name. For example, a name of three spaces
                // becomes the login name, but a description of three spaces is still attached.
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        String userMessage = descriptionRef.get().getText();
                        if(!userMessage.equals("")) {
                            incident.setUserMessage(userMessage);
                        }
                        String submitterName = detailsOptionsRef.get().getName();
                        if(submitterName.trim().equals("")) {
                            incident.setSubmitterName(System.getProperty("user.name"));
                        } else {
                            incident.setSubmitterName(submitterName);
                        }
                        String submitterEmail = detailsOptionsRef.get().getEmail();
                        if(!submitterEmail.equals("")) {
                            incident.setSubmitterEmail(submitterEmail);
                        }
                    }
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            final AtomicReference<TalkbackResult> resultRef = new AtomicReference<TalkbackResult>();
            // Showing the dialog is posted to the event thread while the network post runs on this
            // thread. Hiding it and showing the result dialog are posted the same way afterwards.
            final JDialog dialog = createProgressDialog();//progress dialog while submitting to talkback
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    dialog.setVisible(true);
                }
            });
            // This is a blocking network call; on an I/O failure it still returns a result that
            // carries an error instead of throwing.
            resultRef.set(submit(incident));

            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    dialog.setVisible(false);
                    MessageWithSubject result = resultRef.get().toMessageWithSubject();
                    Dialogs.DialogIcon dialogType;
                    // An error result gets the error icon; any other result gets the information
                    // icon.
                    if(resultRef.get().hasError()) {
                        dialogType = Dialogs.DialogIcon.ERROR;
                    } else {
                        dialogType = Dialogs.DialogIcon.INFORMATION;
                    }
                    Dialogs.showMessageDialog(result.body, result.subject, null, dialogType);
                }
            });
            // Returns as soon as the post completes; the result dialog may still be waiting to run
            // on the event thread.
            return resultRef.get();
        }
        // Any choice other than Send returns null, and nothing is submitted.
        return null;
    }

    // Builds, but does not show, a modal dialog with an indeterminate progress bar, centred over
    // the main frame.
    private static JDialog createProgressDialog() {
        AbstractFrame mainFrame = GuiUtilities.getMainFrame();
        final JDialog dialog = new JDialog(mainFrame, true);
        dialog.getContentPane().setLayout(new FlowLayout());
        dialog.setTitle("Submitting error report");
        // Closing is disabled so the user cannot dismiss the dialog while the post runs; only
        // handleIncident hides it.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        JProgressBar progressBar = new JProgressBar();
        progressBar.setPreferredSize(new Dimension(300, progressBar.getPreferredSize().height));
        progressBar.setIndeterminate(true);
        dialog.getContentPane().add(progressBar);
        dialog.pack();
        // Centres the dialog on the main frame. For example, a frame at x=100 with width 1000 and
        // a dialog of width 320 give x = (1000 - 320) / 2 + 100 = 440.
        dialog.setLocation((mainFrame.getSize().width - dialog.getSize().width) / 2 + mainFrame.getLocationOnScreen().x,
                (mainFrame.getSize().height - dialog.getSize().height) / 2 + mainFrame.getLocationOnScreen().y);
        return dialog;
    }

    // Posts the incident with no dialog; handleIncident calls this after the user confirms, and
    // other code can call it directly.
    public static TalkbackResult submit(TalkbackIncident incident) throws IllegalArgumentException {
        return postIncident(incident, talkbackUrl);
    }

    // Writes the incident's request string to the connection, where setDoOutput makes an HTTP
    // connection send a POST, then parses the XML reply into a TalkbackResult. Any IOException
    // while connecting, writing or reading becomes an error result naming the URL and the message.
    private static TalkbackResult postIncident(TalkbackIncident incident, URL url) throws IllegalArgumentException {
        String requestString = incident.toRequestString();
        Writer writer = null;
        Reader reader = null;
        try {
            URLConnection urlConnection = url.openConnection();

            urlConnection.setDoOutput(true);
            writer = new OutputStreamWriter(urlConnection.getOutputStream());
            writer.write(requestString);
            // Flushed before reading so the whole request is sent before the response is awaited.
            writer.flush();

            reader = new InputStreamReader(urlConnection.getInputStream());

            String xmlResponse = StringUtilities.getTextFromReader(reader, true);
            writer.close();
            return TalkbackResult.fromXmlString(xmlResponse);

        } catch (IOException ex) {
            ex.printStackTrace();

            return new TalkbackResult().addError("An error occurred while contacting the talkback server (" + url + "): " +ex.getMessage());
        }finally {
            // Both streams are closed whatever happened, and close failures are ignored so they
            // cannot replace the result being returned.
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if(writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    // Manual entry point that raises the dialog for a fresh exception at the current age.
    public static void main(String[] args) {
        TalkbackClient.handleIncident(TalkbackIncidentFactory.forException(new Exception()), IncidentAge.Current);
    }
}
