/*
 * Defines the Translate, Extract and Reverse Complement actions for the sequence viewer. When
 * triggered, each one forwards its ExtractType to the extraction controller reached through the
 * viewer's updater. Static factories create the actions. getAllActionOptions lists their option
 * sets without the toolbar names that the action constructors add.
 */
package com.nordedex.plugins.sequenceviewer.extraction;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

public class SequenceActions {
    private SequenceActions() {
    }

    /**
     * Each getActionOptions call builds a new options object, so these lack the toolbar names set
     * in the constructors.
     */
    public static List<GeneiousActionOptions> getAllActionOptions() {
        return Arrays.asList(ExtractAction.getActionOptions(), ReverseComplementAction.getActionOptions(), TranslationAction.getActionOptions());
    }

    public static GeneiousAction createTranslationAction(SequenceViewerController manager) {
        return new TranslationAction(manager);
    }

    public static GeneiousAction createExtractAction(SequenceViewerController manager) {
        return new ExtractAction(manager);
    }

    public static GeneiousAction createReverseComplementAction(SequenceViewerController manager) {
        return new ReverseComplementAction(manager);
    }

    /**
     * Keeps the viewer so the shared extraction controller can be reached when the action fires.
     */
    static class TranslationAction extends GeneiousAction {
        private SequenceViewerController manager;

        TranslationAction(SequenceViewerController manager) {
            // Adds the short toolbar label on top of the menu options.
            super(getActionOptions().setToolbarName("Translate"));
            this.manager = manager;
        }

        public void actionPerformed(ActionEvent e) {
            manager.updater.extractionController.performExtraction(ExtractType.translate);
        }

        public static GeneiousActionOptions getActionOptions() {
            // Menu position 0.16 puts translation after extract (0.12) and reverse complement
            // (0.14) in the Sequence menu's ordering values.
            return new GeneiousActionOptions("Translate...", "Translate selected bases", IconUtilities.getIcons("translate16.png"), null).setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.16);
        }
    }

    static class ExtractAction extends GeneiousAction {
        private SequenceViewerController manager;

        ExtractAction(SequenceViewerController manager) {
            super(getActionOptions().setToolbarName("Extract"));
            this.manager = manager;
        }

        public static GeneiousActionOptions getActionOptions() {
            return new GeneiousActionOptions("Extract Regions...", "Extract selection to new sequence(s)", IconUtilities.getIcons("extract16.png"), null).setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.12);
        }

        public void actionPerformed(ActionEvent e) {
            manager.updater.extractionController.performExtraction(ExtractType.extract);
    }
    }

    static class ReverseComplementAction extends GeneiousAction {
        private SequenceViewerController manager;

        ReverseComplementAction(SequenceViewerController manager) {
            // The toolbar label is shortened to "R.C." while the menu keeps the full name.
            super(getActionOptions().setToolbarName("R.C."));
            this.manager = manager;
        }

        public static GeneiousActionOptions getActionOptions() {
            return new GeneiousActionOptions("Reverse Complement...", "Reverse complement selected bases", IconUtilities.getIcons("reverse16.png"), null).setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.14);
        }

        public void actionPerformed(ActionEvent e) {
            // Runs the same extraction flow as the other actions; only the ExtractType differs.
            manager.updater.extractionController.performExtraction(ExtractType.reverseComplement);
        }
    }

}
