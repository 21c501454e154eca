/*
 * Shows an error report dialog for a talkback incident and, if the user chooses Send, posts the
 * incident to the talkback server and reports the outcome. handleIncident picks a title and
 * explanation from the incident's age and whether it was an out-of-memory error. It builds the
 * Swing content through ThreadUtilities and passes values out of the Runnables through
 * AtomicReferences. After the dialog closes it saves submitter details, copies the description,
 * name and email into the incident, and shows a modal progress dialog while submit sends the
 * request. It then replaces that dialog with a message built from the TalkbackResult. submitToUrl
 * writes the incident's request string to the connection and parses the XML reply.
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

import org.virion.jam.framework.AbstractFrame;

/**
 * Provides an interface to allow talkback incidents to be handled. This includes showing the details to the user, getting more information and submitting feedback.
 */
public class TalkbackClient {
    /**
     * Resolved once when the class loads, from the TALKBACK key; submit always sends to this URL.
     */
    private static final URL talkbackUrl = UrlStrings.get().getUrl("TALKBACK");
    static boolean talkbackEnabled = true;

    /**
     * The method that will be called by error handlers. This code will show the Generic Exception Handler dialog and submit the incident to the talkback server if the user clicks Send
     *
     * @param incident    The incident that represents the error
     * @param incidentAge whether it was earlier during this instance of Geneious or in a previous one
     * @return a TalkbackResult containing information about the submission. Will be null if the Talkback dialog is cancelled
     */

    public static TalkbackResult handleIncident(TalkbackIncident incident, IncidentAge incidentAge) {
        // The body built here leaves out the fields in DEFAULT_FIELDS_TO_HIDE_FROM_BODY and is
        // used only for the Show Details text.
        final MessageWithSubject incidentMessage = incident.toReportWithFieldsHiddenFromBody(TalkbackIncident.DEFAULT_FIELDS_TO_HIDE_FROM_BODY);

        String title = "Issue Report";
        String sendString = "Send";
        String[] options = new String[]{sendString, "Don't Send"};

        final Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(options, title, GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
        final String pluginName = incident.getStackAnalysis();
        String programName = Program.fullNameAndVersion();

        String memoryErrorMessage = incident.getFields().get(Field.EXCEPTION_CLASS);
        // Counts as out of memory when the recorded exception class text contains the
        // OutOfMemoryError class name; a missing field counts as not.
        boolean isMemoryException = memoryErrorMessage != null && memoryErrorMessage.contains(OutOfMemoryError.class.getName());

        String errorTitle;
        String errorText;
        final boolean requestMessageFromUser;
        // A further error in the same run gets a short message urging submission of the earlier
        // one and asks for no description; every other age gets the full message with a
        // description box.
        if (incidentAge.equals(IncidentAge.EarlierDuringThisRunOfGeneious)) {
            errorTitle = programName + " encountered an additional error";
            errorText = "<p>This error may likely have been caused by the previous error which you haven't submitted yet; please do so now.</p>" +
                    "<p>It is recommended you then restart " + Program.name() + " as this error may cause further problems.</p>";
            requestMessageFromUser = false;
        } else {
            // A memory error from a previous run keeps the generic title, which then gains the
            // last-time suffix; the memory advice below is still added.
            if (isMemoryException && !incidentAge.equals(IncidentAge.DuringAPreviousRunOfGeneious)) {
                errorTitle = programName + " has run out of memory";
            } else {
                errorTitle = programName + " encountered an error";
            }
            if (incidentAge.equals(IncidentAge.DuringAPreviousRunOfGeneious)) {
                errorTitle += " last time it was used";
            }
            String cause = "";
            if (isMemoryException) {
                cause += "<p>You may be able to avoid running out of memory by increasing the memory available to " + Program.name() + " on the General tab in Tools -> Preferences.</p>";
            } else if (pluginName != null) {
                cause += "<p>The most likely cause of this is a bug in the " + pluginName + " plugin.";
            }

            errorText = cause + "<p>To help us learn about the presence and frequency of this error, please submit this anonymous error report.</p>";
            if (!incidentAge.equals(IncidentAge.DuringAPreviousRunOfGeneious)) {
                errorText += "<p>It is recommended you then restart " + Program.name() + " as this error may cause further problems.";
            }
            errorText += "<p><b>Please describe what you were doing when this error occurred (optional):</b></p>";
            requestMessageFromUser = true;
        }

        final String message = "<html><h2>" + errorTitle + "</h2>" + errorText + "</html>";
        dialogOptions.setMoreOptionsButtonText("Show Details", "Hide Details");
        // Anonymous Runnables can only capture final variables, so these holders carry the
        // components built inside them back to this method.
        final AtomicReference<JPanel> mainContentPanel = new AtomicReference<JPanel>();
        final AtomicReference<JComponent> detailsComponent = new AtomicReference<JComponent>(null);
        final AtomicReference<GTextArea> descriptionField = new AtomicReference<GTextArea>();
        final AtomicReference<SubmitterDetailsOptions> submitterDetailsOptions = new AtomicReference<SubmitterDetailsOptions>();
        try {
            // Waits until the components exist, because the dialog below needs them; any failure
            // is rethrown unchecked.
            ThreadUtilities.invokeNowOrWait(new Runnable(){
                public void run() {
                    JPanel panel = new JPanel(new BorderLayout());
                    final JComponent textComponent = Dialogs.createTextComponentForDialog(message, true, dialogOptions);
                    mainContentPanel.set(panel);
                    GTextArea description = new GTextArea();
                    description.setWrapStyleWord(true);
                    descriptionField.set(description);
                    description.setRows(5);
                    description.setEditable(true);
                    JScrollPane scrollPane = new JScrollPane(description);
                    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);


                    String text = "\nPlease allow us to contact you if we require further information or when this problem is resolved:";
                    // restorePreferences is called before the panel is shown, and savePreferences
                    // after the dialog closes.
                    submitterDetailsOptions.set(new SubmitterDetailsOptions());
                    submitterDetailsOptions.get().restorePreferences();

                    JPanel inputOptionsPanel = new JPanel(new BorderLayout());
                    inputOptionsPanel.add(Dialogs.createTextComponentForDialog(text, false, dialogOptions));
                    inputOptionsPanel.add(submitterDetailsOptions.get().getPanel(), BorderLayout.CENTER);

                    // When a description is requested, the description area sits above the contact
                    // details at the bottom; otherwise only the contact details are added and the
                    // description area is never shown.
                    if(requestMessageFromUser) {
                        JPanel bottomComponent = new JPanel(new BorderLayout());
                        bottomComponent.add(scrollPane, BorderLayout.CENTER);
                        bottomComponent.add(inputOptionsPanel, BorderLayout.SOUTH);
                        panel.add(bottomComponent, BorderLayout.SOUTH);
                    } else {
                        panel.add(inputOptionsPanel, BorderLayout.SOUTH);
                    }
                    panel.add(textComponent, BorderLayout.CENTER);

                    // Shown only after Show Details is pressed; horizontal scrolling is allowed so
                    // long lines of the report can be scrolled rather than cut off.
                    JComponent detailsTextComponent = Dialogs.createTextComponentForDialog(incidentMessage.body, false, dialogOptions);
                    if (detailsTextComponent instanceof JScrollPane) {
                        JScrollPane scrollPane1 = (JScrollPane) detailsTextComponent;
                        scrollPane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                    }
                    detailsComponent.set(detailsTextComponent);
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Returns the chosen option; any choice other than the Send text makes this method return
        // null below.
        Object choice = Dialogs.showMoreOptionsDialog(dialogOptions,
                mainContentPanel.get(),
                detailsComponent.get());

        // Saved before the choice is checked, so contact details entered are kept even when the
        // report is not sent.
        submitterDetailsOptions.get().savePreferences();
        if (choice.equals(sendString)) {

            try {
                ThreadUtilities.invokeNowOrWait(new Runnable(){
                    public void run() {
                        String userMessage = descriptionField.get().getText();
                        // An empty description leaves the incident's user message unset.
                        if (!userMessage.equals("")) {
                            incident.setUserMessage(userMessage);
                        }
                        
                        String name = submitterDetailsOptions.get().getName();
                        // A blank or whitespace-only name falls back to the operating system
                        // account name from the user.name property.
                        if (name.trim().equals("")) {
                            name = System.getProperty("user.name");
                            incident.setSubmitterName(name);
                        } else {
                            incident.setSubmitterName(name);
                        }

                        String email = submitterDetailsOptions.get().getEmail();
                        // Email is set only when non-empty; unlike the name, it is not trimmed.
                        if (!email.equals("")) {
                            incident.setSubmitterEmail(email);
                        }                        
                    }
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            final AtomicReference<TalkbackResult> submissionResult = new AtomicReference<TalkbackResult>();
            final JDialog dialog = createSubmittingDialog();
            // The modal progress dialog is shown through invokeNowOrLater while submit runs on the
            // calling thread; the same route later hides it and shows the result.
            ThreadUtilities.invokeNowOrLater(new Runnable(){
                public void run() {
                    dialog.setVisible(true);
                }
            });
            // An I/O failure comes back as a result carrying an error rather than as an exception,
            // and hasError then picks the error icon for the message.
            submissionResult.set(submit(incident));
            ThreadUtilities.invokeNowOrLater(new Runnable(){
                public void run() {
                    dialog.setVisible(false);
                    MessageWithSubject messageWithSubject = submissionResult.get().toMessageWithSubject();
                    Dialogs.DialogIcon dialogIcon = submissionResult.get().hasError() ? Dialogs.DialogIcon.ERROR : Dialogs.DialogIcon.INFORMATION;
                    Dialogs.showMessageDialog(messageWithSubject.body, messageWithSubject.subject, null, dialogIcon);
                }
            });
            // The caller gets the same result that was shown to the user.
            return submissionResult.get();
        }
        return null;
    }

    private static JDialog createSubmittingDialog() {
        AbstractFrame mainFrame = GuiUtilities.getMainFrame();
        JDialog jDialog = new JDialog(mainFrame, true);
        jDialog.getContentPane().setLayout(new FlowLayout());
        jDialog.setTitle("Submitting error report");
        // The user cannot close it; only handleIncident hides it once submission returns.
        jDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        JProgressBar jProgressBar = new JProgressBar();
        jProgressBar.setPreferredSize(new Dimension(300, jProgressBar.getPreferredSize().height));
        jProgressBar.setIndeterminate(true);
        jDialog.getContentPane().add(jProgressBar);
        jDialog.pack();
        // Centres the dialog over the main frame in screen coordinates: a 1000-pixel-wide frame at
        // x 100 and a 320-pixel dialog give x = (1000 - 320) / 2 + 100 = 440.
        jDialog.setLocation((mainFrame.getSize().width - jDialog.getSize().width) / 2 + mainFrame.getLocationOnScreen().x,
                (mainFrame.getSize().height - jDialog.getSize().height) / 2 + mainFrame.getLocationOnScreen().y);
        return jDialog;
    }

    /**
     * Submits this error to the talkback server
     *
     * @return the result of submission
     */
    public static TalkbackResult submit(TalkbackIncident incident) throws IllegalArgumentException {
        return submitToUrl(incident, talkbackUrl);
    }

    private static TalkbackResult submitToUrl(TalkbackIncident incident, URL url) throws IllegalArgumentException {
        String requestString = incident.toRequestString();

        Writer writer = null;
        Reader reader = null;
        String response;
        try {
            URLConnection connection = url.openConnection();

            // Enabling output lets the request string be written as the request body; for an HTTP
            // URL this also makes the request a POST.
            connection.setDoOutput(true);
            writer = new OutputStreamWriter(connection.getOutputStream());

            writer.write(requestString);
            writer.flush();

            reader = new InputStreamReader(connection.getInputStream());
            response = StringUtilities.getTextFromReader(reader, true);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            return new TalkbackResult().addError(
                    "An error occurred while contacting the talkback server (" + url + "): " + e.getMessage());
        } finally {
            // Both streams are closed here whatever happened; close failures are ignored because
            // the response or error result is already settled.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        // Reached only after the whole reply was read; its XML text becomes the returned
        // TalkbackResult.
        return TalkbackResult.fromXmlString(response);
    }

    /**
     * For testing only
     */
    public static void main(String[] args) {
        handleIncident(TalkbackIncidentFactory.forException(new Exception()), IncidentAge.Current);
    }
}
