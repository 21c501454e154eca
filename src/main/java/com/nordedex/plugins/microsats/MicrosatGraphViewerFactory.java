/*
 * Supplies a viewer for a single trace document: it wraps the trace's arrays in a
 * MicrosatGraphPanel, puts that panel in a scroll pane, and adds a collapsible side panel with a
 * zoom control and a Y-axis scale slider. Zoom changes re-centre the scroll position, and a
 * ZoomFitAdapter on the scroll pane sets the minimum and fit-to-screen zoom from the pane's width.
 * When the pay-for plugin is active, the view first shows a message box, and the graph and
 * controls appear only after OK is pressed.
 */
package com.nordedex.plugins.microsats;

import com.nordedex.components.ExpanderPanel;
import com.nordedex.components.RoundedShadowBorder;
import com.nordedex.components.CenteringLayout;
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
     * Returns an HTML fragment with line-break tags, chosen by whether the pay-for plugin is
     * active at the moment of the call; the same text serves as help, as the info action's dialog
     * and as the message box in getComponent.
     */
    final String getImportMessage() {
        if (MicrosatsPlugin.isPayPluginInstalled()) {
            return "Thank you for purchasing the Microsatellite Analysis Pay-For Plugin.<br><br>" +
                    "This file was imported using the built-in importer and " +
                    "does not contain all the data used by the pay-for plugin.<br><br>" +
                    "You will need to re-import this file.";
        } else {
            return "A Microsatellite Analysis Pay-For Plugin is due out late 2011. " +
                    "For more info <a href=\"http://www.vendor.example/default,1405.sm\">check our website</a>." +
                    "<br><br>" +
                    "Warning: you will need to re-import your data for use with the plugin.";
        }
    }

    public String getName() {
        return "Raw Trace";
    }

    public String getDescription() {
        return "Raw Trace";
    }

    public String getHelp() {
        return getImportMessage();
    }

    /**
     * Accepts exactly one MicrosatsDocument, with minimum and maximum both 1, which is why
     * createViewer reads only annotatedDocuments[0].
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] { new DocumentSelectionSignature(MicrosatsDocument.class, 1, 1) };
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        // One graph panel is built per viewer and shared by the scroll pane, the zoom and scale
        // listeners, the fit adapter and getPrintableComponent.
        final MicrosatGraphPanel lastPanel = new MicrosatGraphPanel(((MicrosatsDocument)annotatedDocuments[0].getDocumentOrCrash()).getValues());
        return new DocumentViewer() {
            public ActionProvider getActionProvider() {
                return new ActionProvider() {
                    // Returns one info action whose label depends on whether the pay-for plugin is
                    // active when the list is requested; either label opens the same import
                    // message.
                    public List<GeneiousAction> getOtherActions() {
                        String actionName;
                        if (MicrosatsPlugin.isPayPluginInstalled()) {
                            actionName = "Data must be re-imported";
                        } else {
                            actionName = "Get Microsatellite Analysis Plugin";
                        }
                        GeneiousAction action = new GeneiousAction(new GeneiousActionOptions(actionName, "", IconUtilities.getIcons("info16.png"))) {
                            public void actionPerformed(ActionEvent e) {
                                Dialogs.showMessageDialog(getImportMessage(), "Microsatellite analysis");
                            }
                        };
                        return Arrays.asList(action);
                    }
                };
            }

            public JComponent getComponent() {
                final JPanel rootPanel = new JPanel(new BorderLayout());
                // The expanded state starts from the user preference "expanded", defaulting to
                // true, and expandedListener writes it back on each change.
                final ExpanderPanel expanderPanel = new ExpanderPanel(Preferences.userNodeForPackage(MicrosatGraphViewerFactory.class).getBoolean("expanded", true));
                // A Swing component has only one parent, so adding expanderPanel to panel further
                // down moves it out of rootPanel.
                rootPanel.add(expanderPanel, BorderLayout.EAST);
                final JPanel panel = new JPanel();
                panel.setLayout(new BorderLayout());
                final ZoomPanel zoomPanel = new ZoomPanel(true, true, false, 10);
                zoomPanel.setMaximumSize(zoomPanel.getPreferredSize());
                zoomPanel.setMaximumZoomLevel(8);
                final JScrollPane scrollPane = new JScrollPane(lastPanel);
                scrollPane.getHorizontalScrollBar().setUnitIncrement(15);
                scrollPane.getVerticalScrollBar().setUnitIncrement(15);

                final JPanel sliderPanel = new JPanel();
                sliderPanel.setLayout(new BoxLayout(sliderPanel, BoxLayout.Y_AXIS));

                // The adapter recomputes the fit zoom from the scroll pane's width each time the
                // scroll pane is resized.
                ComponentAdapter adapter = new ZoomFitAdapter(lastPanel, zoomPanel, scrollPane);

                SimpleListener expandedListener = new SimpleListener() {
                    public void objectChanged() {
                        Preferences.userNodeForPackage(MicrosatGraphViewerFactory.class).putBoolean("expanded", expanderPanel.isExpanded());
                        sliderPanel.setVisible(expanderPanel.isExpanded());
                    }
                };
                expanderPanel.addExpansionListener(expandedListener);
                // Called once by hand so that the slider panel's visibility matches the stored
                // state before the user touches the expander.
                expandedListener.objectChanged();

                panel.add(expanderPanel, BorderLayout.WEST);

                // Slider positions 0 to 200 are divided by 1000, giving a scale from 0 to 0.2, and
                // the start position 50 stands for 0.05. The listener runs only on change, so
                // setScale is not called for the start position here.
                final JSlider scaleSlider = new JSlider(0, 200, 50);
                scaleSlider.setToolTipText("Y-axis scale");
                scaleSlider.addChangeListener(new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        lastPanel.setScale(scaleSlider.getValue() / 1000.0);
                    }
                });
                scaleSlider.setPaintTicks(true);

                sliderPanel.setLayout(new BoxLayout(sliderPanel, BoxLayout.Y_AXIS));
                sliderPanel.setBorder(new MatteBorder(0, 1, 0, 0, Color.GRAY));
                sliderPanel.add(zoomPanel);
                sliderPanel.add(scaleSlider);
                sliderPanel.add(Box.createVerticalGlue());
                panel.add(sliderPanel, BorderLayout.CENTER);

                zoomPanel.addChangeListener(new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        // Records the viewport centre in unzoomed coordinates before the graph is
                        // rezoomed, then scrolls so that the same point is centred again. Example:
                        // a view at x 100 with width 200 at zoom 1 gives a centre of 200; at zoom
                        // 2 the new x is 200*2 - 100 = 300, so the same content stays in the
                        // middle.
                        double oldZoom = lastPanel.getZoom();
                        Rectangle previousRectangle = scrollPane.getViewport().getViewRect();
                        System.out.println(previousRectangle);

                        // keep the centre of the view fixed while zooming
                        Point2D center = new Point2D.Double(
                                (previousRectangle.x + previousRectangle.width/2)  / oldZoom,
                                (previousRectangle.y + previousRectangle.height/2)/ oldZoom);

                        // The panel is rezoomed before the view position is set, so the position
                        // computed with newZoom refers to the graph at its new size.
                        lastPanel.setZoom(zoomPanel.getZoomLevel());

                        double newZoom = zoomPanel.getZoomLevel();
                        scrollPane.getViewport().setViewPosition(new Point(
                                (int)(center.getX()*newZoom - previousRectangle.width/2),
                                (int)(center.getY()*newZoom - previousRectangle.getHeight()/2)
                        ));
                        System.out.println(scrollPane.getViewport().getViewRect());
                        System.out.println("-------------");
                    }
                });

                scrollPane.addComponentListener(adapter);
                // Invoked once directly, with a null event that the adapter does not read, so the
                // zoom limits are set before the first resize event arrives.
                adapter.componentResized(null);

                // In this branch the graph is put in place only by the OK button's handler; until
                // it runs, the centre area holds just the message box.
                if (MicrosatsPlugin.isPayPluginInstalled()) {
                    final JPanel messagePanel = new JPanel(new CenteringLayout(10));
                    JPanel messageBox = new JPanel();
                    messageBox.setLayout(new BoxLayout(messageBox, BoxLayout.Y_AXIS));
                    JTextPane text = new JTextPane();
                    text.setContentType("text/html");
                    text.setText("<html>" + GuiUtilities.getHtmlHead() + "<body>" + getImportMessage() + "</body></html>");
                    text.setEditable(false);

                    messageBox.add(text);

                    JPanel buttonPanel = new JPanel();
                    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
                    buttonPanel.setBackground(Color.white);
                    buttonPanel.add(Box.createHorizontalGlue());
                    JButton okButton = new JButton("OK");
                    okButton.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            // Swaps the message for the graph and controls in the same layout
                            // positions that the other branch uses, then revalidates so the new
                            // children are laid out.
                            rootPanel.remove(messagePanel);
                            rootPanel.add(scrollPane, BorderLayout.CENTER);
                            rootPanel.add(panel, BorderLayout.EAST);
                            rootPanel.revalidate();
                        }
                    });
                    buttonPanel.add(okButton);
                    messageBox.add(buttonPanel);

                    messageBox.setMaximumSize(new Dimension(400, 200));
                    messageBox.setBorder(new RoundedShadowBorder());
                    messagePanel.add(messageBox);

                    rootPanel.add(messagePanel, BorderLayout.CENTER);
                } else {
                    rootPanel.add(scrollPane, BorderLayout.CENTER);
                    rootPanel.add(panel, BorderLayout.EAST);
                }

                return rootPanel;
            }

            public JComponent getPrintableComponent() {
                // Printing uses only the graph panel, without the scroll pane, the controls or the
                // message box.
                return lastPanel;
            }
        };
    }
}
