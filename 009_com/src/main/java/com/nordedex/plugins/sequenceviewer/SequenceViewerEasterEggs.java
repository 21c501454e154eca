/*
 * Builds and runs a hidden developer menu for the sequence viewer: showEasterEggMenu collects
 * anonymous EasterEgg entries, shows them as vertical radio buttons in an options dialog, and runs
 * the chosen entry's run2 on the calling thread once the user confirms. Each entry's label is
 * computed when the menu is built, so toggles read "Show" or "Hide" according to the state at that
 * moment. Several entries flip flags in this object that the viewer reads back through the is...
 * accessors, and some call into the manager to repaint, relayout or zoom. Others deliberately
 * crash, hang, exhaust memory, report incidents or display process details for testing.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.GeneiousUtilities;
import com.nordedex.geneious.common.TitleVersionPreference;
import com.nordedex.geneious.common.talkback.geneious.IncidentFactory;
import com.nordedex.geneious.common.talkback.geneious.IncidentReporter;
import com.nordedex.geneious.common.talkback.shared.TalkbackIncident;
import com.nordedex.geneious.common.talkback.client.IncidentAge;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.HeapDumper;
import com.nordedex.utilities.NamedTimer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;

import jebl.util.ProgressListener;

import sun.misc.Unsafe;

/**
 * Contains options and actions from easter eggs.
 */
public class SequenceViewerEasterEggs {
    /**
     * Owning viewer; entries reach its controls, zoom, canvas, status bar, progress runner and
     * root component through it.
     */
    final SequenceViewerManager manager;

    /**
     * Non-null while the mouse location display is switched on; the menu label and the toggle both
     * test this field rather than a separate flag.
     */
    Timer mouseLocationTimer = null;
    private boolean fpsShown = false;
    private boolean fpsContinuousShown = false;
    private boolean fpsZoomShown = false;
    /**
     * Static, unlike the other flags, so toggling it in one viewer changes the value every
     * instance reports.
     */
    private static boolean debuggingInfoShown = false;
    /**
     * Only flipped by the "blur" entry below and read back through isExperimentalMode.
     */
    private boolean experimentalMode = false;

    /**
     * An options value that also carries an action, so each entry can be offered as a radio choice
     * and then executed directly once chosen.
     */
    abstract static class EasterEgg extends Options.OptionValue {
        EasterEgg(String name, String label) {
            super(name, label);
        }

        /**
         * Label is both the name and the label for this easter egg
         *
         * @param label the label for this easter egg
         */
        protected EasterEgg(String label) {
            this(label, label);
        }

        /**
         * Runs the entry's action after the dialog is confirmed; it is called on whatever thread
         * called showEasterEggMenu.
         */
        public abstract void run2();
    }

    /**
     * True if any of the three FPS modes is active.
     */
    public boolean isAnyFpsShown() {
        return fpsShown || fpsContinuousShown || fpsZoomShown;
    }

    /**
     * The zoom FPS mode counts as continuous repaint too, so enabling either of the two continuous
     * modes makes this true.
     */
    public boolean isContinuousRepaintShown() {
        return fpsContinuousShown || fpsZoomShown;
    }

    public boolean isFpsZoomShown() {
        return fpsZoomShown;
    }

    public boolean isExperimentalMode() {
        return experimentalMode;
    }

    public SequenceViewerEasterEggs(SequenceViewerManager manager) {
        this.manager = manager;
    }

    /**
     * True unless the system property is exactly "false"; an unset property or any other value,
     * such as "False", counts as enabled.
     */
    public static boolean isD3dEnabled() {
        return !("false".equals(System.getProperty("sun.java2d.d3d")));
    }

    public boolean isDebuggingInfoShown() {
        return debuggingInfoShown;
    }

    /**
     * The event parameter is not read; the menu content depends only on the current state of this
     * object and the manager.
     */
    public void showEasterEggMenu(MouseEvent event) {
        List<EasterEgg> chooser = new ArrayList<EasterEgg>();
        // The exception is thrown from run2 and therefore propagates out of showEasterEggMenu to
        // its caller.
        chooser.add(new EasterEgg("Crash") {
            @Override
            public void run2() {
                throw new IllegalStateException("This is an easter egg crash triggered by ctrl+click on the status bar");
            }
        });
        // The label is worded from the controls' visibility at the time the menu opens, so it
        // always offers the opposite state.
        chooser.add(new EasterEgg("easterEggControls", (manager.controls.isControlsShown() ? "Hide" : "Show") + " Easter Egg Controls") {
            @Override
            public void run2() {
                manager.controls.setControlsShown(!manager.controls.isControlsShown());
                if (manager.controls.isControlsShown()) {
                    // Expands the "advanced" section when showing the controls, so the revealed
                    // controls are visible straight away.
                    manager.controls.optionsPanel.setExpanded("advanced", true, true);
                }
                // Relayout is needed because showing or hiding the controls changes the space the
                // viewer's components occupy.
                manager.refreshLayout();
            }
        });
        chooser.add(new EasterEgg("blur", (experimentalMode ? "Back to normal mode" : "Try experimental mode")) {
            @Override
            public void run2() {
                experimentalMode = !experimentalMode;
            }
        });
        chooser.add(new EasterEgg("fps", ((fpsShown ? "Hide" : "Show") + " FPS (frames per second)")) {
            @Override
            public void run2() {
                // Only flips the flag; no repaint is requested, so the counter appears or
                // disappears on the next paint.
                fpsShown = !fpsShown;
            }
        });
        chooser.add(new EasterEgg("fpsContinuous", ((fpsContinuousShown ? "Hide" : "Show") + " FPS with continuous repaint")) {
            @Override
            public void run2() {
                fpsContinuousShown = !fpsContinuousShown;
                // Repaints at once so the continuous repaint mode starts or stops without waiting
                // for another paint trigger.
                manager.repaintAll();
            }
        });
        chooser.add(new EasterEgg("fpsContinuousZoom", ((fpsZoomShown ? "Hide" : "Show") + " FPS with continuous repaint and zoom")) {
            @Override
            public void run2() {
                fpsZoomShown = !fpsZoomShown;
                // Starts or stops continuous zoom according to whether zoom is currently running,
                // independently of the flag just flipped.
                if (manager.zoom.isContinuousZoomRunning()) {
                    manager.zoom.stopContinuousZoom(true);
                } else {
                    manager.zoom.startContinuousZoom(true);
                }
            }
        });
        chooser.add(new EasterEgg("debuggingInfo", ((debuggingInfoShown ? "Hide" : "Show") + " debugging info")) {
            @Override
            public void run2() {
                debuggingInfoShown = !debuggingInfoShown;
                manager.repaintAll();
            }
        });
        chooser.add(new EasterEgg("showVersion", ((TitleVersionPreference.isVersionShown() ? "Hide" : "Show") + " Geneious version in title (restart required)")) {
            @Override
            public void run2() {
                // Persists the preference only; the label tells the user a restart is required
                // before the title changes.
                TitleVersionPreference.setVersionShown(!TitleVersionPreference.isVersionShown());
            }
        });
        chooser.add(new EasterEgg("Save heap dump") {
            @Override
            public void run2() {
                // Writes to a fixed file name in the user data directory, so each dump goes to the
                // same path.
                File heapDump = DataDirectory.getFileInUserDataDirectory("heapDump.hprof");
                try {
                    HeapDumper.dumpHeap(heapDump, true);
                    // The reported size comes from the file length after the dump, formatted with
                    // thousands separators.
                    Dialogs.showMessageDialog("Created heap dump file: " + heapDump + " size=" + StringUtilities.commaFormat(heapDump.length()) + " bytes");
                } catch (IOException e) {
                    Dialogs.showMessageDialog("Failed to create heap dump at " + heapDump + ": " + e.getMessage());
                }
            }
        });
        chooser.add(new EasterEgg("VM Crash") {
            @Override
            public void run2() {
                Logs.warning("Going to crash VM now...");
                try {
                    // Reads the private static singleton field by reflection because the class has
                    // no public accessor for it.
                    Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
                    theUnsafe.setAccessible(true);
                    Unsafe unsafe = (Unsafe) theUnsafe.get(null);
                    // Writing to address 0 touches memory the process cannot access, which
                    // terminates the JVM natively instead of raising a Java exception.
                    unsafe.putAddress(0, 0);
                } catch (Exception e) {
                    Logs.warning("Failed to crash VM: " + e.getMessage());
                    Dialogs.showMessageDialog("Failed to crash VM: " + e.getMessage());
                }
            }
        });
        chooser.add(new EasterEgg("Dump swing thread to stdout every 100 ms for next 5 seconds") {
            @Override
            public void run2() {
                // Runs on its own thread so it can sample the Swing thread while that thread stays
                // free to do work.
                new Thread(() -> {
                    long t = SystemUtilities.milliTime();
                    // Takes 50 samples, sleeping 50 ms after each, and prints the elapsed time
                    // since the first sample before each stack.
                    for (int i = 0; i < 50; i++) {
                        StackTraceElement[] stackTrace = ErrorUtilities.getSwingThreadStackTrace();
                        long elapsed = SystemUtilities.milliTime() - t;
                        System.out.println("Swing Thread after " + StringUtilities.commaFormat(elapsed) + " milliseconds:");
                        for (StackTraceElement e : stackTrace) {
                            System.out.println("\tat " + e);
                        }
                        System.out.println();
                        ThreadUtilities.sleep(50);
                    }
                }).start();
            }
        });
        chooser.add(new EasterEgg("mouseLocation", ((mouseLocationTimer != null ? "Hide" : "Show") + " mouse location")) {
            @Override
            public void run2() {
                if (mouseLocationTimer != null) {
                    mouseLocationTimer.stop();
                    mouseLocationTimer = null;
                } else {
                    // Fires every 50 ms and writes the pointer location, the canvas screen
                    // position and the main frame position to the status bar.
                    mouseLocationTimer = new NamedTimer("SequenceViewerMouseLocationTimer", 50, new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Stops itself once the viewer is no longer on screen, so it does not
                            // keep updating a hidden status bar.
                            if (!manager.root.isShowing()) {
                                mouseLocationTimer.stop();
                            } else {
                                manager.statusBar.showMessage("Mouse location: " + SequenceViewerMouseHandler.getCurrentMouseLocation() +
                                        " CP=" + manager.canvas.getLocationOnScreen() +
                                        " ML=" + GuiUtilities.getMainFrame().getLocation());
                            }
                        }
                    });
                    mouseLocationTimer.start();
                }
            }
        });
        chooser.add(new EasterEgg("Crash with tell user message") {
            @Override
            public void run2() {
                throw new IllegalStateException("tellUser:This is an easter egg crash triggered by ctrl+click on the status bar");
            }
        });
        chooser.add(new EasterEgg("Crash with custom data") {
            @Override
            public void run2() {
                JTextField textField = new GTextField();
                // A false result means the dialog was cancelled, and nothing is reported.
                if (!Dialogs.showInputDialog("What data do you want to send?", "Enter Custom Data", null, new JComponent[]{textField})) {
                    return;
                }
                final TalkbackIncident incident = IncidentFactory.instance.createIncident(textField.getText(), "CustomErrorTest", null, null);
                // The report is sent on a new thread, so the caller does not wait for reporting to
                // finish.
                new Thread() {
                    @Override
                    public void run() {
                        IncidentReporter.report(incident, IncidentAge.Current, "Oh look a crash");
                    }
                }.start();
            }
        });
        chooser.add(new EasterEgg("Allocate too much memory (cause OOME)") {
            @Override
            public void run2() {
                // The list holds every array it receives, so none can be garbage collected and the
                // loop ends only when allocation throws.
                List<Object[]> objects = new ArrayList<Object[]>();
                // noinspection InfiniteLoopStatement
                // noinspection ConstantConditions
                while (true) {
                    objects.add(new Object[Integer.MAX_VALUE]);
                }

            }
        });
        chooser.add(new EasterEgg("Show big html dialog") {
            @Override
            public void run2() {
                StringBuilder message = new StringBuilder();
                message.append("<html>");
                int numLines = 100000;
                for (int i = 0; i < numLines; i++) {
                    message.append("line ").append(StringUtilities.commaFormat(i)).append(" of ").append(StringUtilities.commaFormat(numLines)).append(" lines in total<br>");
                }
                message.append("</html>");
                Dialogs.showMessageDialog(message.toString());
            }
        });
        chooser.add(new EasterEgg("Hang for 60 seconds") {
            @Override
            public void run2() {
                // Blocks the calling thread for 60 000 ms; nothing else runs on that thread during
                // the wait.
                ThreadUtilities.sleep(60 * 1000);
            }
        });
        chooser.add(new EasterEgg("Stack Overflow") {
            @Override
            public void run2() {
                recurseForever(0);
            }
        });
        chooser.add(new EasterEgg("Sleep 5 seconds in background thread") {
            @Override
            public void run2() {
                sleepInBackground();
            }
        });
        chooser.add(new EasterEgg("Do stuff for 5 seconds via delay dialog") {
            @Override
            public void run2() {
                // Fifty steps of 100 ms give about five seconds; a true result from setProgress
                // ends the task early and returns null.
                manager.progressRunner.runWithProgress("Doing stuff", true, true, (ProgressListener progress) -> {
                    for (int i = 0; i < 50; i++) {
                        if (progress.setProgress(i, 50)) {
                            return null;
                        }
                        ThreadUtilities.sleep(100);
                    }
                    return null;
                });
            }
        });
        chooser.add(new EasterEgg("Restart Geneious"){
            @Override
            public void run2() {
                GeneiousUtilities.restart();
            }
        });
        chooser.add(new EasterEgg("Throw Input/output error"){
            @Override
            public void run2() {
                throw new RuntimeException("Input/output error");
            }
        });
        chooser.add(new EasterEgg("Change Tool Tip Delay") {
            @Override
            public void run2() {
                Options options = new Options(getClass());
                // Default 500 ms, accepted range 1 to 999999999 ms.
                Options.IntegerOption delayOption = options.addIntegerOption("delay", "Delay before tooltips are shown: ", 500, 1, 999999999);
                delayOption.setUnits("milliseconds");
                options.addLabel("Note: This applies to all tooltips except sequnce viewer ones which are controled by an advanced preference").setSpanningComponent(true);
                if(Dialogs.showOptionsDialog(options, "Delay", true)) {
                    // Applied only when the dialog is confirmed, and only to the shared tooltip
                    // manager.
                    ToolTipManager.sharedInstance().setInitialDelay(delayOption.getValue());
                }
            }
        });
        chooser.add(new EasterEgg("Geneious PID"){
            @Override
            public void run2() {
                String message;
                try {
                    // If the PID cannot be determined, the exception text is shown in its place.
                    message = "PID is: " + GeneiousUtilities.getPid();
                } catch (GeneiousUtilities.IndeterminatePidException e) {
                    message = "Indeterminate (" + e + ")";
                }
                Dialogs.showMessageDialog(message);
            }
        });
        chooser.add(new EasterEgg("Are we running through LaunchISeekMain?"){
            @Override
            public void run2() {
                Dialogs.showMessageDialog(GeneiousUtilities.isRunningThroughLauncher() ?
                        "Yes we are, and the launcher PID is " + GeneiousUtilities.launcherPid :
                        "No we aren't");
            }
        });
        chooser.add(new EasterEgg("Select document by URN"){
            @Override
            public void run2() {
                // A null result means the dialog was cancelled, so nothing is selected.
                String urnStr = Dialogs.showTextFieldDialog("URN: ", "", "URN of doc to select", null);
                if(urnStr != null) {
                    try {
                        DocumentUtilities.selectDocument(new URN(urnStr));
                    } catch (MalformedURNException e) {
                        // A malformed string is reported through the anticipated-exception dialog.
                        ErrorUtilities.showAnticipatedException("MalformedURNException!", e);
                    }
                }
            }
        });
        chooser.add(new EasterEgg("Set window dimensions"){
            @Override
            public void run2() {
                Options options = new Options(getClass());
                // Defaults are 1280 by 720; the size is set on the window that contains the
                // canvas.
                Options.IntegerOption width = options.addIntegerOption("width", "Width", 1280);
                Options.IntegerOption height = options.addIntegerOption("height", "Height", 720);
                if(Dialogs.showOptionsDialog(options, "Set Dimensions", true)) {
                    SwingUtilities.windowForComponent(manager.canvas)
                            .setSize(new Dimension(width.getValue(), height.getValue()));
                }
            }
        });
        chooser.add(new EasterEgg("Spam Usage Log File") {
            @Override
            public void run2() {
                String extraInfo = "paddingToMakeTheLineApprox500CharsLong-aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaabbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbcccccccccccccccccccccccccccccccccccccccdddddddddddddddddddddddddddddddddddddddddddddddddddddddddeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeffffffffffffffffffffffffffffffffffffffffffffgggggggggggggggggggggggggggggggggggggggggggggggghhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhiiiiiiiiiiiiiiiiiiiiiiiiiiiii";
                Options options = new Options(SequenceViewerEasterEggs.class);

                String sample = "debuggingTakeUpSpaceLogLine=" + extraInfo;
                // the size estimate includes the timestamp and level prefix written before each log line
                String sampleLogLine = "2012-10-05 17:31:26,474 INFO " + sample;
                // The option text reports the estimated bytes per line from the sample length; the
                // count ranges from 1 to 1000000000 with a default of 100.
                Options.IntegerOption lines = options.addIntegerOption("numLogLines", "Number log lines to add to log file. Each is about " + sampleLogLine.length() + " bytes uncompressed", 100, 1, 1000000000);
                if(Dialogs.showOptionsDialog(options, "numLogLines", false)) {
                    for(int i=0; i<lines.getValue(); i++) {
                        UsageTrackingConstants.logUsage(sample);
                        // Pauses 50 ms at i = 0, 10, 20 and so on; for 100 lines that is 10
                        // pauses, about 500 ms, plus the final 500 ms wait.
                        if(i % 10 == 0) {
                            ThreadUtilities.sleep(50);
                        }
                    }
                    ThreadUtilities.sleep(500);
                }
            }
        });
        chooser.add(new EasterEgg("Display anticipated exception dialog") {
            @Override
            public void run2() {
                ErrorUtilities.showAnticipatedException("Congratulations! You have found the Geneious ctrl-click on the status bar easter egg exception.",
                        new Throwable("Surprise!"));
            }
        });
        chooser.add(new EasterEgg("View Environment Variables") {
            @Override
            public void run2() {
                // Map.toString gives "{A=1, B=x:y}"; the replacements turn this into "{A=1", a
                // blank line, then "B=x y}", giving each variable its own paragraph and splitting
                // colon-separated lists.
                Dialogs.showMessageDialog(System.getenv().toString().replace(", ", "\n\n").replace(":", " "), "Environment Variables");
            }
        });

        // Overrides panel creation to put the standard options panel in the centre with an image
        // on the right.
        Options chooseOptions = new Options(getClass()) {
            @Override
            public JPanel createPanel() {
                JPanel superPanel = super.createPanel();
                JPanel easterEggPanel = new JPanel(new BorderLayout());
                easterEggPanel.add(superPanel, BorderLayout.CENTER);
                easterEggPanel.add(new JLabel(new ImageIcon(IconUtilities.getImage("bunny.png"))), BorderLayout.EAST);
                return easterEggPanel;
            }
        };
        chooseOptions.addLabel("Congratulations! You have found the ctrl-click on the status bar easter egg. What do you want to do?");

        //noinspection unchecked
        Options.RadioOption<EasterEgg> chosen = chooseOptions.addRadioOption("action", "", (List)(Object) chooser, (EasterEgg) chooser.get(0), Options.Alignment.VERTICAL_ALIGN);

        chooseOptions.addLabel("<html>For even more easter egg fun, try double clicking on the Geneious logo in the help about box.<br>" +
                "Or try ctrl-clicking on an annotation in the controls on the right and then move the mouse around :-)" +
                "</html>");
        chooseOptions.addLabel("Press Alt+Shift+F5 to view spacing around controls in dialogs");
        // The chosen action runs only when the dialog is confirmed; cancelling does nothing.
        if(Dialogs.showOptionsDialog(chooseOptions, "Easter Egg", true)) {
            chosen.getValue().run2();
        }
    }

    /**
     * Logs at levels 0, 100, 200 and so on, then recurses without a base case until the stack
     * overflows.
     */
    @SuppressWarnings("InfiniteRecursion")
    private void recurseForever(int level) {
        if(level%100==0) {
            Logs.info("infinitelyRecurse level="+level);
        }
        recurseForever(level+1);
    }

    /**
     * The named thread sleeps 5000 ms and then prints a line, leaving the calling thread free.
     */
    private void sleepInBackground() {
        new Thread("sleepFor5InBackgroundThread") {
            @Override
            public void run() {
                ThreadUtilities.sleep(5000);
                GeneralUtilities.println("done sleeping");
            }
        }.start();
    }
}
