/*
 * Builds the "Enzymes" table viewer for nucleotide sequences or sequence lists that carry
 * restriction site annotations. createViewer first screens the selection with hasRestrictionSites,
 * then loads the sequences and picks a single-sequence or multi-sequence table format. The inner
 * viewer starts with every enzyme the format knows. Once its ShowNonCuttersAction is attached, the
 * action narrows or widens that list from a stored per-user preference, and toggling the action
 * writes the preference back. Cut values are drawn in dark red in unselected cells.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import ca.odell.glazedlists.gui.TableFormat;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.plugins.TableDocumentViewer;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.options.EnzymeTableFormat;
import com.nordedex.plugins.cloning.restrictionanalysis.options.MultiSequenceEnzymeTableFormat;
import com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionEnzymeTableFormat;
import com.nordedex.plugins.cloning.restrictionanalysis.table.EnzymeTableViewer;
import com.nordedex.plugins.cloning.restrictionanalysis.table.ExtractEnzymeSetAction;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import jebl.util.ProgressListener;

public class AnnotatedCutSitesViewerFactory extends DocumentViewerFactory {

    /**
     * Preference key for whether non-cutting enzymes are listed. It is read when the toggle is
     * attached to a viewer and written each time the toggle changes, unless the format has only
     * non-cutters.
     */
    private static final String SHOW_NON_CUTTERS_KEY = "showNonCutters";

    /**
     * The node is chosen by package, so it is the same node that
     * SenseFragmentsViewer.getPreferences returns. Keys stored by the two classes must therefore
     * stay distinct.
     */
    private static Preferences preferences() {
        return Preferences.userNodeForPackage(AnnotatedCutSitesViewerFactory.class);
    }

    /**
     * @return the name of this viewer
     */
    @Override
    public String getName() {
        return "Enzymes";
    }

    /**
     * @return the description of this viewer
     */
    @Override
    public String getDescription() {
        return "Restriction enzymes annotated to the sequence(s)";
    }

    /**
     * Returns a description of options and controls available for the viewer.
     */
    @Override
    public String getHelp() {
        StringBuilder help = new StringBuilder();
        help.append("This viewer displays a table of the restriction enzymes that have been annotated ");
        help.append("on this sequence.<br><br>");
        help.append("The enzymes can be sorted by their properties by clicking on the table headers. Some ");
        help.append("or all of the enzymes can be saved to a separate enzyme set document by selecting them in ");
        help.append("the table and clicking \"Extract ");
        help.append("Selected Enzymes\". Use the \"Export table\" button to save all of the enzymes and their ");
        help.append("properties to a CSV (comma-separated values) file.<br><br>");
        help.append("A table of resulting restriction fragments is available in the \"Fragments\" viewer.");
        return help.toString();
    }

    /**
     * Specifies an array of selection signatures, defining the types of document that this viewer can display
     *
     * @return an array of document selection signatures
     */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // The signature admits any number of nucleotide sequences. The practical ceiling is
        // applied later, in hasRestrictionSites.
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)
        };
    }

    /**
     * @return true if this component should only be available in Geneious Pro mode
     */
    public boolean isProOnly() {
        return true;
    }

    /**
     * Creates a table of the enzymes annotated on the given sequences.
     *
     * @param annotatedDocuments the documents to be viewed
     * @return the enzyme table, or null if no sequence has restriction sites, there are too many sequences
     *         or the sequences cannot be read
     */
    @Override
    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        // This is a cheap scan done before any sequences are loaded. Returning null means no
        // enzymes viewer is offered for this selection.
        if (!hasRestrictionSites(annotatedDocuments)) {
            return null;
        }
        List<SequenceDocument> sequences;
        try {
            // Flattens single sequences and sequence lists into one list. Any
            // DocumentOperationException while reading also yields no viewer.
            sequences = SequenceUtilities.getSequences(annotatedDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        } catch (DocumentOperationException e) {
            return null;
        }

        // Lists.transform gives a lazy view that casts each element when it is read. The cast
        // relies on getSequences having been asked for the nucleotide alphabet.
        List<NucleotideSequenceDocument> list = Lists.transform(sequences, new Function<SequenceDocument, NucleotideSequenceDocument>() {
            public NucleotideSequenceDocument apply(SequenceDocument input) {
                return (NucleotideSequenceDocument) input;
            }
        });
        EnzymeTableFormat format;
        // Exactly one sequence gets the per-sequence format. Two or more sequences get the
        // multi-sequence format, and this includes a single list document holding several
        // sequences.
        if (list.size() == 1) {
            format = new RestrictionEnzymeTableFormat(list.get(0));
        } else {
            format = new MultiSequenceEnzymeTableFormat(list);
        }
        return new EnzymeTableFromCutSites(annotatedDocuments, format);
    }

    /**
     * Returns true at the first sequence found with a "restriction site" annotation. It returns
     * false when no sequence has one, or when the nucleotide sequence count exceeds the
     * "EnzymesViewer.maximumSequences" setting. For example, with the default of 100000, a
     * selection of 150000 sequences returns false without scanning any of them.
     */
    private boolean hasRestrictionSites(AnnotatedPluginDocument[] documents) {
        if (SequenceUtilities.getNumberOfSequences(Arrays.asList(documents), SequenceDocument.Alphabet.NUCLEOTIDE) > UserEditablePreferences.getIntSettingIfNotPresent("EnzymesViewer.maximumSequences", 100000)) {
            return false;
        }
        for (AnnotatedPluginDocument document : documents) {
            if (DocumentType.isSequence(document)) {
                if (hasRestrictionSite((SequenceDocument) document.getDocumentOrNull())) {
                    return true;
                }
            } else {
                // Any document that is not a single sequence is treated as a sequence list. The
                // assert is only checked when assertions are enabled.
                assert DocumentType.isSequenceList(document);
                SequenceListDocument list = (SequenceListDocument) document.getDocumentOrNull();
                List<NucleotideSequenceDocument> sequences = list.getNucleotideSequences();
                // When the list can supply a summary, its count of "restriction site" annotations
                // replaces a visit to every sequence.
                if (sequences instanceof SequenceListSummary.Provider) {
                    SequenceListSummary summary = ((SequenceListSummary.Provider) sequences).getSummary();
                    if (summary.getNumberOfAnnotationsOfType("restriction site") != 0) {
                        return true;
                    }
                } else {
                    for (SequenceDocument nucleotideSequence : sequences) {
                        if (hasRestrictionSite(nucleotideSequence)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Enzyme table whose visible enzyme list is afterwards controlled by the non-cutters toggle.
     */
    private class EnzymeTableFromCutSites extends EnzymeTableViewer {
        private final ShowNonCuttersAction nonCuttersAction;

        EnzymeTableFromCutSites(AnnotatedPluginDocument[] annotatedDocuments, EnzymeTableFormat tableFormat) {
            // The superclass starts with both cutters and non-cutters. The setViewer call below
            // replaces that list before the viewer is returned.
            super(annotatedDocuments, (TableFormat) tableFormat, AnnotatedCutSitesViewerFactory.getAllEnzymes(tableFormat));
            nonCuttersAction = new ShowNonCuttersAction(tableFormat);
            // setViewer immediately applies the stored choice. It therefore needs the action to be
            // assigned first, and it runs setEnzymes on this viewer while the constructor is still
            // running.
            nonCuttersAction.setViewer(this);
            // The custom renderer is installed only when the superclass created a table.
            if (table != null) {
                table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
                    @Override
                    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                        // A cell turns dark red only when it is unselected, non-null and the
                        // format calls its text at this column a cut value. Every other cell is
                        // reset to black, because the same renderer component is reused for every
                        // cell.
                        if (!isSelected && value != null && tableFormat.isCutValue(value.toString(), column)) {
                            c.setForeground(Color.red.darker());
                        } else {
                            c.setForeground(Color.black);
                        }

                        return c;
                    }
                });
            }
        }

        @Override
        public ActionProvider getActionProvider() {
            // Extends the standard table actions with an enzyme extraction action and the
            // non-cutters toggle.
            return new TableDocumentViewer.TableActionProvider(this) {
                @Override
                public List<GeneiousAction> getOtherActions() {
                    List<GeneiousAction> result = super.getOtherActions();
                    // The extract action is given the viewer's enzyme list as getEnzymes returns
                    // it at the moment the actions are built.
                    result.add(new ExtractEnzymeSetAction(EnzymeTableFromCutSites.this.getEnzymes(), EnzymeTableFromCutSites.this));
                    // The same toggle instance is added on every call, so its selected state
                    // carries over between calls.
                    result.add(nonCuttersAction);
                    return result;
                }
            };
        }
    }

    private static boolean hasRestrictionSite(SequenceDocument sequence) {
        return !SequenceUtilities.getAnnotationsOfType(sequence, "restriction site", true).isEmpty();
    }

    /**
     * Asks for cutters and non-cutters together. This is the initial content of every table this
     * factory builds.
     */
    protected static List<RestrictionEnzyme> getAllEnzymes(EnzymeTableFormat tableFormat) {
        return tableFormat.getEnzymes(EnzymeTableFormat.EnzymesToShow.CuttersAndNonCutters);
    }

    /**
     * Switches the viewer between the Cutters list and the CuttersAndNonCutters list, remembering
     * the user's choice.
     */
    private class ShowNonCuttersAction extends GeneiousAction.ToggleAction {
        private final EnzymeTableFormat tableFormat;
        /**
         * Stays null until setViewer runs, and actionToggled dereferences it. The toggle must
         * therefore be attached before it can fire.
         */
        private EnzymeTableViewer viewer;

        protected ShowNonCuttersAction(EnzymeTableFormat tableFormat) {
            super(new GeneiousActionOptions("Show Non-Cutters", "Show enzymes that do not cut anywhere in the sequence", IconUtilities.getIcons(new String[]{"non16.png", "non24.png", "non32.png", "non48.png", "non64.png"})));
            this.tableFormat = tableFormat;
        }

        public void actionToggled(ActionEvent e, boolean selected) {
            // When the format has only non-cutters, the toggle is forced on and the choice is not
            // saved. Viewing such a sequence then leaves the user's stored preference untouched.
            if (!onlyHasNonCuttingEnzymes()) {
                preferences().putBoolean(SHOW_NON_CUTTERS_KEY, selected);
            }
            // Selected means all enzymes, otherwise only cutters. For a format with only
            // non-cutters, the cutters-only list would leave the table empty, which is why such a
            // format forces the toggle on.
            viewer.setEnzymes(tableFormat.getEnzymes(selected ? EnzymeTableFormat.EnzymesToShow.CuttersAndNonCutters : EnzymeTableFormat.EnzymesToShow.Cutters));
            // Notifies the viewer's selection listeners, since the enzyme list has just changed.
            viewer.notifySelectionListeners();
        }

        void setViewer(EnzymeTableViewer viewer) {
            this.viewer = viewer;
            // The toggle is forced on when there are only non-cutters. Otherwise it follows the
            // stored preference, which defaults to false (cutters only).
            boolean show = onlyHasNonCuttingEnzymes() || preferences().getBoolean(SHOW_NON_CUTTERS_KEY, false);
            setSelected(show);
            // Applies the state at once with a null event. This also writes the same value back to
            // the preference unless the format has only non-cutters.
            actionToggled(null, show);
        }

        private boolean onlyHasNonCuttingEnzymes() {
            return tableFormat.hasOnlyNonCutters();
        }
    }
}
