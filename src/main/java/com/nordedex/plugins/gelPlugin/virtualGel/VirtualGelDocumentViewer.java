/*
 * Shows the virtual gel for the documents passed in by the factory. Nothing is built in the
 * constructor. load feeds each document to a LaneBuilder and computes bands and digest lanes, then
 * schedules on the Swing event thread the replacement of getComponent's loading label with the
 * gel, its options and an expander. The GelPanel reads its lanes from the same LaneBuilder.
 */
package com.nordedex.plugins.gelPlugin.virtualGel;

import com.nordedex.components.ExpanderPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.virion.jam.util.SimpleListener;

/**
 * Displays a virtual gel based on the selected documents.
 */
public class VirtualGelDocumentViewer extends DocumentViewer {
    private List<AnnotatedPluginDocument> documents;
    private LaneBuilder laneBuilder = new LaneBuilder();
    /**
     * Per-user preference node for this package; here it stores only whether the options panel is
     * expanded.
     */
    private Preferences preferences = Preferences.userNodeForPackage(getClass());
    final JPanel contentPanel = new JPanel(new BorderLayout());
    /**
     * Makes load process the documents at most once, even if it is called again.
     */
    private boolean started = false;
    ExtendedPrintable printable;

    public VirtualGelDocumentViewer(List<AnnotatedPluginDocument> documents) {
        this.documents = documents;
    }

    /**
     * Because the method is synchronized, two concurrent calls cannot both pass the started check.
     * Bands and digest lanes are rebuilt after each document, so when the loop ends they reflect
     * all documents.
     */
    public synchronized void load() {
        if(started) {
            return;
        }
        started = true;

        for(AnnotatedPluginDocument doc : documents) {
            laneBuilder.addDocument(doc);
            rebuildLanes();
            laneBuilder.buildDigestLanes();
        }

        // Swing changes are made on the event thread once lane building has finished.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                synchronized (contentPanel) {
                    contentPanel.removeAll();
                    contentPanel.add(createViewPanel(), BorderLayout.CENTER);
                    contentPanel.revalidate();
                }
            }
        });
    }

    /**
     * True when at least one restriction-site annotation with an interval exists.
     */
    public static boolean hasRestrictionSites(SequenceDocument document) {
        return !getRestrictionSites(document).isEmpty();
    }

    /**
     * Only main lanes are rebuilt here; buildDigestLanes rebuilds its own lanes.
     */
    public void rebuildLanes() {
        for(Lane lane : laneBuilder.getLanes()) {
            lane.rebuildBands();
        }
    }

    public JComponent getComponent() {
        // Placeholder that stays until load swaps in the view panel.
        contentPanel.add(new JLabel("Loading GEL...", JLabel.CENTER), BorderLayout.CENTER);
        return contentPanel;
    }

    /**
     * Create the GEL graphic for this panel.
     */
    private JPanel createViewPanel() {
        // Set up the gel panel
        final GelPanel gelPanel = new GelPanel(laneBuilder);
        final Options options = gelPanel.getOptions();

        // save the options as they are changed
        options.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                options.savePreferences();
            }
        });

        // Set to compact mode
        options.setHorizontallyCompact(true);

        // Create the button to expand the options panel
        final ExpanderPanel expander = new ExpanderPanel(preferences.getBoolean("expanded", true));
        expander.setBorder(new MatteBorder(0, 0, 0, 1, Color.GRAY));
        // The stored expanded state, true by default, sets the expander's starting state. Each
        // toggle saves the new state and shows or hides the options to match.
        expander.addExpansionListener(new SimpleListener() {
           public void objectChanged() {
               preferences.putBoolean("expanded", expander.isExpanded());
               options.setVisible(expander.isExpanded());
           }
        });
        // Create the options panel
        final JPanel optionsHolder = new JPanel(new BorderLayout());
        optionsHolder.setBorder(new EmptyBorder(5, 5, 5, 5));
        optionsHolder.add(options.getPanel(), BorderLayout.NORTH);
        // Create container panel
        final JPanel optionsContainer = new JPanel(new BorderLayout());
        optionsContainer.add(expander, BorderLayout.WEST);
        optionsContainer.add(optionsHolder, BorderLayout.CENTER);

        final JScrollPane scrollPane = new JScrollPane(gelPanel);
        gelPanel.setScroller(scrollPane);
        // Scrolls 15 units per arrow step in each direction.
        scrollPane.getHorizontalScrollBar().setUnitIncrement(15);
        scrollPane.getVerticalScrollBar().setUnitIncrement(15);
        
        // Create content panel, which will be added to viewer component
        final JPanel content = new JPanel(new BorderLayout());
        content.add(scrollPane,  BorderLayout.CENTER);
        content.add(optionsContainer, BorderLayout.EAST);

        // printable is set only here, so getExtendedPrintable returns null until the view panel
        // has been created.
        printable = gelPanel.getExtendedPrintable();
        return content;
    }

    @Override
    public ExtendedPrintable getExtendedPrintable() {
        return printable;
    }

    static List<SequenceAnnotation> getRestrictionSites(SequenceDocument document) {
        // Keeps only restriction-site annotations with at least one interval. The loop walks a
        // copy, so removing entries from the list does not disturb the iteration.
        List<SequenceAnnotation> restrictionSites = SequenceUtilities.getAnnotationsOfType(document, "restriction site", true);
        for (SequenceAnnotation restrictionAnnotation : new ArrayList<SequenceAnnotation>(restrictionSites)) {
            if (restrictionAnnotation.getIntervals().isEmpty()) {
                restrictionSites.remove(restrictionAnnotation);
            }
        }
        return restrictionSites;
    }
}
