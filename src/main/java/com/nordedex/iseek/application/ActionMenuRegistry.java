/*
 * Records which Swing menu component and toolbar button stand for each GeneiousAction, and keeps
 * them in step with the actions. Entries are keyed both by action object and by identifier. The
 * first action with an identifier creates the component; later actions with that identifier are
 * recorded as duplicates sharing it. Removal returns the component only when the last action for
 * its identifier goes. A disabled set, a replacement table and an index of service actions decide
 * what refreshAction and disableUnavailableActions enable. A property-change listener copies name,
 * icon, description and toggle changes onto the components.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.GMenu;
import com.nordedex.core.services.ServiceNode;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.utilities.ActionUtilities;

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

import unnamed.Log;

class ActionMenuRegistry {

    // maps the identifier of the action to a list of duplicate actions
    final HashMap<String, List<GeneiousAction>> actionsById = new HashMap<String, List<GeneiousAction>>();

    //maps the identifier of the action to the component in the menu tree, so that they can be easily enabled/disabled
    final HashMap<String, JComponent> componentsById = new HashMap<String, JComponent>();

    //maps an action to a menu component
    final HashMap<GeneiousAction, JComponent> componentsByAction = new HashMap<GeneiousAction, JComponent>();

    //maps the identifier of the action to a list of toolbar actions
    final HashMap<String, List<GeneiousAction>> toolbarActionsById = new HashMap<String, List<GeneiousAction>>();

    //maps the identifier of the action to the component (button) in the toolbar, so that they can be easily enabled/disabled
    final HashMap<String, AbstractButton> buttonsById = new HashMap<String, AbstractButton>();

    //maps an action to a toolbar component (button)
    final HashMap<GeneiousAction, AbstractButton> buttonsByAction = new HashMap<GeneiousAction, AbstractButton>();

    /**
     * Filled only by disableAction and never emptied here. Components are enabled or disabled by
     * refreshAction and disableUnavailableActions only when their action is in this set, and a
     * component created for an action already here starts disabled.
     */
    private Set<GeneiousAction> disabledActions = new HashSet<GeneiousAction>();
    /**
     * Keyed by identifier, so a second replacement with the same identifier overwrites the first.
     * disableUnavailableActions rebinds the menu item to the replacement instead of disabling it.
     */
    private Map<String, GeneiousAction> overriddenActions = new HashMap<String, GeneiousAction>();

    /**
     * isRegistered consults this, so disableUnavailableActions only disables actions some service
     * handed to addServiceActions.
     */
    private final ServiceActionIndex serviceIndex = new ServiceActionIndex();

    /**
     * The menu manager whose menus, key bindings and mnemonics this registry fills.
     */
    interface Host {
        javax.swing.ActionMap getActionMap();

        javax.swing.InputMap getInputMap();

        /**
         * addToMenu calls this when no mnemonic was given, passing the main menu the item belongs
         * to.
         */
        void createMnemonic(GMenu menu, JComponent component);

        Map<GeneiousActionOptions.MainMenu, GMenu> getMenuNames();

        /**
         * addToMenu calls this with the explicit mnemonic converted to a one-character string.
         */
        void reserveMnemonic(GeneiousActionOptions.MainMenu menu, String mnemonic);
    }

    public ActionMenuRegistry(Host actionHost) {
        this.actionHost = actionHost;
    }

    /**
     * Set only by the constructor; DummyMenuItem and addToMenu dereference it, so it must be
     * non-null before anything is added.
     */
    private Host actionHost;

    /**
     * Hidden menu item for actions with no main-menu location. It exists so the action's keyboard
     * shortcut still works: the action goes into the host ActionMap under its identifier, and the
     * shortcut into the InputMap.
     */
    private class DummyMenuItem extends JMenuItem {
        private DummyMenuItem(Action action) {
            super(action);
            GeneiousAction option = (GeneiousAction) action;
            String identifier = option.getIdentifier();
            // Only the first action per identifier reaches this, because addToMenu creates a
            // DummyMenuItem only in its unique-identifier branch.
            actionHost.getActionMap().put(identifier, action);
            if(option.getShortcut() != null)
                setAccelerator(option.getShortcut());
        }

        /**
         * Overridden so that every accelerator change, including the constructor's call, also
         * updates the host InputMap. A null keystroke removes the current binding; a non-null one
         * maps the keystroke to the action's identifier.
         */
        public void setAccelerator(KeyStroke keyStroke) {
            if(keyStroke == null && getAccelerator() != null) {
                actionHost.getInputMap().remove(getAccelerator());
            }
            else if (keyStroke != null) {
                String identifier = ((GeneiousAction) getAction()).getIdentifier();
                actionHost.getInputMap().put(keyStroke, identifier);
            }
            super.setAccelerator(keyStroke);
        }
    }

    /**
     * Adds a GeneiousAction to the menu
     *
     * @param action                the action to add
     * @param mnemonic              the mnemonic to use for the action
     */
    JComponent addToMenu(GeneiousAction action, Character mnemonic) {
        String identifier = action.getIdentifier();
        JComponent menuItem = null;

        // Three cases: a new identifier creates a component, a new action object with a known
        // identifier joins the existing one, and an action already present is only logged.
        if (!componentsByAction.containsKey(action) && !actionsById.containsKey(identifier)) {
            Log.debug("adding unique action " + identifier);

            // Actions placed in a main menu get their own visible item from asMenuItem; the rest
            // get a DummyMenuItem that only carries the key binding.
            if (action.getMainMenuLocation() != GeneiousActionOptions.MainMenu.NotPresent) {
                menuItem = action.asMenuItem();
            }
			else {
                menuItem = new DummyMenuItem(action);
            }
            if (disabledActions.contains(action)) {
                menuItem.setEnabled(false);
            }
			// Mnemonics apply only to visible menu items. Without one, the host picks a mnemonic
			// within the action's main menu; an explicit one such as 'N' is set and reserved there
			// as the string "N".
			if(action.getMainMenuLocation() != GeneiousActionOptions.MainMenu.NotPresent && menuItem instanceof JMenuItem) {
                if (mnemonic == null) {
                    actionHost.createMnemonic((GMenu) actionHost.getMenuNames().get(action.getMainMenuLocation()), menuItem);
                }
                else {
                    ((JMenuItem) menuItem).setMnemonic(mnemonic);
                    actionHost.reserveMnemonic(action.getMainMenuLocation(), mnemonic + "");
                }
            }

            // All three maps are written together. removeFromMenu and refreshAction assume every
            // action in componentsByAction has a list in actionsById and a component in
            // componentsById.
            componentsByAction.put(action, menuItem);
            componentsById.put(identifier, menuItem);
            List<GeneiousAction> l = new ArrayList<GeneiousAction>();
            l.add(action);
            actionsById.put(identifier, l);

        }
        else if ((!componentsByAction.containsKey(action))
                        && (actionsById.containsKey(identifier))) {

            Log.debug("adding duplicate action " + identifier);

            // A duplicate gets no component of its own and menuItem stays null, so the caller has
            // nothing new to insert.
            componentsByAction.put(action, componentsById.get(identifier));
            actionsById.get(identifier).add(action);

        }
        else if (componentsByAction.containsKey(action)) {
            Log.debug("action already in menu!! " + identifier);

        }
        else {
            Log
                        .debug("hmm, something is not right here...(add) " + identifier);
        }

        // Non-null only when a new component was created.
        return menuItem;

    }

    /**
     * Adds a GeneiousAction to the toolbar
     *
     * @param action                the action to add
     */
    AbstractButton addToolbar(GeneiousAction action) {
        String identifier = action.getIdentifier();
        AbstractButton button = null;
        // Same scheme as addToMenu, but with the separate toolbar maps, so menu and toolbar
        // membership are tracked independently.
        if (!buttonsByAction.containsKey(action)
                        && !toolbarActionsById.containsKey(identifier)) {

            Log.debug("adding unique action " + identifier);

            button = action.asToolbarButton();
            if (disabledActions.contains(action)) {
                button.setEnabled(false);
            }

            button.setToolTipText(ActionUtilities.getToolTipText(action));

            buttonsByAction.put(action, button);
            buttonsById.put(identifier, button);
            List<GeneiousAction> l = new ArrayList<GeneiousAction>();
            l.add(action);
            toolbarActionsById.put(identifier, l);

        }
        else if (!buttonsByAction.containsKey(action)
                        && toolbarActionsById.containsKey(identifier)) {

            Log.debug("adding duplicate action " + identifier);

            // The duplicate shares the first action's button, and null is returned.
            buttonsByAction.put(action, buttonsById.get(identifier));
            toolbarActionsById.get(identifier).add(action);

        }
        else if (buttonsByAction.containsKey(action)) {
            Log.debug("action already in menu!! " + identifier);

        }
        else {
            Log
                        .debug("hmm, something is not right here...(add) " + identifier);
        }

        return button;

    }

    /**
     * removes a GeneiousAction menu from the menu
     *
     * @param action                the action to remove
     */
    JComponent removeFromMenu(GeneiousAction action) {
        String identifier = action.getIdentifier();
        JComponent component = null;

        if (!componentsByAction.containsKey(action)) {

            Log
                        .debug("oops, cant remove action because it isnt in the menu.."
                                        + identifier);

        }
        else if (actionsById.get(identifier).size() == 1) {
            Log.debug("removing unique action " + identifier);

            component = componentsById.get(identifier);
            componentsByAction.remove(action);
            actionsById.remove(identifier);
            componentsById.remove(identifier);

        }
        else if (actionsById.get(identifier).size() > 1) {

            Log.debug("removing duplicate action " + identifier);

            // Other actions still use the component, so it stays and null is returned.
            componentsByAction.remove(action);
            actionsById.get(identifier).remove(action);

        }
        else {
            Log.debug("hmm, something is not right here...(remove) "
                            + identifier);

        }

        return component;

    }

    /**
     * removes a GeneiousAction menu from the toolbar
     *
     * @param action                the action to remove
     */
    AbstractButton removeFromToolbar(GeneiousAction action) {
        String identifier = action.getIdentifier();
        AbstractButton button = null;

        if (!buttonsByAction.containsKey(action)) {

            Log
                        .debug("oops, cant remove action because it isnt in the toolbar.."
                                        + identifier);
        }
        else if (toolbarActionsById.get(identifier).size() == 1) {

            Log.debug("removing unique action " + identifier);

            button = buttonsById.get(identifier);
            buttonsByAction.remove(action);
            toolbarActionsById.remove(identifier);
            buttonsById.remove(identifier);

        }
        else if (toolbarActionsById.get(identifier).size() > 1) {

            Log.debug("removing duplicate action " + identifier);

            buttonsByAction.remove(action);
            toolbarActionsById.get(identifier).remove(action);

        }
        else {
            Log.debug("hmm, something is not right here...(remove) "
                            + identifier);

        }

        return button;

    }

    /**
     * Syncs an action in menus and toolbar
     *
     * @param action                the action to sync
     */
    void refreshAction(GeneiousAction action) {

        // re-applies the enabled state of actions in the disabled set and re-registers the change listener

        String identifier = action.getIdentifier();

        JComponent component = componentsByAction.get(action);

        // The menu side runs only for actions in the disabled set. A unique action copies its own
        // enabled state. For a duplicate, syncMenuItem rebinds the shared item to this action, so
        // it shows this action's state, tooltip and shortcut.
        if (disabledActions.contains(action)) {
            if (!componentsByAction.containsKey(action)) {
                Log.debug("oops, action not in menus.. cant enable " + identifier);
            }
            else if (actionsById.get(identifier).size() == 1) {
                Log.debug("unique enabled " + identifier);
                component.setEnabled(action.isEnabled());
            }
            else if (actionsById.get(identifier).size() > 1) {
                Log.debug("duplicate enabled " + identifier);
                syncMenuItem(action);
            } else {
                Log.debug("hmm, something is not right here...(enable) " + identifier);
            }
        }

        AbstractButton button = buttonsByAction.get(action);
        if (disabledActions.contains(action)) {
            if (!buttonsByAction.containsKey(action)) {
                Log
                            .debug("oops, action not in toolbar.. cant enable "
                                            + identifier);
            }
            else if (toolbarActionsById.get(identifier).size() == 1) {
                Log.debug("unique enabled " + identifier);
                button.setEnabled(action.isEnabled());
            }
            else if (toolbarActionsById.get(identifier).size() > 1) {
                Log.debug("duplicate enabled " + identifier);
                button.setEnabled(action.isEnabled());

                // The current icon's height is read before setAction, which in Swing can replace
                // the button's icon. The new icon can then be taken at the same size, falling back
                // to the category's default icons when the action has none at that size.
                int iconWidth = button.getIcon().getIconHeight();

                button.setAction(action);

                Icons icon = action.getOptions().getIcons();

                Icon icon2 = icon.getIcon(iconWidth);

                if (icon2 == null) {
                    icon2 = IconUtilities.getCategoryDefaultIcons(
                                ((GeneiousAction) action).getCategory()).getIcon(iconWidth);
                }
                button.setIcon(icon2);
                button.setToolTipText(ActionUtilities
                            .getToolTipText(action));

                // Toggle actions show their state both in the button model and as a painted
                // border.
                if (action instanceof GeneiousAction.ToggleAction) {
                    GeneiousAction.ToggleAction toggle = ((GeneiousAction.ToggleAction) action);
                    button.getModel().setSelected(toggle.isSelected());
                    button.setBorderPainted(toggle.isSelected());
                }
            } else {
                Log.debug("hmm, something is not right here...(enable) " + identifier);
            }
        }

        // Removing before adding keeps repeated refreshes from stacking registrations of the
        // listener on the same action.
        action.removePropertyChangeListener(actionChangeListener);
        action.addPropertyChangeListener(actionChangeListener);

    }

    /**
     * Attached by refreshAction. It looks up the changed action's menu component and button and
     * copies the one property named in the event onto them, comparing property names as exact
     * strings.
     */
    final PropertyChangeListener actionChangeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent pce) {

            GeneiousAction gaction = (GeneiousAction) pce.getSource();

            AbstractButton button = buttonsByAction.get(gaction);
            JComponent component = componentsByAction.get(gaction);
            JMenuItem menuItem = component instanceof JMenuItem ? (JMenuItem) component : null;

            // check for action toggles
            if ((gaction instanceof GeneiousAction.ToggleAction)
                            && pce.getPropertyName().equals("GeneiousActionToggled")) {
                // Selection is copied only when the shared component is currently bound to this
                // action, so a duplicate that does not own it leaves its state alone.
                if (menuItem != null && menuItem.getAction() == gaction) {
                    menuItem.setSelected(((GeneiousAction.ToggleAction) gaction).isSelected());
                }

                if (button != null && button.getAction() == gaction) {
                    button.getModel().setSelected(
                                ((GeneiousAction.ToggleAction) gaction).isSelected());
                    button
                                .setBorderPainted(((GeneiousAction.ToggleAction) gaction)
                                                .isSelected());
                }
            }

            // check for name changes
            if (pce.getPropertyName().equals("GeneiousActionName")) {
                if (menuItem != null) {
                    menuItem.setText(gaction.getName());
                }
                if (button != null) {
                    button.setText(gaction.getName());
                }
            }

            // check for icon change
            if (pce.getPropertyName().equals("GeneiousActionIcon")) {
                // The new icon is taken at the width of the icon currently shown, so the component
                // keeps its size. On the button, a SubMenu uses its popup icons instead of its
                // normal ones.
                if (menuItem != null) {
                    menuItem.setIcon(gaction.getOptions().getIcons().getIcon(
                                menuItem.getIcon().getIconWidth()));
                }
                if (button != null) {
                    Icons icons = gaction.getOptions().getIcons();
                    if (gaction instanceof GeneiousAction.SubMenu) {
                        icons = ((GeneiousAction.SubMenu) gaction).getPopupIcons();
                    }
                    button.setIcon(icons.getIcon(button.getIcon().getIconWidth()));
                }
            }

            // check for desc change
            if (pce.getPropertyName().equals("GeneiousActionDescription")) {
                if (menuItem != null) {
                    menuItem.setToolTipText(gaction.getDescription());
                }
                if (button != null) {
                    button.setToolTipText(ActionUtilities.getToolTipText(gaction));
                }

            }

        }
    };

    /**
     * Every method synchronizes on the index, so registration and lookups from different threads
     * don't interleave.
     */
    private static class ServiceActionIndex {

        private final HashMap<ServiceNode, List<GeneiousAction>> actionsByService = new HashMap<ServiceNode, List<GeneiousAction>>();

        private final List<GeneiousAction> allActions = new ArrayList<GeneiousAction>();

        synchronized void register(ServiceNode service, List<GeneiousAction> actions) {
            // Registering the same service again replaces its list in the map but appends to
            // allActions, so actions from the earlier list still count for containsAction.
            actionsByService.put(service, actions);
            allActions.addAll(actions);
        }

        synchronized List<GeneiousAction> getActions(ServiceNode service) {
            // Null for a service that was never registered.
            return actionsByService.get(service);
        }

        synchronized boolean containsAction(GeneiousAction action) {
            return allActions.contains(action);
        }
    }

    public void addServiceActions(ServiceNode service, List<GeneiousAction> actions) {
        serviceIndex.register(service, actions);
    }

    /**
     * Only records the action. Existing components change on the next refreshAction or
     * disableUnavailableActions; components created later start disabled.
     */
    public void disableAction(GeneiousAction action) {
        disabledActions.add(action);
    }

    public List<GeneiousAction> getServiceActions(ServiceNode service) {
        return serviceIndex.getActions(service);
    }

    /**
     * Also returns a DummyMenuItem, since it is a JMenuItem; null when nothing is registered under
     * the identifier.
     */
    public JMenuItem getMenuItem(String identifier) {
        JComponent component = componentsById.get(identifier);
        return component instanceof JMenuItem ? (JMenuItem)component : null;
    }

    /**
     * Rebinds the shared component to the given action and copies its enabled state, tooltip,
     * toggle state and shortcut. The shortcut is skipped for a JMenu, because Swing's JMenu does
     * not support accelerators.
     */
    private void syncMenuItem(GeneiousAction action) {
        JComponent component = componentsByAction.get(action);
        if(component == null) {
            return;
        }
        component.setEnabled(action.isEnabled());
        component.setToolTipText(action.getDescription());
        if (component instanceof JMenuItem) {
            final JMenuItem menuItem = (JMenuItem) component;
            menuItem.setAction(action);
            if (action instanceof GeneiousAction.ToggleAction) {
                GeneiousAction.ToggleAction toggle = ((GeneiousAction.ToggleAction) action);
                menuItem.getModel().setSelected(toggle.isSelected());
            }
            if (!(component instanceof JMenu)) {
                menuItem.setAccelerator(action.getShortcut());
            }
        }
    }

    /**
     * Covers every menu component, including hidden DummyMenuItems, and every toolbar button whose
     * bound action is both in the disabled set and registered by a service. A menu item whose
     * identifier has a replacement is synced to the replacement; otherwise it is disabled. Buttons
     * are always just disabled.
     */
    void disableUnavailableActions() {
        for (String identifier : componentsById.keySet()) {
            JComponent component = componentsById.get(identifier);
            if (component instanceof JMenuItem) {
                GeneiousAction action = (GeneiousAction)((JMenuItem) component).getAction();
                if(disabledActions.contains(action)) {
                    if(isRegistered(action)) {
                        if(overriddenActions.containsKey(action.getIdentifier())) {
                            syncMenuItem(overriddenActions.get(action.getIdentifier()));
                        }
                        else {
                            component.setEnabled(false);
                        }

                    }
                }
            }
        }
        for (String identifier : buttonsById.keySet()) {
            AbstractButton button = buttonsById.get(identifier);
            GeneiousAction action = (GeneiousAction) button.getAction();
            if (disabledActions.contains(action)) {
                if (isRegistered(action)) {
                    button.setEnabled(false);
                }
            }
        }
    }

    private boolean isRegistered(GeneiousAction action) {
        return serviceIndex.containsAction(action);
    }

    /**
     * Takes effect at the next disableUnavailableActions call, and only for a menu item whose
     * current action is disabled and registered.
     */
    public void setReplacementAction(GeneiousAction action) {
        overriddenActions.put(action.getIdentifier(), action);
    }
}
