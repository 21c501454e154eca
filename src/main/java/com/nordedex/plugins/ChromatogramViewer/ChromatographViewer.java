/*
 * Builds a Swing panel with a chromatogram GraphPane in a scroll pane beside a collapsible options
 * panel, and prints that pane in page-wide horizontal strips. Each spinner and checkbox writes its
 * value to the package's user preferences and pushes it to the GraphPane before repainting, so
 * later viewers start from the last settings. The scale listeners run once more after construction
 * so that stored scales take effect. setSelection turns sequence selection intervals into a
 * per-base boolean array and hands it to the GraphPane together with the start of the last
 * interval.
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
import java.awt.print.Printable;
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

class ChromatographViewer extends JPanel {

    /**
     * One preferences node per user, shared by every viewer instance; the preferences field and
     * the expander code both use it.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(ChromatographViewer.class);

    private GraphPane graphPane;
    private Preferences preferences = PREFS;
    JScrollPane scrollPane;

    // Start of the most recent selection interval
    private int cursorPos;

    // array which says whether the base is currently selected
    private boolean selectedBases[];

    /**
     * Once true, later calls reuse the array sized by the first non-zero length passed to
     * setSelection.
     */
    private boolean sequenceSizeSet = false;

    public ChromatographViewer(NucleotideGraphSequenceDocument aDocument) {


        setOpaque(false);
        setLayout(new BorderLayout());

        graphPane = new GraphPane(aDocument);
        graphPane.setAutoscrolls(true);


        // Both scroll bars are always shown, so the viewport size does not change when zooming
        // makes content overflow.
        scrollPane = new JScrollPane(graphPane,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        scrollPane.setMinimumSize(new Dimension(150, 150));
        scrollPane.setBorder(null);
        add(scrollPane, BorderLayout.CENTER);


        final ChangeListener xScaleListener;
        double xmin = 1;
        // Defaults to step 2 when nothing is stored; the spinner allows 1 to 10 in steps of 1.
        int xscaleint = preferences.getInt("xscale", 2);
        final JSpinner xScaleSpinner = new JSpinner(new SpinnerNumberModel(xscaleint, (int)xmin, (int)10, 1));
        xScaleListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int i = ((Integer)xScaleSpinner.getValue()).intValue();
                preferences.putInt("xscale", i);
                // Maps spinner steps to an exponential horizontal scale: step 1 gives e^0 = 1,
                // step 2 about 1.65, step 10 about 90.
                graphPane.setXscale(Math.exp(0.5 * (i - 1)));
                invalidate();
                repaint();
            }
        };
        xScaleSpinner.addChangeListener(xScaleListener);

        final ChangeListener yScaleListener;
        double lingain = 10;
        double log10min = 1;
        double inputmin = 10;
        double init = 1;
        double logspace = 1;
        double linunit = 1;
        // Clamps the stored value into 1..10, default 1, because SpinnerNumberModel throws
        // IllegalArgumentException for an initial value outside its bounds.
        final int yscaleint = Math.max((int) log10min, Math.min((int) inputmin, preferences.getInt("yscale",
                (int) init)));

        final JSpinner yScaleSpinner = new JSpinner(new SpinnerNumberModel(yscaleint, (int)log10min, (int)inputmin, (int)logspace));
        yScaleListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int yscale = ((Integer)yScaleSpinner.getValue()).intValue();
                preferences.putInt("yscale", yscale);
                // Works out 10 * (1 + (10 - yscale)), so higher steps give a smaller factor:
                // yscale 1 gives 100 and yscale 10 gives 10.
                graphPane.setMaxFaxctor(lingain * (linunit + (inputmin - yscale)));
                invalidate();
                repaint();
            }
        };
        yScaleSpinner.addChangeListener(yScaleListener);

        final OptionsPanel optionsPanel = new OptionsPanel(false, true);

        // Make sure we fire the listeners at least once so the initial scales are applied.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The listeners ignore their event argument, so null is passed; invokeLater defers
                // this until after the constructor has finished.
                xScaleListener.stateChanged(null);
                yScaleListener.stateChanged(null);
                optionsPanel.revalidate();
            }
        });
        optionsPanel.addGap();
        optionsPanel.addDividerWithLabel("Trace");
        optionsPanel.addComponentWithLabel("X Scale:", xScaleSpinner, false);
        optionsPanel.addComponentWithLabel("Y Scale:", yScaleSpinner, false);

        // Add confidence score option
        final int confLetters = preferences.getInt("confletters", 70);
        // Applied even when the document has no qualities, so the pane always receives a size.
        graphPane.setConfLettersSize(confLetters);

        final boolean markCalls = preferences.getBoolean("markcalls", false);
        graphPane.setMarkCalls(markCalls);

        optionsPanel.addDividerWithLabel("Base Calls");

        final JCheckBox box = new JCheckBox("Mark calls");
        box.setSelected(markCalls);
        // A ChangeListener on a JCheckBox also fires on rollover, press and arm changes, so the
        // preference and pane may be updated more often than the selection changes.
        box.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                boolean b = box.isSelected();
                preferences.putBoolean("markcalls", b);
                graphPane.setMarkCalls(b);
                invalidate();
                repaint();
            }
        });
        optionsPanel.addSpanningComponent(box, false, 10);



        if (graphPane.hasGraphQualities()) {
            // only make option available if there are qualities available
            final boolean showConfidence = preferences.getBoolean("confidence", true);
            graphPane.setShowConf(showConfidence);

            final JCheckBox showconf = new JCheckBox("Scale by confidence");
            // Size range 40 to 160 in steps of 10, starting from the stored or default value of
            // 70.
            final JSpinner spinner2 = new JSpinner(new SpinnerNumberModel(confLetters, 40, 160, 10));
            showconf.setSelected(showConfidence);
            showconf.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    boolean b = showconf.isSelected();
                    preferences.putBoolean("confidence", b);
                    // Repaints only when setShowConf returns true.
                    if (graphPane.setShowConf(b)) {
                        invalidate();
                        repaint();
                    }
                    // The size spinner can be used only while confidence scaling is on.
                    spinner2.setEnabled(b);
                }
            });
            optionsPanel.addSpanningComponent(showconf, false, 10);

            spinner2.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    Integer size = (Integer)spinner2.getValue();
                    preferences.putInt("confletters", size);
                    graphPane.setConfLettersSize(size);
                    invalidate();
                    repaint();
                }
            });
            optionsPanel.addComponentWithLabel("Max Size:", spinner2, false);
        }
        else {
            // Without qualities, confidence scaling is forced off and its controls are never
            // added.
            graphPane.setShowConf(false);
        }

        optionsPanel.addWeightedGap(1);

        // Starts expanded unless a stored false says otherwise; each toggle is saved and shows or
        // hides the options panel.
        final ExpanderPanel expander = new ExpanderPanel(PREFS.getBoolean("expanded", true));
        expander.setBorder(new MatteBorder(0, 1, 0, 1, Color.GRAY.brighter()));
        expander.addExpansionListener(new SimpleListener() {
            public void objectChanged() {
                PREFS.putBoolean("expanded", expander.isExpanded());
                optionsPanel.setVisible(expander.isExpanded());
            }
        });

        JPanel innerPanel = new JPanel(new BorderLayout());
        innerPanel.add(expander, BorderLayout.WEST);
        innerPanel.add(optionsPanel, BorderLayout.CENTER);

        // Places the options to the right of the trace, with the expander strip on their left
        // edge.
        add(innerPanel, BorderLayout.EAST);

    }

    public ExtendedPrintable getExtendedPrintable() {
        return extendedPrintable;
    }

    private ExtendedPrintable extendedPrintable = new ExtendedPrintable() {
        public int getRequiredWidth(Options options) {
            return graphPane.getPreferredSize().width;
        }

        // Uses the current on-screen height rather than the preferred height, so it depends on the
        // pane having been laid out.
        public int getRequiredHeight(int inputWidth, Options options) {
            return graphPane.getSize().height;
        }

        @Override
        public int getPagesRequired(Dimension imageableSize, Options options) {
            // One page per imageable-width strip, for example a pane width of 1500 and an
            // imageable width of 600 need ceil(2.5) = 3 pages.
            return (int) Math.ceil(graphPane.getWidth() / imageableSize.getWidth());
        }

        public int print(Graphics2D graphics, Dimension imageableArea, int pageIndex, Options options) throws PrinterException {
            if (pageIndex >
                (int) Math.ceil(graphPane.getWidth() / imageableArea.getWidth())) {
                return Printable.NO_SUCH_PAGE;
            }
            PageFormat pageFormat = new PageFormat();
            Paper paper = new Paper();
            paper.setSize(imageableArea.getWidth(), imageableArea.getHeight());
            pageFormat.setPaper(paper);
            Dimension normalSize = graphPane.getPreferredSize();
            int width = imageableArea.width;
            int height = imageableArea.height;

            // Clips to one page and shifts left by width * pageIndex, so with a width of 600, page
            // 2 shows pane columns 1200 to 1800.
            graphics.setClip(0, 0, width, height);
            graphics.translate((-1 * width) *pageIndex, 0);
            // The scaled preferred size is swapped in only for the paint call and restored
            // afterward, so the on-screen layout keeps its size.
            graphPane.setPreferredSize(getScaledSize(normalSize, imageableArea));
            graphPane.paint(graphics);
            graphPane.setPreferredSize(normalSize);

            return Printable.PAGE_EXISTS;
        }

    };

    public void setSelection(SequenceSelection selection, int length) {

        // A zero length leaves the array, the cursor and the pane untouched.
        if (length == 0) {
            return;
        }

        if(!sequenceSizeSet) {
            selectedBases = new boolean[length];
            sequenceSizeSet = true;
        }

        // set all of them to be false. need to reset them and then set the new ones
        for (int i = 0; i < length; ++i) {
            // Clears the whole array first so bases from the previous selection do not stay
            // marked.
            selectedBases[i] = false;
        }


        int numRanges = selection.getIntervals(true).size();
        if (numRanges > 0) {
            for (int i = 0; i < numRanges; ++i) {
                int start = ((SequenceSelection.SelectionInterval) selection.getIntervals(true).get(i)).getMinResidue();
                int end = ((SequenceSelection.SelectionInterval) selection.getIntervals(true).get(i)).getMaxResidue();

                // clamp to the bounds of the base array
                start = Math.min(Math.max(0, start), length);
                // The end is exclusive and both ends are clamped to 0..length, for example a
                // length of 100 and an interval from -3 to 120 marks bases 0 to 99.
                end = Math.min(Math.max(0, end), length);
                // After the loop this holds the start of the last interval processed, which is
                // what the pane receives.
                cursorPos = start;
                for (int x = start; x < end; x = x + 1) {
                    selectedBases[x] = true;
                }
                // The pane is updated after each interval; when there are no intervals the cleared
                // array is not passed on.
                graphPane.setSelectedBases(selectedBases,cursorPos);
                invalidate();
                repaint();
                }
            }
        }

    /**
     * Scales the original size uniformly to fit the paper in the limiting dimension. For example,
     * 1000x200 on 500x700 has ratio 0.2 < 1.4, so the width scale 0.5 gives 500x100. A 100x400
     * original has ratio 4 > 1.4, so the height scale 1.75 gives 175x700.
     */
    public Dimension getScaledSize(Dimension original, Dimension paperSize) {
        double scaleFactor;
        if ((original.getHeight() / original.getWidth()) < (paperSize.getHeight() / paperSize.getWidth())) {
            scaleFactor = paperSize.getWidth() / original.getWidth();
        } else {
            scaleFactor = paperSize.getHeight() / original.getHeight();
        }

        return new Dimension((int) (original.getWidth() * scaleFactor), (int) (original.getHeight() * scaleFactor));
    }
}
