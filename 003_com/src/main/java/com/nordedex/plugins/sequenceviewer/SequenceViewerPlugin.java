/*
 * Registers the plugin's sequence and alignment viewers with the host. getDocumentViewerFactories
 * builds nine SequenceViewerFactory instances, and each one pairs a view name, the selection
 * signatures it accepts and a SequenceViewerType. When asked to view a selection, a factory's
 * createViewer filters it. Alignment-type factories keep only documents whose type, as worked out
 * by getViewerType, equals their own, while plain sequence factories split on whether nucleotides
 * and proteins are mixed. A selection that passes gets a SequenceViewer, which is dropped again if
 * its panel holds no sequences.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.sequenceviewer.actions.ChangeNumberingAction;
import com.nordedex.plugins.sequenceviewer.actions.ConvertBetweenRnaAndDnaAction;
import com.nordedex.plugins.sequenceviewer.actions.GoToNextAgreement;
import com.nordedex.plugins.sequenceviewer.actions.GoToResidueAction;
import com.nordedex.plugins.sequenceviewer.actions.SequenceViewerActions;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionActions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public final class SequenceViewerPlugin extends NordedexGeneiousPlugin {
    // Signatures
    static final DocumentSelectionSignature nucleotideSignature = DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE);
    /**
     * Protein selections, like the nucleotide signature above, accept from one up to
     * Integer.MAX_VALUE documents.
     */
    static final DocumentSelectionSignature proteinSignature = DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE);
    /**
     * Each alignment-style signature accepts exactly one document, so the alignment, contig and
     * query-centric factories, which use only these, need a single selected document.
     */
    static final DocumentSelectionSignature alignmentSignature = new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1);
    static final DocumentSelectionSignature alignmentListSignature = new DocumentSelectionSignature(SequenceAlignmentListDocument.class, 1, 1);
    static final DocumentSelectionSignature combinedSignature = new DocumentSelectionSignature(CombinedAlignmentAndSequenceDocument.class, 1, 1);
    static final DocumentSelectionSignature[] allSignatures = new DocumentSelectionSignature[]{nucleotideSignature, proteinSignature, alignmentSignature, alignmentListSignature, combinedSignature};

    public String getName() {
        return "Sequence View";
    }

    public String getDescription() {
        return "Provides a graphical view of sequence documents";
    }

    public String getVersion() {
        return "4.7.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.8";
    }

    /**
     * Display names indexed by position. createViewer compares view names against entries 3 and 4
     * to spot the single-type factories, so reordering this array changes which factories require
     * mixed selections.
     */
    private static final String[] viewNames = new String[]{"Sequence View", "Alignment View", "Contig View", "Protein Sequence View", "Nucleotide Sequence View", "Query Centric View"};

    public DocumentViewerFactory[] getDocumentViewerFactories() {


        // The generic Sequence View exists once per sequence type. Both share the name at index 0
        // and, through createViewer, open only selections that do not mix nucleotides and
        // proteins.
        DocumentViewerFactory nucleotideView = new SequenceViewerFactory(viewNames[0], new DocumentSelectionSignature[]{nucleotideSignature}, SequenceViewerType.NucleotideSequenceViewer);
        DocumentViewerFactory proteinView = new SequenceViewerFactory(viewNames[0], new DocumentSelectionSignature[]{proteinSignature}, SequenceViewerType.ProteinSequenceViewer);

        // These per-type views open only on mixed selections, so each type gets its own view.
        // Example: one DNA document and one protein document make containsBothSequenceTypes true,
        // so these two factories pass and the two at index 0 return null.
        DocumentViewerFactory nucleotideSequenceView = new SequenceViewerFactory(viewNames[4], new DocumentSelectionSignature[]{nucleotideSignature}, SequenceViewerType.NucleotideSequenceViewer);
        DocumentViewerFactory proteinSequenceView = new SequenceViewerFactory(viewNames[3], new DocumentSelectionSignature[]{proteinSignature}, SequenceViewerType.ProteinSequenceViewer);

        // Both alignment factories share a name and the same three signatures. createViewer tells
        // them apart through getViewerType, which checks whether the alignment's first sequence is
        // an amino acid sequence.
        DocumentViewerFactory nucleotideAlignmentView = new SequenceViewerFactory(
                viewNames[1], new DocumentSelectionSignature[]{alignmentSignature, alignmentListSignature, combinedSignature},
                SequenceViewerType.NucleotideAlignmentViewer
        );
        DocumentViewerFactory proteinAlignmentView = new SequenceViewerFactory(
                viewNames[1], new DocumentSelectionSignature[]{alignmentSignature, alignmentListSignature, combinedSignature},
                SequenceViewerType.ProteinAlignmentViewer
        );

        // The contig and query-centric factories accept only a bare alignment, not an alignment
        // list or a combined document.
        DocumentViewerFactory contigViewer = new SequenceViewerFactory(viewNames[2], new DocumentSelectionSignature[]{alignmentSignature}, SequenceViewerType.ContigViewer);


        // The two query-centric factories share index 5, but only one can match a given alignment,
        // because getViewerType returns a single type.
        DocumentViewerFactory queryCentricNucleotideView = new SequenceViewerFactory(viewNames[5], new DocumentSelectionSignature[]{alignmentSignature}, SequenceViewerType.QueryCentricNucleotideViewer);
        DocumentViewerFactory queryCentricProteinView = new SequenceViewerFactory(viewNames[5], new DocumentSelectionSignature[]{alignmentSignature}, SequenceViewerType.QueryCentricProteinViewer);

        // Returns all nine factories, and each decides for itself in createViewer whether it
        // applies, so more than one may accept the same selection.
        return new DocumentViewerFactory[]{
                proteinAlignmentView,
                nucleotideAlignmentView,
                proteinSequenceView,
                nucleotideSequenceView,
                contigViewer,
                proteinView,
                nucleotideView,
                queryCentricNucleotideView,
                queryCentricProteinView
        };
    }

    /**
     * Holds a name, its accepted signatures and the viewer type it builds. The type drives both
     * the filtering in createViewer and isProOnly.
     */
    private static class SequenceViewerFactory extends DocumentViewerFactory {
        private final String viewName;
        private final DocumentSelectionSignature[] selectionSignatures;
        private SequenceViewerType viewerType;

        public SequenceViewerFactory(String viewName, DocumentSelectionSignature[] selectionSignatures, SequenceViewerType viewerType) {
            this.viewName = viewName;
            this.selectionSignatures = selectionSignatures;
            this.viewerType = viewerType;
        }

        public String getName() {
            return viewName;
        }

        public String getDescription() {
            return "Provides a graphical view of sequences and alignments.";
        }

        /**
         * Builds the help page as HTML fragments appended in order. The IUPAC table sits in a pre
         * block so that its spacing lines up the code columns.
         */
        public String getHelp() {
            StringBuilder helpText = new StringBuilder();
            helpText.append("The sequence view is a highly customizable viewer for protein and nucleotide ");
            helpText.append("sequences, sequence alignments, circular sequences and phylogenetic trees.");
            helpText.append("<h3>Zooming</h3>");
            helpText.append("The sequence view lets you zoom in to view individual residues or zoom out ");
            helpText.append("to view an entire sequence and all its annotations. Buttons for controlling ");
            helpText.append("zoom are positioned at the top of the options panel on the right of the sequence ");
            helpText.append("view. You can also hold Alt or Ctrl and turn the mouse wheel up/down ");
            helpText.append("to zoom in/out or Alt-click to zoom in or Alt-Shift-click ");
            helpText.append("to zoom out.");
            helpText.append("<h3>Selecting and Editing</h3>");
            helpText.append("Selection and editing in the sequence viewer is very similar to standard text ");
            helpText.append("editing and word processing programs. Click and drag to select a region. You can ");
            helpText.append("drag up and down to select and edit across multiple sequences in an alignment. ");
            helpText.append("Clicking the \"Edit\" button enters edit mode and allows you to modify residues ");
            helpText.append("and gaps by typing them on the keyboard.<br><br>");
            helpText.append("In an alignment you can quickly insert gaps by selecting a region of a sequence ");
            helpText.append("then clicking and dragging the selection. You can also quickly select regions of ");
            helpText.append("alignments by triple and quadruple clicking a point.<br><br>");
            helpText.append("When editing an alignment, pressing delete or backspace will delete residues and ");
            helpText.append("move residues on the right into the deleted area. By holding down the alt key while ");
            helpText.append("deleting, residues on the left will be moved into the deleted area instead.");
            helpText.append("<h3>Shortcut Keys</h3>");
            helpText.append("<font size=\"-1\">");
            helpText.append("<b>Left/Right</b> - Move by a single base<br>");
            helpText.append("<b>Up/Down</b> - Move by a single sequence<br>");
            helpText.append("<b>PgUp/PgDown</b> - Move by 10 sequences<br>");
            helpText.append("<b>Home/End</b> - Move to end of seqence<br>");
            helpText.append("<b>Ctrl+[Move key]</b> - Move 10 times further<br>");
            helpText.append("<b>Ctrl+[PgUp/PgDn]</b> - Move to first/last sequence<br>");
            helpText.append("<b>Ctrl+[Click/Drag]</b> - Add to selection<br>");
            helpText.append("<b>Shift+[Move key]</b> - Extends selection<br>");
            helpText.append("<b>Esc</b> - Clear selection<br>");
            helpText.append("<b>Space or '-'</b> - Insert Gap<br>");
            helpText.append("<b>Alt+Backspace/Delete</b> - See above<br>");
            helpText.append("<br>e.g. to select an entire column in an alignment, click in the first sequence and press Ctrl+Shift+PgDn");
            helpText.append("</font>");
            helpText.append("<h3>Nucleotide and Amino Acid Codes</h3>");
            helpText.append("The Sequence View uses IUPAC codes including ambiguities which are as follows:");
            helpText.append(
                    "<pre>" +
                            "<b>N</b>=any DNA\n" +
                            "<b>R</b>=A/G        <b>Y</b>=C/T\n" +
                            "<b>S</b>=G/C        <b>W</b>=A/T\n" +
                            "<b>K</b>=G/T        <b>M</b>=A/C\n" +
                            "<b>B</b>=C/G/T      <b>D</b>=A/G/T\n" +
                            "<b>H</b>=A/C/T      <b>V</b>=A/C/G\n\n" +
                            "<b>X</b>=any AA\n" +
                            "<b>B</b>=D/N        <b>Z</b>=E/Q\n" +
                            "<b>J</b>=I/L" +
                            "</pre>"
            );
            return helpText.toString();
        }

        /**
         * Returns the array that was passed in. Each factory in getDocumentViewerFactories is
         * given its own newly built array.
         */
        public DocumentSelectionSignature[] getSelectionSignatures() {
            return selectionSignatures;
        }

        /**
         * Wraps a set of action options with no behaviour of its own; actionPerformed throws
         * IllegalStateException if it is ever run.
         */
        private static final class DummyAction extends GeneiousAction {

            public DummyAction(GeneiousActionOptions options) {
                super(options);
            }

            public void actionPerformed(ActionEvent e) {
                throw new IllegalStateException("Should not be called");
            }
        }

        /**
         * Lists the actions a viewer from this factory can offer, built from the option sets of
         * the real action classes. Every entry throws if invoked, so the list serves only to
         * describe those actions. The four GoToNextAgreement entries cover each combination of its
         * two boolean flags.
         */
        public List<GeneiousAction> getPossibleExternalActions() {
            List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
            actions.add(new DummyAction(GoToResidueAction.getActionOptions()));
            actions.add(new DummyAction(GoToNextAgreement.getActionOptions(false, false)));
            actions.add(new DummyAction(GoToNextAgreement.getActionOptions(true, false)));
            actions.add(new DummyAction(GoToNextAgreement.getActionOptions(false, true)));
            actions.add(new DummyAction(GoToNextAgreement.getActionOptions(true, true)));
            // Adds one entry for each option set that ExtractionActions supplies, however many
            // there are.
            for (GeneiousActionOptions options : ExtractionActions.getActions()) {
                actions.add(new DummyAction(options));
            }
            actions.add(new DummyAction(ConvertBetweenRnaAndDnaAction.getActionOptions()));
            actions.add(new DummyAction(ChangeNumberingAction.getActionOptions()));
            // Editing is an on/off setting, so it needs a ToggleAction rather than a DummyAction;
            // its handler throws in the same way.
            actions.add(new GeneiousAction.ToggleAction(SequenceViewerActions.allowEditingOptions) {
                @Override
                public void actionToggled(ActionEvent e, boolean newValue) {
                    throw new IllegalStateException("Should not be called");
                }
            });
            actions.add(new DummyAction(SequenceViewerActions.annotationOptions));
            actions.add(new DummyAction(SequenceViewerActions.zoomInOptions));
            actions.add(new DummyAction(SequenceViewerActions.zoomTo100Options));
            actions.add(new DummyAction(SequenceViewerActions.zoomOutOptions));
            actions.add(new DummyAction(SequenceViewerActions.zoomToFullViewOptions));
            actions.add(new DummyAction(SequenceViewerActions.zoomToSelectionOptions));
            return actions;
        }

        /**
         * Scans the selection until both a nucleotide and an amino acid sequence have been seen,
         * and returns true at that point. An empty array gives false.
         */
        private static boolean containsBothSequenceTypes(AnnotatedPluginDocument[] documents) {
            boolean containsNucleotides = false;
            boolean containsAminoAcids = false;
            for (AnnotatedPluginDocument document : documents) {
                Class<? extends PluginDocument> documentClass = document.getDocumentClass();
                if (NucleotideSequenceDocument.class.isAssignableFrom(documentClass)) {
                    containsNucleotides = true;
                }
                if (AminoAcidSequenceDocument.class.isAssignableFrom(documentClass)) {
                    containsAminoAcids = true;
                }
                // A sequence list can hold either kind, so its loaded contents are inspected. If
                // the document cannot be loaded, it contributes nothing.
                if (SequenceListDocument.class.isAssignableFrom(documentClass)) {
                    SequenceListDocument slDoc = (SequenceListDocument) document.getDocumentOrNull();
                    if (slDoc != null && slDoc.getNucleotideSequences().size() > 0) {
                        containsNucleotides = true;
                    }
                    if (slDoc != null && slDoc.getAminoAcidSequences().size() > 0) {
                        containsAminoAcids = true;
                    }
                }
                // Stops early once both kinds have been found, because the result cannot change
                // after that.
                if (containsNucleotides && containsAminoAcids) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns null whenever this factory does not fit the selection; otherwise returns a new
         * SequenceViewer of this factory's type.
         */
        public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
            if (viewerType.isAlignmentOrContig()) {
                // Only the first document decides the type, which fits the single-document
                // alignment signatures. A null result, from an alignment with no sequences,
                // rejects the selection.
                SequenceViewerType docViewerType = getViewerType(documents[0].getDocumentOrNull());
                if (docViewerType == null || !docViewerType.equals(viewerType)) {
                    return null;
                }
            } else {
                // True only for the Nucleotide Sequence View and Protein Sequence View factories,
                // which are identified by name. Those factories need a mixed selection and the
                // rest need an unmixed one, so for any selection exactly one group applies.
                boolean createSingle = viewName.equals(viewNames[4]) || viewName.equals(viewNames[3]);
                if (containsBothSequenceTypes(documents) != createSingle) {
                    return null;
                }
            }

            // A combined document can turn off its sequence view, and then only alignment-type
            // factories open it.
            if (documents.length == 1 && CombinedAlignmentAndSequenceDocument.class.isAssignableFrom(documents[0].getDocumentClass())) {
                CombinedAlignmentAndSequenceDocument combinedDocument = (CombinedAlignmentAndSequenceDocument) documents[0].getDocumentOrNull();
                if (!combinedDocument.showSequenceView() && !viewerType.isAlignmentOrContig())
                    return null;
            }

            // The sequence count is known only from the built viewer's panel, so construction
            // comes first. A viewer with no rows is discarded by returning null.
            SequenceViewer viewer = new SequenceViewer(documents, viewerType);

            if (((SequenceViewerPanel) viewer.getComponent()).getManager().getSequenceCount() == 0) {
                return null;
            }
            return viewer;
        }


        public boolean isProOnly() {
            return viewerType.isProOnly();
        }

        public ViewPrecedence getPrecedence() {
            return ViewPrecedence.MEDIUM_HIGH;
        }
    }

    /**
     * Works out which alignment viewer suits a document. An alignment list is judged by its first
     * alignment, or treated as a nucleotide alignment when it is empty, and a combined document is
     * judged by its alignment part. What remains must be an alignment, because it is cast without
     * a check.
     */
    private static SequenceViewerType getViewerType(PluginDocument documentToView) {
        if (documentToView instanceof SequenceAlignmentListDocument) {
            SequenceAlignmentListDocument alignmentList = (SequenceAlignmentListDocument) documentToView;
            if (alignmentList.getAlignments().size() > 0)
                documentToView = alignmentList.getAlignments().get(0);
            else
                return SequenceViewerType.NucleotideAlignmentViewer;
        }
        if (documentToView instanceof CombinedAlignmentAndSequenceDocument) {
            documentToView = ((CombinedAlignmentAndSequenceDocument) documentToView).getAlignmentDocument();
        }
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) documentToView;
        // An alignment with no sequences has no type, and createViewer then returns null.
        if (alignment.getSequences().size() == 0)
            return null;
        // The contig check comes before the protein and query-centric checks, so a contig always
        // gets ContigViewer.
        if (alignment.isContig())
            return SequenceViewerType.ContigViewer;
        // Only the first sequence picks protein or nucleotide. Example: a non-contig,
        // query-centric alignment whose first row is an amino acid sequence gives
        // QueryCentricProteinViewer.
        if (alignment.getSequence(0) instanceof AminoAcidSequenceDocument) {
            return alignment.isQueryCentricAlignment() ? SequenceViewerType.QueryCentricProteinViewer : SequenceViewerType.ProteinAlignmentViewer;
        } else {
            return alignment.isQueryCentricAlignment() ? SequenceViewerType.QueryCentricNucleotideViewer : SequenceViewerType.NucleotideAlignmentViewer;
        }
    }
}
