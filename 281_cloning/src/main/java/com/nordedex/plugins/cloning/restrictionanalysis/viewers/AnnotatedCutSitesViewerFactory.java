/*
 * Builds the "Enzymes" viewer, a table of the restriction enzymes annotated on one or more
 * nucleotide sequences or sequence lists. createViewer first calls containsCutSites, which stops
 * at the first document that has a "restriction site" annotation and gives up when the selection
 * holds more nucleotide sequences than a user-editable cap. If that passes, it picks a
 * single-sequence or multi-sequence EnzymeTableFormat and wraps it in EnzymeTableFromCutSites.
 * That viewer adds an extract-enzymes action and a ShowNonCuttersAction toggle, which swaps the
 * table between cutters only and cutters plus non-cutters. The toggle state is kept in per-user
 * Java Preferences, so every viewer made by this factory shares it.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import ca.odell.glazedlists.gui.TableFormat;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.plugins.TableDocumentViewer;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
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
import com.nordedex.plugins.cloning.restrictionanalysis.options.MultipleSequencesEnzymeTableFormat;
import com.nordedex.plugins.cloning.restrictionanalysis.options.SingleSequenceEnzymeTableFormat;
import com.nordedex.plugins.cloning.restrictionanalysis.table.EnzymeTableViewer;
import com.nordedex.plugins.cloning.restrictionanalysis.table.ExtractEnzymeSetAction;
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
     * Preference key for the last show-non-cutters choice; ShowNonCuttersAction.setViewer reads it
     * and actionToggled writes it.
     */
    private static final String showNonCuttersKey = "showNonCutters";

    /**
     * Returns the user preference node for this class's package, so every instance reads and
     * writes the same stored toggle value.
     */
    private static Preferences preferences() {
        return Preferences.userNodeForPackage(AnnotatedCutSitesViewerFactory.class);
    }

    @Override
    public String getName() {
        return "Enzymes";
    }

    @Override
    public String getDescription() {
        return "Restriction enzymes annotated to the sequence(s)";
    }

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

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequence documents, with Integer.MAX_VALUE as the
        // effective upper bound.
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)
        };
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    @Override
    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        // don't need to show this viewer for unannotated sequences
        if (!containsCutSites(annotatedDocuments)) {
            // Returning null means no Enzymes viewer is offered for this selection.
            return null;
        }

        List<SequenceDocument> sequences;
        try {
            // Lists.transform gives a lazy view, so each element is cast to SequenceDocument when
            // read by size() or get(0) below.
            sequences = Lists.transform(
                    SequenceUtilities.getSequences(annotatedDocuments,
                            SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY),
                    sequence -> (SequenceDocument) sequence);
        } catch (DocumentOperationException e) {
            // A failure while loading the sequences also hides the viewer instead of passing the
            // exception on.
            return null;
        }
        // Exactly one sequence gets the single-sequence format, and any other count gets the
        // multi-sequence format; for example, two selected sequences give size 2 and
        // MultipleSequencesEnzymeTableFormat.
        EnzymeTableFormat format = sequences.size() == 1 ? new SingleSequenceEnzymeTableFormat(sequences.get(0)) :
                new MultipleSequencesEnzymeTableFormat(sequences);

        return new EnzymeTableFromCutSites(annotatedDocuments, format);
    }

    /**
     * Returns true as soon as any document, or any sequence inside a list, has at least one
     * restriction site annotation. Returns false if none has one, or if the selection exceeds the
     * sequence cap.
     */
    private boolean containsCutSites(AnnotatedPluginDocument[] documents) {
        // The cap comes from the EnzymesViewer.maximumSequences setting, with 100000 passed as its
        // default.
        final int maximumSequences = UserEditablePreferences.getIntSettingIfNotPresent("EnzymesViewer.maximumSequences", 100000);
        int numberOfSequences = SequenceUtilities.getNumberOfSequences(Arrays.asList(documents), SequenceDocument.Alphabet.NUCLEOTIDE);
        // With the default cap, a selection of 100001 nucleotide sequences hides the viewer
        // without scanning any annotations, while 100000 goes on to the scan.
        if(numberOfSequences > maximumSequences) {
            return false;
        }
        for (AnnotatedPluginDocument doc : documents) {
            // Single sequences are checked directly; every other document is treated as a sequence
            // list, a precondition the assert checks when assertions are enabled.
            if (DocumentType.isSequence(doc)) {
                if (hasCutSites((SequenceDocument)doc.getDocumentOrNull())) {
                    return true;
                }
            } else {
                assert DocumentType.isSequenceList(doc);
                List<? extends SequenceDocument> sequences = ((SequenceListDocument)doc.getDocumentOrNull()).getNucleotideSequences();
                // When the list offers a summary, its count of restriction site annotations
                // decides the document without visiting each sequence; a count of zero moves on to
                // the next document.
                if(sequences instanceof SequenceListSummary.Provider) {
                    SequenceListSummary summary = ((SequenceListSummary.Provider)sequences).getSummary();
                    if(summary.getNumberOfAnnotationsOfType("restriction site") == 0) {
                        continue;
                    }
                    else {
                        return true;
                    }
                }
                else {
                    // Without a summary, each nucleotide sequence is scanned until one with a cut
                    // site is found.
                    for (SequenceDocument sequenceDocument : sequences) {
                        if(hasCutSites(sequenceDocument)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean hasCutSites(SequenceDocument sequence) {
        // A sequence counts as having cut sites when getAnnotationsOfType, called with the true
        // flag, returns at least one "restriction site" annotation.
        return !SequenceUtilities.getAnnotationsOfType(sequence, "restriction site", true).isEmpty();
    }

    /**
     * Will return all enzymes for the given table format
     *
     * @param format the table format to get the enzymes for
     * @return the list of enzymes
     */
    protected static List<RestrictionEnzyme> getAllEnzymes(EnzymeTableFormat format) {
        // Seeds the table with the full list; ShowNonCuttersAction then narrows it according to
        // the toggle.
        return format.getEnzymes(EnzymeTableFormat.EnzymesToShow.CuttersAndNonCutters);
    }

    /**
     * Enzyme table for this factory; it owns the show-non-cutters toggle and colours cells dark
     * red where the format asks for highlighting.
     */
    private class EnzymeTableFromCutSites extends EnzymeTableViewer {
        private final ShowNonCuttersAction showNonCuttersAction;

        EnzymeTableFromCutSites(AnnotatedPluginDocument[] sequences, final EnzymeTableFormat tableFormat) {
            // The table starts with every enzyme; setViewer below replaces the list at once to
            // match the saved toggle.
            super(sequences, (TableFormat) tableFormat, getAllEnzymes(tableFormat));

            showNonCuttersAction = new ShowNonCuttersAction(tableFormat);
            // setViewer must run after the superclass constructor because it calls actionToggled,
            // which updates this viewer's table.
            showNonCuttersAction.setViewer(this);

            // The highlighting renderer is installed only when b is non-null.
            if(b != null) {
                b.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
                    @Override
                    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                        // Only unselected, non-null cells are highlighted, and only when
                        // shouldHighlight accepts the cell text for that column; selected rows
                        // keep the normal selection colours.
                        if(!isSelected && value != null && tableFormat.shouldHighlight(value.toString(), column)) {
                            c.setForeground(Color.red.darker());
                        }
                        return c;
                    }
                });
            }
        }

        @Override
        public ActionProvider getActionProvider() {
            // A new provider is built on each call, but each one adds the same
            // showNonCuttersAction instance, so the toggle's state carries across calls.
            return new TableDocumentViewer.TableActionProvider(this) {
                @Override
                public List<GeneiousAction> getOtherActions() {
                    List<GeneiousAction> otherActions = super.getOtherActions();
                    // The extract action gets the result of c() together with this viewer.
                    otherActions.add(new ExtractEnzymeSetAction(EnzymeTableFromCutSites.this.c(), EnzymeTableFromCutSites.this));
                    otherActions.add(showNonCuttersAction);
                    return otherActions;
                }
            };
        }
    }

    /**
     * Toggle that switches the enzyme list between cutters only and cutters plus non-cutters, and
     * stores the choice.
     */
    private class ShowNonCuttersAction extends GeneiousAction.ToggleAction {
        private final EnzymeTableFormat tableFormat;
        /**
         * Set once by setViewer; actionToggled depends on it being non-null.
         */
        private EnzymeTableViewer viewer;

        protected ShowNonCuttersAction(EnzymeTableFormat tableFormat) {
            super(new GeneiousActionOptions("Show Non-Cutters", "Show enzymes that do not cut anywhere in the sequence",
                    IconUtilities.getIcons("non16.png", "non24.png", "non32.png", "non48.png", "non64.png")));
            this.tableFormat = tableFormat;
        }

        @Override
        public void actionToggled(ActionEvent e, boolean isSelected) {
            // When the format holds only non-cutters, setViewer forces the toggle on, so that
            // forced state is kept out of the stored preference.
            if(!onlyHasNonCuttingEnzymes()) {
                preferences().putBoolean(showNonCuttersKey, isSelected);
            }
            // Selected gives CuttersAndNonCutters and unselected gives Cutters; the list goes to
            // viewer.a, and updateTable then refreshes the view.
            viewer.a(tableFormat.getEnzymes(isSelected ? EnzymeTableFormat.EnzymesToShow.CuttersAndNonCutters : EnzymeTableFormat.EnzymesToShow.Cutters));
            viewer.updateTable();
        }

        void setViewer(EnzymeTableViewer viewer) {
            this.viewer = viewer;

            // Set saved value
            boolean showNonCutters = onlyHasNonCuttingEnzymes() || preferences().getBoolean(showNonCuttersKey, false);
            setSelected(showNonCutters);
            // actionToggled is called directly with a null event so the table is filled when the
            // viewer is created.
            actionToggled(null, showNonCutters);
        }

        private boolean onlyHasNonCuttingEnzymes() {
            return tableFormat.hasOnlyNonCutters();
        }
    }
}
