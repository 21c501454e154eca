/*
 * Supplies the Fragments viewer for one nucleotide sequence, listing the sense-strand fragments
 * that FragmentFinder computes from its annotated enzymes. There are two modes: cut by all enzymes
 * at once, or per-enzyme (each) mode. A toggle action chooses the mode, and its state is stored
 * inverted as the each preference. One FragmentTableFormat instance is shared by the table and the
 * toggle, which switches its header set and reloads rows, sort column and table layout each time
 * it fires.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import ca.odell.glazedlists.gui.TableFormat;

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

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

public class SenseFragmentsViewerFactory extends DocumentViewerFactory {
    static final Preferences preferences = Preferences.userNodeForPackage(SenseFragmentsViewerFactory.class);

    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        final NucleotideSequenceDocument document = (NucleotideSequenceDocument)annotatedDocuments[0].getDocumentOrNull();
        final FragmentTableFormat format = new FragmentTableFormat();
        // The saved each flag defaults to false, so cut-by-all is the starting mode. The second
        // argument to findFragments is the inverse of the flag, so true means cut by all.
        final AtomicBoolean eachMode = new AtomicBoolean(preferences.getBoolean("each", false));
        return new TableDocumentViewer<Fragment>(annotatedDocuments, format, FragmentFinder.findFragments(document, !eachMode.get())) {
            @Override
            public ActionProvider getActionProvider() {
                return new TableActionProvider(this) {
                    @Override
                    public List<GeneiousAction> getOtherActions() {
                        List<GeneiousAction> otherActions = new ArrayList<GeneiousAction>(super.getOtherActions());
                        // A new toggle is built on each call and immediately driven to the saved
                        // mode, so fetching the actions also reloads the rows and rewrites the
                        // preference.
                        GeneiousAction.ToggleAction cutByAll = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Cut by all simultaneously", null, IconUtilities.getIcons("cutByAll16.png"))) {
                            @Override
                            public void actionToggled(ActionEvent e, boolean toggle) {
                                // A toggle of true means cut by all: the format leaves each mode,
                                // fragments are recomputed for simultaneous digestion, column 3
                                // becomes the sort column and the stored each flag becomes false.
                                // A toggle of false reverses each step and sorts by column 0.
                                format.setEachMode(!toggle);
                                setRows(FragmentFinder.findFragments(document, !toggle));
                                setSortingColumn(toggle ? 3 : 0, false);
                                updateTable(toggle ? new boolean[]{false, true, true} : new boolean[]{true, false, false});
                                        preferences.putBoolean("each", !toggle);
                            }
                        };
                        cutByAll.setSelected(!eachMode.get());
                        cutByAll.actionToggled(null, !eachMode.get());
                        otherActions.add(cutByAll);
                        return otherActions;
                    }
                };
            }
        };
    }

    public String getName() {
        return "Fragments";
    }

    public String getDescription() {
        return "Length of sense strand fragments after digestion";
    }

    @SuppressWarnings({"StringBufferReplaceableByString"})
    public String getHelp() {
        StringBuilder s = new StringBuilder();
        s.append("This viewer displays a table of the sense fragments that would result from digestion with the ");
        s.append("annotated restriction enzymes.<br><br>");
        s.append("The fragments can be sorted by their properties by clicking on the table headers. ");
        s.append("Use the \"Export table...\" button to save all of the fragments and their ");
        s.append("properties to a CSV (comma-separated values) file.<br><br>");
        s.append("For a table of the annotated restriction enzymes, see the \"Enzymes\" viewer.");

        return s.toString();
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, 1)
        };
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    private static final String[][] columnNames =
            {{"Start enzyme", "End enzyme", "Fragment start position", "Fragment end position (inclusive)", "Fragment length"},
             {                "Enzyme",                                "Fragment start position", "Fragment end position (inclusive)", "Fragment length"}};
    protected class FragmentTableFormat implements TableFormat<Fragment> {
        /**
         * Null until setEachMode is first called, and until then the table reports six placeholder
         * columns all named dummy.
         */
        private Boolean eachMode = null;
        public int getColumnCount() {
            // Column counts come from the header row chosen by mode: five names when each mode is
            // off and four when it is on.
            return eachMode == null ? 6 : columnNames[eachMode ? 1 : 0].length;
        }

        public String getColumnName(int column) {
            return eachMode == null ? "dummy" : columnNames[eachMode ? 1 : 0][column];
        }

        public void setEachMode(boolean b) {
            eachMode = b;
        }

        /**
         * Column 0 shows the right label, or the left label when the right one is empty. Column 1
         * shows the left label only when each mode is set and off, and otherwise an empty string.
         * Column 2 is the right label, and columns 3 to 5 give start, end and length. Any other
         * index throws IllegalArgumentException carrying the index.
         */
        public Object getColumnValue(Fragment fragment, int column) {
            switch(column) {
                case 0: return "".equals(fragment.getRightLabel()) ? fragment.getLeftLabel() : fragment.getRightLabel();
                case 1: return eachMode != null && !eachMode ? fragment.getLeftLabel() : "";
                case 2: return fragment.getRightLabel();
                case 3: return fragment.getStart();
                case 4: return fragment.getEnd();
                case 5: return fragment.getLength();
            }
            throw new IllegalArgumentException("" + column);
        }
    }
}
