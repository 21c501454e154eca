/*
 * Defines the translate, extract and reverse-complement actions for the sequence viewer's toolbar
 * and main menu. Each action holds a supplier of the viewer context and, when clicked, starts that
 * context's extraction runner with its own ExtractType. The context is looked up at click time
 * rather than when the action is built. A static method also returns fresh option objects for all
 * three without needing a context.
 */
package com.nordedex.plugins.sequenceviewer.extraction;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * Actions for the toolbar & menubar.
 */
public class ExtractActions {

    /**
     * Private constructor; the class is used only through its static methods.
     */
    private ExtractActions() {
    }

    /**
     * Builds new options on each call, in the order extract, reverse complement, translate, which
     * matches menu positions 0.12, 0.14, 0.16 and toolbar positions 0.6, 0.62, 0.64.
     */
    public static List<GeneiousActionOptions> getAllActions() {
        return Arrays.asList(ExtractAction.getActionOptions(), ReverseComplementAction.getActionOptions(), TranslationAction.getActionOptions());
    }

    public static GeneiousAction translationAction(Supplier<SequenceViewerContext> manager) {
        return new TranslationAction(manager);
    }

    public static GeneiousAction extractAction(Supplier<SequenceViewerContext> manager) {
        return new ExtractAction(manager);
    }

    public static GeneiousAction reverseComplementAction(Supplier<SequenceViewerContext> manager) {
        return new ReverseComplementAction(manager);
    }

    /**
     * Starts a translate run; the label "Translate" is set on a fresh options object, so the
     * objects returned by getActionOptions are not changed.
     */
    static class TranslationAction extends GeneiousAction {

        private Supplier<SequenceViewerContext> manager;

        TranslationAction(Supplier<SequenceViewerContext> manager) {
            super(getActionOptions().setToolbarName("Translate"));
            this.manager = manager;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The supplier is read on each click, so the action follows whichever context the
            // supplier returns at that moment.
            manager.get().extraction.runner.start(ExtractType.translate);
        }

        public static GeneiousActionOptions getActionOptions() {
            return new GeneiousActionOptions("Translate...", "Translate selected bases", StandardIcons.translate.getIcons(), null).
                    setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.16).
                    setToolbarPosition(0.64);
        }
    }

    /**
     * Starts an extract run; its icons load from five PNG sizes through IconUtilities.
     */
    static class ExtractAction extends GeneiousAction {

        private Supplier<SequenceViewerContext> manager;

        ExtractAction(Supplier<SequenceViewerContext> manager) {
            super(getActionOptions().setToolbarName("Extract"));
            this.manager = manager;
        }

        public static GeneiousActionOptions getActionOptions() {
            return new GeneiousActionOptions("Extract Regions...", "Extract selection to new sequence(s)",
                    IconUtilities.getIcons("extract16.png", "extract24.png", "extract32.png",
                            "extract48.png", "extract64.png"), null)
                    .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.12).setToolbarPosition(0.6);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            manager.get().extraction.runner.start(ExtractType.extract);
        }
    }

    /**
     * Starts a reverse-complement run, labelled "R.C." on the toolbar.
     */
    static class ReverseComplementAction extends GeneiousAction {

        private Supplier<SequenceViewerContext> manager;

        ReverseComplementAction(Supplier<SequenceViewerContext> manager) {
            super(getActionOptions().setToolbarName("R.C."));
            this.manager = manager;
        }

        public static GeneiousActionOptions getActionOptions() {
            return new GeneiousActionOptions("Reverse Complement...", "Reverse complement selected bases", StandardIcons.reverse.getIcons(), null).
                    setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.14).
                    setToolbarPosition(0.62);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            manager.get().extraction.runner.start(ExtractType.reverseComplement);
        }
    }

}
