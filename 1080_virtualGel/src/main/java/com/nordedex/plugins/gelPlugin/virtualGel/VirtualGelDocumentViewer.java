/*
 * Builds and shows a simulated gel for the selected documents. Creating the viewer only stores the
 * document list. getComponent returns a container at once, showing a loading label. A SwingWorker
 * then feeds each document into the shared GelSampleBuilder off the event thread, and done() swaps
 * in the gel panel and its options. A "ViewerReady" message can arrive before or after that panel
 * exists, so it is kept in a flag and copied into the panel's options whichever comes first. The
 * printable stays null until the panel is built.
 */
package com.nordedex.plugins.gelPlugin.virtualGel;

import com.nordedex.components.ExpanderPanel;
import com.nordedex.geneious.publicapi.components.BorderlessScrollPane;
import com.nordedex.geneious.publicapi.components.ScrollPaneLayoutThatCorrectlyAccountsForVerticalScrollbarWidth;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.awt.BorderLayout;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.jdom.Element;

public final class VirtualGelDocumentViewer extends DocumentViewer {
    /**
     * Null until createPanel runs from the worker's done(), which is why the message handler
     * checks it before use.
     */
    private GelPanel gelPanel;
    private final List<AnnotatedPluginDocument> documents;
    /**
     * Shared by the background loading and the GelPanel built afterwards; it holds every added
     * document and its groups.
     */
    private final GelSampleBuilder laneSet = new GelSampleBuilder();
    /**
     * Per-package user preferences, used here only to remember whether the options side panel is
     * expanded.
     */
    private final Preferences preferences;
    /**
     * Returned straight away by getComponent; its content is replaced once loading ends.
     */
    private final JPanel container;
    private ExtendedPrintable printable;
    /**
     * Set by the incoming message handler; createPanel copies it so a message received during
     * loading is not lost.
     */
    private boolean viewerReady = false;


    public VirtualGelDocumentViewer(List<AnnotatedPluginDocument> documents) {
        preferences = Preferences.userNodeForPackage(this.getClass());
        container = new JPanel(new BorderLayout());
        this.documents = documents;
    }

    /**
     * Synchronized on the viewer so two calls cannot interleave their changes to laneSet. Each
     * document is added, then every group's entries are rebuilt, then the builder digests, so all
     * three steps run once per document, in list order.
     */
    public synchronized void loadLanes() {
        for (AnnotatedPluginDocument document : documents) {
            laneSet.addDocument(document);
            updateLanes();
            laneSet.digest();
        }
    }

    /**
     * True when the sequence has at least one restriction-site annotation that has intervals.
     */
    public static boolean hasRestrictionSites(SequenceDocument doc) {
        return !getRestrictionSites(doc).isEmpty();
    }

    /**
     * Rebuilds entries for every group laneSet has at the time of the call.
     */
    private void updateLanes() {
        for (FragmentGroup group : laneSet.getGroups()) {
            group.rebuildEntries();
        }
    }

    public JComponent getComponent() {
        // Placeholder shown while the lanes load in the background.
        container.add(new JLabel("Loading...", SwingConstants.CENTER), BorderLayout.CENTER);
        // doInBackground runs on a worker thread; done() runs on the event dispatch thread, so the
        // Swing panel is built there.
        new SwingWorker<Void, Void>() {
            protected Void loadInBackground() {
                loadLanes();
                return null;
            }

            protected void done() {
                super.done();

                // The loading label is removed before the real panel is added, and revalidate lays
                // out the container again because it may already be on screen.
                container.removeAll();
                container.add(createPanel(), BorderLayout.CENTER);
                container.revalidate();
            }

            protected Void doInBackground() throws Exception {
                return loadInBackground();
            }
        }.execute();
        return container;
    }

    /**
     * The gel sits in a scroll pane in the centre, and the options sit on the east side inside a
     * collapsible expander.
     */
    private JPanel createPanel() {
        gelPanel = new GelPanel(laneSet, getOutgoingMessageHandler());
        final Options opts = gelPanel.getOptions();
        // Every option change is saved straight to preferences.
        opts.addChangeListener(opts::savePreferences);
        opts.setHorizontallyCompact(true);
        gelPanel.getOptions().setViewerReady(viewerReady);
        // The panel starts expanded unless a stored preference says otherwise.
        final ExpanderPanel expanderPanel = new ExpanderPanel(preferences.getBoolean("expanded", true));
        expanderPanel.setBorder(new MatteBorder(0, 1, 0, 1, UI.General.getBorderLightColor()));
        final JPanel rhs = new JPanel(new BorderLayout());
        final JPanel options = opts.getPanel();
        options.setBorder(new EmptyBorder(5, 5, 5, 5));
        rhs.add(options, BorderLayout.NORTH);
        final JPanel expanderHolder = new JPanel(new BorderLayout());
        expanderHolder.add(expanderPanel, BorderLayout.WEST);

        final JScrollPane gelPanelScrollPane = new BorderlessScrollPane(gelPanel);
        // speed up scroll wheel in gelPanel
        gelPanelScrollPane.getHorizontalScrollBar().setUnitIncrement(15);
        gelPanelScrollPane.getVerticalScrollBar().setUnitIncrement(15);

        // The options area scrolls vertically only, since its horizontal scroll bar is turned off.
        final JScrollPane optionsScrollPane = new BorderlessScrollPane(rhs);
        optionsScrollPane.setLayout(new ScrollPaneLayoutThatCorrectlyAccountsForVerticalScrollbarWidth());
        optionsScrollPane.setWheelScrollingEnabled(true);
        optionsScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        optionsScrollPane.getVerticalScrollBar().setUnitIncrement(15);

        expanderHolder.add(optionsScrollPane, BorderLayout.CENTER);

        final JPanel gelViewer = new JPanel(new BorderLayout());
        gelViewer.add(gelPanelScrollPane, BorderLayout.CENTER);
        gelViewer.add(expanderHolder, BorderLayout.EAST);

        // On expand or collapse, the new state is stored for later viewers and the options are
        // hidden or shown; revalidate lets the gel take the freed width.
        expanderPanel.addExpansionListener(() -> {
            preferences.putBoolean("expanded", expanderPanel.isExpanded());
            opts.setVisible(expanderPanel.isExpanded());
            rhs.setVisible(expanderPanel.isExpanded());
            gelViewer.revalidate();
        });
        printable = gelPanel.getExtendedPrintable();
        return gelViewer;
    }

    public ExtendedPrintable getExtendedPrintable() {
        return printable;
    }

    /**
     * Annotations with no intervals are dropped, so they never count towards hasRestrictionSites
     * or the factory's site limit.
     */
    static List<SequenceAnnotation> getRestrictionSites(SequenceDocument seq) {
        List<SequenceAnnotation> annotations = SequenceUtilities.getAnnotationsOfType(seq, "restriction site", true);
        annotations.removeIf(annotation -> annotation.getIntervals().isEmpty());
        return annotations;
    }

    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        return new DocumentViewerMessageHandler() {
            public boolean handleMessage(Element message, String senderName, boolean processed) {
                // Only a "ViewerReady" message from the sender "SenseFragmentViewer" is consumed
                // and answered with true; any other message returns false.
                if (message != null && message.getName().equals("ViewerReady") && senderName.equals("SenseFragmentViewer")) {
                    viewerReady = true;
                    // While loading, the panel may not exist yet; createPanel then applies the
                    // flag.
                    if(gelPanel != null) {
                        gelPanel.getOptions().setViewerReady(viewerReady);
                    }
                    return true;
                }
                return false;
            }
        };
    }
}
