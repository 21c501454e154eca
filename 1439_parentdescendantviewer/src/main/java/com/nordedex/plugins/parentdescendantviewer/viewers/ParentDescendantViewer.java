/*
 * Builds the document viewer that shows the current document's parents and descendants side by
 * side. The panel has three parts: an options bar at the top carrying the go-to and both export
 * actions, a horizontal split with a parents sub-viewer on the left and a descendants sub-viewer
 * on the right, and a status label at the bottom. Both sub-viewers share the same options and
 * go-to action, and each is linked to the other after both exist. The divider position is kept in
 * user preferences, and export actions reach back here for the document and sub-viewers.
 */
package com.nordedex.plugins.parentdescendantviewer.viewers;

import com.nordedex.geneious.common.j;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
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

public class ParentDescendantViewer extends DocumentViewer {
    private final AnnotatedPluginDocument document;
    private final JComponent view;
    private static final String DIVIDER_POSITION_KEY = "absoluteDividerPosition";
    private static final String PARENT_PREF_KEY = "parentPrefKey";

    /**
     * Preferences sit in the per-user node of this class's package, so the saved divider position
     * is shared by every viewer instance.
     */
    private static Preferences getPreferences() { return Preferences.userNodeForPackage(ParentDescendantViewer.class); }

    /**
     * These field initializers run before the constructor body calls createPanel, so the actions
     * already exist when the options bar and sub-viewers receive them.
     */
    private LineageAction goToAction = new LineageAction("Go to", "Goes to the currently selected document", IconUtilities.getIcons("goto16.png"), "gotoButton");
    private LineageAction exportDocumentAction = new ExportDocumentAction(this);
    private LineageAction exportReportAction = new ExportReportAction(this);
    private ParentOrDescendantSubViewer parentViewer;
    private ParentOrDescendantSubViewer descendantViewer;

    public ParentDescendantViewer(AnnotatedPluginDocument document) {
        this.document = document;
        // createPanel must run after document is assigned, because the sub-viewers are built from
        // it.
        this.view = createPanel();
    }

    AnnotatedPluginDocument getDocument() {
        return document;
    }

    private JPanel createPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        ParentDescendantOptions options = createOptions();
        JSplitPane split = createSplitPane(options);

        panel.add(options.getPanel(), BorderLayout.NORTH);
        if(split != null) {
            panel.add(split, BorderLayout.CENTER);
        }
        JLabel statusLabel = ParentOrDescendantSubViewer.a(SystemUtilities.isMac() ? " size=-2" : "");
        // On Mac the status label gets padding only. Elsewhere a one-pixel top line in the shadow
        // colour separates it from the split, with the same padding inside.
        if(SystemUtilities.isMac()) {
            statusLabel.setBorder(new EmptyBorder(3, 3, 3, 3));
        } else {
            statusLabel.setBorder(new CompoundBorder(new MatteBorder(1, 0, 0, 0, SystemColor.controlShadow), new EmptyBorder(3, 3, 3, 3)));
        }

        panel.add(statusLabel, BorderLayout.SOUTH);

        return panel;
    }

    private ParentDescendantOptions createOptions() {
        ParentDescendantOptions options = new ParentDescendantOptions(PARENT_PREF_KEY, Arrays.asList(goToAction, exportDocumentAction, exportReportAction));
        options.restorePreferences(PARENT_PREF_KEY, true);
        return options;
    }

    private JSplitPane createSplitPane(ParentDescendantOptions options) {
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        split.setContinuousLayout(true);
        parentViewer = new ParentOrDescendantSubViewer(document, false, options, goToAction);
        descendantViewer = new ParentOrDescendantSubViewer(document, true, options, goToAction);

        // Each sub-viewer is handed a value taken from the other, which is why this wiring happens
        // only after both have been constructed.
        parentViewer.a(descendantViewer.a());
        descendantViewer.a(parentViewer.a());

        JComponent parentComponent = parentViewer.b();
        JComponent descendantComponent = descendantViewer.b();
        if(SystemUtilities.isMac())  {
            parentComponent.setBorder(new MatteBorder(0, 0, 0, 1, SystemColor.controlShadow));
            descendantComponent.setBorder(new MatteBorder(0, 1, 0, 0, SystemColor.controlShadow));
        }
        split.add(parentComponent);
        split.add(descendantComponent);

        // The stored value is an absolute pixel location, and -1 means none was saved.
        final int dividerPosition = getPreferences().getInt(DIVIDER_POSITION_KEY, -1);
        if (dividerPosition != -1) {
            split.setDividerLocation(dividerPosition);
        }        
        // Once the split is showing with a real size, the divider is moved to the middle.
        setDividerLocationWhenShown(split, 0.5);

        // When the split is resized, width gained or lost is shared equally between the two panes.
        split.setResizeWeight(0.5);

        split.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                JSplitPane split = (JSplitPane)evt.getSource();
                // Only changes to the last divider location are saved, storing the current pixel
                // position under the same key read above.
                if(evt.getPropertyName().equals(JSplitPane.LAST_DIVIDER_LOCATION_PROPERTY)) {
                    getPreferences().putInt(DIVIDER_POSITION_KEY, split.getDividerLocation());
                }
            }
        });
        
        return split;
    }

    public JComponent getComponent() {
        return view;
    }

    /**
     * A proportional divider location needs a laid-out size, so the call is deferred. If the
     * splitter is not yet showing, it waits for a SHOWING_CHANGED hierarchy event; if it is
     * showing but zero-sized, it waits for the next resize; then it calls itself again. Each
     * listener removes itself before retrying, so each fires only once.
     */
    private static JSplitPane setDividerLocationWhenShown(final JSplitPane splitter, final double location) {
        if (splitter.isShowing()) {
            if (splitter.getWidth() > 0 && splitter.getHeight() > 0) {
                splitter.setDividerLocation(location);
            } else {
                splitter.addComponentListener(new ComponentAdapter() {
                    @Override
                    public void componentResized(ComponentEvent componentEvent) {
                        splitter.removeComponentListener(this);
                        setDividerLocationWhenShown(splitter, location);
                    }
                });
            }
        } else {
            splitter.addHierarchyListener(new HierarchyListener() {
                @Override
                public void hierarchyChanged(HierarchyEvent hierarchyEvent) {
                    if ((hierarchyEvent.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0
                            && splitter.isShowing()) {
                        splitter.removeHierarchyListener(this);
                        setDividerLocationWhenShown(splitter, location);
                    }
                }
            });
        }
        return splitter;
    }

    /**
     * Gets the URNs of all documents currently shown in either the parents or the descendants view.
     */
    List<URN> getAllUrns() {
        // Parent URNs come first, then descendant URNs, combined by j.a.
        return j.a(new Collection[]{getUrns(parentViewer), getUrns(descendantViewer)});
    }

    private static List<URN> getUrns(ParentOrDescendantSubViewer subViewer) {
        // A sub-viewer whose a() check is false contributes an empty list instead of its URNs.
        if (!subViewer.a()) {
            return Collections.emptyList();
        }
        return subViewer.a();
    }

    public ParentOrDescendantSubViewer getParentViewer() {
        return parentViewer;
    }

    public ParentOrDescendantSubViewer getDescendantViewer() {
        return descendantViewer;
    }
}
