/*
 * Builds the three sequence-viewer actions (extract regions, reverse complement and translate) and
 * their menu and toolbar options. Each action holds a supplier of the viewer manager and calls it
 * only when the action fires, so the click goes to whichever manager the supplier returns at that
 * moment. The action then calls the manager's extraction component with the matching ExtractType.
 * getAllActionOptions returns the options of all three actions without building any action or
 * needing a manager.
 */
package com.nordedex.plugins.sequenceviewer.extraction;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

public class ExtractActions {

    /**
     * Only static factories and nested action classes live here, so no instance is ever needed.
     */
    private ExtractActions() {
    }

    /**
     * The list order is extract, reverse complement, translate, which matches their rising menu
     * weights (0.12, 0.14, 0.16) and toolbar weights (0.6, 0.62, 0.64).
     */
    public static List<GeneiousActionOptions> getAllActionOptions() {
        return Arrays.asList(
                ExtractAction.getActionOptions(), ReverseComplementAction.getActionOptions(), TranslationAction.getActionOptions()
        );
    }

    public static GeneiousAction createTranslationAction(Supplier<SequenceViewerManager> manager) {
        return new TranslationAction(manager);
    }

    public static GeneiousAction createExtractAction(Supplier<SequenceViewerManager> manager) {
        return new ExtractAction(manager);
    }

    public static GeneiousAction createReverseComplementAction(final Supplier<SequenceViewerManager> manager) {
        return new ReverseComplementAction(manager);
    }

    static class ExtractAction extends GeneiousAction {

        /**
         * Resolved on every actionPerformed call rather than in the constructor, so the action
         * never keeps a manager of its own.
         */
        private Supplier<SequenceViewerManager> manager;

        ExtractAction(Supplier<SequenceViewerManager> manager) {
            // getActionOptions returns a new options object on each call, so setting the short
            // toolbar label here leaves the options from getAllActionOptions unchanged.
            super(getActionOptions().setToolbarName("Extract"));
            this.manager = manager;
        }

        public static GeneiousActionOptions getActionOptions() {
            // The last constructor argument is null; placement is set by chaining the menu and
            // toolbar weights onto the new options.
            return new GeneiousActionOptions("Extract Regions...", "Extract selection to new sequence(s)", IconUtilities.getIcons("extract16.png"), null).setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.12).setInMainToolbar(true, 0.6);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Each action differs only in the ExtractType it passes; the extraction component does
            // all the work.
            manager.get().actions.extraction.extract(ExtractType.extract);
        }
    }

    static class ReverseComplementAction extends GeneiousAction {

        private Supplier<SequenceViewerManager> manager;

        ReverseComplementAction(Supplier<SequenceViewerManager> manager) {
            super(getActionOptions().setToolbarName("R.C."));
            this.manager = manager;
        }

        public static GeneiousActionOptions getActionOptions() {
            return new GeneiousActionOptions("Reverse Complement...", "Reverse complement selected bases", IconUtilities.getIcons("reverse16.png"), null).setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.14).setInMainToolbar(true, 0.62);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            manager.get().actions.extraction.extract(ExtractType.reverseComplement);
        }
    }

    static class TranslationAction extends GeneiousAction {

        private Supplier<SequenceViewerManager> manager;

        TranslationAction(Supplier<SequenceViewerManager> manager) {
            super(getActionOptions().setToolbarName("Translate"));
            this.manager = manager;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            manager.get().actions.extraction.extract(ExtractType.translate);
        }

        public static GeneiousActionOptions getActionOptions() {
            // Translate uses the highest weights of the three, so it sorts last in both the
            // Sequence menu and the toolbar.
            return new GeneiousActionOptions("Translate...", "Translate selected bases", IconUtilities.getIcons("translate16.png"), null).setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.16).setInMainToolbar(true, 0.64);
        }
    }


}
