/*
 * Builds the chromatogram panel, with a GraphPane for the document in an always-scrolling pane in
 * the centre and an options column on the east. That column holds controls for X and Y expansion,
 * auto Y scaling, call marking, and logo size and visibility. Each control starts from a value in
 * the package's user Preferences, and its listener writes the new value back, pushes it into the
 * GraphPane, then invalidates and repaints. The scale settings reach the pane only through a
 * deferred call after construction. Printing goes through an ExtendedPrintable that slices the
 * GraphPane into page-wide strips.
 */
package com.nordedex.plugins.ChromatogramViewer;

import com.nordedex.components.ExpandableOptions;
import com.nordedex.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ChromatographViewer extends JPanel {
    private GraphPane graphPane;
    private OptionsPanel controls;
    private ExpandableOptions options;
    /**
     * One node per package, so every viewer instance reads and writes the same stored settings,
     * and a change made in one viewer becomes the starting value for the next.
     */
    private Preferences preferences = Preferences.userNodeForPackage(ChromatographViewer.class);
    private OptionsPanel layout;

    /**
     * Every measure here is read live from graphPane, so results depend on the pane's current
     * layout and preferred size; the Options arguments are not used.
     */
    private ExtendedPrintable extendedPrintable = new ExtendedPrintable() {
        public int getRequiredWidth(Options options) {
            return graphPane.getPreferredSize().width;
        }

        public int getRequiredHeight(int actualWidth, Options options) {
            return graphPane.getSize().height;
        }

        public int getPagesRequired(Dimension pageSize, Options options) {
            // One page per page-width of pane, rounded up: a 1000-pixel pane on 400-wide pages
            // gives ceil(2.5) = 3; the int width is divided by a double, so the fraction survives
            // until ceil.
            return (int) Math.ceil(graphPane.getWidth() / pageSize.getWidth());
        }

        public int print(Graphics2D g, Dimension pageSize, int pageIndex, Options options) throws PrinterException {
            if(pageIndex > (int) Math.ceil(graphPane.getWidth() / pageSize.getWidth())) {
                return Printable.NO_SUCH_PAGE;
            }

            PageFormat pageFormat = new PageFormat();
            Paper paper = new Paper();
            paper.setSize(pageSize.getWidth(), pageSize.getHeight());
            pageFormat.setPaper(paper);

            // The clip is set before translating, so it stays in page coordinates, and shifting
            // left by pageIndex page widths brings that page's strip under it; for example, page 2
            // on 400-wide pages shows pane x 800 to 1200. The preferred size is swapped only for
            // this paint and then restored, so the on-screen viewer keeps its own size.
            Dimension oldSize = graphPane.getPreferredSize();
            g.setClip(0, 0, pageSize.width, pageSize.height);
            g.translate(-pageSize.width*pageIndex, 0);
            graphPane.setPreferredSize(scaleToFit(oldSize, pageSize));
            graphPane.paint(g);
            graphPane.setPreferredSize(oldSize);
            return Printable.PAGE_EXISTS;
        }
    };

    public ExtendedPrintable getExtendedPrintable() {
        return extendedPrintable;        
    }

    /**
     * Uses one scale factor for both axes, taken from whichever side limits the fit: widths if
     * toFit is relatively wider (smaller height-to-width ratio), otherwise heights. For 1000x200
     * into 500x700, 0.2 < 1.4, so scale = 0.5 and the result is 500x100, truncated to int.
     */
    public Dimension scaleToFit(Dimension toFit, Dimension fitTo) {
        double scale;
        if (toFit.getHeight()/toFit.getWidth() < fitTo.getHeight()/fitTo.getWidth())
            scale = fitTo.getWidth()/toFit.getWidth();
        else
            scale = fitTo.getHeight()/toFit.getHeight();

        return new Dimension((int)(toFit.getWidth()*scale), (int)(toFit.getHeight()*scale));
    }

    public ChromatographViewer(NucleotideGraphSequenceDocument nucleotideGraphSequence) {
        setOpaque(false);
        setLayout(new BorderLayout());
        graphPane = new GraphPane(nucleotideGraphSequence);
        graphPane.setAutoscrolls(true);
        final ChangeListener xListener;
        final ChangeListener autoYScaleListener;
        JComponent mainPane=graphPane;
        // Without the pro licence, the scroll pane shows a centred notice label instead of the
        // graph, yet graphPane is still configured below and the printable still paints it.
        if(!License.isProVersion()) {
            JPanel newMainPane = new JPanel(new GridBagLayout());
            JLabel label = new JLabel("This viewer is available in the " + License.proVersionSuffix() + " version only.");
            label.setOpaque(false);
            newMainPane.add(label);
            mainPane=newMainPane;
        }

        JScrollPane scrollPane = new JScrollPane(mainPane, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        scrollPane.setMinimumSize(new Dimension(150,150));
        scrollPane.setBorder(null);
        add(scrollPane, BorderLayout.CENTER);

        options = new ExpandableOptions(true, preferences);

        controls = new OptionsPanel();
        int xscale = preferences.getInt("xscale", 2);
        final JSpinner xSpinner = new JSpinner(new SpinnerNumberModel(xscale, 1, 10, 1));
        xListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int value = (Integer)xSpinner.getValue();
                preferences.putInt("xscale", value);
                // Exponential mapping: 1 gives scale 1, 2 gives e^0.5 ≈ 1.65, and 10 gives e^4.5 ≈
                // 90, so each spinner step multiplies the scale by about 1.65.
                graphPane.setXScale(Math.exp((value-1)*.5));
                invalidate();
                repaint();
            }
        };
        xSpinner.addChangeListener(xListener);

        double yscale = 10;
        final String y_or_c_scaler_pref_name = "yscale";
        int yscaleStored = preferences.getInt(y_or_c_scaler_pref_name, 1);
        // Clamps the stored value into the spinner's 1 to 10 range before the model is built; for
        // example, a stored 15 becomes 10.
        yscaleStored = Math.max(1, Math.min(10, yscaleStored));
        final JSpinner yScaleSpinner = new JSpinner(new SpinnerNumberModel(yscaleStored, 1, 10, 1));
        final ChangeListener yScaleListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Maps spinner 1 to 10 onto Y scales 100 down to 10 in steps of 10; for example, 3
                // gives (1 + 7) * 10 = 80.
                int value = (Integer)yScaleSpinner.getValue();
                preferences.putInt(y_or_c_scaler_pref_name, value);
                // a higher spinner value gives a smaller y scale value
                graphPane.setYScale((1 + (10 - value)) * 10.0);
                invalidate();
                repaint();
            }
        };
        yScaleSpinner.addChangeListener(yScaleListener);
        boolean autoscale = preferences.getBoolean("autoyscale", false);
        final JCheckBox autoYScaleBox = new JCheckBox();
        autoYScaleBox.setSelected(autoscale);
        // A ChangeListener on a button fires on every model change, such as press and rollover,
        // not only on selection, so the handler rereads isSelected and may rerun with an unchanged
        // value.
        autoYScaleListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                boolean value = autoYScaleBox.isSelected();
                preferences.putBoolean("autoyscale", value);
                if(value) {
                    // While auto is on, 0 goes to the pane as the Y scale and the spinner is
                    // locked; turning auto off reruns the Y listener, which ignores its event
                    // argument, to reapply the spinner's scale.
                    graphPane.setYScale(0);
                    yScaleSpinner.setEnabled(false);
                }
                else {
                    yScaleSpinner.setEnabled(true);
                    yScaleListener.stateChanged(null);
                }
                invalidate();
                repaint();
            }
        };
        autoYScaleBox.addChangeListener(autoYScaleListener);

        // apply the stored scale settings once the viewer has been set up
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                xListener.stateChanged(null);
                autoYScaleListener.stateChanged(null);
            }
        });

        // Stays null when the pane reports no confidence data, and is then passed on as null.
        JCheckBox advanced = null;
        if(graphPane.hasConfidence()) {
            boolean confidenceVisible = preferences.getBoolean("confidence", true);
            graphPane.setConfidenceVisible(confidenceVisible);

            advanced = new JCheckBox("Sequence Logo");
            advanced.setSelected(confidenceVisible);
            final JCheckBox advancedFinal = advanced;
            advanced.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    boolean selected = advancedFinal.isSelected();
                    preferences.putBoolean("confidence", selected);
                    // Invalidates and repaints only when setConfidenceVisible returns true; the
                    // preference is stored either way.
                    if(graphPane.setConfidenceVisible(selected)) {
                        invalidate();
                        repaint();
                    }
                }
            });
        }
        else {
            // Without confidence data, the logo is turned off regardless of the stored preference,
            // which is left unchanged.
            graphPane.setConfidenceVisible(false);
        }
        boolean markCalls = preferences.getBoolean("markcalls", false);
        graphPane.setMarkCalls(markCalls);
        final JCheckBox markCallsBox = new JCheckBox("Mark calls");
        markCallsBox.setSelected(markCalls);
        markCallsBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                boolean selected = markCallsBox.isSelected();
                preferences.putBoolean("markcalls", selected);
                graphPane.setMarkCalls(selected);
                invalidate();
                repaint();
            }
        });
        controls.a(markCallsBox, false);
        options.a("Options", "Options", controls, advanced, true);

        layout = new OptionsPanel();
        layout.a("Expand (X)", xSpinner, false);
        layout.a("Expand (Y)", yScaleSpinner, false);
        layout.a("Auto Y Scale", autoYScaleBox, false);

        // Logo size defaults to 100, and the spinner allows 40 to 160 in steps of 10; the stored
        // value reaches the pane here, before any change event.
        int confLetters = preferences.getInt("confletters", 100);
        graphPane.setConfidenceLetters(confLetters);
        final JSpinner confLettersSpinner = new JSpinner(new SpinnerNumberModel(confLetters, 40, 160, 10));
        confLettersSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                Integer value = (Integer)confLettersSpinner.getValue();
                preferences.putInt("confletters", value);
                graphPane.setConfidenceLetters(value);
                invalidate();
                repaint();
            }
        });
        layout.a("Logo Size", confLettersSpinner, false);

        int fontSize = preferences.getInt("fontsize", 8);
        graphPane.setFontSize(fontSize);
        final JSpinner fontSizeSpinner = new JSpinner(new SpinnerNumberModel(fontSize, 4, 16, 1));
        fontSizeSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                Integer value = (Integer)fontSizeSpinner.getValue();
                preferences.putInt("fontsize", value);
                graphPane.setFontSize(value);
                invalidate();
                repaint();
            }
        });
        layout.a("Logo Min Size", fontSizeSpinner, false);

        options.a("Options", "Layout", layout, null, true);

        add(options, BorderLayout.EAST);
    }
}
