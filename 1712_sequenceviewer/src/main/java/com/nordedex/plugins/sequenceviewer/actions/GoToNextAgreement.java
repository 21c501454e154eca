/*
 * Moves the sequence viewer to the previous or next highlighted feature by passing a fixed set of
 * search flags to the manager's findable. The static getActionOptions builds the menu name,
 * description, menu placement and shortcut from those same flags. The constructor therefore passes
 * the flags to the superclass first and only then stores them for actionPerformed. The action is
 * placed in the Edit menu only when it goes forward and ignores neither reads nor
 * reference/consensus.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class GoToNextAgreement extends GeneiousAction {

    private SequenceViewerManager manager;
    private final boolean isGoToPrevious;
    private final boolean ignoreReads;
    private final boolean ignoreReferenceAndConsensus;
    private final boolean findInCurrentSequenceOnly;
    private final boolean inDifferentColumn;

    /**
     * Modifier added to the shortcut of the variants that ignore reads: Ctrl plus Alt on Mac, Alt
     * alone elsewhere.
     */
    private final static int IGNORE_READ_MASK = SystemUtilities.isMac() ? (InputEvent.CTRL_MASK | InputEvent.ALT_MASK) : InputEvent.ALT_MASK;


    public GoToNextAgreement(SequenceViewerManager manager, boolean isGoToPrevious, boolean ignoreReads, boolean ignoreReferenceAndConsensus,
                             boolean findInCurrentSequenceOnly, boolean inDifferentColumn) {

        super(getActionOptions(isGoToPrevious, ignoreReads, ignoreReferenceAndConsensus, findInCurrentSequenceOnly, inDifferentColumn));
        this.manager = manager;
        this.isGoToPrevious = isGoToPrevious;
        this.ignoreReads = ignoreReads;
        this.ignoreReferenceAndConsensus = ignoreReferenceAndConsensus;
        this.findInCurrentSequenceOnly = findInCurrentSequenceOnly;
        this.inDifferentColumn = inDifferentColumn;
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        // find takes a forward flag, so the stored previous flag is negated.
        manager.findable.find(!isGoToPrevious, ignoreReads, ignoreReferenceAndConsensus, findInCurrentSequenceOnly, inDifferentColumn);
    }

    public static GeneiousActionOptions getActionOptions(boolean isGoToPrevious, boolean ignoreReads, boolean ignoreReferenceAndConsensus,
                                                  boolean findInCurrentSequenceOnly, boolean inDifferentColumn) {

        String direction = isGoToPrevious ? "Previous" : "Next";
        String name = "Go to "+direction+" Highlighted Feature";
        String description = "Go to "+direction+" agreement, disagreement, ambiguity, gap, transition or transversion depending on the option type selected in the consensus options.";
        // Only the first true flag in this chain shapes the name; for example, with both
        // findInCurrentSequenceOnly and ignoreReads set, the name ends in " in current sequence"
        // alone.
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

        GeneiousActionOptions options = new GeneiousActionOptions(name, description)
                .setMainMenuLocation(isGoToPrevious || ignoreReads
                        || ignoreReferenceAndConsensus ? GeneiousActionOptions.MainMenu.NotPresent : GeneiousActionOptions.MainMenu.Edit)
                        .setProOnly(true);
              
        // Only variants without these three flags get a shortcut, so the shortcuts differ only by
        // direction and ignoreReads.
        if (!ignoreReferenceAndConsensus && !findInCurrentSequenceOnly && !inDifferentColumn) {
            options.setShortcutKey(getDefaultShortcut(isGoToPrevious, ignoreReads));
        }

        return options;
    }

    public static KeyStroke getDefaultShortcut(boolean isGoToPrevious, boolean ignoreReads) {
        // For example, going previous while ignoring reads on a non-Mac system gives D with the
        // menu mask plus Shift plus Alt.
        return KeyStroke.getKeyStroke(KeyEvent.VK_D, GuiUtilities.MENU_MASK | (isGoToPrevious ? InputEvent.SHIFT_MASK : 0)
                | (ignoreReads ? IGNORE_READ_MASK : 0));
    }

}
