/*
 * Builds the three Sequence-menu actions for extracting, reverse complementing and translating
 * selected bases. When fired, each action asks its viewer's extractor to run with that action's
 * own ExtractType. The static getActionOptions methods supply menu and toolbar placement to both
 * getActionOptionsList and the constructors, and each constructor adds a short toolbar label on
 * top.
 */
package com.nordedex.plugins.sequenceviewer.extraction;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.utilities.Gettable;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

public class ExtractionActions {

    /**
     * Only the static factory methods and nested classes are used, so no instance is ever created.
     */
    private ExtractionActions() {
    }

    /**
     * The list order is Extract, Reverse Complement, Translate, which matches the menu weights
     * 0.12, 0.14, 0.16 and the toolbar weights 0.6, 0.62, 0.64.
     */
    public static List<GeneiousActionOptions> getActionOptionsList() {
        return Arrays.asList(ExtractAction.getActionOptions(), ReverseComplementAction.getActionOptions(), TranslationAction.getActionOptions());
    }

    public static GeneiousAction createTranslationAction(Gettable<SequenceViewer2> viewer) {
        return new TranslationAction(viewer);
    }

    public static GeneiousAction createExtractAction(Gettable<SequenceViewer2> viewer) {
        return new ExtractAction(viewer);
    }

    public static GeneiousAction createReverseComplementAction(Gettable<SequenceViewer2> viewer) {
        return new ReverseComplementAction(viewer);
    }

    static class TranslationAction extends GeneiousAction {

        /**
         * The Gettable is resolved on every click rather than at construction, so the action works
         * on whatever viewer the getter returns at that moment.
         */
        private Gettable<SequenceViewer2> viewer;

        TranslationAction(Gettable<SequenceViewer2> viewer) {
            // getActionOptions builds a new options object on each call, so setting the toolbar
            // name here leaves the options handed out by getActionOptionsList unchanged.
            super(getActionOptions().setToolbarName("Translate"));
            this.viewer = viewer;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            viewer.get().tools.extractor.extract(ExtractType.translate);
        }

        public static GeneiousActionOptions getActionOptions() {
            return new GeneiousActionOptions("Translate...", "Translate selected bases", IconUtilities.getIcons("translate16.png"), null)
                    .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.16).setInMainToolbar(true, 0.64);
        }

    }

    static class ExtractAction extends GeneiousAction {

        private Gettable<SequenceViewer2> viewer;

        ExtractAction(Gettable<SequenceViewer2> viewer) {
            super(getActionOptions().setToolbarName("Extract"));
            this.viewer = viewer;
        }

        public static GeneiousActionOptions getActionOptions() {
            return new GeneiousActionOptions("Extract Regions...", "Extract selection to new sequence(s)", IconUtilities.getIcons("extract16.png"), null)
                    .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.12).setInMainToolbar(true, 0.6);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            viewer.get().tools.extractor.extract(ExtractType.extract);
        }
    }

    static class ReverseComplementAction extends GeneiousAction {

        private Gettable<SequenceViewer2> viewer;

        ReverseComplementAction(Gettable<SequenceViewer2> viewer) {
            super(getActionOptions().setToolbarName("R.C."));
            this.viewer = viewer;
        }

        public static GeneiousActionOptions getActionOptions() {
            return new GeneiousActionOptions("Reverse Complement...", "Reverse complement selected bases", IconUtilities.getIcons("reverse16.png"), null)
                    .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.14).setInMainToolbar(true, 0.62);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            viewer.get().tools.extractor.extract(ExtractType.reverseComplement);
        }

    }
}
