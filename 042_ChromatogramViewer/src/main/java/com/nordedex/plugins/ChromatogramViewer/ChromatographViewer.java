/*
 * A Swing panel that places a scrollable chromatogram GraphPane in the centre and expandable
 * option panels on its east side. Each control is seeded from per-user Preferences at
 * construction. A change to a control stores the new value back under its key, pushes it to the
 * GraphPane, and then invalidates and repaints the panel. The X-scale and auto-Y listeners are run
 * once more, later on the event thread, so the stored scales are applied. Printing slices the
 * graph into horizontal strips one page wide.
 */
package com.nordedex.plugins.ChromatogramViewer;

import com.nordedex.components.ExpandableOptions;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.BorderLayout;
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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ChromatographViewer extends JPanel {

    private GraphPane graphPane;
    private OptionsPanel controls;
    private ExpandableOptions options;
    /**
     * A single node is used for the whole package. Settings therefore persist across sessions and
     * are shared by every viewer instance under the keys xscale, yscale, autoyscale, confidence,
     * markcalls, confletters and fontsize.
     */
    private Preferences preferences = Preferences.userNodeForPackage(ChromatographViewer.class);
    private OptionsPanel layout;

    public ExtendedPrintable getExtendedPrintable() {
        return extendedPrintable;
    }

    private ExtendedPrintable extendedPrintable = new ExtendedPrintable() {
        public int getRequiredWidth(Options options) {
            return graphPane.getPreferredSize().width;
        }

        public int getRequiredHeight(int width, Options options) {
            return graphPane.getSize().height;
        }

        public int getPagesRequired(Dimension pageSize, Options options) {
            // The strip count is the graph width divided by the page width, rounded up. For
            // example, a 1500-pixel graph on 600-pixel pages needs ceil(2.5) = 3 pages.
            return (int) Math.ceil(graphPane.getWidth() /pageSize.getWidth());
        }

        public int print(Graphics2D g, Dimension pageSize, int page, Options options) throws PrinterException {
            // A page index greater than that same rounded-up quotient returns NO_SUCH_PAGE, which
            // tells the printing loop to stop.
            if(page > (int) Math.ceil(graphPane.getWidth()/pageSize.getWidth())) {
                return Printable.NO_SUCH_PAGE;
            }

            PageFormat pf = new PageFormat();
            Paper paper = new Paper();
            paper.setSize(pageSize.getWidth(), pageSize.getHeight());
            pf.setPaper(paper);
            Dimension d = graphPane.getPreferredSize();
            // The clip is limited to one page. The graphics are then shifted left by page × page
            // width, so page 2 on 600-wide pages draws graph x from 1200 onward.
            g.setClip(0, 0, pageSize.width, pageSize.height);
            g.translate(-pageSize.width*page, 0);
            // The preferred size is swapped for the page-fitted size only for this paint call. It
            // is restored afterwards so the on-screen layout keeps its own size.
            graphPane.setPreferredSize(getScaledSize(d, pageSize));
            graphPane.paint(g);

            graphPane.setPreferredSize(d);
            return Printable.PAGE_EXISTS;

        }
    };

    /**
     * Scales printSize uniformly so that it fits inside imageableSize, keeping its aspect ratio.
     * If the print shape is flatter than the page, width is the limiting side; otherwise height
     * is. For example, 1000×200 (ratio 0.2) into 500×700 (ratio 1.4) gives a scaler of 0.5,
     * resulting in 500×100.
     */
    public Dimension getScaledSize(Dimension printSize, Dimension imageableSize) {
        double scaler;
        if(printSize.getHeight()/printSize.getWidth() < imageableSize.getHeight()/imageableSize.getWidth()) {
            scaler = imageableSize.getWidth()/printSize.getWidth();
        } else {
            scaler = imageableSize.getHeight()/printSize.getHeight();
        }
        return new Dimension((int)(printSize.getWidth() * scaler), (int)(printSize.getHeight() * scaler));
    }


    public ChromatographViewer(NucleotideGraphSequenceDocument doc) {

        setOpaque(false);
        setLayout(new BorderLayout());
        graphPane = new GraphPane(doc);

        graphPane.setAutoscrolls(true);
        JScrollPane scroller = new JScrollPane(graphPane, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        scroller.setMinimumSize(new Dimension(150, 150));
        scroller.setBorder(null);
        add(scroller, BorderLayout.CENTER);

        options = new ExpandableOptions(preferences);

        controls = new OptionsPanel();

        // The stored X step defaults to 2, and the spinner below accepts 1 to 10.
        final int xscale = preferences.getInt("xscale", 2);

        final JSpinner xScale = new JSpinner(new SpinnerNumberModel(xscale, 1, 10, 1));
        final ChangeListener xScaler = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int xs = (Integer)xScale.getValue();
                preferences.putInt("xscale", xs);
                // Spinner steps map to an exponential zoom of exp((xs−1)/2). Step 1 gives 1.0,
                // step 2 gives about 1.65, and step 10 gives about 90.
                graphPane.setXscale(Math.exp((xs-1) * 0.5));
                ChromatographViewer.this.invalidate();
                ChromatographViewer.this.repaint();
            }
        };
        xScale.addChangeListener(xScaler);

        // These locals bound the Y spinner to 1–10 with a default of 1, and feed the max-factor
        // formula in yScaler.
        double xScaleMax = 10.0;
        int xScaleMaxExponent = 1;
        int xScaleMin = 1;
        int xScaleMinExponent = 10;
        int xScaleDefault = 1;

        // The stored value is clamped into 1–10 first. Otherwise SpinnerNumberModel would throw
        // IllegalArgumentException for an initial value outside its bounds.
        final int yscale = Math.max(xScaleMin, Math.min((int) xScaleMax, preferences.getInt("yscale", xScaleDefault)));
        final JSpinner yScale = new JSpinner(new SpinnerNumberModel(yscale, xScaleMin, (int) xScaleMax, 1));
        final ChangeListener yScaler = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int ys = (Integer)yScale.getValue();
                preferences.putInt("yscale", ys);
                // The factor is (1 + (10 − ys)) × 10, so step 1 gives 100 and step 10 gives 10. A
                // higher Y step therefore means a smaller factor.
                graphPane.setMaxFaxctor((xScaleMaxExponent + (xScaleMinExponent - ys)) * xScaleMax);
                ChromatographViewer.this.invalidate();
                ChromatographViewer.this.repaint();
            }
        };
        yScale.addChangeListener(yScaler);


        final boolean autoyscale = preferences.getBoolean("autoyscale", false);
        final JCheckBox aycb = new JCheckBox();
        aycb.setSelected(autoyscale);
        // A ChangeListener on a checkbox fires on every button-model change, such as rollover or
        // press, not only on selection. Each call re-reads isSelected, so repeat calls reapply the
        // same state.
        final ChangeListener ays = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                boolean auto = aycb.isSelected();
                preferences.putBoolean("autoyscale", auto);

                if(auto) {
                    // In auto mode the factor is set to 0 and the manual spinner is disabled.
                    // Turning auto off re-runs yScaler, which ignores its event argument, to
                    // restore the spinner's factor.
                    graphPane.setMaxFaxctor(0);
                    yScale.setEnabled(false);
                } else {
                    yScale.setEnabled(true);
                    yScaler.stateChanged(null);
                }
                ChromatographViewer.this.invalidate();
                ChromatographViewer.this.repaint();
            }
        };
        aycb.addChangeListener(ays);

        // This is deferred to the event thread after construction. It applies the stored X zoom,
        // then either auto Y scaling or the stored Y factor by way of ays.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                xScaler.stateChanged(null);
                ays.stateChanged(null);
            }
        });

        JCheckBox useConf = null;
        if(graphPane.hasGraphQualities()) {
            boolean selected = preferences.getBoolean("confidence", true);
            graphPane.setShowConf(selected);
            useConf = new JCheckBox("Sequence Logo");
            useConf.setSelected(selected);
            final JCheckBox finalUseConf = useConf;
            useConf.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    boolean selected = finalUseConf.isSelected();
                    preferences.putBoolean("confidence", selected);
                    // The panel is invalidated and repainted only when setShowConf returns true.
                    if(graphPane.setShowConf(selected)) {
                        ChromatographViewer.this.invalidate();
                        ChromatographViewer.this.repaint();
                    }
                }
            });
        } else {
            graphPane.setShowConf(false);
        }


        // Call marking defaults to off and is applied to the graph before the checkbox exists, so
        // the first paint already matches the stored choice.
        boolean markCalls = preferences.getBoolean("markcalls", false);
        graphPane.setMarkCalls(markCalls);
        final JCheckBox mc = new JCheckBox("Mark calls");
        mc.setSelected(markCalls);
        mc.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                boolean selected = mc.isSelected();
                preferences.putBoolean("markcalls", selected);
                graphPane.setMarkCalls(selected);;
                ChromatographViewer.this.invalidate();
                ChromatographViewer.this.repaint();
            }
        });
        controls.addComponent(mc, false);
        options.addOption("Options", "Options", controls, useConf, true);

        layout = new OptionsPanel();

        layout.addComponentWithLabel("Expand (X)", xScale, false);
        layout.addComponentWithLabel("Expand (Y)", yScale, false);
        layout.addComponentWithLabel("Auto Y Scale", aycb, false);

        // The logo size defaults to 100, with the spinner allowing 40 to 160 in steps of 10.
        final int confLetterSize = preferences.getInt("confletters", 100);
        graphPane.setConfLettersSize(confLetterSize);

        final JSpinner cls = new JSpinner(new SpinnerNumberModel(confLetterSize, 40, 160, 10));
        cls.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                Integer f = (Integer)cls.getValue();
                preferences.putInt("confletters", f);
                graphPane.setConfLettersSize(f);
                ChromatographViewer.this.invalidate();
                ChromatographViewer.this.repaint();
            }
        });
        layout.addComponentWithLabel("Logo Size", cls, false);

        // The minimum logo font size defaults to 8, and the spinner allows 4 to 16.
        final int minFont = preferences.getInt("fontsize", 8);
        graphPane.setMinFontSize(minFont);

        final JSpinner mf = new JSpinner(new SpinnerNumberModel(minFont, 4, 16, 1));
        mf.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                Integer f = (Integer)mf.getValue();
                preferences.putInt("fontsize", f);
                graphPane.setMinFontSize(f);
                ChromatographViewer.this.invalidate();
                ChromatographViewer.this.repaint();
            }
        });
        layout.addComponentWithLabel("Logo Min Size", mf, false);

        options.addOption("Options", "Layout", layout, null, true);

        // The option panels sit east of the scroll pane, so the chromatogram takes all of the
        // remaining width.
        add(options, BorderLayout.EAST);
    }

}
