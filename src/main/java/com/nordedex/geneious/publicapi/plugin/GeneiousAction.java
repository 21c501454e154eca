/*
 * An abstract Swing action whose display settings (name, description, icons, shortcut, menu, popup
 * and toolbar placement, pro-only flag) live in its own copy of GeneiousActionOptions. Getters
 * read that copy; setName, setIcons and setDescription also fire custom property changes.
 * asMenuItem and asToolbarButton build new Swing components bound to the action, and attach
 * listeners held through weak references so renames, icon, description and toggle changes reach
 * live components, and each listener drops itself once its component is collected. The nested
 * SubMenu, ToggleAction and Divider types change how both builders render the action, and static
 * helpers sort action lists into menu, popup or toolbar order.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.components.OverlayIcons;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions.Category;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions.MainMenu;
import com.nordedex.geneious.publicapi.utilities.GarbageCollectionNotifier;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.DefaultButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Represents a menu action that can be added to various base locations on the Geneious GUI.
 */

public abstract class GeneiousAction extends AbstractAction {
    /**
     * Private copy of the options made in the constructor, so later edits to the caller's options
     * object do not reach this action. Every getter reads from here, and getOptions hands out this
     * same object, so changes made through it are seen by the action.
     */
    private GeneiousActionOptions actionOptions;
    /**
     * Set only by the wrapping constructor; while non-null, the enabled state is read from and
     * written to this action instead of this one.
     */
    private GeneiousAction internalAction;
    /**
     * Property names fired by setName, setIcons and setDescription. They differ from Swing's own
     * Action keys, so the listeners in asMenuItem and ButtonPropertyListener react only to these
     * events.
     */
    public static final String NAME = "GeneiousActionName";
    public static final String ICON = "GeneiousActionIcon";
    public static final String DESC = "GeneiousActionDescription";

    /**
     * Create a new action with the given name
     *
     * @param name the name of the action
     */
    public GeneiousAction(String name) {
        // Same as the two-argument form with a null description.
        this(name, null);
    }

    /**
     * Create a new action with the given name and description.
     *
     * @param name        the name of the action
     * @param description a description of the action. Can be obtained by {@link #getDescription()}. Can be null.
     */
    public GeneiousAction(String name, String description) {
        this(name, description, null);
    }

    /**
     * Create a new action with the specified name, description and icons.
     *
     * @param name               the name of the action.
     * @param description        a description of the action. Can be obtained from {@link #getDescription()}. Can be null.
     * @param icons              an {@link Icons} object containing the icons that will be used for this action.
     */
    public GeneiousAction(String name, String description, Icons icons) {
        // Defaults for the short constructors: no category, MainMenu.NotPresent, not in the
        // toolbar or popup menu, and no shortcut.
        this(name, description, icons, null, MainMenu.NotPresent, false, false, null);
    }

    /**
      *Create a new action with the specified name, description, icons and menu locations.
      *
      * @param name the name of the action. This will be displayed to the user in the GUI
      * @param description a short description of the action. This will be seen by the user in tooltips.  Can be null
      * @param icons an {@link Icons} object containing the icons that will be used in the GUI. Can be null.
      * @param category the category of the plugin. Can be null.
      * @param menuLocation the menu location where the plugin should be placed in the main menu.
      * @param inToolbar whether the action should show up in a button in the top toolbar.
      * @param inPopupMenu whether the action should show up in the popup menu
      * @param shortcut a keyboard shortcut combination for the user to trigger this action.  Can be null
      */
    @Deprecated
    public GeneiousAction(String name, String description, Icons icons, Category category,
                          MainMenu menuLocation, boolean inToolbar, boolean inPopupMenu, KeyStroke shortcut)
    {
        this(new GeneiousActionOptions(name, description, icons, category, menuLocation, inToolbar, inPopupMenu, shortcut, false));
    }

    /**
     * Construct a GeneiousAction from a set of {@link com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions options}.
     *
     * @param options options describing the action
     */
    public GeneiousAction(GeneiousActionOptions options) {
        // Passing the name to AbstractAction also sets Action.NAME, which Swing components bound
        // to this action use as their text.
        super(options.getName());
        // The copy keeps this action's later setter calls from changing the options object the
        // caller passed in.
        actionOptions = new GeneiousActionOptions(options);

        // putValue fires a property change that bound Swing components react to, so the icon is
        // set on the event dispatch thread. When constructed on another thread the icon is only
        // queued, and SMALL_ICON is still unset when the constructor returns.
        if(!EventQueue.isDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    loadIcon();
                }
            });
        } else {
            loadIcon();
        }
    }

    /**
     * Construct a GeneiousAction which just provides options for another action
     */
    public GeneiousAction(GeneiousAction internalAction) {
        // The wrapped action's options go through the options constructor, which copies them.
        // Renaming the wrapper therefore does not rename the wrapped action.
        this(internalAction.actionOptions);
        this.internalAction = internalAction;
        // Forwards every property change of the wrapped action, including enabled and toggle
        // events, so components built from the wrapper follow the wrapped action. The anonymous
        // listener refers to this wrapper, so the wrapped action keeps the wrapper reachable for
        // as long as it lives.
        this.internalAction.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
            }
        });
    }

    /**
     * When wrapping, the wrapper's own AbstractAction enabled flag is ignored.
     */
    public boolean isEnabled() {
        if(internalAction != null) {
            return internalAction.isEnabled();
        } else {
            return super.isEnabled();
        }
    }

    /**
     * When wrapping, the wrapped action fires Swing's enabled change, and the listener above
     * re-fires it from this action, so components bound to the wrapper still update.
     */
    public void setEnabled(boolean newValue) {
        if(internalAction != null) {
            internalAction.setEnabled(newValue);
        } else {
            super.setEnabled(newValue);
        }
    }

    /**
     * These final getters all read the private options copy; subclasses cannot override them.
     */
    public final String getName() {
        return actionOptions.getName();
    }

    public final boolean isInPopupMenu() {
        return actionOptions.isInPopupMenu();
    }

    public final MainMenu getMainMenuLocation() {
        return actionOptions.getMainMenuLocation();
    }

    /**
     * Returns the name so lists and combo boxes holding actions show readable labels.
     */
    public final String toString() {
        return actionOptions.getName();
    }

    public final boolean isInMainToolbar() {
        return actionOptions.isInMainToolbar();
    }

    public final Icon getIcon16() {
        return actionOptions.getIcon16();
    }

    public final Icon getIcon24() {
        return actionOptions.getIcon24();
    }

    public final Icon getIcon32() {
        return actionOptions.getIcon32();
    }

    public final GeneiousActionOptions getOptions() {
        return actionOptions;
    }

    /**
     * Only the 16-pixel icon is stored as SMALL_ICON, and only here; setIcons does not update it,
     * and components instead react to the ICON event.
     */
    private void loadIcon() {
        putValue(Action.SMALL_ICON, actionOptions.getIcon16());
    }

    public final String getDescription() {
        return actionOptions.getDescription();
    }

    public final KeyStroke getShortcut() {
        return actionOptions.getShortcut();
    }

    public final Category getCategory() {
        return actionOptions.getCategory();
    }

    public final boolean isProOnly() {
        return actionOptions.isProOnly();
    }

    public final String getIdentifier() {
        return actionOptions.getIdentifier();
    }

    /**
     * An unchanged non-null name returns with no event. A null name skips that check, so null is
     * stored and events fire with a null new value. putValue fires Swing's own Action.NAME change
     * as well, so two property events are sent, and then the custom NAME event follows.
     */
    public void setName(final String newNameRuntime) {
        String oldName = getName();
        if(newNameRuntime != null) {
            if(newNameRuntime.equals(oldName)) {
                return;
            }
        }
        actionOptions.setName(newNameRuntime);
        putValue(Action.NAME, newNameRuntime);
        firePropertyChange(NAME, oldName, newNameRuntime);
    }

    public void setIcons(Icons icons) {
        Icons oldIcons = actionOptions.getIcons();
        // Compared by identity: a different Icons object with the same images still stores the new
        // object and fires ICON.
        if(icons == oldIcons) {
            return;
        }
        actionOptions.setIcons(icons);
        firePropertyChange(ICON, oldIcons, icons);
    }

    public void setDescription(String newDescription) {
        String oldDescription = getDescription();
        // No DESC event is fired when safeEquals reports the old and new descriptions as equal.
        if(GeneralUtilities.safeEquals(oldDescription, newDescription)) {
            return;
        }
        actionOptions.setDescription(newDescription);
        firePropertyChange(DESC, oldDescription, newDescription);
    }

    /**
     * Placement, toolbar, popup, shortcut and pro-only setters only write the options and fire no
     * event. They affect menus and toolbars built later, not components that already exist. Each
     * returns this so calls can be chained.
     */
    public GeneiousAction setMainMenuLocation(MainMenu location) {
        actionOptions.setMainMenuLocation(location);
        return this;
    }

    public GeneiousAction setMainMenuLocation(MainMenu location, double position) {
        actionOptions.setMainMenuLocation(location, position);
        return this;
    }

    public GeneiousAction setInMainToolbar(boolean inToolbar) {
        actionOptions.setInMainToolbar(inToolbar);
        return this;
    }

    public GeneiousAction setInMainToolbar(boolean inToolbar, double position) {
        actionOptions.setInMainToolbar(inToolbar, position);
        return this;
    }

    public GeneiousAction setInPopupMenu(boolean inPopupMenu) {
        actionOptions.setInPopupMenu(inPopupMenu);
        return this;
    }

    public GeneiousAction setInPopupMenu(boolean inPopupMenu, double position) {
        actionOptions.setInPopupMenu(inPopupMenu, position);
        return this;
    }

    public GeneiousAction setShortcutKey(KeyStroke shortcutKey) {
        actionOptions.setShortcutKey(shortcutKey);
        return this;
    }

    public GeneiousAction setProOnly(boolean proOnly) {
        actionOptions.setProOnly(proOnly);
        return this;
    }

    /**
     * Identity equality keeps two actions with identical options distinct in lists, sets and maps;
     * hashCode stays the identity hash to match.
     */
    public final boolean equals(Object obj) {
        return this == obj;
    }

    public final int hashCode() {
        return super.hashCode();
    }

    /**
     * Builds a new component on every call. The type is chosen in the order ToggleAction, Divider,
     * SubMenu, then a plain item, with pro-only actions getting the ProOnlyComponents variants.
     * Each call adds one more property listener to this action.
     */
    public JComponent asMenuItem() {
        JComponent menuItem;
        if(this instanceof ToggleAction) {
            // Make the check box match the action's selected state.
            if(isProOnly()) {
                JCheckBoxMenuItem toggle = new ProOnlyComponents.CheckBoxMenuItem(this);
                // Sets the initial check state from the action; later changes arrive through the
                // TOGGLED_PROPERTY_NAME listener below.
                toggle.getModel().setSelected(((ToggleAction) this).isSelected());
                menuItem = toggle;
            }
            else {
                JCheckBoxMenuItem toggle = new JCheckBoxMenuItem(this);
                toggle.getModel().setSelected(((ToggleAction) this).isSelected());
                menuItem = toggle;
            }
        } else if(this instanceof Divider) {
            // A separator is neither an AbstractButton nor a JMenuItem, so the icon, listener and
            // accelerator steps below are skipped for it.
            menuItem = new JPopupMenu.Separator();
        } else if(this instanceof SubMenu) {
            // Sub actions become menu items through recursion, so a SubMenu nested inside a
            // SubMenu turns into a nested JMenu. The JMenu is not bound to the action; its text,
            // icon and enabled state are copied in here.
            final JMenu subMenu = new JMenu(getName());
            subMenu.setIcon(getIcon16());
            final SubMenu me = (SubMenu)this;
            for(GeneiousAction action : me.getSubMenuActions()) {
                subMenu.add(action.asMenuItem());
            }
            
            subMenu.setEnabled(isEnabled());
            menuItem = subMenu;

            // The weak reference lets the long-lived SubMenu's listener list avoid keeping the
            // JMenu alive. When the menu has been collected, the next change notification finds
            // null and removes the listener.
            final WeakReference<JMenuItem> ref = new WeakReference<JMenuItem>(subMenu);
            me.addSubMenuActionsChangedListener(new SimpleListener() {
                public void objectChanged() {
                    JMenuItem item = ref.get();
                    if(item != null) {
                        // Rebuilds the whole submenu: all old items are removed and a fresh item
                        // is built for each current sub action, then enabled is copied from the
                        // action again.
                        item.removeAll();
                        for(GeneiousAction action : me.getSubMenuActions()) {
                            item.add(action.asMenuItem());
                        }
                        item.setEnabled(isEnabled());
                    } else {
                        me.removeSubMenuActionsChangedListener(this);
                    }
                }
            });
        } else {
            if(isProOnly()) {
                menuItem = new ProOnlyComponents.MenuItem(this);
            } else {
                menuItem = new JMenuItem(this);
            }
        }
        // Covers check boxes, plain items and JMenu submenus; the separator built for a Divider is
        // the only kind skipped.
        if(menuItem instanceof AbstractButton) {
            ((AbstractButton) menuItem).setIcon(getIcon16());
        }

        if(menuItem instanceof JMenuItem) {
            // One listener is added per built item and held by the action. It stays until the
            // first property event after its item is collected, when it removes itself.
            final WeakReference<JMenuItem> menuItemRef = new WeakReference<JMenuItem>((JMenuItem)menuItem);
            addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    JMenuItem menuItem = menuItemRef.get();
                    if(menuItem == null) {
                        GeneiousAction.this.removePropertyChangeListener(this);
                        return;
                    }
                    if(GeneiousAction.this instanceof ToggleAction) {
                        // The cast holds because a ToggleAction always produces a
                        // JCheckBoxMenuItem above. The identity check leaves alone a check box
                        // that has since been bound to another action.
                        @SuppressWarnings({"UnnecessaryLocalVariable"}) JCheckBoxMenuItem checkBox = (JCheckBoxMenuItem)menuItem;
                        ToggleAction toggleAction = (ToggleAction)GeneiousAction.this;
                        if(evt.getPropertyName().equals(ToggleAction.TOGGLED_PROPERTY_NAME)) {
                            if(checkBox.getAction() == toggleAction) {
                                checkBox.setSelected(toggleAction.isSelected());
                            }
                        }
                    }
                    if(evt.getPropertyName().equals(NAME)) {
                        menuItem.setText(getName());
                    }
                    if(evt.getPropertyName().equals(ICON)) {
                        menuItem.setIcon(getOptions().getIcons().getIcon16());
                    }
                    if(evt.getPropertyName().equals(DESC)) {
                        menuItem.setToolTipText(getDescription());
                    }
                }
            });
            // JMenu does not allow setAccelerator, so submenus get no shortcut; a null shortcut on
            // other items clears any accelerator.
            if(!(menuItem instanceof JMenu)) {
                ((JMenuItem)menuItem).setAccelerator(getShortcut());
            }
        }
        // The tooltip is set only for a non-empty description, although the DESC listener above
        // later applies whatever description is current.
        if(getDescription() != null && getDescription().length() > 0) {
            menuItem.setToolTipText(getDescription());
        }
        return menuItem;
    }

    /**
     * Every call first prunes listeners whose buttons were collected, then builds a new button for
     * this action's kind. A SubMenu is not a ToggleAction or a Divider, so it reaches the
     * plain-button branch, and its actionPerformed opens the popup.
     */
    public AbstractButton asToolbarButton() {
        removeOldButtonPropertyListeners();

        final AbstractButton button;
        boolean isToggle = false;

        final boolean isSubMenu = this instanceof SubMenu;
        if(this instanceof ToggleAction) {
            // On Windows use a button that sets its own foreground colour when enabled or disabled
            if(isProOnly()) {
                // Each button variant overrides finalize to call freeUpMemory, so collecting a
                // button schedules listener pruning on the event dispatch thread.
                button = new ProOnlyComponents.ToggleButton((ToggleAction)this) {
                    @Override
                    protected void finalize() throws Throwable {
                        super.finalize();
                        freeUpMemory();
                    }
                };
            } else {
                if (SystemUtilities.isWindows()) {
                    button = new DisableFixedToggleButton(this) {
                        @Override
                        protected void finalize() throws Throwable {
                            super.finalize();
                            freeUpMemory();
                        }
                    };
                } else {
                    button = new JToggleButton(this) {
                        @Override
                        protected void finalize() throws Throwable {
                            super.finalize();
                            freeUpMemory();
                        }
                    };
                }
                // The toolbar name replaces the action name only for non-pro toggles; the pro-only
                // variant keeps the text its own constructor sets.
                button.setText(getOptions().getToolbarName());
            }
            // Make the button match the action's selected state.
            isToggle = ((ToggleAction) this).isSelected();
            button.getModel().setSelected(isToggle);
        } else if(this instanceof Divider) {
            // Width is fixed at 13 pixels for minimum, preferred and maximum size, and the height
            // is kept from the superclass.
            class DividerAbstractButton extends AbstractButton {
                @Override
                public Dimension getMaximumSize() {
                    Dimension max = super.getMaximumSize();
                    max.setSize(13, max.height);
                    return max;
                }

                @Override
                public Dimension getMinimumSize() {
                    Dimension min = super.getMinimumSize();
                    min.setSize(13, min.height);
                    return min;
                }

                @Override
                public Dimension getPreferredSize() {
                    Dimension prefSize = super.getPreferredSize();
                    prefSize.setSize(13, prefSize.height);
                    return prefSize;
                }
                @Override
                protected void finalize() throws Throwable {
                    super.finalize();
                    freeUpMemory();
                }
            }
            button = new DividerAbstractButton();
            button.setModel(new DefaultButtonModel());
            // setAction binds the button to the action, and the following calls override the text
            // and enabled state it copies. With the 6-pixel left and right insets of the empty
            // border, 13 pixels leaves a panel 1 pixel wide, so the gray line border shows as a
            // single vertical line.
            button.setAction(this);
            button.setText("");
            button.setContentAreaFilled(false);
            button.setEnabled(false);
            button.setBorderPainted(false);
            button.setBorder(new EmptyBorder(4, 6, 4, 6));
            button.setLayout(new BorderLayout());
            button.setOpaque(false);
            JPanel divider = new JPanel();
            divider.setBorder(new LineBorder(Color.LIGHT_GRAY));
            button.add(divider, BorderLayout.CENTER);
            // Dividers return here, before margins, tooltip and listeners, so they never track
            // later changes to the action.
            return button;
        } else {
            if(this.isProOnly()) {
                button = new ProOnlyComponents.Button(this) {
                    @Override
                    protected void finalize() throws Throwable {
                        super.finalize();
                        freeUpMemory();
                    }
                };
            } else {
                if (SystemUtilities.isWindows()) {
                    button = new DisableFixedButton(this) {
                        @Override
                        protected void finalize() throws Throwable {
                            super.finalize();
                            freeUpMemory();
                        }
                    };
                } else {
                    button = new JButton(this) {
                        @Override
                        protected void finalize() throws Throwable {
                            super.finalize();
                            freeUpMemory();
                        }
                    };
                }
                button.setText(getOptions().getToolbarName());
            }
        }

        SubMenu menuAction;
        // A SubMenu button shows the popup-overlay variant of its icon at 16 pixels instead of the
        // action's own icon.
        if(isSubMenu) {
            menuAction = (SubMenu)this;
            Icon popupIcon = menuAction.getPopupIcons().getIcon16();
            button.setIcon(popupIcon);
        } else {
            menuAction = null;
        }

        // Margins are left as they are on Mac versions that need adjusted button margins; other
        // Macs get 1,0,0,0 and other systems 1,2,1,2.
        if(!PrivateUtilities.isMacOsVersionRequiringAdjustedButtonMargins()) {
            if(SystemUtilities.isMac()) {
                button.setMargin(new Insets(1,0,0,0));
            } else {
                button.setMargin(new Insets(1,2,1,2));
            }
        }
        // With a shortcut, the tooltip is the description followed by the shortcut text in
        // parentheses. A null description leaves no tooltip even when a shortcut exists.
        // ButtonPropertyListener keeps this string and reapplies it on DESC events instead of
        // reading the new description.
        String tooltipText = null;
        if(getDescription() != null) {
            KeyStroke shortcut = getShortcut();
            if(shortcut != null) {
                tooltipText = getDescription() + " (" + GuiUtilities.getStringForKeyStroke(shortcut) + ")";
            } else {
                tooltipText = getDescription();
            }
        }
        button.setToolTipText(tooltipText);

        // The border is painted on hover only for enabled buttons whose content area is filled,
        // and on exit it stays for a selected toggle.
        button.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent evt) {
                if(button.isEnabled() && button.isContentAreaFilled()) {
                    button.setBorderPainted(true);
                }
            }

            public void mouseExited(MouseEvent evt) {
                if (GeneiousAction.this instanceof ToggleAction && ((ToggleAction)button.getAction()).isSelected()) {
                    return;
                }
                button.setBorderPainted(false);
            }

        });

        // Pushes button selection into the action. The ChangeListener also fires on rollover and
        // press, so it acts only when the two states differ. That check, with setSelected's early
        // return, stops the action and button from updating each other in a loop.
        button.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if(GeneiousAction.this instanceof ToggleAction) {
                    if(((ToggleAction)GeneiousAction.this).isSelected() != button.isSelected()) {
                        ((ToggleAction)GeneiousAction.this).setSelected(button.isSelected());
                    }
                }
            }
        });

        String finalTooltipText = tooltipText;
        SubMenu finalSubMenuAction = menuAction;
        // Constructing the listener also adds it to buttonPropertyListeners, so the next
        // asToolbarButton or freeUpMemory call can prune it.
        ButtonPropertyListener buttonPropertyListener = new ButtonPropertyListener(button, isSubMenu, finalTooltipText, finalSubMenuAction);

        GarbageCollectionNotifier.add(buttonPropertyListener, freeMemoryLeakInAbstractActionPropertyProviderNowAndLater);
        
        addPropertyChangeListener(buttonPropertyListener);

        // Not focusable, so clicking the button does not move keyboard focus to it.
        button.setFocusable(false);

        // The border is only painted for selected toggles until the mouse hovers over the button.
        button.setBorderPainted(isToggle);
        button.setOpaque(false);
        // Every change to the button's ancestor chain (added, removed or moved) schedules the same
        // cleanup as finalization.
        button.addAncestorListener(new AncestorListener() {
            public void ancestorAdded(AncestorEvent event) {
                freeUpMemory();
            }

            public void ancestorRemoved(AncestorEvent event) {
                freeUpMemory();
            }

            public void ancestorMoved(AncestorEvent event) {
                freeUpMemory();
            }
        });

        // The button, the action and the property listener above are all registered with
        // GarbageCollectionNotifier, together with the runnable that runs the cleanup now and
        // again on the event dispatch thread.
        GarbageCollectionNotifier.add(button, freeMemoryLeakInAbstractActionPropertyProviderNowAndLater);
        GarbageCollectionNotifier.add(this, freeMemoryLeakInAbstractActionPropertyProviderNowAndLater);
        return button;
    }

    private void removeOldButtonPropertyListeners() {
        // Iterates over a copy because getButton removes dead entries from
        // buttonPropertyListeners, and removing them from the live list during the loop would
        // throw ConcurrentModificationException.
        for(ButtonPropertyListener buttonPropertyListener : new ArrayList<ButtonPropertyListener>(buttonPropertyListeners)) {
            buttonPropertyListener.getButton();  // Will clean the PropertyChangeListener up if the button is GC'd
        }
    }

    /**
     * Holds every ButtonPropertyListener created by asToolbarButton strongly. An entry leaves only
     * when getButton finds its button collected, so pruning depends on
     * removeOldButtonPropertyListeners being called.
     */
    private List<ButtonPropertyListener> buttonPropertyListeners = new ArrayList<ButtonPropertyListener>();

    /**
     * Property listener for one toolbar button, holding the button weakly so the action's listener
     * list does not keep it alive.
     */
    private class ButtonPropertyListener implements PropertyChangeListener {
        private final WeakReference<AbstractButton> buttonRef;
        private final boolean isSubMenu;
        /**
         * Holds the full tooltip built in asToolbarButton, including any shortcut suffix, not just
         * the description.
         */
        private final String description;
        private final SubMenu subMenu;

        private ButtonPropertyListener(AbstractButton button, boolean isSubMenu, String description, SubMenu subMenu) {
            this.isSubMenu = isSubMenu;
            this.description = description;
            this.subMenu = subMenu;
            buttonRef = new WeakReference<AbstractButton>(button);
            buttonPropertyListeners.add(this);
        }

        /**
         * Besides returning the button, detaches this listener from the action and from
         * buttonPropertyListeners once the button has been collected.
         */
        private AbstractButton getButton() {
            AbstractButton button = buttonRef.get();
            if(button == null) {
                removePropertyChangeListener(this);
                buttonPropertyListeners.remove(this);
            }
            return button;
        }

        public void propertyChange(PropertyChangeEvent evt) {
            AbstractButton button = getButton();
            if(button == null) return;

            if(GeneiousAction.this instanceof ToggleAction) {
                ToggleAction toggleAction = (ToggleAction)GeneiousAction.this;
                if(evt.getPropertyName().equals(ToggleAction.TOGGLED_PROPERTY_NAME)) {
                    // A button rebound to another action is left unchanged; otherwise both the
                    // selection and the border follow the toggle state.
                    if(button.getAction() == toggleAction) {
                        button.getModel().setSelected(toggleAction.isSelected());
                        button.setBorderPainted(toggleAction.isSelected());
                    }
                }
            }
            if(evt.getPropertyName().equals(NAME)) {
                // Uses the toolbar name, matching the text set when the button was built.
                button.setText(getOptions().getToolbarName());
            }
            if(evt.getPropertyName().equals(ICON)) {
                Icons iconsToUse = getOptions().getIcons();
                // A SubMenu button keeps its popup-overlay icons, read from subMenu, which is
                // non-null only when isSubMenu is true.
                if(isSubMenu) {
                    iconsToUse = subMenu.getPopupIcons();
                }
                // Size starts at 16, becomes 24 when the preferred height is at least 24, and any
                // current icon's width overrides both. For example, a 30-pixel-tall button showing
                // a 16-pixel icon stays at 16.
                int size = 16;
                if(button.getPreferredSize().getHeight() >= 24) {
                    size = 24;
                }
                if (button.getIcon() != null) {
                    size = button.getIcon().getIconWidth();
                }

                button.setIcon(iconsToUse.getIcon(size));
            }
            if(evt.getPropertyName().equals(DESC)) {
                button.setToolTipText(description);
            }
        }
    }

    /**
     * Deferred to the event dispatch thread because callers include finalizers and ancestor
     * events, and both the listener list and Swing objects are touched.
     */
    private void freeUpMemory() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                removeOldButtonPropertyListeners();
                freeMemoryLeakInAbstractActionPropertyProvider();
            }
        });
    }

    /**
     * Runs the cleanup right away on the calling thread and queues a second run on the event
     * dispatch thread.
     */
    private static Runnable freeMemoryLeakInAbstractActionPropertyProviderNowAndLater = new Runnable() {
        public void run() {
            freeMemoryLeakInAbstractActionPropertyProvider();
            SwingUtilities.invokeLater(freeMemoryLeakInAbstractActionPropertyProviderNow);
        }
    };

    private static Runnable freeMemoryLeakInAbstractActionPropertyProviderNow = new Runnable() {
        public void run() {
            freeMemoryLeakInAbstractActionPropertyProvider();
        }
    };

    /**
     * Builds and drops a throwaway button bound to a fresh no-op action, relying on the side
     * effects of Swing's setAction; nothing keeps the button after construction.
     */
    private static void freeMemoryLeakInAbstractActionPropertyProvider() {
        new EmptyButton();
    }

    private static class EmptyButton extends AbstractButton {
        public EmptyButton() {
            setModel(new DefaultButtonModel());
            setAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                }
            });
        }
    }

    /**
     * Returns a new list sorted by main menu position, breaking ties by case-sensitive name; the
     * input list is not changed. For example, "apple" and "Banana" at the same position sort with
     * "Banana" first, since uppercase letters compare lower. Arrays.sort on objects is stable.
     */
    public static List<GeneiousAction> getActionsInMainMenuOrder(List<GeneiousAction> actions) {
        GeneiousAction[] actionsArray = actions.toArray(new GeneiousAction[actions.size()]);
        Arrays.sort(actionsArray, new Comparator<GeneiousAction>() {
            public int compare(GeneiousAction o1, GeneiousAction o2) {
                int compare = Double.compare(o1.getOptions().getMainMenuPosition(), o2.getOptions().getMainMenuPosition());
                if(compare == 0) {
                    return o1.getName().compareTo(o2.getName());
                }
                return compare;
            }
        });
        return new ArrayList<GeneiousAction>(Arrays.asList(actionsArray));

    }

    /**
     * Same as the main menu order but uses popup positions and compares names in lower case, so
     * "apple" sorts before "Banana" here.
     */
    public static List<GeneiousAction> getActionsInPopupMenuOrder(List<GeneiousAction> actions) {
        GeneiousAction[] actionsArray = actions.toArray(new GeneiousAction[actions.size()]);
        Arrays.sort(actionsArray, new Comparator<GeneiousAction>() {
            public int compare(GeneiousAction o1, GeneiousAction o2) {
                int compare = Double.compare(o1.getOptions().getPopupMenuPosition(), o2.getOptions().getPopupMenuPosition());
                if(compare == 0) {
                    return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                }
                return compare;
            }
        });
        return new ArrayList<GeneiousAction>(Arrays.asList(actionsArray));
    }

    /**
     * Same as the main menu order, using toolbar positions.
     */
    public static List<GeneiousAction> getActionsInToolbarOrder(List<GeneiousAction> actions) {
        GeneiousAction[] actionsArray = actions.toArray(new GeneiousAction[actions.size()]);
        Arrays.sort(actionsArray, new Comparator<GeneiousAction>() {
            public int compare(GeneiousAction o1, GeneiousAction o2) {
                int compare = Double.compare(o1.getOptions().getMainToolbarPosition(), o2.getOptions().getMainToolbarPosition());
                if(compare == 0) {
                    return o1.getName().compareTo(o2.getName());
                }
                return compare;
            }
        });
        return new ArrayList<GeneiousAction>(Arrays.asList(actionsArray));
    }

    /**
     * An action with sub actions. It is shown as a submenu in menus and, in toolbars,
     * as a button that pops up a menu of its sub actions.
     */
    public static class SubMenu extends GeneiousAction {
        /**
         * Private copy, swapped only by setSubMenuActions; getSubMenuActions hands out copies of
         * it.
         */
        private List<GeneiousAction> subActions;
        private Icons popupIcons;
        /**
         * Loaded once per class and combined with each base icon set in getPopupOverlayIcons.
         */
        private static final Icons POPUP_OVERLAY = IconUtilities.getIcons("popup16.png", "popup24.png");

        /**
         * Ignores the event and rescans every sub action, so any property change on any of them
         * recomputes the state. An empty list leaves allDisabled true and disables the SubMenu.
         * Calling setEnabled here fires on the SubMenu itself, not on the sub actions, so it does
         * not trigger this listener again.
         */
        private PropertyChangeListener enabledListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Enabled when at least one sub action is enabled
                boolean allDisabled = true;
                for (GeneiousAction geneiousActionData : subActions) {
                    boolean thisActionEnabled = geneiousActionData.isEnabled();
                    if (thisActionEnabled) {
                        allDisabled = false;
                        break;
                    }
                }
                setEnabled(!allDisabled);
            }
        };

        public SubMenu(GeneiousActionOptions options, List<GeneiousAction> subActions) {
            super(options);
            this.subActions = new ArrayList<GeneiousAction>(subActions);
            this.popupIcons = getPopupOverlayIcons(options.getIcons());
            for(GeneiousAction action : this.subActions) {
                action.addPropertyChangeListener(enabledListener);
            }
            // Called directly with a null event to set the initial enabled state; this works
            // because the listener never reads the event.
            enabledListener.propertyChange(null);
        }

        /**
         * WeakHashMap keyed by the base icons, so each base Icons gets one overlay object; access
         * goes through the synchronized method below.
         */
        private static Map<Icons, Icons>  overlayIconsCache = new WeakHashMap<Icons, Icons>();

        private static synchronized Icons getPopupOverlayIcons(Icons icons) {
            Icons popupIcons = overlayIconsCache.get(icons);
            if(popupIcons == null) {
                popupIcons = new OverlayIcons(icons, POPUP_OVERLAY);
                overlayIconsCache.put(icons, popupIcons);
            }
            return popupIcons;
        }

        /**
         * Only a JButton source is accepted; any other source throws a RuntimeException. The popup
         * opens below that button.
         */
        public void actionPerformed(ActionEvent e) {
            if (!(e.getSource() instanceof JButton)) {
                throw new RuntimeException("actionDone should be only called on a JButton");
            }
            JButton button = (JButton) e.getSource();
            doPopup(button);
        }

        /**
         *  This actions sub actions. The resulting list is a mutable copy.
         *
         *  @return the subactions.
         */
        public List<GeneiousAction> getSubMenuActions() {
            List<GeneiousAction> actions = new ArrayList<GeneiousAction>(subActions);
            return actions;
        }

        private void doPopup(JButton button) {
            JPopupMenu menu = constructPopupMenu();
            // y = button height places the popup's top-left corner at the button's lower-left
            // corner.
            menu.show(button, 0, button.getHeight());
        }

        private JPopupMenu constructPopupMenu() {
            JPopupMenu toReturn = new GPopupMenu();
            // Built fresh on every click, so the popup always lists the current sub actions.
            for(GeneiousAction action : getSubMenuActions()) {
                toReturn.add(action.asMenuItem());
            }
            return toReturn;
        }

        /**
         *  @return the Icons used for the overlay on the dropdown button.
         */
        public Icons getPopupIcons() {
            return popupIcons;
        }

        /**
         * Sets icons used for the overlay on the dropdown button.
         * @param popupIcons the icons to use on the dropdown button
         */
        public void setPopupIcons(Icons popupIcons) {
            // Fires no event, so existing toolbar buttons keep their old icon until an ICON change
            // makes ButtonPropertyListener read these icons again.
            this.popupIcons = popupIcons;
        }

        /**
         * Sets the actions contained by this submenu to the given list
         *
         * @param subActions New subactions
         */
        public void setSubMenuActions(List<GeneiousAction> subActions) {
            // Detaches the enabled listener from the old sub actions before replacing them, then
            // notifies change listeners (menus rebuild), recomputes enabled, and attaches the
            // listener to the new list.
            for(GeneiousAction geneiousActionData : this.subActions) {
                geneiousActionData.removePropertyChangeListener(enabledListener);
            }
            this.subActions = new ArrayList<GeneiousAction>(subActions);
            actionsChangedListeners.fire();

            enabledListener.propertyChange(null);
            for(GeneiousAction geneiousActionData : this.subActions) {
                geneiousActionData.addPropertyChangeListener(enabledListener);
            }
        }

        private final SimpleListenerManager actionsChangedListeners = new SimpleListenerManager();

        public void addSubMenuActionsChangedListener(SimpleListener listener) {
            actionsChangedListeners.add(listener);
        }

        public void removeSubMenuActionsChangedListener(SimpleListener listener) {
            actionsChangedListeners.remove(listener);
        }

    }

    /**
     * A toggle action.  Although given an ActionEvent, these should generally be
     * used in conjunction with appearing in JToggleButtons.
     */
    public static abstract class ToggleAction extends GeneiousAction {
        /**
         * Selection kept on this action; the wrapping constructor copies the wrapped action's
         * value once, after which each holds its own.
         */
        private boolean isSelected = false;

        protected ToggleAction(GeneiousActionOptions options) {
            super(options);
        }

        public ToggleAction(ToggleAction action) {
            super(action);
            setSelected(action.isSelected);
        }

        /**
         * @return whether the toggle should appear in the selected state.
         */
        public boolean isSelected() {
            return isSelected;
        }

        /**
         * Setting the current value returns without an event, which ends the update loop between a
         * toggle button and this action.
         */
        public void setSelected(boolean selected){
            if(selected == this.isSelected) {
                return;
            }
            boolean old = isSelected;
            this.isSelected = selected;
            firePropertyChange(TOGGLED_PROPERTY_NAME, old, selected);
        }

        /**
         * Callback for when the action is actually toggled
         * @param actionEvent the event that was triggered
         * @param state whether the action is selected
         */
        public abstract void actionToggled(ActionEvent actionEvent, boolean state);

        /**
         * For a button source, Swing has already flipped the button's model before the action
         * runs, so the model is read; any other source flips the current state. For example,
         * unselected and fired from a non-button source, the action becomes selected and
         * actionToggled receives true.
         */
        public final void actionPerformed(ActionEvent actionEvent) {
            if(actionEvent.getSource() instanceof AbstractButton) {
               setSelected(((AbstractButton)actionEvent.getSource()).getModel().isSelected());
            } else {
               setSelected(!isSelected());
            }
            actionToggled(actionEvent, isSelected());
        }

        public static final String TOGGLED_PROPERTY_NAME = "GeneiousActionToggled";
    }

    /**
     * A do-nothing action that will appear in menus as a divider or in toolbars
     * as a separator line.
     */
    public static final class Divider extends GeneiousAction {
        /**
         * Static counter giving each divider a distinct name, such as "Divider 1", then "Divider
         * 2", which also keeps ties in the sorting helpers ordered.
         */
        private static int dividerNumber = 1;
        public Divider() {
            super("Divider " + dividerNumber++);
        }
        /**
         * Dividers do nothing when triggered.
         */
        public final void actionPerformed(ActionEvent e) {

        }
    }

    /**
     * A toolbar button that sets its foreground colour based on whether it's enabled or not.
     */

    private static class DisableFixedButton extends JButton {

        /**
         * Read from UIManager once when the class loads, unlike DisableFixedToggleButton, which
         * reads the colors on every setEnabled call.
         */
        private static final Color BUTTON_ENABLED_FOREGROUND = (Color)UIManager.get("Button.enabledForeground");
        private static final Color BUTTON_DISABLED_FOREGROUND = (Color)UIManager.get("Button.disabledForeground");


        public DisableFixedButton(Action action) {
            super(action);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            if (enabled) {
                setForeground(BUTTON_ENABLED_FOREGROUND);
            } else {
                setForeground(BUTTON_DISABLED_FOREGROUND);
            }
        }

        /**
         * Returning the preferred size as the maximum stops layouts that honor maximum size from
         * stretching the button.
         */
        @Override
        public Dimension getMaximumSize() {
            Dimension max = super.getPreferredSize();
            return max;
        }
    }

    private static class DisableFixedToggleButton extends JToggleButton {
        public boolean isEnabled = true;

        public DisableFixedToggleButton(Action action) {
            super(action);
        }

        @Override
        public void setEnabled(boolean enabled) {
            // Applies the look-and-feel foreground for the new enabled state.
            super.setEnabled(enabled);
            if (enabled) {
                setForeground((Color) UIManager.get("Button.enabledForeground"));
            } else {
                setForeground((Color) UIManager.get("Button.disabledForeground"));
            }
        }

        @Override
        public Dimension getMaximumSize() {
            // Keeps the toggle button at its preferred size, like DisableFixedButton.
            Dimension max = super.getPreferredSize();
            return max;
        }
    }
}
