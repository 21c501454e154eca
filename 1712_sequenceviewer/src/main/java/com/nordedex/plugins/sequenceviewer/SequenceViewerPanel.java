/*
 * Builds and wires the Swing panel that hosts a sequence viewer. It creates a
 * SequenceViewerManager bound to this panel and wraps the manager's canvas in a JScrollPane. The
 * row header, column header and upper-left corner of that scroll pane are panels that paint by
 * calling the same canvas with the LEFT, TOP or TOP_LEFT region. Nested split panes place the sub
 * viewer, extension panels, controls and status messages around the scroll pane. Resizes and
 * scroll-bar moves go to the manager, and are deferred through its sequence loader while sequences
 * load. State-change notifications are coalesced by stateChanged, which schedules stateChangedNow
 * on the manager's background runner.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.LicenseState;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.sequenceviewer.actions.SequenceViewerCommonActionsProvider;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceColors;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerPainter;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerState;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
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
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.virion.jam.util.SimpleListener;

public final class SequenceViewerPanel extends JPanel {
    private JPanel leftPanel;
    private JPanel topPanel;
    private JPanel topLeftPanel;
    SequenceCanvas canvas;

    /**
     * Builds a new list on each call, so callers can change it without touching the panel. The
     * order is left header, canvas, top header, top-left corner.
     */
    public List<JComponent> getCanvasComponents() {
        List<JComponent> list = new ArrayList<JComponent>();
        list.add(leftPanel);
        list.add(canvas);
        list.add(topPanel);
        list.add(topLeftPanel);
        return list;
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

    /**
     * Set to true only after initialise has returned in the constructor, so isInitialized reports
     * false to any callback fired while the manager and layout are being built.
     */
    private boolean initialized = false;

    private final SequenceViewerExtension.Factory dedicatedExtensionFactory;

    /**
     * dedicatedExtensionFactory and parentManager are assigned before initialise because
     * initialise reads both. A non-null factory selects the dedicated layout, and a non-null
     * parent manager marks this panel as a sub viewer.
     */
    public SequenceViewerPanel(AnnotatedPluginDocument[] documents, SequenceViewerType sequenceViewerType, SequenceViewer sequenceViewer, SequenceViewerExtension.Factory dedicatedExtensionFactory,
                               SequenceViewerCommonActionsProvider actionProvider, SequenceViewerManager parentManager) {
        this.dedicatedExtensionFactory = dedicatedExtensionFactory;
        this.parentManager = parentManager;

        long startTime = DebugLog.startTimer();
        initialise(documents, sequenceViewerType, sequenceViewer, actionProvider);
        // manager is assigned inside initialise, so its timeoutMillis can be read here. The
        // slow-call log is skipped for the viewer's first instance.
        if (!sequenceViewer.isFirstInstance) DebugLog.logIfSlow(startTime, manager.timeoutMillis, "SequenceViewerPanel.initialize");

        setOpaque(true);
        initialized = true;
    }

    /**
     * As a field initializer this runs before the constructor body, so the panel already exists
     * when initialise places it in the split pane and when updateSubViewer fills it.
     */
    private JPanel subViewerPanel = new JPanel(new BorderLayout());

    private final SequenceViewerManager parentManager;

    /**
     * The left side holds subViewerPanel and the right side holds the main scroll pane. Its
     * divider size is set to zero.
     */
    private GSplitPane circularOverviewAndMainViewSplitPane;

    public SequenceViewerManager getCanvas() {
        return manager;
    }

    public SequenceViewerManager getManager() {
        return manager;
    }

    public SequenceViewerExtension.Factory getDedicatedExtensionFactory() {
        return dedicatedExtensionFactory;
    }

    private boolean validateNowPending = false;

    /**
     * Records a validation request. When canValidateNow is false the request waits for a later
     * validateNowIfPending call, so several deferred requests collapse into one validate.
     */
    public void validateNow(boolean canValidateNow) {
        validateNowPending = true;
        if (canValidateNow) {
            validateNowIfPending();
        }
    }

    public void validateNowIfPending() {
        if (validateNowPending) {
            validateNowPending = false;
            this.validate();
        }
    }

    /**
     * Registered with the global KeyboardFocusManager, so it sees key events after they have been
     * dispatched anywhere in the application. It forwards them only while this viewer's canvas is
     * showing. Returning false lets other post-processors still handle the event.
     */
    KeyEventPostProcessor keyPostProcessor;

    private void initialise(AnnotatedPluginDocument[] documents, SequenceViewerType sequenceViewerType, SequenceViewer sequenceViewer, SequenceViewerCommonActionsProvider actionProvider) {
        keyPostProcessor = new KeyEventPostProcessor() {
            public boolean postProcessKeyEvent(KeyEvent evt) {
                if (manager != null && manager.canvas != null && manager.canvas.isShowing()) {
                    manager.keyHandler.handleKeyEvent(evt);
                }
                return false;
            }
        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(keyPostProcessor);
        // Resetting these flags makes the first setScrollBarsVisibility call apply the policies
        // instead of returning early on cached values.
        setMinimumSize(new Dimension(200, 145));
        removeAll();
        wasWrapping = false;
        doneSetScrollBarsVisibility = false;
        final boolean dedicated = dedicatedExtensionFactory != null;

        setLayout(new BorderLayout());

        // Row header: it paints only the LEFT region of the shared canvas. Its preferred height
        // follows the canvas so it scrolls in step with the main view.
        leftPanel = new JPanel() {
            public void paint(Graphics g) {
                manager.canvas.paint(g, getVisibleRect(), SequenceViewerPainter.PaintParameters.Region.LEFT);
            }

            @Override
            public Dimension getPreferredSize() {
                return new Dimension(manager.layout.getCanvasWidth(), manager.canvas.getPreferredSize().height);
            }
        };

        // Fills the lower-left and upper-right corners of the scroll pane with solid colours.
        JPanel lowerLeftCorner = new JPanel() {
            public void paint(Graphics g) {
                final Color phantom = SequenceColors.faintBlue;
                g.setColor(phantom);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };



        JPanel upperRightCorner = new JPanel() {
            public void paint(Graphics g) {
                final Color phantom = SequenceColors.faintBlueBackground;
                g.setColor(phantom);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };


        final JPanel nullPanel = new JPanel() {
            public void paint(Graphics g) {
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };

        // Column header: it paints the TOP region. Its width follows the canvas so horizontal
        // scrolling stays aligned.
        topPanel = new JPanel() {
            public void paint(Graphics g) {
                manager.canvas.paint(g, getVisibleRect(), SequenceViewerPainter.PaintParameters.Region.TOP);
            }

            @Override
            public Dimension getPreferredSize() {
                return new Dimension(manager.canvas.getPreferredSize().width, manager.layout.getCanvasHeight());
            }
        };

        topLeftPanel = new JPanel() {
            public void paint(Graphics g) {
                manager.canvas.paint(g, getVisibleRect(), SequenceViewerPainter.PaintParameters.Region.TOP_LEFT);
            }
        };

        long startTime = DebugLog.startTimer();
        // The manager is built with a reference to this panel. The header panels above read
        // manager.canvas and manager.layout only when they paint or size themselves, after this
        // assignment.
        manager = new SequenceViewerManager(this, sequenceViewer, documents, sequenceViewerType, actionProvider);
        if (!sequenceViewer.isFirstInstance) DebugLog.logIfSlow(startTime, manager.timeoutMillis, "new SequenceViewerManager()");


        // With no sequences only a label is shown. The scroll pane, the extensions, the license
        // listener and the ancestor listener are then never set up, although the key
        // post-processor is already registered.
        if (manager.getSequenceCount() < 1) {
            add(new GLabel("This document contains no sequences", false));
            GuiUtils.refreshLayout();
            return;
        }

        manager.controls.initialize();

        // Tracks the last size. Only a real change in width or height triggers
        // settingsChanged2(true, true) and a canvas repaint, and these wait for loading to finish
        // if sequences are still loading. Every call, same size included, clears
        // hasPaintedSinceBoundsChanged and asks for a paint of the visible area. Because both
        // sizes start at 0, the first layout, for example to 800x600, always counts as a change.
        scroll = new JScrollPane(manager.canvas) {
            private int previousWidth = 0;
            private int previousHeight = 0;

            public void setBounds(int x, int y, int width, int height) {
                super.setBounds(x, y, width, height);

                if (TestGeneious.isRunningTest()) {
                }

                int newWidth = scroll.getWidth();
                int newHeight = scroll.getHeight();
                boolean sizeChanged = !(newWidth == previousWidth && newHeight == previousHeight);

                if (sizeChanged) {
                    if (TestGeneious.isRunningTest()) {
                        Window windowForThisComponent = getWindowForComponent(this);
                        DebugLog.log("sizeChanged from "+previousWidth+"/"+previousHeight+" to "+newWidth+"/"+newHeight
                                + " rootPaneSize=" + getRootPane().getSize()
                                + " windowSize=" + ((windowForThisComponent != null) ? windowForThisComponent.getSize() : "noWindow"));
                    }
                    previousWidth = newWidth;
                    previousHeight = newHeight;

                    if (manager.sequenceLoader.isLoading()) {
                        manager.sequenceLoader.runWhenLoaded(settingsChangedWithResize);
                    } else {
                        manager.settingsChanged2(true, true);
                        manager.repaintCanvas();
                    }
                }
                hasPaintedSinceBoundsChanged = false;
                manager.paintVisible();
            }
        };

        scroll.setOpaque(true);

        scroll.setViewportBorder(null);

        manager.canvas.setScroll(scroll);

        // One listener serves both scroll bars. While loading, the update is queued on the loader.
        // If the manager's scroll handler reports a scroll in progress, the event is ignored
        // rather than applied.
        AdjustmentListener scrollListener = new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
                if (manager.sequenceLoader.isLoading()) {
                    manager.sequenceLoader.runWhenLoaded(scrollPositionChanged);
                } else if (!manager.scrollHandler.isScrollInProgress()) {
                    scrollPositionChanged();
                }
            }
        };

        scroll.getVerticalScrollBar().addAdjustmentListener(scrollListener);
        scroll.setRowHeaderView(leftPanel);
        scroll.setColumnHeaderView(topPanel);
        scroll.setCorner(ScrollPaneConstants.LOWER_LEFT_CORNER, lowerLeftCorner);
        scroll.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, topLeftPanel);
        scroll.setCorner(ScrollPaneConstants.UPPER_RIGHT_CORNER, upperRightCorner);
        scroll.getHorizontalScrollBar().addAdjustmentListener(scrollListener);
        // One arrow click or wheel unit moves the view 25 pixels in each direction.
        scroll.getHorizontalScrollBar().setUnitIncrement(25);
        scroll.getVerticalScrollBar().setUnitIncrement(25);
        DebugLog.logIfSlow(DebugLog.startTimer(), 50L, "Create SequenceViewerControls");

        // This needs the scroll pane and the initialised controls, because it reads the view
        // options and sets the policies on scroll.
        setScrollBarsVisibility();
        setOpaque(true);

        SequenceViewerExtensions.ExtensionPanel southPanelV;
        SequenceViewerExtensions.ExtensionPanel eastPanelH;

        // The horizontal split holds the overview column on the left and the AdjacentToControls
        // extensions on the right. The overview column has the repainter view at its top and the
        // vertical split below it. The vertical split holds the sub-viewer/main-view split on top
        // and the BelowSequenceViewer extensions underneath.
        JSplitPane splitPaneH = new GSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPaneH.setBorder(null);
        splitPaneH.setResizeWeight(0.5);
        splitPaneH.setContinuousLayout(true);
        {

            JPanel overviewPanelH = new JPanel(new BorderLayout());
            {
                overviewPanelH.add(manager.repainter.getView(), BorderLayout.NORTH);

                JSplitPane splitPaneV = new GSplitPane(JSplitPane.VERTICAL_SPLIT);
                splitPaneV.setBorder(null);
                splitPaneV.setResizeWeight(0.5);
                splitPaneV.setContinuousLayout(true);
                {
                    circularOverviewAndMainViewSplitPane = new GSplitPane(JSplitPane.HORIZONTAL_SPLIT);
                    circularOverviewAndMainViewSplitPane.setBorder(null);
                    circularOverviewAndMainViewSplitPane.setContinuousLayout(true);
                    {
                        circularOverviewAndMainViewSplitPane.setLeftComponent(subViewerPanel);
                        circularOverviewAndMainViewSplitPane.setRightComponent(scroll);

                        circularOverviewAndMainViewSplitPane.setDividerSize(0);

                        // a viewer that is itself a sub viewer never shows a nested sub viewer
                        boolean isSubViewer = parentManager != null;
                        if (isSubViewer) subViewerPanel.setVisible(false);

                        if (!isSubViewer) {
                            // The stored divider preference applies only to top-level viewers.
                            circularOverviewAndMainViewSplitPane.setPreferenceKey("SequenceViewer.circularOverviewSplitPane", 0.5, 0.1);
                        }

                        // manager is already set here, so this call builds the sub viewer instead
                        // of returning early.
                        updateSubViewer();
                    }
                    splitPaneV.setTopComponent(circularOverviewAndMainViewSplitPane);

                    southPanelV = manager.extensions.refreshComponents(SequenceViewerExtension.ComponentLocation.BelowSequenceViewer);
                    if (!dedicated) {
                        splitPaneV.setBottomComponent(southPanelV);
                    }

                    overviewPanelH.add(splitPaneV, BorderLayout.CENTER);
                }

                splitPaneH.setLeftComponent(overviewPanelH);
            }

            eastPanelH = manager.extensions.refreshComponents(SequenceViewerExtension.ComponentLocation.AdjacentToControls);
            splitPaneH.setRightComponent(eastPanelH);
        }

        // A dedicated viewer shows only the below-viewer extension panel. The horizontal split is
        // built but not added. Controls and status messages appear only in non-dedicated,
        // top-level viewers.
        JComponent center = dedicated ? southPanelV : splitPaneH;
        add(center, BorderLayout.CENTER);

        if (!dedicated && parentManager == null) {
            add(manager.controls.getPanel(), BorderLayout.EAST);
        }

        JComponent statusMessages = manager.statusMessages.getComponent();
        if (!dedicated && parentManager == null) {
            add(statusMessages, BorderLayout.SOUTH);
        }

        startTime = DebugLog.startTimer();
        manager.onDisplayed();
        DebugLog.logIfSlow(startTime, manager.timeoutMillis, "SequenceViewerManager.initialize");

        // The listener is registered only while the license type can still change. On a change it
        // asks the manager to refresh the display.
        if (!LicenseState.isLicenseTypeFixed()) {
            License.addWeakLicenseTypeChangeListener(licenseListener);
        }

        addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                // Each time the panel gains an ancestor, and after loading has finished, this
                // passes true when the top-level window is not the main frame.
                manager.sequenceLoader.runAfterLoad(() -> manager.actions.setInMainFrame(SequenceViewerPanel.this.getTopLevelAncestor() != GuiUtilities.getMainFrame()));
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {
            }

            @Override
            public void ancestorMoved(AncestorEvent event) {
            }
        });

        // The state manager is initialised before its state is read. A default SequenceViewerState
        // is created only when none was restored, and then the sub viewer is refreshed and
        // everything repainted.
        manager.stateManager.initialize();


        manager.controls.setExpanded(false);
        if (manager.stateManager.getState() == null) manager.stateManager.setState(new SequenceViewerState(manager));
        manager.subViewer.refresh();
        manager.repaintAll();

        manager.extensions.refreshComponents();

        // The splitter status is updated after the final extension refresh, so it reflects the
        // components those panels now hold.
        southPanelV.updateParentSplitterStatus();
        eastPanelH.updateParentSplitterStatus();

        // Schedules the first state notification with the same 2000 delay that scrolling uses.
        stateChanged(2000);
        DebugLog.debug("Created " + manager.toDebugString());
    }

    /**
     * Returns early while the manager or sub viewer does not exist yet. The sub viewer's own panel
     * is embedded only when a sub viewer exists and the option is on; otherwise the holder is
     * hidden. validate applies the change to the layout.
     */
    public void updateSubViewer() {
        if (manager == null || manager.subViewer == null) return;

        subViewerPanel.removeAll();
        if (manager.subViewer.getSequenceViewer() != null && (Boolean) manager.controls.viewOptions.subViewerOption.getValue()) {
            SequenceViewerPanel subViewerPanel2 = manager.subViewer.getSequenceViewer().getManager().panel;
            subViewerPanel.add(subViewerPanel2, BorderLayout.CENTER);
            subViewerPanel.setVisible(true);
        } else {
            subViewerPanel.setVisible(false);
        }
        this.validate();
    }

    /**
     * Swaps in a white placeholder without changing visibility and without validating, so the
     * caller must trigger the layout.
     */
    public void replaceSubViewerWithEmptyPanel() {
        if (manager == null || manager.subViewer == null) return;

        subViewerPanel.removeAll();
        JPanel nullPanel = new JPanel();
        nullPanel.setBackground(Color.WHITE);
        subViewerPanel.add(nullPanel, BorderLayout.CENTER);
    }

    /**
     * Walks up the parent chain recursively and returns null for a component that has no window
     * ancestor.
     */
    public static Window getWindowForComponent(Component parentComponent) {
        if (parentComponent == null) return null;
        if (parentComponent instanceof Window) return (Window)parentComponent;
        return getWindowForComponent(parentComponent.getParent());
    }

    /**
     * A reusable callback for resize handling that was deferred until loading finished.
     */
    private Runnable settingsChangedWithResize = new Runnable() {
        public void run() {
            manager.settingsChanged2(true, true);
        }
    };

    private Runnable scrollPositionChanged = new Runnable() {
        public void run() {
            scrollPositionChanged();
        }
    };

    /**
     * When zoom is locked the manager's scroll position is not updated, but the scroll is still
     * recorded and a delayed state change is still scheduled.
     */
    public void scrollPositionChanged() {
        if (!manager.zoom.isZoomLocked()) manager.updateScrollPosition();
        manager.stateManager.recordScroll();

        stateChanged(2000);
        manager.resetRepaintFlag();
    }

    private boolean wasWrapping;
    private boolean doneSetScrollBarsVisibility;
    private boolean wasFlat;

    public void setScrollBarsVisibility() {
        setScrollBarsVisibility(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    }


    private int verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED;

    private SequenceViewerManager manager;


    public Dimension getViewSize() {
        return scroll.getBounds().getSize();
    }

    /**
     * Returns early when the wrap setting, the flat state and the requested vertical policy all
     * match the last applied values. The horizontal policy is chosen in this order. Wrapping gives
     * NEVER. A sub viewer, one with a parent manager, gives NEVER. A non-flat view gives ALWAYS,
     * and a flat view gives AS_NEEDED. For example, with wrapping off, a top-level viewer and
     * compact statistics, isFlat is false and the horizontal bar is always shown.
     */
    public void setScrollBarsVisibility(int newVerticalScrollBarPolicy) {

        boolean isFlat = !manager.controls.viewOptions.isFlatDisabled() && !manager.viewerStatistics.compact;
        if (doneSetScrollBarsVisibility &&
                wasWrapping == manager.controls.viewOptions.wrapOption.get().booleanValue() &&
                wasFlat == isFlat &&
                newVerticalScrollBarPolicy == verticalScrollBarPolicy) return;

        verticalScrollBarPolicy = newVerticalScrollBarPolicy;
        doneSetScrollBarsVisibility = true;
        wasWrapping = manager.controls.viewOptions.wrapOption.get().booleanValue();
        wasFlat = isFlat;

        if (manager.controls.viewOptions.wrapOption.get().booleanValue()) {
            scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scroll.setVerticalScrollBarPolicy(verticalScrollBarPolicy);
        } else {
            if (manager.hasParentManager()) {
                scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            } else if (!isFlat) {
                scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
            } else {
                scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            }
            scroll.setVerticalScrollBarPolicy(verticalScrollBarPolicy);
        }

        // The viewport and both headers use the same simple scroll mode, which repaints the whole
        // visible area on each scroll instead of copying pixels.
        int mode = JViewport.SIMPLE_SCROLL_MODE;

        scroll.getViewport().setScrollMode(mode);
        scroll.getRowHeader().setScrollMode(mode);
        scroll.getColumnHeader().setScrollMode(mode);


        int height = manager.layout.getCanvasHeight();

        scroll.validate();
        manager.onScrollEnd();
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

    /**
     * While this is above zero, stateChanged ignores every request.
     */
    private int settingState = 0;

    /**
     * Set when a zero-delay request is waiting, and cleared when stateChangedNow runs.
     */
    private boolean immediatePending = false;

    /**
     * Becomes true when a request arrives while the state manager has no change pending, and is
     * cleared after a notification has been sent. Within one burst of changes, only the first
     * notification passes true.
     */
    private boolean notifyOutgoingMessageHandlerAboutNextChange = true;

    /**
     * Skips all work once the manager is disposed. While zoom is enabled it repaints but sends no
     * notification, and the outgoing flag is kept for the next run.
     */
    private Runnable stateChangedNow = new Runnable() {
        public void run() {
            if (manager.isDisposed()) return;

            immediatePending = false;
            manager.repaintAll();

            if (manager.zoom.isZoomEnabled()) {
                return;
            }

            manager.stateManager.notifyChanged(notifyOutgoingMessageHandlerAboutNextChange);
            notifyOutgoingMessageHandlerAboutNextChange = false;
        }
    };

    public void stateChanged() {
        stateChanged(0);
    }

    /**
     * Example: stateChanged(2000) followed by stateChanged() sets immediatePending, so the run is
     * rescheduled with delay 0. A further stateChanged(2000) before that run is also forced to 0,
     * so an immediate update is never postponed.
     */
    private void stateChanged(int delay) {
        if (settingState > 0) return;

        if (delay == 0) immediatePending = true;

        // once an immediate update is pending, later requests must not postpone it
        if (immediatePending) {
            delay = 0;
        }

        if (!manager.stateManager.isChangePending()) notifyOutgoingMessageHandlerAboutNextChange = true;

        manager.backgroundRunner.scheduleRun(stateChangedNow, delay, true);
    }

    SimpleListener licenseListener = new SimpleListener() {
        public void objectChanged() {
            manager.refreshDisplay();
        }
    };
    /**
     * Cleared on every setBounds of the scroll pane, and set again through
     * setHasPaintedSinceBoundsChanged.
     */
    private boolean hasPaintedSinceBoundsChanged = false;

    public boolean isInitialized() {
        return initialized;
    }

    public boolean hasPaintedSinceBoundsChanged() {
        return hasPaintedSinceBoundsChanged;
    }

    public void setHasPaintedSinceBoundsChanged(boolean hasPaintedSinceBoundsChanged) {
        this.hasPaintedSinceBoundsChanged = hasPaintedSinceBoundsChanged;
    }

    public SequenceViewerManager getParentManager() {
        return parentManager;
    }
}
