/*
 * Plugs the sequence viewer into the host application by supplying document viewer factories,
 * sequence viewer extensions and document operations. getDocumentViewerFactories registers
 * factories in pairs, a graphical viewer and an annotation-table viewer for each viewer type and
 * selection signature, and starts a one-off background warmup. Each factory's createViewer runs a
 * chain of checks on the selection and returns null to decline whenever the documents do not suit
 * its viewer type or alphabet. The two factories in a pair share state only through
 * skipNextViewer: when the graphical viewer aborts initialization, its annotation-table partner
 * declines its next createViewer call. The static enabled flag switches every annotation-table
 * factory off without touching the graphical ones.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.CommonFlags;
import com.nordedex.geneious.common.annotations.AnnotationCounter;
import com.nordedex.geneious.common.documents.tables.MultipleTableDocument;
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
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.actions.ChangeNumberingAction;
import com.nordedex.plugins.sequenceviewer.actions.ConvertBetweenRnaAndDnaAction;
import com.nordedex.plugins.sequenceviewer.actions.ExportGraphsAction;
import com.nordedex.plugins.sequenceviewer.actions.GoToNextAgreement;
import com.nordedex.plugins.sequenceviewer.actions.SequenceViewerActions;
import com.nordedex.plugins.sequenceviewer.actions.SequenceViewerCommonActionsProvider;
import com.nordedex.plugins.sequenceviewer.actions.gotoresidue.GoToResidueAction;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationViewActions;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractActions;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionOperations;
import com.nordedex.plugins.sequenceviewer.imageexporter.SaveAsImageOperation;
import com.nordedex.plugins.sequenceviewer.statistics.AminoAcidGroupsStatisticsFactory;
import com.nordedex.plugins.sequenceviewer.statistics.RoughTmStatisticsFactory;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The main plugin class for the sequence viewer.
 */
public final class SequenceViewerPlugin extends NordedexGeneiousPlugin {
    /**
     * The sequence signatures accept one or more nucleotide or protein sequence documents, while
     * the alignment, alignment list, combined and table signatures below accept exactly one
     * document each.
     */
    static final DocumentSelectionSignature nucleotideSignature = DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE);
    static final DocumentSelectionSignature proteinSignature = DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE);
    static final DocumentSelectionSignature alignmentSignature = new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1);
    static final DocumentSelectionSignature alignmentListSignature = new DocumentSelectionSignature(SequenceAlignmentListDocument.class, 1, 1);
    static final DocumentSelectionSignature combinedSignature = new DocumentSelectionSignature(CombinedAlignmentAndSequenceDocument.class, 1, 1);
    static final DocumentSelectionSignature tableSignature = new DocumentSelectionSignature(MultipleTableDocument.class, 1, 1);

    /**
     * Several factories share one view name, for example the nucleotide and protein sequence
     * factories both use SEQUENCE_VIEW_NAME, because at most one of them produces a viewer for a
     * given selection unless the selection mixes alphabets. Annotation-table factories ignore
     * these names and use ANNOTATIONS_NAME instead.
     */
    static final String SEQUENCE_VIEW_NAME = "Sequence View";
    static final String ALIGNMENT_VIEW_NAME = "Alignment View";
    static final String CONTIG_VIEW_NAME = "Contig View";
    static final String QUERY_CENTRIC_VIEW_NAME = "Query Centric View";

    /**
     * When false, every annotation-table factory declines in createViewer before any other check
     * except the skip flag; graphical factories ignore it. It is package-private and non-final, so
     * other code in this package can switch it at runtime.
     */
    static boolean enabled = true;

    public String getName() {
        return SEQUENCE_VIEW_NAME;
    }

    public String getDescription() {
        return "Provides a graphical view of sequence or alignment documents";
    }

    public String getVersion() {
        return "2025.0.3";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202503";
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        return new SequenceViewerExtension.Factory[] { new AminoAcidGroupsStatisticsFactory(), new RoughTmStatisticsFactory() };
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // The warmup runs on its own thread, so this method returns without waiting for it. Every
        // call to this method starts another warmup thread.
        startBackgroundWarmup();

        // Each addFactoryPair call adds two factories, so the nine calls below yield eighteen
        // factories in the listed order. The nucleotide and protein variants of the same signature
        // differ only in viewer type, and createViewer chooses between them by the content of the
        // selection.
        List<SequenceViewerFactory> pairs = new ArrayList<SequenceViewerFactory>();
        addFactoryPair(pairs, SEQUENCE_VIEW_NAME, new DocumentSelectionSignature[] {nucleotideSignature}, SequenceViewerType.NucleotideSequenceViewer);
        addFactoryPair(pairs, SEQUENCE_VIEW_NAME, new DocumentSelectionSignature[] {proteinSignature}, SequenceViewerType.ProteinSequenceViewer);
        // Both alignment variants accept alignments, alignment lists and combined documents.
        // createViewer then compares this factory's type with viewerTypeFor on the first document,
        // so among the nucleotide, protein, contig and query-centric factories only the matching
        // one produces a viewer.
        addFactoryPair(pairs, ALIGNMENT_VIEW_NAME, new DocumentSelectionSignature[] {alignmentSignature, alignmentListSignature, combinedSignature}, SequenceViewerType.NucleotideAlignmentViewer);
        addFactoryPair(pairs, ALIGNMENT_VIEW_NAME, new DocumentSelectionSignature[] {alignmentSignature, alignmentListSignature, combinedSignature}, SequenceViewerType.ProteinAlignmentViewer);
        // Contig and query-centric factories accept only a plain alignment, so a contig inside an
        // alignment list or combined document reaches only the two alignment factories, and both
        // of them decline it.
        addFactoryPair(pairs, CONTIG_VIEW_NAME, new DocumentSelectionSignature[] {alignmentSignature}, SequenceViewerType.ContigViewer);
        addFactoryPair(pairs, QUERY_CENTRIC_VIEW_NAME, new DocumentSelectionSignature[]{alignmentSignature}, SequenceViewerType.QueryCentricNucleotideViewer);
        addFactoryPair(pairs, QUERY_CENTRIC_VIEW_NAME, new DocumentSelectionSignature[]{alignmentSignature}, SequenceViewerType.QueryCentricProteinViewer);
        // Table documents get both a nucleotide and a protein pair. createViewer declines in
        // whichever factory finds no sequences of its alphabet in the table's sequence list.
        addFactoryPair(pairs, SEQUENCE_VIEW_NAME, new DocumentSelectionSignature[] {tableSignature}, SequenceViewerType.NucleotideSequenceViewer);
        addFactoryPair(pairs, SEQUENCE_VIEW_NAME, new DocumentSelectionSignature[] {tableSignature}, SequenceViewerType.ProteinSequenceViewer);
        return pairs.toArray(new DocumentViewerFactory[pairs.size()]);
    }

    /**
     * Builds the graphical and annotation-table factories for one viewer type with the same
     * signature array and adds them in that order. Only the graphical factory receives a reference
     * to its partner, so the link is one-way: an aborted graphical viewer makes the table factory
     * skip its next call, but an aborted table viewer affects nothing else.
     */
    private void addFactoryPair(List<SequenceViewerFactory> list, String name, DocumentSelectionSignature[] signatures, SequenceViewerType sequenceViewerType) {
        // NOTE: name is ignored for the annotations view
        SequenceViewerFactory nonAnnotations = new SequenceViewerFactory(name, signatures, sequenceViewerType, false);
        SequenceViewerFactory annotations = new SequenceViewerFactory(name, signatures, sequenceViewerType, true);
        nonAnnotations.setPairedFactory(annotations);

        list.add(nonAnnotations);
        list.add(annotations);
    }

    /**
     * Used both as the name of every annotation-table factory and as the base view name that
     * createViewer may prefix.
     */
    private static final String ANNOTATIONS_NAME = "Annotations";

    /**
     * On a background thread, creates and disposes a viewer for a small dummy sequence so that the expensive
     * parts of viewer creation have already run when a real viewer is opened. Skipped in tests and headless mode.
     */
    private void startBackgroundWarmup() {
        if(TestGeneious.isRunningTest() || Geneious.isHeadless()) {
            return;
        }

        new Thread("SequenceViewerBackgroundPerformanceImprovement") {
            @Override
            public void run() {
                // This factory is built directly instead of taken from the registered list, so its
                // pairedFactory is null. An abort during warmup therefore sets no skip flag on any
                // factory the host actually uses.
                final SequenceViewerPlugin.SequenceViewerFactory factory = new SequenceViewerPlugin.SequenceViewerFactory(
                        SEQUENCE_VIEW_NAME, new DocumentSelectionSignature[] { nucleotideSignature }, SequenceViewerType.NucleotideSequenceViewer, false
                );

                DefaultNucleotideSequence dummySequenceForViewer = new DefaultNucleotideSequence("sequenceViewerTestSequenceForPerformanceImprovement", "GATTACA");
                // The dummy sequence has seven residues and one annotation covering residues 1 to
                // 5, so viewer creation during warmup also has an annotation to handle.
                dummySequenceForViewer.addSequenceAnnotation(new SequenceAnnotation(
                        "a", "b", new SequenceAnnotationInterval[] { new SequenceAnnotationInterval(1, 5) }
                ));
                final AnnotatedPluginDocument plugin = DocumentUtilities.createAnnotatedPluginDocument(dummySequenceForViewer);
                // Documents are prepared on the background thread, while creation and disposal of
                // the viewer happen inside invokeNowOrWait, and the thread waits until that block
                // completes.
                ThreadUtilities.invokeNowOrWait(() -> {
                    final DocumentViewer documentViewer = factory.createViewer(new AnnotatedPluginDocument[] { plugin });
                    // Reporting the viewer as no longer viewed straight after creation discards
                    // it; the warmup keeps no reference to it.
                    documentViewer.getNoLongerViewedListener().noLongerViewed(false);
                });
            }
        }.start();
    }

    /**
     * One factory per viewer type, signature set and mode (graphical or annotation table).
     * Returning null from createViewer is how a factory declines a selection, and most of the
     * logic here decides when to do that.
     */
    private static class SequenceViewerFactory extends DocumentViewerFactory {
        private final String name;
        private final DocumentSelectionSignature[] selectionSignatures;
        private SequenceViewerType viewerType;
        private final boolean isAnnotations;
        /**
         * Set only on graphical factories by addFactoryPair; it stays null on annotation-table
         * factories and on the warmup factory.
         */
        private SequenceViewerFactory pairedFactory;
        /**
         * One-shot flag set by the paired graphical factory when its viewer aborts initialization.
         * The next createViewer call on this factory returns null and clears it, whatever the
         * selection.
         */
        private boolean skipNextViewer = false;

        public SequenceViewerFactory(String name, DocumentSelectionSignature[] selectionSignatures, SequenceViewerType sequenceViewerType, boolean isAnnotations) {
            // The caller's name is replaced here, so the name passed to addFactoryPair only
            // matters for the graphical factory.
            if(isAnnotations) {
                name = ANNOTATIONS_NAME;
            }
            this.name = name;
            this.selectionSignatures = selectionSignatures;
            this.viewerType = sequenceViewerType;
            this.isAnnotations = isAnnotations;
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean isProOnly() {
            // The annotation table is marked as a professional-only view; the graphical view is
            // available to everyone.
            return isAnnotations;
        }

        @Override
        public String getDescription() {
            return isAnnotations ? "Provides a table view of annotations on sequences and alignments" : "Provides a graphical view of sequences and alignments.";
        }

        @Override
        public String getHelp() {
            // Builds an HTML fragment. The annotation-table branch returns early, so none of the
            // graphical-view help is appended to it.
            StringBuilder sb = new StringBuilder();
            if(isAnnotations) {
                sb.append("The Annotation Table displays all annotations for the selected sequences. " +
                        "Each row corresponds to one annotation.<br><br>" +
                        "Selecting a row on the table selects the corresponding row on the sequence view, and vice versa.");
                sb.append("<h3>Columns</h3>");
                sb.append("Columns correspond to properties of the annotation, and can be shown/hidden by clicking on the \"Columns\" button." +
                        "They can be re-ordered by dragging them to a new position on the table, and resized by clicking and dragging their header edges.");

                sb.append("<h3>Filtering</h3>");
                sb.append("To show a subset of the current annotation types, use the \"Type\" button. If there are annotation tracks on " +
                        "the selected sequences then the \"Track\" button allows you to choose which tracks to show in the table.<br><br>" +
                        "The filter box on the right-hand side of the toolbar provides more powerful filtering capabilities. " +
                        "Click on the little triangle next to it and click \"Help\" in the popup for more details.");

                sb.append("<h3>Actions</h3>");
                sb.append("<b>Export Table:</b> Saves the displayed rows and columns as a CSV file.<br>");
                sb.append("<b>Edit Annotations:</b> Edit properties of the selected annotations. Can be used to edit many annotations at once.<br>");
                sb.append("<b>Extract:</b> Extract the selected annotations as separate sequences.<br>");
                sb.append("<b>Translate:</b> Extract the selected annotations and translate them to protein sequences.<br>");
                return sb.toString();
            }
            sb.append("The sequence view is a highly customizable viewer for protein and nucleotide ");
            sb.append("sequences, sequence alignments, circular sequences and phylogenetic trees.");

            sb.append("<h3>Zooming</h3>");
            sb.append("The sequence view lets you zoom in to view individual residues or zoom out ");
            sb.append("to view an entire sequence and all its annotations. Buttons for controlling ");
            sb.append("zoom are positioned at the top of the options panel on the right of the sequence ");
            sb.append("view. You can also hold Alt or Ctrl and turn the mouse wheel up/down ");
            sb.append("to zoom in/out or Alt-click to zoom in or Alt-Shift-click ");
            sb.append("to zoom out.");

            sb.append("<h3>Selecting and Editing</h3>");
            sb.append("Selection and editing in the sequence viewer is very similar to standard text ");
            sb.append("editing and word processing programs. Click and drag to select a region. You can ");
            sb.append("drag up and down to select and edit across multiple sequences in an alignment. ");    
            sb.append("Clicking the \"Allow Editing\" button enters edit mode and allows you to modify residues ");
            sb.append("and gaps by typing them on the keyboard.<br><br>");
            sb.append("In an alignment you can quickly insert gaps by selecting a region of a sequence ");
            sb.append("then clicking and dragging the selection. You can also quickly select regions of ");
            sb.append("alignments by triple and quadruple clicking a point.<br><br>");
            sb.append("When editing an alignment, pressing delete or backspace will delete residues and ");
            sb.append("move residues on the right into the deleted area. By holding down the SHIFT key while ");
            sb.append("deleting, residues on the left will be moved into the deleted area instead. Similarly ");
            sb.append("SHIFT can be used when inserting to push residues to the left instead of the right. ");


            sb.append("<h3>Shortcut Keys</h3>");
            sb.append("<span style=\"font-size:90%\">");
            sb.append("<b>Left/Right</b> - Move by a single base<br>");
            sb.append("<b>Up/Down</b> - Move by a single sequence<br>");
            sb.append("<b>PgUp/PgDown</b> - Move by 10 sequences<br>");
            sb.append("<b>Home/End</b> - Move to end of seqence<br>");
            // Key names depend on the platform: on a Mac the move modifier is Alt and the
            // add-selection and pan keys are Command, elsewhere all three are Ctrl. The
            // column-selection example at the end reuses modifierKey, giving for instance
            // Alt+Shift+PgDn on a Mac.
            String modifierKey = SystemUtilities.isMac() ? "Alt" : "Ctrl";
            sb.append("<b>").append(modifierKey).append("+[Move key]</b> - Move 10 times further<br>");
            sb.append("<b>").append(modifierKey).append("+[PgUp/PgDn]</b> - Move to first/last sequence<br>");
            String addSelectionKey = SystemUtilities.isMac() ? "Command" : "Ctrl";
            sb.append("<b>").append(addSelectionKey).append("+[Click/Drag]</b> - Add to selection<br>");
            sb.append("<b>Shift+[Move key]</b> - Extends selection<br>");
            sb.append("<b>Esc</b> - Clear selection<br>");
            sb.append("<b>Space or '-'</b> - Insert gap<br>");
            sb.append("<b>Shift+Backspace/Delete</b> - See above<br>");
            sb.append("<b>Shift+[Any Residue]</b> - See above<br>");
            sb.append("<b>Alt+Left Mouse Drag</b> - Zoom to region<br>");
            sb.append("<b>Alt+Left Mouse Click</b> - Zoom in<br>");
            sb.append("<b>Alt+Shift+Left Mouse Click</b> - Zoom out<br>");
            sb.append("<b>Alt+Mouse Wheel</b> - Zoom<br>");
            String panKey = SystemUtilities.isMac() ? "Command" : "Ctrl";
            sb.append("<b>Alt+").append(panKey).append("+Click and drag</b> - Pan<br>");
            sb.append("<b>Alt+").append(panKey).append("+Shift+Click and drag</b> - Fast pan<br>");
            sb.append("<b>Shift+Mouse Wheel</b> - Scroll horizontally<br>");
            sb.append("<br>e.g. to select an entire column in an alignment, click in the first sequence and press "
                    ).append(modifierKey).append("+Shift+PgDn");
            sb.append("</span>");


            sb.append("<h3>Nucleotide and Amino Acid Codes</h3>");
            sb.append("The Sequence View uses IUPAC codes including ambiguities which are as follows:");
            sb.append("<pre><b>N</b>=any DNA<br>");
            sb.append("<b>R</b>=A/G        <b>Y</b>=C/T<br>");
            sb.append("<b>S</b>=G/C        <b>W</b>=A/T<br>");
            sb.append("<b>K</b>=G/T        <b>M</b>=A/C<br>");
            sb.append("<b>B</b>=C/G/T      <b>D</b>=A/G/T<br>");
            sb.append("<b>H</b>=A/C/T      <b>V</b>=A/C/G<br><br>");
            sb.append("<b>X</b>=any AA<br>");
            sb.append("<b>B</b>=D/N        <b>Z</b>=E/Q<br>");
            sb.append("<b>J</b>=I/L</pre>");

            return sb.toString();
        }

        @Override
        public DocumentSelectionSignature[] getSelectionSignatures() {
            // Returns the array received from addFactoryPair, which is the same array instance as
            // the paired factory's.
            return selectionSignatures;
        }

        public void setPairedFactory(SequenceViewerFactory pairedFactory) {
            this.pairedFactory = pairedFactory;
        }

        /**
         * Placeholder action that only carries its {@link com.nordedex.geneious.publicapi.plugin.GeneiousAction#getActionOptions()};
         * it must never be invoked.
         */
        private static final class DummyAction extends GeneiousAction {
            public DummyAction(GeneiousActionOptions options) {
                super(options);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                throw new IllegalStateException("Should not be called");
            }
        }

        @Override
        public List<GeneiousAction> getPossibleExternalActions() {
            // Declares every action a viewer from this factory might contribute; each entry only
            // carries options and throws if invoked, so the list is a description rather than
            // working actions.
            if(isAnnotations) {
                // The annotations table only exposes its table action
                return Collections.singletonList(new DummyAction(SequenceViewerCommonActionsProvider.tableActionOptions));
            }

            // Exporting all the external actions that may be used by any instance

            List<GeneiousAction> result = new ArrayList<GeneiousAction>();
            
            result.add(new DummyAction(GoToResidueAction.getActionOptions()));
            // Ten option sets for GoToNextAgreement: none of the last four flags set, or exactly
            // one of them set, and each of those five cases with the first flag false and then
            // true.
            result.add(new DummyAction(GoToNextAgreement.getActionOptions(false, false, false, false, false)));
            result.add(new DummyAction(GoToNextAgreement.getActionOptions(true, false, false, false, false)));
            result.add(new DummyAction(GoToNextAgreement.getActionOptions(false, true, false, false, false)));
            result.add(new DummyAction(GoToNextAgreement.getActionOptions(true, true, false, false, false)));
            result.add(new DummyAction(GoToNextAgreement.getActionOptions(false, false, true, false, false)));
            result.add(new DummyAction(GoToNextAgreement.getActionOptions(true, false, true, false, false)));
            result.add(new DummyAction(GoToNextAgreement.getActionOptions(false, false, false, true, false)));
            result.add(new DummyAction(GoToNextAgreement.getActionOptions(true, false, false, true, false)));
            result.add(new DummyAction(GoToNextAgreement.getActionOptions(false, false, false, false, true)));
            result.add(new DummyAction(GoToNextAgreement.getActionOptions(true, false, false, false, true)));
            result.add(new DummyAction(ExportGraphsAction.getActionOptions()));

            // Adds one placeholder for each option set returned by ExtractActions, so the number
            // of entries here follows whatever that method returns.
            for(GeneiousActionOptions options : ExtractActions.getAllActionOptions()) {
                result.add(new DummyAction(options));
            }

            result.add(new DummyAction(ConvertBetweenRnaAndDnaAction.getActionOptions()));
            result.add(new DummyAction(ChangeNumberingAction.getActionOptions()));

            // Toggle options are wrapped in anonymous ToggleAction subclasses rather than
            // DummyAction, so they are declared as toggle actions; these also throw if toggled.
            result.add(new GeneiousAction.ToggleAction(SequenceViewerActions.allowEditingOption) {
                @Override
                public void actionToggled(ActionEvent e, boolean selected) {
                    throw new IllegalStateException("Should not be called");
                }
            });

            // The circular sequences toggle is declared only for viewer types that are neither
            // alignments nor contigs.
            if(!viewerType.isAlignmentOrContig()) {
                result.add(new GeneiousAction.ToggleAction(SequenceViewerActions.circularSequencesOption) {
                    @Override
                    public void actionToggled(ActionEvent e, boolean selected) {
                        throw new IllegalStateException("Should not be called");
                    }
                });
            }
            // Free end gaps is declared only for the two plain alignment types, not for contig or
            // query-centric viewers.
            if( viewerType == SequenceViewerType.NucleotideAlignmentViewer ||
                    viewerType == SequenceViewerType.ProteinAlignmentViewer) {
                result.add(new GeneiousAction.ToggleAction(SequenceViewerActions.freeEndGapsOption) {
                    @Override
                    public void actionToggled(ActionEvent e, boolean selected) {
                        throw new IllegalStateException("Should not be called");
                    }
                });
            }

            result.add(new DummyAction(SequenceViewerCommonActionsProvider.viewerActionOptions));

            result.add(new DummyAction(SequenceViewerActions.zoomInOption));
            result.add(new DummyAction(SequenceViewerActions.zoomTo100Option));
            result.add(new DummyAction(SequenceViewerActions.zoomOutOption));
            result.add(new DummyAction(SequenceViewerActions.zoomOutFullOption));
            result.add(new DummyAction(SequenceViewerActions.zoomToSelectionOption));
            result.add(new DummyAction(SequenceViewerActions.editNameOption));

            result.add(new DummyAction(SequenceViewerActions.editDescriptionOption));

            result.add(new DummyAction(AnnotationViewActions.addAnnotationOption));
            result.add(new DummyAction(AnnotationViewActions.editAnnotationOption));
            result.add(new DummyAction(SequenceViewerCommonActionsProvider.sharedActionOptions));
            // Whether the experimental options are declared depends on
            // ExperimentalFeatures2.isEnabled() at the moment this list is built.
            if (ExperimentalFeatures2.isEnabled()) {
                result.add(new DummyAction(SequenceViewerCommonActionsProvider.experimentalActionOptions));
            }
            result.add(new DummyAction(SequenceViewerCommonActionsProvider.additionalActionOptions));
            result.add(new DummyAction(SequenceViewerCommonActionsProvider.trailingActionOptions));


            return result;
        }


        /**
         * Reports whether the selection holds both nucleotide and protein sequences, counting
         * sequence lists by loading them and checking both of their sequence collections. It
         * returns as soon as both kinds have been seen; an empty array, or a list that fails to
         * load, adds nothing and can yield false.
         */
        private static boolean containsNucleotideAndProtein(AnnotatedPluginDocument[] docs) {
            boolean containsNucleotide = false;
            boolean containsAmino = false;
            for (AnnotatedPluginDocument doc : docs) {
                Class<? extends PluginDocument> docClass = doc.getDocumentClass();
                if(NucleotideSequenceDocument.class.isAssignableFrom(docClass)) {
                    containsNucleotide = true;
                }
                if(AminoAcidSequenceDocument.class.isAssignableFrom(docClass)) {
                    containsAmino = true;
                }
                if(SequenceListDocument.class.isAssignableFrom(docClass)) {
                    SequenceListDocument docOrNull = (SequenceListDocument) doc.getDocumentOrNull();
                    if(docOrNull != null && docOrNull.getNucleotideSequences().size() > 0) {
                        containsNucleotide = true;
                    }
                    if(docOrNull != null && docOrNull.getAminoAcidSequences().size() > 0) {
                        containsAmino = true;
                    }
                }
                if(containsNucleotide && containsAmino) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Chooses the first registered sequence viewer extension factory whose class name starts
         * with the annotation table viewer package prefix. When none exists and that viewer is not
         * optional, it logs and fails an assertion, except when the first document's name starts
         * with "Dummy sequence". Any null result makes createViewer decline.
         */
        private static SequenceViewerExtension.Factory findAnnotationTableFactory(AnnotatedPluginDocument[] annotatedDocuments) {
            for (SequenceViewerExtension.Factory factory : PluginUtilities.getSequenceViewerExtensionFactories()) {
                if (factory.getClass().getName().startsWith("com.nordedex.plugins.annotationTableViewer")) {
                    return factory;
                }
            }
            if(!CommonFlags.isAnnotationTableViewerOptional()) {
                Logs.info("Can't find annotations table viewer");
                if(annotatedDocuments.length > 0 && annotatedDocuments[0].getName().startsWith("Dummy sequence")) {
                    // The table viewer is not expected for dummy sequences
                    return null;
                }
                // This only stops execution when assertions are enabled; otherwise the method
                // falls through and returns null.
                assert false : "Can't find annotations table viewer";
            }
            return null;
        }

        public DocumentViewer createViewer(final AnnotatedPluginDocument[] docList) {
            // The skip flag is consumed before every other check, so it cancels exactly one call
            // whichever selection that call brings.
            if(skipNextViewer) {
                skipNextViewer = false;
                return null;
            }
            String viewName = getName();
            SequenceViewerExtension.Factory annotationsViewerFactory = null;
            if(isAnnotations) {
                if(!enabled) {
                    return null;
                }
                viewName = ANNOTATIONS_NAME;
                annotationsViewerFactory = findAnnotationTableFactory(docList);
                if (annotationsViewerFactory == null) {
                    return null;
                }
                // Counts the annotations the table would show for this factory's alphabet and
                // document type; with zero rows no table is offered, so a sequence without
                // annotations gets only the graphical view.
                long tableRowCount = AnnotationCounter.countAnnotations(docList, true, viewerType.getAlphabet(), viewerType.getDocumentType());
                if(tableRowCount < 1) {
                    return null;
                }
            }
            boolean selectionContainsAminoAcidAndNucleotide = false;
            // For alignment types, the first document's real type must equal this factory's type.
            // For example, a protein alignment gives ProteinAlignmentViewer, so the nucleotide
            // alignment, contig and query-centric factories all decline it; an alignment with no
            // sequences gives null and every alignment factory declines.
            if(viewerType.isAlignmentOrContig()) {
                SequenceViewerType realType = SequenceViewerPlugin.viewerTypeFor(docList[0].getDocumentOrCrash());

                if(realType == null || !realType.equals(viewerType)) {
                    // Bail if the type of the selected document doesn't match this factory
                    return null;
                }
            }
            else {
                // A mixed selection passes both the nucleotide and the protein factory, and the
                // prefix tells the two apart, for example "Nucleotide Sequence View" and "Protein
                // Sequence View", or "Nucleotide Annotations" for the table.
                selectionContainsAminoAcidAndNucleotide = containsNucleotideAndProtein(docList);
                if(selectionContainsAminoAcidAndNucleotide) {
                    viewName = viewerType.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE ? "Nucleotide " + viewName : "Protein "+viewName;
                }
            }
            CombinedAlignmentAndSequenceDocument combinedDocForPair = null;
            // A combined document is taken into account only when it is the sole document
            // selected.
            if(docList.length == 1 && CombinedAlignmentAndSequenceDocument.class.isAssignableFrom(docList[0].getDocumentClass())) {
                combinedDocForPair = (CombinedAlignmentAndSequenceDocument)docList[0].getDocumentOrNull();
            }
            if(combinedDocForPair != null) {
                // When a combined document hides its sequence view, only alignment and contig
                // factories may go on.
                if(!combinedDocForPair.showSequenceView() && !viewerType.isAlignmentOrContig()) {
                    return null;
                }
            }
            
            // When a combined document shows both views, annotation tables are named "Alignment
            // Annotations" or "Sequence Annotations" so the two tables can be told apart.
            if(isAnnotations && combinedDocForPair != null && combinedDocForPair.showSequenceView()) {
                if(viewerType.isAlignmentOrContig()) {
                    viewName = "Alignment "+viewName;
                } else {
                    viewName = "Sequence "+viewName;
                }
            }
            // For table documents, only the first selected document is examined: the factory
            // declines unless it loads, has a sequence list, and that list has sequences of this
            // factory's alphabet.
            if(docList[0].isPluginDocumentInstanceOf(MultipleTableDocument.class))
            {
                MultipleTableDocument multiTable = (MultipleTableDocument) docList[0].getDocumentOrNull();

                if(multiTable == null)
                    return null;

                SequenceListDocument seqs = multiTable.getSequenceListDocument();
                if(seqs == null)
                    return null;

                if(viewerType.isNucleotide() && seqs.getNucleotideSequences().isEmpty())
                    return null;
                if(!viewerType.isNucleotide() && seqs.getAminoAcidSequences().isEmpty())
                    return null;
            }

            SequenceViewer viewer;
            try
            {
                // If the viewer aborts initialization, this factory declines and sets the
                // partner's skip flag; only graphical factories have a partner, so only their
                // aborts propagate.
                viewer = new SequenceViewer(docList, viewerType, annotationsViewerFactory, viewName, null);
            } catch(SequenceViewerAbortInitializationException e)
            {
                if(pairedFactory != null) {
                    pairedFactory.skipNextViewer = true;
                }
                return null;
            }
            
            // A graphical viewer that ends up with zero sequences is declined. Annotation-table
            // viewers, whose annotationsViewerFactory is non-null, skip this check. The cast
            // relies on the viewer's component being a SequenceViewerPanel.
            if(annotationsViewerFactory == null && ((SequenceViewerPanel)viewer.getComponent()).getManager().getSequenceCount() == 0) {
                return null;
            }

            return viewer;
            
        }

        @Override
        public String getKeyForPerDocumentPreferencesNeededDuringInitialization() {
            // The key depends on isAnnotations, so the graphical view and the annotation table
            // keep separate per-document preferences.
            return SequenceViewerManager.getOptionsKey(isAnnotations);
        }

        @Override
        public ViewPrecedence getPrecedence() {
            return ViewPrecedence.MEDIUM_HIGH;
        }
    }


    /**
     * Builds a viewer directly for tests; the assertion rejects other callers when assertions are
     * enabled. Without force, the first document's class picks the type, and a sequence list
     * always matches the nucleotide branch first. With force, viewerTypeFor is used, which treats
     * the document as an alignment, and a null type yields null.
     */
    public static DocumentViewer createViewerForDocuments(boolean force, AnnotatedPluginDocument... docs) {
        assert TestGeneious.isRunningTest();
        SequenceViewerType viewerType;
        Class<? extends PluginDocument> docClass = docs[0].getDocumentClass();
        if((NucleotideSequenceDocument.class.isAssignableFrom(docClass) || SequenceListDocument.class.isAssignableFrom(docClass)) && !force) {
            viewerType = SequenceViewerType.NucleotideSequenceViewer;
        }  else if((AminoAcidSequenceDocument.class.isAssignableFrom(docClass) || SequenceListDocument.class.isAssignableFrom(docClass)) && !force) {
            viewerType = SequenceViewerType.ProteinSequenceViewer;
        }  else {
            viewerType = viewerTypeFor(docs[0].getDocumentOrNull());
            if(viewerType == null) {
                return null;
            }
        }
        return new SequenceViewer(docs, viewerType, null, null, null);
    }


    /**
     * Works out the viewer type from a single alignment-like document. An alignment list is
     * reduced to its first alignment, or reported as a nucleotide alignment when empty; a combined
     * document is reduced to its alignment document. Then no sequences gives null, a contig gives
     * ContigViewer, and otherwise the first sequence's alphabet and the query-centric flag pick
     * one of four types.
     */
    private static SequenceViewerType viewerTypeFor(PluginDocument pluginDocument) {
        if(pluginDocument instanceof SequenceAlignmentListDocument ) {
            SequenceAlignmentListDocument alignmentListDocument = (SequenceAlignmentListDocument)pluginDocument;
            if(alignmentListDocument.getAlignments().size() <= 0) {
                return SequenceViewerType.NucleotideAlignmentViewer;
            }

            pluginDocument = alignmentListDocument.getAlignments().get(0);
            if(pluginDocument == null) {
                throw new IllegalStateException("alignmentListDocument "+alignmentListDocument.getClass()+" returned null for its first alignment");
            }
        }

        // The checks run in sequence, so an alignment list whose first alignment is a combined
        // document is unwrapped twice before classification.
        if(pluginDocument instanceof CombinedAlignmentAndSequenceDocument ) {
            CombinedAlignmentAndSequenceDocument alignmentListDocument = (CombinedAlignmentAndSequenceDocument)pluginDocument;

            pluginDocument = alignmentListDocument.getAlignmentDocument();
            if(pluginDocument == null) {
                throw new IllegalStateException("combinedDocument "+alignmentListDocument.getClass()+" returned null for its alignment");
            }
        }
        SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) pluginDocument;
        if(alignmentDocument.getNumberOfSequences() == 0) {
            return null;
        }
        if(alignmentDocument.isContig()) {
            return SequenceViewerType.ContigViewer;
        }
        // Only the first sequence decides the alphabet; the rest of the alignment is not
        // inspected.
        if(alignmentDocument.getSequence(0) instanceof AminoAcidSequenceDocument) {
            return alignmentDocument.isQueryCentricAlignment() ? SequenceViewerType.QueryCentricProteinViewer : SequenceViewerType.ProteinAlignmentViewer;
        }        
        return alignmentDocument.isQueryCentricAlignment() ? SequenceViewerType.QueryCentricNucleotideViewer : SequenceViewerType.NucleotideAlignmentViewer;
    }

    @Override
    public void shutdown() {
        // Runs the listener's check for viewers that are still active before the base class shuts
        // down.
        SequenceViewerNoLongerViewedListener.checkNoActiveViewers();
        super.shutdown();
    }

    @Override
    public List<String> getDependencies() {
        // This plugin declares a dependency on the plugin named "Local Documents".
        return Collections.singletonList("Local Documents");
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Arrays.copyOf returns a new array one slot longer, so SaveAsImageOperation is appended
        // last without writing into the array returned by getOperations.
        DocumentOperation[] options = ExtractionOperations.getOperations();
        options = Arrays.copyOf(options, options.length + 1);
        options[options.length - 1] = new SaveAsImageOperation();
        return options;
    }
}
