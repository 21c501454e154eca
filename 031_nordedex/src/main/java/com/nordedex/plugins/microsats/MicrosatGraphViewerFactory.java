/*
 * Builds the viewer for a selection of exactly one MicrosatsDocument. createViewer turns the
 * document's int[][] rows into one MicrosatGraphPanel, and every component the viewer returns
 * shares that panel. getComponent puts the panel in a scroll pane next to a collapsible side
 * column. The column holds a zoom control and a Y-scale slider, and both push their settings into
 * the panel. Depending on saved preferences, getComponent may first show an HTML notice instead of
 * the graph; the notice text and the info action's title both follow the plugin-active check made
 * at call time.
 */
package com.nordedex.plugins.microsats;

import com.nordedex.components.ExpanderPanel;
import com.nordedex.components.RoundedShadowBorder;
import com.nordedex.components.m;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ZoomPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextPane;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.SimpleListener;

public class MicrosatGraphViewerFactory extends DocumentViewerFactory {
    /**
     * Per-user preferences shared by every viewer; the keys used are "expanded",
     * "dontShowPluginAvailable" and "dontShowReimportRequired".
     */
    static final Preferences prefs = Preferences.userNodeForPackage(MicrosatGraphViewerFactory.class);

    /**
     * Chooses between two messages on each call, so the help text, the info action's dialog and
     * the embedded notice each reflect the plugin state at the moment they are built.
     */
    final String getMessageHtml() {
        if(MicrosatsPlugin.isMicrosatellitePluginActive()) {
            return "<b>This file must be imported again.</b><br><br>This file was imported before you installed the Microsatellite Plugin. " +
                    "To use this data with the plugin it has to be re-imported.";
        }
        else {
            return "<b>The Microsatellite Plugin is now available!</b><br>" +
                    "<br>A fully featured plugin for analyzing microsatellite data is now available." +
                    " The plugin replaces this viewer and includes features such as ladder matching, peak calling and allele binning." +
                    "<br><br><a href=\"http://www.plugins.example/download-microsats\">Get Microsatellite Plugin</a><br><br>";
        }
    }

    @Override
    public String getName() {
        return "Raw Trace";
    }

    @Override
    public String getDescription() {
        return "Raw Trace";
    }

    @Override
    public String getHelp() {
        return getMessageHtml();
    }

    /**
     * Minimum and maximum of 1 mean the viewer only ever receives a single document, which is why
     * createViewer reads only index 0.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(MicrosatsDocument.class, 1, 1)
        };
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    @Override
    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedPluginDocuments) {
        // The panel is created once per viewer, so zoom and scale changes made through
        // getComponent's controls also show up in the printable component.
        final MicrosatGraphPanel panel = new MicrosatGraphPanel(((MicrosatsDocument)annotatedPluginDocuments[0].getDocumentOrCrash()).getValues());


        return new DocumentViewer() {
            public ActionProvider getActionProvider() {
                return new ActionProvider() {

                    // Contributes one info action; its title uses the same plugin-active test as
                    // getMessageHtml, and clicking it shows that message in a dialog.
                    public List<GeneiousAction> getOtherActions() {
                        String title;
                        if(MicrosatsPlugin.isMicrosatellitePluginActive()) {
                            title = "Data must be re-imported";
                        }
                        else {
                            title = "Microsatellite Plugin now available";
                        }
                        GeneiousAction geneiousAction = new GeneiousAction(new GeneiousActionOptions(title, "", IconUtilities.getIcons("info16.png"))) {
                            public void actionPerformed(ActionEvent arg0) {
                                Dialogs.showMessageDialog(getMessageHtml(), "Microsatellite Analysis");
                            }
                        };
                        return Arrays.asList(geneiousAction);
                    }

                };
            }

            public JComponent getComponent() {
                final JPanel mainPanel = new JPanel(new BorderLayout());

                // The starting state comes from the saved preference and defaults to expanded.
                ExpanderPanel expander = new ExpanderPanel(prefs.getBoolean("expanded", true));


                mainPanel.add(expander, BorderLayout.EAST);

                final JPanel sidePanel = new JPanel();
                sidePanel.setLayout(new BorderLayout());

                final ZoomPanel zoomPanel = new ZoomPanel(true, true, false, 10);
                // Capping the maximum size at the preferred size stops the vertical BoxLayout in
                // sliderPanel from stretching the zoom control.
                zoomPanel.setMaximumSize(zoomPanel.getPreferredSize());
                zoomPanel.setMaximumZoomLevel(8);

                final JScrollPane scrollPane = new JScrollPane(panel);
                // Each scroll-arrow step moves the view by 15 pixels instead of the default single
                // pixel.
                scrollPane.getHorizontalScrollBar().setUnitIncrement(15);
                scrollPane.getVerticalScrollBar().setUnitIncrement(15);

                final JPanel sliderPanel = new JPanel();
                sliderPanel.setLayout(new BoxLayout(sliderPanel, BoxLayout.Y_AXIS));

                // This adapter is registered below as a component listener on the scroll pane, and
                // it is also called once directly.
                ComponentAdapter zoomListener = new d(this, zoomPanel, scrollPane);
                SimpleListener expanderListener = new SimpleListener() {
                    public void objectChanged() {
                        prefs.putBoolean("expanded", expander.isExpanded());
                        sliderPanel.setVisible(expander.isExpanded());
                    }
                };
                expander.addExpansionListener(expanderListener);
                // Calling the listener once by hand applies the saved expander state to the
                // controls before any expansion change happens.
                expanderListener.objectChanged();

                // Swing components have only one parent, so this call moves the expander out of
                // mainPanel and into the side panel.
                sidePanel.add(expander, BorderLayout.WEST);

                // The listener divides by 1000, so the range 0–200 maps to a scale of 0–0.2. The
                // start value of 50 gives 0.05, which equals the panel's initial SCALE; this
                // matters because the listener only fires on a change.
                final JSlider slider = new JSlider(0, 200, 50);
                slider.setToolTipText("Y-axis scale");
                slider.addChangeListener(new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        panel.setScale(slider.getValue() / 1000.0);
                    }
                });
                slider.setPaintTicks(true);

                sliderPanel.setLayout(new BoxLayout(sliderPanel, BoxLayout.Y_AXIS));
                // Draws a one-pixel gray line on the left edge to separate the controls from the
                // graph.
                sliderPanel.setBorder(new MatteBorder(0,1,0,0, Color.gray));
                sliderPanel.add(zoomPanel);
                sliderPanel.add(slider);
                sliderPanel.add(Box.createVerticalGlue());

                sidePanel.add(sliderPanel, BorderLayout.CENTER);

                zoomPanel.addChangeListener(new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        double oldZoom = panel.getZoom();
                        Rectangle view = scrollPane.getViewport().getViewRect();
                        System.out.println(view);
                        // Converts the viewport centre to unzoomed panel coordinates by dividing
                        // by the old zoom. For example, a 400x300 view at (800,0) with zoom 2
                        // gives (1000/2, 150/2) = (500, 75).
                        Point2D localPoint = new Point2D.Double((view.x + view.width / 2) / oldZoom, (view.y + view.height / 2) / oldZoom);


                        panel.setZoom(zoomPanel.getZoomLevel());
                        // Continuing the example, a new zoom of 4 sets the view position to
                        // (500*4-200, 75*4-150) = (1800, 150), which puts the same data point back
                        // at the centre.
                        double newZoom = zoomPanel.getZoomLevel();

                        // Keep the same point centred after zooming
                        scrollPane.getViewport().setViewPosition(new Point((int)(localPoint.getX() * newZoom - view.width / 2),
                                (int)(localPoint.getY() * newZoom - view.getHeight() / 2.0)));
                        System.out.println(scrollPane.getViewport().getViewRect());
                        System.out.println("-------------");
                    }
                });

                scrollPane.addComponentListener(zoomListener);
                // The direct call passes a null event, so anything the listener does on a resize
                // also happens before the first real resize.
                zoomListener.componentResized(null);

                // The key depends on the plugin state, so dismissing the notice for one state does
                // not suppress the notice for the other.
                String preferenceName = "dontShow" + (MicrosatsPlugin.isMicrosatellitePluginActive() ? "PluginAvailable" : "ReimportRequired");
                if(!prefs.getBoolean(preferenceName, false)) {
                    // The notice takes the centre slot; the scroll pane and side panel are
                    // attached only after the user chooses the basic viewer.
                    JPanel bluePanel = new JPanel(new m(10));


                    JPanel box = new JPanel();
                    box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));

                    JTextPane messagePane = new JTextPane();
                    messagePane.setContentType("text/html");
                    // Wraps the message fragment in a full HTML document, using the head from
                    // GuiUtilities, so the pane renders it as HTML.
                    messagePane.setText("<html>" + GuiUtilities.getHtmlHead() + "<body>" + getMessageHtml() + "</body></html>");
                    messagePane.setEditable(false);
                    box.add(messagePane);

                    JPanel bottomBar = new JPanel();
                    bottomBar.setLayout(new BoxLayout(bottomBar, BoxLayout.X_AXIS));
                    bottomBar.setBackground(Color.white);

                    final JCheckBox dontShowAgain = new JCheckBox("Don't Show Again");
                    bottomBar.add(dontShowAgain);
                    bottomBar.add(Box.createHorizontalGlue());

                    JButton useBasicViewerButton = new JButton("Use basic viewer instead");
                    // Swaps the notice for the graph and its controls. The checkbox is read only
                    // at this click, so ticking it without pressing the button saves nothing.
                    useBasicViewerButton.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            mainPanel.remove(bluePanel);
                            mainPanel.add(scrollPane, BorderLayout.CENTER);
                            mainPanel.add(sidePanel, BorderLayout.EAST);
                            mainPanel.revalidate();
                            if(dontShowAgain.isSelected()) {
                                prefs.putBoolean(preferenceName, true);
                            }
                        }
                    });
                    bottomBar.add(useBasicViewerButton);


                    box.add(bottomBar);
                    box.setMaximumSize(new Dimension(400, 200));
                    box.setBorder(new RoundedShadowBorder());

                    bluePanel.add(box);
                    mainPanel.add(bluePanel, BorderLayout.CENTER);

                }
                else {
                    // The notice was dismissed earlier for this plugin state, so the graph is
                    // shown directly.
                    mainPanel.add(scrollPane, BorderLayout.CENTER);
                    mainPanel.add(sidePanel, BorderLayout.EAST);
                }

                return mainPanel;
            }

            // Printing uses the bare graph panel, without the scroll pane or side controls.
            public JComponent getPrintableComponent() {
                return panel;
            }
        };
    }
}
