/*
 * Builds the Swing component that hosts the sequence canvas: a scroll pane in the centre, viewer
 * controls on the east and a status label on the south. The scroll pane's row header, column
 * header and top-left corner are panels that ask manager.sequenceCanvas to paint its LEFT, TOP or
 * TOP_LEFT region for their visible rectangle. Because they sit in the scroll pane's headers,
 * these panels stay aligned with the canvas as it scrolls. Scroll events and state changes funnel
 * into stateChanged, which schedules a view refresh through CallSoon; an immediate request
 * overrides delayed ones. A global key post-processor and a license listener are registered during
 * setup and removed by noLongerViewedListener when the viewer is hidden without closing.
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
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerControls;
import com.nordedex.plugins.sequenceviewer.rendering.RenderTarget.RenderContext;
import com.nordedex.plugins.sequenceviewer.rendering.SelectionColors;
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

import org.virion.jam.util.SimpleListener;

public final class SequenceViewerPanel extends JPanel {
    /**
     * Latest frame-rate text from setFPS. While the FPS toggle is enabled it replaces every status
     * message; it stays null until setFPS is first called.
     */
    private String fps;
    private JPanel leftPanel;
    private JPanel topPanel;
    private JPanel topLeftPanel;

    /**
     * Builds a new list on each call, in a fixed order: left header, canvas, top header, top-left
     * corner.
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

    SequenceCanvas canvas;
    private KeyEventPostProcessor keyPostProcessor;

    /**
     * initialized is set only after initialise returns, so the one-argument setStatus calls made
     * during setup are ignored.
     */
    public SequenceViewerPanel(AnnotatedPluginDocument[] sequence, SequenceViewerType type, SequenceViewer viewer) {
        initialise(sequence, type, viewer);
        setOpaque(true);
        initialized = true;
    }


    /**
     * Returns the same object as getManager.
     */
    public SequenceViewer2 getCanvas() {
        return manager;
    }

    public SequenceViewer2 getManager() {
        return manager;
    }    

    public SequenceViewerControls controls;

    private void initialise(AnnotatedPluginDocument[] sequence, SequenceViewerType type, SequenceViewer viewer) {
        // Runs after key events anywhere in the application, but updates the modifier state only
        // while the canvas is on screen. Returning false lets other post-processors still see the
        // event.
        keyPostProcessor = new KeyEventPostProcessor() {
            public boolean postProcessKeyEvent(KeyEvent e) {
                if(manager.sequenceCanvas.isShowing()) {
                    manager.keyListener.updateModifiers(e);
                }
                return false;
            }
        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(keyPostProcessor);
        setMinimumSize(new Dimension(200, 145));
        removeAll();

        // Clearing these flags guarantees that the first setScrollBarsVisibility call applies its
        // policies instead of returning early.
        wasWrapping = false;
        doneSetScrollBarsVisibility = false;

        setLayout(new BorderLayout());

        // These anonymous panels read manager only when painted or sized, which happens after the
        // manager is created below. The row header takes its height from the canvas so it matches
        // the scrolled content.
        leftPanel = new JPanel() {
            @Override
            public void paint(Graphics g) {
                manager.sequenceCanvas.paint(g, getVisibleRect(), RenderContext.Region.LEFT);
            }

            @Override
            public Dimension getPreferredSize() {
                return new Dimension(manager.layoutMetrics.getLeftWidth(), manager.sequenceCanvas.getPreferredSize().height);

            }
        };
        JPanel lowerLetPanel = new JPanel() {
            @Override
            public void paint(Graphics g) {
                g.setColor(SelectionColors.lowerLeftCornerColor);
                g.fillRect(0,0, getWidth(), getHeight());
            }
        };

        JPanel rightPanel = new JPanel() {
            @Override
            public void paint(Graphics g) {
                g.setColor(SelectionColors.upperRightCornerColor);
                g.fillRect(0,0, getWidth(), getHeight());
            }
        };

        JPanel bottomPanel = new JPanel() {
            @Override
            public void paint(Graphics g) {
                g.setColor(Color.WHITE);
                g.fillRect(0,0, getWidth(), getHeight());
            }
        };



        // The column header takes its width from the canvas so it tracks horizontal scrolling, and
        // its height from layoutMetrics.
        topPanel = new JPanel() {
            @Override
            public void paint(Graphics g) {
                manager.sequenceCanvas.paint(g, getVisibleRect(), RenderContext.Region.TOP);
            }

            @Override
            public Dimension getPreferredSize() {
                return new Dimension(manager.sequenceCanvas.getPreferredSize().width, manager.layoutMetrics.getTopHeight());
            }
        };
        topLeftPanel = new JPanel() {
            @Override
            public void paint(Graphics g) {
                manager.sequenceCanvas.paint(g, getVisibleRect(), RenderContext.Region.TOP_LEFT);
            }
        };

        // Must exist before the scroll pane, the controls and the status handling below, all of
        // which dereference manager.
        manager = new SequenceViewer2(this, viewer, sequence, type);

        // With no sequences the panel shows only a label and returns early, leaving scroll,
        // controls and statusLabel null.
        if(manager.getSequenceCount() < 1) {
            add(new GLabel("This document contains no sequences", false));
            GuiUtils.clearBusy();
            return;
        }

        // setBounds runs on every layout pass. The canvas compares its size with the saved one, so
        // updateLayout and afterResize run only on a real size change. The new size is saved first
        // so the next comparison uses it.
        scroll = new JScrollPane(manager.sequenceCanvas) {
            @Override
            public void setBounds(int x, int y, int width, int height) {
                super.setBounds(x, y, width, height);

                if(TestGeneious.isRunningTest()) {
                }
                if (manager.sequenceCanvas.sizeChanged()) {
                    if(TestGeneious.isRunningTest()) {
                        Logs.temp("sizeChanged");
                    }
                    manager.sequenceCanvas.saveSize();
                    manager.updateLayout(true);
                    manager.afterResize();
                }
            }
        };
        scroll.setOpaque(true);

        manager.sequenceCanvas.setScroll(scroll);

        // Shared by both scroll bars. Each scroll notifies the manager, refreshes the view updater
        // and schedules a state change with delay 2000, which becomes immediate if one is already
        // pending.
        AdjustmentListener adjustmentListener = new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                manager.onScroll();
                manager.viewUpdater.refresh();
                stateChanged(2000);
            }
        };
        scroll.getVerticalScrollBar().addAdjustmentListener(adjustmentListener);
        // As row and column headers, the side and top panels follow the viewport's vertical and
        // horizontal scrolling respectively.
        scroll.setRowHeaderView(leftPanel);
        scroll.setColumnHeaderView(topPanel);
        scroll.setCorner(JScrollPane.LOWER_LEFT_CORNER, lowerLetPanel);
        scroll.setCorner(JScrollPane.UPPER_LEFT_CORNER, topLeftPanel);
        scroll.setCorner(JScrollPane.UPPER_RIGHT_CORNER, rightPanel);
        scroll.getHorizontalScrollBar().addAdjustmentListener(adjustmentListener);
        // Each scroll-bar arrow step moves 25 pixels in either direction.
        scroll.getHorizontalScrollBar().setUnitIncrement(25);
        scroll.getVerticalScrollBar().setUnitIncrement(25);

        controls = new SequenceViewerControls(manager);

        setScrollBarsVisibility(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);


        setOpaque(true);
        add(scroll, BorderLayout.CENTER);
        add(controls, BorderLayout.EAST);




        // The status label is created only after the early return, so setStatus can dereference it
        // once initialized is set.
        statusLabel = new FlashableLabel();
        statusLabel.setSmall(true);

        statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
        statusLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a click with Ctrl held, read from the extended modifiers, toggles the FPS
                // display.
                if((e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0) {
                    manager.fpsToggle.toggle(e);
                }
            }
        });


        setStatus("");


        // A zero minimum width stops long status text from raising the panel's minimum width under
        // BorderLayout, while the label keeps its natural height.
        Dimension statusSize = statusLabel.getMinimumSize();
        statusLabel.setMinimumSize(new Dimension(0, statusSize.height));

        add(statusLabel, BorderLayout.SOUTH);


        manager.finishInit();


        // The license listener is registered only outside an applet; its removal in
        // noLongerViewedListener uses the same check.
        if(!Program.isRunningFromAnApplet()) {
            License.addLicenseTypeChangeListener(licenseListener);
        }
        manager.viewUpdater.start();

        controls.generalControls.initialize();
        // Schedules the first view refresh, which stateChanged can make immediate if an immediate
        // request is already pending.
        stateChanged(2000);
    }

    /**
     * Resets the vertical policy to as-needed while re-checking the other inputs.
     */
    public void setScrollBarsVisibility() {
        setScrollBarsVisibility(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    }

    /**
     * Returns the bounds of the whole scroll pane, headers and scroll bars included, not just the
     * viewport.
     */
    public Dimension getViewSize() {
        return scroll.getBounds().getSize();
    }

    /**
     * The last vertical policy that was applied; it is one of the inputs compared in the skip
     * check.
     */
    private int verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED;

    /**
     * Returns early when wrapping, annotations, names-or-tree, flatness and the vertical policy
     * all match the last applied call. For example, not wrapping, flat and with annotations shown
     * gives a horizontal bar as needed and SIMPLE_SCROLL_MODE. Wrapping always gives no horizontal
     * bar and BLIT_SCROLL_MODE.
     */
    public void setScrollBarsVisibility(int verticalScrollBarPolicy) {
        boolean namesOrTree = manager.namesLayout.isShowingNames() || manager.treeLayout.isShowingTree();
        boolean annotations = manager.settings.showAnnotations && manager.annotationState.isActive();
        boolean flat = !manager.settings.isGrouped() && !manager.settings.compact;

        if(doneSetScrollBarsVisibility && wasWrapping == manager.settings.isWrapping() && wasAnnotations == annotations
                && wasNamesOrTree == namesOrTree && wasFlat == flat && verticalScrollBarPolicy == this.verticalScrollBarPolicy) {
            return;
        }
        this.verticalScrollBarPolicy = verticalScrollBarPolicy;
        doneSetScrollBarsVisibility = true;
        wasWrapping = manager.settings.isWrapping();
        wasNamesOrTree = namesOrTree;
        wasAnnotations = annotations;
        wasFlat = flat;

        int scrollMode;
        if(manager.settings.isWrapping()) {
            scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            scroll.setVerticalScrollBarPolicy(verticalScrollBarPolicy);
            scrollMode = JViewport.BLIT_SCROLL_MODE;
        } else {
            if(!flat) {
                scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
            }
            else {
                scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            }
            scroll.setVerticalScrollBarPolicy(verticalScrollBarPolicy);

            if(!annotations && !namesOrTree && flat) {
                scrollMode = JViewport.BLIT_SCROLL_MODE;                    
            } else {
                scrollMode = JViewport.SIMPLE_SCROLL_MODE;
            }


        }
        // The viewport and both headers get the same mode so that all three scroll the same way.
        scroll.getViewport().setScrollMode(scrollMode);
        scroll.getRowHeader().setScrollMode(scrollMode);
        scroll.getColumnHeader().setScrollMode(scrollMode);

        // Validation applies the new bar policies before the manager recomputes its scroll layout.
        scroll.validate();
        manager.updateScrollLayout();
        
    }

    /**
     * Inputs from the last applied setScrollBarsVisibility call, kept only to skip repeated work.
     */
    private boolean wasWrapping;
    private boolean wasAnnotations;
    private boolean doneSetScrollBarsVisibility;
    private boolean wasNamesOrTree;
    private boolean wasFlat;

    @Override
    public void paint(Graphics g) {
        super.paint(g);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Does nothing until the constructor has finished.
     */
    public void setStatus(String s) {
        if(initialized) {
            setStatus(s, false);
        }
    }

    /**
     * Shown whenever an empty status is set; it starts as the key listener's zoom help text.
     */
    private String defaultStatusMessage = SequenceKeyListener.zoomHelpText;
    private SequenceViewer2 manager;
    private JScrollPane scroll;
    private FlashableLabel statusLabel;

    public void setDefaultStatusMessage(String defaultStatusMessage) {
        this.defaultStatusMessage = defaultStatusMessage;
    }

    /**
     * Precedence works as follows: FPS mode replaces any message with the fps text, or with a hint
     * before the first value arrives, and never flashes. A non-flashing message is dropped while
     * the label is still flashing, so setStatus("Copied", true) followed by setStatus("x") keeps
     * "Copied". An empty string falls back to the default message without flashing.
     */
    public void setStatus(String s, boolean flash) {
        Utils.assertIsDispatchThread();
        if(manager.fpsToggle.isEnabled()) {
            s = fps;
            if(s == null) {
                s = "Enabling FPS (ctrl-click on status bar to disable again)";
            }
            flash = false;
        }
        
        if(!flash && statusLabel.isFlashing()) {
            return;
        }
        if(s.equals("")) {
            s = defaultStatusMessage;
            flash = false;
        }
        if(statusLabel != null) {
            statusLabel.setText(s);
            if(flash) {
                statusLabel.startFlashing(3);
            } else {
                statusLabel.stopFlashing();
            }
        }
    }

    /**
     * Re-renders the status through the empty-message path, which shows the fps text in FPS mode
     * and the default message otherwise.
     */
    public void setFPS(String fps) {
        this.fps = fps;
        setStatus("");
    }

    private boolean initialized = false;
    public JScrollPane getScroll() {
        return scroll;
    }

    /**
     * 0 == free state
     * 1 > lock state, do not access methods which access fields that may not have been set yet.
     */
    private int settingState = 0;

    public void stateChanged() {
        stateChanged(0);
    }

    /**
     * Set by any zero-delay request and cleared only when stateChangedNow runs, so delayed
     * requests made in between are promoted to immediate.
     */
    private boolean immediatePending = false;

    private Runnable stateChangedNow = new Runnable() {
        public void run() {
            immediatePending = false;
            manager.viewUpdater.refreshNow();
        }
    };

    /**
     * Example: stateChanged(0) followed by stateChanged(2000) before the refresh runs schedules
     * both with delay 0. Nothing is scheduled while settingState is positive.
     */
    private void stateChanged(int delay) {
        if(settingState > 0) {
            return;
        }
        if(delay == 0) {
            immediatePending = true;
        }
        if(immediatePending) {
            delay = 0;
        }
        CallSoon.add(stateChangedNow, delay, true);
    }

    /**
     * Timers stop and a final refresh runs in both cases. Only when hidden but not closing does it
     * clear the selection, reset UI state, flush caches, release the manager's resources and
     * remove the global key post-processor and license listener. The assert is checked only when
     * assertions are enabled.
     */
    NoLongerViewedListener noLongerViewedListener = new NoLongerViewedListener() {
        public void noLongerViewed(boolean closing) {
            assert !manager.isDisposed() : "noLongerViewer(false) has already been called";
            
            manager.timers.stop();
            manager.viewUpdater.refreshNow();
            if(!closing) {
                manager.selectionState.clear(true);
                if(!Program.isRunningFromAnApplet()) {
                    License.removeLicenseTypeChangeListener(licenseListener);
                }

                manager.dragState.reset();
                manager.toolbarState.setActive(false);
                manager.viewerControls.annotationControls.reset();
                manager.highlights.clear();

                manager.busyState.begin();
                manager.renderCache.flush();
                manager.cursor.reset();
                manager.releaseResources();
                StringDimensionUtilities.clearTextWidthCache();
                
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventPostProcessor(keyPostProcessor);
            }

            manager.busyState.end();
        }
    };

    /**
     * On a license type change, the manager re-reads the license and the general controls are
     * refreshed.
     */
    private SimpleListener licenseListener = new SimpleListener() {
        public void objectChanged() {
            manager.refreshLicense();
            controls.generalControls.refresh();
        }
    };
}
