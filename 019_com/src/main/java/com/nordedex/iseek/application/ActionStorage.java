/*
 * Indexes the Swing menu items and toolbar buttons created for GeneiousActions so that actions
 * sharing an identifier share one component. addMenuAction and addToolbarAction create a component
 * for the first action with an identifier and map later ones onto it. removeMenuAction and
 * removeToolbarAction hand the component back only when its last action goes. enable binds a
 * shared component to the action being enabled and attaches geneiousActionListener, which then
 * copies that action's name, icon, description and toggle state onto its components. The
 * notAlwaysEnabled, alwaysEnabledIds and serviceActions state, filled by the setters, decides
 * which components start disabled and which ones disableServiceSelectedOnlyActions turns off.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.GMenu;
import com.nordedex.core.services.Service;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.GuiUtils;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * An object to store the actions in
 *
 */
class ActionStorage {
    //so that we dont have to iterate through them all to get the menu option etc

    final HashMap<String, List<GeneiousAction>> menuNameActions = new HashMap<String, List<GeneiousAction>>();
    /**
     * Maps an identifier to the single menu component shared by every action with that identifier;
     * it is kept in step with menuNameActions, which lists those actions.
     */
    final HashMap<String, JComponent> menuItemNames = new HashMap<String, JComponent>();

    /**
     * Maps an action to its menu component, so several actions point at the same component when
     * their identifiers match. addMenuAction, removeMenuAction and enable check this map to decide
     * whether an action is registered.
     */
    final HashMap<GeneiousAction, JComponent> actionMenuItems = new HashMap<GeneiousAction, JComponent>();

    /**
     * Toolbar counterpart of menuNameActions: maps an identifier to the actions sharing one
     * button.
     */
    final HashMap<String, List<GeneiousAction>> buttonNameActions = new HashMap<String, List<GeneiousAction>>();
    /**
     * Maps an identifier to the one toolbar button shared by those actions.
     */
    final HashMap<String, AbstractButton> buttonNames = new HashMap<String, AbstractButton>();

    /**
     * Maps an action to its toolbar button, used like actionMenuItems on the toolbar side.
     */
    final HashMap<GeneiousAction, AbstractButton> actionButtons = new HashMap<GeneiousAction, AbstractButton>();
    
    /**
     * Actions whose components start disabled and afterwards change only through enable; for any
     * action outside this set, enable only attaches the listener.
     */
    private Set<GeneiousAction> notAlwaysEnabled = new HashSet<GeneiousAction>();
    /**
     * Maps an identifier to an action registered through setAlwaysEnabled;
     * disableServiceSelectedOnlyActions rebinds a menu item to this action instead of disabling
     * it. A second registration with the same identifier replaces the first.
     */
    private Map<String, GeneiousAction> alwaysEnabledIds = new HashMap<String, GeneiousAction>();
    /**
     * Actions contributed by each service, as passed to addServiceActions; isServiceAction
     * searches all of these lists.
     */
    private HashMap<Service, List<GeneiousAction>> serviceActions = new HashMap<Service, List<GeneiousAction>>();

    /**
     * Supplies and reserves mnemonics for items placed in main menus.
     */
    private MenuHelper menuHelper;

    public ActionStorage(MenuHelper helper) {
        menuHelper = helper;
    }

    /**
     * Shared by every action that enable has seen. The event source is cast to GeneiousAction, so
     * it must only be attached to such actions. The action's components come from actionMenuItems
     * and actionButtons, and either one may be absent.
     */
    final PropertyChangeListener geneiousActionListener = new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent evt) {
            GeneiousAction action = (GeneiousAction)evt.getSource();

            AbstractButton toolbarButton = actionButtons.get(action);
            JComponent menu = actionMenuItems.get(action);
            JMenuItem menuItem = null;

            if(menu instanceof JMenuItem) {
                menuItem = (JMenuItem)menu;
            }

            if(action instanceof GeneiousAction.ToggleAction) {
                // Toggle state is copied only when the component is currently bound to this
                // action, because a component shared by several same-identifier actions should
                // show only the one that enable last bound to it.
                if(evt.getPropertyName().equals("GeneiousActionToggled")) {
                    if(menuItem != null && menuItem.getAction() == action) {
                        menuItem.setSelected(((GeneiousAction.ToggleAction)action).isSelected());
                    }
                    if(toolbarButton != null  && toolbarButton.getAction() == action) {

                        GeneiousAction.ToggleAction toggleAction = (GeneiousAction.ToggleAction)action;
                        toolbarButton.getModel().setSelected(toggleAction.isSelected());
                        toolbarButton.setBorderPainted(toggleAction.isSelected());
                    }
                }
            }


            // Name and description changes are applied even when the shared component is bound to
            // another action with the same identifier.
            if(evt.getPropertyName().equals("GeneiousActionName")) {
                if(menuItem != null) {
                    menuItem.setText(action.getName()); //TODO cant use setaction as we may not always want to do that
                }
                if(toolbarButton != null) {
                    toolbarButton.setText(action.getName());
                }
            }
            if(evt.getPropertyName().equals("GeneiousActionIcon")) {
                if(menuItem != null) {
                    // The new icon is taken at the width of the icon already shown, so a 16-pixel
                    // item stays 16 pixels.
                    menuItem.setIcon(action.getOptions().getIcons().getIcon(menuItem.getIcon().getIconWidth()));                    
                }
                if(toolbarButton != null) {
                    Icons icons = action.getOptions().getIcons();
                    // A SubMenu shows its popup icons on the toolbar rather than its ordinary
                    // icons.
                    if(action instanceof GeneiousAction.SubMenu) {
                        icons = ((GeneiousAction.SubMenu)action).getPopupIcons();
                    }

                    toolbarButton.setIcon(icons.getIcon(toolbarButton.getIcon().getIconWidth()));
                }
            }            
            if(evt.getPropertyName().equals("GeneiousActionDescription")) {
                if(menuItem != null) {
                    menuItem.setToolTipText(action.getDescription());
                }
                if(toolbarButton != null) {
                    toolbarButton.setToolTipText(GuiUtils.getToolTipTextForButton(action));
                }
            }            
        }
    };



    /**
     * Returns the newly created component only for the first action with a given identifier. For a
     * duplicate identifier, or an action already registered, it returns null, so callers should
     * insert only non-null results into a menu. For example, adding actions A and B that both have
     * identifier paste returns a new item for A, then null for B, and menuNameActions then maps
     * paste to A and B.
     */
    JComponent addMenuAction(GeneiousAction action, Character mnemonic) {
        String actionName = action.getIdentifier();
        JComponent menu = null;
        
        if(!actionMenuItems.containsKey(action) && !menuNameActions.containsKey(actionName)) { //for any new actions.. they must go both in the map to add them to the menu
                //and in the map so that we can find the actions.
            Logs.fine("adding unique action " +actionName);
            menu = action.asMenuItem();
            // An action must be marked with setNotAlwaysEnabled before it is added, because the
            // disabled state is applied only when the component is created here.
            if(notAlwaysEnabled.contains(action)) {
                menu.setEnabled(false);
            }
            // Mnemonics are handled only for JMenuItems placed in a main menu. A given mnemonic is
            // set on the item and reserved with menuHelper for that menu location; without one,
            // menuHelper creates one using the GMenu registered for the location.
            if(action.getMainMenuLocation() != GeneiousActionOptions.MainMenu.NotPresent && menu instanceof JMenuItem) {
                if(mnemonic == null) {
                    menuHelper.createMnemonic((GMenu)menuHelper.getMenuNames().get(action.getMainMenuLocation()), menu);
                } else {
                    ((JMenuItem)menu).setMnemonic(mnemonic.charValue());
                    menuHelper.reserveMnemonic(action.getMainMenuLocation(), "" + mnemonic);
                }
            }
            // Items with no main menu location are still created and registered but take no space:
            // they get a zero preferred size on other platforms and are hidden on Mac.
            if(action.getMainMenuLocation() == GeneiousActionOptions.MainMenu.NotPresent) {
                //TODO this means that the doclin the tree wont work!
                if(!SystemUtilities.isMac()) {
                    menu.setPreferredSize(new Dimension(0, 0));
                } else {
                    menu.setVisible(false);
                }
            }
            
            // All three menu maps are filled together. removeMenuAction and enable rely on
            // menuNameActions having an entry for every identifier that actionMenuItems reaches.
            actionMenuItems.put(action, menu);
            menuItemNames.put(actionName, menu);

            List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
            actions.add(action);

            menuNameActions.put(actionName, actions);

        } else if (!actionMenuItems.containsKey(action) && menuNameActions.containsKey(actionName)) {

            // For a duplicate identifier, the action is mapped onto the existing component and
            // nothing new is returned.
            Logs.fine("adding duplicate action " + actionName);
            actionMenuItems.put(action, menuItemNames.get(actionName));
            menuNameActions.get(actionName).add(action);           
        } else if (actionMenuItems.containsKey(action)) {
            Logs.fine("action already in menu!! "+actionName);
        } else {
            Logs.fine("hmm, something is not right here...(add) "+actionName);
        }
        return menu;
    }

    /**
     * Toolbar version of addMenuAction, with the same three cases and a null return for
     * duplicates. A new button also takes its tooltip from GuiUtils.getToolTipTextForButton.
     */
    AbstractButton addToolbarAction(GeneiousAction action) {
        String actionName = action.getIdentifier();

        AbstractButton toolbarButton = null;

        if(!actionButtons.containsKey(action) && !buttonNameActions.containsKey(actionName)) { //for any new actions.. they must go both in the map to add them to the menu
                //and in the map so that we can find the actions.
            Logs.fine("adding unique action " +actionName);
            toolbarButton = action.asToolbarButton();
            if(notAlwaysEnabled.contains(action)) {
                toolbarButton.setEnabled(false);
            }
            toolbarButton.setToolTipText(GuiUtils.getToolTipTextForButton(action));

            actionButtons.put(action, toolbarButton);
            buttonNames.put(actionName, toolbarButton);

            List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
            actions.add(action);

            buttonNameActions.put(actionName, actions);

        } else if (!actionButtons.containsKey(action) && buttonNameActions.containsKey(actionName)) {

            Logs.fine("adding duplicate action " + actionName);
            actionButtons.put(action, buttonNames.get(actionName));
            buttonNameActions.get(actionName).add(action);
        } else if (actionButtons.containsKey(action)) {
            Logs.fine("action already in menu!! " + actionName);
        } else {
            Logs.fine("hmm, something is not right here...(add) " + actionName);
        }
        return toolbarButton;
    }

    /**
     * Returns the shared component only when the last action with that identifier is removed, so
     * the caller can take it out of the menu. Removing one of several same-identifier actions
     * leaves the component in place and returns null. With A and B under identifier paste,
     * removing B returns null and keeps the item; removing A then returns the item and clears all
     * three entries.
     */
    JComponent removeMenuAction(GeneiousAction action) {

        String actionName = action.getIdentifier();

        JComponent toReturn = null;
        if (!actionMenuItems.containsKey(action)) {
            Logs.fine("oops, cant remove action because it isnt in the menu.." + actionName);
        } else if (menuNameActions.get(actionName).size() == 1) {
            Logs.fine("removing unique action " + actionName);
            toReturn = menuItemNames.get(actionName);
            actionMenuItems.remove(action);
            menuNameActions.remove(actionName);
            menuItemNames.remove(actionName);
        } else if (menuNameActions.get(actionName).size() > 1) {
            Logs.fine("removing duplicate action " + actionName);
            actionMenuItems.remove(action);
            menuNameActions.get(actionName).remove(action);
        } else {
            Logs.fine("hmm, something is not right here...(remove) " + actionName);
        }
        return toReturn;
    }

    /**
     * Mirror of removeMenuAction for the toolbar maps and buttons.
     */
    AbstractButton removeToolbarAction(GeneiousAction action) {

        String actionName = action.getIdentifier();

        AbstractButton toReturn = null;
        if (!actionButtons.containsKey(action)) {
            Logs.fine("oops, cant remove action because it isnt in the toolbar.." + actionName);
        } else if (buttonNameActions.get(actionName).size() == 1) {
            Logs.fine("removing unique action " + actionName);
            toReturn = buttonNames.get(actionName);
            actionButtons.remove(action);
            buttonNameActions.remove(actionName);
            buttonNames.remove(actionName);

        } else if (buttonNameActions.get(actionName).size() > 1) {
            Logs.fine("removing duplicate action " + actionName);
            actionButtons.remove(action);
            buttonNameActions.get(actionName).remove(action);
        } else {
            Logs.fine("hmm, something is not right here...(remove) " + actionName);
        }
        return toReturn;

    }

    /**
     * Only actions in notAlwaysEnabled have their components updated. A component used by one
     * action just follows action.isEnabled(). A shared component is rebound to this action, so its
     * enabled state, tooltip, icon, toggle state and, for menus, accelerator all come from the
     * action being enabled.
     */
    void enable(final GeneiousAction action) {
        String actionName = action.getIdentifier();

        JComponent menuItem = actionMenuItems.get(action);

        if(notAlwaysEnabled.contains(action)) {
            if (!actionMenuItems.containsKey(action)) {
                Logs.fine("oops, action not in menus.. cant enable " + actionName);
             } else if (menuNameActions.get(actionName).size() == 1) {
                Logs.fine("unique enabled " + actionName);
                menuItem.setEnabled(action.isEnabled());
            } else if (menuNameActions.get(actionName).size() > 1) {
                Logs.fine("duplicate enabled " + actionName);
                this.reallyEnable(action);
                
            } else {
                Logs.fine("hmm, something is not right here...(enable) " + actionName);
            }
        }

        AbstractButton toolbarButton = actionButtons.get(action);


        if(notAlwaysEnabled.contains(action)) {
            if (!actionButtons.containsKey(action)) {
                Logs.fine("oops, action not in toolbar.. cant enable " + actionName);
            } else if (buttonNameActions.get(actionName).size() == 1) {
                Logs.fine("unique enabled " + actionName);
                toolbarButton.setEnabled(action.isEnabled());
            } else if (buttonNameActions.get(actionName).size() > 1) {
                Logs.fine("duplicate enabled " + actionName);
                toolbarButton.setEnabled(action.isEnabled());
                // The icon height is read before setAction because setAction reconfigures the
                // button from the action and can replace its icon. The saved size then picks the
                // action's icon, or the category default, at the same size.
                int buttonSize = toolbarButton.getIcon().getIconHeight();
                toolbarButton.setAction(action);                
                Icon icon = action.getOptions().getIcons().getIcon(buttonSize);
                toolbarButton.setIcon(icon == null ? IconUtilities.getCategoryDefaultIcons(action.getCategory()).getIcon(buttonSize) : icon);
                toolbarButton.setToolTipText(GuiUtils.getToolTipTextForButton(action));
                if(action instanceof GeneiousAction.ToggleAction) {
                    ButtonModel model = toolbarButton.getModel();
                    GeneiousAction.ToggleAction toggle = (GeneiousAction.ToggleAction)action;
                    
                    model.setSelected(toggle.isSelected());
                    // The border is painted only while the toggle is selected, which is how a
                    // toggled toolbar button shows its state.
                    toolbarButton.setBorderPainted(toggle.isSelected());
                }
            } else {
                Logs.fine("hmm, something is not right here...(enable) " + actionName);
            }
            
        }
        
        // Removing the listener before adding it keeps repeated enable calls from registering it
        // more than once.
        action.removePropertyChangeListener(geneiousActionListener);
        action.addPropertyChangeListener(geneiousActionListener);
    }

    /**
     * Binds the shared menu component to the given action, and does nothing when the action has no
     * menu component. Submenus are skipped for accelerators because Swing's JMenu does not support
     * setAccelerator.
     */
    private void reallyEnable(GeneiousAction action) {
        JComponent menu = actionMenuItems.get(action);
        if(menu == null) {
            return;
        }
        menu.setEnabled(action.isEnabled());
        menu.setToolTipText(action.getDescription());
        if(menu instanceof JMenuItem) {
            JMenuItem menuItem = (JMenuItem)menu;
            menuItem.setAction(action);
            if(action instanceof GeneiousAction.ToggleAction) {
                ButtonModel model = menuItem.getModel();
                GeneiousAction.ToggleAction toggle = (GeneiousAction.ToggleAction)action;
                model.setSelected(toggle.isSelected());
            }
            if(!(menu instanceof JMenu)) {
                menuItem.setAccelerator(action.getShortcut());
            }
        }
    }

    /**
     * Walks every registered menu item and toolbar button, using the action each one is currently
     * bound to. If that action is in notAlwaysEnabled and belongs to any service from
     * addServiceActions, the component is disabled. A menu item whose identifier also has an
     * always-enabled action is rebound to that action through reallyEnable instead; toolbar
     * buttons have no such fallback.
     */
    void disableServiceSelectedOnlyActions() {
        Set<String> menuActionNames = menuItemNames.keySet();
        for(String actionName : menuActionNames) {
            JComponent item = menuItemNames.get(actionName);
            // Components that are not JMenuItem carry no bound action to inspect, so they are left
            // alone.
            if(!(item instanceof JMenuItem)) {
                continue;
            }
            GeneiousAction action = (GeneiousAction)((JMenuItem)item).getAction();
            if(notAlwaysEnabled.contains(action) && isServiceAction(action)) {
                if(alwaysEnabledIds.containsKey(action.getIdentifier())) {
                    this.reallyEnable(alwaysEnabledIds.get(action.getIdentifier())); //TODO not really what i want to do...but here it is!
                    continue;
                }
                item.setEnabled(false);
            }
        }

        Set<String> toolbarActionNames = buttonNames.keySet();
        for(String toolbarActionName : toolbarActionNames) {
            AbstractButton item = buttonNames.get(toolbarActionName);
            GeneiousAction action = (GeneiousAction)item.getAction();
            if(notAlwaysEnabled.contains(action) && isServiceAction(action)) {
                item.setEnabled(false);
            }
        }
        
    }

    /**
     * Flattens every service's list on each call, so the cost grows with the total number of
     * service actions; disableServiceSelectedOnlyActions pays that cost once per component.
     */
    private boolean isServiceAction(GeneiousAction action) {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        for(List<GeneiousAction> actionList : this.serviceActions.values()) {
            actions.addAll(actionList);
        }
        return actions.contains(action);
    }

    /**
     * Replaces any list previously given for the same service.
     */
    public void addServiceActions(Service s, List<GeneiousAction> actions) {
        serviceActions.put(s, actions);
    }

    public void setNotAlwaysEnabled(GeneiousAction action) {
        notAlwaysEnabled.add(action);
    }

    /**
     * Returns null for a service that was never registered.
     */
    public List<GeneiousAction> getServiceActions(Service s) {
        return serviceActions.get(s);
    }

    /**
     * Returns null if the identifier has no menu component or its component is not a JMenuItem.
     */
    public JMenuItem getMenuItem(String menuItemName) {
        JComponent component = menuItemNames.get(menuItemName);
        if(component instanceof JMenuItem) {
            return (JMenuItem)component;
        }
        return null;
    }

    public void setAlwaysEnabled(GeneiousAction action) {
        alwaysEnabledIds.put(action.getIdentifier(), action);
    }
}
