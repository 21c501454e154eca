/*
 * Registers the sequence view plugin's viewers, sequence-view extensions and document operations
 * with the host application. getDocumentViewerFactories builds pairs of SequenceViewerFactory
 * objects for each view name and viewer type: one graphical view and one annotations table. It
 * links each graphical factory to its partner so that a failed viewer construction can suppress
 * the partner's next viewer. Each factory's createViewer filters the selected documents by viewer
 * type, alphabet, table contents and combined-document settings, returning null to hide the view,
 * before it builds a SequenceViewer. viewerTypeOf maps an alignment-like document to its viewer
 * type and is shared by createViewer and the test-only createDocumentViewer.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.F;
import com.nordedex.geneious.common.c.b;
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
import com.nordedex.plugins.sequenceviewer.actions.SequenceViewerCommonActionsProvider;
import com.nordedex.plugins.sequenceviewer.actions.gotoresidue.GoToResidueAction;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerControls;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractActions;
import com.nordedex.plugins.sequenceviewer.imageexporter.SaveAsImageOperation;
import com.nordedex.plugins.sequenceviewer.statistics.AminoAcidGroupsStatisticsFactory;
import com.nordedex.plugins.sequenceviewer.statistics.RoughTmStatisticsFactory;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Plugin entry point: the host queries the get methods for viewer factories, extension factories,
 * operations and dependencies, and calls shutdown when unloading.
 */
public final class SequenceViewerPlugin extends NordedexGeneiousPlugin {
    /**
     * Sequence signatures accept any number of documents, from one up to Integer.MAX_VALUE, so
     * several sequences can open in one view.
     */
    static final DocumentSelectionSignature NUCLEOTIDE_SIGNATURE = DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE);
    static final DocumentSelectionSignature PROTEIN_SIGNATURE = DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE);
    /**
     * The alignment, alignment-list, combined and table signatures each match exactly one selected
     * document, so createViewer only ever inspects docList[0] for these types.
     */
    static final DocumentSelectionSignature ALIGNMENT_SIGNATURE = new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1);
    static final DocumentSelectionSignature ALIGNMENT_LIST_SIGNATURE = new DocumentSelectionSignature(SequenceAlignmentListDocument.class, 1, 1);
    static final DocumentSelectionSignature COMBINED_SIGNATURE = new DocumentSelectionSignature(CombinedAlignmentAndSequenceDocument.class, 1, 1);
    static final DocumentSelectionSignature TABLE_SIGNATURE = new DocumentSelectionSignature(MultipleTableDocument.class, 1, 1);
    /**
     * View names are shared between several factories, for example the nucleotide and protein
     * sequence factories, so the host sees one tab name whichever viewer type ends up accepting
     * the documents.
     */
    static final String SEQUENCE_VIEW_NAME = "Sequence View";
    static final String ALIGNMENT_VIEW_NAME = "Alignment View";
    static final String CONTIG_VIEW_NAME = "Contig View";
    static final String QUERY_CENTRIC_VIEW_NAME = "Query Centric View";
    /**
     * Static and mutable so other classes in the package can switch every annotations factory off
     * at once; each call to createViewer reads it again.
     */
    static boolean annotationsViewerEnabled = true;
    /**
     * Used in place of the view name for every annotations factory, both in the constructor and in
     * createViewer.
     */
    private static final String ANNOTATIONS_NAME = "Annotations";

    @Override
    public String getName() {
        return "Sequence View";
    }

    @Override
    public String getDescription() {
        return "Provides a graphical view of sequence or alignment documents";
    }

    @Override
    public String getVersion() {
        return "2026.1.1";
    }

    /**
     * The maximum is given as a bare major number while the minimum below is a full version
     * string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // Extension factories add statistics panels to the sequence view; their order here is the
        // order handed to the host.
        return new SequenceViewerExtension.Factory[] {
                new AminoAcidGroupsStatisticsFactory(), //Amino Acid Groups Statistics
                new RoughTmStatisticsFactory()
        };
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Every call to this method starts one background warm-up thread, unless running under
        // tests or headless.
        warmUpViewerInBackground();

        // Ten addFactories calls follow and each adds two factories, so the returned array holds
        // twenty entries: graphical and annotations alternating.
        List<SequenceViewerFactory> factories = new ArrayList<SequenceViewerFactory>();
        // sequences
        addFactories(factories, SEQUENCE_VIEW_NAME, new DocumentSelectionSignature[]{NUCLEOTIDE_SIGNATURE}, SequenceViewerType.NucleotideSequenceViewer);
        addFactories(factories, SEQUENCE_VIEW_NAME, new DocumentSelectionSignature[]{PROTEIN_SIGNATURE}, SequenceViewerType.ProteinSequenceViewer);
        // alignments
        addFactories(factories, ALIGNMENT_VIEW_NAME, new DocumentSelectionSignature[]{ALIGNMENT_SIGNATURE, ALIGNMENT_LIST_SIGNATURE, COMBINED_SIGNATURE}, SequenceViewerType.NucleotideAlignmentViewer);
        addFactories(factories, ALIGNMENT_VIEW_NAME, new DocumentSelectionSignature[]{ALIGNMENT_SIGNATURE, ALIGNMENT_LIST_SIGNATURE, COMBINED_SIGNATURE}, SequenceViewerType.ProteinAlignmentViewer);
        // Contig and query-centric factories also accept any single alignment and rely on the same
        // type comparison in createViewer, e.g. a non-contig alignment yields null from the
        // ContigViewer factory.
        addFactories(factories, CONTIG_VIEW_NAME, new DocumentSelectionSignature[]{ALIGNMENT_SIGNATURE}, SequenceViewerType.ContigViewer);
        addFactories(factories, QUERY_CENTRIC_VIEW_NAME, new DocumentSelectionSignature[]{ALIGNMENT_SIGNATURE}, SequenceViewerType.QueryCentricNucleotideViewer);
        addFactories(factories, QUERY_CENTRIC_VIEW_NAME, new DocumentSelectionSignature[]{ALIGNMENT_SIGNATURE}, SequenceViewerType.QueryCentricProteinViewer);
        // tables
        addFactories(factories, SEQUENCE_VIEW_NAME, new DocumentSelectionSignature[]{TABLE_SIGNATURE}, SequenceViewerType.NucleotideSequenceViewer);
        addFactories(factories, SEQUENCE_VIEW_NAME, new DocumentSelectionSignature[]{TABLE_SIGNATURE}, SequenceViewerType.ProteinSequenceViewer);
        return factories.toArray(new DocumentViewerFactory[factories.size()]);
    }

    /**
     * Builds the graphical factory and its annotations twin from the same signatures and type, and
     * links only the graphical one to its twin, so only the graphical factory can set the twin's
     * skipNextViewer.
     */
    private void addFactories(List<SequenceViewerFactory> factories, String name, DocumentSelectionSignature[] signatures, SequenceViewerType type) {
        SequenceViewerFactory factory = new SequenceViewerFactory(name, signatures, type, false);
        SequenceViewerFactory annotations = new SequenceViewerFactory(name, signatures, type, true);
        factory.setAnnotationsFactory(annotations);
        // The graphical factory is added before its annotations twin, keeping each pair adjacent
        // in the list.
        factories.add(factory);
        factories.add(annotations);
    }

    /**
     * Builds and discards a viewer for a tiny annotated nucleotide sequence so that the first real
     * viewer the user opens does less one-time work.
     */
    private void warmUpViewerInBackground() {
        // Skipped in tests and without a display, since building a Swing viewer needs a UI.
        if(!TestGeneious.isRunningTest() && !Geneious.isHeadless()) {
            new Thread("SequenceViewerBackgroundPerformanceImprovement") {
                @Override
                public void run() {
                    // A private factory not registered with the host; its viewer is created only
                    // to be thrown away.
                    final SequenceViewerFactory factory = new SequenceViewerFactory(SEQUENCE_VIEW_NAME, new DocumentSelectionSignature[]{NUCLEOTIDE_SIGNATURE}, SequenceViewerType.NucleotideSequenceViewer, false );
                    final DefaultNucleotideSequence sequence = new DefaultNucleotideSequence("sequenceViewerTestSequenceForPerformanceImprovement", "GATTACA");
                    // One annotation over interval 1 to 5 makes the warm-up also exercise
                    // annotation drawing.
                    sequence.addSequenceAnnotation(new SequenceAnnotation("a", "b", new SequenceAnnotationInterval[]{
                        new SequenceAnnotationInterval(1, 5)
                    }));
                    final AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(sequence);
                    // Viewer creation runs on the event dispatch thread; this background thread
                    // blocks until it finishes, so only the event thread does Swing work.
                    ThreadUtilities.invokeNowOrWait(new Runnable() {
                        @Override
                        public void run() {
                            // The viewer is immediately told it is no longer viewed, with false
                            // passed in, so the throwaway viewer can release what it set up.
                            factory.createViewer(new AnnotatedPluginDocument[] {
                                document
                            }).getNoLongerViewedListener().noLongerViewed(false);
                        }
                    });

                }
            }.start();
        }
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // The extraction operations come first and the image export is appended last.
        DocumentOperation[] operations = com.nordedex.plugins.sequenceviewer.extraction.d.a();

        // Copies into an array one slot longer, so a source array of length 3 gives length 4 with
        // SaveAsImageOperation at index 3.
        DocumentOperation[] allOperations = Arrays.copyOf(operations, operations.length + 1);
        allOperations[allOperations.length - 1] = new SaveAsImageOperation();
        return allOperations;

    }

    /**
     * One viewer tab definition: either the graphical sequence view or the annotations table, for
     * one SequenceViewerType and set of selection signatures.
     */
    private static class SequenceViewerFactory extends DocumentViewerFactory {
        private final String viewName;
        private final DocumentSelectionSignature[] selectionSignatures;
        /**
         * Holds the viewer type that all filtering in createViewer compares against; it is never
         * reassigned after construction.
         */
        private SequenceViewerType type;
        /**
         * Chooses between the annotations table and graphical view everywhere: name, pro-only
         * flag, description, help, external actions and viewer creation.
         */
        private final boolean isAnnotations;
        /**
         * Set only on graphical factories via setAnnotationsFactory; annotations factories leave
         * it null.
         */
        private SequenceViewerFactory annotationsFactory;
        /**
         * One-shot flag set by the partner graphical factory when its viewer aborts
         * initialisation; the next createViewer call clears it and returns null.
         */
        private boolean skipNextViewer = false;

        public SequenceViewerFactory(String name, DocumentSelectionSignature[] selectionSignatures, SequenceViewerType sequenceViewerType, boolean isAnnotations) {

            // Annotations factories always take the fixed name, whatever name the caller passed.
            if (isAnnotations) {
                name = ANNOTATIONS_NAME;
            }
            this.viewName = name;
            this.selectionSignatures = selectionSignatures;
            this.type = sequenceViewerType;
            this.isAnnotations = isAnnotations;
        }

        @Override
        public String getName() {
            return viewName;
        }

        /**
         * Only the annotations table is marked pro-only; graphical views are not.
         */
        @Override
        public boolean isProOnly() {
            return isAnnotations;
        }

        @Override
        public String getDescription() {
            return isAnnotations ?
                "Provides a table view of annotations on sequences and alignments" :
                "Provides a graphical view of sequences and alignments.";
        }

        /**
         * Returns HTML help text; the graphical branch inserts platform-specific modifier key
         * names.
         */
        @Override
        public String getHelp() {
            StringBuilder help = new StringBuilder();
            if (isAnnotations) {
                help.append("The Annotation Table displays all annotations for the selected sequences. Each row corresponds to one annotation.<br>");
                help.append("<br>");
                help.append("Selecting a row on the table selects the corresponding row on the sequence view, and vice versa.");

                help.append("<h3>Columns</h3>");
                help.append("Columns correspond to properties of the annotation, ");
                help.append("and can be shown/hidden by clicking on the \"Columns\" button.");
                help.append("They can be re-ordered by dragging them to a new position on the table, and resized by clicking and dragging ");
                help.append("their header edges.");

                help.append("<h3>Filtering</h3>");
                help.append("To show a subset of the current annotation types, use the \"Type\" button. ");
                help.append("If there are annotation tracks on the selected sequences ");
                help.append("then the \"Track\" button allows you to choose which tracks to show in the table.<br><br>");
                help.append("The filter box on the right-hand side of the toolbar provides more powerful filtering capabilities. ");
                help.append("Click on the little triangle next to it and click \"Help\" in the popup for more details.");

                help.append("<h3>Actions</h3>");
                help.append("<b>Export Table:</b> Saves the displayed rows and columns as a CSV file.<br>");
                help.append("<b>Edit Annotations:</b> Edit properties of the selected annotations. Can be used to edit many annotations at once.<br>");
                help.append("<b>Extract:</b> Extract the selected annotations as separate sequences.<br>");
                help.append("<b>Translate:</b> Extract the selected annotations and translate them to protein sequences.<br>");
            } else {
                help.append("The sequence view is a highly customizable viewer for protein and nucleotide ");
                help.append("sequences, sequence alignments, circular sequences and phylogenetic trees.");

                help.append("<h3>Zooming</h3>");
                help.append("The sequence view lets you zoom in to view individual residues or zoom out ");
                help.append("to view an entire sequence and all its annotations. Buttons for controlling ");
                help.append("zoom are positioned at the top of the options panel on the right of the sequence ");
                help.append("view. You can also hold Alt or Ctrl and turn the mouse wheel up/down ");
                help.append("to zoom in/out or Alt-click to zoom in or Alt-Shift-click ");
                help.append("to zoom out.");

                help.append("<h3>Selecting and Editing</h3>");
                help.append("Selection and editing in the sequence viewer is very similar to standard text ");
                help.append("editing and word processing programs. Click and drag to select a region. You can ");
                help.append("drag up and down to select and edit across multiple sequences in an alignment. ");
                help.append("Clicking the \"Allow Editing\" button enters edit mode and allows you to modify residues ");
                help.append("and gaps by typing them on the keyboard.<br><br>");
                help.append("In an alignment you can quickly insert gaps by selecting a region of a sequence ");
                help.append("then clicking and dragging the selection. You can also quickly select regions of ");
                help.append("alignments by triple and quadruple clicking a point.<br><br>");
                help.append("When editing an alignment, pressing delete or backspace will delete residues and ");
                help.append("move residues on the right into the deleted area. By holding down the SHIFT key while ");
                help.append("deleting, residues on the left will be moved into the deleted area instead. Similarly ");
                help.append("SHIFT can be used when inserting to push residues to the left instead of the right. ");

                help.append("<h3>Shortcut Keys</h3>");
                help.append("<span style=\"font-size:90%\">");
                help.append("<b>Left/Right</b> - Move by a single base<br>");
                help.append("<b>Up/Down</b> - Move by a single sequence<br>");
                help.append("<b>PgUp/PgDown</b> - Move by 10 sequences<br>");
                help.append("<b>Home/End</b> - Move to end of seqence<br>");
                // On macOS the move multiplier and first/last sequence keys use Alt, elsewhere
                // Ctrl; add-to-selection and pan use Command on macOS and Ctrl elsewhere.
                String altOrCtrl = SystemUtilities.isMac() ? "Alt" : "Ctrl";
                help.append("<b>").append(altOrCtrl).append("+[Move key]</b> - Move 10 times further<br>");

                help.append("<b>").append(altOrCtrl).append("+[PgUp/PgDn]</b> - Move to first/last sequence<br>");
                String commandOrCtrl = SystemUtilities.isMac() ? "Command" : "Ctrl";
                help.append("<b>").append(commandOrCtrl).append("+[Click/Drag]</b> - Add to selection<br>");
                help.append("<b>Shift+[Move key]</b> - Extends selection<br>");
                help.append("<b>Esc</b> - Clear selection<br>");
                help.append("<b>Space or '-'</b> - Insert gap<br>");
                help.append("<b>Shift+Backspace/Delete</b> - See above<br>");
                help.append("<b>Shift+[Any Residue]</b> - See above<br>");
                help.append("<b>Alt+Left Mouse Drag</b> - Zoom to region<br>");
                help.append("<b>Alt+Left Mouse Click</b> - Zoom in<br>");
                help.append("<b>Alt+Shift+Left Mouse Click</b> - Zoom out<br>");
                help.append("<b>Alt+Mouse Wheel</b> - Zoom<br>");
                String commandOrCtrlForPan = SystemUtilities.isMac() ? "Command" : "Ctrl";
                help.append("<b>Alt+").append(commandOrCtrlForPan).append("+Click and drag</b> - Pan<br>");
                help.append("<b>Alt+").append(commandOrCtrlForPan).append("+Shift+Click and drag</b> - Fast pan<br>");
                help.append("<b>Shift+Mouse Wheel</b> - Scroll horizontally<br>");
                // The example reuses altOrCtrl, so it reads Alt+Shift+PgDn on macOS and
                // Ctrl+Shift+PgDn elsewhere.
                help.append("<br>e.g. to select an entire column in an alignment, click in the first sequence and press ");
                help.append(altOrCtrl);
                help.append("+Shift+PgDn");
                help.append("</span>");

                help.append("<h3>Nucleotide and Amino Acid Codes</h3>");
                help.append("The Sequence View uses IUPAC codes including ambiguities which are as follows:");
                help.append("<pre>" +
                        "<b>N</b>=any DNA<br>" +
                        "<b>R</b>=A/G        <b>Y</b>=C/T<br>" +
                        "<b>S</b>=G/C        <b>W</b>=A/T<br>" +
                        "<b>K</b>=G/T        <b>M</b>=A/C<br>" +
                        "<b>B</b>=C/G/T      <b>D</b>=A/G/T<br>" +
                        "<b>H</b>=A/C/T      <b>V</b>=A/C/G<br>" +
                        "<br><b>X</b>=any AA<br>" +
                        "<b>B</b>=D/N        <b>Z</b>=E/Q<br>" +
                        "<b>J</b>=I/L" +
                        "</pre>");
            }
            return help.toString();
        }

        @Override
        public DocumentSelectionSignature[] getSelectionSignatures() {
            return selectionSignatures;
        }

        public void setAnnotationsFactory(SequenceViewerFactory factory) {
            this.annotationsFactory = factory;
        }

        /**
         * Placeholder action used only to advertise an action's options to the host; the real
         * action objects are created by the viewer itself.
         */
        private static final class DummyAction extends GeneiousAction {
            public DummyAction(GeneiousActionOptions options) {
                super(options);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Reaching this means the host invoked a placeholder instead of the viewer's real
                // action.
                throw new IllegalStateException("Should not be called");
            }
        }

        @Override
        public List<GeneiousAction> getPossibleExternalActions() {
            // The annotations table advertises only a single action; everything below is for
            // graphical views.
            if(isAnnotations) {
                return Collections.<GeneiousAction>singletonList(new DummyAction(SequenceViewerCommonActionsProvider.l));
            }
            List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
            actions.add(new DummyAction(GoToResidueAction.getActionOptions()));

            // Each pair that follows keeps four flags fixed and toggles only the first flag
            // between false and true; the five pairs cover each of the remaining four flags set
            // alone, plus the case where none is set.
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

            for (GeneiousActionOptions options: ExtractActions.a()) {
                actions.add(new DummyAction(options));
            }

            actions.add(new DummyAction(ConvertBetweenRnaAndDnaAction.getActionOptions()));
            actions.add(new DummyAction(ChangeNumberingAction.getActionOptions()));

            // Toggle placeholders throw for the same reason as DummyAction: they only describe
            // options.
            actions.add(new GeneiousAction.ToggleAction(com.nordedex.plugins.sequenceviewer.actions.d.f_2) {
                @Override
                public void actionToggled(ActionEvent e, boolean isSelected) {
                    throw new IllegalStateException("Should not be called");
                }
            });

            // Added only for sequence viewer types, not for alignment or contig viewers.
            if (!type.isAlignmentOrContig()) {
                actions.add(new GeneiousAction.ToggleAction(com.nordedex.plugins.sequenceviewer.actions.d.l_2) {
                    @Override
                    public void actionToggled(ActionEvent e, boolean isSelected) {
                        throw new IllegalStateException("Should not be called");
                    }
                });
            }
            // Limited to the two plain alignment types, so contig and query-centric viewers do not
            // advertise it.
            if (type == SequenceViewerType.NucleotideAlignmentViewer || type == SequenceViewerType.ProteinAlignmentViewer) {
                actions.add(new GeneiousAction.ToggleAction(com.nordedex.plugins.sequenceviewer.actions.d.m) {
                    @Override
                    public void actionToggled(ActionEvent e, boolean isSelected) {
                        throw new IllegalStateException("Should not be called");
                    }
                });
            }
            actions.add(new DummyAction(SequenceViewerCommonActionsProvider.k_2));
            actions.add(new DummyAction(com.nordedex.plugins.sequenceviewer.actions.d.g));
            actions.add(new DummyAction(com.nordedex.plugins.sequenceviewer.actions.d.i));
            actions.add(new DummyAction(com.nordedex.plugins.sequenceviewer.actions.d.h));
            actions.add(new DummyAction(com.nordedex.plugins.sequenceviewer.actions.d.j));
            actions.add(new DummyAction(com.nordedex.plugins.sequenceviewer.actions.d.k_2));
            actions.add(new DummyAction(com.nordedex.plugins.sequenceviewer.actions.d.n));
            actions.add(new DummyAction(com.nordedex.plugins.sequenceviewer.actions.d.o));
            actions.add(new DummyAction(com.nordedex.plugins.sequenceviewer.annotations.bf.b));
            actions.add(new DummyAction(com.nordedex.plugins.sequenceviewer.annotations.bf.a));
            actions.add(new DummyAction(SequenceViewerCommonActionsProvider.b));

            // This action is advertised only when k.a() returns true at the time of the call.
            if(k.a()) {
                actions.add(new DummyAction(SequenceViewerCommonActionsProvider.a));
            }

            actions.add(new DummyAction(SequenceViewerCommonActionsProvider.d_3));
            actions.add(new DummyAction(SequenceViewerCommonActionsProvider.c));
            return actions;
        }

        /**
         * Returns true as soon as both a nucleotide and an amino-acid source have been seen; an
         * empty array or a single-alphabet selection returns false.
         */
        private static boolean containsNucleotideAndProtein(AnnotatedPluginDocument[] docs) {
            boolean containsNt = false;
            boolean containsAa = false;
            for(AnnotatedPluginDocument doc : docs) {
                Class<? extends PluginDocument> docClass = doc.getDocumentClass();
                if(NucleotideSequenceDocument.class.isAssignableFrom(docClass)) {
                    containsNt = true;
                }
                if(AminoAcidSequenceDocument.class.isAssignableFrom(docClass)) {
                    containsAa = true;
                }
                // Sequence lists can hold both alphabets, so their contents are loaded and
                // counted; an unloadable list, which gives null, contributes nothing.
                if(SequenceListDocument.class.isAssignableFrom(docClass)) {
                    SequenceListDocument sequenceListDocument = (SequenceListDocument) doc.getDocumentOrNull();
                    if(sequenceListDocument != null && sequenceListDocument.getNucleotideSequences().size() > 0) {
                        containsNt = true;
                    }
                    if(sequenceListDocument != null && sequenceListDocument.getAminoAcidSequences().size() > 0) {
                        containsAa = true;
                    }
                }
                if(containsNt && containsAa) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Searches the registered sequence view extensions for the first factory whose class name
         * starts with a fixed package prefix; null tells createViewer that no annotations table
         * can be shown.
         */
        private static SequenceViewerExtension.Factory findAnnotationsTableFactory(AnnotatedPluginDocument[] docs) {
            SequenceViewerExtension.Factory annotationsTableFactory = null;
            for(SequenceViewerExtension.Factory extension : PluginUtilities.getSequenceViewerExtensionFactories()) {
                if(extension.getClass().getName().startsWith("com.nordedex.plugins.annotationTableViewer")) {
                    annotationsTableFactory = extension;
                    break;
                }

            }
            if(annotationsTableFactory == null) {
                // When F.k() returns true the lookup fails silently; otherwise the miss is logged.
                if(!F.k()) {
                    Logs.info("Can't find annotations table viewer");
                    if(docs.length > 0 && docs[0].getName().startsWith("Dummy sequence")) {
                        // Assume that we're running in unit tests without the Annotations Table Viewer being present
                        return null;
                    }
                    // With assertions disabled execution continues and null is returned, so
                    // callers must still handle null.
                    assert false : "Can't find annotations table viewer";
                }
            }
            return annotationsTableFactory;
        }

        /**
         * Returns null to hide this view for the given selection; each check below may veto the
         * view, and the order matters because later checks assume the earlier ones passed.
         */
        @Override
        public DocumentViewer createViewer(AnnotatedPluginDocument[] docList) {
            // The flag is consumed here, so exactly one call is skipped after the partner
            // graphical factory's viewer aborted.
            if (skipNextViewer) {
                skipNextViewer = false;
                return null;
            }
            String name = getName();
            SequenceViewerExtension.Factory annotationsTableFactory = null;
            if (isAnnotations) {
                if (!annotationsViewerEnabled) {
                    return null;
                }
                name = ANNOTATIONS_NAME;

                // The annotations table factory is passed to the SequenceViewer constructor; for
                // graphical factories it stays null.
                annotationsTableFactory = findAnnotationsTableFactory(docList);
                if (annotationsTableFactory == null) {
                    return null;
                }
                //Return if no documents are compatible with this viewer type
                if (b.a(docList, true, type.getAlphabet(), type.getDocumentType()) < 1) {
                    return null;
                }
            }

            // Alignment-like factories share signatures, so the first document's real viewer type
            // must equal this factory's type; e.g. a query-centric protein alignment is accepted
            // only by the QueryCentricProteinViewer factory.
            if (type.isAlignmentOrContig()) {
                SequenceViewerType first = viewerTypeOf(docList[0].getDocumentOrCrash());
                if (first == null || !first.equals(type)) {
                   return null;
                }
            }
            else if (containsNucleotideAndProtein(docList)) {
                // Mixed selections open twice, once per alphabet, and the prefix tells the tabs
                // apart, e.g. "Nucleotide Sequence View" and "Protein Sequence View".
                name = type.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE ? "Nucleotide " + name : "Protein " + name;
            }

            final CombinedAlignmentAndSequenceDocument combinedDoc;
            // A combined alignment-and-sequence document is recognised only when it is the sole
            // selected document.
            if (docList.length == 1 && CombinedAlignmentAndSequenceDocument.class.isAssignableFrom(docList[0].getDocumentClass())) {
                combinedDoc = (CombinedAlignmentAndSequenceDocument)docList[0].getDocumentOrNull();
            } else {
                combinedDoc = null;
            }
            // We always show the aligned view
            // But for unaligned views, we must check that we should show them.
            if (combinedDoc != null && !combinedDoc.showSequenceView() && !type.isAlignmentOrContig()) {
                return null;
            }

            // When a combined document shows both views, each annotations table is prefixed with
            // its source, e.g. "Alignment Annotations" or "Sequence Annotations".
            if (isAnnotations && combinedDoc != null && combinedDoc.showSequenceView()) {
                if (type.isAlignmentOrContig()) {
                    name = "Alignment " + name;
                }
                else {
                    name = "Sequence " + name;
                }
            }

            // For a table document the view depends on the embedded sequence list: null on a
            // missing document or list, and null when the list has no sequences of this factory's
            // alphabet.
            if(docList[0].isPluginDocumentInstanceOf(MultipleTableDocument.class)) {
                MultipleTableDocument multipleTableDocument = (MultipleTableDocument) docList[0].getDocumentOrNull();
                if(multipleTableDocument == null) {
                    return null;
                }
                SequenceListDocument sequenceListDocument = multipleTableDocument.a();
                if (sequenceListDocument == null) {
                    return null;
                }

                if (type.isNucleotide()) {
                    if (sequenceListDocument.getNucleotideSequences().isEmpty()) {
                        return null;
                    }
                }
                else {
                    if (sequenceListDocument.getAminoAcidSequences().isEmpty()) {
                        return null;
                    }
                }
            }

            SequenceViewer sequenceViewer = null;
            try {
                sequenceViewer = new SequenceViewer(docList, type, annotationsTableFactory, name, null);
            } catch (SequenceViewerAbortInitializationException ex) {
                // Only graphical factories have a partner, so an aborted graphical viewer also
                // suppresses the matching annotations table for the next call.
                if (annotationsFactory != null) {
                    annotationsFactory.skipNextViewer = true;
                }
                return null;
            }
            // Applies only to graphical viewers: a viewer whose manager reports y() as zero is
            // dropped and null is returned.
            if (annotationsTableFactory == null) {
                if (((SequenceViewerPanel)sequenceViewer.getComponent()).getManager().y() == 0) {
                    return null;
                }
            }

            return sequenceViewer;
        }

        @Override
        public String getKeyForPerDocumentPreferencesNeededDuringInitialization() {
            // The key depends only on isAnnotations, so every graphical factory shares one key and
            // every annotations factory shares the other.
            return ae.a(isAnnotations);
        }

        @Override
        public List<String> getKeysForPerDocumentPreferencesNeededDuringInitialization() {
            return SequenceViewerControls.x();
        }

        /**
         * Every factory, graphical or annotations, reports the same precedence.
         */
        @Override
        public ViewPrecedence getPrecedence() {
            return ViewPrecedence.MEDIUM_HIGH;
        }
    }

    /**
     * Test-only entry that picks a viewer type without going through the factories; varargs lets
     * tests pass one or more documents.
     */
    public static DocumentViewer createDocumentViewer(boolean forceAlignmentViewer, AnnotatedPluginDocument... docs) {
        assert TestGeneious.isRunningTest();
        Class<? extends PluginDocument> documentClass = docs[0].getDocumentClass();
        SequenceViewerType sequenceViewerType;
        // A SequenceListDocument always matches this first branch unless forceAlignmentViewer is
        // set, so lists always get the nucleotide sequence viewer here.
        if((NucleotideSequenceDocument.class.isAssignableFrom(documentClass) || SequenceListDocument.class.isAssignableFrom(documentClass)) && !forceAlignmentViewer) {
            sequenceViewerType = SequenceViewerType.NucleotideSequenceViewer;
        } else if ((AminoAcidSequenceDocument.class.isAssignableFrom(documentClass) || SequenceListDocument.class.isAssignableFrom(documentClass)) && !forceAlignmentViewer) {
            sequenceViewerType = SequenceViewerType.ProteinSequenceViewer;
        } else {
            // Forced or alignment-like documents are typed by viewerTypeOf, and null means an
            // empty alignment, so no viewer is returned.
            sequenceViewerType = viewerTypeOf(docs[0].getDocumentOrNull());
            if(sequenceViewerType == null) {
                return null;
            }
        }
        // No annotations table factory, name or final argument is given, so the viewer is built as
        // a plain graphical view.
        return new SequenceViewer(docs, sequenceViewerType, null, null, null);
    }

    /**
     * Requires an alignment, an alignment list or a combined document; lists and combined
     * documents are unwrapped to a single alignment before that alignment is classified.
     */
    private static SequenceViewerType viewerTypeOf(PluginDocument doc) {
        if (doc instanceof SequenceAlignmentListDocument) {
            final SequenceAlignmentListDocument alignmentListDocument = (SequenceAlignmentListDocument) doc;
            // An empty alignment list is typed as a nucleotide alignment viewer without looking
            // further.
            if (alignmentListDocument.getAlignments().size() <= 0) {
                return SequenceViewerType.NucleotideAlignmentViewer;
            }
            // Only the first alignment of a list decides the viewer type for the whole list.
            doc = alignmentListDocument.getAlignments().get(0);
            if (doc == null) {
                throw new IllegalStateException("alignmentListDocument "+alignmentListDocument.getClass()+" returned null for its first alignment");
            }
        }
        if (doc instanceof CombinedAlignmentAndSequenceDocument) {
            final CombinedAlignmentAndSequenceDocument combinedDocument = (CombinedAlignmentAndSequenceDocument)doc;
            doc = combinedDocument.getAlignmentDocument();
            if (doc == null) {
                throw new IllegalStateException("combinedDocument "+combinedDocument.getClass()+" returned null for its alignment");
            }
        }
        SequenceAlignmentDocument sequences = (SequenceAlignmentDocument)doc;
        // An alignment with no sequences has no viewer type; createViewer then returns null
        // because first is null.
        if(sequences.getNumberOfSequences() == 0) {
            return null;
        }
        // The contig check comes before the alphabet check, so a contig is always a ContigViewer
        // whatever its residues are.
        if (sequences.isContig()) {
            return SequenceViewerType.ContigViewer;
        } else if (sequences.getSequence(0) instanceof AminoAcidSequenceDocument) {
            return sequences.isQueryCentricAlignment() ? SequenceViewerType.QueryCentricProteinViewer: SequenceViewerType.ProteinAlignmentViewer;
        }
        return sequences.isQueryCentricAlignment() ? SequenceViewerType.QueryCentricNucleotideViewer : SequenceViewerType.NucleotideAlignmentViewer;
    }

    @Override
    public void shutdown() {
        // The listener class's static step runs before the superclass shutdown.
        SequenceViewerNoLongerViewedListener.b();
        super.shutdown();
    }

    @Override
    public List<String> getDependencies() {
        // Declares that this plugin requires the plugin named "Local Documents".
        return Collections.singletonList("Local Documents");
    }
}
