/*
 * Builds the sequence viewer's annotation filter bar. Text typed in the search field is passed to
 * the manager's annotation view. A dropdown button opens a filter-editing popup on a left click,
 * or a menu of saved filters on any other button. The constructor only builds widgets:
 * completeInitialization must supply a manager and options before the popup, licence checks,
 * shortcuts and view hooks work, and listener registration in it happens once even if it is called
 * again. Typed text goes into a recent-filter history through a self-rescheduling CallSoon task. A
 * busy throbber given to the annotation view takes the dropdown button's place whenever it is
 * visible.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.FilterPopupWindow;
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
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.AnnotationFilterFields;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;

import java.awt.BorderLayout;
import java.awt.Dimension;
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
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.virion.jam.panels.SearchPanel;
import org.virion.jam.panels.SearchPanelListener;
import org.virion.jam.util.SimpleListener;

public class FilterPanel extends JPanel {

    /**
     * Shown while the field is empty; the unlicensed form is passed through License.proOnlyName,
     * and on Mac the licensed label is empty.
     */
    private static final String FILTER_WATERMARK = "Filter";
    /**
     * Key under which recent and saved filter strings are stored through FilterEditingPanel,
     * shared by the history task, popup dismissal and the saved-items menu.
     */
    public static final String PREFERENCE_KEY = "SequenceViewerAnnotationsFilter";

    private SearchPanel filterField;
    private SequenceViewerManager manager;
    private SequenceViewerAnnotationOptions sequenceViewerAnnotationOptions;
    private JComponent filteringBusyIcon;
    private GButton popupIcon;
    private JPanel eastPanel;
    /**
     * Records which of popupIcon or filteringBusyIcon sits in eastPanel's centre, so
     * checkPopupVisibility swaps them only when the throbber's visibility actually differs.
     */
    private boolean containsPopupIcon = true;
    /**
     * Non-null only from opening the editing popup until popupDismissed runs.
     */
    private FilterEditingPanel currentEditingPanel;
    /**
     * Keeps completeInitialization from adding duplicate listeners when it is called more than
     * once.
     */
    private boolean hasCompletedInitialization = false;
    /**
     * The user's own preference; isHideFilteredAnnotations() also honours the manager's
     * always-hide setting.
     */
    private boolean isHideFilteredAnnotations;

    /**
     * With isDedicatedToExtension the field gets a fixed 200 by 18 size, there is no help button,
     * and the field is added without the vertical-centring wrapper.
     */
    public FilterPanel(boolean isDedicatedToExtension) {
        super(new BorderLayout());
        // Read from the per-package user preferences node, defaulting to false, and written back
        // by setHideFilteredAnnotations.
        isHideFilteredAnnotations = Preferences.userNodeForPackage(getClass()).getBoolean("hideFilteredAnnotations", false);
        filterField = new SearchPanel(FILTER_WATERMARK, null, true, false, "",
                StandardIcons.filter.getIcons().getIcon16(), StandardIcons.platformClose.getIcons().getIcon16(),
                StandardIcons.platformCloseRollover.getIcons().getIcon16());
        GuiUtilities.addEditMenuSupport(filterField.getSearchTextField());
        GuiUtilities.addUndoSupport(filterField.getSearchTextField());
        GuiUtilities.addPopupEditMenu(filterField.getSearchTextField());
        if (isDedicatedToExtension) {
            filterField.setPreferredSize(new Dimension(200, 18));
        }
        // Each text change re-arms history capture and closes an open popup, except while the
        // editing panel is populating, when its own writes into the field would otherwise close
        // it.
        filterField.addSearchPanelListener(new SearchPanelListener() {
            @Override
            public void searchStarted(String searchString) {
                searchTextChanged();

                if (currentEditingPanel != null && !currentEditingPanel.isPopulating()) {
                    clearPopupNow();
                }
            }

            @Override
            public void searchStopped() {
                if (currentEditingPanel != null && !currentEditingPanel.isPopulating()) {
                    clearPopupNow();
                }
            }
        });

        // Starts hidden; every later visibility change goes through
        // addFilterIconVisibilityChangedListener.
        filteringBusyIcon = GuiUtilities.getAnimatedLoadingThrobber(16);
        filteringBusyIcon.setBorder(new EmptyBorder(0,3,0,3));
        filteringBusyIcon.setVisible(false);
        addFilterIconVisibilityChangedListener();

        popupIcon = new GButton(StandardIcons.downPointer.getIcons().getIcon16());
        popupIcon.setFocusable(false);
        popupIcon.setPaintBorderOnlyOnMouseOver(true);
        
        GButton button = null;
        if (!isDedicatedToExtension) {
            button = GuiUtilities.createHelpButton();
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    FilterEditingPanel.showHelpNow(getFields());
                }
            });
        }
        
        // Fixed 7-pixel-wide spacer that keeps the field off the left edge.
        JPanel panel = new JPanel();
        panel.setPreferredSize(new Dimension(7, 1));

        eastPanel = new JPanel(new BorderLayout());
        eastPanel.add(popupIcon, BorderLayout.CENTER);
        if(button != null) {
            eastPanel.add(button, BorderLayout.EAST);
        }

        // Reserves room for the throbber plus 2 pixels and the help button; for example a 22-pixel
        // throbber and 20-pixel button give 44.
        int width = filteringBusyIcon.getPreferredSize().width + 2 + (button != null ? button.getPreferredSize().width : 0);
        // Without a help button the height is 1, so the BorderLayout east slot takes its height
        // from the field.
        eastPanel.setPreferredSize(new Dimension(width, button != null ? button.getPreferredSize().height : 1));
        eastPanel.setBorder(new EmptyBorder(0,0,0,2));
        add(panel, BorderLayout.WEST);
        add(!isDedicatedToExtension ? wrapInPanelThatFillsHorizontalButNotVerticalSpace(filterField) : filterField, BorderLayout.CENTER);
        add(eastPanel, BorderLayout.EAST);

        setBorder(new EmptyBorder(3, 0, 3, 0));

        // Pins the minimum to the preferred size so layout never squeezes the bar below its built
        // size.
        setMinimumSize(getPreferredSize());

        // Both icons open the dialog on release, so a click still works while the throbber has
        // replaced the dropdown button.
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
    }

    /**
     * Works before completeInitialization too, when manager is null and only the local preference
     * counts.
     */
    public boolean isHideFilteredAnnotations() {
        return (manager != null && manager.isAlwaysHideFilteredAnnotations()) || isHideFilteredAnnotations;
    }

    /**
     * Clamps the component's maximum height to its preferred height and puts glue above and below,
     * so it widens with the bar but stays vertically centred.
     */
    private static JPanel wrapInPanelThatFillsHorizontalButNotVerticalSpace(JComponent component) {
        JPanel panel = new JPanel();
        component.setMaximumSize(new Dimension(component.getMaximumSize().width, component.getPreferredSize().height));
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(Box.createVerticalGlue());
        panel.add(component);
        panel.add(Box.createVerticalGlue());
        return panel;
    }

    /**
     * Skips recording while history recording is suspended or a popup is open, and never records
     * empty text. It then calls searchTextChanged again, so capture repeats until the manager is
     * disposed.
     */
    private Runnable addTextToHistoryNow = new Runnable() {
        public void run() {
            if (!manager.historySettings.recording.isSuspended() && customPopup == null) {
                String text = filterField.getSearchText();
                if(text.length() > 0) {
                    FilterEditingPanel.addRecent(PREFERENCE_KEY, text);
                }
            }
            if (!manager.isDisposed()) {
                searchTextChanged();

            }
        }
    };

    private void searchTextChanged() {
        // Queues addTextToHistoryNow through CallSoon with a 5000 delay; because the task requeues
        // itself, one start keeps it cycling.
        CallSoon.add(addTextToHistoryNow, 5000, true);
    }

    /**
     * Non-null while a popup created by showFilterDialog exists; cleared by a second click on the
     * button or by popupDismissed.
     */
    private FilterPopupWindow customPopup;

    /**
     * Runs when the popup closes: records the current text, then drops both references so the next
     * click builds a fresh popup.
     */
    private void popupDismissed() {
        FilterEditingPanel.addRecent(PREFERENCE_KEY, filterField.getSearchText());
        currentEditingPanel = null;
        customPopup = null;
    }

    /**
     * Does nothing unless a popup is both present and showing.
     */
    public void clearPopupNow() {
        if(customPopup != null && customPopup.isShowing()) {
            customPopup.close();
        }
    }

    /**
     * Gathers distinct, non-hidden qualifier names for autocomplete and returns them sorted.
     * Because count++ > 100 is tested before each item, at most 101 annotations are read per shown
     * track and per sequence. Only sequences from the first index up to index 100 inclusive are
     * scanned.
     */
    public static List<String> getAnnotationQualifiers(SequenceViewerManager manager) {
        Set<String> qualifiers = new HashSet<String>();
        List<SequenceViewerAnnotationTrack> tracks = manager.annotationView.getAnnotationTracks();
        for(SequenceViewerAnnotationTrack t : tracks) {
            if(t.isShown()) {
                int count = 0;
                for(SequenceAnnotationWrapper sequenceAnnotation : t.getAnnotations()) {
                    if(count++ > 100) {
                        break; //Don't do more than 100 of each type of track
                    }
                    addQualifiersFrom(sequenceAnnotation, qualifiers);
                }
            }
        }
        // Stops at whichever comes first, the sequence count or index 100.
        for(int i = manager.getFirstSequenceIndex(); i < manager.getSequenceCount() && i <= 100; i++) {
            List<SequenceAnnotationWrapper> annotations = manager.annotationView.getSequenceAnnotations(i, false, true);
            int count = 0;
            for(SequenceAnnotationWrapper sequenceAnnotation : annotations) {
                if(count++ > 100) {
                    break; //Don't do more than 100 of each type of track
                }
                addQualifiersFrom(sequenceAnnotation, qualifiers);
            }
        }
        ArrayList<String> result = new ArrayList<String>(qualifiers);
        GeneralUtilities.sort(result);
        return result;
    }

    private static void addQualifiersFrom(SequenceAnnotationWrapper annotation, Set<String> qualifiers) {
        for(SequenceAnnotationQualifier q : annotation.getQualifiers()) {
            if(!q.isHidden()) {
                qualifiers.add(q.getName());
            }
        }
    }

    /**
     * The checks run in order: no manager means nothing happens; an open popup is closed, so the
     * button toggles; an unlicensed user gets a message; any non-left button shows the saved-items
     * menu instead.
     */
    private void showFilterDialog(MouseEvent evt) {
        boolean rightButton = (evt.getButton() != MouseEvent.BUTTON1);
        if(manager == null) {
            return;
        }

        if(customPopup != null && customPopup.isShowing()){
            customPopup.close();
            customPopup = null;
            return;
        }

        if(!manager.licenseState.isLicensed()) {
            Dialogs.showMessageDialog("Filtering requires an active license");
            return;
        }

        if(rightButton) {
            showSavedItemsPopup(evt);
            return;
        }

        // Autocomplete order is the first two fields, then the gathered qualifiers, then the
        // remaining fields; this needs getFields to return at least two entries.
        List<String> fields = getFields();
        List<String> autocompleteFields = new ArrayList<String>();
        autocompleteFields.add(fields.get(0));
        autocompleteFields.add(fields.get(1));
        autocompleteFields.addAll(getAnnotationQualifiers(manager));
        autocompleteFields.addAll(fields.subList(2, fields.size()));

        GeneiousActionToolbar.CustomToolbarComponent customComponent = null;

        // The hide-filtered checkbox appears only outside simplified view, matching the Ctrl+H
        // shortcut's guard, and applies each change immediately.
        if(!manager.isSimplifiedView()){
            final GCheckBox hideFilteredCheckBox = new GCheckBox("Hide Filtered Annotations (Ctrl + H)");
            hideFilteredCheckBox.setToolTipText("<html>Hides (rather than fades) annotations in the graphical view that don't match the filter.<br>" +
                    "No matter what value is selected here, filtered annotations will be excluded from the annotation list and the circular overview.</html>");
            hideFilteredCheckBox.setSelected(isHideFilteredAnnotations);
            hideFilteredCheckBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setHideFilteredAnnotations(hideFilteredCheckBox.isSelected());
                }
            });
            customComponent = new GeneiousActionToolbar.CustomToolbarComponent("hideFilteredAnnotations", hideFilteredCheckBox, 0.1, false, true);
        }

        // When the editing panel signals a change, the popup closes.
        currentEditingPanel = new FilterEditingPanel(manager.isSimplifiedView(), filterField, customComponent, autocompleteFields, fields, PREFERENCE_KEY,
                new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        clearPopupNow();
                    }
                });
        // The first runnable moves focus into the editing panel; the second runs popupDismissed
        // when the window closes.
        customPopup = new FilterPopupWindow(currentEditingPanel, filterField, -1, manager.getPopupOwner(),
                new Runnable() {
                    @Override
                    public void run() {
                        currentEditingPanel.focus();
                    }
                }, new Runnable() {
            @Override
            public void run() {
                popupDismissed();
            }
        });
    }

    /**
     * Stores, persists and applies the setting at once; it needs a manager, so it is reachable
     * only after completeInitialization.
     */
    public void setHideFilteredAnnotations(boolean isSelected) {
        isHideFilteredAnnotations = isSelected;
        Preferences.userNodeForPackage(getClass()).putBoolean("hideFilteredAnnotations", isHideFilteredAnnotations);
        manager.annotationView.refreshAnnotations();
    }

    /**
     * Field names come from AnnotationFilterFields for the current manager; showFilterDialog
     * relies on their order.
     */
    private List<String> getFields() {
        return AnnotationFilterFields.getFields(manager);
    }

    /**
     * The menu holds the save actions for the current text and appears at the click point relative
     * to the dropdown button.
     */
    private void showSavedItemsPopup(MouseEvent evt) {
        GPopupMenu subMenu = new GPopupMenu();
        FilterEditingPanel.createSaveActions(subMenu, PREFERENCE_KEY, filterField.getSearchText(), this.filterField);
        subMenu.show(popupIcon, evt.getX(), evt.getY());
    }

    /**
     * Both the component listener and the property listener route to checkPopupVisibility;
     * repeated calls are harmless because containsPopupIcon makes the swap idempotent.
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
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                checkPopupVisibility();
            }
        });
    }

    /**
     * Deferred with invokeLater so the swap runs on the event thread after the current event;
     * revalidate and repaint are needed because the BorderLayout centre child changes.
     */
    private void checkPopupVisibility() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if(filteringBusyIcon.isVisible() && containsPopupIcon) {
                    eastPanel.add(filteringBusyIcon, BorderLayout.CENTER);
                    eastPanel.remove(popupIcon);
                    eastPanel.revalidate();
                    eastPanel.repaint();
                    containsPopupIcon = false;
                }
                if(!filteringBusyIcon.isVisible() && !containsPopupIcon) {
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
     * The field is enabled only when the show-annotations option is true and a licence is active.
     */
    public void updateFilterPanelEnabledAndWatermark() {
        if(!manager.licenseState.isLicensed()) {
            filterField.setEmptyLabel(License.proOnlyName(FILTER_WATERMARK));
        }
        else {
            filterField.setEmptyLabel(SystemUtilities.isMac() ? "" : FILTER_WATERMARK);
        }
        filterField.setEnabled((Boolean) sequenceViewerAnnotationOptions.showAnnotationsOption.getValue() && manager.licenseState.isLicensed());
    }

    /**
     * The manager, options and throbber are bound on every call, so a new manager can be attached;
     * everything after the guard registers once.
     */
    public void completeInitialization(SequenceViewerManager manager, SequenceViewerAnnotationOptions sequenceViewerAnnotationOptions) {
        this.manager = manager;
        this.sequenceViewerAnnotationOptions = sequenceViewerAnnotationOptions;
        updateFilterPanelEnabledAndWatermark();
        manager.annotationView.setFilteringBusyIcon(filteringBusyIcon);
        if (hasCompletedInitialization) {
            return;
        }
        hasCompletedInitialization = true;

        // Focusing or clicking the field dismisses any popup, using dismiss(1) rather than close.
        filterField.getSearchTextField().addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                clearPopup1();
            }

            public void focusLost(FocusEvent e) {
            }
        });

        filterField.getSearchTextField().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                clearPopup1();
            }
        });

        // Return and Shift+Return step through filter matches, passing true and false respectively
        // to jumpToFilterMatch.
        filterField.addReturnPressedListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                manager.annotationView.jumpToFilterMatch(true);
            }
        });

        filterField.addShiftReturnPressedListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                manager.annotationView.jumpToFilterMatch(false);
            }
        });

        // Escape in an empty field zooms out instead of clearing.
        filterField.addEscapePressedWhenEmptyListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                manager.zoom.zoomOut(true);
            }
        });

        // This listener feeds the annotation view; clearing the search sets an empty filter and,
        // if zoomed in beyond the minimum, shows a status hint that Esc zooms out.
        filterField.addSearchPanelListener(new SearchPanelListener() {

            @Override
            public void searchStarted(String string) {
                manager.annotationView.setFilterText(string);
            }

            @Override
            public void searchStopped() {
                manager.annotationView.setFilterText("");
                if (manager.zoom.level > manager.viewSettings.minimumZoomLevel) {
                    manager.statusBar.showMessage("<Esc> zooms out", false);
                }
            }
        });

        // Ctrl+H toggles hiding outside simplified view; consuming the event keeps the key from
        // reaching the text field.
        filterField.getSearchTextField().addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if(e.getKeyCode() == KeyEvent.VK_H && ((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0) && !manager.isSimplifiedView()) {
                    setHideFilteredAnnotations(!isHideFilteredAnnotations);
                    e.consume();
                }
            }
        });
    }

    /**
     * Unlike clearPopupNow, this dismisses without first checking that the popup is showing.
     */
    private void clearPopup1() {
        if(customPopup != null) {
            customPopup.dismiss(1);
        }
    }

    public SearchPanel getFilterField() {
        return filterField;
    }

}
