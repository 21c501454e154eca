/*
 * Builds and runs a hidden menu of developer actions for the sequence viewer. showEasterEggs
 * collects anonymous EasterEgg subclasses into a radio-button options dialog, and when the user
 * confirms it calls perform on the chosen entry. Toggle entries flip instance flags (or the static
 * debuggingInfo flag), which the viewer reads back through the isXxx getters; several then ask the
 * manager to repaint so the change shows. Other entries deliberately crash, hang, exhaust memory
 * or stack, or open small dialogs that read or change application, Swing or JVM state.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.GeneiousUtilities;
import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.common.talkback.geneious.GeneiousTalkback;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.HeapDumper;
import com.nordedex.utilities.NamedTimer;
import com.nordedex.utilities.TempFiles;

import java.awt.BorderLayout;
import java.awt.Dimension;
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
import javax.swing.UIManager;

import jebl.util.ProgressListener;

import org.apache.log4j.Logger;

import sun.misc.Unsafe;

/**
 * Utility methods for easter eggs for the sequence viewer.  Click on the status bar while holding ctrl to access them.
 *
 */
public class SequenceViewerEasterEggs {
    /**
     * Every line written by the log-spamming entry goes through this logger.
     */
    private static final Logger logger = UsageTrackingConstants.getLogger();
    /**
     * Supplies the canvas repaint, the canvas component for window lookup, and the sequence loader
     * used for progress dialogs.
     */
    final SequenceViewerManager manager;
    /**
     * Doubles as the on/off state of the mouse-location entry: non-null means the timer is
     * running.
     */
    Timer mouseLocationTimer = null;
    private boolean fpsShown = false;
    private boolean continuousRepaint = false;
    /**
     * Static, so one toggle affects every instance in the JVM, unlike the per-instance flags
     * above.
     */
    private static boolean debuggingInfo = false;

    private boolean blurred = false;

    /**
     * Extends OptionValue so each action can be offered directly as a radio choice; name is the
     * stored value and label is the text shown.
     */
    abstract static class EasterEgg extends Options.OptionValue {
        EasterEgg(String name, String label) {
            super(name,label);
        }
        /**
         * Uses the label as both name and label, for entries whose visible text is also a unique
         * key.
         */
        protected EasterEgg(String label) {
            super(label, label);
        }

        public abstract void perform();
    }

    public boolean isFpsEnabled() {
        // Continuous repaint also turns the FPS display on, so it reports true when either flag is
        // set.
        return fpsShown || continuousRepaint;
    }

    public boolean isContinuousRepaintEnabled() {
        return continuousRepaint;
    }

    public boolean isBlurred() {
        return blurred;
    }

    public SequenceViewerEasterEggs(SequenceViewerManager manager) {
        this.manager = manager;
    }

    public static boolean isD3dAllowed() {
        // True unless the system property is exactly "false"; an unset property gives null, which
        // is not equal, so it also allows.
        return !"false".equals(System.getProperty("sun.java2d.d3d"));
    }

    public boolean isDebuggingInfoEnabled() {
        return debuggingInfo;
    }

    /**
     * Rebuilds the whole menu on each call, so toggle labels reflect the current flags; the chosen
     * action runs synchronously on the calling thread after the dialog closes.
     */
    public void showEasterEggs(MouseEvent event) {
        java.util.List<Options.OptionValue> list = new ArrayList<Options.OptionValue>();

        list.add(new EasterEgg("Crash") {
            @Override
            public void perform() {
                throw new IllegalStateException("This is an easter egg crash triggered by ctrl+click on the status bar");
            }
        });

        // The label shows what the next perform will do, because it is fixed from the flag when
        // the menu is built.
        list.add(new EasterEgg("blur", "Take the " + (blurred ? "blue" : "red") + " pill") {
            @Override
            public void perform() {
                blurred = !blurred;
            }
        });

        list.add(new EasterEgg("fps", (fpsShown ? "Hide" : "Show") + " FPS (frames per second)") {
            @Override
            public void perform() {
                // No repaint here, so the FPS change appears on the canvas's next ordinary
                // repaint.
                fpsShown = !fpsShown;
            }
        });

        list.add(new EasterEgg("fpsContinuous", (continuousRepaint ? "Hide" : "Show") + " FPS with continuous repaint") {
            @Override
            public void perform() {
                continuousRepaint = !continuousRepaint;
                // Repaint at once so the continuous-repaint change takes effect without waiting
                // for other UI activity.
                manager.repaintCanvas();
            }
        });

        list.add(new EasterEgg("debuggingInfo", (debuggingInfo ? "Hide" : "Show") + " debugging info") {
            @Override
            public void perform() {
                debuggingInfo = !debuggingInfo;
                manager.repaintCanvas();
            }
        });

        list.add(new EasterEgg("Save heap dump") {
            @Override
            public void perform() {
                File file = TempFiles.get("heapDump.hprof");
                try {
                    // The reported size comes from file.length() after the dump has been written.
                    HeapDumper.dumpHeap(file, true);
                    Dialogs.showMessageDialog("Created heap dump file: " + file + " size=" + StringUtilities.commaFormat(file.length()) + " bytes");
                } catch (IOException e) {
                    Dialogs.showMessageDialog("Failed to create heap dump at " + file + ": "+e.getMessage());
                }
            }
        });

        list.add(new EasterEgg("VM Crash") {
            @Override
            public void perform() {
                DebugLog.error("Going to crash VM now...");
                try {
                    // theUnsafe is a private static field, so it is made accessible and read with
                    // a null instance.
                    Field field = Unsafe.class.getDeclaredField("theUnsafe");
                    field.setAccessible(true);
                    Unsafe u = (Unsafe) field.get(null);
                    // Writing to address zero faults in native code and ends the process; only
                    // reflective failures reach the catch and are shown.
                    u.putAddress(0, 0);
                } catch (Exception e) {
                    DebugLog.error("Failed to crash VM: " + e.getMessage());
                    Dialogs.showMessageDialog("Failed to crash VM: " + e.getMessage());
                }
            }
        });

        list.add(new EasterEgg("mouseLocation", (mouseLocationTimer != null ? "Hide" : "Show") + " mouse location") {
            @Override
            public void perform() {
                // A second selection stops and clears the running timer, so the label flips back
                // to "Show".
                if (mouseLocationTimer != null) {
                    mouseLocationTimer.stop();
                    mouseLocationTimer = null;
                } else {
                    // Fires every 50 ms, about 20 ticks a second, until stopped.
                    mouseLocationTimer = new NamedTimer("SequenceViewerMouseLocationTimer", 50, new MouseLocationLogger(this));
                    mouseLocationTimer.start();
                }
            }
        });

        list.add(new EasterEgg("Crash with tell user message") {
            @Override
            public void perform() {
                // Same as the plain crash except for the "tellUser:" prefix on the message.
                throw new IllegalStateException("tellUser:This is an easter egg crash triggered by ctrl+click on the status bar");
            }
        });

        list.add(new EasterEgg("Crash with custom data") {
            @Override
            public void perform() {
                JTextField customData = new GTextField();
                // Cancelling the input dialog returns without creating a report.
                if (!Dialogs.showInputDialog("What data do you want to send?", "Enter Custom Data", null, new JComponent[]{customData})) {
                    return;
                }
                com.nordedex.geneious.common.talkback.shared.TalkbackReport data = GeneiousTalkback.instance.createReport(
                        customData.getText(), "CustomErrorTest", null, null
                );
                // The report is built here on the calling thread, then handed to a separately
                // started thread.
                new EasterEggCrashThread(this, data).start();
            }
        });

        list.add(new EasterEgg("Allocate too much memory (cause OOME)") {
            @Override
            public void perform() {
                List<Object[]> list = new ArrayList<Object[]>();
                // Never exits normally; each request is for an array of Integer.MAX_VALUE
                // references, and the loop ends only when an OutOfMemoryError propagates.
                while (true) {
                    list.add(new Object[Integer.MAX_VALUE]);
                }
            }
        });

        list.add(new EasterEgg("Show big html dialog") {
            @Override
            public void perform() {
                StringBuilder builder = new StringBuilder();
                builder.append("<html>");
                // One HTML string of 100000 lines, joined with br tags, is built in memory before
                // the dialog is shown.
                final int totalNumLines = 100000;
                for(int i = 0; i < totalNumLines; i++) {
                    builder.append("line ").append(StringUtilities.commaFormat(i)).append(" of ").append(StringUtilities.commaFormat(totalNumLines)).append(" lines in total<br>");
                }
                builder.append("</html>");
                Dialogs.showMessageDialog(builder.toString());
            }
        });

        list.add(new EasterEgg("Hang for 60 seconds") {
            @Override
            public void perform() {
                // Blocks whichever thread called perform for 60000 ms.
                ThreadUtilities.sleep(60000);
            }
        });

        list.add(new EasterEgg("Stack Overflow") {
            @Override
            public void perform() {
                // Starts the unbounded recursion that ends only with a StackOverflowError.
                recurse(0);
            }
        });

        list.add(new EasterEgg("Sleep 5 seconds in background thread") {
            @Override
            public void perform() {
                // Returns at once; the sleep happens on a separate thread.
                sleepInBackground();
            }
        });

        list.add(new EasterEgg("Do stuff for 5 seconds via delay dialog") {
            @Override
            public void perform() {
                // 50 blocks of 100 ms give about 5 seconds of work; if setProgress returns true
                // the lambda returns null early.
                manager.sequenceLoader.runWithProgress("Doing stuff", true, true, (ProgressListener progressListener) -> {
                    int numBlocks = 50;
                    for (int i = 0; i < numBlocks; i++) {
                        if(progressListener.setProgress(i, numBlocks)) {
                            return null;
                        }
                        ThreadUtilities.sleep(100);
                    }
                    return null;
                });
            }
        });

        list.add(new EasterEgg("Restart Geneious") {
            @Override
            public void perform() {
                GeneiousUtilities.restart();
            }
        });

        list.add(new EasterEgg("Change Tool Tip Delay") {
            @Override
            public void perform() {
                Options options = new Options(this.getClass());
                // Default 500 ms, accepted range 1 to 999999999.
                Options.IntegerOption delayOption = options.addIntegerOption("delay", "Delay before tooltips are shown: ", 500, 1, 999999999);
                delayOption.setUnits("milliseconds");
                options.addLabel("Note: This applies to all tooltips except sequnce viewer ones which are controled by an advanced preference").setSpanningComponent(true);
                if(Dialogs.showOptionsDialog(options, "Delay", true)) {
                    // Applied only when the dialog is confirmed, and to the shared ToolTipManager,
                    // so it changes every Swing tooltip in the process.
                    ToolTipManager.sharedInstance().setInitialDelay((Integer) delayOption.getValue());
                }
            }
        });

        list.add(new EasterEgg("Geneious PID") {
            @Override
            public void perform() {
                String pidString;
                try {
                    // getPid can throw IndeterminatePidException, in which case the exception's
                    // text is shown instead of a number.
                    pidString = "PID is: " + GeneiousUtilities.getPid();
                } catch (GeneiousUtilities.IndeterminatePidException e) {
                    pidString = "Indeterminate (" + e + ")";
                }
                Dialogs.showMessageDialog(pidString);
            }
        });

        list.add(new EasterEgg("Are we running through LaunchISeekMain?") {
            @Override
            public void perform() {
                // launcherPid is read only after isRunningThroughLauncher has returned true.
                Dialogs.showMessageDialog(GeneiousUtilities.isRunningThroughLauncher() ? "Yes we are, and the launcher PID is " + GeneiousUtilities.launcherPid : "No we aren't");
            }
        });

        list.add(new EasterEgg("Select document by URN") {
            @Override
            public void perform() {
                String urnString = Dialogs.showTextFieldDialog("URN: ", "", "URN of doc to select", null);
                // A null result from the text-field dialog skips selection entirely.
                if(urnString != null) {
                    try {
                        DocumentUtilities.selectDocument(new URN(urnString));
                    } catch (MalformedURNException e) {
                        // A malformed string is reported through the anticipated-exception handler
                        // rather than escaping as a crash.
                        ErrorUtilities.handleAnticipatedException("MalformedURNException!", e);
                    }
                }
            }
        });

        list.add(new EasterEgg("Set window dimensions") {
            @Override
            public void perform() {
                Options options = new Options(this.getClass());
                Options.IntegerOption widthOption = options.addIntegerOption("width", "Width", 1280);
                Options.IntegerOption heightOption = options.addIntegerOption("height", "Height", 720);

                if(Dialogs.showOptionsDialog(options, "Set Dimensions", true)) {
                    // Resizes the window that contains the canvas, not the canvas itself; defaults
                    // are 1280 by 720.
                    SwingUtilities.windowForComponent(manager.canvas).setSize(new Dimension(widthOption.getValue(), heightOption.getValue()));
                }
            }
        });

                list.add(new EasterEgg("Spam Usage Log File") {
            @Override
            public void perform() {
                Options options = new Options(SequenceViewerEasterEggs.class);
                final String logLine = "debuggingTakeUpSpaceLogLine=" + "paddingToMakeTheLineApprox500CharsLong-aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaabbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbcccccccccccccccccccccccccccccccccccccccdddddddddddddddddddddddddddddddddddddddddddddddddddddddddeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeffffffffffffffffffffffffffffffffffffffffffffgggggggggggggggggggggggggggggggggggggggggggggggghhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhiiiiiiiiiiiiiiiiiiiiiiiiiiiii";
                // Estimates one log line as the length of a sample timestamp-and-level prefix plus
                // the payload, for the figure quoted in the option label.
                final int approxLineLength = "2012-10-05 17:31:26,474 INFO ".length()+logLine.length();
                Options.IntegerOption piOption = options.addIntegerOption("numLogLines", "Number log lines to add to log file. Each is about " + approxLineLength + " bytes uncompressed", 100, 1, 1000000000);
                if(Dialogs.showOptionsDialog(options, "numLogLines", false)) {
                    // With the default 100 lines, the sleep below runs at i = 0, 10, ... 90, i.e.
                    // 10 pauses totalling 500 ms.
                    for (int i = 0; i < piOption.getValue(); i++) {
                        logger.info(logLine);
                        // pause briefly every 10 lines
                        if(i % 10 == 0) {
                            ThreadUtilities.sleep(50);
                        }
                    }
                    // A final half-second wait after the last line.
                    ThreadUtilities.sleep(500);
                }
            }
        });

        list.add(new EasterEgg("Display anticipated exception dialog") {
            @Override
            public void perform() {
                ErrorUtilities.handleAnticipatedException("Congratulations! You have found the Geneious ctrl-click on the status bar easter egg exception.", new Throwable("Surprise!"));
            }
        });

        list.add(new EasterEgg("Change look and feel") {
            @Override
            public void perform() {
                Options options = new Options(SequenceViewerEasterEggs.class);
                java.util.List<Options.OptionValue> lookAndFeels = new ArrayList<Options.OptionValue>();
                Options.OptionValue selectedLookAndFeel = null;
                for(UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                    // The Motif look and feel is never offered.
                    if(info.getClassName().equals("com.sun.java.swing.plaf.motif.MotifLookAndFeel")) {
                        continue;
                    }
                    Options.OptionValue lookAndFeel = new Options.OptionValue(info.getClassName(), info.getName());
                    lookAndFeels.add(lookAndFeel);
                    // Preselects the entry whose class matches the active look and feel; if none
                    // matches, the first entry is used below.
                    if (UIManager.getLookAndFeel().getClass().getName().equals(info.getClassName())) {
                        selectedLookAndFeel = lookAndFeel;
                    }
                }
                // An empty list would leave the radio option with nothing to select, so the dialog
                // is skipped.
                if(lookAndFeels.isEmpty()) {
                    Dialogs.showMessageDialog("Could not get installed look and feels.  Sorry :(");
                    return;
                }
                if(selectedLookAndFeel == null) {
                    selectedLookAndFeel = lookAndFeels.get(0);
                }
                Options.RadioOption<Options.OptionValue> lookAndFeelOption = options.addRadioOption("lookandfeel", "Look and Feel:", lookAndFeels, selectedLookAndFeel, Options.Alignment.VERTICAL_ALIGN);
                if(Dialogs.showOptionsDialog(options, "Choose Look and Feel", false)) {
                    // The OptionValue name holds the look-and-feel class name; a non-null return
                    // is an error message to display.
                    String error = GuiUtils.setLookAndFeel(lookAndFeelOption.getValue().getName(), true);
                    if(error != null) {
                        Dialogs.showMessageDialog("<html>Failed to change look and feel.  Sorry :(<br><br><strong><u>Reason</u></strong>: " + error + "<br></html>");
                    }
                }
            }
        });

        list.add(new EasterEgg("View Environment Variables") {

            @Override
            public void perform() {
                // Turns the map's toString into one entry per paragraph and splits colon-separated
                // values, e.g. "{PATH=/a:/b, HOME=/h}" becomes "{PATH=/a /b", a blank line, then
                // "HOME=/h}".
                Dialogs.showMessageDialog(System.getenv().toString().replace(", ", "\n\n").replace(":" , " "), "Environment Variables");
            }

        });

        // Wraps the standard options panel in a BorderLayout holder so an image sits to the east
        // of the choices.
        Options options = new Options(this.getClass()) {
            @Override
            public JPanel createPanel() {
                JPanel panel = super.createPanel();
                JPanel holder = new JPanel(new BorderLayout());
                holder.add(panel, BorderLayout.CENTER);
                holder.add(new JLabel(new ImageIcon(IconUtilities.getImage("bunny.png"))), BorderLayout.EAST);
                return holder;
            }
        };
        options.addLabel("Congratulations! You have found the ctrl-click on the status bar easter egg. What do you want to do?");
        // Defaults to the first entry added, the plain crash.
        Options.RadioOption<Options.OptionValue> o = options.addRadioOption("action", "", list, list.get(0), Options.Alignment.VERTICAL_ALIGN);
        options.addLabel("For even more easter egg fun, try ctrl-clicking on an annotation in the controls on the right and then move the mouse around :-)");
        options.addLabel("Press Alt+Shift+F5 to view spacing around controls in dialogs");
        // The cast holds because every entry added to the list is an EasterEgg; nothing runs when
        // the dialog is cancelled.
        if(Dialogs.showOptionsDialog(options, "Easter Egg", true)) {
            ((EasterEgg) o.getValue()).perform();
        }
    }
    
    /**
     * Never returns; it logs every 100 levels (0, 100, 200, ...) so the depth reached before the
     * StackOverflowError appears in the debug log.
     */
    private void recurse(int level) {
        if (level % 100 == 0) {
            DebugLog.info("infinitelyRecurse level=" + level);
        }
        recurse(level + 1);
    }

    /**
     * Starts a named thread that sleeps 5000 ms and then prints, leaving the caller free.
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
