package com.nordedex.components;

import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import org.virion.jam.util.IconUtils;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Split pane whose divider carries a button that detaches one side component and reattaches it
 * later; direction picks the side that is detached, 0 for bottom or right, 1 for top or left.
 */
public class CollapsableSplitPane extends JSplitPane
{
    /**
     * Icons are loaded once per class, relative to ExpanderPanel, so the image files must sit
     * beside that class.
     */
    private static Icon rightArrowIcon = IconUtils.getIcon(ExpanderPanel.class,"images/splitArrowRight.png");
    private static Icon leftArrowIcon = IconUtils.getIcon(ExpanderPanel.class,"images/splitArrowLeft.png");
    private static Icon upArrowIcon = IconUtils.getIcon(ExpanderPanel.class,"images/splitArrowUp.png");
    private static Icon downArrowIcon = IconUtils.getIcon(ExpanderPanel.class,"images/splitArrowDown.png");

    private static Icon rightArrowRollIcon = IconUtils.getIcon(ExpanderPanel.class,"images/splitArrowRight_Roll.png");
    private static Icon leftArrowRollIcon = IconUtils.getIcon(ExpanderPanel.class,"images/splitArrowLeft_Roll.png");
    private static Icon upArrowRollIcon = IconUtils.getIcon(ExpanderPanel.class,"images/splitArrowUp_roll.png");
    private static Icon downArrowRollIcon = IconUtils.getIcon(ExpanderPanel.class,"images/splitArrowDown_roll.png");

    private int direction;
    private Component collapseComponent;
    private boolean collapsed;
    private final Icon collapsedIcon;
    private final Icon normalIcon;
    private final Icon collapsedIconRoll;
    private final Icon normalIconRoll;
    private JButton collapserButton;
    private int normalLocation;
    /**
     * -1 means no default was set, so restorePreferences falls back to the current divider
     * location.
     */
    private int defaultLocation = -1;
    private Preferences prefs;
    public SimpleListenerManager expansionListeners = new SimpleListenerManager();
    public SimpleListenerManager collapseListeners = new SimpleListenerManager();
    /** Told when the component on the other side (the one the button does not collapse) is shown again. */
    public SimpleListenerManager oppositeExpansionListeners = new SimpleListenerManager();
    /** Told when the component on the other side is hidden, giving the whole pane to the collapsable one. */
    public SimpleListenerManager oppositeCollapseListeners = new SimpleListenerManager();

    /**
     * Which side of the pane is hidden: none, the side the button collapses, or the other side.
     */
    public enum CollapseState {
        normal,
        collapsed,
        oppositeCollapsed
    }

    private boolean oppositeCollapsed;
    private Component oppositeComponent;
    private int oppositeNormalLocation;
    /** The size the bottom or right component starts with, or -1 to leave the divider where it is. */
    private int initialBottomOrRightSize = -1;
    private boolean initialLocationApplied = false;
    private Preferences globalDefaultPrefs;
    private String stateIdentifier;

    /**
     * A split pane whose bottom or right component collapses.
     *
     * @param initialBottomOrRightSize the size the bottom or right component gets when first shown
     *                                 (unless preferences say otherwise), or -1
     */
    public CollapsableSplitPane(int orientation, Component topOrLeftComponent, Component bottomOrRightComponent, int initialBottomOrRightSize)
    {
        this(orientation, true, topOrLeftComponent, bottomOrRightComponent, 0);
        this.initialBottomOrRightSize = initialBottomOrRightSize;
    }

    /**
     * @param direction 0 to collapse up or left, 1 to collapse down or right
     */
    public CollapsableSplitPane(int orientation, boolean continuousLayout, Component topComp, Component bottomComp, int direction)
    {
        super(orientation, continuousLayout, topComp, bottomComp);

        // Only 0 and 1 are accepted; any other value fails before the icons are chosen.
        if (direction != 0 && direction != 1)
            throw new IllegalArgumentException("collapseDirection must be either COLLAPSE_UP_OR_LEFT or COLLAPSE_DOWN_OR_RIGHT");

        this .direction = direction;
        // The normal icon points toward the side that will collapse and the collapsed icon points
        // back, so the arrow always shows where the click will move the divider.
        if (orientation == JSplitPane.VERTICAL_SPLIT)
        {
            if (direction == 0)
            {
                normalIcon = downArrowIcon;
                collapsedIcon = upArrowIcon;
                normalIconRoll = downArrowRollIcon;
                collapsedIconRoll = upArrowRollIcon;
            }
            else
            {
                normalIcon = upArrowIcon;
                collapsedIcon = downArrowIcon;
                normalIconRoll = upArrowRollIcon;
                collapsedIconRoll = downArrowRollIcon;
            }
        }
        else
        {
            if (direction == 0)
            {
                normalIcon = rightArrowIcon;
                collapsedIcon = leftArrowIcon;
                normalIconRoll = rightArrowRollIcon;
                collapsedIconRoll = leftArrowRollIcon;
            }
            else
            {
                normalIcon = leftArrowIcon;
                collapsedIcon = rightArrowIcon;
                normalIconRoll = leftArrowRollIcon;
                collapsedIconRoll = rightArrowRollIcon;
            }
        }

        // The UI is forced to BasicSplitPaneUI so that getDivider is reachable and the divider can
        // hold the button whatever the look and feel.
        setUI(new BasicSplitPaneUI());
        BasicSplitPaneDivider divider = ((BasicSplitPaneUI)getUI()).getDivider();
        divider.setLayout(new GridBagLayout());
        // Every divider move is persisted, including moves made by toggling and restoring; this
        // does nothing until setPreferences has been called.
        divider.addComponentListener(new ComponentAdapter()
        {
            public void componentMoved(ComponentEvent e)
            {
                savePreferences();
            }
        });
        
        GridBagConstraints gridBagConstraints;

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.weighty = 0.0;

        collapserButton = new JButton("", normalIcon);
        gridBagConstraints.fill = GridBagConstraints.NONE;

        collapserButton.setRolloverIcon(normalIconRoll);

        Dimension preferredSize = new Dimension(48, 7);
        // Divider size ends up 7 for a vertical split and 8 for a horizontal one on Mac, and 10
        // elsewhere, because the non-Mac line overrides both.
        setDividerSize(7);

        if (orientation == JSplitPane.HORIZONTAL_SPLIT)
        {
            setDividerSize(8);
            preferredSize = new Dimension(7, 48);
        }
        if(!Utils.IS_MAC) {
            setDividerSize(10);
        }
        collapserButton.setPreferredSize(preferredSize);
        collapserButton.setMinimumSize(preferredSize);

        collapserButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        collapserButton.setBorderPainted(false);
        collapserButton.setFocusable(false);
        collapserButton.setBackground(null);
        collapserButton.setUI(new BasicButtonUI());
        collapserButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                toggleCollapsed();
            }
        });

        divider.add(collapserButton, gridBagConstraints);

    }

    private void toggleCollapsed()
    {
        // The state flips before the listeners fire, so listeners already see the new state.
        collapsed = !collapsed;
        collapserButton.setIcon(collapsed ? collapsedIcon : normalIcon);
        collapserButton.setRolloverIcon(collapsed ? collapsedIconRoll : normalIconRoll);
        if(!collapsed) {
            expansionListeners.fire();
            // The location saved at collapse time is put back before the component is reattached;
            // on a first expand without a collapse it is 0.
            setDividerLocation(normalLocation);
        }else {
            collapseListeners.fire();
            // Remembered only on collapse, so moving the divider while expanded does not change
            // what expanding restores to.
            normalLocation = getDividerLocation();
        }
        if(getOrientation() == JSplitPane.VERTICAL_SPLIT)
        {
            if(direction == 0)
            {
                if(collapsed)
                {
                    // The removed component is kept here so it can be reattached; setting a side
                    // to null is what hides it.
                    collapseComponent = getBottomComponent();
                    setBottomComponent(null);
                }
                else
                    setBottomComponent(collapseComponent);
            }
            else
            {
                if(collapsed)
                {
                    collapseComponent = getTopComponent();
                    setTopComponent(null);
                }
                else
                    setTopComponent(collapseComponent);
            }
        }
        else
        {
            if(direction == 0)
            {
                if(collapsed)
                {
                    collapseComponent = getRightComponent();
                    setRightComponent(null);
                }
                else
                    setRightComponent(collapseComponent);
            }
            else
            {
                if(collapsed)
                {
                    collapseComponent = getLeftComponent();
                    setLeftComponent(null);
                }
                else
                    setLeftComponent(collapseComponent);
            }
        }
        // The expanded location is written only while not collapsed, so a collapsed divider
        // position never replaces the remembered one.
        savePreferences();
    }

    private void savePreferences() {
        if(prefs == null) {
            return;
        }
        
        prefs.putBoolean("collapsableSplitPaneCollapsed", collapsed);
        if(!collapsed) {
            prefs.putInt("collapsableSplitPaneLocation", getDividerLocation());
        }
    }

    public void restorePreferences() {
        if(prefs == null) {
            return;
        }
        // Location is restored before the collapsed flag so that collapsing stores this location
        // as the one to return to.
        setDividerLocation(prefs.getInt("collapsableSplitPaneLocation", defaultLocation == -1 ? getDividerLocation() : defaultLocation));

        setCollapsed(prefs.getBoolean("collapsableSplitPaneCollapsed", false));
    }

    /**
     * A no-op when the state already matches, so listeners fire only on a real change.
     */
    public void setCollapsed(boolean collapsed) {
        if(collapsed != this.collapsed) {
            toggleCollapsed();
        }
    }

    public void setPreferences(Preferences prefs) {
        this.prefs = prefs;
    }

    public CollapsableSplitPane(int orientation, boolean continuousLayout, int direction)
    {
        this(orientation, continuousLayout, null, null, direction);
    }

    public void setDefaultLocation(int location) {
        this.defaultLocation = location;
    }

    /**
     * Gives the bottom or right component its initial size the first time the pane is laid out
     * with a size, unless a location was restored from the preferences.
     */
    @Override
    public void doLayout() {
        if (!initialLocationApplied && initialBottomOrRightSize >= 0) {
            int size = getOrientation() == JSplitPane.VERTICAL_SPLIT ? getHeight() : getWidth();
            if (size > 0) {
                initialLocationApplied = true;
                if (prefs == null || prefs.getInt("collapsableSplitPaneLocation", -1) == -1) {
                    setDividerLocation(Math.max(0, size - getDividerSize() - initialBottomOrRightSize));
                }
            }
        }
        super.doLayout();
    }

    /**
     * Preferences used for the state of identifiers (see {@link #setStateIdentifier}) that have
     * none stored yet in this pane's own preferences.
     */
    public void setGlobalDefaultPreferences(Class preferencesClass) {
        globalDefaultPrefs = Preferences.userNodeForPackage(preferencesClass).node("CollapsableSplitPaneDefaults");
    }

    /**
     * Remembers the current collapse state for the current identifier, then switches to the given
     * one and applies its remembered state (or, if none, the state last used for it in any pane
     * sharing the global default preferences, or else the default state).
     *
     * @param identifier   names what is shown (for example a viewer), or null for the default
     */
    public void setStateIdentifier(String identifier, CollapseState defaultState) {
        storeState();
        stateIdentifier = identifier;
        String key = getStateKey();
        String stored = prefs != null ? prefs.get(key, null) : null;
        if (stored == null && globalDefaultPrefs != null) {
            stored = globalDefaultPrefs.get(key, null);
        }
        CollapseState state = defaultState;
        if (stored != null) {
            try {
                state = CollapseState.valueOf(stored);
            } catch (IllegalArgumentException e) {
                state = defaultState;
            }
        }
        setCollapseState(state);
    }

    private String getStateKey() {
        // Preference keys are limited in length, so long identifiers are replaced by their hash.
        String id = stateIdentifier == null ? "" : stateIdentifier;
        if (id.length() > 40) {
            id = Integer.toHexString(id.hashCode());
        }
        return "collapseState." + id;
    }

    private CollapseState getCollapseState() {
        return oppositeCollapsed ? CollapseState.oppositeCollapsed : (collapsed ? CollapseState.collapsed : CollapseState.normal);
    }

    private void storeState() {
        String key = getStateKey();
        String value = getCollapseState().name();
        if (prefs != null) {
            prefs.put(key, value);
        }
        if (globalDefaultPrefs != null) {
            globalDefaultPrefs.put(key, value);
        }
    }

    private void setCollapseState(CollapseState state) {
        switch (state) {
            case normal:
                setOppositeCollapsed(false);
                setCollapsed(false);
                break;
            case collapsed:
                setOppositeCollapsed(false);
                setCollapsed(true);
                break;
            case oppositeCollapsed:
                setCollapsed(false);
                setOppositeCollapsed(true);
                break;
        }
    }

    /**
     * Makes sure the bottom or right component is shown.
     */
    public void setBottomOrRightComponentNotCollapsed() {
        if (direction == 0) {
            setCollapsed(false);
        } else {
            setOppositeCollapsed(false);
        }
    }

    /**
     * Hides or shows the component on the side that the button does not collapse, giving the whole
     * pane to the other component while it is hidden. A no-op when the state already matches.
     */
    public void setOppositeCollapsed(boolean oppositeCollapsed) {
        if (oppositeCollapsed == this.oppositeCollapsed) {
            return;
        }
        if (oppositeCollapsed && collapsed) {
            setCollapsed(false);
        }
        this.oppositeCollapsed = oppositeCollapsed;
        // The side the button collapses is the bottom or right one for direction 0, so the
        // opposite side is then the top or left one.
        boolean oppositeIsTopOrLeft = direction == 0;
        if (oppositeCollapsed) {
            oppositeNormalLocation = getDividerLocation();
            if (oppositeIsTopOrLeft) {
                oppositeComponent = getTopComponent();
                setTopComponent(null);
            } else {
                oppositeComponent = getBottomComponent();
                setBottomComponent(null);
            }
            collapserButton.setVisible(false);
            oppositeCollapseListeners.fire();
        } else {
            if (oppositeIsTopOrLeft) {
                setTopComponent(oppositeComponent);
            } else {
                setBottomComponent(oppositeComponent);
            }
            oppositeComponent = null;
            collapserButton.setVisible(true);
            setDividerLocation(oppositeNormalLocation);
            oppositeExpansionListeners.fire();
        }
        revalidate();
        repaint();
    }
}
