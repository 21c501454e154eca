package com.nordedex.iseek.application;

import com.nordedex.components.GMenu;
import com.nordedex.core.services.ServiceHandle;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction.ToggleAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.utilities.GuiUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Used by MenuManager to store information about the actions in menus and toolbars.
 *
 */
class ActionStorage {
    /**
     * Menu state is kept in three maps that must change together: actions sharing an identifier
     * share one menu item, listed under that identifier.
     */
    final HashMap<String, List<GeneiousAction>> menuActionsById = new HashMap<>();
    final HashMap<String, JComponent> menuItemsById = new HashMap<>();
    final HashMap<GeneiousAction, JComponent> menuItemsByAction = new HashMap<>();

    /**
     * Toolbar state mirrors the menu maps: one button per identifier, shared by every action with
     * that identifier.
     */
    final HashMap<String, List<GeneiousAction>> toolbarActionsById = new HashMap<>();
    final HashMap<String, AbstractButton> toolbarButtonsById = new HashMap<>();
    final HashMap<GeneiousAction, AbstractButton> toolbarButtonsByAction = new HashMap<>();

    /**
     * Actions listed here have their components created or forced disabled, regardless of the
     * action's own enabled state.
     */
    private Set<GeneiousAction> disabledActions = new HashSet<>();
    private Map<String,GeneiousAction> actionsByIdentifier = new HashMap<>();
    private final ActionRegistry registry = new ActionRegistry();
    private MenuManager menuHelper;

    public ActionStorage(MenuManager menuHelper) {
        this.menuHelper = menuHelper;
    }

    /**
     * Creates a menu item for a {@link com.nordedex.geneious.publicapi.plugin.GeneiousAction}, without actually adding the item to the menu.
     *
     * @param action the {@link com.nordedex.geneious.publicapi.plugin.GeneiousAction} to make the menu item from.
     * @param mnemonic the mnemonic to associate with a menu item
     */
    JComponent addToMenu(GeneiousAction action, Character mnemonic) {
        // Returns the new component only when a fresh item is created; when the identifier is
        // already present, the shared item is reused and null is returned.
        String key = action.getIdentifier();
        JComponent menuItem = null;
        if ((!menuItemsByAction.containsKey(action)) && (!menuActionsById.containsKey(key))) {
            // the action is not in the menus yet...
            if(action.getMainMenuLocation() != GeneiousActionOptions.MainMenu.NotPresent) {
                menuItem = action.asMenuItem();
            } else {
                // Actions not shown in the main menu still get an item, so their shortcut is bound
                // through the menu helper's maps.
                menuItem = new DummyMenuItem(action);
            }
            if (disabledActions.contains(action)) {
                menuItem.setEnabled(false);
            }

            // set the mnemonic for items shown in the main menu
            if(action.getMainMenuLocation() != GeneiousActionOptions.MainMenu.NotPresent
                    && menuItem instanceof JMenuItem)  {
                // Without an explicit mnemonic, one is chosen from the target menu; an explicit
                // one is reserved so later items do not take it.
                if(mnemonic == null) {
                    menuHelper.createMnemonic((GMenu) menuHelper.getMenuNames().get(action.getMainMenuLocation()), menuItem);
                } else {
                    ((JMenuItem)menuItem).setMnemonic(mnemonic);
                    menuHelper.reserveMnemonic(action.getMainMenuLocation(), mnemonic+"");
                }
            }
            menuItemsByAction.put(action, menuItem);
            menuItemsById.put(key, menuItem);
            List<GeneiousAction> l = new ArrayList<GeneiousAction>();
            l.add(action);
            menuActionsById.put(key, l);
        } else if ((!menuItemsByAction.containsKey(action)) && (menuActionsById.containsKey(key))) {
            // the action is not in the menus yet, but another one with the same identifier exists
            menuItemsByAction.put(action, menuItemsById.get(key));
            // The later action joins the existing identifier's list and points at the same
            // component; no new item is built.
            menuActionsById.get(key).add(action);
        } else if (menuItemsByAction.containsKey(action)) {
            // the menu item was already added
            ActivityLog.warn("action already in menu!! " + key);
        } else {
            ActivityLog.warn("hmm, something is not right here...(add) " + key);
        }
        return menuItem;
    }

    /**
     * Creates a button for a {@link com.nordedex.geneious.publicapi.plugin.GeneiousAction}, without actually adding the button to the toolbar.
     *
     * @param action the {@link com.nordedex.geneious.publicapi.plugin.GeneiousAction} to make the button from.
     */
    AbstractButton addToToolbar(GeneiousAction action) {
        // Same sharing rule as the menus: returns null unless a new button was created for a new
        // identifier.
        String key = action.getIdentifier();
        AbstractButton button = null;
        if ((!toolbarButtonsByAction.containsKey(action)) && (!toolbarActionsById.containsKey(key))) {
            // the action is not in the toolbar yet...
            button = action.asToolbarButton();
            if (disabledActions.contains(action)) {
                button.setEnabled(false);
            }
            // The tooltip is set after creation so it reflects the action's description and
            // shortcut.
            button.setToolTipText(GuiUtils.getToolTipTextForButton(action));
            toolbarButtonsByAction.put(action, button);
            toolbarButtonsById.put(key, button);
            List<GeneiousAction> l = new ArrayList<GeneiousAction>();
            l.add(action);
            toolbarActionsById.put(key, l);
        } else if ((!toolbarButtonsByAction.containsKey(action)) && (toolbarActionsById.containsKey(key))) {
            // the action is not in the toolbar yet, but another one with the same identifier exists
            toolbarButtonsByAction.put(action, toolbarButtonsById.get(key));
            toolbarActionsById.get(key).add(action);
        } else if (toolbarButtonsByAction.containsKey(action)) {
            // the toolbar button was already added
            ActivityLog.warn("action already in menu!! " + key);
        } else {
            ActivityLog.warn("hmm, something is not right here...(add) " + key);
        }
        return button;
    }

    /**
     * Removes an action from the menu and returns the menu item that
     * was removed. Note that this removes the menu item which may contain
     * other actions that have not been removed!
     *
     * @param action the {@link com.nordedex.geneious.publicapi.plugin.GeneiousAction} that needs to be removed.
     *
     * @return the menu item that was removed, or null if it is still used by other actions.
     */
    JComponent removeFromMenu(GeneiousAction action) {
        // Returns the component only when the last action using it is removed; the caller should
        // detach it from its menu only then.
        String key = action.getIdentifier();
        JComponent menuItem = null;
        if (!menuItemsByAction.containsKey(action)) {
            ActivityLog.warn("oops, cant remove action because it isnt in the menu.." + key);
        } else if (menuActionsById.get(key).size() == 1) {
            // the last action using this menu item
            menuItem = menuItemsById.get(key);

            // All three maps drop the entry together so the identifier can be added afresh later.
            menuItemsByAction.remove(action);
            menuActionsById.remove(key);
            menuItemsById.remove(key);
        } else if (menuActionsById.get(key).size() > 1) {
            // there is a menu item with this action and others in it
            menuItemsByAction.remove(action);
            // Other actions still use this item, so only this action's mapping is dropped and the
            // item stays.
            menuActionsById.get(key).remove(action);
        } else {
            ActivityLog.warn("hmm, something is not right here...(remove) " + key);
        }
        return menuItem;
    }

    /**
     * Removes an action from the toolbar and returns the button that
     * was removed. Note that this removes the button which may contain
     * other actions that have not been removed!
     *
     * @param action the {@link com.nordedex.geneious.publicapi.plugin.GeneiousAction} that needs to be removed.
     *
     * @return the button that was removed, or null if it is still used by other actions.
     */
    AbstractButton removeFromToolbar(GeneiousAction action) {
        // Mirrors removeFromMenu: a button is returned only when no other action with the
        // identifier still uses it.
        String key = action.getIdentifier();
        AbstractButton button = null;
        if (!toolbarButtonsByAction.containsKey(action)) {
            ActivityLog.warn("oops, cant remove action because it isnt in the toolbar.." + key);
        } else if (toolbarActionsById.get(key).size() == 1) {
            // the last action using this button
            button = toolbarButtonsById.get(key);

            toolbarButtonsByAction.remove(action);
            toolbarActionsById.remove(key);
            toolbarButtonsById.remove(key);
        } else if (toolbarActionsById.get(key).size() > 1) {
            // there is a button with this action and others in it
            toolbarButtonsByAction.remove(action);
            toolbarActionsById.get(key).remove(action);
        } else {
            ActivityLog.warn("hmm, something is not right here...(remove) " + key);
        }
        return button;
    }

    /**
     * Refreshes the menu and toolbar entries for this action.
     */
    void refreshAction(GeneiousAction action) {
        String key = action.getIdentifier();

        // Only actions in the disabled set are re-applied here; others are left to the property
        // listener.
        JComponent menuItem = menuItemsByAction.get(action);
        if (disabledActions.contains(action)) {
            if (!menuItemsByAction.containsKey(action)) {
                ActivityLog.warn("oops, action not in menus.. cant enable " + key);
            } else if (menuActionsById.get(key).size() == 1) {
                menuItem.setEnabled(action.isEnabled());

            } else if (menuActionsById.get(key).size() > 1) {
                // With several actions sharing the item, the item is rebound to this action so it
                // shows this action's state.
                updateMenuItem(action);
            } else {
                ActivityLog.warn("hmm, something is not right here...(enable) " + key);
            }
        }

        AbstractButton button = toolbarButtonsByAction.get(action);
        if (disabledActions.contains(action)) {
            if (!toolbarButtonsByAction.containsKey(action)) {
                ActivityLog.warn("oops, action not in toolbar.. cant enable " + key);
            } else if (toolbarActionsById.get(key).size() == 1) {
                button.setEnabled(action.isEnabled());
            } else if (toolbarActionsById.get(key).size() > 1) {
                button.setEnabled(action.isEnabled());
                // Rebinding the shared button to this action makes its text, tooltip and toggle
                // state follow this action.
                button.setAction(action);
                button.setText(action.getOptions().getToolbarName());
                button.setToolTipText(GuiUtils.getToolTipTextForButton(action));
                if (action instanceof ToggleAction) {
                    ToggleAction toggleAction = (ToggleAction)action;
                    button.getModel().setSelected(toggleAction.isSelected());
                    button.setBorderPainted(toggleAction.isSelected());
                }

            } else {
                ActivityLog.warn("hmm, something is not right here...(enable) " + key);
            }
        }

        // re-register so that the listener is attached only once
        action.removePropertyChangeListener(propertyListener);
        action.addPropertyChangeListener(propertyListener);
    }

    /**
     * Keeps shared components in step with their action; a null menu item or button for the source
     * is ignored.
     */
    final PropertyChangeListener propertyListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            final GeneiousAction source = (GeneiousAction) evt.getSource();
            final AbstractButton toolbarButton = toolbarButtonsByAction.get(source);

            final JComponent menuItem = menuItemsByAction.get(source);

            final JMenuItem jMenuItem;
            if (!(menuItem instanceof JMenuItem))
                jMenuItem = null;
            else
                jMenuItem = (JMenuItem) menuItem;

            if (source instanceof GeneiousAction.ToggleAction && evt.getPropertyName().equals("GeneiousActionToggled")) {

                if (jMenuItem != null) {
                    // make sure that this menu item wasn't replaced by a new one
                    if (jMenuItem.getAction() == source) {
                        jMenuItem.setSelected(((GeneiousAction.ToggleAction) source).isSelected());
                    }
                }

                if (toolbarButton != null) {
                    if (toolbarButton.getAction() == source) {
                        GeneiousAction.ToggleAction toggleAction = (GeneiousAction.ToggleAction) source;
                        toolbarButton.getModel().setSelected(toggleAction.isSelected());
                        toolbarButton.setBorderPainted(toggleAction.isSelected());
                    }
                }
            }
            if (evt.getPropertyName().equals("GeneiousActionName")) {
                if (jMenuItem != null) {
                    jMenuItem.setText(source.getName());
                }
                if (toolbarButton != null) {
                    toolbarButton.setText(source.getName());
                }
            }

            if (evt.getPropertyName().equals("GeneiousActionDescription")) {
                if (jMenuItem != null) {
                    jMenuItem.setToolTipText(source.getDescription());
                }
                if (toolbarButton != null) {
                    toolbarButton.setToolTipText(GuiUtils.getToolTipTextForButton(source));
                }
            }
        }
    };


    /**
     * Copies the action's enabled state, tooltip, binding and toggle state onto its item; does
     * nothing if the action has no item.
     */
    private void updateMenuItem(GeneiousAction action) {
        JComponent menuItem = menuItemsByAction.get(action);
        if (menuItem == null) {
            return;
        }
        menuItem.setEnabled(action.isEnabled());
        menuItem.setToolTipText(action.getDescription());
        if (menuItem instanceof JMenuItem) {
            JMenuItem jMenuItem = (JMenuItem)menuItem;
            jMenuItem.setAction(action);
            if (action instanceof ToggleAction) {
                ToggleAction toggleAction = (ToggleAction)action;
                jMenuItem.getModel().setSelected(toggleAction.isSelected());
            }
            // Submenus take no accelerator, so only plain menu items get the shortcut.
            if ((!(menuItem instanceof JMenu))) {
                jMenuItem.setAccelerator(action.getShortcut());
            }
        }
    }

    /**
     * Re-applies the disabled state to components whose bound action is disabled and registered
     * under some service handle.
     */
    void updateDisabledState() {
        for(String id : menuItemsById.keySet()) {
            JComponent component = menuItemsById.get(id);
            if(!(component instanceof JMenuItem)) {
                continue;
            }
            JMenuItem item = (JMenuItem)component;
            GeneiousAction action = (GeneiousAction)item.getAction();
            if(disabledActions.contains(action)) {
                if(isInRegistry(action)) {
                    // If another action was mapped for the same identifier, the item is refreshed
                    // from that action instead of simply disabled.
                    if(actionsByIdentifier.containsKey(action.getIdentifier())) {
                        updateMenuItem(actionsByIdentifier.get(action.getIdentifier()));
                    } else {
                        item.setEnabled(false);
                    }
                }
            }
        }

        for(String id : toolbarButtonsById.keySet()) {
            AbstractButton button = toolbarButtonsById.get(id);
            GeneiousAction action = (GeneiousAction)button.getAction();
            if(disabledActions.contains(action)) {
                if(isInRegistry(action)) {
                    button.setEnabled(false);
                }
            }
        }
    }
    
    boolean isInRegistry(GeneiousAction action) {
        return registry.containsAction(action);

    }

    private static class ActionRegistry {
        private final HashMap<ServiceHandle, List<GeneiousAction>> actionsByKey = new HashMap<ServiceHandle, List<GeneiousAction>>();
        private final List<GeneiousAction> allActions = new ArrayList<GeneiousAction>();

        /**
         * Replaces any earlier list for the same key in the key map, but the old actions stay in
         * the full list.
         */
        synchronized void register(ServiceHandle key, List<GeneiousAction> actions) {
            actionsByKey.put(key, actions);
            allActions.addAll(actions);
        }

        /**
         * Unknown keys are ignored; removeAll drops every copy of each removed action from the
         * full list.
         */
        synchronized void unregister(ServiceHandle key) {
            List<GeneiousAction> removedActions = actionsByKey.get(key);
            actionsByKey.remove(key);
            if(removedActions != null) {
                allActions.removeAll(removedActions);
            }
        }

        synchronized List<GeneiousAction> getActions(ServiceHandle key) {
            return actionsByKey.get(key);
        }

        synchronized boolean containsAction(GeneiousAction action) {
            return allActions.contains(action);
        }
    }

    public void registerActions(ServiceHandle key, List<GeneiousAction> actions) {
        registry.register(key, actions);
    }

    public void unregisterActions(ServiceHandle key) {
        registry.unregister(key);
    }

    public void disableAction(GeneiousAction action) {
        disabledActions.add(action);
    }

    public void enableAction(GeneiousAction action) {
        disabledActions.remove(action);
    }

    public List<GeneiousAction> getRegisteredActions(ServiceHandle key) {
        return registry.getActions(key);
    }

    public JMenuItem getMenuItem(String menuItemID) {
        JComponent component = menuItemsById.get(menuItemID);
        if (component instanceof JMenuItem)
            return (JMenuItem) component;
        else
            return null;
    }

    public void mapActionByIdentifier(GeneiousAction action) {
        actionsByIdentifier.put(action.getIdentifier(), action);
    }



    // Menu item for actions that are not shown in the main menu. It registers the action and its
    // shortcut with the menu helper's action and input maps so the shortcut still works.
    private class DummyMenuItem extends JMenuItem {

        /**
         * Creates <code>JMenuItem</code> from the action, using the action's key binding, if any
         *
         * @param menuAction the action to use
         */
        private DummyMenuItem(Action menuAction) {
            super(menuAction);
            GeneiousAction action = (GeneiousAction) menuAction;
            String actionKey = action.getIdentifier();
            menuHelper.getActionMap().put(actionKey, menuAction);
            if (action.getShortcut() != null) {
                setAccelerator(action.getShortcut());
            }
        }

        /**
         * Overrides <code>javax.swing.JMenuItem.setAccelerator</code> to also update the menu helper's input map.
         *
         * @see javax.swing.JMenuItem
         */
        @Override
        public void setAccelerator(KeyStroke keyStroke) {
            // Clearing the accelerator also unbinds the old keystroke so it no longer fires the
            // action.
            if (keyStroke == null && getAccelerator() != null) {
                menuHelper.getInputMap().remove(getAccelerator());
            }
            else if (keyStroke != null) {
                GeneiousAction action = (GeneiousAction) getAction();
                String actionKey = action.getIdentifier();
                // Binds the keystroke to the action's identifier, matching the key used in the
                // helper's action map.
                menuHelper.getInputMap().put(keyStroke, actionKey);
            }
            super.setAccelerator(keyStroke);
        }

    }
}
