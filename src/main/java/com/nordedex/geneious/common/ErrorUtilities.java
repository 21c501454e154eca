package com.nordedex.geneious.common;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.talkback.client.IncidentAge;
import com.nordedex.geneious.common.talkback.client.TalkbackClient;
import com.nordedex.geneious.common.talkback.client.TalkbackIncidentFactory;
import com.nordedex.geneious.common.talkback.shared.MessageWithSubject;
import com.nordedex.geneious.common.talkback.shared.TalkbackIncident;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.HangWatcher;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;

public class ErrorUtilities {
    private ErrorUtilities() {
    }

    private static final Logger logger = Logger.getLogger(ErrorUtilities.class.getName());

    /**
     * Guards only the crash.log file, so it is written at most once per run and later crashes
     * leave the first report in place.
     */
    private static boolean crashLogWritten = false;
    private static boolean incidentPending = false;
    /**
     * Set once and never cleared, so only the first incident of a run is ever persisted to disk by
     * saveIncident.
     */
    private static AtomicBoolean incidentSaving = new AtomicBoolean(false);

    // has any method in the application ever called handleException(Thread, Throwable)?
    private static boolean exceptionHandled = false;

    public static boolean hasHandleExceptionBeenCalled() {
        return exceptionHandled;
    }

    /**
     * Saves a hang incident before blocking on the EDT, so if the process dies while hung the next
     * start can report it. If the EDT runs the empty task, the saved incident is deleted again.
     */
    public static void handleHang(String hangDetails) {
        logger.warning("Hang occurred:\n" + hangDetails);
        saveIncident(TalkbackIncidentFactory.forHang());

        // if the EDT gets to run this, it was only a long running call rather than a real hang
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
            }
        });

        logger.warning("Looks like it wasn't really a hang - deleting incident");
        Logs.info("Looks like it wasn't really a hang - deleting incident");
        deleteSavedIncident();
    }

    private static long lastExceptionTime = 0;
    private static boolean exceptionDialogShowing = false;

    private static final File savedIncidentFile = DataDirectory.getFileInUserDataDirectory("incident.txt");
    private static final File incidentTempFile = DataDirectory.getFileInUserDataDirectory("incident.tmp");

    /**
     * Writes to a temp file and then renames it, so a crash mid-write never leaves a partly
     * written incident.txt for the next startup to parse.
     */
    private static synchronized void saveIncident(TalkbackIncident incident) {
        if (incidentSaving.compareAndSet(false, true)) {
            String requestString = incident.toRequestString();
            try {
                FileUtilities.writeTextToFile(incidentTempFile, requestString);

                // A leftover incident.txt has to go first; renameTo does not reliably replace an
                // existing target on every platform.
                if (savedIncidentFile.delete()) {
                    logger.warning(savedIncidentFile + " already existed although we didn't expect it; deleting.");
                }
                incidentTempFile.renameTo(savedIncidentFile);
            } catch (IOException e) {
                //not much we can do about that
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when there is no saved file, when it can't be read, or when it fails to parse.
     * A corrupt file only raises a dialog outside a distribution build.
     */
    private static synchronized TalkbackIncident loadSavedIncident() {
        String requestString;
        try {
            requestString = FileUtilities.getTextFromFile(savedIncidentFile);
        } catch (IOException e) {
            return null;
        }

        try {
            return TalkbackIncident.fromRequestString(requestString);
        } catch (IllegalArgumentException e) {
            //couldn't parse it, so warn about it
            logger.warning("Illegal request string: " + requestString);
            if(!Program.isRunningFromADistribution()) {
                showErrorDialog("Error loading incident", Program.name() + " encountered a saved incident on startup that was corrupted.", requestString);
            }
        }
        return null;
    }

    private static synchronized void deleteSavedIncident() {
        savedIncidentFile.delete();
    }

    /**
     * Meant to run at startup. It submits an incident left by an earlier run and always deletes
     * the file afterwards, even if submission throws, so a bad incident is not retried on every
     * start.
     */
    public static void checkForSavedIncidents() {
        TalkbackIncident savedIncident = loadSavedIncident();
        if (savedIncident != null) {
            try {
                TalkbackClient.handleIncident(savedIncident, IncidentAge.DuringAPreviousRunOfGeneious);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                deleteSavedIncident();
            }
        }
    }

    private static StackAnalyser stackAnalyser;

    public static void setStackAnalyser(StackAnalyser stackAnalyser) {
        ErrorUtilities.stackAnalyser = stackAnalyser;
    }

    public static StackAnalyser getStackAnalyser() {
        return stackAnalyser;
    }

    private static Thread swingThread = null;

    static {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                swingThread = Thread.currentThread();
            }
        });
    }

    /**
     * Prefers a thread whose name starts with AWT-EventQueue, then falls back to the recorded
     * thread. Returns null only if neither exists.
     */
    public static StackTraceElement[] getSwingThreadStackTrace() {
        for (Map.Entry<Thread, StackTraceElement[]> traceEntry : Thread.getAllStackTraces().entrySet()) {
            final Thread thread = traceEntry.getKey();
            if (thread.getName() != null && thread.getName().startsWith("AWT-EventQueue"))
                return traceEntry.getValue();
        }
        if (swingThread != null) {
            return swingThread.getStackTrace();
        }
        return null;
    }

    private static TalkbackIncident previousIncident = null;

    public final static String OUT_OF_MEMORY_SUGGESTION = "Try either restarting " + Geneious.getName() + " or increasing available memory by going to Tools -> " +
            "Preferences... in the menu and changing Max Memory on the General tab.";

    public static final String OUT_OF_MEMORY = "out of memory";

    /**
     * Advice shown when an operation fails for lack of free memory.
     */
    public static final String OUT_OF_MEMORY_ADVICE = "Try closing some documents or other programs, or increase the memory available to the program in its preferences.";

    /**
     * Alternate way to call the handleException(Thread, Throwable) method using the current
     * thread.  Refer to that method for documentation.
     *
     * @param t the throwable to handle
     */
    public static void handleException(Throwable t) {
        handleException(Thread.currentThread(), t);
    }

    /**
     * Handles an unexpected exception. The exception is submitted as a Talkback incident; if that
     * isn't possible, a crash log is written and an error dialog is shown instead.
     * Reports are skipped while another one is being handled, within 10 seconds of the previous one,
     * or when lib/ignore_errors.txt exists.
     *
     * @param t the thread the exception occurred on
     * @param e the exception
     */
    public static void handleException(Thread t, Throwable e) {

        exceptionHandled = true;
        Logs.warning("Exception: " + StringUtilities.formatStackTrace(e));
        final File ignoreErrorFile = new File("lib/ignore_errors.txt");
        boolean showTalkbackDialog;
        long date = System.currentTimeMillis();
        // The check and the flag are set together under the class lock, so two threads failing at
        // once can't both report.
        synchronized (ErrorUtilities.class) {
            // Reporting is skipped while a dialog is in progress, within 10000 ms of the last
            // report finishing, or when lib/ignore_errors.txt exists relative to the working
            // directory.
            showTalkbackDialog = !ignoreErrorFile.exists() && date > lastExceptionTime + 10000 && !exceptionDialogShowing;
            if (showTalkbackDialog) {
                exceptionDialogShowing = true;
            }
        }
        try {
            // Any throwable from building or submitting the incident falls back to the crash log
            // and dialog path below.
            boolean sentWithTalkback = showTalkbackDialog;
            if (sentWithTalkback) {
                try {
                    submitIncident(TalkbackIncidentFactory.forException(t, e), IncidentAge.Current);
                } catch (Throwable ex) {
                    //any errors in building the reporter, just use the error dialog
                    ex.printStackTrace();
                    sentWithTalkback = false;
                }
            }

            // A suppressed exception also reaches this branch; it still writes the crash log the
            // first time, but it shows no dialog.
            if (!sentWithTalkback) {
                final String errorEmail = Program.errorEmail();
                final File crashLogFile = DataDirectory.getFileInUserDataDirectory("crash.log");
                String crashLog = null;
                // Canonical path gives the user a path without relative segments. Absolute path is
                // the fallback when resolving fails.
                try {
                    crashLog = crashLogFile.getCanonicalPath();
                } catch (IOException ex) {
                    //ignore - we'll try for getAbsolutePath()
                }
                if (crashLog == null) {
                    crashLog = crashLogFile.getAbsolutePath();
                }

                String title = Program.nameAndVersion() + " (" + Utils.getPlatform() + ") " + " program error";

                String message = "A program error has occurred.<br>Please email the file " + crashLog +
                        " to <a href=\"mailto:" + errorEmail + "\">" + errorEmail +
                        "</a> so that we can fix the problem.<br>It would be helpful if you could also confidentially " +
                        "include the documents that you were working on, and/or a brief description of what you were doing " +
                        "to cause the problem.<br>";

                // An out-of-memory error replaces the title and the whole email request. The
                // restart advice below is still appended.
                if (e instanceof OutOfMemoryError) {
                    title = "Out of memory";
                    message = "Geneious has run out of memory and is unable to continue. <br><br>";
                }
                message += "If you wish to continue using " +
                        Program.name() + " now, it is recommended that you restart " +
                        Program.nameAndVersion() + ".";

                // This is the full message
                final String displayMessage = message;

                StringWriter sw = new StringWriter();
                final PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                pw.println("other threads stack traces saved in " + crashLogFile.getAbsolutePath());
                pw.flush();

                String header = title + ".\nError date: " + new Date(date) + ".\n" +
                        "Build date: " + Program.buildDate() + ".\n";

                String stackTrace = sw.toString();

                try {
                    // no need to print this more than once
                    if (!crashLogWritten) {
                        final FileWriter fw = new FileWriter(crashLogFile);
                        PrintWriter writer = new PrintWriter(fw);
                        writer.println(header);
                        writer.println(displayMessage);

                        writer.println(stackTrace);

                        // print all other threads
                        writer.println("all thread stack traces:");
                        // Splitting and printing each line writes the platform's line separator
                        // rather than raw newlines.
                        String[] allThreadStackTraces = HangWatcher.getAllThreadStackTraces().split("\n");
                        for (String stackTraceLine : allThreadStackTraces) {
                            writer.println(stackTraceLine);
                        }

                        writer.println("\nSystem Properties:\n" + System.getProperties());
                        writer.close();
                        // Set only after the file is closed, so an I/O failure lets a later
                        // exception try again.
                        crashLogWritten = true;
                    }
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                if (showTalkbackDialog) {
                    showErrorDialog(title, displayMessage, header + "\n" + stackTrace);
                }
            }

        } finally {
            // Only the caller that claimed the dialog flag clears it. The 10 s quiet period runs
            // from the moment handling ends, not from when the error happened.
            if (showTalkbackDialog) {
                synchronized (ErrorUtilities.class) {
                    exceptionDialogShowing = false;
                    lastExceptionTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Only the first incident of a run is saved to disk. For later ones, an earlier unsent
     * incident is retried in their place; otherwise the user just gets a dialog and nothing is
     * sent. The saved file is always deleted at the end.
     */
    private static void submitIncident(TalkbackIncident incident, IncidentAge age) {

        if (age.equals(IncidentAge.Current)) {
            if (incident.isFirstIncidentSinceGeneiousStarted()) {
                saveIncident(incident);
            } else {
                if (previousIncident != null) {
                    //an earlier incident from this run wasn't submitted, so send that one instead
                    incident = previousIncident;
                    age = IncidentAge.EarlierDuringThisRunOfGeneious;
                } else {
                    MessageWithSubject report = incident.toReportWithFieldsHiddenFromBody(TalkbackIncident.DEFAULT_FIELDS_TO_HIDE_FROM_BODY);
                    showErrorDialog("Program error",
                            Program.fullNameAndVersion() + " has encountered an error which may be related to the previous one which you have already submitted. " +
                                    "We recommend that you restart " + Program.name() + " now.", report.body);

                    incident = null;
                    age = null;
                }
            }
        }
        if (incident != null) {
            final TalkbackIncident incidentCopy = incident;
            final IncidentAge ageCopy = age;
            Runnable worker = new Runnable() {
                public void run() {

                    // A null result means submission failed; only a first-of-run current incident
                    // is kept for retry.
                    if (TalkbackClient.handleIncident(incidentCopy, ageCopy) != null) {
                        // Written from the background thread without synchronization, so the main
                        // path may see a stale value.
                        previousIncident = null;
                    } else {
                        if (incidentCopy.isFirstIncidentSinceGeneiousStarted() &&
                                !ageCopy.equals(IncidentAge.DuringAPreviousRunOfGeneious)) {
                            previousIncident = incidentCopy;
                        }
                    }
                }
            };
            // Submission runs off the calling thread so that network work can't block the EDT or
            // the thread that failed.
            new Thread(worker, "Talkback incident submission").start();
        }
        deleteSavedIncident();
    }

    private static void showErrorDialog(final String title, final String message, final String details) {
        Logs.warning(title + "\n" + message + "\nDetails:\n" + details);
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                new ErrorDialog(title, message, details);
            }
        });
    }

    /**
     * Shows the user an expected error (not a crash): the message with the exception's details.
     */
    public static void a(String message, Throwable e) {
        displayExceptionMessage(message, e, null);
    }

    /**
     * Shows the user the error message together with a technical description and stack trace which
     * they can send to us. Messages mentioning out of memory are replaced with a suggestion for freeing memory.
     *
     * @param message      What happened
     * @param e            the exception
     * @param fileFullInfo optional extra details to include in the technical description
     */
    public static void displayExceptionMessage(String message, Throwable e, String fileFullInfo) {
        Logs.warning("Encountered exception (not a crash):");
        e.printStackTrace();

        // This reads throwable.getMessage() directly, so it depends on the exception having a
        // message.
        String technicalError = getExceptionDescription(e);

        message += "\n\n" + getUserMessageCheckForOutOfMemory(e);

        if (!Program.isRunningFromADistribution()) {
            message += "\n\nDeveloper note: This is not a crash. This dialog is displayed as a result of an expected error (e.g. an IOException). If the error message above is not appropriate or clear enough for an end user to read and understand exactly what has gone wrong, please improve it.";
        }

        message += "\n\n";

        String topMessage = "Below is a technical description of what went wrong.\n" +
                "If you do not know how to resolve the problem or if \n" +
                "the message above is unclear or if you think this is a \n" +
                "bug, please copy and paste this message to us in an\n" +
                "email to " + Program.errorEmail();

        final String fullMessage =
                topMessage + "\n\n" + Program.nameAndVersion() + (Program.isRunningFromADistribution() ? "" : "-dev") + " on " + System.getProperty("os.name") + " with Java " + System.getProperty("java.version") + "\n\n" +
                        "User Message:\n" + message + "\n\n" + (fileFullInfo != null ? "Details:\n" + fileFullInfo + "\n\n" : "") + (fileFullInfo != null ? "Stacktrace:\n" : "Details:\n") + technicalError;

        // Newlines are kept next to each br so the copied text still breaks lines the same way.
        final String messagePreFormatted = "<html>" + message.replace("\n", "\n<br>") + "</html>";

        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "", null, Dialogs.DialogIcon.INFORMATION);
                dialogOptions.setModal(false);
                dialogOptions.setMoreOptionsButtonText("Show details", "Hide details");
                GLabel messageLabel = new GLabel(messagePreFormatted);
                GTextArea textField = new GTextArea(fullMessage);
                JScrollPane scrollPane = new JScrollPane(textField);
                JPanel panel = new JPanel(new BorderLayout());
                panel.add(scrollPane, BorderLayout.CENTER);
                panel.setBorder(new EmptyBorder(20, 0, 0, 0));
                Dialogs.showMoreOptionsDialog(dialogOptions, messageLabel, panel);
            }
        });
    }


    /**
     * See displayExceptionMessage(String, Throwable, String).
     *
     * @param message message to display to user
     * @param e       exception
     */
    public static void displayExceptionMessage(String message, Throwable e) {
        displayExceptionMessage(message, e, null);
    }

    /**
     * @return whether the message (e.g. the error output of an outside program) says it ran out of memory
     */
    public static boolean isOutOfMemoryMessage(String message) {
        String lower = message == null ? "" : message.toLowerCase();
        return lower.contains(OUT_OF_MEMORY) || lower.contains("java heap space") || lower.contains("outofmemoryerror");
    }

    public static String getUserMessageCheckForOutOfMemory(Throwable throwable) {
        String message = getDisplayMessage(throwable);

        // Catches both the wrapped "out of memory" wording and the JVM's "Java heap space"
        // message, in any case.
        if (message.toLowerCase().contains(OUT_OF_MEMORY) || message.toLowerCase().contains("java heap space"))
            message = "You do not have enough free memory. " + OUT_OF_MEMORY_SUGGESTION;

        return message;
    }

    /**
     * Returns the message that Geneious first tries to show the user based on this exception.
     * It will return the message of this exception unless this message is missing or the same as the
     * description of its cause, in which case it recursively goes through the exception's cause.
     * If there is no cause and no message, an empty string is returned.
     *
     * @param throwable The throwable to find the message for
     * @return The message of the throwable or of one of its causes
     */
    private static String getDisplayMessage(Throwable throwable) {
        Throwable cause = throwable.getCause();
        String message = throwable.getMessage();
        if (cause == null) {
            if(message==null) {
                return "";
            } else {
                return message;
            }
        } else if (message == null || cause.toString().equals(message)) {   //We don't want to show something that has been wrapped over and over and over
            // Recurses through the caller's out-of-memory check, so a wrapped OutOfMemoryError
            // shows the memory advice.
            return getUserMessageCheckForOutOfMemory(cause);
        }
        return message;
    }

    public static String getExceptionDescription(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // The message is written ahead of the trace with no separator, and printStackTrace prints
        // it again.
        stringWriter.write(throwable.getMessage());
        throwable.printStackTrace(printWriter);
        printWriter.flush();
        return stringWriter.toString();
    }

    /**
     * Recursively prints the cause of an exception
     *
     * @param t             Throwable to print the exception of
     * @param pw            PrintWriter to print the exception to
     * @param higherTrace   StackTraceElements in the trace above this exception
     */
    private static void printCauseTrace(Throwable t, PrintWriter pw, StackTraceElement[] higherTrace) {
        StackTraceElement[] lowerTrace = t.getStackTrace();
        int lowerIndex = lowerTrace.length - 1;
        int higherIndex = higherTrace.length - 1;
        // Walks both traces backwards from the outermost frame and stops at the first differing
        // frame. For a 10-frame cause sharing its last 7 frames with the trace above, it prints 3
        // frames and then "... 7 more", the same as the JDK format.
        while(lowerIndex >= 0 && higherIndex >= 0 && lowerTrace[lowerIndex].equals(higherTrace[higherIndex])) {
            --lowerIndex;
            --higherIndex;
        }
        int duplicateFrames = (lowerTrace.length - 1) - lowerIndex;
        pw.println("Caused by: " + t);
        for(int i = 0; i <= lowerIndex; i++) {
            pw.println("\tat " + lowerTrace[i]);
        }
        if(duplicateFrames != 0) {
            pw.println("\t... " + duplicateFrames + " more");
        }

        Throwable cause = t.getCause();
        if(cause != null) {
            printCauseTrace(cause, pw, lowerTrace);
        }
    }

    public static String getStackTraceOnly(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // Only the class name is printed and the message is left out, so the output carries no
        // message text.
        printWriter.println(throwable.getClass().getName());
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        for (StackTraceElement element : stackTrace) {
            printWriter.println("\tat " + element);
        }
        Throwable cause = throwable.getCause();
        if(cause != null) {
            printCauseTrace(cause, printWriter, stackTrace);
        }
        printWriter.flush();
        return stringWriter.toString();
    }

    private static class ErrorDialog extends JDialog {
        public ErrorDialog(String title, String message, String details) {
            super(GuiUtilities.getMainFrame());
            setTitle(title);
            // Turns plain newlines into HTML breaks, because the pane renders the message as
            // text/html.
            message = message.replaceAll("\n", "<br>");
            String messageToDisplay = "<html><font face=\"arial\" size=\"14pt\">" + message + "</font></html>";
            final GEditorPane pane = new GEditorPane("text/html", messageToDisplay);
            pane.setEditable(false);

            final GTextArea detailsTextArea = new GTextArea("Error details:\n" + details);
            detailsTextArea.setLineWrap(true);
            detailsTextArea.setEditable(false);
            detailsTextArea.setFont(new Font("Arial", Font.PLAIN, 12));

            JScrollPane messageScrollPane = new JScrollPane(pane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            final JScrollPane detailsScrollPane = new JScrollPane(detailsTextArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            detailsScrollPane.setVisible(false);


            JPanel contentsPanel = new JPanel(new BorderLayout());
            contentsPanel.add(detailsScrollPane, BorderLayout.CENTER);
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            final JButton detailsButton = new JButton("Show Details...");

            JButton okButton = new JButton("OK");

            final JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, messageScrollPane, detailsScrollPane);
            // The divider stays fixed and hidden until the details are shown; the toggle resizes
            // the dialog between 450x300 and 450x600.
            splitPane.setEnabled(false);
            splitPane.setDividerSize(0);

            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    ErrorDialog.this.dispose();
                    ErrorDialog.this.setVisible(false);
                }
            });

            detailsButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    detailsScrollPane.setVisible(!detailsScrollPane.isVisible());
                    detailsButton.setText(detailsScrollPane.isVisible() ? "Hide Details..." : "Show Details...");
                    splitPane.setEnabled(detailsScrollPane.isVisible());
                    setPreferredSize(detailsScrollPane.isVisible() ? new Dimension(450, 600) : new Dimension(450, 300));
                    pack();
                    if (!detailsScrollPane.isVisible()) {
                        splitPane.setDividerLocation(1.0);
                        splitPane.setDividerSize(0);
                    }
                    else {
                        splitPane.setDividerSize(5);
                    }
                }
            });

            buttonPanel.add(okButton);
            buttonPanel.add(detailsButton);

            JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
            JOptionPane optionPane = new JOptionPane(mainPanel, JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION);

            // Empty options remove JOptionPane's own buttons in favour of the OK and details
            // buttons above.
            optionPane.setOptions(new Object[0]);

            mainPanel.add(splitPane, BorderLayout.CENTER);
            mainPanel.add(buttonPanel, BorderLayout.SOUTH);
            getContentPane().add(optionPane, BorderLayout.CENTER);
            setPreferredSize(new Dimension(450, 300));
            pack();
            setLocationRelativeTo(GuiUtilities.getMainFrame());
            setResizable(false);
            setVisible(true);

            // Added after setVisible, which stays non-blocking because this dialog is not modal;
            // clicking links such as the mailto needs it.
            pane.addHyperlinkListener(new DefaultHyperlinkListener());
        }
    }


    public static interface StackAnalyser {
        /**
         * This is an analysis of the stack trace which may be useful for debugging.
         *
         * @param stackTrace The Thread's stack trace
         * @return The stack analysis
         */
        public abstract String analyseStack(StackTraceElement[] stackTrace);

        /**
         * @param stackTrace The Thread's stack trace
         * @return The email address that the Talkback client will submit directly to
         */
        public abstract String getEmailAddressToSubmitReportTo(StackTraceElement[] stackTrace);

    }

    /**
     * Handles an unexpected exception like {@link #handleException(Thread, Throwable)}, then runs
     * the given code (e.g. to exit when the application has not finished starting).
     *
     * @param afterReport run after the exception is handled; may be null
     */
    public static void reportError(Thread t, Throwable e, Runnable afterReport) {
        handleException(t, e);
        if (afterReport != null) {
            afterReport.run();
        }
    }

    /**
     * Same as {@link #reportError(Thread, Throwable, Runnable)} on the current thread.
     */
    public static void reportError(Throwable e, Runnable afterReport) {
        reportError(Thread.currentThread(), e, afterReport);
    }

    /**
     * Reports an error (a bug) with a message saying what was being done.
     */
    public static void reportError(String message, Throwable e) {
        reportError(new RuntimeException(message, e), null);
    }

    /**
     * Handles an unexpected exception, with a message saying what was being done.
     */
    public static void handleError(String message, Throwable e) {
        handleException(new RuntimeException(message, e));
    }

    /**
     * Shows the user an expected error (one that is not a bug), with its message.
     */
    public static void showError(String message, Throwable e) {
        showError(e, message, Dialogs.DialogIcon.WARNING);
    }

    /**
     * Shows the user an expected error (one that is not a bug), with its message.
     */
    public static void showError(Throwable e) {
        showError(e, "Error", Dialogs.DialogIcon.INFORMATION);
    }

    /**
     * Shows the user an expected error (one that is not a bug).
     *
     * @param message what failed, e.g. "Failed to duplicate document"; also the dialog title
     * @param icon    the dialog icon
     */
    public static void showError(Throwable e, final String message, final Dialogs.DialogIcon icon) {
        Logs.warning(message + ": " + StringUtilities.formatStackTrace(e));
        final String fullMessage = message + "\n\n" + getUserMessageCheckForOutOfMemory(e);
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                Dialogs.showMessageDialog(fullMessage, message, null, icon);
            }
        });
    }

    /**
     * @return true if the exception, or one of its causes, says the disk is full
     */
    public static boolean isOutOfDiskSpace(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            String message = t.getMessage();
            if (message != null) {
                String lower = message.toLowerCase();
                if (lower.contains("no space left on device") || lower.contains("not enough space on the disk") || lower.contains("disk full")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the innermost cause of the throwable (the throwable itself if it has no cause)
     */
    public static Throwable getRootCause(Throwable e) {
        Throwable root = e;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }

    /**
     * Called once the main frame is showing: incidents saved by an earlier run can now be reported.
     */
    public static void onMainFrameInitialized() {
        checkForSavedIncidents();
    }

    /**
     * Saves a hang incident, so that it is reported even if the process has to be killed.
     */
    public static void reportHang() {
        logger.warning("Hang reported");
        saveIncident(TalkbackIncidentFactory.forHang());
    }

    private static final java.util.regex.Pattern EXCEPTION_PREFIX = java.util.regex.Pattern.compile("^(?:[\\w$]+\\.)+[\\w$]*(?:Exception|Error):\\s*");

    /**
     * Strips leading exception class names (e.g. "java.io.IOException: ") from a message.
     */
    public static String simplifyMessage(String message) {
        if (message == null) {
            return null;
        }
        String previous;
        do {
            previous = message;
            message = EXCEPTION_PREFIX.matcher(message).replaceFirst("");
        } while (!message.equals(previous));
        return message;
    }

    /**
     * @return true if the message describes a known condition of the computer (out of memory or disk
     * space) rather than a bug, so the user can be shown the message alone
     */
    public static boolean isKnownErrorMessage(String message) {
        if (message == null) {
            return false;
        }
        String lower = message.toLowerCase();
        return lower.contains(OUT_OF_MEMORY) || lower.contains("java heap space") || lower.contains("no space left on device")
                || lower.contains("not enough space on the disk") || lower.contains("disk full");
    }

    /**
     * @return true if the message describes a failure that retrying cannot fix (out of memory or disk space)
     */
    public static boolean isUnrecoverableMessage(String message) {
        return isKnownErrorMessage(message);
    }

    /**
     * Shows an expected error with a "Show details" part holding the given details and the stack trace.
     *
     * @param message what happened
     * @param e       the exception
     * @param title   the dialog title, or null for none
     * @param details extra details for the details part, or null
     * @param icon    the dialog icon
     * @param modal   whether the dialog blocks the rest of the application
     */
    public static void showErrorWithDetails(String message, Throwable e, String title, String details, final Dialogs.DialogIcon icon, final boolean modal) {
        Logs.warning(message + ": " + StringUtilities.formatStackTrace(e));
        final String fullMessage = "<html>" + (message + "\n\n" + getUserMessageCheckForOutOfMemory(e)).replace("\n", "\n<br>") + "</html>";
        final String detailText = (details != null && !details.isEmpty() ? details + "\n\n" : "") + getExceptionDescription(e);
        final String dialogTitle = title == null ? "" : title;
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, dialogTitle, null, icon);
                dialogOptions.setModal(modal);
                dialogOptions.setMoreOptionsButtonText("Show details", "Hide details");
                JPanel panel = new JPanel(new BorderLayout());
                panel.add(new JScrollPane(new GTextArea(detailText)), BorderLayout.CENTER);
                panel.setBorder(new EmptyBorder(20, 0, 0, 0));
                Dialogs.showMoreOptionsDialog(dialogOptions, new GLabel(fullMessage), panel);
            }
        });
    }
}
