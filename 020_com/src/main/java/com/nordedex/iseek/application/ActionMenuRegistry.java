/*
 * Keeps two parallel registries, one for menu items and one for toolbar buttons, that map action
 * identifiers to Swing components, so several actions sharing an identifier share one component.
 * The first action registered under an identifier creates the component; later ones are only
 * recorded against it. Removal hands the component back only when the last action for that
 * identifier goes. A single property-change listener pushes name, icon, description and toggle
 * changes from actions onto their components. Actions marked disabled start disabled and are
 * rebound by refreshAction, and disableUnavailable greys out disabled service actions unless an
 * override action is set for their identifier.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.GMenu;
import com.nordedex.core.services.SelectableService;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.utilities.ComponentUtilities;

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
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import unnamed.DebugLog;

/**
 * Coordinates registered actions to visible menu items and toolbar buttons.
 *
 */
class ActionMenuRegistry {

    /**
     * Every action registered under an identifier, in registration order; the first entry is the
     * one whose menu component was created. A list of size one means removal also drops the
     * component.
     */
    final HashMap<String, List<GeneiousAction>> actionsById = new HashMap<String, List<GeneiousAction>>();
    /**
     * One menu component per identifier, shared by every action in the matching actionsById list.
     */
    final HashMap<String, JComponent> componentsById = new HashMap<>();
    /**
     * Maps each registered action, including later duplicates, to the shared component for its
     * identifier; membership here is what add, remove and refresh test first.
     */
    final HashMap<GeneiousAction, JComponent> componentsByAction = new HashMap<>();
    
    /**
     * Toolbar counterparts of the three menu maps above, kept by the same rules.
     */
    final HashMap<String, List<GeneiousAction>> toolbarActionsById = new HashMap<String, List<GeneiousAction>>();
    final HashMap<String, AbstractButton> buttonsById = new HashMap<>();
    final HashMap<GeneiousAction, AbstractButton> buttonsByAction = new HashMap<>();

    /**
     * Actions passed to markDisabled; components created for them start disabled, and
     * refreshAction only does work for actions in this set.
     */
    private Set<GeneiousAction> disabledActions = new HashSet<GeneiousAction>();
    /**
     * Keyed by identifier, so a later setOverride for the same identifier replaces the earlier
     * one.
     */
    private Map<String, GeneiousAction> overrideActions = new HashMap<String, GeneiousAction>();

    private final ServiceActionIndex serviceActions = new ServiceActionIndex();
    /**
     * Shared by every action that has gone through refreshAction. Because a component may be
     * shared, toggle state is copied only when the component is currently bound to the source
     * action, while name, icon and description are copied from whichever registered action fires.
     */
    final PropertyChangeListener actionListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            final GeneiousAction action = (GeneiousAction)evt.getSource();

            AbstractButton button = buttonsByAction.get(action);
            final JComponent component = componentsByAction.get(action);
            final JMenuItem jmi = component instanceof JMenuItem ? (JMenuItem)component : null;

            if (action instanceof GeneiousAction.ToggleAction && evt.getPropertyName().equals("GeneiousActionToggled")) {
                if(jmi != null && jmi.getAction() == action) {
                    jmi.setSelected(((GeneiousAction.ToggleAction)action).isSelected());
                }
                if(button != null && button.getAction() == action) {
                    GeneiousAction.ToggleAction ta = (GeneiousAction.ToggleAction)action;
                    button.getModel().setSelected(ta.isSelected());
                    button.setBorderPainted(ta.isSelected());
                }
            }

            if(evt.getPropertyName().equals("GeneiousActionName")){
                if(jmi != null) {
                    jmi.setText(action.getName());
                }
                if(button != null) {
                    button.setText(action.getName());
                }
            }

            if(evt.getPropertyName().equals("GeneiousActionIcon")){
                if(jmi != null) {
                    // Picks the icon at the width of the one already shown, so the item keeps its
                    // size.
                    jmi.setIcon(action.getOptions().getIcons().getIcon(jmi.getIcon().getIconWidth()));
                }
                if(button != null) {
                    Icons icons = action.getOptions().getIcons();
                    // Submenus show their popup icons on the toolbar rather than their menu icons.
                    if(action instanceof GeneiousAction.SubMenu) {
                        icons = ((GeneiousAction.SubMenu)action).getPopupIcons();
                    }
                    button.setIcon(icons.getIcon(button.getIcon().getIconWidth()));
                }
            }

            if(evt.getPropertyName().equals("GeneiousActionDescription")){
                if(jmi != null) {
                    jmi.setToolTipText(action.getDescription());
                }
                if(button != null) {
                    button.setToolTipText(ComponentUtilities.createToolTipText(action));
                }
            }
        }
        };
    /**
     * Supplies the action and input maps, the main menus and the mnemonic bookkeeping used below.
     */
    private ISeekMenuManager owner;


    public ActionMenuRegistry(ISeekMenuManager owner) {
		this.owner = owner;
    }

    /**
     * JMenuItem that registers itself with {@link ISeekMenuManager#getActionMap()}. and  {@link ISeekMenuManager#getInputMap()}.
     */
    private class DummyMenuItem extends JMenuItem {

        /**
         * Registers the action in the owner's action map and installs its shortcut.
         * @param action The action from which to create the menu item.
         */
        private DummyMenuItem(Action action) {
            // Used for actions whose main-menu location is NotPresent, so their shortcut still
            // resolves through the owner's action and input maps.
            super(action);
            GeneiousAction ga = (GeneiousAction)action;
            // The identifier is the key joining this action map entry to the input map entry that
            // setAccelerator writes.
            String actionKey = ga.getIdentifier();
            owner.getActionMap().put(actionKey, action);
            if(ga.getShortcut() != null) {
                setAccelerator(ga.getShortcut());
            }
        }

        /**
         * Overridden to register the menu item with {@link ISeekMenuManager#getInputMap()}.
         *
         * @param keyStroke The key stroke to pass to the super class.
         */
        @Override
        public void setAccelerator(KeyStroke keyStroke) {
            // A null keystroke unbinds the previous accelerator before the superclass clears it;
            // after super.setAccelerator, getAccelerator would already return null.
            if(keyStroke == null && getAccelerator() != null) {
                owner.getInputMap().remove(getAccelerator());
            }else if(keyStroke != null) {
                // A new non-null keystroke is bound to the identifier without removing any older
                // keystroke binding.
                String key = ((GeneiousAction)getAction()).getIdentifier();
                owner.getInputMap().put(keyStroke, key);
            }
            super.setAccelerator(keyStroke);
        }
    }

    /**
     * @param action the action to be added to the menu structure
     * @param givenMnemonic null if the action doesn't overwrite the system assigned mnemonic.
     * @return The new JComponent that was added to the menu, or null if none was created
     */
    JComponent addMenuAction(GeneiousAction action, Character givenMnemonic) {
        // Three cases by membership. A new identifier creates and records a component and returns
        // it. A new action under a known identifier is mapped to the existing component, appended
        // to its list, and null is returned. An action already present is only logged.
        String actionId = action.getIdentifier();
        JComponent menuItem = null;

        if(!componentsByAction.containsKey(action) && !actionsById.containsKey(actionId))  {
            DebugLog.log("adding unique action " + actionId);

            // Main-menu actions build their own menu item; the others get a DummyMenuItem so their
            // shortcut is still bound.
            if(action.getMainMenuLocation() != GeneiousActionOptions.MainMenu.NotPresent) {
                menuItem = action.asMenuItem();
            }else{
                menuItem = new DummyMenuItem(action);
            }
            
            if(disabledActions.contains(action)) {
                menuItem.setEnabled(false);
            }

            // With no given mnemonic the owner picks one within the action's menu; a given one is
            // applied to the item and passed to reserveMnemonic for that menu.
            if(action.getMainMenuLocation() != GeneiousActionOptions.MainMenu.NotPresent && menuItem instanceof JMenuItem) {
                if(givenMnemonic == null) {
                    owner.createMnemonic((GMenu)owner.getMenuNames().get(action.getMainMenuLocation()), menuItem);
                }else{
                    ((JMenuItem)menuItem).setMnemonic(givenMnemonic.charValue());
                    owner.reserveMnemonic(action.getMainMenuLocation(), "" + givenMnemonic);
                }
            }
            componentsByAction.put(action, menuItem);
            componentsById.put(actionId, menuItem);
            List<GeneiousAction> l = new ArrayList<GeneiousAction>();
            l.add(action);
            actionsById.put(actionId, l);
        }else if(!componentsByAction.containsKey(action) && actionsById.containsKey(actionId)) {
            DebugLog.log("adding duplicate action " + actionId);

            // The duplicate gets no component of its own; it shares the one created for the first
            // action with this identifier.
            componentsByAction.put(action, componentsById.get(actionId));
            actionsById.get(actionId).add(action);
        }else if(componentsByAction.containsKey(action)) {
            DebugLog.log("action already in menu!! " + actionId);
        }else{
            DebugLog.log("hmm, something is not right here...(add) " + actionId);
        }
        return menuItem;
    }


    /**
     * Toolbar version of addMenuAction: the same three cases against the toolbar maps, with the
     * button built by the action itself and given a tooltip derived from the action.
     */
    AbstractButton addToolbarAction(GeneiousAction action) {
        String actionId = action.getIdentifier();
        AbstractButton button = null;

        if(!buttonsByAction.containsKey(action) && !toolbarActionsById.containsKey(actionId))  {
            DebugLog.log("adding unique action " + actionId);

            button = action.asToolbarButton();
            
            if(disabledActions.contains(action)) {
                button.setEnabled(false);
            }

            button.setToolTipText(ComponentUtilities.createToolTipText(action));

            buttonsByAction.put(action, button);
            buttonsById.put(actionId, button);
            List<GeneiousAction> l = new ArrayList<GeneiousAction>();
            l.add(action);
            toolbarActionsById.put(actionId, l);
        }else if(!buttonsByAction.containsKey(action) && toolbarActionsById.containsKey(actionId)) {
            DebugLog.log("adding duplicate action " + actionId);

            buttonsByAction.put(action, buttonsById.get(actionId));
            toolbarActionsById.get(actionId).add(action);
        }else if(buttonsByAction.containsKey(action)) {
            DebugLog.log("action already in menu!! " + actionId);
        }else{
            DebugLog.log("hmm, something is not right here...(add) " + actionId);
        }
        return button;
    }

    /**
     * Reverses addMenuAction. If this is the last action for its identifier, all three entries go
     * and the shared component is returned. If others remain, only this action's entries go, null
     * is returned and the component stays. Example: two actions share identifier X; removing the
     * first returns null, and removing the second then returns X's component.
     */
    JComponent removeMenuAction(GeneiousAction action) {
        String actionId = action.getIdentifier();
        JComponent menuItem = null;
        if(!componentsByAction.containsKey(action)) {
            DebugLog.log("oops, cant remove action because it isnt in the menu.." + actionId);
        }else if(actionsById.get(actionId).size() == 1) {
            DebugLog.log("removing unique action " + actionId);

            menuItem = componentsById.get(actionId);
            componentsByAction.remove(action);
            actionsById.remove(actionId);
            componentsById.remove(actionId);
        }else if(actionsById.get(actionId).size() > 1) {
            DebugLog.log("removing duplicate action " + actionId);

            componentsByAction.remove(action);
            actionsById.get(actionId).remove(action);
        }else{
            DebugLog.log("hmm, something is not right here...(remove) " + actionId);
        }
        return menuItem;
    }

    /**
     * Toolbar version of removeMenuAction, returning the button only when the last action for its
     * identifier is removed.
     */
    AbstractButton removeToolbarAction(GeneiousAction action) {
        String actionId = action.getIdentifier();
        AbstractButton button = null;
        if(!buttonsByAction.containsKey(action)) {
            DebugLog.log("oops, cant remove action because it isnt in the toolbar.." + actionId);
        }else if(toolbarActionsById.get(actionId).size() == 1) {
            DebugLog.log("removing unique action " + actionId);

            button = buttonsById.get(actionId);
            buttonsByAction.remove(action);
            toolbarActionsById.remove(actionId);
            buttonsById.remove(actionId);
        }else if(toolbarActionsById.get(actionId).size() > 1) {
            DebugLog.log("removing duplicate action " + actionId);

            buttonsByAction.remove(action);
            toolbarActionsById.get(actionId).remove(action);
        }else{
            DebugLog.log("hmm, something is not right here...(remove) " + actionId);
        }
        return button;
    }

    /**
     * Only actions in the disabled set have their components touched. With one action per
     * identifier, the component just takes that action's enabled state. With several, the shared
     * component is rebound to this action so its state, tooltip, icon and toggle selection come
     * from it. The property listener is attached in every case.
     */
    void refreshAction(GeneiousAction action) {
        String actionId = action.getIdentifier();

        JComponent menuItem = componentsByAction.get(action);
        if(disabledActions.contains(action)) {
            if(!componentsByAction.containsKey(action)) {
                DebugLog.log("oops, action not in menus.. cant enable " + actionId);
            }else if(actionsById.get(actionId).size() == 1) {
                DebugLog.log("unique enabled " + actionId);
                menuItem.setEnabled(action.isEnabled());
            }else if(actionsById.get(actionId).size() > 1) {
                DebugLog.log("duplicate enabled " + actionId);

                refreshMenuItem(action);
            }else{
                DebugLog.log("hmm, something is not right here...(enable) " + actionId);
            }
        }

        AbstractButton button = buttonsByAction.get(action);
        if(disabledActions.contains(action)) {
            if(!buttonsByAction.containsKey(action)) {
                DebugLog.log("oops, action not in toolbar.. cant enable " + actionId);
            }else if(toolbarActionsById.get(actionId).size() == 1) {
                DebugLog.log("unique enabled " + actionId);
                button.setEnabled(action.isEnabled());
            }else if(toolbarActionsById.get(actionId).size() > 1) {
                DebugLog.log("duplicate enabled " + actionId);

                button.setEnabled(action.isEnabled());
                // The height is read before setAction, which may replace the icon, so the new icon
                // keeps the toolbar's size; if the action has no icon at that height, its category
                // default is used.
                int iconHeight = button.getIcon().getIconHeight();
                button.setAction(action);
                Icon icon = action.getOptions().getIcons().getIcon(iconHeight);
                button.setIcon(icon == null ? IconUtilities.getCategoryDefaultIcons(action.getCategory()).getIcon(iconHeight) : icon);
                button.setToolTipText(ComponentUtilities.createToolTipText(action));
                if(action instanceof GeneiousAction.ToggleAction) {
                    GeneiousAction.ToggleAction ta = (GeneiousAction.ToggleAction)action;
                    button.getModel().setSelected(ta.isSelected());
                    button.setBorderPainted(ta.isSelected());
                }
            }else{
                DebugLog.log("hmm, something is not right here...(enable) " + actionId);
            }
        }

        // remove first so the listener is never registered twice
        action.removePropertyChangeListener(actionListener);
        action.addPropertyChangeListener(actionListener);
    }

    /**
     * Binds the item to the action and copies enabled state, description tooltip, toggle selection
     * and shortcut onto the component registered for it; does nothing if the action has no
     * component.
     */
    private void refreshMenuItem(GeneiousAction action) {
        final JComponent menuItem = componentsByAction.get(action);
        if(menuItem == null) {
            return;
        }
        menuItem.setEnabled(action.isEnabled());
        menuItem.setToolTipText(action.getDescription());
        if(menuItem instanceof JMenuItem) {
            JMenuItem jmi = (JMenuItem)menuItem;
            jmi.setAction(action);
            if(action instanceof GeneiousAction.ToggleAction) {
                GeneiousAction.ToggleAction ta = (GeneiousAction.ToggleAction)action;
                jmi.getModel().setSelected(ta.isSelected());
            }
            // Swing's JMenu.setAccelerator throws an Error, so submenus are skipped.
            if(!(menuItem instanceof JMenu)) {
                jmi.setAccelerator(action.getShortcut());
            }
        }
    }

    /**
     * Disables the menu items and toolbar buttons of service actions that were marked disabled,
     * refreshing from an override action where one is registered.
     */
    void disableUnavailable() {
        // Loops over each identifier's shared component; the action checked is whichever one the
        // component is currently bound to, not every action under the identifier.
        for(String actionId : componentsById.keySet()) {
            JComponent menuItem = componentsById.get(actionId);
            if(!(menuItem instanceof JMenuItem)) {
                continue;
            }
            GeneiousAction action = (GeneiousAction)((JMenuItem)menuItem).getAction();
            if(disabledActions.contains(action) && isServiceAction(action)) {
                // An override only takes effect if it was itself registered through addMenuAction,
                // since refreshMenuItem looks it up in componentsByAction and returns otherwise.
                if(overrideActions.containsKey(action.getIdentifier())) {
                    refreshMenuItem(overrideActions.get(action.getIdentifier()));
                }else{
                    menuItem.setEnabled(false);
                }
            }
        }
        // Toolbar buttons have no override handling and are simply disabled.
        for(String actionId : buttonsById.keySet()) {
            AbstractButton button = buttonsById.get(actionId);
            GeneiousAction action = (GeneiousAction)button.getAction();
            if(disabledActions.contains(action) && isServiceAction(action)) {
                button.setEnabled(false);
            }
        }
    }

    private boolean isServiceAction(GeneiousAction action) {
        return serviceActions.containsAction(action);
    }

    /**
     * Records which actions belong to selectable services. Every method locks on the index, so
     * registrations and lookups do not interleave.
     */
    private static class ServiceActionIndex {
        private final HashMap<SelectableService, List<GeneiousAction>> actionsByService = new HashMap<SelectableService, List<GeneiousAction>>();
        private final List<GeneiousAction> allActions = new ArrayList<GeneiousAction>();

        synchronized void addServiceActions(SelectableService service, List<GeneiousAction> actions) {
            // Registering the same service again replaces its list in the map, but allActions
            // keeps the earlier actions, so they still count as service actions.
            actionsByService.put(service, actions);
            allActions.addAll(actions);
        }

        synchronized List<GeneiousAction> getServiceActions(SelectableService service) {
            return actionsByService.get(service);
        }

        synchronized boolean containsAction(GeneiousAction action) {
            // A linear search using equals, so its cost grows with the number of registered
            // service actions.
            return allActions.contains(action);
        }
    }

    public void registerServiceActions(SelectableService service, List<GeneiousAction> popupActions) {
        serviceActions.addServiceActions(service, popupActions);
    }

    public void markDisabled(GeneiousAction action) {
        disabledActions.add(action);
    }

    public List<GeneiousAction> getServiceActions(SelectableService service) {
        return serviceActions.getServiceActions(service);
    }

    /**
     *
     * @param s the action identifier
     * @return the unique menu item, or null if there is none
     */
    public JMenuItem getMenuItem(String s) {
        // A JMenu is also a JMenuItem, so submenu components are returned too; toolbar buttons are
        // not looked at here.
        final JComponent component = componentsById.get(s);
        return component instanceof JMenuItem ? (JMenuItem) component : null;
    }

    public void setOverride(GeneiousAction action) {
        overrideActions.put(action.getIdentifier(), action);
    }
}
