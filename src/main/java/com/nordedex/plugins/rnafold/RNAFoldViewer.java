package com.nordedex.plugins.rnafold;

import com.nordedex.components.ExpandableOptions;
import com.nordedex.geneious.publicapi.components.ZoomPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.bk;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * Our document viewer for displaying the RNA or DNA fold structures of a sequence.
 */
public class RNAFoldViewer extends DocumentViewer {

    /**
     * The sequence to fold. In the two-sequence case it is the first half of the FASTA input,
     * before the "&" separator.
     */
    SequenceDocument sequenceDocument;
    
    /**
     * Second selected sequence. It is null unless the selection held two documents, and
     * twoSequences tracks the same condition.
     */
    SequenceDocument secondSequenceDocument;

    FoldComputation foldComputation;

    /**
     * Both the renderer and the stats component are created in buildPanel. They stay null until it
     * runs, so message handlers check renderer for null.
     */
    RNAFoldRenderer renderer;
    RNAFoldStats stats;

    RNAFoldOptions options;

    JPanel contentPanel = new JPanel(new BorderLayout());

    JScrollPane scrollPane;

    /**
     * Passed in by the factory. buildPanel compares it with the sequence's RNA test and shows
     * nothing when they disagree.
     */
    boolean dna;
    boolean twoSequences = false;

    private boolean sideBySide;

    /**
     * true if this is being shown beside, above or below another viewer.
     */
    public boolean isSideBySide() {
        return sideBySide;
    }

    ZoomPanel zoomPanel;

    // Used to keep track of the current zoom level, so that we can center on the same location
    // when the zoom level changes
    double zoomLevel = 0.3;

    /**
     * Per-document preference store, read and written under preferencesKey when
     * useSavedPreferences is set.
     */
    private bk preferences;
    /**
     * Empty until setInSplitLayout supplies the identifier of the viewer this one sits beside.
     * Options saved before that go under the empty key.
     */
    private String preferencesKey = "";
    /**
     * Picks between two preference paths. When true, options go to and from XML through the
     * preference store. Otherwise RNAFoldOptions saves its own preferences on every change.
     */
    private final boolean useSavedPreferences = GuiUtils.e();
    /**
     * Create a new Viewer for the given document. This viewer assumes that the preconditions for the 
     * {@link com.nordedex.plugins.rnafold.RNAFoldViewerFactory#selectionSignature} have been met.
     *
     * @param document the document to view
     * @param dna whether the sequence is DNA or RNA. If this parameter and the value of {@link SequenceUtilities#isRna} are equal then no fold panel is built.
     */
    public RNAFoldViewer(AnnotatedPluginDocument[] document, boolean dna) {
        // Only the first one or two entries are read, as the factory's signature allows. Any extra
        // documents are ignored.
        this.sequenceDocument =  (SequenceDocument)document[0].getDocumentOrCrash();
        if (document.length > 1) {
            this.secondSequenceDocument =  (SequenceDocument)document[1].getDocumentOrCrash();
            this.twoSequences = true;
        }
        else {
            this.secondSequenceDocument = null;
            this.twoSequences = false;
        }

        this.dna = dna;
        // Read once, when the viewer is built, so the preferences are tied to the documents
        // selected at that point.
        this.preferences = new bk("RNAFold", document);
    }

    /**
     * The viewer can specify a component to be printed in place of the ordinary print preview.  If getPrintableComponent
     * does not return null, the result will be providedto the Java print framework.
     */
    public JComponent getPrintableComponent() {
        return contentPanel;
    }

    /**
     * The viewer can provide a NoLongerViewedListener that will be notified when the viewer will be shown again or closed.
     */
    public NoLongerViewedListener getNoLongerViewedListener() {
        // A tab switch leaves the computation and options alone. Only a real close cancels the
        // running fold and stores the options.
        return new NoLongerViewedListener() {
            public void noLongerViewed(boolean tabSwitch) {
                if(!tabSwitch) {
                    if(foldComputation != null) {
                        // The token belongs to the most recent run. Cancelling it stops that
                        // external process, and the compute thread then returns without publishing
                        // results.
                        FoldComputation.CancelToken cancelToken = foldComputation.getCancelToken();
                        if(cancelToken != null) {
                            cancelToken.cancel();
                        }
                    }
                    saveOptionsToPreferences();
                }
            }
        };
    }



    /**
     * Returns null, so no panel is shown, when either sequence is outside 2..3000 residues or the
     * sequence type does not match this viewer. For example, the RNA viewer given DNA shows
     * nothing.
     */
    public JPanel buildPanel() {
        
        boolean sequenceRna = SequenceUtilities.isRna(sequenceDocument.getCharSequence());

        if(sequenceDocument.getSequenceLength() > 3000 || sequenceDocument.getSequenceLength() < 2) {
            return null;
        }
        
        // Both sequences must pass the same length bounds, so a pair of 3000 and 5 is accepted
        // while 3001 and 5 is not.
        if(twoSequences == true) {
            if(secondSequenceDocument.getSequenceLength() > 3000 || secondSequenceDocument.getSequenceLength() < 2) {
                return null;
            }
        }

        // A DNA viewer rejects RNA sequences and an RNA viewer rejects non-RNA ones. This way only
        // one of the two viewers ever shows a given sequence.
        if (dna) {
            if (sequenceRna) {
                return null;
            }
        }
        else if (!sequenceRna) {
            return null;
        }
        // The header line is fixed. The fold output files are later read from their fixed names in
        // a fresh temp directory, not from anything derived from this header.
        String fastaInput = ">temp_rnaFold\n" + sequenceDocument.getSequenceString();
        
        // add & if two selected sequences
        if(twoSequences == true) {
            // "&" joins the two strands into one input so that they are folded together as a pair.
            fastaInput += "&" + secondSequenceDocument.getSequenceString();
        }

        zoomPanel = new ZoomPanel(true, true, false, 5);
        // Upper bound on the zoom panel's level. zoomLevel follows the panel once the user changes
        // it.
        zoomPanel.setMaximumZoomLevel(4);

        options = new RNAFoldOptions(dna, twoSequences, sequenceDocument.isCircular());
        // Options must be restored before the FoldComputation is built, because its constructor
        // registers the listener that starts a run from these values.
        if(useSavedPreferences) {
            loadOptionsFromPreferences();
        }
        else {
            options.restorePreferences();
            // Every change is saved straight away under the current key. With saved preferences
            // on, saving happens only on close or on a layout change.
            options.addChangeListener(new SimpleListener(){
                @Override
                public void objectChanged() {
                    options.savePreferences(preferencesKey);
                }
            });
        }
        
        // Create the fold computation with the restored options
        if (twoSequences) {
            // This passes twoSequences in the dna slot, so FoldComputation runs RNAcofold for two
            // sequences and RNAfold for one, whatever the viewer type. Upper-casing keeps residue
            // letters consistent for the renderer.
            foldComputation = new FoldComputation(fastaInput, twoSequences, sequenceDocument.getSequenceString().toUpperCase(), secondSequenceDocument.getSequenceString().toUpperCase(), options);
        } else {
            foldComputation = new FoldComputation(fastaInput, twoSequences, sequenceDocument.getSequenceString().toUpperCase(), null, options);
        }

        renderer = new RNAFoldRenderer(options, zoomPanel, foldComputation, this);
        stats = new RNAFoldStats(foldComputation);
        contentPanel.add(renderer, BorderLayout.CENTER);

        ExpandableOptions expandableOptions = new ExpandableOptions(RNAFoldViewer.class);
        expandableOptions.addOption(options.getPanel());
        expandableOptions.setZoomPanel(zoomPanel);

        final JPanel panel = new JPanel(new BorderLayout());
        scrollPane = new JScrollPane(contentPanel);
        // SIMPLE_SCROLL_MODE repaints the whole view on every scroll rather than blitting. The
        // renderer's scaled drawing relies on this.
        scrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        panel.add(stats, BorderLayout.SOUTH);
        panel.add(scrollPane, BorderLayout.CENTER);
        panel.add(expandableOptions, BorderLayout.EAST);

        // Tell the renderer what size we want, so that it scales nicely
        zoomPanel.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // Store the center of the current location, so we can re-center in case of a zoom change
                    Rectangle viewRect = scrollPane.getViewport().getViewRect();
                    // zoomLevel must still hold the previous level here. It is updated only on the
                    // next line, after the centre has been captured.
                    Point2D center = new Point2D.Double((viewRect.x +viewRect.width/2) / zoomLevel,
                            (viewRect.y + viewRect.height/2) / zoomLevel);
                    zoomLevel = zoomPanel.getZoomLevel();
                    // revalidate lets the renderer report its new preferred size before the view
                    // position is set. Otherwise the scroll position would be clamped to the old
                    // size.
                    renderer.revalidate();
                    // Recalculate because the viewrect size may have changed after now that the panel size might be changed
                    scrollPane.getViewport().setViewPosition(new Point((int)(center.getX() * zoomLevel - viewRect.width/2), (int)(center.getY() * zoomLevel - viewRect.getHeight() /2)));
                    panel.repaint();
                }
            });

        // Recomputation is triggered through FoldComputation's own options listener. This listener
        // only relayouts and repaints from whatever result is current.
        options.addChangeListener(new SimpleListener(){
            @Override
            public void objectChanged() {
                renderer.revalidate();
                renderer.repaint();
                panel.repaint();
            }
        });
        return panel;
    }

    private void loadOptionsFromPreferences() {
        // A missing entry leaves the options at their defaults.
        Element optionsElement = preferences.a(preferencesKey);
        if(optionsElement != null) {
            options.valuesFromXML(optionsElement);
        }
    }

    private void saveOptionsToPreferences() {
        // options is null until buildPanel runs, so closing a viewer that never built its panel
        // saves nothing.
        if(options != null && useSavedPreferences) {
            Element optionsElement = options.valuesToXML("foldOptions");
            preferences.a(optionsElement, preferencesKey);
        }
    }

    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        return new DocumentViewerMessageHandler() {
            public boolean handleMessage(Element message, String from, boolean isSelfMessage) {
                return false;
            }

            // Returns true even before the panel exists, in which case the selection is dropped.
            // The length passed in is the first sequence's only.
            public boolean setSequenceSelection(SequenceSelection newSelection, String viewSetLabel) {
                if(renderer != null) {
                    renderer.setSelection(newSelection, sequenceDocument.getSequenceLength());
                    renderer.repaint();
                }
                return true;
            }
        };
    }


    /**
     * This viewer will be in a segmented viewer layout.
     */
    public void setInSplitLayout(ViewerLocation askingViewer) {
        // Existing options are saved under the old key before the key changes, then the new key's
        // values are loaded. Reversing the order would overwrite the new location's saved options
        // with the current ones.
        if(useSavedPreferences) {
            saveOptionsToPreferences();
            preferencesKey = askingViewer.getIdentifier();
            loadOptionsFromPreferences();
        }
        else {
            this.preferencesKey = askingViewer.getIdentifier();
            // options must already exist here. With saved preferences off, this path assumes
            // buildPanel ran first.
            options.restorePreferences(preferencesKey, true);
        }

        if(askingViewer.isAboveOrBelowAnotherViewer() || askingViewer.isBesideAnotherViewer()) {
            sideBySide = true;
        }
        else {
            sideBySide = false;
        }
    }

    /**
     * Each call builds a fresh panel and a new FoldComputation, and so starts a new fold run.
     */
    public JComponent getComponent() {
        return buildPanel();
    }
}
