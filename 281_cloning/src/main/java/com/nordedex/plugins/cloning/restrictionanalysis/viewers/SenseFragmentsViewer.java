/*
 * Shows the fragments table for the selected sequences, swapping the scroll pane's content between
 * a loading indicator, the fragment table and a message panel. updateFragments runs on a
 * background thread: it gets documents from SequenceDocumentLoader and passes them, with the
 * digestSingly flag, to FragmentBuilder. Then, through ThreadUtilities, it installs the rows or a
 * message. The action provider's actions are enabled only while the table view is showing, and
 * setContent notifies fragmentsListener so they update. The digest-singly choice is stored under
 * the "each" key in the factory package's Preferences node.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import ca.odell.glazedlists.gui.TableFormat;

import com.nordedex.geneious.common.Q;
import com.nordedex.geneious.plugins.TableDocumentViewer;
import com.nordedex.geneious.privateApi.FlatLineBorder;
import com.nordedex.geneious.publicapi.components.BorderlessScrollPane;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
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

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

class SenseFragmentsViewer extends TableDocumentViewer<Fragment> {

    private static final String eachKey = "each";
    private final SequenceDocumentLoader fragmentData;
    /**
     * An AtomicBoolean because the toggle action sets it and the update thread reads it.
     */
    private final AtomicBoolean digestSingly;
    /**
     * Created in getOtherActions and null until then, so setContent checks for null before
     * notifying it.
     */
    private SimpleListener fragmentsListener;

    private static Preferences preferences() {
        return Preferences.userNodeForPackage(SenseFragmentsViewerFactory.class);
    }

    /**
     * The three states shown inside the scroll pane: loading, table and message.
     */
    private abstract static class ContentView {

        abstract JComponent getView();

        private static class LoadingView extends ContentView {

            private final JPanel loadingPanel;

            LoadingView() {
                this.loadingPanel = new JPanel(new FlowLayout());

                loadingPanel.add(GuiUtilities.getAnimatedLoadingThrobber(16));
                loadingPanel.add(new JLabel("Loading..."));
            }

            @Override
            JComponent getView() {
                return loadingPanel;
            }
        }

        private static class TableView extends ContentView {

            private final JTable table;

            TableView(JTable table) {
                this.table = table;
            }

            @Override
            JComponent getView() {
                return table;
            }
        }

        private static class MessageView extends ContentView {

            private final JPanel container;

            /**
             * The message is chosen by siteCount: 0 or less gives "No Fragment Data", 1 to 1000
             * says fragments cannot be calculated, and above 1000 reports too many sites. For
             * example, 1500 sites over two documents gives "Too many restriction sites on selected
             * documents".
             */
            MessageView(int numDocs, int siteCount) {
                final JPanel messagePanel = new JPanel(new FlowLayout());
                this.container = new JPanel(new FlowLayout(FlowLayout.CENTER));

                // Only numDocs of exactly 1 uses singular wording; any other count, including 0,
                // is plural.
                boolean plural = numDocs != 1;
                String header;
                String message;
                boolean sitesCounted = siteCount > 0;

                if (sitesCounted) {
                    if (siteCount <= 1000) {
                        header = "Fragments cannot be calculated";
                        message = "Ensure the cut sites have recognition sequences.";
                    } else {
                        header = "Too many restriction sites on selected document" + (plural ? "s" : "");
                        message = "Only selections with fewer than 1000 sites in each document are viewable.";
                    }
                } else {
                    header = "No Fragment Data";
                    message = "The selected " + (plural ? "documents do" : "document does") + " not contain restriction sites";
                }

                GEditorPane messageText = new GEditorPane("text/html", "<html><center><h3>" + header + "</h3>" + message + "</center></html>");
                messageText.setEditable(false);

                messagePanel.add(messageText);
                messagePanel.setBackground(UI.General.getPanelContentBackgroundColor());
                messagePanel.setBorder(new FlatLineBorder());

                container.add(messagePanel);
            }
            @Override
            JComponent getView() {
                return container;
            }
        }
    }

    /**
     * Starts in the loading state until setContent replaces it.
     */
    private ContentView content = new ContentView.LoadingView();
    /**
     * Holds listeners the host registers through the action provider; updateFragments fires them
     * the first time b is still null after rows load.
     */
    private final SimpleListenerManager listenerManager = new SimpleListenerManager();

    public SenseFragmentsViewer(AnnotatedPluginDocument[] annotatedDocuments, List<Fragment> fragments)
    {
        super(annotatedDocuments, new FragmentTableFormat(), fragments);

        // Defaults to true when no choice has been stored.
        this.digestSingly = new AtomicBoolean(preferences().getBoolean(eachKey, true));
        a = new BorderlessScrollPane();
        // The loader answers hasFragmentData, isDigestable and hasUsableFragments, and supplies
        // the documents to updateFragments.
        fragmentData = new SequenceDocumentLoader(annotatedDocuments);
    }

    public boolean hasFragmentData() {
        return fragmentData.isWithinLimits();
    }

    public boolean isDigestable() {
        return fragmentData.loadIfSingleSequence();
    }

    public boolean hasUsableFragments() {
        return fragmentData.isViewable();
    }

    /**
     * A single provider instance, so listener registrations persist across getActionProvider
     * calls.
     */
    private final ActionProvider actionProvider = new ActionProvider() {

        @Override
        public List<GeneiousAction> getOtherActions() {

            final List<GeneiousAction> actions = new ArrayList<GeneiousAction>();

            // Toggling stores the new state and starts a background rebuild; the preference is
            // written only once the rebuilt fragments are viewable.
            GeneiousAction.ToggleAction byEachAction = new GeneiousAction.ToggleAction(
                    new GeneiousActionOptions("Digest by single enzymes", "Digest sequence using each enzyme separately",
                            IconUtilities.getIconsFromPrefix("cutByAll")))
            {
                @Override
                public void actionToggled(ActionEvent e, boolean selected) {
                    digestSingly.set(selected);
                    updateFragments();
                }
            };
            byEachAction.setSelected(digestSingly.get());

            if (b != null) {
                // When c() has more than one element the title is plain "Fragments"; otherwise the
                // FileUtils.a result is put before it.
                String title = c().length > 1 ? "Fragments" : FileUtils.a(c()) + " Fragments";
                actions.add(Q.a(b, title));
            }

            actions.add(byEachAction);

            // Each call replaces the previous listener, so only the most recently returned action
            // list follows content changes.
            fragmentsListener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            for (GeneiousAction action : actions) {
                                // Runs on the event thread and reads the current content, so every
                                // action is enabled only while the table view is shown.
                                action.setEnabled(content instanceof ContentView.TableView);
                            }
                        }
                    });
                }
            };
            // Called at once to set the initial enabled state.
            fragmentsListener.objectChanged();

            return actions;
        }

        @Override
        public void addActionsChangedListener(SimpleListener listener) {
            listenerManager.add(listener);
        }

        @Override
        public void removeActionsChangedListener(SimpleListener listener) {
            listenerManager.remove(listener);
        }
    };

    @Override
    public ActionProvider getActionProvider() {
        return actionProvider;
    }

    /**
     * The view is recorded immediately but placed in the viewport later on the event thread,
     * because this is also called from the background update thread.
     */
    private void setContent(ContentView view) {
        this.content = view;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                a.setViewportView(view.getView());
            }
        });
        if(fragmentsListener != null) {
            fragmentsListener.objectChanged();
        }
    }

    @Override
    public JComponent getComponent() {
        // Returns null when the loader reports the data outside its limits, the same case in which
        // the factory offers no viewer.
        if(!hasFragmentData()) {
            return null;
        }
        return a;
    }

    private static class FragmentTableFormat implements TableFormat<Fragment> {

        /**
         * The order must match the valueAt switch cases 0 to 5.
         */
        final static private String[] COLUMN_NAMES = {
                "Document Name",
                "Fragment length",
                "Start enzyme",
                "End enzyme",
                "Fragment start position",
                "Fragment end position (inclusive)",
        };

        @Override public int getColumnCount() { return COLUMN_NAMES.length; }

        @Override public String getColumnName(int column) {
            return COLUMN_NAMES[column];
        }

        public Object valueAt(Fragment fragment, int column) {
            switch (column) {
                case 0: return fragment.getDocumentName();
                case 1: return fragment.getLength();
                case 2: {
                    String name = fragment.getStartEnzyme();
                    // An empty enzyme name is shown as "-".
                    return name.isEmpty() ? "-" : name;
                }
                case 3: {
                    String name = fragment.getEndEnzyme();
                    return name.isEmpty() ? "-" : name;
                }
                case 4: return fragment.getStart();
                case 5: return fragment.getEnd();
                // Any column outside 0 to 5 throws IllegalArgumentException with the column
                // number.
                default: throw new IllegalArgumentException("" + column);
            }
        }

        @Override
        public Object getColumnValue(Object baseObject, int columnIndex) {
            return valueAt((Fragment)baseObject, columnIndex);
        }
    }

    public void updateFragments() {
        // Each call starts a new thread, and the block below synchronizes on this viewer so
        // fragment builds run one at a time.
        new Thread("Update fragments table") {
            @Override
            public void run() {
                synchronized(SenseFragmentsViewer.this) {
                    // The loading indicator shows while fragments are built.
                    setContent(new ContentView.LoadingView());
                    final SequenceDocument[] docs = fragmentData.getSequenceDocuments();
                    final boolean each = digestSingly.get();
                    final List<Fragment> fragments = FragmentBuilder.buildFragments(docs, each);

                    // The table is updated through ThreadUtilities.invokeLater, after the build
                    // and away from the worker thread.
                    ThreadUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if (fragmentData.isViewable()) {
                                a(fragments);
                                // When b is still null after the rows are set, a() is called and
                                // the registered action listeners are fired.
                                if(b == null) {
                                    a();
                                    ThreadUtilities.invokeNowOrLater(listenerManager::fire);
                                }
                                // The digest choice is saved only after a viewable result.
                                preferences().putBoolean(eachKey, each);

                                if(b != null) {
                                    a(new boolean[]{true, true, true, true, true});
                                    a(0, false);
                                }
                            }else {
                                // Clearing b makes the message view be chosen below.
                                b = null;
                            }
                            // A null b shows the message built from the document count and the
                            // loader's site count; otherwise b is wrapped in the table view.
                            setContent(b == null ?
                                    new ContentView.MessageView(docs.length, fragmentData.getSiteCount())
                                    : new ContentView.TableView(b));
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        return new DocumentViewerMessageHandler() {

            @Override
            public boolean handleMessage(Element message, String senderName, boolean focusReciever) {
                // Accepts only a "FocusNow" message from the sender "VirtualGel"; every other
                // message returns false.
                return senderName.equals("VirtualGel")
                        && message != null && message.getName().equals("FocusNow");
            }
        };
    }
}
