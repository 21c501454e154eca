/*
 * Shows restriction fragments for the first document's nucleotide sequence in a table held in a
 * scroll pane. a_3 recomputes the rows on a background thread. It shows a loading panel, fetches
 * rows from d.a using the cut-each flag, reconfigures the columns, then swaps in the table or a
 * message panel. The flag lives in an AtomicBoolean that the toggle action writes and the worker
 * thread reads, and it is saved in Preferences. The action list depends on whether a_4 is set, so
 * listeners are notified whenever the view changes.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import ca.odell.glazedlists.gui.TableFormat;

import com.nordedex.components.AnimatedIcon;
import com.nordedex.geneious.common.q;
import com.nordedex.geneious.plugins.TableDocumentViewer;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Viewer for DNA Fragments.
 */
class SenseFragmentsViewer extends TableDocumentViewer<i> {
    /**
     * Only docs[0] is used, cast to NucleotideSequenceDocument in the constructor.
     */
    final NucleotideSequenceDocument sequenceDocument;
    /**
     * Written by the toggle and read by the update thread. The toggle is inverted: pressing "Cut
     * by all simultaneously" sets this to false.
     */
    final AtomicBoolean cutEach;
    final SimpleListenerManager actionsListeners = new SimpleListenerManager();
    /**
     * Replaced every time getOtherActions runs. setView notifies it only once it is non-null.
     */
    SimpleListener actionsListener;
    /**
     * Computed once in the constructor. When it is false, getComponent returns null.
     */
    private final boolean hasRestrictionSites;

    // This var tracks the true "current view".  It is initialised as LoadingContent as here
    // we assume that the table is loading
    Content currentView = new Content.LoadingContent();

    private static final String CUT_EACH_KEY = "each";
    /**
     * The node is taken from SenseFragmentsViewerFactory's package, so the stored flag outlives a
     * single viewer.
     */
    static final Preferences PREFERENCES = Preferences.userNodeForPackage(SenseFragmentsViewerFactory.class);

    private ActionProvider actionProvider = new ActionProvider() {
        public List<GeneiousAction> getOtherActions() {
            List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
            GeneiousAction.ToggleAction toggle = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Cut by all simultaneously", null, IconUtilities.getIcons("cutByAll16.png"))) {
                @Override
                public void actionToggled(ActionEvent e, boolean isDown) {
                    // Stores the inverse of the toggle and starts a full recompute with the new
                    // value.
                    cutEach.set(!isDown);
                    SenseFragmentsViewer.this.a_3();
                }
            };
            // The initial toggle state mirrors the stored flag, inverted to match actionToggled.
            toggle.setSelected(!cutEach.get());
            // The extra action from q.a is offered only while a_4 is non-null. The returned list
            // therefore differs before and after an update.
            if(a_4 != null) {
                actions.add(q.a(a_4));
            }

            actions.add(toggle);
            // Each call replaces the previous listener and fires it immediately for the list just
            // built.
            actionsListener = new g(this, actions);
            actionsListener.objectChanged();
            return actions;
        }

        public void addActionsChangedListener(SimpleListener l) {
            actionsListeners.add(l);
        }

        public void removeActionsChangedListener(SimpleListener l) {
            actionsListeners.remove(l);
        }
    };

    public ActionProvider getActionProvider() {
        return actionProvider;
    }

    /**
     * currentView changes at once on the calling thread. The scroll pane swap is queued with
     * invokeLater because Swing components are touched on the event thread. Two calls from one
     * update are queued in order, so the loading panel always precedes the final content.
     */
    private void setView(Content content) {
        currentView = content;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                a_3.setViewportView(content.getComponent());
            }
        });
        // the action list will be different depending on the current view
        if(actionsListener != null) {
            actionsListener.objectChanged();
        }
    }

    /**
     * No update starts here. The scroll pane stays empty until a_3() is first called.
     */
    public SenseFragmentsViewer(AnnotatedPluginDocument[] docs, List<i> results) {
        super(docs, new FragmentTableFormat(), results);
        sequenceDocument = (NucleotideSequenceDocument)docs[0].getDocumentOrNull();
        cutEach = new AtomicBoolean(PREFERENCES.getBoolean(CUT_EACH_KEY, false));
        hasRestrictionSites = !SequenceUtilities.getAnnotationsOfType(sequenceDocument, "restriction site", false).isEmpty();
        a_3 = new JScrollPane();
    }


    @Override
    public JComponent getComponent() {
        if(!hasRestrictionSites) {
            return null;
        }
        return a_3;
    }

    /**
     * Each call starts a new thread. Synchronizing on the viewer makes overlapping updates run one
     * after another instead of interleaving. Each run reads cutEach once at its start, and uses
     * and saves that value even if the toggle changes meanwhile.
     */
    public void a_3() {
        new Thread("Update fragments table") {
            @Override
            public void run() {
                synchronized(SenseFragmentsViewer.this) {
                    setView(new Content.LoadingContent());
                    boolean each = cutEach.get();
                    SenseFragmentsViewer.this.a(d.a(sequenceDocument, each));
                    // If a_4 is still null after the rows are set, b() is called, and action
                    // listeners are fired on the event thread so the action list can pick up the
                    // new a_4.
                    if(a_4 == null) {
                        b();
                        ThreadUtilities.invokeNowOrLater(new Runnable() {
                            public void run() {
                                actionsListeners.fire();
                            }
                        });
                    }
                    PREFERENCES.putBoolean(CUT_EACH_KEY, each);
                    // The format is switched before the other calls: 4 columns when each is true,
                    // 5 when it is false.
                    if(a_4 != null) {
                        ((FragmentTableFormat)a).setCutEach(each);
                        SenseFragmentsViewer.this.a(each ? new boolean[]{true, false, false} : new boolean[]{false, true, true});
                        SenseFragmentsViewer.this.a(each ? 0 : 3, false);
                    }
                    // Falls back to the message panel when a_4 is still null after the update.
                    setView(a_4 == null ? new Content.MessageContent() : new Content.TableContent(a_4));
                }
            }
        }.start();
    }

    /**
     * Until setCutEach is first called, reports 6 columns all named "dummy". Afterwards it takes
     * its names from row 1 (4 columns) when cutEach is true, or row 0 (5 columns) when false.
     */
    static class FragmentTableFormat implements TableFormat<i> {

        private static final String[][] COLUMN_NAMES = new String[][] {
                new String[] {"Start enzyme", "End enzyme", "Fragment start position", "Fragment end position (inclusive)", "Fragment length"},
                new String[] {"Enzyme", "Fragment start position", "Fragment end position (inclusive)", "Fragment length"}
        };
        private Boolean cutEach = null;

        private FragmentTableFormat() {
        }

        public int getColumnCount() {
            return cutEach == null ? 6 : COLUMN_NAMES[cutEach ? 1 : 0].length;
        }

        public String getColumnName(int column) {
            return cutEach == null ? "dummy" : COLUMN_NAMES[cutEach ? 1 : 0][column];
        }

        public void setCutEach(boolean cutEach) {
            this.cutEach = cutEach;
        }

        /**
         * Column 0 shows b_3 unless that is the empty string, then a_3. Column 1 shows a_3 only
         * when cutEach has been set to false and is blank otherwise. Columns 2 to 5 map directly,
         * and any other index throws IllegalArgumentException naming the index.
         */
        public Object valueAt(i exp, int column) {
            switch(column) {
                case 0:
                    // use the other enzyme when this one is empty
                    return "".equals(exp.b_3()) ? exp.a_3() : exp.b_3();
                case 1:
                    return cutEach != null && !cutEach ? exp.a_3() : "";
                case 2:
                    return exp.b_3();
                case 3:
                    return exp.a();
                case 4:
                    return exp.b();
                case 5:
                    return exp.c();
            }
            throw new IllegalArgumentException("" + column);
        }

        public Object getColumnValue(i rowObject, int columnIndex) {
            return valueAt(rowObject, columnIndex);
        }
    }

    // Components shown in the viewer's scroll pane
    abstract static class Content {
        /**
         * The private constructor keeps subclasses to the three nested here.
         */
        private Content() {
        }

        abstract JComponent getComponent();

        private static class LoadingContent extends Content {
            /**
             * Each LoadingContent builds its own panel, with an animated activity icon beside a
             * "Loading..." label.
             */
            private final JPanel panel = new JPanel(new FlowLayout());

            LoadingContent() {
                panel.add(AnimatedIcon.getActivityIcon().createComponent());
                panel.add(new JLabel("Loading..."));
            }

            @Override
            JComponent getComponent() {
                return panel;
            }
        }

        private static class TableContent extends Content {
            private final JTable table;

            TableContent(JTable table) {
                this.table = table;
            }

            @Override
            JComponent getComponent() {
                return table;
            }
        }

        /**
         * Shown when an update finishes with a_4 still null.
         */
        private static class MessageContent extends Content {
            private final JPanel panel = new JPanel(new FlowLayout());

            MessageContent() {
                panel.add(new JLabel("Although the selected document contains restriction sites, the resulting fragments cannot be calculated.  Perhaps the sites do not have recognition sequences."));
            }

            @Override
            JComponent getComponent() {
                return panel;
            }
        }
    }

}
