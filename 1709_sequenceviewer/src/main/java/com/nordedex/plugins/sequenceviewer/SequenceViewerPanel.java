/*
 * Builds the Swing component tree of a sequence viewer. It creates the SequenceViewerManager,
 * wraps the manager's canvas in a scroll pane whose row header, column header and corner are
 * panels painted by that same canvas, then nests split panes for the sub viewer, the extension
 * panels, the controls and the status bar. Key events from the whole application reach the
 * manager's key handler through a KeyEventPostProcessor that the no-longer-viewed listener later
 * removes. Scroll and resize events drive manager layout refreshes, deferred while the manager is
 * busy, and state changes are coalesced through the manager's delayed runner so a burst of changes
 * ends in one fireStateChanged. A document with no sequences gets only a label and skips the rest
 * of the build.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.ProductEdition;
import com.nordedex.geneious.publicapi.components.BorderlessScrollPane;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.sequenceviewer.actions.SequenceViewerCommonActionsProvider;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerPainter;
import com.nordedex.plugins.sequenceviewer.rendering.ViewerColors;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerState;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.virion.jam.util.SimpleListener;

/**
 * A Panel containing the sequence canvas and actual interactive controls of the viewer
 */
@SuppressWarnings({"Convert2Lambda", "Anonymous2MethodRef"})
public final class SequenceViewerPanel extends JPanel {
    // These three panels act as the scroll pane's row header, column header and upper-left corner;
    // each one asks the manager's canvas to paint its own region.
    private JPanel leftPanel;
    private JPanel topPanel;
    private JPanel topLeftPanel;
    SequenceCanvas canvas;
    // Registered globally in initialise; package-visible so the no-longer-viewed listener can
    // remove it on a permanent close.
    KeyEventPostProcessor keyPostProcessor;
    // Set once the constructor returns, including after the early return for a document with no
    // sequences.
    private boolean initialized = false;
    // When non-null, the below-viewer extension panel replaces the whole main layout, and the
    // controls and status bar are not added.
    private final SequenceViewerExtension.Factory dedicatedExtensionFactory;

    /**
     * Whether the panel has painted since the scroll pane's bounds last changed.
     */
    private boolean hasPaintedSinceBoundsChanged = false;

    /**
     * Holds the sub viewer shown beside the main view.
     */
    private JPanel subViewerPanel = new JPanel(new BorderLayout());
    // Non-null if this sequence viewer is a sub-sequence viewer created from a parent sequence viewer
    private final SequenceViewerManager parentManager;
    // Holds subViewerPanel on the left and the scroll pane on the right, with a zero-width
    // divider.
    private GSplitPane circularOverviewAndMainViewSplitPane;

    // Created for every viewer that has sequences, but added to this panel only for a top-level
    // viewer without a dedicated extension.
    private JComponent statusBar;

    // Returns a new list each call, in the order left header, canvas, top header, top-left corner.
    public List<JComponent> getCanvasComponents() {
        List<JComponent> components = new ArrayList<JComponent>();
        components.add(leftPanel);
        components.add(canvas);
        components.add(topPanel);
        components.add(topLeftPanel);

        return components;
    }

    public JComponent getLeftComponent() {
        return leftPanel;
    }

    public JComponent getTopComponent() {
        return topPanel;
    }

    public JComponent getTopLeftComponent() {
        return topLeftPanel;
    }

    // The manager is created inside initialise, so the duration log below can read its threshold;
    // first viewers skip that log.
    public SequenceViewerPanel(AnnotatedPluginDocument[] selectedDocuments, SequenceViewerType sequenceViewerType,
                               SequenceViewer parent,
                               SequenceViewerExtension.Factory dedicatedExtensionFactory,
                               SequenceViewerCommonActionsProvider commonActionsProvider,
                               SequenceViewerManager parentManager) {
        super();

        this.dedicatedExtensionFactory = dedicatedExtensionFactory;
        this.parentManager = parentManager;

        long startInitialiseTime = Logs.start();
        initialise(selectedDocuments, sequenceViewerType, parent, commonActionsProvider);
        if (!parent.isFirstViewer) {
            Logs.duration(startInitialiseTime, manager.durationLogThreshold, "SequenceViewerPanel.initialize");
        }
        this.setOpaque(true);

        initialized = true;
    }

    // Returns the manager, the same value as getManager.
    public SequenceViewerManager getCanvas() {
        return manager;
    }

    public SequenceViewerManager getManager() {
        return manager;
    }

    public SequenceViewerExtension.Factory getDedicatedExtensionFactory() {
        return dedicatedExtensionFactory;
    }

    // The header panels dereference manager only when painted or sized, so creating them before
    // the manager exists is fine. The key processor is registered before the empty-document check,
    // so even an empty viewer has one registered.
    private void initialise(final AnnotatedPluginDocument[] selectedDocuments, SequenceViewerType sequenceViewerType, SequenceViewer parent, SequenceViewerCommonActionsProvider commonActionsProvider) {
        // intercept all key presses
        keyPostProcessor = new KeyEventPostProcessor() {
            public boolean postProcessKeyEvent(KeyEvent e) {
                // Forwards keys only while this viewer's canvas is showing; returning false lets
                // other processors still see the event.
                if (manager != null && manager.sequenceCanvas != null && manager.sequenceCanvas.isShowing()) {
                    manager.keyHandler.processKeyEvent(e);
                }
                return false;
            }
        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(keyPostProcessor);


        setMinimumSize(new Dimension(200, 145));

        // Clearing these cached flags makes the first setScrollBarsVisibility call apply its
        // policies unconditionally.
        this.removeAll();
        wasWrapping = false;
        doneSetScrollBarsVisibility = false;

        boolean hasDedicatedExtension = dedicatedExtensionFactory != null;

        setLayout(new BorderLayout());
        leftPanel = new JPanel() {
            @Override
            public void paint(Graphics g) {
                manager.sequenceCanvas.paint(g, this.getVisibleRect(), SequenceViewerPainter.PaintParameters.Region.LEFT);
            }

            @Override
            public Dimension getPreferredSize() {
                // Height follows the canvas so the row header scrolls in step with it; width comes
                // from the header layout.
                return new Dimension(manager.headerLayout.getLeftHeaderWidth(), manager.sequenceCanvas.getPreferredSize().height);
            }
        };
        JPanel lowerLeftCorner = new JPanel() {
            @Override
            public void paint(Graphics g) {
                g.setColor(ViewerColors.lowerLeftCornerColor);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        JPanel upperRightCorner = new JPanel() {
            @Override
            public void paint(Graphics g) {
                g.setColor(ViewerColors.upperRightCornerColor);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        JPanel rightSpace = new JPanel() {
            @Override
            public void paint(Graphics g) {
                g.setColor(UI.ThemeInvertedColor.THEMED_WHITE);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        topPanel = new JPanel() {
            @Override
            public void paint(Graphics g) {
                manager.sequenceCanvas.paint(g, this.getVisibleRect(), SequenceViewerPainter.PaintParameters.Region.TOP);
            }

            @Override
            public Dimension getPreferredSize() {
                // Width follows the canvas so the column header lines up horizontally with the
                // sequences.
                return new Dimension(manager.sequenceCanvas.getPreferredSize().width, manager.headerLayout.getTopHeaderHeight());
            }
        };
        topLeftPanel = new JPanel() {
            @Override
            public void paint(Graphics g) {
                manager.sequenceCanvas.paint(g, this.getVisibleRect(), SequenceViewerPainter.PaintParameters.Region.TOP_LEFT);
            }
        };

        long canvasStartTime = Logs.start();
        manager = new SequenceViewerManager(this, parent, selectedDocuments, sequenceViewerType, commonActionsProvider);
        if (!parent.isFirstViewer) {
            Logs.duration(canvasStartTime, manager.durationLogThreshold, "new SequenceViewerManager()");
        }

        // Returning here leaves scroll, statusBar and every listener unset, so methods that read
        // scroll must not be called on an empty viewer.
        if (manager.getSequenceCount() < 1) {
            this.add(new GLabel("This document contains no sequences", false));
            GuiUtils.onEmptyViewerCreated();
            return;
        }

        manager.controls.initialise();

        scroll = new BorderlessScrollPane(manager.sequenceCanvas) {
            private int previousWidth = 0;
            private int previousHeight = 0;

            // Layout is refreshed only when the size actually changes; a move that keeps the size
            // still clears the painted flag and notifies the manager.
            public void setBounds(int x, int y, int width, int height) {
                super.setBounds(x, y, width, height);
                if (TestGeneious.isRunningTest()) {}
                boolean boundsChanged = scroll.getWidth() != previousWidth || scroll.getHeight() != previousHeight;
                if (boundsChanged) {
                    previousWidth = scroll.getWidth();
                    previousHeight = scroll.getHeight();
                    // When the manager is busy the resize is queued as settingsChangedWithResize,
                    // which refreshes layout but does not update controls as the immediate path
                    // does.
                    if (!manager.deferredActions.deferIfBusy(settingsChangedWithResize)) {
                        manager.refreshLayout(true, true);
                        manager.updateControls();
                    }
                }
                hasPaintedSinceBoundsChanged = false;
                manager.boundsChanged();
            }

            @Override
            public JScrollBar createHorizontalScrollBar() {
                return new JScrollPane.ScrollBar(JScrollBar.HORIZONTAL) {
                    public int getBlockIncrement(int direction) {
                        // A page scroll moves 10 pixels less than the default, never below 10: a
                        // default of 300 gives 290, and a default of 15 gives 10.
                        return Math.max(10, super.getBlockIncrement(direction) - 10);
                    }
                };
            }

            @Override
            public JScrollBar createVerticalScrollBar() {
                return new JScrollPane.ScrollBar(JScrollBar.VERTICAL) {
                    public int getBlockIncrement(int direction) {
                        // Same rule as the horizontal bar, but 5 pixels are taken off.
                        return Math.max(10, super.getBlockIncrement(direction) - 5);
                    }
                };
            }
        };

        scroll.setOpaque(true);
        scroll.setViewportBorder(null);

        manager.sequenceCanvas.setScroll(scroll);

        // Shared by both scroll bars. While the deferred-action queue is busy the update is queued
        // without linked-viewer syncing; while the selection manager is busy the event is dropped.
        AdjustmentListener scrollbarListener = new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                if (!manager.deferredActions.deferIfBusy(scrollPositionChanged) && !manager.selectionManager.isBusy()) {
                    scrollPositionChanged();
                    if (manager.linkedScrolling) {
                        manager.syncLinkedViewers();
                    }
                }
            }
        };
        scroll.getVerticalScrollBar().addAdjustmentListener(scrollbarListener);

        // The headers sit in the scroll pane's own header viewports so they track the canvas's
        // scroll offsets.
        scroll.setRowHeaderView(leftPanel);
        scroll.setColumnHeaderView(topPanel);
        scroll.setCorner(ScrollPaneConstants.LOWER_LEFT_CORNER, lowerLeftCorner);
        scroll.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, topLeftPanel);
        scroll.setCorner(ScrollPaneConstants.UPPER_RIGHT_CORNER, upperRightCorner);

        scroll.getHorizontalScrollBar().addAdjustmentListener(scrollbarListener);
        // Arrow clicks scroll 25 pixels on each axis.
        scroll.getHorizontalScrollBar().setUnitIncrement(25);
        scroll.getVerticalScrollBar().setUnitIncrement(25);

        long controlsStartTime = Logs.start();

        Logs.duration(controlsStartTime, 50, "Create SequenceViewerControls");

        // Must follow creation of the scroll pane and its headers, since it sets their scroll
        // modes.
        setScrollBarsVisibility();

        this.setOpaque(true);


///// create layout

        JSplitPane overviewAndMainViewSplitPane = new GSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // The outer split has, on the left, the options bar above overviewSplitPane and, on the
        // right, the side extension panel; overviewSplitPane puts the circular split over the
        // below-viewer extension panel.
        overviewAndMainViewSplitPane.setBorder(null);
        overviewAndMainViewSplitPane.setResizeWeight(0.5);
        overviewAndMainViewSplitPane.setContinuousLayout(true);

        JPanel svHolderWithOptionsTestPanel = new JPanel(new BorderLayout());
        svHolderWithOptionsTestPanel.add(manager.optionsBar.getComponent(), BorderLayout.NORTH);

        JSplitPane overviewSplitPane = new GSplitPane(JSplitPane.VERTICAL_SPLIT);
        overviewSplitPane.setBorder(null);
        overviewSplitPane.setResizeWeight(0.5);
        overviewSplitPane.setContinuousLayout(true);

        circularOverviewAndMainViewSplitPane = new GSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        circularOverviewAndMainViewSplitPane.setBorder(null);
        circularOverviewAndMainViewSplitPane.setContinuousLayout(true);
        circularOverviewAndMainViewSplitPane.setLeftComponent(subViewerPanel);
        circularOverviewAndMainViewSplitPane.setRightComponent(scroll);
        circularOverviewAndMainViewSplitPane.setDividerSize(0);

        // A non-null parent manager marks this panel as a sub viewer inside another viewer.
        boolean subViewer = parentManager != null;
        // a sub viewer starts with its sub viewer panel hidden
        if (subViewer) {
            subViewerPanel.setVisible(false);
        }
        if (!subViewer) {
            circularOverviewAndMainViewSplitPane.setPreferenceKey("SequenceViewer.circularOverviewSplitPane", 0.5, 0.1);
        }

        // Runs before the sub viewer controller is started, so it may return early and leave the
        // panel as set above.
        updateSubViewer();

        overviewSplitPane.setTopComponent(circularOverviewAndMainViewSplitPane);

        SequenceViewerExtensions.ExtensionPanel belowExtensionPanel = manager.extensions.getPanel(SequenceViewerExtension.ComponentLocation.BelowSequenceViewer);

        if (!hasDedicatedExtension) {
            overviewSplitPane.setBottomComponent(belowExtensionPanel);
        }

        svHolderWithOptionsTestPanel.add(overviewSplitPane, BorderLayout.CENTER);

        overviewAndMainViewSplitPane.setLeftComponent(svHolderWithOptionsTestPanel);
        SequenceViewerExtensions.ExtensionPanel sideExtensionPanel = manager.extensions.getPanel(SequenceViewerExtension.ComponentLocation.AdjacentToControls);
        overviewAndMainViewSplitPane.setRightComponent(sideExtensionPanel);
        JComponent mainMinusOptionsPanel = overviewAndMainViewSplitPane;

        // With a dedicated extension only the below-viewer extension panel is shown, and the split
        // panes built above are not added.
        if (hasDedicatedExtension) {
            mainMinusOptionsPanel = belowExtensionPanel;
        }

        this.add(mainMinusOptionsPanel, BorderLayout.CENTER);

        if (!hasDedicatedExtension) {
            // if has a parent manager, there already is one
            if (!subViewer) {
                this.add(manager.controls.getPanel(), BorderLayout.EAST);
            }
        }

        statusBar = manager.statusBarProvider.createStatusBar();

        if (!hasDedicatedExtension) {
            // if has a parent manager, there already is one
            if (!subViewer) {
                this.add(statusBar, BorderLayout.SOUTH);
            }
        }


        long createOtherStartTime = Logs.start();
        // Runs after the component tree is in place and before saved state is loaded.
        manager.initialize();
        Logs.duration(createOtherStartTime, manager.durationLogThreshold, "SequenceViewerManager.initialize");

        if (!ProductEdition.isLicensingDisabled()) {
            // Removed again in the no-longer-viewed listener on a permanent close.
            License.addWeakLicenseTypeChangeListener(licenseListener);
        }

        this.addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                // Runs on each addition to a component hierarchy, once the manager is ready, and
                // marks the canvas detached when its top-level window is not the main frame.
                manager.deferredActions.runWhenReady(() -> {
                    manager.canvasController.setDetached(getTopLevelAncestor() != GuiUtilities.getMainFrame());
                });
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {

            }

            @Override
            public void ancestorMoved(AncestorEvent event) {

            }
        });


        // Saved state is loaded before controls stop updating; a fresh default state is made only
        // when none was restored.
        manager.stateManager.loadSavedState();
        manager.controls.setUpdating(false);
        if (manager.stateManager.getState() == null) {
            manager.stateManager.setState(new SequenceViewerState(manager));
        }

        manager.subViewerController.start();

        manager.updateSubViewerState();

        manager.extensions.start();

        belowExtensionPanel.updateParentSplitterStatus();
        sideExtensionPanel.updateParentSplitterStatus();
        // Schedules the first state notification 2000 ms later unless an immediate request
        // shortens it.
        stateChanged(2000);
        Logs.infoButNotToStandardOut("Created " + manager.getDescription());
    }

    // Shows the sub viewer's panel only when a sub viewer exists and its show option is on;
    // otherwise hides the holder, then revalidates.
    public void updateSubViewer() {

        // you can get a weird situation of initialize panel being called with
        // manager being null
        if (manager == null) {
            return;
        }

        if (manager.subViewerController == null) {
            return;
        }

        subViewerPanel.removeAll();
        // without this if - each time the main viewer becomes temp unviewed, we wind up with a sub viewer inside a sub viewer inside this sub viewer

        if (manager.subViewerController.getSubViewer() != null && (boolean) manager.controls.options.showSubViewerOption.getValue()) {
            // This local shadows the field; it is the sub viewer's own panel, taken from its
            // manager.
            SequenceViewerPanel subViewerPanel = manager.subViewerController.getSubViewer().getManager().panel;
            this.subViewerPanel.add(subViewerPanel, BorderLayout.CENTER);

            this.subViewerPanel.setVisible(true);
        } else {
            this.subViewerPanel.setVisible(false);
        }
        validate();
    }

    // Puts a themed blank panel in place of the sub viewer without changing the holder's
    // visibility.
    public void replaceSubViewerWithEmptyPanel() {
        if (manager != null) {
            if (manager.subViewerController == null) {
                return;
            }

            subViewerPanel.removeAll();
            JPanel empty = new JPanel();
            empty.setBackground(UI.ThemeInvertedColor.THEMED_WHITE);
            subViewerPanel.add(empty, BorderLayout.CENTER);
        }
    }

    // Walks up the parent chain and returns the first Window, or null when there is no window
    // ancestor.
    public static Window getWindowForComponent(Component component) {
        if (component == null) {
            return null;
        }
        if (component instanceof Window) {
            return (Window) component;
        }
        return getWindowForComponent(component.getParent());
    }

    // Deferred form of the resize handler; it refreshes layout only.
    private Runnable settingsChangedWithResize = new Runnable() {
        public void run() {
            manager.refreshLayout(true, true);
        }
    };

    // Deferred form of the scroll handler; unlike the immediate path it does not sync linked
    // viewers.
    private Runnable scrollPositionChanged = new Runnable() {
        public void run() {
            scrollPositionChanged();
        }
    };


    // Cached inputs of the last setScrollBarsVisibility run, so policies are reapplied only when
    // wrapping, the flat look or the vertical policy change.
    private boolean wasWrapping;
    private boolean doneSetScrollBarsVisibility;
    private boolean wasFlat;

    // The visible region is left alone while the view is frozen, but the state manager and the
    // delayed state notification still run.
    public void scrollPositionChanged() {
        if (!manager.viewState.isFrozen()) {
            manager.updateVisibleRegion();
        }

        manager.stateManager.scrollPositionChanged();
        stateChanged(2000);

        manager.scrollPositionUpdated();
    }

    /**
     * Sets the scroll bar policies, showing the vertical scroll bar as needed.
     */
    public void setScrollBarsVisibility() {
        setScrollBarsVisibility(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    }

    // Size of the whole scroll pane, headers and bars included.
    public Dimension getViewSize() {
        return scroll.getBounds().getSize();
    }

    private int verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED;
    private SequenceViewerManager manager;

    // Horizontal bar policy: never when wrapping or zoomed to fit, always when shaded or raised,
    // otherwise as needed. A change in zoom-to-fit alone does not trigger a reapply because it is
    // not part of the cache check.
    public void setScrollBarsVisibility(int vertical) {
        boolean showAquaScrollBar = !manager.controls.options.isShaded() && !manager.displaySettings.raised;
        if (!doneSetScrollBarsVisibility || wasWrapping != manager.controls.options.wrapOption.get() || wasFlat != showAquaScrollBar || vertical != verticalScrollBarPolicy) {
            verticalScrollBarPolicy = vertical;
            doneSetScrollBarsVisibility = true;
            wasWrapping = manager.controls.options.wrapOption.get();
            wasFlat = showAquaScrollBar;
            if (manager.controls.options.wrapOption.get()) {

                scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                scroll.setVerticalScrollBarPolicy(vertical);

            } else {
                if (manager.isZoomedToFit()) {
                    scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                } else {
                    if (!showAquaScrollBar) {
                        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
                    } else {
                        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                    }
                }
                scroll.setVerticalScrollBarPolicy(vertical);

            }
            // Simple scroll mode makes Swing repaint the viewport and both headers on scroll
            // instead of copying pixels.
            int blitMode = JViewport.SIMPLE_SCROLL_MODE;
            scroll.getViewport().setScrollMode(blitMode);
            scroll.getRowHeader().setScrollMode(blitMode);
            scroll.getColumnHeader().setScrollMode(blitMode);



            manager.headerLayout.getTopHeaderHeight();

            scroll.validate();
            // Lets the manager react after the scroll pane has been revalidated with the new
            // policies.
            manager.scrollBarsChanged();
        }
    }

    public void paint(Graphics g) {
        super.paint(g);
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }

    public JScrollPane getScroll() {
        return scroll;
    }


    public JScrollPane scroll;


    private int settingState = 0;


    // Once an immediate request is pending, later delayed requests are also scheduled at 0 until
    // stateChangedNow runs.
    private boolean immediatePending = false;

    /**
     * True if the next state change should notify the outgoing message handler.
     */
    private boolean notifyOutgoingMessageHandlerAboutNextChange = true;

    // Clears the pending flag even when the fire is then skipped because the view is updating;
    // after a fire the notify flag is cleared so later fires notify only if stateChanged sets it
    // again.
    private Runnable stateChangedNow = new Runnable() {
        public void run() {
            if (manager.isDisposed()) {
                return;
            }
            immediatePending = false;

            manager.updateSubViewerState();


            if (manager.viewState.isUpdating()) {
                return;
            }
            manager.stateManager.fireStateChanged(notifyOutgoingMessageHandlerAboutNextChange);
            notifyOutgoingMessageHandlerAboutNextChange = false;
        }
    };

    public void stateChanged() {
        stateChanged(0);
    }

    // Example: stateChanged() sets immediatePending, then a scroll calls stateChanged(2000), and
    // the delay is forced to 0. Changes made while state is being restored do not set the notify
    // flag.
    private void stateChanged(int delay) {
        if (settingState > 0) {
            return;
        }

        if (delay == 0) {
            immediatePending = true;
        }
        if (immediatePending) {
            delay = 0;
        }

        if (!manager.stateManager.isRestoringState()) {
            notifyOutgoingMessageHandlerAboutNextChange = true;
        }

        manager.delayedRunner.schedule(stateChangedNow, delay, true);
    }

    // Passes license type changes on to the manager.
    SimpleListener licenseListener = new SimpleListener() {
        public void objectChanged() {
            manager.licenseChanged();
        }
    };

    public boolean isInitialized() {
        return initialized;
    }

    private boolean validateNowPending = false;

    /**
     * Marks this panel as needing validation, and validates it straight away if {@code immediate} is true.
     */
    public void validateNow(boolean immediate) {
        // validateNow(false) only marks the panel; one later validateNowIfPending call then does a
        // single validate for any number of marks.
        validateNowPending = true;
        if (immediate) {
            validateNowIfPending();
        }
    }

    public void validateNowIfPending() {
        if (validateNowPending) {
            validateNowPending = false;
            validate();
        }
    }

    // Cleared by the scroll pane's setBounds and set again through the setter below.
    public boolean hasPaintedSinceBoundsChanged() {
        return hasPaintedSinceBoundsChanged;
    }

    public void setHasPaintedSinceBoundsChanged(boolean hasPaintedSinceBoundsChanged) {
        this.hasPaintedSinceBoundsChanged = hasPaintedSinceBoundsChanged;
    }

    public SequenceViewerManager getParentManager() {
        return parentManager;
    }

    // Requires a viewer with sequences; Container.remove does nothing when the status bar was
    // never added, as for sub viewers or dedicated extensions.
    public void removeStatusBar() {
        assert statusBar != null;

        this.remove(statusBar);
    }
}
