/*
 * Supplies the Enzymes viewer for one nucleotide sequence, showing the restriction enzymes
 * annotated on it in a cut-list table. RestrictionSites.findEnzymeAnnotations supplies the rows
 * and also fills the shared CutsTableFormat with the same annotations. The viewer's action list
 * adds an extract-selection action and a show-non-cutters toggle. The toggle's state is kept under
 * the showNonCutters preference key and is applied as soon as the toggle is attached to its
 * viewer, which replaces the first rows.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.plugins.TableDocumentViewer;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSites;
import com.nordedex.plugins.cloning.restrictionanalysis.options.CutsTableFormat;
import com.nordedex.plugins.cloning.restrictionanalysis.table.EnzymeTableViewer;
import com.nordedex.plugins.cloning.restrictionanalysis.table.ExtractEnzymeSetAction;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

public class AnnotatedCutSitesViewerFactory extends DocumentViewerFactory {
    /**
     * Node for this package; SenseFragmentsViewerFactory, in the same package, gets the same node
     * and stores its own key there.
     */
    private static final Preferences preferences = Preferences.userNodeForPackage(AnnotatedCutSitesViewerFactory.class);

    public String getName() {
        return "Enzymes";
    }

    public String getDescription() {
        return "Restriction enzymes annotated to the sequence(s)";
    }

    @SuppressWarnings({"StringBufferReplaceableByString"})
    public String getHelp() {
        StringBuilder s = new StringBuilder();
        s.append("This viewer displays a table of the restriction enzymes that have been annotated ");
        s.append("on this sequence.<br><br>");

        s.append("The enzymes can be sorted by their properties by clicking on the table headers. Some ");
        s.append("or all of the enzymes can be saved to a separate enzyme set document by selecting them in ");
        s.append("the table and clicking \"Extract ");
        s.append("Selected Enzymes\". Use the \"Export table\" button to save all of the enzymes and their ");
        s.append("properties to a CSV (comma-separated values) file.<br><br>");
        s.append("A table of resulting restriction fragments is available in the \"Fragments\" viewer.");
        return s.toString();
    }

    /**
     * Exactly one nucleotide sequence must be selected, and createViewer relies on this when it
     * reads only the first document.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, 1)
        };
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        NucleotideSequenceDocument document = (NucleotideSequenceDocument)annotatedDocuments[0].getDocumentOrNull();
        CutsTableFormat format = new CutsTableFormat(CutsTableFormat.CutsDisplayMode.cutList, document.getSequenceLength(), document.isCircular());
        return new EnzymeTableFromCutSites(annotatedDocuments, format, document);
    }

    private class EnzymeTableFromCutSites extends EnzymeTableViewer {
        private final AnnotatedPluginDocument[] documents;
        private CutsTableFormat format;
        private final ShowNonCuttersAction showNonCuttersAction;

        /**
         * getEnzymesForDisplay is evaluated before the superclass constructor runs, and it also
         * stores the annotations in format. setViewer comes last because it applies the saved
         * non-cutter setting by calling back into this viewer.
         */
        EnzymeTableFromCutSites(AnnotatedPluginDocument[] documents, CutsTableFormat format, NucleotideSequenceDocument document) {
            super(documents, format, getEnzymesForDisplay(document, format));
            this.documents = documents;
            this.format = format;
            this.showNonCuttersAction = new ShowNonCuttersAction(document, format);
            showNonCuttersAction.setViewer(this);
        }

        @Override
        public ActionProvider getActionProvider() {
            return new TableDocumentViewer.TableActionProvider(this) {
                @Override
                public List<GeneiousAction> getOtherActions() {
                    List<GeneiousAction> result = super.getOtherActions();
                    result.add(new ExtractEnzymeSetAction(EnzymeTableFromCutSites.this.getDocuments(), EnzymeTableFromCutSites.this));
                    result.add(showNonCuttersAction);
                    return result;
                }
            };
        }
    }

    /**
     * The second argument is the same flag the toggle passes as its show-non-cutters state, so
     * true here includes non-cutters. The map's keys become the rows, and the whole map goes to
     * the format.
     */
    protected static List<RestrictionEnzyme> getEnzymesForDisplay(NucleotideSequenceDocument document, CutsTableFormat format) {
        Map enzymes = RestrictionSites.findEnzymeAnnotations(document, true);
        format.setAnnotations(enzymes);
        return new ArrayList<RestrictionEnzyme>(enzymes.keySet());
    }

    private class ShowNonCuttersAction extends GeneiousAction.ToggleAction {
        private final NucleotideSequenceDocument sequenceDocument;
        private final CutsTableFormat format;
        private EnzymeTableViewer viewer;

        protected ShowNonCuttersAction(NucleotideSequenceDocument sequenceDocument, CutsTableFormat format) {
            super(new GeneiousActionOptions("Show Non-Cutters", "Show enzymes that do not cut anywhere in the sequence", IconUtilities.getIcons("non16.png")));
            this.sequenceDocument = sequenceDocument;
            this.format = format;
        }

        @Override
        public void actionToggled(ActionEvent e, boolean toggleState) {
            // When the sequence has only non-cutting enzymes, setViewer forces the toggle on. That
            // forced state is not written back, so the user's saved choice is kept.
            if(!onlyHasNonCuttingEnzymes()) {
                preferences.putBoolean("showNonCutters", toggleState);
            }
            Map enzymes = RestrictionSites.findEnzymeAnnotations(sequenceDocument, toggleState);
            format.setAnnotations(enzymes);
            // After the rows are replaced, the selection event is fired so that listeners such as
            // the extract action recount against the new rows.
            viewer.setRows(new ArrayList<RestrictionEnzyme>(enzymes.keySet()));
            viewer.fireSelectionChanged();
        }

        void setViewer(EnzymeTableViewer viewer) {
            this.viewer = viewer;
            // If every annotated enzyme is a non-cutter, the toggle starts on regardless of the
            // preference; otherwise the stored value is used, defaulting to off. actionToggled is
            // then called directly to load the matching rows.
            boolean showNonCutters = onlyHasNonCuttingEnzymes() || preferences.getBoolean("showNonCutters", false);
            setSelected(showNonCutters);
            actionToggled(null, showNonCutters);
        }

        private boolean onlyHasNonCuttingEnzymes() {
            // True only when no annotations are found without non-cutters but some are found with
            // them.
            return !RestrictionSites.hasAnnotations(sequenceDocument, false) &&
                    RestrictionSites.hasAnnotations(sequenceDocument, true);
        }
    }
}
