/*
 * Shows one document's parents and descendants side by side in a horizontal split pane, with a
 * shared options bar above and a footer below. The constructor builds the whole panel once.
 * createOptions makes the options object that both sub viewers share, and createSplitPane builds
 * the parents and descendants sub viewers, links each one to the other and places them in the
 * pane. The divider's pixel position is saved to user preferences whenever it moves and read back
 * when the next viewer is built. getAllUrns gathers document identifiers only from the sub viewers
 * that are included, and the export actions reach back into this viewer through the reference
 * passed to them.
 */
package com.nordedex.plugins.parentdescendantviewer.viewers;

import com.nordedex.geneious.common.C;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class ParentDescendantViewer extends DocumentViewer {
    /**
     * Preferences are keyed to this class's package, so the saved divider position is shared by
     * every instance of this viewer.
     */
    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(ParentDescendantViewer.class);
    }

    /**
     * Holds an absolute pixel location for the divider, not a proportion.
     */
    private static final String dividerPositionKey = "absoluteDividerPosition";
    private static final String prefKey = "parentPrefKey";

    private final AnnotatedPluginDocument document;
    private final JComponent component;

    /**
     * Created here and handed to both sub viewers, so both panes drive the same Go to action and
     * share its enabled state.
     */
    private LineageAction goToAction = new LineageAction(
            "Go to",
            "Goes to the currently selected document",
            IconUtilities.getIcons("goto16.png", "goto24.png", "goto32.png", "goto48.png", "goto64.png"),
            "gotoButton");
    /**
     * Has no icon, unlike goToAction; like goToAction it is shared by both sub viewers.
     */
    private LineageAction showOptionsAction = new LineageAction(
            "Show Options",
            "Show options used when operation was run, enabled only for supported cloning operations",
            null,
            "showOptionsButton");

    /**
     * The export actions get this viewer so they can read the document and URNs from it later,
     * after the panel is built.
     */
    private LineageAction exportDocumentAction = new ExportDocumentAction(this);
    private LineageAction exportReportAction = new ExportReportAction(this);
    
    private ParentOrDescendantSubViewer parentsViewer;
    private ParentOrDescendantSubViewer descendantsViewer;

    public ParentDescendantViewer(AnnotatedPluginDocument documentToView) {
        document = documentToView;
        // Built eagerly in the constructor, so parentsViewer and descendantsViewer are already set
        // before any getter can be called.
        component = createPanel();
    }

    AnnotatedPluginDocument getDocument() {
        return document;
    }

    private JPanel createPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        ParentDescendantOptions options = createOptions();
        JSplitPane pane = createSplitPane(options);
        panel.add(options.getPanel(), BorderLayout.NORTH);
        if(pane != null) {
            panel.add(pane, BorderLayout.CENTER);
        }

        // The footer starts out with empty text.
        String text = "";
        JPanel footerPanel = new JPanel(new BorderLayout());
        footerPanel.add(ParentOrDescendantSubViewer.createFooterComponent(text), BorderLayout.CENTER);
        GuiUtilities.decorateAsDocumentViewerFooterPanel(footerPanel);

        panel.add(footerPanel, BorderLayout.SOUTH);

        return panel;
    }

    private ParentDescendantOptions createOptions() {
        // The order in this list is the order in which the actions are passed to the options bar.
        ParentDescendantOptions options = new ParentDescendantOptions(prefKey, Arrays.asList(
                goToAction,    
                exportDocumentAction,
                exportReportAction,
                showOptionsAction));
        options.restorePreferences(prefKey, true);
        return options;
    }

    private JSplitPane createSplitPane(ParentDescendantOptions options) {
        JSplitPane pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        pane.setContinuousLayout(true);

        // The boolean picks the side: false gives the parents viewer, true the descendants viewer,
        // and both share the same options and actions.
        parentsViewer = new ParentOrDescendantSubViewer(document, false, options, goToAction, showOptionsAction);
        descendantsViewer = new ParentOrDescendantSubViewer(document, true, options, goToAction, showOptionsAction);

        // each sub viewer is linked to the other one
        parentsViewer.setPeerLinkHandle(descendantsViewer.getLinkHandle());
        // Both handles must be exchanged after both viewers exist, since neither can be linked
        // before the other is built.
        descendantsViewer.setPeerLinkHandle(parentsViewer.getLinkHandle());

        JPanel parentsPanel = parentsViewer.getPanel();
        JPanel descendantsPanel = descendantsViewer.getPanel();
        pane.add(parentsPanel);
        pane.add(descendantsPanel);

        //work out if we want equal sizes or using previous dimensions
        int dividerLocation = getPreferences().getInt(dividerPositionKey, -1);
        // The default of -1 means no position has been saved, and in that case the pane keeps
        // Swing's default divider location.
        if(dividerLocation != -1) {
            pane.setDividerLocation(dividerLocation);
        }
        // This call is queued until the pane is showing with a real size. It then moves the
        // divider to half the width, for example to around 400 in an 800-pixel pane, which comes
        // after any saved location applied above.
        setDividerProportion(pane, 0.5);


        //we always want the two components to have roughly equal size when the pane is resized
        pane.setResizeWeight(0.5);
        // This listener runs for every property change on the pane, but only divider moves are
        // stored. The value saved is the current absolute location, which the next instance reads
        // back.
        pane.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent changeEvent) {
                JSplitPane source = (JSplitPane) changeEvent.getSource();
                if(changeEvent.getPropertyName().equals(JSplitPane.LAST_DIVIDER_LOCATION_PROPERTY)) {
                    getPreferences().putInt(dividerPositionKey, source.getDividerLocation());
                }
            }
        });
        return pane;
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    //we need this if the pane is not showing
    private static JSplitPane setDividerProportion(final JSplitPane splitPane, final double proportion) {
        // setDividerLocation(double) only works once the pane has a size, so the call is deferred
        // until the pane is showing and then until it has a non-zero width and height.
        if (splitPane.isShowing()) {
            if (splitPane.getWidth() > 0 && splitPane.getHeight() > 0) {
                splitPane.setDividerLocation(proportion);
            } else {
                splitPane.addComponentListener(new ComponentAdapter() {
                    public void componentResized(ComponentEvent ce) {
                        // The listener removes itself before it recurses, so it fires at most
                        // once, and the recursive call re-checks both conditions.
                        splitPane.removeComponentListener(this);
                        setDividerProportion(splitPane, proportion);
                    }
                });
            }
        } else {
            splitPane.addHierarchyListener(new HierarchyListener() {
                public void hierarchyChanged(HierarchyEvent e) {
                    // The listener acts only on a change in showing state that leaves the pane
                    // visible, and ignores other hierarchy changes such as reparenting while
                    // hidden.
                    if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0
                            && splitPane.isShowing()) {
                        splitPane.removeHierarchyListener(this);
                        setDividerProportion(splitPane, proportion);
                    }
                }
            });
        }
        return splitPane;
    }
    
    List<URN> getAllUrns() {
        // Passes the parents' URNs first and the descendants' URNs second to C.a.
        return C.a(getViewerUrns(parentsViewer), getViewerUrns(descendantsViewer));
    }
    
    private static List<URN> getViewerUrns(ParentOrDescendantSubViewer viewer) {
        // A sub viewer that is not included adds nothing, so it gives an immutable empty list
        // instead of its URNs.
        if(!viewer.isIncluded()) {
            return Collections.emptyList();
        } else {
            return viewer.getUrns();
        }
    }

    public ParentOrDescendantSubViewer getParentsViewer() {
        return parentsViewer;
    }

    public ParentOrDescendantSubViewer getDescendantsViewer() {
        return descendantsViewer;
    }

}
