/*
 * Builds the Swing view of a sequence viewer. A scroll pane shows the controller's canvas, with
 * left, top and top-left header panels that each ask the canvas to paint its own region. A
 * controls panel sits on the east and a status label on the south. The constructor creates a
 * SequenceViewerController, which holds most of the state; the panels and listeners all reach it
 * through the manager field. Scroll-bar moves and explicit calls go into stateChanged, which
 * batches them through CallSoon into one Runnable that prepares a repaint and processes the state
 * notifier. The noLongerViewedListener releases controller resources and the key post-processor
 * and license listener once the view is closed for good.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.components.FlashableLabel;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.sequenceviewer.rendering.ColorPalette;
import com.nordedex.plugins.sequenceviewer.rendering.RegionPainter;
import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.StringDimensionUtilities;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.virion.jam.util.SimpleListener;

/**
 * GUI part of the sequence viewer, containing the left component, top component, sequence panel, and scroll bars
 *
 */
@SuppressWarnings("unchecked")
final public class SequenceViewerPanel extends JPanel {
    /**
     * Last text given to setFPS; while the FPS monitor is enabled, it replaces any status message.
     */
    private String fps;
    private JPanel leftPanel;
    private JPanel topPanel;
    private JPanel topLeftPanel;
    SequenceCanvas canvas;
    /**
     * Kept so that the same instance can be removed from the global focus manager on final
     * disposal.
     */
    private KeyEventPostProcessor keyPostProcessor;
    /**
     * Set only after initialise returns; until then the one-argument setStatus does nothing.
     */
    private boolean initialized = false;
    /**
     * These flags hold the inputs of the last setScrollBarsVisibility run, so that an unchanged
     * call can return early.
     */
    private boolean wasWrapping;
    private boolean wasAnnotations;
    private boolean doneSetScrollBarsVisibility;
    private boolean wasNamesOrTree;
    private boolean wasFlat;

    /**
     * Builds a new list on each call.
     */
    public List<JComponent> getCanvasComponents() {
        List l = new ArrayList();
        l.add(leftPanel);
        l.add(canvas);
        l.add(topPanel);
        l.add(topLeftPanel);
        return l;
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
     * initialized stays false during initialise, so status requests made while building the panel
     * are skipped.
     */
    public SequenceViewerPanel(AnnotatedPluginDocument[] docs, SequenceViewerType manager, SequenceViewer sv) {
        initialise(docs, manager, sv);

        setOpaque(true);

        initialized = true;
    }

    /**
     *
     * @return The controller of the sequence viewer
     */
    public SequenceViewerController getCanvas() {
        return manager;
    }

    public SequenceViewerController getManager() {
        return manager;
    }

    /**
     * Registers key handling, then creates the header panels, controller, scroll pane, controls
     * and status bar. If the controller reports no sequences, only a message label is added and
     * the scroll pane and status label are never created.
     */
    @SuppressWarnings("NullableProblems")
    private void initialise(AnnotatedPluginDocument[] docs, SequenceViewerType manager, final SequenceViewer sequenceViewer) {
        // Registered on the global focus manager, so this sees key events from every component. It
        // forwards them only while the canvas is showing, and returns false so the event is not
        // marked as consumed.
        keyPostProcessor = new KeyEventPostProcessor() {
            public boolean postProcessKeyEvent(KeyEvent evt) {
                if (SequenceViewerPanel.this.manager != null &&
                        SequenceViewerPanel.this.manager.canvas != null &&
                        SequenceViewerPanel.this.manager.canvas.isShowing()) {
                    SequenceViewerPanel.this.manager.keyHandler.handleKeyEvent(evt);
                }
                return false;
            }
        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(keyPostProcessor);

        setMinimumSize(new Dimension(200, 145));

        // Resetting these flags forces the first setScrollBarsVisibility call to apply its
        // settings.
        removeAll();
        wasWrapping = false;
        doneSetScrollBarsVisibility = false;
        setLayout(new BorderLayout());

        // The header panels read manager only when painted or sized, so they can exist before the
        // controller is assigned below. They must not be painted before then. The left panel's
        // height follows the canvas so the row header scrolls in step with it.
        leftPanel = new JPanel() {
            @Override
            public void paint(Graphics graphics) {
                SequenceViewerPanel.this.manager.canvas.paint(graphics, getVisibleRect(), RegionPainter.RenderPass.Region.LEFT);
            }

            @Override
            public Dimension getPreferredSize() {
                return new Dimension(SequenceViewerPanel.this.manager.headerMetrics.getPreferredWidth(),
                        SequenceViewerPanel.this.manager.canvas.getPreferredSize().height);
            }
        };

        JPanel lowerLeftCorner = new JPanel() {
            @Override
            public void paint(Graphics graphics) {
                graphics.setColor(ColorPalette.lowerLeftCornerColor);
                graphics.fillRect(0, 0, getWidth(), getHeight());
            }
        };

        JPanel upperRightCorner = new JPanel() {
            @Override
            public void paint(Graphics graphics) {
                graphics.setColor(ColorPalette.upperRightCornerColor);
                graphics.fillRect(0, 0, getWidth(), getHeight());
            }
        };

        JPanel lowerRightCorner = new JPanel() {
            @Override
            public void paint(Graphics graphics) {
                graphics.setColor(Color.WHITE);
                graphics.fillRect(0, 0, getWidth(), getHeight());
            }
        };

        // The width follows the canvas so the column header lines up when scrolling horizontally;
        // the height comes from the header metrics.
        topPanel = new JPanel() {
            @Override
            public void paint(Graphics graphics) {
                SequenceViewerPanel.this.manager.canvas.paint(graphics, getVisibleRect(), RegionPainter.RenderPass.Region.TOP);
            }

            @Override
            public Dimension getPreferredSize() {
                return new Dimension(SequenceViewerPanel.this.manager.canvas.getPreferredSize().width,
                        SequenceViewerPanel.this.manager.headerMetrics.getPreferredHeight());
            }
        };

        topLeftPanel = new JPanel() {
            @Override
            public void paint(Graphics graphics) {
                SequenceViewerPanel.this.manager.canvas.paint(graphics, getVisibleRect(), RegionPainter.RenderPass.Region.TOP_LEFT);
            }
        };

        // The parameter named manager is the SequenceViewerType. The field of the same name
        // receives the new controller, which every panel and listener here uses.
        this.manager = new SequenceViewerController(this, sequenceViewer, docs, manager);

        // With zero sequences the panel shows only this label and returns. The constructor still
        // sets initialized to true.
        if (this.manager.getSequenceCount() < 1) {
            add(new GLabel("This document contains no sequences", false));
            GuiUtils.clearBusy();
            return;
        }

        this.manager.controls.completeInitialization();
        // setBounds notifies the canvas on every call, but refreshes settings and repaints only
        // when the size differs from the last stored one. Because w and h start at 0, the first
        // real layout, say 800x600, triggers a refresh; a later setBounds with the same 800x600
        // only calls sizeChanged.
        this.scroll = new JScrollPane(this.manager.canvas) {
            private int w = 0;
            private int h = 0;

            @Override
            public void setBounds(int x, int y, int w, int h) {
                super.setBounds(x, y, w, h);
                if (TestGeneious.isRunningTest()) {
                    ;
                }
                int W = SequenceViewerPanel.this.scroll.getWidth();
                int H = SequenceViewerPanel.this.scroll.getHeight();

                SequenceViewerPanel.this.manager.canvas.sizeChanged();

                if (W != this.w || H != this.h) {
                    if (TestGeneious.isRunningTest()) Logs.temp("sizeChanged");
                    this.w = W;
                    this.h = H;

                    SequenceViewerPanel.this.manager.refreshSettings(true);
                    SequenceViewerPanel.this.manager.repaintAll();
                }
            }
        };

        this.scroll.setOpaque(true);

        this.manager.canvas.setScroll(this.scroll);

        // Shared by both scroll bars. It skips recomputing visible locations while the scroller is
        // animating, then schedules a notifier update and a state change delayed by up to 2000 ms.
        AdjustmentListener adjustmentListener = new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                if (!SequenceViewerPanel.this.manager.scroller.isScrolling())
                    SequenceViewerPanel.this.manager.updateVisibleLocations();
                SequenceViewerPanel.this.manager.stateNotifier.schedule();
                SequenceViewerPanel.this.stateChanged(2000);
                SequenceViewerPanel.this.manager.clearRepaintPending();
            }
        };

        this.scroll.getVerticalScrollBar().addAdjustmentListener(adjustmentListener);

        this.scroll.setRowHeaderView(leftPanel);
        this.scroll.setColumnHeaderView(topPanel);

        // These strings equal the ScrollPaneConstants corner keys. The upper-left corner is the
        // topLeftPanel, so it paints the canvas's TOP_LEFT region.
        this.scroll.setCorner("LOWER_LEFT_CORNER", lowerLeftCorner);
        this.scroll.setCorner("UPPER_LEFT_CORNER", topLeftPanel);
        this.scroll.setCorner("UPPER_RIGHT_CORNER", upperRightCorner);

        this.scroll.getHorizontalScrollBar().addAdjustmentListener(adjustmentListener);

        this.scroll.getHorizontalScrollBar().setUnitIncrement(25);
        this.scroll.getVerticalScrollBar().setUnitIncrement(25);

        Logs.duration(Logs.start(), 50, "Create SequenceViewerControls");

        // doneSetScrollBarsVisibility is still false here, so this first call always configures
        // the scroll bars and scroll modes.
        this.setScrollBarsVisibility(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

        this.setOpaque(true);

        this.add(this.scroll, BorderLayout.CENTER);
        this.add(this.manager.controls.getPanel(), BorderLayout.EAST);

        // A zero minimum width keeps a long status text from forcing the panel wider, while the
        // label's own minimum height is kept.
        statusLabel = new FlashableLabel();
        statusLabel.setSmall(true);
        statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
        statusLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                // Only a ctrl-click reaches the FPS monitor, which toggles the FPS display.
                if ((evt.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0)
                    SequenceViewerPanel.this.manager.fpsMonitor.handleClick(evt);
            }
        });
        setStatus("");
        Dimension d = statusLabel.getMinimumSize();
        statusLabel.setMinimumSize(new Dimension(0, d.height));

        this.add(statusLabel, BorderLayout.SOUTH);

        Logs.start();

        this.manager.initialize();

		// Registered only outside an applet; disposal removes it under the same condition.
		if (!Program.isRunningFromAnApplet()) {
			License.addLicenseTypeChangeListener(licenseListener);
		}

        this.addAncestorListener(new AncestorListener() {
            public void ancestorAdded(AncestorEvent evt) {
                // Marks the viewer as top-level whenever its window is not the main frame.
                SequenceViewerPanel.this.manager.frameState.setTopLevel(getTopLevelAncestor() != GuiUtilities.getMainFrame());
            }

            public void ancestorRemoved(AncestorEvent evt) {
            }

            public void ancestorMoved(AncestorEvent evt) {
            }
        });

        // The notifier is started before preferences are restored, so state changes raised while
        // restoring can be processed. A state change is then scheduled for the restored state.
        this.manager.stateNotifier.start();
        this.manager.controls.restoreSequenceViewerStateFromPreferences();
        stateChanged(2000);
    }

    public void setScrollBarsVisibility() {
        setScrollBarsVisibility(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    }


    /**
     * Returns the size of the whole scroll pane, which includes its headers and scroll bars.
     */
    public Dimension getViewSize() {
        return this.scroll.getBounds().getSize();
    }

    /**
     * Last vertical policy applied; it is part of the early-return check below.
     */
    private int verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED;

    /**
     * Returns early when wrap, shown annotations, names or tree, flat and the policy all match the
     * last run. When wrapping there is no horizontal bar and blit scrolling is kept. Otherwise the
     * horizontal bar is always shown unless flat, and any of annotations, names or tree, or not
     * flat switch to simple scroll mode. For example, with wrap off and annotations shown,
     * SIMPLE_SCROLL_MODE is used.
     */
    public void setScrollBarsVisibility(int verticalScrollBarPolicy) {
        final boolean namesOrTree = this.manager.names.hasNamesOrTree() || this.manager.tree.hasTree();
        final boolean annotationsShown = this.manager.controls.annotations.showAnnotations.getValue() && this.manager.annotations.hasAnnotations();
        final boolean flat = !this.manager.controls.layout.isShowCircular() && !this.manager.topology.linear;

        if (doneSetScrollBarsVisibility &&
                wasWrapping == this.manager.controls.layout.wrap.getValue() &&
                wasAnnotations == annotationsShown &&
                wasNamesOrTree == namesOrTree &&
                wasFlat == flat &&
                verticalScrollBarPolicy == this.verticalScrollBarPolicy) return;

        this.verticalScrollBarPolicy = verticalScrollBarPolicy;

        doneSetScrollBarsVisibility = true;
        wasWrapping = this.manager.controls.layout.wrap.getValue();
        wasNamesOrTree = namesOrTree;
        wasAnnotations = annotationsShown;
        wasFlat = flat;

        int scrollMode = JViewport.BLIT_SCROLL_MODE;
        if (this.manager.controls.layout.wrap.getValue()) {
            this.scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            this.scroll.setVerticalScrollBarPolicy(verticalScrollBarPolicy);
        }
        else {
            if (!flat)
                this.scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
            else
                this.scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            this.scroll.setVerticalScrollBarPolicy(verticalScrollBarPolicy);

            if (annotationsShown || namesOrTree || !flat)
                scrollMode = JViewport.SIMPLE_SCROLL_MODE;
        }

        // The same mode goes to the content viewport and both header viewports so that all three
        // scroll the same way.
        this.scroll.getViewport().setScrollMode(scrollMode);
        this.scroll.getRowHeader().setScrollMode(scrollMode);
        this.scroll.getColumnHeader().setScrollMode(scrollMode);

        // validate applies the new policies before the controller refreshes its view.
        this.scroll.validate();

        this.manager.refreshView();
    }

    public void paint(Graphics graphics) {
        super.paint(graphics);
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Uses no busy indicator, and is ignored until the constructor has finished.
     */
    public void setStatus(String status) {
        if (initialized) {
            setStatus(status, false);
        }
    }

    /**
     * Posts to the event dispatch thread, which the two-argument setStatus asserts it is running
     * on.
     */
    public void setStatusLater(final String status, final boolean showBusyIndicator) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setStatus(status, showBusyIndicator);
            }
        });
    }

    private String defaultStatusMessage = ComponentUtil.DEFAULT_STATUS_MESSAGE;
    private SequenceViewerController manager;

    public void setDefaultStatusMessage(String s) {
        defaultStatusMessage = s;
    }

    /**
     * While FPS is enabled, the fps text, or a hint when it is null, replaces the message and
     * flashing is turned off. A message without the indicator does not replace a flashing label:
     * setStatus("Done", false) during flashing leaves the text unchanged. An empty string becomes
     * the default message. That check comes after the flashing check, so setStatus("") does not
     * stop a flash.
     */
    public void setStatus(String status, boolean showBusyIndicator) {
        Utils.assertIsDispatchThread();
        if (manager.fpsMonitor.isFpsEnabled()) {
            status = fps;
            if (status == null)
                status = "Enabling FPS (ctrl-click on status bar to disable again)";

            showBusyIndicator = false;
        }

        if (!showBusyIndicator && statusLabel.isFlashing())
            return;

        if (status.equals("")) {
            status = defaultStatusMessage;
            showBusyIndicator = false;
        }

        if (statusLabel != null) {
            statusLabel.setText(status);
            if (showBusyIndicator)
                statusLabel.startFlashing(3);
            else
                statusLabel.stopFlashing();
        }
    }

    public void stopFlashingStatus() {
        statusLabel.stopFlashing();
    }

    /**
     * The empty status makes setStatus show the new fps text when FPS is enabled, or the default
     * message otherwise.
     */
    public void setFPS(String fps) {
        this.fps = fps;
        setStatus("");
    }

    public JScrollPane getScroll() {
        return this.scroll;
    }

    private JScrollPane scroll;
    private FlashableLabel statusLabel;
    /**
     * While positive, stateChanged ignores every request.
     */
    private int settingState = 0;
    /**
     * Set by a zero-delay request; it forces later requests to zero delay until stateChangedNow
     * runs and clears it.
     */
    private boolean immediatePending = false;
    /**
     * True when the next processed change should be reported to the outgoing message handler. It
     * is set when the notifier has nothing pending and cleared after each run.
     */
    private boolean notifyOutgoingMessageHandlerAboutNextChange = true;

    /**
     * Does nothing once the controller is disposed; otherwise prepares the repaint before
     * processing the notifier.
     */
    private Runnable stateChangedNow = new Runnable() {
        public void run() {
            if (manager.isDisposed()) return;
            immediatePending = false;

            manager.prepareRepaint();

            manager.stateNotifier.process(notifyOutgoingMessageHandlerAboutNextChange);
            notifyOutgoingMessageHandlerAboutNextChange = false;
        }
    };

    public void stateChanged() {
        stateChanged(0);
    }

    /**
     * maxDelayAllowed is in milliseconds. Once an immediate request is pending, later ones are
     * raised to it: stateChanged(0) followed by stateChanged(2000) before the run still uses 0.
     * The first change after the notifier goes idle sets the notify flag.
     */
    private void stateChanged(int maxDelayAllowed) {
        if (settingState > 0)
            return;

        if (maxDelayAllowed == 0) {
            immediatePending = true;
        }

        if (immediatePending) {
            maxDelayAllowed = 0;
        }

        if (!manager.stateNotifier.isPending()) {
            notifyOutgoingMessageHandlerAboutNextChange = true;
        }

        CallSoon.add(stateChangedNow, maxDelayAllowed, true);
    }

    /**
     * The worker, annotations and a non-notifying notifier pass are handled on every call. Only
     * when the view will not be reviewed are the edit state, controls, resources, cache, buffers,
     * highlights and listeners released, the controller disposed, and both global registrations
     * removed. Actions are reactivated in both cases, after disposal too.
     */
    NoLongerViewedListener noLongerViewedListener = new NoLongerViewedListener() {
        public void noLongerViewed(boolean willReview) {
            Utils.assertIsDispatchThread();
            assert !SequenceViewerPanel.this.manager.isDisposed() : "noLongerViewer(false) has already been called";

            SequenceViewerPanel.this.manager.worker.stop();
            SequenceViewerPanel.this.manager.annotations.reset();

            SequenceViewerPanel.this.manager.stateNotifier.process(false);
            if (!willReview) {
                SequenceViewerPanel.this.manager.editState.reset(true);
				if (!Program.isRunningFromAnApplet()) {
					License.removeLicenseTypeChangeListener(licenseListener);
				}
                SequenceViewerPanel.this.manager.controls.dispose();
                SequenceViewerPanel.this.manager.resources.dispose();
                SequenceViewerPanel.this.manager.cache.clear(false);
                SequenceViewerPanel.this.manager.renderBuffer.release();
                SequenceViewerPanel.this.manager.actions.deactivate();
                SequenceViewerPanel.this.manager.highlights.clear();
                SequenceViewerPanel.this.manager.listeners.clearAll();
                SequenceViewerPanel.this.manager.dispose();
                StringDimensionUtilities.clearTextWidthCache();
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventPostProcessor(keyPostProcessor);
            }
            SequenceViewerPanel.this.manager.actions.activate();
        }
    };
    /**
     * Forwards license-type changes to the controller; removed on final disposal.
     */
    private SimpleListener licenseListener = new SimpleListener() {
        public void objectChanged() {
            SequenceViewerPanel.this.manager.licenseChanged();
        }
    };

    /**
     * Also true when the documents held no sequences and only the message label was built.
     */
    public boolean isInitialized() {
        return initialized;
    }
}
