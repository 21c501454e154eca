/*
 * Keeps track of the Swing menu items and toolbar buttons made for GeneiousActions, indexed both
 * by action and by action identifier. Several actions may share one identifier and one component:
 * the first added action creates it, later ones are mapped onto it, and the remove methods return
 * the component only when the last action of that identifier leaves. actionChangeListener mirrors
 * toggle, name and description changes onto the components, and refreshAction attaches it. A
 * disabled-action set, a synchronized group registry and per-identifier overrides decide in
 * updateEnabledState which components are forced off. DummyMenuItem gives actions with no
 * main-menu place a component and a keyboard binding through the shared MenuHelper.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.GMenu;
import com.nordedex.core.services.ActionGroupKey;
import com.nordedex.geneious.common.logging.ApplicationLog;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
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

class ActionStorage {
    /**
     * For each identifier, the actions sharing it in the order they were added. A key exists here
     * exactly when it exists in menuItemsById, because both are put and removed together.
     */
    final HashMap<String, List<GeneiousAction>> menuActionsById  = new HashMap<>();
    final HashMap<String, JComponent> menuItemsById = new HashMap<>();
    /**
     * Every action in one identifier's list maps to the same component, the one stored under that
     * identifier in menuItemsById.
     */
    final HashMap<GeneiousAction, JComponent> menuItemsByAction = new HashMap<>();
    
    /**
     * Toolbar counterpart of menuActionsById, kept in step with toolbarButtonsById in the same
     * way.
     */
    final HashMap<String, List<GeneiousAction>> toolbarActionsById = new HashMap<>();
    final HashMap<String, AbstractButton> toolbarButtonsById = new HashMap<>();
    final HashMap<GeneiousAction, AbstractButton> toolbarButtonsByAction = new HashMap<>();

    /**
     * Filled by disableAction and emptied by enableAction; it has no effect until a component is
     * created or refreshAction or updateEnabledState runs.
     */
    private Set<GeneiousAction> disabledActions = new HashSet<>();
    /**
     * One override per identifier; a later putActionOverride for the same identifier replaces the
     * earlier one.
     */
    private Map<String, GeneiousAction> actionOverrides = new HashMap<>();
    private final GroupRegistry groupRegistry = new GroupRegistry();

    /**
     * Looks components up by the source action. Toggle state is copied only when the component is
     * currently bound to that action, so an action sharing a component with another cannot change
     * its selection. Name and description changes are copied to whatever component the action maps
     * to.
     */
    final PropertyChangeListener actionChangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            GeneiousAction sourceAction = (GeneiousAction) evt.getSource();
            AbstractButton toolbarButton  = toolbarButtonsByAction.get(sourceAction);
            JComponent menuItem  = menuItemsByAction.get(sourceAction);
            // Components that are not JMenuItems receive no updates here.
            JMenuItem asMenuItem = menuItem instanceof JMenuItem ? (JMenuItem)menuItem : null;

            if(sourceAction instanceof GeneiousAction.ToggleAction && evt.getPropertyName().equals("GeneiousActionToggled")) {
                if (asMenuItem != null && asMenuItem.getAction()==sourceAction) {
                    asMenuItem.setSelected(((GeneiousAction.ToggleAction) sourceAction).isSelected());
                }
                if(toolbarButton != null && toolbarButton.getAction() == sourceAction) {
                    GeneiousAction.ToggleAction toggleAction = ((GeneiousAction.ToggleAction) sourceAction);
                    toolbarButton.getModel().setSelected(toggleAction.isSelected());
                    // The painted border is how a toolbar toggle shows its selected state.
                    toolbarButton.setBorderPainted(toggleAction.isSelected());
                }
            }

            if(evt.getPropertyName().equals("GeneiousActionName")) {
                if(asMenuItem != null) {
                    asMenuItem.setText(sourceAction.getName());
                }
                if(toolbarButton != null) {
                    toolbarButton.setText(sourceAction.getName());
                }
            }
            if(evt.getPropertyName().equals("GeneiousActionDescription")) {
                if(asMenuItem != null) {
                    asMenuItem.setToolTipText(sourceAction.getDescription());
                }
                if(toolbarButton != null) {
                    toolbarButton.setToolTipText(GuiUtils.getToolTipText(sourceAction));
                }
            }
        }
    };
    private MenuHelper menuHelper;

    public ActionStorage(MenuHelper menuHelper) {
        this.menuHelper = menuHelper;
    }

    /**
     * Component for actions with no main-menu location. It puts the action in the MenuHelper
     * action map under its identifier and binds its shortcut in the input map, so the shortcut
     * reaches the action through MenuHelper.
     */
    private class DummyMenuItem extends JMenuItem {

        private DummyMenuItem(Action action) {
            super(action);
            GeneiousAction geneiousAction = (GeneiousAction) action;
            String actionId = geneiousAction.getIdentifier();
            menuHelper.getActionMap().put(actionId, action);
            if (geneiousAction.getShortcut()!=null) {
                this.setAccelerator(geneiousAction.getShortcut());
            }
        }

        @Override
        public void setAccelerator(KeyStroke keyStroke) {
            // Keeps the MenuHelper input map in step with the accelerator: null removes the key
            // bound before, and a non-null key is mapped to this action's identifier.
            if (keyStroke==null && getAccelerator()!=null) {
                menuHelper.getInputMap().remove(getAccelerator());
            }
            else if (keyStroke != null) {
                String actionId = ((GeneiousAction) getAction()).getIdentifier();
                menuHelper.getInputMap().put(keyStroke,actionId);
            }
            super.setAccelerator(keyStroke);
        }
    }

    /**
     * Returns a new component only for the first action with a given identifier, e.g. A then B
     * with identifier "x": A creates the item and the list becomes [A]; B is mapped to A's item,
     * the list becomes [A, B], and null is returned. Adding A again only logs a warning and
     * returns null, so callers insert only non-null results.
     */
    JComponent addToMenu(GeneiousAction geneiousAction, Character mnemonic) {
        final String id = geneiousAction.getIdentifier();
        JComponent rtn = null;
        if (!menuItemsByAction.containsKey(geneiousAction) && !menuActionsById.containsKey(id)) {
            if (geneiousAction.getMainMenuLocation() != GeneiousActionOptions.MainMenu.NotPresent) {
                rtn = geneiousAction.asMenuItem();
            } else {
                rtn = new DummyMenuItem(geneiousAction);
            }
            // An action already in disabledActions gets a component that starts disabled.
            if (disabledActions.contains(geneiousAction)) {
                rtn.setEnabled(false);
            }
            // Only real main-menu JMenuItems get mnemonics. With no mnemonic given, MenuHelper
            // chooses one within the action's main menu; an explicit character is set on the item
            // and passed to reserveMnemonic for that menu.
            if (geneiousAction.getMainMenuLocation() != GeneiousActionOptions.MainMenu.NotPresent && rtn instanceof JMenuItem) {
                if (mnemonic == null) {
                    menuHelper.createMnemonic((GMenu) menuHelper.getMenuNames().get(geneiousAction.getMainMenuLocation()), rtn);
                } else {
                    ((JMenuItem) rtn).setMnemonic(mnemonic.charValue());
                    menuHelper.reserveMnemonic(geneiousAction.getMainMenuLocation(), mnemonic + "");
                }
            }
            menuItemsByAction.put(geneiousAction, rtn);
            menuItemsById.put(id, rtn);
            ArrayList<GeneiousAction> tmp = new ArrayList<>();
            tmp.add(geneiousAction);
            menuActionsById.put(id, tmp);
        } else if(!menuItemsByAction.containsKey(geneiousAction) && menuActionsById.containsKey(id)) {
            menuItemsByAction.put(geneiousAction, menuItemsById.get(id));
            menuActionsById.get(id).add(geneiousAction);
        } else if (menuItemsByAction.containsKey(geneiousAction)) {
            ApplicationLog.warn("action already in menu!! " + id );
        } else {
            ApplicationLog.warn("hmm, something is not right here...(add) " + id);
        }
        return rtn;
    }

    /**
     * Same three-way logic as addToMenu, for toolbar buttons; only the first action of an
     * identifier creates a button and gets its tool tip.
     */
    AbstractButton addToToolbar(GeneiousAction geneiousAction) {
		final String id = geneiousAction.getIdentifier();
		AbstractButton rtn = null;
        if (!toolbarButtonsByAction.containsKey(geneiousAction) && !toolbarActionsById.containsKey(id)) {
			rtn = geneiousAction.asToolbarButton();
			if (disabledActions.contains(geneiousAction)) {
				rtn.setEnabled(false);
			}
			rtn.setToolTipText(GuiUtils.getToolTipText(geneiousAction));
			toolbarButtonsByAction.put(geneiousAction, rtn);
			toolbarButtonsById.put(id, rtn);
            List<GeneiousAction> tmp = new ArrayList<GeneiousAction>();
            tmp.add(geneiousAction);
            toolbarActionsById.put(id, tmp);
        } else if(!toolbarButtonsByAction.containsKey(geneiousAction) && toolbarActionsById.containsKey(id)) {
            toolbarButtonsByAction.put(geneiousAction, toolbarButtonsById.get(id));
            toolbarActionsById.get(id).add(geneiousAction);
        } else if (toolbarButtonsByAction.containsKey(geneiousAction)) {
            ApplicationLog.warn("action already in menu!! " + id );
        } else {
			ApplicationLog.warn("hmm, something is not right here...(add) " + id);
		}
		return rtn;
    }

    /**
     * Returns the component only when the last action of its identifier is removed, so the caller
     * can take it out of the menu. E.g. with [A, B]: removing B leaves [A] and returns null;
     * removing A then clears the identifier from all three maps and returns the item. An action
     * not in the menu logs a warning and returns null.
     */
    JComponent removeFromMenu(GeneiousAction geneiousAction) {
        final String id = geneiousAction.getIdentifier();
        JComponent rtn = null;
        if(!menuItemsByAction.containsKey(geneiousAction)) {
            ApplicationLog.warn("oops, cant remove action because it isnt in the menu.." +id);
        } else if (menuActionsById.get(id).size() == 1 ) {
            rtn = menuItemsById.get(id);
            menuItemsByAction.remove(geneiousAction);
            menuActionsById.remove(id);
            menuItemsById.remove(id);
        } else if (menuActionsById.get(id).size() > 1) {
            menuItemsByAction.remove(geneiousAction);
            menuActionsById.get(id).remove(geneiousAction);
        } else {
            ApplicationLog.warn("hmm, something is not right here...(remove) " + id);
        }
        return rtn;
    }

    /**
     * Toolbar counterpart of removeFromMenu, with the same return rule.
     */
    AbstractButton removeFromToolbar(GeneiousAction geneiousAction) {
        final String id = geneiousAction.getIdentifier();
        AbstractButton rtn = null;
        if(!toolbarButtonsByAction.containsKey(geneiousAction)) {
            ApplicationLog.warn("oops, cant remove action because it isnt in the toolbar.." + id);
        } else if (toolbarActionsById.get(id).size() == 1 ) {
            rtn = toolbarButtonsById.get(id);
            toolbarButtonsByAction.remove(geneiousAction);
            toolbarActionsById.remove(id);
            toolbarButtonsById.remove(id);
        } else if (toolbarActionsById.get(id).size() > 1) {
            toolbarButtonsByAction.remove(geneiousAction);
            toolbarActionsById.get(id).remove(geneiousAction);
       } else {
            ApplicationLog.warn("hmm, something is not right here...(remove) " + id);
        }
        return rtn;
    }

    /**
     * Acts on components only when the action is in disabledActions. If the action has its
     * identifier to itself, its enabled state is copied to the component. If several actions share
     * it, the component is rebound to this action: updateMenuItem for menus, and the action,
     * toolbar name, tool tip and toggle state for buttons. The change listener is always
     * re-attached at the end.
     */
    void refreshAction(GeneiousAction geneiousAction) {
        final String id = geneiousAction.getIdentifier();

        //menu item
        JComponent menuItem = menuItemsByAction.get(geneiousAction);
        if(disabledActions.contains(geneiousAction)) {
            if(!menuItemsByAction.containsKey(geneiousAction)) {
                ApplicationLog.warn("oops, action not in menus.. cant enable " + id);
            } else if (menuActionsById.get(id).size() == 1 ) {
                menuItem.setEnabled(geneiousAction.isEnabled());
            } else if (menuActionsById.get(id).size() > 1) {
                updateMenuItem(geneiousAction);
            } else {
                ApplicationLog.warn("hmm, something is not right here...(enable) " + id);
            }
        }

        //toolbar item
        AbstractButton toolbarButton = toolbarButtonsByAction.get(geneiousAction);
        if(disabledActions.contains(geneiousAction)) {
            if(!toolbarButtonsByAction.containsKey(geneiousAction)) {
                ApplicationLog.warn("oops, action not in toolbar.. cant enable " + id);
            } else if (toolbarActionsById.get(id).size() == 1 ) {
                toolbarButton.setEnabled(geneiousAction.isEnabled());
            } else if (toolbarActionsById.get(id).size() > 1) {
                toolbarButton.setEnabled(geneiousAction.isEnabled());
                toolbarButton.setAction(geneiousAction);
                toolbarButton.setText(geneiousAction.getOptions().getToolbarName());
                toolbarButton.setToolTipText(GuiUtils.getToolTipText(geneiousAction));
                if(geneiousAction instanceof GeneiousAction.ToggleAction) {
                    GeneiousAction.ToggleAction toggleAction = (GeneiousAction.ToggleAction) geneiousAction;
                    toolbarButton.getModel().setSelected(toggleAction.isSelected());
                    toolbarButton.setBorderPainted(toggleAction.isSelected());
                }
            } else {
                ApplicationLog.warn("hmm, something is not right here...(enable) " + id);
            }
        }

        // re-register so the listener is attached exactly once
        geneiousAction.removePropertyChangeListener(actionChangeListener);
        geneiousAction.addPropertyChangeListener(actionChangeListener);
    }

    /**
     * Does nothing if either argument is null. Replaces only the first submenu entry with the same
     * name and writes the list back through setSubMenuActions; with no match, the submenu is
     * unchanged.
     */
    void replaceInSubMenu(GeneiousAction geneiousAction, GeneiousAction.SubMenu parentMenuAction) {
        if(geneiousAction == null || parentMenuAction == null) {
            return;
        }
        List<GeneiousAction> actions = parentMenuAction.getSubMenuActions();
        for(int i = 0; i < actions.size(); i++) {
            if(actions.get(i).getName().equals(geneiousAction.getName())) { // Consider menu actions with the same name equal
                actions.set(i, geneiousAction);
                parentMenuAction.setSubMenuActions(actions);
                return;
            }
        }
    }

	/**
	 * Rebinds the shared item to the given action, copying its enabled state, description and
	 * toggle state. JMenu is skipped for accelerators because Swing's JMenu.setAccelerator throws
	 * an Error.
	 */
	private void updateMenuItem(GeneiousAction action) {
		JComponent existingMenuItem = menuItemsByAction.get(action);
		if (existingMenuItem == null) {
			return;
		}

		existingMenuItem.setEnabled(action.isEnabled());
		existingMenuItem.setToolTipText(action.getDescription());

		if (existingMenuItem instanceof JMenuItem) {
			JMenuItem menuItem = (JMenuItem)existingMenuItem;
			menuItem.setAction(action);

			if(action instanceof GeneiousAction.ToggleAction) {
                GeneiousAction.ToggleAction toggleAction = (GeneiousAction.ToggleAction) action;
                menuItem.getModel().setSelected(toggleAction.isSelected());
            }
            if(!(existingMenuItem instanceof JMenu)) {
                menuItem.setAccelerator(action.getShortcut());
            }
        }
    }

    /**
     * Walks every component by identifier and checks the action currently bound to it. A component
     * is touched only when that action is both disabled and in a registered group. For menus, an
     * override for the identifier is bound with updateMenuItem, taking the override's own enabled
     * state; otherwise the component is disabled. Toolbar buttons have no override step, and
     * without an override this method never re-enables anything.
     */
    void updateEnabledState() {
        // menu items
        for (String actionId : menuItemsById.keySet()) {
            JComponent j = menuItemsById.get(actionId);
            // Components that are not JMenuItems are skipped because they carry no action to test.
            if (!(j instanceof JMenuItem)) {
                continue;
            }
            GeneiousAction nextAction = (GeneiousAction) ((JMenuItem) j).getAction();
            if (disabledActions.contains(nextAction) && isInGroup(nextAction)) {
                if (actionOverrides.containsKey(nextAction.getIdentifier())) {
                    updateMenuItem(actionOverrides.get(nextAction.getIdentifier()));
                } else {
                    j.setEnabled(false);
                }
            }
        }

        // toolbar buttons
        for (String actionId : toolbarButtonsById.keySet()) {
            AbstractButton j = toolbarButtonsById.get(actionId);
            GeneiousAction nextAction = (GeneiousAction) j.getAction();
            if (disabledActions.contains(nextAction) && isInGroup(nextAction)) {
                j.setEnabled(false);
            }
        }
    }

    public boolean isInGroup(GeneiousAction action) {
        return groupRegistry.containsAction(action);
    }

    /**
     * All methods are synchronized on the registry, so groups can be added, removed and queried
     * from different threads. groupedActions holds the union of actions from the groups added.
     * addGroup stores the caller's list itself but copies its elements into the union, so later
     * changes to that list do not reach the union. removeGroup takes the removed group's actions
     * back out of it.
     */
    private static class GroupRegistry {
        private final HashMap<ActionGroupKey, List<GeneiousAction>> groupsByKey = new HashMap<>();
        private final Set<GeneiousAction> groupedActions = new HashSet<>();

        synchronized void addGroup(ActionGroupKey groupKey, List<GeneiousAction> actionGroup) {
            groupsByKey.put(groupKey, actionGroup);
            groupedActions.addAll(actionGroup);
        }

        synchronized void removeGroup(ActionGroupKey groupKey) {
            List<GeneiousAction> previousGroup = groupsByKey.get(groupKey);
            groupsByKey.remove(groupKey);
            if (previousGroup != null) {
                groupedActions.removeAll(previousGroup);
            }
        }

        synchronized List<GeneiousAction> getGroup(ActionGroupKey groupKey) {
            return groupsByKey.get(groupKey);
        }

        synchronized boolean containsAction(GeneiousAction action) {
            return groupedActions.contains(action);
        }
    }

    /**
     * Adds a group called groupName that will be disabled until removeActionGroup() is called.
     *
     * @param groupName name for the group
     * @param actionGroup the actions to be blocked
     */
    public void addActionGroup(ActionGroupKey groupName, List<GeneiousAction> actionGroup) {
        groupRegistry.addGroup(groupName, actionGroup);
    }

    /**
     * Removes all group blocks called groupName.
     *
     * @param groupName name for the blocking group
     */
    public void removeActionGroup(ActionGroupKey groupName) {
        groupRegistry.removeGroup(groupName);
    }

    /**
     * Only records the action; the component changes when refreshAction or updateEnabledState next
     * runs, or when the action is next added.
     */
    public void disableAction(GeneiousAction action) {
        disabledActions.add(action);
    }

    public void enableAction(GeneiousAction action) {
        disabledActions.remove(action);
    }

    /**
     * gets the list of actions for the given group name
     */
    public List<GeneiousAction> getActionGroup(ActionGroupKey groupName) {
        return groupRegistry.getGroup(groupName);
    }

	/**
	 * Returns null both when no component exists for the identifier and when it is not a
	 * JMenuItem.
	 */
	public JMenuItem getMenuItem(String actionId) {
        JComponent j = menuItemsById.get(actionId);
		return (j instanceof JMenuItem) ? (JMenuItem)j : null;
    }

	/**
	 * Overrides are read only by the menu branch of updateEnabledState.
	 */
	public void putActionOverride(GeneiousAction action) {
		actionOverrides.put(action.getIdentifier(), action);
	}
}
