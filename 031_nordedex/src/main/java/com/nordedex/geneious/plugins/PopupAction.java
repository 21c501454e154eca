/*
 * Button action that opens a JPopupMenu of sub-actions taken from its PopupActionOptions, rebuilt
 * in menu order on every click. A listener on each sub-action keeps this action enabled only while
 * at least one of them is enabled.
 */
package com.nordedex.geneious.plugins;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.utilities.GuiUtils;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

import org.virion.jam.util.SimpleListenerManager;

/**
 * A single action that, when clicked, pops up a menu with sub-actions on it.
 *
 */
public class PopupAction extends NordedexAction {
    private PropertyChangeListener enabledListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            // Any property change on a sub-action triggers a recount; an empty list leaves the
            // action disabled.
            boolean actionsDisabled = true;
            for(GeneiousAction action : (List<GeneiousAction>)((PopupActionOptions)getOptions()).getActions()) {
                if(action.isEnabled()) {
                    actionsDisabled = false;
                    break;
                }
            }
            setEnabled(!actionsDisabled);
        }
    };



    public PopupAction(PopupActionOptions options) {
        super(options);
        for(GeneiousAction ga : (List<GeneiousAction>)options.getActions()) {
            ga.addPropertyChangeListener(enabledListener);
        }
        // Sets the initial enabled state; the event argument is not read, so null works.
        enabledListener.propertyChange(null);
    }

    @Override
    public void actionDone(ActionEvent e) {
        if(!(e.getSource() instanceof JButton)) {
            // The popup needs a component to anchor to, so other sources are rejected.
            throw new RuntimeException("actionDone should be only called on a JButton");
        }
        JButton button = (JButton)e.getSource();
        showMenu(button);
    }

    public List getActions() {
        return GuiUtils.getActionsInMenuOrder(((PopupActionOptions)getOptions()).getActions());
    }

    private void showMenu(JButton button) {
        JPopupMenu menu = createMenu();
        // y equals the button height, so the menu opens just below the button.
        menu.show(button, 0, button.getHeight());
    }

    private JPopupMenu createMenu() {
        JPopupMenu menu = new JPopupMenu();
        for(GeneiousAction action : (List<GeneiousAction>)getActions()) {
            menu.add(GuiUtils.makeMenuItem(action));
        }
        return menu;
    }

    public Icons getDisplayIcons() {
        return ((PopupActionOptions)getOptions()).getDisplayIcons();
    }

    public void setActions(List actions) {
        ((PopupActionOptions)getOptions()).setActions(actions);
        // Listeners learn of the new list; the menu picks it up on the next click, since it is
        // rebuilt each time.
        actionsChangedListeners.fire();
    }

    public final SimpleListenerManager actionsChangedListeners = new SimpleListenerManager();
}
