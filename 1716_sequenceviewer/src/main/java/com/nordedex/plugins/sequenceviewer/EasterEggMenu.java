/*
 * Builds a modal dialog of hidden test and debug actions for a sequence viewer and runs the one
 * the user picks. Each action is an anonymous EasterEgg whose run2 either flips a flag or does a
 * test action such as crashing, hanging or restarting. Labels are computed from the current flags
 * when the menu is built, so each toggle reads "Show" or "Hide" to match its state. The viewer
 * reads the flags back through the is* getters when it paints. The chosen action runs on the
 * thread that called showEasterEggMenu, after the dialog is confirmed.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.ExceptionReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.ProcessUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import unnamed.DebugLog;

public class EasterEggMenu {
    /**
     * Viewer whose images, content panel, painter and sequences the actions read and change.
     */
    final SequenceViewer viewer;
    
    /**
     * Non-null exactly while the mouse-location readout is running; its null state also picks the
     * "Show" or "Hide" label for that action.
     */
    Timer mouseLocationTimer = null;
    private boolean fpsShown = false;
    private boolean fpsContinuous = false;

    /**
     * Static, so it is shared by every EasterEggMenu instance rather than kept per viewer.
     */
    private static boolean debuggingInfo = false;

    boolean bluePill = false;

    /**
     * Option value that carries an action; the dialog's radio option holds these, and the selected
     * one's run2 is called.
     */
    abstract static class EasterEgg extends Options.OptionValue {
        EasterEgg(String name, String label) {
            super(name, label);
        }

        /**
         * Uses the name as the visible label too.
         */
        protected EasterEgg(String name) {
            super(name, name);
        }

        public abstract void run2();
    }

    public boolean isFpsShown() {
        // Continuous mode also counts as shown, so turning on either toggle makes this true.
        return fpsShown || fpsContinuous;
    }

    public boolean isFpsContinuous() {
        return fpsContinuous;
    }

    public boolean isBluePill() {
        return bluePill;
    }

    public EasterEggMenu(SequenceViewer viewer) {
        this.viewer = viewer;
    }

    public boolean isDebuggingInfo() {
        return debuggingInfo;
    }

    /**
     * The list order is the order shown in the dialog, and the first entry becomes the default
     * selection.
     */
    public void showEasterEggMenu(MouseEvent e) {
        List<Options.OptionValue> values = new ArrayList<Options.OptionValue>();

        values.add(new EasterEgg("blur", "Take the " + (bluePill ? "blue" : "red") + " pill") {
            public void run2() {
                bluePill = !bluePill;
                // Cached images are invalidated before the immediate repaint so the new pill
                // setting is drawn rather than old images reused.
                viewer.invalidateImages();
                viewer.repaintNow();
            }
        });

        values.add(new EasterEgg("fps", (fpsShown ? "Hide" : "Show") + " FPS (frames per second)") {
                public void run2() {
                    fpsShown = !fpsShown;
                }
            });

        values.add(new EasterEgg("fpsContinuous", (fpsContinuous ? "Hide" : "Show") + " FPS with continuous repaint") {
                public void run2() {
                    fpsContinuous = !fpsContinuous;
                    viewer.repaintViewer();
                }
            });

        values.add(new EasterEgg("debuggingInfo", (debuggingInfo ? "Hide" : "Show") + " debugging info") {
                public void run2() {
                    debuggingInfo = !debuggingInfo;
                    viewer.repaintViewer();
                }
            });

        // Starting this shows a label that polls the mouse position; choosing it again stops
        // polling and removes the label.
        values.add(new EasterEgg("mouseLocation", (mouseLocationTimer != null ? "Hide" : "Show") + " mouse location") {
                public void run2() {
                    if(mouseLocationTimer == null) {
                        final javax.swing.JLabel label = new javax.swing.JLabel("");
                        class TimerTick implements ActionListener {
                            public void actionPerformed(ActionEvent e) {
                                // The label is added to the top of the content panel on the first
                                // tick, and validate lays it out so it appears.
                                if(label.getParent() == null) {
                                    viewer.getContentPanel().add(label, BorderLayout.NORTH);
                                    viewer.getContentPanel().validate();
                                }
                                try {
                                    // getMousePosition returns null when the pointer is not over
                                    // the panel.
                                    Point point = viewer.getContentPanel().getMousePosition();
                                    if(point == null) {
                                        label.setText("Outside library");
                                    } else {
                                        // A negative view index means no base lies under x, so the
                                        // char index lookup is skipped for it.
                                        int baseIndex = viewer.getSequencePainter().convertXToViewIndex(point.x, true);
                                        if(baseIndex <= -1) {
                                            label.setText("Base index: " + baseIndex + ", y: " + point.y);
                                        } else {
                                            int charIndex = viewer.sequences.toCharIndex(baseIndex);
                                            label.setText("Base index: " + baseIndex + ", char index: " + charIndex + ", y: " + point.y);
                                        }
                                    }
                                } catch(Exception ex) {
                                    // Any exception during the position conversion shows this
                                    // fixed text instead of ending the tick.
                                    label.setText("Under GenBank");
                                }
                            }
                        }
                        // Fires every 100 ms; a Swing Timer calls its listener on the event
                        // dispatch thread, so label changes happen there.
                        mouseLocationTimer = new Timer(100, new TimerTick());
                        mouseLocationTimer.start();
                    } else {
                        mouseLocationTimer.stop();
                        mouseLocationTimer = null;
                        // The label is found again by scanning the panel for the first JLabel
                        // whose text starts with "Base index".
                        for(Component component : viewer.getContentPanel().getComponents()) {
                            if(component instanceof javax.swing.JLabel && ((javax.swing.JLabel)component).getText().startsWith("Base index")) {
                                viewer.getContentPanel().remove(component);
                                viewer.getContentPanel().validate();
                                break;
                            }
                        }
                    }
                }
            });

        values.add(new EasterEgg("Crash") {
                public void run2() {
                    // Thrown on the thread that ran the dialog, so it goes to whatever handles
                    // exceptions there.
                    throw new IllegalStateException("This is an easter egg crash triggered by ctrl+click on the status bar");
                }
            });
        values.add(new EasterEgg("Hang for 60 seconds") {
                public void run2() {
                    // Blocks the calling thread for 60,000 ms.
                    ThreadUtilities.sleep(60 * 1000);
                }
            });
        values.add(new EasterEgg("Stack Overflow") {
                public void run2() {
                    infinitelyRecurse(0);
                }
            });
        values.add(new EasterEgg("Sleep 5 seconds in background thread") {
                public void run2() {
                    sleepInBackground();
                }
            });
        values.add(new EasterEgg("Restart Geneious (Warning: doesn't shutdown cleanly)") {
                public void run2() {
                    // The restart is prepared before the JVM exits.
                    ProcessUtilities.prepareRestart();
                    //noinspection CallToSystemExit
                    System.exit(0);
                }
            });
        values.add(new EasterEgg("Geneious PID plz on unix") {
                public void run2() {
                    // Windows gets a message, Linux and macOS get the process id, and any other
                    // system gets nothing.
                    if(SystemUtilities.isWindows()) {
                        Dialogs.showMessageDialog("This is windows. Not currently implemented for windows.");
                    } else if(SystemUtilities.isLinux() || SystemUtilities.isMac()) {
                        Dialogs.showMessageDialog("PID is: " + ProcessUtilities.getPid());
                    }
                }
            });
        values.add(new EasterEgg("Display anticipated exception dialog") {
                public void run2() {
                    ExceptionReporter.reportAnticipated("Congratulations! You have found the Geneious " +
                            "ctrl-click on the status bar easter egg exception.", new Throwable("Surprise!"));
                }
            });

        Options options = new Options(getClass()) {
            @Override
            public JPanel createPanel() {
                JPanel optionsPanel = super.createPanel();
                JPanel panelWithBunny = new JPanel(new BorderLayout());
                panelWithBunny.add(optionsPanel, BorderLayout.CENTER);
                panelWithBunny.add(new JLabel(new ImageIcon(IconUtilities.getImage("bunny.png"))), BorderLayout.EAST);
                return panelWithBunny;
            }
        };
        options.addLabel("Congratulations! You have found the ctrl-click on the status bar easter egg. What do you want to do?");
        // Vertical radio group over the actions, defaulting to the pill toggle.
        Options.RadioOption actionOption = options.addRadioOption("action", "", values, values.get(0), Options.Alignment.VERTICAL_ALIGN);
        options.addLabel("For even more easter egg fun, try ctrl-clicking on an annotation in the " +
                "controls on the right and then move the mouse around :-)");

        if (Dialogs.showOptionsDialog(options, "Easter Egg", true)) {
            ((EasterEgg)actionOption.getValue()).run2();
        }
    }

    /**
     * Has no base case, so it recurses until the stack overflows; it logs on levels 0, 100, 200
     * and so on.
     */
    private void infinitelyRecurse(int level) {
        if(level % 100 == 0) {
            DebugLog.log("infinitelyRecurse level=" + level);
        }

        infinitelyRecurse(level + 1);
    }

    private void sleepInBackground() {
        // The caller returns at once while this named thread sleeps 5,000 ms and then prints.
        new Thread("sleepFor5InBackgroundThread") {
            public void run() {
                ThreadUtilities.sleep(5 * 1000);
                GeneralUtilities.println("done sleeping");
            }
        }.start();
    }
}
