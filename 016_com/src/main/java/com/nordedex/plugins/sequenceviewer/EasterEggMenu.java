/*
 * Runs a hidden options dialog of display toggles and deliberate failures for the sequence viewer;
 * the dialog text says it is reached by ctrl-clicking the status bar. showEasterEggMenu rebuilds
 * the choice list on every call, so each label reflects the current flag values, then shows a
 * modal dialog and runs the chosen entry's actionPerformed only if the dialog is confirmed. The
 * toggled flags are read back through the is* getters, while the mouse-location entry instead
 * keeps a Swing Timer in mouseLocationTimer and treats its null or non-null state as hidden or
 * shown.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

public class EasterEggMenu {
    final SequenceViewerController owner;
    /**
     * Set when the mouse-location display is switched on from the menu and set back to null when
     * it is switched off there; the menu label and the toggle both test this reference rather than
     * a boolean.
     */
    Timer mouseLocationTimer = null;
    private boolean fpsShown = false;
    private boolean continuousRepaint = false;
    private boolean debuggingInfo = false;

    boolean bluePill = false;

    /**
     * Each entry is both a radio-button value and its own action: the dialog hands back the
     * selected value, and the caller casts it back to EasterEgg to run it.
     */
    abstract static class EasterEgg extends Options.OptionValue {
        EasterEgg(String name, String label) {
            super(name, label);
        }

        protected EasterEgg(String s) {
            super(s, s);
        }

        public abstract void actionPerformed();
    }

    /**
     * Either FPS toggle counts, so continuous repaint alone also returns true.
     */
    public boolean isFpsOrContinuousRepaint() {
        return this.fpsShown || this.continuousRepaint;
    }

    public boolean isContinuousRepaint() {
        return this.continuousRepaint;
    }

    public boolean isBluePill() {
        return this.bluePill;
    }

    public EasterEggMenu(SequenceViewerController owner) {
        this.owner = owner;
    }

    public boolean isDebuggingInfo() {
        return debuggingInfo;
    }

    public void showEasterEggMenu(MouseEvent event) {
        List<EasterEgg> easterEggOptions = new ArrayList<EasterEgg>();

        // Labels are worked out from the flags at build time and each action only inverts its
        // flag, so the next opening shows the opposite wording.
        easterEggOptions.add(new EasterEgg("blur", "Take the " + (bluePill ? "blue" : "red") + " pill") {
            public void actionPerformed() {
                bluePill = !bluePill;
            }
        });

        easterEggOptions.add(new EasterEgg("fps", (fpsShown ? "Hide" : "Show") + " FPS (frames per second)") {
            public void actionPerformed() {
                fpsShown = !fpsShown;
            }
        });

        // Unlike the plain FPS toggle, this toggle and the debugging one call repaintAll straight
        // away, so the change appears without waiting for another repaint.
        easterEggOptions.add(new EasterEgg("fpsContinuous", (continuousRepaint ? "Hide" : "Show") + " FPS with continuous repaint") {
            public void actionPerformed() {
                continuousRepaint = !continuousRepaint;
                owner.repaintAll();
            }
        });

        easterEggOptions.add(new EasterEgg("debuggingInfo", (debuggingInfo ? "Hide" : "Show") + " debugging info") {
            public void actionPerformed() {
                debuggingInfo = !debuggingInfo;
                owner.repaintAll();
            }
        });

        easterEggOptions.add(new EasterEgg("mouseLocation", (mouseLocationTimer != null ? "Hide" : "Show") + " mouse location") {
            public void actionPerformed() {
                if(mouseLocationTimer != null) {
                    mouseLocationTimer.stop();
                    mouseLocationTimer = null;
                }
                else {
                    // Fires every 50 ms on the Swing event thread and refreshes the status text
                    // with the pointer location, the canvas's screen location and the main frame's
                    // location.
                    mouseLocationTimer = new Timer(50, new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            if(owner.panel.isShowing()) {
                                owner.panel.setStatus("Mouse location: " + SequenceCanvasMouseController.currentMouseLocation() + " CP=" + owner.canvas.getLocationOnScreen() + " ML=" + GuiUtilities.getMainFrame().getLocation());
                            }
                            else {

                                // Stops polling once the panel is off screen, because
                                // getLocationOnScreen throws for a component that is not showing;
                                // the field keeps its reference, so the menu still offers Hide.
                                mouseLocationTimer.stop();
                            }
                        }
                    });
                    mouseLocationTimer.start();
                }
            }
        });

        // The one-argument constructor uses this text as both the option name and its label.
        easterEggOptions.add(new EasterEgg("Crash") {
            public void actionPerformed() {
                throw new IllegalStateException("This is an easter egg crash triggered by ctrl+click on the status bar");
            }
        });

        easterEggOptions.add(new EasterEgg("Hang for 60 seconds") {
            public void actionPerformed() {
                ThreadUtilities.sleep(60000);
            }
        });

        easterEggOptions.add(new EasterEgg("Stack Overflow") {
            public void actionPerformed() {
                // Recurses with no base case until the stack runs out.
                infinitelyRecurse(0);
            }
        });

        easterEggOptions.add(new EasterEgg("Display anticipated exception dialog") {
            public void actionPerformed() {
                ErrorUtilities.displayExceptionMessage("Congratulations! You have found the Geneious ctrl-click on the status bar easter egg exception.", new Throwable("Surprise!"));
            }
        });

        // Overrides createPanel to put the generated option controls in the centre and an image on
        // the east side.
        Options options = new Options(getClass()) {
            public JPanel createPanel() {
                JPanel panel = super.createPanel();
                JPanel both = new JPanel(new BorderLayout());
                both.add(panel, BorderLayout.CENTER);
                both.add(new JLabel(new ImageIcon(IconUtilities.getImage("bunny.png"))), BorderLayout.EAST);
                return both;
            }
        };
        options.addLabel("Congratulations! You have found the ctrl-click on the status bar easter egg. What do you want to do?");
        // The EasterEgg objects themselves are the radio values, with the first entry, the pill
        // toggle, preselected.
        final Options.RadioOption easterEggChoices = options.addRadioOption("action", "", easterEggOptions, easterEggOptions.get(0), Options.Alignment.VERTICAL_ALIGN);
        options.addLabel("For even more easter egg fun, try ctrl-clicking on an annotation in the controls on the right and then move the mouse around :-)");
        // A cancelled dialog runs nothing.
        if(Dialogs.showOptionsDialog(options, "Easter Egg", true)) {
            ((EasterEgg) easterEggChoices.getValue()).actionPerformed();
        }
    }

    /**
     * Logs every 100th depth (0, 100, 200 and so on), so the log shows roughly how deep the stack
     * got before it overflowed.
     */
    private void infinitelyRecurse(int level) {
        if(level % 100 == 0) {
            Logs.temp("infinitelyRecurse level=" + level);
        }

        infinitelyRecurse(level + 1);
    }
}
