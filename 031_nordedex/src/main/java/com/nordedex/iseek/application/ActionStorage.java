package com.nordedex.iseek.application;

import com.nordedex.components.GMenu;
import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.PopupAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.utilities.GuiUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

public class ActionStorage {
    
    public final HashMap menuActionLists = new HashMap();
    public final HashMap menuItemsByIdentifier = new HashMap();
    public final HashMap menuItemsByAction = new HashMap();
    
    public final HashMap toolbarActionLists = new HashMap();
    public final HashMap toolbarButtonsByIdentifier = new HashMap();
    public final HashMap toolbarButtonsByAction = new HashMap();
    
    private Set disabledActions = new HashSet();
    private HashMap actionsByService = new HashMap();

    private MenuHelper menuHelper;

    public ActionStorage(MenuHelper menuHelper) {
        this.menuHelper = menuHelper;
    }

    /**
     * Returns the new menu item only when one was created, and null for a duplicate or an already
     * added action.
     */
    public JComponent addToMenu(GeneiousAction action) {
        String identifier = action.getIdentifier();
        JComponent menuItem = null;

        // An identifier can be shared by several actions, and only the first one gets a menu item.
        // Later ones map to that same item and are appended to its list.
        if (!menuItemsByAction.containsKey(action) && !menuActionLists.containsKey(identifier)) {
            Logs.logFine("adding unique action " + identifier);
            menuItem = GuiUtils.makeMenuItem(action);

            if (disabledActions.contains(action)) {
                menuItem.setEnabled(false);
            }

            GMenu destinationMenu = (GMenu)menuHelper.getMenusByLocation().get(action.getMenuLocation());
            menuHelper.assignMnemonic(destinationMenu, menuItem);

            menuItemsByAction.put(action, menuItem);
            menuItemsByIdentifier.put(identifier, menuItem);
            List actionsForIdentifier = new ArrayList();
            actionsForIdentifier.add(action);
            menuActionLists.put(identifier, actionsForIdentifier);
            
        } else if (!menuItemsByAction.containsKey(action) && menuActionLists.containsKey(identifier)) {
            Logs.logFine("adding duplicate action " + identifier);
            menuItemsByAction.put(action, menuItemsByIdentifier.get(identifier));
            ((List)menuActionLists.get(identifier)).add(action);

        } else if (menuItemsByAction.containsKey(action)) {
            Logs.logFine("action already in menu!! " + identifier);

        } else {
            // Unreachable, because the three earlier branches cover every case.
            Logs.logFine("hmm, something is not right here...(add) " + identifier);
        }
        return menuItem;
    }
    
    /**
     * Mirrors addToMenu for toolbar buttons, and returns null unless a new button was made.
     */
    public AbstractButton addToToolbar(GeneiousAction action) {
        String identifier = action.getIdentifier();
        AbstractButton button = null;
        
        if (!toolbarButtonsByAction.containsKey(action) && !toolbarActionLists.containsKey(identifier)) {
            Logs.logFine("adding unique action " + identifier);
            button = GuiUtils.makeToolbarButton(action);
            
            if (disabledActions.contains(action)) {
                button.setEnabled(false);
            }
            button.setToolTipText(GuiUtils.getToolTipTextForButton(action));
            
            toolbarButtonsByAction.put(action, button);
            toolbarButtonsByIdentifier.put(identifier, button);
            List actionsForIdentifier = new ArrayList();
            actionsForIdentifier.add(action);
            toolbarActionLists.put(identifier, actionsForIdentifier);
            
        } else if (!toolbarButtonsByAction.containsKey(action) && toolbarActionLists.containsKey(identifier)) {
            Logs.logFine("adding duplicate action " + identifier);
            toolbarButtonsByAction.put(action, toolbarButtonsByIdentifier.get(identifier));
            ((List)toolbarActionLists.get(identifier)).add(action);
            
        } else if (toolbarButtonsByAction.containsKey(action)) {
            Logs.logFine("action already in menu!! " + identifier);
            
        } else {
            Logs.logFine("hmm, something is not right here...(add) " + identifier);
        }
        return button;
    }

    /**
     * The shared component is returned, and all three maps dropped, only when the last action for
     * the identifier goes. Removing one of several keeps the item.
     */
    public JComponent removeFromMenu(GeneiousAction action) {
        String identifier = action.getIdentifier();
        JComponent componentToReturn = null;

        if(!menuItemsByAction.containsKey(action)) {
            Logs.logFine("oops, cant remove action because it isnt in the menu.." + identifier);
        } else if(((List)menuActionLists.get(identifier)).size() == 1) {
            Logs.logFine("removing unique action " + identifier);
            componentToReturn = (JComponent)menuItemsByIdentifier.get(identifier);
            menuItemsByAction.remove(action);
            menuActionLists.remove(identifier);
            menuItemsByIdentifier.remove(identifier);

        } else if(((List)menuActionLists.get(identifier)).size() > 1) {
            Logs.logFine("removing duplicate action " + identifier);
            menuItemsByAction.remove(action);
            ((List)menuActionLists.get(identifier)).remove(action);

        } else {
            Logs.logFine("hmm, something is not right here...(remove) " + identifier);
        }
        return componentToReturn;
    }
    
    public AbstractButton removeFromToolbar(GeneiousAction action) {
        String identifier = action.getIdentifier();
        AbstractButton buttonToReturn = null;
        
        if(!toolbarButtonsByAction.containsKey(action)) {
            Logs.logFine("oops, cant remove action because it isnt in the toolbar.." + identifier);
        } else if(((List)toolbarActionLists.get(identifier)).size() == 1) {
            Logs.logFine("removing unique action " + identifier);
            buttonToReturn = (AbstractButton)toolbarButtonsByIdentifier.get(identifier);
            toolbarButtonsByAction.remove(action);
            toolbarActionLists.remove(identifier);
            toolbarButtonsByIdentifier.remove(identifier);
            
        } else if(((List)toolbarActionLists.get(identifier)).size() > 1) {
            Logs.logFine("removing duplicate action " + identifier);
            toolbarButtonsByAction.remove(action);
            ((List)toolbarActionLists.get(identifier)).remove(action);
            
        } else {
            Logs.logFine("hmm, something is not right here...(remove) " + identifier);
        }
        return buttonToReturn;
    }

    /**
     * Only actions marked disabled are synchronised. For a shared item, the item is rebound to
     * this action so its state, tooltip, toggle and shortcut take over.
     */
    public void refreshAction(GeneiousAction action) {
        String identifier = action.getIdentifier();

        JComponent menuItem = (JComponent)menuItemsByAction.get(action);
        if(disabledActions.contains(action)) {
            if(!menuItemsByAction.containsKey(action)) {
                Logs.logFine("oops, action not in menus.. cant enable " + identifier);
            } else if(((List)menuActionLists.get(identifier)).size() == 1) {
                Logs.logFine("unique enabled " + identifier);
                menuItem.setEnabled(action.isEnabled());
                
            } else if(((List)menuActionLists.get(identifier)).size() > 1) {
                Logs.logFine("duplicate enabled " + identifier);
                menuItem.setEnabled(action.isEnabled());
                menuItem.setToolTipText(action.getDescription());

                if(menuItem instanceof JMenuItem) {
                    JMenuItem jmenuItem = (JMenuItem)menuItem;
                    jmenuItem.setAction(action);
                    if(GuiUtils.isToggleAction(action)) {
                        NordedexAction bAction = (NordedexAction)action;
                        jmenuItem.getModel().setSelected(bAction.isSelected());
                    }
                    jmenuItem.setAccelerator(action.getShortcut());
                }
            } else {
                Logs.logFine("hmm, something is not right here...(enable) " + identifier);
            }
        }
        
        AbstractButton button = (AbstractButton)toolbarButtonsByAction.get(action);
        if(disabledActions.contains(action)) {
            if(!toolbarButtonsByAction.containsKey(action)) {
                Logs.logFine("oops, action not in toolbar.. cant enable " + identifier);
            } else if(((List)toolbarActionLists.get(identifier)).size() == 1) {
                Logs.logFine("unique enabled " + identifier);
                button.setEnabled(action.isEnabled());
                
            } else if(((List)toolbarActionLists.get(identifier)).size() > 1) {
                Logs.logFine("duplicate enabled " + identifier);
                button.setEnabled(action.isEnabled());             
                // The current icon height is read before setAction, which may replace the icon, so
                // the new icon keeps the old size.
                int size = button.getIcon().getIconHeight();
                button.setAction(action);
                Icon icon = action.getOptions().getIcons().getIcon(size);
                // Falls back to the category's default icons when the action has no icon at that
                // size.
                button.setIcon(icon != null ? icon : GuiUtils.getDefaultIcons(action.getCategory()).getIcon(size));
                button.setToolTipText(GuiUtils.getToolTipTextForButton(action));
                if(GuiUtils.isToggleAction(action)) {
                    NordedexAction bAction = (NordedexAction)action;
                    button.getModel().setSelected(bAction.isSelected());
                    button.setBorderPainted(bAction.isSelected());
                }
            } else {
                Logs.logFine("hmm, something is not right here...(enable) " + identifier);
            }
        }
        // The listener is removed before it is added, so repeated refreshes never register it
        // twice.
        action.removePropertyChangeListener(propertyListener);
        action.addPropertyChangeListener(propertyListener);
    }

    /**
     * Disables the menu items and toolbar buttons whose actions are marked disabled
     * and belong to the actions of a service.
     */
    public void disableUnavailableActions() {
        // Items that are not JMenuItems carry no action and are skipped.
        for(Iterator i = menuItemsByIdentifier.keySet().iterator(); i.hasNext();) {
            JComponent menuItem = (JComponent)menuItemsByIdentifier.get((String)i.next());
            if(!(menuItem instanceof JMenuItem)) {
                continue;
            }
            GeneiousAction action = (GeneiousAction)((JMenuItem)menuItem).getAction();
            // An item is disabled only if its bound action is both marked disabled and belongs to
            // some service's action list.
            if(disabledActions.contains(action) && isInServiceActions(action)) {
                menuItem.setEnabled(false);
            }
        }

        for(Iterator i = toolbarButtonsByIdentifier.keySet().iterator(); i.hasNext();) {
            AbstractButton button = (AbstractButton)toolbarButtonsByIdentifier.get((String)i.next());
            GeneiousAction action = (GeneiousAction)button.getAction();
            if(disabledActions.contains(action) && isInServiceActions(action)) {
                button.setEnabled(false);
            }
        }

    }
    
    /**
     * Flattens every service's list on each call, so the cost grows with the total number of
     * service actions.
     */
    private boolean isInServiceActions(GeneiousAction actionToTest) {
        List<GeneiousAction> serviceActions = new ArrayList<GeneiousAction>();
        for(Iterator i = actionsByService.values().iterator(); i.hasNext();) {
            serviceActions.addAll((List<GeneiousAction>)i.next());
        }
        return serviceActions.contains(actionToTest);
    }


    public void setActionsForService(ServiceWrapper wrapper, List actions) {
        actionsByService.put(wrapper, actions);
    }



    public void markDisabled(GeneiousAction action) {
        disabledActions.add(action);
    }

    public List getActionsForService(ServiceWrapper service) {
        return (List)actionsByService.get(service);
    }

    /**
     * Mirrors action property changes onto the menu item and button bound to the action. Toggle
     * state is copied only when the component is currently bound to this exact action.
     */
    public final PropertyChangeListener propertyListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            GeneiousAction action = (GeneiousAction)evt.getSource();
            AbstractButton button = (AbstractButton)toolbarButtonsByAction.get(action);
            JComponent maybeMenuItem = (JComponent)menuItemsByAction.get(action);
            JMenuItem menuItem = maybeMenuItem instanceof JMenuItem ? (JMenuItem)maybeMenuItem : null;

            if(GuiUtils.isToggleAction(action) && evt.getPropertyName().equals("GeneiousActionToggled")) {
                if(menuItem != null && menuItem.getAction() == action) {
                    menuItem.setSelected(((NordedexAction)action).isSelected());
                }
                if(button != null && button.getAction() == action) {
                    NordedexAction boundAction = (NordedexAction)action;
                    button.getModel().setSelected(boundAction.isSelected());
                    button.setBorderPainted(boundAction.isSelected());
                }
            }
            if(evt.getPropertyName().equals("GeneiousActionName")) {
                if(menuItem != null) {
                    menuItem.setText(action.getName());
                }
                if(button != null) {
                    button.setText(action.getName());
                }
            }
            if(evt.getPropertyName().equals("GeneiousActionIcon")) {
                if(menuItem != null) {
                    // The new icon keeps the width of the current icon. This throws if the item
                    // has no icon.
                    menuItem.setIcon(action.getOptions().getIcons().getIcon(menuItem.getIcon().getIconWidth()));
                }
                if(button != null) {
                    Icons newIcons = action.getOptions().getIcons();
                    if(action instanceof PopupAction) {
                        // PopupActions supply their own icons in place of the option icons.
                        newIcons = ((PopupAction)action).getIcons();
                    }
                    button.setIcon(newIcons.getIcon(button.getIcon().getIconWidth()));
                }
            }
            if(evt.getPropertyName().equals("GeneiousActionDescription")) {
                if(menuItem != null) {
                    menuItem.setToolTipText(action.getDescription());
                }
                if(button != null) {
                    button.setToolTipText(GuiUtils.getToolTipTextForButton(action));
                }
            }
        }
    };



}
