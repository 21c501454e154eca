/*
 * Builds a panel that shows a chromatogram trace in a scroll pane, with a collapsible options
 * sidebar on its east side, and forwards sequence selections and print requests to that trace. The
 * constructor reads saved settings from per-package user preferences and builds spinners and
 * checkboxes. Each control's listener writes its new value back to preferences, pushes it into the
 * GraphPane and repaints. setSelection turns selection intervals into a per-base boolean mask,
 * which is handed to the GraphPane with a cursor position. The ExtendedPrintable splits the trace
 * into pages by width, temporarily resizing the GraphPane while it paints each page.
 */
package com.nordedex.plugins.ChromatogramViewer;

import com.nordedex.components.ExpanderPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.SimpleListener;

/**
 * The JScrollPane and option components for a ChromatogramViewer
 */
class ChromatographViewer extends JPanel {

    private GraphPane graphPane;

    private boolean sequenceSizeSet;
    /**
     * Allocated once, on the first setSelection call with a nonzero length, and reused by later
     * calls; sequenceSizeSet records that this has happened.
     */
    private boolean[] selectedBases;
    private int cursorPos;

    JScrollPane scrollPane;

    private static Preferences getPrefs() {
        return Preferences.userNodeForPackage(ChromatographViewer.class);
    }

    public void setSelection(SequenceSelection newSelection, int seqLen) {
        if (seqLen == 0)
            return;

        // Size the array on first use.
        if (sequenceSizeSet == false) {
            selectedBases = new boolean[seqLen];
            sequenceSizeSet = true;
        }

        // Clears the whole mask first so that bases from the previous selection drop out before
        // the new intervals are marked.
        for (int i = 0; i < seqLen; i++) {
            selectedBases[i] = false;
        }

        int intervalCount = newSelection.getIntervals(true).size();

        if (intervalCount > 0) {

            for (int i = 0; i < intervalCount; i++) {

                int rawStart = ((SequenceSelection.SelectionInterval)newSelection.getIntervals(true).get(i)).getMinResidue();
                int rawEnd = ((SequenceSelection.SelectionInterval)newSelection.getIntervals(true).get(i)).getMaxResidue();
                // Both ends are clamped into 0..seqLen and the end is exclusive in the loop below;
                // with rawStart -3, rawEnd 5 and seqLen 4 this gives 0 and 4, marking bases 0 to
                // 3.
                int actualStart = Math.min(Math.max(0, rawStart), seqLen);
                int actualEnd = Math.min(Math.max(0, rawEnd), seqLen);
                // Reassigned for every interval, so the cursor ends up at the start of the last
                // interval returned.
                cursorPos = actualStart;
                for (int j = actualStart; j < actualEnd; j++) {
                        selectedBases[j] = true;
                }
                // Called inside the loop after each interval is added, so the last call carries
                // the mask with every interval marked.
                graphPane.setSelectedBases(selectedBases, cursorPos);
                this.invalidate();
                this.repaint();

            }
        }
    }

    public ExtendedPrintable getExtendedPrintable() {

        return extendedPrintable;
    }

    private ExtendedPrintable extendedPrintable = new ExtendedPrintable() {
        public int getRequiredWidth(Options options) {
            return graphPane.getPreferredSize().width;
        }

        public int getRequiredHeight(int pageWidth, Options options) {
            return graphPane.getSize().height;
        }

        public int getPagesRequired(Dimension pageSize, Options options) {
            // One page per page-width slice of the trace, rounded up; a 2500-pixel-wide trace on
            // 1000-pixel pages needs 3.
            return (int)Math.ceil(graphPane.getWidth() / pageSize.getWidth());
        }

        public int print(Graphics2D g2d, Dimension pageSize, int pageIndex, Options options) throws PrinterException {
            if (pageIndex > (int)Math.ceil(graphPane.getWidth() / pageSize.getWidth())) {
                return 1; // NO_SUCH_PAGE
            }
            PageFormat pageFormat = new PageFormat();
            Paper paper = new Paper();
            paper.setSize(pageSize.getWidth(), pageSize.getHeight());
            pageFormat.setPaper(paper);


            // To scale the rendering of the graphPane we temporarily adjust its preferred size
            Dimension oldSize = graphPane.getPreferredSize();
            // Clipping to one page and shifting left by pageIndex page widths makes each page show
            // the next horizontal slice of the trace.
            g2d.setClip(0, 0, pageSize.width, pageSize.height);
            g2d.translate(-pageSize.width*pageIndex, 0);
            // The preferred size is swapped for the scaled size only while painting and then
            // restored, so the on-screen layout keeps its original size.
            graphPane.setPreferredSize(getScaledSize(oldSize, pageSize));
            graphPane.paint(g2d);
            graphPane.setPreferredSize(oldSize);
            return 0;
        }
    };

    /**
     * Returns the largest size with the original aspect ratio that fits inside constrainingSize.
     * For 2000x400 (ratio 0.2) into 800x1000 (ratio 1.25), width is the limit, so the factor is
     * 0.4 and the result is 800x160. A taller original would be limited by height instead.
     */
    public Dimension getScaledSize(Dimension originalSize, Dimension constrainingSize) {
        double inRatio = originalSize.getHeight()/originalSize.getWidth();
        double outRatio = constrainingSize.getHeight()/constrainingSize.getWidth();
        double scaleFactor;
        if (inRatio < outRatio) {
            scaleFactor = constrainingSize.getWidth()/originalSize.getWidth();
        } else {
            scaleFactor = constrainingSize.getHeight()/originalSize.getHeight();
        }
        return new Dimension( (int)(originalSize.getWidth() * scaleFactor), (int)(originalSize.getHeight() * scaleFactor));
    }

    public ChromatographViewer(NucleotideGraphSequenceDocument doc) {

        setOpaque(false);
        setLayout(new BorderLayout());

        graphPane = new GraphPane(doc);

        graphPane.setAutoscrolls(true);

        // Both scrollbars are always shown so the viewport size does not change when the trace is
        // zoomed.
        scrollPane = new JScrollPane(graphPane, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        scrollPane.setMinimumSize(new Dimension(150, 150));
        scrollPane.setBorder(null);

        add(scrollPane, BorderLayout.CENTER);

        Preferences prefs = getPrefs();

        int xScale = prefs.getInt("xscale", 2);
        final JSpinner xScaleSpinner = new JSpinner(new SpinnerNumberModel(xScale, 1, 10, 1));
        final ChangeListener xScaleListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int value = (Integer)xScaleSpinner.getValue();
                getPrefs().putInt("xscale", value);
                // Maps the spinner value to an exponential zoom: value 1 gives 1.0, 3 gives e
                // (about 2.72), and 10 gives e^4.5 (about 90).
                graphPane.setXscale(Math.exp(0.5*(value-1)));
                invalidate();
                repaint();
            }
        };
        xScaleSpinner.addChangeListener(xScaleListener);

        int defaultYScale=1;
        int minYScale=1;
        int maxYScale=10;
        int yScaleStepSize=1;
        // The stored value is clamped into the spinner's range, because SpinnerNumberModel rejects
        // an initial value outside min..max.
        int yScale = Math.max(minYScale,Math.min(maxYScale, prefs.getInt("yscale", defaultYScale)));
        final JSpinner yScaleSpinner = new JSpinner(new SpinnerNumberModel(yScale, minYScale, maxYScale, yScaleStepSize));
        final ChangeListener yScaleListener = new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                int value = (Integer)yScaleSpinner.getValue();
                getPrefs().putInt("yscale", value);
                // The factor falls as the spinner value rises: value 1 passes 100 and value 10
                // passes 10.
                graphPane.setMaxFaxctor(10*(1+(maxYScale-value)));
                invalidate();
                repaint();
            }

        };
        yScaleSpinner.addChangeListener(yScaleListener);

        final OptionsPanel optionsPanel = new OptionsPanel(false, true);
        // Run the listeners once the pending UI updates are done
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                xScaleListener.stateChanged(null);
                yScaleListener.stateChanged(null);
                optionsPanel.revalidate();
            }
        });

        optionsPanel.addGap();

        optionsPanel.addDividerWithLabel("Trace");
        optionsPanel.addComponentWithLabel("X Scale:", xScaleSpinner, false);
        optionsPanel.addComponentWithLabel("Y Scale:", yScaleSpinner, false);

        // Applied even when the document has no quality values; the spinner for changing it exists
        // only in the branch below.
        int confLettersSize = prefs.getInt("confletters", 70);
        graphPane.setConfLettersSize(confLettersSize);

        boolean markCalls = prefs.getBoolean("markcalls", false);
        graphPane.setMarkCalls(markCalls);
        optionsPanel.addDividerWithLabel("Base Calls");
        final JCheckBox markCallsBox = new JCheckBox("Mark calls");
        markCallsBox.setSelected(markCalls);
        markCallsBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                boolean b = markCallsBox.isSelected();
                getPrefs().putBoolean("markcalls", b);
                graphPane.setMarkCalls(b);
                invalidate();
                repaint();
            }
        });
        optionsPanel.addSpanningComponent(markCallsBox, false, 10);

        // Confidence controls are added only when the trace has quality values; otherwise
        // confidence scaling is switched off.
        if(graphPane.hasGraphQualities()) {
            boolean showConf = prefs.getBoolean("confidence", true);
            graphPane.setShowConf(showConf);
            final JCheckBox confidenceBox = new JCheckBox("Scale by confidence");
            final JSpinner confLettersSpinner = new JSpinner(new SpinnerNumberModel(confLettersSize, 40, 160, 10));
            confidenceBox.setSelected(showConf);
            confidenceBox.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    boolean showConf = confidenceBox.isSelected();
                    getPrefs().putBoolean("confidence", showConf);
                    // Repaints only when setShowConf returns true. The Max Size spinner is enabled
                    // only while confidence scaling is on.
                    if(graphPane.setShowConf(showConf)) {
                        invalidate();
                        repaint();
                    }
                    confLettersSpinner.setEnabled(showConf);
                }
            });
            optionsPanel.addSpanningComponent(confidenceBox, false, 10);

            confLettersSpinner.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    Integer size = (Integer)confLettersSpinner.getValue();
                    getPrefs().putInt("confletters", size);
                    graphPane.setConfLettersSize(size);
                    invalidate();
                    repaint();
                }
            });
            optionsPanel.addComponentWithLabel("Max Size:", confLettersSpinner, false);
        } else {
            graphPane.setShowConf(false);
        }

        optionsPanel.addWeightedGap(1);

        // Restores the saved expanded state. Each expansion change is saved and shows or hides the
        // options panel to match.
        final ExpanderPanel expanderPanel = new ExpanderPanel(prefs.getBoolean("expanded", true));
        expanderPanel.setBorder(new MatteBorder(0,1,0,1, Color.GRAY.brighter()));
        expanderPanel.addExpansionListener(new SimpleListener() {
           public void objectChanged() {
               getPrefs().putBoolean("expanded", expanderPanel.isExpanded());
               optionsPanel.setVisible(expanderPanel.isExpanded());
           }
        });

        // The expander strip sits on the west edge of the sidebar with the options beside it, and
        // the whole sidebar goes on the viewer's east side.
        JPanel panelToExpand = new JPanel(new BorderLayout());
        panelToExpand.add(expanderPanel, BorderLayout.WEST);
        panelToExpand.add(optionsPanel, BorderLayout.CENTER);

        add(panelToExpand, BorderLayout.EAST);
    }


}
