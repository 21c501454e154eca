/*
 * Shows the fold of a single nucleotide sequence document in a scrollable, zoomable panel with a
 * collapsible options column beside it. buildView checks that the document suits the viewer's
 * mode, builds the options, a RNAFoldCalculator fed a FASTA text of the sequence, and a
 * RNAFoldRenderer that draws its results; zoom and option changes then revalidate and repaint.
 * Where options are kept is decided once by usePersistedOptions, and either way they are keyed by
 * locationId. setInSplitLayout switches that key and reloads, and noLongerViewed cancels the
 * running fold and saves.
 */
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
import com.nordedex.utilities.Y;
import com.nordedex.utilities.aF;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class RNAFoldViewer extends DocumentViewer {

    SequenceDocument document;
    RNAFoldCalculator foldCalculator;
    RNAFoldRenderer renderer;
    RNAFoldOptions options;
    JPanel panel = new JPanel(new BorderLayout());
    JScrollPane scrollPane;
    /**
     * Must match the document's alphabet, or buildView shows nothing.
     */
    boolean dnaMode;
    private boolean inSplitLayout;
    File workingDir;
    File configFile;
    ZoomPanel zoomPanel;
    /**
     * The zoom factor applied last; the zoom listener needs it to turn the view centre back into
     * unzoomed coordinates before reading the new factor.
     */
    double zoomLevel = 0.3;

    /**
     * The aF to persist options in
     */
    private aF optionsStore;

    /**
     * The identifier for where this viewer is located relative to other viewers
     */
    private String locationId = "";

    /**
     * If true the viewer options are persisted per document, otherwise they are kept in the preferences.
     */
    private final boolean usePersistedOptions = Y.e();


    /**
     * The cast throws ClassCastException if the document is not a SequenceDocument; nothing
     * visible is built until buildView.
     */
    public RNAFoldViewer(AnnotatedPluginDocument document, boolean dnaMode, File workingDir, File configFile) {
        super();
        this.document = (SequenceDocument)document.getDocumentOrCrash();
        this.dnaMode = dnaMode;
        this.workingDir = workingDir;
        this.configFile = configFile;
        optionsStore = new aF("RNAFold", new AnnotatedPluginDocument[] {document});
    }

    public JComponent getPrintableComponent() {
        return this.panel;
    }

    public NoLongerViewedListener getNoLongerViewedListener() {
        return new NoLongerViewedListener(){
            public void noLongerViewed(boolean closing) {
                // Acts only when the viewer is hidden, not when it is closing: then the current
                // fold's flag is cancelled and the options are saved.
                if(!closing) {
                    if(foldCalculator != null) {
                        RNAFoldCalculator.CancelFlag cancelFlag = foldCalculator.getCancelFlag();
                        // The flag is null until the calculator has started its first run.
                        if(cancelFlag != null) {
                            cancelFlag.cancel();
                        }
                    }
                    saveOptions();
                }
            }
        };
    }

    /**
     * Each call builds a fresh options object, calculator, renderer and scroll pane.
     */
    public JPanel buildView() {
        boolean rnaDoc = SequenceUtilities.isRna(document.getCharSequence());
        // Returns null for sequences longer than 3000 or shorter than 2 bases, or when the
        // alphabet disagrees with the mode; for example, a 500-base RNA document passes only in
        // RNA mode.
        if(document.getSequenceLength() > 3000 || document.getSequenceLength() < 2 || ((dnaMode && rnaDoc) || (!dnaMode && !rnaDoc))) {
            return null;
        }

        // The header name matches the temp_rnaFold_ prefix of the output file names the calculator
        // reads back.
        String fa = ">temp_rnaFold\n"+document.getSequenceString();
        zoomPanel = new ZoomPanel(true, true, false, 5);
        zoomPanel.setMaximumZoomLevel(4.0);
        options = new RNAFoldOptions(dnaMode, document.isCircular(), configFile);
        if (usePersistedOptions) {
            loadOptions();
        }
        else {
            options.restorePreferences();
            // Every later option change is saved under the locationId current at that moment.
            options.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    options.savePreferences(locationId);
                }
            });
        }
        // The sequence is upper-cased before it is handed over; the FASTA text keeps the
        // document's own case.
        foldCalculator = new RNAFoldCalculator(workingDir, fa, document.getSequenceString().toUpperCase(), options);
        renderer = new RNAFoldRenderer(options, zoomPanel, foldCalculator, this);

        panel.add(renderer, BorderLayout.CENTER);

        ExpandableOptions expOptions =
                new ExpandableOptions(Preferences.userNodeForPackage(RNAFoldViewer.class));
        expOptions.addOption(options.getPanel());
        expOptions.setZoomPanel(zoomPanel);

        final JPanel newPanel = new JPanel(new BorderLayout());
        scrollPane = new JScrollPane(panel);
        // Simple scroll mode repaints the whole visible area on each scroll instead of copying
        // pixels.
        scrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        newPanel.add(scrollPane, BorderLayout.CENTER);
        newPanel.add(expOptions, BorderLayout.EAST);

        zoomPanel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // keep the point at the centre of the view in place while zooming
                Rectangle rectangle = scrollPane.getViewport().getViewRect();
                // Converts the view centre back to unzoomed units: with x 100, width 400 and old
                // zoom 0.5, the centre is 300 / 0.5 = 600.
                Point2D p = new Point2D.Double((rectangle.x + rectangle.width/2) / zoomLevel, (rectangle.y + rectangle.height/2) / zoomLevel);
                zoomLevel = zoomPanel.getZoomLevel();
                renderer.revalidate();
                // With a new zoom of 1.0, the example gives an x position of 600 * 1.0 - 200 =
                // 400, so the same point stays in the middle.
                scrollPane.getViewport().setViewPosition(new Point((int)(p.getX()*zoomLevel - rectangle.width/2),(int)(p.getY()*zoomLevel - rectangle.getHeight()/2)));
                renderer.repaint();
                newPanel.repaint();
            }
        });

        // Here an option change only refreshes the display; the recomputation is queued by the
        // calculator's own options listener.
        options.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                renderer.revalidate();
                renderer.repaint();
                newPanel.repaint();
            }
        });

        return newPanel;
    }

    private void loadOptions() {
        Element optionsXML = optionsStore.a(locationId);
        // When nothing is stored for this location, the options keep the values they already have.
        if(optionsXML != null) {
            options.valuesFromXML(optionsXML);
        }
    }

    private void saveOptions() {
        // Does nothing before buildView has created the options or when options are kept in
        // preferences.
        if(options != null && usePersistedOptions) {
            Element optionsXML = options.valuesToXML("foldOptions");
            optionsStore.a(optionsXML, locationId);
        }
    }

    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        return new DocumentViewerMessageHandler() {
            // Incoming messages are never handled here.
            public boolean handleMessage(Element messageXML, String action, boolean isLocal) {
                return false;
            }

            public boolean setSequenceSelection(SequenceSelection selection, String clientIdentifier) {
                // Before buildView there is no renderer, and the selection is dropped, although
                // true is still returned.
                if(renderer != null) {
                    renderer.setSelection(selection, document.getSequenceLength());
                    renderer.repaint();
                }
                return true;
            }

        };

    }

    public boolean isInSplitLayout() {
        return inSplitLayout;
    }

    public void setInSplitLayout(DocumentViewer.ViewerLocation location) {
        // In persisted mode the options are saved under the old location before the key changes
        // and then loaded under the new one.
        if (usePersistedOptions) {
            saveOptions();
            locationId = location.getIdentifier();
            loadOptions();
        }
        else {
            locationId = location.getIdentifier();
            options.restorePreferences(locationId, true);
        }
        // Counts as split when the viewer shares the space above, below or beside another viewer.
        if (location.isAboveOrBelowAnotherViewer() || location.isBesideAnotherViewer()) {
            inSplitLayout = true;
        } else {
            inSplitLayout = false;
        }
    }

    public JComponent getComponent() {
        return buildView();
    }
}
