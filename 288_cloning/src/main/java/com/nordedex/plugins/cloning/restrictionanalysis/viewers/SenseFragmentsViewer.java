/*
 * Shows a table of the restriction fragments of one nucleotide sequence, computing them off the
 * event thread. updateFragmentsTable starts a worker thread that holds the viewer's lock while it
 * works. The worker shows a loading panel, asks FragmentFinder for fragments in the mode read from
 * cutSequentially, and queues a FragmentsLoadedTask with the result. The scroll pane's content is
 * swapped through setFragmentsView, which also re-runs the action enabler. The cut mode is shared
 * between the toggle action and the worker through an AtomicBoolean that starts from a stored
 * preference.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import ca.odell.glazedlists.gui.TableFormat;

import com.nordedex.components.AnimatedIcon;
import com.nordedex.geneious.common.TableExporter;
import com.nordedex.geneious.plugins.TableDocumentViewer;
import com.nordedex.geneious.publicapi.components.BorderlessScrollPane;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.FileUtils;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

class SenseFragmentsViewer extends TableDocumentViewer<EnzymeRow> {

    /**
     * Preference key for the initial cut mode. It defaults to false, which means cutting by all
     * enzymes simultaneously.
     */
    private static final String EACH_KEY = "each";

    /**
     * Only the first document is used. The factory's selection signature admits exactly one
     * nucleotide sequence.
     */
    final NucleotideSequenceDocument sequence;
    /**
     * True means cutting enzyme by enzyme. The toggle action stores the opposite of its own
     * selected state here.
     */
    final AtomicBoolean cutSequentially;
    /**
     * Computed once in the constructor. When it is false, getComponent returns null and nothing is
     * shown.
     */
    private final boolean hasSites;
    /**
     * Null until the actions are first built, which is why setFragmentsView checks it before
     * calling it.
     */
    SimpleListener actionsChangedListener;

    static Preferences getPreferences() {
        return Preferences.userNodeForPackage(SenseFragmentsViewerFactory.class);
    }

    public SenseFragmentsViewer(AnnotatedPluginDocument[] documents, List<EnzymeRow> enzymes) {
        super(documents, new FragmentTableFormat(), enzymes);
        sequence = (NucleotideSequenceDocument) documents[0].getDocumentOrNull();
        cutSequentially = new AtomicBoolean(getPreferences().getBoolean(EACH_KEY, false));
        hasSites = !SequenceUtilities.getAnnotationsOfType(sequence, "restriction site", false).isEmpty();
        // Replaces the inherited scroll pane with a borderless one, whose viewport
        // setFragmentsView fills later.
        scrollPane = new BorderlessScrollPane();
    }

    /**
     * byEnzyme picks between two column sets. True selects the four-column set headed "Enzyme",
     * and false selects the five-column set with start and end enzymes.
     */
    static class FragmentTableFormat implements TableFormat<EnzymeRow> {

        // null until the cutting mode is known; a placeholder layout is used meanwhile
        private Boolean byEnzyme;
        private static final String[][] columnNames = new String[][]{
                new String[]{
                        "Start enzyme",
                        "End enzyme",
                        "Fragment start position",
                        "Fragment end position (inclusive)",
                        "Fragment length"
                },
                new String[]{
                        "Enzyme",
                        "Fragment start position",
                        "Fragment end position (inclusive)",
                        "Fragment length"
                }
        };

        private FragmentTableFormat() {
            byEnzyme = null;
        }

        public int getColumnCount() {
            // While the mode is unknown, the format reports six columns, each named "dummy".
            return byEnzyme == null ? 6 : columnNames[byEnzyme ? 1 : 0].length;
        }

        public String getColumnName(int column) {
            return byEnzyme == null ? "dummy" : columnNames[byEnzyme ? 1 : 0][column];
        }

        public void setByEnzyme(boolean byEnzyme) {
            this.byEnzyme = byEnzyme;
        }

        public Object getCellValue(EnzymeRow row, int column) {
            switch (column) {
                case 0:
                    // Column 0 falls back to the enzyme name when the row's sequence is the empty
                    // string.
                    return "".equals(row.getSequence()) ? row.getName() : row.getSequence();
                case 1:
                    // Column 1 shows the name only when byEnzyme is known and false, and is blank
                    // otherwise.
                    return byEnzyme != null && !byEnzyme ? row.getName() : "";
                case 2:
                    return row.getSequence();
                case 3:
                    return row.getStart();
                case 4:
                    return row.getLength();
                case 5:
                    return row.getEnd();
                default:
                    // Any column index other than 0 to 5 throws, with the index as the message.
                    throw new IllegalArgumentException("" + column);
            }
        }

        public Object getColumnValue(EnzymeRow row, int column) {
            return getCellValue(row, column);
        }
    }

    /**
     * Created once per viewer, although each getOtherActions call builds fresh action instances.
     */
    private ActionProvider actionProvider = new ActionProvider() {
        @Override
        public List<GeneiousAction> getOtherActions() {

            final List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
            final GeneiousAction.ToggleAction cutAtOnce = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Cut by all simultaneously", null, IconUtilities.getIconsFromPrefix("cutByAll"))) {
                public void actionToggled(ActionEvent e, boolean selected) {
                    // Stores the inverse of the toggle, then recomputes the fragments on a new
                    // thread.
                    cutSequentially.set(!selected);
                    updateFragmentsTable();
                }
            };
            // The checkbox mirrors the current mode: it is checked when cutting is simultaneous.
            cutAtOnce.setSelected(!cutSequentially.get());

            // Export is offered only when a table exists. A single document named Sample gives
            // "Sample Fragments", and several documents give "Fragments".
            if (table != null) {
                String fragments = getDocuments().length > 1 ? "Fragments" : FileUtils.getDocumentName(getDocuments()) + " Fragments";
                actions.add(TableExporter.createExportAction(table, fragments));
            }

            actions.add(cutAtOnce);
            // Replaces any earlier enabler with one for this new list. Firing it at once updates
            // the fresh actions before they are returned.
            actionsChangedListener = new ActionEnabler(this, actions);
            actionsChangedListener.objectChanged();

            return actions;
        }

        @Override
        public void addActionsChangedListener(SimpleListener listener) {
            // Listeners are kept in listenerManager, which is also available to the rest of the
            // viewer.
            listenerManager.add(listener);
        }

        @Override
        public void removeActionsChangedListener(SimpleListener listener) {
            listenerManager.remove(listener);
        }
    };

    public ActionProvider getActionProvider() {
        return actionProvider;
    }

    /**
     * Starts as the loading view. Later views replace it only through setFragmentsView.
     */
    FragmentsView fragmentsView = new FragmentsView.LoadingView();
    final SimpleListenerManager listenerManager = new SimpleListenerManager();

    /**
     * The field is set on the calling thread, while the viewport swap is queued on the Swing event
     * thread, where Swing components are meant to be changed.
     */
    private void setFragmentsView(FragmentsView view) {
        this.fragmentsView = view;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                scrollPane.setViewportView(view.getView());
            }
        });
        if (actionsChangedListener != null) {
            actionsChangedListener.objectChanged();
        }
    }

    @Override
    public JComponent getComponent() {
        if (!hasSites) {
            return null;
        }
        return scrollPane;
    }

    /**
     * The private constructor allows only the nested classes to extend it.
     */
    static abstract class FragmentsView {
        private FragmentsView() {
        }

        abstract JComponent getView();

        private static class TableView extends FragmentsView {

            private final JTable table;

            TableView(JTable table) {
                this.table = table;
            }

            @Override
            JComponent getView() {
                return table;
            }
        }

        private static class LoadingView extends FragmentsView {

            private final JPanel panel = new JPanel(new FlowLayout());

            LoadingView() {
                panel.add(AnimatedIcon.getActivityIcon().createComponent());
                panel.add(new JLabel("Loading..."));
            }

            @Override
            JComponent getView() {
                return panel;
            }
        }

        private static class MessageView extends FragmentsView {

            private final JPanel panel = new JPanel(new FlowLayout());

            MessageView() {
                panel.add(new JLabel("Although the selected document contains restriction sites, the resulting fragments cannot be calculated.  Perhaps the sites do not have recognition sequences."));
            }

            @Override
            JComponent getView() {
                return panel;
            }
        }
    }

    /**
     * Each call starts a new thread. Synchronizing on the viewer makes overlapping computations
     * run one at a time, each from the loading view through to queuing its result.
     */
    public void updateFragmentsTable() {
        new Thread("Update fragments table") {
            @Override
            public void run() {
                synchronized (SenseFragmentsViewer.this) {
                    setFragmentsView(new FragmentsView.LoadingView());
                    // The mode is read once under the lock, so the fragments and the mode passed
                    // to the task match even if the toggle changes meanwhile.
                    boolean cutSequentially = SenseFragmentsViewer.this.cutSequentially.get();
                    List all = FragmentFinder.getFragments(sequence, cutSequentially);
                    // The lock is released once the task is queued, not once it has run.
                    ThreadUtilities.invokeLater(new FragmentsLoadedTask(this, all, cutSequentially));
                }
            }
        }.start();
    }
}
