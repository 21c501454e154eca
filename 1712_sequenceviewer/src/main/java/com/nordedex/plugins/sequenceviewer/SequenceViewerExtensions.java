/*
 * Creates sequence viewer extensions from the registered factories, or from a single dedicated
 * factory, restores each one's saved location from preferences, and places each visible component
 * in the panel kept for its location. ExtensionEntry records where and whether each component is
 * shown; location-change and show/hide events make it save the new location and move the component
 * between panels. ExtensionPanel counts its components, and from those counts it sizes the divider
 * of its parent JSplitPane, saving the divider's relative position per location when a
 * space-filling component is present. The constructor fills the panel map and the entry list, so
 * it must finish before getPanel or refreshComponents are used.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension.ComponentLocation;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension.Factory;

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

/**
* helper class that manages the instantiation and component layout of the various extensions registered to sequence viewers
*/
public class SequenceViewerExtensions {

    
    private SequenceViewerManager viewer;
    private String preferenceSuffix;
    /**
     * Filled by the constructor with a panel for every ComponentLocation value, so lookups by any
     * location find a panel after construction.
     */
    private EnumMap<ComponentLocation, ExtensionPanel> panelsByLocation = new EnumMap<>(ComponentLocation.class);
    /**
     * The "extensions" node, which holds each extension's location name under the key built by
     * preferenceKey.
     */
    private Preferences preferences;

    public ExtensionPanel getPanel(ComponentLocation location) {
        return panelsByLocation.get(location);
    }

    /**
     * Uses the synchronous path, so each entry that changed location or visibility is moved before
     * this returns rather than on a later event-queue pass.
     */
    public void refreshComponents(){
        viewer.annotations.updateScrollPosition();
        //refresh components in case their locations have changed and need to be moved
        for(ExtensionEntry entry : components){
            entry.updateVisibility(true);
        }
    }

    /**
     * The location field is where the component was last placed, which may differ from what the
     * extension now reports. The wasVisible field is the component's visibility when it was last
     * added, and it tells removeFromPanel whether the panel really holds the component.
     */
    public class ExtensionEntry {
        SequenceViewerExtension extension;
        JComponent component;
        ComponentLocation location;
        boolean wasVisible;
        boolean fillsSpace;

        public SequenceViewerExtension getExtension() {
            return extension;
        }

        /**
         * An extension with no component gets a null location and no listeners, so every later
         * method returns early for it. A component with no location is rejected.
         */
        private ExtensionEntry(final SequenceViewerExtension extension){
            this.extension = extension;
            this.component = extension.getComponent();
            this.location = extension.getComponentLocation();
            fillsSpace = extension.getComponentFillAvailableSpace();

            if (component == null){
                location = null;
                return;
            } else if (location == null) {
                throw new IllegalStateException("Sequence Viewer Extension " + extension.getClass().getName() + " returned null from getComponentLocation");
            }
            // Both listeners pass false, so the move runs later on the event queue instead of
            // inside the event that reported the change.
            extension.addComponentLocationChangedListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    ExtensionEntry.this.updateVisibility(false);
                }
            });
            component.addComponentListener(new ComponentAdapter(){
                @Override
                public void componentShown(ComponentEvent e) {
                    ExtensionEntry.this.updateVisibility(false);
                }

                @Override
                public void componentHidden(ComponentEvent e) {
                    ExtensionEntry.this.updateVisibility(false);
                }
            });
        }

        private void addToPanel(ExtensionPanel panel){
            if (component == null){
                return; //no need to add empty component
            }
            this.wasVisible = component.isVisible();
            // A hidden component is never added, which keeps the panel's component counts equal to
            // what it actually holds.
            if (wasVisible) {
                panel.addExtensionComponent(component, fillsSpace);
            }
        }

        private void removeFromPanel(ExtensionPanel panel){
            if (component == null){
                return; //no need to remove empty component from panel
            }
            if (wasVisible) {
                panel.removeExtensionComponent(component);
            } else {
                // The component was never added, so nothing is removed, but the splitter is still
                // refreshed for the panel's current counts.
                panel.updateParentSplitterStatus();   // Update visibility of the panel itself
            }
        }

        private void updateVisibility(boolean synchronously){
            if (component == null){
                return;
            }
            final ComponentLocation location = extension.getComponentLocation();
            final boolean actuallyVisible = component.isVisible();
            // A change of visibility alone also triggers a move. For example, if a component in
            // BelowSequenceViewer is hidden, it is removed and addToPanel then skips it, leaving
            // wasVisible false until it is shown again.
            if(location != this.location || actuallyVisible != wasVisible) {
                preferences.put(preferenceKey(extension), location.name());
                if(synchronously) {
                    moveToLocation(location);
                } else {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            moveToLocation(location);
                            // The deferred path validates and repaints the viewer panel itself.
                            // The synchronous path leaves that to the caller.
                            viewer.panel.validate();
                            viewer.panel.repaint();
                        }
                    });
                }
            }
        }

        private void moveToLocation(ComponentLocation newLocation){
            if (component == null){
                return;
            }
            // The component is removed from the panel for the old location before the field is
            // reassigned. Reversing these steps would leave it in its old panel.
            removeFromPanel(panelsByLocation.get(location));
            location = newLocation;
            addToPanel(panelsByLocation.get(location));
        }
    }
    private ArrayList<ExtensionEntry> components;
    
    

    /**
     * Uses BorderLayout. The north topPanel stacks ordinary components vertically, and at most one
     * space-filling component takes the center.
     */
    public static class ExtensionPanel extends JPanel {
        private JPanel topPanel = new JPanel();

        private boolean isInControls;
        private ComponentLocation location;

        @Override
        public Dimension getPreferredSize(){
            Dimension result = super.getPreferredSize();
            Dimension dimension = new Dimension(result);
            // Panels in the two controls locations report at most 20 pixels of preferred width. A
            // preferred width of 150 becomes 20, while 15 is kept.
            if(dimension.width > 20 && isInControls) {
                dimension.width = 20;
            }
            return dimension;
        }

        public ExtensionPanel(ComponentLocation location) {
            super(new BorderLayout());
            this.location = location;
            topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
            isInControls = location == ComponentLocation.AnnotationControls
                    || location == ComponentLocation.StatisticsControls;
            if (isInControls) {
                topPanel.add(new JSeparator());
            }
            add(topPanel, BorderLayout.NORTH);
        }

        private PropertyChangeListener splitterMovedListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // The listener is only registered in the space-filling branch of
                // updateParentSplitterStatus, and this check also ignores events after the fill
                // count drops to zero.
                if (numberOfComponentsThatFillSpace <= 0) {
                    return;
                }
                Container panelParent = getParent();
                if (panelParent instanceof JSplitPane) {
                    JSplitPane splitPane = (JSplitPane) panelParent;
                    getLocationPreferences(location).put(splitterLocationKey, Double.toString(getRelativeDividerLocation(splitPane)));
                }
            }
        };

        /**
         * Gives the divider's pixel position as a fraction of the length left once the divider is
         * excluded. For example, with a vertical split of height 405, divider size 5 and location
         * 300, the result is 300 / 400 = 0.75.
         */
        private static double getRelativeDividerLocation(final JSplitPane splitPane) {
            if (splitPane.getOrientation() == JSplitPane.VERTICAL_SPLIT) {
                return (double) splitPane.getDividerLocation() / (splitPane.getHeight() - splitPane.getDividerSize());
            } else {
                return (double) splitPane.getDividerLocation() / (splitPane.getWidth() - splitPane.getDividerSize());
            }
        }

        private int numberOfComponentsThatFillSpace;
        private int numberOfComponents;

        /**
         * 1. Checks which components are in this panel, and sets the parent splitter divider location
         * 2. Checks which components fill space, and sets the parent splitter divider location
         */
        public void updateParentSplitterStatus(){
            Container panelParent = getParent();
            if (panelParent instanceof JSplitPane) {
                JSplitPane splitPane = (JSplitPane) panelParent;
                // The listener is detached first so that the divider changes made below are not
                // saved as if the user had dragged it. It is added back only when a space-filling
                // component is present.
                splitPane.removePropertyChangeListener(splitterMovedListener);
                if(numberOfComponents == 0){
                    // With no components, the divider is hidden and pushed to this panel's edge,
                    // so the other side of the split pane gets all the space.
                    splitPane.setDividerSize(0);
                    if (this == splitPane.getLeftComponent() || this == splitPane.getTopComponent()){
                        splitPane.setDividerLocation(0);
                        splitPane.setResizeWeight(0);
                    }else{
                        splitPane.setDividerLocation(99000); //too far to right/bottom
                        splitPane.setResizeWeight(1.0);
                    }
                    setMaximumSize(new Dimension(0, 0));
                } else if(numberOfComponentsThatFillSpace > 0) {
                    //the split pane shares the extra space evenly between both sides
                    splitPane.setResizeWeight(0.5);
                    splitPane.setDividerSize(5); //if there are components that fill extra space, want to be able to resize componentSplitPane (can move divider)
                    double dividerLocation = getLocationPreferences(location).getDouble(splitterLocationKey, 0.75);
                    // A stored value outside 0 to 1 falls back to the same 0.75 default used when
                    // nothing is stored.
                    if (dividerLocation < 0 || dividerLocation > 1) {
                        dividerLocation = 0.75;
                    }
                    splitPane.setDividerLocation(dividerLocation);
                    setMaximumSize(new Dimension(1000, 100));

                    splitPane.addPropertyChangeListener(splitterMovedListener);
                } else {
                    // With only fixed-size components, the divider goes to 0.75 each time and no
                    // listener is attached, so drags here are not remembered.
                    splitPane.setDividerSize(4);
                    splitPane.setDividerLocation(0.75);
                    setMaximumSize(new Dimension(1000, 100));

                }
            }
        }


        private void addExtensionComponent(JComponent component, boolean fillsSpaceIfPossible){
            // Only the first space-filling component takes the center. Any later one is stacked in
            // topPanel like an ordinary component and does not count as filling space.
            if(fillsSpaceIfPossible && numberOfComponentsThatFillSpace == 0){
                add(component, BorderLayout.CENTER);
                numberOfComponentsThatFillSpace++;
            } else {
                topPanel.add(component);
            }
            numberOfComponents++;
            updateParentSplitterStatus();
        }

        private void removeExtensionComponent(JComponent component){
            // The component may sit in either container, so removal is tried on both.
            remove(component);
            topPanel.remove(component);
            numberOfComponents--;
            // The panel's own children are topPanel plus at most one center component, so this
            // recount gives 0 or 1.
            numberOfComponentsThatFillSpace = getComponentCount() - 1; //to account for topPanel
            updateParentSplitterStatus();
        }

    }

    private static final String splitterLocationKey = "SplitterRelativeLocationDouble";
    public static final double splitRatio = 0.5;

    public SequenceViewerExtensions(SequenceViewerManager viewer, String preferenceSuffix) {
        this.viewer = viewer;
        this.preferenceSuffix = preferenceSuffix;
        preferences = Preferences.userNodeForPackage(getClass()).node("extensions");
        components = new ArrayList<>();
        // A viewer with a parent manager gets no general extensions. A dedicated factory, when
        // present, replaces the whole list even in that case.
        List<Factory> factories = viewer.hasParentManager() ? Collections.<Factory>emptyList() : PluginUtilities.getSequenceViewerExtensionFactories();
        Factory dedicatedExtensionFactory = viewer.panel.getDedicatedExtensionFactory();
        if(dedicatedExtensionFactory != null) {
            factories = Collections.singletonList(dedicatedExtensionFactory);
        }
        for(Factory factory : factories) {
            SequenceViewerExtension extension = factory.createSequenceViewerExtension(viewer.sequenceViewer, viewer.getDocuments(), viewer.propertyRetriever);
            if(extension != null) {
                // An empty or unknown saved name parses to null, which leaves the extension's own
                // default location unchanged.
                ComponentLocation location = parseLocation(preferences.get(preferenceKey(extension), ""));
                if(dedicatedExtensionFactory != null) {
                    // An extension from the dedicated factory is always placed below the viewer,
                    // whatever location was saved for it.
                    location = ComponentLocation.BelowSequenceViewer;
                }
                if(location != null) {
                    extension.setComponentLocation(location);
                }
                ExtensionEntry entry = new ExtensionEntry(extension);
                components.add(entry);
                if(dedicatedExtensionFactory != null) {
                    // Only the dedicated extension has its toolbar actions added to the viewer's
                    // toolbar.
                    viewer.actions.toolbar.addActions(extension.getToolbarActions());
                }

            }
        }

        // Panels are built after all entries exist, so each panel is filled in a single pass over
        // the entries.
        for(ComponentLocation location : ComponentLocation.values()){
            ExtensionPanel panel = new ExtensionPanel(location);
            panelsByLocation.put(location, panel);
            for(ExtensionEntry entry : components){
                if(entry.component != null) {
                    if(entry.location == location){
                        entry.addToPanel(panel);
                    }
                }
            }
        }
    }


    private String preferenceKey(SequenceViewerExtension extension){
        // The suffix keeps locations separate per viewer kind. For example, an id of "abc" with
        // the suffix "x" gives "location_abc_x".
        return "location_" + extension.getUniqueId() + "_" + preferenceSuffix;
    }

    private ComponentLocation parseLocation(String preference){
        try{
            // Enum.valueOf throws IllegalArgumentException for an empty or unmatched name, and
            // that is mapped to null here.
            return ComponentLocation.valueOf(preference);
        } catch (IllegalArgumentException e){
            return null;
        }
    }

    public ArrayList<ExtensionEntry> getComponents() {
        // Returns the live list, so changes made by callers affect refreshComponents.
        return components;
    }

    private static Preferences getLocationPreferences(ComponentLocation location) {
        // Divider positions are stored per location under "ExtensionLocations" in a static node,
        // so every viewer shares the saved position for a given location.
        return Preferences.userNodeForPackage(SequenceViewerExtensions.class).node("ExtensionLocations").node(location.name());
    }


}
