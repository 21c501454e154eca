/*
 * Menu and shortcut action that moves the viewer to the next or previous consensus site of the
 * kind picked in the consensus options. The two constructor flags give four variants, each with
 * its own name, shortcut and menu placement. Only the forward variant that includes reads appears
 * in the Edit menu.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class GoToNextAgreement extends GeneiousAction {
    private SequenceViewer2 manager;
    private final boolean isGoToPrevious;
    private final boolean ignoreReads;
    /**
     * On Mac the consensus-only variant adds Ctrl+Alt to the shortcut. Elsewhere it adds Alt
     * alone.
     */
    private static final int IGNORE_READ_MASK = SystemUtilities.isMac() ? InputEvent.CTRL_MASK | InputEvent.ALT_MASK : InputEvent.ALT_MASK;

    public GoToNextAgreement(SequenceViewer2 viewer, boolean isGoToPrevious, boolean ignoreReads) {
        super(getActionOptions(isGoToPrevious, ignoreReads));
        manager = viewer;
        this.isGoToPrevious = isGoToPrevious;
        this.ignoreReads = ignoreReads;
    }

    public static GeneiousActionOptions getActionOptions(boolean isPrevious, boolean ignoreReads) {
        String goToName = isPrevious ? "Previous" : "Next";
        // The shortcut is always the menu key plus D, with Shift added for previous and the
        // ignore-reads modifier added for consensus only. For example, on a non-Mac system
        // "previous in consensus" becomes menu key + Shift + Alt + D.
        return new GeneiousActionOptions("Go to " + goToName + " Disagreement" + (ignoreReads ? " in Consensus" : ""),
                "Go to " + goToName + " agreement, disagreement, ambiguity, gap, transition or transversion depending on the option type selected in the consensus options." + (ignoreReads ? " Only results in the consensus or reference sequence are selected" : ""))
                .setMainMenuLocation(isPrevious || ignoreReads ? GeneiousActionOptions.MainMenu.NotPresent : GeneiousActionOptions.MainMenu.Edit)
                .setProOnly(true)
                .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | (isPrevious ? InputEvent.SHIFT_MASK : 0) | (ignoreReads ? IGNORE_READ_MASK : 0)));
    }

    public void actionPerformed(ActionEvent e) {
        // The navigator takes a forward flag, so the "previous" flag is inverted here.
        manager.agreementNavigator.moveToAgreement(!isGoToPrevious, ignoreReads);
    }


}
