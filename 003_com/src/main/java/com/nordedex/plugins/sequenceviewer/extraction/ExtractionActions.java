/*
 * Builds the three Sequence-menu actions that start an extraction, a reverse complement or a
 * translation on a viewer. Each action class creates fresh options from its static
 * getActionOptions, adds a toolbar name in its constructor, and when triggered only forwards its
 * ExtractType to the viewer's extractionController. getActions returns option objects for menu
 * registration without any viewer, in the order extract, reverse complement, translate.
 */
package com.nordedex.plugins.sequenceviewer.extraction;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

public class ExtractionActions {
    /**
     * Only static factories; no instances are made.
     */
    private ExtractionActions() { }

    public static List<GeneiousActionOptions> getActions() {
        return Arrays.asList(
                ExtractAction.getActionOptions(),
                ReverseComplementAction.getActionOptions(),
                TranslationAction.getActionOptions()
        );
    }

    public static GeneiousAction translationAction(SequenceViewer2 manager) {
        return new TranslationAction(manager);
    }

    public static GeneiousAction extractAction(SequenceViewer2 manager) {
        return new ExtractAction(manager);
    }

    public static GeneiousAction reverseComplementAction(SequenceViewer2 manager) {
        return new ReverseComplementAction(manager);
    }

    static class TranslationAction extends GeneiousAction {
        private SequenceViewer2 manager;

        TranslationAction(SequenceViewer2 manager) {
            // getActionOptions returns a new object on each call, so setting the toolbar name here
            // does not alter the options handed out by getActions.
            super(getActionOptions().setToolbarName("Translate"));
            this.manager = manager;
        }

        public void actionPerformed(ActionEvent e) {
            // Only passes translate on; checks, dialogs and document creation all happen in
            // ExtractionController.extract.
            manager.controllers.extractionController.extract(ExtractType.translate);
        }

        public static GeneiousActionOptions getActionOptions() {
            // The menu location values 0.12, 0.14 and 0.16 used by the three actions give each its
            // own place in the Sequence menu.
            return new GeneiousActionOptions("Translate...", "Translate selected bases", IconUtilities.getIcons("translate16.png"), null).setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.16);
        }
    }

    static class ExtractAction extends GeneiousAction {
        private SequenceViewer2 manager;

        ExtractAction(SequenceViewer2 manager) {
            super(getActionOptions().setToolbarName("Extract"));
            this.manager = manager;
        }

        public static GeneiousActionOptions getActionOptions() {
            return new GeneiousActionOptions("Extract Region...", "Extract selection to new sequence(s)", IconUtilities.getIcons("extract16.png"), null).setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.12);
        }

        public void actionPerformed(ActionEvent e) {
            manager.controllers.extractionController.extract(ExtractType.extract);
        }
    }

    static class ReverseComplementAction extends GeneiousAction {
        private SequenceViewer2 manager;

        ReverseComplementAction(SequenceViewer2 manager) {
            super(getActionOptions().setToolbarName("Reverse Complement"));
            this.manager = manager;
        }

        public static GeneiousActionOptions getActionOptions() {
            return new GeneiousActionOptions("Reverse Complement...", "Reverse complement selected bases", IconUtilities.getIcons("reverse16.png"), null).setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.14);
        }

        public void actionPerformed(ActionEvent e) {
            manager.controllers.extractionController.extract(ExtractType.reverseComplement);
        }
    }
}
