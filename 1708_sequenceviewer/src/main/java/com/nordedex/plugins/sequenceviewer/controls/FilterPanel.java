/*
 * Provides the sequence viewer's annotation filter bar: a search field whose text is sent to the
 * viewer's annotations as the filter, a button that opens a filter-editing popup below the field
 * (or, on right-click, a saved-filters menu), and an optional help button. The panel is built in
 * the constructor but only becomes usable after completeInitialization supplies the controller and
 * options. While a popup is open, its state lives in package fields that FilterFocusListener,
 * PopupFocusTask and PopupShowTask read and fill, and clearPopupNow tears all of it down. A static
 * keyboard-focus hook notifies every panel so an open popup closes once focus moves outside it.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AnimatedIcon;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakSimpleListenerManager;
import com.nordedex.plugins.sequenceviewer.AnnotationFilterFields;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotation;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationSegment;
import com.nordedex.utilities.ComponentStyler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowFocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.virion.jam.panels.SearchPanel;
import org.virion.jam.panels.SearchPanelListener;
import org.virion.jam.util.SimpleListener;

public class FilterPanel extends JPanel {

    /**
     * Watermark shown in the empty field; when unlicensed it is passed through License.proOnlyName
     * instead.
     */
    private static final String FILTER_WATERMARK = "Filter";
    /**
     * Key passed to FilterEditingPanel for the recent and saved filter lists.
     */
    public static final String PREFERENCE_KEY = "SequenceViewerAnnotationsFilter";

    private SearchPanel filterField;
    /**
     * Null until completeInitialization; showFilterDialog returns early while it is null, but most
     * other methods assume it has been set.
     */
    SequenceViewerController manager;
    private SequenceViewerAnnotationOptions sequenceViewerAnnotationOptions;
    /**
     * Activity indicator handed to the annotations as their busy icon; while visible it takes
     * popupIcon's place in eastPanel.
     */
    private JComponent filteringBusyIcon;
    private JButton popupIcon;
    private JPanel eastPanel;
    /**
     * True while popupIcon, not the busy icon, sits in eastPanel's center slot; lets
     * checkPopupVisibility swap each way only once per change.
     */
    private boolean containsPopupIcon = true;

    /**
     * minimalChrome gives a fixed 200x18 field, no help button, and no vertical-centering wrapper.
     */
    public FilterPanel(boolean minimalChrome) {
        super(new BorderLayout());

        filterField = new SearchPanel(FILTER_WATERMARK, null, true, false);
        GuiUtilities.addEditMenuSupport(filterField.getSearchTextField());
        GuiUtilities.addUndoSupport(filterField.getSearchTextField());
        GuiUtilities.addPopupEditMenu(filterField.getSearchTextField());

        if (minimalChrome) {
            filterField.setPreferredSize(new Dimension(200, 18));
        }

        // Any edit to the field while the popup is open closes it, except while the editing panel
        // is itself populating the field; edits also arm the recent-history timer.
        filterField.addSearchPanelListener(new SearchPanelListener() {
            public void searchStarted(String filterText) {
                searchTextChanged();
                if (currentEditingPanel != null && !currentEditingPanel.isPopulating()) {
                    clearPopupNow();
                }
            }

            public void searchStopped() {
                if (currentEditingPanel != null && !currentEditingPanel.isPopulating()) {
                    clearPopupNow();
                }
            }
        });

        filteringBusyIcon = AnimatedIcon.getActivityIcon().createComponent();
        filteringBusyIcon.setBorder(new EmptyBorder(0, 3, 0, 3));
        filteringBusyIcon.setVisible(false);
        addFilterIconVisibilityChangedListener();
        popupIcon = new JButton(IconUtilities.getIcons("arrow_down.png").getIcon16());
        // Not focusable, so clicking it leaves keyboard focus where it was.
        popupIcon.setFocusable(false);
        ComponentStyler.styleButton(popupIcon);

        GButton helpButton = null;
        if (!minimalChrome) {
            helpButton = GuiUtilities.createHelpButton(true);
            if(!SystemUtilities.isMac()) {
                ComponentStyler.styleButton(helpButton);
            }
            helpButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // Shows help for the same standard field list the popup builds on.
                    FilterEditingPanel.showHelpNow(getFields());
                }
            });
        }

        JPanel westPanel = new JPanel();
        westPanel.setPreferredSize(new Dimension(7, 1));

        eastPanel = new JPanel(new BorderLayout());
        eastPanel.add(popupIcon, BorderLayout.CENTER);
        if (helpButton != null) {
            eastPanel.add(helpButton, BorderLayout.EAST);
        }
        // Width reserves room for the busy icon rather than popupIcon, since the two share one
        // slot; e.g. a busy icon 22 wide and a help button 20 wide give 2 + 22 + 20 = 44. Without
        // a help button the height falls back to 1.
        int eastPanelWidth = 2; //Border
        eastPanelWidth += filteringBusyIcon.getPreferredSize().width;
        eastPanelWidth += helpButton != null ? helpButton.getPreferredSize().width : 0;
        eastPanel.setPreferredSize(new Dimension(eastPanelWidth, helpButton != null ? helpButton.getPreferredSize().height - 2 : 1));
        eastPanel.setBorder(new EmptyBorder(0, 0, 0, 2));

        add(westPanel, BorderLayout.WEST);

        final JComponent centerComponent = minimalChrome ? filterField : wrapInPanelThatFillsHorizontalButNotVerticalSpace(filterField);
        add(centerComponent, BorderLayout.CENTER);

        add(eastPanel, BorderLayout.EAST);

        setBorder(new EmptyBorder(3, 0, 3, 0));
        // Pins the minimum to the size computed from the layout just built, so the bar does not
        // shrink below it.
        setMinimumSize(getPreferredSize());


        // Both icons open the popup on release, so the button still works while the busy icon is
        // standing in for it.
        popupIcon.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                showFilterDialog(e);
            }
        });

        filteringBusyIcon.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                showFilterDialog(e);
            }
        });

        // Each panel registers with the static focus broadcaster; the listener is also held in a
        // final field for the panel's lifetime.
        focusChangeListener = new SimpleListener() {
            public void objectChanged() {
                checkForPopupLostFocus();
            }
        };

        focusChangeListeners.add(focusChangeListener);
    }

    /**
     * Caps the component's height at its preferred height and puts glue above and below, so it
     * stretches horizontally but stays vertically centered.
     */
    private static JPanel wrapInPanelThatFillsHorizontalButNotVerticalSpace(final JComponent centerComponent) {
        JPanel panel = new JPanel();
        centerComponent.setMaximumSize(new Dimension(centerComponent.getMaximumSize().width, centerComponent.getPreferredSize().height));

        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        panel.add(Box.createVerticalGlue());
        panel.add(centerComponent);
        panel.add(Box.createVerticalGlue());
        return panel;
    }

    /**
     * Queued by searchTextChanged and re-arms itself through it until the controller is disposed,
     * so it keeps firing on that delay. Non-empty text goes to the recent list only when history
     * is not being restored and no popup is open.
     */
    private Runnable addTextToHistoryNow = new Runnable() {
        public void run() {
            if (!manager.viewerState.historyState.isRestoring() && popup == null) {
                final String filterText = filterField.getSearchText();
                if (filterText.length() > 0) {
                    FilterEditingPanel.addRecent(PREFERENCE_KEY, filterText);
                }
            }
            if (!manager.isDisposed()) {
                searchTextChanged();
            }
        }
    };

    /**
     * Called on each edit and by addTextToHistoryNow itself; queues that task through CallSoon
     * with a 5000 delay.
     */
    private void searchTextChanged() {
        CallSoon.add(addTextToHistoryNow, 5000, true);
    }

    /**
     * Static and shared by every FilterPanel; focusChangeNow fires all of their listeners at once.
     */
    private static WeakSimpleListenerManager focusChangeListeners = new WeakSimpleListenerManager();
    private static Runnable focusChangeNow = new Runnable() {
        public void run() {
            focusChangeListeners.fire();
        }
    };

    static {
        // Every property change of the keyboard focus manager, not only focus-owner changes,
        // schedules one broadcast through CallSoon with zero delay.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                int delay = 0;
                CallSoon.add(focusChangeNow, delay, true);
            }
        });
    }

    /**
     * Set only when the popup turned out to be a heavyweight Window; null for lightweight popups.
     */
    private Window popupWindow;
    /**
     * Non-null while a filter popup is open; most popup logic tests this first.
     */
    private Popup popup;

    /**
     * Gathers distinct, non-hidden qualifier names for the popup's field list, sorted via
     * GeneralUtilities.sort. Each visible annotation contributes at most 101 segments, since
     * count++ > 100 breaks only once the counter has reached 101.
     */
    public static List<String> getAnnotationQualifiers(SequenceViewerController controller) {
        Set<String> qualifiers = new HashSet<String>();
        for (SequenceAnnotation annotation : controller.annotations.getSequenceAnnotations()) {
            if (!annotation.isVisible()) {
                continue;
            }
            int count = 0;
            for (AnnotationSegment seg : annotation.getSegments()) {
                if (count++ > 100) {
                    break;
                }
                addQualifiersFrom(seg, qualifiers);
            }
        }
        // Also scans segments at each visible position, but only up to index 100 and at most 101
        // segments each; if the visible range starts past 100 this loop does not run.
        for (int i = controller.getVisibleSequenceStart(); i < controller.getVisibleSequenceEnd() && i <= 100; i++) {
            List<AnnotationSegment> segs = controller.annotations.getSegments(i, false, true);
            int r = 0;
            for (AnnotationSegment seg : segs) {
                if (r++ > 100) {
                    break;
                }
                addQualifiersFrom(seg, qualifiers);
            }
        }
        List<String> list = new ArrayList<String>(qualifiers);
        GeneralUtilities.sort(list);
        return list;
    }

    private static void addQualifiersFrom(AnnotationSegment seg, Set<String> qualifiers) {
        for (SequenceAnnotationQualifier q : seg.getQualifiers()) {
            if (!q.isHidden()) {
                qualifiers.add(q.getName());
            }
        }
    }

    /**
     * No-op when nothing is open. Otherwise records the current text as recent, hides the popup,
     * unregisters whichever listeners the lightweight or heavyweight opening path installed,
     * clears the popup state and returns focus to the text field.
     */
    public void clearPopupNow() {
        if (popup == null) {
            return;
        }

        FilterEditingPanel.addRecent(PREFERENCE_KEY, filterField.getSearchText());

        popup.hide();
        popup = null;

        if (currentLightWeightPopupParentWindowFocusListener != null) {
            currentLightWeightPopupParentWindow.removeWindowFocusListener(currentLightWeightPopupParentWindowFocusListener);
        }
        currentLightWeightPopupParentWindow = null;
        currentLightWeightPopupParentWindowFocusListener = null;
        if (currentWindowMouseListener != null) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(currentWindowMouseListener);
        }
        currentWindowMouseListener = null;
        if (popupWindow != null) {
            popupWindow.removeWindowFocusListener(windowFocusListener);
        }

        popupWindow = null;

        // Clearing currentEditingPanel makes any still-queued PopupFocusTask or PopupShowTask
        // return without acting.
        currentEditingPanel = null;
        currentPopupComponent = null;

        filterField.requestFocusInWindow();
    }

    /**
     * True when the heavyweight popup window has focus, or when the window holding the viewer's
     * root pane has focus and no viewer dialog is showing; false whenever the controller, its main
     * component or root pane is missing.
     */
    final boolean isFocussed() {
        final Window focusedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
        if (popupWindow != null) {
            if (focusedWindow == popupWindow) {
                return true;
            }
        }
        if (manager == null) {
            return false;
        }
        if (manager.mainComponent == null) {
            return false;
        }
        final JRootPane rootPane = manager.mainComponent.getRootPane();
        if (rootPane == null) {
            return false;
        }
        return rootPane.getParent() == focusedWindow && !manager.dialogState.isShowing();
    }

    private WindowFocusListener windowFocusListener = new FilterFocusListener(
            this);
    /**
     * Non-null while a popup is open; the search listener and both opening tasks check it before
     * acting.
     */
    FilterEditingPanel currentEditingPanel;
    /**
     * Component read from Popup's private getComponent; checkForPopupLostFocus treats focus inside
     * it as still being in the popup.
     */
    private Object currentPopupComponent;
    /**
     * Stays false until an opening task has focused the popup, so focus changes made while opening
     * cannot close it.
     */
    boolean focusedCurrentPopup = false;
    private final SimpleListener focusChangeListener;
    /**
     * These three are installed by PopupShowTask for lightweight popups and removed in
     * clearPopupNow.
     */
    WindowAdapter currentLightWeightPopupParentWindowFocusListener;
    AWTEventListener currentWindowMouseListener;
    Window currentLightWeightPopupParentWindow;

    /**
     * Clicking while a popup is open closes it instead of reopening. Any button other than the
     * first shows the saved-filters menu; the first opens the editor popup, but only with an
     * active license.
     */
    private void showFilterDialog(MouseEvent e) {
        final boolean rightMouse = e.getButton() != MouseEvent.BUTTON1;
        if (manager == null) {
            return;
        }
        if (popup != null) {
            clearPopupNow();
            return;
        }
        if (!manager.license.isActive()) {
            Dialogs.showMessageDialog("Filtering requires an active license");

            return;
        }
        if (rightMouse) {
            showSavedItemsPopup(e);
            return;
        }
        final PopupFactory popupFactory = PopupFactory.getSharedInstance();

        final JPanel borderPanel = new JPanel(new BorderLayout());
        borderPanel.setBorder(new LineBorder(Color.gray));
        borderPanel.setBackground(Color.gray);
        borderPanel.setOpaque(true);

        List<String> fields = getFields();
        final List<String> extraFields = new ArrayList<String>();
        // Field order is the first two standard fields, then annotation qualifiers, then the
        // remaining standard fields; this needs getFields to return at least two entries.
        extraFields.add(fields.get(0));
        extraFields.add(fields.get(1));
        extraFields.addAll(getAnnotationQualifiers(manager));
        extraFields.addAll(fields.subList(2, fields.size()));

        currentEditingPanel = new FilterEditingPanel(manager.getFilterContext(), filterField, extraFields, fields,
                PREFERENCE_KEY, new SimpleListener() {
            @Override
            public void objectChanged() {
                clearPopupNow();
            }
        });
        borderPanel.add(currentEditingPanel, BorderLayout.CENTER);
        borderPanel.setSize(borderPanel.getPreferredSize());


        Dimension size = borderPanel.getPreferredSize();
        // Centers the popup under the field: a field at x=100 and 200 wide with a 300-wide popup
        // gives x = 100 + 100 - 150 = 50, and y is one pixel below the field's bottom edge.
        int x = filterField.getLocationOnScreen().x + (filterField.getSize().width / 2) - (size.width / 2);

        int y = filterField.getLocationOnScreen().y + filterField.getSize().height + 1;

        final Rectangle bounds = new Rectangle(filterField.getLocationOnScreen().x,
                filterField.getLocationOnScreen().y, 1, 1);

        // The monitor is chosen from a 1x1 rectangle at the field's top-left corner, and the popup
        // rectangle, enlarged by 4 in width and height, is moved to fit inside it.
        Rectangle pMonitor = GuiUtilities
                .getBoundsOfMonitorThatRectangleIsMostlyIn(bounds);
        Rectangle start = new Rectangle(x, y, size.width + 4, size.height + 4);
        start = GuiUtilities.ensureRectangleIsWithinBounds(start, pMonitor);

        final Point pt = start.getLocation();
        x = pt.x;
        y = pt.y;

        // Reset before showing so checkForPopupLostFocus ignores focus changes made while opening.
        focusedCurrentPopup = false;
        popup = popupFactory.getPopup(manager.getViewerComponent(), borderPanel, x, y);
        // Popup's getComponent is private, so reflection reads it to tell a heavyweight popup (a
        // Window) from a lightweight one; each kind gets its own opening task. Any reflection
        // failure becomes a RuntimeException before the popup is shown.
        try {
            Class clazz = Popup.class;
            final Method getComponent = clazz.getDeclaredMethod("getComponent");
            getComponent.setAccessible(true);
            currentPopupComponent = getComponent.invoke(popup);
            if (currentPopupComponent instanceof Window) {
                final Window w = (Window) currentPopupComponent;
                popupWindow = w;
                manager.scheduler.runLater(new PopupFocusTask(this, w));
            } else {
                SwingUtilities.invokeLater(new PopupShowTask(this, borderPanel));
            }
        } catch (Exception exx) {
            throw new RuntimeException(exx);
        }
        // The lightweight task was queued with invokeLater, so it runs only after show() has
        // returned.
        popup.show();
    }

    private List<String> getFields() {
        return AnnotationFilterFields.getFilterFields(manager);

    }

    /**
     * The menu actions come from FilterEditingPanel, and the menu opens at the click point
     * relative to popupIcon.
     */
    private void showSavedItemsPopup(MouseEvent e) {
        GPopupMenu menu = new GPopupMenu();
        FilterEditingPanel.createSaveActions(menu, PREFERENCE_KEY, filterField.getSearchText(), filterField);
        menu.show(popupIcon, e.getX(), e.getY());
    }

    /**
     * Defers clearPopupNow by one invokeLater per step: 1 closes after one event-queue hop, 2
     * after two, and 0 or less closes at once.
     */
    final void clearPopupLater(final int delay) {
        if (delay > 0) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    clearPopupLater(delay - 1);
                }
            });
        } else {
            clearPopupNow();
        }
    }

    /**
     * Acts only once the popup has been focused and while it is open; a null focus owner is
     * ignored. Walks from the focus owner up its parent chain and keeps the popup if it reaches
     * the popup's component, otherwise closes it after one hop.
     */
    private void checkForPopupLostFocus() {
          if (!focusedCurrentPopup || popup == null) {
            return;
        }
        final Component comp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if (comp == null) {
            return;
        }
        Component current = comp;
        while (current != null) {
            if (current == currentPopupComponent) {
                return;
            }
            current = current.getParent();
        }
        clearPopupLater(1);
    }

    /**
     * Shown and hidden events and any property change on the busy icon trigger the slot check.
     */
    private void addFilterIconVisibilityChangedListener() {
        filteringBusyIcon.addComponentListener(new ComponentListener() {
            public void componentResized(ComponentEvent e) {
            }

            public void componentMoved(ComponentEvent e) {
            }

            public void componentShown(ComponentEvent e) {
                checkPopupVisibility();
            }

            public void componentHidden(ComponentEvent e) {
                checkPopupVisibility();
            }
        });

        filteringBusyIcon.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                checkPopupVisibility();
            }
        });
    }

    /**
     * Runs on the event queue and swaps the busy icon and popupIcon in eastPanel's center slot to
     * match the busy icon's visibility.
     */
    private void checkPopupVisibility() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (filteringBusyIcon.isVisible()) {
                    if (containsPopupIcon) {
                        eastPanel.add(filteringBusyIcon, BorderLayout.CENTER);
                        eastPanel.remove(popupIcon);
                        eastPanel.revalidate();
                        eastPanel.repaint();
                        containsPopupIcon = false;
                    }
                }
                if (!filteringBusyIcon.isVisible()) {
                    if (!containsPopupIcon) {
                        eastPanel.remove(filteringBusyIcon);
                        eastPanel.add(popupIcon, BorderLayout.CENTER);
                        eastPanel.revalidate();
                        eastPanel.repaint();
                        containsPopupIcon = true;
                    }
                }
            }
        });
    }

    /**
     * Needs manager and sequenceViewerAnnotationOptions, so it works only after
     * completeInitialization assigns them. With a license the watermark is empty on Mac and the
     * plain word elsewhere. The field is enabled only when annotations are shown and the license
     * is active.
     */
    public void updateFilterPanelEnabledAndWatermark() {
        if (!manager.license.isActive()) {
            filterField.setEmptyLabel(License.proOnlyName(FILTER_WATERMARK));
        } else {
            filterField.setEmptyLabel(SystemUtilities.isMac() ? "" : FILTER_WATERMARK);
        }
        filterField.setEnabled(sequenceViewerAnnotationOptions.showAnnotationsOption.getValue() && manager.license.isActive());
    }

    /**
     * Guards the one-time listener setup in completeInitialization.
     */
    private boolean hasCompletedInitialization = false;

    /**
     * Can be called again: each call refreshes the controller, options, watermark and busy-icon
     * hookup, but the listeners below are added only on the first call and keep the controller
     * passed then.
     */
    public void completeInitialization(final SequenceViewerController controller, final SequenceViewerAnnotationOptions sequenceViewerAnnotationOptions) {
        this.manager = controller;
        this.sequenceViewerAnnotationOptions = sequenceViewerAnnotationOptions;

        updateFilterPanelEnabledAndWatermark();

        controller.annotations.setBusyIcon(filteringBusyIcon);

        if (hasCompletedInitialization) return;
        hasCompletedInitialization = true;

        filterField.getSearchTextField().addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // Focusing or clicking the text field closes any open popup after one event-queue
                // hop.
                clearPopupLater(1);
            }

            @Override
            public void focusLost(FocusEvent e) {
            }
        });

        filterField.getSearchTextField().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                clearPopupLater(1);
            }
        });

        // Return moves to the next match; Shift+Return passes false to selectNextMatch instead.
        filterField.addReturnPressedListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                controller.annotations.selectNextMatch(true);
            }
        });

        filterField.addShiftReturnPressedListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                controller.annotations.selectNextMatch(false);
            }
        });

        // Escape on an empty field zooms out.
        filterField.addEscapePressedWhenEmptyListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                controller.zoom.zoomOut(true);
            }
        });

        // Pushes text to the annotations filter; stopping clears it and, if zoomed above the
        // minimum, shows that Esc zooms out.
        filterField.addSearchPanelListener(new SearchPanelListener() {
            public void searchStarted(String searchText) {
                controller.annotations.setFilterText(searchText);
            }

            public void searchStopped() {
                controller.annotations.setFilterText("");
                if (controller.zoom.level > controller.zoomBounds.minZoom) {
                    controller.statusBar.showMessage("<Esc> zooms out", false);
                }
            }
        });
    }

    public SearchPanel getFilterField() {
        return filterField;
    }
}
