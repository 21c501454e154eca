package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
* A {@link com.nordedex.geneious.publicapi.plugin.GeneiousAction} to jump to the next agreement in the selected sequence view.
*/
public class GoToNextAgreement extends GeneiousAction{

    private SequenceViewerController manager;
    private final boolean isGoToPrevious;
    private final boolean ignoreReads;
    private final boolean ignoreReferenceAndConsensus;

    /**
     * On Mac the read-ignoring variant needs Ctrl as well as Alt on top of the menu shortcut key.
     */
    private static final int IGNORE_READ_MASK = SystemUtilities.isMac() ? InputEvent.ALT_MASK | InputEvent.CTRL_MASK : InputEvent.ALT_MASK;

    /**
     * @param manager the manager for the sequence view be acted on
     * @param isGoToPrevious true if the action should go to the previous agreement, false for the next
     * @param ignoreReads true if the action should only go to differences in the reference and consensus sequence
     * @param ignoreReferenceAndConsensus true if the action should not go to differences in the reference and consensus sequence
     */
    public GoToNextAgreement(SequenceViewerController manager, boolean isGoToPrevious, boolean ignoreReads, boolean ignoreReferenceAndConsensus){
        super(getActionOptions(isGoToPrevious, ignoreReads, ignoreReferenceAndConsensus));
        this.manager = manager;
        this.isGoToPrevious = isGoToPrevious;
        this.ignoreReads = ignoreReads;
        this.ignoreReferenceAndConsensus = ignoreReferenceAndConsensus;
    }

    /**
     * Returns the option values for the action.
     *
     * @param isPrevious True if it is a previous, false if a next
     * @param ignoreReads true if the action should only go to differences in the reference and consensus sequence
     * @param ignoreReferenceAndConsensus true if the action should not go to differences in the reference and consensus sequence
     * @return the options values for the action
     */
    public static GeneiousActionOptions getActionOptions(boolean isPrevious, boolean ignoreReads, boolean ignoreReferenceAndConsensus) {
        String direction = isPrevious ? "Previous" : "Next";
        String name = "Go to " + direction + " Disagreement";
        String description = "Go to " + direction + " agreement, disagreement, ambiguity, gap, transition or transversion depending on the option type selected in the consensus options.";

        if(ignoreReads){
            name += " in Consensus/Reference";
            description += " Only results in the consensus or reference sequence are selected";
        }
        else if(ignoreReferenceAndConsensus){
            name += " excluding Consensus/Reference";
            description += " Only results not in the consensus or reference sequence are selected";
        }

        // Only the plain Next variant appears in the Edit menu; the other variants are reached by
        // shortcut alone.
        GeneiousActionOptions actionOptions = new GeneiousActionOptions(name, description)
            .setMainMenuLocation(!isPrevious && !ignoreReads && !ignoreReferenceAndConsensus ? GeneiousActionOptions.MainMenu.Edit : GeneiousActionOptions.MainMenu.NotPresent)
            .setProOnly(true);
        // Variants that skip the consensus and reference get no shortcut key, so they are
        // reachable only by other means.
        if(!ignoreReferenceAndConsensus) {
            // Shortcut is menu key plus D, with Shift for Previous and the ignore-read mask added
            // for the consensus/reference-only variant.
            actionOptions.setShortcutKey(KeyStroke.getKeyStroke(
                    KeyEvent.VK_D,
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | (isPrevious ? InputEvent.SHIFT_MASK : 0) | (ignoreReads ? IGNORE_READ_MASK : 0)));
        }
        return actionOptions;

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The editor takes a forward flag, hence the negation of isGoToPrevious.
        manager.editor.goToAgreement(!isGoToPrevious, ignoreReads, ignoreReferenceAndConsensus);
    }
    
}
