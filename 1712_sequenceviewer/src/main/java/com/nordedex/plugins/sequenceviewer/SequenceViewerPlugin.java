/*
 * Registers the viewers that show nucleotide sequences, protein sequences and alignments
 * graphically, plus a paired annotation table viewer for each, and supplies the extraction
 * operations. Each graphical factory is built with a twin annotation table factory that has the
 * same selection signatures. The graphical twin keeps a reference to the table twin so that a
 * failed graphical start can make the twin's next createViewer return null. createViewer narrows
 * each factory to the documents it really suits, using viewerTypeFor, feature counts, alphabet
 * mixing and combined-document flags. A background thread creates one throwaway viewer to warm up
 * viewer creation before the user opens a real one.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.RuntimeEnvironment;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.actions.ChangeNumberingAction;
import com.nordedex.plugins.sequenceviewer.actions.ConvertBetweenRnaAndDnaAction;
import com.nordedex.plugins.sequenceviewer.actions.ExportGraphsAction;
import com.nordedex.plugins.sequenceviewer.actions.GoToNextAgreement;
import com.nordedex.plugins.sequenceviewer.actions.SequenceViewerActionsHandler;
import com.nordedex.plugins.sequenceviewer.actions.SequenceViewerCommonActionsProvider;
import com.nordedex.plugins.sequenceviewer.actions.gotoresidue.GoToResidueAction;
import com.nordedex.plugins.sequenceviewer.annotations.SameTypeAnnotationNavigator;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractActions;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionOperations;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plugin entry point; its factories, test helper and type resolver are all driven from the static
 * signatures and view names declared below.
 */
public final class SequenceViewerPlugin extends NordedexGeneiousPlugin {
    /**
     * Plain sequence viewers accept any number of nucleotide sequence documents, from one up to
     * Integer.MAX_VALUE.
     */
    static final DocumentSelectionSignature nucleotideSelectionSignature =
            DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE);
    static final DocumentSelectionSignature proteinSelectionSignature =
            DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE);
    /**
     * The alignment, alignment-list and combined signatures below each accept exactly one
     * document, so alignment-type viewers only ever see a single selected document.
     */
    static final DocumentSelectionSignature alignmentSelectionSignature =
            new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1);
    static final DocumentSelectionSignature alignmentListSelectionSignature =
            new DocumentSelectionSignature(SequenceAlignmentListDocument.class, 1, 1);
    static final DocumentSelectionSignature combinedSelectionSignature =
            new DocumentSelectionSignature(CombinedAlignmentAndSequenceDocument.class, 1, 1);

    /**
     * Shared tab names: the nucleotide and protein factories of one kind use the same name, and
     * annotation factories replace these with annotationsName.
     */
    static final String sequenceViewName = "Sequence View";
    static final String alignmentViewName = "Alignment View";
    static final String contigViewName = "Contig View";
    static final String queryCentricViewName = "Query Centric View";

    /**
     * Non-final and package-visible; while false, every annotation table factory's createViewer
     * returns null.
     */
    static boolean annotationViewersEnabled = true;

    public String getName() {
        return sequenceViewName;
    }


    public String getDescription() {
        return "Provides a graphical view of sequence or alignment documents";
    }

    public String getVersion() {
        return "11.1.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.1115";
    }

    /**
     * Builds seven graphical/table pairs, fourteen factories in all, and starts the warm-up thread
     * on every call. The two alignment pairs share identical signatures; createViewer later
     * rejects the one whose type does not match the selected alignment.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        warmUpViewerInBackground();
        List<SequenceViewerFactory> factories = new ArrayList<SequenceViewerFactory>();
        addFactoryPair(factories, sequenceViewName, new DocumentSelectionSignature[] {nucleotideSelectionSignature}, SequenceViewerType.NucleotideSequenceViewer);
        addFactoryPair(factories, sequenceViewName, new DocumentSelectionSignature[] {proteinSelectionSignature}, SequenceViewerType.ProteinSequenceViewer);
        addFactoryPair(factories, alignmentViewName, new DocumentSelectionSignature[] {alignmentSelectionSignature, alignmentListSelectionSignature, combinedSelectionSignature}, SequenceViewerType.NucleotideAlignmentViewer);
        addFactoryPair(factories, alignmentViewName, new DocumentSelectionSignature[] {alignmentSelectionSignature, alignmentListSelectionSignature, combinedSelectionSignature}, SequenceViewerType.ProteinAlignmentViewer);
        addFactoryPair(factories, contigViewName, new DocumentSelectionSignature[] {alignmentSelectionSignature}, SequenceViewerType.ContigViewer);
        addFactoryPair(factories, queryCentricViewName, new DocumentSelectionSignature[] {alignmentSelectionSignature}, SequenceViewerType.QueryCentricNucleotideViewer);
        addFactoryPair(factories, queryCentricViewName, new DocumentSelectionSignature[] {alignmentSelectionSignature}, SequenceViewerType.QueryCentricProteinViewer);

        return factories.toArray(new DocumentViewerFactory[factories.size()]);
    }

    /**
     * Adds the graphical factory before its table twin and links them, so an aborted graphical
     * viewer can suppress the table twin's next viewer.
     */
    private void addFactoryPair(List<SequenceViewerFactory> factories, String viewName, DocumentSelectionSignature[] selectionSignatures, SequenceViewerType viewerType) {
        SequenceViewerFactory sequenceViewerFactory = new SequenceViewerFactory(viewName, selectionSignatures, viewerType, false);
        SequenceViewerFactory annotationsViewerFactory = new SequenceViewerFactory(viewName, selectionSignatures, viewerType, true);
        sequenceViewerFactory.setAnnotationsFactory(annotationsViewerFactory);
        factories.add(sequenceViewerFactory);
        factories.add(annotationsViewerFactory);
    }

    /**
     * Creates and immediately discards one nucleotide sequence viewer on a separate thread, so
     * later viewer creation runs faster. Skipped under tests and in headless mode, where no viewer
     * is shown.
     */
    private void warmUpViewerInBackground() {
        if(TestGeneious.isRunningTest() || Geneious.isHeadless()) {
            return;
        }
        Thread thread = new Thread("SequenceViewerBackgroundPerformanceImprovement") {
            @Override
            public void run() {
                // Uses a factory that is not registered, so this warm-up viewer never appears to
                // the user.
                SequenceViewerFactory factory = new SequenceViewerFactory(SequenceViewerPlugin.sequenceViewName, new DocumentSelectionSignature[]{nucleotideSelectionSignature}, SequenceViewerType.NucleotideSequenceViewer, false);
                DefaultNucleotideSequence seq = new DefaultNucleotideSequence("sequenceViewerTestSequenceForPerformanceImprovement", "GATTACA");
                // Gives the tiny sequence one annotation over interval 1 to 5, so the warm-up
                // viewer has an annotation to handle as well as residues.
                seq.addSequenceAnnotation(new SequenceAnnotation("a", "b", new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(1,5)}));
                final AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(seq);
                // Viewer creation is handed to ThreadUtilities.invokeNowOrWait, and this thread
                // waits until it completes.
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    @Override
                    public void run() {
                        DocumentViewer viewer = factory.createViewer(new AnnotatedPluginDocument[]{apd});
                        // Signals at once that the viewer is no longer viewed, releasing it as
                        // soon as it is built.
                        viewer.getNoLongerViewedListener().noLongerViewed(false);
                    }
                });
            }
        };
        thread.start();
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return ExtractionOperations.getOperations();
    }

    /**
     * One factory serves either the graphical view or the annotation table, depending on the
     * annotations flag. A graphical factory holds its table twin in annotationsFactory, and the
     * table factory holds none.
     */
    private static class SequenceViewerFactory extends DocumentViewerFactory {

        private final String viewName;
        private final DocumentSelectionSignature[] selectionSignatures;
        /**
         * Decides which documents createViewer accepts, which alphabet is used when counting
         * features, and which optional toggle actions are listed.
         */
        private SequenceViewerType viewerType;
        private final boolean annotations;
        /**
         * Set only on graphical factories, through setAnnotationsFactory; it stays null on table
         * factories.
         */
        private SequenceViewerFactory annotationsFactory;
        /**
         * One-shot flag set by the graphical twin when its viewer aborts, and cleared by the next
         * createViewer call on this factory.
         */
        private boolean initializationAborted = false;

        /**
         * For table factories the caller's view name is ignored and annotationsName is used
         * instead, so every table tab carries the same base name.
         */
        public SequenceViewerFactory(String viewName, DocumentSelectionSignature[] selectionSignatures, SequenceViewerType viewerType, boolean annotations) {
            if(annotations) {
                viewName = annotationsName;
            }
            this.viewName = viewName;
            this.selectionSignatures = selectionSignatures;
            this.viewerType = viewerType;
            this.annotations = annotations;
        }

        public String getName() {
            return viewName;
        }

        /**
         * Only the annotation table factory is reported as pro-only; graphical factories are not.
         */
        public boolean isProOnly() {
            return annotations;
        }

        public String getDescription() {
            return annotations ? "Provides a table view of annotations on sequences and alignments" : "Provides a graphical view of sequences and alignments.";
        }

        /**
         * Returns HTML help, either the sequence view guide or the annotation table guide, chosen
         * by the annotations flag.
         */
        public String getHelp() {
            StringBuilder toolTip = new StringBuilder();

            if(!annotations) {
                toolTip.append("The sequence view is a highly customizable viewer for protein and nucleotide ");
                toolTip.append("sequences, sequence alignments, circular sequences and phylogenetic trees.");
                toolTip.append("<h3>Zooming</h3>");
                toolTip.append("The sequence view lets you zoom in to view individual residues or zoom out ");
                toolTip.append("to view an entire sequence and all its annotations. Buttons for controlling ");
                toolTip.append("zoom are positioned at the top of the options panel on the right of the sequence ");
                toolTip.append("view. You can also hold Alt or Ctrl and turn the mouse wheel up/down ");
                toolTip.append("to zoom in/out or Alt-click to zoom in or Alt-Shift-click ");
                toolTip.append("to zoom out.");
                toolTip.append("<h3>Selecting and Editing</h3>");
                toolTip.append("Selection and editing in the sequence viewer is very similar to standard text ");
                toolTip.append("editing and word processing programs. Click and drag to select a region. You can ");
                toolTip.append("drag up and down to select and edit across multiple sequences in an alignment. ");
                toolTip.append("Clicking the \"Allow Editing\" button enters edit mode and allows you to modify residues ");
                toolTip.append("and gaps by typing them on the keyboard.<br><br>");
                toolTip.append("In an alignment you can quickly insert gaps by selecting a region of a sequence ");
                toolTip.append("then clicking and dragging the selection. You can also quickly select regions of ");
                toolTip.append("alignments by triple and quadruple clicking a point.<br><br>");
                toolTip.append("When editing an alignment, pressing delete or backspace will delete residues and ");
                toolTip.append("move residues on the right into the deleted area. By holding down the SHIFT key while ");
                toolTip.append("deleting, residues on the left will be moved into the deleted area instead. Similarly ");
                toolTip.append("SHIFT can be used when inserting to push residues to the left instead of the right. ");
                toolTip.append("<h3>Shortcut Keys</h3>");
                toolTip.append("<span style=\"font-size:90%\">");
                toolTip.append("<b>Left/Right</b> - Move by a single base<br>");
                toolTip.append("<b>Up/Down</b> - Move by a single sequence<br>");
                toolTip.append("<b>PgUp/PgDown</b> - Move by 10 sequences<br>");
                toolTip.append("<b>Home/End</b> - Move to end of seqence<br>");
                // Modifier keys differ by platform: moving uses Alt on Mac and Ctrl elsewhere,
                // while add-to-selection and pan use Command on Mac.
                final String moveModifier = SystemUtilities.isMac() ? "Alt" : "Ctrl";
                toolTip.append("<b>").append(moveModifier).append("+[Move key]</b> - Move 10 times further<br>");
                toolTip.append("<b>").append(moveModifier).append("+[PgUp/PgDn]</b> - Move to first/last sequence<br>");
                final String selectModifier = SystemUtilities.isMac() ? "Command" : "Ctrl";
                toolTip.append("<b>").append(selectModifier).append("+[Click/Drag]</b> - Add to selection<br>");
                toolTip.append("<b>Shift+[Move key]</b> - Extends selection<br>");
                toolTip.append("<b>Esc</b> - Clear selection<br>");
                toolTip.append("<b>Space or '-'</b> - Insert gap<br>");
                toolTip.append("<b>Shift+Backspace/Delete</b> - See above<br>");
                toolTip.append("<b>Shift+[Any Residue]</b> - See above<br>");
                toolTip.append("<b>Alt+Left Mouse Drag</b> - Zoom to region<br>");
                toolTip.append("<b>Alt+Left Mouse Click</b> - Zoom in<br>");
                toolTip.append("<b>Alt+Shift+Left Mouse Click</b> - Zoom out<br>");
                toolTip.append("<b>Alt+Mouse Wheel</b> - Zoom<br>");
                final String panModifier = SystemUtilities.isMac() ? "Command" : "Ctrl";
                toolTip.append("<b>Alt+").append(panModifier).append("+Click and drag</b> - Pan<br>");
                toolTip.append("<b>Alt+").append(panModifier).append("+Shift+Click and drag</b> - Fast pan<br>");
                toolTip.append("<b>Shift+Mouse Wheel</b> - Scroll horizontally<br>");
                toolTip.append("<br>e.g. to select an entire column in an alignment, click in the first sequence and press ").append(moveModifier).append("+Shift+PgDn");
                toolTip.append("</span>");
                toolTip.append("<h3>Nucleotide and Amino Acid Codes</h3>");
                toolTip.append("The Sequence View uses IUPAC codes including ambiguities which are as follows:");
                toolTip.append("<pre><b>N</b>=any DNA<br>");
                toolTip.append("<b>R</b>=A/G        <b>Y</b>=C/T<br>");
                toolTip.append("<b>S</b>=G/C        <b>W</b>=A/T<br>");
                toolTip.append("<b>K</b>=G/T        <b>M</b>=A/C<br>");
                toolTip.append("<b>B</b>=C/G/T      <b>D</b>=A/G/T<br>");
                toolTip.append("<b>H</b>=A/C/T      <b>V</b>=A/C/G<br><br>");
                toolTip.append("<b>X</b>=any AA<br>");
                toolTip.append("<b>B</b>=D/N        <b>Z</b>=E/Q<br>");
                toolTip.append("<b>J</b>=I/L</pre>");
            } else { //annotations
                toolTip.append("The Annotation Table displays all annotations for the selected sequences. Each row ");
                toolTip.append("corresponds to one annotation.<br><br>");
                toolTip.append("Selecting a row on the table selects the corresponding row on the sequence ");
                toolTip.append("view, and vice versa.");
                toolTip.append("<h3>Columns</h3>");
                toolTip.append("Columns correspond to properties of the annotation, and can be shown/hidden by ");
                toolTip.append("clicking on the \"Columns\" button.");
                toolTip.append("They can be re-ordered by dragging them to a new position on the table, ");
                toolTip.append("and resized by clicking and dragging their header edges.");
                toolTip.append("<h3>Filtering</h3>");
                toolTip.append("To show a subset of the current annotation types, use the \"Type\" button. ");
                toolTip.append("If there are annotation tracks on the selected sequences then the \"Track\" button ");
                toolTip.append("allows you to choose which tracks to show in the table.<br><br>");
                toolTip.append("The filter box on the right-hand side of the toolbar provides more powerful ");
                toolTip.append("filtering capabilities. Click on the little triangle next to it and click \"Help\" in ");
                toolTip.append("the popup for more details.");
                toolTip.append("<h3>Actions</h3>");
                toolTip.append("<b>Export Table:</b> Saves the displayed rows and columns as a CSV file.<br>");
                toolTip.append("<b>Edit Annotations:</b> Edit properties of the selected annotations. Can be used to ");
                toolTip.append("edit many annotations at once.<br>");
                toolTip.append("<b>Extract:</b> Extract the selected annotations as separate sequences.<br>");
                toolTip.append("<b>Translate:</b> Extract the selected annotations and translate them to protein ");
                toolTip.append("sequences.<br>");
            }
            return toolTip.toString();
        }

        public DocumentSelectionSignature[] getSelectionSignatures() {
            return selectionSignatures;
        }

        public void setAnnotationsFactory(SequenceViewerFactory annotationsFactory) {
            this.annotationsFactory = annotationsFactory;
        }

        /**
         * Placeholder that exists only to carry action options; its actionPerformed throws, so it
         * must never be wired to a real control.
         */
        private final static class DummyAction extends GeneiousAction {
            public DummyAction(GeneiousActionOptions options) {
                super(options);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                throw new IllegalStateException("Should not be called");
            }
        }

        /**
         * Lists the actions a viewer from this factory may offer, as placeholders built from each
         * action's options. Table factories list only the edit-annotation action. Graphical
         * factories list navigation, export, extraction, conversion, editing, zoom and copy
         * actions, with some toggles chosen by viewer type.
         */
        @Override
        public List<GeneiousAction> getPossibleExternalActions() {
            if (annotations) {
                return Collections.<GeneiousAction>singletonList(new DummyAction(SequenceViewerCommonActionsProvider.editAnnotationOptions));
            }
            List<GeneiousAction> actions = new ArrayList<GeneiousAction>();

            actions.add(new DummyAction(GoToResidueAction.getActionOptions()));
            // Ten go-to-next variants: the first flag off and then on, paired with all other flags
            // clear and then with each of the other four flags set alone.
            actions.add(new DummyAction(GoToNextAgreement.getActionOptions(false, false, false, false, false)));
            actions.add(new DummyAction(GoToNextAgreement.getActionOptions(true, false, false, false, false)));
            actions.add(new DummyAction(GoToNextAgreement.getActionOptions(false, true, false, false, false)));
            actions.add(new DummyAction(GoToNextAgreement.getActionOptions(true, true, false, false, false)));
            actions.add(new DummyAction(GoToNextAgreement.getActionOptions(false, false, true, false, false)));
            actions.add(new DummyAction(GoToNextAgreement.getActionOptions(true, false, true, false, false)));
            actions.add(new DummyAction(GoToNextAgreement.getActionOptions(false, false, false, true, false)));
            actions.add(new DummyAction(GoToNextAgreement.getActionOptions(true, false, false, true, false)));
            actions.add(new DummyAction(GoToNextAgreement.getActionOptions(false, false, false, false, true)));
            actions.add(new DummyAction(GoToNextAgreement.getActionOptions(true, false, false, false, true)));

            actions.add(new DummyAction(ExportGraphsAction.getActionOptions()));

            for (GeneiousActionOptions options : ExtractActions.getAllActionOptions()) {
                actions.add(new DummyAction(options));
            }

            actions.add(new DummyAction(ConvertBetweenRnaAndDnaAction.getActionOptions()));
            actions.add(new DummyAction(ChangeNumberingAction.getActionOptions()));
            // Toggle placeholders override actionToggled to throw, just as DummyAction does,
            // because they only describe options.
            actions.add(new GeneiousAction.ToggleAction(SequenceViewerActionsHandler.allowEditingOptions) {
                @Override
                public void actionToggled(ActionEvent e, boolean isSelected) {
                    throw new IllegalStateException("Should not be called");
                }
            });
            // The circular-sequence toggle is offered only for viewer types that are neither
            // alignment nor contig.
            if (!viewerType.isAlignmentOrContig()) {
                actions.add(new GeneiousAction.ToggleAction(SequenceViewerActionsHandler.circularSequenceOptions) {
                    @Override
                    public void actionToggled(ActionEvent e, boolean isSelected) {
                        throw new IllegalStateException("Should not be called");
                    }
                });
            }
            // Free end gaps are listed only for the two plain alignment types, so contig and
            // query-centric viewers do not list it.
            if (viewerType == SequenceViewerType.NucleotideAlignmentViewer || viewerType == SequenceViewerType.ProteinAlignmentViewer) {
                actions.add(new GeneiousAction.ToggleAction(SequenceViewerActionsHandler.freeEndGapsOptions) {
                    @Override
                    public void actionToggled(ActionEvent e, boolean isSelected) {
                        throw new IllegalStateException("Should not be called");
                    }
                });
            }

            actions.add(new DummyAction(SequenceViewerCommonActionsProvider.addEditAnnotationOptions));
            actions.add(new DummyAction(SequenceViewerActionsHandler.zoomInOptions));
            actions.add(new DummyAction(SequenceViewerActionsHandler.zoomTo100Options));
            actions.add(new DummyAction(SequenceViewerActionsHandler.zoomOutOptions));
            actions.add(new DummyAction(SequenceViewerActionsHandler.zoomToFullViewOptions));
            actions.add(new DummyAction(SequenceViewerActionsHandler.zoomToSelectionOptions));
            actions.add(new DummyAction(SequenceViewerActionsHandler.editNameOptions));
            actions.add(new DummyAction(SequenceViewerActionsHandler.editDescriptionOptions));
            actions.add(new DummyAction(SameTypeAnnotationNavigator.PREVIOUS_OPTIONS));
            actions.add(new DummyAction(SameTypeAnnotationNavigator.NEXT_OPTIONS));
            actions.add(new DummyAction(SequenceViewerCommonActionsProvider.selectEntireSequenceOptions));
            // Paste with active link is listed only while ActiveLinkSupport reports it is enabled.
            if(ActiveLinkSupport.isEnabled()) {
                actions.add(new DummyAction(SequenceViewerCommonActionsProvider.pasteWithActiveLinkOptions));
            }
            actions.add(new DummyAction(SequenceViewerCommonActionsProvider.copyReverseComplementOptions));
            actions.add(new DummyAction(SequenceViewerCommonActionsProvider.copyTranslationOptions));
            return actions;
        }

        /**
         * True once both alphabets are seen among the documents. Plain sequences are classed by
         * their document class alone, while sequence lists are loaded and checked for non-empty
         * nucleotide and protein sublists. For example, one nucleotide document and one protein
         * document return true on the second pass; an empty array returns false.
         */
        private static boolean hasMixedAlphabets(AnnotatedPluginDocument[] documents) {
            boolean hasAMinoAcid = false;
            boolean hasNucleotide = false;

            for (AnnotatedPluginDocument apd : documents) {
                Class<? extends PluginDocument> documentClass = apd.getDocumentClass();

                if (NucleotideSequenceDocument.class.isAssignableFrom(documentClass)) {
                    hasNucleotide = true;
                }
                if (AminoAcidSequenceDocument.class.isAssignableFrom(documentClass)) {
                    hasAMinoAcid = true;
                }
                if (SequenceListDocument.class.isAssignableFrom(documentClass)) {
                    // Loads the list document; a null result adds neither alphabet.
                    SequenceListDocument listDocument = (SequenceListDocument) apd.getDocumentOrNull();
                    if(listDocument != null && listDocument.getNucleotideSequences().size() > 0) {
                        hasNucleotide = true;
                    }
                    if(listDocument != null && listDocument.getAminoAcidSequences().size() > 0) {
                        hasAMinoAcid = true;
                    }
                }

                // Returns early because further documents cannot change the answer.
                if (hasNucleotide && hasAMinoAcid) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Picks the first sequence viewer extension factory whose class name starts with the
         * annotation table viewer package prefix. If none is found in an unrestricted environment,
         * it logs a warning and, unless the first document is named as a dummy sequence, fails the
         * assertion when assertions are enabled. Otherwise it returns null, and then no table is
         * created.
         */
        private static SequenceViewerExtension.Factory findAnnotationTableViewerFactory(AnnotatedPluginDocument[] documentList) {
            List<? extends SequenceViewerExtension.Factory> factories = PluginUtilities.getSequenceViewerExtensionFactories();
            for(SequenceViewerExtension.Factory factory : factories) {
                if(factory.getClass().getName().startsWith("com.nordedex.plugins.annotationTableViewer")) {
                    return factory;
                }
            }
            if(!RuntimeEnvironment.isRestricted()) {
                DebugLog.warning("Can't find annotations table viewer");
                // A first document whose name starts with "Dummy sequence" returns null before the
                // assertion, so no AssertionError is thrown for it.
                if(documentList.length > 0 && documentList[0].getName().startsWith("Dummy sequence")) {
                    return null;
                }
                assert false : "Can't find annotations table viewer";
            }
            return null;
        }

        /**
         * Returns null whenever this factory should not show the selection, and each check below
         * can veto the viewer. Table factories also need the extension factory and at least one
         * matching feature. Alignment-type factories must match the type resolved from the first
         * document. A combined document can rule out sequence views, and a graphical viewer with
         * no sequences is dropped.
         */
        public DocumentViewer createViewer(AnnotatedPluginDocument[] documentList) {
            // Consumes the flag on this call regardless of which documents are passed, so it
            // relies on the graphical twin having just been asked for the same selection.
            if(initializationAborted) {
                // The paired factory's viewer failed to initialize, so skip this one too
                initializationAborted = false;
                return null;
            }
            String viewName = getName();

            SequenceViewerExtension.Factory annotationTableViewerFactory = null;
            if (annotations) {
                if(!annotationViewersEnabled) {
                    return null;
                }

                viewName = annotationsName;

                annotationTableViewerFactory = findAnnotationTableViewerFactory(documentList);
                if(annotationTableViewerFactory == null) {
                    return null;
                }
                // Counts features only for this factory's alphabet and document type, so a protein
                // table over nucleotide-only documents finds none and is not shown.
                long numFeatures = com.nordedex.geneious.common.features.FeatureCounter.countFeatures(
                        documentList, true, viewerType.getAlphabet(), viewerType.getDocumentType());

                if(numFeatures < 1) {
                    return null;
                }
            }

            /*
             * If an alignment view and this is not an alignment document then return null
             */
            if (viewerType.isAlignmentOrContig()) {
                // Loads the first document and resolves its precise type. For example, a protein
                // alignment resolves to ProteinAlignmentViewer, so the nucleotide alignment,
                // contig and query-centric factories all return null for it.
                SequenceViewerType selectedDocType = viewerTypeFor(documentList[0].getDocumentOrCrash());
                if (selectedDocType == null || !selectedDocType.equals(viewerType)) {
                    return null;
                }

                /*
                 * If an amino acid or nucleotide view and the selected document is a mix of both then
                 * mark the view as mixed.
                 */
            } else if (hasMixedAlphabets(documentList)) {
                // Prefixes the name by alphabet so the two tabs differ, for example "Nucleotide
                // Sequence View" and "Protein Sequence View", or "Nucleotide Annotations".
                if(viewerType.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE) {
                    viewName = "Nucleotide " + viewName;
                } else {
                    viewName = "Protein " + viewName;
                }
            }
            CombinedAlignmentAndSequenceDocument combinedAlignmentAndSequenceDocument = null;
            // Only a single selected document is checked for being a combined
            // alignment-and-sequence document; its document is loaded to read its flags.
            if(documentList.length == 1 && CombinedAlignmentAndSequenceDocument.class.isAssignableFrom(documentList[0].getDocumentClass())) {
                combinedAlignmentAndSequenceDocument = (CombinedAlignmentAndSequenceDocument)documentList[0].getDocumentOrNull();
            }
            if(combinedAlignmentAndSequenceDocument != null && !combinedAlignmentAndSequenceDocument.showSequenceView()) {
                if(!viewerType.isAlignmentOrContig()) {
                    // Only show alignment views of combined documents
                    return null;
                }
            }

            // When a combined document shows both views, each table tab is named after its source,
            // giving "Alignment Annotations" and "Sequence Annotations".
            if(annotations && combinedAlignmentAndSequenceDocument != null && combinedAlignmentAndSequenceDocument.showSequenceView()) {
                if(viewerType.isAlignmentOrContig()) {
                    viewName = "Alignment " + viewName;
                } else {
                    viewName = "Sequence " + viewName;
                }
            }

            SequenceViewer sequenceViewer;
            try {
                // The last argument is passed as null here, as in createViewerForDocuments.
                sequenceViewer = new SequenceViewer(documentList, viewerType, annotationTableViewerFactory, viewName, null);
            }
            catch (SequenceViewerAbortInitializationException e) {
                // An abort on a graphical factory marks its table twin. Table factories have no
                // twin, so for them the abort only returns null.
                if(annotationsFactory != null) {
                    annotationsFactory.initializationAborted = true;
                }
                return null;
            }
            // Only graphical viewers are checked for content; one whose manager holds zero
            // sequences is not returned.
            if (annotationTableViewerFactory == null) {
                if (((SequenceViewerPanel)sequenceViewer.getComponent()).getManager().getSequenceCount() == 0) {
                    return null;
                } 
            }
            return sequenceViewer;
        }

        /**
         * The key depends on the annotations flag, so graphical and table viewers look up
         * preferences under different keys.
         */
        public String getKeyForPerDocumentPreferencesNeededDuringInitialization() {
            return SequenceViewerManager.getPreferenceKey(annotations);
        }

        @Override
        public ViewPrecedence getPrecedence() {
            return ViewPrecedence.MEDIUM_HIGH;
        }
    }

    /**
     * Test-only builder, guarded by an assertion, that picks the viewer type from the first
     * document's class. With viewerCanHandleNRemainingDocuments false, nucleotide documents and
     * sequence lists get the nucleotide sequence viewer, and protein documents get the protein
     * one. Otherwise, and for all other classes, viewerTypeFor decides, and a null type yields no
     * viewer.
     */
    public static DocumentViewer createViewerForDocuments(boolean viewerCanHandleNRemainingDocuments, AnnotatedPluginDocument... documentList) {
        assert TestGeneious.isRunningTest();

        final SequenceViewerType viewerType;

        Class<? extends PluginDocument> documentClass = documentList[0].getDocumentClass();
        if ((NucleotideSequenceDocument.class.isAssignableFrom(documentClass)) || SequenceListDocument.class.isAssignableFrom(documentClass)) {
            if (!viewerCanHandleNRemainingDocuments) {
                viewerType = SequenceViewerType.NucleotideSequenceViewer;
            } else {
                viewerType = viewerTypeFor(documentList[0].getDocumentOrNull());
                if (viewerType == null) {
                    return null;
                }
            }
        } else if (AminoAcidSequenceDocument.class.isAssignableFrom(documentClass) || SequenceListDocument.class.isAssignableFrom(documentClass)) {
            if (!viewerCanHandleNRemainingDocuments) {
                viewerType = SequenceViewerType.ProteinSequenceViewer;
            } else {
                viewerType = viewerTypeFor(documentList[0].getDocumentOrNull());
                if (viewerType == null) {
                    return null;
                }
            }
        } else {
            viewerType = viewerTypeFor(documentList[0].getDocumentOrNull());

            if (viewerType == null) {
                return null;
            }
        }
        // Built with no annotation table factory and no view name, and without the sequence-count
        // check done by createViewer.
        return new SequenceViewer(documentList, viewerType, null, null, null);
    }

    /**
     * Resolves an alignment-style document to its viewer type. It unwraps a list to its first
     * alignment and a combined document to its alignment part, then returns null for no sequences,
     * contig for contigs, and otherwise protein or nucleotide according to the first sequence,
     * with query-centric variants. For example, a list whose first alignment is a query-centric
     * alignment of amino acid sequences yields QueryCentricProteinViewer.
     */
    private static SequenceViewerType viewerTypeFor(PluginDocument doc) {
        if (doc instanceof SequenceAlignmentListDocument) {
            SequenceAlignmentListDocument alignments = (SequenceAlignmentListDocument) doc;
            // An empty alignment list defaults to the nucleotide alignment viewer without
            // inspecting anything further.
            if (alignments.getAlignments().size() <= 0) {
                return SequenceViewerType.NucleotideAlignmentViewer;
            }
            doc = alignments.getAlignments().get(0);
            if (doc == null) {
                throw new IllegalStateException("alignmentListDocument " + alignments.getClass() + " returned null for its first alignment");
            }
        }
        if (doc instanceof CombinedAlignmentAndSequenceDocument) {
            CombinedAlignmentAndSequenceDocument combinedDocument = (CombinedAlignmentAndSequenceDocument) doc;
            doc = combinedDocument.getAlignmentDocument();
            if (doc == null) {
                throw new IllegalStateException("combinedDocument " + combinedDocument.getClass() + " returned null for its alignment");
            }
        }
        // Anything other than a list or combined document must already be an alignment here, or
        // the cast throws ClassCastException.
        SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) doc;


        //only can tell if the selected document is an alignment or contig by looking at its first alignment SequenceAlignmentDocument
        if (alignmentDocument.getNumberOfSequences() == 0) {
            return null;
        }

        if (alignmentDocument.isContig()) {
            return SequenceViewerType.ContigViewer;
        }

        // Only sequence 0 is inspected, so the alphabet of the whole alignment is taken from its
        // first row.
        if (alignmentDocument.getSequence(0) instanceof AminoAcidSequenceDocument) {
            return alignmentDocument.isQueryCentricAlignment() ? SequenceViewerType.QueryCentricProteinViewer : SequenceViewerType.ProteinAlignmentViewer;
        } else {
            return alignmentDocument.isQueryCentricAlignment() ? SequenceViewerType.QueryCentricNucleotideViewer : SequenceViewerType.NucleotideAlignmentViewer;
        }
    }

    @Override
    public void shutdown() {
        // Runs the active-viewer check before the superclass shutdown.
        SequenceViewerNoLongerViewedListener.checkNoActiveViewers();
        super.shutdown();
    }

    /**
     * A compile-time constant, so the constructor can use it even though it is declared at the end
     * of the class.
     */
    private static final String annotationsName = "Annotations";
}
