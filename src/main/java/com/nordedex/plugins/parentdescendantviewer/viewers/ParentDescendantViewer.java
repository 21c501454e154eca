/*
 * Builds the lineage panel: an options bar at the top, a horizontal split with the parent list on
 * the left and the descendant list on the right, and a status footer. Both lists share the
 * options' viewer settings and the Go to action, hold each other's link handle, and are refreshed
 * together whenever the options change. Divider moves are saved in per-user preferences for this
 * package and read back whenever a new split pane is built. getRelatedUrns combines the URNs of
 * whichever sides are included.
 */
package com.nordedex.plugins.parentdescendantviewer.viewers;

import com.nordedex.geneious.common.CollectionUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.BorderLayout;
import java.awt.SystemColor;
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * A viewer for graphically browsing document and seeing the parent descendant relationships
 */
public class ParentDescendantViewer extends DocumentViewer {
    private final AnnotatedPluginDocument document;
    private final JComponent component;

    private static final String ABSOLUTE_DIVIDER_POSITION_KEY = "absoluteDividerPosition";

    /**
     * A user node keyed by this class's package, so every viewer instance reads and writes the
     * same stored divider position.
     */
    private static Preferences preferences() {
        return Preferences.userNodeForPackage(ParentDescendantViewer.class);
    }

    /**
     * Field initializers run before the constructor body, so both actions exist before createPanel
     * wires them into the options bar and the sub-viewers.
     */
    private LineageAction goToAction = new LineageAction("Go to", "Goes to the currently selected document", IconUtilities.getIcons("goto16.png"), "gotoButton");
    /**
     * This passes this before document is assigned. That works because ExportAction calls
     * getDocument only when the action fires, after construction has finished.
     */
    private LineageAction exportAction = new ExportAction(this);
    private ParentOrDescendantSubViewer parentViewer;
    private ParentOrDescendantSubViewer descendantViewer;


    public ParentDescendantViewer(AnnotatedPluginDocument document) {
        this.document = document;
        // document must be assigned before this call, because createSplitPane builds both
        // sub-viewers from it.
        component = createPanel();
    }

    AnnotatedPluginDocument getDocument() {
        return document;
    }

    private JPanel createPanel() {
        JPanel mainPanel = new JPanel(new BorderLayout());

        ParentDescendantOptions options = createOptions();
        JSplitPane splitPane = createSplitPane(options);

        mainPanel.add(options.getPanel(), BorderLayout.NORTH);
        if(splitPane != null) {
            mainPanel.add(splitPane, BorderLayout.CENTER);
        }

        // The footer string and border differ by platform. On macOS the footer gets only 3-pixel
        // padding; elsewhere it also gets a one-pixel top rule in the control shadow colour.
        JLabel statusLabel = ParentOrDescendantSubViewer.createFooterComponent(SystemUtilities.isMac() ? " size=-2" : "");

        if (SystemUtilities.isMac()) {
            statusLabel.setBorder(new EmptyBorder(3, 3, 3, 3));
        }
        else {
            statusLabel.setBorder(new CompoundBorder(new MatteBorder(1, 0, 0, 0, SystemColor.controlShadow), new EmptyBorder(3, 3, 3, 3)));
        }

        
        mainPanel.add(statusLabel, BorderLayout.SOUTH);

        return mainPanel;
    }

    /**
     * Used both as the options bar's identifier and as the key for restoring its saved settings,
     * so the two stay tied to the same stored state.
     */
    private static final String PARENT_PREF_KEY = "parentPrefKey";


    private ParentDescendantOptions createOptions() {
        ParentDescendantOptions parentDescendantOptions = new ParentDescendantOptions(PARENT_PREF_KEY, Arrays.asList(goToAction, exportAction));
        parentDescendantOptions.restorePreferences(PARENT_PREF_KEY, true);

        return parentDescendantOptions;
    }

    private JSplitPane createSplitPane(ParentDescendantOptions options) {
        // The value 1 is JSplitPane.HORIZONTAL_SPLIT, so the two panes sit side by side. The first
        // one added below goes on the left.
        JSplitPane splitPane = new JSplitPane(1);
        splitPane.setContinuousLayout(true);

        // The two sub-viewers differ only in the boolean flag. Both read the same settings object,
        // so one options change affects both.
        parentViewer = new ParentOrDescendantSubViewer(document, false, options.getViewerSettings(), goToAction, null);
        descendantViewer = new ParentOrDescendantSubViewer(document, true, options.getViewerSettings(), goToAction, null);
        // Each side needs the other's link handle, so both sub-viewers must be built before either
        // setPeerLinkHandle call.
        parentViewer.setPeerLinkHandle(descendantViewer.getLinkHandle());
        descendantViewer.setPeerLinkHandle(parentViewer.getLinkHandle());
        // Any change in the options bar refreshes both lists, parents first, whichever side the
        // change concerns.
        options.addChangeListener(() -> { parentViewer.refresh(); descendantViewer.refresh(); });
        goToAction.addListener(() -> goToSelectedDocument());

        JComponent parentComponent = parentViewer.getPanel();
        JComponent descendantComponent = descendantViewer.getPanel();

        // On macOS the divider has no drawn edge of its own, so a one-pixel line is added on the
        // inner edge of each side.
        if (SystemUtilities.isMac()) {
            parentComponent.setBorder(new MatteBorder(0, 0, 0, 1, SystemColor.controlShadow));
            descendantComponent.setBorder(new MatteBorder(0, 1, 0, 0, SystemColor.controlShadow));
        }

        splitPane.add(parentComponent);
        splitPane.add(descendantComponent);

        // A default of -1 stands for no stored position, in which case no absolute location is set
        // here.
        int prefDividerPos = preferences().getInt(ABSOLUTE_DIVIDER_POSITION_KEY, -1);
        if (prefDividerPos != -1) {
            splitPane.setDividerLocation(prefDividerPos);
        }

        setDividerLocationWhenReady(splitPane, 0.5);
        // A resize weight of 0.5 shares any extra or lost width equally between parents and
        // descendants.
        splitPane.setResizeWeight(0.5);

        splitPane.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                JSplitPane pane = (JSplitPane) evt.getSource();
                // JSplitPane updates lastDividerLocation whenever the divider moves, so this saves
                // the new absolute pixel position after each move.
                if (evt.getPropertyName().equals("lastDividerLocation")) {
                    preferences().putInt(ABSOLUTE_DIVIDER_POSITION_KEY, pane.getDividerLocation());
                }
            }
        });

        return splitPane;
    }

    public JComponent getComponent() {
        return component;
    }

    // Proportional divider locations only work once the pane is showing and has a size, so defer until then.
    private static JSplitPane setDividerLocationWhenReady(final JSplitPane splitPane, final double proportionalPosition) {
        // There are three cases. If the pane is not showing yet, a hierarchy listener waits until
        // it becomes showing. If it is showing with a zero width or height, a component listener
        // waits for the first resize. If it is showing with a size, the proportion is applied.
        // Each waiting listener calls this method again, so the checks are repeated.
        if (splitPane.isShowing()) {
            if (splitPane.getWidth() > 0 && splitPane.getHeight() > 0) {
                splitPane.setDividerLocation(proportionalPosition);
            } else {
                splitPane.addComponentListener(new ComponentAdapter() {
                    @Override
                    public void componentResized(ComponentEvent e) {
                        // The listener removes itself before calling back in, so it acts on only
                        // one resize.
                        splitPane.removeComponentListener(this);
                        setDividerLocationWhenReady(splitPane, proportionalPosition);
                    }
                });
            }
        } else {
            splitPane.addHierarchyListener(new HierarchyListener() {
                public void hierarchyChanged(HierarchyEvent e) {
                    if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && splitPane.isShowing()) {
                        splitPane.removeHierarchyListener(this);
                        setDividerLocationWhenReady(splitPane, proportionalPosition);
                    }
                }
            });
        }

        return splitPane;
    }

    /**
     * Parent URNs come first, then descendant URNs; a side that is not included contributes
     * nothing.
     */
    List<URN> getRelatedUrns() {
        return CollectionUtilities.concatenate(getUrns(parentViewer), getUrns(descendantViewer));
    }

    private static List<URN> getUrns(ParentOrDescendantSubViewer subViewer) {
        if(!subViewer.isIncluded()) {
            return Collections.emptyList();
        }
        return subViewer.getUrns();
    }

    // Selects, in the document table, the document selected in either list.
    private void goToSelectedDocument() {
        // When both lists have a selection, the parent list's selection wins. When neither has
        // one, nothing happens.
        AnnotatedPluginDocument selected = parentViewer.getSelectedDocument() != null ? parentViewer.getSelectedDocument() : descendantViewer.getSelectedDocument();
        if (selected != null) {
            DocumentUtilities.selectDocument(selected.getURN());
        }
    }
}
