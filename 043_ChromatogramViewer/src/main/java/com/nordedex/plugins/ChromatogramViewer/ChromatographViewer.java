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
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.SimpleListener;

class ChromatographViewer extends JPanel {

    /**
     * Owns the trace drawing, and every control and the selection logic write their settings into
     * it.
     */
    private GraphPane graphPane;
    /**
     * Set on the first call with a non-zero length, so selectedBases is allocated once and sized
     * to that first length.
     */
    private boolean sequenceSizeSet;
    private boolean selectedBases[];
    /**
     * Ends up as the start of the last interval processed, and is handed to graphPane together
     * with the flags.
     */
    private int cursorPos;
    JScrollPane scrollPane;
    /**
     * A user-level node tied to this class's package, so the stored keys persist between runs and
     * are shared by every viewer instance.
     */
    private static java.util.prefs.Preferences getPrefs() {
        return java.util.prefs.Preferences.userNodeForPackage(ChromatographViewer.class);
        
    }

    public void setSelection(SequenceSelection newSelection, int seqLen) {

        // A zero length returns early, before any array is allocated.
        if (seqLen == 0) {
            return;
        }
        if (!sequenceSizeSet) {
            selectedBases = new boolean[seqLen];
            sequenceSizeSet = true;
        }
        // All flags are cleared first, so bases from the previous selection do not stay marked.
        for (int i = 0; i < seqLen; i++) {
            selectedBases[i] = false;
        }
        int size = newSelection.getIntervals(true).size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                final int minResidue = newSelection.getIntervals(true).get(i).getMinResidue();
                final int maxResidue = newSelection.getIntervals(true).get(i).getMaxResidue();
                // Both ends are clamped to 0..seqLen. For example, an interval from -3 to 5 with
                // seqLen 4 gives l=0 and l1=4, so bases 0 to 3 are marked, since k stops before
                // l1.
                final int l = Math.min(Math.max(0, minResidue), seqLen);
                final int l1 = Math.min(Math.max(0, maxResidue), seqLen);
                cursorPos = l;
                for (int k = l; k < l1; k++) {
                    selectedBases[k] = true;
                }
                // This runs inside the interval loop, so graphPane is updated and repainted once
                // per interval, holding the flags accumulated so far.
                graphPane.setSelectedBases(selectedBases, cursorPos);
                invalidate();
                repaint();
            }
        }

    }

    public ExtendedPrintable getExtendedPrintable() {
        return extendedPrintable;
    }

    private ExtendedPrintable extendedPrintable = new ExtendedPrintable() {
        public int getRequiredWidth(Options printOptions) {
            return graphPane.getPreferredSize().width;
        }

        public int getRequiredHeight(final int pageWidthInPoints, final Options optionsToUse) {
            return graphPane.getSize().height;
        }

        public int getPagesRequired(Dimension pageSizeInPoints, final Options optionsToUse) {
            // A ceiling division of the graph width by the page width. For example, 1250 points on
            // 500-point pages gives ceil(2.5) = 3 pages.
            int pagesRequired = (int) Math.ceil(graphPane.getWidth() / pageSizeInPoints.getWidth());
            return pagesRequired;
        }

        public int print(Graphics2D graphics, Dimension pageImageableDimensions, int pageIndex, final Options optionsToUse) throws PrinterException {

            if (pageIndex > (int) Math.ceil(graphPane.getWidth() / pageImageableDimensions.getWidth())) {
                return Printable.NO_SUCH_PAGE;
            }
            // This PageFormat and Paper are built from the page size, but they are not used later
            // in this method.
            PageFormat pf = new PageFormat();
            Paper paper = new Paper();
            paper.setSize(pageImageableDimensions.getWidth(), pageImageableDimensions.getHeight());
            pf.setPaper(paper);
            Dimension oldPrefSize = graphPane.getPreferredSize();

            graphics.setClip(0, 0, pageImageableDimensions.width, pageImageableDimensions.height);
            // Shifting left by pageIndex page widths brings that strip under the clip. For
            // example, page 1 of 500-point pages shows graph x 500 to 999.
            graphics.translate(-pageImageableDimensions.width*pageIndex, 0);
            // The preferred size is scaled to the page only while painting and is restored right
            // after, so the on-screen layout keeps its own size.
            graphPane.setPreferredSize(getScaledSize(oldPrefSize, pageImageableDimensions));
            graphPane.paint(graphics);
            graphPane.setPreferredSize(oldPrefSize);
            return Printable.PAGE_EXISTS;
        }
    };


    /**
     * may return tiny or zero dims
     */
    public Dimension getScaledSize(Dimension src, Dimension target) {
        // Scales by width when the source is relatively wider than the target, and otherwise by
        // height, so the result fits inside the target. For example, a 1000x200 source and a
        // 500x700 target give 0.2 < 1.4, so the ratio is 0.5 and the result is 500x100.
        double ratio = (double) src.getHeight() / (double) src.getWidth() < target.getHeight() / target.getWidth() ? target.getWidth() / src.getWidth() : target.getHeight() / src.getHeight();
        Dimension d = new Dimension((int) (src.getWidth() * ratio), (int) (src.getHeight() * ratio));
        return d;
    }

    public ChromatographViewer(NucleotideGraphSequenceDocument doc) {
        setOpaque(false);
        setLayout(new BorderLayout());

        graphPane = new GraphPane(doc);
        graphPane.setAutoscrolls(true);

        scrollPane = new JScrollPane(graphPane,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        // Both scroll bars are always shown, and the minimum size stops the scroll area from
        // collapsing when the options column takes space.
        scrollPane.setMinimumSize(new Dimension(150, 150));
        scrollPane.setBorder(null);
        add(scrollPane, BorderLayout.CENTER);
        final OptionsPanel optionsPanel = new OptionsPanel(false,true);

        java.util.prefs.Preferences prefs = getPrefs();
                // The stored value goes straight into a model with range 1..10.
                int xScaleDefault = prefs.getInt("xscale", 2);
                final JSpinner xSpinner = new JSpinner(new SpinnerNumberModel(xScaleDefault, 1, 10, 1));
                final ChangeListener xScaleListener = new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        int intValue = (Integer) xSpinner.getValue();
                        getPrefs().putInt("xscale", intValue);
                        // The spinner step maps exponentially, so 1 gives a factor of 1.0, the
                        // default 2 gives about 1.65, and 10 gives e^4.5, about 90.
                        graphPane.setXscale(Math.exp(0.5*(intValue-1)));
                        invalidate();
                        repaint();
                    }


                };
                xSpinner.addChangeListener(xScaleListener);

        final double maxFac = 10;

        // The stored value is clamped to 1..10 because SpinnerNumberModel rejects an initial value
        // outside its minimum and maximum.
        int yScaleDefault = Math.max(1,Math.min(10, prefs.getInt("yscale", 1)));
        final JSpinner ySpinner = new JSpinner(new SpinnerNumberModel(yScaleDefault, 1, 10, 1));
        final ChangeListener yScaleListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int intValue = (Integer) ySpinner.getValue();
                getPrefs().putInt("yscale", intValue);
                // A higher spinner value passes a smaller number. For example, 1 gives
                // 10*(1+9)=100, and 10 gives 10*1=10.
                graphPane.setMaxFaxctor(maxFac * (1+(maxFac-intValue)));
                invalidate();
                repaint();
            }



        };
        // Change listeners only fire when a value changes, so both scale listeners are run once
        // after construction to push the stored scales into graphPane.
        SwingUtilities.invokeLater(new Runnable() {
        public void run() {
                xScaleListener.stateChanged(null);
                yScaleListener.stateChanged(null);
                optionsPanel.revalidate();
        }
        });
        ySpinner.addChangeListener(yScaleListener);
        optionsPanel.addGap();
        optionsPanel.addDividerWithLabel("Trace");
        optionsPanel.addComponentWithLabel("X Scale:", xSpinner, false);
        optionsPanel.addComponentWithLabel("Y Scale:", ySpinner, false);

        int confLettersDefault = prefs.getInt("confletters", 70);

        // The stored letter size is applied before the confidence controls exist, so it takes
        // effect even when those controls are never built.
        graphPane.setConfLettersSize(confLettersDefault);

        boolean defaultMarkCalls = prefs.getBoolean("markcalls", false);
        graphPane.setMarkCalls(defaultMarkCalls);

        optionsPanel.addDividerWithLabel("Base Calls");

        final JCheckBox markCallsBox = new JCheckBox("Mark calls");
        markCallsBox.setSelected(defaultMarkCalls);
        markCallsBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                boolean selected = markCallsBox.isSelected();
                getPrefs().putBoolean("markcalls", selected);
                graphPane.setMarkCalls(selected);
                invalidate();
                repaint();
            }
        });

        optionsPanel.addSpanningComponent(markCallsBox, false, 10);

        {

            // Documents without quality values get no confidence controls, and confidence scaling
            // is forced off.
            if(graphPane.hasGraphQualities()) {
                boolean defaultConf = prefs.getBoolean("confidence", true);
                graphPane.setShowConf(defaultConf);

                final JCheckBox confidenceBox = new JCheckBox("Scale by confidence");


                // The range is 40 to 160 in steps of 10, and the default of 70 is used when
                // nothing is stored.
                final JSpinner confLettersSpinner = new JSpinner(new SpinnerNumberModel(confLettersDefault, 40, 160, 10));

                confidenceBox.setSelected(defaultConf);
                confidenceBox.addChangeListener(new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        boolean selected = confidenceBox.isSelected();
                        getPrefs().putBoolean("confidence", selected);
                        // A repaint happens only when setShowConf returns true. The size spinner
                        // is enabled only while scaling by confidence is on.
                        if (graphPane.setShowConf(selected)) {
                            invalidate();
                            repaint();
                        }
                        confLettersSpinner.setEnabled(selected);
                    }
                });

                optionsPanel.addSpanningComponent(confidenceBox, false, 10);

                confLettersSpinner.addChangeListener(new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        Integer value = (Integer) confLettersSpinner.getValue();
                        getPrefs().putInt("confletters", value);
                        graphPane.setConfLettersSize(value);
                        invalidate();
                        repaint();
                    }
                });

                optionsPanel.addComponentWithLabel("Max Size:", confLettersSpinner, false);
            }
            else {
                graphPane.setShowConf(false);
            }
        }


        optionsPanel.addWeightedGap(1);

        // The expanded state is read from preferences, and the listener below saves each change
        // and shows or hides the options panel to match.
        final ExpanderPanel expanderPanel = new ExpanderPanel(prefs.getBoolean("expanded", true));
        expanderPanel.setBorder(new MatteBorder(0, 1, 0, 1, Color.gray.brighter()));
        expanderPanel.addExpansionListener(new SimpleListener() {
            public void objectChanged() {
                getPrefs().putBoolean("expanded", expanderPanel.isExpanded());
                optionsPanel.setVisible(expanderPanel.isExpanded());
        }
        });
        JPanel ePanel = new JPanel(new BorderLayout());
        ePanel.add(expanderPanel, BorderLayout.WEST);
        ePanel.add(optionsPanel, BorderLayout.CENTER);
        add(ePanel, BorderLayout.EAST);
    }
}
