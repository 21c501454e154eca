package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

/** Handles looking up, creating and removing instances of the panels used to show SequenceViewerExtensions. */
public class ExtensionPanelManager {
    private SequenceViewer viewer;
    private String sessionKey;
    private EnumMap<SequenceViewerExtension.ComponentLocation , ExtensionPanel> panels = new EnumMap<SequenceViewerExtension.ComponentLocation, ExtensionPanel>(SequenceViewerExtension.ComponentLocation .class);

    /**
     * Gets the panel that shows all the extensions for the specified location.
     * @param location the location of the panel to get.
     * @return The extension panel for the given location.
     */
    public ExtensionPanel getPanel(SequenceViewerExtension.ComponentLocation location) {
        return panels.get(location);
    }

    public void refreshAll() {
        viewer.layers.refresh();
        for(ExtensionWrapper wrapper : extensionWrappers) {
            wrapper.refreshPlacement(true);
        }
    }

    /**
     * This class tracks the visibility of an extension's component and handles moving it from one
     * ExtensionPanel to another.  ExtensionPanelManager keeps an ArrayList of these.
     */
    public class ExtensionWrapper {
        /**
         * Location is null whenever component is null. In that state every placement method
         * returns early.
         */
        SequenceViewerExtension extension;
        JComponent component;
        SequenceViewerExtension.ComponentLocation location;
        boolean visible;
        boolean fillsSpace;

        public SequenceViewerExtension getExtension(){return extension;}

        private ExtensionWrapper(SequenceViewerExtension extension) {
            this.extension = extension;
            this.component = extension.getComponent();
            this.location = extension.getComponentLocation();
            this.fillsSpace = extension.getComponentFillAvailableSpace();
            // A component without a location cannot be placed, so that case fails immediately with
            // the extension's class name.
            if(component != null) {
                if(location == null) {
                    throw new IllegalStateException("Sequence Viewer Extension "+extension.getClass().getName()+" returned null from getComponentLocation");
                }
                extension.addComponentLocationChangedListener(new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        refreshPlacement(false);
                    }
                });
                component.addComponentListener(new ComponentAdapter() {
                    @Override
                    public void componentShown(ComponentEvent e) {
                        refreshPlacement(false);
                    }
                    @Override
                    public void componentHidden(ComponentEvent e) {
                        refreshPlacement(false);
                    }
                });
            }
            else {
                location = null;
            }
        }


        private void addToPanel(ExtensionPanel panel) {
            if(component == null) {
                return;
            }
            // Visibility is recorded here, so removeFromPanel later knows whether the component
            // was actually added.
            visible = component.isVisible();
            if(visible) {
                panel.addExtensionComponent(component, fillsSpace);
            }
        }

        private void removeFromPanel(ExtensionPanel panel) {
            if(component == null) {
                return;
            }
            //If the component is visible we remove it.  Otherwise just re-compute the split pane location so we can
            //remove space that the invisible component was taking up.
            if(visible) {
                panel.removeExtensionComponent(component);
            }
            else {
                panel.updateParentSplitterStatus();
            }
        }


        /**
         * Returns early if the location and visibility are unchanged. Otherwise it saves the new
         * location and moves the component, either now or later on the event thread.
         * Listener-triggered moves use the later path.
         */
        private void refreshPlacement(boolean immediate) {
            if(component == null) {
                return;
            }
            final SequenceViewerExtension.ComponentLocation current = extension.getComponentLocation();
            if(current == location && component.isVisible() == visible) {
                //We are already supposed to be here.
                return;
            }
            //Save the new setting
            preferences.put(preferenceKey(extension), current.name());
            if(immediate) {
                //Move the components now.
                moveToLocation(current);
            }
            else {
                //Otherwise, make it happen on the event dispatch thread when it's convenient
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        moveToLocation(current);
                        viewer.viewerPanel.validate();
                        viewer.viewerPanel.repaint();
                    }
                });
            }

        }

        private void moveToLocation(SequenceViewerExtension.ComponentLocation current) {
            if(component == null) {
                return;
            }
            // The component is removed from the old panel before the location is updated, because
            // the old panel is found through the old location.
            removeFromPanel(panels.get(location));
            location = current;
            addToPanel(panels.get(location));
        }
    }

    /**
     * This class is a special panel to deal with alignment extensions.  it basically does a BorderLayout with the
     * components stacked on top of each other in the north and with one component filling the middle.
     */
    public static class ExtensionPanel extends JPanel {

        private JPanel topPanel = new JPanel();
        private boolean isInControls;
        private SequenceViewerExtension.ComponentLocation location;

        /**
         * In the control locations, the preferred width is capped at 20 so the panel never widens
         * the controls.
         */
        @Override
        public Dimension getPreferredSize() {
            Dimension size = super.getPreferredSize();
            Dimension newSize = new Dimension(size);
            if(newSize.width > 20 && isInControls) {
                newSize.width = 20;
            }
            return newSize;
        }

        public ExtensionPanel(SequenceViewerExtension.ComponentLocation location) {
            super(new BorderLayout());
            this.location = location;
            topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
            // Only the two control locations get a separator and the width cap.
            isInControls = location == SequenceViewerExtension.ComponentLocation.AnnotationControls || location == SequenceViewerExtension.ComponentLocation.StatisticsControls;
            if(isInControls) {
                topPanel.add(new JSeparator());
            }
            add(topPanel, BorderLayout.NORTH);
        }


        /**
         * The divider position is saved only while a fill component exists, because only then is
         * the divider user-resizable.
         */
        private PropertyChangeListener splitterMovedListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if(numberOfComponentsThatFillSpace > 0) {
                    //Save the new location so we can restore it in future sessions.
                    Container parent = getParent();
                    if(parent instanceof JSplitPane) {
                        JSplitPane splitPane = (JSplitPane)parent;
                        locationPreferences(location).put("SplitterRelativeLocationDouble", Double.toString(getRelativeDividerLocation(splitPane)));
                    }
                }
            }
        };

        /**
         * JSplitPane.getDividerLocation() returns an integer; this gives the location as a fraction instead.
         * @param parent the JSplitPane you wish to calculate the ratio of.
         * @return the divider location divided by the size of the split pane minus the divider size.
         */
        private static double getRelativeDividerLocation(JSplitPane parent) {
            if(parent.getOrientation() == JSplitPane.VERTICAL_SPLIT) {
                // For example, a divider at 300 in a 405-pixel-high pane with a 5-pixel divider
                // gives 0.75.
                return ((double)parent.getDividerLocation())/((double)(parent.getHeight()-parent.getDividerSize()));
            }
            return ((double)parent.getDividerLocation())/((double)(parent.getWidth()-parent.getDividerSize()));
        }

        private int numberOfComponentsThatFillSpace;
        private int numberOfComponents;

        /**
         * Updates the divider of the parent split pane, collapsing it if there aren't any
         * components for this location.
         */
        public void updateParentSplitterStatus() {
            Container parent = getParent();
            if(parent instanceof JSplitPane) {
                JSplitPane sp = (JSplitPane)parent;
                // The listener is removed while the divider is set here, so these programmatic
                // moves are not saved as user preferences. It is added back only in the resizable
                // case.
                sp.removePropertyChangeListener(splitterMovedListener);

                if(numberOfComponents == 0) {
                    //No components, collapse into nothingness
                    sp.setDividerSize(0);
                    // An empty panel collapses toward its own side. A left or top panel sets the
                    // divider to 0, otherwise a large location pushes it to the far end.
                    if(this == sp.getLeftComponent() || this == sp.getTopComponent()) {
                        sp.setDividerLocation(0);
                        sp.setResizeWeight(0.0);
                    }
                    else {
                        sp.setDividerLocation(99000);
                        sp.setResizeWeight(1.0);
                    }

                    setMaximumSize(new Dimension(0 ,0));
                }
                else if(numberOfComponentsThatFillSpace > 0) {
                    //We have at least one component that fills up space, so the divider becomes resizable.
                    sp.setResizeWeight(0.5);
                    sp.setDividerSize(5);
                    double defaultRatio = 0.75;
                    //Retrieve the last used value for this divider position
                    double ratio = locationPreferences(location).getDouble("SplitterRelativeLocationDouble", defaultRatio);
                    // A stored ratio outside 0 to 1 is treated as corrupt.
                    if(ratio < 0 || ratio > 1) {
                        //Invalid ratio, fall back on default ratio
                        ratio = defaultRatio;
                    }
                    sp.setDividerLocation(ratio);
                    setMaximumSize(new Dimension(1000, 100));

                    //Set a listener so the user can change the size of the divides containing components that
                    //fill space.
                    sp.addPropertyChangeListener(splitterMovedListener);
                }
                else {
                    sp.setDividerSize(4);
                    sp.setDividerLocation(0.75);
                    setMaximumSize(new Dimension(1000, 100));
                }
            }
        }

        private void addExtensionComponent(JComponent component, boolean fillsSpace) {
            // Only the first fill component goes in the centre. Any further fill components are
            // stacked at the top like ordinary components.
            if(fillsSpace && numberOfComponentsThatFillSpace == 0) {
                add(component, BorderLayout.CENTER);
                numberOfComponentsThatFillSpace++;
            }
            else {
                topPanel.add(component);
            }
            numberOfComponents++;
            updateParentSplitterStatus();
        }
        private void removeExtensionComponent(JComponent component) {
            this.remove(component);
            topPanel.remove(component);
            numberOfComponents--;
            numberOfComponentsThatFillSpace = getComponentCount() - 1;  //(getComponentCount() - 1) will be zero if
            //there are no components, and 1 if there is a component that fills the free space
            updateParentSplitterStatus();
        }
    }

    /**
     * User Preferences node storing the location each extension's component was in most recently, keyed by the
     * extension's unique id and the session key (so the same component can be in different locations in
     * different sequence viewer instances)
     */


    private Preferences preferences;

    private ArrayList<ExtensionWrapper> extensionWrappers;

    /**
     * Creates one wrapper per non-null extension, restoring each one's saved location. It then
     * builds a panel for every location and adds the wrappers already placed there, so every
     * location always has a panel.
     */
    public ExtensionPanelManager(SequenceViewer viewer, String sessionKey) {

        this.viewer = viewer;
        this.sessionKey = sessionKey;
        preferences = Preferences.userNodeForPackage(getClass()).node("extensions");
        extensionWrappers = new ArrayList<ExtensionWrapper>();
        List<SequenceViewerExtension.Factory> factories = PluginUtilities.getSequenceViewerExtensionFactories();
        //a dedicated extension factory replaces all the others.
        SequenceViewerExtension.Factory dedicatedExtensionFactory = viewer.viewerPanel.getDedicatedExtensionFactory();
        if(dedicatedExtensionFactory != null)
        {
            // When a dedicated factory exists, only it is used. Its extension is forced below the
            // viewer and its toolbar actions are added.
            factories = Collections.singletonList(dedicatedExtensionFactory);
        }
        for(SequenceViewerExtension.Factory factory : factories) {
            SequenceViewerExtension extension = factory.createSequenceViewerExtension(viewer.document, viewer.getSelection(), viewer.alignment);
            if(extension == null) {
                continue;
            }
            // A missing or unreadable saved location parses to null, and the extension's own
            // location is then kept.
            SequenceViewerExtension.ComponentLocation location = parseLocation(preferences.get(preferenceKey(extension), ""));
            if(dedicatedExtensionFactory != null)
            {
                location = SequenceViewerExtension.ComponentLocation.BelowSequenceViewer;
            }
            if(location != null) {
                extension.setComponentLocation(location);
            }
            ExtensionWrapper wrapper = new ExtensionWrapper(extension);
            extensionWrappers.add(wrapper);
            if(dedicatedExtensionFactory != null)
            {
                viewer.toolbar.actionSet.add(extension.getToolbarActions());
            }
        }
        for(SequenceViewerExtension.ComponentLocation location : SequenceViewerExtension.ComponentLocation.values()) {
            ExtensionPanel panel = new ExtensionPanel(location);
            panels.put(location, panel);
            for(ExtensionWrapper wrapper : extensionWrappers) {
                if(wrapper.component != null && wrapper.location == location) {
                    wrapper.addToPanel(panel);
                }
            }
        }
    }

    private String preferenceKey(SequenceViewerExtension extension) {
        // The session key keeps the locations of separate viewer instances apart.
        return "location_" + extension.getUniqueId() + "_"+sessionKey;
    }

    private SequenceViewerExtension.ComponentLocation parseLocation(String locationString) {
        try {
            return SequenceViewerExtension.ComponentLocation.valueOf(locationString);
        }
        catch(IllegalArgumentException ignoreBadPreferenceCorruptionExeption) {
            //we just ignore it and return null if the user preferences were corrupted
        }
        return null;
    }

    public ArrayList<ExtensionWrapper> getExtensionWrappers() {
        return extensionWrappers;
    }

    /**
     * Divider ratios are shared per location across all sessions, unlike the extension locations.
     */
    private static Preferences locationPreferences(SequenceViewerExtension.ComponentLocation location) {
        return Preferences.userNodeForPackage(ExtensionPanelManager.class).node("ExtensionLocations").node(location.name());
    }

    private static final String SPLITTER_LOCATION_KEY = "SplitterRelativeLocationDouble";
    public static final double DEFAULT_SPLITTER_RATIO = 0.5;

}
