/*
 * Shows the folded secondary structure of one sequence, or of two sequences folded together, with
 * statistics and option controls around the drawing. getComponent calls buildViewerPanel, which
 * first checks length and nucleic-acid type and returns null when these do not fit. It then
 * creates the options, the calculation, the renderer and the stats in that order, because each
 * later object takes the earlier ones. A flag read once at construction decides whether options
 * persist through the per-document store or through preferences, keyed in both cases by the
 * current layout identifier. Closing the viewer for good cancels any running fold and saves the
 * options.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.components.ExpandableOptions;
import com.nordedex.geneious.publicapi.components.BorderlessScrollPane;
import com.nordedex.geneious.publicapi.components.ZoomPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.bg;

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
 * @noinspection RefusedBequest
 */
public class RNAFoldViewer extends DocumentViewer {
    final SequenceDocument primarySequence;
    final SequenceDocument secondarySequence;
    RNAFoldCalculation structureFolder;
    RNAFoldRenderer renderer;
    RNAFoldStats stats;
    RNAFoldOptions options;
    final JPanel viewerPanel = new JPanel(new BorderLayout());
    JScrollPane scrollPane;
    final boolean dnaMode;
    boolean isPair = false;
    private boolean inSplitLayout;
    ZoomPanel zoomPanel;
    /**
     * Holds the zoom that was in effect before the latest change, which the zoom listener needs to
     * map the old view centre back to structure coordinates.
     */
    double zoomLevel = 0.3;
    private final bg viewerStore;
    /**
     * Key under which options are loaded and saved; setInSplitLayout replaces it with the
     * location's identifier.
     */
    private String layoutIdentifier = "";
    /**
     * Read once, so an instance keeps one persistence path: the document store when true,
     * preferences when false.
     */
    private final boolean usePluginPreferences = GuiUtils.i();
    /**
     * The first document is always the primary sequence; a second makes this a pair, and any
     * further documents are ignored.
     */
    public RNAFoldViewer(AnnotatedPluginDocument[] annotatedDocument, boolean isDNA) {
        this.primarySequence = (SequenceDocument)annotatedDocument[0].getDocumentOrCrash();
        if(annotatedDocument.length > 1) {
            this.secondarySequence = (SequenceDocument)annotatedDocument[1].getDocumentOrCrash();
            isPair = true;
        }
        else {
            this.secondarySequence = null;
            isPair = false;
        }
        this.dnaMode = isDNA;

        viewerStore = new bg("RNAFold", annotatedDocument);
    }

    @Override
    public JComponent getPrintableComponent() {
        return viewerPanel;
    }

    @Override
    public NoLongerViewedListener getNoLongerViewedListener() {
        return new NoLongerViewedListener() {
            // A temporary loss of view keeps the fold running; only a permanent close cancels the
            // worker and saves options.
            public void noLongerViewed(boolean isTemporary) {
                if(!isTemporary) {
                    if (structureFolder != null) {
                        RNAFoldCalculation.Worker worker = structureFolder.getWorker();
                        if(worker != null) {
                            worker.cancel();
                        }
                    }
                    saveOptions();
                }
            }
        };
    }

    public JPanel buildViewerPanel() {
        boolean rna = SequenceUtilities.isRna(primarySequence.getCharSequence());
        // Accepted lengths run from 2 to 3000 inclusive, so a 1-base or 3001-base sequence gives
        // no panel.
        if(primarySequence.getSequenceLength() > 3000 || primarySequence.getSequenceLength() < 2) {
            return null;
        }
        if(isPair && (secondarySequence.getSequenceLength() > 3000 || secondarySequence.getSequenceLength() < 2)) {
            return null;
        }
        // Only the primary sequence's type is checked: DNA mode rejects RNA, and RNA mode rejects
        // anything that is not RNA.
        if(dnaMode) {
            if(rna) {
                return null;
            }
        }
        else if(!rna) {
            return null;
        }
        String s = RNAFoldCalculation.toFoldInput(primarySequence.getSequenceString());
        // For a pair, the second sequence is appended after an "&" separator in the fold input.
        if(isPair) {
            s += "&" + secondarySequence.getSequenceString();
        }
        zoomPanel = new ZoomPanel(true, true, false, 5);
        zoomPanel.setMaximumZoomLevel(4);
        options = new RNAFoldOptions(dnaMode, isPair, primarySequence.isCircular());
        if(usePluginPreferences) {
            loadOptions();
        } else {
            options.restorePreferences();
            // Saves go under whatever layoutIdentifier holds at the moment of the change, so a
            // later layout switch redirects them.
            options.addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    options.savePreferences(layoutIdentifier);
                }
            });
        }

        if(isPair) {
            structureFolder = new RNAFoldCalculation(s, isPair, primarySequence.getSequenceString().toUpperCase(), secondarySequence.getSequenceString().toUpperCase(), options);
        }
        else {
            structureFolder = new RNAFoldCalculation(s, isPair, primarySequence.getSequenceString().toUpperCase(), null, options);
        }
        renderer = new RNAFoldRenderer(options, zoomPanel, structureFolder, this);
        stats = new RNAFoldStats(structureFolder);
        viewerPanel.add(renderer, BorderLayout.CENTER);

        ExpandableOptions expandableOptions = new ExpandableOptions(RNAFoldViewer.class);
        expandableOptions.addOption(options.getPanel());
        expandableOptions.setZoomPanel(zoomPanel);

        final JPanel panel = new JPanel(new BorderLayout());
        scrollPane = new BorderlessScrollPane(viewerPanel);
        scrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        panel.add(stats, BorderLayout.SOUTH);
        panel.add(scrollPane, BorderLayout.CENTER);
        panel.add(expandableOptions, BorderLayout.EAST);

        // keep the view centred on the same point of the structure when the zoom changes
        zoomPanel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                Rectangle viewRect = scrollPane.getViewport().getViewRect();
                // The old zoom maps the view centre to structure coordinates, so this line must
                // run before zoomLevel is overwritten. With x 300, width 400 and zoom 0.3, the
                // centre is 500/0.3 ≈ 1666.7; at a new zoom of 0.6 the view x becomes 1666.7*0.6 −
                // 200 = 800.
                Point2D d = new Point2D.Double((viewRect.x + (viewRect.width/2))/zoomLevel, (viewRect.y + (viewRect.height/2))/zoomLevel);
                zoomLevel = zoomPanel.getZoomLevel();
                // Revalidating lets the renderer's size be recomputed for the new zoom before the
                // view position is set.
                renderer.revalidate();
                scrollPane.getViewport().setViewPosition(new Point(
                        (int)(d.getX()*zoomLevel - (viewRect.width/2)),
                        (int)(d.getY()*zoomLevel - viewRect.getHeight()/2))
                );
                panel.repaint();
            }
        });

        options.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                renderer.revalidate();
                renderer.repaint();
                panel.repaint();
            }
        });

        return panel;
    }

    private void loadOptions() {
        // When nothing is stored for this identifier, the options keep the values they were built
        // with.
        Element element = viewerStore.a(layoutIdentifier);
        if(element != null) {
            options.valuesFromXML(element);
        }
    }

    private void saveOptions() {
        // Does nothing before the panel has been built, because options is still null, or when
        // persistence goes through preferences.
        if(options != null && usePluginPreferences) {
            Element element = options.valuesToXML("foldOptions");
            viewerStore.a(element, layoutIdentifier);
        }
    }

    @Override
    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        return new DocumentViewerMessageHandler() {
            @Override
            public boolean handleMessage(Element message, String senderName, boolean focusReciever) {
                // No incoming messages are handled, so false is returned for each one.
                return false;
            }

            @Override
            public boolean setSequenceSelection(SequenceSelection newSelection, String senderName) {
                // Selections arriving before the panel is built are dropped, yet true is still
                // returned.
                if(renderer != null) {
                    renderer.setSelection(newSelection, primarySequence.getSequenceLength());
                    renderer.repaint();
                }
                return true;
            }
        };
    }

    public boolean isInSplitLayout() {
        return inSplitLayout;
    }

    @Override
    public void setInSplitLayout(ViewerLocation location) {
        // The options are saved under the old identifier before switching, then loaded under the
        // new one; without this order, the old layout's changes would be lost.
        if(usePluginPreferences) {
            saveOptions();
            layoutIdentifier = location.getIdentifier();
            loadOptions();
        } else {
            layoutIdentifier = location.getIdentifier();
            options.restorePreferences(layoutIdentifier, true);
        }
        // The viewer counts as split when it sits above, below or beside another viewer.
        if(location.isAboveOrBelowAnotherViewer() || location.isBesideAnotherViewer()) {
            inSplitLayout = true;
        }
        else {
            inSplitLayout = false;
        }
    }

    @Override
    public JComponent getComponent() {
        return buildViewerPanel();
    }
}
