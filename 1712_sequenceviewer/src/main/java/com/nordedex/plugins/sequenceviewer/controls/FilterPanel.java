/*
 * Provides the annotation filter box of a sequence viewer: a search field whose text goes to the
 * manager's annotation filter, a drop-down button that opens a filter-editing popup, a busy icon
 * that takes that button's place while filtering runs, and an optional help button. The panel is
 * built without a manager, so completeInitialization must run before the popup, the license checks
 * or the key handlers can work. Opening the popup records its window or lightweight parent, and
 * focus, window-focus and outside-click listeners then close it through clearPopupNow. A
 * class-wide keyboard-focus listener passes focus changes on to each panel's focusChangeListener.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AnimatedIcon;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakSimpleListenerManager;
import com.nordedex.plugins.sequenceviewer.AnnotationFilter;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.utilities.GuiUtils;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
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
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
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
import java.util.prefs.Preferences;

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
     * Empty-field label; when there is no license it is passed through License.proOnlyName
     * instead.
     */
    private static final String FILTER_WATERMARK = "Filter";


    /**
     * Key passed to FilterEditingPanel for storing recent filter texts and for the saved-items
     * menu.
     */
    public static final String PREFERENCE_KEY = "SequenceViewerAnnotationsFilter";

    private SearchPanel filterField;
    private SequenceViewerManager manager;
    private SequenceViewerAnnotationOptions sequenceViewerAnnotationOptions;
    private JComponent filteringBusyIcon;
    private JButton popupIcon;
    private JPanel eastPanel;
    /**
     * True while eastPanel's center holds popupIcon and false while it holds filteringBusyIcon;
     * checkPopupVisibility flips it so that each swap is done only once.
     */
    private boolean containsPopupIcon = true;

    /**
     * Non-null only while a popup is open; the deferred focus steps return early when it is null,
     * so a popup closed before they run is not focused again.
     */
    FilterEditingPanel currentEditingPanel;
    /**
     * Whatever Popup's internal getComponent returned; checkForPopupLostFocus walks the focus
     * owner's parents looking for it.
     */
    private Object currentPopupComponent;
    /**
     * Set true only once the deferred focus step has run, so focus changes that happen while the
     * popup is still opening do not close it.
     */
    boolean focusedCurrentPopup = false;
    /**
     * Kept in a field so this panel holds its own reference to the listener it registers with the
     * static focusChangeListeners.
     */
    private final SimpleListener focusChangeListener;
    WindowAdapter currentLightWeightPopupParentWindowFocusListener;
    AWTEventListener currentWindowMouseListener;
    Window currentLightWeightPopupParentWindow;
    /**
     * Makes completeInitialization register its field listeners only on the first call.
     */
    private boolean hasCompletedInitialization = false;
    /**
     * Read from the package's user preferences with a default of false; setHideFilteredAnnotations
     * writes it back under the same key.
     */
    private boolean isHideFilteredAnnotations = Preferences.userNodeForPackage(getClass()).getBoolean("hideFilteredAnnotations", false);

    public boolean isHideFilteredAnnotations() {
        // A manager that has a parent manager always hides filtered annotations, whatever the
        // stored preference says.
        return (manager != null && manager.hasParentManager()) || isHideFilteredAnnotations;
    }

    /**
     * Caps the component's maximum height at its preferred height, so the vertical glue above and
     * below centres it vertically while it still stretches horizontally.
     */
    private static JPanel wrapInPanelThatFillsHorizontalButNotVerticalSpace(JComponent component) {
        JPanel wrapper = new JPanel();
        component.setMaximumSize(new Dimension(component.getMaximumSize().width, component.getPreferredSize().height));
        wrapper.setLayout(new BoxLayout(wrapper, BoxLayout.Y_AXIS));
        wrapper.add(Box.createVerticalGlue());
        wrapper.add(component);
        wrapper.add(Box.createVerticalGlue());
        return wrapper;
    }

    /**
     * When isDedicatedToExtension is true, the field gets a fixed 200x18 preferred size, is not
     * wrapped for vertical centring, and no help button is made.
     */
    public FilterPanel(boolean isDedicatedToExtension) {
        super(new BorderLayout());
        filterField = new SearchPanel(FILTER_WATERMARK, null, true, false);
        GuiUtilities.addEditMenuSupport(filterField.getSearchTextField());
        GuiUtilities.addUndoSupport(filterField.getSearchTextField());
        GuiUtilities.addPopupEditMenu(filterField.getSearchTextField());
        if(isDedicatedToExtension) {
            filterField.setPreferredSize(new Dimension(200, 18));
        }
        // Each text change restarts the history timer; the popup is closed unless the editing
        // panel is itself filling the field.
        filterField.addSearchPanelListener(new SearchPanelListener() {
            public void searchStarted(String s) {
                searchTextChanged();
                if(currentEditingPanel != null && !currentEditingPanel.isPopulating()) {
                    clearPopupNow();
                }
            }

            public void searchStopped() {
                if(currentEditingPanel != null && !currentEditingPanel.isPopulating()) {
                    clearPopupNow();
                }
            }
        });

        filteringBusyIcon = AnimatedIcon.getActivityIcon().createComponent();
        filteringBusyIcon.setBorder(new EmptyBorder(0, 3, 0, 3));
        filteringBusyIcon.setVisible(false);

        addFilterIconVisibilityChangedListener();

        popupIcon = new JButton(IconUtilities.getIcons("arrow_down.png").getIcon16());
        popupIcon.setFocusable(false);
        GuiUtils.styleAsIconButton(popupIcon);
        GButton helpButton = null;
        if(!isDedicatedToExtension) {
            helpButton = GuiUtilities.createHelpButton(true);
            if (!SystemUtilities.isMac()) {
                GuiUtils.styleAsIconButton(helpButton);
            }
            helpButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    FilterEditingPanel.showHelpNow(getFields());
                }
            });
        }

        // Seven-pixel spacer on the west side.
        JPanel w = new JPanel();
        w.setPreferredSize(new Dimension(7, 1));
        eastPanel = new JPanel(new BorderLayout());
        eastPanel.add(popupIcon, BorderLayout.CENTER);
        if(helpButton != null) {
            eastPanel.add(helpButton, BorderLayout.EAST);
        }

        // East width is the busy icon's width plus 2 plus the help button's width; e.g. a 16-pixel
        // icon and a 24-pixel help button give 42. The height is the help button's height minus 2,
        // or 1 without one.
        int preferredEastWidth = filteringBusyIcon.getPreferredSize().width + 2 + (helpButton != null ? helpButton.getPreferredSize().width : 0);
        eastPanel.setPreferredSize(new Dimension(preferredEastWidth, helpButton != null ? helpButton.getPreferredSize().height - 2 : 1));
        eastPanel.setBorder(new EmptyBorder(0, 0, 0, 2));

        add(w, BorderLayout.WEST);
        add(isDedicatedToExtension? filterField : wrapInPanelThatFillsHorizontalButNotVerticalSpace(filterField), BorderLayout.CENTER);
        add(eastPanel, BorderLayout.EAST);

        setBorder(new EmptyBorder(3, 0, 3, 0));


        // Fixed only after every child is added, so the minimum matches the full preferred size.
        setMinimumSize(getPreferredSize());

        // Both icons open the popup, because the busy icon sits in popupIcon's place while
        // filtering runs.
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
        focusChangeListener = new SimpleListener() {
            public void objectChanged() {
                checkForPopupLostFocus();
            }
        };
        // Puts this panel's focus check into the static list fired on each keyboard-focus change.
        focusChangeListeners.add(focusChangeListener);

    }

    /**
     * Runs through CallSoon 5000 ms after being scheduled. It records the text as recent only when
     * the filter is not focused and no popup is open, then schedules itself again until the
     * manager is disposed, so it keeps polling every five seconds. It dereferences manager, so it
     * relies on completeInitialization having run.
     */
    private Runnable addTextToHistoryNow = new Runnable() {
        public void run() {
            if(!manager.controls.annotationOptions.isFilterFocused() && popup == null) {
                String filterText = filterField.getSearchText();
                if(filterText.length() > 0) {
                    FilterEditingPanel.addRecent(PREFERENCE_KEY, filterText);
                }
            }
            if(!manager.isDisposed()) {
                searchTextChanged();
            }
        }
    };
    private void searchTextChanged() {
        CallSoon.add(addTextToHistoryNow, 5000, true);
    }


    /**
     * Static and shared by every FilterPanel.
     */
    private static WeakSimpleListenerManager focusChangeListeners = new WeakSimpleListenerManager();
    static {
        // One listener for all focus manager properties; each change schedules focusChangeNow with
        // no delay. focusChangeNow is read only when an event arrives, by which time class
        // initialization has assigned it.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                CallSoon.add(focusChangeNow, 0, true);
            }
        });
    }
    private static Runnable focusChangeNow = new Runnable() {
        public void run() {
            focusChangeListeners.fire();
        }
    };


    // Used for the heavy-weight case
    private Window popupWindow;
    /**
     * Non-null exactly while a popup is shown, so it doubles as the open flag checked by
     * showFilterDialog, addTextToHistoryNow and checkForPopupLostFocus.
     */
    private Popup popup;
    /**
     * Attached only to a heavyweight popup window, and removed in clearPopupNow.
     */
    WindowFocusListener windowFocusListener;

    /**
     * Does nothing when no popup is open. Otherwise it saves the text as recent, hides the popup,
     * removes whichever listeners the heavyweight or lightweight case added, resets all popup
     * state and returns focus to the text field.
     */
    public void clearPopupNow() {
        if(popup != null) {
            FilterEditingPanel.addRecent(PREFERENCE_KEY, filterField.getSearchText());
            popup.hide();
            popup = null;
            if(currentLightWeightPopupParentWindowFocusListener != null) {
                currentLightWeightPopupParentWindow.removeWindowFocusListener(currentLightWeightPopupParentWindowFocusListener);
            }
            currentLightWeightPopupParentWindow = null;
            currentLightWeightPopupParentWindowFocusListener = null;
            if(currentWindowMouseListener != null) {
                Toolkit.getDefaultToolkit().removeAWTEventListener(currentWindowMouseListener);
            }
            currentWindowMouseListener = null;

            if(popupWindow != null) {
                popupWindow.removeWindowFocusListener(windowFocusListener);
            }
            windowFocusListener = null;
            popupWindow = null;

            currentEditingPanel = null;
            currentPopupComponent = null;
            filterField.requestFocusInWindow();
        }
    }

    private boolean isFocussed() {
        Window focussedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
        if(popupWindow != null && focussedWindow == popupWindow) {
            return true;
        }

        if(manager == null) {
            return false;
        }

        if(manager.panel == null) {
            return false;
        }
        JRootPane myRootPane = manager.panel.getRootPane();
        if(myRootPane == null) {
            return false;
        }
        Container ancestorWindow = myRootPane.getParent();
        return ancestorWindow == focussedWindow && !manager.actions.isFocusSuppressed();
    }

    /**
     * Samples qualifier names rather than scanning everything. For each visible track it reads at
     * most 101 wrappers (j++>100 stops once j was 101). For sequence indexes from the minimum up
     * to 100 it reads at most 101 wrappers each. The set collapses duplicates, and the result is
     * sorted.
     */
    public static List<String> getAnnotationQualifiers(SequenceViewerManager manager) {
        Set<String> qualifiers = new HashSet<String>();
        for (SequenceViewerAnnotationTrack track : manager.annotations.getTracks()) {
            if(track.isVisible()) {
                int j = 0;
                for (SequenceAnnotationWrapper wrapper : track.getWrappers()) {
                    if(j++>100) {
                        break;
                    }
                    addQualifiersFrom(wrapper, qualifiers);
                }
            }
        }
        for(int i = manager.getMinimumSequenceNumber(); i < manager.getSequenceCount(); i++) {
            if(i>100) {
                break;
            }
            List<SequenceAnnotationWrapper> wrappers = manager.annotations.getWrappersAt(i, false, true);
            int j = 0;
            for (SequenceAnnotationWrapper wrapper : wrappers) {
                if(j++>100) {
                    break;
                }
                addQualifiersFrom(wrapper, qualifiers);
            }
        }
        List<String> sortedQualifiers = new ArrayList<String>(qualifiers);
        GeneralUtilities.sort(sortedQualifiers);

        return sortedQualifiers;
    }

    /**
     * Hidden qualifiers are skipped, so they never appear as filter options.
     */
    private static void addQualifiersFrom(SequenceAnnotationWrapper wrapper, Set<String> qualifiers) {
        for (SequenceAnnotationQualifier qualifier : wrapper.getQualifiers()) {
            if(!qualifier.isHidden()) {
                qualifiers.add(qualifier.getName());
            }
        }
    }

    /**
     * Checks in order: no manager means ignore; an open popup is toggled closed; without a license
     * a message is shown; any button other than the primary one opens the saved-items menu;
     * otherwise the editing popup is built.
     */
    private void showFilterDialog(MouseEvent e) {
        boolean rightClick = e.getButton() != MouseEvent.BUTTON1;
        
        if(manager == null) {
            return;
        }

        if(popup != null) {
            clearPopupNow();
            return;
        }
        if (!manager.viewerStatistics.hasLicense()) {
            Dialogs.showMessageDialog("Filtering requires an active license");
            return;
        }
        if(rightClick) {
            showSavedItemsPopup(e);
            return;
        }
        PopupFactory pf = PopupFactory.getSharedInstance();
        JPanel popupComponent = new JPanel(new BorderLayout());
        popupComponent.setBorder(new LineBorder(Color.GRAY));
        popupComponent.setBackground(Color.gray);
        popupComponent.setOpaque(true);


        // Options are the first two fields, then the qualifier names, then the remaining fields.
        // E.g. fields [A, B, C] and qualifiers [gene] give [A, B, gene, C]. This needs getFields
        // to return at least two entries.
        List<String> fields = getFields();
        List<String> partOptions = new ArrayList<String>();
        partOptions.add(fields.get(0));
        partOptions.add(fields.get(1));
        partOptions.addAll(getAnnotationQualifiers(manager));
        partOptions.addAll(fields.subList(2, fields.size()));

        // The hide-filtered checkbox is offered only outside a dedicated annotations viewer,
        // matching the Ctrl+H handler.
        GeneiousActionToolbar.CustomToolbarComponent extraOption = null;
        if(!manager.isDedicatedAnnotationsViewer()) {
            final GCheckBox hideFilteredCheckBox = new GCheckBox("Hide Filtered Annotations (Ctrl + H)");
            hideFilteredCheckBox.setToolTipText("<html>Hides (rather than fades) annotations in the graphical view that don't match the filter.<br>No matter what value is selected here, filtered annotations will be excluded from the annotation list and the circular overview.</html>");
            hideFilteredCheckBox.setSelected(isHideFilteredAnnotations);
            hideFilteredCheckBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setHideFilteredAnnotations(hideFilteredCheckBox.isSelected());
                }
            });
            extraOption = new GeneiousActionToolbar.CustomToolbarComponent("hideFilteredAnnotations", hideFilteredCheckBox, 0.1, false, true);
        }
        // The listener passed in lets the editing panel close the popup itself.
        currentEditingPanel = new FilterEditingPanel(manager.isDedicatedAnnotationsViewer(), filterField, extraOption, partOptions, fields, PREFERENCE_KEY, new SimpleListener() {
            @Override
            public void objectChanged() {
                clearPopupNow();
            }
        });

        popupComponent.add(currentEditingPanel, BorderLayout.CENTER);
        popupComponent.setSize(popupComponent.getPreferredSize());
        final Dimension size = popupComponent.getPreferredSize();
        // Centres the popup under the field, one pixel below it. E.g. a field at x=100 that is 200
        // wide and a popup 300 wide give left = 100 + 100 - 150 = 50.
        int left = filterField.getLocationOnScreen().x + (filterField.getSize().width) / 2 - size.width / 2;
        int top = filterField.getLocationOnScreen().y + filterField.getSize().height + 1;


        int pointx = filterField.getLocationOnScreen().x;
        int pointy = filterField.getLocationOnScreen().y;

        // The monitor is chosen from a 1x1 rectangle at the field's top-left corner.
        Rectangle bounds = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(new Rectangle(pointx, pointy, 1, 1));

        Point screenLocation = new Point(left, top);
        // Four extra pixels are allowed in each dimension, then the rectangle is shifted to lie
        // within the monitor.
        Rectangle popupScreenBounds = new Rectangle(screenLocation.x, screenLocation.y, size.width + 4, size.height + 4);
        Point boundedPopupLocation = GuiUtilities.ensureRectangleIsWithinBounds(popupScreenBounds, bounds).getLocation();

        final int x = boundedPopupLocation.x;
        final int y = boundedPopupLocation.y;

        // Reset before showing, so focus checks ignore this popup until its deferred focusing has
        // run.
        focusedCurrentPopup = false;

        // PopupFactory may return either a separate window or a lightweight component; the
        // reflected component decides which set-up runs.
        popup = pf.getPopup(manager.getViewComponent(), popupComponent, x, y);
        try {
            // Popup.getComponent is not public, so reach it through reflection
            Method getWindowMethod = Popup.class.getDeclaredMethod("getComponent");
            getWindowMethod.setAccessible(true);
            currentPopupComponent = getWindowMethod.invoke(popup);
            if(currentPopupComponent instanceof Window) {
                final Window currentPopupComponent = (Window) this.currentPopupComponent;
                // the heavyweight popup case
                popupWindow = currentPopupComponent;
                // Heavyweight case, deferred until the background runner finishes: attach a
                // focus-loss listener, make the window focusable, focus the editor, and bring the
                // window to the front now and again on the next event-queue turn before marking it
                // focused.
                manager.backgroundRunner.runOnFinish(new Runnable() {
                    public void run() {
                        if(currentEditingPanel == null) {
                            return;
                        }
                        windowFocusListener = new PopupFocusLossListener(this);
                        currentPopupComponent.addWindowFocusListener(windowFocusListener);
                        currentPopupComponent.setFocusableWindowState(true);
                        currentEditingPanel.focus();
                        currentPopupComponent.toFront();
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                currentPopupComponent.toFront();
                                focusedCurrentPopup = true;
                            }
                        });
                    }
                });
            } else {
                // the "light weight" popup case
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if(currentEditingPanel == null) {
                            return;
                        }
                        currentEditingPanel.focus();
                        focusedCurrentPopup = true;
                        // The lightweight popup's top-level ancestor is known only once it is in
                        // the hierarchy, hence the invokeLater.
                        currentLightWeightPopupParentWindow = (Window)popupComponent.getTopLevelAncestor();
                        currentLightWeightPopupParentWindowFocusListener = new PopupFocusLossAdapter(this);
                        currentLightWeightPopupParentWindow.addWindowFocusListener(currentLightWeightPopupParentWindowFocusListener);
                        currentWindowMouseListener = new PopupOutsideClickListener(this);
                        // Listens to mouse events across the whole toolkit to catch clicks outside
                        // the popup; clearPopupNow removes it.
                        Toolkit.getDefaultToolkit().addAWTEventListener(currentWindowMouseListener, AWTEvent.MOUSE_EVENT_MASK);

                    }
                });
            }
        } catch (Exception e1) {
            // Any reflection failure surfaces as an unchecked exception, and show is then not
            // reached.
            throw new RuntimeException(e1);
        }
        // Runs before the invokeLater work above, which executes on a later event-queue turn.
        popup.show();
    }

    /**
     * Stores the choice, persists it to user preferences and refreshes the annotations; requires
     * manager to be set.
     */
    public void setHideFilteredAnnotations(boolean hideFilteredAnnotations) {
        isHideFilteredAnnotations = hideFilteredAnnotations;
        Preferences.userNodeForPackage(getClass()).putBoolean("hideFilteredAnnotations", isHideFilteredAnnotations);
        manager.annotations.refresh();
    }

    private List<String> getFields() {
        return AnnotationFilter.getAvailableColumns(manager);
    }

    /**
     * The menu is placed at the click's coordinates relative to popupIcon.
     */
    private void showSavedItemsPopup(MouseEvent e) {
        GPopupMenu gPopupMenu = new GPopupMenu();

        FilterEditingPanel.createSaveActions(gPopupMenu, PREFERENCE_KEY, filterField.getSearchText(), filterField);

        gPopupMenu.show(popupIcon, e.getX(), e.getY());
    }

    /**
     * Waits laterCount event-queue turns before closing: 1 means one invokeLater and then
     * clearPopupNow, while 0 or less closes at once.
     */
    final void clearPopupLater(final int laterCount) {
        if(laterCount > 0) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    clearPopupLater(laterCount - 1);
                }
            });
        } else {
            clearPopupNow();
        }
    }

    /**
     * Acts only after the popup has been focused. A null focus owner is ignored. If the focus
     * owner or any of its parents is the popup component, the popup stays open; otherwise it
     * closes one turn later.
     */
    private void checkForPopupLostFocus() {
        if(focusedCurrentPopup && popup != null) {
            Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            if(focusOwner == null) {
                return;
            }
            Component component = focusOwner;
            while(component != null) {
                if(component == currentPopupComponent) {
                    return;
                } else {
                    component = component.getParent();
                }
            }
            clearPopupLater(1);
        }
    }
    /**
     * Any shown or hidden event and any property change on the busy icon trigger a fresh check.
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
     * Deferred to the next event-queue turn, and swaps the east panel's center between busy icon
     * and button; the containsPopupIcon checks make repeated calls no-ops.
     */
    private void checkPopupVisibility() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (filteringBusyIcon.isVisible() && containsPopupIcon) {
                    eastPanel.add(filteringBusyIcon, BorderLayout.CENTER);
                    eastPanel.remove(popupIcon);
                    eastPanel.revalidate();
                    eastPanel.repaint();
                    containsPopupIcon = false;
                }
                if (!filteringBusyIcon.isVisible() && !containsPopupIcon) {
                    eastPanel.remove(filteringBusyIcon);
                    eastPanel.add(popupIcon, BorderLayout.CENTER);
                    eastPanel.revalidate();
                    eastPanel.repaint();
                    containsPopupIcon = true;
                }
            }
        });
    }

    /**
     * Unlicensed users see the pro-only label; licensed users see an empty label on Mac and
     * "Filter" elsewhere. The field is enabled only when annotations are shown and a license
     * exists, and getValue must return a Boolean.
     */
    public void updateFilterPanelEnabledAndWatermark() {
        if (!manager.viewerStatistics.hasLicense()) {
            filterField.setEmptyLabel(License.proOnlyName(FILTER_WATERMARK));
        } else {
            filterField.setEmptyLabel(SystemUtilities.isMac() ? "" : "Filter");
        }
        filterField.setEnabled((Boolean)sequenceViewerAnnotationOptions.showAnnotationsOption.getValue() && manager.viewerStatistics.hasLicense());
    }

    /**
     * Can be called repeatedly: each call rebinds manager and options, refreshes the label and
     * registers the busy icon. The listeners below are added only on the first call and capture
     * that call's manager parameter, not the field.
     */
    public void completeInitialization(final SequenceViewerManager manager, SequenceViewerAnnotationOptions sequenceViewerAnnotationOptions) {
        this.manager = manager;
        this.sequenceViewerAnnotationOptions = sequenceViewerAnnotationOptions;
        updateFilterPanelEnabledAndWatermark();
        manager.annotations.addBusyIcon(filteringBusyIcon);
        if(hasCompletedInitialization) {
            return;
        }
        hasCompletedInitialization = true;

        // Focusing or clicking the text field closes an open popup one event-queue turn later.
        filterField.getSearchTextField().addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                clearPopupLater(1);
            }

            public void focusLost(FocusEvent e) {

            }
        });

        filterField.getSearchTextField().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                clearPopupLater(1);
            }
        });

        // Return applies the filter with true and Shift+Return with false.
        filterField.addReturnPressedListener(new SimpleListener() {
            public void objectChanged() {
                manager.annotations.applyFilter(true);
            }
        });
        filterField.addShiftReturnPressedListener(new SimpleListener() {
            public void objectChanged() {
                manager.annotations.applyFilter(false);
            }
        });
        // Escape on an empty field zooms out.
        filterField.addEscapePressedWhenEmptyListener(new SimpleListener() {
            public void objectChanged() {
                manager.zoom.zoomOut(true);
            }
        });
        // Forwards text to the annotation filter; on stop it clears the filter and hints at Esc
        // when zoomed in past the fit level.
        filterField.addSearchPanelListener(new SearchPanelListener() {
            public void searchStarted(String text) {
                manager.annotations.setFilterText(text);
            }

            public void searchStopped() {
                manager.annotations.setFilterText("");
                if(manager.zoom.zoomLevel > manager.layout.fitZoomLevel) {
                    manager.statusMessages.showMessage("<Esc> zooms out", false);
                }
            }


        });

        // Ctrl+H toggles hiding outside a dedicated annotations viewer; consuming the event stops
        // the text field from handling it too.
        filterField.getSearchTextField().addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if(e.getKeyCode() == KeyEvent.VK_H && (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0 && !manager.isDedicatedAnnotationsViewer()) {
                    setHideFilteredAnnotations(!isHideFilteredAnnotations);
                    e.consume();
                }
            }
        });
    }

    public SearchPanel getFilterField() {
        return filterField;
    }
}
