/*
 * Defines the commands that ask the viewer's agreement navigator for the next or previous
 * highlighted consensus feature, such as a disagreement, ambiguity or gap. Each instance fixes its
 * direction and search filters at construction. It builds its menu name, description and optional
 * shortcut from those filters and passes them unchanged to the navigator when triggered.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class GoToNextAgreement extends GeneiousAction {
    private SequenceViewerContext manager;
    private final boolean isGoToPrevious;
    private final boolean ignoreReads;
    private final boolean ignoreReferenceAndConsensus;
    private final boolean findInCurrentSequenceOnly;
    private final boolean inDifferentColumn;

    /**
     * All flags are fixed for the life of the action; the menu text and shortcut are derived from
     * the same values in getActionOptions.
     */
    public GoToNextAgreement(SequenceViewerContext manager, boolean isGoToPrevious, boolean ignoreReads, boolean ignoreReferenceAndConsensus, boolean findInCurrentSequenceOnly, boolean inDifferentColumn) {
        super(getActionOptions(isGoToPrevious, ignoreReads, ignoreReferenceAndConsensus, findInCurrentSequenceOnly, inDifferentColumn));
        this.manager = manager;
        this.isGoToPrevious = isGoToPrevious;
        this.ignoreReads = ignoreReads;
        this.ignoreReferenceAndConsensus = ignoreReferenceAndConsensus;
        this.findInCurrentSequenceOnly = findInCurrentSequenceOnly;
        this.inDifferentColumn = inDifferentColumn;
    }

    public static GeneiousActionOptions getActionOptions(boolean isGoToPrevious, boolean ignoreReads, boolean ignoreReferenceAndConsensus, boolean findInCurrentSequenceOnly, boolean inDifferentColumn) {
        String nextString = isGoToPrevious ? "Previous" : "Next";
        String name = "Go to " + nextString + " Highlighted Feature";
        String description = "Go to " + nextString + " agreement, disagreement, ambiguity, gap, transition or transversion depending on the option type selected in the consensus options.";
        // Only one filter is named: findInCurrentSequenceOnly wins over ignoreReads, then
        // ignoreReferenceAndConsensus, then inDifferentColumn, though every flag still reaches the
        // navigator.
        if(findInCurrentSequenceOnly) {
            name += " in current sequence";
            description += " Only results in the currently selected sequence are found";
        }
        else if(ignoreReads) {
            name += " in Consensus/Reference";
            description += " Only results in the consensus or reference sequence are selected";
        }
        else if(ignoreReferenceAndConsensus) {
            name += " excluding Consensus/Reference";
            description += " Only results not in the consensus or reference sequence are selected";
        }
        else if(inDifferentColumn) {
            name += " in different column";
            description += " Only results not in the currently selected column are selected";
        }
        // Only forward actions without ignoreReads or ignoreReferenceAndConsensus are placed in
        // the Edit menu; the rest have no menu entry.
        GeneiousActionOptions options = new GeneiousActionOptions(name, description).setMainMenuLocation(isGoToPrevious || ignoreReads || ignoreReferenceAndConsensus ? GeneiousActionOptions.MainMenu.NotPresent : GeneiousActionOptions.MainMenu.Edit).setLicensedOnly(true);
        // Shortcuts go only to actions without the last three filters, giving four bindings:
        // forward or backward, each with or without ignoreReads.
        if(!ignoreReferenceAndConsensus && !findInCurrentSequenceOnly && !inDifferentColumn) {
            options.setShortcutKey(getDefaultShortcut(isGoToPrevious, ignoreReads));
        }
        return options;
    }

    public static KeyStroke getDefaultShortcut(boolean isGoToPrevious, boolean ignoreReads) {
        // The key is D plus the menu mask, with Shift added for previous and IGNORE_READ_MASK
        // added for ignoreReads; going back with reads ignored, outside a Mac, is menu mask,
        // Shift, Alt and D.
        return KeyStroke.getKeyStroke(KeyEvent.VK_D, GuiUtilities.MENU_MASK | (isGoToPrevious ? KeyEvent.SHIFT_MASK : 0) | (ignoreReads ? IGNORE_READ_MASK : 0));
    }

    /**
     * On a Mac reads are ignored with Ctrl and Alt; on other systems with Alt alone.
     */
    private static final int IGNORE_READ_MASK = SystemUtilities.isMac() ? KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK : KeyEvent.ALT_MASK;

    @Override
    public void actionPerformed(ActionEvent e) {
        // The navigator takes a forward flag, hence the negation of isGoToPrevious.
        manager.agreementNavigator.goToAgreement(!isGoToPrevious, ignoreReads, ignoreReferenceAndConsensus, findInCurrentSequenceOnly, inDifferentColumn);
    }
}
