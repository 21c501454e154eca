/*
 * Document viewer that shows the lineage of one document as two side-by-side trees, with parents
 * on the left and descendants on the right, an options toolbar above and a footer below. The
 * constructor builds everything at once: createPanel makes the options, and createSplitPane
 * creates both ParentOrDescendantSubViewers, which share those options and the go-to and
 * show-options actions, and then cross-links the two. The divider position is kept in per-user
 * Preferences across viewer instances. The export actions call back through getDocument,
 * getParentViewer and getDescendantViewer.
 */
package com.nordedex.plugins.parentdescendantviewer.viewers;

import com.nordedex.geneious.common.A;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.laf.UI;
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
import javax.swing.border.MatteBorder;

public class ParentDescendantViewer extends DocumentViewer {
    private final AnnotatedPluginDocument document;
    private final JComponent component;

    private static final String DIVIDER_POSITION_KEY = "absoluteDividerPosition";

    private static final String PARENT_PREF_KEY = "parentPrefKey";

    /**
     * Every viewer uses this one per-package preferences node, so a divider moved in one viewer
     * becomes the stored position for the next.
     */
    private static Preferences preferences() {
        return Preferences.userNodeForPackage(ParentDescendantViewer.class);
    }

    private LineageAction gotoAction = new LineageAction("Go to",
            "Goes to the currently selected document",
            IconUtilities.getIcons(new String[]{"goto16.png", "goto24.png", "goto32.png", "goto48.png", "goto64.png"}),
            "gotoButton");

    private LineageAction showOptionsAction = new LineageAction("Show Options",
            "Show options used when operation was run, enabled only for supported cloning operations",
            null, "showOptionsButton");


    /**
     * Field initializers run before the constructor body, so these actions receive this while
     * document is still unset; they read it through getDocument only when triggered later.
     */
    private LineageAction exportDocumentAction = new ExportDocumentAction(this);
    private LineageAction exportReportAction = new ExportReportAction(this);

    private ParentOrDescendantSubViewer parentViewer;
    private ParentOrDescendantSubViewer descendantViewer;

    public ParentDescendantViewer(AnnotatedPluginDocument documentToView) {
        this.document = documentToView;
        this.component = createPanel();
    }

    AnnotatedPluginDocument getDocument() {
        return document;
    }

    private JPanel createPanel() {
        JPanel parentPanel = new JPanel(new BorderLayout());

        ParentDescendantOptions options = createOptions();
        JSplitPane splitPane = createSplitPane(options);

        parentPanel.add(options.getPanel(), BorderLayout.NORTH);
        if(splitPane != null) {
            parentPanel.add(splitPane, BorderLayout.CENTER);
        }
        String footerMessage = "";
        JPanel southPanel = new JPanel(new BorderLayout());
        southPanel.add(ParentOrDescendantSubViewer.a(footerMessage), BorderLayout.CENTER);
        GuiUtilities.decorateAsDocumentViewerFooterPanel(southPanel);
        parentPanel.add(southPanel, BorderLayout.SOUTH);

        return parentPanel;
    }

    private ParentDescendantOptions createOptions() {
        ParentDescendantOptions parentDescendantOptions = new ParentDescendantOptions(PARENT_PREF_KEY,
                Arrays.asList(gotoAction,
                        exportDocumentAction, exportReportAction,
                        showOptionsAction));

        // This runs before createSplitPane passes the options to the sub-viewers, so both
        // sub-viewers start from the restored values.
        parentDescendantOptions.restorePreferences(PARENT_PREF_KEY, true);

        return parentDescendantOptions;
    }

    private JSplitPane createSplitPane(ParentDescendantOptions options) {
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setContinuousLayout(true);

        // The boolean is false for the parent side and true for the descendant side; both sides
        // share one options object and the same two actions.
        parentViewer = new ParentOrDescendantSubViewer(document, false, options,
                gotoAction, showOptionsAction);
        descendantViewer = new ParentOrDescendantSubViewer(document, true, options,
                gotoAction, showOptionsAction);

        //set up the trees to be pairs
        parentViewer.a(descendantViewer.a());
        descendantViewer.a(parentViewer.a());

        JComponent parentComponent = parentViewer.c();
        JComponent descendantComponent = descendantViewer.c();
        // MatteBorder insets are given as top, left, bottom, right. Both sides get a top line and
        // a right line, and the descendant side also gets a left line.
        parentComponent.setBorder(new MatteBorder(1, 0, 0, 1, UI.General.getBorderDarkColor()));
        descendantComponent.setBorder(new MatteBorder(1, 1, 0, 1, UI.General.getBorderDarkColor()));
        splitPane.add(parentComponent);
        splitPane.add(descendantComponent);

        // A value of -1 marks that no position is stored and leaves the default layout; otherwise
        // the saved absolute pixel location is applied now.
        int dividerLocation = preferences().getInt(DIVIDER_POSITION_KEY, -1);
        if (dividerLocation != -1) {
            splitPane.setDividerLocation(dividerLocation);
        }

        // Once the pane is showing and has a size, the divider is moved to the middle.
        setDividerLocationWhenShown(splitPane, 0.5);

        splitPane.setResizeWeight(0.5);

        splitPane.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent changeEvent) {
                JSplitPane source = (JSplitPane) changeEvent.getSource();
                String name = changeEvent.getPropertyName();

                // Each change of the last divider location stores the pane's current location as
                // the new saved position.
                if (name.equals(JSplitPane.LAST_DIVIDER_LOCATION_PROPERTY)) {
                    preferences().putInt(DIVIDER_POSITION_KEY, source.getDividerLocation());
                }
            }
        });

        return splitPane;
    }

    public JComponent getComponent() {
        return component;
    }

    /**
     * A proportional divider location depends on the pane's current size, so it is applied only
     * when the pane is showing with non-zero width and height. Otherwise a listener waits, first a
     * hierarchy listener for the pane to become visible and then a component listener for its
     * first resize. Each listener removes itself before retrying, so it fires only once.
     */
    private static JSplitPane setDividerLocationWhenShown(final JSplitPane pane, final double proportion) {
        if (pane.isShowing()) {
            if (pane.getWidth() > 0 && pane.getHeight() > 0) {
                pane.setDividerLocation(proportion);
            }
            else {
                pane.addComponentListener(new ComponentAdapter() {
                    public void componentResized(ComponentEvent ce) {
                        pane.removeComponentListener(this);
                        setDividerLocationWhenShown(pane, proportion);
                    }
                });
            }
        }
        else {
            pane.addHierarchyListener(new HierarchyListener() {
                public void hierarchyChanged(HierarchyEvent e) {
                    if (((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) && pane.isShowing()) {
                        pane.removeHierarchyListener(this);
                        setDividerLocationWhenShown(pane, proportion);
                    }
                }
            });
        }
        return pane;
    }

    /**
     * Passes the two per-side URN collections to A.a, parents first and descendants second, and
     * returns its list.
     */
    List<URN> getDocumentUrns() {
        List<URN> urns = A.a(new Collection[]{getUrns(parentViewer), getUrns(descendantViewer)});
        return urns;
    }

    /**
     * A sub-viewer whose d() returns false yields an empty immutable list instead of its b()
     * result.
     */
    private static List<URN> getUrns(ParentOrDescendantSubViewer viewer) {
        if(!viewer.d()) {
            return Collections.emptyList();
        }
        return viewer.b();
    }

    public ParentOrDescendantSubViewer getParentViewer() {
        return parentViewer;
    }

    public ParentOrDescendantSubViewer getDescendantViewer() {
        return descendantViewer;
    }
}
