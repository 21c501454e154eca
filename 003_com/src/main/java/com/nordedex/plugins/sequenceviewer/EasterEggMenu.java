/*
 * Builds a modal options dialog of hidden debugging and demo actions for a sequence viewer. Each
 * call makes a fresh list of EasterEgg values whose labels reflect the current toggle state, shows
 * them as a vertical radio group, and runs the chosen action only if the dialog is confirmed. The
 * toggles flip fields that the viewer reads back through the isFpsShown, isContinuousRepaint and
 * isBluePill getters; the continuous repaint toggle also tells the viewer to update its repaint
 * mode straight away. Other actions deliberately throw, block, overflow the stack or show an error
 * dialog.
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

/**
 * The 'Easter Egg' menu is displayed when the user ctrl-clicks on the status bar
 */
public class EasterEggMenu {
    final SequenceViewer2 sequenceViewer;
    /**
     * Non-null while the mouse-location readout has been turned on, which is what makes the menu
     * item read "Hide".
     */
    Timer mouseLocationTimer = null;

    private boolean fpsShown = false;
    private boolean continuousRepaint = false;
    boolean bluePill = false;

    /**
     * Continuous repaint implies FPS display, so this is true if either flag is set.
     */
    public boolean isFpsShown() {
        return fpsShown || continuousRepaint;
    }

    public boolean isContinuousRepaint() {
        return continuousRepaint;
    }

    public boolean isBluePill() {
        return bluePill;
    }

    public EasterEggMenu(SequenceViewer2 sequenceViewer) {
        this.sequenceViewer = sequenceViewer;
    }

    /**
     * Labels are built here, not cached, so that each "Show"/"Hide" text matches the state at the
     * moment the menu opens.
     */
    public void showEasterEggMenu(MouseEvent e) {
        List<EasterEgg> list = new ArrayList<EasterEgg>();
        list.add(new EasterEgg("blur", "Take the " + (bluePill ? "blue" : "red") +" pill") {
            @Override
            public void actionPerformed() {
                bluePill = !bluePill;
            }
        });

        list.add(new EasterEgg("fps", (fpsShown ? "Hide" : "Show") + " FPS (frames per second)") {
            @Override
            public void actionPerformed() {
                fpsShown = !fpsShown;
            }
        });
        list.add(new EasterEgg("fpsContinuous", (continuousRepaint ? "Hide" : "Show") + " FPS with continuous repaint") {
            @Override
            public void actionPerformed() {
                continuousRepaint = !continuousRepaint;
                // The viewer has to re-read the flag at once, so that switching repaint mode takes
                // effect without waiting for another event.
                sequenceViewer.updateRepaintMode();
            }
        });

        list.add(new EasterEgg("mouseLocation", (mouseLocationTimer != null ? "Hide" : "Show") + " mouse location") {
            @Override
            public void actionPerformed() {
                if(mouseLocationTimer != null) {
                    mouseLocationTimer.stop();
                    mouseLocationTimer = null;
                } else {
                    mouseLocationTimer = new Timer(50, new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            // The timer stops itself once the panel is no longer showing, but the
                            // field keeps its reference, so choosing the item again clears it
                            // rather than starting a new readout.
                            if(!sequenceViewer.viewerPanel.isShowing()) {
                                mouseLocationTimer.stop();
                            } else {
                                // Refreshes the status bar every 50 ms with the mouse's screen
                                // position, the sequence panel's screen location and the main
                                // frame's location.
                                sequenceViewer.viewerPanel.setStatus("Mouse location: " + SequenceMouseHandler.getMouseScreenLocation() + " CP=" +sequenceViewer.sequencePanel.getLocationOnScreen() + " ML=" + GuiUtilities.getMainFrame().getLocation());
                            }
                        }
                    });
                    mouseLocationTimer.start();
                }

            }
        });

        list.add(new EasterEgg("Crash") {
            @Override
            public void actionPerformed() {
                // Thrown from actionPerformed, so it reaches whatever thread opened the menu.
                throw new IllegalStateException("This is an easter egg crash triggered by ctrl+click on the status bar");
            }
        });

        list.add(new EasterEgg("Hang for 60 seconds") {
            @Override
            public void actionPerformed() {
                // Blocks the calling thread for 60000 ms, which is 60 seconds.
                ThreadUtilities.sleep(60000);
            }
        });

        list.add(new EasterEgg("Stack Overflow") {
            @Override
            public void actionPerformed() {
                infinitelyRecurse(0);
            }
        });

        list.add(new EasterEgg("Display anticipated exception dialog") {
            @Override
            public void actionPerformed() {
                ErrorUtilities.displayExceptionMessage("Congratulations! You have found the Geneious ctrl-click on the status bar easter egg exception.", new Throwable("Surprise!"));
            }
        });

        // Overrides the panel so that the standard options layout sits in the centre with an image
        // placed to its right.
        final Options options = new Options(getClass()) {
            @Override
            public JPanel createPanel() {
                JPanel panel = super.createPanel();
                JPanel rtn = new JPanel(new BorderLayout());
                rtn.add(panel, BorderLayout.CENTER);
                rtn.add(new JLabel(new ImageIcon(IconUtilities.getImage("bunny.png"))), BorderLayout.EAST);
                return rtn;
            }
        };
        options.addLabel("Congratulations! You have found the ctrl-click on the status bar easter egg. What do you want to do?");
        // Defaults to the first item, the pill toggle; every value in the list is an EasterEgg,
        // which makes the cast below valid.
        final Options.RadioOption radioOption = options.addRadioOption("action", "", list, list.get(0), Options.Alignment.VERTICAL_ALIGN);
        options.addLabel("For even more easter egg fun, try ctrl-clicking on an annotation in the controls on the right and then move the mouse around :-)");
        if(Dialogs.showOptionsDialog(options, "Easter Egg", true)) {
            ((EasterEgg)radioOption.getValue()).actionPerformed();
        }
    }

    /**
     * Recurses with no base case until the stack overflows, logging once every 100 levels (0, 100,
     * 200 and so on).
     */
    private void infinitelyRecurse(int i) {
        if(i % 100 == 0) {
            Logs.temp("infinitelyRecurse level=" + i);
        }
        infinitelyRecurse(i+1);
    }

    /**
     * Radio-option value that carries its own action; the one-argument constructor uses the same
     * text for both label and description.
     */
    static abstract class EasterEgg extends Options.OptionValue {

        EasterEgg(String label, String description) {
            super(label, description);
        }

        protected EasterEgg(String label) {
            super(label, label);
        }

        public abstract void actionPerformed();
    }
}
