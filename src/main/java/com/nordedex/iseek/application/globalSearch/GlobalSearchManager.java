/*
 * Runs the "Search Everywhere" field in the main window and the result popup beneath it. The
 * static initializer builds the SearchPanel and wires its key, mouse, focus and document
 * listeners, a global AWT mouse listener, and the menu and shortcut action. A keypress or click in
 * the field opens an undecorated, non-focusable JFrame holding a SearchResultPanel, anchored under
 * the field's right edge and held in activePopup. Queries go from the field through
 * SearchPopup.runSearch into the shared GlobalSearchManager2 state, whose result and status
 * listeners push updates back into the panel. Escape, clearing, outside clicks, lost focus and the
 * action each dismiss the popup and log a usage event naming the trigger, and a one-time feature
 * callout appears once the main frame has finished initializing.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.components.DelayDialog;
import com.nordedex.components.HyperlinkButton;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.common.logging.ApplicationLog;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.gui.ServiceTreePanel;
import com.nordedex.utilities.PopupSuppression;
import com.google.gag.annotation.remark.Hack;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Path2D;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.panels.SearchPanel;
import org.virion.jam.panels.SearchPanelListener;

/**
 * A manager for the functions that coordinate the global search in Geneious.
 */
public final class GlobalSearchManager {
    /**
     * Usage-tracking logger. Activation, deactivation and cell-selection events are each written
     * through it as one formatted XML string.
     */
    private static final Logger LOG = UsageTrackingConstants.getLogger();

    /**
     * Query, scope, depth, results and status live here rather than in a popup, so they outlive
     * each popup; openPopup reads the current scope and depth to seed the next panel's
     * SearchSettings.
     */
    private static final GlobalSearchManager2 searchState = new GlobalSearchManager2();
    /**
     * Assigned once in the static initializer. The FeatureCallout constructor reads it through
     * getSearchPanel to size and place the callout.
     */
    private static final SearchPanel searchPanel;

    /**
     * The open popup, or null when none is shown. It is written by openPopup and dismissPopup and
     * read from many listeners and from the focus check; volatile makes each read see the latest
     * assignment.
     */
    private static volatile SearchPopup activePopup = null;
    /**
     * Created only inside showCalloutTask on the event dispatch thread; openPopup closes it once
     * calloutScheduled is set.
     */
    private static volatile FeatureCallout featureCallout = null;
    /**
     * Set to true under calloutLock in scheduleFeatureCallout and never set back, so the callout
     * task is queued at most once per run.
     */
    private static volatile boolean calloutScheduled = false;
    private static final Object calloutLock = new Object();
    private static final Object popupLock = new Object();
    /**
     * Queued through CallSoon by the keyboard focus listener on every focus property change.
     */
    private static final Runnable focusChecker = GlobalSearchManager::checkFocusOwner;

    /**
     * Key codes that never open the popup. Only the field's keyPressed handler checks them, and
     * only while no popup is open.
     */
    private static final int[] ignoredKeys = new int[]{
        KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_META, KeyEvent.VK_ALT,
        KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT,
        KeyEvent.VK_ESCAPE
    };

    /**
     * Preference key for the callout. It reads as true when absent, which means not yet seen;
     * markSeen stores false.
     */
    private static final String featureCalloutKey = "showFeatureCallout";
    private static final GeneiousAction searchAction;
    /**
     * Queued by scheduleFeatureCallout; the asserts require a single run on the event dispatch
     * thread. The callout is marked seen as soon as it is shown, so it does not return in a later
     * session even if the user never presses Close.
     */
    private static final Runnable showCalloutTask = () -> {
        synchronized(calloutLock) {
            assert featureCallout == null;
            assert SwingUtilities.isEventDispatchThread();

            featureCallout = new FeatureCallout();
            featureCallout.showCallout();
            featureCallout.markSeen();
        }
    };

    /**
     * Ties one popup frame to its result panel. For the popup's lifetime it subscribes the panel
     * to result updates from searchState, and startTime supplies the session length logged on
     * dismissal.
     */
    private static class SearchPopup {
        private final JFrame frame;
        private final SearchResultPanel resultPanel;
        private final Consumer<SearchResults> resultsListener;
        private final long startTime = SystemUtilities.milliTime();

        public SearchPopup(JFrame frame, SearchResultPanel resultPanel) {
            this.frame = frame;
            this.resultPanel = resultPanel;
            // Both statuses are read fresh on each results update, so the panel shows the status
            // that matches the results it receives.
            resultsListener = results -> resultPanel.updateResults(
                    results,
                    searchState.getPrimaryStatus(),
                    searchState.getSecondaryStatus()
            );
            searchState.addResultsListener(resultsListener);
        }

        /**
         * Order matters: the panel is told first, the frame is hidden, the shared state is reset,
         * and the listener is removed so the panel gets no further results. dispose comes last; it
         * fires windowClosed, which removes the main-window listeners added by
         * attachFrameToSearchPanel.
         */
        public void dismiss() {
            resultPanel.popupDismissed();
            frame.setVisible(false);
            searchState.resetState();
            searchState.removeResultsListener(resultsListener);
            frame.dispose();
        }

        /**
         * Down, up and enter are consumed so the text field does not also act on them. All other
         * keys, escape included, pass through untouched.
         */
        public void handleKey(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                e.consume();
                resultPanel.keyDownPressed();
            }

            if (e.getKeyCode() == KeyEvent.VK_UP) {
                e.consume();
                resultPanel.keyUpPressed();
            }

            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                e.consume();
                resultPanel.keyEnterPressed();
            }
        }

        /**
         * The query is always the field's complete current text, never just the key or event that
         * triggered it.
         */
        public void runSearch() {
            String searchText = searchPanel.getSearchText();
            searchState.setQuery(searchText);
        }

        public void resetState() {
            resultPanel.resetState();
        }
    }

    /**
     * Callout introducing the search panel, shown until the user has seen it once
     */
    private static final class FeatureCallout {
        private static final String TITLE = "Search Everywhere";
        /**
         * The leading and trailing newlines add a blank line above and below the text inside the
         * wrapped area.
         */
        private static final String TEXT = "\n" +
                "Click here to see recently viewed items, then start typing to rapidly search for folders, documents " +
                "and actions all in one place.\n";

        /**
         * Undecorated frame whose window shape is set at the end of the constructor to a box with
         * an arrow pointing up at the search field.
         */
        private final JFrame frame = new JFrame();

        public FeatureCallout() {
            frame.setUndecorated(true);
            JPanel content = new JPanel(new BorderLayout()) {
                @Override
                protected void paintComponent(Graphics g) {
                    // The panel is cleared, filled light gray, then filled white inside it, so the
                    // gray shows only where the white rectangle falls short; the frame shape then
                    // clips the result.
                    g.clearRect(0,0,getWidth(), getHeight());
                    Rectangle bounds = new Rectangle(0,0,getWidth(), getHeight());

                    final int border = 1;

                    g.setColor(Color.LIGHT_GRAY);
                    g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

                    g.setColor(Color.WHITE);
                    g.fillRect(bounds.x, bounds.y + border, bounds.width - (2 * border), bounds.height - (2 * border));
                }
            };
            // The 30-pixel top inset leaves room for the 15-pixel arrow band cut out of the top of
            // the window shape.
            content.setBorder(BorderFactory.createEmptyBorder(30, 15,10,10));
            FlowLayout flowLayout = new FlowLayout(FlowLayout.LEFT);
            flowLayout.setHgap(0);
            flowLayout.setVgap(0);
            GPanel titleLine = new GPanel(flowLayout);
            GLabel newLabel = new GLabel("NEW");
            SearchStyles.shrinkFont(newLabel);
            newLabel.setBackground(new Color(118, 182, 229));
            newLabel.setBorder(BorderFactory.createEmptyBorder(1,3,1,3));
            newLabel.setFont(newLabel.getFont().deriveFont(Font.BOLD));
            newLabel.setForeground(Color.WHITE);
            newLabel.setOpaque(true);
            titleLine.add(newLabel);
            titleLine.add(Box.createHorizontalStrut(10));
            titleLine.add(new GLabel("<html><strong>" + TITLE + "</strong></html>"));
            GPanel titleSection = new GPanel(new BorderLayout());
            titleSection.setBorder(BorderFactory.createEmptyBorder(0,0,0,5));
            titleSection.add(titleLine, BorderLayout.CENTER);
            titleSection.add(new HyperlinkButton("Close", e -> closeCallout(), false, true), BorderLayout.EAST);
            content.add(titleSection, BorderLayout.NORTH);
            GTextArea area = new GTextArea(TEXT);
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            area.setEditable(false);
            content.add(area, BorderLayout.CENTER);
            // The polygon below is built from this same 500x120 size, so the preferred size and
            // the shape must change together.
            final int width = 500;
            final int height = 120;
            content.setPreferredSize(new Dimension(width, height));
            content.setOpaque(false);
            frame.setContentPane(
                content
            );

            // The field's width is read here and used to place the arrow tip over the field's
            // middle.
            Dimension searchFieldSize = getSearchPanel().getSearchTextField().getSize();
            attachFrameToSearchPanel(frame);

            int roundedBoxHeight = 15;
            int arrowHeight = roundedBoxHeight;
            int arrowWidth = arrowHeight;

            // Tip x equals width minus half the field width. For a 250-pixel field: 500 - 250 +
            // 125 = 375. The frame's right edge lines up with the field's right edge, so 375 is
            // the field's centre. With integer division a 251-pixel field gives 374.
            Point topRight = new Point(width - searchFieldSize.width + searchFieldSize.width/2, 0);
            // Left base of the arrow, 7 pixels (15/2) left of the tip and 15 pixels down, on the
            // box's top edge. topRightRight is the matching right base.
            Point topRightTmp = new Point(topRight.x - arrowWidth/2, topRight.y + arrowHeight);
            Point topLeft = new Point(0, roundedBoxHeight);
            Point bottomLeft = new Point(0, height);
            Point bottomRight = new Point(width, height);
            Point topRightSide = new Point(width, roundedBoxHeight);
            Point topRightRight = new Point(topRight.x + arrowWidth/2, topRight.y + arrowHeight);

            // The outline runs tip, left base, right base, across to the top-left corner, down,
            // across the bottom, up to the top-right corner, and back to the right base. That
            // gives a 500x105 box from y=15 to y=120 with a triangle rising to y=0.
            Point[] points = new Point[] {
                topRight, topRightTmp, topRightRight,
                topLeft,
                bottomLeft, bottomRight,
                topRightSide, topRightRight
            };
            int[] xs = new int[points.length];
            int[] ys = new int[points.length];
            for(int i = 0; i < points.length; i++) {
                xs[i] = points[i].x;
                ys[i] = points[i].y;
            }
            Polygon poly = new Polygon(xs, ys, points.length);

            Path2D shape = new Path2D.Double();
            shape.append(poly, true);
            // The frame is drawn only inside this outline, so the rectangular content panel
            // appears as a balloon with an arrow.
            frame.setShape(shape);
        }

        /**
         * Reached from the Close link and from openPopup. It marks the callout seen again before
         * hiding and disposing it; disposing also removes the main-window listeners added by
         * attachFrameToSearchPanel.
         */
        private void closeCallout() {
            markSeen();
            frame.setVisible(false);
            frame.dispose();
        }

        public void showCallout() {
            frame.setVisible(true);
        }

        public void markSeen() {
            // Storing false makes the static initializer skip the callout on later startups.
            getPreferences().putBoolean(featureCalloutKey, false);
        }
    }

    static {
        // Every keyboard focus property change queues checkFocusOwner with no delay, and the check
        // decides whether focus has left both the field and the popup.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(evt -> CallSoon.add(focusChecker, 0, true));

        boolean showFeatureCallout = getPreferences().getBoolean(featureCalloutKey, true);
        // The callout appears only in an interactive client, outside tests, and until it has been
        // seen once.
        if(showFeatureCallout && !TestGeneious.isRunningTest() && !Geneious.isHeadless() && Geneious.isClient()) {
            // Polls off the event thread, so sleeping does not block the UI. The count is checked
            // before each one-second sleep and the thread gives up once it exceeds 60, so it waits
            // for about 61 seconds at most.
            new Thread(() -> {
                int count = 0;
                while(!ISeekFrame.IsFinishedInitializing()) {
                    if(count > 60) {
                        return;
                    }
                    ThreadUtilities.sleep(1000);
                    count++;
                }
                // Even after a successful wait, the callout is skipped while popups are
                // suppressed.
                if(!PopupSuppression.isSuppressed()) {
                    scheduleFeatureCallout();
                }
            }, "GlobalSearchFeatureCalloutScheduler").start();
        }

        // The hint text comes from getShortcutText, so it matches the platform shortcut set at the
        // end of this initializer.
        searchPanel = new SearchPanel("Search Everywhere", null, true, false,
                getShortcutText(),
                StandardIcons.search.getIcons().getIcon16(),
                StandardIcons.platformClose.getIcons().getIcon16(),
                StandardIcons.platformCloseRollover.getIcons().getIcon16()
        );

        // Status changes reach only the open popup; with no popup they are dropped, and openPopup
        // reads the current status when it creates the next panel.
        searchState.addStatusListener(status -> {
            if(activePopup != null) {
                activePopup.resultPanel.setSearchStatus(searchState.getPrimaryStatus(), searchState.getSecondaryStatus());
            }
        });

        // Widen the search field, keeping its preferred height
        int height = searchPanel.getPreferredSize().height;
        searchPanel.setPreferredSize(new Dimension(250, height));

        // Escape in an empty field closes the popup and also clears the state.
        searchPanel.addEscapePressedWhenEmptyListener(() -> closeWithReason("escapeKey"));

        KeyAdapter keyListener = new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                // Pass navigation keys to the open popup, or open the popup on any other keypress
                if(activePopup != null) {
                    // While the popup is open, escape closes it and clears the text even if the
                    // field is not empty.
                    if(e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        closeWithReason("escapeKey");
                    } else {
                        activePopup.handleKey(e);
                    }

                    return;
                }

                // Don't open on modifier, arrow or escape keys
                boolean shouldOpen = Arrays.stream(ignoredKeys).noneMatch(key -> e.getKeyCode() == key);
                if(!shouldOpen) {
                    return;
                }

                // Allow paste, but not other key combos
                if (e.isControlDown() || e.isMetaDown()) {
                    // Ctrl or Cmd combinations return early unless the key is V, so pasting opens
                    // the popup. For example, Ctrl+A leaves it closed.
                    if (e.getKeyCode() != KeyEvent.VK_V) return;
                }

                // The key event is not consumed here, so the typed character still goes into the
                // field after the popup opens.
                openPopup("keyPressInSearchPanel");
            }
        };

        GuiUtilities.addUndoSupport(searchPanel.getSearchTextField());
        searchPanel.getSearchTextField().addKeyListener(keyListener);

        searchPanel.getSearchTextField().addMouseListener(new MouseAdapter() {
            final String triggerMethod = "mousePressInSearchPanel";

            @Override
            public void mousePressed(MouseEvent e) {
                // A press opens a closed popup. On an open popup it closes only when the field is
                // empty; this path does not clear the state, and with text present the popup stays
                // open.
                if(!isActive()) {
                    openPopup(triggerMethod);
                } else {
                    if(searchPanel.getSearchText().isEmpty()) {
                        dismissPopup(triggerMethod);
                    }
                }
            }
        });

        // Both callbacks rerun the query from the field's current text, so stopping the search
        // also refreshes the open popup's results.
        searchPanel.addSearchPanelListener(new SearchPanelListener() {
            @Override
            public void searchStarted(String text) {
                if(activePopup != null) {
                    activePopup.runSearch();
                }
            }

            @Override
            public void searchStopped() {
                if(activePopup != null) {
                    activePopup.runSearch();
                }
            }
        });

        searchPanel.getSearchTextField().addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                super.focusGained(e);
                // Put the caret at the end of the text
                final int insertionPoint = searchPanel.getSearchText().length();
                // The text length is always a valid caret position, at the end of the text.
                searchPanel.getSearchTextField().setCaretPosition(insertionPoint);
            }
        });

        // Close the popup when the text is cleared other than by typing
        searchPanel.getSearchTextField().getDocument().addDocumentListener(new SearchFieldListener(searchPanel) {
            @Override
            protected void onClearRequested() {
                // A clear that did not come from typing closes the popup and resets everything, as
                // escape does.
                closeWithReason("clearButtonPressed");
            }
        });

        // Registered with the Toolkit, so this listener sees mouse events from every window in the
        // application, not only from the search field.
        AWTEventListener windowListener = awtEvent -> {
            if(!(awtEvent instanceof MouseEvent)) {
                return;
            }

            // We dispose the popup if the user clicks anywhere outside the popup or the search panel.
            // If there is no search text in the search panel, we reset the state
            if(activePopup == null || !activePopup.frame.isVisible()) {
                return;
            }

            MouseEvent event = (MouseEvent) awtEvent;
            if(event.getID() != MouseEvent.MOUSE_PRESSED) {
                return;
            }

            // Presses inside the popup, or inside a window the popup directly owns, never dismiss
            // it.
            if(isComponentInWindow(event.getComponent(), activePopup.frame)) {
                return;
            }

            final int xOnScreen = event.getXOnScreen();
            final int yOnScreen = event.getYOnScreen();

            // Build a small rectangle around the point and compare it using intersects()
            Point point = new Point(xOnScreen, yOnScreen);
            boolean outsidePopup = isPointOutsideComponent(point, activePopup.frame);
            boolean outsideSearchPanel = isPointOutsideComponent(point, searchPanel);

            if(outsidePopup && outsideSearchPanel) {
                String triggerMethod = "mousePressOutOfBounds";
                dismissPopup(triggerMethod);
                // The state is cleared only when the field is empty, so text the user typed
                // survives an outside click and is still there when the popup reopens.
                if(searchPanel.getSearchText().isEmpty()) {
                    clearAndReset();
                }
            }
        };
        // The mask covers presses, releases, clicks, enters and exits but not motion; the listener
        // keeps only MOUSE_PRESSED.
        Toolkit.getDefaultToolkit().addAWTEventListener(windowListener, AWTEvent.MOUSE_EVENT_MASK);

        searchAction = new NordedexAction(new GeneiousActionOptions("Search Everywhere", "Search for documents, folders and actions everywhere")
                .setSearchable(false)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.109)
        ) {
            final String triggerMethod = "shortcutOrFromMenu";

            // The action toggles the popup: it closes an open popup and otherwise focuses the
            // field before opening, so typing after the shortcut goes into the field.
            public void actionDone(ActionEvent event) {
                boolean wasActive = isActive();
                if(wasActive) {
                    dismissPopup(triggerMethod);
                } else {
                    searchPanel.requestFocusInWindow();
                    openPopup(triggerMethod);
                }
            }
        };
        // Cmd+Shift+F on Mac and Ctrl+Shift+F elsewhere, matching the hint text from
        // getShortcutText.
        if(SystemUtilities.isMac()) {
            searchAction.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.META_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
        } else {
            searchAction.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
        }
    }

    private static void scheduleFeatureCallout() {
        // The check and the set happen under one lock, so concurrent calls queue showCalloutTask
        // only once.
        synchronized (calloutLock) {
            if(!calloutScheduled) {
                calloutScheduled = true;
                CallSoon.add(showCalloutTask);
            }
        }
    }

    /**
     * True when the component's top-level window is the popup or a window whose direct owner is
     * the popup. Only one level of ownership is checked, and any component that is not a
     * JComponent gives false.
     */
    private static boolean isComponentInWindow(Component component, Window window) {
        if(component instanceof JComponent) {
            Container root = ((JComponent) component).getTopLevelAncestor();
            if (root instanceof Window) {
                if(root == window) {
                    return true;
                }

                return ((Window)root).getOwner() == window;
            }
        }

        return false;
    }

    /**
     * Tests a 2x2 box at the point against the component's screen bounds, so a press up to one
     * pixel above or left of the component counts as inside. For bounds spanning x 100 to 199, a
     * press at x=99 makes a box covering 99 and 100, which intersects, so it is not outside.
     */
    private static boolean isPointOutsideComponent(Point point, Component component) {
        Point topLeft = component.getLocationOnScreen();
        Dimension size = component.getSize();
        Rectangle bounds = new Rectangle(topLeft.x, topLeft.y, size.width, size.height);
        Rectangle test = new Rectangle(point.x, point.y, 2, 2);

        return !bounds.intersects(test);
    }

    public static boolean isActive() {
        return activePopup != null;
    }

    public static GeneiousAction getShortcutAction() {
        return searchAction;
    }

    /**
     * Closes the popup and then clears the field and the shared state; the dismissal is logged
     * under the given trigger name.
     */
    public static void closeWithReason(String triggerMethod) {
        dismissPopup(triggerMethod);
        clearAndReset();
    }

    /**
     * The focus owner's parent chain is walked up to the root. The popup stays open if the search
     * panel or the popup frame is an ancestor, and also when no component owns focus.
     */
    private static void checkFocusOwner() {
        synchronized(popupLock) {
            if (activePopup == null) {
                return;
            }
        }

        Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if(focusOwner == null) {
            return;
        }

        Component component = focusOwner;
        while(component != null) {
            if(component == searchPanel) {
                return;
            }
            if(component == activePopup.frame) {
                return;
            }

            component = component.getParent();
        }

        dismissPopup("popupLostFocus");
    }

    private static void dismissPopup(String triggerMethod) {
        // The null check, dismissal, log and reset happen as one step under popupLock, so two
        // triggers arriving together dismiss and log only once. The session time is the current
        // time minus the popup's startTime.
        synchronized(popupLock) {
            if (activePopup != null) {
                activePopup.dismiss();
                logDeactivated(triggerMethod, SystemUtilities.milliTime() - activePopup.startTime);
                activePopup = null;
            }
        }
    }

    /**
     * Ensures recently viewed is empty. Resets state so that if the popup is open it will reload it.
     */
    public static void resetRecentlyViewed() {
        // Removes the stored recently viewed entry from the shared preferences node before the
        // scheduled reset reloads the popup.
        getPreferences().remove("recentlyViewed");
        scheduleReset();
    }

    /**
     * Clears the search text and resets the search state after a small delay
     */
    public static void scheduleReset() {
        // Runs clearAndReset after a 10 ms delay instead of inline.
        CallSoon.add(GlobalSearchManager::clearAndReset, 10, true);
    }

    private static void clearAndReset() {
        // Holding popupLock stops the popup from being dismissed between the null check and the
        // call to resetState.
        synchronized(popupLock) {
            searchPanel.clearSearchText();
            if (activePopup != null) {
                activePopup.resetState();
            }
            searchState.clear();
        }
    }

    /**
     * A folder-limited start sets the scope in the shared state, and that scope stays for later
     * popups until the panel's options change it. The popup is opened before the text is set, so
     * activePopup exists when the field reacts to the new single-character text.
     */
    public static void openWithText(char c, String triggerMethod, boolean limitScopeToFolder) {
        if(limitScopeToFolder) {
            searchState.setSearchScope(SearchScope.THIS_FOLDER);
        }

        if(!isActive()) {
            openPopup(triggerMethod);
        }

        if(!searchPanel.hasFocus()) {
            searchPanel.requestFocusInWindow();
        }

        // Replaces any existing text with exactly the one character.
        searchPanel.setSearchText(String.valueOf(c));
    }

    /**
     * Empty while no popup is open; otherwise it gives the open popup's panel, read under
     * popupLock.
     */
    static Optional<SearchResultPanel> getResultPanel() {
        synchronized(popupLock) {
            if (!isActive()) {
                return Optional.empty();
            }
            return Optional.of(activePopup.resultPanel);
        }
    }

    static void refreshSearch() {
        // Sets the field to the text it already holds.
        searchPanel.setSearchText(searchPanel.getSearchText());
    }

    /**
     * A document listener that reports when the search text was cleared by something other than typing,
     * escape or backspace.
     */
    @Hack
    private abstract static class SearchFieldListener implements DocumentListener {
        /**
         * lastKeyCode holds the last key pressed in the field, or -1 before any. typed is true
         * after an insert or attribute change and false after a removal.
         */
        private final SearchPanel searchPanel;
        private final KeyAdapter keyListener;
        private int lastKeyCode = -1;
        private boolean typed = false;

        public SearchFieldListener(SearchPanel searchPanel) {
            this.searchPanel = searchPanel;
            keyListener = new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    lastKeyCode = e.getKeyCode();
                }
            };
            searchPanel.getSearchTextField().addKeyListener(keyListener);
        }

        /**
         * Queued 10 ms after a removal empties the field, so any insert that follows in the same
         * change is seen first.
         */
        private final Runnable scheduledCheck = this::checkClearKey;

        /**
         * If the last key pressed was escape or backspace, the clear is treated as the user's own
         * and ignored. Otherwise it reports a clear only if nothing was inserted since the
         * removal. For example, with lastKeyCode 'A' a clear button empties the field, typed stays
         * false, and onClearRequested runs.
         */
        private void checkClearKey() {
            boolean clearFromTextClick = lastKeyCode == KeyEvent.VK_ESCAPE  || lastKeyCode == KeyEvent.VK_BACK_SPACE;
            boolean resetBecauseInputOutsideSearchField = !typed;
            if(clearFromTextClick) {
                return;
            }

            if(resetBecauseInputOutsideSearchField) {
                onClearRequested();
            }
        }

        protected abstract void onClearRequested();

        public void detachKeyListener() {
            searchPanel.getSearchTextField().removeKeyListener(keyListener);
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            // Only a removal that starts at offset 0 and leaves the field empty schedules the
            // check. Replacing the text removes and then inserts, so typed is true again by the
            // time the check runs and nothing is reported.
            if(searchPanel.getSearchText().isEmpty() && e.getOffset() == 0) {
                typed = false;
                CallSoon.add(scheduledCheck, 10, true);
            }
            setTyped(false);
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            setTyped(true);
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            setTyped(true);
        }

        private void setTyped(boolean typed) {
            this.typed = typed;
        }
    }

    /**
     * The node is keyed on the package of the databasepanel SearchPanel class, not on this class
     * or the jam SearchPanel used for the field. It holds the callout flag and the recently viewed
     * entry.
     */
    public static Preferences getPreferences() {
        return Preferences.userNodeForPackage(com.nordedex.iseek.databasepanel.SearchPanel.class);
    }

    public static SearchPanel getSearchPanel() {
        return searchPanel;
    }

    private static void openPopup(String triggerMethod) {
        // Recent history is updated first, and a scheduled callout is closed, even when a popup is
        // already open.
        RecentHistory.runUpdate();
        synchronized(calloutLock) {
            if(calloutScheduled) {
                featureCallout.closeCallout();
            }
        }

        // Only this check runs under the lock; the popup is built and assigned afterwards without
        // it.
        synchronized (popupLock) {
            // Nothing to do if a popup is already open
            if (activePopup != null) {
                return;
            }
        }

        SearchScope startingScope = searchState.getSearchScope();
        SearchDepth depthOption = searchState.getSearchDepth();
        SearchStatus initialStatus = searchState.getPrimaryStatus();

        // Seeded from the shared state, so a new popup starts with the previous depth, scope and
        // status.
        final SearchResultPanel resultPanel = new SearchResultPanel(
                getPreferences(),
                new SearchSettings(depthOption, startingScope),
                initialStatus
        );

        JFrame frame = new JFrame();
        resultPanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
        frame.setUndecorated(true);
        frame.add(resultPanel);
        attachFrameToSearchPanel(frame);

        // Option changes made in the panel are written back to the shared state, which keeps them
        // for later popups.
        resultPanel.addSearchOptionsChangedListener(() -> {
            SearchSettings newSettings = resultPanel.getSearchOptions();
            SearchDepth depth = newSettings.getDepth();
            SearchScope scope = newSettings.getScope();
            searchState.setSearchDepth(depth);
            searchState.setSearchScope(scope);
        });

        // The frame is resized and clamped again whenever the panel's height changes, keeping the
        // panel's own width.
        resultPanel.addHeightChangeListener(newHeight -> {
            int width = resultPanel.getPanelWidth();
            updateFrameBounds(frame, width, newHeight);
        });

        // The search starts before the panel is loaded with whatever results the state holds at
        // this moment.
        searchState.resetStartTime();
        searchState.searchNow();

        // Load the current results into the new panel
        resultPanel.updateResults(searchState.getResults(), searchState.getPrimaryStatus(), searchState.getSecondaryStatus());
        frame.setVisible(true);

        // activePopup is assigned only after the frame is visible; until then isActive is false.
        // Constructing SearchPopup is also what subscribes the panel to later results.
        activePopup = new SearchPopup(frame, resultPanel);

        logActivated(triggerMethod);
    }

    private static void positionFrame(final JFrame frame) {
        updateFrameBounds(frame, frame.getWidth(), frame.getHeight());
    }

    /**
     * Places the frame's right edge on the field's right edge and its top at the field's bottom,
     * then fits it to the monitor. If fitting moves the top above the field's bottom, the top is
     * pushed back down and the height cut by the same amount. For example, with the field's bottom
     * at 700 and a height of 400, a fitted y of 600 gives cutOff 100, so the frame becomes y 700
     * with height 300.
     */
    private static void updateFrameBounds(JFrame frame, int frameWidth, int frameHeight) {
        int xLocation = searchPanel.getLocationOnScreen().x + searchPanel.getWidth() - frameWidth;
        int yLocation = searchPanel.getLocationOnScreen().y + searchPanel.getHeight();

        Rectangle desiredBounds = new Rectangle(xLocation, yLocation, frameWidth, frameHeight);
        Rectangle screenBounds = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(desiredBounds);
        Rectangle newBounds = GuiUtilities.ensureRectangleIsWithinBounds(desiredBounds, screenBounds);

        int cutOff = yLocation - newBounds.y;
        if(cutOff > 0) {
            newBounds.y += cutOff;
            newBounds.height -= cutOff;
        }
        frame.setBounds(newBounds);
    }

    private static void attachFrameToSearchPanel(final JFrame frame) {
        // pack sizes the frame to its content's preferred size. The non-focusable window state
        // keeps keyboard focus in the search field while the frame is shown.
        frame.pack();
        frame.setFocusableWindowState(false);
        frame.setResizable(false);
        frame.setAlwaysOnTop(true);
        frame.setLocation(new Point(
            searchPanel.getLocationOnScreen().x + searchPanel.getWidth() - frame.getWidth(),
            searchPanel.getLocationOnScreen().y + searchPanel.getHeight()
        ));

        positionFrame(frame);

        // The listeners below go on the search field's own window.
        Window window = SwingUtilities.getWindowAncestor(searchPanel);

        // Keep the frame above the main window while it is active and hide it when the main window is minimised
        WindowAdapter windowListener = new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                // While the main window is active the frame stays above it; when the main window
                // is deactivated the frame drops behind so other windows can cover it.
                frame.setAlwaysOnTop(true);
                frame.toFront();
            }
            @Override
            public void windowDeactivated(WindowEvent e) {
                frame.setAlwaysOnTop(false);
                frame.toBack();
            }
            @Override
            public void windowIconified(WindowEvent e) {
                // Minimising the main window hides the frame, and restoring the window shows it
                // again.
                frame.setVisible(false);
            }
            @Override
            public void windowDeiconified(WindowEvent e) {
                frame.setVisible(true);
            }
        };
        window.addWindowListener(windowListener);

        // Moving or resizing the main window places the frame under the field again.
        ComponentAdapter componentListener = new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                positionFrame(frame);
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                positionFrame(frame);
            }
        };
        window.addComponentListener(componentListener);

        // Remove the listeners when the frame is closed
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // Runs when dispose closes the frame, so each attached frame's listeners leave the
                // main window together with it.
                window.removeWindowListener(windowListener);
                window.removeComponentListener(componentListener);
            }
        });
    }

    private static void logActivated(String triggerMethod) {
        // Logged as a globalSearchActivated element whose method attribute holds the trigger name.
        Element activationXml = new Element("globalSearchActivated");
        activationXml.setAttribute("method", triggerMethod);

        LOG.info("globalSearchActivatedXml=" + StringUtilities.formatElement(activationXml));
    }

    /**
     * Append result summary details to selection logs for cells in global search.
     *
     * @param selectedCell the cell selected by the user
     * @param cellSelectionMethod the method used to select the cell
     */
    static void logCellSelected(AbstractActionCell selectedCell, String cellSelectionMethod) {
        Component parent = selectedCell;
        while(parent.getParent() != null) {
            parent = parent.getParent();
        }
        // The query length comes from the field's text at the moment of selection.
        int queryLength = searchPanel.getSearchTextField().getText().length();

        int documentResults = searchState.getDocumentResultCount();
        int folderResults = searchState.getServiceResultCount();
        int withinDocumentResults = searchState.getViewerResultCount();
        int actionResults = searchState.getActionResultCount();

        Element xml = new Element("globalSearchCellSelected");
        selectedCell.appendCellSelectionUsageParameters(xml);
        xml.setAttribute("cellSelectionMethod", String.valueOf(cellSelectionMethod));
        xml.setAttribute("queryLength", String.valueOf(queryLength));
        // Depth and scope are recorded only when a query was typed; with an empty field only the
        // counts are logged.
        if(queryLength > 0) {
            Element searchOptionsElement = new Element("searchOptions");
            searchOptionsElement.setAttribute("searchDepth", searchState.getSearchDepth().name());
            searchOptionsElement.setAttribute("searchScope", searchState.getSearchScope().name());
            xml.addContent(searchOptionsElement);
        }

        // The four counts are read from the shared state when the cell is selected.
        Element countsElement = new Element("resultSummary");
        countsElement.setAttribute("documentResults", String.valueOf(documentResults));
        countsElement.setAttribute("folderResults", String.valueOf(folderResults));
        countsElement.setAttribute("withinDocumentResults", String.valueOf(withinDocumentResults));
        countsElement.setAttribute("actionResults", String.valueOf(actionResults));
        xml.addContent(countsElement);

        LOG.info("globalSearchCellSelectedXml=" + StringUtilities.formatElement(xml));
    }

    private static void logDeactivated(String triggerMethod, long sessionTimeMs) {
        Element deactivatedXml = new Element("globalSearchDeactivated");
        // The method attribute holds the trigger name and sessionTimeMs holds how long the popup
        // was open.
        deactivatedXml.setAttribute("method", triggerMethod);
        deactivatedXml.setAttribute("sessionTimeMs", String.valueOf(sessionTimeMs));

        LOG.info("globalSearchDeactivatedXml=" + StringUtilities.formatElement(deactivatedXml));
    }

    public static void selectService(GeneiousService selected) {
        // Assumes the main frame is an ISeekFrame; the cast fails otherwise. The service is
        // selected in the tree, and the tree then takes focus.
        ISeekFrame frame = (ISeekFrame) GuiUtilities.getMainFrame();
        ServiceTreePanel tree = frame.getServiceTree();
        tree.selectService(selected);
        tree.getTree().requestFocusInWindow();
    }

    public static void openDocuments(final String documentName, final List<URN> urns, final GeneiousService service) {
        final AtomicReference<List<AnnotatedPluginDocument>> returned = new AtomicReference<>(null);
        Set<GeneiousService> servicesToSelectIn = new LinkedHashSet<>();

        // returned stays null if the lookup throws DocumentOperationException or reaches a
        // document whose database has shut down or started shutting down; otherwise it holds the
        // whole list.
        Runnable retrieve = () -> {
            try {
                List<AnnotatedPluginDocument> docs = DocumentUtilities.getDocumentsByURN(urns, true);
                for (AnnotatedPluginDocument doc : docs) {
                    DatabaseService documentService = doc.getDatabase();
                    if (documentService != null && documentService.hasShutdownOrStartedShuttingDown()) {
                        return;
                    }
                    if (documentService != null) {
                        servicesToSelectIn.add(documentService);
                    } else {
                        servicesToSelectIn.add(service);
                    }
                }
                returned.set(docs);
            } catch (DocumentOperationException ignored) {
            }
        };
        AbstractFrame frame = GuiUtilities.getMainFrame();

        // The lookup runs inside a DelayDialog titled with the document name.
        DelayDialog.executeTask(frame.getRootPane(), retrieve, "Finding " + documentName, true);

        List<AnnotatedPluginDocument> docs = returned.get();
        // A null result gives a message, and its title adds "s" when more than one URN was asked
        // for.
        if(docs == null) {
            Dialogs.showMessageDialog(
                "Can't find '" + documentName + "'. Maybe it has been deleted or you aren't connected to the database " +
                    "where you accessed this item.",
                "Can't find document" + (urns.size() > 1 ? "s" : "")
            );
        } else {
            // The documents are selected by the same URNs; if selection fails, a separate message
            // is shown.
            if (!DocumentUtilities.selectDocuments(urns)) {
                Dialogs.showMessageDialog("Can't select '" + documentName + "'");
            }
            ApplicationLog.log("docs="+docs.hashCode());
        }

        // After 100 ms the document table takes focus, but only when the main frame is an
        // ISeekFrame whose selected panel is a database panel.
        CallSoon.add(() -> {
            if(frame instanceof ISeekFrame) {
                ISeekFrame seekFrame = (ISeekFrame) frame;
                ServicePanel panel = seekFrame.getSelectedServicePanel();
                if (panel instanceof DatabaseServicePanel) {
                    ((DatabaseServicePanel) panel).getDocumentTablePanel().getDocumentTable().requestFocusInWindow();
                }
            }
        }, 100, true);
    }

    /**
     * The label follows the platform the same way the shortcut key is set on searchAction in the
     * static initializer.
     */
    private static String getShortcutText() {
        if(SystemUtilities.isMac()) {
            return "\u2318\u21E7F";
        } else {
            return "Ctrl+Shift+F";
        }
    }
}
