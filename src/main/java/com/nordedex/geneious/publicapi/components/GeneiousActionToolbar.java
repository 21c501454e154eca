/*
 * Builds a Swing toolbar panel that shows a button for each GeneiousAction, in a main left-hand
 * group and an optional right-hand group, with custom non-button components at either end. On Mac
 * and Windows, buttons that no longer fit in the main group are moved one at a time into a ">>"
 * overflow submenu, and they are moved back as space returns. The resize listener does this work,
 * and it is run again after every add, remove, label change or visibility change. Each button's
 * visibility, whether labels show, and the icon size are stored in the supplied Preferences and
 * changed through a right-click menu. The action lists and their matching component lists (main,
 * right and overflow) must stay aligned index for index.
 */
package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.LayoutManager2;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

/**
 * GeneiousActionToolbar provides a toolbar with convenient support for GeneiousActions.
 * Provides toolbar buttons with a popup menu containing the actions.
 * Provides support for hiding, and adjustment of button size (from 16 to 24 pixel).
 *
 * <p>Buttons are added by call {@link #addAction(GeneiousAction)} or {@link #addButton(javax.swing.AbstractButton, boolean)}.</p>
 */
public class GeneiousActionToolbar extends GPanel {
    /**
     * Holds the keys SHOW_LABELS and LARGE_ICONS, plus BUTTON_VISIBLE and ONE_TIME_REMOVAL_DONE
     * each followed by an action key or a custom component name.
     */
    private final Preferences prefs;

    /**
     * Actions pushed off the main toolbar. Index 0 is the action that left most recently, so it is
     * the first to come back. Each overridden mutator pushes the new contents into popupAction,
     * which is assigned in the constructor before this list is ever changed.
     */
    private final List<GeneiousAction> popupActions = new ArrayList<GeneiousAction>() {
        @Override
        public boolean add(GeneiousAction geneiousAction) {
            boolean b = super.add(geneiousAction);
            updateSubActions();
            return b;
        }

        @Override
        public void add(int index, GeneiousAction element) {
            super.add(index, element);
            updateSubActions();
        }

        @Override
        public GeneiousAction remove(int index) {
            GeneiousAction geneiousAction = super.remove(index);
            updateSubActions();
            return geneiousAction;
        }

        @Override
        public boolean remove(Object o) {
            boolean b = super.remove(o);
            updateSubActions();
            return b;
        }

        @Override
        public void clear() {
            super.clear();
            updateSubActions();
        }

        @Override
        public boolean addAll(Collection<? extends GeneiousAction> c) {
            boolean b = super.addAll(c);
            updateSubActions();
            return b;
        }

        @Override
        public boolean addAll(int index, Collection<? extends GeneiousAction> c) {
            boolean b = super.addAll(index, c);
            updateSubActions();
            return b;
        }

        // Gives the submenu the live list. popupAction.actionPerformed replaces it with a filtered
        // copy just before the menu is shown.
        private void updateSubActions() {
            popupAction.setSubMenuActions(popupActions);
            popupAction.setEnabled(true);
        }
    };

    /**
     * Each entry matches the action at the same index in toolBarActions. The right and popup
     * component lists match their action lists in the same way.
     */
    private final List<JComponent> toolBarComponents = new ArrayList<JComponent>();
    private final List<JComponent> rightToolBarComponents = new ArrayList<JComponent>();
    private final List<JComponent> popupComponents = new ArrayList<JComponent>();
    /**
     * Maps each added action to its button so removeAction can find which component to take out.
     */
    private final Map<GeneiousAction, AbstractButton> allComponents = new HashMap<GeneiousAction, AbstractButton>();
    private final List<GeneiousAction> toolBarActions = new ArrayList<GeneiousAction>();
    private final List<GeneiousAction> rightToolBarActions = new ArrayList<GeneiousAction>();
    /**
     * Actions whose buttons are switched off. Their buttons are invisible and have a zero
     * preferred size, so the overflow width checks ignore them.
     */
    private final List<GeneiousAction> hiddenActions = new ArrayList<GeneiousAction>();

    /**
     * Fallbacks used when no SHOW_LABELS or LARGE_ICONS preference is stored yet.
     */
    private boolean defaultLarge = true;
    private boolean defaultLabels = true;
    private boolean displayLargeLabelsHorizontal = false;

    private final AbstractButton popupButton;
    private final GeneiousAction.SubMenu popupAction;
    private final JToolBar mainToolBar = new JToolBar();
    private final JToolBar rightToolBar = new JToolBar();
    private final JToolBar leftCustomToolBar = new JToolBar();
    private final JToolBar rightCustomToolBar = new JToolBar();
    private final List<CustomToolbarComponent> leftCustomComponents = new ArrayList<CustomToolbarComponent>();
    private final List<CustomToolbarComponent> rightCustomComponents = new ArrayList<CustomToolbarComponent>();

    /**
     * After any toolbar button fires, focus goes back to focusComponent. When it is null, nothing
     * happens.
     */
    private ActionListener buttonFocusListener = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            if (focusComponent == null) {
                return;
            }
            focusComponent.requestFocusInWindow();
        }
    };
    private JComponent focusComponent;

    private boolean popupEnabled = true;
    private boolean iconSizeEnabled = true;
    /**
     * When true, buttons keep the order they were added in. When false, each one is placed by
     * GeneiousAction.getActionsInToolbarOrder.
     */
    private final boolean overridePosition;
    private JToolBar popupToolBar;

    // Default constructor will use the default order of how the buttons area added/sorted
    public GeneiousActionToolbar(Preferences preferences, boolean defaultLargeIcons, boolean defaultShowLabels) {
        this(preferences, defaultLargeIcons, defaultShowLabels, false);
    }

    // In normal usage, calling this toolbar constructor will add the buttons to the toolbar in the order in which they are added
    // This can be useful in allowing you the ability to organise the toolbar exactly as you want it to appear, without the standard toolbar ordering overriding your choices.
    public GeneiousActionToolbar(Preferences preferences, boolean defaultLargeIcons, boolean defaultShowLabels, boolean showButtonsInTheOrderTheyAreAdded) {
        // From left to right the layout is: left custom components, main toolbar, the ">>" button,
        // right actions, right custom components. The last three sit inside rightPanel on the EAST
        // side.
        super(new BorderLayout(0, 0));
        overridePosition = showButtonsInTheOrderTheyAreAdded;
        add(mainToolBar, BorderLayout.CENTER);
        add(leftCustomToolBar, BorderLayout.WEST);
        GPanel rightPanel = new GPanel(new BorderLayout(0, 0));
        add(rightPanel, BorderLayout.EAST);
        GPanel rightEndPanel = new GPanel(new BorderLayout(0, 0));
        rightEndPanel.add(rightToolBar, BorderLayout.CENTER);
        rightEndPanel.add(rightCustomToolBar, BorderLayout.EAST);
        rightPanel.add(rightEndPanel, BorderLayout.EAST);

        defaultLarge = defaultLargeIcons;
        defaultLabels = defaultShowLabels;
        prefs = preferences;
        setBorder(new EmptyBorder(0, 10, 0, 0));
        // Toolbar borders are kept only on the Mac/Java combination detected below. Otherwise they
        // are removed.
        if (!isMacOsVersionRequiringAdjustedButtonMargins()) {
            mainToolBar.setBorder(null);
            rightToolBar.setBorder(null);
        }
        mainToolBar.addMouseListener(popupMouseListener);
        rightToolBar.addMouseListener(popupMouseListener);
        mainToolBar.setFloatable(false);
        rightToolBar.setFloatable(false);
        for (JToolBar customToolBar : new JToolBar[] {leftCustomToolBar, rightCustomToolBar}) {
            customToolBar.setBorder(null);
            customToolBar.setFloatable(false);
            customToolBar.addMouseListener(popupMouseListener);
        }

        // Field initializers have already run at this point, even those written below the
        // constructor, so both check items and toolBarListener exist here.
        showLabelsItem.setSelected(prefs.getBoolean(SHOW_LABELS, defaultLabels));
        iconSizeItem.setSelected(prefs.getBoolean(LARGE_ICONS, defaultLarge));

        mainToolBar.addComponentListener(toolBarListener);

        // The overflow button is itself a SubMenu action with a bold ">>" label. Hidden actions
        // stay in popupActions so they keep their place, but they are filtered out of the copy
        // shown each time the menu opens.
        popupAction = new GeneiousAction.SubMenu(
                new GeneiousActionOptions("<html><b>>></b></html>", null, null).setInMainToolbar(true, 0.999),
                popupActions
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                ArrayList<GeneiousAction> actions = new ArrayList<GeneiousAction>(popupActions);
                actions.removeAll(hiddenActions);
                setSubMenuActions(actions);
                super.actionPerformed(e);
            }
        };

        // The button stays hidden until the first action overflows.
        popupButton = popupAction.asToolbarButton();
        popupButton.setVisible(false);
        popupToolBar = new JToolBar();
        popupToolBar.setLayout(new BorderLayout());
        popupToolBar.setFloatable(false);
        popupToolBar.add(popupButton, BorderLayout.CENTER);
        popupButton.addMouseListener(popupMouseListener);
        rightPanel.add(popupToolBar, BorderLayout.CENTER);
    }

    /**
     * This is also called directly with a null event after changes that alter widths. The event is
     * never read.
     */
    private ComponentAdapter toolBarListener = new ComponentAdapter() {
        public void componentResized(ComponentEvent e) {
            // Overflow handling is only done on Mac and Windows.
            if (!SystemUtilities.isMac() && !SystemUtilities.isWindows()) {
                return;
            }

            // The work runs later on the event queue so that layout has settled. Each pass moves
            // at most one action and then calls run() again. Example: width 300 and preferred
            // width 360, so the last button is moved out. If the preferred width is now 290, the
            // next pass finds 10 pixels spare. Against a 70-pixel head-of-popup button that is not
            // enough, so it stops.
            Runnable run = new Runnable() {
                public void run() {
                    // Don't bother if not showing
                    if (!mainToolBar.isShowing()) {
                        return;
                    }

                    if (mainToolBar.getSize().getWidth() < mainToolBar.getPreferredSize().getWidth() && toolBarComponents.size() > 0) {
                        JComponent removedComp = toolBarComponents.remove(toolBarComponents.size() - 1);
                        GeneiousAction removedAction = toolBarActions.remove(toolBarActions.size() - 1);
                        // Prepending means the most recently removed action is first to return,
                        // which restores the toolbar's earlier order.
                        popupActions.add(0, removedAction);
                        popupComponents.add(0, removedComp);
                        removedComp.setVisible(false);
                        if (popupActions.size() == 1) {
                            popupButton.setVisible(true);
                        }

                        run();
                    } else if (popupActions.size() > 0) {
                        // A true result means the head action did not fit and was left where it
                        // is, so the loop ends. A false result means it moved, so the next pass
                        // checks again.
                        boolean forcedMove = moveActionFromPopupToToolbar(false);
                        if (forcedMove) {
                            return;
                        }
                        run();
                    }
                }
            };

            EventQueue.invokeLater(run);

        }

    };

    /**
     * Visibility keys are BUTTON_VISIBLE followed by the action key or custom name. So two actions
     * with the same key share one setting.
     */
    private static final String SHOW_LABELS = "showLabels";
    private static final String LARGE_ICONS = "largeIcons";
    private static final String BUTTON_VISIBLE = "buttonVisible";
    private static final String ONE_TIME_REMOVAL_DONE = "oneTimeRemovalDone";

    /**
     * A component other than a button shown in the toolbar, such as a filter field.
     */
    public static class CustomToolbarComponent {
        /**
         * Plain immutable holder. addCustomComponent reads its values once when the component is
         * added.
         */
        private final String name;
        private final JComponent component;
        private final double toolbarPriority;
        private final boolean floatRight;
        private final boolean defaultVisible;

        /**
         * @param name            identifies the component, also in the visibility preference
         * @param component       the component to show
         * @param toolbarPriority orders the custom components on the same side; lower comes first
         * @param floatRight      true to show it at the right-hand end of the toolbar
         * @param defaultVisible  whether it is shown before the user has chosen otherwise
         */
        public CustomToolbarComponent(String name, JComponent component, double toolbarPriority, boolean floatRight, boolean defaultVisible) {
            this.name = name;
            this.component = component;
            this.toolbarPriority = toolbarPriority;
            this.floatRight = floatRight;
            this.defaultVisible = defaultVisible;
        }

        public String getName() {
            return name;
        }

        public JComponent getComponent() {
            return component;
        }

        public double getToolbarPriority() {
            return toolbarPriority;
        }

        public boolean isFloatRight() {
            return floatRight;
        }

        public boolean isDefaultVisible() {
            return defaultVisible;
        }
    }

    /**
     * Adds a custom component to the left or right end of the toolbar, placed among the other custom components on
     * that side by its priority. Its visibility follows the stored preference for its name, else its default.
     */
    public void addCustomComponent(CustomToolbarComponent customComponent) {
        List<CustomToolbarComponent> list = customComponent.isFloatRight() ? rightCustomComponents : leftCustomComponents;
        JToolBar customToolBar = customComponent.isFloatRight() ? rightCustomToolBar : leftCustomToolBar;
        // The new component goes after every existing component with a priority less than or equal
        // to its own, so equal priorities keep the order they were added in. Example: priorities
        // [1, 2, 2, 5] and new priority 2 give position 3. The same index is used in the JToolBar,
        // which therefore must hold only these components.
        int position = 0;
        while (position < list.size() && list.get(position).getToolbarPriority() <= customComponent.getToolbarPriority()) {
            position++;
        }
        list.add(position, customComponent);
        JComponent component = customComponent.getComponent();
        component.setVisible(prefs.getBoolean(BUTTON_VISIBLE + customComponent.getName(), customComponent.isDefaultVisible()));
        customToolBar.add(component, position);
        revalidate();
    }

    /**
     * Forgets the stored visibility of the action, once per action name, so that its default visibility applies
     * again when it is next added.
     */
    public void applyOneTimeRemovalFromToolbarPreferences(GeneiousAction action) {
        // The stored visibility is deleted once per key. If this runs before addAction, addButton
        // finds no preference and stores the new default.
        String key = getActionKey(action);
        if (prefs.getBoolean(ONE_TIME_REMOVAL_DONE + key, false)) {
            return;
        }
        prefs.remove(BUTTON_VISIBLE + key);
        prefs.putBoolean(ONE_TIME_REMOVAL_DONE + key, true);
    }

    /**
     * @param forceMove Force a move even if there doesn't appear to be enough room to show the toolbar without the additional button
     * @return true if the button was not moved, false if it was. A true result can only be returned if forceMove is false.
     */
    private boolean moveActionFromPopupToToolbar(boolean forceMove) {
        // Precondition: popupActions is not empty. Index 0 is the candidate, meaning the action
        // that overflowed last.
        JComponent addedComp = popupComponents.get(0);
        GeneiousAction addedAction = popupActions.get(0);

        // The moved button must be strictly narrower than the spare width. Example: 80 spare and
        // an 80-wide button means it stays.
        int spareSpace = mainToolBar.getSize().width - mainToolBar.getPreferredSize().width;
        if (!forceMove && spareSpace <= addedComp.getPreferredSize().width) {
            return true;
        }

        popupComponents.remove(addedComp);
        popupActions.remove(addedAction);
        toolBarActions.add(addedAction);
        toolBarComponents.add(addedComp);
        // A hidden action still moves back to the toolbar list, but its button stays invisible.
        if (!hiddenActions.contains(addedAction)) {
            addedComp.setVisible(true);
        }

        if (popupActions.size() == 0) {
            popupButton.setVisible(false);
        }
        return false;
    }

    /**
     * Every forced call removes one entry, so the loop ends. addButton uses this so positions are
     * worked out over the full main list. The resize pass then pushes any overflow back out.
     */
    private void forceAllActionsToTheToolbar() {
        while (popupActions.size() > 0) {
            moveActionFromPopupToToolbar(true);
        }
    }


    private void doToolBarPopup(Component invoker, int x, int y, boolean includeSizeOptions) {
        // Each time it opens, the menu is built from scratch, so it always reflects the current
        // lists and preferences.
        if (!popupEnabled) return;
        final JPopupMenu menu = new JPopupMenu();
        if (includeSizeOptions) {
            // The check states are read again from preferences in case they were changed since the
            // items were last shown.
            showLabelsItem.setSelected(prefs.getBoolean(SHOW_LABELS, defaultLabels));
            iconSizeItem.setSelected(prefs.getBoolean(LARGE_ICONS, defaultLarge));
            iconSizeItem.setEnabled(iconSizeEnabled);
            menu.add(showLabelsItem);
            menu.add(iconSizeItem);
            menu.addSeparator();
        }

        // The component list and the action list are built in the same order, with popup entries
        // taken from last index to first. This way index i in both lists names the same button.
        List<JComponent> allComponents = new ArrayList<JComponent>();
        allComponents.addAll(toolBarComponents);
        for (int i = popupComponents.size() - 1; i >= 0; i--) {
            allComponents.add(popupComponents.get(i));
        }
        allComponents.addAll(rightToolBarComponents);

        List<GeneiousAction> allActions = new ArrayList<GeneiousAction>();
        allActions.addAll(toolBarActions);
        for (int i = popupActions.size() - 1; i >= 0; i--) {
            allActions.add(popupActions.get(i));
        }
        allActions.addAll(rightToolBarActions);


        for (int i = 0; i < allActions.size(); i++) {
            final GeneiousAction action = allActions.get(i);
            final JComponent comp = allComponents.get(i);
            String description = action.getDescription();
            JCheckBoxMenuItem item1 = new JCheckBoxMenuItem();
            item1.setAction(new AbstractAction(action.getOptions().getToolbarName()) {
                public void actionPerformed(ActionEvent e) {
                    // replace=true means the user's choice always overwrites any stored
                    // visibility.
                    setActionVisible(action, comp, item1.isSelected(), true);

                }
            });
            item1.setIcon(action.getIcon16());
            // Actions with no stored visibility appear checked.
            item1.setSelected(prefs.getBoolean(BUTTON_VISIBLE + getActionKey(action), true));
            // An action with exactly this description is listed as "History" rather than by its
            // toolbar name.
            if (description != null && description.equals("Back and forwards history")) {
                item1.setText("History");
            }
            menu.add(item1);
        }
        // The menu opens two pixels right of the click point, relative to the component that
        // received the mouse event.
        menu.show(invoker, x + 2, y);
    }

    private void setActionVisible(GeneiousAction action, JComponent comp, boolean isVisible, boolean replace) {

        // With replace false, a stored preference wins and nothing changes.
        if (!replace && prefs.get(BUTTON_VISIBLE + getActionKey(action), null) != null) {
            return;
        }

        if (!isVisible) {
            hiddenActions.add(action);
            comp.setVisible(false);
            // The zero size keeps a hidden button from counting in the width checks used for
            // overflow.
            comp.setPreferredSize(new Dimension(0, 0));
        } else {
            hiddenActions.remove(action);
            comp.setPreferredSize(null);
            // A button being shown again stays invisible while its action sits in the overflow
            // menu. It becomes visible when moved back.
            if (!this.popupActions.contains(action)) {
                comp.setVisible(true);
            }
        }
        prefs.putBoolean(BUTTON_VISIBLE + getActionKey(action), isVisible);
        // Widths have changed, so the overflow pass runs again.
        toolBarListener.componentResized(null);
    }

    private String getActionKey(GeneiousAction action) {

        // The key is the action name. When the name is empty, the description is used instead.
        String name = action.getName();
        String description = action.getDescription();
        // Some existing actions are given blank tool names, in which case use the description as the tool name.
        if (action.getName().equals("")) {
            name = description;
        }
        return name;
    }

    /**
     * To be called by external components which set/reset the toolbar to use large icons.
     *
     * @param isLarge boolean to determine whether or not the icons on the toolbar are large or not.
     */
    public void setLargeIcons(boolean isLarge) {
        // doClick toggles the item and runs its action, so icons are swapped and the preference
        // saved just as for a user click. Nothing happens if the size already matches.
        if (iconSizeItem.isSelected() == isLarge) {
            return;
        }
        iconSizeItem.doClick();
    }

    public void setShowLabels(boolean isShowLabels) {
        if (showLabelsItem.isSelected() == isShowLabels) {
            return;
        }
        showLabelsItem.doClick();
    }

    public boolean isShowLabels() {
        return showLabelsItem.isSelected();
    }

    public boolean isLargeIcons() {
        return iconSizeItem.isSelected();
    }

    /**
     * Labels are set to each action's toolbar name or cleared. Components that are not buttons are
     * skipped. The ">>" button is in none of these lists, so its label stays.
     */
    private JCheckBoxMenuItem showLabelsItem = new JCheckBoxMenuItem(new AbstractAction("Show Labels") {
        public void actionPerformed(ActionEvent e) {
            List<JComponent> allComponents = new ArrayList<JComponent>();
            allComponents.addAll(toolBarComponents);
            allComponents.addAll(popupComponents);
            allComponents.addAll(rightToolBarComponents);
            for (JComponent comp : allComponents) {
                if (!(comp instanceof AbstractButton)) continue;
                AbstractButton button = (AbstractButton) comp;
                if (showLabelsItem.isSelected()) {
                    button.setText(((GeneiousAction) button.getAction()).getOptions().getToolbarName());
                } else {
                    button.setText("");
                }
            }
            // Label changes alter button widths, so overflow is checked again before the choice is
            // stored.
            toolBarListener.componentResized(null);
            prefs.putBoolean(SHOW_LABELS, showLabelsItem.isSelected());
        }
    });

    /**
     * Swaps each button to its 24- or 16-pixel icon. SubMenu actions use their popup icons, and a
     * missing icon falls back to the category default. Large icons put the label below, or to the
     * right when horizontal labels are set. Small icons always put it to the right.
     */
    private final JCheckBoxMenuItem iconSizeItem = new JCheckBoxMenuItem(new AbstractAction("Large Icons") {
        public void actionPerformed(ActionEvent e) {
            List<JComponent> allComponents = new ArrayList<JComponent>();
            allComponents.addAll(toolBarComponents);
            allComponents.addAll(popupComponents);
            allComponents.addAll(rightToolBarComponents);
            for (JComponent comp : allComponents) {
                if (!(comp instanceof AbstractButton)) continue;
                AbstractButton button = (AbstractButton) comp;
                if (!(button.getAction() instanceof GeneiousAction)) {
                    continue;
                }
                GeneiousAction geneiousAction = (GeneiousAction) button.getAction();
                Icons icons = geneiousAction.getOptions().getIcons();
                if (geneiousAction instanceof GeneiousAction.SubMenu) {
                    GeneiousAction.SubMenu pa = (GeneiousAction.SubMenu) geneiousAction;
                    icons = pa.getPopupIcons();
                }
                if (iconSizeItem.isSelected()) {
                    Icon icon24 = icons.getIcon24();
                    if (icon24 == null) {
                        icon24 = IconUtilities.getCategoryDefaultIcons(geneiousAction.getCategory()).getIcon24();
                    }
                    button.setIcon(icon24);
                    if (displayLargeLabelsHorizontal) {
                        button.setVerticalTextPosition(JButton.CENTER);
                        button.setHorizontalTextPosition(JButton.RIGHT);
                    } else {
                        button.setVerticalTextPosition(JButton.BOTTOM);
                        button.setHorizontalTextPosition(JButton.CENTER);
                    }
                } else {
                    Icon icon16 = icons.getIcon16();
                    if (icon16 == null) {
                        icon16 = IconUtilities.getCategoryDefaultIcons(geneiousAction.getCategory()).getIcon16();
                    }
                    button.setIcon(icon16);
                    button.setVerticalTextPosition(JButton.CENTER);
                    button.setHorizontalTextPosition(JButton.RIGHT);
                }
            }
            prefs.putBoolean(LARGE_ICONS, iconSizeItem.isSelected());
        }
    });

    /**
     * This method will always add the new action to the left-aligned toolbar on the first run.
     * If this method is called more than once with the same Action (identified by its name in the actionOptions)
     * then the toolbar will use its preferences to decide if the button should appear or not.
     *
     * @param action which is the generated GeneiousAction
     * @return the button added to the toolbar
     */
    public AbstractButton addAction(GeneiousAction action) {
        // Same as addAction(action, true, false): visible by default and placed in the main group.
        return addAction(action, true);
    }

    public AbstractButton addAction(GeneiousAction action, boolean defaultVisible) {
        return addAction(action, defaultVisible, false);
    }

    public AbstractButton addAction(GeneiousAction action, boolean defaultVisible, boolean floatRight) {
        AbstractButton button = action.asToolbarButton();
        addButton(button, defaultVisible, floatRight);
        return button;
    }

    /**
     * Add the received button to the left-aligned toolbar instead of the right-aligned toolbar
     *
     * @param button is the button to be added.
     */
    @Deprecated
    public void addButton(AbstractButton button, boolean defaultVisible) {
        addButton(button, defaultVisible, false);
    }

    /**
     * Precondition: the button's action is a GeneiousAction. Any other action throws
     * IllegalArgumentException.
     */
    private void addButton(AbstractButton button, boolean defaultVisible, boolean floatRight) {
        assert button != null;
        if (!(button.getAction() instanceof GeneiousAction)) {
            throw new IllegalArgumentException("cannot add non-GeneiousAction MenuItem to menu.");
        }

        GeneiousAction action = (GeneiousAction) button.getAction();
        allComponents.put(action, button);

        // Add the given "action".
        button.setVerticalTextPosition(JButton.BOTTOM);
        button.setHorizontalTextPosition(JButton.CENTER);

        Icons icons = action.getOptions().getIcons();
        if (action instanceof GeneiousAction.SubMenu) {
            GeneiousAction.SubMenu pa = (GeneiousAction.SubMenu) action;
            icons = pa.getPopupIcons();
        }

        // Icon size comes from the stored preference, so a new button matches the current setting.
        if (prefs.getBoolean(LARGE_ICONS, defaultLarge)) {
            Icon icon24 = icons.getIcon24();
            if (icon24 == null) {
                icon24 = IconUtilities.getCategoryDefaultIcons(action.getCategory()).getIcon24();
            }
            button.setIcon(icon24);
            if (displayLargeLabelsHorizontal) {
                button.setVerticalTextPosition(JButton.CENTER);
                button.setHorizontalTextPosition(JButton.RIGHT);
            }
        } else {
            Icon icon16 = icons.getIcon16();
            if (icon16 == null) {
                icon16 = IconUtilities.getCategoryDefaultIcons(action.getCategory()).getIcon16();
            }
            button.setIcon(icon16);
            button.setVerticalTextPosition(JButton.CENTER);
            button.setHorizontalTextPosition(JButton.RIGHT);
        }

        if (!prefs.getBoolean(SHOW_LABELS, defaultLabels)) {
            button.setText("");
        }

        // The default is stored only the first time a key is seen. After that, the stored value
        // decides and later defaultVisible arguments are ignored.
        if (prefs.get(BUTTON_VISIBLE + getActionKey(action), null) == null) {
            prefs.putBoolean(BUTTON_VISIBLE + getActionKey(action), defaultVisible);
        }

        button.setVisible(prefs.getBoolean(BUTTON_VISIBLE + getActionKey(action), false));


        button.addMouseListener(popupMouseListener);

        button.addActionListener(buttonFocusListener);
        // Overflowed buttons are still children of mainToolBar, only hidden. Pulling every action
        // back first keeps the JToolBar child order, toolBarActions and toolBarComponents aligned
        // when inserting.
        forceAllActionsToTheToolbar();
        List<JComponent> componentList = floatRight ? rightToolBarComponents : toolBarComponents;
        List<GeneiousAction> actionList = floatRight ? rightToolBarActions : toolBarActions;
        if (overridePosition) {
            actionList.add(action);
        } else {
            int position = getToolbarPositionInList(action, actionList);
            actionList.add(position, action);
        }

        if (floatRight) {
            // The action's index in its list is used as the child index in the JToolBar.
            rightToolBar.add(button, actionList.indexOf(action));
        } else {
            mainToolBar.add(button, actionList.indexOf(action));
            invalidateToolbarLayout();
        }
        if (overridePosition) {
            componentList.add(button);
        } else {
            // The action is already in actionList, so this gives the same position computed above.
            componentList.add(getToolbarPositionInList(action, actionList), button);
        }
        if (!button.isVisible()) {
            hiddenActions.add(action);
            button.setPreferredSize(new Dimension(0, 0));
        }
        // The overflow pass runs only once the main toolbar has a width. Before that, the first
        // resize event does it.
        if (!floatRight && mainToolBar.getSize().width > 0) {
            toolBarListener.componentResized(null);
        }
    }

    /**
     * Clears cached layout data so the next layout uses the new child order.
     */
    private void invalidateToolbarLayout() {
        // flow layout is not a LayoutManager2.
        if (mainToolBar.getLayout() instanceof LayoutManager2) {
            ((LayoutManager2) mainToolBar.getLayout()).invalidateLayout(mainToolBar);
        }
    }

    /**
     * Both press and release are checked because platforms differ on which event is the popup
     * trigger. Every press is consumed.
     */
    private MouseListener popupMouseListener = new MouseAdapter() {
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                doToolBarPopup(e.getComponent(), e.getX(), e.getY(), true);
            }
        }

        public void mousePressed(MouseEvent e) {
            if (e.isPopupTrigger()) {
                doToolBarPopup(e.getComponent(), e.getX(), e.getY(), true);
            }
            e.consume();
        }
    };

    /**
     * An action that was never added is ignored. It is removed from every list because it may be
     * in any of them at this point.
     */
    public void removeAction(GeneiousAction action) {
        AbstractButton button = allComponents.get(action);
        if (button == null) return;

        toolBarComponents.remove(button);
        toolBarActions.remove(action);

        rightToolBarComponents.remove(button);
        rightToolBarActions.remove(action);

        popupActions.remove(action);
        popupComponents.remove(button);

        hiddenActions.remove(action);
        mainToolBar.remove(button);
        invalidateToolbarLayout();
        revalidate();
        toolBarListener.componentResized(null);
        allComponents.remove(action);
    }

    // Remove all the buttons/actions
    public void removeAll() {
        // Overrides Container.removeAll, so the panel's own toolbars stay in place. Only their
        // contents and the bookkeeping lists are cleared. Clearing popupActions also empties the
        // submenu.
        mainToolBar.removeAll();
        leftCustomToolBar.removeAll();
        rightCustomToolBar.removeAll();
        leftCustomComponents.clear();
        rightCustomComponents.clear();
        invalidateToolbarLayout();
        toolBarComponents.clear();
        rightToolBarComponents.clear();
        rightToolBarActions.clear();
        toolBarActions.clear();
        popupActions.clear();
        popupComponents.clear();
        revalidate();
        toolBarListener.componentResized(null);
    }

    /**
     * Null turns off the focus return done by buttonFocusListener.
     */
    public void setFocusComponent(JComponent component) {
        focusComponent = component;
    }

    /**
     * This method is unpredictable as to whether it will return the actions in the correct order since things are moved
     * between the (mainToolBar) popup and the (mainToolBar) dynamically
     *
     * @return a list of GeneiousAction currently known to the toolbar
     */
    public List<GeneiousAction> getActions() {
        // Uses the same order as the right-click menu: main actions, popup actions from last index
        // to first, then right actions.
        List<GeneiousAction> allActions = new ArrayList<GeneiousAction>();
        allActions.addAll(toolBarActions);
        for (int i = popupActions.size() - 1; i >= 0; i--) {
            allActions.add(popupActions.get(i));
        }
        allActions.addAll(rightToolBarActions);
        return allActions;
    }

    /**
     * Checked each time the menu is triggered. When false, right-click does nothing.
     */
    public void setPopupEnabled(boolean isPopupEnabled) {
        this.popupEnabled = isPopupEnabled;
    }

    /**
     * Only greys out the Large Icons menu item. setLargeIcons still works.
     */
    public void setIconSizeOptionEnabled(boolean isEnabled) {
        this.iconSizeEnabled = isEnabled;
    }

    /**
     * @param isHorizontal boolean to determine whether or not the label is positioned horizontally or vertically
     */
    public void setLargeIconLabelHorizontal(boolean isHorizontal) {
        // Read when icons are next applied, that is when a button is added or the icon size is
        // toggled. Existing buttons keep their label position until then.
        this.displayLargeLabelsHorizontal = isHorizontal;
    }

    /**
     * Simulate placing the action in the mainToolBar list of sorted actions to get the position/index
     */
    private static int getToolbarPositionInList(GeneiousAction action, List<GeneiousAction> list) {
        // Works on a copy, so the caller's list is unchanged. The action is added only if absent,
        // then the list is sorted and the action's index returned. Example: if the sorted copy is
        // [A, X, B], the result for X is 1.
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>(list);
        if (!list.contains(action)) {
            actions.add(action);
        }
        actions = GeneiousAction.getActionsInToolbarOrder(actions);
        return actions.indexOf(action);
    }

    private static boolean isMacOsVersionRequiringAdjustedButtonMargins() {
        if (!SystemUtilities.isMac()) {
            return false;
        }
        // True only on Mac with a java.version starting "1.5.0", and only when the number after
        // the last underscore is below 16 or os.version starts "10.4". Example: "1.5.0_13" gives
        // 13, so the result is true. A suffix that is not a number gives false.
        String javaVersion = System.getProperty("java.version");
        if (!javaVersion.startsWith("1.5.0")) {
            return false;
        }
        String[] versionParts = javaVersion.split("_");
        try {
            int patchVersion = Integer.parseInt(versionParts[versionParts.length - 1]);
            if (patchVersion < 16) {
                return true;
            }

            return System.getProperty("os.version").startsWith("10.4");
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public void setOpaque(boolean isOpaque) {
        super.setOpaque(isOpaque);
        // These fields are null if setOpaque runs before this object's initializers, and the
        // checks allow for that.
        if (mainToolBar != null) {
            mainToolBar.setOpaque(isOpaque);
        }
        if (rightToolBar != null) {
            rightToolBar.setOpaque(isOpaque);
        }
        if (popupToolBar != null) {
            popupToolBar.setOpaque(isOpaque);
        }
    }
}
